/*
 * Carries a Jira group as an entity with an id, dates, a name, a description and member ids. The
 * constructor requires a name and a description and defaults a missing member list to empty. The
 * group's page link is built from its name.
 */
package com.pridedor.connector.jira.model;

import com.pridedor.connector.core.model.dto.EntityDTOBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupDTO extends EntityDTOBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(GroupDTO.class);

    private final String name;
    private final String description;
    private final List<String> users;

    public GroupDTO(
            final String id,
            final long dateCreated,
            final long dateUpdated,
            final String name,
            final String description,
            final List<String> users) {
        super(
                id,
                dateCreated,
                dateUpdated);
        // A null name or description throws NullPointerException with these messages, so callers
        // that have no description pass the name instead, as the servlet filter does.
        this.name = Objects.requireNonNull(name, "Name is NULL. GroupDTO without Name can't be created!");
        this.description = Objects.requireNonNull(description, "Description is NULL. GroupDTO without Description can't be created!");
        // A null member list becomes an empty ArrayList, so getUsers never returns null. A list
        // that is passed in is kept as given, not copied.
        this.users = users != null ? users : new ArrayList<>();
        LOGGER.trace("Constructed new group '{}': num_users={}", id, this.users.size());
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getUsers() {
        return users;
    }

    /**
     * The link uses the raw name as the query value. For group devs it gives the base URL followed
     * by /secure/ViewGroup.jspa?name=devs.
     */
    public String getUrl(final String baseUrl) {
        return String.format("%s/secure/ViewGroup.jspa?name=%s", baseUrl, name);
    }
}
