/*
 * Supplies the connector's Jira data and settings. The constructor stores the Jira managers and
 * builds a Source from the Jira base URL, and updateConfig fills that Source's id and instance
 * from the stored settings. Settings are read from and written to global plugin settings under
 * fixed keys. getDataCollection turns a collection name into a pager. The project, issue and
 * comment pagers each get a project list from getProjectsForIndexing, and every pager calls back
 * into this accessor for managers and permitted user ids.
 */
package com.pridedor.connector.jira.api;

import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.pridedor.connector.core.api.DataAccessor;
import com.pridedor.connector.core.api.DataPager;
import com.pridedor.connector.core.feeder.Feeder;
import com.pridedor.connector.core.feeder.JwtCallCredentials;
import com.pridedor.connector.core.model.Settings;
import com.pridedor.connector.core.model.Source;
import com.pridedor.connector.core.model.dto.EntityDTOBase;
import com.pridedor.connector.jira.api.pager.CommentPager;
import com.pridedor.connector.jira.api.pager.GroupPager;
import com.pridedor.connector.jira.api.pager.IssuePager;
import com.pridedor.connector.jira.api.pager.ProjectPager;
import com.pridedor.connector.jira.api.pager.UserPager;
import com.pridedor.connector.jira.db.manager.DBProjectManager;
import com.pridedor.connector.jira.model.CommentDTO;
import com.pridedor.connector.jira.model.GroupDTO;
import com.pridedor.connector.jira.model.IssueDTO;
import com.pridedor.connector.jira.model.ProjectDTO;
import com.pridedor.connector.jira.model.UserDTO;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@Singleton
public class JiraDataAccessor implements DataAccessor {
  private static final Logger LOGGER = LoggerFactory.getLogger(JiraDataAccessor.class);

  /**
   * A new global settings object is created on every read and write, so nothing is cached here and
   * each call sees the current stored values.
   */
  @JiraImport private final PluginSettingsFactory pluginSettingsFactory;

  @JiraImport private final UserManager userManager;
  @JiraImport private final GroupManager groupManager;
  @JiraImport private final ProjectManager projectManager;
  @JiraImport private final IssueManager issueManager;
  @JiraImport private final CommentManager commentManager;
  @JiraImport private final UserSearchService userSearchService;

  /**
   * One Source instance is made in the constructor and changed in place by updateConfig, so
   * holders of getSource() see later configuration changes.
   */
  private final Source source;
  private final DBProjectManager dbProjectManager;

  @Inject
  public JiraDataAccessor(
      PluginSettingsFactory pluginSettingsFactory,
      @JiraImport ApplicationProperties applicationProperties,
      UserManager userManager,
      GroupManager groupManager,
      ProjectManager projectManager,
      IssueManager issueManager,
      CommentManager commentManager,
      UserSearchService userSearchService,
      DBProjectManager dbProjectManager) {

    this.pluginSettingsFactory = pluginSettingsFactory;
    this.userManager = userManager;
    this.groupManager = groupManager;
    this.projectManager = projectManager;
    this.issueManager = issueManager;
    this.commentManager = commentManager;
    this.userSearchService = userSearchService;
    // The Source must exist before updateConfig runs, because updateConfig only sets fields on it.
    this.source = new Source(applicationProperties.getJiraBaseUrl(), Source.Application.JIRA);
    this.dbProjectManager = dbProjectManager;
    // Fills the Source at startup when a token is already stored; updateConfig catches its own
    // errors, so the constructor finishes even without settings.
    updateConfig();
  }

  @Override
  public void updateConfig() {
    try {
      // If reading the token or extracting the sid throws, the instance name below is skipped too,
      // and the Source keeps its previous sid and instance.
      String sid = new JwtCallCredentials(getAppSettings().getJwtToken()).getSid();
      this.source.setSourceId(sid);
      String instance = getAppSettings().getInstanceName();
      this.source.setInstance(instance);
    } catch (Exception e) {
      LOGGER.error("Failed to update configuration", e);
    }
  }

  @Override
  public Source getSource() {
    return source;
  }

  public UserManager getUserManager() {
    return userManager;
  }

  public GroupManager getGroupManager() {
    return groupManager;
  }

  public ProjectManager getProjectManager() {
    return projectManager;
  }

  public IssueManager getIssueManager() {
    return issueManager;
  }

  public CommentManager getCommentManager() {
    return commentManager;
  }

  @Override
  public Settings getAppSettings() {
    // Each stored value is cast to String, so a value of any other type makes this throw
    // ClassCastException; the port is kept as a string.
    PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();

    return new Settings(
        (String) globalSettings.get("com.pridedor.connector.settings.feeder.host"),
        (String) globalSettings.get("com.pridedor.connector.settings.feeder.port"),
        (String) globalSettings.get("com.pridedor.connector.settings.feeder.jwt.token"),
        (String) globalSettings.get("com.pridedor.connector.settings.feeder.instance"),
        (String) globalSettings.get("com.pridedor.connector.settings.feeder.indexAllProjects"));
  }

