/*
 * Turns Jira projects into ProjectDTO records, either a page at a time from a list or one project
 * on demand. The list constructor feeds preparePage and getSize. The single-project constructor
 * leaves the list empty, so paging sees size 0 and only getProjectDto yields a result. Both routes
 * go through toDto, which fills defaults for a missing lead, type or category, packs them into
 * protobuf metadata and asks JiraDataAccessor for the permitted user ids. A shared Stats object
 * records each converted item as a success or a failure across every page the instance prepares.
 */
package com.pridedor.connector.jira.api.pager;

import com.atlassian.jira.project.Project;
import com.pridedor.connector.core.api.BasePager;
import com.pridedor.connector.jira.api.JiraDataAccessor;
import com.pridedor.connector.jira.model.ProjectDTO;
import com.pridedor.pbingest.CoredocOuterClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProjectPager extends BasePager<ProjectDTO> {

    private final List<Project> projects;
    private final Project project;
    private final JiraDataAccessor jiraDataAccessor;
    /**
     * Lives as long as the pager, so the counts logged after each page are running totals rather
     * than per-page figures.
     */
    private final Stats stats = new Stats();

    public ProjectPager(final JiraDataAccessor jiraDataAccessor, final List<Project> projects){
        super(1);
        this.jiraDataAccessor = jiraDataAccessor;
        this.projects = projects;
        this.project = null;
    }

    public ProjectPager(final JiraDataAccessor jiraDataAccessor, final Project project){
        super(1);
        this.jiraDataAccessor = jiraDataAccessor;
        this.project = project;
        this.projects = Collections.emptyList();
    }

    /**
     * Converts indices from offset up to but not including toIndex. A null DTO or any exception,
     * including an out-of-range index, drops that item, logs it and records it as an error instead
     * of failing the whole page.
     */
    public List<ProjectDTO> preparePage(final int offset, final int toIndex) {
        List<ProjectDTO> results = new ArrayList<>();

        for(int i = offset; i < toIndex; i++) {
            boolean errored = false;
            try {
                final ProjectDTO projectDTO = toDto(projects.get(i));
                if (projectDTO != null) {
                    results.add(projectDTO);
                } else {
                    errored = true;
                }
            } catch (Exception e) {
                LOGGER.error("Error while preparing a page of Project resource", e);
                errored = true;
            }
            stats.addResult(errored);
        }
        LOGGER.debug("Space error stats: {}", stats);
        return results;
    }

    @Override
    protected int getSize() {
        try {
            return projects.size();
        } catch (Exception e){
            LOGGER.error("Error while getting the size of Project collection", e);
            return 0;
        }
    }

    public ProjectDTO getProjectDto() {
        return toDto(project);
    }

    /**
     * Returns null for a null project, which preparePage counts as an error.
     */
    private ProjectDTO toDto(final Project project){

        if (project == null) {
            return null;
        }
        // A project with no lead is attributed to "anonymous", and a missing type key or category
        // becomes an empty string; Map.of below rejects null values, so these defaults are set
        // first.
        String authorId = project.getProjectLead() != null ? project.getProjectLead().getId().toString() : "anonymous";
        String type = project.getProjectTypeKey() != null ? project.getProjectTypeKey().getKey() : "";
        String category = project.getProjectCategory() != null ? project.getProjectCategory().getName() : "";
        CoredocOuterClass.Metadata meta = CoredocOuterClass.Metadata.newBuilder()
                .putAllStringValues(Map.of(
                        "type", type,
                        "category", category))
                .putAllBoolValues(Map.of(
                        "archived", project.isArchived()))
                .build();
        // One timestamp, taken at conversion time, is passed for both time arguments, so the two
        // are always equal.
        long now = new Date().getTime();
        return new ProjectDTO(
                project.getId().toString(),
                project.getKey(),
                now,
                now,
                project.getName(),
                project.getDescription(),
                authorId,
                Collections.emptyList(),
                Collections.emptyList(),
                jiraDataAccessor.getPermittedUserIds(project),
                meta);
    }
}
