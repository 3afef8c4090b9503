/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.util.thread;

/** Sets up and clears Jira's per-thread state around work on a plug-in's own thread: the in-memory Jira keeps none. */
public final class JiraThreadLocalUtils {

    private JiraThreadLocalUtils() {
    }

    public static void preCall() {
        // no per-thread state in the in-memory Jira
    }

    public static void postCall() {
        // no per-thread state in the in-memory Jira
    }
}