  @Override
  public void saveAppSettings(Settings settings) {
    PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
    // Only fields that are set are written: null strings and a zero port are skipped, so a partial
    // Settings leaves the other keys unchanged and cannot clear one.
    if (settings.getFeederHost() != null) {
      globalSettings.put("com.pridedor.connector.settings.feeder.host", settings.getFeederHost());
    }
    if (settings.getFeederPort() != 0) {
      // The port is stored as decimal text, e.g. 8443 becomes "8443", matching the String cast in
      // getAppSettings.
      globalSettings.put(
          "com.pridedor.connector.settings.feeder.port", String.valueOf(settings.getFeederPort()));
    }
    if (settings.getJwtToken() != null) {
      globalSettings.put("com.pridedor.connector.settings.feeder.jwt.token", settings.getJwtToken());
    }
    if (settings.getInstanceName() != null) {
      globalSettings.put("com.pridedor.connector.settings.feeder.instance", settings.getInstanceName());
    }
    if (settings.getIndexAllObjects() != null) {
      // The indexAllObjects flag is stored under the indexAllProjects key; getAppSettings reads
      // the same key as its fifth value.
      globalSettings.put("com.pridedor.connector.settings.feeder.indexAllProjects", settings.getIndexAllObjects());
    }
  }

  public List<String> getDataCollectionsOrder() {
    // Gives USERS, GROUPS, PROJECTS, ISSUES, COMMENTS in that order.
    return Arrays.stream(DataCollections.values()).map(Enum::name).collect(Collectors.toList());
  }

  public DataPager<? extends EntityDTOBase> getDataCollection(String dataCollectionName, Feeder feeder) {
    // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
    // null, before the switch is reached; the feeder argument is not read.
    switch (DataCollections.valueOf(dataCollectionName)) {
      case USERS:
        return getUsers();
      case GROUPS:
        return getGroups();
      case PROJECTS:
        return getProjects();
      case ISSUES:
        return getIssues();
      case COMMENTS:
        return getComments();
    }

    // Reached only if a DataCollections constant has no case above.
    throw new RuntimeException(
        "Data collector for '" + dataCollectionName + "' collection is not implemented!");
  }

  public DataPager<UserDTO> getUsers() {
    // Empty query plus allowEmptyQuery matches every user; only active users are kept, and results
    // are capped at 30000.
    UserSearchParams userSearchParams =
        new UserSearchParams.Builder(30000)
            .allowEmptyQuery(true)
            .includeActive(true)
            .includeInactive(false)
            .build();

    List<ApplicationUser> users = userSearchService.findUsers("", userSearchParams);
    return new UserPager(users, this);
  }

  public List<String> getPermittedUserIds(Long projectId) {
    // Same search as getUsers, narrowed to users allowed in the given project.
    UserSearchParams userSearchParams =
        new UserSearchParams.Builder(30000)
            .allowEmptyQuery(true)
            .includeActive(true)
            .includeInactive(false)
            .filterByProjectIds(Collections.singletonList(projectId))
            .build();

    List<ApplicationUser> users = userSearchService.findUsers("", userSearchParams);
    // User ids become strings, e.g. id 10001 becomes "10001".
    return users.stream().map(user -> user.getId().toString()).collect(Collectors.toList());
  }

  public List<String> getPermittedUserIds(Project project) {
    return getPermittedUserIds(project.getId());
  }

  public DataPager<GroupDTO> getGroups() {
    // GroupPager reads all group names when it is constructed.
    return new GroupPager(this);
  }

  private List<Project> getProjectsForIndexing() {
    // Settings are read on each call, so the project, issue and comment pagers each build their
    // own list, and a settings change between calls gives them different projects.
    final List<Project> projects;

    if (getAppSettings().isIndexAllObjects()) {
      projects = getProjectManager().getProjects();
      LOGGER.debug("Indexing all projects");
    } else {
      // Selected project ids are looked up in Jira; any id for which getProjectObj returns null is
      // dropped from the list.
      projects =
          dbProjectManager.getAllSelectedProjects().stream()
              .map(it -> projectManager.getProjectObj(it.getProjectId()))
              .filter(Objects::nonNull)
              .collect(Collectors.toList());
      LOGGER.debug("Indexing selected project {}", projects);
    }

    return projects;
  }

  public DataPager<ProjectDTO> getProjects() {
    return new ProjectPager(this, getProjectsForIndexing());
  }

  public DataPager<IssueDTO> getIssues() {
    return new IssuePager(this, getProjectsForIndexing());
  }

  public DataPager<CommentDTO> getComments() {
    return new CommentPager(this, getProjectsForIndexing());
  }
}
