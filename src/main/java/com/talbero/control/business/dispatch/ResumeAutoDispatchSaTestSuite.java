/*
 * Tests how suspending and resuming auto dispatch on an AGV CHE affects the
 * laden-dispatch-requested flag on the work instructions it carries. Each scenario builds vessel
 * job test data and drives the AGV through load or discharge steps, using separate Hibernate
 * sessions at yard 1111 so each stage is committed before the next one reads it. It then cancels
 * or runs laden dispatch and checks the WI flags and the CHE suspend flag. Resuming clears the
 * suspend flag in its own session, and some tests then wait for a bus event showing the flag set
 * again. Other tests cover the dispatcher's unmark rule, a mocked manager path, and whether
 * completing a manual-dispatch WA clears the suspend flag.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaDispatchTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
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
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.easymock.EasyMock;
import org.easymock.IAnswer;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;

public class ResumeAutoDispatchSaTestSuite extends BaseLadenItvTestCase {

	public ResumeAutoDispatchSaTestSuite(String inS) {
		super(inS);
	}

	private static final String TEST_LOAD_DATA_ONE_MOVE_XML = "testdata/agvdata/dualcycle/AgvD2BSchedulerVesselTestData_oneLoadMove.xml";
	private static final String TEST_TWIN_LOAD_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTwinTestData.xml";


	/**
	 * Twin discharge received from the QC, with the second WI destined to a different ASC.
	 */
	public void testReceiveTwinFromQcToDiffAscs() throws Exception {
		startHibernateAtYard1111();
		BasicVesselTwinDschJobTestData testData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		//For 2nd wi
		String tzFor2ndWi = "03WS";
		String tpFor2ndWi = "030411.1";
		// Sends the second WI to block 03ASC, while the first WI goes to 02WS (checked below), so
		// the twin's two containers head to different ASCs.
		testData.setPutChe2Name("ASC03");
		testData.setDestination2("030163.1");
		testData.setDest2AscBlockName("03ASC");
		testData.setDest2AscBlockTzName("03WS");
		testData.setDest2TzPosition(tpFor2ndWi);

		// Reset runs after the second-WI overrides and is committed in a session of its own before
		// any dispatch starts.
		testData.reset();
		endHibernate();

		startHibernateAtYard1111();
		// Receive side of the twin: dispatch the carry WI, travel to the QC, dispatch the QC move,
		// then lift both containers from vessel to AGV.
		WorkAssignment agvReceiveWa = testData.dispatchTwinnedCarryWi();
		testData.processAgvTravelToQcToLoad();
		WorkAssignment[] fetchWa = testData.dispatchQcMove();
		testData.moveContainerFromVesselToAgvViaPlatform(fetchWa);
		endHibernate();

		startHibernateAtYard1111();
		// Timestamp passed as the commands-updated time of the twin loaded-at-QC report.
		Date commandsUpdatedTime = Calendar.getInstance().getTime();
		WorkAssignment wa = testData.getCarryWaFromWi();


		disassociateActiveInProgressItvWisFrom(wa);
		_agvTasks.processAhtLoadedAtQc(wa, commandsUpdatedTime, EciCraneLiftMode.TWIN);
		endHibernate();

		startHibernateAtYard1111();
		// Checked in a fresh session, so it reads the committed state after the twin lift.
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi1(), testData.getCarryWi2());
		endHibernate();

		startHibernateAtYard1111();

		// Both WIs start out marked for laden dispatch after the twin pickup.
		assertTrue("isLadenDispatchRequested", testData.getCarryWi1().isLadenDispatchRequested());
		assertTrue("isLadenDispatchRequested", testData.getCarryWi2().isLadenDispatchRequested());

		// Laden dispatch must produce a WA, and the next assertion requires it to differ from the
		// receive WA.
		WorkAssignment agvDeliverWa1 = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());

		assertLadenDispatchWaState(agvDeliverWa1, testData.getCarryChe());
		assertTrue ("new WA present to deliver the discharge 1", agvReceiveWa != agvDeliverWa1);
		// WI 1 goes to a TP of 02WS at slot 020411.1, while WI 2 keeps its own yard destination
		// 030163.1.
		assertLadenWiIsToTpOfTheTz(agvDeliverWa1, "02WS", testData.getCarryWi1());
		assertWiPosSlot(testData.getCarryWi1(), "020411.1");
		assertWiPosSlot(testData.getCarryWi2(), testData.getDestination2());
		agvDeliverWa1.getWorkassignmentGkey();

		endHibernate();

		startHibernateAtYard1111();
		// With the deliver WA created, both flags are cleared while the CHE still carries both
		// WIs.
		assertFalse("isLadenDispatchRequested", testData.getCarryWi1().isLadenDispatchRequested());
		assertFalse("isLadenDispatchRequested", testData.getCarryWi2().isLadenDispatchRequested());
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi1(), testData.getCarryWi2());
		endHibernate();

		startHibernateAtYard1111();
		// Reloads the WA by key in the current session, because the earlier instance was loaded in
		// a session that has ended.
		agvDeliverWa1 = WorkAssignment.hydrate(agvDeliverWa1.getPrimaryKey());
		// Cancelling the accepted AGV order is expected to suspend auto dispatch on the carry CHE,
		// which the next check verifies.
		_agvTasks.processAhtCancelAccepted(agvDeliverWa1, "Cancel AGV Order", ArgoUtils.timeNow());
		endHibernate();

		assertCheSuspendedAutoDispatch(testData.getCarryCheGkey());

		//should be marked false on WIs now
		startHibernateAtYard1111();
		assertFalse("isLadenDispatchRequested", testData.getCarryWi1().isLadenDispatchRequested());
		assertFalse("isLadenDispatchRequested", testData.getCarryWi2().isLadenDispatchRequested());
		endHibernate();

		// The event queue is registered before resuming, so the update that sets the ITV dispatch
		// request on WI 1 cannot be missed.
		BusEventMatcher ladenDispatchRequested = getLadenDispatchEventMatcher(testData.getCarryWi1Gkey());
		BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(), ladenDispatchRequested);
		resumeAutoDispatch(testData.getCarryCheGkey());
		// Waits at most 10 seconds; a null result fails the assertNotNull below.
		IBusEvent event = busEventQueue.poll(10, TimeUnit.SECONDS);
		assertNotNull(event);

		startHibernateAtYard1111();
		// Resuming restores the flag on both WIs, although only the event for WI 1 was awaited.
		assertTrue("isLadenDispatchRequested after resuming auto dispatch", testData.getCarryWi1().isLadenDispatchRequested());
		assertTrue("isLadenDispatchRequested after resuming auto dispatch", testData.getCarryWi2().isLadenDispatchRequested());
		endHibernate();
	}

	public void testAgvReceiveTwinLoad() throws Exception {
		startHibernateAtYard1111();
		BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		testData.reset();
		endHibernate();

		startHibernateAtYard1111();
		// Twin load from the yard: the ASC puts both containers onto the AGV instead of the QC.
		testData.dispatchTwinnedCarryWi();
		testData.arriveAgvToAscToLoad();
		testData.completeAscLoadContainerOnAgv();
		endHibernate();

		startHibernateAtYard1111();

		WorkAssignment agvDeliverWa1 = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
		assertLadenDispatchWaState(agvDeliverWa1, testData.getCarryChe());

		agvDeliverWa1 = WorkAssignment.hydrate(agvDeliverWa1.getPrimaryKey());
		// Same cancel as the discharge case; afterwards the CHE must be suspended and both WIs
		// unmarked.
		_agvTasks.processAhtCancelAccepted(agvDeliverWa1, "Cancel AGV Order", ArgoUtils.timeNow());
		endHibernate();

		assertCheSuspendedAutoDispatch(testData.getCarryCheGkey());

		startHibernateAtYard1111();
		assertFalse("Incorrect value for Wi Itv Dispatch Request ",testData.getCarryWi1().isLadenDispatchRequested());
		assertFalse("Incorrect value for Wi Itv Dispatch Request ",testData.getCarryWi2().isLadenDispatchRequested());

		endHibernate();
		// As above, the listener is set up before the resume so the flag update on WI 1 is
		// captured.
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

	public void testAgvAutoDispResumedWithActiveWaToDeliver() throws Exception {
		startHibernateAtYard1111();
		BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		testData.reset();
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment receiveWa = testData.dispatchCarryWi();
		// Auto dispatch is suspended before the load completes, yet the laden dispatch below still
		// creates a deliver WA.
		testData.getCarryChe().setCheSuspendAutoDispatch(true);
		testData.arriveAgvAtAscToLoad(receiveWa);
		testData.completeAscLoadContainerOnAgv(receiveWa);
		endHibernate();

		startHibernateAtYard1111();

		WorkAssignment agvDeliverWa = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
		assertLadenDispatchWaState(agvDeliverWa, testData.getCarryChe());
		endHibernate();

		// Resumes while that deliver WA is still active for the CHE.
		resumeAutoDispatch(testData.getCarryCheGkey());

		sleep(10);
		startHibernateAtYard1111();
		// Because the CHE already has an active deliver WA, resuming must not mark the WI again.
		assertFalse("Incorrect value for Wi itv Dispatch Request after resuming Auto Dispatch", testData.getCarryWi().isLadenDispatchRequested());
		endHibernate();
	}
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
		// Marks the WI again after the deliver WA exists, as if a late request arrived; the second
		// dispatch yields no WA and must still clear the flag.
		testData.getCarryWi().setLadenDispatchRequested(true);
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());
		LOGGER.warn("IsladenDispatchRequested is " + testData.getCarryWi().isLadenDispatchRequested());
		assertFalse("Incorrect value for Wi itv Dispatch Request after resuming Auto Dispatch", testData.getCarryWi().isLadenDispatchRequested());
		endHibernate();
	}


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
		// The WI is marked after the ASC load even though the CHE was suspended beforehand.
		assertTrue("Incorrect value for Wi itv Dispatch Request after resuming Auto Dispatch", testData.getCarryWi().isLadenDispatchRequested());

		// A pending ITV_DELIVER WA is created directly, so the CHE has a pending WA alongside the
		// active reposition WA created next.
		WorkAssignment.create(testData.getCarryChe(), WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_DELIVER);
		endHibernate();

		startHibernateAtYard1111();
		{
			List<WorkAssignment> pendingWAsForChe = getControlFinder().findPendingWAsForChe(testData.getCarryChe(), null);
			assertEquals("Expect one pending itv_deliver wa", 1, pendingWAsForChe.size());
			assertEquals("Expect one active itv_reposition wa", WaMovePurposeEnum.ITV_DELIVER,
					pendingWAsForChe.get(0).getWorkassignmentMovePurposeEnum());
		}
		// With UNKNOWN status this WA is counted by findActiveWAsForChe, as the assertion below
		// confirms.
		WorkAssignment itvRepositionWa = WorkAssignment.create(testData.getCarryChe(), WaStatusEnum.UNKNOWN, WaMovePurposeEnum.ITV_REPOSITION);
		// Flushes so the finder's query can see the newly created WA.
		_hibernateApi.flush();
		{
			List<WorkAssignment> activeWAsForChe = getControlFinder().findActiveWAsForChe(testData.getCarryChe(), null);
			assertEquals("Expect one active itv_reposition wa", 1, activeWAsForChe.size());
			assertEquals("Expect one active itv_reposition wa", WaMovePurposeEnum.ITV_REPOSITION,
					activeWAsForChe.get(0).getWorkassignmentMovePurposeEnum());
		}
		// While a reposition WA is active, laden dispatch creates nothing and the WI stays marked.
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());
		{
			assertTrue("Incorrect value for Wi itv Dispatch Request after resuming Auto Dispatch", testData.getCarryWi().isLadenDispatchRequested());
		}

		// Completing the reposition WA leaves no active WA, so dispatch now yields one and unmarks
		// the WI.
		itvRepositionWa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
		assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
		{
			assertFalse("Incorrect value for Wi itv Dispatch Request after resuming Auto Dispatch", testData.getCarryWi().isLadenDispatchRequested());
		}
		endHibernate();
	}

	public void testShouldUnmarkForLadenDispatch() {
		WorkAssignment wa = new WorkAssignment();
		wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_DELIVER);
		// Only ITV_DELIVER unmarks the WI; ITV_REPOSITION and ITV_SERVICING are expected to leave
		// the flag as it is.
		assertTrue("Expect method to return true for productive aht moves only", ((ControlDispatcherPea)getControlDispatcher()).shouldUnmarkForLadenDispatch(wa));
		wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_REPOSITION);
		assertFalse("Expect method to return true for productive aht moves only", ((ControlDispatcherPea)getControlDispatcher()).shouldUnmarkForLadenDispatch(wa));
		wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_SERVICING);
		assertFalse("Expect method to return true for productive aht moves only", ((ControlDispatcherPea)getControlDispatcher()).shouldUnmarkForLadenDispatch(wa));
	}

	/**
	 * A loaded AGV may have no previous inactive wa. With none found for the CHE, requesting laden dispatch
	 * for the CHE must not fall through to the WorkAssignment variant.
	 */
	public void testfindMostRecentInactiveItvWorkAssignmentForAGVWithNoPrevWa() throws Exception {
		// Partial mock: only the Che overload of the finder method is replaced, and it returns
		// null for any CHE.
		ControlFinderPea finder =
				(ControlFinderPea) EasyMock.createMockBuilder(ControlFinderPea.class)
						.addMockedMethod("findMostRecentInactiveItvWorkAssignment", new Class[]{Che.class}).createMock();
		EasyMock.expect(finder.findMostRecentInactiveItvWorkAssignment((Che) EasyMock.anyObject())).andReturn(null).anyTimes();
		// Partial mock of the manager: getControlFinder and the WorkAssignment overload are
		// replaced, while the Che overload keeps its real code.
		ControlManagerPea manager =
				(ControlManagerPea) EasyMock.createMockBuilder(ControlManagerPea.class)
						.addMockedMethod("getControlFinder").addMockedMethod("requestLadenDispOrMakeItvIdle", new Class[]{WorkAssignment.class}).createMock();
		EasyMock.expect(manager.getControlFinder()).andReturn(finder).anyTimes();


		manager.requestLadenDispOrMakeItvIdle((WorkAssignment) EasyMock.anyObject());
		// Any call to the WorkAssignment overload fails the test through this answer.
		EasyMock.expectLastCall().andAnswer(
				new IAnswer() {
					@Override
					public Object answer() {
						Assert.fail("Invoked incorrect method ControlManagerPea.requestLadenDispOrMakeItvIdle");
						return null;
					}
				}).anyTimes();

		EasyMock.replay(finder, manager);
		// Runs the real Che overload; since no previous WA is found, it must return without
		// calling the WorkAssignment variant.
		manager.requestLadenDispOrMakeItvIdle(new Che());
		// All expectations use anyTimes, so verify also passes when a mocked method is never
		// called.
		EasyMock.verify(finder, manager);
	}

	public void testResumeAhtAutoDispatchAfterManualDispatchWaCompletion() {
		WaStatusEnum currWaStatus = WaStatusEnum.ACCEPTED;
		// Single-element arrays carry values out of the lambdas, because locals captured by a
		// lambda must be effectively final.
		final Long[] cheGkey = new Long[1];
		final WorkAssignment[] wa = {null};
		// The first session sets up a suspended AGV with an ACCEPTED manual WA and turns on
		// resume-after-manual-dispatch; the second session reads this committed state.
		sessionForYard1111().invokeRunnable(() -> {
			Che che = ControlTestUtils.initAgvChe("AGV101");
			cheGkey[0] = che.getCheGkey();
			che.setCheSuspendAutoDispatch(true);
			wa[0] = WorkAssignment.create(che);
			wa[0].setWorkassignmentStatusEnum(currWaStatus);
			wa[0].setWorkassignmentDispatchTypeEnum(WaDispatchTypeEnum.MANUAL);
			setSetting(ControlConfig.CONTROL_RESUME_AUTO_DISPATCH_AFTER_MANUAL_DISPATCH, true);
		});
		sessionForYard1111().invokeRunnable(() -> {
			IControlManager controlManager = getControlManager();
			try {
				// Completing the manual WA is expected to clear the suspend flag; a BizViolation
				// fails the test with its message.
				controlManager.advanceWorkAssignmentStatus(wa[0], currWaStatus, WaStatusEnum.COMPLETED);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());

			}
			// Reloaded by key so the flag is read from the CHE as it is now stored.
			Che che = Che.hydrate(cheGkey[0]);
			assertFalse("The auto dispatch flag of CHE should be resumed", che.getCheSuspendAutoDispatch());
		}).throwIfError();
	}

	public void testResumeAhtAutoDispatchAfterAutoDispatchWaCompletion() {
		WaStatusEnum currWaStatus = WaStatusEnum.ACCEPTED;
		final Long[] cheGkey = new Long[1];
		final WorkAssignment[] wa = {null};
		sessionForYard1111().invokeRunnable(() -> {
			Che che = ControlTestUtils.initAgvChe("AGV101");
			cheGkey[0] = che.getCheGkey();
			che.setCheSuspendAutoDispatch(true);
			wa[0] = WorkAssignment.create(che);
			wa[0].setWorkassignmentStatusEnum(currWaStatus);
			// Same setup, except the WA is not given the MANUAL dispatch type, so completing it
			// must leave the CHE suspended.
			setSetting(ControlConfig.CONTROL_RESUME_AUTO_DISPATCH_AFTER_MANUAL_DISPATCH, true);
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
	 * Matches DB_ENTITY_UPDATED events on WorkInstruction where the ITV dispatch request field is
	 * true and the WI gkey equals the one given.
	 */
	private BusEventMatcher getLadenDispatchEventMatcher(Serializable inWiGkey) {
		BusEventMatcher ladenDispatchRequested = new BusEventMatcher(BusEventTypeEnum.DB_ENTITY_UPDATED.getName());
		ladenDispatchRequested.setPrimaryEntityNames("WorkInstruction");
		ladenDispatchRequested.setMetafieldValuePairs(new MetafieldValuePair(
				MovesField.WI_EC_STATE_ITV_DISPATCH_REQUEST, true),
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
	 * Runs in its own session, so callers invoke it between sessions, after their changes have
	 * been committed.
	 */
	private void assertCheSuspendAutoDispatchFlag(@NotNull Serializable inCheGkey, boolean inExpectedSuspendAutoDispatch) {
		startHibernateAtYard1111();
		Che che = Che.hydrate(inCheGkey);
		assertEquals("Expecting suspend auto dispatch flag to be ", inExpectedSuspendAutoDispatch, che.getCheSuspendAutoDispatch().booleanValue());
		endHibernate();
	}

	/**
	 * Clears the suspend flag in its own session; callers then watch for its effect on the WIs.
	 */
	private void resumeAutoDispatch(@NotNull Serializable inCheGkey) {
		startHibernateAtYard1111();
		Che che = Che.hydrate(inCheGkey);
		che.setCheSuspendAutoDispatch(false);
		endHibernate();
	}

	/**
	 * Shared AGV task handler used to report QC loads and order cancellations.
	 */
	private AgvTasks _agvTasks = new AgvTasks();
}
