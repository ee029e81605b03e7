package com.talbero.control.esb.autodb.transformers;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.talbero.argo.ArgoBizMetafield;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.esb.api.IBusEventToEciMessageGenerator;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Accumulates ECI messages generated for an eventGroup, in order to defer them until the eventGroup is closed.
 * <br><br><b>Implementation notes:</b>
 * The accumulator is split into two caches: one for active eventGroups, and one for closed eventGroups.
 * An ECI message accepted for an eventGroup that is still held in the closed cache is rejected.
 * Accepting an ECI message for an eventGroup that isn't in the active cache creates a new entry there, since the
 * active cache is a guava loading cache.
 */
public class BusEventGroupToEciMessageAccumulator implements IBusEventToEciMessageGenerator {

    /**
     * Only DB_EVENT_GROUP_CLOSED releases accumulated messages. Any other event type adds nothing
     * to inOutEciMessages and is only logged at debug.
     */
    @Override
    public void generateEciMessages(@NotNull IBusEvent inBusEvent, @NotNull Collection<Map<String, Object>> inOutEciMessages) throws BizViolation {
        final String eventType = inBusEvent.getEventType();
        if (BusEventTypeEnum.DB_EVENT_GROUP_CLOSED.getName().equals(eventType)) {
            loadAccumulatedEciMessagesForEventGroup(inOutEciMessages, inBusEvent);
        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("NOTE: unhandled eventType(%s)", eventType));
        }
    }

    /**
     * Accepts {@code inEciMessage ECI message} generated in response to {@code inBusEvent primary} bus event
     */
    public void accept(@NotNull IBusEvent inBusEvent, @NotNull Map<String, Object> inEciMessage) throws IllegalStateException {
        final Serializable eventGroupId = getEventGroupId(inBusEvent);
        // The closed cache is checked first, so a group that was closed stays closed even if a
        // later get would recreate it in the active cache. The lookup counts as an access under
        // expireAfterAccess, so repeated rejected accepts keep the closed entry alive.
        final EventGroupAccumulator closedEventGroupAccumulator = _closedEventGroupCache.getIfPresent(eventGroupId);
        if (closedEventGroupAccumulator != null) {
            // The accumulator was latched into the closed cache when the eventGroup was closed, and hasn't been
            // evicted yet, so the eventGroup no longer accepts ECI messages.
            throw new IllegalStateException(String.format("can't accept event for closed eventGroup(%s); %s",
                    eventGroupId, getRejectedEciMessageComplaint(inBusEvent, inEciMessage)));
        }
        // Not closed, so look up in the active cache. Using get here to force creation of the entry.
        final EventGroupAccumulator eventGroupAccumulator;
        // get runs ACTIVE_EVENT_GROUP_CACHE_LOADER on a miss, so the first message for a group
        // creates its accumulator here.
        try {
            // May throw if there's a problem loading the entry in this cache.
            eventGroupAccumulator = _activeEventGroupCache.get(eventGroupId);
        } catch (ExecutionException e) {
            // The loader failure is rethrown unchecked, with the rejected message and event in the
            // text, so the caller can see which message was dropped.
            final String caughtThrowableMessage = ExceptionUtils.getCaughtThrowableMessage(e, getRejectedEciMessageComplaint(inBusEvent, inEciMessage));
            throw new IllegalStateException(caughtThrowableMessage, e);
        }
        final String eventId = inBusEvent.getEventId();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("added ECI message(%s) for event(%s) to eventGroup(%s)", inEciMessage, eventId, eventGroupId));
        }
        // The accumulator is a LinkedHashSet, so messages keep acceptance order and an equal map
        // accepted twice is held once.
        eventGroupAccumulator.acceptEciMessage(inEciMessage);
    }

    /**
     * Dump summary stats and cache contents to log
     */
    public void showCacheStatus() {
        // This forces info-level output regardless of the logger level, and it covers only the
        // active cache.
        LogUtils.forceLogAtInfo(LOGGER, String.format("%s cache(stats=%s, content=%s)",
                toString(), _activeEventGroupCache, _activeEventGroupCache.asMap()));
    }

    /**
     * Returns the eventGroup id of the event.
     * @return non-null
     */
    @NotNull
    private static Serializable getEventGroupId(@NotNull ValueSource inEvent) {
        // The cast throws ClassCastException if the event group id field holds a non-Serializable
        // value.
        final Serializable eventGroupId = (Serializable) inEvent.getFieldValue(ArgoBizMetafield.EVENT_GROUP_ID);
        // An event without an event group id throws IllegalArgumentException. This applies both to
        // accept and to the group-closed path.
        Preconditions.checkArgument(eventGroupId != null, "can't find(%s) in(%s)", ArgoBizMetafield.EVENT_GROUP_ID, inEvent);
        assert (eventGroupId != null);
        return eventGroupId;
    }

    /**
     * @return non-null
     */
    @NotNull
    private static String getRejectedEciMessageComplaint(@NotNull IBusEvent inEvent, @NotNull Map<String, Object> inEciMessage) {
        return String.format("rejected(%s) for(%s)", inEciMessage, inEvent);
    }

    /**
     * When the GROUP_CLOSED bus event is encountered, pull the accumulated ECI messages for the
     * event out of the cache and add them to the collection of ECI messages generated in response to the bus event.
     *
     * @param inOutEciMessages     Collection to which ECI messages are to be added.
     * @param inEvent              The GROUP_CLOSED bus event.
     */
    private void loadAccumulatedEciMessagesForEventGroup(@NotNull Collection<Map<String, Object>> inOutEciMessages, @NotNull ValueSource inEvent) {
        final Serializable eventGroupId = getEventGroupId(inEvent);

        // The loader will create a new entry if one isn't already present for the eventGroup, so use getIfPresent
        final EventGroupAccumulator eventGroupAccumulator = _activeEventGroupCache.getIfPresent(eventGroupId);

        if (eventGroupAccumulator == null) {
            // No ECI messages to add, which is OK. Latch an empty accumulator into the closed cache.
            _closedEventGroupCache.put(eventGroupId, new EventGroupAccumulator());
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("ignoring unknown eventGroup(%s)", eventGroupId));
            }
            return;
        }
        final Collection<Map<String, Object>> accumulatedEciMessages = eventGroupAccumulator.getEciMessages();
        // Messages are appended in the order they were accepted.
        inOutEciMessages.addAll(accumulatedEciMessages);
        // Explicit invalidation has cause EXPLICIT, which the active listener logs at debug rather
        // than as an eviction error. Invalidation happens after the messages were copied into
        // inOutEciMessages.
        _activeEventGroupCache.invalidate(eventGroupId);
        // The group stays rejected until 15 minutes pass without any access to its closed entry,
        // or until size eviction removes it.
        _closedEventGroupCache.put(eventGroupId, eventGroupAccumulator);
    }

    /**
     * Accumulates ECI messages generated for an eventGroup.
     */
    private static class EventGroupAccumulator {
        private void acceptEciMessage(@NotNull Map<String, Object> inEciMessage) {
            _eciMessages.add(inEciMessage);
        }

        /**
         * Get unmodifiable view of the accumulated ECI messages.
         * @return non-null
         */
        @NotNull
        private Collection<Map<String, Object>> getEciMessages() {
            return Collections.unmodifiableCollection(_eciMessages);
        }

        /**
         * Initial capacity 2 is only a sizing hint; the set grows as messages are accepted.
         */
        private final Collection<Map<String, Object>> _eciMessages = new LinkedHashSet<Map<String, Object>>(2);
    }

    /** Cache of ECI messages for active event groups. */
    private final LoadingCache<Serializable, EventGroupAccumulator> _activeEventGroupCache = CacheBuilder.newBuilder()
            .concurrencyLevel(1)
            .maximumSize(EVENT_GROUP_CACHE_SIZE_MAX)
            .expireAfterWrite(EVENT_GROUP_TTL_MINUTES, TimeUnit.MINUTES)
            .removalListener(ACTIVE_EVENT_GROUP_EVICTION_LISTENER)
            .recordStats()
            .build(ACTIVE_EVENT_GROUP_CACHE_LOADER);

    /** Cache that holds ECI messages for recently closed event groups. */
    private final Cache<Serializable, EventGroupAccumulator> _closedEventGroupCache= CacheBuilder.newBuilder()
            .concurrencyLevel(1)
            .maximumSize(EVENT_GROUP_CACHE_SIZE_MAX)
            .expireAfterAccess(EVENT_GROUP_TTL_MINUTES, TimeUnit.MINUTES)
            .removalListener(ECI_CLOSED_EVENT_GROUP_EVICTION_LISTENER)
            .build();

    private static final Logger LOGGER = Logger.getLogger(BusEventGroupToEciMessageAccumulator.class);

    private static final String ADDED_EVENT_GROUP_S_TO_S = "added eventGroup(%s) to(%s)";
    private static final String REMOVED = "removed";
    private static final String EVICTED = "evicted";
    private static final String S_S_EVENT_GROUP_S_FROM_S = "%s(%s) eventGroup(%s) from(%s)";

    /**
     * The TTL and size limit apply to both caches. Active entries expire 15 minutes after
     * creation, because acceptEciMessage changes the value without writing to the cache. A group
     * must therefore close within 15 minutes of its first accepted message. Otherwise its messages
     * are dropped.
     */
    private static final long EVENT_GROUP_TTL_MINUTES = 15;
    private static final long EVENT_GROUP_CACHE_SIZE_MAX = 5000;

    private static final String CACHENAME_ACTIVE_EVENT_GROUP = "activeCache";
    /**
     * These static loader and listener fields are initialized when the class is initialized,
     * before any instance field initializer builds the caches that use them.
     */
    private static final CacheLoader<? super Serializable, EventGroupAccumulator> ACTIVE_EVENT_GROUP_CACHE_LOADER = new CacheLoader<Serializable, EventGroupAccumulator>() {
        @Override
        public EventGroupAccumulator load(@NotNull Serializable inEventGroupId) throws Exception {
            final EventGroupAccumulator newEventGroupAccumulator = new EventGroupAccumulator();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(ADDED_EVENT_GROUP_S_TO_S, inEventGroupId, CACHENAME_ACTIVE_EVENT_GROUP));
            }
            return newEventGroupAccumulator;
        }
    };
    private static final RemovalListener<Object, Object> ACTIVE_EVENT_GROUP_EVICTION_LISTENER = new RemovalListener<Object, Object>() {
        @Override
        public void onRemoval(@NotNull RemovalNotification<Object, Object> inRemovalNotification) {
            if (inRemovalNotification.wasEvicted()) {
                // wasEvicted is true for size, expiry and collection removals, meaning the group's
                // accumulated messages are lost without being released. Explicit invalidation and
                // replacement are not evictions.
                LOGGER.error(String.format(S_S_EVENT_GROUP_S_FROM_S, EVICTED, inRemovalNotification.getCause(), inRemovalNotification, CACHENAME_ACTIVE_EVENT_GROUP));
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(S_S_EVENT_GROUP_S_FROM_S, REMOVED, inRemovalNotification.getCause(), inRemovalNotification.getKey(), CACHENAME_ACTIVE_EVENT_GROUP));
            }
        }
    };

    private static final String CACHENAME_CLOSED_EVENT_GROUP = "closedCache";
    private static final RemovalListener<Object, Object> ECI_CLOSED_EVENT_GROUP_EVICTION_LISTENER = new RemovalListener<Object, Object>()  {
        @Override
        public void onRemoval(@NotNull RemovalNotification<Object, Object> inRemovalNotification) {
            // Closed-cache entries hold only already-released messages, so their removal is logged
            // just at trace.
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format(S_S_EVENT_GROUP_S_FROM_S, REMOVED, inRemovalNotification.getCause(), inRemovalNotification.getKey(), CACHENAME_CLOSED_EVENT_GROUP));
            }
        }
    };
}
