/*
 * Keeps the feeder connection and indexing settings as strings, in the form they are saved in. Two
 * of them are converted on read: getFeederPort parses the port, and isIndexAllObjects tests the
 * flag. Setters store values unchecked, so checks such as ConfigValidator's must run before
 * saving.
 */
package com.pridedor.connector.core.model;

public class Settings {

    private String feederHost;
    private String feederPort;
    private String jwtToken;
    private String instanceName;
    private String indexAllObjects;

    public Settings(final String feederHost, final String feederPort, final String jwtToken,
                    final String instanceName, final String indexAllObjects) {
        this.feederHost = feederHost;
        this.feederPort = feederPort;
        this.jwtToken = jwtToken;
        this.instanceName = instanceName;
        this.indexAllObjects = indexAllObjects;
    }

    public String getFeederHost() {
        return feederHost;
    }

    public void setFeederHost(final String feederHost) {
        this.feederHost = feederHost;
    }

    /** The saved port, 0 when it is unset or not a number. */
    public int getFeederPort() {
        try {
            // The value is trimmed before parsing, so " 8443 " gives 8443. Text, an empty string
            // or a number beyond int range all throw NumberFormatException and so also give 0.
            return feederPort == null ? 0 : Integer.parseInt(feederPort.trim());
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    public void setFeederPort(final String feederPort) {
        this.feederPort = feederPort;
    }

    public String getJwtToken() {
        return jwtToken;
    }

    public void setJwtToken(final String jwtToken) {
        this.jwtToken = jwtToken;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(final String instanceName) {
        this.instanceName = instanceName;
    }

    public Boolean isIndexAllObjects() {
        // Only the exact string "true" counts. "TRUE", " true" and null all give false, so the
        // Boolean result is never null.
        return "true".equals(indexAllObjects);
    }

    public String getIndexAllObjects() {
        return indexAllObjects;
    }

    public void setIndexAllObjects(final String indexAllObjects) {
        this.indexAllObjects = indexAllObjects;
    }
}
