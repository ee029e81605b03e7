/*
 * Gives RGC solve status handlers shared steps for acting on a scheduler solution. It reaches the
 * solve context and data provider through the problem solver and dumps the results model to the
 * debug log. It clears estimated move time and nominated CHE on work instructions, tells whether a
 * work instruction is ongoing or complete, estimates laden drive time and shifts a move's
 * estimated time. It also acknowledges CHE schedule error events for the solution's work
 * instructions and records rebalance events against each train visit. Spring-style beans are
 * looked up through Roastery, and entities are loaded through HibernateApi.
 */
package com.talbero.control.business.rgc;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.portal.optimization.rgc.IRgcSchedulerSolution;
import com.talbero.control.portal.optimization.rgc.RgcSchedulerSolveContext;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcTrain;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.control.portal.optimization.rgc.util.RgcModelPrintStreamWriter;
import com.talbero.control.portal.optimization.rgc.util.RgcSchedulerCalculatorUtils;
import com.talbero.external.optimization.AbstractSolveStatusHandler;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.ilog.LoggerOutputStream;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.rail.business.util.RgcRebalanceStatusCache;
import com.talbero.services.business.IServicesFinder;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.services.business.rules.EventTypeResolver;
import com.talbero.yard.business.model.TrackPlan;
import com.vividsolutions.jts.geom.LineString;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractRgcSolveStatusHandler
		extends AbstractSolveStatusHandler {

	protected RgcSchedulerSolveContext getContext() {
		return (RgcSchedulerSolveContext)getProblemSolver().getSolveContext();
	}

	protected AbstractRgcDataProvider getDataProvider() {
		return (AbstractRgcDataProvider)getProblemSolver().getDataProvider();
	}

	protected void printSolutionToLog(IRgcSchedulerSolution inSolution) {
		if (LOGGER.isDebugEnabled()) {
			LoggerOutputStream loggerOutputStream = new LoggerOutputStream(LOGGER);
			// try-with-resources closes the stream, and any failure while writing is logged as a
			// warning instead of being thrown.
			try (PrintStream printStream = new PrintStream(loggerOutputStream)) {
				new RgcModelPrintStreamWriter(inSolution.getResultsModel()).writeTo(printStream);
			} catch (Exception e) {
				LOGGER.warn("while printing solution to logs", e);
			}
		}
	}

	// the EMT counts as past if it falls within the fudge factor of the current time
	protected boolean isEmtInRelativePast(Date inEmt) {
		// With now = 10000 ms, an EMT of 11500 gives 11500 - 12000 = -500, which counts as past.
		// An EMT of 12500 does not.
		return inEmt.getTime() - ( ArgoUtils.timeNow().getTime() + _fudgeFactor ) < 0;
	}

	protected void clearWorkInstruction(final @NotNull IRgcMove inRgcMove) throws BizViolation {

		// A move already in progress leaves its work instruction untouched.
		if (inRgcMove.isMoveInProgress()) {
			return;
		}
		final Long wiGkey = inRgcMove.getWiGkey();
		if (wiGkey == null) {
			LOGGER.warn("WorkInstruction gkey is null for RgcMove:[" + inRgcMove.toString() + "].");
			return;
		}
		WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
		if (wi == null) {
			LOGGER.warn("Could not find WorkInstruction for gkey :[" + wiGkey + "].");
			return;
		}
		// For an included move whose held load, or held discharge with chassis, is already in the
		// transfer zone and while WI sequencing is enabled, only the EMT is cleared and the
		// nominated CHE is kept. Every other case clears both. Changes go onto the loaded entity,
		// and no save call is made here.
		if (inRgcMove.isIncluded() && getDataProvider().getConfigProvder().isWiSequencingEnabled() && (inRgcMove.isHeldLoadAlreadyInTz() || inRgcMove.isHeldDischargeAndChassisInTz())) {
			// clear the emt on the wi and keep the wi nominated che
			LOGGER.debug("Clearing Estimated Move Time for RgcMove:"+ inRgcMove+ " which has a hold and in the TZ.");
			wi.setEstimatedMoveTime(null);
		} else {
			LOGGER.info("Clearing Estimated Move Time and Nominated CHE for unassigned RgcMove:[" + inRgcMove.toString() + "]");
			// clear the emt on the wi and clear the wi nominated che
			wi.setEstimatedMoveTime(null);
			wi.setFieldValue(MovesField.WI_NOMINATED_CHE, null);
		}
	}

	/**
	 * The ongoing check runs only when a work assignment is given: the work instruction counts as
	 * ongoing when it is the assignment's active one. Completion is checked either way.
	 */
	protected boolean isWiOngoingOrCompleted(final @NotNull Che inRgc,  final @NotNull WorkInstruction inWorkInstruction, final WorkAssignment inRgcWa) {

		// Check if current RGC has WorkAssignment
		if (inRgcWa != null) {
			LOGGER.debug("located current work assignment for che: " + inRgc + ", " + inRgcWa);
			//Check if wi is ongoing
			final IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
			final WorkInstruction workInstruction = controlManager.findActiveWorkInstructionForWorkAssignment(inRgcWa);
			if (workInstruction != null && workInstruction.equals(inWorkInstruction)) {
				LOGGER.debug("WorkInstruction:["+inWorkInstruction.toString()+ "] is ongoing now... will skip che assignment.");
				return true;
			}
		}
		if (inWorkInstruction.isWiMoveComplete()) {
			LOGGER.debug("WorkInstruction:["+inWorkInstruction.toString()+"] is completed now... will skip che assignment.");
			return true;
		}
		return false;
	}

	/**
	 * The result is the larger of in-track time at laden gantry velocity and cross-track time at
	 * laden trolley velocity. For example, 30 m at 1.5 and 6 m at 0.5 give 20 and 12, so 20.
	 */
	protected double calculateDriveTime(final @NotNull IRgcWorker inRgcWorker, final @NotNull IRgcMove inOngoingMove) {

		double ladenGantryVelocity = inRgcWorker.getKinematicConstants().getAverageLadenGantryVelocity();
		double ladenTrolleyVelocity = inRgcWorker.getKinematicConstants().getAverageLadenTrolleyVelocity();

		IRgcWaypoint startWaypoint = inOngoingMove.getStartWaypoint();
		IRgcWaypoint endWaypoint = inOngoingMove.getEndWaypoint();
		if(startWaypoint == null || endWaypoint == null) {
			// can't calculate the drive time
			return 0.0;
		}
		// The start waypoint's line string is preferred and the end's is the fallback. When
		// neither has one, the result is 0.0.
		LineString anchorLineString = (startWaypoint.getLineString() != null) ? startWaypoint.getLineString() : endWaypoint.getLineString();
		if(anchorLineString == null) {
			// can't calculate the drive time
			return 0.0;
		}
		double metersInTrack = RgcSchedulerCalculatorUtils.computeInTrackDistanceInMeters(anchorLineString, startWaypoint, endWaypoint);
		double metersCrossTrack = RgcSchedulerCalculatorUtils.computeCrossTrackDistanceInMeters(anchorLineString, startWaypoint, endWaypoint);

		double timeInTrack = calculateTime(metersInTrack, ladenGantryVelocity);
		double timeCrossTrack = calculateTime(metersCrossTrack, ladenTrolleyVelocity);

		return Math.max(timeInTrack, timeCrossTrack);
	}

	protected double calculateTime( double inDistance, double inVelocity) {
		return inDistance / inVelocity;
	}

	protected void adjustTimeShift(IRgcMove inMove, long inMilliseconds) {
		final Date moveEmt = inMove.getEstimatedMoveTime();
		// Conversion truncates toward zero to whole seconds, so 2500 ms becomes 2 s and -1500 ms
		// becomes -1 s, moving the EMT earlier.
		Long timeShiftInSeconds = TimeUnit.SECONDS.convert(inMilliseconds, TimeUnit.MILLISECONDS);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(moveEmt);
		calendar.add(Calendar.SECOND, timeShiftInSeconds.intValue());
		inMove.getMutator().setEstimatedMoveTime(calendar.getTime());
	}

	protected void acknowledgeServiceEvents(IRgcSchedulerSolution inSolution) {
		// Defaults to CHE schedule error events.
		acknowledgeServiceEvents(inSolution, new EventTypeResolver(EventEnum.CHE_SCHEDULE_ERROR));
	}

	protected void acknowledgeServiceEvents(IRgcSchedulerSolution inSolution, @NotNull EventTypeResolver inEventTypeResolver) {
		IRgcModel resultsModel = inSolution.getResultsModel();
		// Every move in the results model is visited, not just included ones. Moves without a work
		// instruction gkey are skipped, and the resolver is queried again for each move.
		for(IRgcMove rgcMove : resultsModel.getRgcMoves()) {
			Long wiGkey = rgcMove.getWiGkey();
			if(wiGkey == null) {
				continue;
			}
			acknowledgeServiceEvents( "WorkInstruction", wiGkey, inEventTypeResolver.get());
		}
	}

	/**
	 * A null gkey does nothing. Each unacknowledged event of the given type for that entity is
	 * acknowledged, and the info line is logged only when at least one was found.
	 */
	protected void acknowledgeServiceEvents(@NotNull String inRelatedEntityCls, @Nullable Serializable inRelatedEntityGkey, @NotNull EventType inEventType) {
		if (inRelatedEntityGkey == null) {
			return;
		}
		List<Event> events = getServicesFinder().findUnacknowledgedEventByRelatedEntity(inRelatedEntityCls, inRelatedEntityGkey, inEventType);
		if (!events.isEmpty()) {
			for (Event event : events) {
				acknowledgeServiceEvent(event);
			}

			LOGGER.info("All service events related to [" + inRelatedEntityCls + ":" + inRelatedEntityGkey + "] have been acknowledged");
		}
	}

	protected void acknowledgeServiceEvent(@NotNull Event inServiceEvent) {
		inServiceEvent.updateEventAcknowledged("Via RGC Scheduler");
	}

	protected void recordServiceEvents(IRgcSchedulerSolution inSolution) {
		// Recording goes through the original model's collector, not the results model.
		inSolution.getOriginalModel().getMonitoringEventCollector().recordAllEvents();
	}

	protected void recordRgcRebalanceServiceEvents(@NotNull IRgcModel inRgcModel) {

		// Any exception while building or recording is logged and swallowed, so one failure stops
		// the remaining trains but never reaches the caller.
		try {
			final List<Tuple<String, String>> fields = createRebalanceEventFields(inRgcModel);
			final String notesString  = buildRebalanceEventString(fields);

			final EventType eventType = new EventTypeResolver(EventEnum.RGC_SCHEDULER_REBALANCE).get();
			// The same empty field map is passed with every event.
			final Map<MetafieldId, Serializable> eventFieldMap = new HashMap<MetafieldId, Serializable>();

			// Each train in the model gets one event, and all of them carry the same notes text.
			for(IRgcTrain train : inRgcModel.getTrains()) {
				TrainVisitDetails tvd = (TrainVisitDetails) HibernateApi.getInstance().get(TrainVisitDetails.class, train.getTrainVisitGkey());
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Recording " + eventType.getId() + " for Train Visit: "
							+ tvd.toString() + "  Notes Field: \n" +  notesString);
				}
				getServicesManager().recordEvent( eventType, notesString, null, null, tvd, eventFieldMap);
			}

		} catch ( Exception e) {
			LOGGER.error("Caught exception in recordRgcRebalanceServiceEvents()", e);
		}
	}

	/**
	 * Rows run as track plan, type, then either the user (manual) or an unbalanced section with
	 * each worker's move count before rebalance (automatic). A balanced section with each worker's
	 * assigned move count follows, then the thread name.
	 */
	@NotNull
	private static List<Tuple<String, String>> createRebalanceEventFields(@NotNull final IRgcModel inRgcModel) {

		List<Tuple<String, String>> fields = new ArrayList<Tuple<String, String>>();

		String threadName = Thread.currentThread().getName();
		// An enabled rebalance flag is reported as a manual rebalance, and the user name is read
		// from the rebalance status cache by track plan gkey.
		boolean isManualRebalace = inRgcModel.isRebalanceEnabled();
		String rebalanceType = isManualRebalace ? "Manual Rebalance" : "Automatic Rebalance";

		TrackPlan trackPlan = (TrackPlan) HibernateApi.getInstance()
				.get(TrackPlan.class, inRgcModel.getTrackPlanGkey());
		fields.add(Tuple.create("Track Plan", trackPlan.getAbnName()));
		fields.add(Tuple.create("Type", rebalanceType));
		if(isManualRebalace) {
			fields.add(Tuple.create("User", RgcRebalanceStatusCache.getRgcManualRebalanceUserName( inRgcModel.getTrackPlanGkey())));
		} else {
			// Section headers have an empty value, and worker rows are indented by four spaces.
			fields.add(Tuple.create("Unbalanced Status",""));
			for (IRgcWorker rgcWorker : inRgcModel.getWorkers()) {
				fields.add(Tuple.create("    " + rgcWorker.getNameKey(), Long.toString(rgcWorker.getMoveCountBeforeRebalance())));
			}
		}
		fields.add(Tuple.create("Balanced Status",""));
		for(IRgcWorker rgcWorker : inRgcModel.getWorkers()) {
			fields.add(Tuple.create("    " + rgcWorker.getNameKey(), Long.toString(rgcWorker.getAssignedMoves().size())));
		}
		fields.add(Tuple.create("Thread ID", threadName));

		return fields;
	}

	/**
	 * Writes one "key : value" line per tuple, ended by the platform line separator, for example
	 * "Type : Manual Rebalance".
	 */
	private static  String buildRebalanceEventString(@NotNull final List<Tuple<String, String>> inFields ) {
		final StringBuilder stringBuilder = new StringBuilder();
		for(Tuple<String, String> field : inFields) {
			stringBuilder.append(String.format("%s : %s%n", field.getFirst(), field.getSecond()));
		}
		return stringBuilder.toString();
	}
	private static ServicesManager getServicesManager() {
		return (ServicesManager) Roastery.getBean("servicesManager");
	}

	@NotNull
	protected IServicesFinder getServicesFinder() {
		return (IServicesFinder) Roastery.getBean("servicesFinder");
	}

	/**
	 * A 2000 ms window added to the current time when judging whether an EMT is already past.
	 */
	protected final long _fudgeFactor = 2000L;
	private static final double CONVERSION_FACTOR_CM_TO_M = 0.01;

	protected static final Logger LOGGER = Logger.getLogger(AbstractRgcSolveStatusHandler.class);


}
