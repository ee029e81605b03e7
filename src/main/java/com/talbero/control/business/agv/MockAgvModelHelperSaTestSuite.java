/*
 * Tests AgvModelHelper.processWorkerAssignment under PowerMock, so that chosen static methods of
 * AgvModelHelper and the static JobStepProjection lookup can be replaced by expectations. Each
 * test builds EasyMock mocks for a Che, its WorkAssignment, a WorkInstruction with its
 * UnitFacilityVisit and Unit, and the IAhtFinder/IAhtWorker model. It then records expectations,
 * replays, calls the real processWorkerAssignment and verifies. The last two tests share the same
 * setup for an accepted ITV_RECEIVE assignment whose instruction is complete. They differ in what
 * isCompletedItvReceiveWiEligibleForWaCancellation returns, which turns the result from false into
 * true.
 */
package com.talbero.control.business.agv;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.IAhtFinder;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.apache.log4j.Logger;
import org.easymock.Capture;
import org.easymock.EasyMock;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.api.support.membermodification.MemberMatcher;
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit3.PowerMockSuite;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * PrepareForTest lets PowerMock rewrite AgvModelHelper and JobStepProjection so their static
 * methods can be mocked. PowerMockIgnore keeps the listed packages out of PowerMock's class
 * loader.
 */
@RunWith(value = PowerMockRunner.class)
@PrepareForTest({AgvModelHelper.class, JobStepProjection.class})
@PowerMockIgnore({"javax.management.*", "com.yourkit.*", "org.apache.log4j.*"})
public class MockAgvModelHelperSaTestSuite extends TestCase {
    // The JUnit 3 entry point wraps this class in a PowerMockSuite so the tests still run through
    // PowerMock's class loader when the RunWith annotation is not used.
    public static TestSuite suite() throws Exception {
        return new PowerMockSuite(MockAgvModelHelperSaTestSuite.class.getSimpleName(), MockAgvModelHelperSaTestSuite.class);
    }


    // Checks that processWorkerAssignment passes the worker and the control finder's instruction
    // list to adjustWorkerJobStepStateIfNecessary. The return value is not asserted.
    public void testProcessWorkerAssignmentCallsAdjustWorkerJobStepIfNecessary() throws Exception {
        Che mockChe = EasyMock.createMock(Che.class);
        // times(1) makes a second getPrimaryKey call fail at once, and verify fails if it is never
        // called.
        EasyMock.expect(mockChe.getPrimaryKey()).andReturn(1L).times(1);
        EasyMock.expect(mockChe.isItv()).andReturn(true).anyTimes();
        WorkAssignment mockWa = EasyMock.createMock(WorkAssignment.class);
        EasyMock.expect(mockWa.getWorkassignmentChe()).andReturn(mockChe).anyTimes();
        EasyMock.expect(mockWa.getWorkassignmentStatusEnum()).andReturn(WaStatusEnum.ACCEPTED).anyTimes();
        EasyMock.expect(mockWa.getPrimaryKey()).andReturn(2L).once();

        WorkInstruction mockCarryWi = EasyMock.createMock(WorkInstruction.class);
        UnitFacilityVisit mockUfv = EasyMock.createMock(UnitFacilityVisit.class);
        Unit mockUnit = EasyMock.createMock(Unit.class);
        EasyMock.expect(mockCarryWi.getWiUfv()).andReturn(mockUfv).anyTimes();
        EasyMock.expect(mockUfv.getUfvUnit()).andReturn(mockUnit).anyTimes();
        EasyMock.expect(mockUnit.getUnitId()).andReturn("MockContainerId").anyTimes();
        EasyMock.expect(mockCarryWi.getWiGkey()).andReturn(3L).anyTimes();
        EasyMock.expect(mockCarryWi.isCarryOrPutComplete()).andReturn(true).anyTimes();
        EasyMock.expect(mockCarryWi.describeWi()).andReturn("MockWi").anyTimes();

        List<WorkInstruction> mockWiList = new ArrayList<WorkInstruction>();
        mockWiList.add(mockCarryWi);

        IAhtMove mockMove = EasyMock.createMock(IAhtMove.class);

        List<IAhtMove> mockMoveList = new ArrayList<IAhtMove>();
        mockMoveList.add(mockMove);

        IAhtWorker mockWorker = EasyMock.createMock(IAhtWorker.class);
        // The worker already holds one assigned move, unlike the empty list in the later tests.
        EasyMock.expect(mockWorker.getAssignedMoves()).andReturn(mockMoveList).anyTimes();


        IAhtFinder mockAhtFinder = EasyMock.createMock(IAhtFinder.class);
        EasyMock.expect(mockAhtFinder.findWorker(1L)).andReturn(mockWorker).anyTimes();
        // Key 3 equals the instruction's gkey below, so the instruction resolves to mockMove.
        EasyMock.expect(mockAhtFinder.findMove(3L)).andReturn(mockMove).anyTimes();

        // Only these two statics are mocked, so processWorkerAssignment itself still runs its real
        // code.
        PowerMock.mockStaticPartial(AgvModelHelper.class, "getControlFinder", "adjustWorkerJobStepStateIfNecessary");

        // The partial instance serves only as the target for expectPrivate on getControlFinder.
        AgvModelHelper mockAgvModelHelper = PowerMock.createPartialMock(AgvModelHelper.class, "getControlFinder", "adjustWorkerJobStepStateIfNecessary");
        IControlFinder mockControlFinder = EasyMock.createMock(IControlFinder.class);

        EasyMock.expect(mockControlFinder.findWorkInstructionsForWorkAssignment(mockWa)).andReturn(mockWiList).once();
        PowerMock.expectPrivate(mockAgvModelHelper, "getControlFinder").andReturn(mockControlFinder).once();
        // Calling the mocked static in record state registers the expectation, and expectLastCall
        // confirms it is a void call expected once with these exact arguments.
        AgvModelHelper.adjustWorkerJobStepStateIfNecessary(mockWorker, mockWiList); EasyMock.expectLastCall();
        EasyMock.replay(mockChe, mockWa, mockCarryWi, mockWorker, mockMove, mockAhtFinder, mockControlFinder, mockUnit, mockUfv);
        // Replaying the class moves its static expectations into replay state; before this, calls
        // would only be recorded.
        PowerMock.replay(AgvModelHelper.class);

        AgvModelHelper.processWorkerAssignment(mockWa, mockAhtFinder);
        EasyMock.verify(mockChe, mockWa, mockCarryWi, mockWorker, mockMove, mockAhtFinder, mockControlFinder, mockUnit, mockUfv);
        // Fails if adjustWorkerJobStepStateIfNecessary was not called as recorded.
        PowerMock.verify(AgvModelHelper.class);
    }


