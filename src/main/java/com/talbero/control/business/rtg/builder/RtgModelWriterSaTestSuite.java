/*
 * Checks that RtgModelBuilder descriptions of cranes, trucks and container moves become the
 * expected database entities once written. Each test gets a lane model from RtgModelFactory, adds
 * cranes and moves with fluent calls, and passes the builder to harness().writeModel or
 * writeModels. Only after that does it read Che, WorkInstruction, RtgMove, CheZone and
 * UnitFacilityVisit records back inside session().openAndRun, keyed by gkeys that the write has
 * filled into the builder objects. The builder, and the crane, move and truck objects it hands
 * out, carry state from the build phase to the check phase. Private helpers at the end compare
 * work queues, vessel positions and crane zones.
 */
package com.talbero.control.business.rtg.builder;

import com.google.common.collect.Sets;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.block.AbstractSection;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.StackBlock;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * JUnit 4 test class. This class does not declare harness(), session(), getEntity, downcast or
 * getRoasteryBean, so they come from BaseN4Test or RtgMixin. Each test creates its own builder,
 * writes it and verifies only what it built.
 */
public class RtgModelWriterSaTestSuite extends BaseN4Test implements RtgMixin {

    /**
     * Builds two cranes over lane A. The first has default properties. The second is unavailable,
     * suspended from auto dispatch and placed in a named pool. The test then checks that each
     * written Che matches the builder's view of the crane.
     */
    @Test
    public void testCreateRtg() {
        // newBuilderForLaneA supplies the lane A layout, where the blocks A1, A2 and T1 used
        // throughout this class are looked up by name.
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        // Properties set with withProperty are kept on the builder crane. The check loop reads
        // them back through findResource with the same keys, so entity and builder are compared
        // key by key.
        builder.createCrane()
               .coveringEntireLane()
               .withProperty(RtgModelBuilder.RTG_CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL)
               .withProperty(RtgModelBuilder.RTG_CHE_SUSPEND_AUTO_DISPATCH, true)
               .withProperty(RtgModelBuilder.RTG_CHE_POOL_NAME, "TEST_RTG_POOL");

        // writeModel must come before openAndRun. The lambda reads entities, and builder gkeys,
        // that the write produces.
        harness().writeModel(builder);

        // getCheGkey on the builder crane is compared with the stored Che gkey, so the test relies
        // on the write having filled that gkey into the crane object.
        session().openAndRun(() -> {
            for (IRtgCrane c : builder.getCranes()) {
                Che che = Che.findCheByShortName(c.getCheName(), ContextHelper.getThreadYard());
                assertNotNull("cannot find che for " + c, che);
                assertEquals(CheKindEnum.RTG, che.getCheKindEnum());
                assertEquals(che.getCheGkey(), c.getCheGkey());

                // The first crane sets none of these three properties and the second sets all of
                // them. For the first crane, the expectation comes from the fallback argument
                // given to findResource (WORKING, null, "UNASSIGNED"). For the second, it comes
                // from the values set at build time.
                assertEquals(che.getCheStatusEnum(), c.findResource(RtgModelBuilder.RTG_CHE_STATUS_ENUM, CheStatusEnum.WORKING));
                assertEquals(che.getCheSuspendAutoDispatch(), c.findResource(RtgModelBuilder.RTG_CHE_SUSPEND_AUTO_DISPATCH, null));
                assertEquals(che.getChePool().getPoolName(), c.findResource(RtgModelBuilder.RTG_CHE_POOL_NAME, "UNASSIGNED"));
            }
        });
    }

