/*
 * Checks how ControlBizFacadeImpl.refineWis re-plans a vessel work instruction: whether it returns
 * true and moves the work instruction to the position the test XPS server replies with, or returns
 * false and leaves it in place. setUp builds discharge test data once for the run, then purges
 * moves and reinitialises units before each later test. Most tests set the server's next reply,
 * create a discharge work instruction with prepareAndCallRefineTestSingle, may change it in a
 * separate session, and pass it to refineTestSingle. That method calls refineWis in one session
 * and reloads the work instruction in a second session to check its position and door direction.
 * Values cross sessions through one-element arrays and AtomicReference because lambdas can only
 * capture effectively final locals.
 */
package com.talbero.control.business;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.bento.IEcBentoHelper;
import com.talbero.argo.business.xps.TestXpsTpcServer;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.community.bento.BentoNode;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.bento.BentoTestUtils;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.bento.TestVesselDischargeMessageHandler;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.business.units.handler.HatchClerkData;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.yard.business.ArgoYardUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;

/**
 * Test various scenario tests for XPS XD Refine for auto direction.
 * This test suite has the following:
 * <b>tests for XPS Refine Call.</b>
 *
 */
public class ControlBizFacadeXdRefineSaTestSuite extends BaseControlTestCase {

    /**
     * Constructor
     *
     * @param inS - test name
     */
    public ControlBizFacadeXdRefineSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // The yard model is switched before any data is built or reset, so the test data is
        // created against the CTLBZ model.
        changeModelForYard1111(YARD_MODEL_NAME);

