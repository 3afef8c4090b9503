/*
 * Carries a Jira user as an entity with names, username, email, job title and an active flag.
 * Construction refuses any null text field and any blank username, so every instance has a usable
 * username for its profile link.
 */
package com.pridedor.connector.jira.model;

import com.pridedor.connector.core.model.dto.EntityDTOBase;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDTO extends EntityDTOBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserDTO.class);

    private final String displayName;
    private final String firstName;
    private final String lastName;
    private final String username;
    private final String email;
    private final String jobTitle;
    /**
     * Kept as a plain flag with no check, unlike the text fields.
     */
    private final boolean active;

    public UserDTO(final String id,
                   final long dateCreated,
                   final long dateUpdated,
                   final String displayName,
                   final String firstName,
                   final String lastName,
                   final String username,
                   final String email,
                   final String jobTitle,
                   final boolean active) {
        super(
                id,
                dateCreated,
                dateUpdated);
        // Each text field throws NullPointerException with its own message when null. Because
        // these run in order, a null display name is reported before any other field is checked.
        this.displayName = Objects.requireNonNull(displayName, "DisplayName is NULL. UserDTO without DisplayName can't be created!");
        this.firstName = Objects.requireNonNull(firstName, "FirstName is NULL. UserDTO without FirstName can't be created!");
        this.lastName = Objects.requireNonNull(lastName, "LastName is NULL. UserDTO without LastName can't be created!");
        this.username = Objects.requireNonNull(username, "Username is NULL. UserDTO without Username can't be created!");
        this.email = Objects.requireNonNull(email, "Email is NULL. UserDTO without Email can't be created!");
        this.jobTitle = Objects.requireNonNull(jobTitle, "JobTitle is NULL. UserDTO without JobTitle can't be created!");
        this.active = active;
        // String.isBlank treats a username made only of whitespace as blank. Such a user throws
        // IllegalArgumentException after being logged at debug, so callers building users must
        // expect the exception as well as NullPointerException.
        if (this.username.isBlank()) {
            LOGGER.debug("Skipping user with blank username: username='{}' email='{}' displayName='{}'", username, email, displayName);
            throw new IllegalArgumentException("Username is blank. UserDTO cannot be created");
        }
        LOGGER.trace("Constructed new user '{}': username='{}' email='{}'", getId(), username, email);
    }

    @Override
    public String getUrl(String baseUrl) {
        // The link is built from the username, not the id. For username jdoe it gives the base URL
        // followed by /secure/ViewProfile.jspa?name=jdoe.
        return String.format("%s/secure/ViewProfile.jspa?name=%s", baseUrl, username);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public boolean isActive() {
        return active;
    }
}
