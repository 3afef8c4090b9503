/*
 * Returns a transformer bound to the given entity and source, ready for its transform() call.
 */
package com.pridedor.connector.core.api.transformers;

import com.pridedor.connector.core.model.Source;
import com.pridedor.connector.core.model.dto.EntityDTOBase;

public interface TransformersFactory {

    TransformerBase<? extends EntityDTOBase> getTransformer(EntityDTOBase entity, Source source);
}
