/*
 * Test helpers that build berths and their bollards from WKT geometry text, and check that a
 * vessel class has a bin model. The string-array entry point parses each berth polygon and bollard
 * point with parseGeometry into NamedGeometry arrays. It then passes them to the INamedGeometry
 * overload, which numbers berths consecutively and calls createOrUpdateBerth and then
 * createOrUpdateBerthBollard for each bollard. Berths and markers are obtained through
 * find-or-create lookups keyed by name. Callers need a thread yard and complex set in the context
 * and an open persistence session.
 */
package com.talbero.control.business;

import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.data.util.INamedGeometry;
import com.talbero.control.data.util.NamedGeometry;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.vessel.business.operation.ShipBinModelTestUtils;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.yard.YardField;
import com.talbero.yard.business.atoms.BerthMarkerTypeEnum;
import com.talbero.yard.business.model.Berth;
import com.talbero.yard.business.model.BerthMarker;
import com.talbero.yard.business.model.BerthModel;
import com.talbero.yard.business.model.YardBinModel;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class VesselTestUtils {
    /**
     * Each outer element is one berth. Its row 0 is {name, polygon WKT} and any further rows are
     * {bollard name, point WKT}. For example, {{{"B1","POLYGON((0 0,10 0,10 5,0 5,0
     * 0))"},{"BOL1","POINT(2 5)"}}} gives berth B1 with one bollard.
     */
    public static void createOrUpdateBerthsAndBollards(int inInitialBerthSequence,
                                                       @NotNull String[][][] inBerthsWithBollards3CDescriptors)
            throws BizViolation {
        INamedGeometry[][] namedBerthGeometries = new INamedGeometry[inBerthsWithBollards3CDescriptors.length][];
        int berthIndex = 0;
        for (String[][] berthsWithBollards3CDescriptor : inBerthsWithBollards3CDescriptors) {
            // Slot 0 holds the berth and slots 1 onward hold bollards, mirroring the descriptor
            // rows; a berth entry with no rows fails at index 0.
            namedBerthGeometries[berthIndex] = new INamedGeometry[berthsWithBollards3CDescriptor.length];
            String[] berthDescriptor = berthsWithBollards3CDescriptor[0];
            String berthName = berthDescriptor[0];
            String berthWkt = berthDescriptor[1];
            // Throws BizViolation when the text does not parse or is not a polygon, for example
            // when a berth is given POINT text.
            Geometry berthGeometry = parseGeometry(Polygon.class, berthWkt);
            namedBerthGeometries[berthIndex][0] = new NamedGeometry(berthName, berthGeometry);
            for (int i = 1; i < berthsWithBollards3CDescriptor.length; i++) {
                String[] bollardDescriptor = berthsWithBollards3CDescriptor[i];
                String bollardName = bollardDescriptor[0];
                String bollardWkt = bollardDescriptor[1];
                Point bollardPoint = parseGeometry(Point.class, bollardWkt);
                namedBerthGeometries[berthIndex][i] = new NamedGeometry(bollardName, bollardPoint);
            }
            berthIndex++;
        }
        createOrUpdateBerthsAndBollards(inInitialBerthSequence, namedBerthGeometries);
    }

    public static void createOrUpdateBerthsAndBollards(
            int inInitialBerthSequence,
            @NotNull INamedGeometry[]... inBerthsWithBollardsGeometryDescriptors) {
        // Sequences are handed out by post-increment, so an initial value of 5 with three berths
        // gives 5, 6 and 7.
        int berthSequence = inInitialBerthSequence;
        for (INamedGeometry[] berthWithBollardsGeometryDescriptor : inBerthsWithBollardsGeometryDescriptors) {
            INamedGeometry berthDescriptor = berthWithBollardsGeometryDescriptor[0];
            // Every berth created through this overload gets a facing direction of 0 degrees.
            double facingDirection = 0d;
            Berth berth = createOrUpdateBerth(
                    berthDescriptor.getName(),
                    berthDescriptor.getGeometry(),
                    berthSequence++,
                    facingDirection);
            for (int i = 1; i < berthWithBollardsGeometryDescriptor.length; i++) {
                INamedGeometry bollardDescriptor = berthWithBollardsGeometryDescriptor[i];
                String bollardName = bollardDescriptor.getName();
                // Geometries parsed by the string overload are already checked to be points;
                // direct callers must pass Point instances, or the cast throws ClassCastException.
                Point bollardPoint = (Point)bollardDescriptor.getGeometry();
                createOrUpdateBerthBollard(berth, bollardName, bollardPoint);
            }
        }
    }

    @NotNull
    public static Berth createOrUpdateBerth(
            @NotNull String inBerthName,
            @NotNull Geometry inBerthGeometry,
            @NotNull Integer inBerthSequence,
            Double inBerthFacingDirection) {
        LOGGER.info(String.format("createBerth(%s) as(%s)", inBerthName, inBerthGeometry));
        Yard yard = ContextHelper.getThreadYard();
        // The Java assert only runs when JVM assertions are enabled; the Assert.assertNotNull
        // checks below always run.
        assert yard != null;
        // Ensures a berth model exists for the thread complex before the berth itself is looked
        // up.
        BerthModel.findOrCreateBerthModel(ContextHelper.getThreadComplex());
        HibernateApi hibernateApi = HibernateApi.getInstance();
        // The yard's bin model reference is downcast through HibernateApi to YardBinModel, which
        // the berth lookup needs.
        YardBinModel yardBinModel = (YardBinModel)hibernateApi.downcast(yard.getYrdBinModel(), YardBinModel.class);
        Assert.assertNotNull("Yard bin model is null", yardBinModel);
        Berth berth = Berth.findOrCreateBerth(yardBinModel, inBerthName);
        Assert.assertNotNull(String.format("berth(%s) could not be created", inBerthName), berth);
        berth.updateBinPolygon(inBerthGeometry);
        berth.setFieldValue(YardField.BTH1_D_SEQUENCE, inBerthSequence);
        berth.setFieldValue(YardField.BTH_FACING_DIRECTION_DEG, inBerthFacingDirection);
        hibernateApi.saveOrUpdate(berth);
        // The flush sends the berth to the database immediately, unlike the bollard save, which is
        // left to the session.
        hibernateApi.flush();
        return berth;
    }

    public static void createOrUpdateBerthBollard(@NotNull Berth inBerth,
                                                  @NotNull String inBollardName,
                                                  @NotNull com.vividsolutions.jts.geom.Point inBollardPoint) {

        BerthMarker berthMarker = BerthMarker.findOrCreateBerthMarker(inBerth, inBollardName, BerthMarkerTypeEnum.BOLLARD);
        berthMarker.updateBhmLocation(inBollardPoint);
        HibernateApi.getInstance().saveOrUpdate(berthMarker);
    }

    /**
     * Reads WKT and requires the result to be an instance of the requested class. For example,
     * "POINT(1 2)" with Point.class returns the point, while the same text with Polygon.class
     * throws the unexpected-type violation. Unparseable text is wrapped in a BizViolation carrying
     * the ParseException.
     */
    public static <T> T parseGeometry(@NotNull Class<T> inGeometryClass, @NotNull String inGeometryDescriptor)
            throws BizViolation {
        final Geometry geometry;
        try {
            WKTReader wktReader = new WKTReader();
            geometry = wktReader.read(inGeometryDescriptor);
        } catch (ParseException parseException) {
            throw BizViolation.create(ArgoPropertyKeys.INFO, parseException, null, null,
                    new Object[]{String.format("can't parse geometry descriptor(%s)", inGeometryDescriptor)});
        }
        if (!inGeometryClass.isInstance(geometry)) {
            throw BizViolation.create(ArgoPropertyKeys.INFO, null,
                    String.format("unexpected geometric type(%s) parsed from geometry descriptor(%s)",
                            geometry.getClass().getName(), inGeometryDescriptor));
        }
        // The isInstance check above guarantees that this unchecked cast succeeds.
        return (T)geometry;
    }

    /**
     * Loads the vessel ship file, creates the bin model and associates it to the input vessel class
     *
     * @param inVesselClassId   vessel class Id
     * @param inShipFileLocation location of ship file
     */
    public static void loadShipBinModelForVesselClass(@NotNull String inVesselClassId, @NotNull String inShipFileLocation) {
        LogUtils.forceLogAtInfo(LOGGER, String.format("loadShipBinModelForVesselClass(%s,%s)", inVesselClassId, inShipFileLocation));
        // A null key means no bin model was linked to the vessel class, and the assertion below
        // fails the test.
        Long binModelGkey = ShipBinModelTestUtils.generateBinModelAndAssociateWithVesselClass(inVesselClassId, inShipFileLocation);
        LogUtils.forceLogAtDebug(LOGGER, String.format("binModelGkey(%s)", binModelGkey));
        Assert.assertNotNull(binModelGkey);
    }

    /**
     * Verifies that input vessel class has bin model associated and it can be fetched
     *
     * @param inVesselClassId vessel class Id
     */
    public static void assertVesselClassHasBinModel(@NotNull String inVesselClassId) {
        // Fails if the vessel class cannot be found by id, and also if it has no bin model
        // attached.
        VesselClass vesselClass = VesselClass.findVesselClassById(inVesselClassId);
        LogUtils.forceLogAtDebug(LOGGER, String.format("vesselClass(%s)", vesselClass));
        Assert.assertNotNull(vesselClass);
        AbstractBin vesclassBinModel = vesselClass.getVesclassBinModel();
        LogUtils.forceLogAtDebug(LOGGER, String.format("vesclassBinModel(%s)", vesclassBinModel));
        Assert.assertNotNull(vesclassBinModel);
    }

    /**
     * Private constructor; the class offers only static helpers.
     */
    private VesselTestUtils() {
    }

    private static final Logger LOGGER = Logger.getLogger(VesselTestUtils.class);
}
