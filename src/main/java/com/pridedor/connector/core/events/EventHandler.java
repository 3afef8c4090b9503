/*
 * Handles one application event inside its constructor. A DELETE event deletes the entity through
 * the feeder, and any other event type upserts it. A null entity is only logged as a warning. Any
 * exception from the feeder is logged with the event type and entity id instead of being thrown to
 * the caller.
 */
package com.pridedor.connector.core.events;

import com.pridedor.connector.core.feeder.Feeder;
import com.pridedor.connector.core.model.dto.EntityDTOBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sends the one document of an application event to the feeder right away. */
public class EventHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventHandler.class);

    public enum EventType {
        CREATE_UPDATE_VIEW,
        DELETE,
    }

    public EventHandler(final EventType eventType, final Feeder feeder, final EntityDTOBase entity) {
        if (entity == null) {
            LOGGER.warn("No document could be built for a {} event: skipped", eventType);
            return;
        }
        try {
            if (eventType == EventType.DELETE) {
                feeder.delete(entity);
            } else {
                feeder.upsert(entity);
            }
        } catch (final Exception e) {
            LOGGER.error("Failed to send {} of {} to the feeder", eventType, entity.getId(), e);
        }
    }
}
