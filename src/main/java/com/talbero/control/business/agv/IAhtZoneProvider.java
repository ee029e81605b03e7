/*
 * Gives the zones of an AHT model, and a map of moves keyed by the gkey of their point of work.
 * Only provideAgvZones must be written, and it may throw BizViolation; the move map defaults to
 * empty, so implementations that register no moves need not override it.
 */
package com.talbero.control.business.agv;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.framework.util.BizViolation;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the AHT zones of an AHT model, and the moves it registered for them.
 */
public interface IAhtZoneProvider {

    /**
     * @param inAgvModel the model to provide the zones of
     * @return the zones of the model
     * @throws BizViolation if the zones cannot be provided
     */
    Collection<IAhtZone> provideAgvZones(@NotNull IAhtModel inAgvModel) throws BizViolation;

    /**
     * @return the moves registered for job creation, by the gkey of their point of work; none for a provider that
     * registers no moves
     */
    default Multimap<Long, IAhtMove> getMovesMap() {
        // The map is immutable and empty, so callers see no moves, and any attempt to add to it
        // throws UnsupportedOperationException.
        return ImmutableMultimap.of();
    }
}
