/*
 * Unit tests for the component that fills post adjustment offsets into the push-rate model. Each
 * test builds a point of work with a work queue and mocked work instructions, stores per-POW
 * adjustment move counts in the model, and backs the config provider with a table of offsets keyed
 * by POW name and move kind. It then runs the component once and reads the offset back from the
 * model. The cases cover missing config, a different move kind, no adjustment count and a negative
 * offset, which all expect 0. A positive entry for the POW and move kind is expected back
 * unchanged, including a YardMove entry on an INTERBLOCK POW whose instruction is a vessel load.
 */
package com.talbero.control.business.pushrate.reader;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import com.talbero.argo.business.atoms.PowPushRateStrategyTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.pushrate.BasePushrateOffsetMockTestCase;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorConfigProvider;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorModel;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

/**
 * Builds each scenario in memory with EasyMock, so the component never touches a database. The
 * model and config reach the component only through the context set in
 * getPushRatePostAdjustmentOffsetProviderComponent.
 */
public class PushRatePostAdjustmentOffsetProviderUnitSaTestSuite extends BasePushrateOffsetMockTestCase {

  /**
   * The POW name constants are also the row keys of the offset tables, so they must match the
   * names given to createPow for a configured entry to be found.
   */
  private static final String POW1 = "POW1";
  private static final String POW2 = "POW2";
  private static final String WORKQUEUE1 = "WQ1";

  /**
   * When no post adjustment configured, the component is no-op
   */
  @Test
  public void noPostAdjustmentConfiguredForPow() {
    PointOfWork pow = createPow(POW1, 30L);
    WorkQueue wq = createMockWq(WORKQUEUE1, WqTypeEnum.DISCH, pow);
    WorkInstruction wi1 = createWi(wq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED);
    WorkInstruction wi2 = createWi(wq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED);
    WorkInstruction wi3 = createWi(wq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED);

    // The instruction mocks are switched from recording to replay so that the component's calls on
    // them return the recorded answers rather than adding expectations.
    EasyMock.replay(wi1, wi2, wi3);
    Map<PointOfWork, Integer> powAdjustmentMoveCount = new HashMap<>();
    // The POW does have adjustment moves, so the empty config table is the only reason for no
    // offset.
    powAdjustmentMoveCount.put(pow, 3);

    IPushRateTimeGeneratorModel model = getModel(pow, Lists.newArrayList(wi1, wi2, wi3));
    model.putValue(IPushRateTimeGeneratorModel.POW_ADJUSTMENT_MOVE_COUNT, powAdjustmentMoveCount);
    // An empty table means no POW and move kind has any offset configured.
    IPushRateTimeGeneratorConfigProvider config = getPushRateTimeGeneratorConfigProvider(HashBasedTable.create());

    PushRatePostAdjustmentOffsetProviderComponent component = getPushRatePostAdjustmentOffsetProviderComponent(config, model);
    component.doRun();

    // No offset is written, so reading it for the POW and VeslDisch is expected to give 0.
    Assert.assertEquals("Expecting post adjustment offset to be ", 0L, model.getPostAdjustmentOffset(pow, WiMoveKindEnum.VeslDisch));
  }

