/*
 * Carries a Jira project as content built only from the constructor's arguments plus the metadata.
 * It adds no fields of its own.
 */
package com.pridedor.connector.jira.model;

import com.pridedor.connector.core.model.dto.ContentDTOBase;
import com.pridedor.pbingest.CoredocOuterClass;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectDTO extends ContentDTOBase {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProjectDTO.class);

  public ProjectDTO(
      final String id,
      final String commonName,
      final long dateCreated,
      final long dateUpdated,
      final String title,
      final String body,
      final String authorId,
      final List<String> primaryContributors,
      final List<String> secondaryContributors,
      final List<String> permittedUsers,
      final CoredocOuterClass.Metadata metadata) {
    // The common name passed here is the only thing getUrl uses. The field before metadata is null
    // and the last one is an empty string.
    super(
        id,
        commonName,
        dateCreated,
        dateUpdated,
        title,
        body,
        authorId,
        primaryContributors,
        secondaryContributors,
        permittedUsers,
        null,
        metadata,
        "");
    LOGGER.trace("Constructed new project {}", getStats());
  }

  @Override
  public String getUrl(final String baseUrl) {
    // The common name comes from the base class, so for common name ABC this gives the base URL
    // followed by /browse/ABC.
    return String.format("%s/browse/%s", baseUrl, getCommonName());
  }
}
