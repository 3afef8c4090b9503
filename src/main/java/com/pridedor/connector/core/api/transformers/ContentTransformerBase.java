/*
 * Fills a Coredoc protobuf builder from a content entity, for subclasses whose transform() nests
 * it in the Document built by TransformerBase.preBuild(). It reuses the inherited entity, the
 * source and buildResourceIdentifier. Text fields pass through nullToEmpty because protobuf
 * builder setters reject null. The lists need no such guard, since ContentDTOBase already swaps
 * null lists for empty ones.
 */
package com.pridedor.connector.core.api.transformers;

import com.pridedor.connector.core.model.Source;
import com.pridedor.connector.core.model.dto.ContentDTOBase;
import com.pridedor.pbingest.CoredocOuterClass;

/** Transformer of a content document: a Coredoc inside the Document. */
public abstract class ContentTransformerBase<T extends ContentDTOBase> extends TransformerBase<T> {

    protected ContentTransformerBase(final String resourceName, final Source source, final T entity) {
        super(resourceName, source, entity);
    }

    /** A Coredoc builder with what the content entity carries. */
    protected CoredocOuterClass.Coredoc.Builder preBuildCoredoc() {
        final CoredocOuterClass.Coredoc.Builder builder = CoredocOuterClass.Coredoc.newBuilder()
                .setCommonName(nullToEmpty(entity.getCommonName()))
                .setTitle(nullToEmpty(entity.getTitle()))
                .setBody(nullToEmpty(entity.getBody()))
                .setAuthor(nullToEmpty(entity.getAuthorId()))
                .addAllPrimaryContributors(entity.getPrimaryContributors())
                .addAllSecondaryContributors(entity.getSecondaryContributors())
                .setLanguage(nullToEmpty(entity.getLanguage()));
        // Each permitted user or group id becomes a ResourceIdentifier of type "user" or
        // "acl_group", carrying the same source id and instance as the document's own identifier.
        entity.getPermittedUsers().forEach(
                userId -> builder.addPermittedUsers(buildResourceIdentifier(userId, "user", source)));
        entity.getPermittedGroups().forEach(
                groupId -> builder.addPermittedGroups(buildResourceIdentifier(groupId, "acl_group", source)));
        // Metadata is optional. When it is absent the builder keeps its default message, since
        // setMetadata would throw on null.
        if (entity.getMetadata() != null) {
            builder.setMetadata(entity.getMetadata());
        }
        return builder;
    }

    private static String nullToEmpty(final String value) {
        return value != null ? value : "";
    }
}
