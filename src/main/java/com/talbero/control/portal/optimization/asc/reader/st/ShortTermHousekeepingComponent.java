/*
 * Finds short-term housekeeping work from moves that already exist: ongoing AscMove entities with
 * a HOUSEKEEPING purpose are the pre-existing moves, new entities come from the context's
 * provider, and the housekeeping units are the unit visits of the pre-existing candidate moves.
 */
package com.talbero.control.portal.optimization.asc.reader.st;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.reader.AscHousekeepingFinderComponent;
import com.talbero.control.portal.optimization.asc.util.IAscMoveEntityProvider;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Short-term housekeeping component.
 *
 * Uses the units of the pre-existing housekeeping moves as housekeeping units.
 */
public class ShortTermHousekeepingComponent extends AscHousekeepingFinderComponent {

	@Override
	protected Collection<AscMove> findPreExistingHousekeepingMoves()  {
		final IAscMoveEntityProvider moveEntityProvider = getContext().getAscMoveEntityProvider();
		final Collection<Serializable> ongoingMoveGkeys = getAscMoveGkeysForOngoingMoves();
		// Only moves whose gkeys are among the ongoing moves are kept, filtered to the
		// HOUSEKEEPING purpose.
		return moveEntityProvider.filterMovesForPurpose(WaMovePurposeEnum.HOUSEKEEPING, ongoingMoveGkeys);
	}
	@Override
	protected AscMove createAscMove() {
		return getContext().getAscMoveEntityProvider().createAscMove();
	}
	
	@Override
	protected List<UnitFacilityVisit> queryHousekeepingUfvs(){
		List<UnitFacilityVisit> ufvs = new LinkedList<>();
		// Reads the pre-existing candidate moves held by the base class, so they must be filled
		// before this query; moves without a unit visit are skipped and duplicates are kept.
		for (ICandidateMove m : _preExistingHousekeepingMoves) {
			UnitFacilityVisit ufv = m.getUfv();
			if(ufv != null){
				ufvs.add(m.getUfv());
			}
		}
		return ufvs;
	}
	
	
	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	private static final Logger LOGGER = Logger.getLogger(ShortTermHousekeepingComponent.class);
}
