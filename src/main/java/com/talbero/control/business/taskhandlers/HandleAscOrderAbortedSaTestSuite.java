/*
 * Unit tests for the abort-on-set branch of the HandleAscOrderAborted Groovy task handler. Each
 * test passes one combination of abort type, crane state and kind, destination flags, move kind
 * and expected outcome into doOneAbortOnSetTest. That method builds EasyMock mocks for the crane,
 * its work assignment, one work instruction and the control dispatcher, then wraps the script in a
 * GroovyHelper whose collaborator methods are stubbed so that each redispatch method returns its
 * own distinct mock work assignment. It calls initializeAbortData with a mocked bus event, asserts
 * which of those work assignments processAbortOnSet returns, and verifies whether blockYardStack
 * ran exactly once.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

/**
 * The boolean and WhichWa constants at the bottom give the helper's arguments readable names, so
 * each test reads as one row of a decision table with ! marking the false case.
 */
@SuppressWarnings({"JavadocReference", "CollectionDeclaredAsConcreteClass", "StaticNonFinalField", "JavaDoc"})
public class HandleAscOrderAbortedSaTestSuite extends BaseN4Test implements RtgMixin {

    // ASC load with an execution abort, crane online, destination an asynchronous TP in a transfer
    // zone: expects the alternate TZ position work assignment and one stack block.
    public void testAbortOnSetAscLoadExecution() {
        doOneAbortOnSetTest(WaAbortTypeEnum.ABORT_EXECUTION,
                            CHE_ONLINE,
                            CHE_NOT_NULL,
                            CheKindEnum.ASC,
                            IS_TO_AYNC_TP,
                            IS_TO_POS_TZ,
                            WiMoveKindEnum.VeslLoad,
                            EXP_BLK_STK,
                            ALT_TZ_POS);
    }

    @Test
    public void testAbortOnSetAscLoadExecutionTpNotAsync() {
        // Differs from the previous case only in the TP not being asynchronous, which moves the
        // expected result to the alternate stowage position; that stub is keyed on the crane work
        // assignment rather than the work instruction.
        doOneAbortOnSetTest(WaAbortTypeEnum.ABORT_EXECUTION,
                            CHE_ONLINE,
                            CHE_NOT_NULL,
                            CheKindEnum.ASC,
                            !IS_TO_AYNC_TP,
                            IS_TO_POS_TZ,
                            WiMoveKindEnum.VeslLoad,
                            EXP_BLK_STK,
                            ALT_STOW_POS);
    }

    @Test
    public void testAbortOnSetAscLoadWrongTruck() {
        // Wrong-truck abort on an ASC load still expects the alternate TZ position, but no stack
        // block.
        doOneAbortOnSetTest(WaAbortTypeEnum.ABORT_ON_WRONG_TRUCK,
                            CHE_ONLINE,
                            CHE_NOT_NULL,
                            CheKindEnum.ASC,
                            IS_TO_AYNC_TP,
                            IS_TO_POS_TZ,
                            WiMoveKindEnum.VeslLoad,
                            !EXP_BLK_STK,
                            ALT_TZ_POS);
    }

    @Test
    public void testAbortOnSetAscReceivalNoTruck() {
        // No-truck abort on an ASC receival: alternate TZ position, no stack block.
        doOneAbortOnSetTest(WaAbortTypeEnum.ABORT_ON_NO_TRUCK,
                            CHE_ONLINE,
                            CHE_NOT_NULL,
                            CheKindEnum.ASC,
                            IS_TO_AYNC_TP,
                            IS_TO_POS_TZ,
                            WiMoveKindEnum.Receival,
                            !EXP_BLK_STK,
                            ALT_TZ_POS);
    }


    @Test
    public void testAbortOnSetRmgLoadExecution() {
        // For an RMG the same execution-abort load that gave an ASC the alternate TZ position
        // expects the lift stowage position, still with one stack block.
        doOneAbortOnSetTest(WaAbortTypeEnum.ABORT_EXECUTION,
                            CHE_ONLINE,
                            CHE_NOT_NULL,
                            CheKindEnum.RMG,
                            IS_TO_AYNC_TP,
                            IS_TO_POS_TZ,
                            WiMoveKindEnum.VeslLoad,
                            EXP_BLK_STK,
                            LIFT_STOW_POS);
    }

