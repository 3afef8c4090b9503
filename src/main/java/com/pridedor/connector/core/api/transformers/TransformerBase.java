/*
 * Base for turning one entity into a protobuf Document. A subclass passes the resource type,
 * source and entity to the constructor, starts its transform() from preBuild(), and then adds its
 * own fields. The identifiers of the document and of related resources all come from
 * buildResourceIdentifier, so each carries the source's id and instance whenever these are set.
 */
package com.pridedor.connector.core.api.transformers;

import com.google.protobuf.Timestamp;
import com.pridedor.connector.core.model.Source;
import com.pridedor.connector.core.model.dto.EntityDTOBase;
import com.pridedor.pbingest.DocumentOuterClass;
import com.pridedor.pbingest.ResourceIdentifierOuterClass.ResourceIdentifier;

/** Turns one entity of a source into a Document. */
public abstract class TransformerBase<T extends EntityDTOBase> {

    private final String resourceName;
    protected final Source source;
    protected final T entity;

    protected TransformerBase(final String resourceName, final Source source, final T entity) {
        this.resourceName = resourceName;
        this.source = source;
        this.entity = entity;
    }

    public abstract DocumentOuterClass.Document transform();

    /** A Document builder with the entity's identifier, url, created and updated. */
    protected DocumentOuterClass.Document.Builder preBuild() {
        // The entity builds its url from the source's base url. Its created and updated times are
        // read as epoch milliseconds.
        return DocumentOuterClass.Document.newBuilder()
                .setId(buildResourceIdentifier(entity.getId(), resourceName, source))
                .setUrl(entity.getUrl(source.getBaseUrl()))
                .setCreated(toTimestamp(entity.getDateCreated()))
                .setUpdated(toTimestamp(entity.getDateUpdated()));
    }

    protected static ResourceIdentifier buildResourceIdentifier(final String id, final String resourceName,
                                                                final Source source) {
        final ResourceIdentifier.Builder builder = ResourceIdentifier.newBuilder()
                .setResourceType(resourceName)
                .setId(id);
        // Source id and instance are copied only when present, because protobuf setters throw on
        // null. When they are missing, those fields keep their empty-string default.
        if (source.getSourceId() != null) {
            builder.setSourceId(source.getSourceId());
        }
        if (source.getInstance() != null) {
            builder.setInstance(source.getInstance());
        }
        return builder.build();
    }

    /**
     * Floor division splits the milliseconds into whole seconds and non-negative nanos, even
     * before 1970: -1500 ms gives seconds -2 and nanos 500000000. 999 ms times 1_000_000 still
     * fits in an int.
     */
    private static Timestamp toTimestamp(final long millis) {
        return Timestamp.newBuilder()
                .setSeconds(Math.floorDiv(millis, 1000))
                .setNanos((int) Math.floorMod(millis, 1000) * 1_000_000)
                .build();
    }
}
