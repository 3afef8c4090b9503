/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.user;

public class ApplicationUser {

    private final Long id;
    private final String key;
    private final String username;
    private final String displayName;
    private final String emailAddress;
    private final boolean active;

    public ApplicationUser(final Long id, final String key, final String username, final String displayName,
                           final String emailAddress, final boolean active) {
        this.id = id;
        this.key = key;
        this.username = username;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.active = active;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public boolean isActive() {
        return active;
    }
}
