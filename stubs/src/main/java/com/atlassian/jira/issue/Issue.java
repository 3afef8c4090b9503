/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.Set;
import java.util.stream.Collectors;

/** An issue of the in-memory Jira: open, unresolved, with no estimate and no due date. */
public class Issue {

    private final Long id;
    private final String key;
    private final Long projectId;
    private final String summary;
    private final String description;
    private final ApplicationUser assignee;
    private final ApplicationUser reporter;
    private final IssueConstant priority;
    private final IssueConstant issueType;
    private final Set<Label> labels;
    private final Timestamp created;
    private final Timestamp updated;

    public Issue(final Long id, final String key, final Long projectId, final String summary,
                 final String description, final ApplicationUser assignee, final ApplicationUser reporter,
                 final String priority, final String issueType, final Set<String> labels,
                 final Timestamp created, final Timestamp updated) {
        this.id = id;
        this.key = key;
        this.projectId = projectId;
        this.summary = summary;
        this.description = description;
        this.assignee = assignee;
        this.reporter = reporter;
        this.priority = priority == null ? null : new IssueConstant(priority);
        this.issueType = issueType == null ? null : new IssueConstant(issueType);
        this.labels = labels.stream().map(Label::new).collect(Collectors.toSet());
        this.created = created;
        this.updated = updated;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public ApplicationUser getAssignee() {
        return assignee;
    }

    public ApplicationUser getReporter() {
        return reporter;
    }

    public ApplicationUser getCreator() {
        // In this stub the creator is always the reporter, while in Jira the creator is the user
        // who created the issue and may differ from the reporter.
        return reporter;
    }

    public IssueConstant getPriority() {
        return priority;
    }

    public IssueConstant getStatus() {
        // Every issue reads as status Open here, whereas Jira returns the issue's current workflow
        // status.
        return new IssueConstant("Open");
    }

    public IssueConstant getResolution() {
        return null;
    }

    public IssueConstant getIssueType() {
        return issueType;
    }

    public Long getEstimate() {
        return null;
    }

    public Timestamp getDueDate() {
        return null;
    }

    public Timestamp getResolutionDate() {
        return null;
    }

    public Timestamp getCreated() {
        return created;
    }

    public Timestamp getUpdated() {
        return updated;
    }

    public Set<Label> getLabels() {
        return labels;
    }

    public boolean isArchived() {
        return false;
    }
}
