/*
 * Turns the state of one rail auto-stow decision variable into a RailAutoStowResults object for
 * the optimization framework. update applies a move to the local state and rebuilds the results,
 * while rollback undoes the move and restores the results from the previous solution. buildResults
 * reads the assignment variable at index 0 of the state and derives the unit flags, car flags,
 * tier and costs. The problem data passed to the constructor supplies the penalty settings, the
 * put equipment count and the block impact window that the helpers read.
 */
package com.talbero.control.business.ras.autostow.solution;

import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.control.business.ras.autostow.model.RailAutoStowProblemData;
import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.control.business.ras.model.RasUnit;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.nbhd.Move;
import com.talbero.optimization.rise.soln.AbstractResultsBuilder;
import com.talbero.rail.business.atoms.WorkPatternEnum;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarPlatform;
import com.talbero.rail.business.entity.RailcarPlatformDetails;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RailAutoStowResultsBuilder extends AbstractResultsBuilder<RailAutoStowResults> {

	/**
	 * Keeps the problem data for reading penalty values and equipment counts during every later
	 * build.
	 */
	public RailAutoStowResultsBuilder(@NotNull RailAutoStowProblemData inProblemData) {
		_deckingProblemData = inProblemData;
	}

	@Override
	public RailAutoStowResults createNewResults() {
		return new RailAutoStowResults();
	}

	/**
	 * The move must change the local state before build runs, or the results would describe the
	 * state as it was before the move.
	 */
	public void update(Move inMove) {
		inMove.executeMove(_localState);
		build();
	}

	/**
	 * Undoes the move on the local state, then copies in the previous solution's results so the
	 * results match the restored state.
	 */
	public void rollback(Move inMove) {
		inMove.undoMove(_localState);
		((RailAutoStowResults)_localResults).copyValueOf(_previousSolution.getResults());
	}

	public void accept(Move inMove) {
	}

	/**
	 * Fills the results from the assignment decision variable of the given state.
	 */
	@Override
	public void buildResults(DecisionState inState, RailAutoStowResults inResults) {

		// Assumes the assignment variable is always the first entry of the state; another type at
		// index 0 throws ClassCastException.
		RailAutoStowAssignmentDv dv = (RailAutoStowAssignmentDv) inState.get(0);
		// An unassigned variable is only logged, so inResults keeps whatever values it already
		// held.
		if (!dv.isAssigned()) {
			 LOGGER.info("Invalid RAS decking assignment for " + dv.getRasUnit());
			 return;
		}

		RasPosition stowCarPosition = dv.getRasCarPosition();
		RasUnit rasUnit = dv.getRasUnit();
		List<RasPosition> rasSolutionPositions = dv.getInitialSolutionPositions();


		{
			inResults.setRasUnit(rasUnit);
			inResults.setRasCarPosition(stowCarPosition);
			inResults.setInitialSolutionPositions(rasSolutionPositions);
			inResults.setSkipHiCubeBonus(true);
			// The assert only runs when assertions are enabled; without it, a null position fails
			// on the dereference in the next line.
			assert stowCarPosition != null;
			inResults.setDoubleStackCar(stowCarPosition.getRailcar().isDoubleStacked());
			inResults.setHiCubeUnit(rasUnit.isRasUnitIsHiCube());
			inResults.setHazardous(rasUnit.isRasUnitIsHazard());
			inResults.setIs20FtUnit(EquipBasicLengthEnum.BASIC20.equals(rasUnit.getRasUnitBasicLen()));
			inResults.setPostTier(stowCarPosition.getLocPosition().getPosTier());
			inResults.setTank(rasUnit.isRasUnitIsTank());
			// Reads the discharge point from the car visit of the chosen position.
			inResults.setNo40SpaceOnThisHub(!is40sSpaceAvailableOnThisHub(stowCarPosition.getRailcarVisit().getRcarvDischargePoint()));
			// For a 20 ft unit this asks whether every platform on the car takes only 20s; any
			// other unit gets false without checking the car.
			boolean carAcceptOnly20s = inResults.is20FtUnit() ? isRailCarAcceptOnly20s(stowCarPosition.getRailcar()) : false;
			inResults.setRailCarAcceptOnly20s(carAcceptOnly20s);
			stowCarPosition.getRasPosWq();
			if (isAnyPutCheAllowed()) {
			}
			inResults.setPutCheCost(1);

			// North/south patterns skip the penalties below
			boolean ignorePenaltiesForNSPatterns = isNorthSouthCarWorkPattern(stowCarPosition.getRailCarLoadPattern());
			// For the north/south patterns this whole block is skipped, so the track flow cost,
			// dwell days, restow count and stack distance are not written.
			if (!ignorePenaltiesForNSPatterns) {
				int trackFlowCost = 0;
				boolean putCheAscendingAlongTheTrack = true;
				double trackFlowPattern = _deckingProblemData.getPenalty(EMPTY_CONSUMER, "OPTTFL");
				// The multiplier is -2 when the OPTTFL penalty equals exactly 2.0, and 0 for any
				// other value.
				int multiplier = (trackFlowPattern == 2.0) ? -2 : 0;
				trackFlowCost =  multiplier * trackFlowCost;
				inResults.setTrackFlowCost(trackFlowCost);
				// longValue drops the fraction, so 3.9 dwell days becomes 3.
				inResults.setUnitDwelldays(rasUnit.getRasUnitDwellDays().longValue());
				inResults.setReStowCount(rasUnit.getRasUnitRehandleCount());
				long trackLocation = getCachedStackDistance(stowCarPosition);
				inResults.setCachedStackDistance(trackLocation);
			}
		}
	}


	private static boolean is40sSpaceAvailableOnThisHub(@NotNull RoutingPoint inRoutingPoint) {
		return false;
	}
	/**
	 * Determine whether the rail car in question is only accepting 20s, i.e., without any upper or lower pins or sockets capable of holding a 40.
	 *
	 * @param inRailcar - in question
	 * @return whether we can assume the rail car capacity is equivalent to 20 regardless of upper/lower.
	 */
	private static boolean isRailCarAcceptOnly20s(@NotNull final Railcar inRailcar) {

		// Starting at false means a car with no platforms is reported as not 20-only.
		boolean accepts20sOnly = false;

		Set<RailcarPlatform> pflSet = inRailcar.getRcarPlatforms();
		for (Iterator itr = pflSet.iterator(); itr.hasNext(); ) {
			RailcarPlatform rcarPlf = (RailcarPlatform) itr.next();
			RailcarPlatformDetails railcarPlatformDetails = rcarPlf.getRcarplfRailcarPlatformDetails();

			// must be equipped to hold 20s, but not 40s, on both upper and lower positions.
			accepts20sOnly = railcarPlatformDetails.getPlfdIsUpper20() && !railcarPlatformDetails.getPlfdIsUpper40() && railcarPlatformDetails.getPlfdIsLower20() && !railcarPlatformDetails.getPlfdIsLower40();
			// The first platform that does not qualify ends the loop with false.
			if (!accepts20sOnly)
				return false;
		}

		return accepts20sOnly;


	}

	private boolean isAnyPutCheAllowed() {
		return _deckingProblemData.getPutCheCount() == 0;
	}




	/**
	 * Matches exactly four patterns; a null pattern matches none of them and gives false.
	 */
	private static boolean isNorthSouthCarWorkPattern(WorkPatternEnum inPattern) {
		return WorkPatternEnum.NSBT.equals(inPattern)
				|| WorkPatternEnum.SNBT.equals(inPattern)
				|| WorkPatternEnum.NSBSNT.equals(inPattern)
				|| WorkPatternEnum.SNBNST.equals((inPattern));
	}

	private double getBucketIndexForRAS(RasPosition inCarPosition) {

		// Get the estimated move time
		long emt = inCarPosition.getEstMoveTime();
		// Scale its place in the block impact window to the number of intervals
		return (emt - _deckingProblemData.getRasBlockImpactStartTime()) /
				(_deckingProblemData.getRasBlockImpactEndTime() - _deckingProblemData.getRasBlockImpactStartTime())
				* getNumberOfBlockImpactIntervals();
	}

	/**
	 * The count is the window length divided by the interval length, plus one; a 3600 s window
	 * with the default 900 s interval gives 3600 / 900 + 1 = 5.
	 */
	private double getNumberOfBlockImpactIntervals() {
		// Impact Intervals in seconds
		double defaultIntervalSeconds = 15*60;
		// The CFGIMP penalty value is taken as the interval length in seconds.
		double intervalLenSec = _deckingProblemData.getPenalty(EMPTY_CONSUMER, "CFGIMP");

		// If the interval is not set use default of 15 minutes
		if(intervalLenSec == 0) {
			intervalLenSec = defaultIntervalSeconds;
		}
		return ((_deckingProblemData.getRasBlockImpactEndTime() -
				_deckingProblemData.getRasBlockImpactStartTime()) / intervalLenSec +1);
	}

	/**
	 * The offsets are rounded to whole centimetres: Math.round(6.096) gives 6 for a flipped visit
	 * and Math.round(12.192) gives 12 otherwise, so a 1000 cm car distance becomes 1006 or 1012.
	 */
	private static long getCachedStackDistance(@NotNull RasPosition inStowPosition) {
		RailcarVisit rcv = inStowPosition.getRailcarVisit();
		Long railcarDistance = rcv.getRasCachedCarDistanceInCm();
		if (Boolean.TRUE.equals(rcv.getRcarvIsDirFlipped())) {
			railcarDistance +=  Math.round(6.096);
		} else {
			railcarDistance +=  Math.round(12.192);
		}
		return railcarDistance;
	}

	/**
	 * Passed to getPenalty as a callback that ignores any string it receives.
	 */
	final static Consumer<String> EMPTY_CONSUMER = s -> {};
	private final RailAutoStowProblemData _deckingProblemData;
	private static final Logger LOGGER = Logger.getLogger(RailAutoStowResultsBuilder.class);
}
