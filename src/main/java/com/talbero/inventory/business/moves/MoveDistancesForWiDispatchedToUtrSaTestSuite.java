/*
 * Checks that the distance-to-start and distance-of-carry fields are filled on a work instruction
 * when a vessel-discharge move, dispatched to the ITV-kind CHE named UTR01, receives a yard
 * position update, and that they stay null otherwise. Most tests follow one path: planUnitYardMove
 * creates the unit and a planned WI, a session adjusts the WI and CHE, dispatchWiUtr attaches a
 * work assignment, handleWiUpdate pushes an XpwWorkInstruction update, and
 * assertDistOfCarryDistToStart reads the result. Each step runs in its own sessionForYard1111 call
 * ending in throwIfError, so steps share only the WI gkey and re-hydrate entities from it.
 */
package com.talbero.inventory.business.moves;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.UnitCategoryEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.LineOperator;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.units.AbstractInventoryTestCase;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.business.units.XpwContainerMovement;
import com.talbero.xpscache.constants.HasTrailer;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MoveDistancesForWiDispatchedToUtrSaTestSuite extends AbstractInventoryTestCase {
    /**
     * Every test purges units with this equipment id before planning, so reruns start from an
     * empty unit set.
     */
    private static final String UNIT01 = "TEST0000001";
    /**
     * Found by name with kind ITV in the tests, and by short name in dispatchWiUtr.
     */
    private static final String UTR01 = "UTR001";

    public MoveDistancesForWiDispatchedToUtrSaTestSuite(String inS) {
        super(inS);
    }


    /**
     * Success case: the unit is last known at 02WS, the CHE at 05WS with no trailer, and the
     * update goes to 01WS. The expected 103 and 34 are asserted exactly, so changing any of these
     * slots changes the expected values.
     */
    public void testSuccessDistOfCarryDistToStartUtrVesselDischarge() {
        String fromLocationSlot = "02WS";
        String toLocationSlot = "01WS";
        String cheLastKnownLocationSlot = "05WS";
        // The thread data source is set before any session work, so the following sessions run
        // under AUTOMATION.
        ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
        // The purge runs in its own session before planUnitYardMove, which opens a separate
        // Hibernate scope.
        sessionForYard1111().invokeRunnable(() -> InventoryTestUtils.purgeUnitsByEqId(UNIT01, ContextHelper.getThreadComplex())).throwIfError();
        Long wiGKey = planUnitYardMove(UNIT01, fromLocationSlot, toLocationSlot);
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = WorkInstruction.hydrate(wiGKey);
            assertNotNull(wi1);
            // The CHE position uses the unit's basic length and the true flag, like the origin
            // position below.
            LocPosition cheLastKnownLocation = LocPosition.createYardPosition(ContextHelper.getThreadYard(), cheLastKnownLocationSlot, null, wi1.getWiUfv().getBasicLength(), true);
            LocPosition fromLocation = LocPosition.createYardPosition(ContextHelper.getThreadYard(), fromLocationSlot, null, wi1.getWiUfv().getBasicLength(), true);
            wi1.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslDisch);
            // The unit's last known position is set to the origin slot.
            wi1.getWiUyv().getUyvUfv().updateLastKnownPosition(fromLocation, new Date());
            Che utrChe = Che.findCheByNameAndKind(UTR01, ContextHelper.getThreadYard(), CheKindEnum.ITV);
            assertNotNull(utrChe);
            // Clearing the trailer flag here matters because dispatchWiUtr only changes the
            // trailer when a chassis id is passed.
            utrChe.setHasTrailer((long) HasTrailer.DOES_NOT_HAVE_TRAILER.toSerialValue());
            utrChe.setCheLastKnownLocPos(cheLastKnownLocation);
            // Links the WI's from-ITV id to this CHE.
            wi1.setItvFromItvId(utrChe.getCheId());
        }).throwIfError();
        // The chassis id is null, so the CHE keeps its no-trailer setting.
        dispatchWiUtr(wiGKey, UTR01, null);
        // The update destination equals toLocationSlot.
        handleWiUpdate(wiGKey, "01WS");
        assertDistOfCarryDistToStart(wiGKey, 103L, 34L);
    }

    /*Described scenario: WI1 for vessel-discharge is created and dispatched to UTR. A WI update is received
    with a destination in the yard; handling it must not throw.*/

    public void testCheZoneDistOfCarryDistToStartUtrVesselDischarge() {
        // Uses A-block slots and builds a QC, a point of work, a shift and a work queue around the
        // WI. It only checks that handling the update does not throw.
        String fromLocationSlot = "A025WS1";
        String toLocationSlot = "A043LS2";
        String cheLastKnownLocationSlot = "A026WS1";
        ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
        // UTR01 is purged as well, so findOrCreateChe below creates it inside the ITV pool.
        sessionForYard1111().invokeRunnable(() -> {
            InventoryTestUtils.purgeUnitsByEqId(UNIT01, ContextHelper.getThreadComplex());
            InventoryTestUtils.purgeEquipment(UTR01);
        }).throwIfError();
        Long wiGKey = planUnitYardMove(UNIT01, fromLocationSlot, toLocationSlot);
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = WorkInstruction.hydrate(wiGKey);
            assertNotNull(wi1);
            LocPosition cheLastKnownLocation = LocPosition.createYardPosition(ContextHelper.getThreadYard(), cheLastKnownLocationSlot, null, null, false);
            CarrierVisit cVisit = com.talbero.argo.business.model.CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());
            LocPosition fromLocation = LocPosition.createYardPosition(ContextHelper.getThreadYard(), fromLocationSlot, null, null, false);
            // Unlike the other tests, the unit's last known position is on the complex's generic
            // vessel visit, not in the yard.
            LocPosition vesselPosition = LocPosition.createVesselPosition(cVisit, "12345", null, false);
            wi1.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslDisch);
            wi1.getWiUyv().getUyvUfv().updateLastKnownPosition(vesselPosition, new Date());

            final String itvChePool = "XYITVPOOL";
            ChePool chePool = ControlTestUtils.findOrCreateChePool(itvChePool);
            assertNotNull(chePool);
            final Che qcChe = ControlTestUtils.initQcChe("XYQC", "XYQCTP");
            //Clear the CHE zones of the QC CHE
            ControlTestUtils.removeCheZonesForChe(qcChe);
            // Queue pkey 1 is found or created in the current yard, activated and named, then tied
            // to the WI by both object and pkey.
            WorkQueue workQueue = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYard().getYrdGkey(), Long.valueOf(1));
            workQueue.setActive(true);
            workQueue.setWqName("WorkQueueTest");
            wi1.setWiWorkQueue(workQueue);
            wi1.setWiWqPkey(workQueue.getWqPkey());
            PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());
            // The point of work is switched to OPTIMIZETRUCKS dispatch mode.
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.OPTIMIZETRUCKS);
            // 60 * 60 * 1000L is 3,600,000 ms, a one-hour shift starting now, owned by the point
            // of work and set as the queue's first related shift.
            WorkShift workShift = InventoryTestUtils.findOrCreateWorkShift("TEST", pow, new Date(), 60 * 60 * 1000L);
            workQueue.updateWqFirstRelatedShift(workShift);
            workShift.setWorkshiftOwnerPow(pow);
            Che utrChe = ControlTestUtils.findOrCreateChe(UTR01, CheKindEnum.ITV, chePool, null);
            assertNotNull(utrChe);
            wi1.setItvFromItvId(utrChe.getCheId());
            // The queue and WI are saved explicitly before the session ends.
            HibernateApi.getInstance().saveOrUpdate(workQueue);
            HibernateApi.getInstance().save(wi1);
        }).throwIfError();
        dispatchWiUtr(wiGKey, UTR01, null);
        // Any exception from the update fails the test. Distances are not asserted in this
        // scenario.
        try {
            handleWiUpdate(wiGKey, "A043LS2");
        } catch (Exception inE) {
            fail("There should be no exception");
        }
    }

    /*
    Negative scenario: WI for yard-move is set, transport is via UTR.
     */
    public void testFailDistOfCarryDistToStartUtrYardMove() {

        // Same layout as the success case, but the CHE starts at the destination slot and the move
        // kind is YardMove.
        String fromLocation = "02WS";
        String toLocation = "01WS";
        String cheLastKnownLocationSlot = "01WS";
        sessionForYard1111().invokeRunnable(() -> InventoryTestUtils.purgeUnitsByEqId(UNIT01, ContextHelper.getThreadComplex())).throwIfError();
        Long wiGkey = planUnitYardMove(UNIT01, fromLocation, toLocation);
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey);
            assertNotNull(wi1);
            LocPosition cheLastKnownLocation = LocPosition.createYardPosition(ContextHelper.getThreadYard(), cheLastKnownLocationSlot, null, wi1.getWiUfv().getBasicLength(), false);
            Che utrChe = Che.findCheByNameAndKind(UTR01, ContextHelper.getThreadYard(), CheKindEnum.ITV);
            // YardMove is the only move-kind difference from the success case. Both distances are
            // expected to stay null.
            wi1.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.YardMove);
            assertNotNull(utrChe);
            utrChe.setHasTrailer((long) HasTrailer.DOES_NOT_HAVE_TRAILER.toSerialValue());
            utrChe.setCheLastKnownLocPos(cheLastKnownLocation);
            wi1.setItvFromItvId(utrChe.getCheId());
        }).throwIfError();
        dispatchWiUtr(wiGkey, UTR01, null);
        handleWiUpdate(wiGkey, "01WS");
        // Null expectations require both fields to be unset.
        assertDistOfCarryDistToStart(wiGkey, null, null);
    }

    /*
    Negative test: Test scenario where not dispatched to Utr
     */
    public void testFailDistOfCarryDistNotDispatchedToUtr() {
        // Vessel-discharge setup like the success case, but dispatchWiUtr is never called, so the
        // WI has no ITV work assignment when the update arrives.
        String fromLocation = "02WS";
        String toLocation = "01WS";
        String cheLastKnownLocationSlot = "01WS";
        sessionForYard1111().invokeRunnable(() -> InventoryTestUtils.purgeUnitsByEqId(UNIT01, ContextHelper.getThreadComplex())).throwIfError();
        Long wiGKey = planUnitYardMove(UNIT01, fromLocation, toLocation);
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = WorkInstruction.hydrate(wiGKey);
            assertNotNull(wi1);
            wi1.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslDisch);
            LocPosition cheLastKnownLocation = LocPosition.createYardPosition(ContextHelper.getThreadYard(), cheLastKnownLocationSlot, null, wi1.getWiUfv().getBasicLength(), true);
            Che utrChe = Che.findCheByNameAndKind(UTR01, ContextHelper.getThreadYard(), CheKindEnum.ITV);
            assertNotNull(utrChe);
            utrChe.setHasTrailer((long) HasTrailer.DOES_NOT_HAVE_TRAILER.toSerialValue());
            utrChe.setCheLastKnownLocPos(cheLastKnownLocation);
            wi1.setItvFromItvId(utrChe.getCheId());
        }).throwIfError();
        // The update is sent straight after setup, with no dispatch step.
        handleWiUpdate(wiGKey, "01WS");
        assertDistOfCarryDistToStart(wiGKey, null, null);
    }

    /**
     * Checks that distances already stored on the WI are copied into the MoveEvent created when a
     * container movement update is finished. 75 and 125 are set, and the same 75 and 125 are
     * expected on the last move event.
     */
    public void testDistToStartOfCarry() {
        String cntrId = "TESTCONTR0001";
        sessionForYard1111().invokeRunnable(() -> purgeUnitsByEqId(cntrId)).throwIfError();
        Long ufvGkey = (Long) createUfv(cntrId, UfvTransitStateEnum.S40_YARD, UnitCategoryEnum.STORAGE);
        sessionForYard1111().invokeRunnable(() -> {
            UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
            UnitYardVisit unitYardVisit = ufv.getUyvForYard(ContextHelper.getThreadYard());
            WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("CWFUQ", WqTypeEnum.YARD);
            assertNotNull(wq);
            WorkInstruction wi = InventoryTestUtils.createWorkInstruction(unitYardVisit, wq,
                    WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED);
            LocPosition yardPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "A24.3", null, ufv.getBasicLength(), false);
            wi.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslDisch);
            wi.updatePosition(yardPosition);
            wi.updateMvhsDistToStart(75L);
            wi.updateMvhsDistOfCarry(125L);
            List<MoveEvent> moveHistory = MoveEvent.getMoveHistory(ufv);
            // Precondition: the freshly created unit has no move history, so the event read below
            // must come from this finishUpdate.
            assertTrue(moveHistory == null || moveHistory.isEmpty());
            XpwContainerMovement containerMovement = new XpwContainerMovement(unitYardVisit);
            containerMovement.setContainermovementLocId(yardPosition.getPosLocId());
            containerMovement.setContainermovementLocSlot(yardPosition.getPosSlot());
            // 'Y' marks a yard location, and the move info flag with kind DSCH describes a
            // discharge move.
            containerMovement.setContainermovementLocType('Y');
            containerMovement.setContainermovementHasMoveInfo(true);
            containerMovement.setContainermovementMoveKind("DSCH");
            // finishUpdate is expected to record a move event for the unit.
            containerMovement.finishUpdate();
            MoveEvent lastInsertedMoveEvent = MoveEvent.getLastMoveEvent(ufv);
            assertNotNull(lastInsertedMoveEvent);
            assertEquals(75L, lastInsertedMoveEvent.getMveDistToStart().longValue());
            assertEquals(125L, lastInsertedMoveEvent.getMveDistOfCarry().longValue());

        }).throwIfError();
    }

    /**
     * Builds an XpwWorkInstruction that mirrors the WI's gkey and pkey, its yard visit's pkey and
     * gkey, and a yard destination, then calls finishUpdate. The distance fields the tests assert
     * come from what that call does with the WI.
     */
    private void handleWiUpdate(Long inWiGKey, String inToLocation) {
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = WorkInstruction.hydrate(inWiGKey);
            assertNotNull(wi1);
            // The destination is built with no length and a false flag, unlike the positions in
            // the success test.
            LocPosition yardPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inToLocation, null, null, false);

            XpwWorkInstruction xpwWi = new XpwWorkInstruction(ContextHelper.getThreadYardKey(), wi1);
            xpwWi.setWorkinstructionGkey(inWiGKey);
            xpwWi.setWorkinstructionPkey(wi1.getWiPkey());
            xpwWi.setWorkinstructionContainerPkey(wi1.getWiUyv().getUyvPkey());
            xpwWi.setWorkinstructionContainerGkey(wi1.getWiUyv().getUyvGkey());
            xpwWi.setWorkinstructionLocId(yardPosition.getPosLocId());
            xpwWi.setWorkinstructionLocSlot(yardPosition.getPosSlot());
            xpwWi.setWorkinstructionLocType('Y');
            xpwWi.finishUpdate();
        }).throwIfError();
    }

    /**
     * A null expected value means the field must be null on the re-hydrated WI, because
     * assertEquals compares the two Longs directly.
     */
    private void assertDistOfCarryDistToStart(Long inWiGKey, @Nullable Long inDistToStart, @Nullable Long inDistOfCarry) {
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi = WorkInstruction.hydrate(inWiGKey);
            assertNotNull(wi);
            Long actualDistToStart = wi.getMvhsDistToStart();
            assertEquals("Calculated Distance to Start does not match the expected",
                    inDistToStart, actualDistToStart);

            Long actualDistOfCarry = wi.getMvhsDistOfCarry();
            assertEquals("Calculated Distance to Start does not match the expected ",
                    inDistOfCarry, actualDistOfCarry);
        }).throwIfError();
    }

    /**
     * Builds a planned YardMove WI for the unit's yard visit on yard queue CWFUQ, sets its
     * position and move number, and flushes pending changes before returning. It must run inside
     * an open Hibernate scope, because it hydrates the unit and creates entities.
     */
    @NotNull
    protected static WorkInstruction createYardWiForUfv(long inUfvGkey, @NotNull LocPosition inToPos, double inMoveNumber) {
        UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGkey);
        UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
        WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("CWFUQ", WqTypeEnum.YARD);
        assertNotNull(wq);
        WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv, wq,
                WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED);
        wi.updatePosition(inToPos);
        wi.updateWiMoveNumber(inMoveNumber);
        HibernateApi.getInstance().flush();
        return wi;
    }

    /**
     * Looks the CHE up by short name, creates a work assignment for it and sets that as the WI's
     * ITV work assignment. A non-null chassis id first marks the CHE as having that specific
     * trailer attached.
     */
    protected void dispatchWiUtr(Long inWiGkey, String inUtrName, String inChsId) {
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction inWi = WorkInstruction.hydrate(inWiGkey);
            Che utrChe = Che.findCheByShortName(inUtrName, ContextHelper.getThreadYard());
            if (inChsId != null) {
                utrChe.setHasTrailer((long) HasTrailer.HAS_SPECIFIC_TRAILER.toSerialValue());
                utrChe.setCheAttachedChassisId(inChsId);
            }
            WorkAssignment wa = WorkAssignment.create(utrChe);
            inWi.updateWiItvWorkAssignment(wa);
            HibernateApi.getInstance().save(inWi);
        }).throwIfError();
    }

    /**
     * Opens its own Hibernate scope at yard 1111, purges and recreates the unit as a yard storage
     * visit, plans a WI at the origin with move number 1.0 and sets its line operator. It returns
     * only the WI gkey, because the entity is not used after the scope ends.
     */
    protected Long planUnitYardMove(String inUnitId, String inOrigin, String inDestination) {
        this.startHibernateAtYard1111();
        this.purgeUnitsByEqId(inUnitId);
        Long ufvGkey = (Long) this.createUfv(inUnitId, UfvTransitStateEnum.S40_YARD, UnitCategoryEnum.STORAGE);
        WorkInstruction wi = null;

        try {
            // The origin becomes the WI's position through createYardWiForUfv.
            LocPosition wiLocPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inOrigin, null, null, false);
            wi = createYardWiForUfv(ufvGkey, wiLocPos, 1.0);
            assertNotNull(wi);
            UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);

            ufv.getUfvUnit().updateLineOperator(LineOperator.findOrCreateLineOperator("POPEYE"));
        } catch (BizViolation inBizViolation) {
            // A BizViolation fails the test with its full stack trace instead of propagating.
            fail(ExceptionUtils.getStackTrace(inBizViolation));
        }

        // The scope is closed before returning, so callers re-hydrate the WI by gkey in their own
        // sessions.
        this.endHibernate();
        return wi.getWiGkey();
    }
}
