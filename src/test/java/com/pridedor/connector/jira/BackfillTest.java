/*
 * Checks the backfill end to end. setUp fills the in-memory Jira with one extra user, a group, two
 * projects, three issues and two comments. Each test then points the plug-in at the feeder
 * replacement, starts the Backfiller and reads what arrived. The counts in the assertions follow
 * from that fixture: two user documents, two groups, two projects, three issues and two comments,
 * eleven entities in all.
 */
package com.pridedor.connector.jira;

import com.atlassian.jira.InMemoryJira;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.pridedor.connector.core.api.DataAccessor;
import com.pridedor.connector.core.backfiller.Backfiller;
import com.pridedor.connector.core.backfiller.BackfillerProcessStatus;
import com.pridedor.connector.core.feeder.Feeder;
import com.pridedor.connector.core.model.dto.EntityDTOBase;
import com.pridedor.connector.jira.db.manager.DBProjectManager;
import com.pridedor.pbingest.CoredocOuterClass.ContentResourceType;
import com.pridedor.pbingest.DocumentOuterClass.Document;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The backfill job: the plug-in as the host loads it, sending to the feeder replacement over gRPC. */
class BackfillTest {

    private StandIns standIns;
    private Project demo;
    private Project ops;
    private Issue fire;

    @BeforeEach
    void setUp() throws Exception {
        standIns = new StandIns();
        final InMemoryJira jira = standIns.host.getJira();
        jira.addUser("bob", "Bob Builder", "bob@example.com", "bob");
        jira.addGroup("devs");
        jira.addToGroup("devs", "bob");
        demo = jira.addProject("DEMO", "Demo", "admin", "First");
        ops = jira.addProject("OPS", "Ops", "bob", "Second");
        final Issue login = jira.createIssue(demo.getId(), "Login fails", "500", "bob", "admin", "High", "Bug",
                Set.of("web"));
        // This is the first issue of OPS, so its key is OPS-1, which the comment URL assertion
        // relies on.
        fire = jira.createIssue(ops.getId(), "Printer on fire", "Smoke", null, "bob", "Low", "Task", Set.of());
        // This issue has no comments, so the comment count stays at two, and at one when only OPS
        // is selected.
        jira.createIssue(ops.getId(), "No comments here", "", null, "bob", null, "Task", Set.of());
        jira.addComment(login.getId(), "admin", "Seen it too");
        jira.addComment(fire.getId(), "bob", "Called the brigade");
    }

    @AfterEach
    void tearDown() {
        standIns.close();
    }

    @Test
    void sendsEveryUserGroupProjectIssueAndCommentAsItsKindOfDocument() throws Exception {
        // The flag value true indexes every project, so both projects and all their issues are
        // sent.
        standIns.saveFeederSettings(standIns.feeder.getPort(), "true");
        standIns.bean(Backfiller.class).start();

        assertEquals(BackfillerProcessStatus.FINISHED, standIns.awaitBackfill());
        assertEquals(2, standIns.documents("user").stream().filter(Document::hasUser).count());
        assertEquals(Set.of("jira-administrators", "devs"), standIns.documents("acl_group").stream()
                .map(d -> d.getAclGroup().getName()).collect(Collectors.toSet()));
        assertEquals(List.of(ContentResourceType.CONTENT_RESOURCE_TYPE_CONTAINER,
                        ContentResourceType.CONTENT_RESOURCE_TYPE_CONTAINER), types("project"));
        assertEquals(3, types("issue").size());
        final List<Document> comments = standIns.documents("comment");
        assertEquals(2, comments.size());
        final Document fireComment = comments.stream()
                .filter(c -> c.getCore().getBody().equals("Called the brigade")).findFirst().orElseThrow();
        assertEquals(ContentResourceType.CONTENT_RESOURCE_TYPE_COMMENT, fireComment.getCore().getResourceType());
        assertEquals(fire.getId().toString(), fireComment.getCore().getParentId().getId());
        assertEquals("issue", fireComment.getCore().getParentId().getResourceType());
        // The comment URL is the issue's browse link with the comment id as focusedCommentId.
        assertEquals(standIns.host.getJira().getJiraBaseUrl() + "/browse/OPS-1?focusedCommentId="
                + fireComment.getId().getId(), fireComment.getUrl());
        // sid-1 comes from the token that saveFeederSettings signs, and main is the instance it
        // saves; both must reach every call and every document id.
        assertTrue(standIns.feeder.getReceived().stream().allMatch(r -> r.sid().equals("sid-1")
                && r.document().getId().getSourceId().equals("sid-1")
                && r.document().getId().getInstance().equals("main")));
    }

