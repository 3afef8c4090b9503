/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.event.comment;

import com.atlassian.jira.issue.comments.Comment;

public abstract class CommentEvent {

    private final Comment comment;

    protected CommentEvent(final Comment comment) {
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
