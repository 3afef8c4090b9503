/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.component;

import com.atlassian.jira.project.ProjectManager;

import java.util.function.Function;

/** Static access to the host's components, which the host hands in at start. */
public final class ComponentAccessor {

    private static volatile Function<Class<?>, Object> components;

    private ComponentAccessor() {
    }

    public static void initialiseWorker(final Function<Class<?>, Object> componentLookup) {
        components = componentLookup;
    }

    public static <T> T getComponent(final Class<T> componentClass) {
        return componentClass.cast(components.apply(componentClass));
    }

    public static ProjectManager getProjectManager() {
        return getComponent(ProjectManager.class);
    }
}
