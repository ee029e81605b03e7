/*
 * Integration test that builds a through train of eight railcars at yard 1111 on a lite-rail track
 * plan. It places containers on the railcars for discharge and in the yard for loading, then plans
 * rail discharge and rail load work instructions against two work queues. setUp sets the rail
 * version and creates the track plan and transfer zone in one Hibernate session. Each test step
 * then runs in its own session, and fields carry gkeys and container ids from one step to the
 * next. The work-instruction helpers read fields that the train and unit helpers fill, so they run
 * after them. tearDown purges the train's units first, then deletes railcar visits, railcars, the
 * carrier visit and the railroad.
 */
package com.talbero.control.business.agv.rail;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.UnitCategoryEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Routing;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.rail.RailConfig;
import com.talbero.rail.business.atoms.TrainDirectionEnum;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.TrainVisitDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AgvRailSandboxSaTestSuite extends BaseControlTestCase {
	/**
	 * Gkeys of the data created by createThroughTrainVisitWithRailCars, kept so tearDown can
	 * delete it; the railroad gkey is read from the train visit details rather than created here.
	 */
	private UserContext _testUser;
	private Serializable _railRoadGKey;
	private Serializable _trainVisitDetailsGKey;
	private Serializable[] _railcarGkeys;
	private Serializable[] _railcarVisitGkeys;

	/**
	 * Container ids filled by createUnitsOnArrivedTrain and createUnitsToLoadOnTrain and read back
	 * by the discharge and load work-instruction helpers.
	 */
	private String[] _dischargeCtrIds;
	private String[] _loadCtrIds;

	private static final String TRACKPLAN_NAME = "TRPL";
	private static final String TRACKPLAN_TZ_NAME = "78RM";

	private static final String TRAIN_VISIT_ID = "AGVTR1";

	private static final String RAILCAR_ID_PREFIX = "AGVRC";

	private static final String CTR_ID_PREFIX = "AGVR";

	private static final String EQ_TYPE_ID = "2000";

	private static final String CHE_POOL_NAME = "AGVRAIL";
	private static final String POW_NAME = "AGVRAILPOW";
	private static final String WORK_SHIFT_NAME = "AGVRAILSH";
	private static final String WORK_QUEUE_NAME = "AGVRAILWQ";


	public AgvRailSandboxSaTestSuite(@NotNull String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		_testUser = getTestUserContextAtYrd1111();

		startHibernateAtYard1111();

		// The rail version setting is written in the same session, ahead of track plan creation.
		setSetting(RailConfig.RAIL_VERSION, "LITE_RAIL");
		createTrackPlanAndTz();
		endHibernate();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();

		startHibernateAtYard1111();
		// Units declared to the train visit as either inbound or outbound carrier are found
		// through the unitFinder bean and purged by id, before the railcars and carrier visit they
		// point at are removed.
		TrainVisitDetails tvd = TrainVisitDetails.hydrate(_trainVisitDetailsGKey);
		UnitFinder unitFinder = (UnitFinder)Roastery.getBean("unitFinder");
		List<Unit> inboundUnits = unitFinder.findAllUnitsByDeclaredIbCarrier(tvd.getCvdCv());
		for (Unit unit : inboundUnits){
			ControlTestUtils.purgeUnit(unit.getUnitId());
		}
		List<Unit> outboundUnits = unitFinder.findAllUnitsByDeclaredOBCarrier(tvd.getCvdCv());
		for (Unit unit : outboundUnits){
			ControlTestUtils.purgeUnit(unit.getUnitId());
		}
		endHibernate();


		// Railcar visits are deleted before the railcars they reference, and the railroad goes
		// last; deleteTestData runs outside a Hibernate session using the test user context.
		for (Serializable railcarVisitGKey : _railcarVisitGkeys) {
			deleteTestData(_testUser, RailcarVisit.class.getSimpleName(), railcarVisitGKey);
		}

		for (Serializable railcarGKey : _railcarGkeys) {
			deleteTestData(_testUser, "Railcar", railcarGKey);
		}


		startHibernateAtYard1111();
		purgeCarrierVisit(TRAIN_VISIT_ID);
		endHibernate();

		// createThroughTrainVisitWithRailCars resets this to null before creating anything, so the
		// railroad is deleted only once its gkey was read from hydrated train visit details.
		if (_railRoadGKey != null) {
			deleteTestData(_testUser, "Railroad", _railRoadGKey);
		}
	}


	/**
	 * Only checks that the through train and its railcar visits can be created; tearDown removes
	 * them.
	 */
	public void testCreateThroughTrainVisitWithRailCars() throws BizViolation {
		LOGGER.info("Testing testCreateThroughTrainVisitWithRailCars");

		startHibernateAtYard1111();

		TrainVisitDetails tvDetails = createThroughTrainVisitWithRailCars();
		assertNotNull("Inbound TrainVisitDetails could not be created", tvDetails);

		endHibernate();
	}

	/**
	 * Each stage opens and ends its own Hibernate session at yard 1111, and the work queue objects
	 * from the setup session are passed into the later work-instruction sessions.
	 */
	public void testCreateWorkInstructions() throws BizViolation {
		LOGGER.info("Testing testCreateThroughTrainVisitWithRailCars");

		startHibernateAtYard1111();
		TrainVisitDetails tvDetails = createThroughTrainVisitWithRailCars();
		assertNotNull("Inbound TrainVisitDetails could not be created", tvDetails);
		endHibernate();

		startHibernateAtYard1111();
		// create CHE pool
		ChePool chePool = ControlTestUtils.findOrCreateChePool(CHE_POOL_NAME);
		assertNotNull("ChePool could not be created!", chePool);

		// create POW
		PointOfWork pow = ControlTestUtils.findOrCreatePow(POW_NAME, chePool);
		assertNotNull("PointOfWork could not be created!", pow);

		// create Workshift
		WorkShift shift = InventoryTestUtils.findOrCreateWorkShift(WORK_SHIFT_NAME, pow, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));
		assertNotNull("WorkShift could not be created!", shift);


		// create work queue for Load
		WorkQueue wqLoad = InventoryTestUtils.findOrCreateWorkQueue(WORK_QUEUE_NAME +"-LOAD", WqTypeEnum.LOAD);
		assertNotNull("WorkQueue for Load could not be created!", wqLoad);
		// The load queue is positioned in the YARD and the discharge queue (below) on a RAILCAR;
		// both are tied to the same shift and saved explicitly after the updates.
		wqLoad.updateWqPosLocType(LocTypeEnum.YARD);
		wqLoad.updateWqFirstRelatedShift(shift);
		_hibernateApi.saveOrUpdate(wqLoad);

		// create work queue for discharge
		WorkQueue wqDischarge = InventoryTestUtils.findOrCreateWorkQueue(WORK_QUEUE_NAME +"-DISCH", WqTypeEnum.DISCH);

		assertNotNull("WorkQueue for discharge could not be created!", wqDischarge);

		wqDischarge.updateWqPosLocType(LocTypeEnum.RAILCAR);
		wqDischarge.updateWqFirstRelatedShift(shift);
		_hibernateApi.saveOrUpdate(wqDischarge);

		endHibernate();

		startHibernateAtYard1111();
		createUnitsOnArrivedTrain();
		endHibernate();

		startHibernateAtYard1111();
		createUnitsToLoadOnTrain();
		endHibernate();


		startHibernateAtYard1111();
		// Discharge work instructions need _dischargeCtrIds from createUnitsOnArrivedTrain; load
		// work instructions below need _loadCtrIds and _railcarVisitGkeys.
		List<WorkInstruction> dischargeWIs = createDischargeWorkInstructions(wqDischarge);
		assertNotNull("Discharge WorkInstructions could not be created!", dischargeWIs);
		endHibernate();

		startHibernateAtYard1111();
		List<WorkInstruction> loadWIs = createLoadWorkInstructions(wqLoad);
		assertNotNull("Load WorkInstructions could not be created!", loadWIs);
		endHibernate();

		assertTrue(true);
	}

	/**
	 * Sets up the track plan
	 */
	private static void createTrackPlanAndTz() {
		ControlRailTestUtils.initializeTrackPlanAndTransferZone(TRACKPLAN_NAME, TRACKPLAN_TZ_NAME);
	}

	/**
	 * Creates Through Train Visit with 8 railcars.
	 *
	 * @return the train visit details object
	 * @throws BizViolation
	 */
	private TrainVisitDetails createThroughTrainVisitWithRailCars() throws BizViolation {
		_railRoadGKey = null;
		Serializable tvdGKey = ControlRailTestUtils.createTrainVisitDetails(TRAIN_VISIT_ID, TrainDirectionEnum.THROUGH);
		assertNotNull("TranVisitDetails could not be created!", tvdGKey);
		_trainVisitDetailsGKey = tvdGKey;

		TrainVisitDetails tvd = TrainVisitDetails.hydrate(tvdGKey);
		_railRoadGKey = tvd.getRvdtlsRR().getPrimaryKey();

		List<Serializable> railCarVisitGkeyList = new ArrayList<>();
		List<Serializable> railCarGkeyList = new ArrayList<>();
		// Railcars 1 to 4 get type S1X40 and 5 to 8 get S2X20; for example i = 5 yields id AGVRC5,
		// sequence 5, location A-5 and type S2X20.
		for (int i = 1; i <= 8; i++) {
			String railCarId = RAILCAR_ID_PREFIX + i;

			ControlRailTestUtils.RailCarTypeEnum railCarTypeEnum;
			if (i <= 4) {
				railCarTypeEnum = ControlRailTestUtils.RailCarTypeEnum.S1X40;
			} else {
				railCarTypeEnum = ControlRailTestUtils.RailCarTypeEnum.S2X20;
			}
			Long rcvSequence = (long)i;
			String rcvLocation = "A-" + i;
			Serializable rcvGKey = ControlRailTestUtils.createRailcarVisit(_trainVisitDetailsGKey, railCarId, rcvSequence, railCarTypeEnum, rcvLocation);
			assertNotNull("RailcarVisit could not be created!", rcvGKey);

			RailcarVisit railcarVisit = RailcarVisit.hydrate(rcvGKey);
			assertNotNull("RailcarVisit could not be hydrated!", railcarVisit);
			railCarVisitGkeyList.add(railcarVisit.getPrimaryKey());
			railCarGkeyList.add(railcarVisit.getRcarvRailcar().getPrimaryKey());
		}
		// The arrays keep loop order, so index 0 holds the visit of AGVRC1; the stow and load
		// helpers pair containers with railcar visits by this index.
		_railcarVisitGkeys = railCarVisitGkeyList.toArray(new Serializable[railCarVisitGkeyList.size()]);
		_railcarGkeys = railCarGkeyList.toArray(new Serializable[railCarGkeyList.size()]);
		return tvd;
	}

	/**
	 * Create discharge work instructions for each unit stowed on the railcars of the inbound train
	 *
	 * @param inWorkQueue
	 * @return list of discharge work instructions
	 * @throws BizViolation
	 */
	private List<WorkInstruction> createDischargeWorkInstructions(@NotNull WorkQueue inWorkQueue) throws BizViolation {
		List<WorkInstruction> wiList = new ArrayList<>();

		UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");

		// Each discharge container is resolved to its active unit in the thread complex, then its
		// active facility visit, then its yard visit at yard 1111, and a PLANNED RailDisch
		// instruction is created with no target position.
		for (String ctrId : _dischargeCtrIds) {
			Unit unit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), Container.findContainer(ctrId));
			assertNotNull("Active Unit could not be found!", unit);

			Serializable unitGKey = unit.getUnitGkey();
			UnitFacilityVisit ufv = unit.getUnitActiveUfvNowActive();
			assertNotNull("UnitFacilityVisit could not be found!", ufv);

			UnitYardVisit uyv = ufv.getUyvForYard(this.getYrd1111());
			assertNotNull("UnitYardVisit could not be found!", uyv);

			Serializable uyvGKey = uyv.getUyvGkey();

			WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv, inWorkQueue, WiMoveKindEnum.RailDisch,
			                                                              WiMoveStageEnum.PLANNED);
			assertNotNull("WorkInstruction could not be created!", wi);
			wiList.add(wi);
		}
		return wiList;
	}

	/**
	 * Create load work instructions for each unit staged in YARD.
	 *
	 * @param inWorkQueue
	 * @return list of loading work instructions
	 * @throws BizViolation
	 */
	private List<WorkInstruction> createLoadWorkInstructions(@NotNull WorkQueue inWorkQueue) throws BizViolation {
		List<WorkInstruction> wiList = new ArrayList<>();

		UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
		int i = 0;
		for (String ctrId : _loadCtrIds) {
			Unit unit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), Container.findContainer(ctrId));
			assertNotNull("Active Unit could not be found!", unit);

			Serializable unitGKey = unit.getUnitGkey();
			UnitFacilityVisit ufv = unit.getUnitActiveUfvNowActive();
			assertNotNull("UnitFacilityVisit could not be found!", ufv);

			UnitYardVisit uyv = ufv.getUyvForYard(this.getYrd1111());
			assertNotNull("UnitYardVisit could not be found!", uyv);

			Serializable uyvGKey = uyv.getUyvGkey();

			// The i-th load container is paired with the i-th railcar visit and planned to slot
			// "1" on it; with eight load ids and eight railcar visits, each railcar gets exactly
			// one load instruction.
			Serializable railcarVisitGKey = _railcarVisitGkeys[i++];
			RailcarVisit railcarVisit = (RailcarVisit) _hibernateApi.load(RailcarVisit.class, railcarVisitGKey);
			// The third argument is passed as null.
			LocPosition rcvPos = LocPosition.createRailcarPosition(railcarVisit, "1", null);
			WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv, inWorkQueue, WiMoveKindEnum.RailLoad,
			                                                              WiMoveStageEnum.PLANNED, rcvPos);
			assertNotNull("WorkInstruction could not be created!", wi);
			wiList.add(wi);
		}
		return wiList;
	}


	/**
	 * Creates and stows units on the inbound train visit
	 *
	 * @throws BizViolation
	 */
	private void createUnitsOnArrivedTrain() throws BizViolation {


		List<String> ctrIdList = new ArrayList<>();
		for (int i = 1; i <= 8; i++) {
			// Eight new ids are generated with the prefix; container i is stowed on the railcar
			// visit at index i - 1 with String.valueOf(i) as the last argument, e.g. i = 1 goes to
			// the first railcar visit with "1".
			String ctrId = getUniqueId(CTR_ID_PREFIX, 7);

			Serializable railcarVisitGKey = _railcarVisitGkeys[(i - 1)];
			ctrIdList.add(ctrId);

			ControlRailTestUtils.stowCtrOnInboundRailcar(
					ctrId,
					_trainVisitDetailsGKey,
					railcarVisitGKey,
					EQ_TYPE_ID,
					String.valueOf(i)
			);
		}
		// The ids are kept in creation order so createDischargeWorkInstructions can look the units
		// up again in a later session.
		_dischargeCtrIds = ctrIdList.toArray(new String[ctrIdList.size()]);

	}

	/**
	 * Create units to load on the inbound train
	 */
	private void createUnitsToLoadOnTrain() {

		List<String> ctrIdList = new ArrayList<>();
		for (int i = 1; i <= 8; i++) {
			// Eight more unique ids are made; each unit is created in its own transaction through
			// createImportYardUnitReroutedToThTrain, whose returned facility visit gkey is not
			// used here.
			String ctrId = getUniqueId(CTR_ID_PREFIX, 7);
			ctrIdList.add(ctrId);

			createImportYardUnitReroutedToThTrain(ctrId, _trainVisitDetailsGKey);
		}
		_loadCtrIds = ctrIdList.toArray(new String[ctrIdList.size()]);
	}

	/**
	 * Create container on import reroute to through train
	 *
	 * @param inCtrId
	 * @param inTvdtlsGkey
	 * @return the gkey of the created unit facility visit
	 */
	private Serializable createImportYardUnitReroutedToThTrain(String inCtrId, Serializable inTvdtlsGkey) {
		// A one-element array lets the anonymous callback hand the gkey back; it stays null unless
		// createYardBornUnit returns a visit.
		final Serializable[] ufvGkey = new Serializable[1];
		sessionForYard1111().invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
				// The train visit is hydrated inside the callback's transaction, and outer-class
				// helpers are called through AgvRailSandboxSaTestSuite.this.
				TrainVisitDetails tvdtls = TrainVisitDetails.hydrate(inTvdtlsGkey);
				Container ctr = AgvRailSandboxSaTestSuite.this.findOrCreateTestCtr(inCtrId, "2200");
				try {
					// The unit is born in the yard of the thread facility, then routed out on the
					// train: the routing's declared carrier and the facility visit's outbound
					// carrier both become the train's carrier visit, and the category is set to
					// IMPORT.
					UnitFacilityVisit ufv = BaseControlTestCase.getUnitManager().createYardBornUnit(ContextHelper.getThreadFacility(), ctr, "DB", "");
					ufvGkey[0] = ufv.getUfvGkey();
					Unit unit = ufv.getUfvUnit();
					Routing routing = new Routing();
					routing.setRtgDeclaredCv(tvdtls.getCvdCv());
					ufv.setUfvObCv(tvdtls.getCvdCv().getCvGkey());
					unit.setUnitRouting(routing);
					unit.updateCategory(UnitCategoryEnum.IMPORT);
				} catch (BizViolation bizViolation) {
					// A BizViolation from unit creation or category update is reported through
					// failOnException instead of propagating out of the callback.
					AgvRailSandboxSaTestSuite.this.failOnException("", bizViolation);
				}
			}
		});
		return ufvGkey[0];
	}

	/**
	 * Shared by both tests to log which test is running.
	 */
	private static final Logger LOGGER = Logger.getLogger(AgvRailSandboxSaTestSuite.class);
}
