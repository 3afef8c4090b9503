/*
 * Active Objects entity for the selected_projects table, holding one project id per row, loaded
 * eagerly.
 */
package com.pridedor.connector.jira.db.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Table("selected_projects")
@Preload
public interface SelectedProject extends Entity {
    Long getProjectId();

    void setProjectId(Long projectId);
}
