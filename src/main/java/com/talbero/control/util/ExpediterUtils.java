package com.talbero.control.util;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CarrierModeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class ExpediterUtils {

	private ExpediterUtils() {
		//To block instantiation
		super();
	}

	public static final String WA_S_IS_EXPEDITABLE_SINCE = "WA(%s) is expeditable since ";
	public static final String WA_S_IS_NOT_EXPEDITABLE_SINCE = "WA(%s) is not expeditable since ";

	private static final Logger LOGGER = LogManager.getLogger(ExpediterUtils.class);

	/**
	 * To check whether a work instruction is STRICTLY loadable to a given position.
	 * @param inWI The input wi.
	 * @param inDestinationPosition The input position.
	 * @return True (boolean) if the wi is loadable to the given position.
	 * @throws BizViolation
	 */
	public static boolean isLoadable(@NotNull final WorkInstruction inWI, @NotNull final LocPosition inDestinationPosition) throws BizViolation {

		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Checking if WI: "+inWI+" can be loaded to position: "+inDestinationPosition);
		}

		// The beans are looked up on every call rather than cached, so each call gets whatever the
		// container currently provides.
		UnitFinder unitFinder = (UnitFinder)Roastery.getBean("unitFinder");
		IControlFinder controlFinder = (IControlFinder)Roastery.getBean("controlFinder");

		String carrierId = inDestinationPosition.getPosLocId();
		List<UnitFacilityVisit> existingLoadUnits = new ArrayList<UnitFacilityVisit>();
		//First check if the position under consideration has unit planned/stowed
		if(carrierId != null) {
			// The position's location id is resolved as a vessel visit at the thread's facility,
			// so the slot lookup below is scoped to that one vessel.
			CarrierVisit cv = CarrierVisit.resolveCv(
					ContextHelper.getThreadFacility(),
					CarrierModeEnum.VESSEL,
					carrierId);
			existingLoadUnits = unitFinder.findUfvsByCarrierPosition(cv.getCvGkey(),inDestinationPosition.getPosSlot());
		} else {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Could not determine carrierId. Using standard unitfinder API to check for existing units");
			}
			// Without a carrier id, occupancy falls back to a lookup by vessel-load move kind and
			// the full position.
			existingLoadUnits = unitFinder.findUfvsByCarrierPosition(WiMoveKindEnum.VeslLoad,inDestinationPosition);
		}
		LOGGER.debug("Existing units found at "+inDestinationPosition+": "+existingLoadUnits);
		// Occupancy is checked before any tier reasoning, so an occupied slot is never loadable
		// even if it is the bottom tier.
		if(!existingLoadUnits.isEmpty()){
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Cannot load to position: "+inDestinationPosition+" as there is a unit "+existingLoadUnits.get(0)+" present there");
			}
			//There is a unit present at that position and therefore it is not loadable
			return false;
		}
		// The tier checks from here on use the WI's own planned to-position, so callers pass that
		// position; getSwappableCandidates passes the candidate WI with its own slot.
		LocPosition wiToPosition = inWI.getWiToPosition();
		assert(wiToPosition!=null);
		//If tier being loaded is the min tier of the destination position, then it's OK to load
		AbstractBin destinationBin = wiToPosition.getPosBin();
		// With no bin, stacking cannot be judged, so the WI is treated as loadable rather than
		// blocked.
		if(destinationBin == null){
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Cannot check if WI "+inWI+"  has a physical predecessor as the destination bin is null.");
			}
			return true;
		}
		Long minTier = destinationBin.getAbnZIndexMin();
		Long posTier = wiToPosition.getPosTier();
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Checking if WI has a physical predecessor. Tier to be loaded: "+posTier+". Min tier for destination: "+minTier);
		}
		// Long.equals compares values, so a null posTier or a tier above the minimum falls through
		// to the predecessor checks.
		if(minTier != null && minTier.equals(posTier)){
			return true;
		}
		//Check if there is a detected physical predecessor. If yes, check if the detected physical predecessor is already loaded.
		//If the physical predecessor has been loaded, the WI is loadable.
		WorkInstruction physicalPredecessor = controlFinder.findPhysicalPredecessorForLoadWi(inWI);
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Physical Predecessor of "+inWI+": "+physicalPredecessor);
		}
		// A predecessor that exists but is not COMPLETE does not block on its own; the unit-below
		// check can still allow the load.
		if(physicalPredecessor != null && physicalPredecessor.getWiMoveStage() == WiMoveStageEnum.COMPLETE){
			return true;
		}
		//Check if a unit is already stowed just below the planned position of the WI
		UnitFacilityVisit ufvJustBelow = controlFinder.findUfvStowedUnderPlannedLoadWorkInstruction(inWI);
		if(ufvJustBelow != null){
			return true;
		}
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Cannot load to position: "+inDestinationPosition+" as the physical predecessor is not loaded and tier below is not occupied");
		}
		return false;
	}

	/**
	 * To check whether the given list of work instructions are swappable within the given work queue.
	 * @param inWorkInstructions input wi. Can be twin wis.
	 * @param inWorkQueue The work queue from which the input WIs must be swapped with.
	 * @param inWorkAssignment The work assignment the input WIs belong to.
	 * @return A message collector holding a warning for each reason the WIs are not swappable; empty if they are swappable.
	 */
    @NotNull
    public static MessageCollector isSwappable(
            @NotNull final List<WorkInstruction> inWorkInstructions,
            @NotNull final WorkQueue inWorkQueue,
            @NotNull final WorkAssignment inWorkAssignment
    ) throws BizViolation {

        MessageCollector mc = MessageCollectorFactory.createMessageCollector();

        // Null or empty input gives a single warning instead of an exception. An empty collector
        // means swappable, so callers must test for messages, not for null.
        if (inWorkInstructions == null || inWorkInstructions.isEmpty() || inWorkQueue == null || inWorkAssignment == null) {
            mc.appendMessage(
                    MessageLevel.WARNING,
                    ControlPropertyKeys.WA_NOT_EXPEDITABLE_RELATED_ENTITY_NOT_FOUND,
                    null,
                    new Object[]{inWorkAssignment});
            return mc;
        }

		IControlFinder controlFinder = (IControlFinder)Roastery.getBean("controlFinder");

		List<WorkInstruction> incompleteWIs = controlFinder.findIncompleteLoadWorkInstrunctionsForWorkQueue(inWorkQueue);
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Work Instructions available for consideration as SWAP candidates: "+incompleteWIs);
		}
		//For the first WI, search for swap candidates
        WorkInstruction primary = inWorkInstructions.get(0);
		//Search the first WI's candidates
		List<WorkInstruction> candidateWIs = getSwappableCandidates(incompleteWIs, primary, inWorkInstructions.size() == 2);
		if(candidateWIs.isEmpty()){
			if(LOGGER.isDebugEnabled()) {
                String cause = String.format("no swappable candidates could be found for (%s)", primary);
				LOGGER.debug(String.format(WA_S_IS_NOT_EXPEDITABLE_SINCE, inWorkAssignment) + cause);
			}
            mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_EXPEDITABLE_SWAP_CANDIDATES_NOT_FOUND, null, new Object[]{inWorkAssignment, primary});
            return mc;
		} else {
            // A single WI needs only one candidate, so the empty collector returned here signals
            // success.
            if (inWorkInstructions.size() == 1) {
				if(LOGGER.isDebugEnabled()) {
                    String cause = String.format("%s is swappable", primary);
					LOGGER.debug(String.format(WA_S_IS_EXPEDITABLE_SINCE, inWorkAssignment) + cause);
				}
                return mc;
            }
		}
		/*
		 * If the work instruction was a twin, then we must also search for swap candidates for the twin work instruction
		 */
        WorkInstruction secondary = inWorkInstructions.get(1);
		List<WorkInstruction> twinCandidateWIs = new ArrayList<WorkInstruction>();
		// The secondary's candidates are limited to the twin companions of the primary's
		// candidates, so both halves of a twin move to one twin pair.
		for (WorkInstruction candidateWI : candidateWIs) {
			WorkInstruction wi = candidateWI.getTwinCompanion();
			if (wi == null) {
				continue;
			}
			else {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Found candidate twin WI: "+wi);
				}
				twinCandidateWIs.add(wi);
			}
		}

		// The same warning key is used whether no twin companions exist or none of them fits the
		// secondary; only the debug log tells them apart.
		if (twinCandidateWIs.isEmpty()) {
			if(LOGGER.isDebugEnabled()) {
                String cause = String.format("%s on the AHT is not swappable", secondary);
				LOGGER.debug(String.format(WA_S_IS_NOT_EXPEDITABLE_SINCE, inWorkAssignment) + cause);
			}
			mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_EXPEDITABLE_WI_NOT_SWAPPABLE, null, new Object[]{inWorkAssignment, secondary});
		} else if (getSwappableCandidates(twinCandidateWIs, secondary, true).isEmpty()) {
			mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_EXPEDITABLE_WI_NOT_SWAPPABLE, null, new Object[]{inWorkAssignment, secondary});
		}
        return mc;
	}

	/**
	 * Finds the wi's that are swappable among the given candidate work instructions.
	 * These candidates are shortlisted after considering <br/>
	 * 		1. position of the wi <br/>
	 * 		2. stow factor of the unit against which the wi is created <br/>
	 * 		3. goods and container weight of the unit<br/>
	 *
	 * @param inCandidateWIs The list of candidate work instructions for the input workinstruction.
	 * @param inWorkInstruction The input workinstruction.
	 * @param inConsiderTwinsOnly true (boolean) if we have to consider only twins as candidates. This flag can be true if the input WI is a twin to begin with.
	 * @return The shortlisted list of work instructions.
	 * @throws BizViolation
	 */
    @NotNull
    public static List<WorkInstruction> getSwappableCandidates(
            @NotNull List<WorkInstruction> inCandidateWIs, @NotNull WorkInstruction inWorkInstruction,
            boolean inConsiderTwinsOnly
    ) throws BizViolation {
		List<WorkInstruction> eligibleCandidateWIs = new ArrayList<WorkInstruction>();
		// Every early exit returns an empty, mutable list, never null.
		if(inCandidateWIs == null || inCandidateWIs.isEmpty()){
			LOGGER.debug("No candidate WorkInstructions provided.");
			return eligibleCandidateWIs;
		}
		UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
		if(ufv == null){
			LOGGER.debug("WorkInstruction does not have an associated Ufv");
			return eligibleCandidateWIs;
		}
		LocPosition locPosition = inWorkInstruction.getWiToPosition();
		AbstractBin posBin = null;
        if (locPosition != null) {
            posBin = locPosition.getPosBin();
        }
		AbstractBin bay = null;
		if(posBin!=null){
			// If the input's bin exists but has no level-3 ancestor with a key, the whole search
			// yields nothing. A missing bin instead switches the check to work-queue membership
			// below.
			bay = posBin.findAncestorBinAtLevel(3L);
			if(bay==null || bay.getAbnGkey()==null){
				LOGGER.debug("Could not find destination bay for WorkInstruction: "+bay);
				return eligibleCandidateWIs;
			}
		}
		LOGGER.debug("Considering Twin Candidates only for swap? "+inConsiderTwinsOnly);
		for (WorkInstruction candidateWI : inCandidateWIs) {
			// The input WI is never its own candidate.
			if(candidateWI.equals(inWorkInstruction)){
				continue;
			}
			if(inConsiderTwinsOnly) {
				//Only consider the twin candidates
				WorkInstruction candidateCompanionWI = candidateWI.getTwinCompanion();
				if(candidateCompanionWI == null){
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("Discounting candidate "+candidateWI+" as it is not a twin and we are seeking twin candidates only");
					}
					continue;
				}
				// Skips the candidate whose twin is the input WI, which is the other half of the
				// input's own twin pair.
				if(inWorkInstruction.equals(candidateCompanionWI)){
					continue;
				}
			}
			//Candidate<-InputWI validations
			LocPosition candidateLocPosition = candidateWI.getWiToPosition();

            // With no destination bin to compare, a candidate qualifies only if it sits in the
            // same work queue as the input WI.
            if (posBin == null) {
                WorkQueue candidateWQ = candidateWI.getWiWorkQueue();
                if (candidateLocPosition == null || candidateWQ == null || !inWorkInstruction.getWiWorkQueue().equals(candidateWQ)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Discounting candidate " + candidateWI + " as it does not belong to the primary WorkQueue");
                    }
                    continue;
                }
            }
            else {
                AbstractBin candidateBin = null;
                if(candidateLocPosition != null){
                    candidateBin = candidateLocPosition.getPosBin();
                }
                if(candidateBin == null){
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Discounting candidate "+candidateWI+" as candidate toPosition: "+candidateLocPosition+" and candidateBin: "+candidateBin);
                    }
                    continue;
                }
                AbstractBin candidateBay = candidateBin.findAncestorBinAtLevel(3L);
                if(candidateBay==null || candidateBay.getAbnGkey()==null){
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Discounting candidate "+candidateWI+" as candidateBay: "+candidateBay);
                    }
                    continue;
                } else if(!(bay.getAbnGkey().equals(candidateBay.getAbnGkey()))){
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Discounting candidate "+candidateWI+" as its bay ("+candidateBay.getAbnName()+") is not the same as the input WI's ("+bay.getAbnName()+")");
                    }
                    continue;
                }
            }

			//UFV<-Ufv validations
			UnitFacilityVisit candidateUfv = candidateWI.getWiUfv();
			if(candidateUfv == null){
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Discounting candidate "+candidateWI+" as it's UFV is null.");
				}
				continue;
			}
			String ufvStowFactor = ufv.getUfvStowFactor();
			String candidateStowFactor = candidateUfv.getUfvStowFactor();
			// Stow factors must match exactly; two nulls count as a match, but null against a
			// value does not.
			if ((ufvStowFactor != null && ufvStowFactor.equals(candidateStowFactor))
					|| (ufvStowFactor == null && candidateStowFactor == null)) {
				Double ufvWeight = ufv.getUfvUnit().getUnitGoodsAndCtrWtKg();
				Double candidateWeight = candidateUfv.getUfvUnit().getUnitGoodsAndCtrWtKg();
				Double marginWeight = InventoryControlUtils.findMarginWeight(ufvWeight);
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Margin weight for a unit with weight "+ufvWeight+"Kg is "+marginWeight+"Kg");
				}
				// The comparison is strict. For example, with a margin of 500 kg, 20000 kg against
				// 20499 kg passes, but against 20500 kg it fails. The margin is derived from the
				// input unit's weight only, so the test is not symmetric between the two units.
				if (Math.abs(ufvWeight - candidateWeight) < marginWeight) {
					// A candidate that passes stow factor and weight is kept only if the input WI
					// could go into the candidate's slot now, judged by the WI planned there.
					if(isLoadable(candidateWI, candidateLocPosition)) {
						if(LOGGER.isDebugEnabled()) {
							LOGGER.debug("Can swap (and load) WI "+inWorkInstruction+" with candidate "+candidateWI);
						}
						eligibleCandidateWIs.add(candidateWI);
					} else {
						if(LOGGER.isDebugEnabled()) {
							LOGGER.debug("Discounting candidate "+candidateWI+" as WI "+inWorkInstruction+" can be swapped with it but the candidate position "+candidateLocPosition+" is not currently loadable");
						}
					}
				} else {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("Discounting candidate "+candidateWI+" as it falls outside the weight margin ("+marginWeight+"). CandidateWeight: "+candidateWeight+" and UfvWeight: "+ufvWeight);
					}
				}
			} else {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Discounting candidate "+candidateWI+" as its stowfactor ("+candidateUfv.getUfvStowFactor()+") does not match input WI's ("+ufv.getUfvStowFactor()+")");
				}
			}
		}
		return eligibleCandidateWIs;
	}
}
