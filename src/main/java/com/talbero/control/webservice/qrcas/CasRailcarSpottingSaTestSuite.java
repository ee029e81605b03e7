/*
 * Tests how the server handles CAS railcar spotting requests. Each test picks a railcar visit from
 * the loaded test data and forces its spotting status. It then builds request XML with
 * CasTestUtils, sends it through the web services facade's genericInvoke, and either reads the
 * visit's spotting status back from the database or looks for an error code in the response text.
 * The request parameters live in instance fields: initLocalVars fills them, a test changes the one
 * it exercises, and the helpers read them. Each test calls initLocalVars first. Every database
 * step sits between startHibernateAtYard1111 and endHibernate.
 */
package com.talbero.control.webservice.qrcas;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.ArgoWebServicesFacade;
import com.talbero.argo.webservice.IArgoWebService;
import com.talbero.argo.webservice.types.v1_0.GenericInvokeResponseWsType;
import com.talbero.argo.webservice.types.v1_0.QueryResultType;
import com.talbero.argo.webservice.types.v1_0.ResponseType;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.rail.business.atoms.SpottingStatusEnum;
import com.talbero.rail.business.entity.BaseFullRailTestCase;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarPlatform;
import com.talbero.rail.business.entity.RailcarPlatformDetails;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.YardField;
import com.talbero.yard.business.model.YardMapReferencePoint;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test all kinds of spotting requests from CAS.
 * TODO: still need to fix fixmetestRailcarSpottingUpdateRequestByGPS()
 *
 */
public class CasRailcarSpottingSaTestSuite extends BaseFullRailTestCase {
    // TODO: still need to fix this
    public void fixmetestRailcarSpottingUpdateRequestByGPS() {
        initLocalVars();
        updateYardGpsSpottingProperties();

        // Longitude -180 and latitude -90 are the lowest values of their ranges; they go into the
        // request as strings.
        double rcarLon = -180;
        double rcarLat = -90;

        _latitude = String.valueOf(rcarLat);
        _longitude = String.valueOf(rcarLon);

        // Starting from NOTSPOTTED means a later GPS status can only come from this request, not
        // from state left behind by the data load.
        updateRailcarSpottingStatus(SpottingStatusEnum.NOTSPOTTED);

        // Meter mark and transfer point are still null from initLocalVars, so latitude and
        // longitude are the only locating values sent.
        String xmlStr = CasTestUtils.getRailcarSpottingXmlRequest(_railcarId,
                _trackName, _sequenceOntrack, _platformSequence, _platformLabel,
                _meterMark, _transferPoint, _latitude, _longitude);
        submitSpottingRequest(xmlStr);

        boolean updateSuccess = isSpottingStatusUpdatedTo(SpottingStatusEnum.GPS);
        assertTrue("failed to spot railcar by GPS", updateSuccess);
    }

    public void testRailcarSpottingUpdateRequestByMeterMark() {
        initLocalVars();
        // The meter mark is the only locating value set; transfer point, latitude and longitude
        // stay null.
        _meterMark = "100";

        updateRailcarSpottingStatus(SpottingStatusEnum.NOTSPOTTED);

        String xmlStr = CasTestUtils.getRailcarSpottingXmlRequest(_railcarId,
                _trackName, _sequenceOntrack, _platformSequence, _platformLabel,
                _meterMark, _transferPoint, _latitude, _longitude);
        submitSpottingRequest(xmlStr);

        boolean updateSuccess = isSpottingStatusUpdatedTo(SpottingStatusEnum.MARK);
        assertTrue("failed to spot railcar by meter mark", updateSuccess);
    }

    public void testRailcarSpottingUpdateVisitNotActive() {
        initLocalVars();
        _meterMark = "100";
        updateRailcarSpottingStatus(SpottingStatusEnum.NOTSPOTTED);

        startHibernateAtYard1111();
        Railcar railcar = Railcar.findRailcar(_railcarId);
        assertNotNull(railcar);
        RailcarVisit railcarVisit = RailcarVisit.findActiveRailCarVisit(railcar);
        assertNotNull(railcarVisit);
        // Once the active visit is marked inactive in its own session, the request that follows
        // finds no active visit for this railcar.
        railcarVisit.updateRcarvIsActive(false);
        endHibernate();

        String xmlStr = CasTestUtils.getRailcarSpottingXmlRequest(_railcarId, _trackName, _sequenceOntrack, _platformSequence, _platformLabel, _meterMark, _transferPoint, _latitude, _longitude);
        submitSpottingRequest(xmlStr);

        // _response holds the reformatted text stored by submitSpottingRequest, so a plain
        // substring match on the double-quoted attribute works.
        assertTrue(_response.contains("error code=\"NCAS-0005\""));
    }

