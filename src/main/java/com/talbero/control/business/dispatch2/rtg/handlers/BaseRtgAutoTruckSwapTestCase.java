/*
 * Shared fixtures and session helpers for auto truck swap tests on RTG outbound moves. The move
 * helpers build twin or single outbound moves on the shared _modelBuilder and return builders that
 * tests extend. Each move takes the truck pool, auto truck flag and move kind from the test
 * parameters. The remaining helpers each open a session, load an entity by gkey and change or
 * assert one field. Tests call them in sequence to move CHEs, WIs and WAs through dispatch states,
 * and then check the CheSwap records through getCheSwapQuery.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaDispatchTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlField;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.portal.dispatch.DispatchResult;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.OuterQueryMetafieldId;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.junit.runners.Parameterized;

/**
 * Base for the auto truck swap test cases.
 *
 *  <p/>
 *  Every class that extends this class will be tested for every {@link #_swapStrategy} and with every
 *  {@link #_wiMoveKind}.
 *
 */
public class BaseRtgAutoTruckSwapTestCase extends BaseN4Test implements RtgMixin {

    /**
     * Parameters are injected by index from each row of parameters(): index 0 feeds this field and
     * index 1 feeds _swapStrategy.
     */
    @Parameterized.Parameter(value=0)
    public WiMoveKindEnum _wiMoveKind;

    @Parameterized.Parameter(value=1)
    public String _swapStrategy;

    /**
     * Under JUnit's Parameterized runner, each row below is one run of every test, so a subclass
     * runs four times: VeslLoad and YardMove, each with DO_NOT_ALLOW and with
     * REUSE_CURRENT_AHT_WA.
     */
    @Parameterized.Parameters(name = "moveKind = {0}, swapStrategy = {1}")
    public static Collection<Object[]> parameters() {
        return Arrays.asList(new Object[][] {
               { WiMoveKindEnum.VeslLoad, "DO_NOT_ALLOW" },
               { WiMoveKindEnum.VeslLoad, "REUSE_CURRENT_AHT_WA" },
               { WiMoveKindEnum.YardMove, "DO_NOT_ALLOW" },
               { WiMoveKindEnum.YardMove, "REUSE_CURRENT_AHT_WA" },
        });
    }

    /**
     * Every move helper reads and extends this builder, so it must be set before any of them is
     * called; otherwise the first call fails with a null dereference.
     */
    protected RtgModelBuilder _modelBuilder;
    protected ITruck _candidateTruck;
    /**
     * Block and transfer zone names passed to _modelBuilder.coordinate; moves start in A1 (A2 for
     * the second twin in the different-block case) and end in T1, T2 or, as a yard move
     * destination, T3.
     */
    protected static final String BLK_A1 = "A1";
    protected static final String BLK_A2 = "A2";
    protected static final String TZ_T1 = "T1";
    protected static final String TZ_T2 = "T2";
    protected static final String TZ_T3 = "T3";

    /**
     * Builds a twin pair whose truck is still in transit and returns the builder of the first
     * move.
     */
    protected RtgModelBuilder.RtgMoveBuilder setupTwinsWithTruckInTransitFromRows(int inRow1,
                                                                                  int inRow2,
                                                                                  @NotNull String inSlotOnCarriage1,
                                                                                  @NotNull String inSlotOnCarriage2) {
        return createDefaultTwinOutboundMove(inRow1, inRow2, inSlotOnCarriage1, inSlotOnCarriage2)
                .withTruckInTransit();
    }

    /**
     * Builds the twin pair as usual; the in-transit state set inside createDefaultTwinOutboundMove
     * is then followed by withTruckArrivedAt on TZ_T1 at row inRow1, the first twin's own row.
     */
    protected RtgModelBuilder.RtgMoveBuilder setupTwinsWithTruckAtTpFromRows(int inRow1,
                                                                             int inRow2,
                                                                             @NotNull String inSlotOnCarriage1,
                                                                             @NotNull String inSlotOnCarriage2) {
        return createDefaultTwinOutboundMove(inRow1, inRow2, inSlotOnCarriage1, inSlotOnCarriage2)
                .withTruckArrivedAt(_modelBuilder.coordinate(TZ_T1, inRow1, 1, 1));
    }

