/*
 * Turns the issues of a list of projects into IssueDTOs. prepareContainer loads one project's
 * issue ids and permitted user ids, and preparePage fetches each issue by id and converts it.
 * toDto gathers contributors, a title, comment authors and a protobuf Metadata of fields and
 * dates. The second constructor wraps one issue for getIssueDto.
 */
package com.pridedor.connector.jira.api.pager;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.pridedor.connector.core.api.ContainerPager;
import com.pridedor.connector.jira.api.JiraDataAccessor;
import com.pridedor.connector.jira.model.IssueDTO;
import com.pridedor.pbingest.CoredocOuterClass;
import com.google.protobuf.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class IssuePager extends ContainerPager<IssueDTO, Project> {
  private final JiraDataAccessor jiraDataAccessor;
  /**
   * Only ids are held per project; each issue object is loaded when its page is prepared.
   */
  private List<Long> issueIds = Collections.emptyList();
  /**
   * In list mode this stays null until prepareContainer runs.
   */
  private List<String> projectUsers;
  private final Issue issue;
  private final Stats stats = new Stats();

  public IssuePager(JiraDataAccessor jiraDataAccessor, List<Project> projects) {
    super(20, new ArrayList<>(projects));
    this.jiraDataAccessor = jiraDataAccessor;
    this.issue = null;
  }

  public IssuePager(Issue issue, JiraDataAccessor jiraDataAccessor) {
    super(1, Collections.emptyList());
    this.jiraDataAccessor = jiraDataAccessor;
    this.issue = issue;
    this.projectUsers = jiraDataAccessor.getPermittedUserIds(issue.getProjectId());
  }

  @Override
  public List<IssueDTO> preparePage(int offset, int toIndex) {
    final List<IssueDTO> results = new ArrayList<>();

    for (int i = offset; i < toIndex; i++) {
      boolean errored = false;

      try {
        // A null DTO, from a missing issue or a failed build, or an exception is counted as an
        // error and leaves the issue out.
        IssueDTO issueDTO = getIssueDtoById(issueIds.get(i));
        if (issueDTO != null) {
          results.add(issueDTO);
        } else {
          errored = true;
        }
      } catch (Exception e) {
        LOGGER.error("Error while preparing a page of Project resource", e);
        errored = true;
      }

      stats.addResult(errored);
    }

    LOGGER.debug("Issue error stats: {}", stats);
    return results;
  }

  @Override
  protected int getSize() {
    try {
      return issueIds.size();
    } catch (Exception e) {
      LOGGER.error("Error while getting the size of Issue collection", e);
      return 0;
    }
  }

  @Override
  protected void prepareContainer(Project project) {
    LOGGER.debug("PAGER (IssuePager) start next project -> " + project.getKey());

    try {
      // The ids are reset below on any failure, so an error in either call skips the whole
      // project.
      this.issueIds =
          new ArrayList<>(jiraDataAccessor.getIssueManager().getIssueIdsForProject(project.getId()));
      this.projectUsers = jiraDataAccessor.getPermittedUserIds(project);
    } catch (Exception exception) {
      LOGGER.error("PAGER (IssuePager) -> Error on getNextProject", exception);
      this.issueIds = Collections.emptyList();
    }
  }

  public IssueDTO getIssueDtoById(Long id) {
    return toDto(jiraDataAccessor.getIssueManager().getIssueObject(id));
  }

  public IssueDTO getIssueDto() {
    return toDto(issue);
  }

  private IssueDTO toDto(Issue issue) {
    if (issue == null) {
      return null;
    }

    // Assignee comes first, then reporter; entries are not deduplicated.
    final List<String> primaryContributors = new LinkedList<>();
    if (issue.getAssignee() != null) {
      primaryContributors.add(String.valueOf(issue.getAssignee().getEmailAddress()));
    }
    if (issue.getReporter() != null) {
      primaryContributors.add(String.valueOf(issue.getReporter().getEmailAddress()));
    }

    // E.g. summary "Fix login" and key "ABC-12" give "Fix login [ABC-12]".
    final String title = String.format("%s [%s]", issue.getSummary(), issue.getKey());
    final String priority = issue.getPriority() != null ? issue.getPriority().getName() : "";
    final float estimate =
        issue.getEstimate() != null ? issue.getEstimate().floatValue() : 0;
    final String status = issue.getStatus() != null ? issue.getStatus().getName() : "";
    final String resolution =
        issue.getResolution() != null ? issue.getResolution().getName() : "";
    final String creator =
        issue.getCreator() != null ? issue.getCreator().getEmailAddress() : "";
    final String assignee =
        issue.getAssignee() != null ? issue.getAssignee().getEmailAddress() : "";
    final String reporter =
        issue.getReporter() != null ? issue.getReporter().getEmailAddress() : "";
    final String type =
        issue.getIssueType() != null ? issue.getIssueType().getName() : "";
    final Timestamp dueDate = mapToPbTime(issue.getDueDate());
    final Timestamp resolutionDate = mapToPbTime(issue.getResolutionDate());

    // Dates go in a HashMap because only present dates are added; Map.of below rejects null
    // values, which is why every string field falls back to "".
    Map<String, Timestamp> dateMetadata = new HashMap<>();
    if (dueDate != null) {
      dateMetadata.put("due_date", dueDate);
    }
    if (resolutionDate != null) {
      dateMetadata.put("resolution_date", resolutionDate);
    }

    var meta = CoredocOuterClass.Metadata.newBuilder()
        .putAllStringValues(Map.of(
            "priority", priority,
            "status", status,
            "resolution", resolution,
            "creator", creator,
            "assignee", assignee,
            "reporter", reporter,
            "type", type,
            "labels", formatLabels(issue.getLabels())
        ))
        .putAllNumberValues(Map.of(
            "estimate", estimate
        ))
        .putAllDatetimeValues(dateMetadata)
        .putAllBoolValues(Map.of(
          "archived", issue.isArchived()
        ))
        .build();

    // Only building the DTO is guarded here; errors in the metadata code above reach preparePage's
    // catch.
    try {
      return new IssueDTO(
              issue.getId().toString(),
              issue.getKey(),
              issue.getCreated().getTime(),
              issue.getUpdated().getTime(),
              title,
              issue.getDescription() != null ? issue.getDescription() : "",
              String.valueOf(issue.getCreator() != null ? issue.getCreator().getId() : "Undefined"),
              primaryContributors,
              jiraDataAccessor.getCommentManager().getComments(issue).stream()
                      .map(IssuePager::getCommentAuthor)
                      .collect(Collectors.toList()),
              projectUsers,
              meta);
    } catch (Exception e) {
      LOGGER.error("Exception on build DTO", e);
      return null;
    }
  }

  private static String getCommentAuthor(Comment comment) {
    ApplicationUser authorApplicationUser = comment.getAuthorApplicationUser();
    if (authorApplicationUser != null) {
      return authorApplicationUser.getEmailAddress();
    }
    return "";
  }

  private String formatLabels(Set<Label> labels) {
    // E.g. labels ui and bug give "ui, bug", in the set's iteration order.
    if (labels == null || labels.isEmpty()) {
      return "";
    }
    List<String> strs = labels.stream().map(Label::getLabel).collect(Collectors.toList());
    return String.join(", ", strs);
  }

  private Timestamp mapToPbTime(java.sql.Timestamp ts) {
    if (ts == null) {
      return null;
    }
    // Only whole seconds are kept; the fraction of a second is dropped and nanos stay unset.
    return Timestamp.newBuilder().setSeconds(ts.toInstant().getEpochSecond()).build();
  }
}