    public void testRailcarSpottingUpdateRailcarDoesNotExist() {
        initLocalVars();
        _meterMark = "100";
        updateRailcarSpottingStatus(SpottingStatusEnum.NOTSPOTTED);
        String madeUpRailcarId = "OUTATIME";

        startHibernateAtYard1111();
        Railcar railcar = Railcar.findRailcar(madeUpRailcarId);
        // Checking that the made-up id is absent ties the expected error code to a missing railcar
        // rather than to some other fault.
        assertNull(railcar);
        endHibernate();

        String xmlStr = CasTestUtils.getRailcarSpottingXmlRequest(madeUpRailcarId, _trackName, _sequenceOntrack, _platformSequence, _platformLabel, _meterMark, _transferPoint, _latitude, _longitude);
        submitSpottingRequest(xmlStr);

        assertTrue(_response.contains("error code=\"NCAS-3121\""));

    }

    public void testRailcarSpottingUpdateRequestByTransferPoint() {
        initLocalVars();
        // Takes the first non-null transfer point from the test data; if there is none this is
        // null, and the request carries no locating value at all.
        _transferPoint = getTransferPoints();

        updateRailcarSpottingStatus(SpottingStatusEnum.NOTSPOTTED);

        String xmlStr = CasTestUtils.getRailcarSpottingXmlRequest(_railcarId,
                _trackName, _sequenceOntrack, _platformSequence, _platformLabel,
                _meterMark, _transferPoint, _latitude, _longitude);
        submitSpottingRequest(xmlStr);

        boolean updateSuccess = isSpottingStatusUpdatedTo(SpottingStatusEnum.TP);
        assertTrue("failed to spot railcar by transfer point", updateSuccess);
    }

    public void testRailcarSpottingUpdateRequestMissingParametersCases() {
        initLocalVars();
        // missing railcar id
        String xmlStr = CasTestUtils.getRailcarSpottingXmlRequest(null,
                _trackName, _sequenceOntrack, _platformSequence, _platformLabel,
                _meterMark, _transferPoint, _latitude, _longitude);
        // These cases call getXmlResponse directly, so _response is not updated and nothing is
        // logged.
        String response = getXmlResponse(xmlStr);
        assertTrue(response.contains("NCAS-035"));

        // missing track name (starttrack)
        xmlStr = CasTestUtils.getRailcarSpottingXmlRequest(_railcarId,
                null, _sequenceOntrack, _platformSequence, _platformLabel,
                _meterMark, _transferPoint, _latitude, _longitude);
        response = getXmlResponse(xmlStr);
        assertTrue(response.contains("NCAS-0038"));

        // missing sequence on track (starttrack seq)
        xmlStr = CasTestUtils.getRailcarSpottingXmlRequest(_railcarId,
                _trackName, null, _platformSequence, _platformLabel,
                _meterMark, _transferPoint, _latitude, _longitude);
        response = getXmlResponse(xmlStr);
        assertTrue(response.contains("NCAS-0039"));

        // missing platform sequence on platform (platform seq)
        xmlStr = CasTestUtils.getRailcarSpottingXmlRequest(_railcarId,
                _trackName, _sequenceOntrack, null, _platformLabel,
                _meterMark, _transferPoint, _latitude, _longitude);
        response = getXmlResponse(xmlStr);
        assertTrue(response.contains("NCAS-037"));

        // missing all four parameters
        xmlStr = CasTestUtils.getRailcarSpottingXmlRequest(_railcarId,
                _trackName, _sequenceOntrack, _platformSequence, _platformLabel,
                null, null, null, null);
        response = getXmlResponse(xmlStr);
        assertTrue(response.contains("NCAS-3202"));
    }

