/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.issue.search;

import java.util.List;

public class SearchResults<T> {

    private final List<T> results;

    public SearchResults(final List<T> results) {
        this.results = results;
    }

    public List<T> getResults() {
        return results;
    }
}
