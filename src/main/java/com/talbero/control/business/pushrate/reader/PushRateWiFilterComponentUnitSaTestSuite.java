package com.talbero.control.business.pushrate.reader;

import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.PowPushRateStrategyTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.pushrate.BasePushrateOffsetMockTestCase;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

/**
 * Each test feeds a mixed list through the filter and compares the exact result. The expected
 * lists therefore fix both which WIs survive and the order they come out in.
 */
public class PushRateWiFilterComponentUnitSaTestSuite extends BasePushrateOffsetMockTestCase {

  /**
   * Tests that the work instruction filter drops vessel loads whose stage is {@link WiMoveStageEnum#CARRY_COMPLETE}
   * or {@link WiMoveStageEnum#PUT_UNDERWAY}
   */
  @Test
  public void testFilterVesselLoadWis() {

    PushRateTimeWiFilterComponent wiFilterComponent = new PushRateTimeWiFilterComponent();

    PointOfWork qcPow = createPow("QCPOW", 30);
    WorkQueue wq = createWq("load", WqTypeEnum.LOAD, 1, qcPow);


    WorkInstruction wi1 = createWi(wq, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.NONE);
    WorkInstruction wi2 = createWi(wq, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED);
    WorkInstruction wi3 = createWi(wq, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.CARRY_READY);
    WorkInstruction wi4 = createWi(wq, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.CARRY_COMPLETE); //will be filtered out
    WorkInstruction wi5 = createWi(wq, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.CARRY_UNDERWAY); //will be included
    WorkInstruction wi6 = createWi(wq, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PUT_UNDERWAY); //will be filtered out
    WorkInstruction wi7 = createWi(wq, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED);
    WorkInstruction wi8 = createWi(wq, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.FETCH_UNDERWAY);

    // The WIs are EasyMock mocks, and they only answer their recorded calls once replayed. Replay
    // must happen before the filter runs.
    EasyMock.replay(wi1, wi2, wi3, wi4, wi5, wi6, wi7, wi8);

    // Loads keep CARRY_UNDERWAY (wi5) but drop CARRY_COMPLETE and PUT_UNDERWAY. Six of the eight
    // survive, in input order.
    assertFilteredResultMatches(wiFilterComponent,
                                Lists.newArrayList(wi1, wi2, wi3, wi4, wi5, wi6, wi7, wi8),
                                Lists.newArrayList(wi1, wi2, wi3, wi5, wi7, wi8)
                               );

  }

  /**
   * Tests that the work instruction filter drops vessel discharges whose stage is {@link WiMoveStageEnum#CARRY_COMPLETE},
   * {@link WiMoveStageEnum#CARRY_UNDERWAY} or {@link WiMoveStageEnum#PUT_UNDERWAY}
   */
  @Test
  public void testFilterDischargeWis() {

    PushRateTimeWiFilterComponent wiFilterComponent = new PushRateTimeWiFilterComponent();

    PointOfWork qcPow = createPow("QCPOW", 30);
    // The queue is of type LOAD, as in the previous test, yet CARRY_UNDERWAY is dropped here. The
    // difference in the expected result comes from the move kind alone.
    WorkQueue wq = createWq("load", WqTypeEnum.LOAD, 1, qcPow);


    WorkInstruction wi1 = createWi(wq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.NONE);
    WorkInstruction wi2 = createWi(wq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED);
    WorkInstruction wi3 = createWi(wq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.CARRY_READY);
    WorkInstruction wi4 = createWi(wq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.CARRY_COMPLETE);
    WorkInstruction wi5 = createWi(wq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.CARRY_UNDERWAY);
    WorkInstruction wi6 = createWi(wq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PUT_UNDERWAY);
    WorkInstruction wi7 = createWi(wq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED);
    WorkInstruction wi8 = createWi(wq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.FETCH_UNDERWAY);

    EasyMock.replay(wi1, wi2, wi3, wi4, wi5, wi6, wi7, wi8);

    // Discharges also lose CARRY_UNDERWAY, which leaves five of the eight.
    assertFilteredResultMatches(wiFilterComponent,
                                Lists.newArrayList(wi1, wi2, wi3, wi4, wi5, wi6, wi7, wi8),
                                Lists.newArrayList(wi1, wi2, wi3, wi7, wi8)
                               );

  }

  /**
   * Tests that the work instruction filter drops inter block yard moves that are planned to the same block
   * and keeps those planned to a different block.
   */
  @Test
  public void testOnlyInterConfigured() {

    // The subclass answers isPlannedToSameBlock from a map, so the block check needs no mocking.
    TestPushRateTimeWiFilterComponent wiFilterComponent = new TestPushRateTimeWiFilterComponent();

    PointOfWork qcPow = createPow("QCPOW", 30);
    WorkQueue wq = createWq("load", WqTypeEnum.LOAD, 1, qcPow);


    WorkInstruction wi1 = createWi(wq, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED);
    WorkInstruction wi2 = createWi(wq, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PUT_UNDERWAY);//will be filtered out

    WorkQueue wq1 = createWq("disch", WqTypeEnum.DISCH, 1, qcPow);
    WorkInstruction wi3 = createWi(wq1, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED);
    WorkInstruction wi4 = createWi(wq1, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.CARRY_UNDERWAY); //will be filtered out

    // With INTERBLOCK set on this pow, its yard moves are kept only when planned to a different
    // block.
    PointOfWork interPow = createPow("INTER", 30, PowPushRateStrategyTypeEnum.INTERBLOCK);
    WorkQueue interWq = createWq("yard", WqTypeEnum.YARD, 1, interPow);

    WorkInstruction interWi1 = createWi(interWq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED); //will be filtered out as planned to same block
    WorkInstruction interWi2 = createWi(interWq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED); //will be included as planned to different block

    EasyMock.replay(wi1, wi2, wi3, wi4, interWi1, interWi2);

    // Only the yard WIs are registered. The vessel WIs have no entry, so the filter must never ask
    // isPlannedToSameBlock about them, or the unboxing in the override throws a
    // NullPointerException. The map is a plain HashMap, so filling it after replay is fine.
    wiFilterComponent.setWiPlannedToSameBlock(interWi1, true);
    wiFilterComponent.setWiPlannedToSameBlock(interWi2, false);

    assertFilteredResultMatches(wiFilterComponent,
                                Lists.newArrayList(wi1, wi2, wi3, wi4, interWi1, interWi2),
                                Lists.newArrayList(wi1, wi3, interWi2)
                               );

  }

