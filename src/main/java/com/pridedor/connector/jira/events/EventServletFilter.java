/*
 * Watches POST requests to a few Jira user and group admin pages and emits user and group events
 * from the request parameters before the request itself goes on down the filter chain. User
 * deletion and group deletion send DELETE with a DTO that is looked up while the user or group
 * still exists. Group creation and bulk membership edits send CREATE_UPDATE_VIEW with a GroupDTO
 * built by hand. Any exception is logged, and the request always continues to the next filter.
 */
package com.pridedor.connector.jira.events;

import com.atlassian.jira.user.ApplicationUser;
import com.pridedor.connector.core.events.EventHandler;
import com.pridedor.connector.core.feeder.Feeder;
import com.pridedor.connector.jira.api.JiraDataAccessor;
import com.pridedor.connector.jira.api.pager.GroupPager;
import com.pridedor.connector.jira.api.pager.UserPager;
import com.pridedor.connector.jira.model.GroupDTO;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request state, since only the injected accessor and feeder are kept, so one
 * instance can serve all requests.
 */
@Named
public class EventServletFilter implements Filter {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventServletFilter.class);
    private final JiraDataAccessor jiraDataAccessor;
    private final Feeder feeder;

    @Inject
    public EventServletFilter(final JiraDataAccessor jiraDataAccessor, final Feeder feeder) {
        this.jiraDataAccessor = jiraDataAccessor;
        this.feeder = feeder;
    }

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
        // No implementation required.
    }

    /**
     * Runs before the rest of the chain, so every lookup here sees users and groups as they were
     * before this request is applied.
     */
    @Override
    public void doFilter(
            final ServletRequest servletRequest,
            final ServletResponse servletResponse,
            final FilterChain filterChain)
            throws IOException, ServletException {
        try {
            // A request that is not an HttpServletRequest fails this cast, and the failure goes to
            // the catch below; the request is still passed on afterwards.
            final HttpServletRequest request = (HttpServletRequest) servletRequest;
            final String url = request.getRequestURL().toString();

            // Only POST is handled, so loading these pages with GET emits nothing.
            if ("POST".equals(request.getMethod())) {
                // Matching is done by substring on the full request URL, and the first branch that
                // matches wins.
                if (url.contains("/admin/user/DeleteUser.jspa")) {
                    new EventHandler(
                            EventHandler.EventType.DELETE,
                            feeder,
                            new UserPager(
                                            jiraDataAccessor.getUserManager().getUserByName(request.getParameter("name")))
                                    .getUserDto());
                } else if (url.contains("/admin/user/GroupBrowser!add.jspa")) {
                    final String name = request.getParameter("addName");
                    // A new group is sent with the same value as name and description, the current
                    // time as both created and updated dates, and an empty member list. Its id
                    // comes from GroupPager.groupId applied to the submitted name.
                    new EventHandler(
                            EventHandler.EventType.CREATE_UPDATE_VIEW,
                            feeder,
                            new GroupDTO(
                                    GroupPager.groupId(name),
                                    new Date().getTime(),
                                    new Date().getTime(),
                                    name,
                                    name,
                                    Collections.emptyList()));
                } else if (url.contains("/admin/user/BulkEditUserGroups.jspa")) {
                    // The group list is read as the raw multi-valued parameter, so each selected
                    // group name is one array entry.
                    final String[] selectedGroups =
                            request.getParameterMap().get("selectedGroupsStr");

                    if (selectedGroups != null && selectedGroups.length > 0) {
                        // Users to add arrive as one string joined by comma and space. For
                        // example, "a, b" splits into a and b, and a blank value yields no users.
                        final String[] usersToAssign =
                                StringUtils.isBlank(request.getParameter("usersToAssignStr"))
                                        ? new String[0]
                                        : request.getParameter("usersToAssignStr").split(", ");
                        // Users to remove are taken as a multi-valued parameter rather than split.
                        // The blank check uses only the first value, and it substitutes an empty
                        // array.
                        final String[] usersToUnassign =
                                StringUtils.isBlank(request.getParameter("usersToUnassign"))
                                        ? new String[0]
                                        : request.getParameterMap().get("usersToUnassign");

                        // For each selected group, the membership after the edit is predicted from
                        // the current members rather than read back after Jira applies it.
                        for (final String groupName : selectedGroups) {
                            Collection<ApplicationUser> users = jiraDataAccessor.getGroupManager().getUsersInGroup(groupName);
                            for (final String userName : usersToUnassign) {
                                final var userToBeRemoved = jiraDataAccessor.getUserManager().getUserByName(userName);
                                // Each pass replaces users with a new filtered list that leaves
                                // out the looked-up user. A name that matches no user gives a null
                                // lookup, and null equals no member, so nothing is removed.
                                users =
                                        users
                                                .stream()
                                                .filter(user -> !Objects.equals(user, userToBeRemoved))
                                                .collect(Collectors.toList());
                            }
                            // Added users are appended without a duplicate check, so a user who is
                            // already a member appears twice in the list.
                            for (final String userName : usersToAssign) {
                                users.add(jiraDataAccessor.getUserManager().getUserByName(userName));
                            }

                            // Members are sent by their numeric ApplicationUser id converted to a
                            // string, and the dates are again the current time.
                            new EventHandler(
                                    EventHandler.EventType.CREATE_UPDATE_VIEW,
                                    feeder,
                                    new GroupDTO(
                                            GroupPager.groupId(groupName),
                                            new Date().getTime(),
                                            new Date().getTime(),
                                            groupName,
                                            groupName,
                                            users
                                                    .stream()
                                                    .map(ApplicationUser::getId)
                                                    .map(Object::toString)
                                                    .collect(Collectors.toList())));
                        }
                    }
                } else if (url.contains("/admin/user/DeleteGroup.jspa")) {
                    // The group DTO is built through GroupPager from the posted name while the
                    // group still exists in Jira.
                    new EventHandler(
                            EventHandler.EventType.DELETE,
                            feeder,
                            new GroupPager(request.getParameter("name"), jiraDataAccessor).getGroupDto());
                }
            }
        } catch (final Exception e) {
            LOGGER.error("Exception appeared while handling event! " + e.getMessage(), e);
        }
        // This runs after the try, so the request always reaches the rest of the chain even when
        // building the event failed.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
        // No implementation required.
    }
}
