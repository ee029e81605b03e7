/*
 * Integration tests that load yard 1111 under one model code and seed it once from XML test data.
 * They then ask the drive-time manager bean for AGV drive times between bins and check the
 * results. setUp calls resetTestData, which fills the static fields only on its first successful
 * pass, and then clears the live positionable cache. Each test opens a yard 1111 session, picks
 * bins with getTpFromTzName and hands each pair to calcDriveTimes. calcDriveTimes calls
 * obtainDriveTime four times per pair, once for each direction with each of the unladen and laden
 * job step states.
 */
package com.talbero.control.portal.dtm.agv;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AgvDtmExtensiveYard1111WsSaTestSuite extends BaseControlTestCase {

	private static final String YARD_MODEL_CODE = "45477";

	/**
	 * Static, so the manager, test data, worker and CL zone set up by resetTestData survive across
	 * the separate instances JUnit 3 creates for each test method.
	 */
	private static IDriveTimeManager _dtm;
	private static BasicInterBlockJobTestData _testData;
	private static AhtWorker _agvWorker;
	private static final String CL_TZ1_NAME = "01CL";
	private static StackBlock CL_TZ1;

	private static final String TEST_DATA_XML = "testdata/steadystate/DriveTimeManagerWsTestData.xml";
	
	public AgvDtmExtensiveYard1111WsSaTestSuite(String inS) {
		super(inS);
		// This is the same log4j logger the static block sets to INFO, so once an instance exists
		// the class logs at DEBUG.
		Logger.getLogger(AgvDtmExtensiveYard1111WsSaTestSuite.class).setLevel(Level.DEBUG);
	}

	
	public void testWsTps() throws Exception {
		changeModelForYard1111(YARD_MODEL_CODE);
		startHibernateAtYard1111();
		
		// Origin and destination ASC zone names come from the first test data record, which
		// resetTestData keeps in _testData.
		AbstractBin wsTp1Bin = getTpFromTzName(_testData.getOriginAscBlockTzName());
		assertNotNull(wsTp1Bin);
		
		AbstractBin wsTp2Bin = getTpFromTzName(_testData.getDestinationAscBlockTzName());
		assertNotNull(wsTp2Bin);

		calcDriveTimes(wsTp1Bin, wsTp2Bin);

		endHibernate();
		
	}



	public void testClTps() throws Exception {
		changeModelForYard1111(YARD_MODEL_CODE);
		startHibernateAtYard1111();

		AbstractBin wsTpBin = getTpFromTzName(_testData.getOriginAscBlockTzName());
		assertNotNull(wsTpBin);

		AbstractBin clTpBin = getTpFromTzName(CL_TZ1_NAME);
		assertNotNull(clTpBin);
		
		calcDriveTimes(clTpBin, wsTpBin);

		// Here the CL zone StackBlock itself is passed as an endpoint, not one of its
		// transfer-point bins.
		calcDriveTimes(CL_TZ1, wsTpBin);
		
		endHibernate();
		
	}


	
	private void calcDriveTimes(AbstractBin inTp1Bin, AbstractBin inTp2Bin) {
		IAhtWaypoint waypoint1 = new BinBackedAhtWaypoint(inTp1Bin);
		assertNotNull(waypoint1);
		IAhtWaypoint waypoint2 = new BinBackedAhtWaypoint(inTp2Bin);
		assertNotNull(waypoint2);
		
		// Unladen uses the TOROWTOCOLLECTCNTR state and laden uses TOROWTODROPCNTR.
		Double tp1ToTp2Unladen = obtainDriveTime(waypoint1, waypoint2, _unladenJobStepState);
		Double tp1ToTp2Laden = obtainDriveTime(waypoint1, waypoint2, _ladenJobStepState);
		LOGGER.info("tp1 to tp2 unladen = " + tp1ToTp2Unladen);
		LOGGER.info("tp1 to tp2 laden = " + tp1ToTp2Laden);
		
		// Strictly less, so equal unladen and laden times fail the test.
		assertTrue(tp1ToTp2Unladen < tp1ToTp2Laden);
		
		Double tp2ToTp1Unladen = obtainDriveTime(waypoint2, waypoint1, _unladenJobStepState);
		Double tp2ToTp1Laden = obtainDriveTime(waypoint2, waypoint1, _ladenJobStepState);
		LOGGER.info("tp2 to tp1 unladen = " + tp2ToTp1Unladen);
		LOGGER.info("tp2 to tp1 laden = " + tp2ToTp1Laden);
		
		assertTrue(tp2ToTp1Unladen < tp2ToTp1Laden);
		
		// Truncated to int before comparing, so 41.2 and 41.9 in opposite directions pass, while
		// 41.9 and 42.1 fail.
		assertEquals(tp1ToTp2Unladen.intValue(), tp2ToTp1Unladen.intValue());
		assertEquals(tp1ToTp2Laden.intValue(), tp2ToTp1Laden.intValue());
	}



	/**
	 * Turns a BizViolation from the manager into a test failure, so callers always get the Double
	 * the manager returned.
	 */
	private static Double obtainDriveTime(
		final IAhtWaypoint inWayPoint1,
		final IAhtWaypoint inWayPoint2,
		final CheJobStepStateEnum inJobStepState) {
		
		Double retVal = 0.0;
		try {
			retVal = _dtm.getDriveTime(_agvWorker, inWayPoint1, inWayPoint2, inJobStepState);
			assertNotNull(retVal);
		} catch (BizViolation e) {
			fail(e.getMessage());
		}
		
		String logStr1 = "Drive time from " + inWayPoint1;
		String logStr2 = "to " + inWayPoint2;
		String logStr3 = "is " + retVal.toString(); 
		
		LOGGER.info(logStr1);
		LOGGER.info(logStr2);
		LOGGER.info(logStr3);
		
		assertNotSame(retVal, 0d);
		assertNotSame(retVal, IDriveModel.INVALID_DRIVE_TIME);
		
		return retVal;
	}


	
	/**
	 * Looks up the zone by name in the yard bin model and collects its descendants of bin type
	 * ABM_STACK. It returns the fifth one, at index 4. With fewer than five, List.get throws
	 * IndexOutOfBoundsException.
	 */
	private static AbstractBin getTpFromTzName(String inTzName) {
		StackBlock tz =	StackBlock.findStackBlock(ControlTestUtils.getYardBinModel(), inTzName);
		List<AbstractBin> tps =	tz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		assertNotNull(tps);
		
		// 1-based position of the transfer point within the zone
		int tpNumToGet = 5;
		assertNotNull(tps.get(tpNumToGet - 1));
		
		return tps.get(tpNumToGet - 1);
	}


	
	/**
	 * Seeds the yard once per class load; a non-null _testData marks the work as done.
	 */
	private void resetTestData() throws BizViolation {
		if (_testData != null) {
			return;
		}
		
		// Seeding order: purge moves and history, purge and re-create each record's unit and CHEs,
		// build the CL zone, lay out the yard, and only then create units.
		changeModelForYard1111(YARD_MODEL_CODE);
		startHibernateAtYard1111();
		
		List<BasicInterBlockJobTestData> dataList = new ArrayList<BasicInterBlockJobTestData>();
		dataList.addAll(new InterBlockTestDataProvider().getTestData(TEST_DATA_XML));
		// Guarantees that dataList.get(0) below has a record.
		assertFalse(dataList.isEmpty());

		ControlTestUtils.purgeMovesAndHistory();
	
		for (BasicInterBlockJobTestData data : dataList) {
			ControlTestUtils.purgeUnit(data.getUnitId());
			ControlTestUtils.purgeChes(data.getFetchCheName(), data.getCarryCheName(), data.getPutCheName());
			data.initYardAndChes();
		}
		

		// The CL zone on block 01ASC is set up with yard moves, vessel loads and vessel
		// discharges.
		WiMoveKindEnum[] wiMoveKindEnums = {WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch};
		StackBlock asc01 =	StackBlock.findStackBlock(ControlTestUtils.getYardBinModel(), "01ASC");
		CL_TZ1 = ControlTestUtils.initClTz(asc01, CL_TZ1_NAME, wiMoveKindEnums);
		
		ControlTestUtils.layoutYard();
		// Units are created only after layoutYard has run.
		for (BasicInterBlockJobTestData data : dataList) {
			data.initUnits();
		}
		
		// For access in test methods
		_testData = dataList.get(0);	
		
		_dtm = (IDriveTimeManager) Roastery.getBean("driveTimeManager");
		assertNotNull(_dtm);
		
		// The AGV takes the first record's carry CHE name; its key and short name build the worker
		// passed to every drive-time query.
		Che agv = ControlTestUtils.initAhtChe(_testData.getCarryCheName(), CheKindEnum.AGV);
		assertNotNull(agv);
		
		_agvWorker = new AhtWorker(agv.getCheGkey(), agv.getCheShortName());
		assertNotNull(_agvWorker);
		
		endHibernate();
	}
	

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		ControlTestUtils.loadSystemProvidedCodeExtensions();
		resetTestData();
		// Runs on every test, after seeding, to clear the live positionable cache for the thread's
		// current yard inside a yard 1111 session.
		sessionForYard1111().invokeRunnable(() -> {
			YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());
		}).throwIfError();
	}


	private static final CheJobStepStateEnum _unladenJobStepState = CheJobStepStateEnum.TOROWTOCOLLECTCNTR;
	private static final CheJobStepStateEnum _ladenJobStepState = CheJobStepStateEnum.TOROWTODROPCNTR;
	
	private static final Logger LOGGER = Logger.getLogger(AgvDtmExtensiveYard1111WsSaTestSuite.class);
	
	static {
		LOGGER.setLevel(Level.INFO);
	}
}