    /**
     * Starts from the twin pair with the truck at the transfer point, then moves the second twin
     * to another block and zone.
     */
    protected RtgModelBuilder.RtgMoveBuilder setupTwinsWithTruckAtTpFromDiffBlocks(int inRow1,
                                                                                   int inRow2,
                                                                                   @NotNull String inSlotOnCarriage1,
                                                                                   @NotNull String inSlotOnCarriage2) {
        RtgModelBuilder.RtgMoveBuilder twin1Move1 = setupTwinsWithTruckAtTpFromRows(inRow1, inRow2, inSlotOnCarriage1,
                inSlotOnCarriage2);
        // lastMove() is taken to be the second twin, the last move created; it is re-pointed from
        // BLK_A2 to TZ_T2 at row inRow2, while the first twin stays on A1 to T1.
        _modelBuilder.lastMove().from(_modelBuilder.coordinate(BLK_A2, inRow2, 1, 1))
                .to(_modelBuilder.coordinate(TZ_T2, inRow2, 1, 1));
        return twin1Move1;
    }

    protected RtgModelBuilder.RtgMoveBuilder createOutboundMoveWithTruckInTz() {
        RtgModelBuilder.RtgMoveBuilder rtgMove = createOutboundMove();
        // The truck is placed in the transfer zone looked up by the block name of the move's end
        // coordinate, which is TZ_T1 with the defaults of createOutboundMove.
        rtgMove.withTruckInTz(_modelBuilder.findBlockByName(rtgMove.getEndCoordinate().getBlockName()));
        return rtgMove;
    }

    protected RtgModelBuilder.RtgMoveBuilder createOutboundMoveWithTruckInTransit() {
        return createOutboundMove().withTruckInTransit();
    }

    /**
     * Marks the truck as arrived at the move's own end coordinate, which is TZ_T1 unless the
     * caller later changes the destination.
     */
    protected RtgModelBuilder.RtgMoveBuilder createOutboundMoveWithTruckAtTp() {
        RtgModelBuilder.RtgMoveBuilder rtgMove = createOutboundMove();
        rtgMove.withTruckArrivedAt(rtgMove.getEndCoordinate());
        return rtgMove;
    }

    /**
     * Builds two outbound moves carried together, each with its own row and slot on carriage, and
     * returns the first so callers can keep chaining on it; the second is reachable through
     * _modelBuilder.lastMove() or move(1).
     */
    protected RtgModelBuilder.RtgMoveBuilder createDefaultTwinOutboundMove(int inRow1,
                                                                           int inRow2,
                                                                           @NotNull String inSlotOnCarriage1,
                                                                           @NotNull String inSlotOnCarriage2) {
        RtgModelBuilder.RtgMoveBuilder twinMove1 = createOutboundMoveWithTruckInTransit()
                .from(_modelBuilder.coordinate(BLK_A1, inRow1, 1, 1))
                .to(_modelBuilder.coordinate(TZ_T1, inRow1, 1, 1))
                .withSlotOnCarriage(inSlotOnCarriage1);

        // createTwinCarryWithPrevious pairs this move with the one created just before it, so it
        // must follow the first move directly; the second twin also gets a fresh EMT and the crane
        // used last.
        RtgModelBuilder.RtgMoveBuilder twinMove2 =
                _modelBuilder.createTwinCarryWithPrevious()
                        .from(_modelBuilder.coordinate(BLK_A1, inRow2, 3, 1))
                        .to(_modelBuilder.coordinate(TZ_T1, inRow2, 1, 1))
                        .withEmt(new Date())
                        .withSlotOnCarriage(inSlotOnCarriage2)
                        .assignTo(_modelBuilder.lastCrane());
        // Yard moves need a destination beyond the transfer zone, so the second twin, like
        // createOutboundMove, gets TZ_T3 as its yard move destination.
        if (WiMoveKindEnum.YardMove.equals(_wiMoveKind)) {
            twinMove2.putValue(RtgModelBuilder.YARD_MOVE_DESTINATION, _modelBuilder.coordinate(TZ_T3, 1, 1, 1));
        }

        return twinMove1;
    }

