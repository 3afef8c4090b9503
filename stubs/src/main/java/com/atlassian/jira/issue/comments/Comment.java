/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

public class Comment {

    private final Long id;
    private final Issue issue;
    private final ApplicationUser author;
    private final String body;
    private final Date created;
    private final Date updated;

    public Comment(final Long id, final Issue issue, final ApplicationUser author, final String body,
                   final Date created, final Date updated) {
        this.id = id;
        this.issue = issue;
        this.author = author;
        this.body = body;
        this.created = created;
        this.updated = updated;
    }

    public Long getId() {
        return id;
    }

    public Issue getIssue() {
        return issue;
    }

    public Date getCreated() {
        return created;
    }

    public Date getUpdated() {
        return updated;
    }

    public String getAuthorFullName() {
        return author != null ? author.getDisplayName() : "Anonymous";
    }

    public ApplicationUser getAuthorApplicationUser() {
        return author;
    }

    public String getBody() {
        return body;
    }
}
