/*
 * Converts Jira application users into UserDTO records, either in pages from a list or one at a
 * time. The list constructor substitutes an empty list for null. The single-user constructor
 * leaves the list empty, so paging yields nothing and only getUserDto produces output. Both paths
 * rely on toDto, which catches its own failures and returns null. preparePage therefore sees
 * failures as null results and records them in a Stats object that accumulates across all pages.
 */
package com.pridedor.connector.jira.api.pager;

import com.atlassian.jira.user.ApplicationUser;
import com.pridedor.connector.core.api.BasePager;
import com.pridedor.connector.jira.api.JiraDataAccessor;
import com.pridedor.connector.jira.model.UserDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPager extends BasePager<UserDTO> {
    private static final Logger LOG = LoggerFactory.getLogger(UserPager.class);

    private final List<ApplicationUser> users;
    private final ApplicationUser user;
    private final Stats stats = new Stats();

    public UserPager(final List<ApplicationUser> users, final JiraDataAccessor jiraDataAccessor) {
        super(20);
        this.users = users != null ? users : Collections.emptyList();
        this.user = null;
    }

    public UserPager(final ApplicationUser user) {
        super(1);
        this.user = user;
        this.users = Collections.emptyList();
    }

    @Override
    protected List<UserDTO> preparePage(int offset, int toIndex) {
        final List<UserDTO> results = new ArrayList<>();

        for (int i = offset; i < toIndex; i++) {
            boolean errored = false;
            try {
                final UserDTO userDTO = toDto(users.get(i));
                if (userDTO != null) {
                    results.add(userDTO);
                } else {
                    errored = true;
                }
            } catch (final Exception e) {
                LOGGER.error("Error while preparing a page of User resource", e);
                errored = true;
            }
            stats.addResult(errored);
        }
        LOGGER.debug("User error stats: {}", stats);
        // The first count is the size of the whole user list; the second is only this page's
        // successful conversions.
        LOGGER.info("Processed {} users: {} valid", users.size(), results.size());
        return results;
    }

    @Override
    protected int getSize() {
        return users.size();
    }

    public UserDTO getUserDto() {
        return toDto(user);
    }

    /**
     * Three of the string fields are filled with the fixed value "Undefined". A null user, or any
     * failure in the getters, is logged and turned into a null result instead of an exception. The
     * two timestamps come from separate clock reads and can differ by a millisecond.
     */
    private UserDTO toDto(final ApplicationUser user) {
        try {
            return new UserDTO(user.getId().toString(),
                    new Date().getTime(),
                    new Date().getTime(),
                    user.getDisplayName(),
                    "Undefined",
                    "Undefined",
                    user.getUsername(),
                    user.getEmailAddress(),
                    "Undefined",
                    user.isActive()
            );
        } catch (final Exception e) {
            LOG.error("UserDTO creation failed", e);
            return null;
        }
    }
}
