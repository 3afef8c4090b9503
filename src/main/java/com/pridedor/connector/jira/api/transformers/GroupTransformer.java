/*
 * Maps a group DTO to an ACL group document whose members are given as user resource identifiers.
 */
package com.pridedor.connector.jira.api.transformers;

import com.pridedor.connector.core.api.transformers.TransformerBase;
import com.pridedor.connector.core.model.Source;
import com.pridedor.connector.jira.model.GroupDTO;
import com.pridedor.pbingest.DocumentOuterClass;
import com.pridedor.pbingest.Group;

import java.util.stream.Collectors;

public class GroupTransformer extends TransformerBase<GroupDTO> {

    protected GroupTransformer(final Source source, final GroupDTO entity) {
        super("acl_group", source, entity);
    }

    @Override
    public DocumentOuterClass.Document transform() {
        // Each member id is wrapped with the "user" resource name that UserTransformer also uses,
        // so group members reference the same identifiers as the user documents. An empty user
        // list produces a group with no members.
        Group.ACLGroup group = Group.ACLGroup.newBuilder()
                .setName(entity.getName())
                .setDescription(entity.getDescription())
                .addAllMembers( entity.getUsers()
                        .stream()
                        .map(userId -> buildResourceIdentifier(userId, "user", source))
                        .collect(Collectors.toList()))
                .build();
        return this.preBuild()
                .setAclGroup(group)
                .build();
    }
}
