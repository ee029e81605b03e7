/*
 * Builds EasyMock doubles of work instructions, work queues, points of work and work shifts, plus
 * a real model and data-provider context, for push-rate offset tests. Queue, point-of-work and
 * shift mocks are replayed as soon as they are built. Work-instruction mocks are returned still in
 * record state, so callers can add twin, tandem, stage or kind expectations and must replay them
 * before use. Each queue links to its point of work and shift, and each instruction links to its
 * queue. getModel and getContext then bundle one point of work and the instructions into the
 * structures the generator reads.
 */
package com.talbero.control.business.pushrate;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.PowPushRateStrategyTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.business.pushrate.reader.IPushRateTimeGeneratorDataProviderContext;
import com.talbero.control.business.pushrate.reader.PushRateTimeGeneratorDataProviderContext;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import static com.talbero.control.business.pushrate.IPushRateTimeGeneratorModel.USE_INTERLEAVING_FOR_POW;
import static com.talbero.control.business.pushrate.reader.IPushRateTimeGeneratorDataProviderContext.CONFIG_PROVIDER;
import static com.talbero.control.business.pushrate.reader.IPushRateTimeGeneratorDataProviderContext.PRTG_MODEL;
import static org.easymock.EasyMock.anyBoolean;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createNiceMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;

public class BasePushrateOffsetMockTestCase {

  @SuppressWarnings("unused")
  protected WorkInstruction createWi(@NotNull WorkQueue inWq, @NotNull WiMoveKindEnum inWiMoveKindEnum, @NotNull WiMoveStageEnum inWiMoveStageEnum) {
    WorkInstruction wi = createWi(inWq, 1, WiSuspendStateEnum.NONE, 30);
    expect(wi.getWiMoveStage()).andReturn(inWiMoveStageEnum).anyTimes();
    expect(wi.getWiMoveKind()).andReturn(inWiMoveKindEnum).anyTimes();
    expect(wi.isVesselLoad()).andReturn(inWiMoveKindEnum.equals(WiMoveKindEnum.VeslLoad)).anyTimes();
    return wi;
  }

  @SuppressWarnings("unused")
  protected WorkInstruction createWi(@NotNull WorkQueue inWq, long inWiSequence, @NotNull WiMoveKindEnum inWiMoveKindEnum, @NotNull WiMoveStageEnum inWiMoveStageEnum,
                                     boolean inStrictLoadingOn) {
    WorkInstruction wi = createWi(inWq, inWiSequence, WiSuspendStateEnum.NONE, 30);
    expect(wi.getWiMoveStage()).andReturn(inWiMoveStageEnum).anyTimes();
    expect(wi.getWiMoveKind()).andReturn(inWiMoveKindEnum).anyTimes();
    expect(wi.getWiIsStrictLoad()).andReturn(inStrictLoadingOn).anyTimes();
    expect(wi.isVesselLoad()).andReturn(inWiMoveKindEnum.equals(WiMoveKindEnum.VeslLoad)).anyTimes();
    return wi;
  }

  @SuppressWarnings("unused")
  protected WorkInstruction createWi(@NotNull WorkQueue inWq, long inSeq, long inPushRate) {
    // Shortcut with suspend state NONE.
    return createWi(inWq, inSeq, WiSuspendStateEnum.NONE, inPushRate);
  }

  /**
   * Source of distinct gkeys within one test-case instance. It starts at 0 and is
   * post-incremented, so the first instruction gets gkey 0, the next 1, and so on, whatever
   * sequence the caller passes.
   */
  private long _wiSequence;

