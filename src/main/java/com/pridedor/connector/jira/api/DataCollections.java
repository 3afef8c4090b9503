/*
 * Names the five collection kinds; values() returns them in this declaration order.
 */
package com.pridedor.connector.jira.api;

public enum DataCollections {
  USERS,
  GROUPS,
  PROJECTS,
  ISSUES,
  COMMENTS,
}
