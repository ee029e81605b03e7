/*
 * Base for integration tests that run the AGV, ASH, ASC and CARMG schedulers at yard 1111 and then
 * check that the dispatched jobs ran and were recorded. A subclass supplies the container test
 * data with setDataList, builds the per-container map with resetDispachMap and records a work
 * assignment key per CheRole in each DispatchCheckList. Event handlers then call
 * markEventReceived, which marks items per job through processJobEvent and promotes an item to the
 * shared checklist once itemMarkedForAllJobs holds. waitForCheckListItem blocks on those shared
 * items, and assertCheTripHistory checks the persisted CHE trip history after the run.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.ICheTripHistoryManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.reader.AscCheFinderComponent;
import com.talbero.control.business.atoms.CheTripSegmentTypeEnum;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.atoms.TransferTimeHistoryTypeEnum;
import com.talbero.control.business.model.CheTripHistory;
import com.talbero.control.business.model.CheTripHistorySegment;
import com.talbero.control.business.model.TransferTimeHistory;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschToYardJobTestData;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses must supply the ASC blocks and the AHT pool to schedule; setUp and tearDown switch
 * verbose AGV logging on and off around each test.
 */
public abstract class SchedulerIntegrationTestCase extends BaseAutoJobExecutionTestCase {

	public SchedulerIntegrationTestCase(String inS) {
		super(inS);
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
		if(!_testEnvInitialized){
			_testEnvInitialized = true;
		}
		
		AgvTestUtils.setMoreVerboseLogging(true);
		// The yard model code comes from getYardModelCode, so a subclass can override it to load a
		// different model before the test body runs.
		changeModelForYard1111(getYardModelCode());
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();

		AgvTestUtils.setMoreVerboseLogging(false);
	}

	@Override
	protected void setUpOptimizationExtensions() {
		// Optimization extensions are set up and torn down only when
		// allowUseOfOtimizationExtensions returns true, which is false unless a subclass overrides
		// it.
		if(allowUseOfOtimizationExtensions()) {
			super.setUpOptimizationExtensions();
		}
	}

	@Override
	protected void tearDownOptimizationExtensions() {
		if(allowUseOfOtimizationExtensions()) {
			super.tearDownOptimizationExtensions();
		}
	}

	protected boolean allowUseOfOtimizationExtensions() {
		return false;
	}

	protected void assignTzAssociationGroup() {
		ControlTestUtils.assignTzAssociationGroup();
	}

	/**
	 * Entries come out in unit id order because the dispatch map is a TreeMap on unit id; the
	 * marked items of each role come from a HashSet, so their order is not fixed.
	 */
	protected void reportDispatchMap() {
		final StringBuilder sb = new StringBuilder();
		sb.append("\n--Report Dispatch Map--\n");
		for (Map.Entry<BaseCntrMoveTestData, DispatchCheckList> entry : getDispatchMap().entrySet()) {
			final BaseCntrMoveTestData testData = entry.getKey();
			sb.append("dispatch map[cntr=" + testData.getUnitId() + "]\n");
			final DispatchCheckList checklist = entry.getValue();
			for (final CheRole role : CheRole.values()) {
				Set<ICheckListItem> items = checklist.getMarkedItems(role);
				for (ICheckListItem item : items) {
					sb.append("    status[key=" + checklist.getWaKey(role)
							+ " role=" + role + " item="
							+ item + "]\n");
				}
			}
		}
		LOGGER.info(sb);
	}

	/**
	 * Because DispatchCheckList.isMarked returns true for a role that has no key, a role that no
	 * job uses makes itemMarkedForAllJobs true, and the item is then marked here. An item can be
	 * marked once for each role that passes.
	 */
	protected void reconcileCheckList() {
		// Make sure all processed items are checked all of the roles
		for (ICheckListItem item : getCheckListItemValues()) {
			if (isCheckListItemMarked(item))
				continue;
			for (CheRole role : CheRole.values()) {
				if (itemMarkedForAllJobs(role, item)) {
					LOGGER.info("Reconciling check list [role=" + role
							+ " item=" + item + "]");
					markCheckListItem(item);
				}
			}
		}

	}

