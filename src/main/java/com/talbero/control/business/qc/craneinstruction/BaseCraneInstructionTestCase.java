/*
 * Supplies setup and assertion helpers for tests of crane instructions built from work
 * instructions. setUp uses a static flag to build shared fixtures only once: three QC Che records,
 * the APRN and EQPC logical blocks, a ship bin model and a vessel visit. On every test it then
 * turns crane instruction creation on through the QCCSCI parameter, puts the visit back to WORKING
 * and purges moves and history. Comparison helpers check a CraneInstruction field by field against
 * expected values or against a WorkInstruction. Create and delete helpers expect either success or
 * a BizViolation with a given message key, and a polling count helper waits for instructions that
 * appear later. Callers wrap helper calls between startHibernateAtYard1111 and endHibernate, as
 * setUp and the subclass do.
 */
package com.talbero.control.business.qc.craneinstruction;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.VesselTestUtils;
import com.talbero.control.business.atoms.CraneInstructionStatusEnum;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.business.model.CraneInstruction;
import com.talbero.control.eventbus.processors.CraneInstructionForWiEventBusProcessor;
import com.talbero.framework.eventbus.api.IEventBusProcessor;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is a helper base class for testing crane instructions.
 */
public class BaseCraneInstructionTestCase extends BaseControlTestCase {
    /**
     * @param inTestName name of test
     */
    public BaseCraneInstructionTestCase(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Full check for an instruction derived from a WI. It covers the presumed WI gkey and unit id,
     * PLANNED status, the WI's sequence, NONE suspend state, the WI's work queue, the twin and
     * tandem flags, and the slot taken from the WI's from-position. The first mismatch fails the
     * test.
     */
    public void assertCraneInstructionPropertiesMatchWi(@NotNull CraneInstruction inCraneInstruction,
                                                        @NotNull WorkInstruction inWorkInstruction) {

        // The @NotNull annotation does not stop a null at run time, so this gives a readable
        // failure before the getters below would throw NullPointerException.
        assertNotNull("Crane instruction cannot be null", inCraneInstruction);

        assertCraneInstructionPresumedWiDetails(inCraneInstruction, inWorkInstruction);

        // Status should always be planned
        assertCraneInstructionStatus(inCraneInstruction, CraneInstructionStatusEnum.PLANNED);

        // Sequence should always match the WI
        assertCraneInstructionSequence(inCraneInstruction, inWorkInstruction.getWiSequence());

        // Suspend state should be none
        assertCraneInstructionSuspendState(inCraneInstruction, WiSuspendStateEnum.NONE);

        // WorkQueue should always match the WI
        assertCraneInstructionWorkQueue(inCraneInstruction, inWorkInstruction.getWiWorkQueue());

        // Twin flags should match the WI
        final TwinWithEnum expectedTwinTwinFlag = (inWorkInstruction.getWiTwinIntendedFetch())
                ? inWorkInstruction.getWiTwinWith() // Only expect a twin if the intended twin fetch field is true
                : TwinWithEnum.NONE; // If it's false, then the CI should have a twin flag of none.
        // Suppose a WI has a twin-with value set but getWiTwinIntendedFetch() is false. The
        // expected value is then NONE, not the WI's twin-with, so the WI's own twin-with value
        // only counts when intended fetch is true.
        assertCraneInstructionTwinFlags(inCraneInstruction, expectedTwinTwinFlag);

        // Tandem flags should always match the WI
        assertCraneInstructionTandemFlags(inCraneInstruction, inWorkInstruction.getWiIsTandemWithPrevious(),
                inWorkInstruction.getWiIsTandemWithNext());

        // Position should always match the WI from position
        assertCraneInstructionPosition(inCraneInstruction, inWorkInstruction.getWiFromPosition());
    }

    /**
     * Shortcut for the common case in which both tandem flags are expected to be false.
     */
    public void assertCraneInstruction(@NotNull CraneInstruction inCraneInstruction,
                                       @NotNull Long inExpectedSeq,
                                       @NotNull WorkQueue inExpectedWq,
                                       @NotNull TwinWithEnum inExpectedTwinWithEnum) {
        assertCraneInstruction(inCraneInstruction, inExpectedSeq, inExpectedWq, inExpectedTwinWithEnum, false, false);
    }

    /**
     * Checks only sequence, work queue, twin and tandem flags; status, suspend state, position and
     * presumed WI details are left unchecked. The primitive booleans are autoboxed to the Boolean
     * parameters of the tandem helper.
     */
    public void assertCraneInstruction(@NotNull CraneInstruction inCraneInstruction,
                                       @NotNull Long inExpectedSeq,
                                       @NotNull WorkQueue inExpectedWq,
                                       @NotNull TwinWithEnum inExpectedTwinWithEnum,
                                       @Nullable boolean inExpectedTandemWithPrev,
                                       @Nullable boolean inExpectedTandemWithNext) {
        // Assertions run in this order, so a wrong sequence is reported even if other fields also
        // differ.
        assertCraneInstructionSequence(inCraneInstruction, inExpectedSeq);
        assertCraneInstructionWorkQueue(inCraneInstruction, inExpectedWq);
        assertCraneInstructionTwinFlags(inCraneInstruction, inExpectedTwinWithEnum);
        assertCraneInstructionTandemFlags(inCraneInstruction, inExpectedTandemWithPrev, inExpectedTandemWithNext);
    }

    /**
     * Links the instruction to its source WI by two values. The WI gkey must equal the presumed WI
     * gkey, and the primary equipment id from getWiUfv() must equal the presumed unit id.
     */
    public void assertCraneInstructionPresumedWiDetails(@NotNull CraneInstruction inCraneInstruction,
                                                        @NotNull WorkInstruction inWorkInstruction) {
        assertEquals("Expecting crane instruction's presumed wi gkey matches",
                inWorkInstruction.getWiGkey(),
                inCraneInstruction.getCiPresumedWiGkey());

        assertEquals("Expecting crane instruction's presumed unit id matches",
                inWorkInstruction.getWiUfv().getPrimaryEqId(),
                inCraneInstruction.getCiPresumedUnitId());
    }

    // -------------------------------------------------------------
    // Helper methods.
    // -------------------------------------------------------------

    public void assertCraneInstructionStatus(@NotNull CraneInstruction inCraneInstruction,
                                             @NotNull CraneInstructionStatusEnum inExpectedStatus) {
        // Each single-field helper puts the instruction's string form into the failure message, so
        // a failing test names the instruction involved.
        assertEquals("Expecting status of " + inCraneInstruction + " to be ",
                inExpectedStatus,
                inCraneInstruction.getCiStatus());
    }

    public void assertCraneInstructionSuspendState(@NotNull CraneInstruction inCraneInstruction,
                                                   @NotNull WiSuspendStateEnum inWiSuspendStateEnum) {
        assertEquals("Expecting suspend state of " + inCraneInstruction + " to be ",
                inWiSuspendStateEnum,
                inCraneInstruction.getCiSuspendState());
    }

    public void assertCraneInstructionSequence(@NotNull CraneInstruction inCraneInstruction,
                                               @NotNull Long inExpectedSeq) {
        assertEquals("Expecting sequence of " + inCraneInstruction + " to be ",
                inExpectedSeq,
                inCraneInstruction.getCiSlotSequence());
    }

    public void assertCraneInstructionWorkQueue(@NotNull CraneInstruction inCraneInstruction,
                                                @NotNull WorkQueue inExpectedWq) {
        assertEquals("Expecting workqueue of " + inCraneInstruction + " to be ",
                inExpectedWq,
                inCraneInstruction.getCiWorkQueue());
    }

    public void assertCraneInstructionTwinFlags(@NotNull CraneInstruction inCraneInstruction,
                                                @NotNull TwinWithEnum inExpectedTwinWithEnum) {
        assertEquals("Expecting twin flag of " + inCraneInstruction + "to be ",
                inExpectedTwinWithEnum,
                inCraneInstruction.getCiSlotTwinWith());
    }

    public void assertCraneInstructionTandemFlags(@NotNull CraneInstruction inCraneInstruction,
                                                  @NotNull Boolean inIsExpectedTandemWithPrev,
                                                  @NotNull Boolean inIsExpectedTandemWithNext) {
        assertEquals("Expecting the tandem with previous of " + inCraneInstruction + " to be ",
                inIsExpectedTandemWithPrev,
                inCraneInstruction.getCiSlotIsTandemWithPrevious());
        assertEquals("Expecting the tandem with next of" + inCraneInstruction + " to be ",
                inIsExpectedTandemWithNext,
                inCraneInstruction.getCiSlotIsTandemWithNext());
    }

    /**
     * Compares all five slot parts: location id, location gkey, slot name, tier and bin. The
     * position counts as matching only if every one agrees.
     */
    public void assertCraneInstructionPosition(@NotNull CraneInstruction inCraneInstruction,
                                               @NotNull LocPosition inExpectedPosition) {
        // All the parts
        assertEquals("Expecting " + inCraneInstruction + " pos loc Id to be ",
                inExpectedPosition.getPosLocId(),
                inCraneInstruction.getCiSlotLocId());
        assertEquals("Expecting " + inCraneInstruction + " pos loc gkey to be ",
                inExpectedPosition.getPosLocGkey(),
                inCraneInstruction.getCiSlotLocGkey());
        assertEquals("Expecting " + inCraneInstruction + " pos loc slot to be ",
                inExpectedPosition.getPosSlot(),
                inCraneInstruction.getCiSlotName());
        assertEquals("Expecting " + inCraneInstruction + " pos loc tier to be ",
                inExpectedPosition.getPosTier(),
                inCraneInstruction.getCiSlotPosTier());
        assertEquals("Expecting " + inCraneInstruction + " pos loc bin to be ",
                inExpectedPosition.getPosBin(),
                inCraneInstruction.getCiSlotBin());
    }

    /**
     * Looks the instruction up by slot rather than by key and returns it, so callers can go on to
     * compare its properties.
     */
    public CraneInstruction assertCraneInstructionExists(@NotNull LocPosition inPosition) {
        CraneInstruction ci = CraneInstruction.findCraneInstructionForSlot(inPosition);
        assertNotNull("Expecting to find a crane instruction for " + inPosition, ci);
        return ci;
    }

    public void assertCraneInstructionDoesNotExist(@NotNull LocPosition inPosition) {
        // Uses the same slot lookup as assertCraneInstructionExists; a non-null result means an
        // instruction was created for this position.
        CraneInstruction ci = CraneInstruction.findCraneInstructionForSlot(inPosition);
        assertNull("Not expecting to find a crane instruction for " + inPosition, ci);
    }

    public void assertCreateCraneInstructionFails(WorkInstruction inWorkInstruction, PropertyKey inExpectedPropertyKey) {
        // A non-null key makes the attempt pass only if findOrCreateCraneInstruction throws a
        // BizViolation carrying exactly that message key.
        createCraneInstruction(inWorkInstruction, inExpectedPropertyKey);
    }

    @NotNull
    public CraneInstruction assertCreateCraneInstructionSucceeds(WorkInstruction inWorkInstruction) {
        // Passing null as the expected key means any BizViolation fails the test, so a null result
        // here can only come from findOrCreateCraneInstruction itself.
        CraneInstruction ci = createCraneInstruction(inWorkInstruction, null);
        assertNotNull("Expecting crane instruction to be created", ci);
        return ci;
    }

    public void assertCraneInstructionExists(Serializable inCiGkey) {
        // Looks the instruction up by primary key rather than by slot, so it still works after the
        // slot data has changed.
        assertNotNull("Expecting to find a crane instruction", findCraneInstructionByCiGkey(inCiGkey));
    }

    public void assertCraneInstructionDoesNotExist(Serializable inCiGkey) {
        assertNull("Not expecting to find a crane instruction", findCraneInstructionByCiGkey(inCiGkey));
    }

    public void assertDeleteCraneInstructionSucceeds(CraneInstruction inCraneInstruction) {
        // Null expected key: the delete must complete without a BizViolation.
        deleteCraneInstruction(inCraneInstruction, null);
    }

    public void assertDeleteCraneInstructionFails(CraneInstruction inCraneInstruction, PropertyKey inExpectedPropertyKey) {
        deleteCraneInstruction(inCraneInstruction, inExpectedPropertyKey);
    }

    protected void allowCreationOfCraneInstruction() {
        // setUp calls this for every test, so creation is enabled unless a test turns it off
        // through disallowCreationOfCraneInstruction.
        ArgoTestUtil.createOrUpdateEcParameter("QCCSCI", "1");
    }

    protected void disallowCreationOfCraneInstruction() {
        // Used by tests that check no instruction appears; such a test must call this in its own
        // session before planning.
        ArgoTestUtil.createOrUpdateEcParameter("QCCSCI", "0");
    }

    protected void resetVisitPhase() throws BizViolation {
        // The visit is found at the thread's facility by CV_ID and must already exist, as setUp
        // creates it during its one-time block. Forcing WORKING stops a phase change made in one
        // test from carrying into the next.
        CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL, CV_ID);
        assertNotNull(cv);
        cv.setFieldValue(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.WORKING);
    }

