/*
 * Drives the plug-in through HTTP requests to the Jira host that StandIns runs, sent as the
 * administrator or as a plain user added in setUp. The tests check what the settings page shows
 * and stores and what the feeder replacement receives. The event tests compare the ordered list of
 * upserts and deletes, so each host action must produce exactly one send, of the expected kind and
 * in the expected order.
 */
package com.pridedor.connector.jira;

import com.atlassian.jira.project.Project;
import com.pridedor.connector.core.api.DataAccessor;
import com.pridedor.connector.core.backfiller.BackfillerProcessStatus;
import com.pridedor.connector.core.model.Settings;
import com.pridedor.connector.jira.db.entity.SelectedProject;
import com.pridedor.connector.jira.db.manager.DBProjectManager;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs of the settings page, the event listener and the servlet filter, through HTTP to the Jira stand-in. */
class HostTest {

    private static final String SETTINGS = "/secure/admin/PridedorConnectorSettings.jspa";

    private StandIns standIns;

    @BeforeEach
    void setUp() throws Exception {
        standIns = new StandIns();
        // The only non-administrator, used for the permission refusal and as an assignee and group
        // member.
        standIns.host.getJira().addUser("bob", "Bob Builder", "bob@example.com", "bob");
    }

    @AfterEach
    void tearDown() {
        standIns.close();
    }

    @Test
    void settingsPageShowsSavedValuesProjectsAndStatusToAdministratorsOnly() throws Exception {
        // Saved with indexing of all projects off; the page should then echo the saved host, port
        // and instance.
        standIns.saveFeederSettings(50123, "false");
        final Project demo = standIns.host.getJira().addProject("DEMO", "Demo", "admin", "");
        standIns.bean(DBProjectManager.class).saveSelectedProject(demo.getId());

        final String page = standIns.get(SETTINGS, "admin").body();
        assertTrue(page.contains("value=\"localhost\"") && page.contains("value=\"50123\"")
                && page.contains("value=\"main\""), page);
        // The saved selection must render as a checked checkbox whose value is the project id.
        assertTrue(page.contains("value=\"" + demo.getId() + "\" checked> Demo"), page);
        assertTrue(page.contains("NOT_STARTED"), page);
        final String denied = standIns.get(SETTINGS, "bob").body();
        // A non-administrator gets the permission message and no feeder form at all.
        assertTrue(denied.contains("You don't have permission to perform that operation!"), denied);
        assertFalse(denied.contains("name=\"host\""), denied);
    }

    @Test
    void savingFeederSettingsShowsErrorsOrSavesAndNamesTheNextDocument() throws Exception {
        // An empty host and a token that is not a JWT must each show their own message in the same
        // response.
        final String page = standIns.post(SETTINGS, "admin", "activeTab", "feeder", "host", "", "port", "1",
                "token", "not-a-jwt", "instance", "main").body();
        assertTrue(page.contains("Host must not be empty") && page.contains("Must be a valid JWT token"), page);
        // A host that is still null shows that the invalid post saved nothing, not even the valid
        // port and instance.
        assertNull(standIns.bean(DataAccessor.class).getAppSettings().getFeederHost());

        final HttpResponse<String> saved = standIns.post(SETTINGS, "admin", "activeTab", "feeder",
                "host", "localhost", "port", String.valueOf(standIns.feeder.getPort()),
                "token", StandIns.token("sid-7"), "instance", "second");
        assertEquals(302, saved.statusCode());
        final Settings settings = standIns.bean(DataAccessor.class).getAppSettings();
        assertEquals(standIns.feeder.getPort(), settings.getFeederPort());
        assertEquals("second", settings.getInstanceName());
        // Creating a project sends the first document received. It must carry the new token's sid
        // and the new instance, so the next send uses the settings saved last.
        standIns.post("/secure/admin/AddProject.jspa", "admin", "key", "DEMO", "name", "Demo", "lead", "admin",
                "description", "");
        assertEquals("sid-7", standIns.feeder.getReceived().get(0).sid());
        assertEquals("second", standIns.documents("project").get(0).getId().getInstance());
    }

    @Test
    void savingProjectSelectionStoresTheSelectedIdsAndIndexAllClearsThem() throws Exception {
        final Project demo = standIns.host.getJira().addProject("DEMO", "Demo", "admin", "");
        final Project ops = standIns.host.getJira().addProject("OPS", "Ops", "admin", "");
        // The repeated field name submits several checked projects; their ids come back in the
        // order posted.
        standIns.post(SETTINGS, "admin", "activeTab", "projectSettings", "selectedProjects", demo.getId().toString(),
                "selectedProjects", ops.getId().toString());
        assertEquals(List.of(demo.getId(), ops.getId()), selectedProjectIds());
        assertFalse(standIns.bean(DataAccessor.class).getAppSettings().isIndexAllObjects());

        // The checkbox posts on, yet the saved flag must read true, which Settings does only for
        // the text true; the selection is cleared at the same time.
        standIns.post(SETTINGS, "admin", "activeTab", "projectSettings", "indexAllProjects", "on");
        assertEquals(List.of(), selectedProjectIds());
        assertTrue(standIns.bean(DataAccessor.class).getAppSettings().isIndexAllObjects());
    }

    @Test
    void startingTheBackfillFromThePageSendsTheDocuments() throws Exception {
        standIns.saveFeederSettings(standIns.feeder.getPort(), "true");
        // The page's start action answers with a redirect and runs the backfill in the background.
        assertEquals(302, standIns.post(SETTINGS, "admin", "backfillerAction", "start").statusCode());
        assertEquals(BackfillerProcessStatus.FINISHED, standIns.awaitBackfill());
        assertTrue(standIns.get(SETTINGS, "admin").body().contains("FINISHED"));
        assertEquals(2, standIns.documents("user").size());
    }

