/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.security.groups;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface GroupManager {

    Collection<String> getAllGroupNames();

    Collection<ApplicationUser> getUsersInGroup(String groupName);

    Collection<ApplicationUser> getUsersInGroup(String groupName, Boolean includeInactive);
}