    protected IBusEvent getWiCreatedEvent(Serializable inWiGkey) {
        // Builds a DB_ENTITY_CREATED event for entity "WorkInstruction", keyed by WI_GKEY, with
        // the gkey as its only attribute. It lets tests feed the processor directly instead of
        // through real persistence.
        Map<MetafieldId, Serializable> attributes = new HashMap<MetafieldId, Serializable>();
        attributes.put(MovesField.WI_GKEY, inWiGkey);
        return new BaseBusEvent(
                getTestUserContextAtYrd1111(), BusEventTypeEnum.DB_ENTITY_CREATED.getKey(), "WorkInstruction",
                MovesField.WI_GKEY, attributes);
    }

    protected IBusEvent getWiDeletedEvent(Serializable inWiGkey) {
        Map<MetafieldId, Serializable> attributes = new HashMap<MetafieldId, Serializable>();
        attributes.put(MovesField.WI_GKEY, inWiGkey);
        // Same shape as the created event; only the event type key differs.
        return new BaseBusEvent(
                getTestUserContextAtYrd1111(), BusEventTypeEnum.DB_ENTITY_DELETED.getKey(), "WorkInstruction",
                MovesField.WI_GKEY, attributes);
    }

    @Nullable
    protected PointOfWork getPow() {
        // Finds the point of work named QC_ID1 in the thread's yard, so a yard must be set on the
        // thread, as it is inside startHibernateAtYard1111 sessions.
        return PointOfWork.findPointOfWorkByName(QC_ID1, ContextHelper.getThreadYard());
    }

