package com.talbero.vessel.business.api;

import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.spatial.business.model.AbstractBin;

/** Stand-in for the host platform's finder of what a vessel holds (bean "vesselPositionableFinder"): only what this module calls. */
public interface IVesselPositionableFinder {

    /** @return the tier of the given stack of the visit's vessel where the positionable is loaded next */
    String getNextStepLocationToLoad(AbstractBin inStackBin, CarrierVisit inCarrierVisit, IPositionable inPositionable);
}
