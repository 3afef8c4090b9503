/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {

    PluginSettings createGlobalSettings();
}