  /**
   * When post adjustment configured for a different move kind, the component is no-op
   */
  @Test
  public void postAdjustmentNotConfiguredForMoveKind() {
    PointOfWork pow = createPow(POW1, 30L);
    WorkQueue wq = createMockWq(WORKQUEUE1, WqTypeEnum.DISCH, pow);
    WorkInstruction wi1 = createWi(wq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED);
    WorkInstruction wi2 = createWi(wq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED);
    WorkInstruction wi3 = createWi(wq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED);

    EasyMock.replay(wi1, wi2, wi3);
    Map<PointOfWork, Integer> powAdjustmentMoveCount = new HashMap<>();
    powAdjustmentMoveCount.put(pow, 3);

    Table<String, WiMoveKindEnum, Integer> postAdjustmentOffset = HashBasedTable.create();
    // The only entry is for VeslLoad, while every instruction and the assertion use VeslDisch, so
    // the lookup for POW1 and VeslDisch finds nothing.
    postAdjustmentOffset.put(POW1, WiMoveKindEnum.VeslLoad, 180);

    IPushRateTimeGeneratorModel model = getModel(pow, Lists.newArrayList(wi1, wi2, wi3));
    model.putValue(IPushRateTimeGeneratorModel.POW_ADJUSTMENT_MOVE_COUNT, powAdjustmentMoveCount);
    IPushRateTimeGeneratorConfigProvider config = getPushRateTimeGeneratorConfigProvider(postAdjustmentOffset);

    PushRatePostAdjustmentOffsetProviderComponent component = getPushRatePostAdjustmentOffsetProviderComponent(config, model);
    component.doRun();

    Assert.assertEquals("Expecting post adjustment offset to be ", 0L, model.getPostAdjustmentOffset(pow, WiMoveKindEnum.VeslDisch));
  }

  /**
   * When adjustment count is zero, no-op
   */
  @Test
  public void adjustmentCountIsZero() {
    PointOfWork pow = createPow(POW1, 30L);
    WorkQueue wq = createMockWq(WORKQUEUE1, WqTypeEnum.DISCH, pow);
    WorkInstruction wi1 = createWi(wq, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED);
    WorkInstruction wi2 = createWi(wq, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED);
    WorkInstruction wi3 = createWi(wq, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED);

    EasyMock.replay(wi1, wi2, wi3);
    Table<String, WiMoveKindEnum, Integer> postAdjustmentOffset = HashBasedTable.create();
    postAdjustmentOffset.put(POW1, WiMoveKindEnum.VeslLoad, 180);

    IPushRateTimeGeneratorModel model = getModel(pow, Lists.newArrayList(wi1, wi2, wi3));
    // An empty move-count map means no POW has any adjustment moves, even though POW1 has a
    // positive VeslLoad entry in the table.
    model.putValue(IPushRateTimeGeneratorModel.POW_ADJUSTMENT_MOVE_COUNT, Collections.emptyMap());
    IPushRateTimeGeneratorConfigProvider config = getPushRateTimeGeneratorConfigProvider(postAdjustmentOffset);

    PushRatePostAdjustmentOffsetProviderComponent component = getPushRatePostAdjustmentOffsetProviderComponent(config, model);
    component.doRun();

    Assert.assertEquals("Expecting post adjustment offset to be ", 0L, model.getPostAdjustmentOffset(pow, WiMoveKindEnum.VeslDisch));
  }

  /**
   * When post adjustment has a negative value, no-op
   */
  @Test
  public void postAdjustmentConfiguredNegative() {
    PointOfWork pow = createPow(POW1, 30L);
    WorkQueue wq = createMockWq(WORKQUEUE1, WqTypeEnum.DISCH, pow);
    WorkInstruction wi1 = createWi(wq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED);
    WorkInstruction wi2 = createWi(wq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED);
    WorkInstruction wi3 = createWi(wq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED);

    EasyMock.replay(wi1, wi2, wi3);
    Map<PointOfWork, Integer> powAdjustmentMoveCount = new HashMap<>();
    powAdjustmentMoveCount.put(pow, 3);

    Table<String, WiMoveKindEnum, Integer> postAdjustmentOffset = HashBasedTable.create();
    // The entry matches both the POW and the move kind being read, so only its negative sign keeps
    // it from being applied.
    postAdjustmentOffset.put(POW1, WiMoveKindEnum.VeslDisch, -180);

    IPushRateTimeGeneratorModel model = getModel(pow, Lists.newArrayList(wi1, wi2, wi3));
    model.putValue(IPushRateTimeGeneratorModel.POW_ADJUSTMENT_MOVE_COUNT, powAdjustmentMoveCount);
    IPushRateTimeGeneratorConfigProvider config = getPushRateTimeGeneratorConfigProvider(postAdjustmentOffset);

    PushRatePostAdjustmentOffsetProviderComponent component = getPushRatePostAdjustmentOffsetProviderComponent(config, model);
    component.doRun();

    Assert.assertEquals("Expecting post adjustment offset to be ", 0L, model.getPostAdjustmentOffset(pow, WiMoveKindEnum.VeslDisch));
  }

