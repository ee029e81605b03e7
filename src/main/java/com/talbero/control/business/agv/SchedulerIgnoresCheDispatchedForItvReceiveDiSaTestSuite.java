package com.talbero.control.business.agv;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.dispatch.BaseDispatchAdditionalAhtTestCase;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Tests that the AGV scheduler leaves out CHEs dispatched for an ITV Receive DI (Drive Instruction), and which work queues
 * are served by an additional AHT, as the work assignment status of the dispatched DI changes.
 */
public class SchedulerIgnoresCheDispatchedForItvReceiveDiSaTestSuite extends BaseDispatchAdditionalAhtTestCase {

    /**
     * Each test method gets its own instance; the name is passed to the base test case.
     */
    public SchedulerIgnoresCheDispatchedForItvReceiveDiSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    @Override
	protected void setUp() throws Exception {
		super.setUp();

		// _chePoolGkey is static, so oneTimeSetup and the pool lookup run only for the first test
		// in the JVM. Later tests reuse the stored gkey.
		if ( _chePoolGkey == null ) {
            //Create CHE pool "AHT_VESSEL"
            oneTimeSetup();
            startHibernateAtYard1111();
            ChePool pool = ControlTestUtils.findOrCreateChePool("AHT_VESSEL");
            _chePoolGkey = pool.getPoolGkey();
            endHibernate();
        }
	}

    /***
     * No Work queue for Adding additional Che in a schedule when no Di (Drive Instruction) is dispatched.
     */
	public void testNoDiDispatched()
	{
		// This is the baseline: all four AGVs are schedulable, no work queue is served by an extra
		// AHT, and no pow has a decrement.
		assertCheForSchedulingContains("AGV01","AGV02","AGV03","AGV04");
		assertWqDispatchedForDiContains();
		assertMaxPmDecrementCount(Collections.<Long, Integer>emptyMap());
	}

    /***
     * No Work queue for Adding additional Che in a schedule when Di (Drive Instruction) is in planned.
     */
	public void testDiPlannedNotDispatched()
	{
		startHibernateAtYard1111();

		// A PLANNED DI that is never dispatched changes nothing in the baseline.
		createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);

		endHibernate();

