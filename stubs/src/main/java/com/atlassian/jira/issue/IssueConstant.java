/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.issue;

/** A named value of an issue: its priority, status, resolution or type. */
public class IssueConstant {

    private final String name;

    public IssueConstant(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
