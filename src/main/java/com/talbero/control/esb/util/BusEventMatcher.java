package com.talbero.control.esb.util;

import com.talbero.control.util.IMatcher;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.events.eventbus.IBusEvent;

import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * filters for ESB business event.
 */
public class BusEventMatcher implements IMatcher {

    /**
     * Constructor.
     *
     * @param inBusEventTypes filters on bus event type, more than one is OR'd together, zero matches all.
     */
    public BusEventMatcher(@NotNull final String... inBusEventTypes) {
        _busEventTypes = Arrays.asList(inBusEventTypes);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("created with(%s)", _busEventTypes));
        }
    }

    /**
     * @see IMatcher#isMatch(Object)
     */
    @Override
    public boolean isMatch(@Nullable final Object inObject) {

        if (!(inObject instanceof IBusEvent)) {
            return false;
        }

        IBusEvent busEvent = (IBusEvent) inObject;

        // An empty type list matches every event type. Otherwise the event type must be one of the
        // listed types.
        if (!_busEventTypes.isEmpty() &&!_busEventTypes.contains(busEvent.getEventType())) {
            return false;
        }

        // This stays null until setPrimaryEntityNames is called, so there is no entity filter.
        // After a call with zero names, no event matches.
        if (_primaryEntityNames != null) {

            String eventPrimaryEntityName = busEvent.getPrimaryEntityName();

            boolean matchesPrimaryEventName = false;

            for (String primaryEntityName : _primaryEntityNames) {

                if (primaryEntityName.equals(eventPrimaryEntityName)) {
                    matchesPrimaryEventName = true;
                    break;
                }
            }

            if (!matchesPrimaryEventName) {

                return false;
            }
        }

        // Every pair must match. A value that is an IMatcher is applied to the field value, a null
        // value requires a null field, and any other value must be equal to it.
        if (_metafieldValuePairs != null) {

            for (MetafieldValuePair metafieldValuePair : _metafieldValuePairs) {

                Object fieldValue = busEvent.getFieldValue(metafieldValuePair.getMetafieldId());
                Object metafieldValue = metafieldValuePair.getMetafieldValue();

                final boolean truthResult;

                if (metafieldValue instanceof IMatcher) {

                    truthResult = ((IMatcher) metafieldValue).isMatch(fieldValue);

                } else if (metafieldValue == null) {
                    truthResult = fieldValue == null;

                } else {
                    truthResult = metafieldValue.equals(fieldValue);
                }

                if (!truthResult) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * filters on metafield values which may match or be a matcher.
     *
     * @param inMetafieldValuePairs optional values, all of which must be matched
     */
    public void setMetafieldValuePairs(@NotNull final MetafieldValuePair... inMetafieldValuePairs) {
        // The arrays are cloned, so later changes to the caller's array leave the filter
        // unchanged.
        _metafieldValuePairs = inMetafieldValuePairs.clone();
    }

    /**
     * filters on primary entity for bus event, needs to match one of these names.
     *
     * @param inPrimaryEntityNames optional entity names, must match at least one
     */
    public void setPrimaryEntityNames(@NotNull final String... inPrimaryEntityNames) {
        _primaryEntityNames = inPrimaryEntityNames.clone();
    }

    private static final Category LOGGER = Logger.getLogger(BusEventMatcher.class);

    private final Collection<String> _busEventTypes;

    private String[] _primaryEntityNames;

    private MetafieldValuePair[] _metafieldValuePairs;
}