    protected PointOfWork getPow2() {
        return PointOfWork.findPointOfWorkByName(QC_ID2, ContextHelper.getThreadYard());
    }

    protected PointOfWork getPow3() {
        return PointOfWork.findPointOfWorkByName(QC_ID3, ContextHelper.getThreadYard());
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Runs on every test, before the one-time block, so each test starts with the yard model
        // YARD_MODEL_CODE.
        changeModelForYard1111(YARD_MODEL_CODE);

        LogUtils.setLogLevel(CraneInstruction.class, Level.DEBUG);
        LogUtils.setLogLevel(CraneInstructionForWiEventBusProcessor.class, Level.DEBUG);

        // _testEnvInitialized is static and declared here, so every subclass and test instance
        // loaded in the same class loader shares one fixture build.
        if (!_testEnvInitialized) {
            startHibernateAtYard1111();
            // Only the first QC's primary key is kept; the other two QCs are created but their
            // keys are not stored.
            _qcKey = initQc(QC_ID1, QCTP1);
            initQc(QC_ID2, QCTP2);
            initQc(QC_ID3, QCTP3);

            // Make sure the apron and equipment logical blocks exist
            YardTestUtils.findOrCreateLogicalBlock("APRN", YardBlockPurposeEnum.APRN);
            YardTestUtils.findOrCreateLogicalBlock("EQPC", YardBlockPurposeEnum.EQPC);

            // The session is closed before loading the ship model, because
            // loadShipBinModelForVesselClass opens and closes its own session to verify the bin
            // model.
            endHibernate();

            loadShipBinModelForVesselClass(VESSEL_CLASS_ID, SHIP_FILE_LOCATION);

            startHibernateAtYard1111();
            // The vessel visit is created in a new session after the bin model for VESSEL_CLASS_ID
            // has been loaded and verified.
            ControlLoadDischargeTestUtils.createTestVesselVisit(CV_ID, VESSEL_CLASS_ID, LINE_ID);
            endHibernate();

            // The flag is set only after every step above returns. If any step throws, the next
            // setUp runs the whole block again.
            _testEnvInitialized = true;
        }

        startHibernateAtYard1111();

        // Make tests allow crane instruction creation by default
        allowCreationOfCraneInstruction();

        // Must run inside the session opened above, and after the one-time block has created the
        // CV_ID visit.
        resetVisitPhase();

        // Purge all moves and history. Want to keep the rest of the data, including Qcs.
        ControlTestUtils.purgeMovesAndHistory();
        // Ends the per-test setup session, so each test opens its own sessions.
        endHibernate();
    }

