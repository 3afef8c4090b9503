/*
 * Builds the ingest document for a Jira project by typing the core record prepared by the base
 * class as a container and wrapping it in the document the base class starts.
 */
package com.pridedor.connector.jira.api.transformers;

import com.pridedor.connector.core.api.transformers.ContentTransformerBase;
import com.pridedor.connector.core.model.Source;
import com.pridedor.connector.jira.model.ProjectDTO;
import com.pridedor.pbingest.CoredocOuterClass;
import com.pridedor.pbingest.DocumentOuterClass;

public class ProjectTransformer extends ContentTransformerBase<ProjectDTO> {

    public static final String RESOURCE_NAME = "project";

    protected ProjectTransformer(final Source source,
                               final ProjectDTO entity) {
        super(RESOURCE_NAME, source, entity);
    }

    @Override
    public DocumentOuterClass.Document transform() {
        // The resource type must be set on the builder before build(), because the built protobuf
        // core message cannot be changed afterwards.
        final CoredocOuterClass.Coredoc.Builder coredocBuilder = this.preBuildCoredoc();
        coredocBuilder.setResourceType(CoredocOuterClass.ContentResourceType.CONTENT_RESOURCE_TYPE_CONTAINER);

        return this.preBuild()
                .setCore(coredocBuilder.build())
                .build();
    }
}