    // Expects processWorkerAssignment to return false when the accepted ITV_RECEIVE assignment's
    // completed instruction is eligible for cancellation.
    public void testDoNotScheduleAgvWithCompletedItvReceiveWa() throws Exception {
        // The key is a boxed Integer, so findWorker(cheGkey) matches only an argument equal to
        // Integer 1, which is what getPrimaryKey returns.
        Serializable cheGkey = 1;
        Serializable jobGkey = 2;
        long waGkey = 3L;
        long wiGkey = 4L;
        Che che = EasyMock.createMock(Che.class);
        // Two reads of the Che key are allowed, one for each findWorker lookup expected below.
        EasyMock.expect(che.getPrimaryKey()).andReturn(cheGkey).times(2);
        EasyMock.expect(che.getCheKindEnum()).andReturn(CheKindEnum.AGV).once();

        WorkAssignment wa = EasyMock.createMock(WorkAssignment.class);
        EasyMock.expect(wa.getWorkassignmentChe()).andReturn(che).anyTimes();
        EasyMock.expect(wa.getWorkassignmentStatusEnum()).andReturn(WaStatusEnum.ACCEPTED).once();
        EasyMock.expect(wa.getPrimaryKey()).andReturn(jobGkey).once();
        EasyMock.expect(wa.getWorkassignmentGkey()).andReturn(waGkey).once();
        EasyMock.expect(wa.getWorkassignmentMovePurposeEnum()).andReturn(WaMovePurposeEnum.ITV_RECEIVE).once();
        EasyMock.expect(wa.describeWa()).andReturn("WorkAssignment").once();

        Capture<Date> capturedDate = new Capture<Date>();

        IAhtWorker worker = EasyMock.createMock(IAhtWorker.class);
        // The worker has no assigned moves. The constructor argument 2 is only capacity, so the
        // list is empty.
        EasyMock.expect(worker.getAssignedMoves()).andReturn(new ArrayList<IAhtMove>(2)).once();
        EasyMock.expect(worker.isBusy()).andReturn(false).once();
        EasyMock.expect(worker.getNameKey()).andReturn("AGVWorker").anyTimes();

        WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
        UnitFacilityVisit mockUfv = EasyMock.createMock(UnitFacilityVisit.class);
        Unit mockUnit = EasyMock.createMock(Unit.class);
        EasyMock.expect(wi.getWiUfv()).andReturn(mockUfv).anyTimes();
        EasyMock.expect(mockUfv.getUfvUnit()).andReturn(mockUnit).anyTimes();
        EasyMock.expect(mockUnit.getUnitId()).andReturn("MockContainerId").anyTimes();
        EasyMock.expect(wi.getWiGkey()).andReturn(wiGkey).anyTimes();

        EasyMock.expect(wi.isCarryOrPutComplete()).andReturn(true).once();
        EasyMock.expect(wi.describeWi()).andReturn("Work Instruction");
        List<WorkInstruction> listWi = Collections.singletonList(wi);
        IControlFinder finder = EasyMock.createMock(IControlFinder.class);
        EasyMock.expect(finder.findWorkInstructionsForWorkAssignment(wa)).andReturn(listWi);
        // No twin carry companion is scheduled for the instruction.
        EasyMock.expect(finder.findScheduledTwinCarryCompanion(wi)).andReturn(null).once();

        IAhtFinder ahtFinder = EasyMock.createMock(IAhtFinder.class);
        EasyMock.expect(ahtFinder.findWorker(cheGkey)).andReturn(worker).times(2);
        // Returning null means the instruction's gkey 4 has no move in the model.
        EasyMock.expect(ahtFinder.findMove(wiGkey)).andReturn(null).once();
        // Three statics are mocked here. The third lets the test choose the eligibility outcome
        // without running its real logic.
        PowerMock.mockStaticPartial(AgvModelHelper.class,
                                    "getControlFinder",
                                    "adjustWorkerJobStepStateIfNecessary",
                                    "isCompletedItvReceiveWiEligibleForWaCancellation");

        // getControlFinder is matched by its Method object, and methods[0] assumes the name
        // matches one declared method.
        Method[] methods = MemberMatcher.methods(AgvModelHelper.class, "getControlFinder");
        // Two calls are expected, matching the two findWorker lookups and two getPrimaryKey reads.
        PowerMock.expectPrivate(AgvModelHelper.class, methods[0]).andReturn(finder).times(2);
        AgvModelHelper.adjustWorkerJobStepStateIfNecessary(worker, listWi);EasyMock.expectLastCall();
        // The anyObject matchers accept any Che and instruction, and true marks the completed
        // ITV_RECEIVE instruction as eligible for cancellation.
        EasyMock.expect(AgvModelHelper.isCompletedItvReceiveWiEligibleForWaCancellation(EasyMock.<Che>anyObject(),
                EasyMock.<WorkInstruction>anyObject())).andReturn(true).anyTimes();
        EasyMock.replay(che, wa, worker, wi, finder, ahtFinder, mockUfv, mockUnit);
        // replayAll switches the static mocks created through the PowerMock API. The EasyMock
        // mocks were already replayed above.
        PowerMock.replayAll();
        boolean agvWorkerToBeConsideredByScheduler = AgvModelHelper.processWorkerAssignment(wa, ahtFinder);
        PowerMock.verifyAll();
        // With the instruction eligible, the worker must not be offered to the scheduler.
        assertFalse("Agv worker should not be considered by the agv scheduler", agvWorkerToBeConsideredByScheduler);
    }

