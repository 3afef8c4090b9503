/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.event;

import com.atlassian.jira.project.Project;

public abstract class ProjectRelatedEvent {

    private final Project project;

    protected ProjectRelatedEvent(final Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }
}