    /**
     * Checks that a Date stored under CHE_TIME_AVAILABLE_UNAVAILABLE on the builder crane reaches
     * the Che's available/unavailable time.
     */
    @Test
    public void testCreateRtgWithAvailableTime() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        Date testDate = new Date();
        builder.createCrane().coveringEntireLane().withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, testDate);

        harness().writeModel(builder);

        session().openAndRun(() -> {
            for (IRtgCrane c : builder.getCranes()) {
                Che che = Che.findCheByShortName(c.getCheName(), ContextHelper.getThreadYard());
                assertNotNull("cannot find che for " + c, che);
                assertEquals(CheKindEnum.RTG, che.getCheKindEnum());
                assertEquals(che.getCheGkey(), c.getCheGkey());
                // getTime() returns long, and with a third argument JUnit resolves to
                // assertEquals(double, double, double). Both millisecond values are widened to
                // double and may differ by at most 1.0, one millisecond: 1000 and 1001 pass, 1000
                // and 1002 fail.
                assertEquals(che.getCheTimeAvailableUnavailable().getTime(), ((Date) c.findResource(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE)).getTime(), 1.0);
            }
        });
    }

    /**
     * Overrides CHE_KIND on a crane that never calls coveringEntireLane. The written Che must have
     * kind RMG instead of the RTG kind checked in testCreateRtg.
     */
    @Test
    public void testCreateRmg() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().withProperty(RtgModelBuilder.CHE_KIND, CheKindEnum.RMG);

        harness().writeModel(builder);

        session().openAndRun(() -> {
            for (IRtgCrane c : builder.getCranes()) {
                Che che = Che.findCheByShortName(c.getCheName(), ContextHelper.getThreadYard());
                assertNotNull("cannot find che for " + c, che);
                assertEquals("CheKind is not RMG for Che: " + che, CheKindEnum.RMG, che.getCheKindEnum());
            }
        });
    }

    /**
     * The first crane gets an explicit last known position at stack A2/10/1. The second gets none,
     * and the test expects it to end up at stack A1/1/1.
     */
    @Test
    public void testCheLastKnownPosition() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane()
               .withLastKnownPosition(builder.stack("A2", 10, 1))
               .coveringEntireLane();
        builder.createCrane().coveringEntireLane();

        harness().writeModel(builder);

        session().openAndRun(() -> {
            // The expected gkey is resolved through builder.yard() for the same stack named at
            // build time, so it comes from the written layout rather than from a constant.
            Long expectedGkey = builder.yard().getStackGkey("A2", 10, 1);
            Che che = getEntity(Che.class, builder.crane(0).getGkey());
            LocPosition pos = che.getCheLastKnownLocPos();

            assertNotNull("missing last known position", pos);
            assertEquals("unexpected pos bin gkey", expectedGkey, pos.getPosBin().getAbnGkey());
            // Both sides must agree: the Che entity's position bin and the builder crane's own
            // last known position must name the same stack gkey.
            assertEquals("unexpected bin gkey", expectedGkey, builder.crane(0).getLastKnownPosition().getBinGkey());
        });

        // A separate openAndRun checks the default position of crane(1), the crane built without
        // withLastKnownPosition.
        session().openAndRun(() -> {
            Long expectedGkey = builder.yard().getStackGkey("A1", 1, 1);
            Che che = getEntity(Che.class, builder.crane(1).getGkey());
            LocPosition pos = che.getCheLastKnownLocPos();

            assertNotNull("missing last known position", pos);
            assertEquals("unexpected pos bin gkey", expectedGkey, pos.getPosBin().getAbnGkey());
        });
    }

    /**
     * One crane receives two ranges, one in storage block A1 and one in block T1. Each CheZone
     * written for the crane is matched back to its range by selected block name.
     */
    @Test
    public void testCreateRtgCheRange() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        IBlockRange sbRange = builder.range("A1", 4, 6, 2, 3);
        IBlockRange tzRange = builder.range("T1", 4, 6, 1, 1);
        builder.createCrane().withCheRange(sbRange).withCheRange(tzRange);

        harness().writeModel(builder);

        session().openAndRun(() -> {
            for (IRtgCrane c : builder.getCranes()) {
                Che che = Che.findCheByShortName(c.getCheName(), ContextHelper.getThreadYard());
                // Zones are looked up by che id, not by che gkey, through findCheZoneFor. This
                // needs the open session around it.
                Collection<CheZone> cheZones = findCheZoneFor(che.getCheId());

                for (CheZone zone : cheZones) {
                    // Any zone whose selected block is not A1 is compared with the T1 range,
                    // because only these two ranges were added to the crane.
                    if (zone.getChezoneSelBlock().equals("A1")) {
                        assertRangesEqual(sbRange, zone);
                    }
                    else {
                        assertRangesEqual(tzRange, zone);
                    }
                }
            }
        });
    }

    /**
     * An inbound yard move with withTruckInTransit brings a truck into the model. The truck must
     * be written as a Che of kind ITV, found by the truck name the builder assigned to the move.
     */
    @Test
    public void testCreateTerminalTruck() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        IRtgMove move = builder.createInboundMove()
                .to(builder.coordinate("A1", 1, 1, 1))
                .withMoveKind(WiMoveKindEnum.YardMove)
                .withTruckInTransit();

        harness().writeModel(builder);

        session().openAndRun(() -> {
            Che che = Che.findCheByShortName(move.getTruckName(), ContextHelper.getThreadYard());
            assertEquals(CheKindEnum.ITV, che.getCheKindEnum());
        });
    }

    /**
     * Placing the truck in block T1 must give it these values: a last known bin equal to the
     * builder truck's position bin, slot "T1", last time equal to the builder's reference date,
     * and, for an inbound move, job step TOROWTODROPCNTR.
     */
    @Test
    public void testCreateInboundTerminalTruckInTz() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        IRtgMove move = builder.createInboundMove()
                .to(builder.coordinate("A1", 1, 1, 1))
                .withMoveKind(WiMoveKindEnum.YardMove)
                .withTruckInTz(builder.findBlockByName("T1"));

        harness().writeModel(builder);

        session().openAndRun(() -> {
            Che che = Che.findCheByShortName(move.getTruckName(), ContextHelper.getThreadYard());
            LocPosition cheLastPos = che.getCheLastKnownLocPos();
            assertEquals(CheKindEnum.ITV, che.getCheKindEnum());
            assertEquals(move.getTruck().getTruckPosition().getBinGkey(), cheLastPos.getPosBin().getAbnGkey());
            // The slot string is the block name itself, because the truck is placed in the block
            // as a whole rather than at a single coordinate.
            assertEquals("T1", cheLastPos.getPosSlot());
            assertEquals(builder.getReferenceDate(), che.getCheLastTime());
            assertEquals(CheJobStepStateEnum.TOROWTODROPCNTR, che.getCheJobStepStateEnum());
        });
    }

    /**
     * Mirror of the inbound case with the same position and time checks. An outbound move must
     * instead leave the truck in TOROWTOCOLLECTCNTR, the collect step rather than the drop step.
     */
    @Test
    public void testCreateOutboundTerminalTruckInTz() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        IRtgMove move = builder.createOutboundMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .withMoveKind(WiMoveKindEnum.YardMove)
                .withTruckInTz(builder.findBlockByName("T1"));

        harness().writeModel(builder);

        session().openAndRun(() -> {
            Che che = Che.findCheByShortName(move.getTruckName(), ContextHelper.getThreadYard());
            LocPosition cheLastPos = che.getCheLastKnownLocPos();
            assertEquals(CheKindEnum.ITV, che.getCheKindEnum());
            assertEquals(move.getTruck().getTruckPosition().getBinGkey(), cheLastPos.getPosBin().getAbnGkey());
            assertEquals("T1", cheLastPos.getPosSlot());
            assertEquals(builder.getReferenceDate(), che.getCheLastTime());
            assertEquals(CheJobStepStateEnum.TOROWTOCOLLECTCNTR, che.getCheJobStepStateEnum());
        });
    }


    /**
     * With no crane and no truck in the model, the intrastack move must still produce a work
     * instruction reachable through the move's lift key.
     */
    @Test
    public void testCreateIntrastackMove() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        IRtgMove move = builder.createIntrastackMove()
                               .from(builder.coordinate("A1", 1, 1, 1))
                               .to(builder.coordinate("A1", 5, 1, 1));

        harness().writeModel(builder);

        session().openAndRun(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, move.getLiftWiGkey());
            assertNotNull("cannot find work instruction for " + move, wi);
        });
    }

    /**
     * writeRtgMoveEntity makes the builder also write an RtgMove row. The test checks that the row
     * has a che gkey, both tiers and both yard stack gkeys.
     */
    @Test
    public void testCreateRtgMove() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        IRtgMove move = builder.createIntrastackMove()
                               .from(builder.coordinate("A1", 1, 1, 1))
                               .to(builder.coordinate("A1", 5, 1, 1))
                               .assignTo(builder.lastCrane())
                               .writeRtgMoveEntity();

        // The move is tied to the last crane twice: by assignTo on the move and again by
        // builder.assignMove before writing. The che gkey asserted on the RtgMove row depends on
        // that link.
        builder.assignMove(builder.lastCrane(), builder.lastMove());
        harness().writeModel(builder);

        session().openAndRun(() -> {
            RtgMove moveEntity = getEntity(RtgMove.class, move.getRtgMoveGkey());
            assertNotNull(moveEntity);
            assertNotNull(moveEntity.getRtgmoveCheGkey());
            assertNotNull(moveEntity.getRtgmoveDestTier());
            assertNotNull(moveEntity.getRtgmoveOriginTier());
            assertNotNull(moveEntity.getRtgmoveDestYardStackGkey());
            assertNotNull(moveEntity.getRtgmoveOriginYardStackGkey());
        });
    }

    /**
     * withLength40 must give the unit's primary equipment type basic length BASIC40 and nominal
     * length NOM40.
     */
    @Test
    public void test40FootContainer() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        IRtgMove move = builder.createIntrastackMove()
                               .withLength40()
                               .from(builder.coordinate("A1", 1, 1, 1))
                               .to(builder.coordinate("A1", 5, 1, 1));

        harness().writeModel(builder);

        session().openAndRun(() -> {
            UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, move.getUfvGkey());
            assertSame(EquipBasicLengthEnum.BASIC40, ufv.getUfvUnit().getPrimaryEq().getEqEquipType().getEqtypBasicLength());
            assertSame(EquipNominalLengthEnum.NOM40, ufv.getUfvUnit().getPrimaryEq().getEqEquipType().getEqtypNominalLength());
        });
    }

    /**
     * A 45-foot unit keeps basic length BASIC40 while its nominal length becomes NOM45. That is
     * why the two fields are checked separately.
     */
    @Test
    public void test45FootContainer() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        IRtgMove move = builder.createIntrastackMove()
                               .withLength45()
                               .from(builder.coordinate("A1", 1, 1, 1))
                               .to(builder.coordinate("A1", 5, 1, 1));

        harness().writeModel(builder);

        session().openAndRun(() -> {
            UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, move.getUfvGkey());
            assertSame(EquipBasicLengthEnum.BASIC40, ufv.getUfvUnit().getPrimaryEq().getEqEquipType().getEqtypBasicLength());
            assertSame(EquipNominalLengthEnum.NOM45, ufv.getUfvUnit().getPrimaryEq().getEqEquipType().getEqtypNominalLength());
        });
    }

    /**
     * Should not be an TT involved.
     */
    @Test
    public void testInboundYardMoveNotSplit() {
        // With only a to coordinate there is no transfer leg. The move must have one carry work
        // instruction, with the move's kind, and no lift key.
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        IRtgMove move = builder.createInboundMove()
                               .to(builder.coordinate("A1", 1, 1, 1))
                               .withMoveKind(WiMoveKindEnum.YardMove);

        harness().writeModel(builder);

        session().openAndRun(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
            assertNotNull(wi);
            assertEquals(wi.getWiMoveKind(), move.getWiMoveKind());
            // getLiftWiGkey is read from the builder move, not the database. Null means the writer
            // never created a lift leg for it.
            assertNull(move.getLiftWiGkey());
        });
    }

    /**
     * Should not be TT involved.
     */
    @Test
    public void testOutboundYardMoveNotSplit() {
        // Outbound counterpart with only a from coordinate in A1. Again there must be one carry
        // work instruction with the move's kind and no lift key.
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        IRtgMove move = builder.createOutboundMove()
                               .from(builder.coordinate("A1", 1, 1, 1))
                               .withMoveKind(WiMoveKindEnum.YardMove);

        harness().writeModel(builder);

        session().openAndRun(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
            assertNotNull(wi);
            assertEquals(wi.getWiMoveKind(), move.getWiMoveKind());
            assertNull(move.getLiftWiGkey());
        });
    }

    /**
     * TT involved.
     */
    @Test
    public void testInboundYardMoveSplit() {
        // Adding a from coordinate in block T1 splits the inbound move into two chained work
        // instructions, a carry and a lift, meeting at one position.
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        IRtgMove move = builder.createInboundMove()
                               .from(builder.coordinate("T1", 1, 1, 1))
                               .to(builder.coordinate("A1", 1, 1, 1))
                               .withMoveKind(WiMoveKindEnum.YardMove);

        harness().writeModel(builder);

        session().openAndRun(() -> {
            WorkInstruction liftWi = getEntity(WorkInstruction.class, move.getLiftWiGkey());
            WorkInstruction carryWi = getEntity(WorkInstruction.class, move.getCarryWiGkey());

            assertNotNull(liftWi);
            assertNotNull(carryWi);

            // For an inbound split the carry comes first. The lift's previous instruction is the
            // carry, and the lift's from position equals the carry's to position, the hand-over
            // point.
            assertEquals(liftWi.getPreviousWorkInstruction(), carryWi);
            assertEquals(liftWi.getWiFromPosition(), carryWi.getWiToPosition());

            // Both legs keep the move kind given to the builder, YardMove here, so a change to one
            // leg's kind fails these checks.
            assertEquals(liftWi.getWiMoveKind(), move.getWiMoveKind());
            assertEquals(liftWi.getWiMoveKind(), carryWi.getWiMoveKind());
        });
    }

    /**
     * TT involved.
     */
    @Test
    public void testOutboundYardMoveSplit() {
        // to is called before from here, yet the checks below still expect the lift leg to come
        // first for this outbound move.
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        IRtgMove move = builder.createOutboundMove()
                               .to(builder.coordinate("T1", 1, 1, 1))
                               .from(builder.coordinate("A1", 1, 1, 1))
                               .withMoveKind(WiMoveKindEnum.YardMove)
                               .withMarkedForPriority();

        harness().writeModel(builder);

        session().openAndRun(() -> {
            WorkInstruction liftWi = getEntity(WorkInstruction.class, move.getLiftWiGkey());
            WorkInstruction carryWi = getEntity(WorkInstruction.class, move.getCarryWiGkey());

            assertNotNull(liftWi);
            assertNotNull(carryWi);

            // Outbound reverses the chain. The carry's previous instruction is the lift, and the
            // lift's to position is the carry's from position.
            assertEquals(carryWi.getPreviousWorkInstruction(), liftWi);
            assertEquals(liftWi.getWiToPosition(), carryWi.getWiFromPosition());

            assertEquals(liftWi.getWiMoveKind(), move.getWiMoveKind());
            assertEquals(liftWi.getWiMoveKind(), carryWi.getWiMoveKind());

            // withMarkedForPriority is checked on the lift leg's fetch state, which must be
            // PRIORITY_FETCH.
            assertEquals(WiEcStateEnum.PRIORITY_FETCH, liftWi.getWiEcStateFetch());
        });
    }

    /**
     * A truck in transit on an inbound move: the carry must already be CARRY_UNDERWAY and the
     * truck heading to drop. The truck's work assignment status stays UNKNOWN.
     */
    @Test
    public void testTruckInTransitForInboundMove() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        IRtgMove move = builder.createInboundMove()
                               .to(builder.coordinate("A1", 1, 1, 1))
                               .withMoveKind(WiMoveKindEnum.YardMove)
                               .withTruckInTransit();

        harness().writeModel(builder);

        session().openAndRun(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
            Che tt = wi.getWiItvWorkAssignment().getWorkassignmentChe();

            assertNotNull(tt);
            assertEquals(wi.getWiMoveStage(), WiMoveStageEnum.CARRY_UNDERWAY);
            assertEquals(tt.getCheJobStepStateEnum(), CheJobStepStateEnum.TOROWTODROPCNTR);

            WorkAssignment wa = wi.getWiItvWorkAssignment();
            assertNotNull(wa);
            assertEquals(wa.getWorkassignmentStatusEnum(), WaStatusEnum.UNKNOWN);
        });
    }

    /**
     * Outbound with the truck in transit: the carry must still be PLANNED while the truck's step
     * is TOROWTOCOLLECTCNTR. The assignment status is again UNKNOWN.
     */
    @Test
    public void testTruckInTransitForOutboundMove() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        IRtgMove move = builder.createOutboundMove()
                               .from(builder.coordinate("A1", 1, 1, 1))
                               .withTruckInTransit();

        harness().writeModel(builder);

        session().openAndRun(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
            Che tt = wi.getWiItvWorkAssignment().getWorkassignmentChe();

            assertNotNull(tt);
            assertEquals(wi.getWiMoveStage(), WiMoveStageEnum.PLANNED);
            assertEquals(tt.getCheJobStepStateEnum(), CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

            WorkAssignment wa = wi.getWiItvWorkAssignment();
            assertNotNull(wa);
            assertEquals(wa.getWorkassignmentStatusEnum(), WaStatusEnum.UNKNOWN);
        });
    }

    /**
     * withTruckArrivedAt moves the truck from the TO step to the AT step, here ATROWTODROPCNTR.
     * Its last known bin must be the arrival coordinate's bin, and the carry stays CARRY_UNDERWAY.
     */
    @Test
    public void testTruckArrivedForInboundMove() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        // The arrival coordinate is kept in a local so that its bin gkey can be compared inside
        // the session lambda.
        ICoordinate coord = builder.coordinate("T1", 1, 1, 1);
        IRtgMove move = builder.createInboundMove()
                               .to(builder.coordinate("A1", 1, 1, 1))
                               .withTruckArrivedAt(coord);

        harness().writeModel(builder);

        session().openAndRun(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
            Che tt = wi.getWiItvWorkAssignment().getWorkassignmentChe();

            assertNotNull(tt);
            assertEquals(wi.getWiMoveStage(), WiMoveStageEnum.CARRY_UNDERWAY);
            assertEquals(tt.getCheJobStepStateEnum(), CheJobStepStateEnum.ATROWTODROPCNTR);
            assertEquals(coord.getBinGkey(), tt.getCheLastKnownLocPos().getPosBin().getAbnGkey());

            WorkAssignment wa = wi.getWiItvWorkAssignment();
            assertNotNull(wa);
            assertEquals(wa.getWorkassignmentStatusEnum(), WaStatusEnum.UNKNOWN);
        });
    }

    /**
     * Outbound arrival: the carry stays PLANNED, the truck must be in ATROWTOCOLLECTCNTR, and its
     * last known bin must be the arrival coordinate's bin in T1.
     */
    @Test
    public void testTruckArrivedForOutboundMove() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        ICoordinate coord = builder.coordinate("T1", 1, 1, 1);
        IRtgMove move = builder.createOutboundMove()
                               .from(builder.coordinate("A1", 1, 1, 1))
                               .withTruckArrivedAt(coord);

        harness().writeModel(builder);

        session().openAndRun(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
            Che tt = wi.getWiItvWorkAssignment().getWorkassignmentChe();

            assertNotNull(tt);
            assertEquals(wi.getWiMoveStage(), WiMoveStageEnum.PLANNED);
            assertEquals(tt.getCheJobStepStateEnum(), CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
            assertEquals(coord.getBinGkey(), tt.getCheLastKnownLocPos().getPosBin().getAbnGkey());

            WorkAssignment wa = wi.getWiItvWorkAssignment();
            assertNotNull(wa);
            assertEquals(wa.getWorkassignmentStatusEnum(), WaStatusEnum.UNKNOWN);
        });
    }

    /**
     * A vessel discharge from T1 into A1, set with inQcPow1 and inVesselQueue2, must produce a
     * lift leg and a carry leg of the same kind. The carry must sit in the work queue and point of
     * work the writer names for the move.
     */
    @Test
    public void testCreateInboundMoveForDischargeWithSplit() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createInboundMove()
               .from(builder.coordinate("T1", 1, 1, 1))
               .to(builder.coordinate("A1", 1, 1, 1))
               .withMoveKind(WiMoveKindEnum.VeslDisch)
               .inQcPow1()
               .inVesselQueue2()
               .withTruckInTransit();

        harness().writeModel(builder);

        session().openAndRun(() -> {
            IRtgMove move = builder.lastMove();
            // assertCarryWiObjects hydrates entities, so it can only run inside openAndRun, as it
            // does here.
            assertCarryWiObjects(move);

            WorkInstruction liftWi = WorkInstruction.hydrate(move.getLiftWiGkey());
            assertNotNull(liftWi);

            WorkInstruction carryWi = WorkInstruction.hydrate(move.getCarryWiGkey());
            assertEquals(liftWi.getWiMoveKind(), carryWi.getWiMoveKind());
        });
    }

    /**
     * No from coordinate and no inQcPow1 or inVesselQueue2 calls. The carry is still checked
     * against the queue and point-of-work names RtgModelWriter derives for the move, and no lift
     * leg may exist.
     */
    @Test
    public void testCreateInboundMoveForDischargeWithoutSplit() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createInboundMove()
               .to(builder.coordinate("A1", 1, 1, 1))
               .withMoveKind(WiMoveKindEnum.VeslDisch)
               .withTruckInTransit();

        harness().writeModel(builder);

        session().openAndRun(() -> {
            IRtgMove move = builder.lastMove();
            assertCarryWiObjects(move);

            WorkInstruction liftWi = WorkInstruction.hydrate(move.getLiftWiGkey());
            // The test asserts that hydrate finds nothing for the lift key of this unsplit
            // discharge.
            assertNull(liftWi);
        });
    }

    /**
     * Mirror of the discharge split for a vessel load from A1 to T1. A lift leg must exist and
     * share the carry's move kind.
     */
    @Test
    public void testCreateOutboundMoveForLoadWithSplit() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove()
               .from(builder.coordinate("A1", 1, 1, 1))
               .to(builder.coordinate("T1", 1, 1, 1))
               .withMoveKind(WiMoveKindEnum.VeslLoad)
               .inQcPow1()
               .inVesselQueue2()
               .withTruckInTransit();

        harness().writeModel(builder);

        session().openAndRun(() -> {
            IRtgMove move = builder.lastMove();
            assertCarryWiObjects(move);

            WorkInstruction liftWi = WorkInstruction.hydrate(move.getLiftWiGkey());
            assertNotNull(liftWi);

            WorkInstruction carryWi = WorkInstruction.hydrate(move.getCarryWiGkey());
            assertEquals(liftWi.getWiMoveKind(), carryWi.getWiMoveKind());
        });
    }

    /**
     * Unsplit load with only a from coordinate. There is only the carry leg, still tied to the
     * derived vessel queue and point of work.
     */
    @Test
    public void testCreateOutboundMoveForLoadWithoutSplit() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove()
               .from(builder.coordinate("A1", 1, 1, 1))
               .withMoveKind(WiMoveKindEnum.VeslLoad)
               .withTruckInTransit();

        harness().writeModel(builder);

        session().openAndRun(() -> {
            IRtgMove move = builder.lastMove();
            assertCarryWiObjects(move);

            WorkInstruction liftWi = WorkInstruction.hydrate(move.getLiftWiGkey());
            assertNull(liftWi);
        });
    }

    /**
     * For a discharge the vessel is the source. The carry's from position must have loc type
     * VESSEL and also hold a bin, not just a loc type.
     */
    @Test
    public void testVesselDischargeHasValidBin() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        IRtgMove move = builder.createInboundMove()
                               .withMoveKind(WiMoveKindEnum.VeslDisch)
                               .to(builder.coordinate("A1", 1, 1, 1));

        harness().writeModel(builder);

        session().openAndRun(() -> {
            WorkInstruction dischargeWi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
            LocPosition fromPos = dischargeWi.getWiFromPosition();
            assertEquals("invalid loc type", LocTypeEnum.VESSEL, fromPos.getPosLocType());
            assertNotNull("pos bin cannot be null", fromPos.getPosBin());
        });
    }

    /**
     * For a load the vessel is the target, so the same two checks apply to the carry's to
     * position.
     */
    @Test
    public void testVesselLoadHasValidBin() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        IRtgMove move = builder.createOutboundMove()
                               .withMoveKind(WiMoveKindEnum.VeslLoad)
                               .from(builder.coordinate("A1", 1, 1, 1));

        harness().writeModel(builder);

        session().openAndRun(() -> {
            WorkInstruction loadWi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
            LocPosition toPos = loadWi.getWiToPosition();
            assertEquals("invalid loc type", LocTypeEnum.VESSEL, toPos.getPosLocType());
            assertNotNull("pos bin cannot be null", toPos.getPosBin());
        });
    }

    /**
     * Both trucks get an arrival time 10 seconds before the builder's now. That exact Date must
     * come back as each truck's last job step transition, for the outbound and the inbound move
     * alike.
     */
    @Test
    public void testTruckArrivalTime() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        Date arrivalTime = builder.nowMinus(10, TimeUnit.SECONDS);

        IRtgMove outboundMove = builder.createOutboundMove()
                                       .from(builder.coordinate("A1", 1, 1, 1))
                                       .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1), arrivalTime);

        // The inbound move uses index 5 in A1 and T1, so its coordinates differ from the outbound
        // move's index 1 coordinates.
        IRtgMove inboundMove = builder.createInboundMove()
                                      .to(builder.coordinate("A1", 5, 1, 1))
                                      .withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1), arrivalTime);

        harness().writeModel(builder);

        session().openAndRun(() -> {
            WorkInstruction outboundWi = getEntity(WorkInstruction.class, outboundMove.getCarryWiGkey());
            Che outboundTT = outboundWi.getWiItvWorkAssignment().getWorkassignmentChe();
            assertEquals("invalid arrival time, outbound", arrivalTime, outboundTT.getCheLastJobstepTransition());

            WorkInstruction inboundWi = getEntity(WorkInstruction.class, inboundMove.getCarryWiGkey());
            Che inboundTT = inboundWi.getWiItvWorkAssignment().getWorkassignmentChe();
            assertEquals("invalid arrival time, inbound", arrivalTime, inboundTT.getCheLastJobstepTransition());
        });
    }

    /**
     * Twin carry inbound: two moves from T1 into A1 on one truck, with the truck already arrived
     * at the first move's T1 coordinate.
     */
    @Test
    public void testTwinCarryInbound() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        IRtgMove move1 = builder.createInboundMove()
                                .from(builder.coordinate("T1", 1, 1, 1))
                                .to(builder.coordinate("A1", 1, 1, 1))
                                .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));

        // createTwinCarryWithPrevious pairs the new move with the one created just before it. The
        // assertSame that follows checks, before anything is written, that both moves hold the
        // same truck object.
        IRtgMove move2 = builder.createTwinCarryWithPrevious()
                                .from(builder.coordinate("T1", 2, 1, 1))
                                .to(builder.coordinate("A1", 2, 1, 1));
        assertSame(move1.getTruck(), move2.getTruck());

        harness().writeModel(builder);

        session().openAndRun(() -> {
            WorkInstruction carryWi1 = getEntity(WorkInstruction.class, move1.getCarryWiGkey());
            WorkInstruction carryWi2 = getEntity(WorkInstruction.class, move2.getCarryWiGkey());
            WorkInstruction liftWi1 = getEntity(WorkInstruction.class, move1.getLiftWiGkey());
            WorkInstruction liftWi2 = getEntity(WorkInstruction.class, move2.getLiftWiGkey());

            // getTwinCompanion(true) is checked in both directions, so the pairing must be
            // symmetric: carry 1 points to carry 2 and carry 2 points to carry 1.
            assertSame("carry wis should be twinned", carryWi1, carryWi2.getTwinCompanion(true));
            assertSame("carry wis should be twinned", carryWi2, carryWi1.getTwinCompanion(true));
            // Only the carry legs are twinned. Each lift leg, checked with the no-argument
            // getTwinCompanion, must have no companion.
            assertNull("liftWi should not be twinned", liftWi1.getTwinCompanion());
            assertNull("liftWi should not be twinned", liftWi2.getTwinCompanion());

            // A HashSet of the four instructions merges equal ones. Size 4 shows that no two
            // lookups returned the same work instruction; for example, size 3 would mean the moves
            // shared a leg.
            assertEquals("unexpected number of work instructions", 4, Sets.newHashSet(carryWi1, carryWi2, liftWi1, liftWi2).size());
        });
    }

    /**
     * Outbound version of the twin carry: both moves go from A1 to T1 on one truck. The checks are
     * the same symmetric carry twinning and single lift legs, and four distinct instructions.
     */
    @Test
    public void testTwinCarryOutbound() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        IRtgMove move1 = builder.createOutboundMove()
                                .to(builder.coordinate("T1", 1, 1, 1))
                                .from(builder.coordinate("A1", 1, 1, 1))
                                .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));

        IRtgMove move2 = builder.createTwinCarryWithPrevious()
                                .to(builder.coordinate("T1", 2, 1, 1))
                                .from(builder.coordinate("A1", 2, 1, 1));

        harness().writeModel(builder);

        session().openAndRun(() -> {
            WorkInstruction carryWi1 = getEntity(WorkInstruction.class, move1.getCarryWiGkey());
            WorkInstruction carryWi2 = getEntity(WorkInstruction.class, move2.getCarryWiGkey());
            WorkInstruction liftWi1 = getEntity(WorkInstruction.class, move1.getLiftWiGkey());
            WorkInstruction liftWi2 = getEntity(WorkInstruction.class, move2.getLiftWiGkey());

            assertSame("carry wis should be twinned", carryWi1, carryWi2.getTwinCompanion(true));
            assertSame("carry wis should be twinned", carryWi2, carryWi1.getTwinCompanion(true));
            assertNull("liftWi should not be twinned", liftWi1.getTwinCompanion());
            assertNull("liftWi should not be twinned", liftWi2.getTwinCompanion());

            assertEquals("unexpected number of work instructions", 4, Sets.newHashSet(carryWi1, carryWi2, liftWi1, liftWi2).size());
        });
    }

    /**
     * Twin vessel load: both moves name the same T1 coordinate as their to point. This covers how
     * the builder places each load on the vessel.
     */
    @Test
    public void testTwinCarryVesselLoad() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        IRtgMove move1 = builder.createOutboundMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("T1", 1, 1, 1))
                .withMoveKind(WiMoveKindEnum.VeslLoad);

        IRtgMove move2 = builder.createTwinCarryWithPrevious()
                .from(builder.coordinate("A1", 1, 2, 1))
                .to(builder.coordinate("T1", 1, 1, 1));

        // Checked on the builder before writing: the two moves must carry different VESSEL_SLOT
        // resources even though their to coordinates are equal.
        Assert.assertNotEquals(move1.findResource(RtgModelBuilder.VESSEL_SLOT), move2.findResource(RtgModelBuilder.VESSEL_SLOT));

        harness().writeModel(builder);

        session().openAndRun(() -> {
            // The first move's load position must lie in the vessel section with row index 1, and
            // its twin's in row index 2.
            WorkInstruction foward = getEntity(WorkInstruction.class, move1.getCarryWiGkey());
            assertEquals(WiMoveKindEnum.VeslLoad, foward.getWiMoveKind());
            assertVesselSectionIndex(foward.getWiToPosition(), 1);

            WorkInstruction aft = getEntity(WorkInstruction.class, move2.getCarryWiGkey());
            assertEquals(WiMoveKindEnum.VeslLoad, aft.getWiMoveKind());
            assertVesselSectionIndex(aft.getWiToPosition(), 2);
        });
    }

    /**
     * Asserts that a position is on a vessel, has a bin, and that the section owning the bin has
     * the expected row index. inRow is a long, so int literals such as 1 widen and the call
     * resolves to assertEquals(String, long, long).
     */
    private void assertVesselSectionIndex(LocPosition inPos, long inRow) {
        assertEquals(LocTypeEnum.VESSEL, inPos.getPosLocType());
        assertNotNull(inPos.getPosBin());
        // The row index is read from the section that owns the position's bin, reached through
        // getAbnParentBin and cast to AbstractSection with downcast.
        AbstractSection section = downcast(inPos.getPosBin().getAbnParentBin(), AbstractSection.class);
        long rowIndex = section.getAsnRowIndex();
        assertEquals("unexpected row index", inRow, rowIndex);
    }

    /**
     * Verify ufv last known position is not in the transfer zone after the inbound trucks have arrived there.
     */
    @Test
    public void testUfvLastKnownPositionWhenInboundTruckArrived() {
        // Two inbound moves, one yard move and one discharge, each end with its truck arrived in
        // T1. Neither unit's last yard position may be inside T1.
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        // inbound move from transfer zone to storage block
        builder.createInboundMove()
               .withMoveKind(WiMoveKindEnum.YardMove)
               .from(builder.coordinate("T1", 1, 1, 1))
               .to(builder.coordinate("A1", 1, 1, 1))
               .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));

        // inbound move from vessel to storage block
        builder.createInboundMove()
               .withMoveKind(WiMoveKindEnum.VeslDisch)
               .from(builder.coordinate("T1", 5, 1, 1))
               .to(builder.coordinate("A1", 5, 1, 1))
               .withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1));

        harness().writeModel(builder);

        session().openAndRun(() -> {
            // The transfer zone is wrapped as a one-element collection because isPositionInBlock
            // takes a collection of blocks. Its gkey comes from the lane's T1 block in the
            // builder.
            Collection<StackBlock> transferZone = Collections.singleton(
                    getEntity(StackBlock.class, builder.getRtgLane().findBlockByName("T1").getBlockGkey()));

            for (IRtgMove m : builder.getMoves()) {
                UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, m.getUfvGkey());
                LocPosition pos = ufv.getLastYardPosition();

                // A null last yard position is skipped, not failed. Only a non-null position
                // inside T1 fails the test.
                if (pos != null) {
                    assertFalse("ufv should not be in transfer zone: " + pos,
                            AscSchedulerUtils.isPositionInBlock(pos, transferZone));
                }
            }
        });
    }

    /**
     * Ensure that a twin carry move that moves from one rtg lane to another rtg lane will be set up correctly.
     */
    @Test
    public void testTwinsInDifferentLanesInbound() {
        // Two builders, one per lane, each with its own crane. The lane B move reuses move0's
        // truck object through withTruck, which makes the pair a twin across lanes.
        RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
        builderA.createCrane().coveringEntireLane();

        RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
        builderB.createCrane().coveringEntireLane();

        IRtgMove move0 = builderA.createInboundMove()
                                 .to(builderA.coordinate("A1", 1, 1, 1))
                                 .withTruckInTransit();

        IRtgMove move1 = builderB.createInboundMove()
                                 .withMoveKind(WiMoveKindEnum.YardMove)
                                 .to(builderB.coordinate("BB", 1, 1, 1))
                                 .withTruck(move0.getTruck());

        // writeModels writes both builders in one call. This matters because the lane B move
        // refers to the truck created for lane A.
        harness().writeModels(builderA, builderB);

        // These checks run outside a session because they read only builder objects, which the
        // write has updated with carry gkeys, the truck gkey and the twin flag.
        assertNotNull(move0.getCarryWiGkey());
        assertNotNull(move1.getCarryWiGkey());
        assertNotEquals(move0.getCarryWiGkey(), move1.getCarryWiGkey());

        assertTrue(move0.getTruck().containsKey(RtgModelBuilder.TT_GKEY));
        assertSame(move0.getTruck(), move1.getTruck());
        assertTrue(move0.getTruck().isTruckTwinCarry());

        session().openAndRun(() -> {
            WorkInstruction wi0 = getEntity(WorkInstruction.class, move0.getCarryWiGkey());
            // The stored pairing is checked from move0's side only, through its carry
            // instruction's companion.
            assertEquals(move1.getCarryWiGkey(), wi0.getTwinCompanion().getWiGkey());
        });
    }

    /**
     * Ensure that a twin carry move that moves from one rtg lane to another rtg lane will be set up correctly.
     */
    @Test
    public void testTwinsInTwoLanesOutbound() {
        // Outbound version across lanes: two vessel loads, each from the first stack of its lane's
        // storage block, sharing one truck. The checks are the same as for the inbound case.
        RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
        builderA.createCrane().coveringEntireLane();

        RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
        builderB.createCrane().coveringEntireLane();

        IRtgMove move0 = builderA.createOutboundMove()
                                 .withMoveKind(WiMoveKindEnum.VeslLoad)
                                 .from(builderA.coordinate("A1", 1, 1, 1))
                                 .withTruckInTransit();

        IRtgMove move1 = builderB.createOutboundMove()
                                 .withMoveKind(WiMoveKindEnum.VeslLoad)
                                 .from(builderB.coordinate("BB", 1, 1, 1))
                                 .withTruck(move0.getTruck());

        harness().writeModels(builderA, builderB);

        assertNotNull(move0.getCarryWiGkey());
        assertNotNull(move1.getCarryWiGkey());
        assertNotEquals(move0.getCarryWiGkey(), move1.getCarryWiGkey());

        assertTrue(move0.getTruck().containsKey(RtgModelBuilder.TT_GKEY));
        assertSame(move0.getTruck(), move1.getTruck());
        assertTrue(move0.getTruck().isTruckTwinCarry());

        session().openAndRun(() -> {
            WorkInstruction wi0 = getEntity(WorkInstruction.class, move0.getCarryWiGkey());
            assertEquals(move1.getCarryWiGkey(), wi0.getTwinCompanion().getWiGkey());
        });
    }

    /**
     * Truck moves between different blocks in the same lane.
     */
    @Test
    public void testMoveToDifferentBlockInSameLane() {
        // Three A1-to-A2 moves, each with its own truck, cover three cases in creation order: no
        // truck state, truck in transit, and a split at a T1 transfer point with the truck waiting
        // in T1. builder.move(i) returns them by that index.
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        builder.createIntrastackMoveWithTruck()
               .from(builder.coordinate("A1", 1, 1, 1))
               .to(builder.coordinate("A2", 1, 1, 1));

        builder.createIntrastackMoveWithTruck()
               .from(builder.coordinate("A1", 2, 1, 1))
               .to(builder.coordinate("A2", 2, 1, 1))
               .withTruckInTransit();

        builder.createIntrastackMoveWithTruck()
               .from(builder.coordinate("A1", 4, 1, 1))
               .to(builder.coordinate("A2", 4, 1, 1))
               .splitAt(builder.coordinate("T1", 4, 1, 1))
               .withTruckInTz(builder.block("T1"));

        harness().writeModel(builder);

        session().openAndRun(() -> {
            // move(0) has a written truck gkey but only one carry work instruction, with no
            // previous or next instruction.
            IRtgMove move = builder.move(0);
            assertNotNull(move.getTruck().findResource(RtgModelBuilder.TT_GKEY));
            assertNull("should not have lift wi", move.getLiftWiGkey());
            WorkInstruction carryWi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
            assertNull("wi.previous should be null", carryWi.getPreviousWorkInstruction());
            assertNull("wi.next should be null", carryWi.getNextWorkInstruction());
        });

        // move(1), truck in transit: still unsplit, but the carry must be dispatched, point at the
        // truck Che and have a work assignment.
        session().openAndRun(() -> {
            IRtgMove move = builder.move(1);
            assertNull("should not have a lift wi", move.getLiftWiGkey());
            Che truck = getEntity(Che.class, move.getTruck().findResource(RtgModelBuilder.TT_GKEY));

            WorkInstruction carryWi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
            assertNull("wi.previous should be null", carryWi.getPreviousWorkInstruction());
            assertNull("wi.next should be null", carryWi.getNextWorkInstruction());
            assertTrue("expecting disaptched", carryWi.getWiEcStateItvDispatch());
            assertSame("wi.itv should match", truck, carryWi.getWiItv());
            assertNotNull("wi.itvWa should not be null", carryWi.getWiItvWorkAssignment());
        });

        // move(2): splitAt adds a lift leg whose next instruction is the carry, so here the lift
        // comes before the carry.
        session().openAndRun(() -> {
            IRtgMove move = builder.move(2);

            Che truck = getEntity(Che.class, move.getTruck().findResource(RtgModelBuilder.TT_GKEY));
            // The truck position is compared with the block-level bin of T1. The transfer point
            // below is compared with the bin of coordinate T1/4/1/1, a different lookup and a
            // different gkey.
            assertEquals("che last known position", builder.yard().block("T1").getBinGkey(), truck.getCheLastKnownLocPos().getPosBin().getAbnGkey());

            WorkInstruction liftWi = getEntity(WorkInstruction.class, move.getLiftWiGkey());
            WorkInstruction carryWi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
            assertSame(carryWi, liftWi.getNextWorkInstruction());

            Long expectedTpGkey = builder.yard().coordinate("T1", 4, 1, 1).getBinGkey();
            assertEquals("unexpected transfer point", expectedTpGkey, liftWi.getWiPosition().getPosBin().getAbnGkey());
        });
    }

    /**
     * Same three cases as testMoveToDifferentBlockInSameLane, but within A1: from indexes 1, 2 and
     * 3 to coordinates 10/1, 10/2 and 10/3, with the split again at the matching T1 coordinate.
     */
    @Test
    public void testIntrastackMoveWithTruck() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        builder.createIntrastackMoveWithTruck()
               .from(builder.coordinate("A1", 1, 1, 1))
               .to(builder.coordinate("A1", 10, 1, 1));

        builder.createIntrastackMoveWithTruck()
               .from(builder.coordinate("A1", 2, 1, 1))
               .to(builder.coordinate("A1", 10, 2, 1))
               .withTruckInTransit();

        builder.createIntrastackMoveWithTruck()
               .from(builder.coordinate("A1", 3, 1, 1))
               .to(builder.coordinate("A1", 10, 3, 1))
               .splitAt(builder.coordinate("T1", 3, 1, 1))
               .withTruckInTz(builder.block("T1"));

        harness().writeModel(builder);

        session().openAndRun(() -> {
            IRtgMove move = builder.move(0);
            Long truckGkey = move.getTruck().findResource(RtgModelBuilder.TT_GKEY);

            assertNull("should not have lift wi", move.getLiftWiGkey());
            WorkInstruction carryWi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
            assertNull("wi.previous should be null", carryWi.getPreviousWorkInstruction());
            assertNull("wi.next should be null", carryWi.getNextWorkInstruction());
        });

        session().openAndRun(() -> {
            IRtgMove move = builder.move(1);
            Che truck = getEntity(Che.class, move.getTruck().findResource(RtgModelBuilder.TT_GKEY));
            assertNull("should not have a lift wi", move.getLiftWiGkey());

            WorkInstruction carryWi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
            assertNull("wi.previous should be null", carryWi.getPreviousWorkInstruction());
            assertNull("wi.next should be null", carryWi.getNextWorkInstruction());
            assertTrue("expecting disaptched", carryWi.getWiEcStateItvDispatch());
            assertSame("wi.itv should match", truck, carryWi.getWiItv());
            assertNotNull("wi.itvWa should not be null", carryWi.getWiItvWorkAssignment());
        });

        session().openAndRun(() -> {
            IRtgMove move = builder.move(2);
            Che truck = getEntity(Che.class, move.getTruck().findResource(RtgModelBuilder.TT_GKEY));
            assertEquals("che last known position", builder.yard().block("T1").getBinGkey(), truck.getCheLastKnownLocPos().getPosBin().getAbnGkey());

            WorkInstruction liftWi = getEntity(WorkInstruction.class, move.getLiftWiGkey());
            WorkInstruction carryWi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
            assertSame(carryWi, liftWi.getNextWorkInstruction());

            Long expectedTpGkey = builder.yard().coordinate("T1", 3, 1, 1).getBinGkey();
            assertEquals("unexpected transfer point", expectedTpGkey, liftWi.getWiPosition().getPosBin().getAbnGkey());

            // Besides the gkey check above, the truck's position bin must equal the StackBlock
            // entity loaded for T1.
            StackBlock stackBlock = getEntity(StackBlock.class, builder.block("T1").getBinGkey());
            assertEquals("unexpected truck position", stackBlock, truck.getCheLastKnownLocPos().getPosBin());
        });
    }

    /**
     * Sets an estimated move time 5 minutes after the builder's now, then writes a ConfigModel
     * that sets MOVE_TIME_SOURCE to "GLOBAL_PUSH_RATE_TIME". Both writes finish before the session
     * reads anything.
     */
    @Test
    public void testWiEstimatedMoveTime() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        Date expectedEmt = builder.nowPlus(5, TimeUnit.MINUTES);
        IRtgMove move = builder.createOutboundMove()
                               .withMoveKind(WiMoveKindEnum.VeslLoad)
                               .withEmt(expectedEmt)
                               .from(builder.coordinate("A1", 1, 1, 1));

        harness().writeModel(builder);
        ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "GLOBAL_PUSH_RATE_TIME");
        harness().writeModel(configModel);

        session().openAndRun(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
            // The stored time on the work instruction is checked first, then the time the
            // wiMoveTimeProvider bean computes at builder.now(). Both must equal the Date given to
            // withEmt.
            assertEquals("unexpected wi.emt", expectedEmt, wi.getWiEstimatedMoveTime());

            IWiMoveTimeProvider moveTimeProvider = (IWiMoveTimeProvider) getRoasteryBean("wiMoveTimeProvider");
            assertEquals("unexpected push rate time", expectedEmt, moveTimeProvider.getWiMoveTime(wi, builder.now()));
        });
    }

    /**
     * Must run inside a session because it hydrates entities. It follows the carry instruction to
     * its work queue and then to that queue's point of work, comparing each name with the one
     * RtgModelWriter derives from the move.
     */
    private void assertCarryWiObjects(@NotNull IRtgMove inMove) {
        WorkInstruction carryWi = WorkInstruction.hydrate(inMove.getCarryWiGkey());
        assertNotNull(carryWi);

        WorkQueue carryWq = carryWi.getWiWorkQueue();
        assertNotNull(carryWq);
        // The expected name is computed by the writer's own static helper, not hard-coded, so the
        // check follows whatever naming rule the writer applies to this move.
        String expectedWqName = RtgModelWriter.getVesselQueueNameForRtgMove(inMove);
        assertEquals(expectedWqName, carryWq.getWqName());

        PointOfWork carryPow = carryWq.getWqPow();
        assertNotNull(carryPow);
        String expectedPowName = RtgModelWriter.getQcPowNameForRtgMove(inMove);
        assertEquals(expectedPowName, carryPow.getPointofworkName());
    }

    /**
     * Compares a builder range with a written CheZone: block name, first and last bay against
     * first and last ordinal row, and first cell against first ordinal column. intValue() unboxes
     * the zone's numeric fields, so a null there raises NullPointerException instead of an
     * assertion failure.
     */
    private void assertRangesEqual(IBlockRange inBlockRange, CheZone inZone) {
        assertEquals(inBlockRange.getBlockName(), inZone.getChezoneSelBlock());

        assertEquals(inBlockRange.getFirstBayIndex(), inZone.getChezoneOrdFirstRow().intValue());
        assertEquals(inBlockRange.getLastBayIndex(), inZone.getChezoneOrdLastRow().intValue());

        assertEquals(inBlockRange.getFirstCellIndex(), inZone.getChezoneOrdFirstColumn().intValue());
        assertEquals(inBlockRange.getFirstCellIndex(), inZone.getChezoneOrdFirstColumn().intValue());
    }

    /**
     * Queries every CheZone whose CHEZONE_CHE_ID equals the given che id through HibernateApi. It
     * needs an open session, and in this class it is called only inside openAndRun.
     */
    private Collection<CheZone> findCheZoneFor(Long inCheId) {
        DomainQuery cheZoneDq = QueryUtils.createDomainQuery("CheZone")
                .addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_CHE_ID, inCheId));

        return HibernateApi.getInstance().findEntitiesByDomainQuery(cheZoneDq);
    }

}
