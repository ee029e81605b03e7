/*
 * Drives one vessel-discharge scenario as a chain of steps. Each step does its work in a yard
 * session, stores the name of the following step in _nextMoveType, and returns a Callable that
 * runs that step. The work instruction gkey saved by the planning step in _itvWiGkey is read by
 * every later step. The work assignment gkey created at pre-dispatch travels by closure into the
 * last two steps. The steps depend on each other's persisted state, so they must run in the order
 * kept in _moveOrderList.
 */
package com.talbero.control.business.dispatch.tcm;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.concurrent.Callable;

public class TcmVesselDschTestData extends AbstractTcmTestData {

	/**
	 * Each constant is the value _nextMoveType holds while that step is pending, and the list
	 * built in the constructor orders them in run order.
	 */
	public static final String PLAN_DISCHARGE = "planDischarge";
	public static final String DISCHARGE_UNIT_TO_QC_TZ = "dischargeUnitToQcTz";
	public static final String MOVE_UNIT_ON_AGV = "correctUnitOnAgv";
	public static final String PRE_DISPATCH_AGV = "preDispatchAgv";
	public static final String DISPATCH_AGV = "dispatchAgv";
	public static final String TRAVEL_AGV_AT_ASC_TO_UNLOAD = "processAhtTravelAtAscToUnload";

	public TcmVesselDschTestData(String inTestName) {
		super(inTestName);

		// This order matches the chain the step methods build, from planDischarge to
		// processAhtTravelAtAscToUnload.
		_moveOrderList = Lists.newArrayList(
				PLAN_DISCHARGE,
				DISCHARGE_UNIT_TO_QC_TZ,
				MOVE_UNIT_ON_AGV,
				PRE_DISPATCH_AGV,
				DISPATCH_AGV,
				TRAVEL_AGV_AT_ASC_TO_UNLOAD
		);
		// The chain always starts at planning, and _nextMove holds that first step so a caller can
		// begin running it.
		_nextMoveType = PLAN_DISCHARGE;
		_nextMove = this::planDischarge;
	}

	/**
	 * Plans the discharge of _containerName from _cvId by crane _qcName and keeps the new work
	 * instruction gkey. Because of throwIfError, a failed session throws before _itvWiGkey or
	 * _nextMoveType change.
	 */
	private Callable<Callable> planDischarge() {
		// Test data is validated only here, before anything is persisted, and the later steps rely
		// on that check having passed.
		checkTestData();
		PersistenceTemplate<Long> pt = sessionForYard1111().invokeCallable(() -> {
			ControlLoadDischargeTestUtils.UnitPlanDetails upd = new ControlLoadDischargeTestUtils.UnitPlanDetails(_containerName, _equipmentType, _source, _destination, false);
			WorkInstruction wi = ControlLoadDischargeTestUtils.planUnitDsch(_cvId, _qcName, upd);
			return wi.getWiGkey();
		}).throwIfError();
		_itvWiGkey = pt.getResult();
		_nextMoveType = DISCHARGE_UNIT_TO_QC_TZ;
		return this::dischargeUnitToQcTz;
	}

	/**
	 * Records the unit as moved to the crane's transfer position slot, orientation and operational
	 * position, so the unit sits at the crane before it is put on the AGV.
	 */
	private Callable<Callable> dischargeUnitToQcTz() {
		sessionForYard1111().invokeRunnable(() -> {

			LocPosition locPosition = ControlUtils.getQcTpLocPosition(_qcName);
			UnitFacilityVisit ufv = WorkInstruction.hydrate(_itvWiGkey).getWiUfv();
			getUnitManager().recordAutomatedUnitYardMove(ufv, locPosition.getPosSlot(), locPosition.getPosOrientation(), locPosition.getPosOperationalPosId());;
		}).throwIfError();
		_nextMoveType = MOVE_UNIT_ON_AGV;
		return this::correctUnitOnAgv;
	}

	/**
	 * Puts the work instruction's unit on the AGV in the forward carry position with doors aft.
	 */
	private Callable<Callable> correctUnitOnAgv() {
		sessionForYard1111().invokeRunnable(() -> {
			getControlDispatcher().correctWiOnItv(Che.hydrate(_agvGkey), WorkInstruction.hydrate(_itvWiGkey), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
		}).throwIfError();
		_nextMoveType = PRE_DISPATCH_AGV;
		return this::preDispatchAgv;
	}

	/**
	 * Splits the work instruction at the ASC transfer zone position (flag false here, true in the
	 * load chain), then creates an ITV_DELIVER work assignment for the AGV. Its gkey is captured
	 * by the returned lambda rather than kept in a field.
	 */
	private Callable<Callable> preDispatchAgv() {
		splitWorkInstruction(_itvWiGkey, _tzLocPosition, false);
		long waGkey = createWorkAssignmentFor(_itvWiGkey, _agvGkey, WaMovePurposeEnum.ITV_DELIVER);
		_nextMoveType = DISPATCH_AGV;
		return () -> dispatchAgv(waGkey);
	}

	/**
	 * Sets the assignment to ACCEPTED, which is the state the travel step then processes.
	 */
	private Callable<Callable> dispatchAgv(long inWaGkey) {
		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment workAssignment = WorkAssignment.hydrate(inWaGkey);
			workAssignment.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
		}).throwIfError();
		_nextMoveType = TRAVEL_AGV_AT_ASC_TO_UNLOAD;
		return () -> processAhtTravelAtAscToUnload(inWaGkey);
	}

	/**
	 * In one session, reports the AGV travelling to the ASC and then arriving at the unit's
	 * destination, both stamped with the current time. The arrival position is built from the work
	 * instruction's to-position. Returning null and clearing _nextMoveType ends the chain.
	 */
	private Callable<Callable> processAhtTravelAtAscToUnload(long inWaGkey) {
		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			WorkInstruction wi = WorkInstruction.hydrate(_itvWiGkey);
			_agvTasks.processAhtTravelToAscToUnload(wa, ArgoUtils.timeNow());
			EciPosition eciPosition = new EciPosition(ContextHelper.getThreadUserContext(), wi.getWiToPosition());
			_agvTasks.processAhtAtAscToUnload(wa, eciPosition, ArgoUtils.timeNow());
		}).throwIfError();
		_nextMoveType = null;
		return null;
	}

	/**
	 * A null field makes Guava throw NullPointerException, and an AGV gkey of -1 throws
	 * IllegalArgumentException; _qcName, _cvId and _equipmentType are not checked.
	 */
	private void checkTestData() {
		Preconditions.checkNotNull(_containerName, "Container Name not provided");
		Preconditions.checkNotNull(_source, "Move source not provided");
		Preconditions.checkNotNull(_destination, "Move destination not provided");
		Preconditions.checkArgument(_agvGkey != -1, "Agv performing the move not provided");
		Preconditions.checkNotNull(_tzLocPosition, "Asc Tz location not provided");
		Preconditions.checkNotNull(_nextMove, "Tests is not set up correctlty");
		Preconditions.checkNotNull(_nextMoveType, "Tests is not set up correctlty");
	}
}
