/*
 * Drives one vessel-load scenario with the same step-chaining pattern as the discharge data. It
 * plans the load against the crane's point of work, splits the work instruction and creates an
 * ITV_RECEIVE assignment, reports the AGV travelling to the ASC while assigning it to the work
 * instruction, then reports arrival at the unit's yard position. _itvWiGkey from planning is
 * shared by every later step, and the assignment gkey is passed along by closure.
 */
package com.talbero.control.business.dispatch.tcm;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

public class TcmVesselLoadTestData extends AbstractTcmTestData {

	/**
	 * Step names, listed in run order in _moveOrderList and stored in _nextMoveType while each
	 * step is pending.
	 */
	public static final String PLAN_LOAD = "planLoad";
	public static final String PRE_DISPATCH_AGV = "preDispatchAgv";
	public static final String DISPATCH_AGV_TO_REVEIVE = "dispatchAgvToRecieve";
	public static final String TRAVEL_AGV_AT_ASC_TO_LOAD = "processAhtTravelAtAscToLoad";

	public TcmVesselLoadTestData(@NotNull String inTestName) {
		super(inTestName);

		_moveOrderList = Lists.newArrayList(
				PLAN_LOAD,
				PRE_DISPATCH_AGV,
				DISPATCH_AGV_TO_REVEIVE,
				TRAVEL_AGV_AT_ASC_TO_LOAD

		);
		_nextMoveType = PLAN_LOAD;
		_nextMove = this::planLoad;

	}

	/**
	 * Validates the data, resolves the crane name to a point of work, then plans the load of
	 * _containerName onto _cvId and keeps the work instruction gkey.
	 */
	private Callable<Callable> planLoad() {
		checkTestData();
		PersistenceTemplate<Long> pt = sessionForYard1111().invokeCallable(() -> {
			ControlLoadDischargeTestUtils.UnitPlanDetails upd = new ControlLoadDischargeTestUtils.UnitPlanDetails(_containerName, _equipmentType, _source, _destination, false);
			WorkInstruction wi = ControlLoadDischargeTestUtils.planUnitLoad(_cvId,  findPointOfWorkByName(_qcName), upd);
			return wi.getWiGkey();
		}).throwIfError();
		_itvWiGkey = pt.getResult();
		_nextMoveType = PRE_DISPATCH_AGV;
		return this::preDispatchAgv;
	}

	private Callable<Callable> preDispatchAgv() {
		// The true flag selects the load form of the split, where the discharge chain passes
		// false.
		splitWorkInstruction(_itvWiGkey, _tzLocPosition, true);
		long waGkey = createWorkAssignmentFor(_itvWiGkey, _agvGkey, WaMovePurposeEnum.ITV_RECEIVE);
		_nextMoveType = DISPATCH_AGV_TO_REVEIVE;
		return () -> dispatchAgvToRecieve(waGkey);
	}

	/**
	 * Travel is reported and the AGV is set as the work instruction's ITV in the same session, so
	 * both changes commit together or not at all.
	 */
	private Callable<Callable> dispatchAgvToRecieve(long inWaGkey) {
		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment workAssignment = WorkAssignment.hydrate(inWaGkey);
			_agvTasks.processAhtTravelToAscToLoad(workAssignment, ArgoUtils.timeNow());
			updateCheForWi();
		}).throwIfError();
		_nextMoveType = TRAVEL_AGV_AT_ASC_TO_LOAD;
		return () -> processAhtTravelAtAscToLoad(inWaGkey);
	}

	/**
	 * Builds the arrival position from the work instruction's from-position, because the load
	 * picks the unit up in the yard, then reports arrival now and ends the chain with null.
	 */
	private Callable<Callable> processAhtTravelAtAscToLoad(long inWaGkey) {
		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			WorkInstruction wi = WorkInstruction.hydrate(_itvWiGkey);
			EciPosition eciPosition = new EciPosition(ContextHelper.getThreadUserContext(), wi.getWiFromPosition());
			_agvTasks.processAhtAtAscToLoad(wa, eciPosition, ArgoUtils.timeNow());
		}).throwIfError();
		_nextMoveType = null;
		return null;
	}

	/**
	 * Uses the caller's session and is called only inside dispatchAgvToRecieve's runnable.
	 */
	private void updateCheForWi() {
		WorkInstruction wi = WorkInstruction.hydrate(_itvWiGkey);
		wi.updateWiItv(Che.hydrate(_agvGkey));
	}

	/**
	 * Looks up the point of work in the current thread's yard and fails the test right there if it
	 * is missing.
	 */
	private static PointOfWork findPointOfWorkByName(final String inPowName) {
		PointOfWork pow = PointOfWork.findPointOfWorkByName(inPowName, ContextHelper.getThreadYard());
		assertNotNull(pow);
		return pow;
	}

	/**
	 * Checks only the container name, the source, the destination and that the AGV gkey is not -1.
	 */
	private void checkTestData() {
		Preconditions.checkNotNull(_containerName, "Container Name not provided");
		Preconditions.checkNotNull(_source, "Move source not provided");
		Preconditions.checkNotNull(_destination, "Move destination not provided");
		Preconditions.checkArgument(_agvGkey != -1, "Agv performing the move not provided");
	}
}
