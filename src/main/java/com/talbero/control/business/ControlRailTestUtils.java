package com.talbero.control.business;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.api.IEquipStateManager;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.UnitCategoryEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.VisitDetails;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.CarrierItinerary;
import com.talbero.argo.business.reference.CarrierService;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.reference.LineOperator;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.argo.business.reference.ScopedBizUnit;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.BizRequest;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.CrudOperation;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.TimeUtils;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.UnitVisitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.rail.RailBizMetafield;
import com.talbero.rail.RailField;
import com.talbero.rail.business.atoms.TrainDirectionEnum;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarType;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.Railroad;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.rail.business.model.RailFacade;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.graph.GraphVertex;
import com.talbero.spatial.util.JTSUtils;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.api.IYardManager;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.RailTrack;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TrackPlan;
import com.talbero.yard.business.model.TrackSpot;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardBinPath;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides sensible interfaces to the Control test data generation methods.
 */
public class ControlRailTestUtils {

    /**
     * Private constructor - does not support instantiation.
     */
    private ControlRailTestUtils() {
    }

    /**
     * Create & return a {@link com.talbero.rail.business.entity.TrainVisitDetails}.  A
     * {@link com.talbero.argo.business.model.CarrierVisit} is created, which a {@link com.talbero.rail.business.entity.TrainVisitDetails} references.
     *
     * @param inRailRoadId              The Railroad id.
     * @param inRailRoadName            The friendly Rail Road name.
     * @param inTrainVisitId            The Train Visit id.
     * @param inTrainDirectionEnum      The direction of the Train.
     * @return  TrainVisitDetails       The created TrainVisitDetails.
     */
    @SuppressWarnings({"ProhibitedExceptionDeclared", "ThrowCaughtLocally"})
    public static TrainVisitDetails findOrCreateTrainVisitDetails(
            @NotNull final String inRailRoadId,
            @NotNull final String inRailRoadName,
            @NotNull final String inTrainVisitId,
            @NotNull final TrainDirectionEnum inTrainDirectionEnum) {

        // Create the Railroad.
        Railroad rRoad = Railroad.findOrCreateRailroad(inRailRoadId, inRailRoadName);
        // This is forced to ACTIVE on every call, so a railroad that already existed is
        // reactivated too.
        rRoad.setLifeCycleState(LifeCycleStateEnum.ACTIVE);

        // Create the itinerary and carrier service that the TrainVisitDetails will use.
        CarrierItinerary itinerary = CarrierItinerary.findOrCreateCarrierItinerary("RITN", new ArrayList<>());
        // The itinerary calls at the thread facility's own routing point. The call is added again
        // each time this method runs.
        itinerary.addCarrierCall(ContextHelper.getThreadFacility().getFcyRoutingPoint().getPointId(), "1", "0");
        CarrierService service = CarrierService.findOrCreateCarrierService("SA1", "Southern Africa 1",
                LocTypeEnum.TRAIN, itinerary);

        TrainVisitDetails trainVisitDetails =
                TrainVisitDetails.findOrCreateTrainVisit(
                        ContextHelper.getThreadFacility(), inTrainVisitId, rRoad, service,
                        itinerary, inTrainDirectionEnum);

        // The visit is moved straight to WORKING on every call, whether it was just created or
        // found.
        trainVisitDetails.getCvdCv().skipToPhase(CarrierVisitPhaseEnum.WORKING);

        return trainVisitDetails;
    }

    /**
     * Create a {@link com.talbero.rail.business.entity.RailcarVisit}.
     *
     *
     * @param inTrainVisitDetailsGKey
     * @param inRailCarTypeEnum
     * @param inRailCarId
     * @param inRailcarSequence
     * @return
     */
    public static RailcarVisit findOrCreateRailcarVisit(
            @NotNull Serializable inTrainVisitDetailsGKey,
            @NotNull RailCarTypeEnum inRailCarTypeEnum,
            @NotNull final String inRailCarId,
            @NotNull final Long inRailcarSequence) {

        // The gkey must belong to an existing TrainVisitDetails.
        TrainVisitDetails tvd = TrainVisitDetails.hydrate(inTrainVisitDetailsGKey);

        LOGGER.info("findOrCreateRailcarVisit(" + inRailCarId + ", " + inRailcarSequence + ", " +
                tvd.getCvdCv() + ":" + tvd.getRvdtlsdDirection() + ")");

        // Get the railcar type using the passed in RailCarTypeEnum.
        RailcarType railcarType = getRailcarType(inRailCarTypeEnum);

        Railcar railcar = Railcar.findOrCreateRailcar(inRailCarId, railcarType, tvd.getRvdtlsRR());
        railcar.setLifeCycleState(LifeCycleStateEnum.ACTIVE);

        TrainDirectionEnum trainDirection = tvd.getRvdtlsdDirection();

        // Assign the Railcar to the TrainVisitDetails with NULL as 'prev'.
        RailcarVisit railcarVisit = null;

        // A THROUGH train takes both this branch and the outbound branch below. The railcar is
        // then assigned in both directions, and only the outbound RailcarVisit is returned. Any
        // other direction leaves the result null.
        if (TrainDirectionEnum.INBOUND.equals(trainDirection) || TrainDirectionEnum.THROUGH.equals(trainDirection)) {

            // A null prev passes no preceding railcar, so placement in the train comes from
            // inRailcarSequence.
            railcarVisit = tvd.assignInboundRailcar(railcar, null, inRailcarSequence);
        }

        if (TrainDirectionEnum.OUTBOUND.equals(trainDirection) || TrainDirectionEnum.THROUGH.equals(trainDirection)) {

            railcarVisit = tvd.assignOutboundRailcar(railcar, null, inRailcarSequence);
        }

        return railcarVisit;
    }

    /**
     * Create a Container within the Yard with the specified parameters.
     *
     *
     * @param inEqId             The equipment Id for the Unit.
     * @param inEqTypeId         The equipment type desired.
     * @param inYardLoc          The yard location of the Unit.
     * @param inTransitStateEnum The TransitState desired.
     * @param inObTrainCv        The outbound train CV saved aside for future
     *                           unit operations.
     * @return The created UnitYardVisit.
     * @throws BizViolation A business violation has occurred.
     */
    @NotNull
    public static UnitYardVisit createUnitInYard(@NotNull String inEqId,
                                                 @NotNull String inEqTypeId,
                                                 @Nullable String inYardLoc,
                                                 @Nullable UfvTransitStateEnum inTransitStateEnum,
                                                 @NotNull CarrierVisit inObTrainCv)
            throws BizViolation {

        // Create intrinsically INBOUND container
        CarrierVisit ibCv = CarrierVisit.findOrCreateVesselVisit(
                ContextHelper.getThreadFacility(), INBOUND_VESSEL_ID);
        Assert.assertNotNull("CarrierVisit Failed", ibCv);

        // time plannning fields are required for GROW, STOW and SHIFT moves
        VisitDetails cvCvd = ibCv.getCvCvd();
        // The time fields are set only when the vessel visit has details.
        if (cvCvd != null) {
            // 86400000 ms is one day. ETA and work start are set to now plus one day, and ETD and
            // work end to now plus two days.
            cvCvd.setFieldValue(ArgoField.CVD_E_T_A, new Date(new Date().getTime() + 86400000L));
            cvCvd.setFieldValue(ArgoField.CVD_E_T_D, new Date(new Date().getTime() + (86400000L * 2L)));
            cvCvd.setFieldValue(VVD_TIME_START_WORK, new Date(new Date().getTime() + 86400000L));
            cvCvd.setFieldValue(VVD_TIME_END_WORK, new Date(new Date().getTime() + (86400000L * 2L)));
        }

        // The inbound vessel is arrived before the unit is created against it.
        ibCv.arriveToFacility(ArgoUtils.timeNow());

        // Create and store the Unit in the Yard.
        UnitYardVisit uyv = ControlTestUtils.createUnitInYard(inEqId, inEqTypeId, inYardLoc, inTransitStateEnum,
                ibCv, inObTrainCv);

        // Set the default door direction to be head to tail so that the Unit will be eligible for AGV default moves
        // for location destinations.
        uyv.getUyvUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

        return uyv;
    }