    /**
     * Writes the two anchor fields and a fixed orientation of 2.0 to the thread yard's bin model.
     * It is called only by the GPS test, before its request.
     */
    private void updateYardGpsSpottingProperties() {
        Double _anchorOrientation = 2.0;
        startHibernateAtYard1111();
        Yard yard = ContextHelper.getThreadYard();
        AbstractBin abstractBin = yard.getYrdBinModel();
        abstractBin.updateGeodeticAnchorLongitude(_anchorLongitude);
        abstractBin.updateGeodeticAnchorLatitude(_anchorLalatitude);
        abstractBin.updateGeodeticAnchorOrientation(_anchorOrientation);
        endHibernate();
    }

    /**
     * Saves two reference points that pair map coordinates with spatial coordinates, both linked
     * to the bin model by its gkey. Map (10,10) pairs with spatial (5.391,5.491) and map (50,50)
     * with (6.391,6.491), so 40 map units match 1.0 spatial unit on each axis. It needs an open
     * session, which resetTestData provides.
     */
    private void updateYardPropertis(AbstractBin inYardBinModel) {
        Long yardBinModelGkey = inYardBinModel.getAbnGkey();

        YardMapReferencePoint rp1 = new YardMapReferencePoint();
        // Coordinates of 1st 'Reference Point'.
        rp1.setFieldValue(YardField.YMRP_MAP_X_COORD, (Double.valueOf(10.0)));
        rp1.setFieldValue(YardField.YMRP_MAP_Y_COORD, (Double.valueOf(10.0)));
        rp1.setFieldValue(YardField.YMRP_SPATIAL_X_COORD, (Double.valueOf(5.391)));
        rp1.setFieldValue(YardField.YMRP_SPATIAL_Y_COORD, (Double.valueOf(5.491)));
        rp1.setFieldValue(YardField.YMRP_BIN_MODEL, yardBinModelGkey);
        _hibernateApi.save(rp1);

        YardMapReferencePoint rp2 = new YardMapReferencePoint();
        // Coordinates of 2nd 'Reference Point'.
        rp2.setFieldValue(YardField.YMRP_MAP_X_COORD, (Double.valueOf(50)));
        rp2.setFieldValue(YardField.YMRP_MAP_Y_COORD, (Double.valueOf(50)));
        rp2.setFieldValue(YardField.YMRP_SPATIAL_X_COORD, (Double.valueOf(6.391)));
        rp2.setFieldValue(YardField.YMRP_SPATIAL_Y_COORD, (Double.valueOf(6.491)));
        rp2.setFieldValue(YardField.YMRP_BIN_MODEL, yardBinModelGkey);
        _hibernateApi.save(rp2);

        // The flush writes both points before the caller's endHibernate closes the session.
        _hibernateApi.flush();
    }

    /**
     * Looks up the visit in a fresh session by taking the first id from getRailcarVisitIds again.
     * It also overwrites _railcarVisitId and _railcarId as a side effect. The result depends on
     * the map giving the same iteration order as in the earlier calls.
     */
    private boolean isSpottingStatusUpdatedTo(@NotNull SpottingStatusEnum inSpottingStatusEnum) {
        startHibernateAtYard1111();

        _railcarVisitId = getRailcarVisitIds().get(0);
        _railcarId = getRailcarId(_railcarVisitId);

        Railcar railcar = Railcar.findRailcar(_railcarId);
        RailcarVisit rcarv = RailcarVisit.findActiveRailCarVisit(railcar);
        assertNotNull("railcarVisit rcarv cannot be null", rcarv);
        SpottingStatusEnum spottingStatusEnum = rcarv.getRcarvSpottingStatus();

        endHibernate();

        // Enum constants are single instances, so == compares them the same way equals does.
        return (spottingStatusEnum == inSpottingStatusEnum);
    }

