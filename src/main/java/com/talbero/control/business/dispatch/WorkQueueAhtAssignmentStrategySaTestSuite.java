/*
 * Tests a Groovy dispatch script, loaded through GroovyHelper, that decides whether a CHE is
 * available and pairs work queues with CHEs by drive time. setUp builds EasyMock work queues,
 * points of work and five CHEs in record state, and a drive-time map keyed "wqGkey,cheGkey". It
 * hands the script an anonymous calculator that reads that map. Each test fills the map, replays
 * only the mocks the script will touch, calls a script method through a private delegator and
 * checks the returned map. Mocks must be replayed before the script calls them, because a mock in
 * record state does not return its stubbed values.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.model.IWorkQueueAhtAssigner;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;

/**
 * JUnit 3 style suite: TestCase runs every public method whose name starts with "test", calling
 * setUp before each, so every test gets fresh mocks and a fresh drive-time map.
 */
public class WorkQueueAhtAssignmentStrategySaTestSuite extends TestCase {
	/**
	 * The name is the test method TestCase will run for this instance.
	 */
	public WorkQueueAhtAssignmentStrategySaTestSuite(@NotNull String inS) {
		super(inS);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();

		// The static helper is rebuilt on every setUp, so a drive-time calculator injected by an
		// earlier test does not carry over.
		_groovyHelper = GroovyHelper.create(WQ_AHT_ASSIGNMENT_STRATEGY_GROOVY);

		_pow1 = EasyMock.createMock(PointOfWork.class);
		// anyTimes lets the script read the key any number of times, including never, without an
		// expectation failure.
		EasyMock.expect(_pow1.getPointofworkGkey()).andReturn(1L).anyTimes();

		_wq1 = EasyMock.createMock(WorkQueue.class);
		EasyMock.expect(_wq1.getWqGkey()).andReturn(1L).anyTimes();
		// Each work queue reaches its point of work through the work shift, and queue n pairs with
		// point of work n by gkey.
		EasyMock.expect(_wq1.getWqPowViaWorkShift()).andReturn(_pow1).anyTimes();

		_pow2 = EasyMock.createMock(PointOfWork.class);
		EasyMock.expect(_pow2.getPointofworkGkey()).andReturn(2L).anyTimes();

		_wq2 = EasyMock.createMock(WorkQueue.class);
		EasyMock.expect(_wq2.getWqGkey()).andReturn(2L).anyTimes();
		EasyMock.expect(_wq2.getWqPowViaWorkShift()).andReturn(_pow2).anyTimes();

		_pow3 = EasyMock.createMock(PointOfWork.class);
		EasyMock.expect(_pow3.getPointofworkGkey()).andReturn(3L).anyTimes();

		_wq3 = EasyMock.createMock(WorkQueue.class);
		EasyMock.expect(_wq3.getWqGkey()).andReturn(3L).anyTimes();
		EasyMock.expect(_wq3.getWqPowViaWorkShift()).andReturn(_pow3).anyTimes();

		// List order wq1, wq2, wq3 is what the tie tests rely on when they expect assignment to
		// follow order.
		_allWorkQueues = new ArrayList<WorkQueue>();
		_allWorkQueues.add(_wq1);
		_allWorkQueues.add(_wq2);
		_allWorkQueues.add(_wq3);

		_aht1 = EasyMock.createMock(Che.class);
		EasyMock.expect(_aht1.getCheGkey()).andReturn(1L).anyTimes();
		// mockAvailableChe gives all five CHEs the profile that testAvailabilityOfChe expects to
		// pass.
		mockAvailableChe(_aht1);

		_aht2 = EasyMock.createMock(Che.class);
		EasyMock.expect(_aht2.getCheGkey()).andReturn(2L).anyTimes();
		mockAvailableChe(_aht2);

		_aht3 = EasyMock.createMock(Che.class);
		EasyMock.expect(_aht3.getCheGkey()).andReturn(3L).anyTimes();
		mockAvailableChe(_aht3);

		_aht4 = EasyMock.createMock(Che.class);
		EasyMock.expect(_aht4.getCheGkey()).andReturn(4L).anyTimes();
		mockAvailableChe(_aht4);

		_aht5 = EasyMock.createMock(Che.class);
		EasyMock.expect(_aht5.getCheGkey()).andReturn(5L).anyTimes();
		mockAvailableChe(_aht5);

		// Keys join a work queue gkey and a CHE gkey with a comma, so "2,3" is the time from aht3
		// to wq2.
		_wqCheDriveTimes = new HashMap();

		IWqCheDriveTimeCalculator driveTimeCalculator = new IWqCheDriveTimeCalculator() {
			@Override
			public Double getDriveTimeForCheToWorkQueue(WorkQueue inWorkQueue, Che inChe) {
				// A pair with no entry returns null, which is how the tests model an unknown drive
				// time. The gkey getters are called here, so the script can only use this
				// calculator once those mocks are replayed.
				return _wqCheDriveTimes.get(inWorkQueue.getWqGkey() + "," + inChe.getCheGkey());
			}

			@Override
			public void setDriveTimeManager(IDriveTimeManager inDriveTimeManager) {
			}
		};

		// The calculator must be in place before findClosestChes runs, which is why it is injected
		// in setUp and not in each test.
		IWorkQueueAhtAssigner iAdditionalAhtAssigner = (IWorkQueueAhtAssigner) _groovyHelper.invokeMethod("setWqCheDriveTimeCalculator", new Object[]{driveTimeCalculator});

	}

