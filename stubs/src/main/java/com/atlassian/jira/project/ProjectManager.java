/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.project;

import java.util.List;

public interface ProjectManager {

    List<Project> getProjects();

    List<Project> getProjectObjects();

    Project getProjectObj(Long id);
}
