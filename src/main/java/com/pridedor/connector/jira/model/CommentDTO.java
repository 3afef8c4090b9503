/*
 * Carries a Jira comment in the content form that ContentDTOBase defines. It keeps the comment id
 * and the id of its issue, and it links back to the comment on the issue page. The issue key goes
 * into the base as the common name.
 */
package com.pridedor.connector.jira.model;

import com.pridedor.connector.core.model.dto.ContentDTOBase;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentDTO extends ContentDTOBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommentDTO.class);
    private final String issueId;
    private final String commentId;

    public CommentDTO(
            final String commentId,
            final String issueCommonName,
            final String issueId,
            final long dateCreated,
            final long dateUpdated,
            final String title,
            final String body,
            final String authorId,
            final List<String> primaryContributors,
            final List<String> secondaryContributors,
            final List<String> permittedUsers) {
        // The comment id serves as the content id and the issue key as the common name. The two
        // fields after the user lists are passed as null and the last one as an empty string.
        super(
                commentId,
                issueCommonName,
                dateCreated,
                dateUpdated,
                title,
                body,
                authorId,
                primaryContributors,
                secondaryContributors,
                permittedUsers,
                null,
                null,
                "");
        // The comment id is kept here as well, because getUrl needs it for the focused-comment
        // parameter.
        this.commentId = commentId;
        this.issueId = issueId;
        LOGGER.trace("Constructed new comment {}", getStats());
    }

    public String getIssueId() {
        return issueId;
    }

    @Override
    public String getUrl(final String baseUrl) {
        // For issue key ABC-1 and comment id 42 this gives the base URL followed by
        // /browse/ABC-1?focusedCommentId=42, so the comment's link opens its issue.
        return String.format("%s/browse/%s?focusedCommentId=%s", baseUrl, getCommonName(), commentId);
    }
}