  /**
   * Put POW specific post adjustment offset
   */
  @Test
  public void postAdjustmentReturnsConfiguredValue() {
    PointOfWork pow1 = createPow(POW1, 30L);
    PointOfWork pow2 = createPow(POW2, 30L);
    WorkQueue wq1 = createMockWq(WORKQUEUE1, WqTypeEnum.YARD, pow1);
    WorkInstruction wi1 = createWi(wq1, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED);
    WorkInstruction wi2 = createWi(wq1, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED);
    WorkInstruction wi3 = createWi(wq1, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED);

    EasyMock.replay(wi1, wi2, wi3);
    Map<PointOfWork, Integer> powAdjustmentMoveCount = new HashMap<>();
    // Both POWs get a move count, but the model is built for pow1 only. The pow2 count of 3 and
    // its table entries should therefore have no effect on the result.
    powAdjustmentMoveCount.put(pow1, 1);
    powAdjustmentMoveCount.put(pow2, 3);

    Table<String, WiMoveKindEnum, Integer> postAdjustmentOffset = HashBasedTable.create();
    postAdjustmentOffset.put(POW2, WiMoveKindEnum.VeslDisch, 180);
    // POW1 has a single entry, YardMove at 300. The POW2 entries of 180 and 120 share the table
    // but sit in a different row.
    postAdjustmentOffset.put(POW1, WiMoveKindEnum.YardMove, 300);
    postAdjustmentOffset.put(POW2, WiMoveKindEnum.VeslLoad, 120);

    IPushRateTimeGeneratorModel model = getModel(pow1, Lists.newArrayList(wi1, wi2, wi3));
    model.putValue(IPushRateTimeGeneratorModel.POW_ADJUSTMENT_MOVE_COUNT, powAdjustmentMoveCount);
    IPushRateTimeGeneratorConfigProvider config = getPushRateTimeGeneratorConfigProvider(postAdjustmentOffset);

    PushRatePostAdjustmentOffsetProviderComponent component = getPushRatePostAdjustmentOffsetProviderComponent(config, model);
    component.doRun();

    // Expecting 300 shows that the lookup uses the row of pow1's name and the YardMove column. The
    // neighbouring 180 and 120 values are ignored.
    Assert.assertEquals("Expecting post adjustment offset to be ", 300L, model.getPostAdjustmentOffset(pow1, WiMoveKindEnum.YardMove));
  }

  /**
   * When POW push rate time strategy is YARD par pow and Vessel load WI,
   * Yard move offset will be applied
   */
  @Test
  public void postAdjustmentYardPowVesselLoadWi() {
    // The POW uses the INTERBLOCK push-rate strategy. The only instruction is a VeslLoad, yet the
    // only configured entry is for YardMove.
    PointOfWork pow1 = createPow(POW1, 30L, PowPushRateStrategyTypeEnum.INTERBLOCK);
    WorkQueue wq1 = createMockWq(WORKQUEUE1, WqTypeEnum.YARD, pow1);
    WorkInstruction wi1 = createWi(wq1, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED);

    EasyMock.replay(wi1);
    Map<PointOfWork, Integer> powAdjustmentMoveCount = new HashMap<>();
    powAdjustmentMoveCount.put(pow1, 1);

    Table<String, WiMoveKindEnum, Integer> postAdjustmentOffset = HashBasedTable.create();
    postAdjustmentOffset.put(POW1, WiMoveKindEnum.YardMove, 300);

    IPushRateTimeGeneratorModel model = getModel(pow1, Lists.newArrayList(wi1));
    model.putValue(IPushRateTimeGeneratorModel.POW_ADJUSTMENT_MOVE_COUNT, powAdjustmentMoveCount);
    IPushRateTimeGeneratorConfigProvider config = getPushRateTimeGeneratorConfigProvider(postAdjustmentOffset);

    PushRatePostAdjustmentOffsetProviderComponent component = getPushRatePostAdjustmentOffsetProviderComponent(config, model);
    component.doRun();

    // The YardMove offset of 300 is expected for this POW even though no instruction is a
    // YardMove, because of its INTERBLOCK strategy.
    Assert.assertEquals("Expecting post adjustment offset to be ", 300L, model.getPostAdjustmentOffset(pow1, WiMoveKindEnum.YardMove));
  }

