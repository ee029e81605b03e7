package com.talbero.argo.business.api;

import com.talbero.argo.business.model.BollardLocation;
import com.talbero.argo.business.model.Complex;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.YardBinModel;
import com.vividsolutions.jts.geom.Point;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's berth model helpers: only what this module calls. */
public interface IArgoBerthModelUtils {
    /** Maps a yard x/y point to the one-dimensional berth offset, in centimetres. */
    double mapYardXyTo1dOffsetCm(@NotNull YardBinModel inYardModel, @NotNull Point inPoint);

    /** The one-dimensional berth offset of the named bollard, in centimetres. */
    double calculateBollardTo1dOffsetCm(@NotNull AbstractBin inYardModel, @NotNull String inBollardName);

    /** Maps a bollard location to the one-dimensional berth offset, in centimetres. */
    double mapBollardLocationTo1dOffsetCm(@NotNull Complex inComplex, @NotNull BollardLocation inBollardLocation);

    /** Maps a one-dimensional berth offset to a yard x/y point. */
    @NotNull
    Point map1dOffsetToYardXy(@NotNull Complex inComplex, double inOneDimOffsetCm);
}