    @Test
    public void testAbortOnSetRmgDischWrongTruck() {
        // RMG discharge with a wrong truck expects redispatch to the same TP position and no
        // block.
        doOneAbortOnSetTest(WaAbortTypeEnum.ABORT_ON_WRONG_TRUCK,
                            CHE_ONLINE,
                            CHE_NOT_NULL,
                            CheKindEnum.RMG,
                            IS_TO_AYNC_TP,
                            IS_TO_POS_TZ,
                            WiMoveKindEnum.VeslDisch,
                            !EXP_BLK_STK,
                            SAME_TP_POS);
    }

    @Test
    public void testAbortOnSetRmgLoadWrongTruck() {
        // Compared with testAbortOnSetAscLoadWrongTruck, only the crane kind changes, and the
        // expected result becomes the same TP position instead of the alternate TZ position.
        doOneAbortOnSetTest(WaAbortTypeEnum.ABORT_ON_WRONG_TRUCK,
                            CHE_ONLINE,
                            CHE_NOT_NULL,
                            CheKindEnum.RMG,
                            IS_TO_AYNC_TP,
                            IS_TO_POS_TZ,
                            WiMoveKindEnum.VeslLoad,
                            !EXP_BLK_STK,
                            SAME_TP_POS);
    }

    @Test
    public void testAbortOnSetRmgReceivalNoTruck() {
        // RMG receival with no truck expects the lift stowage position.
        doOneAbortOnSetTest(WaAbortTypeEnum.ABORT_ON_NO_TRUCK,
                            CHE_ONLINE,
                            CHE_NOT_NULL,
                            CheKindEnum.RMG,
                            IS_TO_AYNC_TP,
                            IS_TO_POS_TZ,
                            WiMoveKindEnum.Receival,
                            !EXP_BLK_STK,
                            LIFT_STOW_POS);
    }

    @Test
    public void testAbortOnSetRmgDeliveryWrongTruck() {
        // Same crane and abort type as testAbortOnSetRmgLoadWrongTruck, but a Delivery move
        // expects the lift stowage position instead of the same TP position.
        doOneAbortOnSetTest(WaAbortTypeEnum.ABORT_ON_WRONG_TRUCK,
                            CHE_ONLINE,
                            CHE_NOT_NULL,
                            CheKindEnum.RMG,
                            IS_TO_AYNC_TP,
                            IS_TO_POS_TZ,
                            WiMoveKindEnum.Delivery,
                            !EXP_BLK_STK,
                            LIFT_STOW_POS);
    }

    @Test
    public void testAbortOnSetRtgDeliveryWrongTruck() {
        // An RTG delivery with a wrong truck expects the same outcome as the RMG delivery case.
        doOneAbortOnSetTest(WaAbortTypeEnum.ABORT_ON_WRONG_TRUCK,
                            CHE_ONLINE,
                            CHE_NOT_NULL,
                            CheKindEnum.RTG,
                            IS_TO_AYNC_TP,
                            IS_TO_POS_TZ,
                            WiMoveKindEnum.Delivery,
                            !EXP_BLK_STK,
                            LIFT_STOW_POS);
    }

    @Test
    public void testAbortOnSetCheIsNull() {
        // The crane work assignment reports no CHE, so the crane kind and online stubs cannot be
        // reached; processAbortOnSet must return null.
        doOneAbortOnSetTest(WaAbortTypeEnum.ABORT_ON_WRONG_TRUCK,
                            CHE_ONLINE,
                            !CHE_NOT_NULL,
                            CheKindEnum.RMG,
                            IS_TO_AYNC_TP,
                            IS_TO_POS_TZ,
                            WiMoveKindEnum.VeslLoad,
                            !EXP_BLK_STK,
                            NULL_WA);
    }

