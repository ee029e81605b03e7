/*
 * Parameterized JUnit tests that call manual dispatch for one crane and one move in lane A, once
 * for each pair of inbound and outbound move kinds. Each test builds a model with `createModel`,
 * writes it through the harness, and then sets the crane's auto-dispatch flag inside a session. It
 * then calls `invokeManualDispatch`, which sends the crane and work-instruction gkeys to the
 * control facade and asserts the expected outcome. The SplitWi tests take their move and crane
 * assignment from the RTG sequencer's result. The SingleWi tests use the builder's move and the
 * crane at index 0 directly. The model must be written before the sequencer runs or any entity is
 * fetched.
 */
package com.talbero.control.business.dispatch2;

import com.google.common.base.MoreObjects;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.Arrays;
import java.util.Collection;
import java.util.Random;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class AutoRtgManualDispatchSaTestSuite extends BaseN4Test implements RtgMixin {
    /**
     * These constants name the expected-outcome argument of `invokeManualDispatch`, so each call
     * site reads as success or failure rather than a bare boolean.
     */
    private static final boolean EXPECT_SUCCESS = true;
    private static final boolean EXPECT_FAILURE = false;

    /**
     * The name pattern "{0}" labels each run with the first column, so reports show yard, vessel,
     * rail or road.
     */
    @Parameterized.Parameters(name = "{0}")
    public static Collection<Object[]> data() {
        // Each row holds the label, the inbound move kind and the outbound move kind. The yard row
        // uses YardMove for both directions.
        return Arrays.asList(new Object[][]{
                {"yard", WiMoveKindEnum.YardMove, WiMoveKindEnum.YardMove},
                {"vessel", WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad},
                {"rail", WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad},
                {"road", WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery}
        });
    }

    /**
     * JUnit's Parameterized runner injects the three columns into these fields by index, which
     * requires the fields to be public.
     */
    @Parameterized.Parameter(0)
    public String _name;
    @Parameterized.Parameter(1)
    public WiMoveKindEnum _inboundMoveKind;
    @Parameterized.Parameter(2)
    public WiMoveKindEnum _outboundMoveKind;

    @Test
    public void testManualDispatch_InboundMove_SplitWi_TruckArrived() {
        RtgModelBuilder builder = createModel();
        // This adds another crane covering the whole lane, in addition to the one `createModel`
        // already created. No CHE kind property is set on this one.
        builder.createCrane().coveringEntireLane();
        builder.createInboundMove().withMoveKind(_inboundMoveKind)
                .to(builder.coordinate("A1", 1, 1, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
        harness().writeModel(builder);
        // The sequencer must produce exactly one move for the lane. Its assignment supplies the
        // crane that is passed to the dispatch.
        IRtgMove move = runRtgSequencer(builder.getLaneName()).getOnlyMove();
        // The Che entity is fetched and changed inside a session. Auto-dispatch is suspended
        // before the manual dispatch is attempted.
        session().openAndRun(() -> getEntity(Che.class, builder.lastCrane().getGkey()).setCheSuspendAutoDispatch(Boolean.TRUE));
        invokeManualDispatch(move.getAssignment().getCrane(), move, EXPECT_SUCCESS);
    }

    @Test
    public void testManualDispatch_OutboundMove_SplitWi_TruckArrived() {
        RtgModelBuilder builder = createModel();
        builder.createOutboundMove().withMoveKind(_outboundMoveKind)
                .from(builder.coordinate("A1", 1, 1, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
        harness().writeModel(builder);
        IRtgMove move = runRtgSequencer(builder.getLaneName()).getOnlyMove();
        session().openAndRun(() -> getEntity(Che.class, builder.lastCrane().getGkey()).setCheSuspendAutoDispatch(Boolean.TRUE));
        invokeManualDispatch(move.getAssignment().getCrane(), move, EXPECT_SUCCESS);
    }

    @Test
    public void testManualDispatch_InboundMove_SplitWi_DispatchedAgainstCarryWi() {
        // A failed assumption marks the test as skipped, not failed, so the road row does not
        // count here.
        Assume.assumeFalse("test not applicable for road moves", "road".equals(_name));

        RtgModelBuilder builder = createModel();
        builder.createInboundMove().withMoveKind(_inboundMoveKind)
                .to(builder.coordinate("A1", 1, 1, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
        harness().writeModel(builder);
        IRtgMove move = runRtgSequencer(builder.getLaneName()).getOnlyMove();
        session().openAndRun(() -> getEntity(Che.class, builder.lastCrane().getGkey())
                .setCheSuspendAutoDispatch(new Random().nextBoolean()));
        // `invokeManualDispatch` picks the lift WI first. Overwriting it with the carry WI gkey
        // makes the dispatch target the carry WI.
        move.setLiftWiGkey(move.getCarryWiGkey()); // dispatch from yard instead
        invokeManualDispatch(move.getAssignment().getCrane(), move, EXPECT_FAILURE);
    }

    @Test
    public void testManualDispatch_OutboundMove_SplitWi_DispatchedAgainstCarryWi() {
        Assume.assumeFalse("test not applicable for road moves", "road".equals(_name));

        RtgModelBuilder builder = createModel();
        builder.createOutboundMove().withMoveKind(_outboundMoveKind)
                .from(builder.coordinate("A1", 1, 1, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
        harness().writeModel(builder);
        IRtgMove move = runRtgSequencer(builder.getLaneName()).getOnlyMove();
        session().openAndRun(() -> getEntity(Che.class, builder.lastCrane().getGkey())
                .setCheSuspendAutoDispatch(new Random().nextBoolean()));
        move.setLiftWiGkey(move.getCarryWiGkey()); // dispatch from yard instead
        invokeManualDispatch(move.getAssignment().getCrane(), move, EXPECT_FAILURE);
    }

    @Test
    public void testManualDispatch_InboundMove_SingleWi_TruckArrived() {
        RtgModelBuilder builder = createModel();
        // No sequencer runs in the SingleWi tests, so the crane comes straight from the builder
        // and no assignment is used.
        IRtgCrane crane = builder.crane(0);
        IRtgMove move = builder.createInboundMove().withMoveKind(_inboundMoveKind)
                .to(builder.coordinate("A1", 1, 1, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
        harness().writeModel(builder);
        session().openAndRun(
                () -> getEntity(Che.class, crane.getGkey()).setCheSuspendAutoDispatch(Boolean.TRUE));
        // Success is expected only when the move reports itself as a gate move, so the expected
        // outcome depends on the parameter row.
        invokeManualDispatch(crane, move, move.isGateMove());
    }

    @Test
    public void testManualDispatch_OutboundMove_SingleWi_TruckArrived() {
        RtgModelBuilder builder = createModel();
        IRtgCrane crane = builder.crane(0);
        IRtgMove move = builder.createOutboundMove().withMoveKind(_outboundMoveKind)
                .from(builder.coordinate("A1", 1, 1, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
        harness().writeModel(builder);
        session().openAndRun(
                () -> getEntity(Che.class, crane.getGkey()).setCheSuspendAutoDispatch(Boolean.TRUE));
        invokeManualDispatch(crane, move, move.isGateMove());
    }

    @Test
    public void testManualDispatch_InboundMove_SingleWi_TruckNotDispatched() {
        RtgModelBuilder builder = createModel();
        IRtgCrane crane = builder.crane(0);
        IRtgMove move = builder.createInboundMove().withMoveKind(_inboundMoveKind)
                .to(builder.coordinate("A1", 1, 1, 1));
        harness().writeModel(builder);
        // After the failed attempt, the unit's visit must still hold exactly one current work
        // instruction.
        invokeManualDispatch(crane, move, EXPECT_FAILURE);
        session().openAndRun(() -> {
            UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, move.getUfvGkey());
            Assert.assertEquals("unexpected number of work instructions",
                    1, ufv.getCurrentWiList().size());
        });
    }

    @Test
    public void testManualDispatch_OutboundMove_SingleWi_TruckNotDispatched() {
        RtgModelBuilder builder = createModel();
        IRtgMove move = builder.createOutboundMove().withMoveKind(_outboundMoveKind)
                .from(builder.coordinate("A1", 1, 1, 1));
        harness().writeModel(builder);
        invokeManualDispatch(builder.crane(0), move, EXPECT_FAILURE);
        session().openAndRun(() -> {
            UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, move.getUfvGkey());
            Assert.assertEquals("unexpected number of work instructions",
                    1, ufv.getCurrentWiList().size());
        });
    }

    /**
     * Builds a lane-A model with one crane covering the lane. It also lets block T1 accept this
     * row's inbound and outbound kinds plus YardMove.
     */
    protected RtgModelBuilder createModel() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        // Each run picks RMG or RTG with equal odds, so repeated runs cover both crane kinds.
        builder.createCrane().coveringEntireLane().withProperty(RtgModelBuilder.CHE_KIND,
                Math.random() < 0.5 ? CheKindEnum.RMG : CheKindEnum.RTG);
        // The truck coordinates in the tests use block T1, so T1 must allow the move kinds under
        // test.
        builder.yard().withMoveKindAllowed(builder.block("T1"),
                _inboundMoveKind, _outboundMoveKind, WiMoveKindEnum.YardMove);
        return builder;
    }

    protected Long invokeManualDispatch(IRtgCrane inCrane, IRtgMove inMove, boolean inExpectSuccess) {
        Long cheGkey = inCrane.getCheGkey();
        // The lift WI is preferred and the carry WI is the fallback. Guava's `firstNonNull` throws
        // NullPointerException if both are null.
        Long wiGkey = MoreObjects.firstNonNull(inMove.getLiftWiGkey(), inMove.getCarryWiGkey());
        IControlBizFacade controlBizFacade = (IControlBizFacade) getPortalBean("controlBizFacade");
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        // The crane and WI gkeys are passed as strings with an empty final argument. The returned
        // object is cast to Long as the work-assignment gkey.
        Long waGkey = (Long) controlBizFacade.manualDispatch(harness().getUserForYard(), mc,
                cheGkey.toString(), wiGkey.toString(), "");
        // Expected success requires the collector to hold no errors and the result to be non-null.
        // Expected failure checks only that the result is null and does not inspect the messages.
        if (inExpectSuccess) {
            Assert.assertFalse("dispatch failed with: " + mc, mc.hasError());
            Assert.assertNotNull("dispatch did not return waGkey", waGkey);
            return waGkey;
        } else {
            Assert.assertNull("dispatch should not have been successful", waGkey);
            return null;
        }
    }

}
