/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.project;

import com.atlassian.jira.user.ApplicationUser;

public class Project {

    private final Long id;
    private final String key;
    private final String name;
    private final String description;
    private final ApplicationUser projectLead;
    /**
     * Every project has the type key software in this stub, whereas in Jira the key follows the
     * project's actual type, such as business.
     */
    private final ProjectTypeKey projectTypeKey = new ProjectTypeKey("software");

    public Project(final Long id, final String key, final String name, final String description,
                   final ApplicationUser projectLead) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.description = description;
        this.projectLead = projectLead;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ApplicationUser getProjectLead() {
        return projectLead;
    }

    public ProjectTypeKey getProjectTypeKey() {
        return projectTypeKey;
    }

    /** The in-memory Jira has no project categories. */
    public ProjectCategory getProjectCategory() {
        return null;
    }

    /** The in-memory Jira deletes projects instead of archiving them. */
    public boolean isArchived() {
        return false;
    }

    public static class ProjectTypeKey {
        private final String key;

        public ProjectTypeKey(final String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public interface ProjectCategory {
        String getName();
    }
}
