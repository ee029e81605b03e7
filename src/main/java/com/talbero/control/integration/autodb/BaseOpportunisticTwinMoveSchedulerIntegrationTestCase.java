/*
 * Base class for scheduler integration tests of opportunistic twin moves. Next to the parent's
 * checklist it keeps a checklist per job, with one SimpleFuture per item. markEventReceived
 * completes those futures by mapping a work assignment's units back to test jobs, and
 * waitForItemMarkedForJob blocks on one job's item. The per-job map is built only in
 * resetCheckList, so that must run before any event is marked or waited on. Helpers purge yard
 * data, shift a work instruction's estimated move time, ensure a yard POW and run the AGV
 * scheduler, asserting that it planned a FirstTwin action.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.integration.SchedulerIntegrationTestCase;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseOpportunisticTwinMoveSchedulerIntegrationTestCase extends SchedulerIntegrationTestCase {

	public BaseOpportunisticTwinMoveSchedulerIntegrationTestCase(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Puts the job in the dispatch map with all four CHE roles (fetch, unladen carry, laden carry,
	 * put) keyed to TBD_GKEY.
	 */
	protected void addToDispatchMap(BaseCntrMoveTestData inData) {
		DispatchCheckList dispatchCheckList = new DispatchCheckList();

		dispatchCheckList.setWaKey(CheRole.FETCH, TBD_GKEY);
		dispatchCheckList.setWaKey(CheRole.UNLADEN_CARRY, TBD_GKEY);
		dispatchCheckList.setWaKey(CheRole.LADEN_CARRY, TBD_GKEY);
		dispatchCheckList.setWaKey(CheRole.PUT, TBD_GKEY);


		getDispatchMap().put(inData, dispatchCheckList);
	}

	@Override
	protected void resetCheckList(){
		_checkListMap = new HashMap<>();
		ICheckListItem[] checkListItemValues = getCheckListItemValues();
		for (BaseCntrMoveTestData data : getDataList()) {
			HashMap<ICheckListItem, SimpleFuture<String>> checkList = new HashMap<>(checkListItemValues.length);
			for (ICheckListItem item : checkListItemValues) {
				checkList.put(item, new SimpleFuture<>());
			}
			_checkListMap.put(data, checkList);
		}
		super.resetCheckList();
	}

	@Override
	protected void markEventReceived(@Nullable Serializable inWorkAssignmentGkey,
									 ICheckListItem inUnladenJobEvent, ICheckListItem inFetchJobEvent, ICheckListItem inLadenJobEvent, ICheckListItem inPutJobEvent) {
		super.markEventReceived(inWorkAssignmentGkey, inUnladenJobEvent, inFetchJobEvent, inLadenJobEvent, inPutJobEvent);

		List<BaseCntrMoveTestData> dataList = resolveDataFromWa(inWorkAssignmentGkey, false);

		for (BaseCntrMoveTestData data : dataList) {
			HashMap<ICheckListItem, SimpleFuture<String>> checkList = _checkListMap.get(data);

			ICheckListItem[] itemsArray = {inUnladenJobEvent, inFetchJobEvent, inLadenJobEvent, inPutJobEvent};
			for (ICheckListItem item : itemsArray) {
				if (item != null) {
					SimpleFuture<String> future = checkList.get(item);
					_timer.report(item.toString());
					future.setValue(String.valueOf(_timer.getTotalMillis() / 1000.0f));
				}
			}
		}
	}

	/**
	 * Asks the facade for the unit ids of the work assignment and collects each job whose unit id
	 * is among them. inExpectOneMatch only breaks the inner loop: it stops at a job's first
	 * matching id but still checks the remaining jobs.
	 */
	protected List<BaseCntrMoveTestData> resolveDataFromWa(Serializable inWaGKey, boolean inExpectOneMatch) {
		List<BaseCntrMoveTestData> result = new ArrayList<>();
		if (inWaGKey == null) {
			return result;
		}
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		Set<String> unitIds = getControlBizFacade().findUnitsByWorkAssignment(getEciUserContext(), mc, inWaGKey);

		for (BaseCntrMoveTestData data : getDataList()) {
			for (String unitId : unitIds) {
				if (data.getUnitId().equals(unitId)) {
					result.add(data);
					if (inExpectOneMatch) {
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Per-job, per-item futures. The map is null until resetCheckList runs.
	 */
	private HashMap<BaseCntrMoveTestData, HashMap<ICheckListItem, SimpleFuture<String>>> _checkListMap;

	/**
	 * Waits up to inTimeOutSecs for one job's item. If getValue throws BizFailure, the checklist
	 * is reconciled and logged, and the test fails only when the whole checklist is still
	 * incomplete.
	 */
	protected void waitForItemMarkedForJob(BaseCntrMoveTestData inJob, ICheckListItem inItem, long inTimeOutSecs) {
		HashMap<ICheckListItem, SimpleFuture<String>> checkList = _checkListMap.get(inJob);
		SimpleFuture<String> future = checkList.get(inItem);
		try {
			future.getValue(inTimeOutSecs, TimeUnit.SECONDS);
		} catch (BizFailure e) {
			reconcileCheckList();
			reportCheckList();
			if (!checkListComplete()) {
				fail("Timed out waiting for " + inItem + ", first incomplete checklist item: " + getFirstUncompletedCheckListItem() + getCheckListAsString(null));
			}
		}
	}

	@Override
	protected void reportCheckList(String inUnitId) {
		StringBuilder result = new StringBuilder(System.lineSeparator()).append("Report inner check list for opportunistic twin tests...");
		for (BaseCntrMoveTestData data : getDataList()) {
			result.append(System.lineSeparator()).append("---------------- Job=" + data.getUnitId() + "----------------");
			HashMap<ICheckListItem, SimpleFuture<String>> checkList = _checkListMap.get(data);
			for (ICheckListItem item : getCheckListItemValues()) {
				SimpleFuture<String> itemValue = checkList.get(item);
				boolean isDone = itemValue.isDone();
				result.append(System.lineSeparator()).append(String.format("\t%s: %s", item, isDone ? itemValue.getValue() : "-"));
			}
		}
		result.append(System.lineSeparator()).append("\t-------- check list for opportunistic twin tests completed --------");
		LogUtils.forceLogAtInfo(LOGGER, result);
		super.reportCheckList(inUnitId);
	}

	/**
	 * Sets the estimated move time to now plus inMinuteOffset minutes, so -5 gives five minutes
	 * ago, and saves the work instruction.
	 */
	protected void updateWiEstimatedMoveTime(Serializable inWiGKey, int inMinuteOffset) {
		WorkInstruction wi = WorkInstruction.hydrate(inWiGKey);
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, inMinuteOffset);
		wi.setEstimatedMoveTime(calendar.getTime());
		_hibernateApi.update(wi);
	}

	/**
	 * Finds or creates a POW named "YARD" for the AGV pool held in _agvPoolGkey.
	 */
	protected void ensureYardPow() {
		ChePool agvPool = ChePool.hydrate(_agvPoolGkey);
		ControlTestUtils.findOrCreatePow("YARD", agvPool);
	}

	/**
	 * Within one yard session, clears moves and history, all AGVs, the yard path model and the ASC
	 * moves.
	 */
	protected void purgeData() {
		startHibernateAtYard1111();
		YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());

		purgeMovesAndHistory();
		ControlTestUtils.purgeAllAgvs();
		YardTestUtils.purgeYardPathModel(model);
		IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
		ascMoveManager.deleteMoves();
		endHibernate();
	}

	@Override
	protected Serializable getAhtPoolToSchedule() {
		return _agvPoolGkey;
	}

	/**
	 * Runs the advanced AGV scheduler on the pool and scans its control actions for one whose
	 * ORDER category is "FirstTwin". The test fails if none is found. The completion event must be
	 * an IAgvSchedulerSolveCompletionEvent for the cast to succeed.
	 */
	protected ISolveStatusEvent runAdvancedAgvSchedulerAndAssertTwinControlAction() {
		ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), getAhtPoolToSchedule());
		boolean twinActionFound = false;
		for (IAhtControlAction controlAction : ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions()) {
			String order = controlAction.getControlActionType().getStructuredRepresentation().get(ControlActionTypeCategory.ORDER);
			if ("FirstTwin".equals(order)) {
				twinActionFound = true;
			}
		}
		assertTrue("Agv scheduler did NOT schedule a twin job.", twinActionFound);
		return solveStatusEvent;
	}

	/**
	 * Pool that is both scheduled and given the yard POW. Subclasses must set it first.
	 */
	protected Serializable _agvPoolGkey;

	private static final Logger LOGGER = Logger.getLogger(BaseOpportunisticTwinMoveSchedulerIntegrationTestCase.class);


}