  protected WorkInstruction createWi(@NotNull WorkQueue inWq, long inSeq, WiSuspendStateEnum inSuspendState, long inPushRate) {
    // Each created instruction gets its own gkey
    long seq = _wiSequence++;

    // A nice mock answers calls that have no recorded expectation with defaults (0, null, false)
    // instead of failing. It is left in record state here.
    WorkInstruction wi = createNiceMock(WorkInstruction.class);
    expect(wi.getWiWorkQueue()).andReturn(inWq).anyTimes();
    expect(wi.getWiGkey()).andReturn(seq).anyTimes();
    expect(wi.getWiSequence()).andReturn(inSeq).anyTimes();
    // The -1 offset is recorded for a single call only, unlike the other getters, which allow any
    // number of calls.
    expect(wi.getWiPushrateTimeOffset()).andReturn(-1L).once();
    // The push rate reaches the instruction through the shift point-of-work compound field, not
    // through a plain getter.
    expect(wi.getFieldLong(MovesCompoundField.WI_WQ_SHIFT_POW_PUSH_RATE)).andReturn(inPushRate).anyTimes();
    expect(wi.getWiSuspendState()).andReturn(inSuspendState).anyTimes();

    return wi;
  }

  /**
   * The first instruction points NEXT and the second PREV. Each companion lookup returns the other
   * instruction for any boolean argument. Those lookups have no anyTimes, so each is expected
   * once.
   */
  protected void planAsTwin(@NotNull WorkInstruction inWi1, @NotNull WorkInstruction inWi2) {
    expect(inWi1.getWiTwinWith()).andReturn(TwinWithEnum.NEXT).anyTimes();
    expect(inWi2.getWiTwinWith()).andReturn(TwinWithEnum.PREV).anyTimes();
    expect(inWi1.getTwinCompanion(anyBoolean())).andReturn(inWi2);
    expect(inWi2.getTwinCompanion(anyBoolean())).andReturn(inWi1);
  }

  @SuppressWarnings("unused")
  protected void planAsTandem(@NotNull WorkInstruction inWi1, @NotNull WorkInstruction inWi2) {
    expect(inWi1.isPartOfTandemSet()).andReturn(true).anyTimes();
    expect(inWi2.isPartOfTandemSet()).andReturn(true).anyTimes();
    expect(inWi1.getWiIsTandemWithNext()).andReturn(true).anyTimes();
    expect(inWi1.getWiIsTandemWithPrevious()).andReturn(false).anyTimes();
    expect(inWi2.getWiIsTandemWithNext()).andReturn(false).anyTimes();
    expect(inWi2.getWiIsTandemWithPrevious()).andReturn(true).anyTimes();
  }

  /**
   * Joins two twin pairs, 1-2 and 3-4, into one tandem chain. Only the ends are open: wi1 has no
   * previous and wi4 has no next, while wi2 and wi3 are tandem on both sides. The twin
   * expectations are recorded here, so callers get them without calling planAsTwin.
   */
  protected void planAsQuad(@NotNull WorkInstruction inWi1, @NotNull WorkInstruction inWi2, @NotNull WorkInstruction inWi3, @NotNull WorkInstruction inWi4) {

    planAsTwin(inWi1, inWi2);
    planAsTwin(inWi3, inWi4);

    expect(inWi1.isPartOfTandemSet()).andReturn(true).anyTimes();
    expect(inWi2.isPartOfTandemSet()).andReturn(true).anyTimes();
    expect(inWi3.isPartOfTandemSet()).andReturn(true).anyTimes();
    expect(inWi4.isPartOfTandemSet()).andReturn(true).anyTimes();

    expect(inWi1.getWiIsTandemWithPrevious()).andReturn(false).anyTimes();
    expect(inWi1.getWiIsTandemWithNext()).andReturn(true).anyTimes();

    expect(inWi2.getWiIsTandemWithPrevious()).andReturn(true).anyTimes();
    expect(inWi2.getWiIsTandemWithNext()).andReturn(true).anyTimes();

    expect(inWi3.getWiIsTandemWithPrevious()).andReturn(true).anyTimes();
    expect(inWi3.getWiIsTandemWithNext()).andReturn(true).anyTimes();

    expect(inWi4.getWiIsTandemWithPrevious()).andReturn(true).anyTimes();
    expect(inWi4.getWiIsTandemWithNext()).andReturn(false).anyTimes();
  }

