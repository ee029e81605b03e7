/*
 * Logs how long a bus event took to process, with its type, entity, key and id. When a level is
 * configured, the message is written at that level only if the logger allows it. With a null
 * level, the message is always written at info through LogUtils.forceLogAtInfo.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.LogUtils;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EventBusMessageProcessingTimeLogger implements IEventBusMessageProcessingTimeCallback {

    /**
     * A null level selects the forced-info mode, so this default instance logs every event.
     */
    public EventBusMessageProcessingTimeLogger() {
        this(null);
    }

    public EventBusMessageProcessingTimeLogger(@Nullable Level inLevel) {
        this._logLevel = inLevel;
    }

    @Override
    public void registerEventBusMessageProcessingTime(@NotNull IBusEvent inBusEvent, long inProcessingTimeMillis) {
        // A null level means the logger's threshold is ignored.
        boolean isForceLogMessage = (null == _logLevel);
        // Returning early skips formatting the message when the configured level would drop it
        // anyway.
        if ((!isForceLogMessage) && (!LOGGER.isEnabledFor(_logLevel))) {
            return;
        }

        // For example, 42 ms for a DB_ENTITY_CREATED event on WorkInstruction key 123 gives
        // "elapsed(42 ms) for event(DB_ENTITY_CREATED[WorkInstruction:123]) id(...)".
        String logMessage = String.format("elapsed(%s ms) for event(%s[%s:%s]) id(%s)",
                inProcessingTimeMillis,
                inBusEvent.getEventType(),
                inBusEvent.getPrimaryEntityName(),
                inBusEvent.getEntityPrimaryKey(),
                inBusEvent.getEventId());
        if (isForceLogMessage) {
            LogUtils.forceLogAtInfo(LOGGER, logMessage);
        } else {
            LOGGER.log(this._logLevel, logMessage);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(EventBusMessageProcessingTimeLogger.class);

    private final Level _logLevel;
}
