/*
 * Tests how equipment (CHE) automatic dispatch is suspended and resumed, mostly for laden ITV/AGV
 * moves. The scenario tests load vessel job data and move it through dispatch, pickup and loading.
 * They check the laden delivery work assignment (WA) that follows, cancel it so the CHE's auto
 * dispatch becomes suspended, then clear the suspend flag and wait for the bus event showing the
 * work instruction (WI) laden-dispatch request set again. Each step runs in its own yard session,
 * either between startHibernateAtYard1111/endHibernate or inside
 * sessionForYard1111().invokeRunnable, so earlier changes are committed before later reads. Keys
 * are carried across sessions in one-element arrays or AtomicLong, and `_agvTasks` simulates AGV
 * reports for all tests.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaDispatchTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.control.RequestLadenDispatchOrMakeItvIdleJob;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.model.ControlFinderPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.rest.resources.ControlRestServices;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.easymock.IAnswer;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.BeforeTest;

public class ResumeLadenItvAutoDispatchSaTestSuite extends BaseLadenItvTestCase {


    private static final String TEST_LOAD_DATA_ONE_MOVE_XML = "testdata/agvdata/dualcycle/AgvD2BSchedulerVesselTestData_oneLoadMove.xml";
    private static final String TEST_TWIN_LOAD_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTwinTestData.xml";

    /**
     * Passes the test name to the base laden ITV test case.
     */
    public ResumeLadenItvAutoDispatchSaTestSuite(String inS) {
        super(inS);
    }

    @BeforeTest
    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // Raises the log level of RequestLadenDispatchOrMakeItvIdleJob to DEBUG so its steps show
        // in the test output while these scenarios run.
        Logger.getLogger(RequestLadenDispatchOrMakeItvIdleJob.class.getName()).setLevel(Level.DEBUG);

    }

    /**
     * Twin discharge from a quay crane where the second container is sent to a different ASC block
     * (ASC03 in 03ASC). After the AGV is loaded, the test expects both WIs flagged for laden
     * dispatch and a new delivery WA. Cancelling that WA must suspend auto dispatch and leave the
     * flags clear. Resuming must raise the flag again, which is observed through a bus event.
     */
    public void testReceiveTwinFromQcToDiffAscs() throws Exception {

        startHibernateAtYard1111();

        BasicVesselTwinDschJobTestData testData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();

        // The transfer zone and transfer-point slot used for the second WI's destination block.
        String tzFor2ndWi = "03WS";
        String tpFor2ndWi = "030411.1";

        testData.setPutChe2Name("ASC03");
        testData.setDestination2("030163.1");
        testData.setDest2AscBlockName("03ASC");
        testData.setDest2AscBlockTzName(tzFor2ndWi);
        testData.setDest2TzPosition(tpFor2ndWi);
        // reset is called after the setters so the test data is rebuilt with the overridden second
        // destination.
        testData.reset();
        // Both carry WIs are marked definite and given door direction ANY, so door orientation
        // does not constrain how the twin is delivered.
        testData.getCarryWi1().updateIsDefiniteMove(true);
        testData.getCarryWi2().updateIsDefiniteMove(true);
        testData.getCarryWi1().updateWiDoorDirection(DoorDirectionEnum.ANY);
        testData.getCarryWi2().updateWiDoorDirection(DoorDirectionEnum.ANY);

        // Ends the setup session so the rebuilt data is committed before dispatch starts in a
        // fresh session.
        endHibernate();

        startHibernateAtYard1111();

        // Kept to compare against the later delivery WA and prove that laden dispatch created a
        // distinct one.
        WorkAssignment agvReceiveWa = testData.dispatchTwinnedCarryWi();

        testData.processAgvTravelToQcToLoad();

        WorkAssignment[] fetchWa = testData.dispatchQcMove();

        // Completes the vessel-to-AGV transfer through the platform using the quay crane WAs just
        // dispatched.
        testData.moveContainerFromVesselToAgvViaPlatform(fetchWa);

        endHibernate();
        // --------------------------------
        // Complete the first WA -- at Qc
        startHibernateAtYard1111();
        // Current time, passed as the commands-updated time of the loaded-at-QC report below.
        Date commandsUpdatedTime = Calendar.getInstance().getTime();

        WorkAssignment wa = testData.getCarryWaFromWi();
        disassociateActiveInProgressItvWisFrom(wa);
        // Reports the AGV loaded at the quay crane in twin lift mode, which is the event that
        // leads to the laden dispatch request checked afterwards.
        _agvTasks.processAhtLoadedAtQc(wa, commandsUpdatedTime, EciCraneLiftMode.TWIN);

        endHibernate();
        startHibernateAtYard1111();
        // Runs in a new session, so it checks the committed result that the CHE now carries both
        // WIs.
        assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi1(), testData.getCarryWi2());

        // ---------------------------------
        // Check for the result of the laden dispatch:
        // a new AGV WA should have been created to deliver the discharge.

        endHibernate();
        startHibernateAtYard1111();

        // Both WIs of the twin must carry the laden dispatch request once the load report is
        // committed.
        assertTrue("isLadenDispatchRequested", testData.getCarryWi1().isLadenDispatchRequested());
        assertTrue("isLadenDispatchRequested", testData.getCarryWi2().isLadenDispatchRequested());

        // Runs laden dispatch for the carrying CHE and returns the WA it created; the state check
        // on the next line confirms it is set up as a laden dispatch for this CHE.
        WorkAssignment agvDeliverWa1 = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
        assertLadenDispatchWaState(agvDeliverWa1, testData.getCarryChe());
        // Compared by reference: the delivery WA must not be the WA that brought the AGV to the
        // crane.
        assertTrue("new WA present to deliver the discharge 1", agvReceiveWa != agvDeliverWa1);
        // The first WI is delivered to a transfer point of zone 02WS (slot 020411.1), while the
        // second keeps its yard destination 030163.1 set above.
        assertLadenWiIsToTpOfTheTz(agvDeliverWa1, "02WS", testData.getCarryWi1());
        assertWiPosSlot(testData.getCarryWi1(), "020411.1");
        assertWiPosSlot(testData.getCarryWi2(), testData.getDestination2());

        agvDeliverWa1.getWorkassignmentGkey();

        endHibernate();
        startHibernateAtYard1111();
        // In a fresh session, after the dispatch above produced the delivery WA, both request
        // flags read back false.
        assertFalse("isLadenDispatchRequested", testData.getCarryWi1().isLadenDispatchRequested());
        assertFalse("isLadenDispatchRequested", testData.getCarryWi2().isLadenDispatchRequested());

        assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi1(), testData.getCarryWi2());


        // ------------------
        // Cancel the AGV delivery task.
        endHibernate();
        startHibernateAtYard1111();

        // Re-hydrated by primary key because the earlier object belongs to a closed session.
        agvDeliverWa1 = WorkAssignment.hydrate(agvDeliverWa1.getPrimaryKey());
        // Cancelling the accepted AGV order is what leaves the CHE with auto dispatch suspended,
        // as asserted after the session ends.
        _agvTasks.processAhtCancelAccepted(agvDeliverWa1, "Cancel AGV Order", ArgoUtils.timeNow());

        endHibernate();
        // Called between sessions because the helper opens and closes its own session.
        assertCheSuspendedAutoDispatch(testData.getCarryCheGkey());
        startHibernateAtYard1111();

        // Make sure neither WI is marked for laden dispatch while auto dispatch is suspended
        assertFalse("isLadenDispatchRequested", testData.getCarryWi1().isLadenDispatchRequested());
        assertFalse("isLadenDispatchRequested", testData.getCarryWi2().isLadenDispatchRequested());

        endHibernate();
        // The matcher and queue are registered before resuming so the WI update raised by the
        // resume cannot be missed. poll waits up to 10 seconds and returns null if no matching
        // event arrives, failing assertNotNull.
        BusEventMatcher ladenDispatchRequested = getLadenDispatchEventMatcher(testData.getCarryWi1Gkey());
        BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(), ladenDispatchRequested);
        // Clears the suspend flag in its own committed session, outside any open session.
        resumeAutoDispatch(testData.getCarryCheGkey());
        IBusEvent event = busEventQueue.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);

        startHibernateAtYard1111();
        // Both WIs of the twin, not only the one the event matched, must be flagged again after
        // resuming.
        assertTrue("isLadenDispatchRequested after resuming auto dispatch", testData.getCarryWi1().isLadenDispatchRequested());
        assertTrue("isLadenDispatchRequested after resuming auto dispatch", testData.getCarryWi2().isLadenDispatchRequested());
        endHibernate();
    }


    /**
     * Twin load from the yard: the AGV is loaded by the ASC, laden dispatch creates a delivery WA,
     * and cancelling it suspends auto dispatch with no WI flagged. Resuming must flag both WIs
     * again, confirmed first by the bus event for WI 1 and then by reading both flags.
     */
    public void testAgvReceiveTwinLoad() throws Exception {

        startHibernateAtYard1111();

        BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();

        testData.reset();


        endHibernate();
        startHibernateAtYard1111();

        testData.dispatchTwinnedCarryWi();

        testData.arriveAgvToAscToLoad();

        testData.completeAscLoadContainerOnAgv();


        endHibernate();
        // Check for the result of the laden dispatch:
        // a new AGV WA should have been created to deliver the container being carried.
        startHibernateAtYard1111();
        WorkAssignment agvDeliverWa1 = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
        assertLadenDispatchWaState(agvDeliverWa1, testData.getCarryChe());


        // cancel the AGV Task upon receipt of ASC loaded command
        agvDeliverWa1 = WorkAssignment.hydrate(agvDeliverWa1.getPrimaryKey());
        _agvTasks.processAhtCancelAccepted(agvDeliverWa1, "Cancel AGV Order", ArgoUtils.timeNow());

        endHibernate();
        // Checked between sessions because the helper opens its own.
        assertCheSuspendedAutoDispatch(testData.getCarryCheGkey());

        startHibernateAtYard1111();

        // Make sure neither WI is marked for laden dispatch while auto dispatch is suspended
        assertFalse("Incorrect value for Wi Itv Dispatch Request ", testData.getCarryWi1().isLadenDispatchRequested());
        assertFalse("Incorrect value for Wi Itv Dispatch Request ", testData.getCarryWi2().isLadenDispatchRequested());

        endHibernate();
        // The event queue is set up before the resume so the flag update event is captured; the
        // wait is at most 10 seconds.
        BusEventMatcher ladenDispatchRequested = getLadenDispatchEventMatcher(testData.getCarryWi1Gkey());
        BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(), ladenDispatchRequested);
        resumeAutoDispatch(testData.getCarryCheGkey());

        IBusEvent event = busEventQueue.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);

        startHibernateAtYard1111();
        assertTrue("Incorrect value for Wi itv Dispatch Request after resuming Auto Dispatch", testData.getCarryWi1().isLadenDispatchRequested());
        assertTrue("Incorrect value for Wi itv Dispatch request after resuming Auto Dispatch", testData.getCarryWi2().isLadenDispatchRequested());
        endHibernate();

    }

    /**
     * Auto dispatch is suspended before the AGV reaches the ASC, yet laden dispatch still yields a
     * delivery WA. Because that delivery WA is active when auto dispatch is resumed, the WI must
     * not be flagged for laden dispatch again.
     */
    public void testAgvAutoDispResumedWithActiveWaToDeliver() throws Exception {

        startHibernateAtYard1111();

        BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

        testData.reset();
        endHibernate();
        startHibernateAtYard1111();


        WorkAssignment receiveWa = testData.dispatchCarryWi();
        // Suspends auto dispatch on the carrying CHE in the same session as the dispatch, before
        // arrival and load are reported.
        testData.getCarryChe().setCheSuspendAutoDispatch(true);

        testData.arriveAgvAtAscToLoad(receiveWa);

        testData.completeAscLoadContainerOnAgv(receiveWa);

        endHibernate();

        startHibernateAtYard1111();
        // There will be a laden ITV WA even though the destination is at quay side
        WorkAssignment agvDeliverWa = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
        assertLadenDispatchWaState(agvDeliverWa, testData.getCarryChe());

        endHibernate();
        // Resumes auto dispatch in its own session, then pauses through the sleep helper before
        // reading the flag back.
        resumeAutoDispatch(testData.getCarryCheGkey());
        sleep(10);

        startHibernateAtYard1111();
        // The existing delivery WA means resuming leaves the request flag false.
        assertFalse("Incorrect value for Wi itv Dispatch Request after resuming Auto Dispatch", testData.getCarryWi().isLadenDispatchRequested());

        endHibernate();
        
     }

    /**
     * Simulates a request flag that is set after the delivery WA already exists. Laden dispatch
     * must then create no second WA and must clear the stale flag.
     */
    public void testAgvAutoDispResumeRaceWithLadenDispatch() throws Exception {
        startHibernateAtYard1111();

        BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

        testData.reset();
        endHibernate();
        startHibernateAtYard1111();


        WorkAssignment receiveWa = testData.dispatchCarryWi();
        testData.getCarryChe().setCheSuspendAutoDispatch(true);

        testData.arriveAgvAtAscToLoad(receiveWa);

        testData.completeAscLoadContainerOnAgv(receiveWa);

        endHibernate();

        startHibernateAtYard1111();

        WorkAssignment agvDeliverWa = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
        assertLadenDispatchWaState(agvDeliverWa, testData.getCarryChe());
        // Sets the request flag by hand on the WI that already has an active delivery WA.
        testData.getCarryWi().setLadenDispatchRequested(true);

        assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());
        // Logs the flag value at WARN after the dispatch attempt, ahead of the assertion that it
        // is false.
        LOGGER.warn("IsladenDispatchRequested is " + testData.getCarryWi().isLadenDispatchRequested());
        assertFalse("Incorrect value for Wi itv Dispatch Request after resuming Auto Dispatch", testData.getCarryWi().isLadenDispatchRequested());

        endHibernate();

    }

    /**
     * A reposition WA that is active blocks laden dispatch even though the WI is flagged. Once
     * that WA is completed, laden dispatch yields a new WA and clears the flag.
     */
    public void testAgvAutoDispResumeWithActiveWaToReposition() throws Exception {

    	startHibernateAtYard1111();

	    BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

	    testData.reset();
	    endHibernate();
	    startHibernateAtYard1111();

	    WorkAssignment receiveWa = testData.dispatchCarryWi();
	    testData.getCarryChe().setCheSuspendAutoDispatch(true);
	    testData.arriveAgvAtAscToLoad(receiveWa);
	    testData.completeAscLoadContainerOnAgv(receiveWa);

	    // Checked in the same session as the load, right after completeAscLoadContainerOnAgv.
	    assertTrue("Incorrect value for Wi itv Dispatch Request after resuming Auto Dispatch", testData.getCarryWi().isLadenDispatchRequested());
	    // Adds an ITV_DELIVER WA in PENDING_DISPATCH status for the CHE, checked by the pending-WA
	    // finder in the next session.
	    WorkAssignment.create(testData.getCarryChe(), WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_DELIVER);		

	    endHibernate();

	    startHibernateAtYard1111();

	    // Passes null as the second finder argument; the result must hold exactly the ITV_DELIVER
	    // WA created above.
	    List<WorkAssignment> pendingWAsForChe = getControlFinder().findPendingWAsForChe(testData.getCarryChe(), null);
	    assertEquals("Expect one pending itv_deliver wa", 1, pendingWAsForChe.size());
	    assertEquals("Expect one active itv_reposition wa", WaMovePurposeEnum.ITV_DELIVER, pendingWAsForChe.get(0).getWorkassignmentMovePurposeEnum());

	    // A WA with status UNKNOWN and purpose ITV_REPOSITION, which the active-WA finder below
	    // must report as the CHE's only active WA.
	    WorkAssignment repositionWa = WorkAssignment.create(testData.getCarryChe(), WaStatusEnum.UNKNOWN, WaMovePurposeEnum.ITV_REPOSITION);
	    // Flushes so the finder query below sees the WA created in this session.
	    _hibernateApi.flush();

	    List<WorkAssignment> activeWAsForChe = getControlFinder().findActiveWAsForChe(testData.getCarryChe(), null);
	    assertEquals("Expect one active itv_reposition wa", 1, activeWAsForChe.size());
	    assertEquals("Expect one active itv_reposition wa", WaMovePurposeEnum.ITV_REPOSITION, activeWAsForChe.get(0).getWorkassignmentMovePurposeEnum());

	    // With the active reposition WA in place, laden dispatch must create nothing and must
	    // leave the WI flagged.
	    assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());

	    assertTrue("Incorrect value for Wi itv Dispatch Request after resuming Auto Dispatch", testData.getCarryWi().isLadenDispatchRequested());
	    
	    // Completing the reposition WA removes the blocker, so the next dispatch attempt creates a
	    // WA and clears the flag.
	    repositionWa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
	    assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());

	    assertFalse("Incorrect value for Wi itv Dispatch Request after resuming Auto Dispatch", testData.getCarryWi().isLadenDispatchRequested());
	    endHibernate();
    }

    /**
     * Works on an unsaved WA with no session. The dispatcher must report that only the ITV_DELIVER
     * purpose unmarks a WI for laden dispatch, while ITV_REPOSITION and ITV_SERVICING do not.
     */
    public void testShouldUnmarkForLadenDispatch() {
        WorkAssignment wa = new WorkAssignment();
        wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_DELIVER);
        assertTrue("Expect method to return true for productive aht moves only",
                ((ControlDispatcherPea) getControlDispatcher()).shouldUnmarkForLadenDispatch(wa));
        wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_REPOSITION);
        assertFalse("Expect method to return true for productive aht moves only",
                ((ControlDispatcherPea) getControlDispatcher()).shouldUnmarkForLadenDispatch(wa));
        wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_SERVICING);
        assertFalse("Expect method to return true for productive aht moves only",
                ((ControlDispatcherPea) getControlDispatcher()).shouldUnmarkForLadenDispatch(wa));
    }

    /**
     * Partial mocks check that requestLadenDispOrMakeItvIdle for a CHE with no previous inactive
     * ITV WA never falls through to the WorkAssignment overload.
     */
    public void testfindMostRecentInactiveItvWorkAssignmentForAGVWithNoPrevWa() throws Exception {
        // Only findMostRecentInactiveItvWorkAssignment(Che) is mocked, and it returns null for any
        // CHE, any number of times; the other finder methods keep their real code.
        ControlFinderPea finder = EasyMock.createMockBuilder(ControlFinderPea.class)
                .addMockedMethod("findMostRecentInactiveItvWorkAssignment", Che.class).createMock();
        EasyMock.expect(finder.findMostRecentInactiveItvWorkAssignment(EasyMock.anyObject(Che.class))).andReturn(null).anyTimes();
        // The manager mocks getControlFinder, to return the mocked finder, and the WorkAssignment
        // overload of requestLadenDispOrMakeItvIdle; the Che overload called below runs its real
        // code.
        ControlManagerPea manager = EasyMock.createMockBuilder(ControlManagerPea.class).addMockedMethod("getControlFinder")
                .addMockedMethod("requestLadenDispOrMakeItvIdle", WorkAssignment.class).createMock();

        EasyMock.expect(manager.getControlFinder()).andReturn(finder).anyTimes();
        manager.requestLadenDispOrMakeItvIdle(EasyMock.anyObject(WorkAssignment.class));
        // Any call to the WorkAssignment overload runs this answer, which fails the test at once.
        EasyMock.expectLastCall().andAnswer(new IAnswer<Object>() {
            public Object answer() {
                Assert.fail("Invoked incorrect method ControlManagerPea.requestLadenDispOrMakeItvIdle");
                return null;
            }
        }).anyTimes();
        // Switches both mocks from recording to replay before the method under test runs.
        EasyMock.replay(finder, manager);
        // Calls the Che overload with a new, unsaved Che.
        manager.requestLadenDispOrMakeItvIdle(new Che());
        // Verifies the mocks; because every expectation is anyTimes, this passes whatever the call
        // counts were, so the failing answer above does the real checking.
        EasyMock.verify(finder, manager);
    }

    /**
     * An AGV with auto dispatch suspended completes a MANUAL-type WA while the AHT resume setting
     * is on; completion must clear the suspend flag. One-element arrays carry the CHE key and WA
     * from the setup lambda into the second session, since lambdas can capture only effectively
     * final locals.
     */
    public void testResumeAhtAutoDispatchAfterManualDispatchWaCompletion() {
        final WaStatusEnum currWaStatus = WaStatusEnum.ACCEPTED;
        final Long[] cheGkey = new Long[1];
        final WorkAssignment[] wa = new WorkAssignment[] {null};
        sessionForYard1111().invokeRunnable(() -> {
            Che che = ControlTestUtils.initAgvChe("AGV101");
            cheGkey[0] = che.getCheGkey();
            che.setCheSuspendAutoDispatch(true);
            wa[0] = WorkAssignment.create(che);
            wa[0].setWorkassignmentStatusEnum(currWaStatus);
            wa[0].setWorkassignmentDispatchTypeEnum(WaDispatchTypeEnum.MANUAL);
            setSetting(ControlConfig.CONTROL_RESUME_AHT_AUTO_DISPATCH_AFTER_MANUAL_DISPATCH, true);
        });
        sessionForYard1111().invokeRunnable(() -> {
            IControlManager controlManager = getControlManager();
            try {
                // Moves the WA from ACCEPTED to COMPLETED; a BizViolation is turned into a test
                // failure with its message.
                controlManager.advanceWorkAssignmentStatus(wa[0], currWaStatus, WaStatusEnum.COMPLETED);
            } catch (BizViolation inBizViolation) {
                fail(inBizViolation.getMessage());
            }
            // Re-hydrated by key so the flag is read in this session.
            Che che = Che.hydrate(cheGkey[0]);
            assertFalse("The auto dispatch flag of CHE should be resumed", che.getCheSuspendAutoDispatch());
        }).throwIfError();
    }
    
    /**
     * Same setup as the manual case, but the WA's dispatch type is left unset rather than MANUAL,
     * so completing it must leave auto dispatch suspended even with the resume setting on.
     */
    public void testResumeAhtAutoDispatchAfterAutoDispatchWaCompletion() {
        final WaStatusEnum currWaStatus = WaStatusEnum.ACCEPTED;
        final Long[] cheGkey = new Long[1];
        final WorkAssignment[] wa = new WorkAssignment[] {null};
        sessionForYard1111().invokeRunnable(() -> {
            Che che = ControlTestUtils.initAgvChe("AGV101");
            cheGkey[0] = che.getCheGkey();
            che.setCheSuspendAutoDispatch(true);
            wa[0] = WorkAssignment.create(che);
            wa[0].setWorkassignmentStatusEnum(currWaStatus);
            setSetting(ControlConfig.CONTROL_RESUME_AHT_AUTO_DISPATCH_AFTER_MANUAL_DISPATCH, true);
        });
        sessionForYard1111().invokeRunnable(() -> {
            IControlManager controlManager = getControlManager();
            try {
                controlManager.advanceWorkAssignmentStatus(wa[0], currWaStatus, WaStatusEnum.COMPLETED);
            } catch (BizViolation inBizViolation) {
                fail(inBizViolation.getMessage());
            }
            Che che = Che.hydrate(cheGkey[0]);
            assertTrue("The auto dispatch flag of CHE should remain suspended", che.getCheSuspendAutoDispatch());
        }).throwIfError();
    }

    /**
     * For an ITV CHE the AHT resume setting takes effect only when the CHE is automated.
     * Completing the manual WA first leaves the suspend flag set. After marking the CHE automated
     * and completing again, the flag must be cleared.
     */
    public void testResumeItvAutoDispatchAfterManualDispatchWaCompletion() throws BizViolation {
        WaStatusEnum incompleteWaStatus = WaStatusEnum.ACCEPTED;
        final Long[] cheGkey = new Long[1];
        final Long[] waGkey = new Long[1];
        sessionForYard1111().invokeRunnable(() -> {
            Che che = ControlTestUtils.initUTRChe("ITV101");
            cheGkey[0] = che.getCheGkey();
            che.setCheSuspendAutoDispatch(true);
            WorkAssignment wa = WorkAssignment.create(che);
            wa.setWorkassignmentStatusEnum(incompleteWaStatus);
            wa.setWorkassignmentDispatchTypeEnum(WaDispatchTypeEnum.MANUAL);
            // Only the WA key leaves the setup session; the WA is re-hydrated by that key in the
            // next session.
            waGkey[0] = wa.getWorkassignmentGkey();
            setSetting(ControlConfig.CONTROL_RESUME_AHT_AUTO_DISPATCH_AFTER_MANUAL_DISPATCH, true);
        });
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment wa = WorkAssignment.hydrate(waGkey[0]);
            getControlManager().advanceWorkAssignmentStatus(wa, incompleteWaStatus, WaStatusEnum.COMPLETED);
            Che che = Che.hydrate(cheGkey[0]);
            assertTrue("The auto dispatch flag of CHE should NOT be resumed", che.getCheSuspendAutoDispatch());
            // Confirms the CHE is not automated, which is why the first completion leaves it
            // suspended.
            assertFalse(che.isAutomatedChe());
            che.setCheIsAutomated(true);
            // Puts the WA back to ACCEPTED so the from-status passed to the next advance call
            // matches its current status again.
            wa.setWorkassignmentStatusEnum(incompleteWaStatus);
            getControlManager().advanceWorkAssignmentStatus(wa, incompleteWaStatus, WaStatusEnum.COMPLETED);
            che = Che.hydrate(cheGkey[0]);
            assertFalse("The auto dispatch flag of CHE should be resumed", che.getCheSuspendAutoDispatch());
        }).throwIfError();
    }

    /**
     * For an ASC the AYC variant of the resume setting is the one switched on; completing the
     * manual WA must clear the suspend flag.
     */
    public void testResumeAscAutoDispatchAfterManualDispatchWaCompletion() {
        final WaStatusEnum currWaStatus = WaStatusEnum.ACCEPTED;
        final Long[] cheGkey = new Long[1];
        final WorkAssignment[] wa = new WorkAssignment[] {null};
        sessionForYard1111().invokeRunnable(() -> {
            Che che = ControlTestUtils.initAscChe("ASC01");
            cheGkey[0] = che.getCheGkey();
            che.setCheSuspendAutoDispatch(true);
            wa[0] = WorkAssignment.create(che);
            wa[0].setWorkassignmentStatusEnum(currWaStatus);
            wa[0].setWorkassignmentDispatchTypeEnum(WaDispatchTypeEnum.MANUAL);
            setSetting(ControlConfig.CONTROL_RESUME_AYC_AUTO_DISPATCH_AFTER_MANUAL_DISPATCH, true);
        });
        sessionForYard1111().invokeRunnable(() -> {
            IControlManager controlManager = getControlManager();
            try {
                controlManager.advanceWorkAssignmentStatus(wa[0], currWaStatus, WaStatusEnum.COMPLETED);
            } catch (BizViolation inBizViolation) {
                fail(inBizViolation.getMessage());
            }
            Che che = Che.hydrate(cheGkey[0]);
            assertFalse("The auto dispatch flag of CHE should be resumed", che.getCheSuspendAutoDispatch());
        }).throwIfError();
    }

    /**
     * An ASH-kind CHE, set up with the AHT initializer, resumes under the AHT setting once its
     * manual WA completes.
     */
    public void testResumeAshAutoDispatchAfterManualDispatchWaCompletion() {
        final WaStatusEnum currWaStatus = WaStatusEnum.ACCEPTED;
        final Long[] cheGkey = new Long[1];
        final WorkAssignment[] wa = new WorkAssignment[] {null};
        sessionForYard1111().invokeRunnable(() -> {
            Che che = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
            cheGkey[0] = che.getCheGkey();
            che.setCheSuspendAutoDispatch(true);
            wa[0] = WorkAssignment.create(che);
            wa[0].setWorkassignmentStatusEnum(currWaStatus);
            wa[0].setWorkassignmentDispatchTypeEnum(WaDispatchTypeEnum.MANUAL);
            setSetting(ControlConfig.CONTROL_RESUME_AHT_AUTO_DISPATCH_AFTER_MANUAL_DISPATCH, true);
        });
        sessionForYard1111().invokeRunnable(() -> {
            IControlManager controlManager = getControlManager();
            try {
                controlManager.advanceWorkAssignmentStatus(wa[0], currWaStatus, WaStatusEnum.COMPLETED);
            } catch (BizViolation inBizViolation) {
                fail(inBizViolation.getMessage());
            }
            Che che = Che.hydrate(cheGkey[0]);
            assertFalse("The auto dispatch flag of CHE should be resumed", che.getCheSuspendAutoDispatch());
        }).throwIfError();
    }

    // ON_QC twin load
    // dispatched car cancelled
    // move back to tp of the different TZ
    public void testCanceledTwinVesselLoadWithOppositeDoorsBackToYard() throws Exception {
        // Twin vessel load whose AGV has left the ASC when the order is cancelled. Each WI is then
        // re-planned to a new yard position. After resume, laden dispatch must build a WA carrying
        // only the first new WI.
        final BasicVesselTwinLoadJobTestData data = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        // Vessel destinations are overridden before reset so the rebuilt data uses them.
        data.setDestination1("030282");
        data.setDestination2("010282");
        sessionForYard1111().invokeRunnable(() -> {
            data.reset();
            // Creates ASC block 2A with transfer zone 2W and crane ASC02, the block the new yard
            // positions below point into, and lays out the yard without AGV repositioning.
            ControlTestUtils.initAscBlockAndChe("2A", "2W", null, "ASC02");
            ControlTestUtils.layoutYardNoAgvRepositioning();
        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            // Both containers face AFT on the AGV while the WIs ask for FWD and AFT respectively,
            // giving the opposite-door setup this test covers.
            data.getUfv1().updateCurrentDoorDir(DoorDirectionEnum.AFT);
            data.getUfv2().updateCurrentDoorDir(DoorDirectionEnum.AFT);
            data.getCarryWi1().updateWiDoorDirection(DoorDirectionEnum.FWD);
            data.getCarryWi2().updateWiDoorDirection(DoorDirectionEnum.AFT);
            data.dispatchTwinnedCarryWi();
            data.arriveAgvToAscToLoad();
            data.completeAscLoadContainerOnAgv();
        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = data.getCarryWi1();
            assertTrue("isLadenDispatchRequested", wi1.isLadenDispatchRequested());
            WorkInstruction wi2 = data.getCarryWi2();
            assertTrue("isLadenDispatchRequested", wi2.isLadenDispatchRequested());

            WorkAssignment firstDeliverWa = assertLadenItvDispatchYieldsNewWa(data.getCarryChe());
            assertLadenDispatchWaState(firstDeliverWa, data.getCarryChe());
            assertWaHasWis(firstDeliverWa, wi1, wi2);
            // Reports that the AGV has left its origin with the delivery WA, so the cancel below
            // applies to a move already under way.
            _agvTasks.processAhtExitedOrigin(firstDeliverWa, new Date());
        }).throwIfError();

        // Cancel for twin load
        ControlRestServices restService = new ControlRestServices();
        // Publishes a CHE reset for the carrying AGV through the REST service, outside any
        // session; the last argument is passed as false.
        restService.publishResetCheEvent(getTestUserContextAtYrd1111(), String.valueOf(data.getCarryCheGkey()), false);
        sessionForYard1111().invokeRunnable(() -> {
            // Starts listening for the ECI CHE reset event before the cancel is processed, so the
            // wait in the next session can find it.
            ControlTestUtils.listenForCheEvent(data.getCarryCheName(), BusEventTypeEnum.ECI_CHE_RESET.getName(), ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);
            Date date = Calendar.getInstance().getTime();
            _agvTasks.processAhtCancelAccepted(data.getCarryWaFromWi(), "Canceled by test", date);
        }).throwIfError();
        final AtomicLong newWi1Gkey = new AtomicLong();
        final AtomicLong newWi2Gkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            // Waits for the reset event using a limit of 30; both original WIs must then be
            // bypassed.
            ControlTestUtils.waitForCheEvent(data.getCarryCheName(), BusEventTypeEnum.ECI_CHE_RESET.getName(), 30L, ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);
            assertTrue(data.getCarryWi1().isBypassed());
            assertTrue(data.getCarryWi2().isBypassed());
            // New planned slots in block 2A, one per container and sized from each container's
            // basic length.
            LocPosition newPlannedPosition1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "2A0111", null,
                    data.getUfv1().getBasicLength(), true);
            LocPosition newPlannedPosition2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "2A0133", null,
                    data.getUfv2().getBasicLength(), true);
            WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("YARD_WQ", WqTypeEnum.YARD);
            // Undispatching each load and assigning a new yard move from the YARD work queue sends
            // the original WI back to PLANNED and returns a new WI in CARRY_UNDERWAY. None of the
            // four WIs is flagged for laden dispatch yet.
            WorkInstruction newWi1 = getControlDispatcher().unDispatchLoadAndAssignNewYardMove(data.getCarryWi1(),
                    wq, newPlannedPosition1);
            WorkInstruction newWi2 = getControlDispatcher().unDispatchLoadAndAssignNewYardMove(data.getCarryWi2(),
                    wq, newPlannedPosition2);
            assertEquals(WiMoveStageEnum.PLANNED, data.getCarryWi1().getWiMoveStage());
            assertEquals(WiMoveStageEnum.PLANNED, data.getCarryWi2().getWiMoveStage());
            assertFalse(data.getCarryWi1().isLadenDispatchRequested());
            assertFalse(data.getCarryWi2().isLadenDispatchRequested());

            assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, newWi1.getWiMoveStage());
            assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, newWi2.getWiMoveStage());
            assertFalse(newWi1.isLadenDispatchRequested());
            assertFalse(newWi2.isLadenDispatchRequested());
            // The new WI keys are held in AtomicLong so the code outside the session and later
            // sessions can read them.
            newWi1Gkey.set(newWi1.getWiGkey());
            newWi2Gkey.set(newWi2.getWiGkey());
        }).throwIfError();
        // Only the first new WI's flag update is awaited. The queue is built before the resume so
        // the event is not missed, and the poll gives up after 10 seconds.
        BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(), getLadenDispatchEventMatcher(newWi1Gkey.get()));
        resumeAutoDispatch(data.getCarryCheGkey());
        IBusEvent event = busEventQueue.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);

        sessionForYard1111().invokeRunnable(() -> {
            assertFalse(data.getCarryChe().getCheSuspendAutoDispatch());
            // The WA from laden dispatch is in UNKNOWN status and lists exactly one WI key, the
            // first new WI.
            WorkAssignment ladenNewItvWa = assertLadenItvDispatchYieldsNewWa(data.getCarryChe());
            assertNotNull(ladenNewItvWa);
            assertEquals(WaStatusEnum.UNKNOWN, ladenNewItvWa.getWorkassignmentStatusEnum());
            Serializable[] waWiGkeys = ControlUtils.listWiKeysForWa(ladenNewItvWa);
            assertEquals("number of WIs attached to the WA", 1, waWiGkeys.length);
            assertEquals(Long.valueOf(newWi1Gkey.get()), waWiGkeys[0]);
        }).throwIfError();
    }

    // ON_QC twin load
    // dispatched car cancelled
    // move back to tp of the different yard block other than origin block
    public void testCanceledTwinVesselLoadBackToDiffYardBlocks() throws Exception {
        // Same cancel-and-re-plan flow as the opposite-door test, but door directions are left as
        // the test data sets them. The second container is re-planned to the first vessel load's
        // origin slot rather than block 2A, so the two new moves go to different yard blocks.
        final BasicVesselTwinLoadJobTestData data = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        data.setDestination1("030282");
        data.setDestination2("010282");
        sessionForYard1111().invokeRunnable(() -> {
            data.reset();
            ControlTestUtils.initAscBlockAndChe("2A", "2W", null, "ASC02");
            ControlTestUtils.layoutYardNoAgvRepositioning();
        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            data.dispatchTwinnedCarryWi();
            data.arriveAgvToAscToLoad();
            data.completeAscLoadContainerOnAgv();
        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = data.getCarryWi1();
            assertTrue("isLadenDispatchRequested", wi1.isLadenDispatchRequested());
            WorkInstruction wi2 = data.getCarryWi2();
            assertTrue("isLadenDispatchRequested", wi2.isLadenDispatchRequested());

            WorkAssignment firstDeliverWa = assertLadenItvDispatchYieldsNewWa(data.getCarryChe());
            assertLadenDispatchWaState(firstDeliverWa, data.getCarryChe());
            assertWaHasWis(firstDeliverWa, wi1, wi2);
            _agvTasks.processAhtExitedOrigin(firstDeliverWa, new Date());
        }).throwIfError();

        // Cancel for twin load
        ControlRestServices restService = new ControlRestServices();
        restService.publishResetCheEvent(getTestUserContextAtYrd1111(), String.valueOf(data.getCarryCheGkey()), false);
        sessionForYard1111().invokeRunnable(() -> {
            ControlTestUtils.listenForCheEvent(data.getCarryCheName(), BusEventTypeEnum.ECI_CHE_RESET.getName(), ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);
            Date date = Calendar.getInstance().getTime();
            _agvTasks.processAhtCancelAccepted(data.getCarryWaFromWi(), "Canceled by test", date);
        }).throwIfError();
        final AtomicLong newWi1Gkey = new AtomicLong();
        final AtomicLong newWi2Gkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            ControlTestUtils.waitForCheEvent(data.getCarryCheName(), BusEventTypeEnum.ECI_CHE_RESET.getName(), 30L, ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);
            assertTrue(data.getCarryWi1().isBypassed());
            assertTrue(data.getCarryWi2().isBypassed());
            LocPosition newPlannedPosition1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "2A0111", null,
                    data.getUfv1().getBasicLength(), true);
            // Builds the second new position from origin 1, the yard slot the first container of
            // the load came from.
            LocPosition newPlannedPosition2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                    data.getOrigin1(), null, data.getUfv2().getBasicLength(), true); //origin block for vssl1
            WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("YARD_WQ", WqTypeEnum.YARD);
            WorkInstruction newWi1 = getControlDispatcher().unDispatchLoadAndAssignNewYardMove(data.getCarryWi1(),
                    wq, newPlannedPosition1);
            WorkInstruction newWi2 = getControlDispatcher().unDispatchLoadAndAssignNewYardMove(data.getCarryWi2(),
                    wq, newPlannedPosition2);
            assertEquals(WiMoveStageEnum.PLANNED, data.getCarryWi1().getWiMoveStage());
            assertEquals(WiMoveStageEnum.PLANNED, data.getCarryWi2().getWiMoveStage());
            assertFalse(data.getCarryWi1().isLadenDispatchRequested());
            assertFalse(data.getCarryWi2().isLadenDispatchRequested());

            assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, newWi1.getWiMoveStage());
            assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, newWi2.getWiMoveStage());
            assertFalse(newWi1.isLadenDispatchRequested());
            assertFalse(newWi2.isLadenDispatchRequested());
            newWi1Gkey.set(newWi1.getWiGkey());
            newWi2Gkey.set(newWi2.getWiGkey());
        }).throwIfError();
        BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(), getLadenDispatchEventMatcher(newWi1Gkey.get()));
        resumeAutoDispatch(data.getCarryCheGkey());
        IBusEvent event = busEventQueue.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);

        // As in the previous test, resuming must clear the CHE suspend flag and yield an
        // UNKNOWN-status WA holding only the first new WI.
        sessionForYard1111().invokeRunnable(() -> {
            assertFalse(data.getCarryChe().getCheSuspendAutoDispatch());
            WorkAssignment ladenNewItvWa = assertLadenItvDispatchYieldsNewWa(data.getCarryChe());
            assertNotNull(ladenNewItvWa);
            assertEquals(WaStatusEnum.UNKNOWN, ladenNewItvWa.getWorkassignmentStatusEnum());
            Serializable[] waWiGkeys = ControlUtils.listWiKeysForWa(ladenNewItvWa);
            assertEquals("number of WIs attached to the WA", 1, waWiGkeys.length);
            assertEquals(Long.valueOf(newWi1Gkey.get()), waWiGkeys[0]);
        }).throwIfError();
    }

    /**
     * Matches a DB entity update on a WorkInstruction whose ITV dispatch request field is true and
     * whose key equals the given WI key, so only the flagging of that one WI satisfies the wait.
     */
    private BusEventMatcher getLadenDispatchEventMatcher(Serializable inWiGkey) {
        BusEventMatcher ladenDispatchRequested = new BusEventMatcher(BusEventTypeEnum.DB_ENTITY_UPDATED.getName());
        ladenDispatchRequested.setPrimaryEntityNames("WorkInstruction");
        ladenDispatchRequested.setMetafieldValuePairs(new MetafieldValuePair(MovesField.WI_EC_STATE_ITV_DISPATCH_REQUEST, Boolean.valueOf(true)),
                new MetafieldValuePair(MovesField.WI_GKEY, inWiGkey));
        return ladenDispatchRequested;
    }

    private void assertCheSuspendedAutoDispatch(@NotNull Serializable inCheGkey) {
        assertCheSuspendAutoDispatchFlag(inCheGkey, true);
    }

    private void assertCheNotSuspendedAutoDispatch(@NotNull Serializable inCheGkey) {
        assertCheSuspendAutoDispatchFlag(inCheGkey, false);
    }

    /**
     * Opens and ends its own session to read the flag from committed state, so the callers here
     * invoke it only between sessions.
     */
    private void assertCheSuspendAutoDispatchFlag(@NotNull Serializable inCheGkey, boolean inExpectedSuspendAutoDispatch) {
        startHibernateAtYard1111();
        Che che = Che.hydrate(inCheGkey);
        assertEquals("Expecting suspend auto dispatch flag to be ", inExpectedSuspendAutoDispatch, che.getCheSuspendAutoDispatch().booleanValue());
        endHibernate();
    }

    /**
     * Re-hydrates the CHE in a new session and clears its suspend flag; the change is committed
     * when the session ends. The tests then wait for the WI flag update event or check the flags
     * in a later session.
     */
    private void resumeAutoDispatch(@NotNull Serializable inCheGkey) {
        startHibernateAtYard1111();
        Che che = Che.hydrate(inCheGkey);
        che.setCheSuspendAutoDispatch(false);
        endHibernate();
    }
    /**
     * Shared for every test to simulate AGV reports such as loaded at QC, exited origin and cancel
     * accepted.
     */
    private AgvTasks _agvTasks = new AgvTasks();
}