  /**
   * Use this base methods to create some PowS to be used in the tests
   */
  protected PointOfWork createPow(long inPushRate) {
    // Uses the fixed name "TEST".
    return createPow("TEST", inPushRate);
  }

  protected PointOfWork createPow(String inPowName, long inPushRate) {
    // Leaves the push-rate strategy type null.
    return createPow(inPowName, inPushRate, null);
  }

  protected PointOfWork createPow(String inPowName, long inPushRate, PowPushRateStrategyTypeEnum inStrategyTypeEnum) {
    // A default mock fails on any call other than the three recorded getters. It is replayed at
    // once, so it is usable immediately but takes no further expectations.
    PointOfWork pow = createMock(PointOfWork.class);
    expect(pow.getPointofworkPushRate()).andReturn(inPushRate).anyTimes();
    expect(pow.getPointofworkName()).andReturn(inPowName).anyTimes();
    expect(pow.getPointofworkPushRateStrategyTypeEnum()).andReturn(inStrategyTypeEnum).anyTimes();

    replay(pow);
    return pow;
  }

  /**
   * Use this base methods to create a WorkQueue to be used in the tests
   */
  protected WorkQueue createWq(@NotNull String inWqName, @NotNull WqTypeEnum inWqTypeEnum, double inPowOrder, PointOfWork inPow) {
    // Gives the queue a shift that starts at the current time.
    WorkShift ws = createWorkShift(ArgoUtils.timeNow());
    return createWq(inWqName, inWqTypeEnum, inPowOrder, inPow, ws);
  }

  @NotNull
  protected WorkShift createWorkShift(Date inStartTime) {
    // A nice mock: only the start time and pkey -1 are recorded, and other calls return defaults.
    WorkShift ws = createNiceMock(WorkShift.class);
    expect(ws.getWorkshiftStartTime()).andReturn(inStartTime).anyTimes();
    expect(ws.getWorkshiftPkey()).andReturn(-1L).anyTimes();
    replay(ws);
    return ws;
  }

  protected WorkQueue createWq(@NotNull String inWqName, @NotNull WqTypeEnum inWqTypeEnum, double inPowOrder, PointOfWork inPow, WorkShift inWs) {
    // A default mock that reports itself active and has pkey -1. Because it is replayed, any
    // unrecorded call such as a setter fails the test.
    WorkQueue wq = createMock(WorkQueue.class);
    expect(wq.getWqName()).andReturn(inWqName).anyTimes();
    expect(wq.getWqOrder()).andReturn(inPowOrder).anyTimes();
    expect(wq.getActive()).andReturn(true).anyTimes();
    expect(wq.getWqPowViaWorkShift()).andReturn(inPow).anyTimes();
    expect(wq.getWqFirstRelatedShift()).andReturn(inWs).anyTimes();
    expect(wq.getWqPkey()).andReturn(-1L).anyTimes();
    expect(wq.getWqType()).andReturn(inWqTypeEnum).anyTimes();

    replay(wq);
    return wq;
  }

  protected IPushRateTimeGeneratorDataProviderContext getContext(IPushRateTimeGeneratorConfigProvider inConfig, IPushRateTimeGeneratorModel inModel) {
    // The generator looks up the config and the model by these two keys, so both must be stored
    // before the context is used.
    IPushRateTimeGeneratorDataProviderContext context = new PushRateTimeGeneratorDataProviderContext();
    context.putValue(CONFIG_PROVIDER, inConfig);
    context.putValue(PRTG_MODEL, inModel);
    return context;
  }

  protected IPushRateTimeGeneratorModel getModel(PointOfWork inPow, @NotNull List<WorkInstruction> inWis) {
    // A real model holding exactly one point of work, with interleaving per point of work turned
    // off.
    IPushRateTimeGeneratorModel model = new PushRateTimeGeneratorModel();
    model.addPows(Collections.singletonList(inPow));
    model.addWisForPushRateOffsetCalculation(inWis);
    model.putValue(USE_INTERLEAVING_FOR_POW, false);
    return model;
  }
}
