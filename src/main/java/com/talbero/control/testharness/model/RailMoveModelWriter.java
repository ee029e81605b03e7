package com.talbero.control.testharness.model;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.CarrierItinerary;
import com.talbero.argo.business.reference.CarrierService;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.testharness.UniquePkeys;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.business.api.RectifyParms;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.rail.RailField;
import com.talbero.rail.business.api.RailManager;
import com.talbero.rail.business.atoms.TrainDirectionEnum;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarDetails;
import com.talbero.rail.business.entity.RailcarPlatform;
import com.talbero.rail.business.entity.RailcarType;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.Railroad;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.testharness.TrackPlanModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public class RailMoveModelWriter implements N4Resolver {

    private static final AtomicBoolean ONE_TIME_SETUP = new AtomicBoolean();
    private static final AtomicInteger TRAIN_VISIT_COUNTER = new AtomicInteger();
    private static final AtomicInteger POW_COUNTER = new AtomicInteger();

    private static final String RAIL_ROAD_ID = "RR1";

    private RailMoveModel _model;
    private UserContext _userContext;
    private Map<String, Long> _trackVisitMap;
    private Long _loadWqGkey;
    private Long _dischargeWqGkey;
    private Long _powGkey;

    /**
     * These static gkeys are set only by oneTimeSetup and are shared by every writer instance in
     * the JVM.
     */
    private static Long _railRoadGkey;
    private static Long _carrierServiceGkey;
    private static Map<RailMoveModel.RailCarTypeEnum, Long> _railCarTypeMap = new EnumMap<>(RailMoveModel.RailCarTypeEnum.class);

    public RailMoveModelWriter(@NotNull RailMoveModel inModel, @NotNull UserContext inUserContext) {
        _trackVisitMap = new HashMap<>();
        _model = inModel;
        _userContext = inUserContext;
    }

    /**
     * Each step runs and commits in its own transaction, in this order. Train visits must exist
     * before railcar visits, because the track map is filled first. The point of work and work
     * queues must exist before RGCs and moves. Railcar visits must exist before moves. Entities
     * are fetched again by gkey at the start of each step, because objects from an earlier
     * transaction are not reused.
     */
    public void writeModelToDatabase() {
        // Each step opens its own PersistenceTemplate, so calling this from inside a transaction
        // is refused outright.
        Preconditions.checkState(!TransactionParms.isBound(), "cannot be called from inside a transaction");
        // Only the first writer in the JVM creates the railroad, carrier service and railcar
        // types. Later writers reuse the static gkeys.
        if (ONE_TIME_SETUP.compareAndSet(false, true)) {
            new PersistenceTemplate(_userContext).invokeRunnable(this::oneTimeSetup).throwIfError();
        }
        // The rail yard layout step runs on every call, unlike the one-time setup.
        new PersistenceTemplate(_userContext).invokeRunnable(ControlRailTestUtils::layoutRailYard).throwIfError();
        new PersistenceTemplate(_userContext).invokeRunnable(this::writeTrainVisits).throwIfError();
        new PersistenceTemplate(_userContext).invokeRunnable(this::writeRailCarVisits).throwIfError();
        new PersistenceTemplate(_userContext).invokeRunnable(this::setupPowAndWorkQueues).throwIfError();
        new PersistenceTemplate(_userContext).invokeRunnable(this::writeRgcs).throwIfError();
        new PersistenceTemplate(_userContext).invokeRunnable(this::writeMoves).throwIfError();
    }

    private void oneTimeSetup() {
        setupRailRoad();
        setupCarrierService();
        setupRailCarTypes();
    }

    private void setupRailRoad() {
        // Find-or-create, so an existing "RR1" railroad is reused rather than duplicated.
        final Railroad rRoad = Railroad.findOrCreateRailroad(RAIL_ROAD_ID, RAIL_ROAD_ID);
        _railRoadGkey = rRoad.getBzuGkey();
    }

    private void setupCarrierService() {
        CarrierItinerary itinerary = CarrierItinerary.findOrCreateCarrierItinerary("RITN", new ArrayList<>());
        itinerary.addCarrierCall(ContextHelper.getThreadFacility().getFcyRoutingPoint().getPointId(), "1", "0");
        CarrierService service = CarrierService.findOrCreateCarrierService("SA1", "Southern Africa 1", LocTypeEnum.TRAIN, itinerary);
        _carrierServiceGkey = service.getSrvcGkey();
    }

    private void setupRailCarTypes() {
        RailcarType type20 = RailcarType.createFlatCarType("2X20", 2, true, false, false);
        _railCarTypeMap.put(RailMoveModel.RailCarTypeEnum.S2X20, type20.getRcartypGkey());

        RailcarType type40 = RailcarType.createFlatCarType("1X40", 2, false, true, false);
        _railCarTypeMap.put(RailMoveModel.RailCarTypeEnum.S1X40, type40.getRcartypGkey());
    }

    private void writeTrainVisits() {
        final Railroad railroad = (Railroad) getEntity(Railroad.class, _railRoadGkey);
        final CarrierService service = (CarrierService) getEntity(CarrierService.class, _carrierServiceGkey);
        for (RailMoveModel.TrainVisitBuilder builder : _model.getTrainVisits()) {
            Long gkey = setupTrainVisit(builder, railroad, service);
            builder.putValue(RailMoveModel.TRAIN_VISIT_GKEY, gkey);
            // A later train visit on the same track id replaces the earlier entry, so railcar
            // visits on that track are assigned to the last one written.
            _trackVisitMap.put(builder.getTrackId(), gkey);
        }
    }

    /**
     * Defines a train visit using the passed builder, railroad and carrier service
     *
     *
     * @param inBuilder the train visit builder
     * @param inRailroad the railroad
     * @param inService the carrier service
     * @return the gkey of the created trainVisit
     */
    private Long setupTrainVisit(
            @NotNull RailMoveModel.TrainVisitBuilder inBuilder,
            @NotNull Railroad inRailroad,
            @NotNull CarrierService inService) {
        // The id is built before createCarrierVisit runs, and building it increments the counter
        // that createCarrierVisit reads for the visit number, so the numbers match: the third
        // train visit gets id "TV3" and visit number 3.
        final CarrierVisit cv = createCarrierVisit(nextTrainVisitId(), inRailroad);
        final TrainVisitDetails trainVisitDetails = createTrainVisit(cv, inRailroad, inService, inBuilder.getDirection());
        return trainVisitDetails.getCvdGkey();
    }

    /**
     * Creates a carrier visit for the given railroad.
     *
     * @param inCvId the new carrier visit ID
     * @param inRailroad the operator
     * @return the carrier visit
     */
    private CarrierVisit createCarrierVisit(@NotNull String inCvId, @NotNull Railroad inRailroad) {
        final Facility fcy = ContextHelper.getThreadFacility();
        CarrierVisit cv = new CarrierVisit();
        cv.updateCvOperator(inRailroad);
        cv.updateCvFacility(fcy);
        cv.setFieldValue(ArgoField.CV_COMPLEX, fcy.getFcyComplex());
        cv.setFieldValue(ArgoField.CV_CARRIER_MODE, LocTypeEnum.TRAIN);
        cv.setFieldValue(ArgoField.CV_ID, inCvId);
        // This reads the counter without incrementing it, so it relies on nextTrainVisitId having
        // been called just before for this visit.
        cv.setFieldValue(ArgoField.CV_VISIT_NBR, new Long(TRAIN_VISIT_COUNTER.get()));
        getHibernateApi().save(cv);
        return cv;
    }

    /**
     * Creates a train visit for the given railroad, carrier service and carrier visit.
     *
     * @param inCv the carrier visit
     * @param inRailroad the operator
     * @param inCarrierService the carrier service
     * @return the train visit details
     */
    private TrainVisitDetails createTrainVisit(@NotNull CarrierVisit inCv,
                                               @NotNull Railroad inRailroad,
                                               @NotNull CarrierService inCarrierService,
                                               @NotNull TrainDirectionEnum inDirection) {
        TrainVisitDetails tvd = new TrainVisitDetails();
        tvd.updateCarrierService(inCarrierService);
        tvd.setFieldValue(RailField.RVDTLS_R_R, inRailroad);
        tvd.setFieldValue(ArgoField.CVD_DATA_SOURCE, DataSourceEnum.TESTING);
        tvd.setFieldValue(RailField.RVDTLSD_DIRECTION, inDirection);
        // The id is copied from the carrier visit, and the phase change goes through getCvdCv, so
        // both come after addVisitDetail.
        inCv.addVisitDetail(tvd);
        tvd.setFieldValue(RailField.RVDTLS_ID, inCv.getCvId());
        tvd.getCvdCv().skipToPhase(CarrierVisitPhaseEnum.WORKING);
        getHibernateApi().save(tvd);
        return tvd;
    }

    private String nextTrainVisitId() {
        return "TV" + Integer.toString(TRAIN_VISIT_COUNTER.incrementAndGet());
    }

    /**
     * Creates a rail car visits, for each rail car visit builder, in step with the train visit(s)
     * that are already created on the respective tracks. This will also spot each rail car visit
     * on the transfer point it resides, allowing for rail GC moves to find the given rail car
     * visit.
     *
     */
    private void writeRailCarVisits() throws BizViolation {
        final Railroad railroad = (Railroad) getEntity(Railroad.class, _railRoadGkey);
        for (RailMoveModel.RailCarVisitBuilder builder : _model.getRailCarVisits()) {
            final Railcar railcar = initRailCar(builder, railroad);
            final Long railCarVisitGkey = setupRailCarVisit(builder, railcar);
            builder.putValue(RailMoveModel.RAILCAR_VISIT_GKEY, railCarVisitGkey);
        }
    }

    /**
     * Defines the railcar visit for the passed railcar, and places the railcar visit using the
     * passed builder. The passed railcar is already created and used to define the corresponding
     * rail car visit.
     *
     * @param inBuilder the rail car visit builder
     * @param inRailcar the rail car entity
     * @return the rail car visit gkey created
     * @throws BizViolation if railcar visit could not be placed
     */
    private Long setupRailCarVisit(@NotNull RailMoveModel.RailCarVisitBuilder inBuilder,
                                   @NotNull Railcar inRailcar) throws BizViolation {
        // The gkey is null when no train visit was written for this track id.
        final Long trainVisitGkey = _trackVisitMap.get(inBuilder.getRailCarTrackId());
        final TrainVisitDetails trainVisitDetails = (TrainVisitDetails) getEntity(TrainVisitDetails.class, trainVisitGkey);
        RailcarVisit railcarVisit = null;

        // Assign the railcar for the given direction of the train visit
        if (TrainDirectionEnum.INBOUND.equals(trainVisitDetails.getRvdtlsdDirection()) ||
                TrainDirectionEnum.THROUGH.equals(trainVisitDetails.getRvdtlsdDirection()) ) {
            railcarVisit = trainVisitDetails.assignInboundRailcar(inRailcar, null, new Long(inBuilder.getRailCarSequence()));
        }
        if (TrainDirectionEnum.OUTBOUND.equals(trainVisitDetails.getRvdtlsdDirection()) ||
                TrainDirectionEnum.THROUGH.equals(trainVisitDetails.getRvdtlsdDirection()) ) {
            railcarVisit = trainVisitDetails.assignOutboundRailcar(inRailcar, null, new Long(inBuilder.getRailCarSequence()));
        }
        // Flushes the assignment before spotting, because RailManager locates the visit by its
        // gkey.
        getHibernateApi().flush();
        spotRailCarVisit(inBuilder, railcarVisit);

        return railcarVisit.getRcarvGkey();
    }

    /**
     * Sets the position of the provided railcar visit to be spotted in the transfer point using the
     * passed builder. This method uses the {@link RailManager}
     * to generate the actual railcar visit position for the rcar visit in the transfer point.
     *
     * @param inBuilder the railcar visit builder
     * @param inRailCarVisit the railcar visit entity to spot
     * @throws BizViolation if railcar visit could not be placed in the transfer point
     */
    private void spotRailCarVisit(@NotNull RailMoveModel.RailCarVisitBuilder inBuilder,
                                  @NotNull RailcarVisit inRailCarVisit) throws BizViolation {
        final TrackPlanModel.RailTpCoordinate tpCoordinate = inBuilder.findResource(RailMoveModel.RAILCAR_TP_SPOT);
        final String tpSlot = resolveRailTpPosition(tpCoordinate);
        final String formattedRailCarVisitPosition = getFormattedRailCarVisitPosition(inBuilder, tpSlot);

        final LocPosition railcarPosition = LocPosition.createYardRailTrackPosition(inRailCarVisit, formattedRailCarVisitPosition, false);
        inRailCarVisit.updateRcarvPosition(railcarPosition);
        final RailManager rm = (RailManager) Roastery.getBean("railManager");
        rm.locateByTransferPoint(inRailCarVisit.getRcarvGkey(), railcarPosition.getPosSlot(), 1, tpSlot);
    }


    /**
     * Initializes a new railcar initialized with the builders type and details.
     *
     * @param inBuilder the rail car visit builder
     * @param inRailroad the operator
     * @return the railcar entity
     */
    private Railcar initRailCar(@NotNull RailMoveModel.RailCarVisitBuilder inBuilder,
                                @NotNull Railroad inRailroad) {
        // Only S2X20 and S1X40 are registered in oneTimeSetup. Any other type gives a null gkey.
        final Long typeGkey = _railCarTypeMap.get(inBuilder.getRailCarType());
        final RailcarType carType = (RailcarType) getEntity(RailcarType.class, typeGkey);
        final Railcar railcar = Railcar.createRailcar(inBuilder.getRailCarId(), carType, inRailroad);
        getHibernateApi().save(railcar);
        addDefaultRailCarDetails(railcar);
        addRailCarPlatform(railcar, inBuilder.findResource(RailMoveModel.RAILCAR_PLATFORMS,2));
        return railcar;
    }

    /**
     * Add the default length to the railcar
     *
     * @param inRailCar the rail car to update
     */
    private void addDefaultRailCarDetails(@NotNull Railcar inRailCar) {
        // Length is set to 2000 cm
        RailcarDetails rcarDetails = inRailCar.getRcarRailcarDetails();
        // The length is set in both branches. Only when no details exist is a new details object
        // created and attached.
        if (rcarDetails == null) {
            rcarDetails = new RailcarDetails();
            rcarDetails.setRcdLengthCm(2000D);
            inRailCar.setRcarRailcarDetails(rcarDetails);
        } else {
            rcarDetails.setRcdLengthCm(2000D);
        }
    }

    /**
     * Generates the number of platform for a given rail car
     * @param inRailCar the rail car
     * @param inPlatformCount the number of platforms for the given railcar
     */
    private void addRailCarPlatform(@NotNull Railcar inRailCar,
                                    int inPlatformCount) {
        Set<RailcarPlatform> railcarPlatforms = inRailCar.getRcarPlatforms();
        if (railcarPlatforms == null) {
            railcarPlatforms = new LinkedHashSet<>();
        } else {
            Iterator<RailcarPlatform> iterator = railcarPlatforms.iterator();
            while (iterator.hasNext()) {
                final RailcarPlatform platform = iterator.next();
                // Each platform is deleted and also removed through the iterator. Removing it from
                // the set directly while iterating would throw ConcurrentModificationException.
                getHibernateApi().delete(platform);
                iterator.remove();
            }
        }
        // Platforms are numbered from 1, and each name is its number as text. A count of zero or
        // less leaves the set empty.
        for (long platformId = 1; platformId <= inPlatformCount; platformId++) {
            final RailcarPlatform platform = RailcarPlatform.createRailcarPlatform(inRailCar, platformId, String.valueOf(platformId));
            railcarPlatforms.add(platform);
        }
        // The set is written back through the field. This is needed in the null case, where the
        // set was newly created and not yet attached to the railcar.
        inRailCar.setFieldValue(RailField.RCAR_PLATFORMS, railcarPlatforms);
    }


    /**
     * Creates rail GC cranes as defined in the model
     */
    private void writeRgcs() {
        // Every RGC gets the point of work created by this writer's setupPowAndWorkQueues step and
        // the same starting position.
        final PointOfWork pow = (PointOfWork) getEntity(PointOfWork.class, _powGkey);
        final LocPosition lastPosition = getDefaultPositionForRgc();
        for (RailMoveModel.RgcBuilder builder : _model.getRgcChes()) {
            Che rgc = createRgcChe(builder, lastPosition);
            initCheZones(builder, rgc);
            rgc.updateChePointOfWork(pow);
            builder.putValue(RailMoveModel.RGC_CHE_GKEY, rgc.getCheGkey());
            builder.putValue(RailMoveModel.RGC_POW_GKEY, pow.getPointofworkGkey());
        }
    }

    /**
     * Creates a che out of the passed rail gc builder and initialised it with the passed
     * last position
     *
     * @param inBuilder the rail gc builder
     * @param inLastPosition the last position of the rail gc
     * @return the che created
     */
    private Che createRgcChe(@NotNull RailMoveModel.RgcBuilder inBuilder,
                             @NotNull LocPosition inLastPosition) {
        final Yard yard = ContextHelper.getThreadYard();
        final Che che = new Che();
        che.setCheYard(yard);
        che.setCheShortName(inBuilder.getRgcName());
        che.setCheKindEnum(CheKindEnum.RMG);
        che.setChePkey(UniquePkeys.next());
        // The CHE id equals its pkey. initCheZones links the zone to this RGC through that id.
        che.setCheId(che.getChePkey());
        che.setCheStatusEnum(CheStatusEnum.WORKING);
        che.setCheLastKnownLocPos(inLastPosition);
        getHibernateApi().save(che);
        return che;
    }

    /**
     * Creates a pow with its CHE pool and the work queues to use
     */
    private void setupPowAndWorkQueues() {
        PointOfWork pow = createPow();
        // For point of work "POW1" the pool is named "POOL_POW1".
        ChePool chePool = initChePool("POOL_" + pow.getPointofworkName());
        pow.updatePointofworkOwnerPool(chePool);
        setupWorkQueues(pow);
    }

    /**
     * Creates and returns a generic POW for the test
     *
     * @return the pow created
     */
    private PointOfWork createPow() {
        // The counter is static, so point of work names run POW1, POW2 and so on across all
        // writers in the JVM. The same number is used as the point of work CHE id.
        int powId = POW_COUNTER.incrementAndGet();

        PointOfWork pointOfWork = new PointOfWork();
        pointOfWork.setPointofworkYard(ContextHelper.getThreadYard());
        pointOfWork.setPointofworkPkey(UniquePkeys.next());
        pointOfWork.setPointofworkName("POW" + powId);
        pointOfWork.setPointofworkCheId((long)powId);
        pointOfWork.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        pointOfWork.setPointofworkPushRate(40L);
        pointOfWork.setPointofworkBasePushrateOffset(0L);
        pointOfWork.setPointofworkLastQuayOrRailAccess(new Date());
        pointOfWork.setPointofworkIsRailPow(true);
        getHibernateApi().save(pointOfWork);

        _powGkey = pointOfWork.getPointofworkGkey();
        return pointOfWork;
    }

    /**
     * Sets the generic work queues for rail load and discharge
     *
     * @param inPow the new pow
     */
    private void setupWorkQueues(@NotNull PointOfWork inPow) {
        final Yard yard = ContextHelper.getThreadYard();

        // For "POW1" the shifts and queues are named "LoadPOW1" and "DschPOW1".
        final WorkShift loadWs = createWorkShift("Load" + inPow.getPointofworkName(), inPow, yard);
        final WorkShift dischargeWs = createWorkShift("Dsch" + inPow.getPointofworkName(), inPow, yard);

        // Only the gkeys are kept, because writeMoves runs in a later transaction and fetches the
        // queues again.
        _loadWqGkey = createWorkQueue("Load" + inPow.getPointofworkName(), WqTypeEnum.LOAD, yard, loadWs);
        _dischargeWqGkey = createWorkQueue("Dsch" + inPow.getPointofworkName(), WqTypeEnum.DISCH, yard, dischargeWs);
    }

    private static WorkShift createWorkShift(@NotNull String inName,
                                             @NotNull PointOfWork inPow,
                                             @NotNull Yard inYard) {
        WorkShift shift = new WorkShift();
        shift.setWorkshiftShiftName(inName);
        shift.setWorkshiftYard(inYard);
        shift.updateWorkshiftOwnerPow(inPow);
        shift.setWorkshiftPkey(UniquePkeys.next());
        shift.setWorkshiftStartTime(new Date());
        shift.setWorkshiftDuration(10L);
        HibernateApi.getInstance().save(shift);
        return shift;
    }

    /**
     * Creates a work queue for the given yard and work shift of the given name and type
     *
     * @param inWqName the work queue name
     * @param inWqTypeEnum the work queue type
     * @param inYard the work queue yard
     * @param inWorkShift the work shift
     * @return the work queue gkey of the created work queue
     */
    private Long createWorkQueue(@NotNull String inWqName,
                                 @NotNull WqTypeEnum inWqTypeEnum,
                                 @NotNull Yard inYard,
                                 @NotNull WorkShift inWorkShift) {
        WorkQueue wq = new WorkQueue();
        wq.updateWqPkey(UniquePkeys.next());
        wq.updateWqYard(inYard);
        wq.updateWqName(inWqName);
        wq.setActive(true);
        wq.updateWqFirstRelatedShift(inWorkShift);
        wq.updateWqType(inWqTypeEnum);
        getHibernateApi().save(wq);
        return wq.getWqGkey();
    }

    /**
     * Initialises the created zones to be used by the passed RGC using it's configured ranges
     *
     * @param inBuilder the RGC builder
     * @param inRgc the new RGC created
     */
    private void initCheZones(@NotNull RailMoveModel.RgcBuilder inBuilder,
                              @NotNull  Che inRgc) {
        final IBlockRange r = inBuilder.findResource(RailMoveModel.RGC_CHE_RANGE);
        final CheZone zone = new CheZone();
        zone.setChezoneCheId(inRgc.getCheId());
        zone.setChezoneSelBlock(r.getBlockName());
        // The range's bay indexes become the zone's first and last rows, and its cell indexes
        // become the first and last columns.
        zone.setChezoneOrdFirstRow(new Long(r.getFirstBayIndex()));
        zone.setChezoneOrdLastRow(new Long(r.getLastBayIndex()));
        zone.setChezoneOrdFirstColumn(new Long(r.getFirstCellIndex()));
        zone.setChezoneOrdLastColumn(new Long(r.getLastCellIndex()));
        zone.setChezoneYard(inRgc.getCheYard());
        zone.setChezonePkey(UniquePkeys.next());
        getHibernateApi().save(zone);
    }

    /**
     * Creates a CHE pool of the passed name, currently using defaults for remaining attributes
     *
     * @param inPoolName the name of the pool to create
     * @return the CHE pool created
     */
    private ChePool initChePool(@NotNull String inPoolName) {
        ChePool pool = new ChePool();
        pool.setPoolYard(ContextHelper.getThreadYard());
        pool.setPoolPkey(UniquePkeys.next());
        pool.setPoolName(inPoolName);
        getHibernateApi().save(pool);
        return pool;
    }

    /**
     * Creates the work instructions for each move given in the model for this test.
     *
     */
    private void writeMoves() throws BizViolation {
        final WorkQueue loadWq = (WorkQueue) getEntity(WorkQueue.class, _loadWqGkey);
        final WorkQueue dischargeWq = (WorkQueue) getEntity(WorkQueue.class, _dischargeWqGkey);
        for (RailMoveModel.RailMoveBuilder builder : _model.getMoves()) {
            final WiMoveKindEnum moveKind = builder.findResource(RailMoveModel.MOVE_KIND);
            // Only rail load and rail discharge moves are supported. Any other kind, including
            // null, throws and ends this step's transaction. The earlier steps have already run in
            // their own transactions.
            if (WiMoveKindEnum.RailLoad.equals(moveKind)) {
                writeRailLoad(builder, loadWq);
            } else if (WiMoveKindEnum.RailDisch.equals(moveKind)) {
                writeRailDischarge(builder, dischargeWq);
            } else {
                throw new IllegalArgumentException("Unsupported move kind " + moveKind);
            }

        }
    }

    /**
     * Creates a planned rail load move for the given move builder. This move places the UFV
     * in the rail TP using the rail TP coordinate, sets its outbound carrier visit to the one of
     * the railcar visit, defines a position for the move to accomplish and creates a work instruction
     * on the given work queue.
     *
     * @param inBuilder the move builder
     * @param inLoadWq the load work queue to use for planned move
     */
    private void writeRailLoad(@NotNull RailMoveModel.RailMoveBuilder inBuilder,
                               @NotNull  WorkQueue inLoadWq) throws BizViolation {
        Yard yard = ContextHelper.getThreadYard();
        final UnitFacilityVisit ufv = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, inBuilder.getUfvGkey());
        String inTpSlot = resolveRailTpPosition(inBuilder.findResource(RailMoveModel.MOVE_POS_AT_TP));
        RailcarVisit rcv = resolveRailCarVisit(inBuilder.findResource(RailMoveModel.MOVE_ON_RAILCAR));
        String posOnRailCar = inBuilder.findResource(RailMoveModel.MOVE_POS_ON_RAILCAR);
        // A load starts with the unit in the yard at the transfer point slot and bound for the
        // railcar visit's outbound carrier visit. The work instruction then targets the given slot
        // on the railcar.
        final LocPosition ufvLastPosition = LocPosition.createYardPosition(yard, inTpSlot, "", ufv.getBasicLength(), true);
        ufv.updateLastKnownPosition(ufvLastPosition, new Date());
        ufv.updateObCv(rcv.getOutboundCv());
        final LocPosition destinationRailCarPosition = LocPosition.createRailcarPosition(rcv, posOnRailCar, null);
        final WorkInstruction loadWi = InventoryTestUtils.createWorkInstruction(
                ufv.getUyvForYard(yard),
                inLoadWq,
                WiMoveKindEnum.RailLoad,
                WiMoveStageEnum.PLANNED,
                destinationRailCarPosition
        );
        inBuilder.putValue(RailMoveModel.MOVE_WI_GKEY, loadWi.getWiGkey());
    }

    /**
     * Create planned railcar discharge move for the given move builder. This move finds the UFV
     * in the rail car visit using the railcar visit ID and the position on railcar, then performs
     * a rectify operation to set the UFV on the correct inbound carrier visit of the rcar visit in
     * question. A rail GC move is created from the railcar position to the rail transfer point, using
     * the rail transfer point coordinate in the model. The move is created on the given discharge
     * work queue.
     *
     * @param inBuilder the move builder
     * @param inDischargeWq the work queue to use for the planned move
     * @throws BizViolation if defining the WI could not be performed
     */
    private void writeRailDischarge(@NotNull RailMoveModel.RailMoveBuilder inBuilder,
                                    @NotNull  WorkQueue inDischargeWq) throws BizViolation {
        Yard yard = ContextHelper.getThreadYard();
        final UnitFacilityVisit ufv = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, inBuilder.getUfvGkey());
        String inTpSlot = resolveRailTpPosition(inBuilder.findResource(RailMoveModel.MOVE_POS_AT_TP));
        RailcarVisit rcv = resolveRailCarVisit(inBuilder.findResource(RailMoveModel.MOVE_ON_RAILCAR));
        String posOnRailCar = inBuilder.findResource(RailMoveModel.MOVE_POS_ON_RAILCAR);
        // A discharge starts with the unit on the railcar. The work instruction then targets the
        // transfer point slot in the yard.
        final LocPosition ufvLastKnownRailCarPosition = LocPosition.createRailcarPosition(rcv, posOnRailCar, null);
        ufv.updateLastKnownPosition(ufvLastKnownRailCarPosition, new Date());

        // Rectify the UFV onto the inbound carrier visit
        RectifyParms rectifyParms = new RectifyParms();
        // The unit is rectified to inbound state on the railcar visit's inbound carrier visit, and
        // that visit is also set as its actual inbound visit.
        rectifyParms.setIbCv(rcv.getInboundCv());
        rectifyParms.setUfvTransitState(UfvTransitStateEnum.S20_INBOUND);
        ufv.rectify(rectifyParms);
        ufv.updateActualIbCv(rcv.getInboundCv());

        final LocPosition destinationRailTpPosition = LocPosition.createYardPosition(yard, inTpSlot, "", ufv.getBasicLength(), true);
        final WorkInstruction loadWi = InventoryTestUtils.createWorkInstruction(
                ufv.getUyvForYard(yard),
                inDischargeWq,
                WiMoveKindEnum.RailDisch,
                WiMoveStageEnum.PLANNED,
                destinationRailTpPosition
        );
        inBuilder.putValue(RailMoveModel.MOVE_WI_GKEY, loadWi.getWiGkey());
    }

    /**
     * Creates UTR CHEs operating in a rail operation as defined in the model
     */
    private void writeUtrChes() {
    }

    /**
     * The transfer point is the stack at the coordinate's row and column 1 of the named track zone
     * block. It throws IllegalArgumentException when the block or the stack is not found.
     */
    private String resolveRailTpPosition(@NotNull TrackPlanModel.RailTpCoordinate inRailTpCoordinate) {
        Long tzBlockGkey = _model.getTrackPlanModel().getTzBlockGkey(inRailTpCoordinate.getTzName());
        Preconditions.checkArgument(tzBlockGkey != null, "TZ block not found on track plan model");
        Serializable tpBinGkey = YardStack.getStackGkeyByRowAndColumn(
                tzBlockGkey,
                inRailTpCoordinate.getRowIndex(),
                1L
        );
        Preconditions.checkArgument(tpBinGkey != null, "Cannot resolve rail TP");
        final AbstractBin bin = (AbstractBin) getEntity(AbstractBin.class, tpBinGkey);
        return bin.getAbnName();
    }

    /**
     * The position is the track id, then "-1-1-", then the transfer point slot. Track "T2" with
     * slot "TP05" gives "T2-1-1-TP05".
     */
    private static String getFormattedRailCarVisitPosition(@NotNull RailMoveModel.RailCarVisitBuilder inBuilder, @NotNull final String inTpSlot) {
        final String trackName = inBuilder.getRailCarTrackId();
        return new StringBuilder(trackName).append("-1-1-").append(inTpSlot).toString();
    }

    /**
     * Expects writeRailCarVisits to have run, since that step stores the visit gkey on each
     * builder.
     */
    private RailcarVisit resolveRailCarVisit(@NotNull String inRailCarId) {
        final RailMoveModel.RailCarVisitBuilder railCarVisitBuilder = _model.getRailCarVisit(inRailCarId);
        return (RailcarVisit) getEntity(RailcarVisit.class, railCarVisitBuilder.getRailCarVisitGkey());
    }

    /**
     *  Returns the position at row 1, column 1 of the last track zone defined in the model
     */
    private LocPosition getDefaultPositionForRgc() {
        // The default RGC position is row 1, column 1 of the last track zone, placed as a 40-foot
        // basic length. It throws IllegalArgumentException when there is no zone or no stack
        // there.
        TrackPlanModel.RailTzBuilder tzBlock = _model.getTrackPlanModel().lastTz();
        Preconditions.checkArgument(tzBlock != null, "TZ block not found on track plan model");
        Serializable tpBinGkey = YardStack.getStackGkeyByRowAndColumn(tzBlock.getTzBlockGkey(), 1L, 1L);
        Preconditions.checkArgument(tpBinGkey != null, "Cannot resolve rail TP");
        final AbstractBin bin = (AbstractBin) getEntity(AbstractBin.class, tpBinGkey);
        return LocPosition.createYardPosition(ContextHelper.getThreadYard(), bin, "", EquipBasicLengthEnum.BASIC40, 1L);
    }
}
