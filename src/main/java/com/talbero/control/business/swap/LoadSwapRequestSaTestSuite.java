package com.talbero.control.business.swap;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

/**
 * Integration tests for LoadSwapRequestByN4 that run against the yard 1111 session. Each test
 * plans a load, drives the units through quay crane positions, and checks what the request reports
 * at each position.
 */
public class LoadSwapRequestSaTestSuite extends BaseLoadSwapTestCase {

    public LoadSwapRequestSaTestSuite(@NotNull String inS) { super(inS); }

    @Override
    protected void setUp() throws Exception {
        // The model is switched before the base setup runs, so the base setup works against the
        // BASLOSWAP model.
        changeModelForYard1111("BASLOSWAP");
        super.setUp();
        // The flag is static and is never reset, so the one-time setup runs once per JVM and is
        // shared by every test in it.
        if (!_testEnvInitialized) {           // 1-time per jvm
            performOneTimeSetup();
            _testEnvInitialized = true;
        }
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * Set only after performOneTimeSetup returns. If that setup throws, the next test runs it
     * again.
     */
    private static boolean _testEnvInitialized;

    /**
     * Get a fresh load - lift it, track lifts and positions from portal trolley to double cycle platform
     * and on to the main trolley spreader. Then make sure the load swap request object returns expected results: the
     * position types from ECI position should be correct and isPlannedAsTandem returns false.
     */
    public void testLoadSwapRequestForSingle() throws BizViolation {
        // The hydrated work instruction is kept in a field so that its gkey can be read outside
        // this session by the lift helpers that follow.
        sessionForYard1111().invokeRunnable(() -> {
            Serializable wiGkey = ControlLoadDischargeTestUtils.planSingleLoad("VV64025", "QC64", "NCCU1286092",
                    "120882");
            _wi1 = WorkInstruction.hydrate(wiGkey);
        });
        //Perform agv pulloff
        final long waGkey1 = performLiftFromAgv(_wi1.getWiGkey(), "NCCU1286092", "QCSPREADER.QC64.P.C.C");
        //Verify that the load swap request object returns expected values
        final long qcflPortalEceventGkey = getMostRecentEcEvent(waGkey1);
        // The checks run inside the session. The outer assertFalse on hasError is what makes the
        // test fail when the session reports an error.
        assertFalse(sessionForYard1111().invokeRunnable(() -> {
            LoadSwapRequestByN4 loadSwapRequest = getLoadSwapRequest(_wi1.getWiGkey(), qcflPortalEceventGkey, EciPosType.QCSPREADER);
            assertTrue("Should be the first lift of QC", loadSwapRequest.isFirstLiftOfQcWa());
            assertNull("There should not be any tandem occupant", loadSwapRequest.getTandemPlatformOccupant());
            assertFalse("Should return false for a tandem move", loadSwapRequest.isPlannedAsTandem());
            assertFalse("Last recorded position should not be main trolley", loadSwapRequest.isLastRecordedEciPosMainTrolley());
            assertFalse("Last recorded position should not be platform", loadSwapRequest.isLastRecordedEciPosPlatform());
            assertTrue("Last recorded position should be portal trolley", loadSwapRequest.isLastRecordedEciPosPortalTrolley());
            // For a single plan the timing stays FIRST_LIFT_OF_QC_WA at every position: spreader,
            // platform and main trolley.
            assertEquals("Swap trigger event enum should be", LoadSwapTimingEnum.FIRST_LIFT_OF_QC_WA, loadSwapRequest.getLoadSwapTimingEnum());
        }).hasError());
        //Perform portal trolley to platform move
            performPortalToPlatformMove(waGkey1, "NCCU1286092", "QCPLATFORM.QC64.LS.C");
        //Again verify request object values
        final long qcplPlatformEcEventGkey = getMostRecentEcEvent(waGkey1);
        assertFalse(sessionForYard1111().invokeRunnable(() -> {
            LoadSwapRequestByN4 loadSwapRequest = getLoadSwapRequest(_wi1.getWiGkey(), qcplPlatformEcEventGkey, EciPosType.QCPLATFORM);
            assertNull("There should not be any tandem occupant", loadSwapRequest.getTandemPlatformOccupant());
            assertFalse("Should return true for a tandem move", loadSwapRequest.isPlannedAsTandem());
            assertFalse("Last recorded position should not be main trolley", loadSwapRequest.isLastRecordedEciPosMainTrolley());
            assertFalse("Last recorded position should be portal trolley", loadSwapRequest.isLastRecordedEciPosPortalTrolley());
            assertTrue("Last recorded position should not be platform", loadSwapRequest.isLastRecordedEciPosPlatform());
            assertEquals("Swap trigger event enum should be", LoadSwapTimingEnum.FIRST_LIFT_OF_QC_WA, loadSwapRequest.getLoadSwapTimingEnum());
        }).hasError());
        //Perform platform to main trolley move
            performMainLiftFromPlatform(waGkey1, "NCCU1286092", "QCPLATFORM.QC64.LS.C", "QCSPREADER.QC64.M.LS.C");
        //Again verify request object values
        final long qcflMainTrolley = getMostRecentEcEvent(waGkey1);
        assertFalse(sessionForYard1111().invokeRunnable(() -> {
            LoadSwapRequestByN4 loadSwapRequest = getLoadSwapRequest(_wi1.getWiGkey(), qcflMainTrolley, EciPosType.QCSPREADER);
            assertNull("There should not be any tandem occupant", loadSwapRequest.getTandemPlatformOccupant());
            // This is the second lift within the same work assignment, after the platform drop, so
            // it is no longer the first lift.
            assertFalse("Should not be the first lift of QC", loadSwapRequest.isFirstLiftOfQcWa());
            assertFalse("Should return true for a tandem move", loadSwapRequest.isPlannedAsTandem());
            assertTrue("Last recorded position should not be main trolley", loadSwapRequest.isLastRecordedEciPosMainTrolley());
            assertFalse("Last recorded position should be portal trolley", loadSwapRequest.isLastRecordedEciPosPortalTrolley());
            assertFalse("Last recorded position should not be platform", loadSwapRequest.isLastRecordedEciPosPlatform());
            assertEquals("Swap trigger event enum should be", LoadSwapTimingEnum.FIRST_LIFT_OF_QC_WA, loadSwapRequest.getLoadSwapTimingEnum());
        }).hasError());
    }

    /**
     * Get fresh tandem load - lift it, track lifts and positions from portal trolley to platform and then main trolley
     * Then make sure the LoadSwapRequestByN4 object returns expected results: the position types from ECI position
     * should be correct and isFirstLiftOfQcWa and isPlannedAsTandem return true.
     */
    public void testLoadSwapRequestForTandem() throws BizViolation {
        //Plan a tandem load
        sessionForYard1111().invokeRunnable(() -> {
            // Index 0 of the returned gkeys is the unit that gets lifted here; index 1 is its
            // tandem partner.
            Serializable[] wiGkeys = ControlLoadDischargeTestUtils.planTandemLoad("VV64025", "QC64",
                    "NCCU1286092", "MOAU0215223", "120882", "120682");
            _wi1 = WorkInstruction.hydrate(wiGkeys[0]);
            _wi2 = WorkInstruction.hydrate(wiGkeys[1]);
        });
        //Perform agv pulloff
        final long waGkey1 = performLiftFromAgv(_wi1.getWiGkey(), "NCCU1286092", "QCSPREADER.QC64.P.C.C");
        //Verify that the load swap request object returns expected values
        final long qcflPortalEceventGkey = getMostRecentEcEvent(waGkey1);
        assertFalse(sessionForYard1111().invokeRunnable(() -> {
            LoadSwapRequestByN4 loadSwapRequest = getLoadSwapRequest(_wi1.getWiGkey(), qcflPortalEceventGkey, EciPosType.QCSPREADER);
            assertTrue("Should be the first lift of QC", loadSwapRequest.isFirstLiftOfQcWa());
            assertNull("There should not be any tandem occupant", loadSwapRequest.getTandemPlatformOccupant());
            assertTrue("Should return true for a tandem move", loadSwapRequest.isPlannedAsTandem());
            assertFalse("Last recorded position should not be main trolley", loadSwapRequest.isLastRecordedEciPosMainTrolley());
            assertFalse("Last recorded position should not be platform", loadSwapRequest.isLastRecordedEciPosPlatform());
            assertTrue("Last recorded position should be portal trolley", loadSwapRequest.isLastRecordedEciPosPortalTrolley());
            // A tandem plan gives TANDEM_PAIR_ON_PLATFORM even though only one unit has been
            // lifted, and only by the portal trolley.
            assertEquals("Swap trigger event enum should be", LoadSwapTimingEnum.TANDEM_PAIR_ON_PLATFORM, loadSwapRequest.getLoadSwapTimingEnum());
        }).hasError());
        //Perform portal trolley to platform move
        performPortalToPlatformMove(waGkey1, "NCCU1286092", "QCPLATFORM.QC64.LS.C");
        //Again verify request object values
        final long qcplPlatformEcEventGkey = getMostRecentEcEvent(waGkey1);
        assertFalse(sessionForYard1111().invokeRunnable(() -> {
            LoadSwapRequestByN4 loadSwapRequest = getLoadSwapRequest(_wi1.getWiGkey(), qcplPlatformEcEventGkey, EciPosType.QCPLATFORM);
            assertNull("There should not be any tandem occupant", loadSwapRequest.getTandemPlatformOccupant());
            assertTrue("Should return true for a tandem move", loadSwapRequest.isPlannedAsTandem());
            assertFalse("Last recorded position should not be main trolley", loadSwapRequest.isLastRecordedEciPosMainTrolley());
            assertFalse("Last recorded position should be portal trolley", loadSwapRequest.isLastRecordedEciPosPortalTrolley());
            assertTrue("Last recorded position should not be platform", loadSwapRequest.isLastRecordedEciPosPlatform());
            assertEquals("Swap trigger event enum should be", LoadSwapTimingEnum.TANDEM_PAIR_ON_PLATFORM, loadSwapRequest.getLoadSwapTimingEnum());
        }).hasError());
        //Perform platform to main trolley move
        performMainLiftFromPlatform(waGkey1, "NCCU1286092", "QCPLATFORM.QC64.LS.C", "QCSPREADER.QC64.M.LS.C");
        //Again verify request object values
        final long qcflMainTrolley = getMostRecentEcEvent(waGkey1);
        assertFalse(sessionForYard1111().invokeRunnable(() -> {
            LoadSwapRequestByN4 loadSwapRequest = getLoadSwapRequest(_wi1.getWiGkey(), qcflMainTrolley, EciPosType.QCSPREADER);
            assertNull("There should not be any tandem occupant", loadSwapRequest.getTandemPlatformOccupant());
            assertTrue("Should return true for a tandem move", loadSwapRequest.isPlannedAsTandem());
            assertTrue("Last recorded position should not be main trolley", loadSwapRequest.isLastRecordedEciPosMainTrolley());
            assertFalse("Last recorded position should be portal trolley", loadSwapRequest.isLastRecordedEciPosPortalTrolley());
            assertFalse("Last recorded position should not be platform", loadSwapRequest.isLastRecordedEciPosPlatform());
            assertEquals("Swap trigger event enum should be", LoadSwapTimingEnum.TANDEM_PAIR_ON_PLATFORM, loadSwapRequest.getLoadSwapTimingEnum());
        }).hasError());
    }

    /**
     * Get fresh tandem load - lift it 'as a single' from the agv then track lifts and positions to the platform and
     * main trolley - but instead of the regular portal position, the load is lifted from the agv by the main trolley.
     * Then make sure the LoadSwapRequestByN4 object returns expected results: the position types from ECI position
     * should be correct and isFirstLiftOfQcWa and isPlannedAsTandem return true.
     */
    public void testLoadSwapRequestForTandemPlanLiftedAsSingleByMain() throws BizViolation {
        sessionForYard1111().invokeRunnable(() -> {
            Serializable[] wiGkeys = ControlLoadDischargeTestUtils.planTandemLoad("VV64025", "QC64",
                    "NCCU1286092", "MOAU0215223", "120882", "120682");
            _wi1 = WorkInstruction.hydrate(wiGkeys[0]);
            _wi2 = WorkInstruction.hydrate(wiGkeys[1]);
        });
        //Pickup from the agv by the main trolley
        final long waGkey1 = performLiftFromAgv(_wi1.getWiGkey(), "NCCU1286092", "QCSPREADER.QC64.M.C.C");
        //Verify that the load swap request object returns expected values
        final long qcflMainEceventGkey = getMostRecentEcEvent(waGkey1);
        assertFalse(sessionForYard1111().invokeRunnable(() -> {
            LoadSwapRequestByN4 loadSwapRequest = getLoadSwapRequest(_wi1.getWiGkey(), qcflMainEceventGkey, EciPosType.QCSPREADER);
            assertTrue("Should return true for a tandem move", loadSwapRequest.isPlannedAsTandem());
            assertTrue("Should be the first lift of QC", loadSwapRequest.isFirstLiftOfQcWa());
            assertNull("There should not be any tandem occupant", loadSwapRequest.getTandemPlatformOccupant());
            // The first lift and the last main trolley position both hold at this point. The main
            // trolley lift does not by itself end first-lift status.
            assertTrue("Last recorded position should not be portal trolley", loadSwapRequest.isLastRecordedEciPosMainTrolley());
            assertFalse("Last recorded position should not be platform", loadSwapRequest.isLastRecordedEciPosPlatform());
            assertFalse("Last recorded position should be main trolley", loadSwapRequest.isLastRecordedEciPosPortalTrolley());
            assertEquals("Swap trigger event enum should be", LoadSwapTimingEnum.TANDEM_PAIR_ON_PLATFORM, loadSwapRequest.getLoadSwapTimingEnum());
        }).hasError());
        //Perform portal trolley to platform move
        performPortalToPlatformMove(waGkey1, "NCCU1286092", "QCPLATFORM.QC64.LS.C");
        //Again verify request object values
        final long qcplPlatformEcEventGkey = getMostRecentEcEvent(waGkey1);
        assertFalse(sessionForYard1111().invokeRunnable(() -> {
            LoadSwapRequestByN4 loadSwapRequest = getLoadSwapRequest(_wi1.getWiGkey(), qcplPlatformEcEventGkey, EciPosType.QCPLATFORM);
            assertTrue("Should return true for a tandem move", loadSwapRequest.isPlannedAsTandem());
            assertNull("There should not be any tandem occupant", loadSwapRequest.getTandemPlatformOccupant());
            assertFalse("Last recorded position should not be main trolley", loadSwapRequest.isLastRecordedEciPosMainTrolley());
            assertFalse("Last recorded position should be portal trolley", loadSwapRequest.isLastRecordedEciPosPortalTrolley());
            assertTrue("Last recorded position should not be platform", loadSwapRequest.isLastRecordedEciPosPlatform());
            assertEquals("Swap trigger event enum should be", LoadSwapTimingEnum.TANDEM_PAIR_ON_PLATFORM, loadSwapRequest.getLoadSwapTimingEnum());
        }).hasError());
        //Perform platform to main trolley move
        performMainLiftFromPlatform(waGkey1, "NCCU1286092", "QCPLATFORM.QC64.LS.C", "QCSPREADER.QC64.M.LS.C");
        //Again verify request object values
        final long qcflMainTrolley = getMostRecentEcEvent(waGkey1);
        assertFalse(sessionForYard1111().invokeRunnable(() -> {
            LoadSwapRequestByN4 loadSwapRequest = getLoadSwapRequest(_wi1.getWiGkey(), qcflMainTrolley, EciPosType.QCSPREADER);
            assertTrue("Should return true for a tandem move", loadSwapRequest.isPlannedAsTandem());
            assertNull("There should not be any tandem occupant", loadSwapRequest.getTandemPlatformOccupant());
            assertTrue("Last recorded position should not be main trolley", loadSwapRequest.isLastRecordedEciPosMainTrolley());
            assertFalse("Last recorded position should be portal trolley", loadSwapRequest.isLastRecordedEciPosPortalTrolley());
            assertFalse("Last recorded position should not be platform", loadSwapRequest.isLastRecordedEciPosPlatform());
            assertEquals("Swap trigger event enum should be", LoadSwapTimingEnum.TANDEM_PAIR_ON_PLATFORM, loadSwapRequest.getLoadSwapTimingEnum());
        }).hasError());
    }

    /**
     * Get fresh tandem load - lift 2 singles into a tandem - make sure the first lift in qc workassignment
     * returns that the workassignment is for tandem and is the first lift of qc wa. Then make sure the request
     * after the second lift of this tandem pair still returns true for planned as tandem.
     */
    public void testLoadSwapRequestForTandemPlanLiftedAsTandem() throws BizViolation {
        sessionForYard1111().invokeRunnable(() -> {
            Serializable[] wiGkeys = ControlLoadDischargeTestUtils.planTandemLoad("VV64025", "QC64",
                    "NCCU1286092", "MOAU0215223", "120882", "120682");
            _wi1 = WorkInstruction.hydrate(wiGkeys[0]);
            _wi2 = WorkInstruction.hydrate(wiGkeys[1]);
        });
        //Get both units though a lift from the agv in a tandem then verify request object values at the lift from the agv
        final long waGkey1 = performLiftFromAgv(_wi1.getWiGkey(), "NCCU1286092", "QCSPREADER.QC64.M.LS.C");
        final long qcflMainEceventGkey = getMostRecentEcEvent(waGkey1);
        assertFalse(sessionForYard1111().invokeRunnable(() -> {
            LoadSwapRequestByN4 loadSwapRequest = getLoadSwapRequest(_wi1.getWiGkey(), qcflMainEceventGkey, EciPosType.QCSPREADER);
            assertTrue("Should return true for a tandem move", loadSwapRequest.isPlannedAsTandem());
            assertTrue("Should be the first lift of QC", loadSwapRequest.isFirstLiftOfQcWa());
            assertTrue("Last recorded position should not be portal trolley", loadSwapRequest.isLastRecordedEciPosMainTrolley());
            assertEquals("Swap trigger event enum should be", LoadSwapTimingEnum.FIRST_LIFT_OF_QC_WA, loadSwapRequest.getLoadSwapTimingEnum());
        }).hasError());
        //Now lift second tandem unit
        final long waGkey2 = performLiftFromAgv(_wi2.getWiGkey(), "MOAU0215223", "QCSPREADER.QC64.M.LS.C");
        final long qcflMainEceventGkey2 = getMostRecentEcEvent(waGkey2);
        assertFalse(sessionForYard1111().invokeRunnable(() -> {
            LoadSwapRequestByN4 loadSwapRequest = getLoadSwapRequest(_wi1.getWiGkey(), qcflMainEceventGkey2, EciPosType.QCSPREADER);
            assertTrue("Should return true for a tandem move", loadSwapRequest.isPlannedAsTandem());
            assertTrue("Last recorded position should not be main trolley", loadSwapRequest.isLastRecordedEciPosMainTrolley());
            assertEquals("Swap trigger event enum should be", LoadSwapTimingEnum.FIRST_LIFT_OF_QC_WA, loadSwapRequest.getLoadSwapTimingEnum());
        }).hasError());
    }

    /**
     * Move both units of a tandem pair onto the platform, then make sure each load swap request finds the
     * other unit's work instruction as its tandem platform occupant.
     */
    public void testHasTandemOccupant() throws BizViolation {
        sessionForYard1111().invokeRunnable(() -> {
            Serializable[] wiGkeys = ControlLoadDischargeTestUtils.planTandemLoad("VV64025", "QC64",
                    "NCCU1286092", "MOAU0215223", "120882", "120682");
            _wi1 = WorkInstruction.hydrate(wiGkeys[0]);
            _wi2 = WorkInstruction.hydrate(wiGkeys[1]);
        });
        //Get first unit on the platform then verify no tandem occupant
        final long waGkey1 = performLiftFromAgv(_wi1.getWiGkey(), "NCCU1286092", "QCSPREADER.QC64.P.C.C");
        // The first unit goes to the LS platform slot, and the second unit goes to WS below. The
        // occupant only appears once both slots are filled.
        performPortalToPlatformMove(waGkey1, "NCCU1286092", "QCPLATFORM.QC64.LS.C");
        final long qcplPlatformEcEventGkey = getMostRecentEcEvent(waGkey1);
        assertFalse(sessionForYard1111().invokeRunnable(() -> {
            LoadSwapRequestByN4 loadSwapRequest = getLoadSwapRequest(_wi1.getWiGkey(), qcplPlatformEcEventGkey, EciPosType.QCPLATFORM);
            // With only one slot filled, the occupant is null.
            assertNull("There should not be any tandem occupant", loadSwapRequest.getTandemPlatformOccupant());
        }).hasError());
        //Get second unit to the other platform slot then verify tandem occupant
        final long waGkey2 = performLiftFromAgv(_wi2.getWiGkey(), "MOAU0215223", "QCSPREADER.QC64.P.C.C");
        performPortalToPlatformMove(waGkey2, "MOAU0215223", "QCPLATFORM.QC64.WS.C");
        final long qcplPlatform2EcEventGkey = getMostRecentEcEvent(waGkey2);
        assertFalse(sessionForYard1111().invokeRunnable(() -> {
            // The first request reuses the event gkey taken before the second unit moved. It now
            // finds an occupant where it found none earlier, so the occupant follows the current
            // platform state rather than the event.
            LoadSwapRequestByN4 loadSwapRequest1 = getLoadSwapRequest(_wi1.getWiGkey(), qcplPlatformEcEventGkey, EciPosType.QCPLATFORM);
            LoadSwapRequestByN4 loadSwapRequest2 = getLoadSwapRequest(_wi2.getWiGkey(), qcplPlatform2EcEventGkey, EciPosType.QCPLATFORM);
            // The expected work instructions are hydrated again inside this session before they
            // are compared with the occupant that is returned.
            assertEquals("Expecting to find a tandem occupant", WorkInstruction.hydrate(_wi2.getWiGkey()), loadSwapRequest1.getTandemPlatformOccupant());
            assertEquals("Expecting to find a tandem occupant", WorkInstruction.hydrate(_wi1.getWiGkey()), loadSwapRequest2.getTandemPlatformOccupant());
        }).hasError());
    }

    /**
     * Build a load swap request for the given work instruction and ecevent, checking the ECI position type on the way.
     */
    private static LoadSwapRequestByN4 getLoadSwapRequest(long inWiGkey, long inEcEventGkey, @NotNull EciPosType inExpectedEciPosType) {
        // This must run inside a session that has a thread user context. A missing context, work
        // instruction or event fails with a NullPointerException from checkNotNull.
        UserContext uc = Preconditions.checkNotNull(ContextHelper.getThreadUserContext());
        WorkInstruction wi = Preconditions.checkNotNull(WorkInstruction.hydrate(inWiGkey));
        EcEvent ecEvent = Preconditions.checkNotNull((EcEvent) HibernateApi.getInstance().get(EcEvent.class, inEcEventGkey));
        String eciPos = ecEvent.getEceventPosOperationalPosId();
        // The ECI position is derived from the event's operational position id together with the
        // unit's basic length.
        EciPosition eciPosition = new EciPosition(uc, eciPos, wi.getWiUfv().getBasicLength());
        // The position type is checked before the request is built, so a wrong position id fails
        // here and not later in the request's own checks.
        assertEquals(inExpectedEciPosType, eciPosition.getEciPosType());
        return new LoadSwapRequestByN4(wi, eciPosition, ecEvent);
    }

    /**
     * Get the most recent QCFL or QCPL ecevent for a given workassignment
     * @param inWaGkey workassignment GKey
     * @return gkey of most recent ecevent for a given workassignment
     */
    private long getMostRecentEcEvent(final Long inWaGkey) {
        // The gkey is carried out of the session lambda in a holder, because locals captured by
        // the lambda must be effectively final.
        AtomicReference<Long> ecEventGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
            assertNotNull(wa);
            Che che = wa.getWorkassignmentChe();
            // Only QCFL and QCPL events are matched, for this work assignment's CHE and gkey,
            // newest timestamp first.
            DomainQuery ecEventsDq = QueryUtils.createDomainQuery("EcEvent")
                    .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_ID, che.getCheId()))
                    .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, inWaGkey))
                    .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_TYPE_DESCRIPTION, Lists.newArrayList("QCFL", "QCPL")))
                    .addDqOrdering(Ordering.desc(ArgoField.ECEVENT_TIMESTAMP));
            // With the results capped at 1 and sorted descending, only the latest matching event
            // is returned.
            ecEventsDq.setDqMaxResults(1);
            //Grab latest ec event only
            List<EcEvent> ecEvents = HibernateApi.getInstance().findEntitiesByDomainQuery(ecEventsDq);
            if (!ecEvents.isEmpty()) {
                ecEventGkey.set(ecEvents.get(0).getEceventGkey());
            }
        });
        // If no event matched, the reference stays null, and unboxing it to long throws a
        // NullPointerException.
        return ecEventGkey.get();
    }
}
