/*
 * Turns Jira's in-process events for issues, projects, comments and users into DTOs and passes
 * each one to a new EventHandler along with the shared Feeder. A DTO is built through the matching
 * pager. The handler is told DELETE for deletions and CREATE_UPDATE_VIEW otherwise. Listening
 * starts only after the bean is initialised, when it registers itself with the EventPublisher, and
 * stops when the bean is destroyed. Each listener catches and logs its own exceptions, so a
 * failure while building a DTO never reaches the publisher or other listeners.
 */
package com.pridedor.connector.jira.events;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.ProjectCreatedEvent;
import com.atlassian.jira.event.ProjectDeletedEvent;
import com.atlassian.jira.event.ProjectRelatedEvent;
import com.atlassian.jira.event.ProjectUpdatedEvent;
import com.atlassian.jira.event.comment.CommentCreatedEvent;
import com.atlassian.jira.event.comment.CommentDeletedEvent;
import com.atlassian.jira.event.comment.CommentEvent;
import com.atlassian.jira.event.comment.CommentUpdatedEvent;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.user.UserProfileUpdatedEvent;
import com.atlassian.jira.event.user.UsersAddedEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.pridedor.connector.core.events.EventHandler;
import com.pridedor.connector.core.feeder.Feeder;
import com.pridedor.connector.jira.api.JiraDataAccessor;
import com.pridedor.connector.jira.api.pager.CommentPager;
import com.pridedor.connector.jira.api.pager.IssuePager;
import com.pridedor.connector.jira.api.pager.ProjectPager;
import com.pridedor.connector.jira.api.pager.UserPager;

import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Spring calls the two lifecycle methods at the end of this class, and these control when the
 * annotated listener methods below get events.
 */
