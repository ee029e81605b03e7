/*
 * Tests the CAS carrier geometry request for railcars end to end. Each test builds a request XML
 * through CasTestUtils and sends it through ArgoWebServicesFacade.genericInvoke in the scope of
 * yard YRD1111. It then checks the returned XML with substring assertions. setUp loads layout and
 * move data into _data and collects platform labels into _platformLabels. The tests read railcar
 * visit, train visit and track-name IDs from that state. The yard-origin tests also create an
 * origin transform, and in one case a crane track, and purge them at the end.
 */
package com.talbero.control.webservice.qrcas;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IArgoYardTestUtils;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.ArgoWebServicesFacade;
import com.talbero.argo.webservice.IArgoWebService;
import com.talbero.argo.webservice.types.v1_0.GenericInvokeResponseWsType;
import com.talbero.argo.webservice.types.v1_0.QueryResultType;
import com.talbero.argo.webservice.types.v1_0.ResponseType;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.rail.business.entity.BaseFullRailTestCase;
import com.talbero.rail.business.entity.RailManagerPea;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarPlatform;
import com.talbero.rail.business.entity.RailcarPlatformDetails;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.CraneTrack;
import com.talbero.yard.business.model.TrackPlan;
import com.talbero.yard.business.model.YardOriginTransform;
import com.vividsolutions.jts.geom.Coordinate;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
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

/**
 * A test suite to test functionality of Carrier Geometry Request CAS event. This test require railcar visits in database
 */
public class CasRailcarGeometryRequestSaTestSuite extends BaseFullRailTestCase {
    /**
     * Start point of the crane track that setUpCraneTrack creates; setUpCraneTrack also uses it as
     * the x/y of the crane track's origin transform.
     */
    private static final double CRANE_TRACK_START_X = 2200.0;
    private static final double CRANE_TRACK_START_Y = 0.0;
    private static final String CRANE_TRACK_NAME = "CCTN";
    private static final String CRANE_TRACK_ORIGIN_ID = "CCTO";
    /**
     * Name of the existing track plan that the crane track is looked up in and added to; it also
     * forms the "<plan>_<track>" key used to purge the crane track.
     */
    private static final String TRACK_PLAN_NAME = "TRPL1";
    /**
     * Layout and move data loaded by resetTestData; every test reads its visit IDs, train visits
     * and track names from here.
     */
    private RgcSchedulerTestData _data;

    public CasRailcarGeometryRequestSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        // Log levels are raised before super.setUp so that base setup and the code extensions are
        // also logged at DEBUG.
        LOGGER.setLevel(Level.DEBUG);
        Logger.getLogger(AbstractExtensionCallback.class).setLevel(Level.DEBUG);
        Logger.getLogger(RailManagerPea.class).setLevel(Level.DEBUG);
        super.setUp();
        // Code extensions are loaded after the base setup and before the data is built, so the
        // request handling can run in each test.
        ControlTestUtils.loadSystemProvidedCodeExtensions();
        resetTestData();
    }

    /**
     * This test tests Rail Carrier Geometry Request by a list of rcarv_ids.
     */
    public void testRailcarGeometryRequestByRcarvs() {
        // Needs at least two visits in the move data; get(1) throws otherwise. Which visits come
        // first follows the map's iteration order.
        String railcarVisitId1 = getRailcarVisitIds().get(0);
        String railcarVisitId2 = getRailcarVisitIds().get(1);
        String railcarVisitIds = railcarVisitId1 + "," + railcarVisitId2;
        // Passes the visit IDs as one comma-joined string in the third argument and leaves the
        // train visit and track name null.
        String xmlStr = CasTestUtils.getCarrierGeometryRequestXmlStr(null, null, railcarVisitIds);
        LOGGER.info(xmlStr);
        runRailcarGeometryRequestTest(xmlStr);
    }

    /**
     * This test tests Rail Carrier Geometry Request by a rcarv_id.
     */
    public void testRailcarGeometryRequestByRcarv() {
        String railcarVisitId = getRailcarVisitIds().get(0);
        String xmlStr = CasTestUtils.getCarrierGeometryRequestXmlStr(null, null, railcarVisitId);
        LOGGER.info(xmlStr);
        runRailcarGeometryRequestTest(xmlStr);
    }

    /**
     * This test tests Rail Carrier Geometry Request by an rcarv_id that does not exist.
     */
    public void testRailcarGeometryRequestRailcarVisitDoesNotExist() {
        String invalidRcarvId = "VISITORNOT";
        String xmlStr = CasTestUtils.getCarrierGeometryRequestXmlStr(null, null, invalidRcarvId);
        LOGGER.info(xmlStr);
        // Only presence of this code anywhere in the response is checked, not where it appears or
        // what else is returned.
        String expectedErrorCode = "NCAS-0000";
        runRailcarGeometryRequestTestNegativeCase(xmlStr, expectedErrorCode);
    }

    /**
     * This test tests Rail Carrier Geometry Request by a trainVisitId that does not exist.
     */
    public void testRailcarGeometryRequestTrainVisitDoesNotExist() {
        String invalidTrainVisitId = "CRAZYTRAIN";
        String xmlStr = CasTestUtils.getCarrierGeometryRequestXmlStr(invalidTrainVisitId, null, null);
        LOGGER.info(xmlStr);
        String expectedErrorCode = "NCAS-0005";
        runRailcarGeometryRequestTestNegativeCase(xmlStr, expectedErrorCode);
    }

    /**
     * This test tests Rail Carrier Geometry Request by a train visit ID
     */
    public void testRailcarGeometryRequestByTrainVisit() {
        // Takes the first train visit from _data's map; this fails if the move data defines no
        // train visit.
        String trainVisitId = getTrainVisitId().get(0);
        String xmlStr = CasTestUtils.getCarrierGeometryRequestXmlStr(trainVisitId, null, null);
        LOGGER.info(xmlStr);
        runRailcarGeometryRequestTest(xmlStr);
    }

    /**
     * This test tests Rail Carrier Geometry Request by a track name
     */
    public void testRailcarGeometryRequestByTrackName() {
        String trackName = _data.getTrackNameList().get(0);
        String xmlStr = CasTestUtils.getCarrierGeometryRequestXmlStr(null, trackName, null);
        LOGGER.info(xmlStr);
        String xmlResponse = getXmlResponse(xmlStr);
        // Each attribute string must match the serialized response exactly, including attribute
        // order and number format.
        assertTrue(xmlResponse.contains("slot-position basic-length=\"BASIC20\" column=\"1\" row=\"1\" block=\"RCRA2\" loc-type=\"RAILCAR\""));
        assertTrue(xmlResponse.contains("cartesian-y=\"213.16\" cartesian-x=\"1700.0\""));
        assertTrue(xmlResponse.contains("slot-position basic-length=\"BASIC40\" column=\"1\" row=\"1\" block=\"RCRA2\" loc-type=\"RAILCAR\""));
        assertTrue(xmlResponse.contains("cartesian-y=\"518.16\" cartesian-x=\"1700.0\""));
    }

    /**
     * This test tests Rail Carrier Geometry Request by a track name with a Yard Origin ID specified on it.
     */
    public void testRailcarGeometryRequestByTrackNameWithYardOriginId() {
        IArgoYardTestUtils yardTestUtils = (IArgoYardTestUtils) Roastery.getBean("argoYardTestUtils");
        // Fake bin polygons and map reference points are set up in a yard session before the
        // request, and throwIfError turns any failure inside the runnable into a test failure.
        sessionForYard1111().invokeRunnable(() -> yardTestUtils.
                setUpYardFakeBinPolygonsAndYardMapReferencePoints(getTestUserContextAtFcy111(), getYrd1111())).
                throwIfError();

        String yardOriginIdWithoutCraneTrack = "YTO";
        // Origin at x=2000.0, y=0.0, with no rotation. If an origin with this ID already exists,
        // it is reused unchanged.
        setUpOriginTransform(yardOriginIdWithoutCraneTrack, 2000.0, 0.0, 0.0);
        String trackName = _data.getTrackNameList().get(0);
        String xmlStr = CasTestUtils.getCarrierGeometryRequestXmlStrForTrackNameAndYardOriginId(trackName, yardOriginIdWithoutCraneTrack);
        LOGGER.info(xmlStr);
        String xmlResponse = getXmlResponse(xmlStr);
        assertTrue(xmlResponse.contains("slot-position basic-length=\"BASIC20\" column=\"1\" row=\"1\" block=\"RCRA2\" loc-type=\"RAILCAR\""));
        // Expected x is 1700.0 - 2000.0 = -300.0, the no-origin value shifted by the origin's x.
        // The y values are the same as in testRailcarGeometryRequestByTrackName.
        assertTrue(xmlResponse.contains("cartesian-y=\"213.16\" cartesian-x=\"-300.0\""));
        assertTrue(xmlResponse.contains("slot-position basic-length=\"BASIC40\" column=\"1\" row=\"1\" block=\"RCRA2\" loc-type=\"RAILCAR\""));
        assertTrue(xmlResponse.contains("cartesian-y=\"518.16\" cartesian-x=\"-300.0\""));

        // Removes the origin transform so it does not carry over into other tests.
        sessionForYard1111().invokeRunnable(() -> purgeOriginTransform(yardOriginIdWithoutCraneTrack)).throwIfError();
    }

    /**
     * A variant of the above test where the yard origin ID corresponds to an existing crane track.
     */
    public void testRailcarGeometryRequestByTrackNameWithYardOriginIdForCraneTrack() {
        IArgoYardTestUtils yardTestUtils = (IArgoYardTestUtils) Roastery.getBean("argoYardTestUtils");
        sessionForYard1111().invokeRunnable(() -> yardTestUtils.
                setUpYardFakeBinPolygonsAndYardMapReferencePoints(getTestUserContextAtFcy111(), getYrd1111())).
                throwIfError();
        // Creates the crane track and its CCTO origin only if the crane track is not already in
        // the track plan.
        setUpCraneTrack();
        String trackName = _data.getTrackNameList().get(0);
        String xmlStr = CasTestUtils.getCarrierGeometryRequestXmlStrForTrackNameAndYardOriginId(trackName, CRANE_TRACK_ORIGIN_ID);
        LOGGER.info(xmlStr);
        String xmlResponse = getXmlResponse(xmlStr);
        assertTrue(xmlResponse.contains("slot-position basic-length=\"BASIC20\" column=\"1\" row=\"1\" block=\"RCRA2\" loc-type=\"RAILCAR\""));
        // Both x and y differ from the unshifted values here, unlike the origin-only test, which
        // changes x alone.
        assertTrue(xmlResponse.contains("cartesian-y=\"478.65\" cartesian-x=\"257.55\""));
        assertTrue(xmlResponse.contains("slot-position basic-length=\"BASIC40\" column=\"1\" row=\"1\" block=\"RCRA2\" loc-type=\"RAILCAR\""));
        assertTrue(xmlResponse.contains("cartesian-y=\"451.03\" cartesian-x=\"561.3\""));
        sessionForYard1111().invokeRunnable(() -> {
            // The crane track is purged by its "TRPL1_CCTN" name before its origin transform is
            // removed, in the same yard session.
            ControlTestUtils.purgeBinEntity("CraneTrack", TRACK_PLAN_NAME + "_" + CRANE_TRACK_NAME);
            purgeOriginTransform(CRANE_TRACK_ORIGIN_ID);
        }).throwIfError();
    }

    /**
     * This test tests Rail Carrier Geometry Request all/no ids specified
     */
    public void testRailcarGeometryRequestAll() {
        // With all three arguments null, the request names no visit, train or track, and the
        // response must still hold the first visit's railcar and every platform label.
        String xmlStr = CasTestUtils.getCarrierGeometryRequestXmlStr(null, null, null);
        LOGGER.info(xmlStr);
        runRailcarGeometryRequestTest(xmlStr);
    }

    /**
     * Passes when the error code appears anywhere in the response text.
     */
    private void runRailcarGeometryRequestTestNegativeCase(String inXmlStr, String inErrorCode) {
        String xmlResponse = getXmlResponse(inXmlStr);
        assertTrue(xmlResponse.contains(inErrorCode));
    }

    private void runRailcarGeometryRequestTest(String inXmlStr) {
        String xmlResponse = getXmlResponse(inXmlStr);
        validateXmlResponse(xmlResponse);
    }

    /**
     * Checks only the first visit's railcar ID, but requires every label collected from all
     * visits' platforms.
     */
    private void validateXmlResponse(@NotNull String inXmlResponse) {
        String railcarVisitId = getRailcarVisitIds().get(0);
        String rcarId = getRailcarId(railcarVisitId);
        assertNotNull("rcarId cannot be null", rcarId);
        assertTrue("XML response is missing railcar-id", inXmlResponse.contains(rcarId));
        for (String label : _platformLabels) {
            assertTrue("XML response was missing platform label [" + label + "]", inXmlResponse.contains(label));
        }

    }

    private String getXmlResponse(String inXmlString) {
        String xmlResponse = null;
        try {
            IArgoWebService ws = new ArgoWebServicesFacade(getTestUser());
            // The operator/complex/facility/yard scope matches the yard 1111 sessions in which the
            // test data is loaded.
            ScopeCoordinateIdsWsType scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");
            GenericInvokeResponseWsType invokeResponseWsType = ws.genericInvoke(scopeCoordinatesWSType, inXmlString);
            ResponseType commonResponse = invokeResponseWsType.getCommonResponse();
            QueryResultType[] queryResults = commonResponse.getQueryResults();
            assertNotNull(queryResults);
            // Only the first query result is read; an empty array would throw here rather than
            // fail the assertion.
            QueryResultType queryResult = queryResults[0];
            assertNotNull(queryResult);
            String result = queryResult.getResult();
            byte[] bytes = result.getBytes();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            SAXBuilder builder = new SAXBuilder();
            // The result string is parsed and written again with XMLOutputter, so the contains
            // checks run against JDOM's serialization of the document.
            Document document = builder.build(new BufferedInputStream(byteArrayInputStream));
            xmlResponse = new XMLOutputter().outputString(document);
        } catch (Throwable inThrowable) {
            LOGGER.error(inThrowable.getMessage());
        }
        assertNotNull(xmlResponse);
        LOGGER.info("\nresponseXML \n" + xmlResponse);
        return xmlResponse;
    }

    /**
     * Scans every visit for a matching rcarv ID and returns its railcar's ID; null when no visit
     * matches, which validateXmlResponse turns into an assertion failure.
     */
    @Nullable
    private String getRailcarId(String inVisitId) {
        Map<String, RailcarVisit> visitMap = _data.getRailcarVisits();
        assertNotNull("railcar visit map cannot be null", visitMap);
        assertFalse("no visits exist", visitMap.isEmpty());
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
     * Collects the ID of every railcar visit in map iteration order; the tests use the first one
     * or two entries.
     */
    private ArrayList<String> getRailcarVisitIds() {
        Map<String, RailcarVisit> visitMap = _data.getRailcarVisits();
        assertNotNull("railcar visit map cannot be null", visitMap);
        assertFalse("no visits exist", visitMap.isEmpty());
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

    /**
     * Unlike getRailcarVisitIds, this does not assert that the map is present or non-empty; a null
     * map throws at entrySet.
     */
    private ArrayList<String> getTrainVisitId() {
        ArrayList<String> retValue = new ArrayList<String>();
        Map<String, TrainVisitDetails> trainVisitDetailsMap = _data.getTrainVisits();
        Iterator it = trainVisitDetailsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            TrainVisitDetails tvd = (TrainVisitDetails) pair.getValue();
            String tvdId = tvd.getRvdtlsId();
            retValue.add(tvdId);
        }
        return retValue;

    }

    /**
     * Adds the label of each platform on every visit's railcar; the set collapses duplicate
     * labels. Runs inside resetTestData's second session, while the visit entities are being read.
     */
    private void fetchPlatformLabels() {
        Map<String, RailcarVisit> visitMap = _data.getRailcarVisits();
        assertNotNull("railcar visit map cannot be null", visitMap);
        assertFalse("No visit exists. ", visitMap.isEmpty());
        Iterator itr = visitMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry pair = (Map.Entry) itr.next();
            RailcarVisit visit = (RailcarVisit) pair.getValue();
            Railcar railcar = visit.getRcarvRailcar();
            Set<RailcarPlatform> railcarPlatforms = railcar.getRcarPlatforms();
            for (RailcarPlatform platform : railcarPlatforms) {
                RailcarPlatformDetails plfDetails = platform.getRcarplfRailcarPlatformDetails();
                String label = plfDetails.getPlfdLabel();
                _platformLabels.add(label);
            }
        }
    }

    /**
     * Layout data is loaded and committed in its own session before the move data is set and
     * loaded in a second one, so the move data is loaded on top of a layout that already exists.
     */
    private void resetTestData() throws Exception {
        // Uses the layout file with the duplicate CHE zone configuration.
        _data = new RgcSchedulerTestData(DUPLICATE_CHE_ZONE_RGC_LAYOUT_DATA_XML);
        startHibernateAtYard1111();
        _data.initLayoutData();
        endHibernate();
        _data.setMoveDataDocument(DOUBLE_RAIL_DISCHARGE_MOVE_DATA_XML);
        startHibernateAtYard1111();
        _data.initMoveData();
        // Must run before endHibernate so that railcars and platforms are read from the session
        // that loaded them.
        fetchPlatformLabels();
        endHibernate();
    }

    /**
     * Filled only by fetchPlatformLabels and read by validateXmlResponse.
     */
    private final Set<String> _platformLabels = new HashSet<String>();
    private static final Logger LOGGER = Logger.getLogger(CasRailcarGeometryRequestSaTestSuite.class);
    private static final String DUPLICATE_CHE_ZONE_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/DuplicateCheZoneConfigurationRgcLayoutData.xml";
    private static final String DOUBLE_RAIL_DISCHARGE_MOVE_DATA_XML = "testdata/rgcdata/DoubleRailDischarge.xml";

    /**
     * Results are carried out of the lambda in one-element arrays because locals captured by a
     * lambda must be effectively final.
     */
    private void setUpCraneTrack() {
        CraneTrack[] craneTrack = new CraneTrack[]{null};
        TrackPlan[] trackPlan = new TrackPlan[]{null};
        sessionForYard1111().invokeRunnable(() -> {
            AbstractBin ybmBin = getYrd1111().getYrdBinModel();
            ybmBin.getAbnGkey();
            // The track plan must already exist in the yard bin model; only the crane track is
            // created here.
            trackPlan[0] = TrackPlan.findTrackPlanFromParentBinAndName(ybmBin, TRACK_PLAN_NAME);
            assertNotNull(trackPlan[0]);
            craneTrack[0] = CraneTrack.findCraneTrackFromPlanAndName(trackPlan[0], CRANE_TRACK_NAME);
        }).throwIfError();
        // An existing crane track is reused as is, so its coordinates and origin are not reset.
        if (craneTrack[0] != null) {
            return;
        }
        // Origin at the crane track's start point with no rotation; the returned key links the new
        // crane track to it.
        Serializable originTransformGkey = setUpOriginTransform(CRANE_TRACK_ORIGIN_ID, CRANE_TRACK_START_X, CRANE_TRACK_START_Y, 0.0);
        // The track runs from (2200.0, 0.0) to (2000.0, 2200.0).
        Coordinate[] craneTrackCoordinates = new Coordinate[]{new Coordinate(CRANE_TRACK_START_X, CRANE_TRACK_START_Y), new Coordinate(2000.0, 2200.0)};
        YardTestUtils.createCraneTrack(getTestUserContextAtYrd1111(), CRANE_TRACK_NAME, craneTrackCoordinates, originTransformGkey, trackPlan[0].getPrimaryKey());
    }

    /**
     * Looks up the origin transform by ID under the yard bin model and creates it only when none
     * is found. An existing one keeps its own coordinates, and the passed x, y and angle are
     * ignored.
     */
    @NotNull
    private Serializable setUpOriginTransform(@NotNull String inOriginTransformId, double inOriginTransformX, double inOriginTransformY, double inRotationAngle) {
        Serializable[] ybmGkey = new Serializable[]{null};
        Serializable[] originTransformGkey = new Serializable[]{null};
        sessionForYard1111().invokeRunnable(() -> {
            AbstractBin ybmBin = getYrd1111().getYrdBinModel();
            ybmGkey[0] = ybmBin.getAbnGkey();
            // The bin gkey is kept from the session because creating a new origin transform needs
            // it as the parent.
            YardOriginTransform originTransform = YardOriginTransform.findOriginTransformFromParentBinAndId(ybmGkey[0], inOriginTransformId);
            originTransformGkey[0] = originTransform == null ? null : originTransform.getPrimaryKey();
        }).throwIfError();
        if (originTransformGkey[0] == null) {
            originTransformGkey[0] = YardTestUtils.createOriginTransform(inOriginTransformId, getTestUserContextAtFcy111(), ybmGkey[0], inOriginTransformX, inOriginTransformY, inRotationAngle);
        }
        return originTransformGkey[0];
    }

    /**
     * Deletes every YardOriginTransform whose shift ID equals the given ID. It opens no session of
     * its own, so callers run it inside sessionForYard1111.
     */
    private static void purgeOriginTransform(String inOriginTransformId) {
        DomainQuery dq = QueryUtils.createDomainQuery("YardOriginTransform").addDqPredicate(PredicateFactory.eq(YardField.XYSHIFT_ID, inOriginTransformId));
        List objects = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
        for (Object object : objects) {
            ArgoUtils.carefulDelete(object);
        }
    }
}
