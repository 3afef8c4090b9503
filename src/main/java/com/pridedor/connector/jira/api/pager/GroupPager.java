/*
 * Turns Jira groups into GroupDTOs. The list constructor takes a copy of all group names, and
 * preparePage converts the names in an index range. The single-group constructor holds one name
 * for getGroupDto. Each DTO carries the Base64 name as its id and the member user ids as strings.
 */
package com.pridedor.connector.jira.api.pager;

import com.atlassian.jira.user.ApplicationUser;
import com.pridedor.connector.core.api.BasePager;
import com.pridedor.connector.jira.api.JiraDataAccessor;
import com.pridedor.connector.jira.model.GroupDTO;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class GroupPager extends BasePager<GroupDTO> {
  private final List<String> groupNames;
  private final JiraDataAccessor jiraDataAccessor;
  private final String group;
  private final Stats stats = new Stats();

  public GroupPager(JiraDataAccessor jiraDataAccessor) {
    super(5);
    this.jiraDataAccessor = jiraDataAccessor;
    // Groups created after this pager is built are not seen.
    this.groupNames = new ArrayList<>(jiraDataAccessor.getGroupManager().getAllGroupNames());
    this.group = null;
  }

  public GroupPager(String group, JiraDataAccessor jiraDataAccessor) {
    super(1);
    this.group = group;
    this.jiraDataAccessor = jiraDataAccessor;
    this.groupNames = Collections.emptyList();
  }

  @Override
  public List<GroupDTO> preparePage(int offset, int toIndex) {
    final List<GroupDTO> results = new ArrayList<>();

    for (int i = offset; i < toIndex; i++) {
      boolean errored = false;

      try {
        // A failing group is logged, counted in stats and left out, and the rest of the page
        // continues.
        results.add(toDto(groupNames.get(i)));
      } catch (Exception e) {
        LOGGER.error("Error while preparing a page of Group resource", e);
        errored = true;
      }

      stats.addResult(errored);
    }

    LOGGER.debug("Group error stats: {}", stats);
    return results;
  }

  @Override
  protected int getSize() {
    return groupNames.size();
  }

  public GroupDTO getGroupDto() {
    return toDto(group);
  }

  /** The id of a group's document: the URL-safe Base64 of its name. */
  public static String groupId(String groupName) {
    // getBytes uses the platform default charset, so ids of non-ASCII names depend on it; "dev"
    // gives "ZGV2".
    return Base64.getUrlEncoder().encodeToString(groupName.getBytes());
  }

  private GroupDTO toDto(String groupName) {
    final String id = groupId(groupName);
    // Created and updated are both the current time, so each run reports new timestamps; the name
    // fills both name fields and members become user id strings.
    return new GroupDTO(
        id,
        new Date().getTime(),
        new Date().getTime(),
        groupName,
        groupName,
        jiraDataAccessor.getGroupManager().getUsersInGroup(groupName, false).stream()
            .map(user -> user.getId().toString())
            .collect(Collectors.toList()));
  }
}
