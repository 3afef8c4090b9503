package com.pridedor.connector.core.feeder;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import io.grpc.CallCredentials;
import io.grpc.Metadata;

import java.util.concurrent.Executor;

/** gRPC call credentials that carry the feeder's JWT as a bearer token. */
public class JwtCallCredentials extends CallCredentials {

    private static final Metadata.Key<String> AUTHORIZATION =
            Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

    private final String token;
    private final DecodedJWT jwt;

    /** Throws when the token is not a JWT. */
    public JwtCallCredentials(final String token) {
        if (token == null) {
            throw new IllegalArgumentException("The JWT token is not set");
        }
        this.jwt = JWT.decode(token);
        this.token = token;
    }

    /** The token's sid claim: the source id that the feeder gave this connector. */
    public String getSid() {
        return jwt.getClaim("sid").asString();
    }

    @Override
    public void applyRequestMetadata(final RequestInfo requestInfo, final Executor appExecutor,
                                     final MetadataApplier applier) {
        final Metadata headers = new Metadata();
        headers.put(AUTHORIZATION, "Bearer " + token);
        applier.apply(headers);
    }
}
