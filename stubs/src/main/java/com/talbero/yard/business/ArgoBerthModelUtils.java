package com.talbero.yard.business;

import com.talbero.spatial.business.model.AbstractBin;
import com.vividsolutions.jts.geom.Point;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's berth model helpers: only what this module calls. */
public class ArgoBerthModelUtils {

    /** Not available here: the offset along the quay follows the host's berth model geometry. */
    public double mapYardXyTo1dOffsetCm(@NotNull final AbstractBin inYardModel, @NotNull final Point inPoint) {
        throw new UnsupportedOperationException("mapping to the quay offset needs the host platform's berth model");
    }
}
