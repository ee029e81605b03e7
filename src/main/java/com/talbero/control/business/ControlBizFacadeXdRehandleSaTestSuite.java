package com.talbero.control.business;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.bento.IEcBentoHelper;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.TestXpsTpcServer;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;

/**
 * Tests share static data and depend on run order. By name, testWiSetAsideForXdRehandles runs
 * first, and testXdRehandleTestBasic runs before testXdRehandleTestRehandleExists, which expects
 * the TEST00012 rehandle to exist already. Renaming a test can change this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ControlBizFacadeXdRehandleSaTestSuite extends BaseControlTestCase {

    public ControlBizFacadeXdRehandleSaTestSuite(String inS) {
        super(inS);
    }


    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // This runs on every setUp, even when the data block below is skipped.
        changeModelForYard1111(YARD_MODEL_NAME);

        //Prepare the Data.
        if (!_dataAlreadyPopulated) {
            sessionForYard1111().invokeRunnable(() -> {
                TEST_DATA[0] = TlsVesselDischargeJobTestData.getDefaultDataWithOverrides("XDREF010011", "010124", "A09B04.A", "SH01", 200L);
                TEST_DATA[0].reset();
                _dataAlreadyPopulated = true;

                ControlTestUtils.initAscBlockAndChe("01ASC", "01WS",
                        "01LS", "ASC01");
                //Populate the TopContainer for the Bin.
                ControlTestUtils.purgeUnit(TEST00012);

                // The unit is placed in A09B04.A, the same slot passed to the discharge test data.
                // The rehandle tests shift units out of this slot.
                Container container = InventoryTestUtils.createContainer(TEST00012, "2200");
                InventoryTestUtils.createInYardUfv(container, "A09B04.A");

                //Create a planned yard move WI on the work queue of the carry WI.
                WorkQueue wq = TEST_DATA[0].getCarryWi().getWiWorkQueue();
                // This puts a second planned yard move on the carry WI's work queue.
                InventoryTestUtils.createWorkInstruction(TEST_DATA[0].getUyv(), wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED, "010362.2");

            }).throwIfError();
        }

    }

    /*
    RPS setReplyPositionForNextRequest returns a valid position, then rehandle should be created on the target WI's work queue.
     */
    public void testXdRehandleTestBasic() {
        sessionForYard1111().invokeRunnable(() -> {

            UnitFacilityVisit ufv = TEST_DATA[0].getUfv();
            WorkInstruction wi = ufv.getNextWorkInstruction();
            // This primes the test position server's reply for the next request. It must be set
            // before rehandleTestSingle, whose position request consumes it.
            TestXpsTpcServer.setReplyPositionForNextRequest("A09A04.A", null);
            Long wiGkey = rehandleTestSingle(TEST00012, wi);
            // The gkey comes from the nested session, so the WI is read back here before
            // asserting.
            WorkInstruction rehandleWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey); //Latest rehandlewi
            //Rehandle WI DoorDirection
            LOGGER.warn("Created new Rehandle WI is :" + rehandleWi.describeWi());
            assertNotNull(rehandleWi);
            assertEquals("testXdRehandleTest5Basic : Door Dir", DoorDirectionEnum.NORTH, rehandleWi.getWiDoorDirection());
            // The work queues are compared by name, not by identity.
            assertEquals("testXdRehandleTest5Basic : WQ Check Failure", rehandleWi.getWiWorkQueue().getWqName(), wi.getWiWorkQueue().getWqName());
            //targetWi is set properly
            assertEquals("testXdRehandleTest5Basic : Target WI is not set", rehandleWi.getWiYardShiftTargetWi(), wi);

        }).throwIfError();
    }

    /*
    RPS setReplyPositionForNextRequest returns an invalid bin, then rehandle should be created with FDEC position.
     */
    public void testXdRehandleTestInvalidBin() {
        sessionForYard1111().invokeRunnable(() -> {
            // The unit is created in its own session, ahead of the rehandle call that looks it up
            // by id. It goes in the same slot A09B04.A as TEST00012.
            Container container = InventoryTestUtils.createContainer("TEST00013", "2200");
            InventoryTestUtils.createInYardUfv(container, "A09B04.A");
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {

            UnitFacilityVisit ufv = TEST_DATA[0].getUfv();
            WorkInstruction wi = ufv.getNextWorkInstruction();
            // This bin is not in the yard model, so the rehandle falls back to the FDEC position
            // asserted below.
            TestXpsTpcServer.setReplyPositionForNextRequest("B09A04.A", null);
            Long wiGkey = rehandleTestSingle("TEST00013", wi);
            WorkInstruction rehandleWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey); //Latest rehandlewi
            //Rehandle Work Instruction should exist.
            assertNotNull(rehandleWi);
            LOGGER.warn("Created new Rehandle WI is :" + rehandleWi.describeWi());
            //WorkQueue should match the target WI.
            assertEquals("testXdRehandleTest5Basic : WQ Check Failure", rehandleWi.getWiWorkQueue().getWqName(), wi.getWiWorkQueue().getWqName());
            //targetWi is set properly
            assertEquals("testXdRehandleTest5Basic : Target WI is not set", rehandleWi.getWiYardShiftTargetWi(), wi);
            //The WI should be planned to FDEC
            assertEquals("testXdRehandleTest5Basic : Wi not planned to FDEC", rehandleWi.getWiPosition().toString(), "Y-YRD1111-FDEC");
        }).throwIfError();
    }


    /*
       RPS setReplyPositionForNextRequest returns an empty value, then rehandle should be created with FDEC position.
     */
    public void testXdRehandleTestInvalidPosition() {
        sessionForYard1111().invokeRunnable(() -> {
            Container container = InventoryTestUtils.createContainer("TEST00014", "2200");
            InventoryTestUtils.createInYardUfv(container, "A09B04.A");
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {

            UnitFacilityVisit ufv = TEST_DATA[0].getUfv();
            WorkInstruction wi = ufv.getNextWorkInstruction();
            // An empty reply must also fall back to FDEC.
            TestXpsTpcServer.setReplyPositionForNextRequest("", null);
            Long wiGkey = rehandleTestSingle("TEST00014", wi);
            WorkInstruction rehandleWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey); //Latest rehandlewi
            //Rehandle Work Instruction should exist.
            assertNotNull(rehandleWi);
            LOGGER.warn("Created new Rehandle WI is :" + rehandleWi.describeWi());
            //WorkQueue should match the target WI.
            assertEquals("testXdRehandleTest5Basic : WQ Check Failure", rehandleWi.getWiWorkQueue().getWqName(), wi.getWiWorkQueue().getWqName());
            //targetWi is set properly
            assertEquals("testXdRehandleTest5Basic : Target WI is not set", rehandleWi.getWiYardShiftTargetWi(), wi);
            assertEquals("testXdRehandleTest5Basic : Wi not planned to FDEC", rehandleWi.getWiPosition().toString(), "Y-YRD1111-FDEC");
        }).throwIfError();

    }


    /*
       RPS setReplyPositionForNextRequest returns Invalid value, then rehandle should be created with FDEC position.
     */
    public void testXdRehandleTestTimeoutDefault() {
        sessionForYard1111().invokeRunnable(() -> {
            Container container = InventoryTestUtils.createContainer("TEST00015", "2200");
            InventoryTestUtils.createInYardUfv(container, "A09B04.A");
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {

            UnitFacilityVisit ufv = TEST_DATA[0].getUfv();
            WorkInstruction wi = ufv.getNextWorkInstruction();
            // This reply is not a position and is expected to fall back to FDEC, like the empty
            // and unknown-bin cases.
            TestXpsTpcServer.setReplyPositionForNextRequest("???", null);
            Long wiGkey = rehandleTestSingle("TEST00015", wi);
            WorkInstruction rehandleWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey); //Latest rehandlewi
            //Rehandle Work Instruction should exist.
            assertNotNull(rehandleWi);
            LOGGER.warn("Created new Rehandle WI is :" + rehandleWi.describeWi());
            //WorkQueue should match the target WI.
            assertEquals("testXdRehandleTest5Basic : WQ Check Failure", rehandleWi.getWiWorkQueue().getWqName(), wi.getWiWorkQueue().getWqName());
            //targetWi is set properly
            assertEquals("testXdRehandleTest5Basic : Target WI is not set", rehandleWi.getWiYardShiftTargetWi(), wi);
            assertEquals("testXdRehandleTest5Basic : Wi not planned to FDEC", rehandleWi.getWiPosition().toString(), "Y-YRD1111-FDEC");
        }).throwIfError();
    }

    /*
       Only one rehandle Wi should be created.
       When Same container is assigned to Same WI again, no new rehandle is created and zero is returned.
     */
    public void testXdRehandleTestRehandleExists() {
        sessionForYard1111().invokeRunnable(() -> {

            UnitFacilityVisit ufv = TEST_DATA[0].getUfv();
            WorkInstruction wi = ufv.getNextWorkInstruction();
            TestXpsTpcServer.setReplyPositionForNextRequest("B09A04.A", null);
            Long wiGkey = rehandleTestSingle(TEST00012, wi);
            // The result is zero only because testXdRehandleTestBasic has already created a
            // rehandle of TEST00012 against this same WI, so this test is not independent of that
            // one.
            assertEquals(wiGkey, ZERO);
        }).throwIfError();

    }

    /*
       When the container to shift already has a planned WI, a rehandle WI is still created
       and becomes the next WI of that container.
     */
    public void testXdRehandleTestRehandleExists2() {
        sessionForYard1111().invokeRunnable(() -> {

            UnitFacilityVisit ufv = TEST_DATA[0].getUfv();
            WorkInstruction wi = ufv.getNextWorkInstruction();
            //CreateRehandle wi on Top of Carry.
            Container container = InventoryTestUtils.createContainer("TEST00016", "2200");
            UnitFacilityVisit ufvToShift = InventoryTestUtils.createInYardUfv(container, "A09B04.A");

            //This has to be same as the Carry Wi w.r.t to Cycle.
            WorkQueue wq = TEST_DATA[0].getCarryWi().getWiWorkQueue();
            WorkInstruction wiForTopCntr = InventoryTestUtils.createWorkInstruction(
                    ufvToShift.getUyvForYard(ContextHelper.getThreadYard()), wq,
                    WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED, "010362.2");
            // Before the rehandle, the container's own planned yard move is its next WI. The final
            // assertion checks that the rehandle replaces it.
            assertEquals("Next WI is not the one expected ", ufvToShift.getNextWorkInstruction(), wiForTopCntr);

            TestXpsTpcServer.setReplyPositionForNextRequest("A09A04.A", null);
            // Unlike the other tests, the unit here is created in the same session as the rehandle
            // call.
            Long wiGkey = rehandleTestSingle("TEST00016", wi);
            WorkInstruction rehandleWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey); //Latest rehandlewi
            //Rehandle Work Instruction should be correct.
            LOGGER.warn("Created new Rehandle WI is :" + rehandleWi.describeWi());
            assertNotNull(rehandleWi);
            //WorkQueue should match the target WI.
            assertEquals("testXdRehandleTest5Basic : WQ Check Failure", rehandleWi.getWiWorkQueue().getWqName(), wi.getWiWorkQueue().getWqName());
            //targetWi is set properly
            assertEquals("testXdRehandleTest5Basic : Target WI is not set", rehandleWi.getWiYardShiftTargetWi(), wi);
            //Rehandle WI should now be the next WI of the shifted container
            assertEquals("Next WI is not the one expected ", ufvToShift.getNextWorkInstruction(), rehandleWi);

        }).throwIfError();


    }

    /*
    RPS setReplyPositionForNextRequest returns FDEC, then rehandle should be created with FDEC position.
     */
    public void testXdRehandleTestFDEC() {
        sessionForYard1111().invokeRunnable(() -> {
            Container container = InventoryTestUtils.createContainer("TEST00017", "2200");
            InventoryTestUtils.createInYardUfv(container, "A09B04.A");
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {

            UnitFacilityVisit ufv = TEST_DATA[0].getUfv();
            WorkInstruction wi = ufv.getNextWorkInstruction();
            // FDEC is requested here directly, and the resulting position must match the fallback
            // cases.
            TestXpsTpcServer.setReplyPositionForNextRequest(YardBlockPurposeEnum.FDEC.getKey(), null);
            Long wiGkey = rehandleTestSingle("TEST00017", wi);
            WorkInstruction rehandleWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey); //Latest rehandlewi
            //Rehandle Work Instruction should be correct.
            assertNotNull(rehandleWi);
            LOGGER.warn("Created new Rehandle WI is :" + rehandleWi.describeWi());
            //WorkQueue should match the target WI.
            assertEquals("testXdRehandleTest5Basic : WQ Check Failure", rehandleWi.getWiWorkQueue().getWqName(), wi.getWiWorkQueue().getWqName());
            //targetWi is set properly
            assertEquals("testXdRehandleTest5Basic : Target WI is not set", rehandleWi.getWiYardShiftTargetWi(), wi);
            assertEquals("testXdRehandleTest5Basic : Wi not planned to FDEC", rehandleWi.getWiPosition().toString(), "Y-YRD1111-FDEC");
        }).throwIfError();
    }

    /*
    Rehandle Wis created for a planned yard move, and for another rehandle Wi, are set aside.
     */
    public void testWiSetAsideForXdRehandles() {
        // This test runs first by name order. It relies only on the setUp data and its own purged
        // units.
        sessionForYard1111().invokeRunnable(() -> {
            //Populate the main container.
            ControlTestUtils.purgeUnit(TEST00022);
            Container planContainer = InventoryTestUtils.createContainer(TEST00022, "2200");
            //Populate the bottom container.
            UnitFacilityVisit planUfv = InventoryTestUtils.createInYardUfv(planContainer, "A09B04.A");
            ControlTestUtils.purgeUnit(TEST00032);
            //Populate the TopContainer for the Bin.
            Container rehandleContainer1 = InventoryTestUtils.createContainer(TEST00032, "2200");
            InventoryTestUtils.createInYardUfv(rehandleContainer1, "A09C04.B");
            ControlTestUtils.purgeUnit(TEST00042);
            //Populate the TopContainer for the Bin.
            Container rehandleContainer2 = InventoryTestUtils.createContainer(TEST00042, "2200");
            InventoryTestUtils.createInYardUfv(rehandleContainer2, "A09C04.C");
            ControlTestUtils.purgeUnit(TEST00052);
            //Populate another TopContainer for the Bin.
            Container rehandleContainer3 = InventoryTestUtils.createContainer(TEST00052, "2200");
            InventoryTestUtils.createInYardUfv(rehandleContainer3, "A09C04.D");
            //Plan a move for the main container
            WorkInstruction yardWi = ControlTestUtils.planUnitYardMove(planUfv.getUyvForYard(ContextHelper.getThreadYard()), "A09C05.A");
            //Create the first rehandle
            TestXpsTpcServer.setReplyPositionForNextRequest("A09C03.A", null);
            // There are two rehandles against the same planned yard move, each for a different
            // container, so each returns a new gkey.
            Long rehandleWiGkey1 = rehandleTestSingle(TEST00032, yardWi);
            //Create the second rehandle
            TestXpsTpcServer.setReplyPositionForNextRequest("A09D03.A", null);
            Long rehandleWiGkey2 = rehandleTestSingle(TEST00042, yardWi);
            // The value is compared with equals against getWiSetAside, so the expected value is a
            // Long, not an int.
            Long wiSetAside = 1L;//returns 1 for boolean true
            WorkInstruction rehandleWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, rehandleWiGkey1);
            //Test the first rehandle.
            assertEquals("WorkInstruction 1 SetAside is wrong", wiSetAside, rehandleWi1.getWiSetAside());
            WorkInstruction rehandleWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, rehandleWiGkey2);
            //Test the second rehandle.
            assertEquals("WorkInstruction 2 SetAside is wrong", wiSetAside, rehandleWi2.getWiSetAside());
            //Rehandle of a rehandle Wi should also be set aside.
            TestXpsTpcServer.setReplyPositionForNextRequest("A09B03.A", null);
            // The target is rehandleWi2, not the yard move, to cover a rehandle chained on a
            // rehandle.
            Long rehandleWiGkey3 = rehandleTestSingle(TEST00052, rehandleWi2);
            WorkInstruction rehandleWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, rehandleWiGkey3);
            assertEquals("WorkInstruction 3 SetAside is wrong", wiSetAside, rehandleWi3.getWiSetAside());
        }).throwIfError();
    }

    private Long rehandleTestSingle(String inContainerStr, WorkInstruction inWI) {
        // This is a one-element holder because the lambda cannot assign a captured local. It stays
        // null when inWI is null.
        final Long[] retVal = new Long[1];
        final ControlBizFacadeImpl bizFacade = new ControlBizFacadeImpl();
        // The facade runs in its own session, nested in the caller's. Callers reload the returned
        // gkey in their own session.
        sessionForYard1111().invokeRunnable(() -> {
            final MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
            // This fails at once when no user context is bound to the thread, rather than passing
            // null into the facade.
            final UserContext threadUserContext = Preconditions.checkNotNull(ContextHelper.getThreadUserContext());
            if (inWI != null) {
                // This returns the gkey of the new rehandle WI, or zero when none is created (see
                // testXdRehandleTestRehandleExists).
                retVal[0] = bizFacade.createRehandleWi(threadUserContext, messageCollector, inContainerStr, inWI.getWiGkey());
            }
            // The check comes after the call, so a null inWI skips the facade and then fails here.
            // throwIfError rethrows the failure to the caller.
            assertNotNull("Rehandle WI !null check ", inWI);
        }).throwIfError();
        return retVal[0];
    }

    private IEcBentoHelper getBentoHelper() {
        return (IEcBentoHelper) Roastery.getBean("ecBentoHelper");
    }

    /**
     * This is static so the data built in setUp survives across test instances. It is set once per
     * class load, and setUp skips the setup block after that.
     */
    private static Boolean _dataAlreadyPopulated = false;
    /**
     * This is static for the same reason as the flag above. Every test reads its discharge job and
     * carry WI from this slot.
     */
    private static final BasicVesselDschJobTestData[] TEST_DATA = new BasicVesselDschJobTestData[1];
    private static final String YARD_MODEL_NAME = "CTLBZ";
    /**
     * This is kept as a Long so assertEquals compares two Long objects. An int literal would box
     * to Integer and never equal the returned gkey.
     */
    private static final Long ZERO = 0L;
    private static final String TEST00012 = "TEST00012";
    private static final String TEST00022 = "TEST00022";
    private static final String TEST00032 = "TEST00032";
    private static final String TEST00042 = "TEST00042";
    private static final String TEST00052 = "TEST00052";


    private static final Logger LOGGER = LogManager.getLogger(ControlBizFacadeXdRehandleSaTestSuite.class);

}
