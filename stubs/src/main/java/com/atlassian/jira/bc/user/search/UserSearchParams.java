/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.jira.bc.user.search;

import java.util.Collection;
import java.util.Collections;

public class UserSearchParams {

    private final int maxResults;
    private final boolean allowEmptyQuery;
    private final boolean includeActive;
    private final boolean includeInactive;
    private final Collection<Long> projectIds;

    private UserSearchParams(final Builder builder) {
        this.maxResults = builder.maxResults;
        this.allowEmptyQuery = builder.allowEmptyQuery;
        this.includeActive = builder.includeActive;
        this.includeInactive = builder.includeInactive;
        this.projectIds = builder.projectIds;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public boolean allowEmptyQuery() {
        return allowEmptyQuery;
    }

    public boolean includeActive() {
        return includeActive;
    }

    public boolean includeInactive() {
        return includeInactive;
    }

    /** The projects whose users are searched; none for all users. */
    public Collection<Long> getProjectIds() {
        return projectIds;
    }

    public static class Builder {
        private final int maxResults;
        private boolean allowEmptyQuery;
        private boolean includeActive = true;
        private boolean includeInactive;
        private Collection<Long> projectIds = Collections.emptyList();

        public Builder(final int maxResults) {
            this.maxResults = maxResults;
        }

        public Builder allowEmptyQuery(final boolean allowEmptyQuery) {
            this.allowEmptyQuery = allowEmptyQuery;
            return this;
        }

        public Builder includeActive(final boolean includeActive) {
            this.includeActive = includeActive;
            return this;
        }

        public Builder includeInactive(final boolean includeInactive) {
            this.includeInactive = includeInactive;
            return this;
        }

        public Builder filterByProjectIds(final Collection<Long> projectIds) {
            this.projectIds = projectIds;
            return this;
        }

        public UserSearchParams build() {
            return new UserSearchParams(this);
        }
    }
}