    /**
     * Base single move: a 20-foot container from A1 to T1 in the "swap_pool" truck pool, carried
     * by an auto truck, with slot on carriage "1", the parameterised move kind, and assigned to
     * the crane created last.
     */
    protected RtgModelBuilder.RtgMoveBuilder createOutboundMove()  {
        RtgModelBuilder.RtgMoveBuilder rtgMove = _modelBuilder.createOutboundMove()
                .withLength20()
                .from(_modelBuilder.coordinate(BLK_A1, 1, 1, 1))
                .to(_modelBuilder.coordinate(TZ_T1, 1, 1, 1))
                .withTruckPool("swap_pool")
                .useAutoTruck(true)
                .withMoveKind(_wiMoveKind)
                .withSlotOnCarriage("1")
                .withEmt(new Date())
                .inQcPow1()
                .assignTo(_modelBuilder.lastCrane());
        if (WiMoveKindEnum.YardMove.equals(_wiMoveKind)) {
            rtgMove.putValue(RtgModelBuilder.YARD_MOVE_DESTINATION, _modelBuilder.coordinate(TZ_T3, 1, 1, 1));
        }
        return rtgMove;
    }

    /**
     * Loads the WI by gkey and asserts that its ITV's short name equals inCheName, which shows
     * which CHE carries it after a swap.
     */
    protected void assertWiCarryChe(@NotNull Long inWiGkey, @NotNull String inCheName) {

        session().throwIfError(true).openAndRun(() -> {
            WorkInstruction carryWi = (WorkInstruction) getEntity(WorkInstruction.class, inWiGkey);
            Assert.assertEquals(inCheName, carryWi.getWiItv().getCheShortName());
        });
    }

    /**
     * Asks the controlDispatcher bean for a laden ITV dispatch of the given CHE and asserts that a
     * work assignment gkey came back; openAndGet carries that gkey out of the session for the
     * caller to use in later steps.
     */
    protected Long assertLadenItvDispatchSuccessful(@NotNull Long inItvGkey) {
        return (Long) session().throwIfError(true).openAndGet(() -> {
            IControlDispatcher controlDispatcher = (IControlDispatcher) getRoasteryBean("controlDispatcher");
            DispatchResult dr = controlDispatcher.attemptLadenItvDispatchAndReturnDr((Che) getEntity(Che.class, inItvGkey));
            Assert.assertNotNull(dr.getWorkassignmentGkey());
            return dr.getWorkassignmentGkey();
        });
    }

    /**
     * Sets only the energy state of the CHE, so tests can bring about battery-driven swaps without
     * touching its status.
     */
    protected void updateItvBatteryStatus(@NotNull Long inCheGkey, @NotNull BatteryStateEnum inBatteryState) {
        session().throwIfError(true).openAndRun(() -> {
            Che itv = Che.hydrate(inCheGkey);
            itv.setCheEnergyStateEnum(inBatteryState);
        });
    }

    protected void updateItvStatus(@NotNull Long inItvGkey, @NotNull CheStatusEnum inStatusEnum) {
        session().throwIfError(true).openAndRun(() -> {
            Che itv = Che.hydrate(inItvGkey);
            itv.setCheStatusEnum(inStatusEnum);
        });
    }

    /**
     * Asserts that the WI exists before the suspend state is changed, so a wrong gkey fails the
     * test here and not later.
     */
    protected void updateWiSuspendState(@NotNull Long inWiGkey ,@NotNull WiSuspendStateEnum inStatusEnum) {
        session().throwIfError(true).openAndRun(() -> {
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            Assert.assertNotNull(wi);
            wi.updateWiSuspendState(inStatusEnum);
        });
    }

    /**
     * Changes the dispatch type of the ITV work assignment reached through the WI, not of a WA
     * passed in directly.
     */
    protected void updateWaDispatchType(@NotNull Long inWiGkey , @NotNull WaDispatchTypeEnum inWaDispatchTypeEnum) {
        session().throwIfError(true).openAndRun(() -> {
            WorkInstruction itvWi = WorkInstruction.hydrate(inWiGkey);
            Assert.assertNotNull(itvWi);
            WorkAssignment itvWa = itvWi.getWiItvWorkAssignment();
            itvWa.setWorkassignmentDispatchTypeEnum(inWaDispatchTypeEnum);
        });
    }

