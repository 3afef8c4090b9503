/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.event;

import com.atlassian.jira.project.Project;

public class ProjectDeletedEvent extends ProjectRelatedEvent {

    public ProjectDeletedEvent(final Project project) {
        super(project);
    }
}
