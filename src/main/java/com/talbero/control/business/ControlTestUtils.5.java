package com.talbero.control.business;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheOperatingModeEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.DateTestUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.MoveEvent;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.GoodsBase;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.MoveInfoBean;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.vessel.business.atoms.VesselTypeEnum;
import com.talbero.vessel.business.operation.ShipBinModel;
import com.talbero.vessel.business.operation.ShipBinModelTestUtils;
import com.talbero.vessel.business.operation.TestShipBinGenerator;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.yard.business.model.Berth;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test helpers for setting up CHEs, units, work queues and work instructions.
 */

public final class ControlTestUtils {

	public static final Logger LOGGER            = Logger.getLogger(ControlTestUtils.class);

	public  static String _ahtPoolName = "AGV";

	/**
	 * Initialize an AHT {@link Che}. Created in TRUCK mode.
	 *
	 * @param inCheName
	 * @param inCheKind
	 * @param inChePoolName
	 * @return Che that was already created and initialized.
	 */
	@NotNull
	public static Che initAhtChe(@NotNull String inCheName, CheKindEnum inCheKind, @NotNull String inChePoolName) {
		// Checked before any pool or Che lookup, so a wrong kind fails the test without creating
		// anything.
		Assert.assertTrue("Invalid AHT Che Kind " + inCheKind.getKey()
				+ " for " + inCheName, Che.isAutomatedItv(inCheKind, true));

		ChePool chePool = findOrCreateChePool(inChePoolName);
		Assert.assertNotNull(chePool);

		// The setters below run on every call, whether the Che was found or newly created. Calling
		// this again with an existing name resets it to the TRUCK, WORKING, IDLE, auto-dispatch
		// state.
		Che che = findOrCreateChe(inCheName, inCheKind, chePool, null);
		Assert.assertNotNull(che);

		LOGGER.info("initAhtChe(" + che + ", pool = " + inChePoolName + ")");

		// Only ASH gets full lift status, all other kinds none
		if(CheKindEnum.ASH.equals(inCheKind)) {
			che.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
		}
		else {
			che.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.NONE);
		}

