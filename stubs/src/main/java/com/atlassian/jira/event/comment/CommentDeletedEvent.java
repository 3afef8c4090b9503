/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.event.comment;

import com.atlassian.jira.issue.comments.Comment;

public class CommentDeletedEvent extends CommentEvent {

    public CommentDeletedEvent(final Comment comment) {
        super(comment);
    }
}
