/*
 * Stand-alone test that loads a rail discharge move into a layout whose transfer points carry a
 * "men working" stack status, then runs the RGC scheduler twice. The first run must schedule
 * nothing and leave unacknowledged CHE_SCHEDULE_ERROR events tied to the move's work instruction.
 * After that status is cleared from every ABM_STACK bin under each transfer zone, a second run
 * must schedule the move and leave no such events. Each helper opens its own Hibernate session at
 * yard 1111 and closes it in a finally block, so the scheduler always runs outside a session.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.model.StackBlock;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RgcSchedulerTerminalMonitoringSaTestSuite extends BaseRgcSchedulerTestCase {
		
	private static final String TRACK_PLAN_NAME = "TRPL1";
	private static final String SS_MEN_WORKING_LAYOUT_DATA_XML = "testdata/rgcdata/StackStatusMenWorkingLayoutData.xml";
	private static final String SS_RAIL_DISCHARGE_MOVE_DATA_XML = "testdata/rgcdata/StackStatusRailDischarge.xml";

	public RgcSchedulerTerminalMonitoringSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		startHibernateAtYard1111();
		try {
			// Removes any TRPL1 track plan left from an earlier run, so each test starts from
			// fresh data.
			RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
		} finally {
			endHibernate();
		}
	}

	public void testEventRecordedAndAcknowledgedWhenMoveProhibitedByStackStatus() throws Exception {
		RgcSchedulerTestData data = new RgcSchedulerTestData(SS_MEN_WORKING_LAYOUT_DATA_XML, SS_RAIL_DISCHARGE_MOVE_DATA_XML);
		initializeData(data);
		
		//verify the move is not suggested when it is prohibited by stack status
		String moveUnitId = "STST000001";
		// With men working on the transfer points the move cannot be placed, so the completion
		// event must report that no scheduling is required.
		ISolveStatusEvent solveStatusEvent1 = runRgcScheduler(data.getTrackPlanGkey());
		RgcSchedulerSolveCompletionEvent completionEvent1 = (RgcSchedulerSolveCompletionEvent) solveStatusEvent1.getCompletionEvent();
		assertFalse("No scheduling should be required", completionEvent1.isSchedulingRequired());
		Long wiGkey = data.getWorkInstructions().get(moveUnitId).getWiGkey();
		// The prohibited move is expected to show up as at least one unacknowledged service event
		// against its work instruction.
		assertTrue("At least one service event should have been created", unacknowledgedEventsExist(wiGkey));
		
		//verify that the move is suggested once the transfer points are cleared of "men working" stack status
		clearMenWorkingStatusForAllTzs(data);
		ISolveStatusEvent solveStatusEvent2 = runRgcScheduler(data.getTrackPlanGkey());
		RgcSchedulerSolveCompletionEvent completionEvent2 = (RgcSchedulerSolveCompletionEvent) solveStatusEvent2.getCompletionEvent();
		assertTrue("One move should have been scheduled", completionEvent2.isSchedulingRequired());
		// The events raised by the first run must no longer count as unacknowledged once the move
		// has been scheduled.
		assertFalse("At least one service event should have been created", unacknowledgedEventsExist(wiGkey));
		
	}
	
	/**Removes the "men working" stack status for all of the transfer points.
	 * For test purposes, this will ensure that there exists at least one transfer point that does not prohibit the move
	 * @param inData
	 * @throws Exception
	 */
	protected void clearMenWorkingStatusForAllTzs(RgcSchedulerTestData inData) throws Exception {
		startHibernateAtYard1111();
		try {
			for (StackBlock block : inData.getTransferZones().values()) {
				Long blockGkey = block.getAbnGkey();
				// Reloads the block by gkey in the current session, because the instance held by
				// the test data came from an earlier session.
				StackBlock blockEntity = StackBlock.hydrate(blockGkey);
				assertNotNull("The stack block should exist", blockEntity);
				// Only bins of type ABM_STACK under the block are cleared; other bin types keep
				// their status.
				List<AbstractBin> tps = blockEntity.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
				for (AbstractBin tp : tps) {
					StackStatusUtils.clearMenWorkingStatusFromStack(tp);
				}
			}
		} finally {
			endHibernate();
		}
	}

	protected void initializeData(@NotNull RgcSchedulerTestData inData) throws Exception {
		startHibernateAtYard1111();
		try {
			inData.initLayoutData();
			// Layout and move data load in separate sessions; the finally block closes whichever
			// one is open, including the second.
			endHibernate();
			startHibernateAtYard1111();
			inData.initMoveData();
		} finally {
			endHibernate();
		}
	}
	
	protected boolean unacknowledgedEventsExist(Long inWiGkey) throws Exception {
		startHibernateAtYard1111();
		try {
			
			EventType eventType = EventType.resolveIEventType(EventEnum.CHE_SCHEDULE_ERROR);
			List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(
					WorkInstruction.class.getSimpleName(), inWiGkey, eventType);
			// A null result from the finder counts the same as an empty list, meaning no
			// unacknowledged events.
			return (events != null && !events.isEmpty());
		} finally {
			endHibernate();
		}
	}


}
