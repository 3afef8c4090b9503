/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.issue.label;

public class Label {

    private final String label;

    public Label(final String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