        sessionForYard1111().invokeRunnable(() -> {
            // JUnit 3 creates a new instance for each test method, so the static flag makes the
            // full data build run once per JVM. Later tests only clear moves and reset units.
            if (!_dataAlreadyPopulated) {
                // The transfer zone "010124" and transfer point "A09A04.A" given here are the
                // values later tests expect: case 8 checks for "010124", and PLANNED_POS matches
                // the transfer point.
                TEST_DATA[0] = TlsVesselDischargeJobTestData.getDefaultDataWithOverrides("XDREF010011", //cvId
                        "010124", //tz
                        "A09A04.A", //tp
                        "SH01", //for POW
                        200L);

                TEST_DATA[0].reset();
                _dataAlreadyPopulated = true;
            } else {
                // Purging moves and history removes work instructions left by earlier tests, so
                // each test starts with a fresh discharge.
                purgeMovesAndHistory();
                TEST_DATA[0].initUnits();
            }
        }).throwIfError();
    }

    /**
     * The reply differs from the planned position, so refineWis must return true, and the work
     * instruction must end up at A09B04.A facing NORTH.
     */
    public void testXDRefineTestSingleValidNewPos() throws BizViolation {
        LOGGER.info("Case 1: testXDRefineTestSingleValidNewPos");

        TestXpsTpcServer.setReplyPositionForNextRequest("A09B04.A", null);
        refineTestSingle(prepareAndCallRefineTestSingle(), true, "A09B04.A");
    }

    /**
     * When the reply equals the current position, refineWis returns false, and both position and
     * door direction stay unchanged.
     */
    public void testXDRefineTestSingleSamePos() throws BizViolation {
        LOGGER.info("Case 2: testXDRefineTestSingleSamePos");

        TestXpsTpcServer.setReplyPositionForNextRequest(PLANNED_POS, null);
        refineTestSingle(prepareAndCallRefineTestSingle(), false, PLANNED_POS);

    }

    /**
     * A null reply position means no refinement: the result is false and the work instruction
     * stays at PLANNED_POS.
     */
    public void testXDRefineTestSingleInvalidPos() throws BizViolation {
        LOGGER.info("Case 3: testXDRefineTestSingleInvalidPos");

        TestXpsTpcServer.setReplyPositionForNextRequest(null, null);
        refineTestSingle(prepareAndCallRefineTestSingle(), false, PLANNED_POS);

    }

    /**
     * The work instruction is flagged as a definite move in its own session, so the flag is stored
     * before refineWis runs. The refine must then fail and leave PLANNED_POS. This test sets no
     * reply position.
     */
    public void testXDRefineTestSingleDefinitePos() throws BizViolation {
        LOGGER.info("Case 4: testXDRefineTestSingleDefinitePos");

        final WorkInstruction wiToRefine = prepareAndCallRefineTestSingle();

        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiToRefine.getWiGkey());
            wi.updateIsDefiniteMove(true);
        }).throwIfError();

        LOGGER.warn("Case 4: testXDRefineTestSingleDefinitePos" + wiToRefine.getWiIsDefiniteMove());

        refineTestSingle(wiToRefine, false, PLANNED_POS);

    }

    public void testXDRefineTestSingleLoad() throws BizViolation {
        LOGGER.info("Case 5: testXDRefineTestSingleLoad");

        // Arrays carry the load test data and the planned work instruction out of the session
        // lambda.
        final BasicVesselLoadJobTestData[] testData = new BasicVesselLoadJobTestData[1];
        final WorkInstruction[] wiSet = new WorkInstruction[1];

        sessionForYard1111().invokeRunnable(() -> {
            testData[0] = TlsVesselLoadJobTestData.getTestData();
            final Che qcChe = ControlTestUtils.initQcChe(testData[0].getPutCheName(), testData[0].getLocSlotQcTz());
            PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());
            // The unit is purged before it is created, so a rerun does not collide with a unit
            // left by an earlier run.
            ControlTestUtils.purgeUnit("TEST4000014");
            final UnitYardVisit uyv = ControlTestUtils.createUnitInYard("TEST4000014", "4200", "A10B05.A");
            wiSet[0] = ControlTestUtils.planUnitLoad(uyv, testData[0].getCvId(),
                    testData[0].getDestination(), pow);


        }).throwIfError();

        // A load work instruction is not refined: refineWis returns false and the position must
        // still contain "050182".
        refineTestSingle(wiSet[0], false, "050182");
    }

    public void testXDRefineTestSingleLogicalPos() throws BizViolation {
        LOGGER.info("Case 6: testXDRefineTestSingleLogicalPos");

        final WorkInstruction wiToRefine = prepareAndCallRefineTestSingle();

        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiToRefine.getWiGkey());
            wi.updateIsDefiniteMove(false);
            // The position is set to the logical EQPC block. Refine must fail, and the name must
            // still contain EQPC.
            wi.updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
        }).throwIfError();

        refineTestSingle(wiToRefine, false, "EQPC");


    }

    public void testXDRefineTestSingleFdecPos() throws BizViolation {
        LOGGER.info("Case 7: testXDRefineTestSingleFdecPos");

        final WorkInstruction wiToRefine = prepareAndCallRefineTestSingle();

        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiToRefine.getWiGkey());
            wi.updateIsDefiniteMove(false);
            // Same check as case 6, but for the logical FDEC block.
            wi.updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC));
        }).throwIfError();

        refineTestSingle(wiToRefine, false, "FDEC");
    }

    public void testXDRefineTestSingleTZPos() throws BizViolation {
        LOGGER.info("Case 8: testXDRefineTestSingleTZPos");

        final WorkInstruction wiToRefine = prepareAndCallRefineTestSingle();

        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiToRefine.getWiGkey());
            // The work instruction is moved to the unit's last known position, which lies in
            // transfer zone "010124" from setUp. Refine must fail there.
            wi.updateWiPosition(wi.getWiUfv().getUfvLastKnownPosition());
        }).throwIfError();

        //verify whether last known position is within tz

        refineTestSingle(wiToRefine, false, "010124");

    }

    public void testXDRefineTestSingleYardPos() throws BizViolation {
        LOGGER.info("Case 9: testXDRefineTestSingleYardPos");

        // The reply is a yard position. It is set before the discharge is created, and refine must
        // fail with the work instruction kept at PLANNED_POS.
        TestXpsTpcServer.setReplyPositionForNextRequest("Y-CTW-???", null);

        final WorkInstruction wiToRefine = prepareAndCallRefineTestSingle();

        refineTestSingle(wiToRefine, false, PLANNED_POS);

    }

    public void testXDRefineTestSingleMultipleCalls() throws BizViolation {
        LOGGER.info("Case 10: testXDRefineTestSingleMultipleCalls");
        // setUp runs once for all 20 iterations, so nothing is purged between them. Only the first
        // refine is expected to succeed. Later ones expect false, with the position already
        // containing A09B04.A, like case 2.
        boolean firstCall = true;

        for (int i = 0; i < 20; i++) {
            TestXpsTpcServer.setReplyPositionForNextRequest("A09B04.A", null);
            refineTestSingle(prepareAndCallRefineTestSingle(), firstCall, "A09B04.A");
            firstCall = false;
            LOGGER.info("Case 10: testXDRefineTestSingleMultipleCalls run number " + i);
        }
    }

    public void testXDRefineTestSingleMultipleCallsDiffPos() throws BizViolation {
        LOGGER.info("Case 11: testXDRefineTestSingleMultipleCallsDiffPos");

        boolean toggleSwitch = true;

        // The reply alternates between "A09B04.A" and PLANNED_POS, so each differs from the
        // position the previous refine left (see case 10) and every iteration expects success.
        for (int i = 0; i < 20; i++) {
            if (toggleSwitch) {
                toggleSwitch = false;
                TestXpsTpcServer.setReplyPositionForNextRequest("A09B04.A", null);
                refineTestSingle(prepareAndCallRefineTestSingle(), true, "A09B04.A");
            } else {
                toggleSwitch = true;
                TestXpsTpcServer.setReplyPositionForNextRequest(PLANNED_POS, null);
                refineTestSingle(prepareAndCallRefineTestSingle(), true, PLANNED_POS);
            }
            LOGGER.info("Case 11: testXDRefineTestSingleMultipleCallsDiffPos run number " + i);
        }
    }

    public void testXDRefineTestSingleInvalidNewPosBin() throws BizViolation {
        LOGGER.info("Case 12: testXDRefineTestSingleInvalidNewPosBin");

        // The reply names bin F09B04.A. refineWis must reject it and leave the work instruction at
        // PLANNED_POS.
        TestXpsTpcServer.setReplyPositionForNextRequest("F09B04.A", null);
        refineTestSingle(prepareAndCallRefineTestSingle(), false, PLANNED_POS);

    }

    /***
     * Runs the discharge handling of TestVesselDischargeMessageHandler.handleDischargeContainer for a test bento node.
     * @return the discharge work instruction
     */
    private WorkInstruction prepareAndCallRefineTestSingle() {
        final String[] dischargePosition = new String[1];
        // The discharge target is the first stack found in the QC transfer zone, or the zone block
        // name if it has no stacks.
        dischargePosition[0] = getTestQcTpPosition(TEST_DATA[0]);

        ControlBizFacadeImpl bizFacade = (ControlBizFacadeImpl) EasyMock.createMockBuilder(ControlBizFacadeImpl.class).addMockedMethods("getControlDispatcher").createMock();

        final BentoNode[] testNode = new BentoNode[1];
        // The bento node is built in its own session and handed to the next session through the
        // array.
        sessionForYard1111().invokeRunnable(() -> {
            //Build the test bento node for a single discharge.
            testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(TEST_DATA[0], dischargePosition[0]);
            LogUtils.forceLogAtDebug(LOGGER, "Testing handleDischargeContainer with bento message: " + testNode[0]);
        }).throwIfError();
        assertNotNull("Test bento node is null!", testNode[0]);

        final int[] result = new int[1];
        final BentoNode resultNode = new BentoNode();
        final WorkInstruction wiSet[] = new WorkInstruction[1];

        sessionForYard1111().invokeRunnable(() -> {
            TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();

            List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(testNode[0]);
            assertNotNull("Hatch Clerk data list is null", hcDataList);
            // A single-discharge bento must yield exactly one hatch clerk record. That record is
            // both the item handled and the list passed alongside it.
            assertEquals("", 1, hcDataList.size());

            result[0] = dischargeMessageHandler.handleDischargeContainer(hcDataList.get(0), hcDataList);

            MessageCollector mc = MessageCollectorFactory.createMessageCollector();
            UserContext uc = Preconditions.checkNotNull(ContextHelper.getThreadUserContext());

            // The discharge work instruction is read from the hatch clerk data after handling,
            // which is how the caller gets the created work instruction.
            WorkInstruction dischargeWI = hcDataList.get(0).getEventWorkInstruction();
            wiSet[0] = dischargeWI;
            assertNotNull("Discharge WI !null check ", dischargeWI);
        }).throwIfError();
        // The handler result is checked outside the session, after throwIfError has passed on any
        // failure inside it; 0 is the expected success code.
        assertEquals("Unexpected result on parsing bento node " + testNode[0], 0, result[0]);

        return wiSet[0];
    }

    /**
     * Runs refineWis on the given work instruction and asserts its boolean result. It then reloads
     * the work instruction and checks that the to-position name contains inPosToVerify and that
     * the door direction matches the expected value.
     */
    private void refineTestSingle(final WorkInstruction inWI, final boolean inExpectingSuccess, final String inPosToVerify) {
        // A partial mock in which only getControlDispatcher is mocked, so refineWis runs its real
        // code.
        ControlBizFacadeImpl bizFacade = (ControlBizFacadeImpl) EasyMock.createMockBuilder(ControlBizFacadeImpl.class).addMockedMethods("getControlDispatcher").createMock();

        AtomicReference<DoorDirectionEnum> expectedDoorDir = new AtomicReference<DoorDirectionEnum>();

        sessionForYard1111().invokeRunnable(() -> {
            MessageCollector mc = MessageCollectorFactory.createMessageCollector();
            UserContext uc = Preconditions.checkNotNull(ContextHelper.getThreadUserContext());

            if (inWI != null) {
                // By default the door direction is expected to stay as it was before the refine.
                expectedDoorDir.set(inWI.getWiDoorDirection());
                if (inExpectingSuccess) {
                    assertTrue(bizFacade.refineWis(uc, mc, inWI.getWiGkey(), null));

                    // After a successful refine, the door direction is expected to be NORTH.
                    expectedDoorDir.set(DoorDirectionEnum.NORTH);
                } else {
                    assertFalse(bizFacade.refineWis(uc, mc, inWI.getWiGkey(), null));
                }
            }
            assertNotNull("Refine WI !null check ", inWI);
        }).throwIfError();

        // The work instruction is reloaded by gkey in a new session, so the checks see stored
        // state rather than the instance that was passed in.
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWI.getWiGkey());

            assertNotNull("Refine WI Position Check ", wi.getWiToPosition().getPosBin());
            LOGGER.warn("Container to Position is :  " + wi.getWiToPosition().getPosName());
            // This is a substring check, so a short expected value such as "EQPC" or "010124"
            // matches a longer full position name.
            assertTrue(wi.getWiToPosition().getPosName().contains(inPosToVerify));
            assertEquals(expectedDoorDir.get(), wi.getWiDoorDirection());

        }).throwIfError();
    }

    /**
     * Gets the EC bento helper bean.
     *
     * @return the instance of the helper
     */
    private IEcBentoHelper getBentoHelper() {
        return (IEcBentoHelper) Roastery.getBean("ecBentoHelper");
    }

    /**
     * Finds the QC transfer zone block for the test data's fetch CHE and returns the name of its
     * first ABM_STACK descendant. If there is none, it returns the block's own name.
     */
    private String getTestQcTpPosition(final BasicVesselDschJobTestData inTestData) {

        // A one-element array lets the lambda set the result. Its initial value is replaced on
        // every path that completes without error.
        final String[] dischargePosition = {""};

        sessionForYard1111().invokeRunnable(() -> {
            ArgoYardUtils argoYardUtils = (ArgoYardUtils) Roastery.getBean("argoYardUtils");
            Serializable qcTZBlockGkey = argoYardUtils.getQcTransferZoneBlockGkey(inTestData.getFetchCheName());
            StackBlock qcTZ = StackBlock.hydrate(qcTZBlockGkey);
            List<AbstractBin> qcTPs = qcTZ.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
            dischargePosition[0] = qcTZ.getAbnName();
            if (qcTPs != null && !qcTPs.isEmpty()) {

                AbstractBin tpStack = qcTPs.get(0);
                // The chosen transfer point must be a stack, because it is used as the discharge
                // position of the bento node.
                assertTrue("Test destination " + tpStack + " is not a stack!", AbstractBin.isBinInstanceOf(tpStack, AbstractStack.class));
                dischargePosition[0] = tpStack.getAbnName();
            }
        }).throwIfError();

        return dischargePosition[0];
    }

    /**
     * Static, so the populated state outlives the per-method test instances. It is set only after
     * the first data build in setUp.
     */
    private static Boolean _dataAlreadyPopulated = false;
    private static final BasicVesselDschJobTestData[] TEST_DATA = new BasicVesselDschJobTestData[1];

    private static final String YARD_MODEL_NAME = "CTLBZ";
    /**
     * Matches the transfer point passed to the test data in setUp. Tests where refine must not
     * move the work instruction expect this value.
     */
    private static final String PLANNED_POS = "A09A04.A";
    private static final Logger LOGGER = LogManager.getLogger(ControlBizFacadeXdRefineSaTestSuite.class);
}