@Named
public class EventListener implements InitializingBean, DisposableBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventListener.class);

    /**
     * This publisher is the one whose register and unregister calls bracket the period in which
     * events arrive here.
     */
    @JiraImport
    private final EventPublisher eventPublisher;

    private final JiraDataAccessor jiraDataAccessor;
    private final Feeder feeder;

    @Inject
    public EventListener(
            final EventPublisher eventPublisher,
            final JiraDataAccessor jiraDataAccessor,
            final Feeder feeder) {
        this.eventPublisher = eventPublisher;
        this.jiraDataAccessor = jiraDataAccessor;
        this.feeder = feeder;
    }

    /**
     * Gets every IssueEvent, but only the created, updated and deleted type ids are acted on, and
     * all other issue event types are ignored.
     */
    @com.atlassian.event.api.EventListener
    public void issueEventListener(final IssueEvent issueEvent) {
        try {
            // A delete is also sent with the issue DTO built from the event's issue. For example,
            // an event whose type id equals ISSUE_DELETED_ID yields DELETE, while ISSUE_UPDATED_ID
            // yields CREATE_UPDATE_VIEW.
            if (Arrays.asList(
                            EventType.ISSUE_CREATED_ID,
                            EventType.ISSUE_UPDATED_ID,
                            EventType.ISSUE_DELETED_ID)
                    .contains(issueEvent.getEventTypeId())) {
                new EventHandler(
                        EventType.ISSUE_DELETED_ID.equals(issueEvent.getEventTypeId())
                                ? EventHandler.EventType.DELETE
                                : EventHandler.EventType.CREATE_UPDATE_VIEW,
                        feeder,
                        new IssuePager(issueEvent.getIssue(), jiraDataAccessor).getIssueDto());
            }
        } catch (final Exception e) {
            // Logging here instead of rethrowing stops a failing lookup or DTO build from reaching
            // the event publisher.
            LOGGER.error("Exception appeared while handling Issue event! " + e.getMessage(), e);
        }
    }

    /**
     * Subscribes to the common ProjectRelatedEvent type and then filters by subclass, so other
     * project-related events are dropped without a DTO being built.
     */
    @com.atlassian.event.api.EventListener
    public void projectEventListener(final ProjectRelatedEvent projectEvent) {
        try {
            if (projectEvent instanceof ProjectCreatedEvent
                    || projectEvent instanceof ProjectUpdatedEvent
                    || projectEvent instanceof ProjectDeletedEvent) {
                // For a ProjectDeletedEvent the project carried by the event is still turned into
                // a full DTO, and only the handler type changes to DELETE.
                new EventHandler(
                        projectEvent instanceof ProjectDeletedEvent
                                ? EventHandler.EventType.DELETE
                                : EventHandler.EventType.CREATE_UPDATE_VIEW,
                        feeder,
                        new ProjectPager(jiraDataAccessor, projectEvent.getProject()).getProjectDto());
            }
        } catch (final Exception e) {
            LOGGER.error("Exception appeared while handling Project event! " + e.getMessage(), e);
        }
    }

    /**
     * Follows the same pattern as the project listener, narrowed to the created, updated and
     * deleted comment subclasses.
     */
    @com.atlassian.event.api.EventListener
    public void commentEventListener(final CommentEvent commentEvent) {
        try {
            if (commentEvent instanceof CommentCreatedEvent
                    || commentEvent instanceof CommentUpdatedEvent
                    || commentEvent instanceof CommentDeletedEvent) {
                // The comment DTO is built from the comment held by the event, so a deleted
                // comment is read from the event object rather than fetched again.
                new EventHandler(
                        commentEvent instanceof CommentDeletedEvent
                                ? EventHandler.EventType.DELETE
                                : EventHandler.EventType.CREATE_UPDATE_VIEW,
                        feeder,
                        new CommentPager(jiraDataAccessor, commentEvent.getComment()).getCommentDto());
            }
        } catch (final Exception e) {
            LOGGER.error("Exception appeared while handling Comment event! " + e.getMessage(), e);
        }
    }

    /**
     * One event can carry several users, and each one gets its own EventHandler.
     */
    @com.atlassian.event.api.EventListener
    public void userEventListener(final UsersAddedEvent userEvent) {
        try {
            // Each added user is looked up again by user key through the user manager before its
            // DTO is built. The try encloses the whole forEach, so an exception for one user also
            // skips every user after it in the collection.
            userEvent
                    .getAddedUsers()
                    .forEach(
                            user ->
                                    new EventHandler(
                                            EventHandler.EventType.CREATE_UPDATE_VIEW,
                                            feeder,
                                            new UserPager(
                                                            jiraDataAccessor
                                                                    .getUserManager()
                                                                    .getUserByKey(user.getUserKey()))
                                                    .getUserDto()));
        } catch (final Exception e) {
            LOGGER.error("Exception appeared while handling User Create event! " + e.getMessage(), e);
        }
    }

    /**
     * This overload is chosen for profile updates. The event carries only a username, so the user
     * is fetched by name rather than by key.
     */
    @com.atlassian.event.api.EventListener
    public void userEventListener(final UserProfileUpdatedEvent userEvent) {
        try {
            // A profile update is always sent as CREATE_UPDATE_VIEW, and there is no delete branch
            // here.
            new EventHandler(
                    EventHandler.EventType.CREATE_UPDATE_VIEW,
                    feeder,
                    new UserPager(jiraDataAccessor.getUserManager().getUserByName(userEvent.getUsername()))
                            .getUserDto());
        } catch (final Exception e) {
            LOGGER.error("Exception appeared while handling User Update event! " + e.getMessage(), e);
        }
    }

    /** Called when the plugin has been enabled. */
    @Override
    public void afterPropertiesSet() {
        // register ourselves with the EventPublisher
        eventPublisher.register(this);
    }

    /** Called when the plugin is being disabled or removed. */
    @Override
    public void destroy() {
        // unregister ourselves with the EventPublisher
        eventPublisher.unregister(this);
    }
}
