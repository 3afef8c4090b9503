/*
 * Holds the content fields that ContentTransformerBase copies into a Coredoc. The constructor
 * passes id and dates up to EntityDTOBase and swaps null lists for an empty list, so the four list
 * getters never return null. Single strings and metadata are stored as given and may be null,
 * which the transformer handles by writing empty strings and skipping metadata.
 */
package com.pridedor.connector.core.model.dto;

import com.pridedor.pbingest.CoredocOuterClass;

import java.util.Collections;
import java.util.List;

public abstract class ContentDTOBase extends EntityDTOBase {

    private final String commonName;
    private final String title;
    private final String body;
    private final String authorId;
    private final List<String> primaryContributors;
    private final List<String> secondaryContributors;
    private final List<String> permittedUsers;
    private final List<String> permittedGroups;
    private final CoredocOuterClass.Metadata metadata;
    private final String language;

    protected ContentDTOBase(
            final String id,
            final String commonName,
            final long dateCreated,
            final long dateUpdated,
            final String title,
            final String body,
            final String authorId,
            final List<String> primaryContributors,
            final List<String> secondaryContributors,
            final List<String> permittedUsers,
            final List<String> permittedGroups,
            final CoredocOuterClass.Metadata metadata,
            final String language) {
        super(id, dateCreated, dateUpdated);
        this.commonName = commonName;
        this.title = title;
        this.body = body;
        this.authorId = authorId;
        // Lists are kept as passed, not copied, so later changes the caller makes to them show
        // through. The empty-list replacement from Collections.emptyList cannot be modified.
        this.primaryContributors = orEmpty(primaryContributors);
        this.secondaryContributors = orEmpty(secondaryContributors);
        this.permittedUsers = orEmpty(permittedUsers);
        this.permittedGroups = orEmpty(permittedGroups);
        this.metadata = metadata;
        this.language = language;
    }

    /**
     * Returns the one shared empty list for null, so no new list is allocated per entity.
     */
    private static List<String> orEmpty(final List<String> list) {
        return list != null ? list : Collections.emptyList();
    }

    public String getCommonName() {
        return commonName;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getAuthorId() {
        return authorId;
    }

    public List<String> getPrimaryContributors() {
        return primaryContributors;
    }

    public List<String> getSecondaryContributors() {
        return secondaryContributors;
    }

    public List<String> getPermittedUsers() {
        return permittedUsers;
    }

    public List<String> getPermittedGroups() {
        return permittedGroups;
    }

    public CoredocOuterClass.Metadata getMetadata() {
        return metadata;
    }

    public String getLanguage() {
        return language;
    }

    /** A short summary for the trace logs. */
    public String getStats() {
        // The body is logged only as its length, 0 when it is null, so log lines stay short. For
        // example, an entity with a 1200-character body logs "body=1200 chars".
        // permittedUsers.size() cannot hit null here because the constructor replaced a null list.
        // A null title prints as 'null'.
        return String.format("'%s' (%s): title='%s' body=%d chars permitted_users=%d",
                getId(), commonName, title, body == null ? 0 : body.length(), permittedUsers.size());
    }
}