    @Test
    public void testAbortOnSetCheOffline() {
        // An offline crane also expects a null result and no stack block.
        doOneAbortOnSetTest(WaAbortTypeEnum.ABORT_ON_WRONG_TRUCK,
                            !CHE_ONLINE,
                            CHE_NOT_NULL,
                            CheKindEnum.RMG,
                            IS_TO_AYNC_TP,
                            IS_TO_POS_TZ,
                            WiMoveKindEnum.VeslLoad,
                            !EXP_BLK_STK,
                            NULL_WA);
    }

    // Runs one scenario: inExpBlkStk decides whether blockYardStack must be called exactly once,
    // and inExpectedWa selects which redispatch mock processAbortOnSet must return, with NULL_WA
    // meaning null.
    private static void doOneAbortOnSetTest(WaAbortTypeEnum inAbortType,
                                            boolean inIsCheOnline,
                                            boolean inCheIsNotNull,
                                            CheKindEnum inYcKind,
                                            boolean inIsToPosAnAsynchronousTp,
                                            boolean inIsToPosTransferZone,
                                            WiMoveKindEnum inMoveKind,
                                            boolean inExpBlkStk,
                                            WhichWa inExpectedWa) {
        // The event carries the aborted status, a problem detail text and the abort type under
        // test; initializeAbortData reads it from the parameter map under the WORKFLOW_EVENT key.
        final MockBusEvent baseBusEvent = new MockBusEvent(BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED,
                                                           "Che",
                                                           new MetafieldValuePair(ArgoField.WORKASSIGNMENT_STATUS_ENUM,
                                                                                  WaStatusEnum.ABORTED),
                                                           new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL,
                                                                                  "Abort After Lift"),
                                                           new MetafieldValuePair(EciBizMetafield.ECI_ABORT_TYPE,
                                                                                  inAbortType));

        Map<String, Object> parms = new HashMap<String, Object>();
        parms.put("WORKFLOW_EVENT", baseBusEvent);

        // Set up a mock to test this.
        final Che ycChe = EasyMock.createMock(Che.class);
        // Each crane stub uses anyTimes, so the handler may query the crane any number of times,
        // including not at all.
        EasyMock.expect(ycChe.getCheStatusEnum()).andReturn(CheStatusEnum.WORKING).anyTimes();
        EasyMock.expect(ycChe.isOnline()).andReturn(inIsCheOnline).anyTimes();
        EasyMock.expect(ycChe.getCheKindEnum()).andReturn(inYcKind).anyTimes();

        final WorkAssignment craneWa = EasyMock.createMock(WorkAssignment.class);
        EasyMock.expect(craneWa.describeWa()).andReturn("mockwa").anyTimes();
        // When inCheIsNotNull is false the work assignment returns null for its CHE, leaving ycChe
        // replayed but unreachable.
        EasyMock.expect(craneWa.getWorkassignmentChe()).andReturn((inCheIsNotNull) ? ycChe : null).anyTimes();

        // We return these so we can assert which was called for return.
        final WorkAssignment sameTpPosWa = EasyMock.createMock(WorkAssignment.class);
        // These four mocks record no expectations and serve only as distinct identities for the
        // final assertion; any method call on them would fail.
        final WorkAssignment liftStowPosWa = EasyMock.createMock(WorkAssignment.class);
        final WorkAssignment altTzPosWa = EasyMock.createMock(WorkAssignment.class);
        final WorkAssignment altStowPosWa = EasyMock.createMock(WorkAssignment.class);

        // For NULL_WA this resolves to null, so the assertion then requires processAbortOnSet to
        // return null.
        final WorkAssignment waToAssert = determineWaToAssert(
                inExpectedWa,
                sameTpPosWa,
                liftStowPosWa,
                altTzPosWa,
                altStowPosWa);


        // The handler sees a single work instruction, because listWisForWa returns this
        // one-element list.
        final WorkInstruction wi = makeMockedWiForAbortOnSet(inMoveKind);
        final List<WorkInstruction> wis = Collections.singletonList(wi);

        final IControlDispatcher dispatcher = EasyMock.createMock(IControlDispatcher.class);
        // Records a void call with any arguments; expectLastCall().anyTimes() lets the handler
        // request the AGV cancel zero or more times.
        dispatcher.requestAgvCancelIfAgvDispatched((WorkInstruction) EasyMock.anyObject(),
                                                   (String) EasyMock.anyObject());
        EasyMock.expectLastCall().anyTimes();

