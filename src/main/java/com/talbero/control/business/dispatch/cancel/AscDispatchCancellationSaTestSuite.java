/*
 * Integration tests for the ASC dispatch-cancellation logic in a Groovy dispatch solve strategy,
 * run against yard 1111. Each test first builds, in one yard session, an ASC with its block and
 * transfer zones, a second CHE, two unit loads, a transfer WI, accepted work assignments, a
 * productive ASC move for the second unit and a DSPT EC event for the ASC dispatch. It then calls
 * the script's cancelAscMoveIfRequired through GroovyHelper with the context factory and
 * dispatcher getter replaced by mocks, and checks the resulting ASC_CANCELLATION_REQUEST_SENT
 * service events. Steps run in separate sessions and share only gkeys captured in maps, reloading
 * entities by gkey each time.
 */
package com.talbero.control.business.dispatch.cancel;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.ControlAscMoveTypeEnum;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.services.ServicesField;
import com.talbero.services.business.IServicesFinder;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.time.DateUtils;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;

public class AscDispatchCancellationSaTestSuite extends BaseControlTestCase {

    /**
     * Both tests share these names. The yard model code is applied in setUp, and the block,
     * transfer-zone and CHE names are created or looked up within that model.
     */
    private static final String YARD_MODEL_CODE = "ADC";
    private static final String ASC_BLOCK_NAME = "ADCBLK";
    private static final String ASC_WS_TZ_NAME = "ADCWTZ";
    private static final String ASC_LS_TZ_NAME = "ADCLTZ";
    private static final String ASC_NAME = "ADCASC";
    private static final String AGV_NAME = "ADCAGV";
    private static final String NON_AGV_NAME = "NONAGV";
    private static final String UNIT_PREFIX = "ADCT";
    private static final String UNIT_1 = "ADCT0000001";
    private static final String UNIT_2 = "ADCT0000002";
    /**
     * Script loaded by GroovyHelper.create in both tests. Its cancelAscMoveIfRequired runs as real
     * code, while the two helper methods it calls are stubbed.
     */
    private static final String GROOVY_SOLVE_STRATEGY_PATH = "extension/system/dispatch/CheDispatchSolveStrategy.groovy";

    public AscDispatchCancellationSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();

        // The model is switched before anything else, so the later purges and every test session
        // act on yard 1111 with this model.
        changeModelForYard1111(YARD_MODEL_CODE);

