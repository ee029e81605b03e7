package com.talbero.control.business.ras;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.reference.CarrierService;
import com.talbero.control.business.ras.autostow.RailAutoStowUtils;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.RouteRestriction;
import com.talbero.rail.business.entity.TrainVisitDetails;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * These tests check platform planning when route restrictions carry a maximum height.
 */
public class RasRouteRestrictionHeightCheckSaTestSuite extends RasBaseTestCase {


    // base test case configuration data for most test cases in this suite
    private static final String LAYOUT_XML = "testdata/rasdata/RasBasicLayout.xml";

    /**
     * a RasTestCase class constructor
     *
     * @param inTestName name of test method
     */
    public RasRouteRestrictionHeightCheckSaTestSuite(@NotNull String inTestName) {
        //noinspection ConstantConditions
        super(USE_SPECIAL_TEST_RUNNER ? inTestName : RasRouteRestrictionHeightCheckSaTestSuite.class.getSimpleName() + "." + inTestName);
    }

    // this test is purely about maxheight route restriction
    public void testPlatformMaxHeightValidation() {
        String case_xml = "testdata/rasdata/RasPltf40Two40sMoves.xml";
        _data = new RgcSchedulerTestData(LAYOUT_XML, case_xml);
        _data._avoidRailCarPlatformDuplication = true;
        initTestData();

        // remove all existing route restrictions
        purgeRouteRestrictions();

        // plan outbound together
        runSolver();
        // With every route restriction removed, both 40ft units are expected to be planned.
        verifyUnitPlanned(_ufv40sGKeys.get(0));
        verifyUnitPlanned(_ufv40sGKeys.get(1));


        // Work instructions from the first run are removed so the second run plans from scratch.
        purgeWis();
        String railcarId = "RC22021";
        // A restriction with no height limit must not block planning, so both units are expected
        // again.
        updateRouteRestrictionHeightLimitForRailcarId(railcarId, null); // no height limit


        // plan again and check results
        runSolver();
        verifyUnitPlanned(_ufv40sGKeys.get(0));
        verifyUnitPlanned(_ufv40sGKeys.get(1));

        purgeWis();
    }

    // finds the existing RouteRestriction for the given railcar and returns it
    // if none exists one is created
    @NotNull
    private RouteRestriction findOrCreateRouteRestrictionForRailcarId(@NotNull String inRailcarId) {
        RouteRestriction rr = null;
        startHibernateAtYard1111();
        try {
            RailcarVisit railcarVisit = _data.getRailcarVisit(inRailcarId);
            assertNotNull(railcarVisit);

            // If none exists, a restriction is created from the facility routing point to the
            // railcar's discharge point, under the outbound train's service. The asserts fail when
            // the railcar has no outbound train visit or service.
            rr = RailAutoStowUtils.findRouteRestrictionForRailcarVisit(railcarVisit);
            if (rr == null) {
                // create a route restriction
                TrainVisitDetails trainVisitDetails = railcarVisit.getRcarvTrainVisitOutbound();
                assertNotNull(trainVisitDetails);
                CarrierService carrierService = trainVisitDetails.getCvdService();
                assertNotNull(carrierService);

                rr = RouteRestriction.createRouteRestriction(carrierService,
                        ContextHelper.getThreadFacility().getFcyRoutingPoint(), railcarVisit.getRcarvDischargePoint());
            }
        } finally {
            // The session ends before the restriction is returned; callers change it in a session
            // of their own.
            endHibernate();
        }

        assertNotNull(rr);
        return rr;
    }

    /**
     * Updates the route restriction for the given inRailcarId with the given inHeightLimit. RouteRestriction instances
     * will be created if needed.
     * @param inRailcarId id of the railcar whose route restriction is updated
     * @param inHeightLimit new height limit, null for no limit
     */
    private void updateRouteRestrictionHeightLimitForRailcarId(@NotNull String inRailcarId, @Nullable Double inHeightLimit) {
        RouteRestriction rr = findOrCreateRouteRestrictionForRailcarId(inRailcarId);
        startHibernateAtYard1111();
        try {
            rr.updateRoutresHeightLimit(inHeightLimit);
            // The change is flushed here so it is stored before the next solver run.
            _hibernateApi.update(rr);
            _hibernateApi.flush();
        } finally {
            endHibernate();
        }
    }

    /**
     * Removes all the existing Route Restriction records for our test data instance.
     */
    public void purgeRouteRestrictions() {
        startHibernateAtYard1111();
        try {
            DomainQuery dq = QueryUtils.createDomainQuery("RouteRestriction");
            // Want really delete
            _hibernateApi.setObsoletableDeleteEnabled(false);
            _hibernateApi.deleteByDomainQuery(dq);

        } finally {
            // Reset to delete through obsoletation.
            _hibernateApi.setObsoletableDeleteEnabled(true);
            endHibernate();
        }
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        // get all records deleted so they are not left behind for other tests
        purgeRouteRestrictions();
    }

    private static final Logger LOGGER = Logger.getLogger(RasRouteRestrictionHeightCheckSaTestSuite.class);


}
