/*
 * Checks the drive time manager's laden and unladen AGV drive times on the yard 1111 model,
 * between a workstation TP, quay crane work-queue waypoints, bollards, parallel buffers and
 * undefined waypoints. resetTestData rebuilds the yard in two sessions: it purges old data, loads
 * vessel discharge records, creates bollards and lays out parallel buffers. It fills _dschDataList
 * and _parallelBuffers, which the single test and its helpers then read. Every helper passes its
 * request to obtainDriveTime, which fails the test on a BizViolation and requires a positive
 * result. tearDown deletes the parallel buffers block again in its own session.
 */
package com.talbero.control.portal.dtm.agv;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.dtm.models.DriveModel;
import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.VesselDischargeTestDataProvider;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.BollardBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtMoveStatus;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.YardManagerPea;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.BerthMarker;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Drive time manager tests for the 1111 QC yard model, between WS-TPs, QCs, bollards and parallel buffers.
 */
public class AgvDtmExtensiveYard1111QcSaTestSuite extends BaseControlTestCase {

	/**
	 * Named-test constructor in the JUnit 3 style, passing the test name to the base class.
	 */
	public AgvDtmExtensiveYard1111QcSaTestSuite(String s) {
		super(s);
	}

	/**
	 * Runs the scenarios in a fixed order on one AGV worker and the first discharge record. Later
	 * steps depend on earlier ones: the parallel buffer job step scenario assigns a move to the
	 * worker, and that move stays assigned for the undefined-waypoint and parallel buffer calls
	 * that follow.
	 */
	public void testDtmForDifferentTPs() throws Exception {
		// Must run before this test opens its session, because resetTestData opens and ends its
		// own sessions.
		resetTestData();

		startHibernateAtYard1111();

		IDriveTimeManager mgr = (IDriveTimeManager)Roastery.getBean("driveTimeManager");
		// Clears the manager's stored drive data after the bean is fetched, so the times come from
		// the freshly built yard.
		ControlTestUtils.resetDriveTimeManagerData();
		ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
		AhtWorker agvWorker = null;

		assertNotNull(_dschDataList);

		QcWorkQueueAhtWaypoint qcAgvWaypoint1 = null;
		QcWorkQueueAhtWaypoint qcAgvWaypoint2 = null;
		IAhtWaypoint wsTpWaypoint = null;

		WorkInstruction dschWI = null;
		// Only the first record is used, even when the XML yields several.
		BasicVesselDschOnAgvJobTestData data = _dschDataList.get(0);
		String carryCheName = data.getCarryCheName();
		Che agv = ControlTestUtils.initAhtChe(carryCheName, CheKindEnum.AGV);
		assertNotNull(agv);
		// The worker is keyed by the AGV's gkey and short name and is passed to every drive-time
		// request in this test.
		agvWorker = new AhtWorker(agv.getCheGkey(), agv.getCheShortName());
		assertNotNull(agvWorker);

		dschWI = data.getCarryWi();
		assertNotNull(dschWI);
		WorkQueue dschWQ = dschWI.getWiWorkQueue();
		assertNotNull(dschWQ);
		IAhtWaypoint bollardWaypoint = AgvModelHelper.getBollardWaypoint(dschWQ);
		assertNotNull(bollardWaypoint);

		// The TP is the first ABM_STACK bin under the block named after the record's destination
		// TZ.
		AbstractBin wsTpBin = getTpFromTzName(data.getDestinationAscBlockTzName());
		assertNotNull(wsTpBin);
		wsTpWaypoint = new BinBackedAhtWaypoint(wsTpBin);
		assertNotNull(wsTpWaypoint);
		// calc/comparison between TPs
		calcAndCompareLadenAndUnladenDriveTimes(mgr, agvWorker, bollardWaypoint, wsTpWaypoint);

		// QC waypoint without a WorkQueue Gkey
		qcAgvWaypoint1 = new QcWorkQueueAhtWaypoint(data.getFetchCheGkey(), data.getFetchCheName(), data.getFetchCheGkey(), data.getFetchCheName());
		assertNotNull(qcAgvWaypoint1);
		// place the QC at the bollard for the dsch wi.
		Che qcChe = Che.findCheByShortNameProxy(data.getFetchCheName());
		assertNotNull(qcChe);
		BerthMarker bollard = AgvModelHelper.findBollard(dschWQ);
		assertNotNull(bollard);
		// Placing the QC at the bollard and flushing makes the position visible to the queries
		// made during the next drive-time calculation.
		qcChe.setCheLastPosition(bollard.getBhmName());
		_hibernateApi.flush();
		calcAndCompareLadenAndUnladenDriveTimes(mgr, agvWorker, qcAgvWaypoint1, wsTpWaypoint);

		// With the position cleared, the second QC waypoint is measured without the QC at the
		// bollard; unlike the first waypoint, it carries the work queue's key and name.
		qcChe.setCheLastPosition(null);
		qcAgvWaypoint2 = new QcWorkQueueAhtWaypoint(dschWQ.getPrimaryKey(), dschWQ.getWqName(), data.getFetchCheGkey(), data.getFetchCheName());
		assertNotNull(qcAgvWaypoint2);
		calcAndCompareLadenAndUnladenDriveTimes(mgr, agvWorker, qcAgvWaypoint2, wsTpWaypoint);

		getDriveTimesBetweenWsTpAndParallelBuffers(mgr, agvWorker, wsTpWaypoint);

		// find the drive times between the bollards and the parallel buffers
		getDriveTimesBetweenBollardsAndParallelBuffers(mgr, agvWorker);

		getDriveTimesWithParallelBufferJobStep(mgr, agvWorker, qcAgvWaypoint1, wsTpWaypoint, dschWI);

		getDriveTimesForUndefinedWaypoints(mgr, agvWorker, wsTpWaypoint);

		getDriveTimesForPbs(mgr, agvWorker);

		// Closes the session opened at the start; a failed assertion throws before this line is
		// reached.
		endHibernate();
	}