    @Test
    void projectIssueAndCommentEventsSendUpsertUpsertDelete() throws Exception {
        standIns.saveFeederSettings(standIns.feeder.getPort(), "true");
        // Each create action answers with the new id as its body, trimmed here, which the later
        // requests and the expected list use.
        final String pid = standIns.post("/secure/admin/AddProject.jspa", "admin", "key", "DEMO", "name", "Demo",
                "lead", "admin", "description", "").body().trim();
        final String id = standIns.post("/secure/CreateIssueDetails.jspa", "admin", "pid", pid, "summary", "Bug",
                "description", "", "assignee", "bob", "priority", "High", "issuetype", "Bug", "labels", "a b")
                .body().trim();
        final String commentId = standIns.post("/secure/AddComment.jspa", "admin", "id", id, "comment", "Hi")
                .body().trim();
        // Editing and then deleting the comment must send an upsert and then a delete for the same
        // comment id.
        standIns.post("/secure/EditComment.jspa", "admin", "commentId", commentId, "comment", "Hello");
        standIns.post("/secure/DeleteComment.jspa", "admin", "commentId", commentId);
        standIns.post("/secure/EditIssue.jspa", "admin", "id", id, "summary", "Bug 2", "description", "",
                "assignee", "admin", "priority", "Low", "issuetype", "Bug", "labels", "");
        standIns.post("/secure/DeleteIssue.jspa", "admin", "id", id);
        standIns.post("/secure/project/EditProject.jspa", "admin", "pid", pid, "name", "Demo 2", "description", "");
        standIns.post("/secure/project/DeleteProject.jspa", "admin", "pid", pid);

        // Edits resend the whole entity as an upsert, deletes send a delete, and nothing else
        // reaches the feeder in between.
        assertEquals(List.of("upsert project " + pid, "upsert issue " + id, "upsert comment " + commentId,
                "upsert comment " + commentId, "delete comment " + commentId, "upsert issue " + id,
                "delete issue " + id, "upsert project " + pid, "delete project " + pid), standIns.received());
        // The second issue document comes from the edit; its title is the new summary followed by
        // the issue key in brackets.
        assertEquals("Bug 2 [DEMO-1]", standIns.documents("issue").get(1).getCore().getTitle());
    }

    @Test
    void addedAndUpdatedUsersAreSent() throws Exception {
        standIns.saveFeederSettings(standIns.feeder.getPort(), "true");
        final String id = standIns.post("/secure/admin/user/AddUser.jspa", "admin", "username", "carol",
                "fullname", "Carol", "email", "carol@example.com").body().trim();
        // A profile edit of the same user must send a second upsert carrying the new email.
        standIns.post("/secure/EditProfile.jspa", "admin", "username", "carol", "fullname", "Carol C",
                "email", "cc@example.com");

        assertEquals(List.of("upsert user " + id, "upsert user " + id), standIns.received());
        assertEquals("cc@example.com", standIns.documents("user").get(1).getUser().getEmails(0));
    }

    @Test
    void filterSendsDeletedUsersAndAddedEditedDeletedGroups() throws Exception {
        standIns.saveFeederSettings(standIns.feeder.getPort(), "true");
        // Id of the user from setUp, the only user deleted here.
        final String bobId = standIns.host.getJira().getUserByName("bob").getId().toString();
        standIns.post("/secure/admin/user/GroupBrowser!add.jspa", "admin", "addName", "devs");
        standIns.post("/secure/admin/user/BulkEditUserGroups.jspa", "admin", "selectedGroupsStr", "devs",
                "usersToAssignStr", "bob, admin");
        standIns.post("/secure/admin/user/BulkEditUserGroups.jspa", "admin", "selectedGroupsStr", "devs",
                "usersToUnassign", "admin");
        // Deleting the group and then the user gives the two deletes.
        standIns.post("/secure/admin/user/DeleteGroup.jspa", "admin", "name", "devs");
        standIns.post("/secure/admin/user/DeleteUser.jspa", "admin", "name", "bob");

        assertEquals(List.of("upsert", "upsert", "upsert", "delete", "delete"), standIns.feeder.getReceived()
                .stream().map(r -> r.kind()).collect(Collectors.toList()));
        // Membership across the three group upserts: empty on creation, both assigned users, then
        // one after the unassign.
        assertEquals(List.of(List.of(), List.of(bobId, "10001"), List.of(bobId)), standIns.documents("acl_group")
                .stream().limit(3).map(d -> d.getAclGroup().getMembersList().stream().map(m -> m.getId())
                        .collect(Collectors.toList())).collect(Collectors.toList()));
        // All group documents share one id, so each one updates the same group.
        assertEquals(1, standIns.documents("acl_group").stream().map(d -> d.getId().getId()).distinct().count());
        assertEquals("delete user " + bobId, standIns.received().get(4));
        // The group delete must reach the host as well, not only the feeder.
        assertFalse(standIns.host.getJira().getAllGroupNames().contains("devs"));
    }

    /**
     * Project ids of the stored selection, in the order the manager returns them.
     */
    private List<Long> selectedProjectIds() {
        return standIns.bean(DBProjectManager.class).getAllSelectedProjects().stream()
                .map(SelectedProject::getProjectId).collect(Collectors.toList());
    }
}