  /**
   * When POW push rate time strategy is YARD par pow and YARD WI,
   * Yard move offset will be applied
   */
  public void postAdjustmentYardPowYardWi() {
    // Same setup as the previous case, except that the instruction itself is a YardMove, so the
    // configured YardMove entry matches it directly.
    PointOfWork pow1 = createPow(POW1, 30L, PowPushRateStrategyTypeEnum.INTERBLOCK);
    WorkQueue wq1 = createMockWq(WORKQUEUE1, WqTypeEnum.YARD, pow1);
    WorkInstruction wi1 = createWi(wq1, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED);

    EasyMock.replay(wi1);
    Map<PointOfWork, Integer> powAdjustmentMoveCount = new HashMap<>();
    powAdjustmentMoveCount.put(pow1, 1);

    Table<String, WiMoveKindEnum, Integer> postAdjustmentOffset = HashBasedTable.create();
    postAdjustmentOffset.put(POW1, WiMoveKindEnum.YardMove, 300);

    IPushRateTimeGeneratorModel model = getModel(pow1, Lists.newArrayList(wi1));
    model.putValue(IPushRateTimeGeneratorModel.POW_ADJUSTMENT_MOVE_COUNT, powAdjustmentMoveCount);
    IPushRateTimeGeneratorConfigProvider config = getPushRateTimeGeneratorConfigProvider(postAdjustmentOffset);

    PushRatePostAdjustmentOffsetProviderComponent component = getPushRatePostAdjustmentOffsetProviderComponent(config, model);
    component.doRun();

    Assert.assertEquals("Expecting post adjustment offset to be ", 300L, model.getPostAdjustmentOffset(pow1, WiMoveKindEnum.YardMove));
  }

  @NotNull
  private static IPushRateTimeGeneratorConfigProvider getPushRateTimeGeneratorConfigProvider(@NotNull Table<String, WiMoveKindEnum, Integer> inPostAdjustmentOffset) {
    // A nice mock returns default values for any call without an expectation. anyTimes lets the
    // component read the offset table as often as it needs. replay must run before the mock is
    // returned, otherwise calls would only record.
    IPushRateTimeGeneratorConfigProvider config = EasyMock.createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
    EasyMock.expect(config.getPostAdjustmentOffset()).andReturn(inPostAdjustmentOffset).anyTimes();
    EasyMock.replay(config);
    return config;
  }

  private WorkQueue createMockWq(@NotNull String inWqName,
                                 @NotNull WqTypeEnum inWqTypeEnum,
                                 @NotNull PointOfWork inPow) {
    // Every queue gets the same third argument, so tests vary only the queue name, type and POW.
    return createWq(inWqName, inWqTypeEnum, 1.0, inPow);
  }

  private PushRatePostAdjustmentOffsetProviderComponent getPushRatePostAdjustmentOffsetProviderComponent(@NotNull IPushRateTimeGeneratorConfigProvider inConfigProvider,
                                                                                                         @NotNull IPushRateTimeGeneratorModel inModel) {
    PushRatePostAdjustmentOffsetProviderComponent component = new PushRatePostAdjustmentOffsetProviderComponent();
    // The component reads config and model only from this context, so setContext must run before
    // doRun.
    component.setContext(getContext(inConfigProvider, inModel));
    return component;
  }
}
