/*
 * Serves a Jira settings page for a connector to administrators. On GET it copies stored settings,
 * the backfiller status and a project list with selection flags into fields for the view to read.
 * On POST it handles one of three submissions, checked in this order: a backfiller start/stop
 * request, the feeder connection form (validated, saved, then the backfiller is stopped and the
 * feeder channel closed), or the project-selection form. Posted values reach the fields through
 * the public setters, and execute then reads them. Users who are not administrators get an error
 * result with a message.
 */
package com.pridedor.connector.jira.mvc;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.pridedor.connector.core.api.DataAccessor;
import com.pridedor.connector.core.backfiller.Backfiller;
import com.pridedor.connector.core.backfiller.BackfillerProcessStatus;
import com.pridedor.connector.core.feeder.Feeder;
import com.pridedor.connector.core.feeder.JwtCallCredentials;
import com.pridedor.connector.core.model.Settings;
import com.pridedor.connector.core.validation.ConfigValidationError;
import com.pridedor.connector.core.validation.ConfigValidator;
import com.pridedor.connector.jira.db.entity.SelectedProject;
import com.pridedor.connector.jira.db.manager.DBProjectManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

@Named
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class SettingsAction extends JiraWebActionSupport {

	private final DataAccessor dataAccessor;
	private final Backfiller backfiller;
	private final Feeder feeder;
	private final DBProjectManager selectedProjectManager;

	// A non-null value marks a POST as a backfiller request and overrides activeTab; "start"
	// starts the backfiller and any other value terminates it.
	private String backfillerAction;
	private BackfillerProcessStatus backfillerProcessStatus;
	private String host;
	private String port;
	private String token;
	private String instance;
	private boolean withError;
	private String errorMessage;
	// On GET this holds "true" or "false" from the settings; on POST it holds the checkbox value,
	// "on" when checked and null when unchecked.
	private String indexAllProjects;
	// One map per Jira project with keys "id", "name" and "selected", built by loadProjects for
	// the view.
	private List<Map<String, Object>> projects;

	@Inject
	public SettingsAction(DataAccessor dataAccessor, Backfiller backfiller, Feeder feeder,
			DBProjectManager selectedProjectManager) {
		this.dataAccessor = dataAccessor;
		this.backfiller = backfiller;
		this.feeder = feeder;
		this.selectedProjectManager = selectedProjectManager;
	}

	@Override
	public String execute() throws Exception {
		// The permission check runs before any branch, so neither GET rendering nor POST changes
		// are reachable without it.
		if (isAdmin()) {
			String method = getMethod();
			Settings appSettings = dataAccessor.getAppSettings();
			// Methods other than GET and POST fall through to "success" without loading any
			// fields.
			switch (method) {
				case "GET":
					this.host = appSettings.getFeederHost();
					this.port = String.valueOf(appSettings.getFeederPort());
					this.token = appSettings.getJwtToken();
					this.instance = appSettings.getInstanceName();
					this.backfillerProcessStatus = backfiller.getProcessStatus();
					this.indexAllProjects = appSettings.isIndexAllObjects().toString();
					loadProjects();
					return "success";

				case "POST":
					String activeTab = getHttpRequest().getParameter("activeTab");
					if (backfillerAction != null) {
						if ("start".equals(backfillerAction)) {
							this.backfiller.start();
						} else {
							this.backfiller.terminate();
						}
					} else if (activeTab != null && activeTab.equals("feeder")) {
						// On validation failure this returns "error" without redirecting, so the
						// field errors added by validateForm stay on this response.
						if (validateForm()) {
							appSettings.setFeederHost(this.host);
							appSettings.setFeederPort(this.port);
							appSettings.setJwtToken(this.token);
							appSettings.setInstanceName(this.instance);
							dataAccessor.saveAppSettings(appSettings);
							// Steps run in this order: save the settings, update the config, stop
							// the backfiller, then close the feeder channel.
							dataAccessor.updateConfig();
							this.backfiller.terminate();
							this.feeder.closeChannel();
						} else {
							return "error";
						}
					} else if (activeTab != null && activeTab.equals("projectSettings")) {
						// An unchecked box sends no value, so null goes to saving the posted
						// selection; "on" instead clears every stored selection.
						if (!Objects.equals(this.indexAllProjects, "on")) {
							saveSelectedProjects();
						} else {
							selectedProjectManager.clearAllSelectedProjects();
						}
						// The flag is stored as the string "true" or "false", matching what GET
						// turns back into text.
						appSettings.setIndexAllObjects(Objects.equals(this.indexAllProjects, "on") ? "true" : "false");
						dataAccessor.saveAppSettings(appSettings);
						this.backfiller.terminate();
					}
					// A handled POST redirects to the same URL, so the next load is a GET that
					// shows the saved state.
					forceRedirect(getHttpRequest().getRequestURL().toString());
					return "redirect";
			}
			return "success";
		} else {
			this.withError = true;
			this.errorMessage = "You don't have permission to perform that operation!";

			return "error";
		}
	}

	private boolean validateForm() {
		// Each check records its own field error and does not return early, so one submit can
		// report host, port, token and instance problems together.
		boolean isValid = true;

		if (this.host.isEmpty()) {
			addError("host", "Host must not be empty");
			isValid = false;
		}
		if (this.port.isEmpty()) {
			addError("port", "Port must not be empty");
			isValid = false;
		}

		try {
			validateToken();
		} catch (Exception e) {
			addError("token", "Invalid token format. Must be a valid JWT token.");
			isValid = false;
		}

		try {
			validateInstanceName();
		} catch (Exception e) {
			// The instance check also parses the token, so an unparseable token can show its
			// exception message here too.
			addError("instance", e.getMessage());
			isValid = false;
		}

		return isValid;
	}

	private void validateToken() throws ConfigValidationError {
		// The source id taken from the token must pass validateSourceId against this application's
		// name.
		String sid = new JwtCallCredentials(this.token).getSid();
		String appName = dataAccessor.getSource().getApplication().getName();
		ConfigValidator configValidator = new ConfigValidator();
		configValidator.validateSourceId(sid, appName);
	}

	private void validateInstanceName() throws ConfigValidationError {
		String sid = new JwtCallCredentials(this.token).getSid();
		ConfigValidator configValidator = new ConfigValidator();
		configValidator.validateInstanceName(this.instance, sid);
	}

	private void loadProjects() {
		List<Project> allProjects = ComponentAccessor.getProjectManager().getProjectObjects();
		List<SelectedProject> selectedProjects = selectedProjectManager.getAllSelectedProjects();

		this.projects = allProjects.stream()
				.map(project -> {
					Map<String, Object> projectMap = new HashMap<>();
					projectMap.put("id", project.getId());
					projectMap.put("name", project.getName());
					// For each project this scans every selected entry, e.g. 50 projects and 10
					// selections means up to 500 id comparisons.
					projectMap.put("selected", selectedProjects.stream()
							.anyMatch(sp -> sp.getProjectId().equals(project.getId())));
					return projectMap;
				})
				.collect(Collectors.toList());
	}

	private void saveSelectedProjects() {
		String[] selectedProjectIds = getHttpRequest().getParameterValues("selectedProjects");
		// Existing selections are cleared first, so the posted list replaces them; if no ids are
		// posted, no projects stay selected.
		selectedProjectManager.clearAllSelectedProjects();

		if (selectedProjectIds != null) {
			for (String projectId : selectedProjectIds) {
				selectedProjectManager.saveSelectedProject(Long.parseLong(projectId));
			}
		}
	}

	private String getMethod() {
		return getHttpRequest().getMethod();
	}

	private boolean isAdmin() {
		// Either administrator level is enough for full access to this page.
		return isAdministrator() || isSystemAdministrator();
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getBackfillerAction() {
		return backfillerAction;
	}

	public void setBackfillerAction(String backfillerAction) {
		this.backfillerAction = backfillerAction;
	}

	public BackfillerProcessStatus getBackfillerProcessStatus() {
		return backfillerProcessStatus;
	}

	public boolean isWithError() {
		return withError;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	public String isIndexAllProjects() {
		return indexAllProjects;
	}

	public void setIndexAllProjects(String indexAllProjects) {
		this.indexAllProjects = indexAllProjects;
	}

	public List<Map<String, Object>> getProjects() {
		return projects;
	}
}