    /**
     * Uses the same first-visit lookup as isSpottingStatusUpdatedTo and writes the status inside
     * its own session, so the web service request afterwards sees the stored value.
     */
    private void updateRailcarSpottingStatus(@NotNull SpottingStatusEnum inSpottingStatusEnum) {
        //Update the spotting status
        startHibernateAtYard1111();

        _railcarVisitId = getRailcarVisitIds().get(0);
        _railcarId = getRailcarId(_railcarVisitId);

        Railcar railcar = Railcar.findRailcar(_railcarId);
        RailcarVisit rcarv = RailcarVisit.findActiveRailCarVisit(railcar);
        assertNotNull("railcarVisit rcarv cannot be null", rcarv);
        rcarv.updateRcarvSpottingStatus(inSpottingStatusEnum);

        endHibernate();
    }

    private void initLocalVars() {
        //Get a valid railcar from test data
        _railcarVisitId = getRailcarVisitIds().get(0);
        _railcarId = getRailcarId(_railcarVisitId);

        //Get a valid starttrackname from test data
        _trackName = _data.getTrackNameList().get(0);

        // get(0) throws IndexOutOfBoundsException when the railcar has no platform with both
        // details and a sequence.
        _platformSequence = getPlatformSequence(_railcarId).get(0);
        // Clears all four locating values, so each test sets only the one it exercises.
        _transferPoint = null;
        _meterMark = null;

        _latitude = null;
        _longitude = null;
    }

    @Nullable
    private String getTransferPoints() {
        // Returns the first non-null element in set iteration order, or null for an empty set or
        // one holding only nulls.
        Set<String> transferPoint = _data.getTransferPoints();
        for (String tp : transferPoint) {
            if (tp != null) {
                return tp;
            }
        }

        return null;
    }

    /**
     * Opens its own session to read the railcar's platforms. It keeps only platforms that have
     * details and a non-null sequence, as strings. For example, platforms with sequences 1 and 2
     * plus one without details give ["1","2"], in set iteration order.
     */
    private ArrayList<String> getPlatformSequence(String inRcarId) {
        ArrayList<String> retValue = new ArrayList<String>();

        startHibernateAtYard1111();

        Railcar rcar = Railcar.findRailcar(inRcarId);
        assertNotNull("railcar cannot be null", rcar);

        Set<RailcarPlatform> platforms = rcar.getRcarPlatforms();
        for (RailcarPlatform platform : platforms) {
            RailcarPlatformDetails platformDetails = platform.getRcarplfRailcarPlatformDetails();
            if (platformDetails != null) {
                Long platformSequence = platformDetails.getPlfdSequence();
                if (platformSequence != null) {
                    retValue.add(String.valueOf(platformSequence));
                }
            }
        }

        endHibernate();

        return retValue;
    }

    /**
     * Stores the response in _response for the substring checks in the tests. getXmlResponse has
     * already asserted it is non-null.
     */
    private void submitSpottingRequest(String inXmlStr) {
        LOGGER.info("\nrequestXML:\n" + inXmlStr);
        String xmlResponse = getXmlResponse(inXmlStr);
        _response = xmlResponse;
        assertNotNull("response was null. ", xmlResponse);

        LOGGER.info("\nresponseXML: \n" + xmlResponse);
    }

    /**
     * Sends the request as the test user at scope OPR1/CPX11/FCY111/YRD1111 and takes the result
     * of the first query result. It parses that result with JDOM and writes it back out with
     * XMLOutputter, so callers match against JDOM's output form, with attributes in double quotes.
     */
    private String getXmlResponse(String inXmlString) {
        String xmlResponse = null;
        // Any Throwable in this block is caught and logged, including a failed assertion, an empty
        // results array or a parse error. xmlResponse then stays null, and the assertion after the
        // catch fails the test.
        try {
            IArgoWebService ws =
                    new ArgoWebServicesFacade(getTestUser());

            ScopeCoordinateIdsWsType scopeCoordinatesWSType =
                    ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");
            GenericInvokeResponseWsType invokeResponseWsType = ws.genericInvoke(scopeCoordinatesWSType, inXmlString);
            ResponseType commonResponse = invokeResponseWsType.getCommonResponse();
            QueryResultType[] queryResults = commonResponse.getQueryResults();
            assertNotNull("Query results object from N4 is null", queryResults);
            QueryResultType queryResult = queryResults[0];
            assertNotNull("Query results from N4 does not create a valid query result object", queryResult);
            String result = queryResult.getResult();
            // getBytes uses the platform default charset, and SAXBuilder parses those bytes.
            byte[] bytes = result.getBytes();

            // Extract the response xml in BufferedInputStream
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            SAXBuilder builder = new SAXBuilder();
            Document document = builder.build(new BufferedInputStream(byteArrayInputStream));
            xmlResponse = new XMLOutputter().outputString(document);
        } catch (Throwable inThrowable) {
            LOGGER.error(inThrowable.getMessage());
        }
        assertNotNull("response cannot be null. ", xmlResponse);

        return xmlResponse;
    }

