/*
 * Checks that a container list request with a crane work list update resolves a virtual point of
 * work to its physical crane. setVirtualQcForDoubleBanking loads two XML fixtures, an actual POW
 * vessel discharge and a virtual POW vessel load, into a purged inventory and keeps the first
 * record of each in fields. The test reads the visit, virtual crane and work queue from the
 * virtual POW record inside a Hibernate session at yard YRD1111. After the session is closed, it
 * sends the request with the physical crane id. The response must name the physical crane and the
 * work queue, and contain only the virtual POW's unit.
 */
package com.talbero.control.webservice.qrcas;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.VesselDischargeTestDataProvider;
import com.talbero.control.data.VesselLoadTestDataProvider;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.security.test.AuthenticationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CasVirtualPowDoubleBankingSaTestSuite extends BaseCasWebServiceTestCase {

    private static final Logger LOGGER = Logger.getLogger(CasVirtualPowDoubleBankingSaTestSuite.class);

    /**
     * An admin user context with empty scope coordinates, sent with every web service request.
     */
    private static final UserContext USER_CONTEXT =
            AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates(new Serializable[0]));
    /**
     * The operator, complex, facility and yard scope sent with each request.
     */
    private static final ScopeCoordinateIdsWsType SCOPE_COORDINATES_WS_TYPE = ArgoTestUtil.getScopeCoordinatesWSType(
            "OPR1", "CPX11", "FCY111", "YRD1111");

    /**
     * A virtual crane id contains this delimiter. The text before its first occurrence is the
     * physical crane id.
     */
    private static final String VIRTUAL_POW_DELIMITER = "~" ;
    /**
     * Both fields are set by setVirtualQcForDoubleBanking from the first record of each fixture
     * file.
     */
    private BasicVesselDschOnAgvJobTestData _actualPowData;
    private BasicVesselLoadJobTestData _virtualPowData;

    private static final String TEST_DB_ACTUAL_POW_DATA_XML = "testdata/steadystate/CasDoubleBankingActualPowTestData.xml";
    /**
     * This unit belongs to the actual POW data, so it must not appear in the response.
     */
    private static final String TEST_UNIT_FOR_ACTUAL_POW = "TESTDB00111";

    private static final String TEST_DB_VIRTUAL_POW_DATA_XML = "testdata/steadystate/CasDoubleBankingVirtualPowTestData.xml";
    /**
     * This unit belongs to the virtual POW visit, so it must appear in the response.
     */
    private static final String TEST_UNIT_FOR_VIRTUAL_POW = "TESTDB00222";

    public void testDoubleBankingContainerListRequestForVesselWithCraneWorkList() throws Exception {
        setVirtualQcForDoubleBanking();
        // These values are declared outside the try block because they are still used after the
        // session is closed in finally.
        String virtualCraneId = null;
        String visitId = null;
        String workqueueName = null;
        try {
            startHibernateAtYard1111();
            virtualCraneId = _virtualPowData.getPutChe().getCheShortName();
            visitId = _virtualPowData.getCvId();
            // The work queue key comes from the virtual POW's carry work instruction. Its name is
            // checked later in the response.
            final Long wq1Pkey = _virtualPowData.getCarryWi().getWiWqPkey();
            Serializable yardGkey = ContextHelper.getThreadYard().getYrdGkey();
            WorkQueue workQueue1 = WorkQueue.findOrCreateWorkQueue(yardGkey, wq1Pkey);
            assertNotNull("workqueue1 cannot be null", workQueue1);
            workqueueName = workQueue1.getWqName();
            assertTrue("invalid workqueue name workqueue1", !StringUtils.isEmpty(workqueueName));

            assertNotNull("could not get visitId1", visitId);
            LogUtils.forceLogAtInfo(LOGGER, "visit-id: " + visitId);

            assertNotNull("could not get virtualCraneId", virtualCraneId);
            LogUtils.forceLogAtInfo(LOGGER, "virtualCraneId: " + virtualCraneId);

            // This guarantees the delimiter is present. Without it, indexOf below would return -1
            // and substring would throw.
            assertTrue(isVirtualPowName(virtualCraneId));

        } catch (Exception inException) {
            LOGGER.error(inException.getMessage());
            LOGGER.error(CarinaUtils.getStackTrace(inException));
            // fail turns any exception into an assertion failure, and finally still closes the
            // session.
            fail(inException.getMessage());
        } finally {
            endHibernate();
        }

        // The physical crane id is the part of the virtual crane id before the delimiter
        int index = virtualCraneId.indexOf(VIRTUAL_POW_DELIMITER);
        // For example, a crane id of "QC1~2" gives an index of 3 and a physical id of "QC1".
        String normalCraneId = virtualCraneId.substring(0, index);
        String response = assertValidCraneWorkList(visitId, normalCraneId, workqueueName);
        assertNotNull(response);
        assertTrue("response should contain physical crane name/Id ", response.contains(normalCraneId));
        // The virtual id starts with the physical id, so the positive check above would also pass
        // on the virtual id. This negative check is what tells them apart.
        assertFalse("response should NOT contain virtual crane name/Id ", response.contains(virtualCraneId));

        assertTrue(
                String.format("response should contain unit from CV %s", visitId),
                response.contains(TEST_UNIT_FOR_VIRTUAL_POW));

        assertFalse(
                String.format("response should NOT contain unit %s", TEST_UNIT_FOR_ACTUAL_POW),
                response.contains(TEST_UNIT_FOR_ACTUAL_POW));
    }

    /**
     * Builds the request payload for the visit and crane, invokes the generic web service, and
     * asserts the work queue name appears in the reply. It returns the raw response for the
     * caller's own checks.
     */
    private static String assertValidCraneWorkList(String inVisitId, String inCraneId,
                                                   String inWorkqueueName) throws Exception {
         String xmlStr = CasTestUtils.getXmlPayloadForContainerListRequestWithCraneWorkListUpdate(
                inVisitId, inCraneId);

        String logMsg = String.format("\n Request for visit-Id (%s), workqueue-name (%s).  \n %s",
                inVisitId, inWorkqueueName, xmlStr);
        LogUtils.forceLogAtInfo(LOGGER, logMsg);
        // This call runs with no Hibernate session open, because the caller has already closed it.
        String response =  CasTestUtils.invokeGenericWebService(xmlStr, USER_CONTEXT, SCOPE_COORDINATES_WS_TYPE);
        LogUtils.forceLogAtInfo(LOGGER, String.format("\nResponse for visit Id (%s):  \n",  inVisitId) + response);

        assertTrue("response did not contain worklist for workqueue: " + inWorkqueueName,
                response.contains(inWorkqueueName));

        return response;
    }

    private boolean isVirtualPowName(String inCraneId) {
        // A null or empty id, or one without the delimiter, yields false.
        return (!StringUtils.isEmpty(inCraneId) && inCraneId.contains(VIRTUAL_POW_DELIMITER));
    }

    private void setVirtualQcForDoubleBanking() throws Exception {
        try {
            startHibernateAtYard1111();

            //Clean up the inventory
            ControlTestUtils.purgeMovesAndHistory();
            // Moves, history, visits CV33 and CV44 and their active units are purged before the
            // fixtures load, so each run starts from the same inventory.
            ControlTestUtils.purgeCarrierVisitAndActiveUnits("CV33");
            ControlTestUtils.purgeCarrierVisitAndActiveUnits("CV44");

            // Gather actual pow data
            List<BasicVesselDschOnAgvJobTestData> dschDataList = new ArrayList<>();
            dschDataList.addAll(VesselDischargeTestDataProvider.getTestData(TEST_DB_ACTUAL_POW_DATA_XML));
            assertFalse(dschDataList.isEmpty());
            for (BasicVesselDschOnAgvJobTestData dschData : dschDataList) {
                // Every record has its yard, CHEs and units initialized, even though only the
                // first is kept.
                dschData.initYardAndChes();
                dschData.initUnits();
            }
            _actualPowData = dschDataList.get(0);
            assertNotNull(_actualPowData);

            // Gather virtual pow data
            List<BasicVesselLoadJobTestData> loadDataList = new ArrayList<>();
            loadDataList.addAll(VesselLoadTestDataProvider.getTestData(TEST_DB_VIRTUAL_POW_DATA_XML));
            assertFalse(loadDataList.isEmpty());
            for (BasicVesselLoadJobTestData loadData : loadDataList) {
                loadData.initYardAndChes();
                loadData.initUnits();
            }
            _virtualPowData = loadDataList.get(0);
            assertNotNull(_virtualPowData);

        } catch (Exception inException) {
            LOGGER.error(CarinaUtils.getStackTrace(inException));
            // The failure message replaces the original exception text. The stack trace is logged
            // just above.
            fail("failed to setup doublebanking testdata");
        } finally {
            endHibernate();
        }
    }

    @Override
    protected void setUp() throws Exception {
        LOGGER.setLevel(Level.INFO);
        super.setUp();
    }

    public CasVirtualPowDoubleBankingSaTestSuite(String inTestName) {
        super(inTestName);
    }
}
