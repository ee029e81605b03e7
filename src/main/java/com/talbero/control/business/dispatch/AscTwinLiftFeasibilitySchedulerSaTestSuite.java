/*
 * Tests the yard crane twin-lift feasibility validator by building a pair of work instructions,
 * changing one attribute at a time, and asserting the validator's verdict. Most tests take the
 * first two work instructions from the base class's inbound discharge or delivery setup and first
 * assert that the untouched pair is feasible. They then change lift mode, move kind, freight kind,
 * power, equipment type, origin or destination position, weight or carriage slot, and assert that
 * the pair becomes infeasible or stays feasible. Two verdicts are checked: the scheduling check
 * and the origin-destination check. Each assertion builds a new request and validator, so it
 * judges the work instructions as they are at that moment, after every earlier change in the same
 * test.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.control.business.AscTwinLiftValidatorBaseTestCase;
import com.talbero.control.business.YcTwinLiftFeasibilityValidator;
import com.talbero.control.business.YcWiTwinLiftFeasibilityRequest;
import com.talbero.control.portal.IYcTwinLiftFeasibilityRequest;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.model.TruckTransaction;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AscTwinLiftFeasibilitySchedulerSaTestSuite extends AscTwinLiftValidatorBaseTestCase {

    public AscTwinLiftFeasibilitySchedulerSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
    }

    /**
     * A SINGLE preference on just one of the two work instructions is enough to make the pair
     * infeasible; wi2's preference is left as the setup made it.
     */
    public void testLiftModeSingleNotAllowed() {
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> wis = initializeTwinInboundDischMove();

            final WorkInstruction wi1 = wis.get(0);
            final WorkInstruction wi2 = wis.get(1);

            // Baseline: the pair as set up is feasible, so the later failure can only come from
            // the lift-mode change made between the two assertions.
            assertWisAreTwinLiftFeasibleForScheduling(wi1, wi2);
            wi1.updateWiLiftModePreference(LiftModeEnum.SINGLE);
            assertWisAreNotTwinLiftFeasibleForScheduling(wi1, wi2);
        }).throwIfError();
    }


    /**
     * A TWIN preference on one side does not outweigh SINGLE on the other; the mixed pair must be
     * rejected.
     */
    public void testDifferentLiftModes() {
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> wis = initializeTwinInboundDischMove();

            final WorkInstruction wi1 = wis.get(0);
            final WorkInstruction wi2 = wis.get(1);

            assertWisAreTwinLiftFeasibleForScheduling(wi1, wi2);
            wi1.updateWiLiftModePreference(LiftModeEnum.TWIN);
            wi2.updateWiLiftModePreference(LiftModeEnum.SINGLE);
            assertWisAreNotTwinLiftFeasibleForScheduling(wi1, wi2);

        }).throwIfError();
    }


    /**
     * UNKNOWN on both sides must not block twin lifting. There is no baseline assertion here, so
     * only the end state is checked.
     */
    public void testLiftModeUnknown() {
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> wis = initializeTwinInboundDischMove();

            final WorkInstruction wi1 = wis.get(0);
            final WorkInstruction wi2 = wis.get(1);

            wi1.updateWiLiftModePreference(LiftModeEnum.UNKNOWN);
            wi2.updateWiLiftModePreference(LiftModeEnum.UNKNOWN);
            assertWisAreTwinLiftFeasibleForScheduling(wi1, wi2);

        }).throwIfError();
    }


    /**
     * Explicit TWIN preference on both sides is the case that must pass.
     */
    public void testLiftModeTwin() {
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> wis = initializeTwinInboundDischMove();

            final WorkInstruction wi1 = wis.get(0);
            final WorkInstruction wi2 = wis.get(1);

            wi1.updateWiLiftModePreference(LiftModeEnum.TWIN);
            wi2.updateWiLiftModePreference(LiftModeEnum.TWIN);
            assertWisAreTwinLiftFeasibleForScheduling(wi1, wi2);

        }).throwIfError();
    }


    /**
     * Checks only the baseline: an unmodified inbound discharge pair must be feasible for
     * scheduling.
     */
    public void testMoveKindDischarge() {
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> wis = initializeTwinInboundDischMove();

            final WorkInstruction wi1 = wis.get(0);
            final WorkInstruction wi2 = wis.get(1);
            assertWisAreTwinLiftFeasibleForScheduling(wi1, wi2);

        }).throwIfError();
    }


    /**
     * Same baseline as the discharge case, but for the pair produced by the delivery setup.
     */
    public void testMoveKindDelivery() throws BizViolation{
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> wis = initializeTwinDeliveryMove();

            final WorkInstruction wi1 = wis.get(0);
            final WorkInstruction wi2 = wis.get(1);

            assertWisAreTwinLiftFeasibleForScheduling(wi1, wi2);
        }).throwIfError();
    }

    /**
     * Builds its own pair with createWi instead of the shared setup, so there is no feasible
     * baseline; only the mixed VeslDisch and Delivery result is asserted.
     */
    public void testDifferentMoveKind() throws Exception {
        sessionForYard1111().invokeRunnable(() -> {
        WorkInstruction wi1 = createWi("SUMU5500011", "0022001.1", "010051.1");
        WorkInstruction wi2 = createWi("SUMU6600012", "010111.1", "010012.1");
        wi1.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
        wi2.updateWiMoveKind(WiMoveKindEnum.Delivery);

        // Links the two as twin-lift companions after their move kinds are set, so that the
        // mismatch in move kind is what the validator sees.
        WorkInstruction.setAsYcTwinLiftCompanions(wi1,wi2);
        assertWisAreNotTwinLiftFeasibleForScheduling(wi1, wi2);

        }).throwIfError();
    }

    public void testMoveKindYardShiftMove() {
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> wis = initializeTwinInboundDischMove();

            final WorkInstruction wi1 = wis.get(0);
            final WorkInstruction wi2 = wis.get(1);
            assertWisAreTwinLiftFeasibleForScheduling(wi1, wi2);

            // YardShift on wi1 alone makes the pair infeasible.
            wi1.updateWiMoveKind(WiMoveKindEnum.YardShift);
            assertWisAreNotTwinLiftFeasibleForScheduling(wi1, wi2);

            // wi1 is set back to VeslDisch so that the second assertion isolates a YardShift on
            // wi2 only.
            wi1.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
            wi2.updateWiMoveKind(WiMoveKindEnum.YardShift);
            assertWisAreNotTwinLiftFeasibleForScheduling(wi1, wi2);

        }).throwIfError();
    }


    /**
     * Unlike YardShift, YardMove on both sides keeps the pair feasible.
     */
    public void testMoveKindYardMove() {
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> wis = initializeTwinInboundDischMove();

            final WorkInstruction wi1 = wis.get(0);
            final WorkInstruction wi2 = wis.get(1);

            assertWisAreTwinLiftFeasibleForScheduling(wi1, wi2);
            wi1.updateWiMoveKind(WiMoveKindEnum.YardMove);
            wi2.updateWiMoveKind(WiMoveKindEnum.YardMove);
            assertWisAreTwinLiftFeasibleForScheduling(wi1, wi2);
        }).throwIfError();
    }


    public void testUnitFreightKindFull() {
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> wis = initializeTwinInboundDischMove();

            final WorkInstruction wi1 = wis.get(0);
            final WorkInstruction wi2 = wis.get(1);
            assertWisAreTwinLiftFeasibleForScheduling(wi1, wi2);

            // Only unit2's freight kind changes to FCL; this one-sided change is expected to make
            // the pair infeasible.
            Unit unit2 = wi2.getWiUfv().getUfvUnit();
            unit2.updateFreightKind(FreightKindEnum.FCL);
            assertWisAreNotTwinLiftFeasibleForScheduling(wi1, wi2);

        }).throwIfError();
    }


    public void testRequiresPowerTrue() {
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> wis = initializeTwinInboundDischMove();

            final WorkInstruction wi1 = wis.get(0);
            final WorkInstruction wi2 = wis.get(1);
            assertWisAreTwinLiftFeasibleForScheduling(wi1, wi2);

            Unit unit1 = wi1.getWiUfv().getUfvUnit();
            // Only unit1 is marked as needing power, and that alone must rule out the twin lift.
            unit1.updateRequiresPower(true);
            assertWisAreNotTwinLiftFeasibleForScheduling(wi1, wi2);

        }).throwIfError();
    }

    public void testTankEquipType() {
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> wis = initializeTwinInboundDischMove();

            final WorkInstruction wi1 = wis.get(0);
            final WorkInstruction wi2 = wis.get(1);
            assertWisAreTwinLiftFeasibleForScheduling(wi1, wi2);

            Unit unit1 = wi1.getWiUfv().getUfvUnit();
            Equipment eq1 = unit1.getPrimaryEq();
            // Guards that the set-up unit has primary equipment before its type is changed;
            // without it the upgrade call below would throw a NullPointerException instead of
            // failing an assertion.
            assertNotNull(eq1);
            eq1.upgradeEqType("T20", DataSourceEnum.TESTING);

            assertWisAreNotTwinLiftFeasibleForScheduling(wi1, wi2);

        }).throwIfError();
    }

    public void testOriginPosNonAdjacent(){
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> wis = initializeTwinInboundDischMove();
            final WorkInstruction wi1 = wis.get(0);
            final WorkInstruction wi2 = wis.get(1);
            assertWisAreTwinLiftFeasibleForScheduling(wi1, wi2);

            UnitFacilityVisit ufv2 = wi2.getWiUfv();

            // Builds a new yard position for wi2's unit visit, reusing the visit's own basic
            // length so that only the slot changes.
            LocPosition nonAdjOrigPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                    "0022001.1",
                    null,
                    ufv2.getBasicLength(),
                    true);
            // Moves only the visit's last known position; the validator reads the origin through
            // the work instruction, so the two origins are expected to stop being adjacent.
            ufv2.updateLastKnownPosition(nonAdjOrigPos, null);

            assertWisAreNotTwinLiftFeasibleForScheduling(wi1,wi2);
        }).throwIfError();
    }

    public void testOriginPosDifferentTier(){
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> wis = initializeTwinInboundDischMove();
            final WorkInstruction wi1 = wis.get(0);
            final WorkInstruction wi2 = wis.get(1);

            assertWisAreTwinLiftFeasibleForScheduling(wi1, wi2);
            UnitFacilityVisit ufv2 = wi2.getWiUfv();
            // The new origin for wi2's visit keeps its basic length but has a different tier from
            // wi1's origin, as the assertions below confirm.
            LocPosition diffTierOrgPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "0021001.2",null,
                    ufv2.getBasicLength(),true);
            ufv2.updateLastKnownPosition(diffTierOrgPos,null);

            final LocPosition wi1FromPos = wi1.getWiFromPosition();
            final LocPosition wi2FromPos = wi2.getWiFromPosition();
            assertNotNull(wi1FromPos);
            assertNotNull(wi2FromPos);
            // Confirms that the visit update reached the work instruction's from-position and that
            // the tiers differ, so a failure of the final assertion points at the validator and
            // not at the setup.
            assertNotSame(wi1FromPos.getPosTier(),wi2FromPos.getPosTier());
            assertWisAreNotTwinLiftFeasibleForScheduling(wi1,wi2);
        }).throwIfError();
    }

    public void testNonAdjacentDestPost(){
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> wis = initializeTwinInboundDischMove();
            final WorkInstruction wi1 = wis.get(0);
            final WorkInstruction wi2 = wis.get(1);
            assertWisAreTwinLiftFeasibleForScheduling(wi1, wi2);
            UnitFacilityVisit ufv2 = wi2.getWiUfv();
            // Changes wi2's destination rather than its origin; wi1 keeps its destination from the
            // setup.
            LocPosition nonAdjDestPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                    "010093.1",
                    null,
                    ufv2.getBasicLength(),
                    true);
            wi2.updateWiPosition(nonAdjDestPos);

            assertWisAreNotTwinLiftFeasibleForScheduling(wi1,wi2);
        }).throwIfError();
    }


    public void testDestPosDifferentTier(){
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> wis = initializeTwinInboundDischMove();
            final WorkInstruction wi1 = wis.get(0);
            final WorkInstruction wi2 = wis.get(1);
            assertWisAreTwinLiftFeasibleForScheduling(wi1, wi2);
            // The length comes from wi1's visit, because wi1 is the work instruction whose
            // destination is replaced.
            UnitFacilityVisit ufv2 = wi1.getWiUfv();
            LocPosition diffTierDestPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010071.2",null,
                    ufv2.getBasicLength(),true);
            wi1.updateWiPosition(diffTierDestPos);

            // Reads the destinations back through getWiToPosition to check that updateWiPosition
            // changed what the validator will compare.
            final LocPosition wi1ToPos = wi1.getWiToPosition();
            final LocPosition wi2ToPos = wi2.getWiToPosition();
            assertNotNull(wi1ToPos);
            assertNotNull(wi2ToPos);
            assertNotSame(wi1ToPos.getPosTier(),wi2ToPos.getPosTier());
            assertWisAreNotTwinLiftFeasibleForScheduling(wi1,wi2);
        }).throwIfError();
    }

    public void testSchedulerTotalWeightExceedsLiftCapacity(){
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> wis = initializeTwinInboundDischMove();
            final WorkInstruction wi1 = wis.get(0);
            final WorkInstruction wi2 = wis.get(1);
            assertWisAreTwinLiftFeasibleForScheduling(wi1, wi2);

            Unit unit1 = wi1.getWiUfv().getUfvUnit();
            // Each unit is set to 40000.0 kg, 80000.0 kg combined; the test needs only that total
            // to be over the lift capacity the validator applies.
            unit1.updateGoodsAndCtrWtKg(40000.0);

            Unit unit2 = wi2.getWiUfv().getUfvUnit();
            unit2.updateGoodsAndCtrWtKg(40000.0);

           assertWisAreNotTwinLiftFeasibleForScheduling(wi1,wi2);

        }).throwIfError();
    }

    public void testSchedulerOriginDestTwinLiftFeasibleForScheduling(){
        sessionForYard1111().invokeRunnable(() ->{
            List<WorkInstruction> wis = initializeTwinInboundDischMove();
            final WorkInstruction wi1 = wis.get(0);
            final WorkInstruction wi2 = wis.get(1);
            // The unmodified discharge pair must also pass the narrower origin-destination check.
            assertIsOriginDestTwinLiftFeasibleForScheduling(wi1,wi2,true);

        }).throwIfError();
    }

    public void testNonAdjacentOriginDestTwinLiftFeasibleForScheduling(){
        sessionForYard1111().invokeRunnable(() ->{
            List<WorkInstruction> wis = initializeTwinInboundDischMove();
            final WorkInstruction wi1 = wis.get(0);
            final WorkInstruction wi2 = wis.get(1);
            UnitFacilityVisit ufv2 = wi2.getWiUfv();

            // The same origin change as in testOriginPosNonAdjacent, but with no baseline and
            // judged only by the origin-destination check.
            LocPosition nonAdjOrigPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                    "0022001.1",
                    null,
                    ufv2.getBasicLength(),
                    true);
            ufv2.updateLastKnownPosition(nonAdjOrigPos,null);
            assertIsOriginDestTwinLiftFeasibleForScheduling(wi1,wi2,false);
        }).throwIfError();

    }

    public void testIncorrectInboundOrientationNotTwinLiftFeasibleForScheduling(){
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> wis = initializeTwinInboundDischMove();

            final WorkInstruction wi1 = wis.get(0);
            final WorkInstruction wi2 = wis.get(1);

            // Each destination uses its own work instruction's yard and unit length; this pair of
            // slots is expected to give an order that the origin-destination check rejects for an
            // inbound move.
            LocPosition position1 = LocPosition.createYardPosition(wi1.getWiUyv().getUyvYard(), "010051.1", null, wi1.getWiUfv().getBasicLength(), true);
            LocPosition position2 = LocPosition.createYardPosition(wi2.getWiUyv().getUyvYard(), "010071.1", null, wi2.getWiUfv().getBasicLength(), true);

            // Writes the destinations straight into the WI_POSITION field instead of calling
            // updateWiPosition.
            wi1.setFieldValue(MovesField.WI_POSITION, position1);
            wi2.setFieldValue(MovesField.WI_POSITION, position2);

            assertIsOriginDestTwinLiftFeasibleForScheduling(wi1, wi2,false);
        }).throwIfError();
    }

    public void testDeliveryTwinLiftFeasibleForScheduling(){
        sessionForYard1111().invokeRunnable(()-> {
            List<WorkInstruction> wis = initializeTwinDeliveryMove();
            final WorkInstruction wi1 = wis.get(0);
            final WorkInstruction wi2 = wis.get(1);
            // The delivery setup's pair is the positive case for the outbound origin-destination
            // check.
            assertIsOriginDestTwinLiftFeasibleForScheduling(wi1, wi2,true);
        }).throwIfError();
    }


    public void testIncorrectOutboundOrientationNotTwinLiftFeasibleForScheduling(){
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> wis = initializeTwinDeliveryMove();
            final WorkInstruction wi1 = wis.get(0);
            final WorkInstruction wi2 = wis.get(1);

            // Puts wi1 in carriage slot 3 and wi2 in slot 1 on their truck transactions; with the
            // twin pair in this order the outbound check must fail.
            setWiSlotOnCarriage(wi1,3);
            setWiSlotOnCarriage(wi2,1);
            assertIsOriginDestTwinLiftFeasibleForScheduling(wi1,wi2,false);
        }).throwIfError();
    }


    /**
     * Looks up the truck transaction by the gkey held on the work instruction and sets the
     * container's truck position on it. The lookup result is used without a null check, so the
     * work instruction must belong to a truck transaction.
     */
    private static void setWiSlotOnCarriage(@NotNull final WorkInstruction inWi1, int inSlotOnCarriage){
        Long tranGkey = inWi1.getWiTranGkeyOrNull();
        TruckTransaction truckTransaction = TruckTransaction.findTruckTransactionByGkey(tranGkey);
        truckTransaction.setTranCtrTruckPosition(inSlotOnCarriage);
    }

    /**
     * Passes null as the request's first argument and the two work instructions in order, then
     * asserts the result of isOriginDestTwinLiftFeasibleForScheduling.
     */
    private static void assertIsOriginDestTwinLiftFeasibleForScheduling(@NotNull final WorkInstruction inWi ,
                                                                        @NotNull final WorkInstruction inTwinWi,
                                                                         boolean inExpectFeasible){
        IYcTwinLiftFeasibilityRequest wiTwinFeasiblityReq = new YcWiTwinLiftFeasibilityRequest(null,inWi,inTwinWi);
        YcTwinLiftFeasibilityValidator feasibilityValidator = new YcTwinLiftFeasibilityValidator(wiTwinFeasiblityReq);
        boolean twinFeasible = feasibilityValidator.isOriginDestTwinLiftFeasibleForScheduling();
        assertEquals("Expecting twin lift feasibility to be ", inExpectFeasible, twinFeasible);

    }

    /**
     * Thin wrappers that fix the expected verdict, so that each test reads as a plain feasible or
     * not-feasible assertion.
     */
    private static void assertWisAreNotTwinLiftFeasibleForScheduling(@NotNull final WorkInstruction inWi,
                                                                     @NotNull final WorkInstruction inTwinWi) {
        assertTwinLiftFeasibilityForScheduling(inWi, inTwinWi, false);
    }

    private static void assertWisAreTwinLiftFeasibleForScheduling(@NotNull final WorkInstruction inWi,
                                                                  @NotNull final WorkInstruction inTwinWi) {
        assertTwinLiftFeasibilityForScheduling(inWi, inTwinWi, true);
    }

    /**
     * Built the same way as the origin-destination helper, but it asserts
     * isTwinLiftFeasibleForScheduling. inWi is passed first and inTwinWi second.
     */
    private static void assertTwinLiftFeasibilityForScheduling(@NotNull final WorkInstruction inWi,
                                                               @NotNull final WorkInstruction inTwinWi,
                                                               boolean inExpectFeasible) {
        IYcTwinLiftFeasibilityRequest wiTwinFeasiblityReq = new YcWiTwinLiftFeasibilityRequest(null, inWi, inTwinWi);
        YcTwinLiftFeasibilityValidator feasibilityValidator = new YcTwinLiftFeasibilityValidator(wiTwinFeasiblityReq);
        boolean twinFeasible = feasibilityValidator.isTwinLiftFeasibleForScheduling();
        assertEquals("Expecting twin lift feasibility to be ", inExpectFeasible, twinFeasible);
    }
}
