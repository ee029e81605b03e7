/*
 * Picks transfer-point bins for decking the work of an assignment. For each work item it tries
 * every transfer zone listed for the work index. It finds an anchor bin whose block is associated
 * with the zone, then takes the zone's nearest empty child by row distance. The overall nearest
 * across zones wins. Distance is the row-index difference times a row-size attribute, which
 * defaults to 610.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimTransferZoneAssociation;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.framework.util.BizViolation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class UtrTzDeckerServiceAgent
		extends TransferZoneDeckerServiceAgent {

	public UtrTzDeckerServiceAgent() {
		super(SERVICE_NAME);
	}

	@Override
	protected TpBinKeys getTpBinKeys(SimAssignment inAssignment, int inWorkIndex ) throws BizViolation {
		TpBinKeys tpBinKeys = new TpBinKeys();
		if (inAssignment == null) {
			return tpBinKeys;
		}

		//Trying closest tp to the block.
		List<SimBin> tzList = getTzForMoveKind().get(inWorkIndex);
		for (SimWork work : inAssignment.getAssignedWork()) {
			// Half of Long.MAX_VALUE matches what getDistanceBetween returns for a null bin, so a
			// missing anchor or TP never beats it under the strict less-than. If every zone fails,
			// bestTpKey stays empty.
			long bestDistance = Long.MAX_VALUE / 2;
			String bestTpKey = "";
			for (SimBin aTz:tzList) {
				LOGGER.info("work origin " + work.getFromLocation() + "; to " + work.getToLocation() + "; TZ " + aTz);
				SimBin anchorBin = getAnchorBinForDecking(work, aTz);

				SimBin closestTp = getClosestUnoccupiedBin(anchorBin, aTz);
				long dist = getDistanceBetween(anchorBin, closestTp);

				LOGGER.info("anchor bin " + anchorBin + "; selected TP " + closestTp + "; distance " + dist);
				if(dist < bestDistance) {
					bestDistance = dist;
					bestTpKey = closestTp.getId();
				}
			}
			// A bin key still equal to the empty literal counts as unset. The first work's choice
			// fills the bin key, and any later work's choice goes to the paired key, so a third
			// work overwrites the second's pair.
			if (tpBinKeys._binKey == "") {
				LOGGER.info("Selected TP " + bestTpKey);
				tpBinKeys._binKey = bestTpKey;
			}
			else {
				LOGGER.info("Paired TP " + bestTpKey);
				tpBinKeys._pairedBinKey = bestTpKey;
			}
		}
		// Keys that were never filled, or were filled with an empty choice, are handed back as
		// null.
		if(tpBinKeys._binKey == "") {
			tpBinKeys._binKey = null;
		}
		if(tpBinKeys._pairedBinKey == "") {
			tpBinKeys._pairedBinKey = null;
		}
		return tpBinKeys;
	}

	/**
	 * Candidates are tried in a fixed order: origin, destination, then the unit's current location
	 * when the origin is a transfer zone, then the next work's destination when the destination is
	 * a transfer zone. The first candidate whose block is associated with the zone wins; otherwise
	 * it returns null.
	 */
	static SimBin getAnchorBinForDecking(SimWork inWork, SimBin inTz){
		if (inWork == null || inTz == null) {
			return null;
		}
		SimBin fromLoc = inWork.getFromLocation();

		if(hasTzAssociation(fromLoc, inTz)){
			return fromLoc;
		}

		SimBin toLoc = inWork.getToLocation();

		if(hasTzAssociation(toLoc, inTz)){
			return toLoc;
		}

		if(fromLoc.isTZ() ) {
			SimBin unitLoc = inWork.getUnit().getLocation();
			if(hasTzAssociation(unitLoc, inTz)){
				return unitLoc;
			}
		}

		if(toLoc.isTZ()) {
			SimWork nextWork = inWork.getNext();
			if(nextWork != null) {
				SimBin finalLoc = nextWork.getToLocation();
				if(hasTzAssociation(finalLoc, inTz)){
					return finalLoc;
				}
			}
		}

		return null;
	}

	/**
	 * Resolves the bin to its block and scans that block's associations for one linking the block
	 * as stowage bin to this zone as transfer bin.
	 */
	static boolean hasTzAssociation(SimBin inBin, SimBin inTz){
		if(inBin == null){
			return false;
		}
		//First get the block
		SimBin block = inBin.getBlock();
		Set<SimTransferZoneAssociation> tzaList = block.getTransferZoneAssociations();
		for(SimTransferZoneAssociation tza: tzaList){
			if(tza.getStowageBin().equals(block) && tza.getTransferBin().equals(inTz)){
				return true;
			}
		}
		return false;
	}

	/**
	 * For example, row indexes 3 and 7 with no row size give 4 * 610 = 2440. The row size is read
	 * only from the first bin.
	 */
	static long getDistanceBetween(SimBin inBin1, SimBin inBin2){
		if(inBin1 == null || inBin2 == null){
			return Long.MAX_VALUE/2;
		}
		Integer rowSize = (Integer) inBin1.getAttribute("locRowSize");
		if(rowSize == null) {
			rowSize = 610; //Default.
		}

		Integer row1 = (Integer) inBin1.getAttribute("locRowIndex");
		Integer row2 = (Integer) inBin2.getAttribute("locRowIndex");

		return (Math.abs(row2 - row1) * rowSize);
	}

	/**
	 * Only children with no occupants are considered. The strict comparison keeps the first of
	 * equally distant stacks in the order of the children's values. The result is null when no
	 * child is empty.
	 */
	static SimBin getClosestUnoccupiedBin(SimBin inAscStack, SimBin inTz){
		if (inAscStack == null || inTz == null) {
			return null;
		}
		long shortestDistance = Long.MAX_VALUE;
		SimBin closestTP = null;
		List<SimBin> stacks = new ArrayList<SimBin>(inTz.getChildren().values());
		for(SimBin stack: stacks){
			//Only non occupied ones.
			if(stack.getOccupants().isEmpty()){
				long dist = getDistanceBetween(stack, inAscStack);
				if(dist < shortestDistance){
					shortestDistance = dist;
					closestTP = stack;
				}
			}
		}
		return closestTP;
	}

	@Override
	public String toString() {
		return "SimulationAgent[id=" + getId() + " controller="
				+ getController().getSimulationName() + "]";
	}
	private static final Logger LOGGER = Logger.getLogger(UtrTzDeckerServiceAgent.class);
	public static final String SERVICE_NAME = "UTR_TZ_DECKER_SERVICE";
}