    /**
     * Scans every visit in the test data and returns the railcar id of the first one whose rcarv
     * id equals inVisitId. It returns null if none matches and throws NullPointerException if
     * inVisitId is null.
     */
    @Nullable
    private String getRailcarId(String inVisitId) {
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

    /**
     * Collects the id of each visit in the map's iteration order. The callers use element 0, so
     * the map decides which visit every test works on.
     */
    private ArrayList<String> getRailcarVisitIds() {
        Map<String, RailcarVisit> visitMap = _data.getRailcarVisits();
        assertNotNull("railcar visit map cannot be null", visitMap);
        assertFalse("No visit exists. ", visitMap.isEmpty());
        ArrayList<String> retVal = new ArrayList<>();
        Iterator it = visitMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            RailcarVisit visit = (RailcarVisit) pair.getValue();
            String visitId = visit.getRcarvId();
            retVal.add(visitId);
        }

        return retVal;
    }

    /**
     * Builds new test data from the layout file and loads it in one session. It then loads the
     * move data in a second session, and finally saves the bin model reference points in a third.
     */
    private void resetTestData() throws Exception {
        _data = new RgcSchedulerTestData(DUPLICATE_CHE_ZONE_RGC_LAYOUT_DATA_XML);
        startHibernateAtYard1111();
        _data.initLayoutData();
        endHibernate();

        _data.setMoveDataDocument(SINGLE_RAIL_DISCHARGE_MOVE_DATA_XML);
        startHibernateAtYard1111();
        _data.initMoveData();
        endHibernate();

        // Now, update Yard's Bin Model Properties
        startHibernateAtYard1111();
        Yard yard = ContextHelper.getThreadYard();
        AbstractBin binModel = yard.getYrdBinModel();
        updateYardPropertis(binModel);
        endHibernate();
    }

    @Override
    public void setUp() throws Exception {
        // INFO level lets the request and response XML logged by submitSpottingRequest appear.
        LOGGER.setLevel(Level.INFO);
        super.setUp();

        //Load the system provided code extensions
        ControlTestUtils.loadSystemProvidedCodeExtensions();

        // setUp runs before every test, so each test gets freshly loaded layout and move data.
        resetTestData();
    }

    /**
     * Constructor
     *
     * @param inStr
     */
    public CasRailcarSpottingSaTestSuite(String inStr) {
        super(inStr);
    }

    /**
     * Starts as an empty string, so contains() on it before any submission returns false instead
     * of throwing.
     */
    private String _response = "";

    // Constant values for Platform details
    private final String _sequenceOntrack = "1";
    private final String _platformLabel = "A";

    // Valid values for Bin-Model
    private final Double _anchorLongitude = 37.80195;
    private final Double _anchorLalatitude = -122.27216;

    /**
     * Request parameter fields, rewritten by initLocalVars and the visit lookup helpers and then
     * changed by each test.
     */
    private String _railcarVisitId;
    private String _railcarId;
    private String _trackName;
    private String _platformSequence;
    private String _meterMark;
    private String _transferPoint;
    private String _latitude;
    private String _longitude;

    /**
     * Replaced in resetTestData before each test, and read for visits, track names and transfer
     * points.
     */
    private RgcSchedulerTestData _data;

    private static final Logger LOGGER = Logger.getLogger(CasRailcarSpottingSaTestSuite.class);

    /**
     * Classpath-style paths of the layout and move data files that resetTestData loads.
     */
    private static final String DUPLICATE_CHE_ZONE_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/DuplicateCheZoneConfigurationRgcLayoutData.xml";
    private static final String SINGLE_RAIL_DISCHARGE_MOVE_DATA_XML = "testdata/rgcdata/SingleRailDischarge.xml";
}