	public void testAvailabilityOfChe() {
		// Each CHE built here differs from the available profile in one stubbed value: charging,
		// suspended auto dispatch, offline, or red battery. The yellow, not-charging CHE is a
		// control case that should pass.
		Che ahtBatteryYellowAndCharging = EasyMock.createMock(Che.class);
		EasyMock.expect(ahtBatteryYellowAndCharging.isOnline()).andReturn(true).anyTimes();
		EasyMock.expect(ahtBatteryYellowAndCharging.getCheEnergyStateEnum()).andReturn(BatteryStateEnum.YELLOW).anyTimes();
		EasyMock.expect(ahtBatteryYellowAndCharging.getCheIsCharging()).andReturn(true).anyTimes();
		EasyMock.expect(ahtBatteryYellowAndCharging.getCheSuspendAutoDispatch()).andReturn(false).anyTimes();
		EasyMock.expect(ahtBatteryYellowAndCharging.getCheJobStepStateEnum()).andReturn(CheJobStepStateEnum.IDLE).anyTimes();

		Che ahtBatteryYellowNotCharging = EasyMock.createMock(Che.class);
		EasyMock.expect(ahtBatteryYellowNotCharging.isOnline()).andReturn(true).anyTimes();
		EasyMock.expect(ahtBatteryYellowNotCharging.getCheEnergyStateEnum()).andReturn(BatteryStateEnum.YELLOW).anyTimes();
		EasyMock.expect(ahtBatteryYellowNotCharging.getCheIsCharging()).andReturn(false).anyTimes();
		EasyMock.expect(ahtBatteryYellowNotCharging.getCheSuspendAutoDispatch()).andReturn(false).anyTimes();
		EasyMock.expect(ahtBatteryYellowNotCharging.getCheJobStepStateEnum()).andReturn(CheJobStepStateEnum.IDLE).anyTimes();

		Che ahtSuspendAutoDispatch = EasyMock.createMock(Che.class);
		EasyMock.expect(ahtSuspendAutoDispatch.isOnline()).andReturn(true).anyTimes();
		EasyMock.expect(ahtSuspendAutoDispatch.getCheEnergyStateEnum()).andReturn(BatteryStateEnum.GREEN).anyTimes();
		EasyMock.expect(ahtSuspendAutoDispatch.getCheSuspendAutoDispatch()).andReturn(true).anyTimes();
		EasyMock.expect(ahtSuspendAutoDispatch.getCheJobStepStateEnum()).andReturn(CheJobStepStateEnum.IDLE).anyTimes();

		Che ahtTechRed = EasyMock.createMock(Che.class);
		EasyMock.expect(ahtTechRed.getCheGkey()).andReturn(6L).anyTimes();
		EasyMock.expect(ahtTechRed.isOnline()).andReturn(false).anyTimes();
		EasyMock.expect(ahtTechRed.getCheEnergyStateEnum()).andReturn(BatteryStateEnum.GREEN).anyTimes();
		EasyMock.expect(ahtTechRed.getCheSuspendAutoDispatch()).andReturn(false).anyTimes();
		EasyMock.expect(ahtTechRed.getCheJobStepStateEnum()).andReturn(CheJobStepStateEnum.IDLE).anyTimes();

		Che ahtBatteryRed = EasyMock.createMock(Che.class);
		EasyMock.expect(ahtBatteryRed.getCheGkey()).andReturn(7L).anyTimes();
		EasyMock.expect(ahtBatteryRed.isOnline()).andReturn(true).anyTimes();
		EasyMock.expect(ahtBatteryRed.getCheEnergyStateEnum()).andReturn(BatteryStateEnum.RED).anyTimes();
		EasyMock.expect(ahtBatteryRed.getCheSuspendAutoDispatch()).andReturn(false).anyTimes();
		EasyMock.expect(ahtBatteryRed.getCheJobStepStateEnum()).andReturn(CheJobStepStateEnum.IDLE).anyTimes();


		// Work queue mocks stay in record state here, since only CHEs are passed to
		// isCheAvailable.
		EasyMock.replay(new Object[]{_aht1,
				_aht2,
				_aht3,
				_aht4,
				_aht5,
				ahtTechRed,
				ahtBatteryRed,
				ahtBatteryYellowAndCharging,
				ahtBatteryYellowNotCharging,
				ahtSuspendAutoDispatch});

		// Most negative
		assertFalse(checkAvailability(ahtTechRed));
		// Now battery check
		assertFalse(checkAvailability(ahtBatteryRed));
		// Now charging check
		assertFalse(checkAvailability(ahtBatteryYellowAndCharging));
		// Now auto dispatch check
		assertFalse(checkAvailability(ahtSuspendAutoDispatch));
		// Now the one that should work
		assertTrue(checkAvailability(ahtBatteryYellowNotCharging));
		// All the others should work too
		assertTrue(checkAvailability(_aht1));
		assertTrue(checkAvailability(_aht2));
		assertTrue(checkAvailability(_aht3));
		assertTrue(checkAvailability(_aht4));
		assertTrue(checkAvailability(_aht5));
	}