  /**
   * Tests that the work instruction filter keeps intra block yard moves only when they are planned to the same block,
   * while inter block yard moves planned to the same block are dropped.
   */
  @Test
  public void testOnlyIntraConfigured() {

    TestPushRateTimeWiFilterComponent wiFilterComponent = new TestPushRateTimeWiFilterComponent();

    PointOfWork qcPow = createPow("QCPOW", 30);
    WorkQueue wq = createWq("load", WqTypeEnum.LOAD, 1, qcPow);


    WorkInstruction wi1 = createWi(wq, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED);
    WorkInstruction wi2 = createWi(wq, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PUT_UNDERWAY);//will be filtered out

    WorkQueue wq1 = createWq("disch", WqTypeEnum.DISCH, 1, qcPow);
    WorkInstruction wi3 = createWi(wq1, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED);
    WorkInstruction wi4 = createWi(wq1, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.CARRY_UNDERWAY); //will be filtered out

    PointOfWork interPow = createPow("INTER", 30, PowPushRateStrategyTypeEnum.INTERBLOCK);
    WorkQueue interWq = createWq("yard", WqTypeEnum.YARD, 1, interPow);

    WorkInstruction interWi1 = createWi(interWq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED); //will be filtered out as planned to same block
    WorkInstruction interWi2 = createWi(interWq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED); //will be filtered out as planned to same block

    // INTRABLOCK reverses the rule of the inter pow: moves are kept only when planned to the same
    // block.
    PointOfWork intraPow = createPow("INTRA", 30, PowPushRateStrategyTypeEnum.INTRABLOCK);
    WorkQueue intraWq = createWq("intra-yard", WqTypeEnum.YARD, 1, intraPow);

    WorkInstruction intraWi1 = createWi(intraWq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED); //will be included as planned to same block
    WorkInstruction intraWi2 = createWi(intraWq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED); //will be filtered out as planned to different block
    WorkInstruction intraWi3 = createWi(intraWq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED); //will be included as planned to same block

    // Here the map is filled before replay. Either order works because the map is not a mock.
    wiFilterComponent.setWiPlannedToSameBlock(interWi1, true);
    wiFilterComponent.setWiPlannedToSameBlock(interWi2, true);
    wiFilterComponent.setWiPlannedToSameBlock(intraWi1, true);
    wiFilterComponent.setWiPlannedToSameBlock(intraWi2, false);
    wiFilterComponent.setWiPlannedToSameBlock(intraWi3, true);

    EasyMock.replay(wi1, wi2, wi3, wi4, interWi1, interWi2, intraWi1, intraWi2, intraWi3);

    List<WorkInstruction> wis = Lists.newArrayList(wi1, wi2, wi3, wi4, interWi1, interWi2, intraWi1, intraWi2, intraWi3);

    // Both inter moves are dropped because they are planned to the same block, and intraWi2 is
    // dropped because it is not.
    assertFilteredResultMatches(wiFilterComponent,
                                wis,
                                Lists.newArrayList(wi1, wi3, intraWi1, intraWi3)
                               );

  }

  /**
   * Asserts if the filtered result matches the expected result
   */
  private static void assertFilteredResultMatches(@NotNull PushRateTimeWiFilterComponent inWiFilterComponent,
                                                  @NotNull List<WorkInstruction> inUnfilteredList,
                                                  @NotNull List<WorkInstruction> inExpectedFilteredList) {

    List<WorkInstruction> filteredWis = inWiFilterComponent.filter(inUnfilteredList);
    // List equality checks order as well as content, so a filter that reorders fails even when the
    // same WIs survive.
    Assert.assertEquals("Expecting the filtered list to contain all the work instruction ", inExpectedFilteredList, filteredWis);
  }

  /**
   * Work instruction filter for test purpose which let addition of work instuctions with whether they are planned to same block or not.
   * This way we do not have to mock any method.
   */
  private static class TestPushRateTimeWiFilterComponent extends PushRateTimeWiFilterComponent {

    /**
     * Sets if a WI is planned to same block.
     *
     * @param inWi                  work instruction
     * @param inIsPlannedToSameBlock is WI planned to same block
     */
    void setWiPlannedToSameBlock(@NotNull WorkInstruction inWi, boolean inIsPlannedToSameBlock) {
      // A second call for the same WI replaces the earlier answer.
      _plannedToSameBlock.put(inWi, inIsPlannedToSameBlock);
    }

    @Override
    protected boolean isPlannedToSameBlock(@NotNull WorkInstruction inWi) {
      // Throws a NullPointerException for a WI that was never registered, because the null Boolean
      // is unboxed.
      return _plannedToSameBlock.get(inWi);
    }

    private final Map<WorkInstruction, Boolean> _plannedToSameBlock = new HashMap<>();
  }
}
