/*
 * Builds and times the ordered job steps a UTR follows for one assignment: drive to the origin, an
 * optional confirm step at a TZ row or carmg origin, the collect step, drive to the destination,
 * an optional confirm step at a TZ or carmg destination, and the drop step. Step ids are chosen
 * from the origin and destination bin attributes, and each step starts where the previous one
 * ends. getJobStepDuration prices every step. Drive steps take the world model's path distance
 * divided by the UTR speed, and transfer steps take a default or a row-based confirm time. Each
 * result is then scaled by a deviation factor. reviseJobSteps re-runs the same timing over
 * projected steps, and getJobStepForSimStepId maps simulation phase ids back onto the built steps.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimJobStep;
import com.talbero.control.simulation.automation.model.SimPath;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.SimWorkQueue;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered under SERVICE_NAME and holds no instance fields, so all timing comes at call time
 * from the assignment, its CHE and the world model reached through getController().
 */
public class UtrJobStepServiceAgent extends AbstractSimulationAgent
		implements ICheJobStepServiceAgent {

	public UtrJobStepServiceAgent() {
		super(SERVICE_NAME);
	}


	/**
	 * Returns four mandatory steps plus up to two confirm steps, in travel order, with each
	 * estimated start equal to the previous start plus its duration. Example: start 1000, with
	 * durations 120, 19 and 60 for the first three steps, gives starts 1000, 1120 and 1139.
	 */
	@NotNull
	@Override
	public List<SimJobStep> getJobSteps(final SimAssignment inAssignment,
	                                    final long inAssignmentStartTime) {
		// Scheduling never begins before the assignment's own start time; a later requested start
		// wins.
		long runningTime = inAssignmentStartTime > inAssignment.getStartTime() ? inAssignmentStartTime
				: inAssignment.getStartTime();
		List<SimJobStep> jobSteps = new ArrayList<SimJobStep>();

		// <TO_ORIGIN_TO_COLLECT_CNTR || TO_SHIP_TO_COLLECT_CNTR>
		SimBin cheLocation = inAssignment.getChe().getLocation();
		SimBin originLocation = inAssignment.getOrigin();
		boolean cheIsAtOrigin = originLocation.equals(cheLocation);
		SimJobStep nextStep = new SimJobStep(inAssignment, getToOriginToCollect(inAssignment));
		nextStep.setEstimatedStartTime(runningTime);
		// The drive step is kept even when the CHE already stands on the origin bin, but its
		// duration is then forced to 0, skipping the path lookup and the deviation factor.
		long estimatedDuration = cheIsAtOrigin ? 0 : getJobStepDuration(inAssignment, nextStep);
		nextStep.setEstimatedDuration(estimatedDuration);
		jobSteps.add(nextStep);
		runningTime += estimatedDuration;


		// CONFIRM_AT_TZ_TO_COLLECT
		String strConfirmAtTz = getConfirmAtTzToCollect(inAssignment, nextStep);
		// The confirm step goes between the drive to the origin and the collect step. It exists
		// only when the step just built is a to-row step and the origin is a carmg or TZ bin;
		// otherwise the helper returns BADJOBSTEP and nothing is added.
		if (!CheJobStepStateEnum.BADJOBSTEP.getKey().equals(strConfirmAtTz)) {
			nextStep = new SimJobStep(inAssignment, strConfirmAtTz);
			nextStep.setEstimatedStartTime(runningTime);
			estimatedDuration = getJobStepDuration(inAssignment, nextStep);
			nextStep.setEstimatedDuration(estimatedDuration);
			jobSteps.add(nextStep);
			runningTime += estimatedDuration;
		}

		// AT_ORIGIN_TO_COLLECT_CNTR
		nextStep = new SimJobStep(inAssignment, getAtOriginToCollect(inAssignment));
		nextStep.setEstimatedStartTime(runningTime);
		estimatedDuration = getJobStepDuration(inAssignment, nextStep);
		nextStep.setEstimatedDuration(estimatedDuration);
		jobSteps.add(nextStep);
		runningTime += estimatedDuration;


		// <TO_DEST_TO_DROP_CNTR || TO_SHIP_TO_DROP_CNTR>
		nextStep = new SimJobStep(inAssignment, getToDestToDrop(inAssignment));
		nextStep.setEstimatedStartTime(runningTime);
		estimatedDuration = getJobStepDuration(inAssignment, nextStep);
		nextStep.setEstimatedDuration(estimatedDuration);
		jobSteps.add(nextStep);
		runningTime += estimatedDuration;

		// CONFIRM_AT_TZ_TO_DROP
		strConfirmAtTz = getConfirmAtTzToDrop(inAssignment, nextStep);
		// Same rule at the destination: the to-destination step just built decides whether a drop
		// confirm step is placed before the final drop step.
		if (!CheJobStepStateEnum.BADJOBSTEP.getKey().equals(strConfirmAtTz)) {
			nextStep = new SimJobStep(inAssignment, strConfirmAtTz);
			nextStep.setEstimatedStartTime(runningTime);
			estimatedDuration = getJobStepDuration(inAssignment, nextStep);
			nextStep.setEstimatedDuration(estimatedDuration);
			jobSteps.add(nextStep);
			runningTime += estimatedDuration;
		}
		// <AT_DEST_TO_DROP_CNTR || AT_SHIP_TO_DROP_CNTR>
		nextStep = new SimJobStep(inAssignment, getAtDestToDrop(inAssignment));
		nextStep.setEstimatedStartTime(runningTime);
		estimatedDuration = getJobStepDuration(inAssignment, nextStep);
		nextStep.setEstimatedDuration(estimatedDuration);
		jobSteps.add(nextStep);
		runningTime += estimatedDuration;
		return jobSteps;
	}




	/**
	 * Generate different estimates for different types of step, (determined by id)
	 */

	@Override
	public long getJobStepDuration(final SimAssignment inAssignment, final SimJobStep inJobStep) {

		// Each branch leaves a base duration in seconds. Steps matching none of them, including
		// BADJOBSTEP ids and REPOSITIONING, fall to the last branch with 0.
		double duration;
		SimChe theUtr = inAssignment.getChe();


		if (isToOriginToCollect(inJobStep)) {

			SimBin fromBin = inAssignment.getChe().getLocation();
			SimBin toBin = inAssignment.getOrigin();

			// When the origin is a vessel, the drive target is not the origin bin but the first
			// assigned work's queue. That is its queuePbIn block when the attribute names one,
			// else the queue's location.
			if (Boolean.TRUE.equals(inAssignment.getOrigin().getAttribute("isVessel"))) {
				SimWork work = inAssignment.getAssignedWork().get(0);
				SimWorkQueue queue = work.getQueue();
				String pbIn = (String) queue.getAttribute("queuePbIn");
				toBin = pbIn == null ? queue.getLocation() : ((AutomationWorldModel) getController().getWorldModel()).getBlock(pbIn);
			}

			double utrSpeed = getUtrSpeed(theUtr);

			duration = getDriveTimeFromSimBins(fromBin, toBin, utrSpeed);

		} else if (isToDestToDrop(inJobStep)) {

			SimBin fromBin = inAssignment.getOrigin();
			SimBin toBin = inAssignment.getDestination();

			// Same vessel substitution for the laden drive, again taken from the first assigned
			// work's queue; this drive starts at the origin bin, not at the CHE's current
			// position.
			if (Boolean.TRUE.equals(inAssignment.getDestination().getAttribute("isVessel"))) {
				SimWork work = inAssignment.getAssignedWork().get(0);
				SimWorkQueue queue = work.getQueue();
				String pbIn = (String) queue.getAttribute("queuePbIn");
				toBin = pbIn == null ? queue.getLocation() : ((AutomationWorldModel) getController().getWorldModel()).getBlock(pbIn);
			}

			double utrSpeed = getUtrSpeed(theUtr);

			duration = getDriveTimeFromSimBins(fromBin, toBin, utrSpeed);

		} else if (isAtOriginToTransfer(inAssignment, inJobStep)) {
			long transferTime = getInterchangeTimeAtOrigin(inAssignment);
			// getInterchangeTimeAtOrigin always returns -1, so at-origin collect steps take
			// DEFAULT_TRANSFER_DURATION of 60; any other negative value would be clamped to 0.
			duration = transferTime == -1 ? DEFAULT_TRANSFER_DURATION : Math.max(transferTime, 0d);
		} else if (isConfirmAtOriginToTransfer(inAssignment, inJobStep)) {
			long transferTime = getInterchangeTimeConfirmAtOrigin(inAssignment);
			// Confirm collect steps carry the row-based time. A -1, returned when there is no last
			// work or no row index, falls back to 60.
			duration = transferTime == -1 ? DEFAULT_TRANSFER_DURATION : Math.max(transferTime, 0d);
		} else if (isAtDestToTransfer(inAssignment, inJobStep)) {
			long transferTime = getInterchangeTimeAtDestination(inAssignment);
			duration = transferTime == -1 ? DEFAULT_TRANSFER_DURATION : Math.max(transferTime, 0d);
		} else if (isConfirmAtDestToTransfer(inAssignment, inJobStep)) {
			long transferTime = getInterchangeTimeConfirmAtDestination(inAssignment);
			// Same fallback for the drop confirm: a destination row index of 3 at 2.5 m/s gives 10
			// + (long)(12/2.5) = 14 before deviation.
			duration = transferTime == -1 ? DEFAULT_TRANSFER_DURATION : Math.max(transferTime, 0d);
		} else {
			// Reached for any step id that none of the checks above recognises; it is logged at
			// debug level and costs no time.
			LOGGER.debug("Apparently wrong job step " + inJobStep.getStepId() + "; possibly attempt to add <CONFIRM AT TZ>");
			duration = 0; //shouldnt be here
		}
		// The same factor multiplies every step type: a deviation of 0.1 turns a base of 100 into
		// 110, and -0.2 turns it into 80.
		double deviation = RandomDeviationServiceAgent.getDeviation();
		LOGGER.debug("UtrJobStepServiceAgent.getJobStepDuration: Assignment[" + inAssignment + "] jobStep["
				+ inJobStep.getStepId() + "] duration=" + (long) duration + " deviation=" + deviation
				+ " duration*(1+x)=" + (long) (duration * (1 + deviation)));
		// The product is truncated toward zero, so 127.9 becomes 127.
		return (long) (duration * (1 + deviation));
	}

	/**
	 * The actual interchange at destination is timed on the confirm step,
	 * @see UtrJobStepServiceAgent#getInterchangeTimeConfirmAtDestination
	 */
	@Override
	public long getInterchangeTimeAtDestination(SimAssignment inAssignment) {

		LOGGER.debug("Interchange time at destination is DEFAULT_TIME. Actual interchange at TZ happens on Confirm At Destination job step.");

		return -1;
	}

	/**
	 * Row-based time for the drop confirm step, taken from the to-location of the assignment's
	 * last assigned work when that bin is a TZ or carmg bin. It is a fixed 10 plus the drive over
	 * 6 metres per row beyond the first, at the UTR's speed.
	 */
	public long getInterchangeTimeConfirmAtDestination(SimAssignment inAssignment) {

		// Get the last assigned work
		SimWork work = inAssignment.getLastAssignedWork();
		if (work != null) {
			SimBin destination = work.getToLocation();
			Integer theRow = null;

			// Bins that are neither TZ nor carmg leave theRow null and end in the error log and
			// -1, as does a TZ bin without locRowIndex.
			if (Boolean.TRUE.equals(destination.getAttribute("isTz")) || Boolean.TRUE.equals(destination.getAttribute("isCarmg"))) {
				theRow = (Integer) destination.getAttribute("locRowIndex");
			}

			if (theRow != null) {
				// Row 1 costs only the fixed 10; row 4 at the default 2.5 m/s gives 18 / 2.5 =
				// 7.2, truncated to 7, for 17 in total.
				double dist = 6 * (theRow - 1);
				long startTime = 10;
				return startTime + (long)(dist/getUtrSpeed(inAssignment.getChe()));
			} else LOGGER.error("'To' location does not have row index");
		}

		// -1 is the sentinel that getJobStepDuration replaces with DEFAULT_TRANSFER_DURATION.
		return -1;
	}

	/**
	 * The actual interchange at origin is timed on the confirm step,
	 * @see UtrJobStepServiceAgent#getInterchangeTimeConfirmAtOrigin
	 */

	@Override
	public long getInterchangeTimeAtOrigin(SimAssignment inAssignment) {

		LOGGER.debug("Interchange time at origin is DEFAULT_TIME. Actual interchange at TZ happens on Confirmed At Origin job step.");

		return -1;
	}


	/**
	 * Mirror of the destination variant that reads the from-location of the last assigned work
	 * instead; with row 2 and an agvSpeed of 3.0 it returns 10 + (long)(6/3.0) = 12.
	 */
	public long getInterchangeTimeConfirmAtOrigin(SimAssignment inAssignment) {

		// Get the last assigned work
		SimWork work = inAssignment.getLastAssignedWork();
		if (work != null) {
			SimBin origin = work.getFromLocation();
			Integer theRow = null;

			if (Boolean.TRUE.equals(origin.getAttribute("isTz")) || Boolean.TRUE.equals(origin.getAttribute("isCarmg"))) {
				theRow = (Integer) origin.getAttribute("locRowIndex");
			}

			if (theRow != null) {
				double dist = 6 * (theRow - 1);
				long startTime = 10;
				return startTime + (long)(dist/getUtrSpeed(inAssignment.getChe()));
			} else LOGGER.error("'From' location does not have row index");
		}

		return -1;
	}

	/**
	 * Reads the CHE's agvSpeed attribute and falls back to DEFAULT_UTR_SPEED when the CHE or the
	 * attribute is missing. The value is used as metres per second, matching the default's unit.
	 */
	private static double getUtrSpeed(SimChe inUtr) {

		double theSpeed = DEFAULT_UTR_SPEED;

		if (inUtr == null) {
			LOGGER.debug("UTR was null. Use default [" + DEFAULT_UTR_SPEED + " m/s]  instead");
			return theSpeed;
		}

		// The attribute must hold a Double; any other numeric type would fail this cast.
		Double value = (Double) inUtr.getAttribute("agvSpeed");
		if (value == null) {
			LOGGER.debug("UTR speed was not set for UTR[" + inUtr.getId() + "]. Use default [" + DEFAULT_UTR_SPEED + " m/s]  instead");
			return theSpeed;
		}

		return value;
	}


	/**
	 * Determine whether a job step is a collect step at the origin (at ship or at TZ row),
	 * where a container transfer takes place.
	 *
	 * @param inAssignment the assignment to be tested
	 * @param inJobStep    the job step to be tested
	 * @return true if the step is an at-origin collect step at ship or TZ
	 */
	private boolean isAtOriginToTransfer(SimAssignment inAssignment, SimJobStep inJobStep) {
		// Both inner checks test a subset of isAtOriginToCollect's ids, so in effect any at-ship
		// or at-row collect step qualifies.
		if (isAtOriginToCollect(inJobStep)) {
			if (isAtShipToCollect(inJobStep))
				return true;
			if (isAtTzToCollect(inJobStep))
				return true;
		}
		return false;
	}

	/**
	 * The assignment argument is not consulted; only the step id decides.
	 */
	private boolean isConfirmAtOriginToTransfer(SimAssignment inAssignment, SimJobStep inJobStep) {
		if (isConfirmAtTzToCollect(inJobStep))
			return true;
		return false;
	}

	/*
	 * same check at destination, for job step AT_DEST_TO_DROP_CNTR/AT_SHIP_TO_DROP_CNTR.
	 */
	private boolean isAtDestToTransfer(SimAssignment inAssignment, SimJobStep inJobStep) {
		if (isAtDestToDrop(inJobStep)) {
			if (isAtShipToDrop(inJobStep))
				return true;
			if (isAtTzToDrop(inJobStep))
				return true;
		}
		return false;
	}

	private boolean isConfirmAtDestToTransfer(SimAssignment inAssignment, SimJobStep inJobStep) {
		if (isConfirmAtTzToDrop(inJobStep))
			return true;
		return false;
	}

	/*
	 * infer the actual drop location from the destination of the assignment
	 */
	private static String getAtDestToDrop(SimAssignment inAssignment) {
		// A vessel destination wins over the TZ checks. A destination that is neither vessel,
		// carmg nor TZ yields BADJOBSTEP, which getJobSteps still adds as a step that
		// getJobStepDuration prices at 0.
		SimBin destinationLocation = inAssignment.getDestination();
		if (Boolean.TRUE.equals(destinationLocation.getAttribute("isVessel"))) {
			return CheJobStepStateEnum.ATSHIPTODROPCNTR.getKey();
		} else if (Boolean.TRUE.equals(destinationLocation.getAttribute("isCarmg")) ||
				destinationLocation.isTZ())
			return CheJobStepStateEnum.ATROWTODROPCNTR.getKey();
		else
			return CheJobStepStateEnum.BADJOBSTEP.getKey();
	}

	private static String getConfirmAtTzToDrop(SimAssignment inAssignment, SimJobStep inJobStep) {

		// Only a to-row or at-row drop step can lead to a confirm step; a vessel-bound step
		// returns BADJOBSTEP before the destination is examined.
		if (isToTzToDrop(inJobStep) || isAtTzToDrop(inJobStep)) {
			SimBin destinationLocation = inAssignment.getDestination();
			if (Boolean.TRUE.equals(destinationLocation.getAttribute("isCarmg")) ||
					destinationLocation.isTZ()) {
				// The confirm id is a plain string rather than a CheJobStepStateEnum key, and
				// isConfirmAtTzToDrop and getJobStepForSimStepId compare against the same literal.
				return "CONFIRM_AT_TZ_TO_DROP";
			}

		}
		return CheJobStepStateEnum.BADJOBSTEP.getKey();
	}

	/**
	 * Factory method
	 */
	public SimJobStep getConfirmAtTzToDropJobStep(SimAssignment inAssignment, SimJobStep inJobStep, long inRunningTime) {
		// Public counterpart of the confirm logic inside getJobSteps: it returns null where
		// getJobSteps would add nothing. Otherwise it returns a step starting at inRunningTime
		// with a freshly computed duration.
		long duration;

		String jsStr = getConfirmAtTzToDrop(inAssignment, inJobStep);

		SimJobStep nextJobStep;
		if (CheJobStepStateEnum.BADJOBSTEP.getKey().equals(jsStr)) {
			return null;
		} else {
			nextJobStep = new SimJobStep(inAssignment, jsStr);
			duration = getJobStepDuration(inAssignment, nextJobStep);
		}
		nextJobStep.setEstimatedStartTime(inRunningTime);
		nextJobStep.setEstimatedDuration(duration);
		return nextJobStep;
	}

	@Override
	public boolean isAtDestToDrop(SimJobStep inStep) {
		// True for both drop ids that getAtDestToDrop can produce; the drop confirm step is not
		// included.
		if (CheJobStepStateEnum.ATSHIPTODROPCNTR.getKey().equals(inStep.getStepId()))
			return true;
		return CheJobStepStateEnum.ATROWTODROPCNTR.getKey().equals(inStep.getStepId());
	}

	/**
	 * Being static lets the static getConfirmAtTzToDrop call it without an instance.
	 */
	public static boolean isAtTzToDrop(SimJobStep inStep) {
		return CheJobStepStateEnum.ATROWTODROPCNTR.getKey().equals(inStep.getStepId());
	}

	public boolean isAtShipToDrop(SimJobStep inStep) {
		return CheJobStepStateEnum.ATSHIPTODROPCNTR.getKey().equals(inStep.getStepId());
	}


	/*
	 * destination is determined by the assignment.
	 */

	private static String getToDestToDrop(SimAssignment inAssignment) {
		// Uses the same vessel, carmg and isTZ() tests on the same destination as getAtDestToDrop,
		// so the drive and drop steps always name the same kind of place.
		SimBin destinationLocation = inAssignment.getDestination();
		if (Boolean.TRUE.equals(destinationLocation.getAttribute("isVessel"))) {
			return CheJobStepStateEnum.TOSHIPTODROPCNTR.getKey();
		} else if (Boolean.TRUE.equals(destinationLocation.getAttribute("isCarmg")) ||
				destinationLocation.isTZ())
			return CheJobStepStateEnum.TOROWTODROPCNTR.getKey();
		else
			return CheJobStepStateEnum.BADJOBSTEP.getKey();
	}

	/**
	 * Covers exactly the two non-BADJOBSTEP ids that getToDestToDrop can return, which is how
	 * getJobStepDuration recognises the laden drive.
	 */
	public boolean isToDestToDrop(SimJobStep inStep) {
		if (CheJobStepStateEnum.TOSHIPTODROPCNTR.getKey().equals(inStep.getStepId()))
			return true;
		return CheJobStepStateEnum.TOROWTODROPCNTR.getKey().equals(inStep.getStepId());
	}

	public static boolean isToTzToDrop(SimJobStep inStep) {
		return CheJobStepStateEnum.TOROWTODROPCNTR.getKey().equals(inStep.getStepId());
	}

	public boolean isToShipToDrop(SimJobStep inStep) {
		return CheJobStepStateEnum.TOSHIPTODROPCNTR.getKey().equals(inStep.getStepId());
	}


	/*
	 * Origin is determined by the assignment.
	 */
	private static String getAtOriginToCollect(SimAssignment inAssignment) {
		// Classifies the origin the way getAtDestToDrop classifies the destination; BADJOBSTEP
		// here yields a collect step priced at 0.
		SimBin originLocation = inAssignment.getOrigin();
		if (Boolean.TRUE.equals(originLocation.getAttribute("isVessel"))) {
			return CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.getKey();
		} else if (Boolean.TRUE.equals(originLocation.getAttribute("isCarmg")) ||
				originLocation.isTZ())
			return CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getKey();
		else
			return CheJobStepStateEnum.BADJOBSTEP.getKey();
	}

	private static String getConfirmAtTzToCollect(SimAssignment inAssignment, SimJobStep inJobStep) {

		// The to-origin step passed in by getJobSteps satisfies this only when
		// getToOriginToCollect chose the row id, which requires the isTz or isCarmg attribute. The
		// inner test then uses isCarmg or isTZ().
		if (isToTzToCollect(inJobStep) || isAtTzToCollect(inJobStep))
			{
			SimBin originLocation = inAssignment.getOrigin();
			if (Boolean.TRUE.equals(originLocation.getAttribute("isCarmg")) ||
					originLocation.isTZ())
				return "CONFIRM_AT_TZ_TO_COLLECT";
			}
		return CheJobStepStateEnum.BADJOBSTEP.getKey();
	}

	/**
	 * Factory method
	 */
	public SimJobStep getConfirmAtTzToCollectJobStep(SimAssignment inAssignment, SimJobStep inJobStep, long inRunningTime) {
		// Returns null when no collect confirm applies. Otherwise the step starts at
		// inRunningTime, and its duration comes from getInterchangeTimeConfirmAtOrigin through
		// getJobStepDuration.
		long duration;

		String jsStr = getConfirmAtTzToCollect(inAssignment, inJobStep);

		SimJobStep nextJobStep;
		if (CheJobStepStateEnum.BADJOBSTEP.getKey().equals(jsStr)) {
			return null;
		} else {
			nextJobStep = new SimJobStep(inAssignment, jsStr);
			duration = getJobStepDuration(inAssignment, nextJobStep);
		}
		nextJobStep.setEstimatedStartTime(inRunningTime);
		nextJobStep.setEstimatedDuration(duration);
		return nextJobStep;
	}


	@Override
	public boolean isAtOriginToCollect(SimJobStep inStep) {
		// Matches both at-origin collect ids; getJobStepDuration routes these to the default
		// transfer time.
		if (CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.getKey().equals(inStep.getStepId()))
			return true;
		return CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getKey().equals(inStep.getStepId());
	}

	public static boolean isAtTzToCollect(SimJobStep inStep) {
		return CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getKey().equals(inStep.getStepId());
	}

	/**
	 * Compares against the literal that getConfirmAtTzToCollect creates, not an enum key.
	 */
	public boolean isConfirmAtTzToCollect(SimJobStep inStep) {
		return "CONFIRM_AT_TZ_TO_COLLECT".equals(inStep.getStepId());
	}

	public boolean isConfirmAtTzToDrop(SimJobStep inStep) {
		return "CONFIRM_AT_TZ_TO_DROP".equals(inStep.getStepId());
	}

	/*
	 * Origin is determined by the assignment.
	 */
	private static String getToOriginToCollect(SimAssignment inAssignment) {
		// This classifier tests the isTz attribute where the others call isTZ(), and a vessel
		// origin takes precedence.
		SimBin originLocation = inAssignment.getOrigin();
		if (Boolean.TRUE.equals(originLocation.getAttribute("isVessel")))
			return CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR.getKey();
		else if (Boolean.TRUE.equals(originLocation.getAttribute("isTz")) ||
				Boolean.TRUE.equals(originLocation.getAttribute("isCarmg")))
			return CheJobStepStateEnum.TOROWTOCOLLECTCNTR.getKey();
		else
			return CheJobStepStateEnum.BADJOBSTEP.getKey();
	}

	/**
	 * Maps a simulation phase id to the first matching job step. Ids without a case, such as
	 * EMPTY_AT_ORIGIN_WAIT, LADEN_AT_DEST_WAIT and REPOSITIONING, give null, as does a phase whose
	 * steps are absent.
	 */
	@Nullable
	@Override
	public SimJobStep getJobStepForSimStepId(String inSimStepId, SimAssignment inAssignment) {
		// Projected steps are placed ahead of completed ones, so when both lists hold a step of
		// the same kind, the projected one is returned.
		List<SimJobStep> steps = new ArrayList<>(inAssignment.getProjectedSteps());
		steps.addAll(inAssignment.getCompletedSteps());


		// A null inSimStepId throws NullPointerException from this switch. The rail ids are
		// accepted alongside the ship and row ids, although the classifiers in this class produce
		// only ship, row or BADJOBSTEP ids.
		switch (inSimStepId) {

			case EMPTY_TO_ORIGIN:
				for (SimJobStep step : steps) {
					if ((CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR.getKey().equals(step.getStepId()) ||
							CheJobStepStateEnum.TOROWTOCOLLECTCNTR.getKey().equals(step.getStepId()) ||
							CheJobStepStateEnum.TORAILTOCOLLECTCNTR.getKey().equals(step.getStepId()))) return step;
				}
				break;

			case EMPTY_AT_ORIGIN:
				for (SimJobStep step : steps) {
					if ((CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.getKey().equals(step.getStepId()) ||
							CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getKey().equals(step.getStepId()) ||
							CheJobStepStateEnum.ATRAILTOCOLLECTCNTR.getKey().equals(step.getStepId()))) return step;
				}
				break;

			case LADEN_TO_DEST:
				for (SimJobStep step : steps) {
					if ((CheJobStepStateEnum.TOSHIPTODROPCNTR.getKey().equals(step.getStepId()) ||
							CheJobStepStateEnum.TOROWTODROPCNTR.getKey().equals(step.getStepId()) ||
							CheJobStepStateEnum.TORAILTODROPCNTR.getKey().equals(step.getStepId()) ))
						return step;
				}
				break;

			case LADEN_AT_DEST:
				for (SimJobStep step : steps) {
					if (( CheJobStepStateEnum.ATSHIPTODROPCNTR.getKey().equals(step.getStepId()) ||
							CheJobStepStateEnum.ATROWTODROPCNTR.getKey().equals(step.getStepId()) ||
							CheJobStepStateEnum.ATRAILTODROPCNTR.getKey().equals(step.getStepId())))
						return step;
				}

				break;

			case CONFIRM_AT_TZ_TO_COLLECT:
				for (SimJobStep step : steps) {
					if (("CONFIRM_AT_TZ_TO_COLLECT".equals(step.getStepId()))) return step;
				}
				break;
			case CONFIRM_AT_TZ_TO_DROP:
				for (SimJobStep step : steps) {
					if (("CONFIRM_AT_TZ_TO_DROP".equals(step.getStepId()))) return step;
				}
				break;
			default:
				break;
		}


		return null;
	}

	/**
	 * Returns false for a null step; getJobStepDuration checks this type before any other, so it
	 * decides the empty-drive branch.
	 */
	public boolean isToOriginToCollect(SimJobStep inStep) {
		if (inStep == null) return false;
		if (CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR.getKey().equals(inStep.getStepId()))
			return true;
		return CheJobStepStateEnum.TOROWTOCOLLECTCNTR.getKey().equals(inStep.getStepId());
	}

	public static boolean isToTzToCollect(SimJobStep inStep) {
		if (inStep == null) return false;
		return CheJobStepStateEnum.TOROWTOCOLLECTCNTR.getKey().equals(inStep.getStepId());
	}

	public boolean isToShipToCollect(SimJobStep inStep) {
		if (inStep == null) return false;
		return CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR.getKey().equals(inStep.getStepId());
	}

	public boolean isAtShipToCollect(SimJobStep inStep) {
		if (inStep == null) return false;
		return CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.getKey().equals(inStep.getStepId());
	}




	/**
	 * Re-times the projected steps in list order from inEventTime and recomputes each duration
	 * through getJobStepDuration, including its deviation factor; completed steps are left
	 * untouched. Example: an event at 500 with durations 40 and 60 gives starts 500 and 540.
	 */
	@Override
	public void reviseJobSteps(final SimAssignment inAssignment, final long inEventTime) {

		long runningTime = inEventTime;

		for (SimJobStep step : inAssignment.getProjectedSteps()) {
			step.setEstimatedStartTime(runningTime);
			long updatedDuration = getJobStepDuration(inAssignment, step);
			step.setEstimatedDuration(updatedDuration);
			runningTime += updatedDuration;
		}
	}

	/**
	 * Drive time in seconds between two bins. Each end is first mapped to a routing anchor: vessel
	 * bins to their bay bollard, isPb bins kept as they are, and all others to their block. The
	 * path between the two anchors is then looked up in the world model by id.
	 */
	public Double getDriveTimeFromSimBins(SimBin inFromBin, SimBin inToBin, Double inUtrSpeed) {

		SimBin fromBlock = inFromBin;
		if (fromBlock.isVessel()) {
			fromBlock = fromBlock.getVesselBayBollard();
		} else if (!Boolean.TRUE.equals(fromBlock.getAttribute("isPb"))) {
			fromBlock = inFromBin.getBlock();
		}
		SimBin toBlock = inToBin;
		if (toBlock.isVessel()) {
			toBlock = toBlock.getVesselBayBollard();
		} else if (!Boolean.TRUE.equals(toBlock.getAttribute("isPb"))) {
			toBlock = inToBin.getBlock();
		}

		AutomationWorldModel model = (AutomationWorldModel) getController().getWorldModel();
		SimPath origToDestPath = model.getPath(SimPath.buildPathId(fromBlock, toBlock));

		// A missing path or a zero speed yields 0 instead of dividing by zero.
		if (origToDestPath == null || inUtrSpeed == 0) {
			return 0d;
		}

		long d1 = 0;
		long d3 = 0;

		// column-side TZ: add the drive along the rows from the last bay to the bin's row
		if (Boolean.TRUE.equals(fromBlock.getAttribute("isColumnsideTz"))) {
			// A column-side TZ block adds the distance from the bin's row to the block's last bay
			// at 6 metres per row; with locBlockLastBay 10 and locRowIndex 7 that is 18.
			Integer lastRow = (Integer) fromBlock.getAttribute("locBlockLastBay");
			Integer currentRow = (Integer) inFromBin.getAttribute("locRowIndex");
			d1 = 6 * (lastRow - currentRow);
		}
		// The same extra leg at the destination end, measured from the destination bin's row.
		if (Boolean.TRUE.equals(toBlock.getAttribute("isColumnsideTz"))) {
			Integer lastRow = (Integer) toBlock.getAttribute("locBlockLastBay");
			Integer currentRow = (Integer) inToBin.getAttribute("locRowIndex");
			d3 = 6 * (lastRow - currentRow);
		}

		// Example: d1 of 18, a path of 300 and d3 of 0 give 318, which at 2.5 m/s is 127.2
		// seconds; getJobStepDuration later truncates that figure.
		long distance = d1 + origToDestPath.getDistance() + d3;

		// The speed is a Double, so the division is done in floating point and keeps the fraction.
		return distance / inUtrSpeed;
	}

	/**
	 * Builds a single REPOSITIONING step whose duration is taken as given, without the path lookup
	 * or the deviation factor used for the other steps.
	 */
	public List<SimJobStep> getParkingJobSteps(SimAssignment inAssignment, long inAssignmentStartTime, long inDuration) {


		List<SimJobStep> jobSteps = new ArrayList<SimJobStep>();
		SimJobStep nextStep = new SimJobStep(inAssignment, PARKING);
		nextStep.setEstimatedDuration(inDuration);
		nextStep.setEstimatedStartTime(inAssignmentStartTime);
		jobSteps.add(nextStep);
		return jobSteps;

	}

	/**
	 * Name passed to the superclass constructor to identify this agent.
	 */
	public static final String SERVICE_NAME = "UTR_JOB_STEP_SERVICE";

	private static final Logger LOGGER = Logger.getLogger(UtrJobStepServiceAgent.class);
	private static final double DEFAULT_UTR_SPEED = 2.5; // meters per second.
	private static final double DEFAULT_TRANSFER_DURATION = 60; // one minute.

	/**
	 * Simulation phase ids matched by getJobStepForSimStepId; the two _WAIT ids have no case there
	 * and resolve to null.
	 */
	public static final String EMPTY_TO_ORIGIN = "EMPTY_TO_ORIGIN";
	public static final String EMPTY_AT_ORIGIN = "EMPTY_AT_ORIGIN";
	public static final String EMPTY_AT_ORIGIN_WAIT = "EMPTY_AT_ORIGIN_WAIT";
	public static final String LADEN_TO_DEST = "LADEN_TO_DEST";
	public static final String LADEN_AT_DEST = "LADEN_AT_DEST";
	public static final String LADEN_AT_DEST_WAIT = "LADEN_AT_DEST_WAIT";
	/**
	 * Step id given to the single step from getParkingJobSteps; no classifier recognises it, so
	 * getJobStepDuration would price it at 0.
	 */
	public static final String PARKING = "REPOSITIONING";

	/**
	 * Both confirm phase ids equal the step id literals built in this class, so a confirm step's
	 * phase id and step id coincide.
	 */
	public static final String CONFIRM_AT_TZ_TO_COLLECT = "CONFIRM_AT_TZ_TO_COLLECT";
	public static final String CONFIRM_AT_TZ_TO_DROP = "CONFIRM_AT_TZ_TO_DROP";



}