    /**
     * Deletes the WI with ArgoUtils.carefulDelete inside its own session, after asserting that it
     * exists.
     */
    protected void purgeWi(@NotNull Long inWiGkey) {
        session().throwIfError(true).openAndRun(() -> {
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            Assert.assertNotNull(wi);
            ArgoUtils.carefulDelete(wi);
        });
    }

    /**
     * Config used by these tests: RTG sequencer arrival at TRANSFER_POINT, transfer claim dispatch
     * validation off, and AHT swap at the yard crane set to REUSE_CURRENT_AHT_WA.
     */
    protected ConfigModel getDefaultConfig() {
        return new ConfigModel()
                .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_POINT")
                .withConfig(ControlConfig.TRANSFER_CLAIM_MANAGER_VALIDATE_DISPATCH, false)
                .withConfig(ControlConfig.CONTROL_AHT_SWAP_AT_YC, "REUSE_CURRENT_AHT_WA");
    }

    /**
     * Passes when at least one CheSwap row with the given status is linked to the WI; there may be
     * more than one.
     */
    protected void assertCheSwapRecordStatus(@NotNull Long inWiGkey, @NotNull CheSwapStatusEnum inSwapStatusEnum) {
        session().throwIfError(true).openAndRun(() -> {
            List<CheSwap> swaps = HibernateApi.getInstance().findEntitiesByDomainQuery(
                    getCheSwapQuery(inWiGkey, inSwapStatusEnum));
            Assert.assertFalse(swaps.isEmpty());
        });
    }

    /**
     * Passing null as the status leaves out the status filter, so any CheSwap row linked to the
     * WI, whatever its status, fails this assertion.
     */
    protected void assertNoCheSwapRecord(@NotNull Long inWiGkey) {
        session().throwIfError(true).openAndRun(() -> {
            List<CheSwap> swaps = HibernateApi.getInstance().findEntitiesByDomainQuery(
                    getCheSwapQuery(inWiGkey, null));
            Assert.assertTrue(swaps.isEmpty());
        });
    }