	public void testLeastDriveCombinationUsingPriorityQueue() {
		List<Che> ches = new ArrayList();

		ches.add(_aht1);
		ches.add(_aht2);
		ches.add(_aht3);

		// Clearing keeps the test independent of whatever the map held before it.
		_wqCheDriveTimes.clear();
		// What we have here - 3 AHTs, 3 work queues and the following travel times
		// 		Aht1 	Aht2 	Aht3
		// Wq1	9		11		13
		// Wq2	20		1		3
		// Wq3	3		2		5
		_wqCheDriveTimes.put("1,1", 9.0);
		_wqCheDriveTimes.put("1,2", 11.0);
		_wqCheDriveTimes.put("1,3", 13.0);
		_wqCheDriveTimes.put("2,1", 20.0);
		_wqCheDriveTimes.put("2,2", 1.0);
		_wqCheDriveTimes.put("2,3", 3.0);
		_wqCheDriveTimes.put("3,1", 3.0);
		_wqCheDriveTimes.put("3,2", 2.0);
		_wqCheDriveTimes.put("3,3", 5.0);

		EasyMock.replay(new Object[]{_aht1, _aht2, _aht3, _wq1, _wq2, _wq3});

		// The expected result matches taking pairs in ascending drive time and skipping any whose
		// queue or CHE is already used. Trace: 1 (wq2, aht2) taken, 2 and 3 skipped, 3 (wq3, aht1)
		// taken, 5, 9 and 11 skipped, 13 (wq1, aht3) taken, for a total of 17. It is not the
		// lowest total: wq1-aht1, wq2-aht2, wq3-aht3 sums to 15.
		Map<WorkQueue, Che> assignedChes = findClosestChes(_allWorkQueues, ches);

		assertEquals(3, assignedChes.size());
		assertTrue(assignedChes.get(_wq3).equals(_aht1));
		assertTrue(assignedChes.get(_wq2).equals(_aht2));
		assertTrue(assignedChes.get(_wq1).equals(_aht3));
	}


	public void testAllDriveTimesEqual() {
		List<Che> ches = new ArrayList();

		ches.add(_aht1);
		ches.add(_aht2);
		ches.add(_aht3);

		_wqCheDriveTimes.clear();
		// If all the drive times are equal, assignments follow list order
		// Which means Wq1 takes Aht1
		_wqCheDriveTimes.put("1,1", 5.0);
		_wqCheDriveTimes.put("1,2", 5.0);
		_wqCheDriveTimes.put("1,3", 5.0);
		_wqCheDriveTimes.put("2,1", 5.0);
		_wqCheDriveTimes.put("2,2", 5.0);
		_wqCheDriveTimes.put("2,3", 5.0);
		_wqCheDriveTimes.put("3,1", 5.0);
		_wqCheDriveTimes.put("3,2", 5.0);
		_wqCheDriveTimes.put("3,3", 5.0);

		EasyMock.replay(new Object[]{_aht1, _aht2, _aht3, _wq1, _wq2, _wq3});

		// With every time 5.0, no pair beats another, so each queue is expected to get the CHE at
		// the same list position.
		Map<WorkQueue, Che> assignedChes = findClosestChes(_allWorkQueues, ches);

		assertEquals(3, assignedChes.size());
		assertTrue(assignedChes.get(_wq1).equals(_aht1));
		assertTrue(assignedChes.get(_wq2).equals(_aht2));
		assertTrue(assignedChes.get(_wq3).equals(_aht3));
	}

