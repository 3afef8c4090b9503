/*
 * Turns entities into ingest documents through the transformer chosen for the entity and the
 * current source, then sends them over a gRPC blocking stub opened on first use. The channel and
 * stub are shared state guarded by the instance lock. getStub builds them from the saved settings,
 * and closeChannel drops them so the next send builds them again.
 */
package com.pridedor.connector.core.feeder;

import com.pridedor.connector.core.api.DataAccessor;
import com.pridedor.connector.core.api.transformers.TransformersFactory;
import com.pridedor.connector.core.model.Settings;
import com.pridedor.connector.core.model.dto.EntityDTOBase;
import com.pridedor.pbingest.DocumentOuterClass;
import com.pridedor.pbingest.IngestGrpc;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** gRPC client of the feeder at the saved host and port, over TLS: sends documents as upserts or deletes. */
@Named
@Singleton
public class Feeder {

    private static final Logger LOGGER = LoggerFactory.getLogger(Feeder.class);

    private final DataAccessor dataAccessor;
    private final TransformersFactory transformersFactory;
    private ManagedChannel channel;
    private IngestGrpc.IngestBlockingStub stub;

    @Inject
    public Feeder(final DataAccessor dataAccessor, final TransformersFactory transformersFactory) {
        this.dataAccessor = dataAccessor;
        this.transformersFactory = transformersFactory;
    }

    public void upsert(final EntityDTOBase entity) {
        final DocumentOuterClass.Document document = transform(entity);
        // Blocking call: it returns once the feeder answers and throws when the call fails, which
        // is what ends a backfill as FAILED.
        getStub().upsert(document);
        LOGGER.debug("Upserted {} {}", document.getId().getResourceType(), document.getId().getId());
    }

    public void delete(final EntityDTOBase entity) {
        final DocumentOuterClass.Document document = transform(entity);
        getStub().delete(document);
        LOGGER.debug("Deleted {} {}", document.getId().getResourceType(), document.getId().getId());
    }

    /** Shuts the channel, so that the next send connects with the settings saved since. */
    public synchronized void closeChannel() {
        if (channel != null) {
            // shutdownNow also cancels calls still in flight on this channel.
            channel.shutdownNow();
            channel = null;
            stub = null;
        }
    }

    private DocumentOuterClass.Document transform(final EntityDTOBase entity) {
        return transformersFactory.getTransformer(entity, dataAccessor.getSource()).transform();
    }

    private synchronized IngestGrpc.IngestBlockingStub getStub() {
        // The credentials are built before the channel, so a missing or malformed token throws
        // here and no channel is opened.
        if (stub == null) {
            final Settings settings = dataAccessor.getAppSettings();
            final JwtCallCredentials credentials = new JwtCallCredentials(settings.getJwtToken());
            channel = ManagedChannelBuilder.forAddress(settings.getFeederHost(), settings.getFeederPort())
                    .useTransportSecurity()
                    .build();
            // Every call on this stub sends the token as a bearer authorization header.
            stub = IngestGrpc.newBlockingStub(channel).withCallCredentials(credentials);
            LOGGER.info("Opened channel to the feeder at {}:{}", settings.getFeederHost(), settings.getFeederPort());
        }
        return stub;
    }
}
