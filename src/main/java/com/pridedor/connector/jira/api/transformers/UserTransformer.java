/*
 * Turns a UserDTO into a user ingest document: it copies the names, status and profile URL, and
 * adds the email address when there is one.
 */
package com.pridedor.connector.jira.api.transformers;

import com.pridedor.connector.core.api.transformers.TransformerBase;
import com.pridedor.connector.core.model.Source;
import com.pridedor.connector.jira.model.UserDTO;
import com.pridedor.pbingest.DocumentOuterClass;
import com.pridedor.pbingest.UserOuterClass;

public class UserTransformer extends TransformerBase<UserDTO> {
    protected UserTransformer(final Source source, final UserDTO entity) {
        super("user", source, entity);
    }

    @Override
    public DocumentOuterClass.Document transform() {
        UserOuterClass.User.Builder builder = UserOuterClass.User.newBuilder();
        // The username field is filled from the DTO's email rather than its username, and the URL
        // is derived by the DTO from the source's base URL.
        builder.setDisplayName(entity.getDisplayName())
                .setFirstName(entity.getFirstName())
                .setLastName(entity.getLastName())
                .setUsername(entity.getEmail())
                .setJobTitle(entity.getJobTitle())
                .setStatus(entity.isActive() ? UserOuterClass.User.Status.STATUS_ACTIVE : UserOuterClass.User.Status.STATUS_INACTIVE)
                .setUrl(entity.getUrl(source.getBaseUrl()));

        // An empty email still sets the username to an empty string, but adds no entry to the
        // email list.
        if (!entity.getEmail().isEmpty()){
            builder.addEmails(entity.getEmail());
        }

        UserOuterClass.User user = builder.build();

        return this.preBuild()
                .setUser(user).build();
    }
}