        // None of these mocks is passed to EasyMock.verify, so only unexpected or extra calls on
        // them fail the test, for example a second describeWi call.
        EasyMock.replay(wi, craneWa, ycChe,
                        sameTpPosWa, liftStowPosWa, altTzPosWa, altStowPosWa,
                        dispatcher);

        // The replayed mocks are handed in so the stubbed script methods return them as their
        // results.
        final GroovyHelper handleAscAbortedExt = makeMockedExtForAbortOnSet(inIsToPosAnAsynchronousTp,
                                                                            inIsToPosTransferZone,
                                                                            inExpBlkStk,
                                                                            craneWa,
                                                                            sameTpPosWa,
                                                                            liftStowPosWa,
                                                                            altTzPosWa,
                                                                            altStowPosWa,
                                                                            wi,
                                                                            wis,
                                                                            dispatcher);

        // Replay must follow every expect call made in makeMockedExtForAbortOnSet;
        // initializeAbortData then stores the event data that processAbortOnSet works from, and
        // verify checks the once expectation on blockYardStack.
        handleAscAbortedExt.replay();
        handleAscAbortedExt.invokeMethod("initializeAbortData", new Object[]{parms});
        // The four candidate work assignments are separate mock objects, so if processAbortOnSet
        // takes a different redispatch path it returns a different mock and the equality check
        // fails.
        Assert.assertEquals(waToAssert, handleAscAbortedExt.invokeMethod("processAbortOnSet", new Object[0]));
        handleAscAbortedExt.verify();
    }

    // Maps the enum to its matching mock; NULL_WA has no case, falls to default, and yields null.
    private static WorkAssignment determineWaToAssert(WhichWa inExpectedWa,
                                                      WorkAssignment inSameTpPosWa,
                                                      WorkAssignment inLiftStowPosWa,
                                                      WorkAssignment inAltTzPosWa,
                                                      WorkAssignment inAltStowPosWa) {
        WorkAssignment waToAssert;
        switch (inExpectedWa) {
            case LIFT_STOW_POS:
                waToAssert = inLiftStowPosWa;
                break;
            case ALT_STOW_POS:
                waToAssert = inAltStowPosWa;
                break;
            case SAME_TP_POS:
                waToAssert = inSameTpPosWa;
                break;
            case ALT_TZ_POS:
                waToAssert = inAltTzPosWa;
                break;
            default:
                waToAssert = null;
        }
        return waToAssert;
    }

    @NotNull
    private static GroovyHelper makeMockedExtForAbortOnSet(boolean inIsToPosAnAsynchronousTp,
                                                           boolean inIsToPosTransferZone,
                                                           boolean inExpBlkStk,
                                                           WorkAssignment inCraneWa,
                                                           WorkAssignment inSameTpPosWa,
                                                           WorkAssignment inLiftStowPosWa,
                                                           WorkAssignment inAltTzWa,
                                                           WorkAssignment inAltStowPosWa,
                                                           WorkInstruction inWi,
                                                           List<WorkInstruction> inWis,
                                                           IControlDispatcher inDispatcher) {
        // The listed names are the script methods that receive the expectations below;
        // initializeAbortData and processAbortOnSet are not listed and are invoked by name from
        // the test.
        final GroovyHelper handleAscAbortedExt = GroovyHelper.create(HANDLE_ASC_ABORTED_EXT,
                                                                     "getWorkAssignment",
                                                                     "redispatchToLiftStowagePosition",
                                                                     "redispatchToAlternateTzPosition",
                                                                     "redispatchToAlternateStowagePosition",
                                                                     "redispatchToSameTpPosition",
                                                                     "isToPosTransferZone",
                                                                     "isAbortOnSet",
                                                                     "blockYardStack",
                                                                     "getControlDispatcher",
                                                                     "isToPosAnAsynchronousTp",
                                                                     "listWisForWa");

        handleAscAbortedExt.expect("getWorkAssignment").andReturn(inCraneWa).anyTimes();
        // The redispatch stubs match only on the exact work instruction or crane work assignment
        // passed in, so a call with another object does not hit these expectations.
        handleAscAbortedExt.expect("redispatchToLiftStowagePosition", inWi).andReturn(inLiftStowPosWa).anyTimes();
        handleAscAbortedExt.expect("redispatchToAlternateTzPosition", inWi).andReturn(inAltTzWa).anyTimes();
        handleAscAbortedExt.expect("redispatchToAlternateStowagePosition", inCraneWa).andReturn(inAltStowPosWa).anyTimes();
        handleAscAbortedExt.expect("redispatchToSameTpPosition", inWi).andReturn(inSameTpPosWa).anyTimes();
        handleAscAbortedExt.expect("getControlDispatcher").andReturn(inDispatcher).anyTimes();
        handleAscAbortedExt.expect("isToPosAnAsynchronousTp").andReturn(inIsToPosAnAsynchronousTp).anyTimes();
        // Fixed to true because every scenario in this suite exercises the abort-on-set branch.
        handleAscAbortedExt.expect("isAbortOnSet").andReturn(true).anyTimes();
        handleAscAbortedExt.expect("isToPosTransferZone").andReturn(inIsToPosTransferZone).anyTimes();
        // Expected exactly once, with any three arguments, only when the scenario expects the
        // stack to be blocked; otherwise no expectation is recorded for this method.
        if (inExpBlkStk) {
            handleAscAbortedExt.expect("blockYardStack", EasyMock.anyObject(), EasyMock.anyObject(), EasyMock.anyObject()).once();
        }
        // The cast makes the matcher the whole argument array rather than a single element of it.
        handleAscAbortedExt.expect("listWisForWa", (Object[]) EasyMock.anyObject()).andReturn(inWis).anyTimes();
        return handleAscAbortedExt;
    }

    @NotNull
    private static WorkInstruction makeMockedWiForAbortOnSet(WiMoveKindEnum inMoveKind) {
        // Both positions are fresh LocPosition objects, and getNextWorkInstruction returns null,
        // so the instruction has no successor.
        final WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
        EasyMock.expect(wi.getWiFromPosition()).andReturn(new LocPosition()).anyTimes();
        EasyMock.expect(wi.getWiToPosition()).andReturn(new LocPosition()).anyTimes();
        // Unlike the other stubs, this one has no anyTimes, so only one describeWi call is
        // allowed; a second call fails at once.
        EasyMock.expect(wi.describeWi()).andReturn("mockwi");
        EasyMock.expect(wi.getWiMoveKind()).andReturn(inMoveKind).anyTimes();
        EasyMock.expect(wi.getNextWorkInstruction()).andReturn(null).anyTimes();
        return wi;
    }

    // Each flag is true, and tests pass !NAME for the false case.
    private static final boolean CHE_ONLINE = true;
    private static final boolean CHE_NOT_NULL = true;
    private static final boolean IS_TO_AYNC_TP = true;
    private static final boolean IS_TO_POS_TZ = true;
    private static final boolean EXP_BLK_STK = true;

    // Names the redispatch mock a test expects back from processAbortOnSet; NULL_WA expects null.
    private enum WhichWa { LIFT_STOW_POS, ALT_STOW_POS, SAME_TP_POS, ALT_TZ_POS, NULL_WA};
    // Unqualified aliases let the test calls name the expected outcome the same way they name the
    // boolean flags.
    private static final WhichWa LIFT_STOW_POS = WhichWa.LIFT_STOW_POS;
    private static final WhichWa NULL_WA = WhichWa.NULL_WA;
    private static final WhichWa SAME_TP_POS = WhichWa.SAME_TP_POS;
    private static final WhichWa ALT_TZ_POS = WhichWa.ALT_TZ_POS;
    private static final WhichWa ALT_STOW_POS = WhichWa.ALT_STOW_POS;


    // Resource path of the Groovy script under test, passed to GroovyHelper.create.
    private static final String HANDLE_ASC_ABORTED_EXT = "/extension/system/taskhandler/asc/HandleAscOrderAborted.groovy";


}
