/*
 * Builds the ingest document for a Jira comment. The base class prepares the core record, and this
 * class marks it as a comment. When the comment knows its issue, it links the core record to that
 * issue as its parent before wrapping it in the document.
 */
package com.pridedor.connector.jira.api.transformers;

import com.pridedor.connector.core.api.transformers.ContentTransformerBase;
import com.pridedor.connector.core.model.Source;
import com.pridedor.connector.jira.model.CommentDTO;
import com.pridedor.pbingest.CoredocOuterClass;
import com.pridedor.pbingest.DocumentOuterClass;

public class CommentTransformer extends ContentTransformerBase<CommentDTO> {

    public static final String RESOURCE_NAME = "comment";

    protected CommentTransformer(final Source source, final CommentDTO entity) {
        super(RESOURCE_NAME, source, entity);
    }

    @Override
    public DocumentOuterClass.Document transform() {
        final CoredocOuterClass.Coredoc.Builder coreBuilder = this.preBuildCoredoc();
        coreBuilder.setResourceType(CoredocOuterClass.ContentResourceType.CONTENT_RESOURCE_TYPE_COMMENT);

        // The parent identifier is built with IssueTransformer's resource name so that it matches
        // the identifiers issues get; a comment without an issue id is left with no parent.
        final String issueId = entity.getIssueId();
        if (issueId != null) {
            coreBuilder.setParentId(buildResourceIdentifier(issueId, IssueTransformer.RESOURCE_NAME, source));
        }

        return this.preBuild()
                .setCore(coreBuilder.build())
                .build();
    }
}