	public void testMoreWqsThanChe() {
		List<Che> ches = new ArrayList();

		ches.add(_aht1);

		// Replaying before the map is filled is fine, because the map is a plain HashMap and not a
		// mock.
		EasyMock.replay(new Object[]{_aht1, _wq1, _wq2, _wq3});
		// Should assign Aht 1 to the work queue that is closest
		_wqCheDriveTimes.clear();
		_wqCheDriveTimes.put("1,1", 5.0);
		_wqCheDriveTimes.put("2,1", 1.0);
		_wqCheDriveTimes.put("3,1", 8.0);

		// Only one CHE exists, so it goes to wq2 at 1.0. The size of 1 shows that unmatched queues
		// are left out of the map rather than mapped to null.
		Map<WorkQueue, Che> assignedChes = findClosestChes(_allWorkQueues, ches);

		assertEquals(1, assignedChes.size());
		assertNull(assignedChes.get(_wq1));
		assertTrue(assignedChes.get(_wq2).equals(_aht1));
		assertNull(assignedChes.get(_wq3));

		// Should assign Aht 1 to Wq 1 because of equal drive times
		_wqCheDriveTimes.clear();
		_wqCheDriveTimes.put("1,1", 5.0);
		_wqCheDriveTimes.put("2,1", 5.0);
		_wqCheDriveTimes.put("3,1", 5.0);

		// The second call reuses the replayed mocks, which works because every expectation allows
		// any number of calls.
		assignedChes = findClosestChes(_allWorkQueues, ches);

		assertEquals(1, assignedChes.size());
		assertTrue(assignedChes.get(_wq1).equals(_aht1));
		assertNull(assignedChes.get(_wq2));
		assertNull(assignedChes.get(_wq3));
	}

	public void testMoreChesThanWqs() {
		List<Che> ches = new ArrayList();

		ches.add(_aht1);
		ches.add(_aht2);
		ches.add(_aht3);

		List<WorkQueue> wqs = new ArrayList();

		wqs.add(_wq1);

		// Only wq1 is replayed because it is the only queue passed to the script.
		EasyMock.replay(new Object[]{_aht1, _aht2, _aht3, _wq1});
		_wqCheDriveTimes.clear();
		// Aht2 and Aht3 tie for the shortest drive time; Aht2 comes first
		_wqCheDriveTimes.put("1,1", 8.0);
		_wqCheDriveTimes.put("1,2", 7.0);
		_wqCheDriveTimes.put("1,3", 7.0);

		// aht2 and aht3 tie at 7.0, and aht2 wins by coming earlier in the CHE list.
		Map<WorkQueue, Che> assignedChes = findClosestChes(wqs, ches);

		assertEquals(1, assignedChes.size());
		assertTrue(assignedChes.get(_wq1).equals(_aht2));

		// Should assign Aht1 to Wq1 because of equal drive times
		_wqCheDriveTimes.clear();
		_wqCheDriveTimes.put("1,1", 5.0);
		_wqCheDriveTimes.put("1,2", 5.0);
		_wqCheDriveTimes.put("1,3", 5.0);

		assignedChes = findClosestChes(wqs, ches);

		assertEquals(1, assignedChes.size());
		assertTrue(assignedChes.get(_wq1).equals(_aht1));
	}

