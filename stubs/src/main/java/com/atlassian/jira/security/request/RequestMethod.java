/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.security.request;

public enum RequestMethod {
    GET,
    POST,
}