		assertCheForSchedulingContains("AGV01","AGV02","AGV03","AGV04");
		assertWqDispatchedForDiContains();
		assertMaxPmDecrementCount(Collections.<Long, Integer>emptyMap());
	}

    /***
     * No Work queue for Adding additional Che in a schedule when DiType is other than ITV_RECEIVE.
     */
	public void testDiDispatchedNonItvReceive()
	{
		startHibernateAtYard1111();

		DriveInstruction di = createDriveInstruction(DriveInstructionStatusEnum.PLANNED);
		// The type is changed after creation. Even once dispatched to AGV01, a REPOSITION DI must
		// leave AGV01 schedulable and add no work queue.
		di.setDiType(DriveInstructionTypeEnum.REPOSITION);

		//Dispatch said created DI to an AGV (AGV01)
		dispatchDiToChe(di, "AGV01", WaStatusEnum.UNKNOWN);

		endHibernate();

		assertCheForSchedulingContains("AGV01","AGV02","AGV03","AGV04");
		assertWqDispatchedForDiContains();
		assertMaxPmDecrementCount(Collections.<Long, Integer>emptyMap());
	}

    /***
     * Testing that work queue added as additional Che in a schedule properly when Di (Drive Instruction) is dispatched and work assignment for AHT is updated with different status.
     */
	public void testDiDispatched()
	{
		startHibernateAtYard1111();

		DriveInstruction di = createDriveInstruction("WQ101_1",DriveInstructionStatusEnum.PLANNED);
		WorkAssignment wa = dispatchDiToChe(di, "AGV01", WaStatusEnum.UNKNOWN);

		Long powGkey = getPowGkey("QC101");

		getControlFinder().findActiveVesselPows(PowDispatchModeEnum.AUTO);

		Map<Long, Integer> expectedMaxPmDecrementCount =new HashMap<>();
		// One active dispatched DI expects the QC101 pow to have a max PM decrement count of
		// exactly 1.
		expectedMaxPmDecrementCount.put(powGkey,1);

		endHibernate();

		// AGV01 holds the active DI, so it drops out of scheduling.
		assertCheForSchedulingContains("AGV02","AGV03","AGV04");
		assertWqDispatchedForDiContains("WQ101_1");
		assertMaxPmDecrementCount(expectedMaxPmDecrementCount);

		// SENDING, SENT, ACCEPTED and PENDING_REJECTION all keep the DI active, and each asserts
		// the same state as UNKNOWN.
		advanceWaStatus(wa.getWorkassignmentGkey(), WaStatusEnum.SENDING);

		assertCheForSchedulingContains("AGV02","AGV03","AGV04");
		assertWqDispatchedForDiContains("WQ101_1");
		assertMaxPmDecrementCount(expectedMaxPmDecrementCount);

		advanceWaStatus(wa.getWorkassignmentGkey(), WaStatusEnum.SENT);

		assertCheForSchedulingContains("AGV02","AGV03","AGV04");
		assertWqDispatchedForDiContains("WQ101_1");
		assertMaxPmDecrementCount(expectedMaxPmDecrementCount);

		advanceWaStatus(wa.getWorkassignmentGkey(), WaStatusEnum.ACCEPTED);

		assertCheForSchedulingContains("AGV02","AGV03","AGV04");
		assertWqDispatchedForDiContains("WQ101_1");
		assertMaxPmDecrementCount(expectedMaxPmDecrementCount);

		advanceWaStatus(wa.getWorkassignmentGkey(), WaStatusEnum.PENDING_REJECTION);

		assertCheForSchedulingContains("AGV02","AGV03","AGV04");
		assertWqDispatchedForDiContains("WQ101_1");
		assertMaxPmDecrementCount(expectedMaxPmDecrementCount);

		// COMPLETED releases AGV01, clears WQ101_1 and removes the decrement.
		advanceWaStatus(wa.getWorkassignmentGkey(), WaStatusEnum.COMPLETED);

		assertCheForSchedulingContains("AGV01","AGV02","AGV03","AGV04");
		assertWqDispatchedForDiContains();
		assertMaxPmDecrementCount(Collections.<Long, Integer>emptyMap());

		// REJECTED and ABORTED must also leave the CHE released. Reaching them from COMPLETED
		// still gives the baseline.
		advanceWaStatus(wa.getWorkassignmentGkey(), WaStatusEnum.REJECTED);

		assertCheForSchedulingContains("AGV01","AGV02","AGV03","AGV04");
		assertMaxPmDecrementCount(Collections.<Long, Integer>emptyMap());

		advanceWaStatus(wa.getWorkassignmentGkey(), WaStatusEnum.ABORTED);

		assertCheForSchedulingContains("AGV01","AGV02","AGV03","AGV04");
		assertWqDispatchedForDiContains();
		assertMaxPmDecrementCount(Collections.<Long, Integer>emptyMap());
	}


    /***
     * Testing that work queue added as additional Che in a schedule properly when Di (Drive Instruction) is dispatched and work assignment for AHT is updated with different status. This is done on different pows.
     */
	public void testDiDispatchedDifferentPows()
	{
		startHibernateAtYard1111();

		DriveInstruction di1 = createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);
		WorkAssignment waAgv01 = dispatchDiToChe(di1, "AGV01", WaStatusEnum.UNKNOWN);

		// The three DIs target three different pows and differ in DI and WA status. All three
		// count as active.
		DriveInstruction di2 = createDriveInstruction("WQ103_2",DriveInstructionStatusEnum.UNDERWAY);
		WorkAssignment waAgv04 = dispatchDiToChe(di2, "AGV04", WaStatusEnum.ACCEPTED);

		DriveInstruction di3 = createDriveInstruction("WQ102_3",DriveInstructionStatusEnum.UNDERWAY);
		WorkAssignment waAgv02 = dispatchDiToChe(di3, "AGV02", WaStatusEnum.PENDING_REJECTION);

		Long powGkeyQc101 = getPowGkey("QC101");
		Long powGkeyQc102 = getPowGkey("QC102");
		Long powGkeyQc103 = getPowGkey("QC103");

		Map<Long, Integer> expectedMaxPmDecrementCount =new HashMap<>();
		expectedMaxPmDecrementCount.put(powGkeyQc101,1);
		expectedMaxPmDecrementCount.put(powGkeyQc102,1);
		expectedMaxPmDecrementCount.put(powGkeyQc103,1);

		endHibernate();

		// Only AGV03 is free, and each pow is decremented once.
		assertCheForSchedulingContains("AGV03");
		assertWqDispatchedForDiContains("WQ101_1", "WQ103_2", "WQ102_3");
		assertMaxPmDecrementCount(expectedMaxPmDecrementCount);

		// Each terminal status releases exactly one AGV, one work queue and one pow, in turn.
		advanceWaStatus(waAgv01.getWorkassignmentGkey(), WaStatusEnum.COMPLETED);

		assertCheForSchedulingContains("AGV01","AGV03");
		assertWqDispatchedForDiContains("WQ103_2", "WQ102_3");
		expectedMaxPmDecrementCount.remove(powGkeyQc101);
		assertMaxPmDecrementCount(expectedMaxPmDecrementCount);

		advanceWaStatus(waAgv02.getWorkassignmentGkey(), WaStatusEnum.ABORTED);

		assertCheForSchedulingContains("AGV01","AGV02","AGV03");
		assertWqDispatchedForDiContains("WQ103_2");
		expectedMaxPmDecrementCount.remove(powGkeyQc102);
		assertMaxPmDecrementCount(expectedMaxPmDecrementCount);

		advanceWaStatus(waAgv04.getWorkassignmentGkey(), WaStatusEnum.REJECTED);

		assertCheForSchedulingContains("AGV01","AGV02","AGV03","AGV04");
		assertWqDispatchedForDiContains();
		assertMaxPmDecrementCount(Collections.<Long, Integer>emptyMap());
	}

	/**
	 * Each status change runs in its own session, which ends before the next assertion opens a new
	 * one.
	 */
	private void advanceWaStatus(Long inWaGkey, WaStatusEnum inNewWaStatus)
	{
		startHibernateAtYard1111();
		WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
		wa.setWorkassignmentStatusEnum(inNewWaStatus);
		endHibernate();
	}

    /**
     * Asserts that exactly the given CHEs are considered for scheduling.
     *
     * @param inConsideredForScheduling names of the CHEs expected to be considered for scheduling
     */
	private void assertCheForSchedulingContains(String... inConsideredForScheduling)
	{
		startHibernateAtYard1111();
		Collection<String> chesForScheduling = listCheNamesConsideredForScheduling();

		// The size check plus containsAll gives exact equality only because the actual collection
		// is a Set with no duplicates.
		assertEquals("Total CHEs considered for scheduling should match", inConsideredForScheduling.length, chesForScheduling.size());
		assertTrue(chesForScheduling.containsAll(Arrays.asList(inConsideredForScheduling)));

		endHibernate();
	}

	private void assertWqDispatchedForDiContains(String... inWqHavingActiveItvReceiveDi)
	{
		startHibernateAtYard1111();
		Collection<String> wqHavingActiveItvReceiveDi = listWqNamesHavingActiveAdditionalAhtWas();

		// Same exact-match rule as for CHEs. With no arguments, the assertion expects an empty
		// result.
		assertEquals("Total work queues having active ITV Receive should match", inWqHavingActiveItvReceiveDi.length, wqHavingActiveItvReceiveDi.size());
		assertTrue(wqHavingActiveItvReceiveDi.containsAll(Arrays.asList(inWqHavingActiveItvReceiveDi)));

		endHibernate();
	}
	/**
	 * Lists names of all CHEs considered for scheduling.
	 *
	 * @return List of names of all CHEs considered for scheduling
	 */
	private Collection<String> listCheNamesConsideredForScheduling()
	{
		List<Che> ches = _agvSchedulerDbHelper.listChes(_chePoolGkey, Lists.newArrayList(CheKindEnum.AGV));

		// Names go into a Set, so duplicate short names would collapse and change the count being
		// asserted.
		return ches.stream().map(che -> che.getCheShortName()).collect(Collectors.toSet());
	}

	private Collection<String> listWqNamesHavingActiveAdditionalAhtWas()
	{
		Set<WorkQueue> wqs = _agvSchedulerDbHelper.listWorkQueuesServedByExtraAht(_chePoolGkey);

		return wqs.stream().map(wq -> wq.getWqName()).collect(Collectors.toSet());
	}

	private void assertMaxPmDecrementCount(Map<Long, Integer> inExpectedPowDecrementMap)
	{
		startHibernateAtYard1111();
		// The helper adds one occurrence per decrement, so the count per pow gkey is its
		// decrement.
		final Multiset<Long> powMaxPmDecrementList = HashMultiset.create();
		_ahtZoneProvider.updateMaxPmDecrementCountByDriveInstructions(powMaxPmDecrementList);
		endHibernate();

		// Convert Multiset to Map for easy asserting
		Map<Long, Integer> actualPowDecrementMap = new HashMap<>();
		// Iterating a Multiset visits each occurrence, so a key may be put more than once with the
		// same count. For example, {A, A, B} gives {A=2, B=1}.
		for (Long powGkey : powMaxPmDecrementList)
		{
			actualPowDecrementMap.put(powGkey, powMaxPmDecrementList.count(powGkey));
		}

		// Matching sizes plus per-entry equality make the maps equal. An empty expected map
		// requires that no pow be decremented.
		assertEquals("Expecting the max PM decrement count to be ", inExpectedPowDecrementMap.size(), actualPowDecrementMap.size());

		for (Map.Entry<Long, Integer> entry : inExpectedPowDecrementMap.entrySet())
		{
			assertEquals("Expecting the max PM decrement count for " + entry.getKey(), entry.getValue(), actualPowDecrementMap.get(entry.getKey()));
		}
	}

    private final AhtZoneProvider _ahtZoneProvider = new AhtZoneProvider();

    private final IAgvSchedulerDbHelper _agvSchedulerDbHelper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper", IAgvSchedulerDbHelper.class);

    /**
     * Static, so the gkey outlives each test instance; setUp relies on this.
     */
    private static Long _chePoolGkey;

}
