/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.issue;

import java.util.Collection;

public interface IssueManager {

    Collection<Long> getIssueIdsForProject(Long projectId);

    Issue getIssueObject(Long id);
}
