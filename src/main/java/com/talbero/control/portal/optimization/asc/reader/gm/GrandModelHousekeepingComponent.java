/*
 * Grand model variant of the housekeeping finder. Existing housekeeping moves are read from the
 * context's ASC move entity provider, filtered by purpose and by the gkeys of ongoing moves. New
 * entities come from that same provider, and entity updates are skipped for moves whose ASC move
 * is read only.
 */
package com.talbero.control.portal.optimization.asc.reader.gm;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.reader.AscHousekeepingFinderComponent;
import com.talbero.control.portal.optimization.asc.util.IAscMoveEntityProvider;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Grand Model: Detects existing housekeeping moves in the database.
 */
public class GrandModelHousekeepingComponent extends AscHousekeepingFinderComponent {

  @Override
  protected Collection<AscMove> findPreExistingHousekeepingMoves() {
    final IAscMoveEntityProvider moveEntityProvider = getContext().getAscMoveEntityProvider();
    final Collection<Serializable> ongoingMoveGkeys = getAscMoveGkeysForOngoingMoves();
    // The ongoing-move gkeys are handed to the provider along with the purpose, so the provider
    // applies that restriction rather than this class.
    return moveEntityProvider.filterMovesForPurpose(WaMovePurposeEnum.HOUSEKEEPING, ongoingMoveGkeys);
  }

  @Override
  protected AscMove createAscMove() {
    // New moves come from the same provider that serves the lookups above, rather than being built
    // here.
    return getContext().getAscMoveEntityProvider().createAscMove();
  }

  @Override
  protected void updateAscMoveEntity(ICandidateMove inMove, UnitFacilityVisit inUfv, LocPosition inDestination) {
    // Read-only entities keep their stored values. Only writable moves get the parent's update
    // from the unit visit and destination.
    if (!inMove.isAscMoveReadOnly()) {
      super.updateAscMoveEntity(inMove, inUfv, inDestination);
    }
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(GrandModelHousekeepingComponent.class);
}