	/*
	 * Helper method to wait for a check list item
	 */
	protected void waitForCheckListItem(ICheckListItem inItemToWaitFor, long inTimeOutSecs) {
		try {
			// getValue blocks for up to inTimeOutSecs seconds.
			getCheckListItem(inItemToWaitFor).getValue(inTimeOutSecs, TimeUnit.SECONDS);
		} catch (BizFailure e) {

			// When getValue raises BizFailure, the checklist is reconciled first. The test fails
			// only if the checklist is still incomplete afterwards, so items completed only by
			// reconciliation do not fail it.
			reconcileCheckList();
			reportCheckList();
			if(!checkListComplete())
				fail("Timed out waiting for " + inItemToWaitFor
						+ ", first incomplete checklist item: "
						+ getFirstUncompletedCheckListItem() + getCheckListAsString(null));
		}

	}

	/**
	 * For each role with a real work assignment key, this checks that the trip completed with code
	 * CMPL, that its segments are consistent with the job step projections and EC events, and
	 * finally that every ARRIVAL and DEPARTURE transfer time history links to a trip segment.
	 */
	protected static void assertCheTripHistory(DispatchCheckList inDispatchCheckList ) {

		for (CheRole cheRole : CheRole.values()) {
			Serializable waGKey = inDispatchCheckList.getWaKey(cheRole);

			// TBD_GKEY and null both mean no assignment for this role, and work assignments
			// without a job type are skipped too.
			if (!TBD_GKEY.equals(waGKey) && waGKey != null) {
				WorkAssignment wa = WorkAssignment.hydrate(waGKey);

				if(wa == null || wa.getWorkassignmentJobType() == null) {
					continue;
				}

				CheTripHistory trip = CheTripHistory.findBy(waGKey);
				assertNotNull("CHE trip is not found for a projectable " + wa.describeWa(), trip);
				assertEquals("incorrect CHE trip's completion code for " + wa.describeWa(), "CMPL", trip.getCthCompletionCode());

				List<CheTripHistorySegment> segments = CheTripHistorySegment.findAll(trip.getCthGkey());
				assertTrue("CHE trip segments are not found for a projectable " + wa.describeWa(), !segments.isEmpty());

				int counter=0;
				// If several segments share a type, the later one overwrites the event gkey stored
				// for that type.
				Map<CheTripSegmentTypeEnum, Long> eventGkeys = new HashMap<>();
				CheTripSegmentTypeEnum prevSegType = null;
				Date prevSegProjTime = null;
				int jspCount = wa.getWorkassignmentJobStepProjections().size();
				int projectedSegCount = 0;
				for (CheTripHistorySegment seg : segments) {
					// A mandatory type seen twice counts twice, so the exact count check below
					// fails on duplicates as well as on gaps.
					if (MANDATORY_TRIP_SEGMENTS.contains(seg.getCthsType())) counter++;
					eventGkeys.put(seg.getCthsType(), seg.getCthsEcEventGkey());
					if (seg.getCthsEcEventGkey() != null) {
						assertNotNull("Segment[" + seg.getCthsType() + "] is missing the actual time for " + wa.describeWa(), seg.getCthsActualTime());
						if (wa.getWorkassignmentChe().isAutomatedChe() && CheTripSegmentTypeEnum.FINISH.equals(seg.getCthsType())) {
							assertNotNull("Segment[" + seg.getCthsType() + "] is missing the projected time for " + wa.describeWa(), seg.getCthsProjectedTime());
						}
					}

					// Only segments with both projected and actual times take part in the ordering
					// check. ENTRY_THROUGH and EXIT_THROUGH are neither checked nor used as the
					// new reference. For example, projected times START 10:00, then EXIT_FROM
					// 10:05, then ENTRY_TO 10:03 fail on ENTRY_TO.
					if (seg.getCthsProjectedTime() != null) {
						projectedSegCount++;
						if (seg.getCthsActualTime() != null) {
							if (prevSegProjTime == null) {
								prevSegProjTime = seg.getCthsProjectedTime();
							} else if (!CheTripSegmentTypeEnum.ENTRY_THROUGH.equals(seg.getCthsType()) && !CheTripSegmentTypeEnum.EXIT_THROUGH.equals(seg.getCthsType())) {
								assertTrue("Projected CHE trip segment times " + prevSegType + " >> " + seg.getCthsType() + " are not consistent with actual for " + wa.describeWa(),
										seg.getCthsProjectedTime().getTime() >= prevSegProjTime.getTime());
								prevSegProjTime = seg.getCthsProjectedTime();
							}
						}
						// prevSegType follows every projected segment, including the through
						// segments, so the failure message may name a segment that was not the
						// reference time.
						prevSegType = seg.getCthsType();
					}
				}
				// Each job step projection must show up as at least one projected segment; extra
				// projected segments are allowed.
				assertTrue("Not all JSPs were reflected in CHE trip history for " + wa.describeWa(), projectedSegCount >= jspCount);

				// Repositioning and ASC inbound/intrastack jobs are not required to record every mandatory segment
				if (!CheInstructionTypeEnum.AGV_REPOSITION.equals(wa.getWorkassignmentJobType()) &&
						!CheInstructionTypeEnum.ASC_INBOUND.equals(wa.getWorkassignmentJobType()) &&
						!CheInstructionTypeEnum.ASC_INTRASTACK.equals(wa.getWorkassignmentJobType())){
					assertTrue("Expect " + MANDATORY_TRIP_SEGMENTS.size() + " trip history segments but found " + counter + " for "+wa.describeWa(), MANDATORY_TRIP_SEGMENTS.size() == counter);
				}
				// Every EC event recorded against the work assignment that the trip history
				// manager maps to a segment type must have a segment of that type carrying an
				// event gkey.
				DomainQuery ecEventQuery = QueryUtils.createDomainQuery("EcEvent")
						.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, waGKey));
				List<EcEvent> allWaEvents = HibernateApi.getInstance().findEntitiesByDomainQuery(ecEventQuery);

				ICheTripHistoryManager cheTripHistoryManager = getCheTripManager();

				for(EcEvent event : allWaEvents) {
					if(cheTripHistoryManager.isRelevant(event.getEceventTypeDescription())) {
						CheTripSegmentTypeEnum segType = cheTripHistoryManager.getRelevantTripSegmentType(event.getEceventTypeDescription(),
																						wa.getWorkassignmentJobType(),
																						event.getEceventSubType());
						if(segType != null) {
							assertNotNull("Relevant EC event has CHE trip history segment[" + segType + "] missing for"+wa.describeWa(), eventGkeys.get(segType));
						}
					}
				}
			}
		}

		// This query is not filtered by work assignment, so it checks every ARRIVAL and DEPARTURE
		// record in the database, and it runs even when no role had a key.
		List<TransferTimeHistory> timeHistories = HibernateApi.getInstance().findEntitiesByDomainQuery(
						QueryUtils.createDomainQuery("TransferTimeHistory")
										.addDqPredicate(PredicateFactory.in(ControlField.TTHISTORY_TYPE,
														Arrays.asList(TransferTimeHistoryTypeEnum.ARRIVAL, TransferTimeHistoryTypeEnum.DEPARTURE))));
		for (TransferTimeHistory timeHistory : timeHistories) {
			assertNotNull("Missing CHE trip segment link on transfer time history for " + timeHistory.getTthistoryChe().getCheShortName() + " " + timeHistory.getTthistoryType(),
							timeHistory.getTthistoryCheTripHistorySegment());

		}

	}

	/**
	 * Creates a full-block allocation range for the unit when the carry instruction's destination
	 * bin has a stack block ancestor at level 2; with no destination, no bin or no block, nothing
	 * is created.
	 */
	protected void allocateRangesForDschUnit(@NotNull BasicVesselDschToYardJobTestData testData) {

		try {
			startHibernateAtYard1111();

			UnitFacilityVisit ufv = testData.getUfv();
			WorkInstruction wi = testData.getCarryWi();
			LOGGER.info("adding allocation ranges for " + wi.describeWi());
			LocPosition destination = wi.getWiToPosition();
			AbstractBin bin = destination == null ? null : destination.getPosBin();
			Long alloc_lvl = 2L;
			AbstractBin blockBin = bin == null ? null : bin.findAncestorBinAtLevel(alloc_lvl);
			StackBlock block = StackBlock.downcast(blockBin);
			if (block != null) {
				YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv, block);

			}
		} catch (Exception inEx) {
			LOGGER.error(CarinaUtils.getStackTrace(inEx));

		} finally {
			endHibernate();
		}
	}

	/**
	 * Like allocateRangesForDschUnit, this opens a Hibernate session at yard 1111, logs any
	 * exception without rethrowing it and always ends the session.
	 */
	protected void rebuildLivePositionableCacheForYard1111() {

		try {
			startHibernateAtYard1111();

			Long yardGkey = getYrd1111().getYrdGkey();
			YardTestUtils.rebuildLivePositionableCacheForYard(yardGkey);
		} catch(Exception ex) {
			LOGGER.error("failed to rebuildLivePositionableCacheForYard for yard111" + CarinaUtils.getStackTrace(ex));
		} finally {
			endHibernate();
		}
	}

	/**
	 * Each of the four items is optional; a null item or one already marked on the shared
	 * checklist is skipped. A non-null item is first marked for the job whose key for that role
	 * matches, then promoted to the shared checklist once every job has it.
	 */
	protected void markEventReceived(
			@Nullable Serializable inWorkAssignmentGkey,
			ICheckListItem inUnladenJobEvent, ICheckListItem inFetchJobEvent,
			ICheckListItem inLadenJobEvent, ICheckListItem inPutJobEvent) {

		// Events that carry no work assignment cannot be matched to a job, so they are ignored.
		if (inWorkAssignmentGkey == null) {
			return;
		}

		if (inUnladenJobEvent != null && !isCheckListItemMarked(inUnladenJobEvent)) {

			processJobEvent(inWorkAssignmentGkey, CheRole.UNLADEN_CARRY, inUnladenJobEvent);

			if (itemMarkedForAllJobs(CheRole.UNLADEN_CARRY, inUnladenJobEvent)) {
				markCheckListItem(inUnladenJobEvent);
			}

		}

		if (inFetchJobEvent != null && !isCheckListItemMarked(inFetchJobEvent)) {

			processJobEvent(inWorkAssignmentGkey, CheRole.FETCH, inFetchJobEvent);

			if (itemMarkedForAllJobs(CheRole.FETCH, inFetchJobEvent)) {
				markCheckListItem(inFetchJobEvent);
			}
		}

		if (inLadenJobEvent != null && !isCheckListItemMarked(inLadenJobEvent)) {

			processJobEvent(inWorkAssignmentGkey, CheRole.LADEN_CARRY, inLadenJobEvent);

			if (itemMarkedForAllJobs(CheRole.LADEN_CARRY, inLadenJobEvent)) {
				markCheckListItem(inLadenJobEvent);
			}

		}

		if (inPutJobEvent != null && !isCheckListItemMarked(inPutJobEvent)) {

			processJobEvent(inWorkAssignmentGkey, CheRole.PUT, inPutJobEvent);

			if (itemMarkedForAllJobs(CheRole.PUT, inPutJobEvent)) {
				markCheckListItem(inPutJobEvent);
			}

		}

	}


	protected abstract List<Serializable> getAscBlocksToSchedule();

	/**
	 * The solve runs for the AHT pool given by getAhtPoolToSchedule, and a failed solve status
	 * fails the test at once instead of returning.
	 */
	protected ISolveStatusEvent runBasicAgvScheduler() {
		ISolveStatusEvent solveStatusEvent = ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(),getAhtPoolToSchedule());
		if(solveStatusEvent.isFailure()) {
			fail("Problem solver returned with a failed status");
		}
		return solveStatusEvent;
	}

	protected ISolveStatusEvent runAdvancedAgvScheduler(){
		ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(),getAhtPoolToSchedule());
		if(solveStatusEvent.isFailure()) {
			fail("Problem solver returned with a failed status");
		}
		return solveStatusEvent;
	}

	protected ISolveStatusEvent runAdvancedAshScheduler(){
		ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAshScheduler(getTestUserContextAtYrd1111(),getAhtPoolToSchedule());
		if(solveStatusEvent.isFailure()) {
			fail("Problem solver returned with a failed status");
		}
		return solveStatusEvent;
	}

	protected abstract Serializable getAhtPoolToSchedule();

	/**
	 * A new provider is built on each call from the default ASCID configuration and writes its
	 * output under build/testresults/ followed by the test name, so each test gets its own folder.
	 */
	private AscTestConfigurationProvider getAscidConfigProvider() {
		AscTestConfigurationProvider configProvider = new AscTestConfigurationProvider(AscTestUtils.getDefaultAscidConfigProvider());
		configProvider.setOutputPath("build/testresults/" +getTestName());
		return configProvider;
	}

	private AscTestConfigurationProvider getCarmgConfigProvider() {
		AscTestConfigurationProvider configProvider = new AscTestConfigurationProvider(AscTestUtils.getDefaultCarmgConfigProvider());
		configProvider.setOutputPath("build/testresults/" + getTestName());
		return configProvider;
	}

	@Nullable
	protected ISolveStatusEvent runCarmgScheduler(@NotNull Serializable inBlockGkey) {
		return runAscScheduler(inBlockGkey, ControlProblemTypeEnum.CARMG_SCHEDULER);
	}

	@Nullable
	protected ISolveStatusEvent runAscScheduler(@NotNull Serializable inBlockGkey) {
		return runAscScheduler(inBlockGkey, ControlProblemTypeEnum.ASC_IDR_SCHEDULER);
	}

	/**
	 * Only ASC_IDR_SCHEDULER and CARMG_SCHEDULER are handled; any other type logs a warning and
	 * returns null. For ASC_IDR the CHE finder is set to also consider CHEs from other blocks.
	 */
	@Nullable
	private ISolveStatusEvent runAscScheduler(@NotNull Serializable inBlockGkey, @NotNull ControlProblemTypeEnum inControlProblemTypeEnum) {
		AscTestConfigurationProvider configurationProvider;
		if(ControlProblemTypeEnum.ASC_IDR_SCHEDULER.equals(inControlProblemTypeEnum)) {
			configurationProvider = getAscidConfigProvider();
			configurationProvider.findComponent(AscCheFinderComponent.class).setExcludeCheFromDifferentBlock(false);
		} else if(ControlProblemTypeEnum.CARMG_SCHEDULER.equals(inControlProblemTypeEnum)) {
			configurationProvider = getCarmgConfigProvider();
		} else {
			LOGGER.warn("Unknown type of scheduler directed to run " + inControlProblemTypeEnum);
			return null;
		}


		UserContext userContext = getAdminUserContextAtYrd1111();
		AscSchedulerSolveContext solveContext = new AscSchedulerSolveContext(inBlockGkey, configurationProvider);
		try {
			// The scheduler callable runs on the calling thread, so the method returns only once
			// the solve is done; any exception it throws is logged and rethrown as a
			// RuntimeException.
			AscSchedulerTestResults results = (new BaseAscDataTestCase.AscSchedulerCallable(userContext, solveContext, inControlProblemTypeEnum)).call();
			return results.getSolveStatusEvent();
		} catch(Exception e) {
			String message = "exception while running asc scheduler for block: " + inBlockGkey;
			LOGGER.error(message, e);
			throw new RuntimeException(e);
		}
	}

	protected void runAscSchedulerForBlocks(List<Serializable> inBlockGkeys, int inMaxTestCompletionTime) {
		runAscSchedulerForBlocks(inBlockGkeys, inMaxTestCompletionTime, ControlProblemTypeEnum.ASC_IDR_SCHEDULER);
	}

	protected void runCarmgSchedulerForBlocks(List<Serializable> inBlockGkeys, int inMaxTestCompletionTime){
		runAscSchedulerForBlocks(inBlockGkeys, inMaxTestCompletionTime, ControlProblemTypeEnum.CARMG_SCHEDULER);
	}

	/**
	 * Runs the scheduler for each block in list order, then sleeps until the transport interchange
	 * time of the move at index 1 in the first solve that returned a results model, so the test
	 * can observe that move.
	 */
	private void runAscSchedulerForBlocks(List<Serializable> inBlockGkeys,
										  int inMaxTestCompletionTime,
										  @NotNull ControlProblemTypeEnum inControlProblemTypeEnum){
		Date interchangeTime = null;
		for(Serializable blockGkey : inBlockGkeys) {
			ISolveStatusEvent statusEvent = runAscScheduler(blockGkey, inControlProblemTypeEnum);
			if (interchangeTime == null) {
				AscSolveCompletionEvent solutionEvent = (AscSolveCompletionEvent)statusEvent.getCompletionEvent();
				IAscModel resultsModel = solutionEvent.getResultsModel();
				if (resultsModel != null) {
					IAscMove firstMove = resultsModel.getMoves().getByIndex(1);
					interchangeTime = firstMove.getTransportInterchangeTime();
				}
			}
		}

		// With no interchange time, delta is the gap between two calls to the clock, close to
		// zero, so no sleep happens. With an interchange 90,500 ms ahead, delta is 90500 and
		// integer division gives 90 seconds.
		long delta = (((interchangeTime != null) ? interchangeTime.getTime() : ArgoUtils.timeNowMillis()) - ArgoUtils.timeNowMillis());
		int sleepSecs = new Long(delta / 1000).intValue();

		LOGGER.info("First ASC move scheduled to interchange at " + interchangeTime + " current time is " +
				(new Date()) + " sleeping " + sleepSecs + " secs");

		if (sleepSecs > 0) {
			// Only sleep when the wait fits within the allowed test completion time
			if (sleepSecs < inMaxTestCompletionTime) {
				sleep(sleepSecs);
			} else {
				LOGGER.error("sleepSecs value is too high, no sleep");
			}
		}
	}

	protected List<? extends BaseCntrMoveTestData> getDataList() {
		return _dataList;
	}

	/**
	 * Keys compare by unit id alone, so two test data objects with the same unit id share one
	 * checklist, and every unit id must be non-null for compareTo.
	 */
	public void resetDispachMap(){
		_dispatchMap = new TreeMap<BaseCntrMoveTestData, DispatchCheckList>(
				new Comparator<BaseCntrMoveTestData>() {
					@Override
					public int compare(final BaseCntrMoveTestData inTestData1,
									   final BaseCntrMoveTestData inTestData2) {
						return inTestData1.getUnitId().compareTo(
								inTestData2.getUnitId());
					}
				});
	}

	public Map<BaseCntrMoveTestData, DispatchCheckList> getDispatchMap() {
		return _dispatchMap;
	}

	public void setDataList(List<? extends BaseCntrMoveTestData> inDataList) {
		_dataList = inDataList;
	}

	/**
	 * Every entry of the data list must have a checklist in the dispatch map, or the lookup
	 * returns null. Only jobs whose key for the role equals inWorkAssignmentGkey are marked, but
	 * the state of every job is logged.
	 */
	protected void processJobEvent(Serializable inWorkAssignmentGkey,
								   CheRole inRole, ICheckListItem inCheckListItem) {
		for (BaseCntrMoveTestData data : getDataList()) {
			DispatchCheckList checklist = getDispatchMap().get(data);
			if (inWorkAssignmentGkey.equals(checklist.getWaKey(inRole))) {
				checklist.markItem(inRole, inCheckListItem);
			}
			LOGGER.info("JobEvent: Item State[key="
					+ checklist.getWaKey(inRole)
					+ " role=" + inRole + " item=" + inCheckListItem
					+ " value=" + checklist.isMarked(inRole, inCheckListItem)
					+ "]");
		}
	}

	/**
	 * An empty data list gives true. The loop stops at the first job that lacks the item, and a
	 * job with no key for the role counts as marked.
	 */
	protected boolean itemMarkedForAllJobs(CheRole inRole, ICheckListItem inItem) {
		boolean result = true;
		for (BaseCntrMoveTestData data : getDataList()) {
			DispatchCheckList checklist = getDispatchMap().get(data);
			if (!checklist.isMarked(inRole, inItem)) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * The Hibernate session at yard 1111 is opened only around the listen call.
	 */
	protected boolean listenForEvent(@NotNull final String inCheShortName, @NotNull final String inEventType, @NotNull final ControlTestUtils.WaitForEventClassEnum inEventClassEnum) {
		startHibernateAtYard1111();
		boolean result = ControlTestUtils.listenForCheEvent(inCheShortName, inEventType, inEventClassEnum);
		endHibernate();
		return result;
	}

	protected String getYardModelCode() {
		return YARD_MODEL_CODE;
	}


	/**
	 * Possible roles for cranes to enact
	 */
	public enum CheRole {
		FETCH,
		PUT,
		UNLADEN_CARRY,
		LADEN_CARRY,
	}

	/**
	 * Class that keeps track of what we want to monitor in a per container
	 * sense
	 */
	public static class DispatchCheckList {

		/**
		 * Getter for property 'waKey'.
		 * 
		 * @return Value for property 'waKey'.
		 */
		@Nullable
		public Serializable getWaKey(CheRole inRole) {
			WaCheckList list = _waCheckListMap.get(inRole);
			if (list != null) {
				return list.getKey();
			}
			return null;
		}

		/**
		 * Setter for property 'waKey'.
		 * 
		 * @param inWaKey
		 *            Value to set for property 'waKey'.
		 */
		public void setWaKey(CheRole inRole, Serializable inWaKey) {

			// inWaKey must not be null, since equals is called on it. Setting a different key
			// replaces the role's list and drops its marks, while setting the same key again keeps
			// them.
			if (!inWaKey.equals(getWaKey(inRole))) {
				_waCheckListMap.put(inRole, new WaCheckList(inWaKey));
				LOGGER.info(String.format(
						"DispatchCheckList: Set Key[key=%s role=%s]", inWaKey,
						inRole.name()));
			}
		}

		/**
		 * Set that an item has been performed.
		 * 
		 * @param inRole
		 *            role inItem performed for
		 * @param inItem
		 *            item checked
		 */
		public void markItem(CheRole inRole, ICheckListItem inItem) {
			// Marks for a role with no key are dropped without any log entry.
			WaCheckList list = _waCheckListMap.get(inRole);
			if (list != null) {
				list.mark(inItem);
				LOGGER.info(String
						.format("DispatchCheckList: Check Item[key=%s role=%s item=%s]",
								list.getKey(), inRole.name(), inItem));
			}
		}

		/**
		 * Returns whether an item for a given role has been marked.
		 * 
		 * @param inRole
		 *            role inItem performed for
		 * @param inItem
		 *            check list item to look for
		 * @return true if item is checked or no key is set for the role, else false
		 */
		public boolean isMarked(CheRole inRole, ICheckListItem inItem) {
			WaCheckList list = _waCheckListMap.get(inRole);
			if (list != null) {
				return list.isMarked(inItem);
			}
			return true;
		}

		public Set<ICheckListItem> getMarkedItems(CheRole inRole) {
			// A copy is returned, so callers cannot change the marks of the role.
			Set<ICheckListItem> markedItems = new HashSet<ICheckListItem>();
			WaCheckList list = _waCheckListMap.get(inRole);
			if (list != null)
				markedItems.addAll(list.getMarkedItems());
			return markedItems;
		}

		/**
		 * Pairs one work assignment key with the set of items marked for it; the set only grows,
		 * and duplicate marks leave it unchanged.
		 */
		private static class WaCheckList {
			WaCheckList(Serializable inKey) {
				_key = inKey;
			}

			/**
			 * Getter for property 'key'.
			 * 
			 * @return Value for property 'key'.
			 */
			public Serializable getKey() {
				return _key;
			}

			/**
			 * Mark this item as performed.
			 * 
			 * @param inItem
			 *            item performed
			 */
			public void mark(ICheckListItem inItem) {
				_items.add(inItem);
			}

			/**
			 * Get whether this item has been performed.
			 * 
			 * @param inItem
			 *            item to check value for
			 * 
			 * @return true if the item has been marked, else false
			 */
			public boolean isMarked(ICheckListItem inItem) {
				return _items.contains(inItem);
			}

			public Set<ICheckListItem> getMarkedItems() {
				// This is the live set, not a copy; DispatchCheckList.getMarkedItems copies it
				// before handing it out.
				return _items;
			}

			private Serializable _key;
			private Set<ICheckListItem> _items = new HashSet<ICheckListItem>();
		}

		private Map<CheRole, WaCheckList> _waCheckListMap = new HashMap<CheRole, WaCheckList>();
	}

	/**
	 * Key that assertCheTripHistory skips in the same way as a null key.
	 */
	protected static final Long TBD_GKEY = -1L;
	private static final String YARD_MODEL_CODE = "45001";

	/**
	 * Static, so it is shared by every test instance in the JVM; setUp sets it on first use.
	 */
	private static boolean _testEnvInitialized = false;
	
	/**
	 * Both must be set, with setDataList and resetDispachMap, before processJobEvent,
	 * itemMarkedForAllJobs or reportDispatchMap is called.
	 */
	private List<? extends BaseCntrMoveTestData> _dataList;
	private Map<BaseCntrMoveTestData, DispatchCheckList> _dispatchMap;
	private static ICheTripHistoryManager getCheTripManager(){
		// Looks up the bean named cheTripHistoryManager on each call, so it works from the static
		// assertCheTripHistory.
		return (ICheTripHistoryManager)Roastery.getBean("cheTripHistoryManager");
	}

	private static final Logger LOGGER = Logger.getLogger(SchedulerIntegrationTestCase.class);
	/**
	 * assertCheTripHistory expects exactly one segment of each of these four types, except for AGV
	 * reposition, ASC inbound and ASC intrastack jobs.
	 */
	private static final List<CheTripSegmentTypeEnum> MANDATORY_TRIP_SEGMENTS =Arrays.asList( new CheTripSegmentTypeEnum[]
			{CheTripSegmentTypeEnum.START, CheTripSegmentTypeEnum.EXIT_FROM, CheTripSegmentTypeEnum.ENTRY_TO,
					CheTripSegmentTypeEnum.FINISH});

	static {

		// Keeps this logger at INFO whatever the root configuration is, so the checklist and
		// dispatch logging stays visible.
		LOGGER.setLevel(Level.INFO);
	}

}