    @NotNull
    public static Che initRgcChe(String inRgcCheName) {

        // The defaults are pool "UNASSIGNED", a POW named after the CHE, and status WORKING.
        return initRgcChe(inRgcCheName, "UNASSIGNED", inRgcCheName, CheStatusEnum.WORKING);
    }

    /**
     * This finds or creates an RMG CHE, its pool and its rail POW, and asserts that each exists.
     */
    @SuppressWarnings("AssertWithSideEffects")
    @NotNull
    public static Che initRgcChe(String inRgcCheName, String inPoolName, String inPowName, CheStatusEnum inCheStatusEnum) {

        LOGGER.info("initRgcChe(" + inRgcCheName + ")");

        // Find the ChePool that the RGC CHE will belong to.
        ChePool chePool = ControlTestUtils.findOrCreateChePool(inPoolName);
        org.junit.Assert.assertNotNull(chePool);

        // Create a PointOfWork
        PointOfWork rgcPow = ControlTestUtils.findOrCreatePow(inPowName, chePool, DEAFULT_RAIL_POW_PUSH_RATE);
        // The last quay or rail access of the POW is stamped with the current time.
        rgcPow.setPointofworkLastQuayOrRailAccess(new Date());
        org.junit.Assert.assertNotNull(rgcPow);
        rgcPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        rgcPow.setPointofworkIsRailPow(Boolean.TRUE);
        rgcPow.setPointofworkIsRailPow(true);

        Che rgcChe = ControlTestUtils.findOrCreateChe(inRgcCheName, CheKindEnum.RMG, chePool, rgcPow);
        rgcChe.setCheStatusEnum(inCheStatusEnum);
        org.junit.Assert.assertNotNull(rgcChe);

        return rgcChe;
    }

    /**
     * Creates a Unit on a railcar.
     *
     * @param inUnitId            Unit ID
     * @param inUnitEquipmentType equipment type
     * @param inTrainCvId         train carrier ID
     * @param inRailCvId          railcar ID
     * @param inRailCvSequence    The (zero based) sequence of the Railcar within the Train.
     * @param inRailCarType       The type of RailCar referenced by the Unit.
     * @param inPosOnCar          Container, over the road truck, chassis, etc. on the car.
     * @param inTrainDirectionEnum Train direction (INBOUND/OUTBOUND)
     * @param inRailCvLocation       Yard Name:Track Plan Name:Track Name:Spot Name
     * @return new UnitYardVisit
     * @throws BizViolation in case of an error
     */
    public static UnitYardVisit createUnitOnRailcar(@NotNull String inUnitId, String inUnitEquipmentType, String inTrainCvId,
                                                    String inRailCvId, long inRailCvSequence, RailCarTypeEnum inRailCarType, String inPosOnCar,
                                                    @NotNull TrainDirectionEnum inTrainDirectionEnum, String inRailCvLocation) throws BizViolation {
        // Create the TrainVisitDetails
        Serializable tvdGKey = createTrainVisitDetails(inTrainCvId,inTrainDirectionEnum);

        // Create the Railcar and RailcarVisit
        Serializable rcvGKey = createRailcarVisit(tvdGKey, inRailCvId, inRailCvSequence, inRailCarType,
                inRailCvLocation);

        // Stow the Unit on the Railcar, saving the resultant UnitYardVisit off for assertion
        // and for passing up to client.
        UnitYardVisit uyv = stowCtrOnInboundRailcar(inUnitId, tvdGKey, rcvGKey, inUnitEquipmentType, inPosOnCar);

        // Return as the result.
        return uyv;
    }

    /**
     * Create a TrainVisitDetails based on the arguments passed in.  The passed in
     * TrainDirectionEnum is utilized to determine it's type during generation as
     * well as update the it based on arrival.
     *
     * @param inTrainCvId
     * @param inTrainDirectionEnum
     * @return
     */
    public static Serializable createTrainVisitDetails(String inTrainCvId,
                                                       @NotNull TrainDirectionEnum inTrainDirectionEnum)  throws BizViolation {

        // Craft a train visit
        TrainVisitDetails tvd = findOrCreateTrainVisitDetails(RAIL_ROAD_ID, RAIL_ROAD_NAME, inTrainCvId, inTrainDirectionEnum);

        // If the train is not outbound, then arrive it if the phase is "IB" or "Created".
        HibernateApi.getInstance().flush();

        // Inbound and through trains are arrived; outbound trains never are.
        if (TrainDirectionEnum.OUTBOUND.equals(tvd.getRvdtlsdDirection()) == false) {

            CarrierVisit cv = tvd.getCvdCv();

            // Only a visit in the CREATED or INBOUND phase is arrived. A visit already further on,
            // such as one moved to WORKING by findOrCreateTrainVisitDetails, is left as it is.
            if (CarrierVisitPhaseEnum.CREATED.equals(cv.getCvVisitPhase()) ||
                    CarrierVisitPhaseEnum.INBOUND.equals(cv.getCvVisitPhase())) {

                tvd.arriveTrain(new Date(TimeUtils.getCurrentTimeMillis()));
            }
        }

        // Only the key is returned, so callers hydrate the visit again in their own step.
        return tvd.getPrimaryKey();
    }

    /**
     * Create a RailcarVisit based on the parameters passed in.  The inRailCarType can be of
     * S2X20, S1X40, S3X20, S4X20.
     *
     * Supported Types: S2X20, S1X40, S3X20, S4X20
     *
     * @param inTrainVisitDetailsGKey GKey of the train visit this railcar belongs to
     * @param inRailCvId              The ID of the RailcarVisit.
     * @param inRailCvSequence        The (zero based) sequence of the Railcar within the Train.
     * @param inRailCarType           The type of RailCar referenced by the Unit.
     * @param inRailCvLocation        The Location of the RailcarVisit.
     * @return
     */
    public static Serializable createRailcarVisit(Serializable inTrainVisitDetailsGKey, String inRailCvId,
                                                  long inRailCvSequence, RailCarTypeEnum inRailCarType,
                                                  String inRailCvLocation) {
        // Create the Railcar and RailcarVisit
        RailcarVisit railcarVisit = findOrCreateRailcarVisit(inTrainVisitDetailsGKey, inRailCvId,
                inRailCvSequence, inRailCarType, inRailCvLocation);

        return railcarVisit.getPrimaryKey();
    }

    /**
     * Creates a Railcar and a RailcarVisit based on the arguments passed in.
     *
     * Supported Types: S2X20, S1X40, S3X20, S4X20
     *
     * @param inTrainVisitDetailsGKey
     * @param inRailCvId
     * @param inRailCvSequence
     * @param inRailCarType
     * @param inRailCvLocation
     * @return
     */
    public static RailcarVisit findOrCreateRailcarVisit(Serializable inTrainVisitDetailsGKey, String inRailCvId,
                                                        long inRailCvSequence, RailCarTypeEnum inRailCarType,
                                                        String inRailCvLocation) {

        // Create the Railcar and RailcarVisit
        RailcarVisit railcarVisit = findOrCreateRailcarVisit(inTrainVisitDetailsGKey,
                inRailCarType, inRailCvId, inRailCvSequence);

        // The flush writes the new railcar visit before its track position is built against it.
        HibernateApi.getInstance().flush();

        ContextHelper.getThreadYard();

        // Only the part before the first '-' is rewritten. For "TP1-T1:1", "TP1" goes through
        // RailTrack.getRailTrackNameString and "-T1:1" is appended unchanged.
        String railCvLocationWithTrackName = stripTrackPlanName(inRailCvLocation);

        // The position is built from the rewritten location, which names the rail track, not the
        // track plan.
        LocPosition railcarPosition = LocPosition.createYardRailTrackPosition(railcarVisit,
                railCvLocationWithTrackName, false);

        railcarVisit.updateRcarvPosition(railcarPosition);

        return railcarVisit;
    }

