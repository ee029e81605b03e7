/*
 * Housekeeping finder for the grand model that reuses the parent's search but changes two hooks:
 * read-only moves keep their fields, and no destination is rejected for yard stowage.
 */
package com.talbero.control.business.asc.reader.gm;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AscHousekeepingFinderComponent;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This is essentially a {@link AscHousekeepingFinderComponent} that leaves read-only moves untouched
 * and skips yard stowage validation.
 *
 */
public class GrandModelHousekeepingComponent extends AscHousekeepingFinderComponent {

    @Override
    protected void updateMoveFields(ICandidateMove inMove, UnitFacilityVisit inUfv, LocPosition inDestination) {
        // Read-only moves are left exactly as found, and only writable moves get the parent's
        // field update with the unit and destination.
        if (!inMove.isAscMoveReadOnly()) {
            super.updateMoveFields(inMove, inUfv, inDestination);
        }
    }

    /**
     * Always returns false, so every end waypoint passes this check whatever the unit or move.
     */
    @Override
    protected boolean destinationFailsYardStowageValidation(@NotNull IAscWaypoint inEndWaypoint, @NotNull UnitFacilityVisit inUfv, @NotNull ICandidateMove inMove) {
        // yard stowage validation is intentionally skipped
        return false;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(GrandModelHousekeepingComponent.class);

}
