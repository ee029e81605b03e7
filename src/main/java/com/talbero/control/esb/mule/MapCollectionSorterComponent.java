/*
 * Passes a Mule message payload through a MapCollectionSorter when one is configured, and
 * otherwise hands the payload back untouched. The key groups given to the constructor or to
 * setKeyGroups build the sorter, and a null key group collection leaves no sorter at all. onCall
 * pulls the payload from the event context and defers to sortCollection. That method checks for a
 * sorter first and then for a Collection payload, and only then casts and sorts.
 */
package com.talbero.control.esb.mule;

import com.talbero.control.eci.util.MapCollectionSorter;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.lifecycle.Callable;

public final class MapCollectionSorterComponent<K, V> implements Callable {
    public MapCollectionSorterComponent() {
        // Delegating with null means a component made this way returns every payload as is until
        // setKeyGroups supplies key groups.
        this(null);
    }

    public MapCollectionSorterComponent(@Nullable final Collection<Collection<K>> inKeyGroups) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%x: created(%s)", hashCode(), inKeyGroups));
        }

        setKeyGroups(inKeyGroups);
    }

    public void setKeyGroups(@Nullable final Collection<Collection<K>> inKeyGroups) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%x: setKeyGroups(%s)", hashCode(), inKeyGroups));
        }

        // Each call replaces the sorter, so a later call with null switches sorting off again.
        _mapCollectionSorter = inKeyGroups != null ? new MapCollectionSorter<K, V>(inKeyGroups) : null;
    }

    @NotNull
    public Object sortCollection(@NotNull final Object inMapCollectionPayload) {
        if (_mapCollectionSorter == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%x: no sorter; ignored(%s)", hashCode(), inMapCollectionPayload));
            }

            return inMapCollectionPayload;
        }
        else if (!(inMapCollectionPayload instanceof Collection)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%x: non-collection payload; ignored(%s)", hashCode(), inMapCollectionPayload));
            }

            return inMapCollectionPayload;
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("%x: inPayload(%s)", hashCode(), inMapCollectionPayload));
        }

        // The cast is unchecked: elements are assumed to be maps keyed by K, and nothing here
        // verifies that before the sorter receives them.
        @SuppressWarnings("unchecked")
        Collection<Map<K, V>> outPayload = _mapCollectionSorter.ensureSortAscending((Collection<Map<K, V>>) inMapCollectionPayload);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%x: outPayload(%s)", hashCode(), outPayload));
        }

        return outPayload;
    }

    @NotNull
    public Object onCall(@NotNull final MuleEventContext inEventContext) throws Exception {
        return sortCollection(inEventContext.getMessage().getPayload());
    }

    // ------------------------------------------------------------------------
    // DATA

    private static final Logger LOGGER = Logger.getLogger(MapCollectionSorterComponent.class);

    private MapCollectionSorter<K, V> _mapCollectionSorter;
}