    /**
     * The input for the RailCvPosition contains the Track Plan - Track like TP1-T1:1, while
     * the position expects only the Track Name. The part before the first '-' is replaced
     * by the rail track name derived from it.
     *
     * @param inRailCvLocation String containing the track and spot position
     * @return String Location string with the rail track name
     */
    private static String stripTrackPlanName(String inRailCvLocation) {
        // A null location, a location with no '-', or one that starts with '-' (index 0) is
        // returned unchanged.
        if(inRailCvLocation != null && inRailCvLocation.indexOf('-') > 0){
            String trackNameWithTrackPlan = inRailCvLocation.substring(0, inRailCvLocation.indexOf('-'));
            String trackName = RailTrack.getRailTrackNameString(trackNameWithTrackPlan);
            // The substring starts at the '-', so the separator is kept in the result.
            String remainingLocDetails = inRailCvLocation.substring(inRailCvLocation.indexOf('-'), inRailCvLocation.length());
            return trackName + remainingLocDetails;
        }
        return inRailCvLocation;
    }

    /**
     * Plan a RAIL_DISCHARGE move for the given UnitYardVisit with the given destination.
     *
     * @param inUyv  The Unit get the move.
     * @param inDestination  The intended destination (to make sure the move was actually created accurately).
     * @param inPow   The PointOfWork referenced by the WorkInstruction.
     * @return  The planned WorkInstruction.
     */
    public static WorkInstruction planUnitRailDischarge(UnitYardVisit inUyv,
                                                        String inDestination,
                                                        PointOfWork inPow) {

        LOGGER.info("planUnitRailDischarge(" + inUyv.getUyvUfv().getPrimaryEqId() + ", " + inDestination + ", " +
                inPow.getPointofworkName() + ")");

        // The shift is called "RailDsch". It starts now and lasts 8 hours (28800000 ms).
        final WorkShift dschWorkShift = InventoryTestUtils.findOrCreateWorkShift("RailDsch", inPow, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));
        org.junit.Assert.assertNotNull("Work Shift could not be created.", dschWorkShift);
        dschWorkShift.setWorkshiftProduction(10L);

        // Get the CarrierVisit for the passing in UfvYardVisit
        final UnitFacilityVisit ufv = inUyv.getUyvUfv();
        // A discharge is planned against the unit's inbound carrier visit, while a load uses the
        // outbound one.
        final CarrierVisit carrierVisit = ufv.getInboundCarrierVisit();
        final String carrierVisitId = carrierVisit.getCvId();

        // The shift is tied to this visit only if it has no visit yet. A shift found from an
        // earlier call keeps its earlier visit.
        if (dschWorkShift.getWorkshiftVisit() == null) {
            dschWorkShift.setWorkshiftVisit(carrierVisitId);
        }