	public void testSomeDriveTimesUnavailable() {
		List<Che> ches = new ArrayList();

		ches.add(_aht1);
		ches.add(_aht2);
		ches.add(_aht3);

		_wqCheDriveTimes.clear();
		// What we have here - 3 AHTs, 3 work queues and the following travel times
		// 		Aht1 	Aht2 	Aht3
		// Wq1	-		11		13
		// Wq2	1		-		3
		// Wq3	-		2		5

		_wqCheDriveTimes.put("1,2", 11.0);
		_wqCheDriveTimes.put("1,3", 13.0);
		_wqCheDriveTimes.put("2,1", 1.0);
		_wqCheDriveTimes.put("2,3", 3.0);
		_wqCheDriveTimes.put("3,2", 2.0);
		_wqCheDriveTimes.put("3,3", 5.0);

		EasyMock.replay(new Object[]{_aht1, _aht2, _aht3, _wq1, _wq2, _wq3});

		// Pairs with no time are never chosen. Trace: 1 (wq2, aht1) taken, 2 (wq3, aht2) taken, 3
		// and 5 skipped, 11 (wq1, aht2) skipped, 13 (wq1, aht3) taken.
		Map<WorkQueue, Che> assignedChes = findClosestChes(_allWorkQueues, ches);

		// Expect the system to come up with the best known combination of data that we've got
		assertEquals(3, assignedChes.size());
		assertTrue(assignedChes.get(_wq3).equals(_aht2));
		assertTrue(assignedChes.get(_wq2).equals(_aht1));
		assertTrue(assignedChes.get(_wq1).equals(_aht3));
	}

	public void testAllDriveTimesUnavailable() {
		List<Che> ches = new ArrayList();

		ches.add(_aht1);
		ches.add(_aht2);
		ches.add(_aht3);

		_wqCheDriveTimes.clear();
		// With no drive times, assignments follow list order
		EasyMock.replay(new Object[]{_aht1, _aht2, _aht3, _wq1, _wq2, _wq3});


		// Even with every lookup returning null, all three queues are expected to get a CHE, in
		// list order.
		Map<WorkQueue, Che> assignedChes = findClosestChes(_allWorkQueues, ches);

		assertEquals(3, assignedChes.size());
		assertTrue(assignedChes.get(_wq1).equals(_aht1));
		assertTrue(assignedChes.get(_wq2).equals(_aht2));
		assertTrue(assignedChes.get(_wq3).equals(_aht3));
	}

	// Private helpers

	private void mockAvailableChe(Che inChe) {
		// Together these five stubs are the profile of a CHE that isCheAvailable should accept:
		// online, yellow battery, not charging, auto dispatch not suspended, job step idle.
		EasyMock.expect(inChe.isOnline()).andReturn(true).anyTimes();
		EasyMock.expect(inChe.getCheEnergyStateEnum()).andReturn(BatteryStateEnum.YELLOW).anyTimes();
		EasyMock.expect(inChe.getCheIsCharging()).andReturn(false).anyTimes();
		EasyMock.expect(inChe.getCheSuspendAutoDispatch()).andReturn(false).anyTimes();
		EasyMock.expect(inChe.getCheJobStepStateEnum()).andReturn(CheJobStepStateEnum.IDLE).anyTimes();
	}

	// Delegators

	private boolean checkAvailability(Che inChe) {
		// The script returns a Boolean that is unboxed here.
		return (Boolean) _groovyHelper.invokeMethod("isCheAvailable", new Object[]{inChe});
	}


	/**
	 * Despite its name, the first parameter is the list of work queues. Both lists go to the
	 * script as positional arguments in this order.
	 */
	private Map<WorkQueue, Che> findClosestChes(List<WorkQueue> inPows, List<Che> inChes) {
		Object[] args = {inPows, inChes};
		return (Map<WorkQueue, Che>) _groovyHelper.invokeMethod("findClosestChes", args);
	}

	private Map<WorkQueue, Che> makeAssignments(List<WorkQueue> inWorkQueues, List<Che> inChes) {
		Object[] args = {inWorkQueues, inChes};
		// Same argument shape as findClosestChes, forwarded to the script's makeAssignments.
		return (Map<WorkQueue, Che>) _groovyHelper.invokeMethod("makeAssignments", args);
	}

	/**
	 * Static but reassigned in every setUp.
	 */
	private static GroovyHelper _groovyHelper;

	private Che _aht1;
	private Che _aht2;
	private Che _aht3;
	private Che _aht4;
	private Che _aht5;

	private PointOfWork _pow1;
	private PointOfWork _pow2;
	private PointOfWork _pow3;

	WorkQueue _wq1;
	WorkQueue _wq2;
	WorkQueue _wq3;

	private List<WorkQueue> _allWorkQueues;

	/**
	 * Package-private. It is filled by each test and read by the calculator built in setUp.
	 */
	Map<String, Double> _wqCheDriveTimes;

	/**
	 * Script path that GroovyHelper.create loads in setUp.
	 */
	private static String WQ_AHT_ASSIGNMENT_STRATEGY_GROOVY = "extension/system/dispatch/WorkQueueAhtAssignmentStrategy.groovy";
}
