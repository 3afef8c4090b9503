/*
 * Common base of every entity the connector sends: an id, created and updated times that
 * TransformerBase reads as epoch milliseconds, and a url that each subclass builds from the
 * source's base url.
 */
package com.pridedor.connector.core.model.dto;

public abstract class EntityDTOBase {

    private final String id;
    private final long dateCreated;
    private final long dateUpdated;

    protected EntityDTOBase(final String id, final long dateCreated, final long dateUpdated) {
        this.id = id;
        this.dateCreated = dateCreated;
        this.dateUpdated = dateUpdated;
    }

    public String getId() {
        return id;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public long getDateUpdated() {
        return dateUpdated;
    }

    public abstract String getUrl(String baseUrl);
}
