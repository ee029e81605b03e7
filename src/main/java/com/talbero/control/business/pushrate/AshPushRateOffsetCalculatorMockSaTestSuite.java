/*
 * Mock-based unit tests for AshPushRateOffsetCalculator. Each test builds a POW, a work queue and
 * EasyMock WIs with chosen sequences, move kinds and stages, linking them as twin, tandem or quad
 * where needed. The calculator is built over a nice-mock model that returns the active WI list,
 * and a provider mock that returns the full POW WI list. Tests compare the per-WI offsets from
 * calculateWiPushRateOffset, and in some cases calculateBaseOffset, with expected values.
 */
package com.talbero.control.business.pushrate;

import com.google.common.collect.Lists;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.craneactivity.DispatchStoppedOffsetForCaProvider;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AshPushRateOffsetCalculatorMockSaTestSuite extends BasePushrateOffsetMockTestCase {

    /**
     * TRACE lets the debug message in getEffectiveOffset be built and written during the suite.
     * tearDown puts the level back to INFO.
     */
    @BeforeClass
    public static void setUp() {
        Logger.getLogger(AshPushRateOffsetCalculator.class).setLevel(Level.TRACE);
    }

    @AfterClass
    public static void tearDown() {
        Logger.getLogger(AshPushRateOffsetCalculator.class).setLevel(Level.INFO);
    }

    @Test
    public void emptySet() {
        // With no active or POW WIs the offset map is empty. Because getPowWis is empty, the
        // override keeps the inherited base offset, which is expected to be 0.
        PointOfWork pow = createPow(30);
        AshPushRateOffsetCalculator ashPushRateOffsetCalculator = getAshPushRateOffsetCalculator(pow,
                Collections.emptyList(), Collections.emptyList());
        Map<WorkInstruction, Long> result = ashPushRateOffsetCalculator.calculateWiPushRateOffset();
        Assert.assertTrue(result.isEmpty());
        Long  powBaseOffset = ashPushRateOffsetCalculator.calculateBaseOffset();
        Assert.assertEquals(Long.valueOf(0L), powBaseOffset);
    }

    @Test
    public void singleWiInWq() {
        long powPushRate = 30;

        PointOfWork pow = createPow(30);

        WorkQueue wq = createWq("one", WqTypeEnum.DISCH, 1, pow);
        WorkInstruction wi = createWi(wq, 1, 30);
        // The lone WI is stubbed as a strict load and replayed before the calculator uses it.
        // Alone in a discharge queue, it is expected to get offset 0.
        EasyMock.expect(wi.getWiIsStrictLoad()).andReturn(true);
        EasyMock.replay(wi);
        AshPushRateOffsetCalculator ashPushRateOffsetCalculator = getAshPushRateOffsetCalculator(pow,
                Lists.newArrayList(wi), Lists.newArrayList(wi));
        Map<WorkInstruction, Long> wiPushRateOffset = ashPushRateOffsetCalculator.calculateWiPushRateOffset();
        Assert.assertEquals("Expecting the push rate offset for ", Long.valueOf(0L), wiPushRateOffset.get(wi));
    }

    @Test
    public void twinWiInWqWithCarryCompleteMoves() {
        long powPushRate = 30;

        PointOfWork
                pow = createPow(30);
        WorkQueue wq = createWq("one", WqTypeEnum.LOAD, 1, pow);
        WorkInstruction wi1 = createWi(wq, 1, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED, true);
        WorkInstruction wi2 = createWi(wq, 2, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED, true);
        planAsTwin(wi1, wi2);
        WorkInstruction wi3 = createWi(wq, 3, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.CARRY_COMPLETE, true);
        WorkInstruction wi4 = createWi(wq, 4, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.CARRY_COMPLETE, true);
        planAsTwin(wi3, wi4);
        EasyMock.replay(wi1, wi2, wi3, wi4);
        // An adjustment count of 1 feeds getEquivalentAhtMovesToAdjust. If fewer adjustments were
        // made, the base offset is (1 - 1) * cycle time = 0, so the assertion holds either way.
        // Only the planned twins are active, while the carry-complete twins appear only in the
        // provider list.
        AshPushRateOffsetCalculator ashPushRateOffsetCalculator = getAshPushRateOffsetCalculator(pow, 1,
                Lists.newArrayList(wi1, wi2), Lists.newArrayList(wi1, wi2, wi3, wi4));
        Map<WorkInstruction, Long> wiPushRateOffset = ashPushRateOffsetCalculator.calculateWiPushRateOffset();
        Long powBaseOffset = ashPushRateOffsetCalculator.calculateBaseOffset();
        // wi3 and wi4 are carry complete and have higher sequences in the same queue. They count
        // as one out-of-sequence move and pull both planned twins below zero.
        Assert.assertEquals("Expecting the push rate offset for ", Long.valueOf(-120L), wiPushRateOffset.get(wi1));
        Assert.assertEquals("Expecting the push rate offset for ", Long.valueOf(-120L), wiPushRateOffset.get(wi2));
        Assert.assertEquals("Expecting base offset for", Long.valueOf(0L), powBaseOffset);
    }

    @Test
    public void tandemWiInWq() {
        long powPushRate = 30;

        PointOfWork
                pow = createPow(30);
        WorkQueue wq = createWq("one", WqTypeEnum.LOAD, 1, pow);
        WorkInstruction wi1 = createWi(wq, 1, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED, true);
        WorkInstruction wi2 = createWi(wq, 2, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED, true);
        planAsTandem(wi1, wi2);

        WorkInstruction wi3 = createWi(wq, 3, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.CARRY_COMPLETE, true);
        WorkInstruction wi4 = createWi(wq, 4, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.CARRY_COMPLETE, true);
        planAsTandem(wi3, wi4);
        EasyMock.replay(wi1, wi2, wi3, wi4);
        AshPushRateOffsetCalculator ashPushRateOffsetCalculator = getAshPushRateOffsetCalculator(pow, 1,
                Lists.newArrayList(wi1, wi2), Lists.newArrayList(wi1, wi2, wi3, wi4));
        Map<WorkInstruction, Long> wiPushRateOffset = ashPushRateOffsetCalculator.calculateWiPushRateOffset();
        Long powBaseOffset = ashPushRateOffsetCalculator.calculateBaseOffset();
        // Linked as tandems instead of twins, the planned WIs keep offsets 0 and 120, so these
        // carry-complete WIs bring no reduction here.
        Assert.assertEquals("Expecting the push rate offset for ", Long.valueOf(0L), wiPushRateOffset.get(wi1));
        Assert.assertEquals("Expecting the push rate offset for ", Long.valueOf(120L), wiPushRateOffset.get(wi2));
        Assert.assertEquals("Expecting base offset for", Long.valueOf(0L), powBaseOffset);
    }

    @Test
    public void mixedWqWithCarryCompleteMoves() {
        long powPushRate = 30;

        PointOfWork pow = createPow(30);
        WorkQueue wq = createWq("one", WqTypeEnum.LOAD, 1, pow);
        WorkInstruction wi1 = createWi(wq, 1, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED, true);
        WorkInstruction wi2 = createWi(wq, 2, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED, true);
        WorkInstruction wi3 = createWi(wq, 3, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.CARRY_COMPLETE, true);
        WorkInstruction wi4 = createWi(wq, 4, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED, true);
        WorkInstruction wi5 = createWi(wq, 5, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.CARRY_COMPLETE, true);
        WorkInstruction wi6 = createWi(wq, 6, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED, true);
        WorkInstruction wi7 = createWi(wq, 7, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED, true);
        WorkInstruction wi8 = createWi(wq, 8, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED, true);
        WorkInstruction wi9 = createWi(wq, 9, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED, true);
        WorkInstruction wi10 = createWi(wq, 10, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED, true);

        planAsTwin(wi1, wi2);
        // wi3 is declared unpaired so it is counted on its own. wi5 is carry complete but linked
        // by tandem to the planned wi4.
        EasyMock.expect(wi3.getWiTwinWith()).andReturn(TwinWithEnum.NONE).anyTimes();
        planAsTandem(wi4, wi5);
        planAsQuad(wi7, wi8, wi9, wi10);
        EasyMock.replay(wi1, wi2, wi3, wi4, wi5, wi6, wi7, wi8, wi9, wi10);
        // The active list leaves out the carry-complete wi3 and wi5, which reach the calculator
        // only through the provider's full POW list.
        AshPushRateOffsetCalculator ashPushRateOffsetCalculator = getAshPushRateOffsetCalculator(pow,
                Lists.newArrayList(wi1, wi2, wi4, wi6, wi7, wi8, wi9, wi10), Lists.newArrayList(wi1, wi2, wi3, wi4, wi5, wi6, wi7, wi8, wi9, wi10));
        Map<WorkInstruction, Long> wiPushRateOffset = ashPushRateOffsetCalculator.calculateWiPushRateOffset();
        // From wi4 onward each expected value rises by 120, and the quad members share values in
        // pairs: wi7 with wi8, wi9 with wi10.
        Assert.assertEquals("Expecting the push rate offset for ", Long.valueOf(-120L), wiPushRateOffset.get(wi1));
        Assert.assertEquals("Expecting the push rate offset for ", Long.valueOf(-120L), wiPushRateOffset.get(wi2));
        Assert.assertEquals("Expecting the push rate offset for ", Long.valueOf(120L), wiPushRateOffset.get(wi4));
        Assert.assertEquals("Expecting the push rate offset for ", Long.valueOf(240L), wiPushRateOffset.get(wi6));
        Assert.assertEquals("Expecting the push rate offset for ", Long.valueOf(360L), wiPushRateOffset.get(wi7));
        Assert.assertEquals("Expecting the push rate offset for ", Long.valueOf(360L), wiPushRateOffset.get(wi8));
        Assert.assertEquals("Expecting the push rate offset for ", Long.valueOf(480L), wiPushRateOffset.get(wi9));
        Assert.assertEquals("Expecting the push rate offset for ", Long.valueOf(480L), wiPushRateOffset.get(wi10));
    }

    /**
     * Overload that passes an adjustment count of 0.
     */
    private AshPushRateOffsetCalculator getAshPushRateOffsetCalculator(@NotNull PointOfWork inPow,
                                                                       List<WorkInstruction> inActiveWis, List<WorkInstruction> inPowWis) {
        return getAshPushRateOffsetCalculator(inPow, 0, inActiveWis, inPowWis);
    }

    private AshPushRateOffsetCalculator getAshPushRateOffsetCalculator(@NotNull PointOfWork inPow, int inAdjustmentCount,
                                                                   List<WorkInstruction> inActiveWis, List<WorkInstruction> inPowWis) {
        // A nice mock answers unstubbed calls with defaults such as 0, false or null, so only the
        // calls that shape the results are stubbed. Each stub uses anyTimes because the calculator
        // may call it repeatedly.
        IPushRateTimeGeneratorModel model = EasyMock.createNiceMock(PushRateTimeGeneratorModel.class);
        EasyMock.expect(model.getWisInPowForPushRateOffsetCalculation(inPow)).andReturn(inActiveWis).anyTimes();
        EasyMock.expect(model.getReferenceTime()).andReturn(ArgoUtils.timeNow()).anyTimes();
        EasyMock.expect(model.getDispatchStoppedOffsetForCaProvider()).andReturn(getMockDispatchDisallowedOffset()).anyTimes();
        EasyMock.expect(model.getEquivalentAhtMovesToAdjust(inPow)).andReturn(inAdjustmentCount).anyTimes();
        // Every POW starts at offset 0, and the interleaving strategy is switched on.
        EasyMock.expect(model.getStartOffsetForPow(EasyMock.anyObject())).andReturn(0L).anyTimes();
        EasyMock.expect(model.shouldUseInterleavingStrategy()).andReturn(true).anyTimes();
        EasyMock.expect(model.getPushRateWiProvider()).andReturn(getMockPushRateWiProvider(inPow, inPowWis)).anyTimes();
        // Replay moves the mock from recording to answering. Without it, the calculator built next
        // would call a mock still in record state.
        EasyMock.replay(model);
        return new AshPushRateOffsetCalculator(inPow, model);
    }

    /**
     * Provider mock whose getWisForPow returns the full POW list that the out-of-sequence count
     * scans.
     */
    private IPushRateOffsetWiProvider getMockPushRateWiProvider(PointOfWork inPow, List<WorkInstruction> inWis){
        PushRateOffsetWiProvider pushRateOffsetWiProvider = EasyMock.createNiceMock(PushRateOffsetWiProvider.class);
        EasyMock.expect(pushRateOffsetWiProvider.getWisForPow(inPow)).andReturn(inWis).anyTimes();
        EasyMock.replay(pushRateOffsetWiProvider);
        return pushRateOffsetWiProvider;
    }

    /**
     * Dispatch-stopped provider with no fixed blocked offsets and zero pre-WQ, post-WQ and
     * previous-WQ stopped seconds for any WQ.
     */
    public DispatchStoppedOffsetForCaProvider getMockDispatchDisallowedOffset() {
        DispatchStoppedOffsetForCaProvider mockDispatchStoppedOffsetForCaProvider = EasyMock.createNiceMock
                (DispatchStoppedOffsetForCaProvider.class);
        EasyMock.expect(mockDispatchStoppedOffsetForCaProvider.getFixedOffsetInSecsBlockedForDispatch(EasyMock.anyObject())).andReturn(Collections.emptyMap()).anyTimes();
        EasyMock.expect(mockDispatchStoppedOffsetForCaProvider.getPreWqDispatchStoppedSecs(EasyMock.anyLong())).andReturn(0l).anyTimes();
        EasyMock.expect(mockDispatchStoppedOffsetForCaProvider.getPostWqDispatchStoppedSecs(EasyMock.anyLong())).andReturn(0l).anyTimes();
        EasyMock.expect(mockDispatchStoppedOffsetForCaProvider.getPostWqDispatchStoppedSecondsForPreviousWq(EasyMock.anyLong())).andReturn(0l).anyTimes();
        EasyMock.replay(mockDispatchStoppedOffsetForCaProvider);
        return mockDispatchStoppedOffsetForCaProvider;
    }
}