	// drive time between two parallel buffers
	private static void getDriveTimesForPbs(final IDriveTimeManager inMgr, final AhtWorker inAgvWorker) {
		// The block is searched in the thread's default yard model, which resetTestData laid out
		// with parallel buffers.
		StackBlock parallelBuffersBlock = StackBlock.findParallelBuffersBlock(getYardBinModel());
		Assert.assertNotNull(parallelBuffersBlock);

		List<BinBackedAhtWaypoint> pbWaypoints = new ArrayList<BinBackedAhtWaypoint>();
		List<YardSection> parallelBuffers = YardSection.findAllYardSectionsFromBlockGkey(parallelBuffersBlock.getPrimaryKey());
		for (YardSection parallelBuffer : parallelBuffers) {
			BinBackedAhtWaypoint pbWaypoint = new BinBackedAhtWaypoint(parallelBuffer);
			pbWaypoints.add(pbWaypoint);
		}
		// get(1) needs at least two sections; with exactly one, it throws
		// IndexOutOfBoundsException before the assertion can report.
		Assert.assertFalse(pbWaypoints.isEmpty());
		assertNotNull(pbWaypoints.get(0));
		assertNotNull(pbWaypoints.get(1));
		// Measures from the first section to the second in the same job step state as
		// UNLADEN_JOBSTEPSTATE.
		obtainDriveTime(inMgr , inAgvWorker, pbWaypoints.get(0), pbWaypoints.get(1), CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
	}

	/**
	 * Builds an UNDEFINED waypoint from null arguments and requires a real time in both
	 * directions, meaning a time below INVALID_DRIVE_TIME and, through obtainDriveTime, above
	 * zero. The same pair is then sent to the pbEnabledEciDriveTimeManager bean through its
	 * overload that takes two Date arguments. These two calls bypass obtainDriveTime, so only the
	 * upper bound is checked, and a BizViolation from them propagates to the caller.
	 */
	private static void getDriveTimesForUndefinedWaypoints(final IDriveTimeManager inMgr, final AhtWorker inAgvWorker,
														   final IAhtWaypoint inWaypoint) throws BizViolation {
		assertNotNull(inWaypoint);
		IAhtWaypoint unfefinedWaypoint = AgvModelHelper.createAgvWaypoint(getYardBinModel(), AhtWaypointTypeEnum.UNDEFINED, null, null, null);
		Double dTime1 = obtainDriveTime(inMgr , inAgvWorker, unfefinedWaypoint, inWaypoint, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		assertTrue(dTime1.doubleValue() < IDriveModel.INVALID_DRIVE_TIME.doubleValue());
		Double dTime2 = obtainDriveTime(inMgr , inAgvWorker, inWaypoint, unfefinedWaypoint, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		assertTrue(dTime2.doubleValue() < IDriveModel.INVALID_DRIVE_TIME.doubleValue());

		Date timeNow = new Date();
		IDriveTimeManager eciDtm = (IDriveTimeManager)Roastery.getBean("pbEnabledEciDriveTimeManager");
		// Both dates are the same instant, taken once before the two calls.
		Double dTime3 = eciDtm.getDriveTime(inAgvWorker, unfefinedWaypoint, inWaypoint, CheJobStepStateEnum.TOROWTOCOLLECTCNTR, timeNow, timeNow);
		assertTrue(dTime3.doubleValue() < IDriveModel.INVALID_DRIVE_TIME.doubleValue());
		Double dTime4 = eciDtm.getDriveTime(inAgvWorker, inWaypoint, unfefinedWaypoint, CheJobStepStateEnum.TOROWTOCOLLECTCNTR, timeNow, timeNow);
		assertTrue(dTime4.doubleValue() < IDriveModel.INVALID_DRIVE_TIME.doubleValue());
	}

	/**
	 * The assertions expect the ATPARALLELBUFFER step to depend on the worker's next move. With no
	 * move assigned, or with one whose status is unset, the two times must match exactly. Once
	 * that move's status is "Carried", the time must be strictly larger.
	 */
	private static void getDriveTimesWithParallelBufferJobStep(final IDriveTimeManager inMgr, final AhtWorker inAgvWorker,
														final IAhtWaypoint inWaypoint1, final IAhtWaypoint inWaypoint2,
														final WorkInstruction inWi) throws BizViolation {
		assertNotNull(inWaypoint1);
		assertNotNull(inWaypoint2);
		assertNotNull(inWi);

		Double pbUnladen1 = obtainDriveTime(inMgr , inAgvWorker, inWaypoint1, inWaypoint2, CheJobStepStateEnum.ATPARALLELBUFFER);

		IAhtMove agvMove = AgvModelHelper.createAgvMove(inWi);
		inAgvWorker.addNextAssignedMove(agvMove);
		Double pbUnladen2 = obtainDriveTime(inMgr , inAgvWorker, inWaypoint1, inWaypoint2, CheJobStepStateEnum.ATPARALLELBUFFER);
		// Double.equals compares exact values, so assigning a move that is not yet carried must
		// leave the result unchanged.
		assertTrue(pbUnladen1.equals(pbUnladen2));

		// The status is set on the move object the worker already holds, so the next call sees it
		// without the move being added again.
		agvMove.setStatus(new AhtMoveStatus("Carried"));
		Double pbLaden = obtainDriveTime(inMgr , inAgvWorker, inWaypoint1, inWaypoint2, CheJobStepStateEnum.ATPARALLELBUFFER);
		assertTrue(pbUnladen1.doubleValue() < pbLaden.doubleValue());
	}

	private void getDriveTimesBetweenWsTpAndParallelBuffers(final IDriveTimeManager inMgr, final AhtWorker inAgvWorker, final IAhtWaypoint inWsTpWaypoint) {
		// Waypoints are looked up by the section's bin name through this provider bean rather than
		// being built directly, as they are in getDriveTimesForPbs.
		IDriveDataProvider driveDataProvider = (IDriveDataProvider)Roastery.getBean("binBackedDriveDataProvider");
		for (YardSection parallelBuffer : _parallelBuffers) {
			IAhtWaypoint parallelBufferWaypoint = driveDataProvider.getWaypoint(parallelBuffer.getAbnName());
			obtainDriveTime(inMgr , inAgvWorker, inWsTpWaypoint, parallelBufferWaypoint, UNLADEN_JOBSTEPSTATE);
		}
	}

	/**
	 * Asks for an unladen time from every bollard in the yard model to every parallel buffer from
	 * resetTestData. For example, 2 bollards and 4 buffers give 8 calls, each checked only by
	 * obtainDriveTime.
	 */
	private void getDriveTimesBetweenBollardsAndParallelBuffers(final IDriveTimeManager inMgr, final AhtWorker inAgvWorker) {
		List<BerthMarker> bollards = BerthMarker.findBerthMarkersInYardModel(getYardBinModel());
		assertTrue(!bollards.isEmpty());

		IDriveDataProvider driveDataProvider = (IDriveDataProvider)Roastery.getBean("binBackedDriveDataProvider");
		for (BerthMarker bollard : bollards) {
			IAhtWaypoint bollardWaypoint = new BollardBackedAhtWaypoint(bollard);
			for (YardSection parallelBuffer : _parallelBuffers) {
				IAhtWaypoint parallelBufferWaypoint = driveDataProvider.getWaypoint(parallelBuffer.getAbnName());
				obtainDriveTime(inMgr , inAgvWorker, bollardWaypoint, parallelBufferWaypoint, UNLADEN_JOBSTEPSTATE);
			}
		}
	}

	/**
	 * Calc the laden and unladen drive times between inWaypoint1 and inWaypoint2, and assert that unladen drive time
	 * is less than laden drive time in both directions.
	 *
	 * @param inAgvWorker -
	 * @param inWaypoint1 -
	 * @param inWaypoint2 -
	 */
	private static void calcAndCompareLadenAndUnladenDriveTimes(final IDriveTimeManager inMgr, final AhtWorker inAgvWorker,
														 final IAhtWaypoint inWaypoint1, final IAhtWaypoint inWaypoint2) {
		// unladen travel from inWaypoint1
		Double tp1ToTp2Unladen = obtainDriveTime(inMgr , inAgvWorker, inWaypoint1, inWaypoint2, UNLADEN_JOBSTEPSTATE);
		// laden travel from inWaypoint1
		Double tp1ToTp2Laden = obtainDriveTime(inMgr , inAgvWorker, inWaypoint1, inWaypoint2, LADEN_JOBSTEPSTATE);

		// Makes four calls in total, one per direction for each load state. Load is chosen by job
		// step: TOROWTOCOLLECTCNTR for unladen and TOROWTODROPCNTR for laden.
		LOGGER.info("tp1ToTp2Unladen = " + tp1ToTp2Unladen);
		LOGGER.info("tp1ToTp2Laden = " + tp1ToTp2Laden);
		
		// unladen travel should be faster tp1ToTp2Laden
		assertTrue(tp1ToTp2Unladen.doubleValue() < tp1ToTp2Laden.doubleValue());

		// unladen travel from inWaypoint2
		Double tp2ToTp1Unladen = obtainDriveTime(inMgr , inAgvWorker, inWaypoint2, inWaypoint1, UNLADEN_JOBSTEPSTATE);
		// laden travel from inWaypoint2
		Double tp2ToTp1Laden = obtainDriveTime(inMgr , inAgvWorker, inWaypoint2, inWaypoint1, LADEN_JOBSTEPSTATE);

		LOGGER.info("tp2ToTp1Unladen = " + tp2ToTp1Unladen);
		// The symmetry checks below truncate with intValue, so 41.2 and 41.9 seconds both count as
		// 41 and pass, while 41.9 and 42.1 give 41 and 42 and fail.
		LOGGER.info("tp2ToTp1Laden = " + tp2ToTp1Laden);
		
		// unladen travel should be faster tp2ToTp1Laden
		assertTrue(tp2ToTp1Unladen.doubleValue() < tp2ToTp1Laden.doubleValue());
		
		// tp1ToTp2Unladen should be the same as tp2ToTp1Unladen
		// Use intValue since the fractional values may differ.
		assertEquals(tp1ToTp2Unladen.intValue(), tp2ToTp1Unladen.intValue());
		
		// tp1ToTp2Laden should be the same as tp2ToTp1Laden
		assertEquals(tp1ToTp2Laden.intValue(), tp2ToTp1Laden.intValue());
	}

	/**
	 * Obtain drive time from inWaypoint1 to inWaypoint2 using the drive time manager. Check relevant assertions. Return
	 * the drive time.
	 *
	 * @param inMgr -
	 * @param inAgvWorker -
	 * @param inWaypoint1 -
	 * @param inWaypoint2 -
	 * @param inJobStepState -
	 * @return Double -
	 */
	private static Double obtainDriveTime(final IDriveTimeManager inMgr, final AhtWorker inAgvWorker,
										 final IAhtWaypoint inWaypoint1, final IAhtWaypoint inWaypoint2,
										 final CheJobStepStateEnum inJobStepState) {
		// The initial value only satisfies definite assignment, because fail throws on a
		// BizViolation. The logging and the positivity check therefore see only a value the
		// manager returned.
		Double retVal = 0.0;
		try {
			retVal = inMgr.getDriveTime(inAgvWorker, inWaypoint1, inWaypoint2, inJobStepState);
			assertNotNull(retVal);
		} catch (BizViolation e) {
			fail(e.getMessage());
		}

		LOGGER.info("drive time from " + inWaypoint1.getNameKey() + " to " + inWaypoint2.getNameKey() + " is " + retVal.toString());
		// A zero result fails here as well, so every caller gets a strictly positive time.
		assertTrue(retVal.doubleValue() > 0.0);

		return retVal;
	}

	/**
	 * Get TP from the input TZ name
	 *
	 * @param inTzName -
	 * @return AbstractBin -
	 */
	private static AbstractBin getTpFromTzName(final String inTzName) {
		// Creates the block with the default wheeled TZ field changes when no block of that name
		// exists.
		StackBlock tz = YardTestUtils.findOrCreateStackBlock(inTzName, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

		List<AbstractBin> tps = tz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		assertNotNull(tps);
		// On an empty list, get(0) throws IndexOutOfBoundsException rather than failing the
		// assertion.
		assertNotNull(tps.get(0));
		return tps.get(0);
	}

	/**
	 * The first session only deletes the parallel buffers block, in a session of its own, before
	 * the model is changed again. The second session purges berth markers and units, loads the XML
	 * records, creates the bollards for a default discharge record and lays out the parallel
	 * buffers. It then stores those sections in _parallelBuffers for later use.
	 */
	private void resetTestData() throws BizViolation {
		changeModelForYard1111(YARD_MODEL_CODE);
		startHibernateAtYard1111();
		ControlTestUtils.deleteParallelBuffersBlock();
		endHibernate();
		changeModelForYard1111(YARD_MODEL_CODE);
		startHibernateAtYard1111();
		YardTestUtils.purgeBerthMarkers(getYardBinModel());
		ControlTestUtils.purgeCarrierVisitAndActiveUnits("CLAD01");

		// load the vessel discharge test data
		_dschDataList = setUpVesselDischargeTestData(TEST_DATA_XML);

		// This default record is separate from the XML records and serves only to supply a work
		// queue for creating the vessel berth and bollards.
		BasicVesselDschOnAgvJobTestData dschDataForBollards = BasicVesselDschOnAgvJobTestData.getDefaultData();
		dschDataForBollards.initYardAndChes();
		dschDataForBollards.initUnits();
		WorkInstruction dschWI = dschDataForBollards.getCarryWi();
		assertNotNull(dschWI.getWiWorkQueue());
		ControlTestUtils.createVVBAndBollards(dschWI.getWiWorkQueue(), false);
		// The layout comes after the bollards, and the block is looked up again afterwards to
		// capture its sections.
		ControlTestUtils.layoutYardWithParallelBuffers();
		StackBlock parallelBuffersBlock = StackBlock.findParallelBuffersBlock(getYardBinModel());
		assertNotNull(parallelBuffersBlock);
		_parallelBuffers = YardSection.findAllYardSectionsFromBlockGkey(parallelBuffersBlock.getPrimaryKey());
		assertNotNull(_parallelBuffers);

		endHibernate();
	}

	/**
	 * Works in two passes: it purges moves, history, units and CHEs for every record first, and
	 * only then initialises yard, CHEs and units for each. If two records share a CHE name, a
	 * single combined loop would purge a CHE that an earlier record had already initialised.
	 */
	private static List<BasicVesselDschOnAgvJobTestData> setUpVesselDischargeTestData(@NotNull final String inTestDataXml) throws BizViolation {
		List<BasicVesselDschOnAgvJobTestData> dataList = new ArrayList<BasicVesselDschOnAgvJobTestData>();
		dataList.addAll(VesselDischargeTestDataProvider.getTestData(inTestDataXml));
		// An XML file that yields no records fails here before anything is purged.
		assertFalse(dataList.isEmpty());
		ControlTestUtils.purgeMovesAndHistory();
		for (BasicVesselDschOnAgvJobTestData data : dataList) {
			ControlTestUtils.purgeUnit(data.getUnitId());
			ControlTestUtils.purgeChes(data.getFetchCheName(), data.getCarryCheName(), data.getPutCheName());
		}
		
		for (BasicVesselDschOnAgvJobTestData data : dataList) {
			data.initYardAndChes();
			data.initUnits();
		}

		return dataList;
	}

	// Sets the log level of this test and of the drive time classes it exercises.
	private static void setLoggerLevels(final Level inLevel) {
		LOGGER.setLevel(inLevel);
		Logger.getLogger(BinBackedAhtWaypoint.class.getName()).setLevel(inLevel);
		Logger.getLogger(BinBackedDriveDataProvider.class.getName()).setLevel(inLevel);
		Logger.getLogger(BollardBackedAhtWaypoint.class.getName()).setLevel(inLevel);
		Logger.getLogger(DriveModel.class.getName()).setLevel(inLevel);
		Logger.getLogger(YardManagerPea.class).setLevel(inLevel);
	}

	@Override
	protected void setUp() throws  Exception {
		super.setUp();
		// INFO is set here and set again in tearDown, so the drive time classes log at INFO level
		// throughout each test.
		setLoggerLevels(Level.INFO);

		// Make sure the live positionable cache for this yard is clean.
		sessionForYard1111().invokeRunnable(() -> YardTestUtils.clearLivePositionableCacheForYard((Long)ContextHelper.getThreadYardKey())).throwIfError();
	}

	@Override
	protected void tearDown() throws Exception {
		// The base teardown runs first, then a new session deletes the parallel buffers block so
		// the next test starts without one.
		super.tearDown();
		changeModelForYard1111(YARD_MODEL_CODE);
		startHibernateAtYard1111();
		ControlTestUtils.deleteParallelBuffersBlock();
		endHibernate();
		
		setLoggerLevels(Level.INFO);
	}

	/**
	 * Reads the bin model of the thread's default yard and asserts that both the yard and the
	 * model are present.
	 */
	private static YardBinModel getYardBinModel() {
		Yard yard = ContextHelper.getThreadDefaultYard();
		assertNotNull(yard);
		YardBinModel yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
		assertNotNull(yardBinModel);
		return yardBinModel;
	}

	/**
	 * Null until resetTestData fills it; the test helpers read it after that.
	 */
	private List<YardSection> _parallelBuffers;
	/**
	 * Filled by resetTestData with every record from TEST_DATA_XML; the test uses the first.
	 */
	private List<BasicVesselDschOnAgvJobTestData> _dschDataList;

	// Used for calculating unladen and laden drive times
	private static final CheJobStepStateEnum UNLADEN_JOBSTEPSTATE = CheJobStepStateEnum.TOROWTOCOLLECTCNTR;
	private static final CheJobStepStateEnum LADEN_JOBSTEPSTATE = CheJobStepStateEnum.TOROWTODROPCNTR;
	/**
	 * Passed to changeModelForYard1111 in both resetTestData and tearDown.
	 */
	private static final String YARD_MODEL_CODE = "45477QC";
	
	/**
	 * Classpath-relative file read by VesselDischargeTestDataProvider in
	 * setUpVesselDischargeTestData.
	 */
	private static final String TEST_DATA_XML = "testdata/steadystate/DriveTimeManagerQcTestData.xml";

	private static final Logger LOGGER = Logger.getLogger(AgvDtmExtensiveYard1111QcSaTestSuite.class);
}
