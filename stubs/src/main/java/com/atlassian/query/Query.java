/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.query;

/** A parsed query: the issues of one project whose comments contain, or do not contain, a text. */
public class Query {

    private final String projectKey;
    private final boolean commentContains;
    private final String text;

    public Query(final String projectKey, final boolean commentContains, final String text) {
        this.projectKey = projectKey;
        this.commentContains = commentContains;
        this.text = text;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public boolean isCommentContains() {
        return commentContains;
    }

    public String getText() {
        return text;
    }
}