        // The purge runs in its own session, and throwIfError rethrows any failure from inside the
        // runnable, so setUp cannot pass while leftover WIs or CHEs remain.
        sessionForYard1111().invokeRunnable(
                () -> {
                    // Remove all WorkInstructions.
                    ControlTestUtils.purgeMovesAndHistory();
                    // Remove all AGVs and ASCs
                    ControlTestUtils.purgeAllAgvs();
                    ControlTestUtils.purgeAllAscs();
                }
        ).throwIfError();
    }

    /**
     * Verifies the Asc dispatch cancellation flow for a dispatch to an AGV.
     */
    public void testAscDispatchCancellationUsingTimeNow() throws Exception {
        // Lambdas can capture only effectively final locals. The maps are final references, filled
        // in the first session and read in later ones.
        Map<String, Long> cheGkeys = new HashMap<>();
        Map<String, Long> waGkeys = new HashMap<>();
        // cancelAscMoveIfRequired is invoked this many times. The test later expects exactly one
        // request event, so repeated calls must not add duplicates.
        int times = 3;
        // *** INITIALIZE DATA ***
        sessionForYard1111().invokeRunnable(
                () -> {
                    // Create an ASC and AGV, ASC in TO_ROW_TO_DROP_CNTR state
                    Che asc = ControlTestUtils.initAscBlockAndChe(ASC_BLOCK_NAME, ASC_WS_TZ_NAME, ASC_LS_TZ_NAME, null, ASC_NAME, false);
                    cheGkeys.put(ASC_NAME, asc.getCheGkey());
                    // The ASC's job step is set to TOROWTODROPCNTR with an AGV partner. The second
                    // test uses TOROWTOCOLLECTCNTR with a UTR instead.
                    asc.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTODROPCNTR);
                    Che agv = ControlTestUtils.initAgvChe(AGV_NAME);
                    cheGkeys.put(AGV_NAME, agv.getCheGkey());
                    // Set the AGV's position to the yard
                    updateChePositionToYard(agv);

                    // Create two unit load WorkInstructions and a TRANSFER move for the first one.
                    WorkInstruction unitLoadWi = planUnitLoad(UNIT_1, 1);
                    // The second unit sits in stack 2 of the block and is used only for the
                    // productive ASC move.
                    WorkInstruction unitLoadWiAlt = planUnitLoad(UNIT_2, 2);
                    // Creates a live transfer WI for the first unit, placed in the first stack of
                    // the waterside transfer zone.
                    WorkInstruction transferWi = planTransferWi(unitLoadWi);

                    // Assign WIs to AGV and ASC and set status to Accepted
                    WorkAssignment agvWa = dispatchWiToAgv(unitLoadWi, agv);
                    // Both assignments are forced to ACCEPTED by the helpers. Their gkeys are
                    // stored so later sessions can reload them.
                    WorkAssignment ascWa = dispatchWiToAsc(transferWi, asc);
                    waGkeys.put(AGV_NAME, agvWa.getWorkassignmentGkey());
                    waGkeys.put(ASC_NAME, ascWa.getWorkassignmentGkey());

                    // Create a productive ASC move for the alternate unit load
                    createProductiveAscMove(asc, unitLoadWiAlt);
                    // Create the EC event for the ASC dispatch, referencing the ASC work assignment
                    createEcEventForAscDispatch(asc, UNIT_1, unitLoadWi, ascWa);
                }
        ).throwIfError();
        // WE JUST SIMULATED A DISPATCH TO AN ASC

        // Request the ASC move cancellation through the Groovy solve strategy
        sessionForYard1111().invokeRunnable(
                () -> {
                    Long ascGkey = cheGkeys.get(ASC_NAME);
                    // An ascId of 1 matches the second argument that createProductiveAscMove
                    // passes to setAssignedCrane.
                    Long ascId = 1l;
                    WorkAssignment ascWa = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, waGkeys.get(ASC_NAME));
                    assertNotNull(ascWa);
                    // The fourth constructor argument is false here. The non-AGV test passes true
                    // at this position and expects zero request events instead of one.
                    AscDispatchCancellationContext context = new AscDispatchCancellationContext(ascGkey, ascId, ASC_NAME, false, 0L, 0L);

                    // This is a partial mock: only enqueueCancelRequest is replaced, and any other
                    // method runs the real dispatcher code.
                    ControlDispatcherPea dispatcher = (ControlDispatcherPea) EasyMock.createMockBuilder(ControlDispatcherPea.class)
                            .addMockedMethods("enqueueCancelRequest")
                            .createMock();
                    // Records the expected call with any arguments. atLeastOnce makes verify fail
                    // only if the script never enqueues a cancel request.
                    dispatcher.enqueueCancelRequest(EasyMock.anyObject(), EasyMock.anyBoolean(), EasyMock.anyString());
                    EasyMock.expectLastCall().atLeastOnce();

                    // The two named script methods are replaced. The expectations below fix their
                    // arguments and return values, so the script receives the prebuilt context and
                    // the mock dispatcher.
                    GroovyHelper helper = GroovyHelper.create(GROOVY_SOLVE_STRATEGY_PATH, "createAscDispatchCancellationContext", "getControlDispatcher");
                    helper.expect("createAscDispatchCancellationContext",
                            ascGkey,
                            ascId,
                            ASC_NAME
                    ).andReturn(context).atLeastOnce();
                    // The getter is expected with no arguments. Returning the mock keeps the
                    // cancel request from reaching a real dispatcher.
                    helper.expect("getControlDispatcher", null).andReturn(dispatcher).atLeastOnce();

                    // Expectations are recorded before replay. Calls made after replay are checked
                    // against them.
                    EasyMock.replay(dispatcher);
                    helper.replay();

                    // Sending n times to validate no duplicate services event gets generated for the same
                    // cancellation request
                    for (int i = 0; i < times; i++) {
                        // The arguments are identical on every pass. With times = 3, the script
                        // sees the same cancellation request three times.
                        helper.invokeMethod("cancelAscMoveIfRequired", ascGkey, ascId, ASC_NAME);
                    }
                    // Checks that enqueueCancelRequest was called at least once and that both
                    // stubbed script methods were used.
                    EasyMock.verify(dispatcher);
                    helper.verify();
                }
        ).throwIfError();


        // Should have one service event sent indicating that a cancellation request was enqueued to the TOS
        assertServiceEventExists(EventEnum.ASC_CANCELLATION_REQUEST_SENT, ASC_NAME, 1);

        // Simulate the ASC order being completed
        sessionForYard1111().invokeRunnable(
                () -> {
                    // Simulates the ASC reporting its order as completed, stamped with the current
                    // time.
                    AscTasks ascTasks = new AscTasks();
                    WorkAssignment ascWa = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, waGkeys.get(ASC_NAME));
                    ascTasks.processAscOrderCompleted(ascWa, new Date());
                }
        ).throwIfError();


        sessionForYard1111().invokeRunnable(
                () -> {
                    // serviceEvent stays null unless a matching event is found below.
                    Event serviceEvent = null;
                    WorkAssignment ascWa = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, waGkeys.get(ASC_NAME));
                    // no unacknowledged cancellation request event is left after the order completed
                    List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(ascWa.getEntityName(), ascWa.getWorkassignmentGkey(), EventType.resolveIEventType(EventEnum.ASC_CANCELLATION_REQUEST_SENT));
                    // After completion, no unacknowledged request event may remain for the ASC
                    // work assignment.
                    assertTrue(events.isEmpty());

                    IServicesFinder servicesFinder = getServiceFinder();
                    // now clear the acknowledgement of the cancellation request sent event
                    events = servicesFinder.findServiceEventsByRelatedEntity(ascWa, EventEnum.ASC_CANCELLATION_REQUEST_SENT);
                    // Only the first event is reset. If none is found, nothing changes, and the
                    // size() == 1 assertion in the next session fails.
                    if (events != null && !events.isEmpty()) {
                        serviceEvent = events.get(0);
                        // Clearing both acknowledgement fields makes the event count as
                        // unacknowledged again.
                        serviceEvent.setFieldValue(ServicesField.EVNT_ACKNOWLEDGED, null);
                        serviceEvent.setFieldValue(ServicesField.EVNT_ACKNOWLEDGED_BY, null);
                    }
                }
        ).throwIfError();


        // VERIFY THE SERVICE EVENT IS UNACKNOWLEDGED AGAIN
        sessionForYard1111().invokeRunnable(
                () -> {
                    WorkAssignment ascWa = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, waGkeys.get(ASC_NAME));
                    //check if there is one event for canceling order
                    List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(ascWa.getEntityName(), ascWa.getWorkassignmentGkey(), EventType.resolveIEventType(EventEnum.ASC_CANCELLATION_REQUEST_SENT));
                    // Expects exactly the one event reset in the previous session.
                    assertTrue(events.size() == 1);
                }
        ).throwIfError();

        sessionForYard1111().invokeRunnable(
                () -> {
                    //raise xps event Asc cancellation accepted.
                    AscTasks ascTasks = new AscTasks();
                    WorkAssignment ascWa = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, waGkeys.get(ASC_NAME));
                    // Simulates the ASC accepting the cancellation, with a reason text and the
                    // current time.
                    ascTasks.processAscCancelAccepted(ascWa, "Dispatch Cancelled", new Date());
                }
        ).throwIfError();

        sessionForYard1111().invokeRunnable(
                () -> {
                    WorkAssignment ascWa = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, waGkeys.get(ASC_NAME));
                    // no unacknowledged cancellation request event is left after the cancel was accepted
                    List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(ascWa.getEntityName(), ascWa.getWorkassignmentGkey(), EventType.resolveIEventType(EventEnum.ASC_CANCELLATION_REQUEST_SENT));
                    // The test requires that processAscCancelAccepted leaves no unacknowledged
                    // request event for this work assignment.
                    assertTrue(events.isEmpty());
                }
        ).throwIfError();
    }

    /**
     * Wraps a gkey in an AtomicLong under the given name. A null inGkey throws
     * NullPointerException when unboxed for set.
     */
    private void setGkeyToHashMap(Map<String,AtomicLong> inGkeyMap, String inGkeyName, Long inGkey){
        AtomicLong atomicLongGkey = new AtomicLong();
        atomicLongGkey.set(inGkey);
        inGkeyMap.put(inGkeyName, atomicLongGkey);
    }

    /**
     * Throws NullPointerException if no entry was stored under inGkeyName.
     */
    private Long getGkeyFromHashMap(Map<String,AtomicLong> inGkeyMap, String inGkeyName){
       return inGkeyMap.get(inGkeyName).get();
    }

    /**
     * Uses the same setup as the AGV test, but with a UTR, a collect job step and a context flag
     * of true. After one cancellation attempt, it expects no ASC_CANCELLATION_REQUEST_SENT event.
     */
    public void testAscCancellationNotApplicableForNonAgvMoves() throws Exception {
        // capture all gkeys as atomic long
        Map<String,AtomicLong> cheGkeys = new HashMap<>();

        // *** INITIALIZE DATA ***
        sessionForYard1111().invokeRunnable(
                () -> {
                    // This map stays local to the setup session, because no later step reloads
                    // these work assignments.
                    Map<String,AtomicLong> waGkeys = new HashMap<>();
                    // Create an ASC and a UTR, ASC in TO_ROW_TO_COLLECT_CNTR state
                    Che asc = ControlTestUtils.initAscBlockAndChe(ASC_BLOCK_NAME, ASC_WS_TZ_NAME, ASC_LS_TZ_NAME, null, ASC_NAME, false);
                    setGkeyToHashMap(cheGkeys, ASC_NAME, asc.getCheGkey());
                    // The job step is TOROWTOCOLLECTCNTR rather than the drop state used in the
                    // AGV test.
                    asc.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
                    // populate a non-AGV CHE (UTR)
                    Che che = ControlTestUtils.initUTRChe(NON_AGV_NAME);
                    setGkeyToHashMap(cheGkeys, NON_AGV_NAME, che.getCheGkey());

                    // Set the UTR's position to the yard
                    updateChePositionToYard(che);

                    // Create two unit load WorkInstructions and a TRANSFER move for the first one.
                    WorkInstruction unitLoadWi = planUnitLoad(UNIT_1, 1);
                    WorkInstruction unitLoadWiAlt = planUnitLoad(UNIT_2, 2);
                    WorkInstruction transferWi = planTransferWi(unitLoadWi);

                    // Assign WIs to UTR and ASC and set status to Accepted
                    WorkAssignment cheWa = dispatchWiToAgv(unitLoadWi, che);
                    // The UTR receives the unit load WI through the same helper used for AGVs, so
                    // it gets an ITV_RECEIVE assignment.
                    WorkAssignment ascWa = dispatchWiToAsc(transferWi, asc);
                    setGkeyToHashMap(waGkeys, NON_AGV_NAME, cheWa.getWorkassignmentGkey());
                    setGkeyToHashMap(waGkeys, ASC_NAME, ascWa.getWorkassignmentGkey());
                    // Create a productive ASC move for the alternate unit load and the EC event for the ASC dispatch
                    createProductiveAscMove(asc, unitLoadWiAlt);
                    createEcEventForAscDispatch(asc, UNIT_1, unitLoadWi, ascWa);
                }
        ).throwIfError();

        // Request the ASC move cancellation for a dispatch that is not to an AGV
        sessionForYard1111().invokeRunnable(
                () -> {
                    Long ascGkey = getGkeyFromHashMap(cheGkeys, ASC_NAME);
                    Long ascId = 1l;
                    // The fourth argument is true here, unlike the false value in the AGV test.
                    AscDispatchCancellationContext context = new AscDispatchCancellationContext(ascGkey, ascId, ASC_NAME, true, 0L, 0L);

                    ControlDispatcherPea dispatcher = (ControlDispatcherPea) EasyMock.createMockBuilder(ControlDispatcherPea.class)
                            .addMockedMethods("enqueueCancelRequest")
                            .createMock();
                    dispatcher.enqueueCancelRequest(EasyMock.anyObject(), EasyMock.anyBoolean(), EasyMock.anyString());
                    EasyMock.expectLastCall().atLeastOnce();

                    GroovyHelper helper = GroovyHelper.create(GROOVY_SOLVE_STRATEGY_PATH, "createAscDispatchCancellationContext", "getControlDispatcher");
                    helper.expect("createAscDispatchCancellationContext",
                            ascGkey,
                            ascId,
                            ASC_NAME
                    ).andReturn(context).atLeastOnce();
                    helper.expect("getControlDispatcher", null).andReturn(dispatcher).atLeastOnce();

                    EasyMock.replay(dispatcher);
                    helper.replay();
                    // Invoked once. The outcome is judged only by the service-event count checked
                    // after this session.
                    helper.invokeMethod("cancelAscMoveIfRequired", ascGkey, ascId, ASC_NAME);
                }
        ).throwIfError();

        // Verify no service event for a sent ASC cancellation request was created
        assertServiceEventExists(EventEnum.ASC_CANCELLATION_REQUEST_SENT, ASC_NAME, 0);

    }



    /**
     * Builds a DSPT EC event for the ASC, carrying the unit id, the unit load WI's work queue name
     * and move kind, and the ASC work assignment's gkey and identifier.
     */
    private EcEvent createEcEventForAscDispatch(@NotNull Che inAsc, @NotNull String inUnitId, @NotNull WorkInstruction inWi, @NotNull WorkAssignment inWa) throws Exception {
        // Create ASC dispatch from input parameters
        Date dispatchTime = DateUtils.addMilliseconds(ArgoUtils.timeNow(), -200);
        String wqName = inWi.getWiWorkQueue().getWqName();
        String wiMoveKind = inWi.getWiMoveKind().getName();
        Long waGkey = inWa.getWorkassignmentGkey();
        String waId = inWa.getWorkassignmentIdentifier();
        return EcEvent.create(
                "DSPT",
                dispatchTime,
                inAsc,
                inUnitId,
                wqName,
                wiMoveKind,
                false,
                waGkey,
                waId,
                null,
                null,
                null,
                null,
                true);
    }

    /**
     * Saves an IMMINENT LOAD move with purpose TRANSFER_OUT for the alternate WI, assigned to the
     * ASC. It runs from the unit's current stack to the WI's planned bin, both at tier 1, under
     * block gkey 1.
     */
    private AscMove createProductiveAscMove(@NotNull Che inAsc, @NotNull WorkInstruction inAlternateWi) throws Exception {
        AscMove ascMove = new AscMove();
        ascMove.setAscmoveYard(ContextHelper.getThreadYard());
        ascMove.setAscmoveBlockGkey(1l);
        ascMove.setAscmoveMoveType(ControlAscMoveTypeEnum.LOAD);
        ascMove.setAscmoveTransferType(ControlHorizTransferTypeEnum.ASYNC_PUT_SOFT);
        // The origin is the bin from the last known position set in planUnitLoad, which for UNIT_2
        // is stack 2 of the ASC block.
        ascMove.setAscmoveOriginYardStackGkey(inAlternateWi.getWiUfv().getUfvLastKnownPosition().getPosBin().getAbnGkey());
        ascMove.setAscmoveOriginTier(1l);
        ascMove.setAscmoveDestYardStackGkey(inAlternateWi.getWiPosition().getPosBin().getAbnGkey());
        ascMove.setAscmoveDestTier(1l);
        ascMove.setAscmoveTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);
        ascMove.setAssignedCrane(inAsc.getCheGkey(), 1l);
        ascMove.setAscmoveWorkInstructionGkey(inAlternateWi.getWiGkey());
        ascMove.setAscmovePurpose(WaMovePurposeEnum.TRANSFER_OUT);
        // The move is saved in the setup session, so it is present when the cancellation session
        // runs.
        HibernateApi.getInstance().save(ascMove);
        return ascMove;
    }

    private void updateChePositionToYard(@NotNull Che inChe) throws Exception {
        // Set the CHE position to the yard bin model
        Yard yard = ContextHelper.getThreadYard();
        AbstractBin model = yard.getYrdBinModel();
        // The position is built on the yard's bin model rather than on a particular stack, with a
        // 40-foot basic length and tier 1.
        LocPosition yardPos = LocPosition.createYardPosition(yard, model,
                null, EquipBasicLengthEnum.BASIC40, 1l);
        inChe.setCheLastKnownLocPos(yardPos);
    }

    /**
     * Creates a pending dispatch assignment with purpose ITV_RECEIVE, forces it to ACCEPTED and
     * links it as the WI's ITV work assignment. Callers use it for both AGVs and UTRs.
     */
    private WorkAssignment dispatchWiToAgv(@NotNull WorkInstruction inUnitLoadWi, @NotNull Che inAgv) throws Exception {
        // Dispatch unit load WI to ITV (or AGV) and set status to Accepted
        WorkAssignment wa = getWorkAssignmentManager().createPendingDispatchWorkAssignment(inAgv, WaMovePurposeEnum.ITV_RECEIVE);
        wa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
        inUnitLoadWi.updateWiItvWorkAssignment(wa);
        return wa;
    }

    /**
     * Creates a TRANSFER_OUT assignment, forces it to ACCEPTED and links it as the transfer WI's
     * CHE work assignment.
     */
    private WorkAssignment dispatchWiToAsc(@NotNull WorkInstruction inTransferWi, @NotNull Che inAsc) throws Exception {
        // Dispatch transfer WI to ASCs and set status to Accepted
        WorkAssignment wa = getWorkAssignmentManager().createPendingDispatchWorkAssignment(inAsc, WaMovePurposeEnum.TRANSFER_OUT);
        wa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
        inTransferWi.updateWiCheWorkAssignment(wa);
        return wa;
    }

    private WorkInstruction planTransferWi(@NotNull WorkInstruction inUnitLoadWi) throws Exception {
        // Put transfer slot (xslot) where the ASC will get the unit
        AbstractBin transferPositionBin = getNthYardStackInBlock(ASC_WS_TZ_NAME, 1);
        LocPosition transferPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), transferPositionBin,
                null, EquipBasicLengthEnum.BASIC40, 1l);
        // Pass in TRUE as a last argument to create a Live TWI vs a WiPlan
        return TransferZoneWorkInstructionProvider.createTransferPlanForWi(inUnitLoadWi, ControlTestUtils.findOrCreateTransferQueue(), transferPosition, true);
    }

    /**
     * Places a new yard unit in stack inStackNumber of the ASC block and assigns it an outbound
     * vessel visit. It then plans a load to one vessel slot worked by the QC's point of work, and
     * returns the load WI.
     */
    private WorkInstruction planUnitLoad(@NotNull String inUnitId, int inStackNumber) throws Exception {
        final String qcCheName = "ADC784";
        final String qcTpName = "ADC184";
        final String cvId = "ADC1784";
        final String lineOp = "ADC1784";

        final String containerLocation = "011082";

        // Removes any unit with this id left from an earlier run, before makeUfv creates it again.
        InventoryTestUtils.purgeUnitsByEqId(inUnitId);

        // Create a unit with embedded ufv and ucv.
        UnitFacilityVisit ufv = InventoryTestUtils.makeUfv(inUnitId, "4200", UfvTransitStateEnum.S40_YARD);
        AbstractBin storageLocationBin = getNthYardStackInBlock(ASC_BLOCK_NAME, inStackNumber);
        LocPosition storageLocation = LocPosition.createYardPosition(ContextHelper.getThreadYard(), storageLocationBin,
                null, EquipBasicLengthEnum.BASIC40, 1l);
        // This position becomes the unit's last known position, which createProductiveAscMove
        // reads as the move's origin stack.
        ufv.updateLastKnownPosition(storageLocation, ArgoUtils.timeNow());
        UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
        // A yard visit for the thread yard must exist once the unit is placed there; otherwise
        // planning cannot proceed.
        assertNotNull(uyv);

        Che qcChe = ControlTestUtils.initQcChe(qcCheName, qcTpName);

        VesselClass vesselClass = ControlTestUtils.setupDefaultVesselClass();
        CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit(cvId, vesselClass.getVesclassId(),
                lineOp, ContextHelper.getThreadFacility());
        // Sets the vessel visit as the unit's outbound carrier, which the load plan uses through
        // cvId.
        ufv.updateObCv(vesselVisit);

        LocPosition vesselPosition = LocPosition.createVesselPosition(vesselVisit, containerLocation, DoorDirectionEnum.AFT.getKey());
        PointOfWork qcPow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());
        // The QC created above must have a point of work in this yard, because the load plan is
        // made against it.
        assertNotNull(qcPow);
        return ControlTestUtils.planUnitLoad(uyv, cvId, vesselPosition.getPosSlot(), qcPow);
    }

    /**
     * Returns a stack under the named block by a 1-based index. For example, 1 gives stacks.get(0)
     * and 2 gives stacks.get(1), and an index past the list size throws IndexOutOfBoundsException.
     */
    private AbstractBin getNthYardStackInBlock(@NotNull String inStackBlockName, int inStackNumber) throws Exception {
        StackBlock block = StackBlock.findStackBlock(inStackBlockName);
        // Only descendants of bin type ABM_STACK are listed, and an empty result fails the
        // assertions below.
        List<AbstractBin> stacks = block.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        assertNotNull(stacks);
        assertFalse(stacks.isEmpty());
        return stacks.get(inStackNumber - 1);
    }
}
