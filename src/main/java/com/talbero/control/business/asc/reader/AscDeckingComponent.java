package com.talbero.control.business.asc.reader;

import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.yard.business.decking.ChosenSlot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common helper methods and conventions used between multiple decking components.
 */
public abstract class AscDeckingComponent extends AbstractAscModelReaderComponent {

	/**
	 * The CHE zone overlap is computed once per run, before processing, so later calls see the
	 * workers' ranges as they were at this point.
	 */
	@Override
	protected void beforeProcess(IAscModelReaderContext inContext) {
		super.beforeProcess(inContext);
		populateCheZonesForBlock();
		_cheZoneOverlap = calculateCheZoneOverlap();
	}

	/**
	 * This has been deprecated in favor of IAscWorker.getRanges().
	 * @deprecated
	 */
	@Deprecated
	protected void populateCheZonesForBlock() {
		// Cleared first so that each run holds exactly one range collection per current worker, in
		// worker order.
		_cheZoneRangeCollections.clear();
		for (IAscWorker worker : getContext().getModel().getWorkers()) {
			Collection<IAscBlockRange> ranges = worker.getRanges();
			_cheZoneRangeCollections.add(ranges);
		}
	}

	/**
	 * True only when some pair of workers has intersecting ranges over the stowage block.
	 */
	protected boolean hasCheZoneOverlap() {
		return _cheZoneOverlap != null;
	}

	@Nullable
	protected IAscBlockRange getCheZoneOverlapMaybeNull() {
		return _cheZoneOverlap;
	}

	/**
	 * Returns false when there is no overlap or no waypoint.
	 */
	protected boolean cheZoneOverlapContainsWaypoint(IAscWaypoint inWaypoint) {
		if (_cheZoneOverlap == null || inWaypoint == null) {
			return false;
		}

		// If the wp has a corrected location value then use that over the current location.
		if (inWaypoint.containsOptionalProperty("CORRECTED_UNIT_RANGE", IAscBlockRange.class)) {
			// The corrected range is tested instead of the waypoint's coordinates.
			IAscBlockRange correctedRange = (IAscBlockRange)inWaypoint.getOptionalProperty("CORRECTED_UNIT_RANGE");
			return _cheZoneOverlap.contains(correctedRange);
		}

		IAscCoordinates waypointCoordinates = inWaypoint.getCoordinates();
		return _cheZoneOverlap.contains(waypointCoordinates);
	}

	/**
	 * Returns the first non-null intersection found. With three or more workers, any other
	 * overlapping pair is ignored. Each pair is visited in both orders, and workers with no range
	 * over the stowage block are skipped. Returns null with fewer than two such workers or when no
	 * ranges intersect.
	 */
	protected IAscBlockRange calculateCheZoneOverlap() {
		IndexSet<IAscWorker> workers = getContext().getModel().getWorkers();
		for (IAscWorker worker1 : workers) {
			for (IAscWorker worker2 : workers) {
				if (worker1 != worker2) {
					IAscBlockRange r1 = worker1.getRangeOverStowageBlock();
					IAscBlockRange r2 = worker2.getRangeOverStowageBlock();
					if (r1 != null && r2 != null) {
						IAscBlockRange intersection = r1.createIntersectionMaybeNull(r2);
						if (intersection != null) {
							return intersection;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Finds an intra-block decking slot for the move within the given range. For twin decking, when the move
	 * is not the leading one of the twin lift, the chosen twin slot is returned.
	 */
	protected ChosenSlot findIntraBlockDeckingSolution(
			@NotNull ICandidateMove inMove,
			@NotNull IAscBlockRange inRange,
			@NotNull Serializable inBlockKey,
			@Nullable List<Serializable> inExcludedStacks,
			boolean inSkipReeferValidation,
			boolean inConsiderAllocations,
			boolean inIsTwinDecking) {
		
		final IControlManager controlManager = (IControlManager)Roastery.getBean("controlManager");
		
		ICandidateMove twinCompanionMove = inMove.getTwinLiftCompanion();
		
		ChosenSlot slot = null;
		//Prepare the driving move
		Long leadingUfvGkey = inIsTwinDecking ? AscSchedulerUtils.findTwinLiftLeadingUfv(inMove.getWorkInstruction(), twinCompanionMove.getWorkInstruction()).getUfvGkey(): inMove.getUfv().getUfvGkey();
		markTime();
		try {
			List<Serializable> ufvKeyList = new ArrayList<>();
			ufvKeyList.add(leadingUfvGkey);
			Map<Serializable, List<ChosenSlot>> cSlotMap = controlManager.findIntraBlockDeckingSolution(ufvKeyList, inBlockKey, inRange.getFirstBayIndex(), inRange.getLastBayIndex(), inRange.getFirstCellIndex(), inRange.getLastCellIndex(), inExcludedStacks, TimeFrame.IMMINENT, inSkipReeferValidation, false, false, false,0L, -1.0, false, inConsiderAllocations, inIsTwinDecking);
			// Only one unit visit key was requested, so the result is looked up by that key alone.
			List<ChosenSlot> slots = cSlotMap!=null ? cSlotMap.get(leadingUfvGkey) : null;
			if (slots != null && !slots.isEmpty()) {//look up the slots by the leading ufv gkey
				// The first slot is the chosen one, and the whole list is attached as penalties
				// and alternatives.
				slot = slots.get(0);
				slot.addPenaltiesAndAlternativeSlotsToDeckingDetails(slots);
			}
		} catch (BizViolation b) {
			// A decking violation is logged and audited rather than thrown, leaving the slot null.
			String failMessage = prependClassName("cannot deck preposition move: "+b.toString());
			LOGGER.warn(failMessage, b);
			inMove.addAuditMessage(Level.WARN, failMessage);
		}
		reportTime(Level.TRACE, prependClassName("called the intrablock decker"));
		
		// A failed decking result is returned as is, even for a non-leading twin, before any twin
		// slot is read from it.
		if (ControlUtils.isFailToDeck(slot)) {
			return slot;
		}

		// Single decking scenario
		//if the invoking decking component is for a single 40' lift (really "the move is for the leading ufv" scenario)
		boolean isInMoveCorrespondingToLeadingUfv = leadingUfvGkey.equals(inMove.getUfvGkey());
		// A single lift, or the leading move of a twin, gets the chosen slot itself.
		if (isInMoveCorrespondingToLeadingUfv) {
			return slot;
		} else if(inIsTwinDecking) {
			//Twin decking scenario
			//otherwise return back its twin lift companion 
			return slot.getChosenTwinSlot();
		}
		return slot;
	}
	
	
	private static final Logger LOGGER = Logger.getLogger(AscDeckingComponent.class);

	@Deprecated
	protected Collection<Collection<IAscBlockRange>> _cheZoneRangeCollections = new LinkedList<Collection<IAscBlockRange>>();

	private IAscBlockRange _cheZoneOverlap;
}
