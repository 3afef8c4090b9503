/*
 * Builds the ingest document for a Jira issue: it takes the core record prepared by the base
 * class, types it as a ticket and wraps it in the document.
 */
package com.pridedor.connector.jira.api.transformers;

import com.pridedor.connector.core.api.transformers.ContentTransformerBase;
import com.pridedor.connector.core.model.Source;
import com.pridedor.connector.jira.model.IssueDTO;
import com.pridedor.pbingest.CoredocOuterClass;
import com.pridedor.pbingest.DocumentOuterClass;

public class IssueTransformer extends ContentTransformerBase<IssueDTO>{

    /**
     * CommentTransformer also uses this name to build parent identifiers, so changing it changes
     * how comments point at their issues.
     */
    public static final String RESOURCE_NAME = "issue";

    protected IssueTransformer(final Source source,
                             final IssueDTO entity) {
        super(RESOURCE_NAME, source, entity);
    }

    @Override
    public DocumentOuterClass.Document transform() {
        final CoredocOuterClass.Coredoc.Builder coreBuilder = this.preBuildCoredoc();
        coreBuilder.setResourceType(CoredocOuterClass.ContentResourceType.CONTENT_RESOURCE_TYPE_TICKET);

        return this.preBuild()
                .setCore(coreBuilder.build())
                .build();
    }
}
