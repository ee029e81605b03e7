package com.talbero.control.business.ras.autostow.objective;

import com.talbero.argo.ContextHelper;
import com.talbero.control.business.ras.IRailAutoStowDataAccessorProvider;
import com.talbero.control.business.ras.access.IRailAutoStowDataAccessor;
import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.control.business.ras.model.RasUnit;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.rail.RailConfig;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarPlatform;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.spatial.util.JTSUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.RailTrack;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.util.Map;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calculates the relative position of the planned position x coord with respect to the RAS unit x coord:
 * Allows placing the unit close to the planned position. The relative position difference is based on the rail track first endpoints.
 */
@SuppressWarnings("unused")
public class RasGantryDistanceMeasure extends AbstractRailAutoStowMeasure {

    public RasGantryDistanceMeasure() {
        super(KEY, MeasureType.DOUBLE);
    }

    @Override
    public double evaluate(Solution inSolution, Consumer<String> inOutError) {
        double cost;

        // PENGDS is the weight; zero or negative skips the geometry work and costs nothing.
        double penalty = getPenalty(inSolution, "PENGDS", inOutError);

        if (penalty > 0) {
            LOGGER.info(String.format("PENGDS is %.0f", penalty));

            //method to calculate penalty based on gantry distance
            double distance = getGantryDistance(inSolution);

            // Double.MAX_VALUE from getGantryDistance marks a failed lookup and is returned
            // unscaled, so it stays the worst cost. Otherwise the distance is divided by 100
            // before weighting, e.g. 1,250 gives a factor of 12.5.
            cost = distance == Double.MAX_VALUE ?
                    Double.MAX_VALUE :
                    computeCost(penalty, distance / 100, inOutError);

        } else {
            cost = computeCost(0.0, 1.0, inOutError);
        }
        return cost;
    }

    @Override
    public String getDisplayName() {
        return "RasGantryDistanceMeasure";
    }

    /**
     * Gets the gantry distance of for the provided solution
     *
     * @param inSolution - the evaluated solution; expected to have a decision to assign a position for the RAS unit and contain a non null RAS unit and RAS position
     *
     * @return the gantry distance
     */
    private static double getGantryDistance(@NotNull Solution inSolution) {
        // Stays Double.MAX_VALUE on every path that cannot place the railcar slot.
        double distance = Double.MAX_VALUE;

        RailAutoStowResults results = (RailAutoStowResults) inSolution.getResults();

        RasUnit rasUnit    = results.getRasUnit();
        RasPosition rasPos = results.getRasCarPosition();

        // The results must already hold a non-null RAS unit and RAS position, or this line fails.
        LOGGER.info("Calculating gantry distance for " + rasUnit.getRasUnitId() + " and " + rasPos.getLocPosition().getPosName());

        RailcarVisit rcv = rasPos.getRailcarVisit();
        final IRailAutoStowDataAccessorProvider dataAccessorProvider =
                (IRailAutoStowDataAccessorProvider) PortalApplicationContext.getBean("railAutoStowDataAccessorProvider");
        IRailAutoStowDataAccessor dataAccessor = dataAccessorProvider.getRasDataAccessor();

        RailTrack              rt             = dataAccessor.getRailTrackForRCarVisit(rcv.getPrimaryKey());
        // The track centerline must be a LineString; any other geometry fails the cast.
        LineString             trackCenterLine = (LineString) rt.getAbnCenterline();
        final YardStack        ys             = rasUnit.getRasUnitStack();
        final Point            unitCentroid   = ys.getAbnPolygon().getCentroid();

        LOGGER.info("Unit yard stack " + ys);
        LOGGER.info("Unit polygon centroid " + unitCentroid);
        LOGGER.info("Rail track " + rt);
        LOGGER.info("Track center line " + trackCenterLine);

        Double carSlotCentroidXcoord;
        try {
            // A BizViolation while locating the slot is logged and turns into the worst cost
            // instead of stopping the evaluation.
            carSlotCentroidXcoord = findCentroidXcoordForRasPosition(rcv, trackCenterLine, rasUnit, rasPos);
        } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
            return Double.MAX_VALUE;
        }
        // Null means no platform column matched the position's slot name.
        if (carSlotCentroidXcoord == null) {
            String logMsg = String.format("Couldn't calculate railcar platform slot centoid X coord for slot: %s",
                    rasPos.getLocPosition().getPosName());
            LOGGER.warn(logMsg);
            return Double.MAX_VALUE;
        }
        // The stack centroid is projected onto the track and measured from the track's start
        // point, the same origin the car slot coordinate uses, so the two values can be
        // subtracted.
        Point unitProjPointToTrack             = JTSUtils.getProjectionPoint(trackCenterLine, ys.getAbnPolygon().getCentroid());
        double unitProjPointToTrackStartDistance = Math.abs(unitProjPointToTrack.distance(trackCenterLine.getStartPoint()));