    @Test
    void sendsOnlyTheSelectedProjectsThatStillExistWhenNotIndexingAll() throws Exception {
        // OLD is selected and then deleted, so the selection holds an id with no project behind
        // it, and the run must still finish.
        final Project gone = standIns.host.getJira().addProject("OLD", "Old", "admin", "Deleted since");
        standIns.bean(DBProjectManager.class).saveSelectedProject(ops.getId());
        standIns.bean(DBProjectManager.class).saveSelectedProject(gone.getId());
        standIns.host.getJira().deleteProject(gone.getId());
        standIns.saveFeederSettings(standIns.feeder.getPort(), "false");
        standIns.bean(Backfiller.class).start();

        assertEquals(BackfillerProcessStatus.FINISHED, standIns.awaitBackfill());
        assertEquals(List.of(ops.getId().toString()), standIns.documents("project").stream()
                .map(d -> d.getId().getId()).collect(Collectors.toList()));
        // Issue common names carry the project key, so every one starting with OPS- shows that
        // DEMO was left out.
        assertTrue(standIns.documents("issue").stream().allMatch(d -> d.getCore().getCommonName().startsWith("OPS-")));
        // The single comment on an OPS issue is the only one sent.
        assertEquals(1, standIns.documents("comment").size());
    }

    @Test
    void failsWhenTheFeederCannotBeReached() throws Exception {
        final int port = standIns.feeder.getPort();
        // The port is kept and the server closed, so the saved settings point at nothing listening
        // and the first upsert throws.
        standIns.feeder.close();
        standIns.saveFeederSettings(port, "true");
        standIns.bean(Backfiller.class).start();

        assertEquals(BackfillerProcessStatus.FAILED, standIns.awaitBackfill());
    }

    @Test
    void aRunStartedRightAfterTerminateIsTheOnlyOneThatGoesOn() throws Exception {
        standIns.saveFeederSettings(standIns.feeder.getPort(), "true");
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicInteger sent = new AtomicInteger();
        // upsert only counts calls and then blocks until release, so the first run stays parked
        // inside its first upsert; the nulls are never reached because the override skips the
        // transformer and the channel.
        final Backfiller backfiller = new Backfiller(standIns.bean(DataAccessor.class), new Feeder(null, null) {
            @Override
            public void upsert(final EntityDTOBase entity) {
                sent.incrementAndGet();
                try {
                    release.await();
                } catch (final InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        backfiller.start();
        // Waits until the first run is inside upsert, so terminate hits a run in the middle of an
        // entity.
        while (sent.get() == 0) {
            Thread.sleep(10);
        }
        backfiller.terminate();
        // This start sees TERMINATED, so it spawns a new worker; that worker's first upsert also
        // blocks until release.
        backfiller.start();
        release.countDown();
        final BackfillerProcessStatus status = StandIns.awaitBackfill(backfiller);
        // Gives the first run's thread time to send anything more, which would push the count past
        // twelve.
        Thread.sleep(200);

        assertEquals(BackfillerProcessStatus.FINISHED, status);
        // One entity from the terminated run, which then finds it is no longer the worker and
        // leaves, plus all eleven from the new run.
        assertEquals(1 + 11, sent.get());
    }

    /**
     * Core resource types of the documents of one kind, in the order they were received.
     */
    private List<ContentResourceType> types(final String resourceType) {
        return standIns.documents(resourceType).stream().map(d -> d.getCore().getResourceType())
                .collect(Collectors.toList());
    }
}
