/* Stand-in for Atlassian's API: one in-memory Jira behind all the managers the Jira connector calls (see README). */
package com.atlassian.jira;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Users, groups, projects, issues, comments and plug-in settings, kept in memory. It starts with one user,
 * admin (password admin), in group jira-administrators. Every user may browse every project.
 */
public class InMemoryJira implements UserManager, GroupManager, ProjectManager, IssueManager, CommentManager,
        UserSearchService, SearchService, JqlQueryParser, ApplicationProperties, PluginSettingsFactory {

    private static final Pattern COMMENT_QUERY =
            Pattern.compile("project = (\\S+) and comment (~|!~) \"([^\"]*)\"");

    private final String baseUrl;
    private final PluginSettings pluginSettings = new PluginSettings();
    private final AtomicLong ids = new AtomicLong(10000);
    private final Map<String, ApplicationUser> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Set<String>> groups = new LinkedHashMap<>();
    private final Map<Long, Project> projects = new LinkedHashMap<>();
    private final Map<Long, Integer> issueCounters = new HashMap<>();
    private final Map<Long, Issue> issues = new LinkedHashMap<>();
    private final Map<Long, Comment> comments = new LinkedHashMap<>();

    public InMemoryJira(final String baseUrl) {
        this.baseUrl = baseUrl;
        addUser("admin", "Administrator", "admin@example.com", "admin");
        addGroup("jira-administrators");
        addToGroup("jira-administrators", "admin");
    }

    // users and groups

    public synchronized ApplicationUser addUser(final String username, final String displayName, final String email,
                                                final String password) {
        final ApplicationUser user = new ApplicationUser(ids.incrementAndGet(), username.toLowerCase(), username,
                displayName, email, true);
        users.put(username, user);
        passwords.put(username, password);
        return user;
    }

    public synchronized ApplicationUser updateUser(final String username, final String displayName,
                                                   final String email) {
        final ApplicationUser old = existing(users.get(username), "user " + username);
        final ApplicationUser user = new ApplicationUser(old.getId(), old.getKey(), username, displayName, email,
                old.isActive());
        users.put(username, user);
        return user;
    }

    public synchronized void deleteUser(final String username) {
        existing(users.remove(username), "user " + username);
        passwords.remove(username);
        groups.values().forEach(members -> members.remove(username));
    }

    public synchronized boolean checkPassword(final String username, final String password) {
        return password != null && password.equals(passwords.get(username));
    }

    public synchronized boolean isUserInGroup(final String username, final String groupName) {
        return groups.getOrDefault(groupName, Set.of()).contains(username);
    }

    public synchronized void addGroup(final String groupName) {
        groups.putIfAbsent(groupName, new LinkedHashSet<>());
    }

    public synchronized void deleteGroup(final String groupName) {
        existing(groups.remove(groupName), "group " + groupName);
    }

    public synchronized void addToGroup(final String groupName, final String username) {
        existing(users.get(username), "user " + username);
        existing(groups.get(groupName), "group " + groupName).add(username);
    }

    public synchronized void removeFromGroup(final String groupName, final String username) {
        existing(groups.get(groupName), "group " + groupName).remove(username);
    }

    @Override
    public synchronized ApplicationUser getUserByKey(final String userKey) {
        return users.values().stream().filter(user -> user.getKey().equals(userKey)).findFirst().orElse(null);
    }

    @Override
    public synchronized ApplicationUser getUserByName(final String userName) {
        // The name is looked up exactly as given, so "Admin" does not find admin, whereas Jira
        // matches user names case-insensitively.
        return users.get(userName);
    }

    @Override
    public synchronized Collection<String> getAllGroupNames() {
        return new ArrayList<>(groups.keySet());
    }

    @Override
    public Collection<ApplicationUser> getUsersInGroup(final String groupName) {
        return getUsersInGroup(groupName, true);
    }

    @Override
    public synchronized Collection<ApplicationUser> getUsersInGroup(final String groupName,
                                                                    final Boolean includeInactive) {
        return groups.getOrDefault(groupName, Set.of()).stream()
                .map(users::get)
                .filter(user -> includeInactive || user.isActive())
                .collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public synchronized List<ApplicationUser> findUsers(final String query, final UserSearchParams params) {
        if ((query == null || query.isEmpty()) && !params.allowEmptyQuery()) {
            return new ArrayList<>();
        }
        final String text = query == null ? "" : query.toLowerCase();
        // Project ids are checked only for existence, not for browse permission as in Jira. If at
        // least one given id exists, every user passes this filter. If none exist, the result is
        // an empty list.
        final boolean projectFound = params.getProjectIds().isEmpty()
                || params.getProjectIds().stream().anyMatch(projects::containsKey);
        return users.values().stream()
                .filter(user -> projectFound)
                .filter(user -> user.isActive() ? params.includeActive() : params.includeInactive())
                .filter(user -> (user.getUsername() + " " + user.getDisplayName() + " " + user.getEmailAddress())
                        .toLowerCase().contains(text))
                .limit(params.getMaxResults())
                .collect(Collectors.toList());
    }

    // projects

    public synchronized Project addProject(final String key, final String name, final String leadUsername,
                                           final String description) {
        final Project project = new Project(ids.incrementAndGet(), key, name, description, users.get(leadUsername));
        projects.put(project.getId(), project);
        issueCounters.put(project.getId(), 0);
        return project;
    }

    public synchronized Project updateProject(final Long projectId, final String name, final String description) {
        final Project old = existing(projects.get(projectId), "project " + projectId);
        final Project project = new Project(projectId, old.getKey(), name, description, old.getProjectLead());
        projects.put(projectId, project);
        return project;
    }

    public synchronized Project deleteProject(final Long projectId) {
        getIssueIdsForProject(projectId).forEach(this::deleteIssue);
        return existing(projects.remove(projectId), "project " + projectId);
    }

    @Override
    public synchronized List<Project> getProjects() {
        return new ArrayList<>(projects.values());
    }

    @Override
    public List<Project> getProjectObjects() {
        return getProjects();
    }

    @Override
    public synchronized Project getProjectObj(final Long id) {
        return projects.get(id);
    }

    // issues and comments

    public synchronized Issue createIssue(final Long projectId, final String summary, final String description,
                                          final String assignee, final String reporter, final String priority,
                                          final String issueType, final Set<String> labels) {
        final Project project = existing(projects.get(projectId), "project " + projectId);
        final int number = issueCounters.merge(projectId, 1, Integer::sum);
        final Timestamp now = new Timestamp(System.currentTimeMillis());
        final Issue issue = new Issue(ids.incrementAndGet(), project.getKey() + "-" + number, projectId, summary,
                description, users.get(assignee), users.get(reporter), priority, issueType, labels, now, now);
        issues.put(issue.getId(), issue);
        return issue;
    }

    public synchronized Issue updateIssue(final Long issueId, final String summary, final String description,
                                          final String assignee, final String priority, final String issueType,
                                          final Set<String> labels) {
        final Issue old = existing(issues.get(issueId), "issue " + issueId);
        final Issue issue = new Issue(issueId, old.getKey(), old.getProjectId(), summary, description,
                users.get(assignee), old.getReporter(), priority, issueType, labels, old.getCreated(),
                new Timestamp(System.currentTimeMillis()));
        issues.put(issueId, issue);
        return issue;
    }

    public synchronized Issue deleteIssue(final Long issueId) {
        comments.values().removeIf(comment -> comment.getIssue().getId().equals(issueId));
        return existing(issues.remove(issueId), "issue " + issueId);
    }

    public synchronized Comment addComment(final Long issueId, final String author, final String body) {
        final Timestamp now = new Timestamp(System.currentTimeMillis());
        final Comment comment = new Comment(ids.incrementAndGet(), existing(issues.get(issueId), "issue " + issueId),
                users.get(author), body, now, now);
        comments.put(comment.getId(), comment);
        return comment;
    }

    public synchronized Comment updateComment(final Long commentId, final String body) {
        final Comment old = existing(comments.get(commentId), "comment " + commentId);
        final Comment comment = new Comment(commentId, old.getIssue(), old.getAuthorApplicationUser(), body,
                old.getCreated(), new Timestamp(System.currentTimeMillis()));
        comments.put(commentId, comment);
        return comment;
    }

    public synchronized Comment deleteComment(final Long commentId) {
        return existing(comments.remove(commentId), "comment " + commentId);
    }

    @Override
    public synchronized Collection<Long> getIssueIdsForProject(final Long projectId) {
        return issues.values().stream()
                .filter(issue -> issue.getProjectId().equals(projectId))
                .map(Issue::getId)
                .collect(Collectors.toList());
    }

    @Override
    public synchronized Issue getIssueObject(final Long id) {
        return issues.get(id);
    }

    @Override
    public synchronized List<Comment> getComments(final Issue issue) {
        return comments.values().stream()
                .filter(comment -> comment.getIssue().getId().equals(issue.getId()))
                .collect(Collectors.toList());
    }

    // search

    /** Parses {@code project = KEY and comment ~ "text"} and its {@code !~} form; refuses any other query. */
    @Override
    public Query parseQuery(final String jqlQuery) {
        // Jira's parser accepts any valid JQL and reports bad input as a checked
        // JqlParseException. This stub accepts only the one pattern and throws
        // IllegalArgumentException for everything else, including valid JQL.
        final Matcher matcher = COMMENT_QUERY.matcher(jqlQuery.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("The in-memory Jira cannot run this JQL: " + jqlQuery);
        }
        return new Query(matcher.group(1), "~".equals(matcher.group(2)), matcher.group(3));
    }

    /** The issues of the project with a comment that contains the text, or with comments none of which does. */
    @Override
    public synchronized SearchResults<Issue> searchOverrideSecurity(final ApplicationUser searcher, final Query query,
                                                                    final PagerFilter pagerFilter) {
        // The searcher and pagerFilter are ignored. All matching issues come back in a single
        // result, with no paging as Jira would apply.
        final String text = query.getText().toLowerCase();
        final List<Issue> results = new ArrayList<>();
        for (final Issue issue : issues.values()) {
            if (!projects.get(issue.getProjectId()).getKey().equals(query.getProjectKey())) {
                continue;
            }
            final List<Comment> issueComments = getComments(issue);
            final boolean contains = issueComments.stream()
                    .anyMatch(comment -> comment.getBody().toLowerCase().contains(text));
            if (!issueComments.isEmpty() && contains == query.isCommentContains()) {
                results.add(issue);
            }
        }
        return new SearchResults<>(results);
    }

    @Override
    public String getJiraBaseUrl() {
        return baseUrl;
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return pluginSettings;
    }

    private static <T> T existing(final T value, final String what) {
        if (value == null) {
            throw new IllegalArgumentException("No such " + what);
        }
        return value;
    }
}
