/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.event.user;

import java.util.Collection;
import java.util.stream.Collectors;

public class UsersAddedEvent {

    private final Collection<AddedUser> addedUsers;

    public UsersAddedEvent(final Collection<String> userKeys) {
        this.addedUsers = userKeys.stream().map(AddedUser::new).collect(Collectors.toList());
    }

    public Collection<AddedUser> getAddedUsers() {
        return addedUsers;
    }

    public static class AddedUser {
        private final String userKey;

        public AddedUser(final String userKey) {
            this.userKey = userKey;
        }

        public String getUserKey() {
            return userKey;
        }
    }
}
