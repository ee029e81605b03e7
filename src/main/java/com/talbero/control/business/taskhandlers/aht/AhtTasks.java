/*
 * Reacts to progress reports for a vehicle's work assignment (WA) by updating the WA status, the
 * CHE's job step state, its last position and time, the job step projection, the recorded EC
 * events, transfer-point occupancy and move-history timestamps. Each public process method is one
 * report type and calls the control, job step, dispatcher and unit services in a fixed order.
 * Travel methods move the WA from SENT to ACCEPTED and end occupancy, arrival methods cap the
 * status and begin occupancy, and loaded, unloaded and complete methods close the step. Subclasses
 * supply the last-position update, pre-dispatch repositioning and expected WA status hooks, and
 * services are looked up by bean name on each call, so the class keeps no per-call state.
 */
package com.talbero.control.business.taskhandlers.aht;

import com.talbero.argo.ArgoBizMetafield;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.services.business.event.Event;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract base: a subclass must implement updateAhtLastPosition,
 * preDispatchAhtRepositionAsNecessary and getExpectedWaStatus. The only field is the static
 * logger, so every method works only on the passed WorkAssignment and the CHE it references.
 */
public abstract class AhtTasks implements IAhtTaskDelegate {

	/**
	 * Dispatch to collect at the ASC. The projection is refreshed first with reason WA_DISPATCH at
	 * the current time, not the source time. The status then moves from SENT to ACCEPTED, and the
	 * job step moves to TOROWTOCOLLECTCNTR from any state in getAllowedJbssBeforeRowCollect (IDLE
	 * or ATROWTOCOLLECTCNTR).
	 */
	@Override
	public void processAhtTravelToAscToLoad(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation {
		Che che = inWorkAssignment.getWorkassignmentChe();
		// Captured before advanceCheJobStepState overwrites it, because the occupancy check below
		// needs the state the CHE had before this event.
		CheJobStepStateEnum prevJSS = che.getCheJobStepStateEnum();
		che.setCheLastTime(ArgoUtils.timeNow());

		getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, ArgoUtils.timeNow(), JobStepRevisionReasonEnum.WA_DISPATCH);

		getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.SENT, WaStatusEnum.ACCEPTED);

		getControlManager().advanceCheJobStepState(che, getAllowedJbssBeforeRowCollect(), CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

		// The same event name is passed to the occupancy call below, so both records carry one
		// tag.
		final String ecEventName = "TYCO";
		final LocPosition locPos = che.getCheLastKnownLocPos();
		getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment, locPos);

