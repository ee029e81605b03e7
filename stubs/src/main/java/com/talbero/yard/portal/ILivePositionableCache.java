package com.talbero.yard.portal;

import com.talbero.framework.portal.Tuple;
import com.talbero.framework.util.ValueHolder;
import com.talbero.yard.cache.LivePositionable;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;

/** Stand-in for the host platform's cache of live positions: only what this module calls. */
public interface ILivePositionableCache {

    /**
     * @param inKey the kind of positionable and its key
     * @return the positionable, if cached
     */
    Optional<LivePositionable> get(Tuple<?, Long> inKey);

    /**
     * @param inWiPositionable a work instruction's positionable
     * @return the positionable of the work instruction before it, if there is one
     */
    Optional<LivePositionable> getPreviousWiPositionable(LivePositionable inWiPositionable);

    /**
     * @return the cached work instructions by primary key
     */
    Map<Serializable, ValueHolder> getWiMap();
}