		// ITVs have to be flagged as automated explicitly
		if(CheKindEnum.ITV.equals(inCheKind)) {
			che.setFieldValue(ArgoField.CHE_IS_AUTOMATED, Boolean.TRUE);
		}
		che.setCheOperatingModeEnum(CheOperatingModeEnum.TRUCK);
		che.setCheStatusEnum(CheStatusEnum.WORKING);
		che.setCheSuspendAutoDispatch(false); // always allow auto dispatch
		che.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);

		// we want AHTs to appear available initially.
		che.setCheLastKnownLocPos(LocPosition.getUnknownPosition()); // start at an unknown position

		return che;
	}

	private static String _utrPoolName = "UTR";

	/**
	 * This is for UTRs (created manned)
	 *
	 * @param inCheName
	 * @return
	 */
	public static Che initUTRChe(@NotNull String inCheName){
		// findOrCreateChe may hand back an existing Che. initAhtChe marks ITVs automated, so a
		// name that was first set up there comes back automated. The check below resets such an
		// ITV to manned.
		Che itv = initChe(inCheName, CheKindEnum.ITV,
				CheLiftOperationalStatusEnum.NONE,	CheOperatingModeEnum.TRUCK,
				CheStatusEnum.WORKING, _utrPoolName);

		// ITVs in this pool are MANNED by default
		if (itv.isAutomatedChe()) {
			LOGGER.warn(itv + " is changing to manned -- the default for ITVs");
			itv.setFieldValue(ArgoField.CHE_IS_AUTOMATED, Boolean.FALSE);
		}
		return itv;

	}

	/**
	 * Intialize a {@link Che}
	 * @param inCheName
	 * @param inCheKind
	 * @param inCheLiftOperationalStatusEnum indicate what lift operational status is
	 * @param inCheOperatingModeEnum operating mode
	 * @param inCheStatusEnum status of the Che
	 * @param inChePoolName name of the pool
	 *@return Che that has been set to the defined configuration
	 */
	@NotNull
	public static Che initChe(@NotNull String inCheName, @NotNull CheKindEnum inCheKind,
							  @NotNull CheLiftOperationalStatusEnum inCheLiftOperationalStatusEnum,
							  @NotNull CheOperatingModeEnum inCheOperatingModeEnum,
							  @NotNull CheStatusEnum inCheStatusEnum, @NotNull String inChePoolName) {

		// Only lift status, operating mode and status are set here. The automated flag, auto
		// dispatch, job step state and position keep whatever values an existing Che already had.
		ChePool chePool = findOrCreateChePool(inChePoolName);
		Assert.assertNotNull(chePool);

		Che che = findOrCreateChe(inCheName, inCheKind, chePool, null);
		Assert.assertNotNull(che);

		//Set lift operational status
		che.setCheLiftOperationalStatus(inCheLiftOperationalStatusEnum);	
		//Set operating mode
		che.setCheOperatingModeEnum(inCheOperatingModeEnum);
		//Set Status
		che.setCheStatusEnum(inCheStatusEnum);

		return che;
	}

	/**
	 * Initialize a lift capable AGV.
	 *
	 * @param inAgvCheName
	 * @return Agv Che
	 */
	@NotNull
	public static Che initLiftAgvChe(@NotNull String inAgvCheName) {

		LOGGER.info("initLiftAgvChe(" + inAgvCheName + ")");

		Che che = initAhtChe(inAgvCheName, CheKindEnum.AGV, _ahtPoolName);
		Assert.assertNotNull(che);

		// Must follow initAhtChe, which sets lift status NONE for every kind except ASH. Swapping
		// the order would leave the AGV unable to lift.
		che.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);

		return che;
	}

	/**
	 * Turn the reefer power on and mark it as supplied.
	 * @param inUfv
	 * @throws BizViolation
	 */
	public static void powerOnReefer(UnitFacilityVisit inUfv) throws BizViolation {
		Unit unit = inUfv.getUfvUnit();
		unit.updateOnPowerStatus(Boolean.TRUE, Boolean.TRUE, Boolean.FALSE);
	}

	/**
	 * Turn the reefer power off.
	 * @param inUfv
	 * @throws BizViolation
	 */
	public static void powerOffReefer(UnitFacilityVisit inUfv) throws BizViolation {
		Unit unit = inUfv.getUfvUnit();
		unit.updateOnPowerStatus(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
	}

	/**
	 * Add hazardous item base on parameters
	 * @param inUfv UnitFacilityVisit
	 * @param inImdgCode String
	 * @param inUnCode String
	 * @throws BizViolation
	 */
	public static void attachHazardsToUnit(UnitFacilityVisit inUfv, String inImdgCode, String inUnCode) throws BizViolation {
		Unit unit = inUfv.getUfvUnit();
		// ensureGoods is used rather than a plain getter so that the hazard has a goods record to
		// attach to.
		GoodsBase goods = unit.ensureGoods();
		goods.attachHazard(inImdgCode, inUnCode);
	}

	/**
	 * Clear hazardous from unit
	 * @param inUfv UnitFacilityVisit
	 */
	public static void clearHazardsInUnit(UnitFacilityVisit inUfv){
		Unit unit = inUfv.getUfvUnit();
		GoodsBase goods = unit.ensureGoods();
		goods.attachHazards(goods.getGdsHazards(), null, null);
	}

	/**
	 * Simply creates a unit at a location of type YARD.
	 *
	 * This version uses a generic inbound and outbound carrier visit.
	 *
	 * @param inEqId
	 * @param inEqTypeId
	 * @param inYardLoc
	 * @return Uyv for the created unit.
	 * @throws BizViolation
	 */
	@NotNull
	public static UnitYardVisit createUnitInYard(@NotNull String inEqId,
												 @NotNull String inEqTypeId,
												 @Nullable String inYardLoc) throws BizViolation {
		return createUnitInYard(inEqId, inEqTypeId, inYardLoc, null);
	}

	/**
	 * @param inEqId
	 * @param inEqTypeId
	 * @param inYardLoc
	 * @param inTransitStateEnum - transit state unit is to have. null will result in use of default state, which is S40
	 * @return Uyv for the created unit
	 * @throws BizViolation
	 */
	@NotNull
	public static UnitYardVisit createUnitInYard(@NotNull String inEqId,
												 @NotNull String inEqTypeId,
												 @Nullable String inYardLoc,
												 @Nullable UfvTransitStateEnum inTransitStateEnum) throws BizViolation{
		//Create generic carrier visits
		Complex complex = ContextHelper.getThreadComplex();
		CarrierVisit truckVisit = CarrierVisit.getGenericTruckVisit(complex);
		CarrierVisit vesselVisit = CarrierVisit.getGenericVesselVisit(complex);
		return createUnitInYard(inEqId, inEqTypeId, inYardLoc, inTransitStateEnum, truckVisit, vesselVisit);
	}

	/**
	 * @param inEqId
	 * @param inEqTypeId
	 * @param inYardLoc
	 * @param inTransitStateEnum - transit state unit is to have. null will result in use of default state, which is S40
	 * @param inIbCarrierVisit
	 * @param inObCarrierVisit
	 * @return Uyv for the created unit
	 * @throws BizViolation
	 */
	@NotNull
	public static UnitYardVisit createUnitInYard(@NotNull String inEqId,
												 @NotNull String inEqTypeId,
												 @Nullable String inYardLoc,
												 @Nullable UfvTransitStateEnum inTransitStateEnum,
												 @NotNull CarrierVisit inIbCarrierVisit,
												 @NotNull CarrierVisit inObCarrierVisit) throws BizViolation {
		LOGGER.info("createUnitInYard(eq id=" + inEqId + ", eq type=" + inEqTypeId + ", yard loc=" + inYardLoc + ", transit state=" + inTransitStateEnum + ")");
		// The AUTOMATION data source stays set on the thread after this returns, so later work on
		// the same thread uses it too.
		ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

		// Null falls back to S40_YARD. For example, the three-argument overload always passes null
		// and gets a yard unit.
		UfvTransitStateEnum transitStateEnum = (inTransitStateEnum != null)? inTransitStateEnum: UfvTransitStateEnum.S40_YARD;
		UnitFacilityVisit ufv = InventoryTestUtils.makeUfv(inEqId, inEqTypeId, transitStateEnum, inIbCarrierVisit, inObCarrierVisit, inYardLoc);
		Assert.assertNotNull(ufv);
		UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
		Assert.assertNotNull(uyv);

		// A receive event is recorded only when the inbound carrier is in truck mode. It goes from
		// truck position "1" to the unit's last known position. Other carrier modes record no move
		// event.
		if(LocTypeEnum.TRUCK.equals(inIbCarrierVisit.getCvCarrierMode())){
			LocPosition truckPosition = LocPosition.createTruckPosition(inIbCarrierVisit, "1", null);
			// The event uses a fixed time rather than the current time, so its timestamp does not
			// depend on when the test runs.
			Date date = DateTestUtils.createDate(2015, 0, 1, 0, 0, TimeZone.getTimeZone("PST"));
			MoveInfoBean moveInfo = MoveInfoBean.createDefaultMoveInfoBean(WiMoveKindEnum.Receival, date);
			MoveEvent.recordMoveEvent(ufv, truckPosition, ufv.getUfvLastKnownPosition(), inIbCarrierVisit, moveInfo, EventEnum.UNIT_RECEIVE);
		}
		return uyv;
	}


	@NotNull
	public static UnitYardVisit createUnitOnVessel(String inEqId, String inEqTypeId,
												   String inCvId, String inVslSlot) throws BizViolation {

		// For sanity make sure default vessel class is set up with bin model.
		VesselClass vesselClass = setupDefaultVesselClass();

		return ShipBinModelTestUtils.createUnitOnVessel(inEqId, inEqTypeId, inCvId, inVslSlot, "POPEYE", vesselClass.getVesclassId());
	}

	/**
	 * Finds/Creates a VesselClass entity and creates and associates a bin model to it. This is a shortcut.
	 * More explicit tests can find/create its own vessel class.
	 * @param inVesselClassId
	 * @return
	 */
	@NotNull
	public static VesselClass setUpVesselClassWithBinModel(String inVesselClassId) {
		// The same string is used as both the vessel class id and its name.
		VesselClass vesselClass = VesselClass.findOrCreateVesselClass(inVesselClassId, inVesselClassId, VesselTypeEnum.CELL);
		Assert.assertNotNull(vesselClass);

		ensureDefaultVesselClassModel(vesselClass);
		return vesselClass;
	}

	public static void ensureDefaultVesselClassModel(@NotNull VesselClass inVesselClass) {
		// For sanity make sure default vessel class is set up with bin model.
		if (inVesselClass.getVesclassBinModel() == null) {
			ShipBinModel binModel = ShipBinModel.findOrCreateShipBinModel(inVesselClass.getVesclassId());
			TestShipBinGenerator testShipBinGenerator = new TestShipBinGenerator();
			testShipBinGenerator.fillShipBinModelWithDefault(binModel);
			inVesselClass.updateBinModel(binModel);
			HibernateApi.getInstance().flush();
		}
	}

	public static VesselClass setUpVesselClassWithBinModelFromShipFile(String inVesselClassId,
																	   String inShipFileLocation,
																	   UserContext inUserContext) throws BizViolation {
		return ShipBinModelTestUtils.setUpVesselClassWithBinModelFromShipFile(inVesselClassId, inShipFileLocation, inUserContext);
	}

	@NotNull
	public static WorkQueue findOrCreateTransferQueue() {

		// The queue is activated and saved on every call, even if an existing inactive one was
		// found.
		WorkQueue transferQueue = InventoryTestUtils.findOrCreateWorkQueue(
				WorkQueue.getTransferWqName(), WqTypeEnum.YARD);
		Assert.assertNotNull(transferQueue);
		transferQueue.setActive(Boolean.TRUE);
		HibernateApi.getInstance().saveOrUpdate(transferQueue);
		return transferQueue;
	}

	@NotNull
	public static WorkQueue findOrCreatePermanentQueue(String inPermWqName) {

		WorkQueue permanentQueue = InventoryTestUtils.findOrCreateWorkQueue(
				inPermWqName, WqTypeEnum.YARD);
		Assert.assertNotNull(permanentQueue);

		// Activated and saved on every call, as for the transfer queue.
		permanentQueue.setActive(Boolean.TRUE);
		HibernateApi.getInstance().saveOrUpdate(permanentQueue);
		return permanentQueue;
	}

	@NotNull
	public static WorkInstruction planUnitYardMove(UnitYardVisit inUyv, String inDest){
		return planUnitYardMove(inUyv, inDest, "TEST");
	}

	@NotNull
	public static WorkInstruction planUnitYardMove(UnitYardVisit inUyv,
												   String inDest, String inWorkQueueName) {
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(
				inWorkQueueName, WqTypeEnum.YARD);
		Assert.assertNotNull(wq);
		// Moves are planned only in a non-permanent queue. A name that resolves to a permanent
		// queue fails the test here.
		Assert.assertFalse(wq.getWqPermanent());

		return planUnitYardMove(inUyv, inDest, wq, findOrCreatePow("YARD", null));
	}

	/**
	 * Plans a yard move of the unit in the given WQ, served by the given POW.
	 *
	 * @param inUyv
	 * @param inDest
	 * @param inWorkQueue
	 * @param inPointOfWork
	 * @return WorkInstruction
	 */
	@NotNull
	public static WorkInstruction planUnitYardMove(UnitYardVisit inUyv,
												   String inDest, @NotNull WorkQueue inWorkQueue, @NotNull PointOfWork inPointOfWork) {

		LOGGER.info("planUnitYardMove(" + inUyv.getUyvUfv().getPrimaryEqId() + ", "
				+ inDest + ")");

		Assert.assertNotNull(inWorkQueue);
		Assert.assertNotNull(inPointOfWork);

		// The shift is named "DEFAULT" and starts now. It lasts 8 hours, which is 8 * 3,600,000 =
		// 28,800,000 ms.
		WorkShift shift = InventoryTestUtils.findOrCreateWorkShift(
				"DEFAULT", inPointOfWork, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8L));
		// The queue is tied to the shift and the POW, activated and saved before the work
		// instruction is created in it.
		inWorkQueue.updateWqFirstRelatedShift(shift);
		inWorkQueue.setActive(Boolean.TRUE);
		inWorkQueue.updateWqPow(inPointOfWork);
		HibernateApi.getInstance().saveOrUpdate(inWorkQueue);

		WorkInstruction wi = InventoryTestUtils.
				createWorkInstruction(inUyv, inWorkQueue, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED, inDest);
		Assert.assertNotNull(wi);

		wi.setEstimatedMoveTime(getEstimatedMoveTime());

		// The flush writes the work instruction to the database so that queries later in the test
		// can see it.
		HibernateApi.getInstance().saveOrUpdate(wi);
		HibernateApi.getInstance().flush();

		return wi;
	}

	/**
	 * Plans a yard move to the destination slot without validating the slot.
	 */
	@NotNull
	public static WorkInstruction planUnitYardMoveRegardlessOfSlot(@NotNull UnitYardVisit inUyv, String inDest) {

		LOGGER.info("planUnitYardMove(" + inUyv.getUyvUfv().getPrimaryEqId() + ", "
				+ inDest + ")");

		// Unlike planUnitYardMove, this does not check that the queue is non-permanent. It sets no
		// shift or POW, does not activate the queue, and neither saves nor flushes the
		// instruction.
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TEST", WqTypeEnum.YARD);
		Assert.assertNotNull(wq);
		WorkInstruction wi = createWorkInstructionRegardlessOfSlot(inUyv, wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED, inDest);

		Assert.assertNotNull(wi);

		return wi;
	}

	@NotNull
	public static UnitYardVisit initUnitOnTruck(String inEqId, String inTruckIdOrLicenseNbr) throws BizViolation {
		// "4200" is the default equipment type id when the caller gives none.
		return initUnitOnTruck(inEqId, "4200", inTruckIdOrLicenseNbr);
	}

	@NotNull
	public static UnitYardVisit initUnitOnTruck(String inEqId, String inEqTypeId, String inTruckIdOrLicenseNbr) throws BizViolation {
		LOGGER.info("initUnitOnTruck(" + inEqId + ", " + inTruckIdOrLicenseNbr + ")");

		CarrierVisit tv = CarrierVisit.findOrCreateActiveTruckVisit(ContextHelper.getThreadFacility(),inTruckIdOrLicenseNbr);
		Assert.assertNotNull(tv);
		// The truck visit is marked as arrived now, before the unit is created on it.
		tv.arriveToFacility(ArgoUtils.timeNow());

		CarrierVisit vesselVisit = CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());
		ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
		// The unit starts inbound, with no yard location.
		UnitFacilityVisit ufv = InventoryTestUtils.makeUfv(inEqId, inEqTypeId,	UfvTransitStateEnum.S20_INBOUND, tv, vesselVisit, null);
		Assert.assertNotNull(ufv);
		// The truck position has an empty slot and the AFT door direction. Receiving the unit
		// places it on that position.
		LocPosition truckPosition = LocPosition.createTruckPosition(tv, "", DoorDirectionEnum.AFT.getKey());
        ufv.getUfvUnit().receiveIntoFacility(ufv.getUfvFacility(), truckPosition);
		UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
		Assert.assertNotNull(uyv);
		return uyv;
	}

	@NotNull
	public static WorkInstruction planUnitReceival(@NotNull UnitYardVisit inUyv, String inDest){
		LOGGER.info("planUnitReceival(" + inUyv.getUyvUfv().getPrimaryEqId() + ", " + inDest + ")");

		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(getRoadWorkQueueName(), WqTypeEnum.YARD);
		Assert.assertNotNull(wq);
		// The road queue must be non-permanent. It is then activated and saved before the
		// instruction is created.
		Assert.assertFalse(wq.getWqPermanent());
		wq.setActive(Boolean.TRUE);
		HibernateApi.getInstance().saveOrUpdate(wq);

		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUyv, wq, WiMoveKindEnum.Receival, WiMoveStageEnum.PLANNED, inDest);
		Assert.assertNotNull(wi);

		return wi;
	}

	@NotNull
	public static WorkInstruction planUnitDelivery(@NotNull UnitYardVisit inUyv, LocPosition inTruckPosition) {

		LOGGER.info("planUnitDelivery(" + inUyv.getUyvUfv().getPrimaryEqId() + ", " + inTruckPosition + ")");

		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(getRoadWorkQueueName(), WqTypeEnum.YARD);
		Assert.assertNotNull(wq);
		Assert.assertFalse(wq.getWqPermanent());
		wq.setActive(Boolean.TRUE);
		HibernateApi.getInstance().saveOrUpdate(wq);

		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUyv, wq, WiMoveKindEnum.Delivery, WiMoveStageEnum.PLANNED, inTruckPosition);
		Assert.assertNotNull(wi);

		// The carrier location id on the delivery instruction is copied from the truck position.
		// Because of this, inTruckPosition must not be null.
		wi.setFieldValue(MovesField.WI_CARRIER_LOC_ID, inTruckPosition.getPosLocId());

		return wi;
	}

	public static WorkInstruction createWorkInstructionRegardlessOfSlot(UnitYardVisit inUyv, WorkQueue inWq, WiMoveKindEnum inMoveKind, WiMoveStageEnum inMoveStage, @Nullable String inSlotName) {
		try {
			LocPosition position = LocPosition.createYardPosition(inUyv.getUyvYard(), inSlotName, null, inUyv.getUyvUfv().getBasicLength(), false);
			return InventoryTestUtils.createWorkInstruction(inUyv, inWq, inMoveKind, inMoveStage, position);

		} catch (BizViolation inViolation) {
			// The checked BizViolation is rethrown as a BizFailure, so callers need no throws
			// clause.
			throw BizFailure.wrap(inViolation);
		}
	}

	// ===============================================
	// planUnitDsch()
	//
	// Plans a discharge of the unit by the given QC. Places the
	// unit's inbound vessel visit on a newly created berth.
	//
	// ===============================================

	@NotNull
	public static WorkInstruction planUnitDsch(@NotNull UnitYardVisit inUyv, String inDest, @NotNull PointOfWork inQcPow){
		return planUnitDsch(inUyv, inDest, inQcPow, false);
	}

	@NotNull
	public static WorkInstruction planUnitDsch(@NotNull UnitYardVisit inUyv, String inDest, @NotNull PointOfWork inQcPow, boolean inPlanAsTwin) {

		UnitFacilityVisit ufv = inUyv.getUyvUfv();
		// if there is no POD, use this facility's routing point
		if (ufv.getUfvUnit().getUnitRouting().getRtgPOD1() == null) {
			ufv.getUfvUnit().getUnitRouting().setRtgPOD1(
					ContextHelper.getThreadFacility().getFcyRoutingPoint());
		}
		LOGGER.info("planUnitDsch(" + ufv.getPrimaryEqId() + ", " + inDest + ", " + inQcPow.getPointofworkName() +")");

		CarrierVisit vesselVisit = ufv.getInboundCarrierVisit();
		Assert.assertNotNull(vesselVisit);
		// A new berth is created on every call, and the inbound vessel visit is placed on it.
		Berth berth = createBerth();
		placeVesselVisitOnBerth(vesselVisit, berth);
		// The vessel slot comes from the unit's last known position, so the unit must already be
		// on the vessel, as createUnitOnVessel sets it up.
		String destSlot = ufv.getUfvLastKnownPosition().getPosSlot();
		LocPosition vesselPosition = LocPosition.createVesselPosition(vesselVisit, destSlot, DoorDirectionEnum.AFT.getKey());
		WorkQueue dschWq = createWorkQueueForVesselVisit(vesselVisit, vesselPosition, inQcPow, inPlanAsTwin, 2500, false);
		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUyv, dschWq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED, inDest);
		Assert.assertNotNull(wi);

		// A zero push rate offset is set so that the estimated move time below is not shifted.
		wi.updateWiPushrateTimeOffset(0);
		wi.setEstimatedMoveTime(getEstimatedMoveTime());

		// Saved and flushed so the discharge instruction can be read back within the same test.
		HibernateApi.getInstance().saveOrUpdate(wi);
		HibernateApi.getInstance().flush();

		return wi;
	}

	// ===============================================
	// planUnitLoad()
	//
	// Plans a load of the unit onto the given vessel slot by the given QC.
	//
	// ===============================================

	@NotNull
	public static WorkInstruction planUnitLoad(@NotNull UnitYardVisit inUyv, String inCvId, String inDestSlot, @NotNull PointOfWork inQcPow) {
		return planUnitLoad(inUyv, inCvId, inDestSlot,inQcPow, false);
	}
	
	/**
	 * Plans a load with the given twin flag, using the FWD door direction.
	 */
	@NotNull
	public static WorkInstruction planUnitLoad(@NotNull UnitYardVisit inUyv, String inCvId, String inDestSlot, @NotNull PointOfWork inQcPow, boolean inPlanAsTwin) {
		// The load is planned with the FWD door direction, whereas discharge plans use AFT.
		return planUnitLoad(inUyv, inCvId, inDestSlot, inQcPow, null, inPlanAsTwin, DoorDirectionEnum.FWD);
	}
}
