/*
 * Turns the work instructions the scheduler model marks ready into AHT moves and adds each one to
 * the model with its estimated move time. It runs only when the model has both ready work
 * instructions and ready shuttles. Each instruction is checked for a from position, a to position
 * and AGV suitability. It then gets waypoints, move kind, status, suspend status and an optional
 * crane move time, and is linked to its twin companion. A failure is logged per instruction, and a
 * service event is recorded only for one error key; success acknowledges the creation service
 * event.
 */
package com.talbero.control.business.ash.brpriority.reader;

import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.util.InventoryUtil;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateAhtMovesComponent extends AbstractAshPrioritySchedulerDataProviderComponent {

	/**
	 * Holds the keys of twin companions already linked to a created move; the loop over ready
	 * instructions skips any instruction whose primary key is in this set.
	 */
	protected Set<Serializable> _twinPairConsideredForScheduling = new HashSet<>();

	@Override
	protected void doRun() {
		createAndMoveToModel(getModel().getWiReadyForScheduling());
	}

	@Override
	protected boolean shouldRun() {
		return !getModel().getWiReadyForScheduling().isEmpty() && !getModel().getChesReadyForScheduling().isEmpty();
	}

	/*
	* Create AHT moves for each work instruction of all pow and move them to model
	*/
	protected void createAndMoveToModel(@NotNull Multimap<PointOfWork, WorkInstruction> inMovesMap) {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
		// Whichever twin comes first in iteration creates the move. For example, if A and B are
		// twins and A is visited first, B's key is added while A is built, and B is then skipped.
		for (WorkInstruction wi : inMovesMap.values()) {
			if (_twinPairConsideredForScheduling.contains(wi.getPrimaryKey())) {
				continue;
			}
			createAndMoveToModel(wi);
		}
		ct.reportInterval("createAndMoveToModel");
	}

	/*
	 * Create AHT move for a work instruction and move it to Model
	 */
	protected void createAndMoveToModel(@NotNull WorkInstruction inWi) {
		// Any exception is caught per instruction, so one bad work instruction does not stop the
		// others.
		try {
			Date emt = resolveEmt(inWi);
			IAhtMove move = createAhtMove(inWi, emt);
			// The move is added to the model before the creation service event is acknowledged.
			getModel().addMove(move, emt);
			acknowledgeServiceEventForMoveCreation(inWi);
		} catch (Exception inEx) {
			String msg = "Could not create AHT move for : " + inWi.describeWi() + "; move will not be considered for scheduling.";
			LOGGER.warn(msg, inEx);
			// The appended text fits, because the event is recorded only when the error key is
			// ERROR_LOCATION_NOT_VALID_FOR_MOVE_KIND.
			recordServiceEventForMoveCreationFailureIfNecessary(inWi, msg+" Location is not valid for move kind", inEx);
		}
	}

	/*
	* Resolve estimated carry move time of a work instruction
	*/
	protected Date resolveEmt(@NotNull WorkInstruction inWi) {
		// When the move time provider returns null for the instruction, the snapshot time is used
		// instead, so the move counts as due at the snapshot.
		Date snapshotTime = getModel().getSnapshotTime();
		Date emt = getMoveTimeProvider().getWiMoveTime(inWi, snapshotTime);

		return emt != null ? emt : snapshotTime;
	}

	/*
	 * Create AHT Move from a work instruction
	 */
	protected IAhtMove createAhtMove(@NotNull WorkInstruction inWorkInstruction, @Nullable Date inEmt) throws BizViolation {
		// The three checks run in order and the first failure throws; the caller catches the
		// BizViolation and logs it.
		LocPosition fromPosition = inWorkInstruction.getWiFromPosition();
		if(fromPosition == null) {
			throw BizViolation.create(ControlPropertyKeys.WI_FROM_POSITION_NULL, null, inWorkInstruction.describeWi());
		}

		LocPosition toPosition = inWorkInstruction.getWiToPosition();
		if(toPosition == null) {
			throw BizViolation.create(ControlPropertyKeys.WI_TO_POSITION_NULL, null, inWorkInstruction.describeWi());
		}

		if(!AgvModelHelper.isValidAgvMove(inWorkInstruction)) {
			throw BizViolation.create(ControlPropertyKeys.ERROR_WORK_INSTRUCTION_IS_NOT_SUITABLE_FOR_AGV, null, inWorkInstruction.describeWi());
		}

		// The move is keyed by the work instruction gkey and carries the unit id.
		AhtMove agvMove = new AhtMove(inWorkInstruction.getWiGkey(), inWorkInstruction.getWiUfv().getUfvUnit().getUnitId());
		AgvModelHelper.updateAgvMoveWaypoints(agvMove, inWorkInstruction, null, fromPosition, toPosition, QueueServerClass.getAsynchronousTransferTypeRequest(true));

		// The effective move kind, taken from the instruction's move kind and destination, sets
		// both the move kind name and the crane drive stage below.
		WiMoveKindEnum moveKindEnum = InventoryUtil.getEffectiveMoveKind(inWorkInstruction.getWiMoveKind(), toPosition);
		agvMove.setMoveKind(new MoveKind(moveKindEnum.getName()));

		AgvModelHelper.updateAgvMoveStatus(agvMove, inWorkInstruction);
		AgvModelHelper.updateAgvMoveSuspendStatus(agvMove, inWorkInstruction);

		IAhtDriveStage craneMoveStage = AgvModelHelper.resolveDriveStage(moveKindEnum);
		// When no drive stage fits the move kind, no crane move time is set; inEmt may also be
		// null here.
		if (craneMoveStage != null) {
			agvMove.setEstimatedCraneMoveTime(craneMoveStage, inEmt);
		}

		// Twin linking happens before the move is returned to createAndMoveToModel and added to
		// the model.
		updateTwinCompanion(agvMove);

		log(agvMove);
		return agvMove;
	}

	protected void log(@NotNull IAhtMove inMove) {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Created: " + inMove);
		}
	}

	protected void updateTwinCompanion(@NotNull AhtMove inMove) {
		ITwinCompanionProvider twinCompanionProvider = getModel().getTwinCompanionProvider();

		// A single-carry move gets no related move and adds nothing to the skip set.
		if (twinCompanionProvider.shouldBeCarriedAsSingle(inMove.getMoveGkey())) {
			LOGGER.debug(inMove.getNameKey() + " is considered as single-carry");
			return;
		}

		Long twinCompanionMoveGkey = twinCompanionProvider.getTwinCompanionGkey(inMove.getMoveGkey());
		if (twinCompanionMoveGkey != null) {
			LOGGER.debug(inMove.getNameKey() + " has twin companion: " + twinCompanionMoveGkey);
			inMove.addRelatedMoveKey(twinCompanionMoveGkey);
			// Recording the companion here makes the outer loop skip that instruction later in the
			// same run.
			_twinPairConsideredForScheduling.add(twinCompanionMoveGkey);
		}
	}

	protected void recordServiceEventForMoveCreationFailureIfNecessary(@NotNull WorkInstruction inWorkInstruction, @NotNull String inMsg, Exception inEx) {
		// Any other exception, or a BizViolation with another key, is only logged by the caller.
		if (inEx instanceof BizViolation && ((Object) ((BizViolation)inEx).getMessageKey()).equals(ControlPropertyKeys.ERROR_LOCATION_NOT_VALID_FOR_MOVE_KIND)) {
			recordServiceEventForMoveCreationFailure(inWorkInstruction, inMsg);
		}
	}

	protected void recordServiceEventForMoveCreationFailure(@NotNull WorkInstruction inWorkInstruction, @NotNull String inMsg) {
		getDbHelper().recordServiceEventForMoveCreationFailure(inWorkInstruction, inMsg);
	}

	protected void acknowledgeServiceEventForMoveCreation(@NotNull WorkInstruction inWorkInstruction) {
		getDbHelper().acknowledgeServiceEventForMoveCreation(inWorkInstruction);
	}

	protected static final Logger LOGGER = Logger.getLogger(CreateAhtMovesComponent.class);
}