    /**
     * Creates or finds the Che for the given QC id and type and returns its primary key; an
     * assertion fails if no Che is returned.
     */
    protected Serializable initQc(@NotNull String inQcId, @NotNull String inQcTp) {
        Che qcChe = ControlTestUtils.initQcChe(inQcId, inQcTp);
        assertNotNull(qcChe);
        return qcChe.getPrimaryKey();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    protected static IEventBusProcessor getEventBusProcessor() {
        // Fetches the bean named ciForWiEventBusProcessor from the portal application context and
        // casts it to IEventBusProcessor.
        return (IEventBusProcessor) PortalApplicationContext.getBean("ciForWiEventBusProcessor");
    }

    protected void loadShipBinModelForVesselClass(@NotNull String inVesselClassId,
                                                  @NotNull String inShipFileLocation) {
        // Loaded before any session is opened here; setUp calls this method between sessions, and
        // only the verification below runs inside one.
        VesselTestUtils.loadShipBinModelForVesselClass(inVesselClassId, inShipFileLocation);
        startHibernateAtYard1111();
        VesselTestUtils.assertVesselClassHasBinModel(inVesselClassId);
        endHibernate();
    }

    protected static void assertCraneInstructionComplete(CraneInstruction inCraneInstruction, boolean inIsComplete) {
        String textIsComplete = inIsComplete ? "complete" : "not complete";
        String testAssert = "Crane Instruction " + inCraneInstruction + " should be " + textIsComplete;
        // The message says whether "complete" or "not complete" was expected, so a failure shows
        // which way the state was wrong.
        assertEquals(testAssert, inIsComplete, inCraneInstruction.isComplete());
    }

    /**
     * Polls until the count matches or the timeout passes, and returns the last count seen so the
     * caller's assertEquals can report the real value. For example, expected 4 with 3000 ms
     * queries about every 500 ms, for at most about seven queries. With a timeout of 0 it queries
     * exactly once.
     */
    public int getCraneInstructionCount(int inExpectedCount, int inTimeOutMs) {
        long giveUpMillis = ArgoUtils.timeNowMillis() + inTimeOutMs;
        while (true) {
            DomainQuery query = QueryUtils.createDomainQuery(CraneInstruction.class.getSimpleName());
            // Counts every CraneInstruction row with no filter, so instructions left from other
            // sources affect the result.
            int actualCount = HibernateApi.getInstance().findCountByDomainQuery(query);
            if (inExpectedCount == actualCount) {
                return actualCount;
            }
            // The deadline is checked only after a query, so even an expired or zero timeout gets
            // one real count.
            if (ArgoUtils.timeNowMillis() >= giveUpMillis) {
                return actualCount;
            }
            try {
                LOGGER.info("Sleeping before querying the crane instructions");
                Thread.sleep(500);
            } catch (InterruptedException exception) {
                // An interrupted sleep fails the test at once instead of continuing to poll.
                failOnException("failed while sleeping ", exception);
            }
        }
    }

    public void assertCraneInstructionCount(int inExpectedCount) {
        // A zero timeout means one immediate count with no waiting.
        assertCraneInstructionCount(inExpectedCount, 0);
    }

    public void assertCraneInstructionCount(int inExpectedCount, int inTimeoutMs) {
        // The expected count goes both to the poll, as its stop condition, and to assertEquals.
        assertEquals("Expecting number of crane instructions to be", inExpectedCount,
                getCraneInstructionCount(inExpectedCount, inTimeoutMs));
    }

    /**
     * Shared by the create helpers. A null key means success is required; a non-null key means a
     * BizViolation with that key is required. It returns null whenever a violation was thrown.
     */
    @Nullable
    private static CraneInstruction createCraneInstruction(WorkInstruction inWorkInstruction,
                                                           @Nullable PropertyKey inExpectedPropertyKey) {
        CraneInstruction ci = null;

        try {
            // findOrCreateCraneInstruction may return an existing instruction instead of a new
            // one.
            ci = CraneInstruction.findOrCreateCraneInstruction(inWorkInstruction);

            if (inExpectedPropertyKey != null) {
                // fail throws an assertion error, which the BizViolation catch below does not
                // handle, so the test stops here.
                fail("Expecting a biz violation");
            }
        } catch (BizViolation inBizViolation) {
            if (inExpectedPropertyKey == null) {
                fail("Not expecting a biz violation");
            } else {
                // The violation's message key must equal the expected key exactly; a different key
                // fails the test.
                assertEquals("Expecting the biz violation",
                        inExpectedPropertyKey, inBizViolation.getMessageKey());
            }
        }

        return ci;
    }

    /**
     * Same expect-success or expect-violation contract as createCraneInstruction, applied to
     * delete().
     */
    private static void deleteCraneInstruction(CraneInstruction inCraneInstruction,
                                               @Nullable PropertyKey inExpectedPropertyKey) {
        try {
            inCraneInstruction.delete();

            if (inExpectedPropertyKey != null) {
                fail("Expecting a biz violation");
            }
        } catch (BizViolation inBizViolation) {
            if (inExpectedPropertyKey == null) {
                fail("Not expecting a biz violation");
            } else {
                assertEquals("Expecting the biz violation",
                        inExpectedPropertyKey, inBizViolation.getMessageKey());
            }
        }
    }

    private static CraneInstruction findCraneInstructionByCiGkey(Serializable inCiGkey) {
        // The exists and does-not-exist helpers by gkey rely on this returning null when nothing
        // has that key.
        return (CraneInstruction) HibernateApi.getInstance().get(CraneInstruction.class, inCiGkey);
    }

    /**
     * Set only during the first setUp and then kept for later tests, since the one-time block is
     * skipped afterwards.
     */
    protected static Serializable _qcKey = null;

    // Vessel stuff
    protected static final String VESSEL_CLASS_ID = "OMIA";
    /**
     * Visit id used both to create the visit once and to reset its phase before each test.
     */
    protected static final String CV_ID = "OOLVV01";
    protected static final String LINE_ID = "OOCL";

    // QCs, units, etc.
    protected static final String QC_ID1 = "QC101";
    protected static final String QC_ID2 = "QC102";
    protected static final String QC_ID3 = "QC103";

    protected static final String QCTP1 = "QC101T";
    protected static final String QCTP2 = "QC102T";
    protected static final String QCTP3 = "QC103T";

    protected static final String UNIT1 = "TEST0000001";
    protected static final String UNIT2 = "TEST0000002";
    protected static final String UNIT3 = "TEST0000003";
    protected static final String UNIT4 = "TEST0000004";
    protected static final String UNIT5 = "TEST0000005";
    protected static final String UNIT6 = "TEST0000006";
    protected static final String UNIT7 = "TEST0000007";
    protected static final String UNIT8 = "TEST0000008";
    protected static final String UNIT9 = "TEST0000009";
    protected static final String UNIT10 = "TEST0000010";

    // Ship file location
    protected static final String SHIP_FILE_LOCATION = "testdata/OOL.OMIA.OOCL MIAMI.nsd";

    protected static boolean _testEnvInitialized = false;

    /**
     * Passed to changeModelForYard1111 at the start of every setUp.
     */
    private static final String YARD_MODEL_CODE = "85383";

    //Rest resources
    protected static final String CONTROL_REST_BEANS = "com.talbero.control.rest.beans";
    protected static final String CONTROL_REST_PACKAGE = "com.talbero.control.rest.resources";

    //Logger
    private final static Logger LOGGER = Logger.getLogger(BaseCraneInstructionTestCase.class);
}