    // Repeats the previous scenario with eligibility false and expects the worker to be offered to
    // the scheduler. On this path the worker's job step type and start time are set, and job step
    // projections are looked up.
    public void testScheduleAgvWithCompletedItvReceiveWa() throws Exception {
        Serializable cheGkey = 1;
        Serializable jobGkey = 2;
        long waGkey = 3L;
        long wiGkey = 4L;
        // The worker reports this job step type, and its enum is the key for the projection lookup
        // below.
        IAhtJobStepType jst = new AhtJobStepType("ATPARALLELBUFFER");
        Che che = EasyMock.createMock(Che.class);
        EasyMock.expect(che.getPrimaryKey()).andReturn(cheGkey).times(2);
        EasyMock.expect(che.getCheKindEnum()).andReturn(CheKindEnum.AGV).once();

        WorkAssignment wa = EasyMock.createMock(WorkAssignment.class);
        EasyMock.expect(wa.getWorkassignmentChe()).andReturn(che).anyTimes();
        EasyMock.expect(wa.getWorkassignmentStatusEnum()).andReturn(WaStatusEnum.ACCEPTED).once();
        EasyMock.expect(wa.getPrimaryKey()).andReturn(jobGkey).once();
        EasyMock.expect(wa.getWorkassignmentGkey()).andReturn(waGkey).once();
        EasyMock.expect(wa.getWorkassignmentMovePurposeEnum()).andReturn(WaMovePurposeEnum.ITV_RECEIVE).once();
        EasyMock.expect(wa.describeWa()).andReturn("WorkAssignment").once();

        Capture<Date> capturedDate = new Capture<Date>();
        IAhtWorker worker = EasyMock.createMock(IAhtWorker.class);
        EasyMock.expect(worker.getAssignedMoves()).andReturn(new ArrayList<IAhtMove>(2)).once();
        EasyMock.expect(worker.isBusy()).andReturn(false).once();
        // Two reads of the job step type are allowed, and a third fails at the call.
        EasyMock.expect(worker.getJobStepType()).andReturn(jst).times(2);
        EasyMock.expect(worker.getNameKey()).andReturn("AGV").anyTimes();
        Capture<AhtJobStepType> inCapture = new Capture<AhtJobStepType>();
        // Calling the void setter in record state expects one call and stores its argument in
        // inCapture.
        worker.setJobStepType(EasyMock.capture(inCapture));
        // The start time passed to the worker is stored in capturedDate.
        worker.setStartTime(EasyMock.capture(capturedDate));
        WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
        UnitFacilityVisit mockUfv = EasyMock.createMock(UnitFacilityVisit.class);
        Unit mockUnit = EasyMock.createMock(Unit.class);
        EasyMock.expect(wi.getWiUfv()).andReturn(mockUfv).anyTimes();
        EasyMock.expect(mockUfv.getUfvUnit()).andReturn(mockUnit).anyTimes();
        EasyMock.expect(mockUnit.getUnitId()).andReturn("MockContainerId").anyTimes();
        EasyMock.expect(wi.getWiGkey()).andReturn(wiGkey).anyTimes();


        EasyMock.expect(wi.isCarryOrPutComplete()).andReturn(true).once();
        EasyMock.expect(wi.describeWi()).andReturn("Work Instruction");
        List<WorkInstruction> listWi = Collections.singletonList(wi);
        IControlFinder finder = EasyMock.createMock(IControlFinder.class);
        EasyMock.expect(finder.findWorkInstructionsForWorkAssignment(wa)).andReturn(listWi);
        EasyMock.expect(finder.findScheduledTwinCarryCompanion(wi)).andReturn(null).once();

        IAhtFinder ahtFinder = EasyMock.createMock(IAhtFinder.class);
        EasyMock.expect(ahtFinder.findWorker(cheGkey)).andReturn(worker).times(2);
        EasyMock.expect(ahtFinder.findMove(wiGkey)).andReturn(null).once();

        PowerMock.mockStaticPartial(AgvModelHelper.class,
                                    "getControlFinder",
                                    "adjustWorkerJobStepStateIfNecessary",
                                    "isCompletedItvReceiveWiEligibleForWaCancellation");
        Method[] methods = MemberMatcher.methods(AgvModelHelper.class, "getControlFinder");
        PowerMock.expectPrivate(AgvModelHelper.class, methods[0]).andReturn(finder).times(2);
        AgvModelHelper.adjustWorkerJobStepStateIfNecessary(worker, listWi);EasyMock.expectLastCall();
        // false makes the instruction ineligible for cancellation, which sends
        // processWorkerAssignment down the scheduling path.
        EasyMock.expect(AgvModelHelper.isCompletedItvReceiveWiEligibleForWaCancellation(EasyMock.<Che>anyObject(),
                EasyMock.<WorkInstruction>anyObject())).andReturn(false).anyTimes();

        // mockStatic replaces every static method of JobStepProjection, so any static call not
        // recorded here fails.
        PowerMock.mockStatic(JobStepProjection.class);
        // The lookup must use the assignment gkey 3 and the worker's job step enum, and it returns
        // no projections.
        EasyMock.expect(JobStepProjection.findJobStepProjection(waGkey, jst.getEnum())).andReturn(new ArrayList<JobStepProjection>()).once();

        EasyMock.replay(che, wa, worker, wi, finder, ahtFinder, mockUfv, mockUnit);
        PowerMock.replayAll();
        boolean agvWorkerToBeConsideredByScheduler = AgvModelHelper.processWorkerAssignment(wa, ahtFinder);
        PowerMock.verifyAll();
        // With the instruction not eligible, the worker must be offered to the scheduler.
        assertTrue("Agv worker should be considered by the agv scheduler", agvWorkerToBeConsideredByScheduler);
    }


    private static final Logger LOGGER = Logger.getLogger(MockAgvModelHelperSaTestSuite.class);
}
