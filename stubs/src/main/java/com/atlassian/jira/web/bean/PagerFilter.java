/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.web.bean;

/** How many search results to return: the in-memory Jira always returns them all. */
public class PagerFilter {

    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter();
    }
}
