/* Replacement of the feeder, the ingest server: receives the connector's documents over gRPC (see README). */
package standin;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.google.protobuf.Empty;
import com.pridedor.pbingest.DocumentOuterClass.Document;
import com.pridedor.pbingest.IngestGrpc;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.TlsServerCredentials;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;

/**
 * A gRPC ingest server on localhost, over TLS with a self-signed certificate for localhost that keytool makes
 * once in {@link #KEYSTORE}. It refuses a call without a bearer JWT (the token is decoded, not
 * verified: the replacement holds no key), prints one line for each document and keeps them in memory.
 */
public class FeederStandIn extends IngestGrpc.IngestImplBase {

    private static final Metadata.Key<String> AUTHORIZATION =
            Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);
    private static final Context.Key<String> SID = Context.key("sid");
    public static final String KEYSTORE = "target/feeder-standin.p12";
    public static final String PASSWORD = "changeit";

    /** One document as the feeder received it: "upsert" or "delete", and the sid of the token it came with. */
    public record Received(String kind, Document document, String sid) {
    }

    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Server server;

    public FeederStandIn(final int port) throws Exception {
        final File keystore = new File(KEYSTORE);
        if (!keystore.exists()) {
            keystore.getParentFile().mkdirs();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "feeder",
                    "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", PASSWORD).inheritIO().start().waitFor();
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore, PASSWORD.toCharArray()), PASSWORD.toCharArray());
        this.server = NettyServerBuilder.forAddress(new InetSocketAddress("localhost", port),
                        TlsServerCredentials.newBuilder().keyManager(keys.getKeyManagers()).build())
                .addService(ServerInterceptors.intercept(this, new BearerJwtCheck()))
                .build()
                .start();
    }

    public static void main(final String[] args) throws Exception {
        final FeederStandIn feeder = new FeederStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 50051);
        System.out.println("Feeder replacement listening on localhost:" + feeder.getPort());
        feeder.server.awaitTermination();
    }

    public int getPort() {
        return server.getPort();
    }

    public List<Received> getReceived() {
        return new ArrayList<>(received);
    }

    public void close() {
        server.shutdownNow();
    }

    @Override
    public void upsert(final Document document, final StreamObserver<Empty> responseObserver) {
        receive("upsert", document, responseObserver);
    }

    @Override
    public void delete(final Document document, final StreamObserver<Empty> responseObserver) {
        receive("delete", document, responseObserver);
    }

    private void receive(final String kind, final Document document, final StreamObserver<Empty> responseObserver) {
        final Received item = new Received(kind, document, SID.get());
        received.add(item);
        System.out.printf("%s %s %s \"%s\" sid=%s%n", kind, document.getId().getResourceType(),
                document.getId().getId(), titleOrName(document), item.sid());
        responseObserver.onNext(Empty.getDefaultInstance());
        responseObserver.onCompleted();
    }

    private static String titleOrName(final Document document) {
        switch (document.getContentCase()) {
            case CORE:
                return document.getCore().getTitle();
            case ACL_GROUP:
                return document.getAclGroup().getName();
            case USER:
                return document.getUser().getDisplayName();
            default:
                return "";
        }
    }

    private static final class BearerJwtCheck implements ServerInterceptor {
        @Override
        public <Q, R> ServerCall.Listener<Q> interceptCall(final ServerCall<Q, R> call, final Metadata headers,
                                                           final ServerCallHandler<Q, R> next) {
            final String authorization = headers.get(AUTHORIZATION);
            try {
                if (authorization == null || !authorization.startsWith("Bearer ")) {
                    throw new JWTDecodeException("no bearer token");
                }
                final String sid = JWT.decode(authorization.substring("Bearer ".length())).getClaim("sid").asString();
                return Contexts.interceptCall(Context.current().withValue(SID, sid), call, headers, next);
            } catch (final JWTDecodeException e) {
                call.close(Status.UNAUTHENTICATED.withDescription("A bearer JWT is required: " + e.getMessage()),
                        new Metadata());
                return new ServerCall.Listener<>() {
                };
            }
        }
    }
}
