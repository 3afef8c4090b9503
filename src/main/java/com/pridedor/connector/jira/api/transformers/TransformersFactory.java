/*
 * Picks the transformer for an entity from its runtime DTO type and hands it the source, so
 * callers can turn any supported Jira DTO into an ingest document without knowing its concrete
 * class. It is exposed as a single injectable instance and keeps no state, creating a fresh
 * transformer on each call.
 */
package com.pridedor.connector.jira.api.transformers;

import com.pridedor.connector.core.api.transformers.TransformerBase;
import com.pridedor.connector.core.model.Source;
import com.pridedor.connector.core.model.dto.EntityDTOBase;
import com.pridedor.connector.jira.model.CommentDTO;
import com.pridedor.connector.jira.model.GroupDTO;
import com.pridedor.connector.jira.model.IssueDTO;
import com.pridedor.connector.jira.model.ProjectDTO;
import com.pridedor.connector.jira.model.UserDTO;

import java.util.Objects;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class TransformersFactory implements com.pridedor.connector.core.api.transformers.TransformersFactory {
    public TransformerBase< ? extends EntityDTOBase > getTransformer(final EntityDTOBase entity, final Source source) {
        // A null entity fails here with a NullPointerException that carries this message, before
        // any type check runs.
        Objects.requireNonNull(entity, "Transforming entity is NULL. Transformer cant be retrieved!");
        if (entity instanceof UserDTO) {
            return new UserTransformer(source, (UserDTO)entity);
        } else if (entity instanceof GroupDTO) {
            return new GroupTransformer(source, (GroupDTO)entity);
        } else if (entity instanceof ProjectDTO) {
            return new ProjectTransformer(source, (ProjectDTO)entity);
        } else if (entity instanceof IssueDTO) {
            return new IssueTransformer(source, (IssueDTO)entity);
        } else if (entity instanceof CommentDTO) {
            return new CommentTransformer(source, (CommentDTO)entity);
        } else {
            // Any DTO type without a branch above fails with this exception, so each new entity
            // type needs its own branch here.
            throw new RuntimeException("There is no Transformer implemented for entity with type " + entity.getClass().getName() + "!");
        }
    }
}
