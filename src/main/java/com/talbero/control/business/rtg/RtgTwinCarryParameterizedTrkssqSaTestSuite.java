/*
 * Checks the order in which a twin vessel load is placed on a truck's carriage slots, for each of
 * the TRKSSQ values "0" to "3". Each run builds two load moves from the same row onto one arrived
 * truck, sets TRKSSQ, and runs the sequencer. It then dispatches and completes the first move and
 * dispatches again. Finally it reads both work instructions and compares their carriage slots with
 * the order isExpectCabFirst derives from the parameter value.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * This test exercises the twin carry sequencing with the ec-parameter TRKSSQ.
 * Uses parametrized test to cover the values 0 to 3 of the ecParameter.
 */
@RunWith(Parameterized.class)
public class RtgTwinCarryParameterizedTrkssqSaTestSuite extends BaseN4Test implements RtgMixin {

    /**
     * TRKSSQ value for this run, kept as a string because it is stored as an ec-parameter value
     * and matched by string in isExpectCabFirst.
     */
    @Parameterized.Parameter(0)
    public String _trkssq;


    /**
     * Four rows, one per value, with runs named e.g. "trkssq=2".
     */
    @Parameterized.Parameters(name="trkssq={0}")
    public static Collection<Object[]> data() {
        return Arrays.asList(new Object[][]{
                {"0"},
                {"1"},
                {"2"},
                {"3"},
        });
    }

    @Test
    public void testTwinLoadDispatch(){
        // given
        RtgModelBuilder builder = twinLoadWithTruckArrived();
        harness().writeModel(builder);
        // TRKSSQ is set in its own session after the model is written and before the sequencer and
        // dispatcher run.
        session().openAndRun(()-> ArgoTestUtil.setTRKSSQEcParameter(_trkssq));
        runRtgSequencer(builder.getLaneName());
        // Exactly one request succeeds at first. Completing it is what allows the second dispatch
        // to yield the twin's request.
        IDispatchRequest dispatchRequest = runRtgDispatcher().assertOneDispatchSuccess();
        completeDispatchedMove(dispatchRequest);
        IDispatchRequest dispatchRequest2 = runRtgDispatcher().getFirstSuccessfulDispatchRequest();
        session().openAndRun(()->{
            WorkInstruction wi1 = (WorkInstruction)getEntity(WorkInstruction.class, dispatchRequest.getWiGkey());
            WorkInstruction wi2 = (WorkInstruction)getEntity(WorkInstruction.class, dispatchRequest2.getWiGkey());
            // When cab-first is expected, the first dispatched move gets slot "1" and the second
            // "3"; otherwise the order is reversed.
            if(isExpectCabFirst()){
                Assert.assertEquals("Incorrect pos slot on carriage", "1", wi1.getWiToPosition().getPosSlotOnCarriage());
                Assert.assertEquals("Incorrect pos slot on carriage", "3", wi2.getWiToPosition().getPosSlotOnCarriage());
            }else{
                Assert.assertEquals("Incorrect pos slot on carriage", "3", wi1.getWiToPosition().getPosSlotOnCarriage());
                Assert.assertEquals("Incorrect pos slot on carriage", "1", wi2.getWiToPosition().getPosSlotOnCarriage());
            }
        });

    }

    /**
     * Trace: "0" or "2" returns true, while "1", "3" or any other string falls to default and
     * returns false.
     */
    private boolean isExpectCabFirst() {
        switch(_trkssq){
            case "0":
            case "2":
                return true;
            default:
               //TRKSSQ =1,3
                return false;
        }
    }


    /**
     * Builds a twin load: a VeslLoad from A1 index 1, 1, 1 onto an arrived truck at T1, plus a
     * twin from A1 index 1, 2, 1. The model is returned unwritten, so the caller must write it.
     */
    RtgModelBuilder twinLoadWithTruckArrived(){
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
                .from(builder.coordinate("A1", 1, 1, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
        builder.createTwinCarryWithPrevious()
                .from(builder.coordinate("A1", 1, 2, 1));
        return builder;
    }
}
