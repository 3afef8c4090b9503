/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.event.user;

public class UserProfileUpdatedEvent {

    private final String username;

    public UserProfileUpdatedEvent(final String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
