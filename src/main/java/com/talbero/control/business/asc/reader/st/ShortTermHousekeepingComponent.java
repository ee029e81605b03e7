/*
 * Supplies the housekeeping unit visits for the short-term reader by taking them from moves
 * already held in _preExistingHousekeepingMoves, instead of running a query, through the
 * overridden queryHousekeepingUfvs hook.
 */
package com.talbero.control.business.asc.reader.st;

import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AscHousekeepingFinderComponent;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class ShortTermHousekeepingComponent
    extends AscHousekeepingFinderComponent {

  @Override
  protected List<UnitFacilityVisit> queryHousekeepingUfvs() {
    List<UnitFacilityVisit> ufvs = new LinkedList<UnitFacilityVisit>();
    for (ICandidateMove m : _preExistingHousekeepingMoves) {
      UnitFacilityVisit ufv = m.getUfv();
      // Moves with no unit visit are skipped, so the returned list can be shorter than the move
      // set, or empty.
      if (ufv != null) {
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