		// Occupancy ends only if a last position is known and the CHE was not IDLE before this
		// event. For example, a CHE that was ATROWTOCOLLECTCNTR ends its occupancy, but one that
		// was IDLE does not.
		if (locPos != null && !CheJobStepStateEnum.IDLE.equals(prevJSS)) {
			getControlManager().registerTpOccupancyEnd(locPos, che, ecEventName);
		}
	}

	/**
	 * Travel to the ASC to drop. Unlike the load variant, no projection is refreshed here. The job
	 * step must be one of four AT... states to become TOROWTODROPCNTR, and occupancy ends whenever
	 * a last position exists.
	 */
	@Override
	public void processAhtTravelToAscToUnload(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation {
		Che che = inWorkAssignment.getWorkassignmentChe();

		getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.SENT, WaStatusEnum.ACCEPTED);

		che.setCheLastTime(ArgoUtils.timeNow());
		// The allowed prior states cover a CHE leaving a row, ship or rail collect point, or
		// re-driving from a row drop point.
		getControlManager().advanceCheJobStepState(che, Arrays.asList(CheJobStepStateEnum.ATROWTOCOLLECTCNTR, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR, CheJobStepStateEnum.ATRAILTOCOLLECTCNTR, CheJobStepStateEnum.ATROWTODROPCNTR), CheJobStepStateEnum.TOROWTODROPCNTR);

		final String ecEventName = "TYDR";
		final LocPosition locPos = che.getCheLastKnownLocPos();
		getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment, locPos);

		if (locPos != null) {
			getControlManager().registerTpOccupancyEnd(locPos, che, ecEventName);
		}
	}

	/**
	 * Travel to the QC to collect. This is accepted only from IDLE. It also moves the WA's drive
	 * instructions from PLANNED to UNDERWAY and ends no occupancy, because the CHE starts this
	 * trip idle.
	 */
	@Override
	public void processAhtTravelToQcToLoad(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation {
		Che che = inWorkAssignment.getWorkassignmentChe();

		getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, ArgoUtils.timeNow(), JobStepRevisionReasonEnum.WA_DISPATCH);

		getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.SENT, WaStatusEnum.ACCEPTED);

		che.setCheLastTime(ArgoUtils.timeNow());
		getControlManager().advanceCheJobStepState(che, CheJobStepStateEnum.IDLE, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);

		getControlManager().advanceDiStatusForWa(inWorkAssignment, DriveInstructionStatusEnum.PLANNED, DriveInstructionStatusEnum.UNDERWAY);
		getControlManager().registerEcEvent("TVCO", inSourceTime, inWorkAssignment, che.getCheLastKnownLocPos());
	}

	/**
	 * Travel to the QC to drop. The allowed prior states are the row collect, ship collect and row
	 * drop points. Occupancy at the last known position ends when one is present.
	 */
	@Override
	public void processAhtTravelToQcToUnload(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation {
		Che che = inWorkAssignment.getWorkassignmentChe();

		getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.SENT, WaStatusEnum.ACCEPTED);

		che.setCheLastTime(ArgoUtils.timeNow());
		// ATRAILTOCOLLECTCNTR is not in this list, although it is accepted when travelling to the
		// ASC to drop.
		getControlManager().advanceCheJobStepState(che, Arrays.asList(CheJobStepStateEnum.ATROWTOCOLLECTCNTR, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR, CheJobStepStateEnum.ATROWTODROPCNTR),
												   CheJobStepStateEnum.TOSHIPTODROPCNTR);
		final String ecEventName = "TVDR";
		final LocPosition locPos = che.getCheLastKnownLocPos();
		getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment, locPos);

		if (locPos != null) {
			getControlManager().registerTpOccupancyEnd(locPos, che, ecEventName);
		}
	}

	/**
	 * Arrival at the ASC to collect. The status ceiling comes from the subclass hook for
	 * AtAscToLoad. A missing source time falls back to now, and that single value stamps the
	 * position, projection, event and history fields so they agree.
	 */
	@Override
	public void processAhtAtAscToLoad(@NotNull WorkAssignment inWorkAssignment, @Nullable EciPosition inActualEciPos, @Nullable Date inSourceTime) throws BizViolation {
		Che che = inWorkAssignment.getWorkassignmentChe();
		getControlManager().ensureWorkAssignmentStatusAtMost(inWorkAssignment, getExpectedWaStatus(ProcessActionEnum.AtAscToLoad));

		final Date eventTime = inSourceTime != null ? inSourceTime : ArgoUtils.timeNow();

		// The position and last time change only when an ECI position is reported. Without one the
		// stored position is kept, the event is registered without a position and no occupancy
		// begins.
		final LocPosition actualLocPos;
		if (inActualEciPos != null) {
			actualLocPos = inActualEciPos.getLocPosition();
			updateCheLastPositions(che, actualLocPos);
			che.setCheLastTime(eventTime);
		} else {
			actualLocPos = null;
		}

		getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, eventTime, JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);

		// ATPARALLELBUFFER is accepted as a prior state besides TOROWTOCOLLECTCNTR, so a CHE held
		// in the buffer can also arrive.
		getControlManager().advanceCheJobStepState(che, Arrays.asList(CheJobStepStateEnum.TOROWTOCOLLECTCNTR, CheJobStepStateEnum.ATPARALLELBUFFER), CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		final String ecEventName = "AYCO";
		getControlManager().registerEcEvent(ecEventName, eventTime, inWorkAssignment, actualLocPos);
		if (actualLocPos != null) {
			// false marks the occupancy as a pick-up, not a put.
			final boolean isPuttingCntr = false;
			getControlManager().registerTpOccupancyBegin(actualLocPos, che, isPuttingCntr, ecEventName);
		}
		// The zone arrival time and the fetch-ready time are set to the same event time.
		getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_T_Z_ARRIVAL_TIME, eventTime);
		getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_CARRY_CHE_FETCH_READY, eventTime);

	}

	/**
	 * The container ids and positions are not used. This overload forwards to the three-argument
	 * version.
	 */
	@Override
	public void processAhtAtAscToUnload(@NotNull WorkAssignment inWorkAssignment, @Nullable EciPosition inActualEciPos, @NotNull Date inSourceTime, @Nullable String inCntr1Id,
										@Nullable EciPosition inCntr1EciPos, @Nullable String inCntr2Id, @Nullable EciPosition inCntr2EciPos) throws BizViolation {
		processAhtAtAscToUnload(inWorkAssignment, inActualEciPos, inSourceTime);
	}

	/**
	 * Arrival at the ASC to drop. Before the position changes, it records the yard move for any
	 * earlier incomplete WIs of this WA at stage PUT_COMPLETE. A null position only logs a warning
	 * in updateCheLastPositions, but the last time is still set to the source time.
	 */
	@Override
	public void processAhtAtAscToUnload(@NotNull WorkAssignment inWorkAssignment, @Nullable EciPosition inActualEciPos, @NotNull Date inSourceTime) throws BizViolation {
		final LocPosition actualPos = inActualEciPos != null ? inActualEciPos.getLocPosition() : null;

		Che che = inWorkAssignment.getWorkassignmentChe();
		// The ceiling here is fixed at ACCEPTED and does not come from getExpectedWaStatus.
		getControlManager().ensureWorkAssignmentStatusAtMost(inWorkAssignment, WaStatusEnum.ACCEPTED);

		getControlManager().recordWaYardMoveForAnyIncompletePrevWis(inWorkAssignment, WiMoveStageEnum.PUT_COMPLETE);

		updateCheLastPositions(che, actualPos);
		che.setCheLastTime(inSourceTime);

		// These three history times record arrival, carry completion and put readiness at one
		// instant.
		getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_T_Z_ARRIVAL_TIME, inSourceTime);
		getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_CARRY_COMPLETE, inSourceTime);
		getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_CARRY_CHE_PUT_READY, inSourceTime);
		getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, inSourceTime, JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);

		// The new job step state is ATROWTODROPCNTR, reached from TOROWTODROPCNTR or the parallel
		// buffer.
		getControlManager().advanceCheJobStepState(che, Arrays.asList(CheJobStepStateEnum.TOROWTODROPCNTR, CheJobStepStateEnum.ATPARALLELBUFFER), CheJobStepStateEnum.ATROWTODROPCNTR);

		final String ecEventName = "AYDR";
		getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment, actualPos);

		if (actualPos != null) {
			// true marks the occupancy as a put of a container.
			boolean isPuttingCntr = true;
			getControlManager().registerTpOccupancyBegin(actualPos, che, isPuttingCntr, ecEventName);
		}
	}

	/**
	 * Arrival at the QC to collect. The ceiling check is skipped when the subclass returns no
	 * expected status for AtQcToLoad. The last time is set even when no position is reported.
	 */
	@Override
	public void processAhtAtQcToLoad(@NotNull WorkAssignment inWorkAssignment, @Nullable EciPosition inActualEciPos, @NotNull Date inSourceTime) throws BizViolation {
		Che che = inWorkAssignment.getWorkassignmentChe();
		WaStatusEnum expectedWaStatus = getExpectedWaStatus(ProcessActionEnum.AtQcToLoad);
		if (expectedWaStatus != null) {
			getControlManager().ensureWorkAssignmentStatusAtMost(inWorkAssignment, expectedWaStatus);
		}

		final LocPosition actualLocPos;
		if (inActualEciPos != null) {
			actualLocPos = inActualEciPos.getLocPosition();
			updateCheLastPositions(che, actualLocPos);
		} else {
			actualLocPos = null;
		}
		// Stamped outside the position branch, so a report without a position still refreshes the
		// CHE's time.
		che.setCheLastTime(inSourceTime);

		getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, inSourceTime, JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);
		getControlManager().advanceCheJobStepState(che, Arrays.asList(CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR, CheJobStepStateEnum.ATPARALLELBUFFER), CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		final String ecEventName = "AVCO";
		getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment, actualLocPos);

		getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_CARRY_CHE_FETCH_READY, inSourceTime);
		if (actualLocPos != null) {
			// false: the CHE is collecting at this point.
			getControlManager().registerTpOccupancyBegin(actualLocPos, che, false, ecEventName);
		}

	}

	/**
	 * Arrival at the QC to drop. It takes a LocPosition directly rather than an ECI position, and
	 * the status may be at most PENDING_COMPLETION. Earlier incomplete WIs are recorded as
	 * PUT_COMPLETE before the CHE is touched.
	 */
	@Override
	public void processAhtAtQcToUnload(@NotNull WorkAssignment inWorkAssignment, @Nullable LocPosition inActualLocPos, @NotNull Date inSourceTime) throws BizViolation {
		Che che = inWorkAssignment.getWorkassignmentChe();
		getControlManager().ensureWorkAssignmentStatusAtMost(inWorkAssignment, WaStatusEnum.PENDING_COMPLETION);

		getControlManager().recordWaYardMoveForAnyIncompletePrevWis(inWorkAssignment, WiMoveStageEnum.PUT_COMPLETE);

		if (inActualLocPos != null) {
			updateCheLastPositions(che, inActualLocPos);
		}
		che.setCheLastTime(inSourceTime);

		getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, inSourceTime, JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);
		// The job step state is left as is when the CHE already has a queued next job. For
		// example, an active ITV_DELIVER WA plus an active ITV_RECEIVE WA keeps the current state,
		// while a single active WA always advances.
		if (!doesAhtHaveQueuedOrder(che)) {
			getControlManager().advanceCheJobStepState(che, Arrays.asList(CheJobStepStateEnum.TOSHIPTODROPCNTR, CheJobStepStateEnum.ATPARALLELBUFFER), CheJobStepStateEnum.ATSHIPTODROPCNTR);
		} else {
			LOGGER.info(String.format("processAhtAtQcToUnload for AHT [%s] skipping JBSS advance to ATSHIPTODROPCNTR", che.getCheShortName()));
		}

		final String ecEventName = "AVDR";
		// The event and occupancy are still recorded when the job step advance was skipped.
		getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment, inActualLocPos);

		if (inActualLocPos != null) {
			getControlManager().registerTpOccupancyBegin(inActualLocPos, che, true, ecEventName);
		}

		getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_CARRY_COMPLETE, inSourceTime);
		getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_CARRY_CHE_PUT_READY, inSourceTime);
	}

	/**
	 * Collection at the ASC is finished. The WA moves to COMPLETED from the status the subclass
	 * expects for LoadedAtAsc, and its WIs move from PLANNED to CARRY_UNDERWAY. The carrying CHEs
	 * are written into history, CMPL and the fetch time are recorded, and then a dispatch decision
	 * is made.
	 */
	@Override
	public void processAhtLoadedAtAsc(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation {

		getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, ArgoUtils.timeNow(), JobStepRevisionReasonEnum.WA_COMPLETION);

		// The from-status comes from the subclass hook, so different subclasses can complete from
		// different states.
		getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, getExpectedWaStatus(ProcessActionEnum.LoadedAtAsc), WaStatusEnum.COMPLETED);

		getControlManager().advanceWiMoveStageForWa(inWorkAssignment, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY);

		getControlManager().updateHistoryChesForCarry(inWorkAssignment);

		getControlManager().registerEcEvent("CMPL", inSourceTime, inWorkAssignment);

		getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_FETCH, inSourceTime);

		// no active deliver order left for this CHE: request a laden dispatch or make it idle
		if (!getControlFinder().activeWorkAssignmentsForCheExist(inWorkAssignment.getWorkassignmentChe(), WaMovePurposeEnum.ITV_DELIVER)) {
			getControlDispatcher().requestLadenDispOrMakeItvIdle(inWorkAssignment);
		}

		// This runs after the dispatch decision, so it happens whether or not a laden dispatch was
		// requested.
		getControlManager().updateWiToN4MoveCompletionForWa(inWorkAssignment);
    }


	/**
	 * Forwards to the seven-argument overload with null for the second container id and its
	 * position.
	 */
	@Override
	public void processAhtUnloadedAtAsc(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inCommandsUpdatedTime, @Nullable EciPosition inActualEciPos, @Nullable String inCntr1Id,
										@Nullable EciPosition inCntr1EciPos) throws BizViolation {

		processAhtUnloadedAtAsc(inWorkAssignment, inCommandsUpdatedTime, inActualEciPos, inCntr1Id, inCntr1EciPos, null, null);
	}

	/**
	 * Two-argument unload at the ASC. It refreshes the projection, resets the preferred transfer
	 * fields on every WI of the WA and records CMPL. It changes neither the WA status nor the job
	 * step state.
	 */
	@Override
	public void processAhtUnloadedAtAsc(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation {
		getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, ArgoUtils.timeNow(), JobStepRevisionReasonEnum.WA_COMPLETION);

		for (final WorkInstruction wi : ControlUtils.listWisForWa(inWorkAssignment)) {
			getControlManager().resetPrefTransferFields(wi);
		}

		getControlManager().registerEcEvent("CMPL", inSourceTime, inWorkAssignment);
	}

	/**
	 * Exit from origin. The whole body runs only when no EXOR event exists yet for the WA, so
	 * repeated reports leave the location, units and events untouched after the first.
	 */
	@Override
	public void processAhtExitedOrigin(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation {
		Che che = inWorkAssignment.getWorkassignmentChe();

		if (!hasCheExitedOrigin(inWorkAssignment)) {    //If true, the current event is a redundant event.
			// The stored position is passed to the subclass only when it is a yard stack or yard
			// section.
			updateAhtLocationIfNecessary(che);

			//Bump any laden units carried by a manual AGV out into the transfer zone
			if (!che.isAutoShuttle()) {
				bumpLadenUnitsToTz(inWorkAssignment);
			}

			// Record the fact that the che has exited origin
			final String ecEventName = "EXOR";
			getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment);
		}
	}

	/**
	 * Unload at the QC is finished. Only auto-shuttle CHEs get their WIs moved to CARRY_COMPLETE,
	 * and the null from-stage places no requirement on the current stage. Occupancy ends at the
	 * CHE's last known position, not at a reported one.
	 */
	@Override
	public void processAhtUnloadedAtQc(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation {
		Che che = inWorkAssignment.getWorkassignmentChe();

		getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, ArgoUtils.timeNow(), JobStepRevisionReasonEnum.WA_COMPLETION);

		if (che.isAutoShuttle()) {
			getControlManager().advanceWiMoveStageForWa(inWorkAssignment, null, WiMoveStageEnum.CARRY_COMPLETE);
		}

		final String ecEventName = "CMPL";
		getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment);
		final LocPosition locPos = che.getCheLastKnownLocPos();
		if (locPos != null) {
			getControlManager().registerTpOccupancyEnd(locPos, che, ecEventName);
		}
	}

	/**
	 * Travel to reposition. The job step may start from IDLE or ATPARALLELBUFFER and becomes
	 * REPOSITIONING. The WA goes from SENT to ACCEPTED and its drive instructions from PLANNED to
	 * UNDERWAY, matching the QC and RGC collect trips.
	 */
	@Override
	public void processAhtTravelToRepos(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation {
		Che che = inWorkAssignment.getWorkassignmentChe();

		getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, ArgoUtils.timeNow(), JobStepRevisionReasonEnum.WA_DISPATCH);

		getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.SENT, WaStatusEnum.ACCEPTED);

		che.setCheLastTime(ArgoUtils.timeNow());
		List<CheJobStepStateEnum> expectedJobSteps = Arrays.asList(CheJobStepStateEnum.IDLE, CheJobStepStateEnum.ATPARALLELBUFFER);
		getControlManager().advanceCheJobStepState(che, expectedJobSteps, CheJobStepStateEnum.REPOSITIONING);

		getControlManager().advanceDiStatusForWa(inWorkAssignment, DriveInstructionStatusEnum.PLANNED, DriveInstructionStatusEnum.UNDERWAY);

		final String ecEventName = "RPSN";
		final LocPosition locPos = che.getCheLastKnownLocPos();
		getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment, locPos);
	}

	/**
	 * Arrival at the reposition target. It only caps the status at ACCEPTED and stores a reported
	 * position. It does not update the last time, the projection or the events, which wait for
	 * processAhtReposComplete.
	 */
	@Override
	public void processAhtAtReposDest(@NotNull WorkAssignment inWorkAssignment, @Nullable EciPosition inActualEciPos, @NotNull Date inSourceTime) throws BizViolation {
		Che che = inWorkAssignment.getWorkassignmentChe();
		getControlManager().ensureWorkAssignmentStatusAtMost(inWorkAssignment, WaStatusEnum.ACCEPTED);

		if (inActualEciPos != null) {
			LocPosition actualLocPos = inActualEciPos.getLocPosition();

			updateCheLastPositions(che, actualLocPos);
		}
	}

	/**
	 * Repositioning is finished. The CHE's position is taken from the drive instruction's target,
	 * not from a report. The order is projection, drive instruction UNDERWAY to COMPLETE, CMPL at
	 * the target, WA ACCEPTED to COMPLETED, and finally job step REPOSITIONING or ATPARALLELBUFFER
	 * to IDLE.
	 */
	@Override
	public void processAhtReposComplete(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation {
		Che che = inWorkAssignment.getWorkassignmentChe();
		// The result of findBy is used without a null check, so the WA must have a drive
		// instruction when this runs.
		LocPosition destination = DriveInstruction.findBy(inWorkAssignment).getDiPosition();
		updateCheLastPositions(che, destination);
		che.setCheLastTime(inSourceTime);

		List<CheJobStepStateEnum> expectedJobSteps = Arrays.asList(CheJobStepStateEnum.REPOSITIONING, CheJobStepStateEnum.ATPARALLELBUFFER);

		getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, inSourceTime, JobStepRevisionReasonEnum.WA_COMPLETION);

		getControlManager().advanceDiStatusForWa(inWorkAssignment, DriveInstructionStatusEnum.UNDERWAY, DriveInstructionStatusEnum.COMPLETE);

		getControlManager().registerEcEvent("CMPL", inSourceTime, inWorkAssignment, destination);

		getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.ACCEPTED, WaStatusEnum.COMPLETED);

		getControlManager().advanceCheJobStepState(che, expectedJobSteps, CheJobStepStateEnum.IDLE);
	}

	/**
	 * Service is finished. This follows the reposition completion, but the WA is completed before
	 * CMPL is registered, and the job step goes to IDLE from any state.
	 */
	@Override
	public void processAhtServiceComplete(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation {
		Che che = inWorkAssignment.getWorkassignmentChe();
		LocPosition destination = DriveInstruction.findBy(inWorkAssignment).getDiPosition();
		updateCheLastPositions(che, destination);
		che.setCheLastTime(inSourceTime);

		getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, inSourceTime, JobStepRevisionReasonEnum.WA_COMPLETION);

		getControlManager().advanceDiStatusForWa(inWorkAssignment, DriveInstructionStatusEnum.UNDERWAY, DriveInstructionStatusEnum.COMPLETE);

		getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.ACCEPTED, WaStatusEnum.COMPLETED);

		getControlManager().registerEcEvent("CMPL", inSourceTime, inWorkAssignment, destination);

		// The cast chooses the single-state overload, and null means no prior state is required.
		getControlManager().advanceCheJobStepState(che, (CheJobStepStateEnum) null, CheJobStepStateEnum.IDLE);
	}

	/**
	 * Only passes the cancel request and reason to the dispatcher. Statuses change later in
	 * processAhtCancelAccepted.
	 */
	@Override
	public void processAhtRequestCancel(@NotNull WorkAssignment inWorkAssignment, @Nullable String inReason) throws BizViolation {
		getControlDispatcher().requestDispatchCancel(inWorkAssignment, inReason);
	}

	/**
	 * Cancel accepted. The WIs to reset and the bypass decision are computed before the subclass
	 * repositioning hook runs. The WIs are then bypassed if allowed, any ASC move is cancelled,
	 * the scheduling fields are cleared, and the dispatch cancel runs last.
	 */
	@Override
	public void processAhtCancelAccepted(@NotNull WorkAssignment inWorkAssignment, @Nullable String inReason, @NotNull Date inSourceTime) throws BizViolation {
		Che che = inWorkAssignment.getWorkassignmentChe();
		final List<WorkInstruction> wisToReset = ControlUtils.listWisForWaAbortRejectOrCancel(inWorkAssignment);
		// This decision depends on the CHE's online or laden state and on whether any WI has a
		// cancel in progress that is reported by isN4InitiatedItvCancelInProgress.
		final boolean bypassWi = shouldBypassWisForWaCancelation(inWorkAssignment, wisToReset);

		preDispatchAhtRepositionAsNecessary(che, inWorkAssignment);

		if (bypassWi) {
			getControlManager().systemBypassIncompleteWis(che, wisToReset);
		}
		getControlDispatcher().cancelAscMoveIfNeeded(inWorkAssignment, wisToReset, inReason);
		ControlUtils.cancelAhtSchedulingFieldsIfNeeded(inWorkAssignment);
		getControlDispatcher().cancelDispatch(inWorkAssignment, inReason, inSourceTime);
	}

	/**
	 * Arrival at the RGC to collect. It works like the QC collect arrival, with a fixed ACCEPTED
	 * ceiling, job step TORAILTOCOLLECTCNTR or buffer to ATRAILTOCOLLECTCNTR, and a pick-up
	 * occupancy when a position is reported.
	 */
	@Override
	public void processAhtAtRgcToLoad(@NotNull WorkAssignment inWorkAssignment, @Nullable EciPosition inActualEciPos, @NotNull Date inSourceTime) throws BizViolation {
		Che che = inWorkAssignment.getWorkassignmentChe();
		getControlManager().ensureWorkAssignmentStatusAtMost(inWorkAssignment, WaStatusEnum.ACCEPTED);

		final LocPosition actualLocPos;
		if (inActualEciPos != null) {
			actualLocPos = inActualEciPos.getLocPosition();
			updateCheLastPositions(che, actualLocPos);
		} else {
			actualLocPos = null;
		}
		che.setCheLastTime(inSourceTime);

		getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, inSourceTime, JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);
		getControlManager().advanceCheJobStepState(che, Arrays.asList(CheJobStepStateEnum.TORAILTOCOLLECTCNTR, CheJobStepStateEnum.ATPARALLELBUFFER), CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);
		final String ecEventName = "ARCO";
		getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment, actualLocPos);
		getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_CARRY_CHE_FETCH_READY, inSourceTime);
		if (actualLocPos != null) {
			final boolean isPuttingCntr = false;
			getControlManager().registerTpOccupancyBegin(actualLocPos, che, isPuttingCntr, ecEventName);
		}
	}

	/**
	 * The container arguments are not used. This forwards to the three-argument overload.
	 */
	@Override
	public void processAhtAtRgcToUnload(@NotNull WorkAssignment inWorkAssignment,
										@Nullable EciPosition inActualEciPos,
										@NotNull Date inSourceTime,
										@Nullable String inCntr1Id,
										@Nullable EciPosition inCntr1EciPos,
										@Nullable String inCntr2Id,
										@Nullable EciPosition inCntr2EciPos) throws BizViolation {

		processAhtAtRgcToUnload(inWorkAssignment, inActualEciPos, inSourceTime);
	}

	/**
	 * Arrival at the RGC to drop. It works like the ASC drop arrival, but before the history times
	 * are written it marks each RailLoad WI's follow-on transfer WI as IMMINENT_MOVE.
	 */
	@Override
	public void processAhtAtRgcToUnload(@NotNull WorkAssignment inWorkAssignment, @Nullable EciPosition inActualEciPos, @NotNull Date inSourceTime) throws BizViolation {
		final LocPosition finalPos = inActualEciPos != null ? inActualEciPos.getLocPosition() : null;

		Che che = inWorkAssignment.getWorkassignmentChe();
		getControlManager().ensureWorkAssignmentStatusAtMost(inWorkAssignment, WaStatusEnum.ACCEPTED);

		getControlManager().recordWaYardMoveForAnyIncompletePrevWis(inWorkAssignment, WiMoveStageEnum.PUT_COMPLETE);

		updateCheLastPositions(che, finalPos);
		che.setCheLastTime(inSourceTime);

		// The rail transfer WIs are marked before the projection is refreshed.
		markForFetchRailLoadTransferWis(inWorkAssignment);

		getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_CARRY_COMPLETE, inSourceTime);
		getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_CARRY_CHE_PUT_READY, inSourceTime);
		getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, inSourceTime, JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);

		getControlManager().advanceCheJobStepState(che, Arrays.asList(CheJobStepStateEnum.TORAILTODROPCNTR, CheJobStepStateEnum.ATPARALLELBUFFER), CheJobStepStateEnum.ATRAILTODROPCNTR);

		final String ecEventName = "ARDR";
		getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment, finalPos);

		if (finalPos != null) {
			boolean isPuttingCntr = true;
			getControlManager().registerTpOccupancyBegin(finalPos, che, isPuttingCntr, ecEventName);
		}
	}

	/**
	 * Collection at the RGC is finished. Unlike the ASC case, the from-status is fixed at ACCEPTED
	 * and the carrying CHEs are written after the fetch time. Instead of move completion, the last
	 * access time of the first WI's point of work is updated.
	 */
	@Override
	public void processAhtLoadedAtRgc(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation {
		getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, ArgoUtils.timeNow(), JobStepRevisionReasonEnum.WA_COMPLETION);

		getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.ACCEPTED, WaStatusEnum.COMPLETED);

		getControlManager().advanceWiMoveStageForWa(inWorkAssignment, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY);

		getControlManager().registerEcEvent("CMPL", inSourceTime, inWorkAssignment);

		getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_FETCH, inSourceTime);

		getControlManager().updateHistoryChesForCarry(inWorkAssignment);

		// no active deliver order left for this CHE: request a laden dispatch or make it idle
		if (!getControlFinder().activeWorkAssignmentsForCheExist(inWorkAssignment.getWorkassignmentChe(), WaMovePurposeEnum.ITV_DELIVER)) {
			getControlDispatcher().requestLadenDispOrMakeItvIdle(inWorkAssignment);
		}

		// update the POW's last quay or rail access time
		updatePowQuayOrRailAccessTime(inWorkAssignment);
	}

	/**
	 * Travel to the RGC to collect. This is allowed only from IDLE and, unlike the QC collect
	 * trip, does not advance the drive instructions.
	 */
	@Override
	public void processAhtTravelToRgcToLoad(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation {
		Che che = inWorkAssignment.getWorkassignmentChe();

		getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, ArgoUtils.timeNow(), JobStepRevisionReasonEnum.WA_DISPATCH);

		getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.SENT, WaStatusEnum.ACCEPTED);

		che.setCheLastTime(ArgoUtils.timeNow());
		getControlManager().advanceCheJobStepState(che, CheJobStepStateEnum.IDLE, CheJobStepStateEnum.TORAILTOCOLLECTCNTR);
		final String ecEventName = "TRCO";
		final LocPosition locPos = che.getCheLastKnownLocPos();
		getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment, locPos);
	}

	/**
	 * Travel to the RGC to drop. The job step may start from ATROWTOCOLLECTCNTR or
	 * ATRAILTODROPCNTR, and occupancy at the last known position ends.
	 */
	@Override
	public void processAhtTravelToRgcToUnload(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation {
		Che che = inWorkAssignment.getWorkassignmentChe();

		getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.SENT, WaStatusEnum.ACCEPTED);

		che.setCheLastTime(ArgoUtils.timeNow());
		getControlManager().advanceCheJobStepState(che, Arrays.asList(CheJobStepStateEnum.ATROWTOCOLLECTCNTR, CheJobStepStateEnum.ATRAILTODROPCNTR), CheJobStepStateEnum.TORAILTODROPCNTR);
		final String ecEventName = "TRDR";
		final LocPosition locPos = che.getCheLastKnownLocPos();
		getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment, locPos);
		if (locPos != null) {
			getControlManager().registerTpOccupancyEnd(locPos, che, ecEventName);
		}
	}

	@Override
	public void processAhtUnloadedAtRgc(@NotNull WorkAssignment inWorkAssignment,
										@NotNull Date inSourceTime,
										@Nullable EciPosition inActualEciPos,
										@Nullable String inCntr1Id,
										@Nullable EciPosition inCntr1EciPos,
										@Nullable String inCntr2Id,
										@Nullable EciPosition inCntr2EciPos) throws BizViolation {
	}

	/**
	 * Stores the reported progress text as the raw status with its source time. No WA status or
	 * job step change is derived from it.
	 */
	@Override
	public void processAhtOrderProgressUpdated(@NotNull WorkAssignment inWorkAssignment, @Nullable String inProgress, @NotNull Date inSourceTime) {
		inWorkAssignment.setWorkassignmentRawStatus(inProgress);
		inWorkAssignment.setWorkassignmentLastRawStatusUpdate(inSourceTime);
	}

	// Gets the victim work assignments of automated CHEs from swap events
	@Override
	public Set<WorkAssignment> getVictimWaFromSwapServiceEvents(List<Event> inSwapEvents) {
		// A LinkedHashSet keeps the order in which WAs were first seen and holds each WA once when
		// several field changes name it.
		Set<WorkAssignment> victimWa = new LinkedHashSet<WorkAssignment>();
		for (Event event : inSwapEvents) {
			List<ValueObject> fcsVao = event.getEventFieldChanges();
			for (ValueObject vao : fcsVao) {
				// Only field changes whose metafield id equals the victim-WA gkey field are read.
				// Their new value is parsed with Long.valueOf, which throws NumberFormatException
				// if the text is not numeric.
				if (ArgoBizMetafield.VICTIM_WORKASSIGNMENT_GKEY.getFieldId().equals(vao.getFieldAsString(ArgoBizMetafield.EVENT_FIELD_CHANGE_METAFIELD_ID))) {
					String gkey = vao.getFieldAsString(ArgoBizMetafield.EVENT_FIELD_CHANGE_NEW_VALUE);
					if (gkey != null) {
						WorkAssignment wa = WorkAssignment.hydrate(Long.valueOf(gkey));
						if (wa != null) {
							// Victims whose CHE is not automated are left out of the result.
							if (wa.getWorkassignmentChe().isAutomatedChe()) {
								victimWa.add(wa);
							}
						}
					}
				}
			}
		}
		return victimWa;
	}

	/**
	 * Attaches the ETA to the travel step that the job type implies: AGV_ROW_DELIVER sets it on
	 * TOROWTODROPCNTR and AGV_ROW_RECEIVE on TOROWTOCOLLECTCNTR. Every other job type leaves the
	 * projection unchanged.
	 */
	@Override
	public void processAhtOrderEtaUpdated(@NotNull WorkAssignment inWorkAssignment, @Nullable Date inEta) {
		IJobStepManager jobStepManager = (IJobStepManager) Roastery.getBean("jobStepManager");
		if (CheInstructionTypeEnum.AGV_ROW_DELIVER.equals(inWorkAssignment.getWorkassignmentJobType())) {
			jobStepManager.updateJspEta(inWorkAssignment, CheJobStepStateEnum.TOROWTODROPCNTR, inEta);
		}
		if (CheInstructionTypeEnum.AGV_ROW_RECEIVE.equals(inWorkAssignment.getWorkassignmentJobType())) {
			jobStepManager.updateJspEta(inWorkAssignment, CheJobStepStateEnum.TOROWTOCOLLECTCNTR, inEta);
		}

	}

	/**
	 * Stores the error text and stamps the same last-update time that progress reports use.
	 */
	@Override
	public void processAhtOrderErrorDetailsUpdated(@NotNull WorkAssignment inWorkAssignment, @Nullable String inErrorDetails, @NotNull Date inSourceTime) {
		inWorkAssignment.setWorkassignmentErrorDetails(inErrorDetails);
		inWorkAssignment.setWorkassignmentLastRawStatusUpdate(inSourceTime);
	}

	/*
	 * Protected Section
	 */
	protected abstract void updateAhtLastPosition(@NotNull Che inChe, @NotNull AbstractBin inPositionBin);

	/**
	 * Runs during cancel acceptance, after the bypass decision and before any WI is bypassed.
	 */
	protected abstract void preDispatchAhtRepositionAsNecessary(@NotNull Che inAHT, @NotNull WorkAssignment inWorkAssignment) throws BizViolation;

	/**
	 * May return null. processAhtAtQcToLoad then skips its status ceiling check.
	 */
	@Nullable
	protected abstract WaStatusEnum getExpectedWaStatus(@NotNull ProcessActionEnum inAction);

	/**
	 * Rejects a null position, or one without a bin, with an error log. Otherwise it sets the
	 * position, stamps the wall-clock time rather than an event time, and persists the CHE through
	 * a Hibernate update.
	 */
	protected void updateAhtLastKnownLocPosition(@NotNull Che inAht, @Nullable LocPosition inBlockPos) {
		if (null == inBlockPos || null == inBlockPos.getPosBin()) {
			LOGGER.error(String.format("Failed to update location for AHT [%s], blockPos=[%s]", inAht.getCheShortName(), inBlockPos));
			return;
		}
		inAht.setCheLastKnownLocPos(inBlockPos);
		inAht.setCheLastTime(new Date());
		HibernateApi.getInstance().update(inAht);
		LOGGER.info(String.format("Updated location for AHT [%s] to [%s]", inAht.getCheShortName(), inBlockPos));
	}

	/**
	 * Re-applies the CHE's own stored position through the subclass hook. No reported position is
	 * used here.
	 */
	protected void updateAhtLocationIfNecessary(@NotNull Che inAht) {
		// Update current AGV location if it is a yard stack or yard section
		final LocPosition ahtLocPos = inAht.getCheLastKnownLocPos();
		if (!isValidAhtLocation(ahtLocPos)) {
			LOGGER.warn("Agv last position is either null, not a yard stack, nor a yard section not updating the last know " +
					"position for[" + inAht.getCheShortName() + "]");
			return;
		}
		updateAhtLastPosition(inAht, ahtLocPos.getPosBin());
	}


	/**
	 * Sets both the position name and the LocPosition together so the two stay consistent. A null
	 * position leaves both unchanged and logs a warning.
	 */
	protected static void updateCheLastPositions(@NotNull Che inChe, @Nullable LocPosition inPos) {
		if (inPos != null) {
			inChe.setCheLastPosition(inPos.getPosName());
			inChe.setCheLastKnownLocPos(inPos);
		} else {
			LOGGER.warn("updateCheLastPositions could not update " + inChe.getCheShortName() + " because inPos is null");
		}
	}

	// Bump laden units carried by the CHE that sit in a transfer zone position to their transfer zone bin
	private void bumpLadenUnitsToTz(@NotNull WorkAssignment inWorkAssignment) throws BizViolation {
		final List<WorkInstruction> workInstructions = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inWorkAssignment.getWorkassignmentChe());
		// A null list from the finder is treated as nothing to bump.
		if (workInstructions == null) {
			LOGGER.warn("bumpLadenUnitsToTz failed, workInstructions == null");
			return;
		}

		for (final WorkInstruction wi : workInstructions) {
			final UnitFacilityVisit ufv = wi.getWiUfv();
			final LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
			// Only units whose last known position is a transfer zone are moved.
			if (ufvPosition != null && ufvPosition.isTransferZone()) {
				AbstractBin tpBin = ufvPosition.getPosBin();
				// Climbs to the ancestor bin at level 2 and bumps the unit by that bin's name. If
				// no such ancestor exists, a null name is passed to bumpUnit.
				tpBin = tpBin.findAncestorBinAtLevel(2L);
				getUnitManager().bumpUnit(ufv, tpBin != null ? tpBin.getAbnName() : null, null);
			}
		}
	}

	/**
	 * Only the first WI's work queue is used. For example, with two WIs from different queues,
	 * only the point of work of WI 0 gets the current wall-clock time.
	 */
	protected static void updatePowQuayOrRailAccessTime(@NotNull WorkAssignment inWA) {
		List<WorkInstruction> workInstructions = ControlUtils.listWisForWa(inWA);
		if (workInstructions.isEmpty()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("updatePowQuayOrRailAccessTime: " + inWA.describeWa() + " has no WIs");
			}
			return;
		}

		WorkInstruction wi = workInstructions.get(0);
		if (wi.getWiWorkQueue() != null) {
			PointOfWork pow = wi.getWiWorkQueue().getWqPowViaWorkShift();
			if (pow != null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("updatePowQuayOrRailAccessTime: Updating last quay or rail access time for " + pow);
				}
				pow.updatePointofworkLastQuayOrRailAccessTime(new Date());
			}
		}
	}

	/**
	 * Each service getter looks the bean up by name from Roastery on every call and keeps no
	 * reference between calls.
	 */
	@NotNull
	protected static IControlDispatcher getControlDispatcher() {
		return (IControlDispatcher) Roastery.getBean("controlDispatcher");
	}

	@NotNull
	protected static IControlFinder getControlFinder() {
		return (IControlFinder) Roastery.getBean("controlFinder");
	}

	@NotNull
	protected static IControlManager getControlManager() {
		return (IControlManager) Roastery.getBean("controlManager");
	}

	@NotNull
	protected static IJobStepManager getJobStepManager() {
		return (IJobStepManager) Roastery.getBean("jobStepManager");
	}

	@NotNull
	protected static UnitManager getUnitManager() {
		return (UnitManager) Roastery.getBean("unitManager");
	}

	/*
	 * Private Section
	 */

	/**
	 * Checks to see if they AHT/ITV is in a state in which we would be able to safely bypass the WIs.
	 *
	 * @param inWorkAssignment a WA that needs to cancel
	 * @param inWorkInstructions WIs of the {@code inWorkAssignment}
	 * @return {@code true} iff the corresponding AHT/ITV is online or laden and no WI has an N4-initiated cancel in progress
	 */
	private static boolean shouldBypassWisForWaCancelation(@NotNull WorkAssignment inWorkAssignment, @NotNull List<WorkInstruction> inWorkInstructions) {
		final Che che = inWorkAssignment.getWorkassignmentChe();

		// A bypass is refused only when the CHE is both offline and unladen. For example, an
		// offline but laden CHE can still be bypassed.
		if (!ControlUtils.isCheOnline(che) && !ControlUtils.isTheCheLaden(che)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Not bypassing WIs of %s because %s has status %s",
						inWorkAssignment.describeWa(), ControlUtils.describeChe(che),
						che.getCheStatusEnum()
				));
			}
			return false;
		}

		// A single WI with that cancel in progress blocks the bypass for the whole WA.
		for (final WorkInstruction wi : inWorkInstructions) {
			if (ControlUtils.isN4InitiatedItvCancelInProgress(wi)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format(
							"Not bypassing WIs of %s because it is an N4-initiated AHT cancel",
							inWorkAssignment.describeWa()
					));
				}

				return false;
			}
		}

        /* At this point we know the WA/WIs were not cancelled by N4. */
		return true;
	}

	/**
	 * Returns true if the AHT has already exited it's origin.
	 *
	 * @param inWorkAssignment workAssignment
	 * @return true if the AHT has already exited it's origin.
	 */
	private static boolean hasCheExitedOrigin(@NotNull WorkAssignment inWorkAssignment) {
		// Finding any EXOR event for the WA is taken as a sign that the exit was already handled.
		return ControlUtils.existsAnyEcEvent(inWorkAssignment, "EXOR");
	}

	/**
	 * Returns true only for a non-null position whose bin is a yard stack or a yard section.
	 */
	private static boolean isValidAhtLocation(@Nullable LocPosition inAhtLocPos) {
		if (inAhtLocPos == null) {
			return false;
		}
		final AbstractBin posBin = inAhtLocPos.getPosBin();
		if (posBin == null) {
			return false;
		}
		if (AbstractBin.isBinInstanceOf(posBin, YardStack.class)) {
			return true;
		}

		if (AbstractBin.isBinInstanceOf(posBin, YardSection.class)) {
			return true;
		}
		return false;

	}

	/**
	 * Counts active WAs in the listed statuses, from UNKNOWN through PENDING_REJECTION.
	 */
	protected static boolean doesAhtHaveQueuedOrder(@NotNull Che inCheToCheck) {
		List<WorkAssignment> activeWas = getControlFinder().findWorkAssignmentForChe(inCheToCheck, new WaStatusEnum[]{WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING, WaStatusEnum.SENT,
				WaStatusEnum.ACCEPTED, WaStatusEnum.PENDING_COMPLETION, WaStatusEnum.PENDING_REJECTION}, null);
		// With fewer than two active WAs there is no next job queued behind the current one.
		if (activeWas.size() < 2) {
			return false;
		}
		boolean cheHasActiveDeliverOrder = false;
		boolean cheHasActiveEmptyDriveOrder = false;
		for (WorkAssignment wa : activeWas) {
			if (WaMovePurposeEnum.ITV_DELIVER.equals(wa.getWorkassignmentMovePurposeEnum())) {
				cheHasActiveDeliverOrder = true;
			} else if (wa.isWorkAssignmentWowi() || WaMovePurposeEnum.ITV_RECEIVE.equals(wa.getWorkassignmentMovePurposeEnum())) {
				cheHasActiveEmptyDriveOrder = true;
			}
		}
		// Both kinds are needed. For example, two active ITV_DELIVER WAs give false, while one
		// ITV_DELIVER and one WOWI WA give true.
		final boolean ahtHasNextJobQueued = cheHasActiveDeliverOrder && cheHasActiveEmptyDriveOrder;
		LOGGER.debug("doesAhtHaveQueuedOrder=" + ahtHasNextJobQueued + " for Che=" + inCheToCheck.getCheShortName());
		return ahtHasNextJobQueued;
	}

	/**
	 * For each RailLoad WI of the WA, sets the fetch EC state of its next WI to IMMINENT_MOVE.
	 * Other move kinds, and WIs without a next WI, are skipped with a warning.
	 */
	private static void markForFetchRailLoadTransferWis(@NotNull WorkAssignment inWaOfAllegedlyLastWiOfRailLoadTask) {
		for (WorkInstruction wi : ControlUtils.listWisForWa(inWaOfAllegedlyLastWiOfRailLoadTask)) {
			if (!WiMoveKindEnum.RailLoad.equals(wi.getWiMoveKind())) {
				LOGGER.warn(String.format(
						"Not marking as IMMINENT_MOVE next WI of %s - move kind not %s",
						wi.describeWi(), WiMoveKindEnum.RailLoad.getName()
				));
				continue;
			}
			final WorkInstruction transferWi = wi.getNextWorkInstruction();
			if (transferWi == null) {
				LOGGER.warn(String.format(
						"Not marking as IMMINENT_MOVE next WI of %s - no follow-on transfer WI",
						wi.describeWi()
				));
				continue;
			}
			transferWi.updateWiEcStateFetch(WiEcStateEnum.IMMINENT_MOVE);
			if (LOGGER.isDebugEnabled()) LOGGER.debug("Marked as IMMINENT_MOVE " + transferWi.describeWi());
		}
	}

	/*
	 * Protected Enum Section
	 */
	protected enum ProcessActionEnum {
		AtAscToLoad,
		LoadedAtAsc,
		AtQcToLoad
	}

	/**
	 * Shared by the instance methods and the static helpers.
	 */
	private static final Logger LOGGER = Logger.getLogger(AhtTasks.class);

	@Override
	@NotNull
	public ArrayList<CheJobStepStateEnum> getAllowedJbssBeforeRowCollect() {
		ArrayList<CheJobStepStateEnum> allowedJbss = new ArrayList<CheJobStepStateEnum>();
		allowedJbss.add(CheJobStepStateEnum.IDLE);
		allowedJbss.add(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		return allowedJbss;
	}

}
