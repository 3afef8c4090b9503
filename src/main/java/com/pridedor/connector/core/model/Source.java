/*
 * Describes where documents come from. The base url and application are fixed at construction. The
 * source id and instance are set afterwards and may stay null, in which case TransformerBase
 * leaves them out of resource identifiers.
 */
package com.pridedor.connector.core.model;

public class Source {

    /**
     * Applications a source can belong to, each with a short lowercase name.
     */
    public enum Application {
        JIRA("jira");

        private final String name;

        Application(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final String baseUrl;
    private final Application application;
    private String sourceId;
    private String instance;

    public Source(final String baseUrl, final Application application) {
        this.baseUrl = baseUrl;
        this.application = application;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public Application getApplication() {
        return application;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(final String sourceId) {
        this.sourceId = sourceId;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(final String instance) {
        this.instance = instance;
    }
}