    /**
     * Selects CheSwap rows where the WI's ITV WA is any of the four old or new WAs of the swap,
     * ordered by CheSwap gkey. A status filter is added only when inSwapStatusEnum is non-null.
     */
    protected DomainQuery getCheSwapQuery(@NotNull Long inWiGkey, @Nullable CheSwapStatusEnum inSwapStatusEnum) {
        // Inner query on the given WI, matched to the outer CheSwap row by comparing the WI's ITV
        // work assignment with each of the swap's four WA fields.
        DomainQuery wiSubQuery = QueryUtils.createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_GKEY, inWiGkey))
                .addDqPredicate(PredicateFactoryBase.disjunction()
                        .add(PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT, OuterQueryMetafieldId.valueOf(ControlField.CSW_FROM_CHE_OLD_WA)))
                        .add(PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT, OuterQueryMetafieldId.valueOf(ControlField.CSW_TO_CHE_OLD_WA)))
                        .add(PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT, OuterQueryMetafieldId.valueOf(ControlField.CSW_FROM_CHE_NEW_WA)))
                        .add(PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT, OuterQueryMetafieldId.valueOf(ControlField.CSW_TO_CHE_NEW_WA)))
                );
        // The outer query keeps a CheSwap row only when the WI subquery finds a match for it.
        DomainQuery cheSwapForWiDq = QueryUtils.createDomainQuery("CheSwap")
                .addDqPredicate(PredicateFactoryBase.subQueryExists(wiSubQuery))
                .addDqOrdering(Ordering.asc(ControlField.CSW_GKEY));
        if (inSwapStatusEnum != null) {
            cheSwapForWiDq.addDqPredicate(PredicateFactory.eq(ControlField.CSW_STATUS, inSwapStatusEnum));
        }
        return cheSwapForWiDq;
    }

    /**
     * Changes the status of the WA loaded by gkey directly, not through a WI.
     */
    protected void updateWaStatus(@NotNull Long inWaGkey, @NotNull WaStatusEnum inStatusEnum) {
        session().throwIfError(true).openAndRun(() -> {
            WorkAssignment itvWa = WorkAssignment.hydrate(inWaGkey);
            Assert.assertNotNull(itvWa);
            itvWa.setWorkassignmentStatusEnum(inStatusEnum);
        });
    }

    /**
     * A null inOrder is passed through unchanged to updateWiItvDispatchOrder.
     */
    protected void updateItvWiDispatchOrder(@NotNull Long inWiGkey , Long inOrder) {
        session().throwIfError(true).openAndRun(() -> {
            WorkInstruction itvWi = WorkInstruction.hydrate(inWiGkey);
            Assert.assertNotNull(itvWi);
            itvWi.updateWiItvDispatchOrder(inOrder);
        });
    }

    /**
     * Stands in for the auto truck reporting it was loaded at the ASC, calling
     * AgvTasks.processAhtLoadedAtAsc with the current time. Unlike most helpers here, it calls
     * openAndRun without throwIfError(true).
     */
    protected void completeItvWaUsingAhtTask(@NotNull Long inWaGkey) {
        session().openAndRun(() -> {
            WorkAssignment itvWa = WorkAssignment.hydrate(inWaGkey);
            Assert.assertNotNull(itvWa);
            AgvTasks agvTasks = new AgvTasks();
            agvTasks.processAhtLoadedAtAsc(itvWa, new Date());
        });
    }

    /**
     * Moves are taken in pairs: 0 and 1, and, when there are more than two, 2 and 3. Each pair is
     * marked TWIN_FIRST then TWIN_SECOND, using the values from JobExecutionOrderEnum.convertTo().
     */
    protected void updateTwinsItvWiDispatchOrder() {
        updateItvWiDispatchOrder(_modelBuilder.move(0).getCarryWiGkey(), JobExecutionOrderEnum.TWIN_FIRST.convertTo());
        updateItvWiDispatchOrder(_modelBuilder.move(1).getCarryWiGkey(), JobExecutionOrderEnum.TWIN_SECOND.convertTo());
        if (_modelBuilder.getMoves().size() > 2) {
            updateItvWiDispatchOrder(_modelBuilder.move(2).getCarryWiGkey(), JobExecutionOrderEnum.TWIN_FIRST.convertTo());
            updateItvWiDispatchOrder(_modelBuilder.move(3).getCarryWiGkey(), JobExecutionOrderEnum.TWIN_SECOND.convertTo());
        }
    }

    /**
     * Reverts a dispatched carry WI to undispatched: the ITV dispatch flag is cleared and the ITV
     * work assignment is detached.
     */
    protected void undispatchCarryWi(@NotNull Long inWiGkey) {
        session().openAndRun(() -> {
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            Assert.assertNotNull(wi);
            wi.updateWiEcStateItvDispatch(false);
            wi.updateWiItvWorkAssignment(null);
            // The intended CHE is set to the WI's ITV after the WA is removed, so the WI still
            // points at the truck it had.
            wi.updateIntendedChe(wi.getWiItv());
        });
    }

    /**
     * Sets the CHE's last known position by converting the coordinate to a yard LocPosition for a
     * 20-foot basic length.
     */
    protected void updateItvPosition(@NotNull Long inCheGkey,  @NotNull ICoordinate inLocPosition) {
        session().openAndRun(() -> {
            Che itv = Che.hydrate(inCheGkey);
            Assert.assertNotNull(itv);
            LocPosition position = RtgTestUtils
                    .getYardPositionForCoordinate(inLocPosition, EquipBasicLengthEnum.BASIC20);
            itv.setCheLastKnownLocPos(position);
        });
    }

    /**
     * Rewrites the sequence index of the RTG move loaded by gkey, so tests can reorder moves
     * before the next dispatch.
     */
    protected void updateRtgMoveSequence(Long inGkey, Long inSeq) {
        session().openAndRun(() -> {
            RtgMove move = (RtgMove) getEntity(RtgMove.class, inGkey);
            move.setRtgmoveSequenceIndex(inSeq);
        });
    }
}