        LOGGER.info("unit proj. point to track " + unitProjPointToTrack);
        LOGGER.info("unit proj. point to track start distance " + unitProjPointToTrackStartDistance);
        // Absolute gap along the track, e.g. a car slot at 3,000 and a unit at 2,200 give 800.
        distance = Math.abs(carSlotCentroidXcoord - unitProjPointToTrackStartDistance);
        String logMsg = String.format("Unit %s, block slot %s - car slot %s - distance %.1f",
                rasUnit.getRasUnitId(),
                ys.getAbnName(),
                rcv.getRcarvId() + "." + rasPos.getLocPosition().getPosSlot(),
                distance
        );
        LOGGER.info(logMsg);

        // The next line allows keeping the calculated gantry distance and help in debugging
        results.setUnitSlotXcoord(unitProjPointToTrackStartDistance);
        // Stored together with the unit coordinate so both ends of the distance can be inspected
        // from the results.
        results.setCarSlotXcoord(carSlotCentroidXcoord);

        return distance;
    }

    /**
     * Finds a Railcar slot centroid x coord
     *
     * @param inRailcarVisit  - the railcar visit
     * @param inTrackCenterLine - the track line string
     * @param inRasUnit - the unit to find the slot centroid for
     * @param inRasPosition - the destination railcar slot
     *
     * @return the railcar platform slot centroid x coord
     *
     * @throws BizViolation
     */
    @Nullable
    private static Double findCentroidXcoordForRasPosition(@NotNull RailcarVisit inRailcarVisit,
                                                           @NotNull LineString inTrackCenterLine,
                                                           @NotNull RasUnit inRasUnit,
                                                           @NotNull RasPosition inRasPosition) throws BizViolation {
        Railcar railcar = inRailcarVisit.getRcarvRailcar();
        // The platform is the one held by the RAS position, not searched for on the railcar.
        RailcarPlatform pltf = inRasPosition.getRailcarPlatform();
        // First find platform centroid coordinate:
        Long pltfNum = pltf.getRcarplfRailcarPlatformDetails().getPlfdSequence();
        Map<Long,Point> pltfCentroidMap = inRailcarVisit.getRailcarPlatformCentroids();
        // Centroids are keyed by platform sequence, so the key must be the platform's sequence
        // number.
        Point pltfCentroid = pltfCentroidMap.get(pltfNum);
        double pltfCentroidXcoord = JTSUtils.getDistanceAlongLineString(inTrackCenterLine, pltfCentroid);
        // Then get platform slots count:
        long max20sPerPlatform = railcar.getRcarRailcarDetails().getRcdMax20sPerPlatform();
        // The platform is taken to be exactly max20sPerPlatform 20-foot sections long. With 2, it
        // is two sections.
        double pltfLength = YardBinModel.SECTION_LENGTH_20_FEET_IN_CM * max20sPerPlatform;
        // Then calculate platform start x coord:
        double pltfStartXcoord = pltfCentroidXcoord - (pltfLength / 2.0);

        LOGGER.info("railcar " + railcar.getRcarId());
        LOGGER.info("platform " + pltfNum);
        LOGGER.info("platform centroid " + pltfCentroid);
        LOGGER.info("platform centroid X coord " + pltfCentroidXcoord);
        LOGGER.info("platform start X coord " + pltfStartXcoord);

        // Finally find slot centroid coordinate based on the slot number
        Double slotCentroid = findCentroidXcoordForRasPositionAndPlatform(inRailcarVisit,
                inRasUnit, inRasPosition, pltf,
                pltfStartXcoord);
        if (slotCentroid != null) {
            return slotCentroid;
        }
        return null;

    }

    /**
     * Find the position slot coordinates in the platform
     *
     * @param inRailcarVisit - RailcarVisit entity
     * @param inRasUnit - the unit to find the slot centroid for
     * @param inRasPosition - the destination railcar slot
     * @param inRailcarPlatform - the platform to start searching for the slot coordinates
     * @param inPltfStartXcoord - the platform start X coord
     *
     * @return platform slot centroid x coordinate as Double
     */
    @Nullable
    private static Double findCentroidXcoordForRasPositionAndPlatform(@NotNull RailcarVisit inRailcarVisit,
                                                                      @NotNull RasUnit inRasUnit,
                                                                      @NotNull RasPosition inRasPosition,
                                                                      @NotNull RailcarPlatform inRailcarPlatform,
                                                                      double inPltfStartXcoord) {

        // While scanning, every column is stepped as one 20-foot section.
        double avgSlotSize = YardBinModel.SECTION_LENGTH_20_FEET_IN_CM;
        double slotStartXcoord = inPltfStartXcoord;

        // The tier comes from the destination position, so only slot names on that tier can match.
        Long tier = inRasPosition.getLocPosition().getPosTier();
        UserContext userContext = ContextHelper.getThreadUserContext();
        boolean isPltfLabelForSlotOn = RailConfig.RAIL_PLATFORM_LABEL_FOR_SLOT.isOn(userContext);
        boolean isTbfrNamingConvention = RailConfig.RAIL_RCAR_SLOT_NAMING_CONVENTION.isSetTo(
                "TBFR", userContext);
        long max20sPerPlatform = inRailcarVisit.getRcarvRailcar().getRcarRailcarDetails().getRcdMax20sPerPlatform();
        String rasPosSlot = inRasPosition.getLocPosition().getPosSlot();
        // Columns run from 1 to max20sPerPlatform. Slot names are built with the same
        // platform-label and TBFR settings as the position name, so a plain string match finds the
        // column.
        for (int column = 1; column <= max20sPerPlatform; column++) {
            String pltfSlot = RasPosition.getRailcarPositionSlot(inRailcarVisit.getRcarvRailcar(), inRailcarPlatform,
                    tier, column, isPltfLabelForSlotOn, isTbfrNamingConvention);
            if (rasPosSlot.equals(pltfSlot)) {
                //FIRST CALCULATE AVG SLOT SIZE BASED ON UNIT BASIC LENGTH:
                if (EquipBasicLengthEnum.BASIC40.equals(inRasUnit.getRasUnitBasicLen())) {
                    avgSlotSize = YardBinModel.SECTION_LENGTH_40_FEET_IN_CM;
                }
                Double slotCentroidXcoord = slotStartXcoord +  (avgSlotSize / 2.0);
                LOGGER.info("slot centroid X coord " + slotCentroidXcoord);
                return slotCentroidXcoord;
            }
            slotStartXcoord +=  avgSlotSize;
        }

        // No column name matched; the caller turns this into the worst cost.
        return null;
    }

    private static String doubleToStr(double inDouble) {
        return String.format("%.1f", inDouble);
    }

    private static final TypedKey<Double> KEY = TypedKey.doubleKey("PENGDS");
    private static final Logger LOGGER = Logger.getLogger(RasGantryDistanceMeasure.class);

}
