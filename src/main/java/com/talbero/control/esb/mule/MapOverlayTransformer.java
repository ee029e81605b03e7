/*
 * Builds a new map payload by merging two maps that Mule expressions pick out of the current
 * event: the base map first, then the overlay map on top, so on a shared key the overlay's value
 * wins. Either expression may yield null, which is skipped. When the two maps hold no entries
 * between them, the payload becomes an immutable empty map and an error is logged. The same event
 * is returned with only its payload replaced.
 */
package com.talbero.control.esb.mule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.processor.MessageProcessor;

public class MapOverlayTransformer implements MessageProcessor {
    /**
     * @param inMuleEvent incoming message; payload is ignored
     *
     * @return inMuleEvent with the payload replaced by a new map produced
     */
    @Override
    public MuleEvent process(@NotNull final MuleEvent inMuleEvent) throws MuleException {
        final Map[] maps = {
                MuleUtils.evaluateMuleExpression(Map.class, inMuleEvent, _baseMapExpression),
                MuleUtils.evaluateMuleExpression(Map.class, inMuleEvent, _overlayMapExpression)
        };

        // calculate only once our transformed map's size
        int transformedMapSize = 0;
        // The summed size is an upper bound on the merged entries and serves as the initial
        // HashMap capacity; duplicate keys only make it larger than needed.
        for (Map map : maps) {
            if (map != null) {
                transformedMapSize += map.size();
            }
        }

        final Map<Object, Object> transformedMap;

        if (transformedMapSize == 0) {
            LOGGER.error(String.format("empty map returned; no populated map(s) produced from baseMapExpression(%s) or overlayMapExpression(%s)",
                    _baseMapExpression, _overlayMapExpression));

            transformedMap = Collections.emptyMap();
        } else {
            transformedMap = new HashMap<Object, Object>(transformedMapSize);
            // Base goes in before overlay: for base {a=1, b=2} and overlay {b=3} the sizes sum to
            // 3 and the result is {a=1, b=3}.
            for (Map map : maps) {
                if (map != null) {
                    transformedMap.putAll(map);
                }
            }
        }

        final MuleMessage message = inMuleEvent.getMessage();
        assert message != null;
        message.setPayload(transformedMap);

        return inMuleEvent;
    }

    public void setBaseMapExpression(@Nullable final String inBaseMapExpression) {
        this._baseMapExpression = inBaseMapExpression;
    }

    public void setOverlayMapExpression(@Nullable final String inOverlayMapExpression) {
        this._overlayMapExpression = inOverlayMapExpression;
    }

    // ------------------------------------------------------------------------
    // DATA

    private static final Category LOGGER = Logger.getLogger(MapOverlayTransformer.class);

    private String _overlayMapExpression;
    private String _baseMapExpression;
}
