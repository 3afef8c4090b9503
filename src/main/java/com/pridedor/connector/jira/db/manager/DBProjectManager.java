/*
 * Stores and reads the set of selected project ids through Active Objects, one SelectedProject row
 * per saved id. Nothing checks for duplicates, so saving the same id twice leaves two rows.
 */
package com.pridedor.connector.jira.db.manager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.pridedor.connector.jira.db.entity.SelectedProject;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DBProjectManager {

    private final ActiveObjects activeObjects;

    @Autowired
    public DBProjectManager(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    public void saveSelectedProject(Long projectId) {
        // The row is inserted by create, and the project id is written only by the save that
        // follows, so skipping save would leave a row without its id.
        final SelectedProject selectedProject = activeObjects.create(SelectedProject.class);
        selectedProject.setProjectId(projectId);
        selectedProject.save();
    }

    public List<SelectedProject> getAllSelectedProjects() {
        // Returns a fixed-size list that wraps the array from find; add or remove on it throws
        // UnsupportedOperationException.
        return Arrays.asList(activeObjects.find(SelectedProject.class));
    }

    public void clearAllSelectedProjects() {
        // The condition 1=1 matches every row, so this deletes the whole table in one SQL
        // statement.
        activeObjects.deleteWithSQL(SelectedProject.class, "1=1");
    }
}