        // The queue is named after the visit, so a visit with ID "T1" gets "T1-dsch".
        WorkQueue railDischargeWQ = InventoryTestUtils.findOrCreateWorkQueue(carrierVisitId + "-dsch", WqTypeEnum.DISCH);
        railDischargeWQ.updateWqFirstRelatedShift(dschWorkShift);
        railDischargeWQ.updateWqPosLocType(LocTypeEnum.RAILCAR);
        final WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUyv, railDischargeWQ, WiMoveKindEnum.RailDisch, WiMoveStageEnum.PLANNED, inDestination);
        org.junit.Assert.assertNotNull("WorkInstruction could not be created!", wi);

        // The estimated move time is the current time.
        wi.setEstimatedMoveTime(getEstimatedMoveTime());

        return wi;
    }

    /**
     * Plan a RAIL_LOAD move for the given UnitYardVisit with the given destination.
     *
     * @param inUyv  The Unit get the move.
     * @param inDestinationRailcarPos  The intended destination
     * @param inPow   The PointOfWork referenced by the WorkInstruction.
     * @return  The planned WorkInstruction.
     */
    public static WorkInstruction planUnitRailLoad(UnitYardVisit inUyv,
                                                   LocPosition inDestinationRailcarPos,
                                                   PointOfWork inPow) {

        return planUnitRailLoad(inUyv, inDestinationRailcarPos, inPow, null);
    }

    /**
     * Plan a RAIL_LOAD move for the given UnitYardVisit with the given destination.
     *
     * @param inUyv  The Unit get the move.
     * @param inDestinationRailcarPos  The intended destination
     * @param inPow   The PointOfWork referenced by the WorkInstruction.
     * @param inWorkQueue   The name of the WorkQueue to use.  If NULL,
     *                      then "<CV_ID>-load".
     * @return  The planned WorkInstruction.
     */
    public static WorkInstruction planUnitRailLoad(UnitYardVisit inUyv,
                                                   LocPosition inDestinationRailcarPos,
                                                   PointOfWork inPow,
                                                   String inWorkQueue) {

        LOGGER.info("planUnitRailLoad(" + inUyv.getUyvUfv().getPrimaryEqId() + ", " + inDestinationRailcarPos + ", " +
                inPow.getPointofworkName() + ", " + inWorkQueue + ")");

        // The shift is called "RailLoad". It starts now and lasts 8 hours.
        final WorkShift loadWorkShift = InventoryTestUtils.findOrCreateWorkShift("RailLoad", inPow, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));
        org.junit.Assert.assertNotNull("Work Shift could not be created.", loadWorkShift);
        loadWorkShift.setWorkshiftProduction(10L);

        // Get the CarrierVisit for the passing in UfvYardVisit
        final UnitFacilityVisit ufv = inUyv.getUyvUfv();
        final CarrierVisit carrierVisit = ufv.getUfvObCv();
        final String carrierVisitId = carrierVisit.getCvId();

        if (loadWorkShift.getWorkshiftVisit() == null) {
            loadWorkShift.setWorkshiftVisit(carrierVisitId);
        }

        // If no name is given, the queue is named "<visit ID>-load", so "T1" gives "T1-load".
        inWorkQueue = (inWorkQueue != null) ? inWorkQueue : carrierVisitId + "-load";

        WorkQueue railLoadWQ = InventoryTestUtils.findOrCreateWorkQueue(inWorkQueue, WqTypeEnum.LOAD);
        railLoadWQ.updateWqFirstRelatedShift(loadWorkShift);
        railLoadWQ.updateWqPosLocType(LocTypeEnum.RAILCAR);
        final WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUyv, railLoadWQ, WiMoveKindEnum.RailLoad, WiMoveStageEnum.PLANNED, inDestinationRailcarPos);
        org.junit.Assert.assertNotNull("WorkInstruction could not be created!", wi);
        return wi;
    }


    /**
     * Get the RailcarType based on the RailCarTypeEnum passed in.
     *
     * @param inRailCarTypeEnum
     * @return
     */
    private static RailcarType getRailcarType(@NotNull ControlRailTestUtils.RailCarTypeEnum inRailCarTypeEnum) {

        RailcarType retVal;

        // S4X20, like S2X20 and any value without its own case, falls through to the 2X20 type. A
        // null argument throws NullPointerException from the switch.
        switch(inRailCarTypeEnum) {

            case S1X40:
                retVal = findOrCreateRailCarTypeS1X40();
                break;

            case S3X20:
                retVal = findOrCreateRailcarTypeS3X20();
                break;

            case S2X20:
            default:
                retVal = findOrCreateRailCarTypeS2X20();
                break;
        }

        return retVal;
    }

    /**
     * Creates and returns a railcar type with configuration for 2 X 20 Slots.
     *
     * @return RailcarType
     */
    private static RailcarType findOrCreateRailCarTypeS2X20() {

        return RailcarType.createFlatCarType(S2X20, 2L, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
    }

    /**
     * Creates and returns a railcar type with configuration for 1 X 40 Slot.
     *
     * @return RailcarType
     */
    private static RailcarType findOrCreateRailCarTypeS1X40() {

        return RailcarType.createFlatCarType(S1X40, 2L, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE);
    }

    /**
     * Creates and returns a railcar type with configuration for 3 X 20 Slot railcar.
     *
     * @return RailcarType
     */
    private static RailcarType findOrCreateRailcarTypeS3X20() {

        return RailcarType.createFlatCarType(S3X20, 3L, true, true, false);
    }

    /**
     * Returns the ArgoYardUtil for use.
     *
     * @return ArgoYardUtil
     */
    private static IArgoYardUtils getArgoYardUtils() {

        return (IArgoYardUtils) Roastery.getBean("argoYardUtils");
    }

    /**
     * Enumeration used for creating different types of Railcars for testing.
     */
    public enum RailCarTypeEnum {
        S2X20,
        S1X40,
        S3X20,
        S4X20
    }

    /**
     * Create an intrinsically inbound container, but will be moved to the inbound rail car going out of the Yard.
     * Procedures to move the ctr to the specific rail car.
     *
     * @param inCtrId
     * @param inTvGkey
     * @param inRailcarVisitGKey
     * @param inEquipmentType
     * @param inPosOnCar
     * @return
     * @throws BizViolation
     */
    public static UnitYardVisit stowCtrOnInboundRailcar(String inCtrId, Serializable inTvGkey,
                                                        Serializable inRailcarVisitGKey, String inEquipmentType,
                                                        String inPosOnCar) throws BizViolation {

        // Find or create the line operator of the Unit
        LineOperator line = LineOperator.findOrCreateLineOperator(LINE_OPERATOR);

        // Create the POL and POD routing points
        Long portOfLoadGkey = getRoutingPointLYT().getPointGkey();
        Long portOfDischargeGkey = getRoutingPointOAK().getPointGkey();

        // Create an equipment type
        Long equipTypeGkey = (Long) EquipType.findOrCreateEquipType(inEquipmentType).getPrimaryKey();
        RailcarVisit railcarVisit = RailcarVisit.hydrate(inRailcarVisitGKey);
        Railcar railCar = railcarVisit.getRcarvRailcar();
        String railcarId = railCar.getRcarId();
        Serializable railcarTypeGKey = railCar.getRcarRailcarTemplateType().getPrimaryKey();

        // Remove any existing yard units with the same ctrId
        InventoryTestUtils.purgeUnitsByEqId(inCtrId);

        // Need purging of equip_state here, otherwise unit will rollback and never get created
        Equipment eq = Equipment.findEquipment(inCtrId);
        if (eq != null) {
            IEquipStateManager esm = (IEquipStateManager) Roastery.getBean("equipStateManager");
            // Equipment state is purged only when the equipment already exists.
            esm.purgeEqState(eq);
        }

        // The unit is an EXPORT FCL unit weighing 25000.0 kg (goods and container), routed from
        // the LYT routing point to the OAK routing point.
        FieldChanges changes = getAdvancedInboundRailCtrFcs(inTvGkey,
                railcarId, railcarTypeGKey, inCtrId, equipTypeGkey, line, UnitCategoryEnum.EXPORT, FreightKindEnum.FCL,
                portOfLoadGkey, portOfDischargeGkey, 25000.0, inPosOnCar);

        // Submit the change and assert the unit was created
        submitAdvancedInboundRailCtr(ContextHelper.getThreadUserContext(), changes);
        // The flush writes the preadvised unit so the finder below can see it.
        HibernateApi.getInstance().flush();

        // Verify that the UFV has been created properly in the YARD.
        UnitFacilityVisit ufv = verifyUfvState(inCtrId, UnitVisitStateEnum.ACTIVE,
                UfvTransitStateEnum.S20_INBOUND);

        UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());

        // Set the position onto the Railcar.
        LocPosition pos = LocPosition.createRailcarPosition(railcarVisit, inPosOnCar, null);
        // The railcar position is applied after creation and overrides the position the unit had.
        ufv.updateLastKnownPositionForCargo(pos);

        return uyv;
    }

    /**
     * This method is used to create a Pre-advise Inbound Container (ASIB) for Rail cartage. Updated with
     * TrainVisitdetails
     *
     * @param inUc
     * @param inAdvancedIbRailInventoryFcs
     * @return
     * @throws BizViolation
     */
    private static BizResponse submitAdvancedInboundRailCtr(UserContext inUc,
                                                            FieldChanges inAdvancedIbRailInventoryFcs) throws BizViolation {

        BizRequest request = new BizRequest(inUc);
        // The operation targets the TrainVisitDetails entity, with the field changes built by
        // getAdvancedInboundRailCtrFcs.
        CrudOperation crud = new CrudOperation(null, 1,
                "TrainVisitDetails", inAdvancedIbRailInventoryFcs, null);
        request.addCrudOperation(crud);

        RailFacade railFacade = (RailFacade) Roastery.getBean("railFacade");
        BizResponse response = new BizResponse();
        // The facade fills the response passed in, and that response is returned.
        railFacade.createAdvancedInboundRailCtr(request, response);

        return response;
    }


    /**
     * This method gets FieldChanges for a 'Normal' preadvised container
     * (ASIB) for Rail cartage.
     *
     * @param inTvGkey
     * @param inRcarId
     * @param inCarTypeGkey
     * @param inCtrId
     * @param inEqTypeGkey
     * @param inLine
     * @param inCategory
     * @param inFreightKindEnum
     * @param inPolGkey
     * @param inPodGkey
     * @param inGrsWt
     * @param inPosSlot
     * @return
     */
    private static FieldChanges getAdvancedInboundRailCtrFcs(Serializable inTvGkey,
                                                             String inRcarId, Serializable inCarTypeGkey, String inCtrId,
                                                             Serializable inEqTypeGkey, ScopedBizUnit inLine,
                                                             UnitCategoryEnum inCategory, FreightKindEnum inFreightKindEnum,
                                                             Serializable inPolGkey, Serializable inPodGkey, Double inGrsWt,
                                                             String inPosSlot) {
        FieldChanges changes = new FieldChanges();
        // The inbound rail visit is given by gkey, and the railcar by its ID string.
        changes.setFieldChange(RailBizMetafield.UNIT_I_B_RAIL_VISIT, inTvGkey);
        changes.setFieldChange(RailBizMetafield.UNIT_RAIL_CAR, inRcarId);
        changes.setFieldChange(RailField.RCAR_RAILCAR_TEMPLATE_TYPE, inCarTypeGkey);
        changes.setFieldChange(UnitField.UNIT_PRIMARY_EQ_ID_FULL, inCtrId);
        changes.setFieldChange(UnitField.UNIT_PRIMARY_EQTYPE, inEqTypeGkey);
        changes.setFieldChange(InventoryField.UNIT_LINE_OPERATOR, inLine.getBzuGkey());
        changes.setFieldChange(InventoryField.UNIT_CATEGORY, inCategory);
        changes.setFieldChange(InventoryField.UNIT_FREIGHT_KIND, inFreightKindEnum);
        changes.setFieldChange(InventoryField.UNIT_GOODS_AND_CTR_WT_KG, inGrsWt);

        // POL and POD are compound fields that reach through the unit's routing.
        changes.setFieldChange(POL, inPolGkey);
        changes.setFieldChange(POD, inPodGkey);
        return changes;
    }


    /**
     * @param inCtrId
     * @return ufv
     */
    private static UnitFacilityVisit verifyUfvState(String inCtrId,
                                                    UnitVisitStateEnum inVState,
                                                    UfvTransitStateEnum inTState) {

        // The container is looked up by ID and its preadvised UFV in the thread facility is
        // asserted to exist. Only that non-null assert is checked.
        Container ctr = Container.findContainer(inCtrId);
        UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");

        UnitFacilityVisit ufv = unitFinder.findPreadvisedUnit(ContextHelper.getThreadFacility(), ctr);
        org.junit.Assert.assertNotNull("Expected a valid UFV for " + inCtrId, ufv);

        return ufv;
    }

    /**
     * @return
     */
    private static RoutingPoint getRoutingPointOAK() {

        return RoutingPoint.findOrCreateRoutingPoint(ROUTING_POINT_ID_OAK, ROUTING_POINT_UN_OAK);
    }

    /**
     * @return
     */
    private static RoutingPoint getRoutingPointLYT() {

        return RoutingPoint.findOrCreateRoutingPoint(ROUTING_POINT_ID_LYT, ROUTING_POINT_UN_LYT);
    }

    /**
     * This returns the current time.
     */
    private static Date getEstimatedMoveTime(){

        Calendar calendar = Calendar.getInstance();
        return calendar.getTime();
    }

    //********************************************************************************************
    //********************************************************************************************
    /////  Yard BIN methods
    //////////////////////////////////////////////////////////////////////////////////////////////
    //********************************************************************************************
    //********************************************************************************************


    /**
     * 2 meters in layout units.
     */
    public static final Double TWO_METERS = (2.00 * 100);

    /**
     * The length of a line string in layout units.
     */
    public static final Double LINE_STRING_LENGTH = (1000 * 100.0);

    /**
     * 10 meters in layout units.
     */
    public static final Double TEN_METERS = (10.00 * 100);

    /**
     * 7 meters in layout units.
     */
    public static final Double SEVEN_METERS = (7.00 * 100);

    /**
     * 100 meters in layout units.
     */
    public static final Double HUNDRED_METERS = (100.00 * 100);

    /**
     * The distance between Track Plans.
     */
    public static final Double METERS_BETWEEN_TRACK_PLANS = (TWO_METERS * 20.0);


    private static final String S2X20 = "2X20";

    private static final String S1X40 = "1X40";

    private static final String S3X20 = "3X20";

    /**
     * The line operator id of the created Units.
     */
    protected static final String LINE_OPERATOR = "MSC";

    /**
     * The Id of the Rail Road.
     */
    private static final String RAIL_ROAD_ID = "RR1";

    /**
     * The name of the Rail Road.
     */
    private static final String RAIL_ROAD_NAME = "AGV Rail Roads";


    protected static final String ROUTING_POINT_ID_OAK = "OAK";

    protected static final String ROUTING_POINT_UN_OAK = "USOAK";

    protected static final String ROUTING_POINT_ID_LYT = "LYT";

    protected static final String ROUTING_POINT_UN_LYT = "NZLYT";

    protected static final String INBOUND_VESSEL_ID = "INVS01";

    /**
     * This is the port of load inside the unit's routing.
     */
    protected static final MetafieldId POL = MetafieldIdFactory.getCompoundMetafieldId(
            InventoryField.UNIT_ROUTING, InventoryField.RTG_P_O_L);

    /**
     * This is the first port of discharge inside the unit's routing.
     */
    protected static final MetafieldId POD = MetafieldIdFactory.getCompoundMetafieldId(
            InventoryField.UNIT_ROUTING, InventoryField.RTG_P_O_D1);

    protected static final Long DEAFULT_RAIL_POW_PUSH_RATE = 40L;

    private final static Logger LOGGER = Logger.getLogger(ControlRailTestUtils.class);
    static {
        // The level is fixed to DEBUG in the static block, so the debug lines in this class log
        // regardless of configuration.
        LOGGER.setLevel(Level.DEBUG);
    }
    private static final MetafieldId VVD_TIME_START_WORK = MetafieldIdFactory.valueOf("vvdTimeStartWork");
    private static final MetafieldId VVD_TIME_END_WORK = MetafieldIdFactory.valueOf("vvdTimeEndWork");

    /**
     * Farthest corner of the last laid out element plus a margin; the anchor for the next element.
     */
    private static Coordinate farthestCornerOfLastElementPlusMargin = new Coordinate(0.0, 0.0);

    /**
     * Creates a TrackPlan, and 4 sets of RailTracks with 20 TrackSpots.  Also creates
     * a single Stackblock with the given name and creates a TransferZoneAssociation for
     * the TrackPlan and Stackblock.  We also create section/stack for the TZ.
     *
     * @param inTrackPlanName
     * @param inTzBlockName
     */
    public static void initializeTrackPlanAndTransferZone(String inTrackPlanName, String inTzBlockName) {
        // The track plan gets four tracks, named "A", "B", "C" and "D".
        List<String> railTrackNames = new ArrayList<>();
        railTrackNames.add("A");
        railTrackNames.add("B");
        railTrackNames.add("C");
        railTrackNames.add("D");

        TrackPlan trackPlan = initializeTrackPlan(inTrackPlanName, railTrackNames);
        // Create the StackBlock.
        StackBlock tz = findOrCreateTransferZonesForTrackPlan(trackPlan, inTzBlockName, 1, 1, 5, 2, TZBlockAssociationEnum.ROWLOW);
        tz.updateBlockCodeChar(2, 'X');

        HibernateApi.getInstance().flush();
    }

    /**
     * Initialize the TrackPlan with the specified name and the specified RailTracks.
     * Create 20 spots per RailTrack.
     *
     * @param inTrackPlanName
     * @param inTrackNames
     * @return
     */
    public static TrackPlan initializeTrackPlan(@NotNull String inTrackPlanName, @NotNull List<String> inTrackNames) {

        LOGGER.info("initTrackPlan(" + inTrackPlanName + ", " + Arrays.toString(inTrackNames.toArray()) + ")");

        // Get the YARD_BIN_MODEL associated with the Yard.  Should always be one per test.
        Yard yard = ContextHelper.getThreadYard();
        AbstractBin aBin = yard.getYrdBinModel();
        org.junit.Assert.assertNotNull(aBin);

        // Downcast to the YardBinModel to find the correct model.
        YardBinModel yardModel = (YardBinModel) HibernateApi.getInstance().downcast(aBin, YardBinModel.class);

        // Create the TrackPlan.
        TrackPlan trackPlan = TrackPlan.findOrCreateTrackPlan(yardModel, inTrackPlanName);
        LOGGER.debug("findOrCreateTrackPlan() returned " + trackPlan);

        // Verify its nested set fields are correct.
        Object binLevel = trackPlan.getFieldValue(BinField.ABN_BIN_LEVEL);
        // Nested set levels are expected to be 2 for the track plan, 3 for a rail track and 4 for
        // a track spot. A different level fails the test.
        org.junit.Assert.assertTrue(new Long(2L).equals(binLevel));
        trackPlan.generateBinAncestors();

        for (String railTrackName : inTrackNames) {
            // Create a Rail Track.
            RailTrack railTrack = null;
            try {
                railTrack = RailTrack.findOrCreateRailTrack(trackPlan, railTrackName);
                LOGGER.debug("findOrCreateRailTrack() returned " + railTrack);
            } catch (BizViolation inBizViolation) {
                LOGGER.error("RailTrack could not be found / created: " + inBizViolation.getMessage());
                // The checked BizViolation is rethrown as a BizFailure, so this method declares no
                // checked exception.
                throw BizFailure.wrap(inBizViolation);
            }

            // Verify its nested set fields are correct.
            binLevel = railTrack.getFieldValue(BinField.ABN_BIN_LEVEL);
            org.junit.Assert.assertTrue(new Long(3L).equals(binLevel));
            railTrack.generateBinAncestors();

            // Each track gets spots named "1" through "20".
            for (int i = 1; i <= 20; i++) {

                // Create a TrackSpot.
                String trackSpotName = String.valueOf(i);
                TrackSpot trackSpot = TrackSpot.findOrCreateTrackSpot(railTrack, trackSpotName);

                // Verify its nested set fields are correct.
                binLevel = trackSpot.getFieldValue(BinField.ABN_BIN_LEVEL);
                org.junit.Assert.assertTrue(new Long(4L).equals(binLevel));
                trackSpot.generateBinAncestors();
            }
        }

        HibernateApi.getInstance().flush();

        return trackPlan;
    }

    /**
     * Tells whether a TZ block has fewer columns than rows and so has to be rotated to lie parallel to the tracks.
     */
    private static boolean rotateTzBlockToKeepParallelToTrack(StackBlock inTzBlock) {
        // This compares spans, not counts. A block over rows 1..5 and columns 1..2 has a column
        // span of 1 against a row span of 4, so it is rotated. A square block is not rotated.
        return (inTzBlock.getMaxColumn() - inTzBlock.getMinColumn()) < (inTzBlock.getMaxRow() - inTzBlock.getMinRow());
    }

    /**
     * This finds or creates the TZ stack block, rebuilds its sections and stacks, sets its
     * rotation and first rack stack, and associates it with the track plan.
     */
    public static StackBlock findOrCreateTransferZonesForTrackPlan(AbstractBin inTrackPlan,
                                                                   String inTZBlockName,
                                                                   int inTZStartRow,
                                                                   int inTZStartColumn,
                                                                   int inTZRows,
                                                                   int inTZColumns,
                                                                   TZBlockAssociationEnum inTZBlockAssociationType) {

        LOGGER.info("initRailTz(" + inTZBlockName + ", " + inTrackPlan.getAbnName() + ")");

        // Create the StackBlock.
        StackBlock tzBlock = YardTestUtils.findOrCreateStackBlock(inTZBlockName, YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
        org.junit.Assert.assertNotNull(tzBlock);
        tzBlock.updateBlockCodeChar(2, 'X');
        tzBlock.setFieldValue(YardField.STKBLK_DIRECTION, CompassDirectionEnum.NORTH);
        // The block's code and direction are written and flushed before the purges below, which
        // work from its gkey.
        HibernateApi.getInstance().update(tzBlock);
        HibernateApi.getInstance().flush();

        // Units, stack status, CHE references and CHE zones left over from an earlier run are
        // purged, because findOrCreateStackBlock may return an existing block.
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(tzBlock.getAbnGkey()));
        YardTestUtils.purgeStackStatusForBlock(tzBlock);
        YardTestUtils.clearChesReferencingBins(Arrays.asList(inTrackPlan.getAbnGkey(), tzBlock.getAbnGkey()));
        ControlTestUtils.purgeCheZonesForBlock(tzBlock);

        // Create the sections and rows.  Allow the service to built them accordingly.
        YardTestUtils.createOrUpdateSectionsAndStacks(tzBlock,inTZStartRow,inTZStartRow+inTZRows-1,inTZStartColumn, inTZStartColumn+inTZColumns-1,
                YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), true);

        // Rotate the block so that it lies parallel to the tracks.
        tzBlock.updateStkblkGeometryRotation(rotateTzBlockToKeepParallelToTrack(tzBlock)
                ? 0.5 * Math.PI
                : 0.0);


        // Set only the first stack of the TP block to RACK.
        ControlTestUtils.initializeStackStatusForBlock(inTZBlockName);
        // Iterator.next() throws NoSuchElementException if the block has no stacks. That happens
        // before the descendant asserts below get to run.
        List<AbstractBin> tpStacks = tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        Iterator<AbstractBin> binItr = tpStacks.iterator();
        StackStatus status = YardTestUtils.findOrCreateStackStatus(binItr.next());
        // Only the first stack the finder returns is set to rack. The other stacks keep whatever
        // status initializeStackStatusForBlock gave them.
        StackStatusUtils.updateRackStatus(status, true);
        LOGGER.debug("Set to rack " + status + " for " + status.getStackstatusBin());

        HibernateApi.getInstance().flush();


        org.junit.Assert.assertTrue(tzBlock.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));
        org.junit.Assert.assertTrue(tzBlock.descendantsOfBinTypeExist(BinType.findBinType("ABM_STACK")));

        // Create the TransferZoneAssociation.
        TransferZoneAssociation association = YardTestUtils.findOrCreateTransferZoneAssociation(inTrackPlan, tzBlock, inTZBlockAssociationType);
        org.junit.Assert.assertNotNull(association);

        // Allow rail discharge and rail load moves in the block.
        YardTestUtils.createOrUpdateMoveKindsAllowed(tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad});

        return tzBlock;
    }

    /**
     * Lays out the whole yard .., street side and rail side.
     * For now it sets a default layout for both sides [NOT configurable]
     *
     * @throws BizViolation sometimes
     */
    public static void layoutRailYard() throws BizViolation {
        // AGVs are positioned by default.
        layoutRailYard(true);
    }


    /**
     * Lays out the whole yard .., street side and rail side.
     * For now it sets a default layout for both sides [NOT configurable]
     *
     * @throws BizViolation sometimes
     */
    public static void layoutRailYard(boolean inNeedPositionAgvs) throws BizViolation {

        // Get the YARD_BIN_MODEL associated with the Yard.  Should always be one per test.
        YardBinModel yardModel = YardBinModel.getContextYardBinModel();
        Assert.assertNotNull("Context Yard does not have active yard model", yardModel);
        List<GraphVertex> trackPlanTzVertices = new ArrayList<>();

        // Stow blocks are anchored at 100 m, 100 m, which is 10000 layout units on each axis.
        layoutYardStowBlocks(HUNDRED_METERS, HUNDRED_METERS, inNeedPositionAgvs);

        // The anchor is reset only after the stow blocks are laid out. Track plans therefore start
        // from x = 0, y = 0, apart from the stow blocks anchored at 100 m, 100 m.
        farthestCornerOfLastElementPlusMargin.x = 0;
        farthestCornerOfLastElementPlusMargin.y = 0;

        List<TrackPlan> trackPlans = TrackPlan.findAllTrackPlansForYardBinModel(yardModel);
        for (TrackPlan tp : trackPlans) {

            // Leave a margin between consecutive TrackPlans.
            if (farthestCornerOfLastElementPlusMargin.x > 0.0) {
                farthestCornerOfLastElementPlusMargin.x += METERS_BETWEEN_TRACK_PLANS;
            }
            // Every track plan is laid out at y = 0, and only x advances.
            trackPlanTzVertices.addAll(layoutTrackPlan(tp, farthestCornerOfLastElementPlusMargin.x, (double) 0));
        }

        // Find all of the Landside TZ Blocks
        List<AbstractBin> landSideTzs = findAllLandSideTzBins();
        for (AbstractBin bin : landSideTzs) {
            LOGGER.debug("Laying out Yard path for Landside TZ =[" + bin.getAbnName() + "]");
            YardBinPath binPath = YardBinPath.findYardBinPath(bin, 0);
            if (binPath != null) {
                // The egress vertex is preferred, and the ingress vertex is used only when there
                // is no egress vertex.
                GraphVertex tzBinVertex = binPath.getBphEgressVertex() != null ? binPath.getBphEgressVertex() : binPath.getBphIngressVertex();
                // Find the nearest TrackPlan Vertex porting ...
                GraphVertex closestRailTzVertex = ControlTestUtils.findClosestVertexInList(tzBinVertex, trackPlanTzVertices);
                // Create bidirectional paths between the closest TrackPlan TZ and the current TZ,
                // thus completing the connection from the Landside TZ to the TrackPlan
                ControlTestUtils.setUpTwoWayPath(tzBinVertex, closestRailTzVertex, null);
            }
        }

        Roastery.getHibernateApi().flush();

        // The path spaces are generated after the flush, from the polygons and paths written
        // above.
        getYardManager().generateYardPathSpaces(yardModel);

        // Drive time data is reset because the layout it was built from has just changed.
        ControlTestUtils.resetDriveTimeManagerData();

        Roastery.getHibernateApi().flush();
    }

    /**
     * Lays out the stow blocks together with their transfer zones, starting at the given anchor,
     * and positions the AGVs at the transfer zones if requested.
     *
     * @param inAnchorX
     * @param inAnchorY
     * @param inNeedPositionAGVs
     * @throws BizViolation
     */
    public static void layoutYardStowBlocks(Double inAnchorX, Double inAnchorY, boolean inNeedPositionAGVs) throws BizViolation {

        // Get the YARD_BIN_MODEL associated with the Yard.  Should always be one per test.
        YardBinModel yardModel = YardBinModel.getContextYardBinModel();

        List<TransferZoneAssociation> tzas = TransferZoneAssociation.findAllTransferZoneAssociationsForYardModel(yardModel);
        // The map is keyed by stowage block name and sorted by that name. Under NONE it holds the
        // stowage block itself. Under each association location it holds that location's TZ.
        Map<String, Map<TZBlockAssociationEnum, AbstractBin>> associationMapForWSTZs = new TreeMap<>();
        List<StackBlock> tzBins = new ArrayList<>();
        for (TransferZoneAssociation tza : tzas) {
            AbstractBin tzbin = tza.getTzaTransferZoneBin();
            AbstractBin stowageBin = tza.getTzaStowageBin();
            // Only associations whose stowage bin is a StackBlock are laid out here. Track plan
            // associations are handled by layoutTrackPlan.
            if (AbstractBin.isBinInstanceOf(stowageBin, StackBlock.class)) {
                Map<TZBlockAssociationEnum, AbstractBin> bins = associationMapForWSTZs.get(stowageBin.getAbnName());
                if (bins == null) {
                    bins = new HashMap<>();
                    bins.put(TZBlockAssociationEnum.NONE, stowageBin);
                    bins.put(tza.getTzaLocation(), tzbin);
                    associationMapForWSTZs.put(stowageBin.getAbnName(), bins);
                } else {
                    // A second association with the same location replaces the earlier TZ in the
                    // map. tzBins below still keeps both.
                    bins.put(tza.getTzaLocation(), tzbin);
                }
                tzBins.add(StackBlock.downcast(tzbin));
            }
        }
        ControlTestUtils.layoutBlocks(associationMapForWSTZs, Collections.emptyList(), inAnchorX, inAnchorY);
        if (inNeedPositionAGVs) {
            // Position default set of AGVs which are part of layout ..
            List<Che> agvs = ControlTestUtils.findAllAhtsInYard();
            // AGVs are positioned at the TZ blocks collected above.
            ControlTestUtils.updateAgvLastKnownPos(agvs, tzBins);
        }
    }


    /**
     * This method will find any transfer zones for any track plan passed in.  The enum value is used
     * to find only transfer zones whose associations match the passed in.
     *
     * @param inTrackPlan
     * @param inTZBlockAssociation
     * @return
     */
    private static List<AbstractBin> findTransferZonesForTrackPlan(TrackPlan inTrackPlan,
                                                                   TZBlockAssociationEnum inTZBlockAssociation) {
        List<TransferZoneAssociation> tzaList = TransferZoneAssociation.findAllTZAssociationsForStowageBin(inTrackPlan.getAbnGkey());

        List<AbstractBin> tzBins = new ArrayList<AbstractBin>();
        for (TransferZoneAssociation tza : tzaList) {
            // A null association argument throws NullPointerException here.
            if (inTZBlockAssociation.equals(tza.getTzaLocation())) {
                tzBins.add(tza.getTzaTransferZoneBin());
            }
        }
        return tzBins;
    }

    /**
     * ROWHIGH TZs come first at the anchor, then the tracks, then the ROWLOW TZs after the last
     * track. The plan polygon spans from the anchor to the farthest corner reached.
     */
    private static List<GraphVertex> layoutTrackPlan(TrackPlan inTrackPlan, Double inAnchorX, Double inAnchorY) {
        List<GraphVertex> trackPlanTzVertices = new ArrayList<GraphVertex>();

        new GeometryFactory();

        List<RailTrack> tracks = RailTrack.findAllRailTracksFromPlan(inTrackPlan);

        LOGGER.debug("Laying out TrackPlan =[" + inTrackPlan.getAbnName() + ", x=" + inAnchorX + ", y=" + inAnchorY + ", tracks=" + tracks.size() + "]");

        trackPlanTzVertices.addAll(layoutTrackPlanTzs(inTrackPlan, TZBlockAssociationEnum.ROWHIGH, inAnchorX, inAnchorY));

        // This starts from wherever the ROWHIGH TZs left the shared anchor. If the plan has no
        // ROWHIGH TZs, it starts from the end of the previous track plan, so the plan polygon also
        // covers that element.
        Coordinate farthestCorner = new Coordinate(farthestCornerOfLastElementPlusMargin.x, farthestCornerOfLastElementPlusMargin.y);
        // Lay out each track ..

        Collections.reverse(tracks);
        for (RailTrack track : tracks) {
            layoutRailTrack(track, farthestCornerOfLastElementPlusMargin.x, inAnchorY);
            // The corner is cloned because the next line but two adds to it. Without the clone,
            // that addition would move a vertex of the track's own polygon. Index 2 of the
            // polygon's coordinates is taken as the corner farthest from the track's anchor.
            farthestCornerOfLastElementPlusMargin = (Coordinate) track.getAbnPolygon().getCoordinates()[2].clone();
            farthestCorner.x = Double.max(farthestCorner.x, farthestCornerOfLastElementPlusMargin.x);
            farthestCorner.y = Double.max(farthestCorner.y, farthestCornerOfLastElementPlusMargin.y);
            // Consecutive tracks are 2 m apart (200 layout units).
            farthestCornerOfLastElementPlusMargin.x += TWO_METERS;
        }

        farthestCorner.x = Double.max(farthestCorner.x, farthestCornerOfLastElementPlusMargin.x);
        farthestCorner.y = Double.max(farthestCorner.y, farthestCornerOfLastElementPlusMargin.y);
        trackPlanTzVertices.addAll(layoutTrackPlanTzs(inTrackPlan, TZBlockAssociationEnum.ROWLOW, farthestCornerOfLastElementPlusMargin.x, inAnchorY));

        // JTSUtils.createRectangle takes the anchor, then the extent along y, then the extent
        // along x. The spot rectangles follow the same order: 10 m along y and 2 m across x.
        // Swapping the last two arguments would turn the plan sideways.
        Geometry trackPlanPolygon = JTSUtils.createRectangle(
                new Coordinate(inAnchorX, inAnchorY),// Anchor point
                farthestCorner.y - inAnchorY,
                farthestCorner.x - inAnchorX);
        inTrackPlan.updateBinPolygon(trackPlanPolygon);



        return trackPlanTzVertices;
    }

    /**
     * This returns one vertex for each TZ with the given association, in finder order.
     */
    private static List<GraphVertex> layoutTrackPlanTzs(TrackPlan inTrackPlan, TZBlockAssociationEnum inTZBlockAssociation, Double inTzAnchorX, Double inTzAnchorY) {
        List<GraphVertex> trackPlanTzVertices = new ArrayList<GraphVertex>();
        // Lay out Rail TZs for the current Track Plan.
        List<AbstractBin> tzList = findTransferZonesForTrackPlan(inTrackPlan, inTZBlockAssociation);

        GraphVertex prevVertex = null;
        for (AbstractBin tzBin : tzList) {
            LOGGER.debug("Laying out TZ =[" + tzBin.getAbnName() + ", x=" + inTzAnchorX + ", y=" + inTzAnchorY + "]");
            StackBlock tzBlock = ((StackBlock) HibernateApi.getInstance().downcast(tzBin, StackBlock.class));
            Double rotationBuffer = 0d;
            if (rotateTzBlockToKeepParallelToTrack(tzBlock)) {
                // A rotated TZ is shifted along x by 7 m for each column of span. For example,
                // columns 1..2 give 7 m × 1, which is 700 layout units.
                rotationBuffer = (SEVEN_METERS * (tzBlock.getMaxColumn() - tzBlock.getMinColumn()));
            }
            // Each TZ footprint is a 7 m × 7 m square (700 × 700 layout units).
            Geometry tzPolygon = JTSUtils.createRectangle(new Coordinate(inTzAnchorX + rotationBuffer, inTzAnchorY), SEVEN_METERS, SEVEN_METERS);
            tzBlock.updateBinPolygon(tzPolygon);
            // Set default rotation point.
            Point rotationPoint = new GeometryFactory().createPoint(
                    new Coordinate(inTzAnchorX + SEVEN_METERS / 2,
                                   inTzAnchorY + SEVEN_METERS / 2));
            tzBlock.updateStkblkGeometryRotationPoint(rotationPoint);
            getYardManager().setDefaultGeometriesForStackBlock(tzBlock);

            // Each TZ's vertex is set up with the previous TZ's vertex, so the TZs of one
            // association side are linked in list order. The first one gets null.
            prevVertex = ControlTestUtils.setUpVerticesAndBinPaths(StackBlock.downcast(tzBin), prevVertex, true);
            trackPlanTzVertices.add(prevVertex);

            // update farthest element on both or on either axis ..
            farthestCornerOfLastElementPlusMargin.x = tzBin.getAbnPolygon().getEnvelopeInternal().getMaxX() + TWO_METERS;
            farthestCornerOfLastElementPlusMargin.y = tzBin.getAbnPolygon().getEnvelopeInternal().getMaxY() + (TEN_METERS * 2);
            // Rotated TZs are chained along x and unrotated ones along y. Only the matching local
            // anchor advances; the other stays at its starting value.
            if (rotateTzBlockToKeepParallelToTrack(tzBlock)) {
                inTzAnchorX = farthestCornerOfLastElementPlusMargin.x;
            } else {
                inTzAnchorY = farthestCornerOfLastElementPlusMargin.y;
            }
        }
        return trackPlanTzVertices;
    }


    /**
     * Spots are stacked along y from the anchor, each 10 m long and 2 m wide. Twenty spots make a
     * track 200 m long (20000 layout units).
     */
    private static void layoutRailTrack(RailTrack inRailTrack, Double inAnchorX, Double inAnchorY) {
        List<TrackSpot> spots = TrackSpot.findAllSpotsForTrack(inRailTrack.getAbnGkey(), true);

        LOGGER.debug("Laying out RailTrack=[" + inRailTrack.getAbnName() + ", x=" + inAnchorX + ", y=" + inAnchorY + ", spots=" + spots.size() + "]");


        GeometryFactory gf = new GeometryFactory();
        // Lay out each spot (y axis only)
        Double anchorY = inAnchorY;
        for (TrackSpot spot : spots) {
            Coordinate spotLowerLeft = new Coordinate(inAnchorX, anchorY);
            Geometry spotPolygon = JTSUtils.createRectangle(spotLowerLeft, TEN_METERS, TWO_METERS);
            spot.updateBinPolygon(spotPolygon);
            anchorY = anchorY + TEN_METERS;
        }

        Geometry trackPolygon = JTSUtils.createRectangle(
                new Coordinate(inAnchorX, inAnchorY),
                TEN_METERS * spots.size(),
                TWO_METERS);
        inRailTrack.updateBinPolygon(trackPolygon);
        // Set the track centerline.
        Coordinate cStart = new Coordinate(inAnchorX + TWO_METERS / 2, inAnchorY);
        // The centerline runs past the last spot by 20 m. After the loop, anchorY has moved 10 m
        // per spot. For example, with 20 spots and an anchor y of 0, the spots end at 20000 layout
        // units and the centerline ends at 22000.
        Coordinate cEnd = new Coordinate(inAnchorX + TWO_METERS / 2, anchorY + TEN_METERS * 2);
        inRailTrack.setFieldValue(BinField.ABN_CENTERLINE, gf.createLineString(new Coordinate[]{cStart, cEnd}));
    }

    /**
     * Finds all of the Landside TZBlocks.
     *
     * @return
     */
    private static List<AbstractBin> findAllLandSideTzBins() {
        List<AbstractBin> lsTzs = new ArrayList<AbstractBin>();
        List<TransferZoneAssociation> associationList = TransferZoneAssociation.
                findAllTZAssociationsByAssociationType(TZBlockAssociationEnum.ROWLOW);
        for (TransferZoneAssociation tza : associationList) {
            if (AbstractBin.isBinInstanceOf(tza.getTzaStowageBin(), StackBlock.class)) {
                lsTzs.add(tza.getTzaTransferZoneBin());
            }
        }
        return lsTzs;
    }

    /**
     * @return
     */
    private static IYardManager getYardManager() {

        return (IYardManager) Roastery.getBean("yardManager");
    }


    /**
     * Emulates the RGC working Agent(RGC) getting the move and handing the move off to the rail AGVs.
     *
     * @param inActor
     * @param inUnit
     * @param inHandOffPosition
     * @param inIsAsynchronous
     * @param inIsProducer
     */
    public static void handOffContainer(@NotNull String inActor, @NotNull Unit inUnit, @NotNull LocPosition inHandOffPosition, boolean inIsAsynchronous, boolean inIsProducer) throws TimeoutException, InterruptedException {
        // Make sure that there is an active EciEmulationHelper that we can use to do the hand off.
        AutoDbEmulationTestHelper autodbEmulationTestHelper = EciEmulationTestHelper.getActiveEciEmulationTestHelper(AutoDbEmulationTestHelper.class, EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"));
        // With no active helper, this only logs and returns, and the test is not failed here.
        if (autodbEmulationTestHelper == null) {
            LOGGER.error(String.format("no active ECI emulation helper to assist with handoff of(%s) by(%s) at(%s)",
                    inUnit, inActor, inHandOffPosition));
            return;
        }

        String unitId = inUnit.getUnitId();
        String handOffPositionAutoDb = inHandOffPosition.getPosOperationalPosId();
        LogUtils.forceLogAtDebug(LOGGER, "RGC is handing off container [" + unitId + "] at position [" + inHandOffPosition +
                "/" + handOffPositionAutoDb + "]");

        // The hand off cannot be emulated without an AutoDB position.
        if (handOffPositionAutoDb == null) {
            LOGGER.error(String.format("null 'handOffPositionAutoDb' value returned for handoff of(%s) by(%s) at(%s)",
                    inUnit, inActor, inHandOffPosition));
            // No handoff is emulated when the position has no AutoDB ID; this only logs.
            return;
        }

        ControlTestUtils.handOffContainer(autodbEmulationTestHelper, inActor, unitId, handOffPositionAutoDb, inIsAsynchronous, inIsProducer);
    }

    /**
     * Sets the rack status of all stacks of the rail TZ block, then sets the first stack to rack.
     * @param inRailTzBlock
     * @param inShouldBeRack
     */
    public static void setRailTpToRack(StackBlock inRailTzBlock, boolean inShouldBeRack) {
        // Every stack is first set to inShouldBeRack. The first stack is then forced to rack
        // whatever the argument was. tpStacks.get(0) throws if the block has no stacks.
        List<AbstractBin> tpStacks = inRailTzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        for (AbstractBin rackBin : tpStacks) {
            StackStatus status = YardTestUtils.findOrCreateStackStatus(rackBin);
            StackStatusUtils.updateRackStatus(status, inShouldBeRack);
        }
        AbstractBin rackBin = tpStacks.get(0);
        StackStatus status =YardTestUtils.findOrCreateStackStatus(rackBin);
        StackStatusUtils.updateRackStatus(status, true);
        HibernateApi.getInstance().flush();
    }

    /**
     * Update TZ Decker Far Zone ec parameter.
     * @param inFarZoneDistance - distance in meters.
     */
    public static void createOrUpdateTzDeckerFarZoneEcParameter(@Nullable String inFarZoneDistance){
        // The value is passed through as given, including null.
        ArgoTestUtil.createOrUpdateEcParameter("RTZFZR",inFarZoneDistance);
    }
}
