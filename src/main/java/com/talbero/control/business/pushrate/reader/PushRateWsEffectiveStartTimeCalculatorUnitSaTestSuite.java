/*
 * Tests PushRateTimeWsEffectiveStartTimeCalculator through EasyMock partial mocks, where only the
 * named methods are stubbed and every other method runs its real code. The first test feeds the
 * model nine work instructions across load, discharge and two yard queues and checks that only the
 * two vessel queues come back. The second stubs every collaborator of
 * getWorkShiftEffectiveStartTime so that a queue with no effective shift can be traced. Each test
 * must replay its mocks before calling the calculator, or the stubs are not yet active.
 */
package com.talbero.control.business.pushrate.reader;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.business.pushrate.BasePushrateOffsetMockTestCase;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorModel;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class PushRateWsEffectiveStartTimeCalculatorUnitSaTestSuite extends BasePushrateOffsetMockTestCase {

  /**
   * Tests calculator class {@link PushRateTimeWsEffectiveStartTimeCalculator} which returns only VESSEL (LOAD or DISCH)  work queues.
   */
  @Test
  public void testFindWqReturnsOnlyVesselWqs() {
    PointOfWork qcPow = createPow("QCPOW", 30);
    WorkQueue wq = createWq("load", WqTypeEnum.LOAD, 1, qcPow);


    WorkInstruction wi1 = createWi(wq, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED);
    WorkInstruction wi2 = createWi(wq, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED);

    WorkQueue wq1 = createWq("disch", WqTypeEnum.DISCH, 1, qcPow);
    WorkInstruction wi3 = createWi(wq1, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED);
    WorkInstruction wi4 = createWi(wq1, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED);

    // The yard pows get no strategy type here, so the queue's type alone must decide exclusion.
    PointOfWork interPow = createPow("INTER", 30);
    WorkQueue interWq = createWq("yard", WqTypeEnum.YARD, 1, interPow);

    WorkInstruction interWi1 = createWi(interWq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED);
    WorkInstruction interWi2 = createWi(interWq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED);

    PointOfWork intraPow = createPow("INTRA", 30);
    WorkQueue intraWq = createWq("intra-yard", WqTypeEnum.YARD, 1, intraPow);

    WorkInstruction intraWi1 = createWi(intraWq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED);
    WorkInstruction intraWi2 = createWi(intraWq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED);
    WorkInstruction intraWi3 = createWi(intraWq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED);

    IPushRateTimeGeneratorModel model = EasyMock.createNiceMock(IPushRateTimeGeneratorModel.class);
    // Without anyTimes this answer is recorded for one call; the nice mock returns default values
    // for any other model method.
    EasyMock.expect(model.getWisForPushRateOffsetCalculation()).andReturn(Lists.newArrayList(wi1, wi2, wi3, wi4, interWi1, interWi2, intraWi1, intraWi2, intraWi3));

    PushRateTimeWsEffectiveStartTimeCalculator calculator = getPushRateTimeWsEffectiveStartTimeCalculator();
    // anyTimes lets the real code ask for the model repeatedly and always get the same mock.
    EasyMock.expect(calculator.getPushRateModel()).andReturn(model).anyTimes();
    // The work instructions are mocks too and must be replayed, or their getters would still be in
    // record mode.
    EasyMock.replay(wi1, wi2, wi3, wi4, interWi1, interWi2, intraWi1, intraWi2, intraWi3, model, calculator);

    // Not stubbed, so this runs the real filtering over the model's work instructions.
    Set<WorkQueue> wqs = calculator.getVesselWorkQueues();

    // Passes only when the result holds exactly the two vessel queues.
    Assert.assertEquals("Expecting the vessel work queues to contain only vessel wqs", Sets.newHashSet(wq, wq1), wqs);
  }

  /**
   * Tests if {@link PushRateTimeWsEffectiveStartTimeCalculator} does not throw the NPE if no effective work shift is
   *   found for the work queue.
   */
  @Test
  public void testNpeNotThrownIfNoEffectiveWsFound() {
    PointOfWork qcPow = createPow("QCPOW", 30);
    WorkQueue wq = createWq("load", WqTypeEnum.LOAD, 1, qcPow);
    IPushRateTimeGeneratorModel model = EasyMock.createNiceMock(IPushRateTimeGeneratorModel.class);
    // Expected exactly once, and the verify call at the end fails if the method under test never
    // reads it.
    EasyMock.expect(model.getReferenceTime()).andReturn(new Date());

    // Four methods are stubbed, so getWorkShiftEffectiveStartTime is the only real code under
    // test.
    PushRateTimeWsEffectiveStartTimeCalculator calculator =
        EasyMock.createMockBuilder(PushRateTimeWsEffectiveStartTimeCalculator.class)
            .addMockedMethod("getVesselWorkQueues")
            .addMockedMethod("getVslVisitIdWorkStartTimes")
            .addMockedMethod("getEffectiveWorkShiftForWorkQueue")
            .addMockedMethod("getPushRateModel")
            .createMock();
    EasyMock.expect(calculator.getPushRateModel()).andReturn(model).anyTimes();

    Set<WorkQueue> wqs = new HashSet<>(Arrays.asList(wq));
    EasyMock.expect(calculator.getVesselWorkQueues()).andReturn(wqs);
    // An empty map means no vessel visit supplies a start time for the queue.
    EasyMock.expect(calculator.getVslVisitIdWorkStartTimes(wqs)).andReturn(Collections.emptyMap());
    // A null shift is the edge case: the queue must be skipped rather than used as a map key or
    // dereferenced.
    EasyMock.expect(calculator.getEffectiveWorkShiftForWorkQueue(wq)).andReturn(null);

    EasyMock.replay(model, calculator);

    Map<WorkShift, Date> workShiftEffectiveStartTime = calculator.getWorkShiftEffectiveStartTime();

    Assert.assertTrue(workShiftEffectiveStartTime.isEmpty());

    // Fails if any recorded call, such as the shift lookup for this queue, was not made.
    EasyMock.verify(model, calculator);

  }


  /**
   * Returns the {@link PushRateTimeWsEffectiveStartTimeCalculator} to be used for the test.
   */
  private static PushRateTimeWsEffectiveStartTimeCalculator getPushRateTimeWsEffectiveStartTimeCalculator() {
    // Only the model accessor is stubbed, leaving getVesselWorkQueues to run as real code.
    return EasyMock.createMockBuilder(PushRateTimeWsEffectiveStartTimeCalculator.class)
            .addMockedMethod("getPushRateModel")
            .createMock();
  }
}
