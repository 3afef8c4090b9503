/*
 * Carries a Jira issue as content whose common name is the issue key. It passes the given metadata
 * to ContentDTOBase and links to the issue's browse page.
 */
package com.pridedor.connector.jira.model;

import com.pridedor.connector.core.model.dto.ContentDTOBase;
import com.pridedor.pbingest.CoredocOuterClass;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueDTO extends ContentDTOBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(IssueDTO.class);
    private final String key;

    public IssueDTO(
            final String issueId,
            final String issueCommonName,
            final long dateCreated,
            final long dateUpdated,
            final String title,
            final String body,
            final String authorId,
            final List<String> primaryContributors,
            final List<String> secondaryContributors,
            final List<String> permittedUsers,
            final CoredocOuterClass.Metadata metadata) {
        // Unlike the comment DTO, this one forwards the metadata argument. The field before it is
        // null and the last one is an empty string.
        super(
                issueId,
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
                metadata,
                "");
        // The common name is stored a second time as the key, and getKey and getUrl read this
        // copy.
        this.key = issueCommonName;
        LOGGER.trace("Constructed new issue {}", getStats());
    }

    public String getKey() {
        return key;
    }

    @Override
    public String getUrl(final String baseUrl) {
        // For key ABC-1 this gives the base URL followed by /browse/ABC-1.
        return String.format("%s/browse/%s", baseUrl, key);
    }
}
