/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.event;

import com.atlassian.jira.project.Project;

public class ProjectCreatedEvent extends ProjectRelatedEvent {

    public ProjectCreatedEvent(final Project project) {
        super(project);
    }
}
