/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.web.action;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** Base of a web action: the host hands in the request being served, and reads back errors and redirect. */
public class JiraWebActionSupport {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    private final Map<String, String> errors = new LinkedHashMap<>();
    private String redirect;

    public static void setExecutingHttpRequest(final HttpServletRequest request) {
        REQUEST.set(request);
    }

    public String execute() throws Exception {
        return "success";
    }

    public HttpServletRequest getHttpRequest() {
        return REQUEST.get();
    }

    public boolean isAdministrator() {
        return getHttpRequest().isUserInRole("jira-administrators");
    }

    public boolean isSystemAdministrator() {
        return getHttpRequest().isUserInRole("jira-system-administrators");
    }

    public void addError(final String field, final String message) {
        errors.put(field, message);
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public void forceRedirect(final String url) {
        this.redirect = url;
    }

    public String getRedirect() {
        return redirect;
    }
}
