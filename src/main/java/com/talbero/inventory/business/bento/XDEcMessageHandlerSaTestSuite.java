/*
 * Tests discharge handling and work-instruction refinement against yard test data. Each stage runs
 * in its own sessionForYard1111 runnable, and throwIfError fails the test if that stage raised an
 * error. Values made inside one runnable reach later stages through single-element arrays, because
 * lambdas may only capture effectively final locals. Each test resets the vessel discharge test
 * data, picks a discharge position, builds a single-discharge bento message, and turns it into
 * hatch clerk data before it asserts on the outcome.
 */
package com.talbero.inventory.business.bento;

import com.talbero.argo.business.bento.EcBentoHelper;
import com.talbero.community.bento.BentoNode;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.bento.BentoTestUtils;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.handler.HatchClerkData;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.yard.business.ArgoYardUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class XDEcMessageHandlerSaTestSuite extends BaseControlTestCase {

    private EcBentoHelper _bentoHelper;


    public XDEcMessageHandlerSaTestSuite(String inS) {
        super(inS);

    }

    /**
     * Builds a YardControlRequest named RefinePlannedPosition for one container. The request id,
     * timeframe, cheID and flags are fixed, and the given unit id goes into the child container
     * node's cntrID.
     */
    private static BentoNode getTestXDRefineBento(String inUnitId) {
        BentoNode requestNode = new BentoNode("YardControlRequest");
        requestNode.addString("requestID", "2");
        requestNode.addString("DeckingResult", "true");
        requestNode.addString("requestName", "RefinePlannedPosition");
        requestNode.addString("updatePlan", "false");
        requestNode.addString("deckAsTwin","false");
        requestNode.addString("timeFrame", "IMMINENT");
        requestNode.addString("cheID", "0");
        BentoNode containerNode = new BentoNode("container");
        requestNode.addChildNode(containerNode);
        containerNode.addString("cntrID",inUnitId);
        return requestNode;
    }

    /**
     * Runs handleDischargeContainer on the one hatch clerk entry, refines that entry's event work
     * instruction, and expects a handler result of 0.
     */
    public void testHandleDischargeContainer() throws BizViolation {
        final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];

        // The test data is fetched and reset inside a session before any later step reads it.
        sessionForYard1111().invokeRunnable(() -> {
            testData[0] = TlsVesselDischargeJobTestData.getTestData();
            testData[0].reset();
        }).throwIfError();

        final String[] dischargePosition = new String[1];
        // Called outside a runnable because getTestQcTpPosition opens its own session.
        dischargePosition[0] = getTestQcTpPosition(testData[0]);

        final BentoNode[] testNode = new BentoNode[1];

        sessionForYard1111().invokeRunnable(() -> {
            testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(testData[0], dischargePosition[0]);

                LogUtils.forceLogAtDebug(LOGGER, "Testing handleDischargeContainer with bento message: " + testNode[0]);

        }).throwIfError();

        assertNotNull("Test bento node is null!", testNode[0]);
        BentoNode cntrNode = new BentoNode();

        final int[] result = new int[1];

        sessionForYard1111().invokeRunnable(() -> {
            TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();

            List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(testNode[0]);
            assertNotNull("Hatch Clerk data list is null", hcDataList);
            // The message describes a single discharge, so exactly one hatch clerk entry is
            // expected.
            assertEquals("", 1, hcDataList.size());

            // The result is stored in the array so it can be asserted after the session ends.
            result[0] = dischargeMessageHandler.handleDischargeContainer(hcDataList.get(0), hcDataList);

            TestXDEcMessageHandler ecMessageHandler = new TestXDEcMessageHandler();
            WorkInstruction dischargeWI = hcDataList.get(0).getEventWorkInstruction();
            // Refinement is only attempted when a work instruction exists. A missing one is then
            // reported by the not-null assertion below instead of causing a NullPointerException.
            if (dischargeWI != null) {
                assertTrue(ecMessageHandler.refineWorkInstructions(dischargeWI,null));
            }
            assertNotNull("Discharge WI !null check ", dischargeWI);
        }).throwIfError();

        // A handler result of 0 is the expected outcome for a correctly parsed discharge message.
        assertEquals("Unexpected result on parsing bento node " + testNode[0],
                0, result[0]);

    }

    public void testInvalidPosByXdService() {
        LOGGER.warn("Reached Here");
    }

    /**
     * Uses the same setup as the discharge test but skips handleDischargeContainer. It checks only
     * that the event work instruction from the parsed message can be refined.
     */
    public void testRefineInvalidPositionContainer() throws BizViolation {
        final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];

        sessionForYard1111().invokeRunnable(() -> {
            testData[0] = TlsVesselDischargeJobTestData.getTestData();
            testData[0].reset();
        }).throwIfError();

        final String[] dischargePosition = new String[1];
        dischargePosition[0] = getTestQcTpPosition(testData[0]);

        final BentoNode[] testNode = new BentoNode[1];

        sessionForYard1111().invokeRunnable(() -> {
            testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(testData[0], dischargePosition[0]);

            LogUtils.forceLogAtDebug(LOGGER, "Testing handleDischargeContainer with bento message: " + testNode[0]);

        }).throwIfError();

        assertNotNull("Test bento node is null!", testNode[0]);
        BentoNode cntrNode = new BentoNode();
        final int[] result = new int[1];

        sessionForYard1111().invokeRunnable(() -> {

            List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(testNode[0]);
            assertNotNull("Hatch Clerk data list is null", hcDataList);
            assertEquals("", 1, hcDataList.size());

            TestXDEcMessageHandler ecMessageHandler = new TestXDEcMessageHandler();
            WorkInstruction dischargeWI = hcDataList.get(0).getEventWorkInstruction();
            if (dischargeWI != null) {
                // Null is passed as the second argument to refineWorkInstructions, as in the
                // discharge test.
                assertTrue(ecMessageHandler.refineWorkInstructions(dischargeWI,null));
            }
            assertNotNull("Discharge WI !null check ", dischargeWI);
        }).throwIfError();

        // Nothing writes result[0] in this test, so the comparison is against the int array's
        // default value of 0.
        assertEquals("Unexpected result on parsing bento node " + testNode[0],
                0, result[0]);
    }

    /**
     * Finds the transfer zone block for the test data's fetch CHE name and starts with that
     * block's name as the position. If the block has descendants of bin type ABM_STACK, it asserts
     * that the first one is a stack and returns that bin's name instead. With no such descendants,
     * the block name itself is returned.
     */
    private String getTestQcTpPosition(final BasicVesselDschJobTestData inTestData) {
        final String[] dischargePosition = {""};

        sessionForYard1111().invokeRunnable(() -> {
            ArgoYardUtils argoYardUtils = (ArgoYardUtils) Roastery.getBean("argoYardUtils");
            Serializable qcTZBlockGkey = argoYardUtils.getQcTransferZoneBlockGkey(inTestData.getFetchCheName());
            StackBlock qcTZ = StackBlock.hydrate(qcTZBlockGkey);
            List<AbstractBin> qcTPs = qcTZ.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));

            dischargePosition[0] = qcTZ.getAbnName();

            // A null or empty descendant list leaves the block name in place as the fallback
            // position.
            if (qcTPs != null && !qcTPs.isEmpty()) {
                AbstractBin tpStack = qcTPs.get(0);
                assertTrue("Test destination " + tpStack + " is not a stack!",
                        AbstractBin.isBinInstanceOf(tpStack, AbstractStack.class));

                dischargePosition[0] = tpStack.getAbnName();
            }

        }).throwIfError();

        return dischargePosition[0];
    }

    /**
     * A static field is set up when the class initialises, so the test methods above can use it
     * even though it is declared last.
     */
    private static final Logger LOGGER = LogManager.getLogger(XDEcMessageHandlerSaTestSuite.class);
}
