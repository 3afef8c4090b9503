/*
 * Turns the comments of a list of projects into CommentDTOs. prepareContainer loads one project's
 * commented issues and its permitted user ids into fields, and preparePage and toDto then read
 * them. getSize reports the issue count, so page offsets index issues and a page emits every
 * comment of each issue in its range. The second constructor wraps a single comment for
 * getCommentDto.
 */
package com.pridedor.connector.jira.api.pager;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.pridedor.connector.core.api.ContainerPager;
import com.pridedor.connector.jira.api.JiraDataAccessor;
import com.pridedor.connector.jira.model.CommentDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommentPager extends ContainerPager<CommentDTO, Project> {
  private final JiraDataAccessor jiraDataAccessor;
  /**
   * Starts empty so getSize is 0 until a project has been prepared.
   */
  private List<Issue> issues = Collections.emptyList();
  /**
   * Attached to every DTO built; in list mode it stays null until prepareContainer runs.
   */
  private List<String> projectUsers;
  private Comment comment = null;
  private final Stats stats = new Stats();

  public CommentPager(JiraDataAccessor jiraDataAccessor, List<Project> projects) {
    super(20, new ArrayList<>(projects));
    this.jiraDataAccessor = jiraDataAccessor;
  }

  public CommentPager(JiraDataAccessor jiraDataAccessor, Comment comment) {
    super(1, Collections.emptyList());
    this.jiraDataAccessor = jiraDataAccessor;
    this.comment = comment;
    // In single-comment mode the permitted users come from the comment's own project.
    this.projectUsers = jiraDataAccessor.getPermittedUserIds(comment.getIssue().getProjectId());
  }

  @Override
  protected List<CommentDTO> preparePage(int offset, int toIndex) {
    final List<CommentDTO> results = new ArrayList<>();

    for (int i = offset; i < toIndex; i++) {
      // An exception from getComments itself is not caught below and ends the page.
      List<Comment> comments = jiraDataAccessor.getCommentManager().getComments(issues.get(i));

      for (Comment issueComment : comments) {
        boolean errored = false;

        // Each comment counts once in stats; a null DTO or an exception marks it errored and skips
        // it while the remaining comments go on.
        try {
          CommentDTO commentDTO = toDto(issueComment);
          if (commentDTO != null) {
            results.add(commentDTO);
          } else {
            errored = true;
          }
        } catch (Exception e) {
          LOGGER.error("Error while preparing a page of Space resource", e);
          errored = true;
        }

        stats.addResult(errored);
      }
    }

    LOGGER.debug("Comment error stats: {}", stats);
    return results;
  }

  @Override
  protected int getSize() {
    return issues.size();
  }

  @Override
  protected void prepareContainer(Project project) {
    LOGGER.debug("PAGER (CommentPager) start next project -> " + project.getKey());
    // The set is copied to a list so preparePage can index it; its order is whatever the HashSet
    // iteration gives.
    this.issues = new ArrayList<>(getIssuesForProject(project));
    this.projectUsers = jiraDataAccessor.getPermittedUserIds(project.getId());
  }

  private static Set<Issue> getIssuesForProject(Project project) {
    JqlQueryParser jqlQueryParser = ComponentAccessor.getComponent(JqlQueryParser.class);
    SearchService searchService = ComponentAccessor.getComponent(SearchService.class);

    // The union of a "contains" and a "does not contain" comment search yields the issues that have comments
    String jqlQueryPrefix = "project = " + project.getKey() + " and comment ";
    // The project key is put into the JQL unquoted; the set below drops issues returned by both
    // searches.
    List<String> querySuffixes = Arrays.asList("~ \"s\"", "!~ \"s\"");

    Set<Issue> issueSet = new HashSet<>();

    querySuffixes.forEach(
        suffix -> {
          // Each search is wrapped in Jira's thread-local setup, and postCall sits in finally so
          // it runs even when parsing or searching throws.
          JiraThreadLocalUtils.preCall();
          try {
            Query query = jqlQueryParser.parseQuery(jqlQueryPrefix + suffix);
            SearchResults<Issue> searchResults =
                searchService.searchOverrideSecurity(null, query, PagerFilter.getUnlimitedFilter());
            issueSet.addAll(searchResults.getResults());
          } catch (Exception exception) {
            LOGGER.error("PAGER (IssuePager) -> Error on getNextProject", exception);
          } finally {
            JiraThreadLocalUtils.postCall();
          }
        });

    return issueSet;
  }

  public CommentDTO getCommentDto() {
    return toDto(comment);
  }

  public CommentDTO toDto(Comment comment) {
    // Times are epoch milliseconds; the title uses the author's full name and Date.toString() of
    // the creation time.
    return comment == null
        ? null
        : new CommentDTO(
            comment.getId().toString(),
            comment.getIssue().getKey(),
            comment.getIssue().getId().toString(),
            comment.getCreated().getTime(),
            comment.getUpdated().getTime(),
            "Comment by " + comment.getAuthorFullName() + " on " + comment.getCreated().toString(),
            comment.getBody(),
            getCommentAuthor(comment),
            Collections.singletonList(getCommentAuthor(comment)),
            Collections.emptyList(),
            projectUsers);
  }

  private static String getCommentAuthor(Comment comment) {
    // Gives the author's email address, or "" when the comment has no author user.
    ApplicationUser authorApplicationUser = comment.getAuthorApplicationUser();
    if (authorApplicationUser != null) {
      return authorApplicationUser.getEmailAddress();
    }
    return "";
  }
}
