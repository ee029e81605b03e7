/*
 * Checks that a rail container-list request sent through the generic web-service invoke returns
 * the expected per-unit XML. Before each test, setUp loads a yard layout and a single rail
 * discharge move set, gives every on-board unit facility visit a fixed cone status and
 * incompatibility reason, and stores their gkeys in ufvGKeyList. Each test takes a train visit
 * from the test data, builds a payload with CasTestUtils, sends it through getXmlResponse and
 * checks the response text by substring matching. Database reads and writes happen inside
 * startHibernateAtYard1111/endHibernate pairs, and the service is called outside those pairs.
 */
package com.talbero.control.webservice.qrcas;

import com.talbero.argo.business.atoms.RailConeStatusEnum;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.ArgoWebServicesFacade;
import com.talbero.argo.webservice.IArgoWebService;
import com.talbero.argo.webservice.types.v1_0.GenericInvokeResponseWsType;
import com.talbero.argo.webservice.types.v1_0.QueryResultType;
import com.talbero.argo.webservice.types.v1_0.ResponseType;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.CarrierIncompatibilityReasonEnum;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.rail.business.entity.BaseFullRailTestCase;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarVisit;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CasContainerListRequestForRailSaTestSuite extends BaseFullRailTestCase {

    /**
     * Sends the same payload twice: first after clearing the cone status of the units on the first
     * railcar visit, then after setting it back to NO_CONES. It expects the attribute to be absent
     * the first time and present the second.
     */
    public void testNullOptionalXmlAttrMissingFromResponse() {
        String optionalField = "rail-cone-status"; // 'optionalField' should be attribute/element that can be null,
        // inorder to test if it is successfully omitted from the response.

        String rcarVisitId = getRailcarVisitIds().get(0);
        assertNotNull("railcarVisitId cannot be null ", rcarVisitId);
        // The id is kept so the railcar can be looked up again inside each new session.
        String railcarId = getRailcarId(rcarVisitId);
        assertNotNull("railcar cannot be null ", railcarId);
        String trainVisitId = getTrainVisitId();
        assertNotNull("trainVisitId cannot be null ", trainVisitId);
        startHibernateAtYard1111();
        Railcar railcar = Railcar.findRailcar(railcarId);
        RailcarVisit railcarVisit = RailcarVisit.findActiveRailCarVisit(railcar);
        // Only units on board the active visit of this one railcar are changed, not every unit
        // from setUp.
        List<UnitFacilityVisit> ufvList = railcarVisit.findAllUfvOnBoard();
        // set railcone-status of all UFV to null to check if it is omitted from the XML response
        for (UnitFacilityVisit ufv : ufvList) {
            ufv.setFieldValue(UnitField.UFV_RAIL_CONE_STATUS, null);
        }
        // The session is closed before the request is sent.
        endHibernate();
        String xmlString = CasTestUtils.getRailContainerListRequestXmlPayload(trainVisitId, true);
        String xmlResponse = getXmlResponse(xmlString);
        LOGGER.info("response not containing " + optionalField + ": \n\n" + xmlResponse);
        // This is a plain text search for the attribute name, so any appearance of that name
        // anywhere in the response fails the check.
        assertFalse("response cannot contain " + optionalField + " ", xmlResponse.contains(optionalField));

        // The railcar and visit are looked up again in the new session instead of reusing the
        // objects found above.
        startHibernateAtYard1111();
        railcar = Railcar.findRailcar(railcarId);
        railcarVisit = RailcarVisit.findActiveRailCarVisit(railcar);
        ufvList = railcarVisit.findAllUfvOnBoard();
        for (UnitFacilityVisit ufv : ufvList) {
            // set it back to some valid value.
            ufv.setFieldValue(UnitField.UFV_RAIL_CONE_STATUS, RailConeStatusEnum.NO_CONES);
        }
        endHibernate();

        // The payload is the same as before, so only the stored cone status differs between the
        // two responses.
        xmlResponse = getXmlResponse(xmlString);
        LOGGER.info("response containing " + optionalField + ": \n\n" + xmlResponse);
        assertTrue("response must contain " + optionalField + " ", xmlResponse.contains(optionalField));
    }

    /**
     * Passing true to both the payload builder and the runner also makes the runner require the
     * crane work-list tags.
     */
    public void testContainerListRequestForRailWithCraneWorkList() throws BizViolation {
        String railcarVisitId = getRailcarVisitIds().get(0);
        assertNotNull("railcarVisitId cannot be null ", railcarVisitId);
        String railcarId = getRailcarId(railcarVisitId);
        assertNotNull("railcar cannot be bull ", railcarId);
        String trainVisitId = getTrainVisitId();
        assertNotNull("trainVisitId cannot be bull ", trainVisitId);
        String xmlString = CasTestUtils.getRailContainerListRequestXmlPayload(trainVisitId, true);
        runRailContainerListRequestTest(xmlString, true);
    }

    /**
     * With false, the runner checks only the per-unit attributes and skips the work-list tags.
     */
    public void testContainerListRequestForRail() throws BizViolation {
        String railcarVisitId = getRailcarVisitIds().get(0);
        assertNotNull("railcarVisitId cannot be null ", railcarVisitId);
        String railcarId = getRailcarId(railcarVisitId);
        assertNotNull("railcar cannot be bull ", railcarId);
        String trainVisitId = getTrainVisitId();
        assertNotNull("trainVisitId cannot be bull ", trainVisitId);
        String xmlString = CasTestUtils.getRailContainerListRequestXmlPayload(trainVisitId, false);
        runRailContainerListRequestTest(xmlString, false);
    }

    //find first available trainVisitId
    @Nullable
    private String getTrainVisitId() {
        // Returns the first non-null key in the map's iteration order, or null if there is none.
        Map trainVisitMap = _data.getTrainVisits();
        Set<String> keys = trainVisitMap.keySet();
        for (String key : keys) {
            if (key != null && key instanceof String) {
                return key;
            }
        }
        return null;
    }

    private void runRailContainerListRequestTest(String inXmlStr, Boolean inCraneWLRequest) {
        String xmlResponse = getXmlResponse(inXmlStr);
        assertNotNull("response was null. ", xmlResponse);
        LOGGER.info("\nresponseXML \n" + xmlResponse);
        startHibernateAtYard1111();
        // Loops over every unit gkey collected in setUp, from all railcar visits, and requires
        // each unit's id and slot coordinates to appear somewhere in the response.
        for (Long ufvGKey : ufvGKeyList) {
            String unitId = getUnitId(ufvGKey);
            String slot = getUfvSlot(ufvGKey);
            // The leading space keeps this from matching an attribute whose name only ends in id,
            // such as one ending in -id.
            String unitIdAttribute = " id=\"" + unitId + "\"";
            assertTrue(xmlResponse.contains(unitIdAttribute));
            // Every unit was given the same REASON and CONE_STATUS in initUfvForUnitsOnboard, so
            // these two checks are the same on each pass.
            String incompatibilityReason = "incompatibility-reason=\"" + REASON.getName() + "\"";
            assertTrue("incompatibility-reason is missing from response", xmlResponse.contains(incompatibilityReason));
            String railConeStatusAttribute = "rail-cone-status=\"" + CONE_STATUS.getName() + "\"";
            assertTrue("rail-cone-status is missing from response", xmlResponse.contains(railConeStatusAttribute));
            // For example, slot "123" gives row "1", tier "2" and column "3". A slot of any other
            // length gives a single space, so the test then looks for row=" ".
            String row = getRowFromSlot(slot);
            String col = getColumnFromSlot(slot);
            String tier = getTierFromSlot(slot);
            String rowAttribute = "row=\"" + row + "\"";
            assertTrue("row is missing from response", xmlResponse.contains(rowAttribute));
            String colAttribute = "column=\"" + col + "\"";
            assertTrue("column is missing from response", xmlResponse.contains(colAttribute));
            String tierAttribute = "tier=\"" + tier + "\"";
            assertTrue("tier is missing from response", xmlResponse.contains(tierAttribute));
        }
        endHibernate();
        // The Boolean is unboxed here, so a null argument would throw a NullPointerException.
        if (inCraneWLRequest) {
            assertTrue("checking for worklist being present in response ", xmlResponse.contains("<crane-work-lists>"));
            assertTrue("checking for worklist being present in response ", xmlResponse.contains("</crane-work-lists>"));

        }
    }

    private String getUfvSlot(Long inUfvGKey) {
        // Needs an open session, which the caller opens around the loop. The same holds for
        // getUnitId.
        UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGKey);
        return ufv.getUfvLastKnownPosition().getPosSlot();
    }

    private String getUnitId(Long inUfvGKey) {
        UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGKey);
        return ufv.getUfvUnit().getUnitId();
    }

    /**
     * Returns the middle character of a three-character slot, or a single space when the slot is
     * null or any other length. The row and column helpers below follow the same rule, using the
     * first and last characters.
     */
    protected String getTierFromSlot(@NotNull final String inSlot) {
        char retVal = ' ';
        if (inSlot != null && inSlot.length() == 3) {
            retVal = inSlot.charAt(1);
        }
        return String.valueOf(retVal);
    }

    protected String getColumnFromSlot(final String inSlot) {
        char retVal = ' ';
        if (inSlot != null && inSlot.length() == 3) {
            retVal = inSlot.charAt(2);
        }
        return String.valueOf(retVal);
    }

    protected String getRowFromSlot(final String inSlot) {
        char retVal = ' ';
        if (inSlot != null && inSlot.length() == 3) {
            retVal = inSlot.charAt(0);
        }
        return String.valueOf(retVal);
    }

    private String getXmlResponse(String inXmlString) {

        String xmlResponse = null;
        try {
            // Runs the request as the test user, using a fixed set of four scope ids.
            IArgoWebService ws = new ArgoWebServicesFacade(getTestUser());
            ScopeCoordinateIdsWsType scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");
            GenericInvokeResponseWsType invokeResponseWsType = ws.genericInvoke(scopeCoordinatesWSType, inXmlString);
            ResponseType commonResponse = invokeResponseWsType.getCommonResponse();
            QueryResultType[] queryResults = commonResponse.getQueryResults();
            assertNotNull("Query results object from N4 is null", queryResults);
            // Only the first query result is read. An empty array throws here, and that is caught
            // below.
            QueryResultType queryResult = queryResults[0];
            assertNotNull("Query results from N4 does not create a valid query result object", queryResult);
            String result = queryResult.getResult();
            // The result is parsed and written back out with XMLOutputter, so the quoted substring
            // checks run against its output format rather than the raw service text. getBytes uses
            // the platform default charset.
            byte[] bytes = result.getBytes();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities from the response
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = builder.build(new BufferedInputStream(byteArrayInputStream));
            xmlResponse = new XMLOutputter().outputString(document);
        } catch (Throwable inThrowable) {
            LOGGER.error(inThrowable.getMessage());
        }
        assertNotNull("response cannot be null. ", xmlResponse);
        return xmlResponse;
    }

    @Nullable
    private String getRailcarId(String inVisitId) {
        // Scans the visits in turn and returns the railcar id of the visit whose id equals
        // inVisitId, or null if none matches. A null inVisitId throws a NullPointerException.
        Map<String, RailcarVisit> visitMap = _data.getRailcarVisits();
        assertNotNull("railcar visit map cannot be null", visitMap);
        assertFalse("No visit exists. ", visitMap.isEmpty());

        Iterator it = visitMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            RailcarVisit visit = (RailcarVisit) pair.getValue();
            String visitId = visit.getRcarvId();
            if (inVisitId.equals(visitId)) {
                return visit.getRcarvRailcar().getRcarId();
            }
        }
        return null;
    }

    private ArrayList<Long> initUfvForUnitsOnboard() throws BizViolation {

        // Must run inside an open session. For each unit on board each visit, it records the gkey
        // and sets the cone status and incompatibility reason that the runner later expects. Gkeys
        // are returned in visit iteration order.
        Map<String, RailcarVisit> visitMap = _data.getRailcarVisits();
        assertNotNull("railcar visit map cannot be null", visitMap);
        assertFalse("No visit exists. ", visitMap.isEmpty());
        ArrayList<Long> retVal = new ArrayList<Long>();

        Iterator it = visitMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            RailcarVisit visit = (RailcarVisit) pair.getValue();
            List<UnitFacilityVisit> ufvList = visit.findAllUfvOnBoard();
            for (UnitFacilityVisit ufv : ufvList) {
                retVal.add(ufv.getUfvGkey());
                ufv.updateRailConeStatus(CONE_STATUS);
                ufv.setFieldValue(InventoryField.UFV_CARRIER_INCOMPATIBLE_REASON, REASON);
            }
        }
        return retVal;
    }

    /**
     * Ids come back in the map's iteration order, so the tests' get(0) takes whichever visit the
     * map returns first.
     */
    private ArrayList<String> getRailcarVisitIds() {
        Map<String, RailcarVisit> visitMap = _data.getRailcarVisits();
        assertNotNull("railcar visit map cannot be null", visitMap);
        assertFalse("No visit exists. ", visitMap.isEmpty());
        ArrayList<String> retVal = new ArrayList<String>();
        Iterator it = visitMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            RailcarVisit visit = (RailcarVisit) pair.getValue();
            String visitId = visit.getRcarvId();
            retVal.add(visitId);
        }
        return retVal;
    }

    private void resetTestData() throws Exception {
        // A new data object is built on every setUp, so no test data carries over from an earlier
        // test.
        _data = new RgcSchedulerTestData(DUPLICATE_CHE_ZONE_RGC_LAYOUT_DATA_XML);
        startHibernateAtYard1111();
        // Layout data is loaded in its own session before the move data is set and loaded in a
        // second one.
        _data.initLayoutData();
        endHibernate();
        _data.setMoveDataDocument(SINGLE_RAIL_DISCHARGE_MOVE_DATA_XML);
        startHibernateAtYard1111();
        _data.initMoveData();
        endHibernate();
        startHibernateAtYard1111();
        // Runs in a third session after both loads, so it finds the on-board units created by the
        // move data.
        ufvGKeyList = initUfvForUnitsOnboard();
        endHibernate();
    }

    /* (non-Javadoc)
    * @see junit.framework.TestCase#setUp()
    */
    @Override
    public void setUp() throws Exception {
        // The log level is set before super.setUp runs.
        LOGGER.setLevel(Level.INFO);
        super.setUp();
        // System code extensions are loaded before any test data is built.
        ControlTestUtils.loadSystemProvidedCodeExtensions();
        resetTestData();
    }

    /**
     * Constructor
     */
    public CasContainerListRequestForRailSaTestSuite(String inStr) {
        super(inStr);
    }

    /**
     * Filled by resetTestData on each setUp and read by runRailContainerListRequestTest.
     */
    List<Long> ufvGKeyList;
    /**
     * The runner compares against the getName() of these values, so changing them changes both the
     * data written and the attribute values it expects.
     */
    private final RailConeStatusEnum CONE_STATUS = RailConeStatusEnum.NO_CONES;
    private final CarrierIncompatibilityReasonEnum REASON = CarrierIncompatibilityReasonEnum.NONE;

    private RgcSchedulerTestData _data;
    private static final Logger LOGGER = Logger.getLogger(CasContainerListRequestForRailSaTestSuite.class);
    private static final String DUPLICATE_CHE_ZONE_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/DuplicateCheZoneConfigurationRgcLayoutData.xml";
    private final static String SINGLE_RAIL_DISCHARGE_MOVE_DATA_XML = "testdata/rgcdata/SingleRailDischarge.xml";
}
