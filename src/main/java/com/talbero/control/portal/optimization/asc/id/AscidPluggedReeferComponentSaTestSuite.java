/*
 * Tests that the ASC imminent-dispatch pass creates no unexpected moves for plugged reefers and
 * turns off their want-power flag only in the expected cases. Each test gets a spreadsheet path by
 * its own name from the map built in createDataPathMap and reads it into a model with
 * AscTestUtils. It writes that model to the database to get a block key, powers on chosen
 * containers, then reads the ASC model for the block back from the database. The suite repeats
 * that read when it reruns ASC. The helpers find the persisted unit facility visit through the
 * model unit's "NEW_UFV_GKEY_PROPERTY" optional property, each inside its own Hibernate session
 * that is opened with startHibernateWithAscUser and closed with endHibernate in a finally block.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.services.business.api.EventManager;
import com.talbero.services.business.rules.EventType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Asc test cases for plugged reefers.
 */
@SuppressWarnings("unchecked")
public class AscidPluggedReeferComponentSaTestSuite extends BaseAscDataTestCase {

	/**
	 * Passes the test name through to the base case.
	 */
	public AscidPluggedReeferComponentSaTestSuite(String inS) {
		super(inS);

	}

	@Override
	protected void setUp() throws Exception {
		// The base fixture is set up first, so the logger level and data map are applied on top of
		// it.
		super.setUp();
		// Set the logger level to info
		LOGGER.setLevel(Level.INFO);
		// The map is rebuilt in every setUp, so it is in place before the test body looks up its
		// data path.
		createDataPathMap();
	}

	/**
	 * Keys are the test method names. Several keys share one workbook when the tests differ only
	 * in the steps after loading. For example, the EMT120 and EMT60 tests reuse the NoEMT workbook
	 * and then change the work instruction EMT in the database.
	 */
	protected void createDataPathMap() {
		// A fresh map each time replaces whatever the previous test left in the inherited field.
		_dataPathMap = new HashMap<String, String>();

		_dataPathMap.put("testPluggedReeferNoEMT", "testdata/ascdata/id/singleTestCases/AscPluggedReeferComponentSaTestSuite.testPluggedReeferNoEMT.xlsx");
		_dataPathMap.put("testPluggedReeferEMT120", "testdata/ascdata/id/singleTestCases/AscPluggedReeferComponentSaTestSuite.testPluggedReeferNoEMT.xlsx");
		_dataPathMap.put("testPluggedReeferEMT60", "testdata/ascdata/id/singleTestCases/AscPluggedReeferComponentSaTestSuite.testPluggedReeferNoEMT.xlsx");

		_dataPathMap.put("testPluggedReeferDeliveryTruckNotArrived", "testdata/ascdata/id/singleTestCases/AscPluggedReeferComponentSaTestSuite.testPluggedReeferDeliveryTruckNotArrived.xlsx");
		_dataPathMap.put("testPluggedReeferDeliveryTruckInYard", "testdata/ascdata/id/singleTestCases/AscPluggedReeferComponentSaTestSuite.testPluggedReeferDeliveryTruckAtIngate.xlsx");
		_dataPathMap.put("testPluggedReeferDeliveryTruckAtExchangeLane",
                "testdata/ascdata/id/singleTestCases/AscPluggedReeferComponentSaTestSuite.testPluggedReeferDeliveryTruckAtExchangeLane.xlsx");


		_dataPathMap.put("testPluggedReeferTransferOutReqSplitNoEMT", "testdata/ascdata/id/singleTestCases/AscPluggedReeferComponentSaTestSuite.testPluggedReeferTransferOutReqSplit.xlsx");
		_dataPathMap.put("testPluggedReeferTransferOutReqSplitEMT60", "testdata/ascdata/id/singleTestCases/AscPluggedReeferComponentSaTestSuite.testPluggedReeferTransferOutReqSplit.xlsx");


		_dataPathMap.put("testPluggedReeferVesselLoadEMT120", "testdata/ascdata/id/singleTestCases/AscPluggedReeferComponentSaTestSuite.testPluggedReeferVesselLoadEMT120.xlsx");
		_dataPathMap.put("testPluggedReeferVesselLoadEMT60", "testdata/ascdata/id/singleTestCases/AscPluggedReeferComponentSaTestSuite.testPluggedReeferVesselLoadEMT60.xlsx");
		_dataPathMap.put("testPluggedReeferVesselLoadEMTNow", "testdata/ascdata/id/singleTestCases/AscPluggedReeferComponentSaTestSuite.testPluggedReeferVesselLoadEMTNow.xlsx");

		// These three rehandle tests load the same yard and differ only in which of the two
		// containers they power on.
		_dataPathMap.put("testPluggedReeferWithPluggedRehandle", "testdata/ascdata/id/singleTestCases/AscPluggedReeferComponentSaTestSuite.testPluggedReeferWithRehandle.xlsx");
		_dataPathMap.put("testPluggedReeferWithUnpluggedRehandle", "testdata/ascdata/id/singleTestCases/AscPluggedReeferComponentSaTestSuite.testPluggedReeferWithRehandle.xlsx");
		_dataPathMap.put("testUnpluggedReeferWithPluggedRehandle", "testdata/ascdata/id/singleTestCases/AscPluggedReeferComponentSaTestSuite.testPluggedReeferWithRehandle.xlsx");

		_dataPathMap.put("testDisconnectOrderForContainersAboveEmtThreshold", "testdata/ascdata/id/singleTestCases/AscPluggedReeferComponentSaTestSuite.testDisconnectOrderForContainersAboveEmtThreshold.xlsx");
		_dataPathMap.put("testDisconnectOrderIssuedWhenRequiresPowerIsFalse", "testdata/ascdata/id/singleTestCases/AscidPluggedReeferComponentSaTestSuite.testDisconnectOrderIssuedWhenRequiresPowerIsFalse.xlsx");

	}

	/**
	 * Baseline case: the reefer is powered with the workbook's own EMT. ASC must create no moves
	 * and must switch want-power off. The false check also demands exactly one wants-power-no
	 * event.
	 */
	public void testPluggedReeferNoEMT() throws Exception {
		String filePath = getDataPathForTest("testPluggedReeferNoEMT");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		String cntrId = "01XYCNTR01";
		powerOnContainer(excelModel, "01XYCNTR01");
		IAscModel model = readAscidModelFromDatabase(blockGkey);
		assertEquals("no valid moves should be detected", 0, model.getMoves().size());
		assertContainerWantsPower(excelModel, "01XYCNTR01", false);
	}

	public void testPluggedReeferEMT120() throws Exception {
		String filePath = getDataPathForTest("testPluggedReeferEMT120");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		String cntrId = "01XYCNTR01";
		powerOnContainer(excelModel, "01XYCNTR01");
		// two hours from now
		Date newTime = new Date(new Date().getTime() + 7200000L);
		// The new EMT is set in a separate session that ends before the model is read back, so the
		// read at the next step works against the changed time. The offset is 2 × 60 × 60 × 1000 =
		// 7200000 ms.
		setWiEMT(excelModel, "01XYCNTR01", newTime);
		IAscModel model = readAscidModelFromDatabase(blockGkey);

		assertEquals("no valid moves should be detected", 0, model.getMoves().size());
		//verify want power
		assertContainerWantsPower(excelModel, "01XYCNTR01", false);
	}

	public void testPluggedReeferEMT60() throws Exception {
		String filePath = getDataPathForTest("testPluggedReeferEMT60");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		String cntrId = "01XYCNTR01";
		powerOnContainer(excelModel, "01XYCNTR01");
		// one hour from now
		Date newTime = new Date(new Date().getTime() + 3600000L);
		// The same flow as the two-hour case with a 3600000 ms offset, and it expects the same
		// outcome.
		setWiEMT(excelModel, "01XYCNTR01", newTime);

		IAscModel model = readAscidModelFromDatabase(blockGkey);
		assertEquals("no valid moves should be detected", 0, model.getMoves().size());

		//verify want power
		assertContainerWantsPower(excelModel, "01XYCNTR01", false);
	}

	/**
	 * The only delivery case that expects want-power to stay on. The in-yard and exchange-lane
	 * variants below expect it to be switched off.
	 */
	public void testPluggedReeferDeliveryTruckNotArrived() throws Exception {
		String filePath = getDataPathForTest("testPluggedReeferDeliveryTruckNotArrived");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		String cntrId = "01XYDLVY01";
		powerOnContainer(excelModel, "01XYDLVY01");
		IAscModel model = readAscidModelFromDatabase(blockGkey);
		assertEquals("no valid moves should be detected", 0, model.getMoves().size());

		// A true expectation skips both the two-second wait and the event-history check in
		// assertContainerWantsPower.
		assertContainerWantsPower(excelModel, "01XYDLVY01", true);
	}

	public void testPluggedReeferDeliveryTruckInYard() throws Exception {
		String filePath = getDataPathForTest("testPluggedReeferDeliveryTruckInYard");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		String cntrId = "01XYDLVY01";
		powerOnContainer(excelModel, "01XYDLVY01");
		IAscModel model = readAscidModelFromDatabase(blockGkey);
		assertEquals("no valid moves should be detected", 0, model.getMoves().size());
		assertContainerWantsPower(excelModel, "01XYDLVY01", false);
	}

	public void testPluggedReeferDeliveryTruckAtExchangeLane() throws Exception {
		String filePath = getDataPathForTest("testPluggedReeferDeliveryTruckAtExchangeLane");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		String cntrId = "01XYDLVY01";
		powerOnContainer(excelModel, "01XYDLVY01");
		IAscModel model = readAscidModelFromDatabase(blockGkey);
		assertEquals("no valid moves should be detected", 0, model.getMoves().size());
		assertContainerWantsPower(excelModel, "01XYDLVY01", false);
	}


	/**
	 * The transfer-out split workbook is used with its own EMT here, and the next test moves the
	 * EMT to one hour ahead.
	 */
	public void testPluggedReeferTransferOutReqSplitNoEMT() throws Exception {
		String filePath = getDataPathForTest("testPluggedReeferTransferOutReqSplitNoEMT");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		String cntrId = "01XYCNTR01";
		powerOnContainer(excelModel, "01XYCNTR01");
		IAscModel model = readAscidModelFromDatabase(blockGkey);
		assertEquals("no valid moves should be detected", 0, model.getMoves().size());
		//verify want power
		assertContainerWantsPower(excelModel, "01XYCNTR01", false);
	}

	public void testPluggedReeferTransferOutReqSplitEMT60() throws Exception {
		String filePath = getDataPathForTest("testPluggedReeferTransferOutReqSplitEMT60");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		String cntrId = "01XYCNTR01";
		powerOnContainer(excelModel, "01XYCNTR01");
		// one hour from now
		Date newTime = new Date(new Date().getTime() + 3600000L);
		setWiEMT(excelModel, "01XYCNTR01", newTime);

		IAscModel model = readAscidModelFromDatabase(blockGkey);
		assertEquals("no valid moves should be detected", 0, model.getMoves().size());
		assertContainerWantsPower(excelModel, "01XYCNTR01", false);
	}

	/**
	 * In the vessel-load group the EMT comes from each workbook rather than from setWiEMT. Only
	 * this 120-minute case expects power to stay on, while the 60-minute and now cases expect it
	 * off.
	 */
	public void testPluggedReeferVesselLoadEMT120() throws Exception {
		String filePath = getDataPathForTest("testPluggedReeferVesselLoadEMT120");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		String cntrId = "01XYLOAD01";
		powerOnContainer(excelModel, "01XYLOAD01");
		IAscModel model = readAscidModelFromDatabase(blockGkey);
		assertEquals("no valid moves should be detected", 0, model.getMoves().size());
		//verify want power
		assertContainerWantsPower(excelModel, "01XYLOAD01", true);
	}

	public void testPluggedReeferVesselLoadEMT60() throws Exception {
		String filePath = getDataPathForTest("testPluggedReeferVesselLoadEMT60");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		String cntrId = "01XYLOAD01";
		powerOnContainer(excelModel, "01XYLOAD01");
		IAscModel model = readAscidModelFromDatabase(blockGkey);
		assertEquals("no valid moves should be detected", 0, model.getMoves().size());
		assertContainerWantsPower(excelModel, "01XYLOAD01", false);
	}

	public void testPluggedReeferVesselLoadEMTNow() throws Exception {
		String filePath = getDataPathForTest("testPluggedReeferVesselLoadEMTNow");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		String cntrId = "01XYLOAD01";
		powerOnContainer(excelModel, "01XYLOAD01");

		IAscModel model = readAscidModelFromDatabase(blockGkey);
		assertEquals("no valid moves should be detected", 0, model.getMoves().size());
		//verify want power
		assertContainerWantsPower(excelModel, "01XYLOAD01", false);
	}

	/**
	 * Both stacked reefers are powered. No rehandle move should appear, and both must end with
	 * want-power off and one wants-power-no event each.
	 */
	public void testPluggedReeferWithPluggedRehandle() throws Exception {
		String filePath = getDataPathForTest("testPluggedReeferWithPluggedRehandle");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		String cntrId = "01XYLOAD01";
		String cntrId2 = "01XYLOAD02";
		powerOnContainer(excelModel, "01XYLOAD01");
		powerOnContainer(excelModel, "01XYLOAD02");
		IAscModel model = readAscidModelFromDatabase(blockGkey);

		assertEquals("no valid moves should be detected", 0, model.getMoves().size());

		//verify want power
		assertContainerWantsPower(excelModel, "01XYLOAD01", false);
		assertContainerWantsPower(excelModel, "01XYLOAD02", false);
	}

	/**
	 * Only the first container is powered and the second keeps its workbook state. This is the one
	 * test in the suite that expects exactly one move from the model.
	 */
	public void testPluggedReeferWithUnpluggedRehandle() throws Exception {
		String filePath = getDataPathForTest("testPluggedReeferWithUnpluggedRehandle");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		String cntrId = "01XYLOAD01";
		String cntrId2 = "01XYLOAD02";
		powerOnContainer(excelModel, "01XYLOAD01");
		IAscModel model = readAscidModelFromDatabase(blockGkey);
		// The count is taken from the model returned by the read, not from the database.
		assertEquals("A rehandle move should be detected", 1, model.getMoves().size());

		//verify want power
		assertContainerWantsPower(excelModel, "01XYLOAD01", false);
	}

	/**
	 * This is the reverse of the previous case: only the second container is powered.
	 */
	public void testUnpluggedReeferWithPluggedRehandle() throws Exception {
		String filePath = getDataPathForTest("testUnpluggedReeferWithPluggedRehandle");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		String cntrId = "01XYLOAD01";
		String cntrId2 = "01XYLOAD02";
		powerOnContainer(excelModel, "01XYLOAD02");
		IAscModel model = readAscidModelFromDatabase(blockGkey);
		assertEquals("no valid moves should be detected", 0, model.getMoves().size());
		//verify want power
		assertContainerWantsPower(excelModel, "01XYLOAD02", false);
	}

	/**
	 * Powers on six reefers, runs ASC twice and checks that no moves are created, that the first four containers
	 * no longer want power and that the last two still do.
	 * @throws Exception
	 */
	public void testDisconnectOrderForContainersAboveEmtThreshold() throws Exception {
		Serializable[] ufvGkeys = new Serializable[2];

		String filePath = getDataPathForTest("testDisconnectOrderForContainersAboveEmtThreshold");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// The list order matters, because the assertions below address containers by index and
		// split them into the first four and the last two.
		List<String> cntrs = Arrays.asList("01XYLOAD01", "01XYLOAD02", "01XYLOAD03", "01XYLOAD04", "01XYLOAD05", "01XYLOAD06");

		// Each power-on uses its own session and asserts want-power is true, so the later false
		// checks reflect a change made by ASC.
		powerOnContainer(excelModel, cntrs.get(0));
		powerOnContainer(excelModel, cntrs.get(1));
		powerOnContainer(excelModel, cntrs.get(2));
		powerOnContainer(excelModel, cntrs.get(3));
		powerOnContainer(excelModel, cntrs.get(4));
		powerOnContainer(excelModel, cntrs.get(5));


		// The returned model is ignored. Moves are counted in the database for the block instead,
		// in total and for each purpose.
		readAscidModelFromDatabase(blockGkey);
		assertAscMoveCountInDatabase(0, blockGkey);

		//no rehandles
		assertAscMoveCountInDatabase(0, WaMovePurposeEnum.REHANDLE, blockGkey);
		assertAscMoveCountInDatabase(0, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

		//want-power is only changed for containers in the window
		assertContainerWantsPower(excelModel, cntrs.get(0), false);
		assertContainerWantsPower(excelModel, cntrs.get(1), false);
		assertContainerWantsPower(excelModel, cntrs.get(2), false);
		assertContainerWantsPower(excelModel, cntrs.get(3), false);
		// The last two containers are expected to keep wanting power, so their checks skip the
		// wait and the event count.
		assertContainerWantsPower(excelModel, cntrs.get(4), true);
		assertContainerWantsPower(excelModel, cntrs.get(5), true);


		//rerun asc to make sure nothing has changed after being processed.

		readAscidModelFromDatabase(blockGkey);
		//no asc moves
		assertAscMoveCountInDatabase(0, blockGkey);

		//no rehandles
		assertAscMoveCountInDatabase(0, WaMovePurposeEnum.REHANDLE, blockGkey);
		// The same zero counts after the second read show that a repeat pass adds no rehandle or
		// transfer-out moves for reefers already handled.
		assertAscMoveCountInDatabase(0, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

	}

	public void testDisconnectOrderIssuedWhenRequiresPowerIsFalse() throws Exception {
		String filePath = getDataPathForTest("testDisconnectOrderIssuedWhenRequiresPowerIsFalse");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		String cntrId = "01XYCNTR01";
		powerOnContainer(excelModel, "01XYCNTR01");

		// The unit is loaded and changed inside the session from sessionForYard1111, between the
		// power-on and the ASC read.
		sessionForYard1111().invokeRunnable(() -> {
			Unit unit = getUnit(excelModel, "01XYCNTR01");

			assertNotNull(unit);

			// Requires-power is cleared while want-power is still true from the power-on, and the
			// test then expects ASC to set want-power to false.
			unit.updateRequiresPower(false);
		}).throwIfError();

		IAscModel model = readAscidModelFromDatabase(blockGkey);

		assertEquals("no valid moves should be detected", 0, model.getMoves().size());

		//verify want power
		assertContainerWantsPower(excelModel, "01XYCNTR01", false);
	}

	/**
	 * Loads the persisted visit for the named container, powers the reefer on through
	 * ControlTestUtils, and asserts want-power is now true. Every test relies on that asserted
	 * starting state.
	 */
	protected void powerOnContainer(IAscModel inAscModel, String inCntrId) throws Exception {

		startHibernateWithAscUser();
		try {
			IAscUnit modelUnit = inAscModel.getUnits().findByNameKey(inCntrId);

			// The visit's key is read from the model unit's optional property and cast to
			// Serializable for the Hibernate get.
			Serializable ufvGkey = (Serializable) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");

			UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
			// A missing visit fails here with a clear message, before powerOnReefer is called.
			assertNotNull("Ufv does not exist", ufv);

			ControlTestUtils.powerOnReefer(ufv);

			LOGGER.debug("Checking reefer want-power-on state - it should be true");
			assertTrue("Reefer should want power on", ufv.getUfvUnit().getUnitWantPowered());
		} finally {
			endHibernate();
		}
	}

	/**
	 * Opens a session, picks the work instruction through getWiToUpdate, and sets its estimated
	 * move time before the session ends.
	 */
	private void setWiEMT(IAscModel inAscModel, String inCntrId, Date inNewWiEMT) {
		startHibernateWithAscUser();
		try {
			WorkInstruction wiToUpdate = getWiToUpdate(inAscModel, inCntrId);

			wiToUpdate.setEstimatedMoveTime(inNewWiEMT);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Must run inside an open session because it loads the visit through HibernateApi. With
	 * several current work instructions it returns the first whose move number is not 1.0. For
	 * example, with move numbers 1.0 and 2.0 it picks the 2.0 one. If every move number is 1.0,
	 * the result stays null and the final assertNotNull fails.
	 */
	protected WorkInstruction getWiToUpdate(IAscModel inAscModel, String inCntrId) {
		IAscUnit modelUnit = inAscModel.getUnits().findByNameKey(inCntrId);

		Serializable ufvGkey = (Serializable) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");

		UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
		assertNotNull("Ufv does not exist", ufv);

		List<WorkInstruction> wiList = ufv.getCurrentWiList();

		WorkInstruction wiToUpdate = null;

		// A list of zero falls into the else branch, where the size assertion fails before get(0)
		// is reached.
		if (wiList.size() > 1) {
			//pick the first WI whose move number is not 1
			for (WorkInstruction wi : wiList) {

				// The move number is compared to 1.0 exactly, so only that value is skipped.
				if (wi.getWiMoveNumber() == 1.0d) {
					continue;
				}
				wiToUpdate = wi;
				break;
			}
		} else {
			assertEquals("There should be at least one WI for the container", 1, wiList.size());
			WorkInstruction wi = wiList.get(0);
			wiToUpdate = wi;
		}

		assertNotNull(wiToUpdate);
		return wiToUpdate;
	}

	/**
	 * Checks the unit's want-power flag in a new session. When off is expected, it also requires
	 * exactly one wants-power-no event in the unit's history, so a duplicate or missing event
	 * fails the test.
	 */
	protected void assertContainerWantsPower(IAscModel inAscModel, String inCntrId, boolean inExpectedWantsPowerState) throws Exception {

		// Only the off case waits 2000 ms before opening the session. The on case reads at once.
		if(inExpectedWantsPowerState == false) {
			Thread.sleep(2000);
		}
		startHibernateWithAscUser();

		try {
			Unit unit = getUnit(inAscModel, inCntrId);
			LOGGER.debug("Checking reefer want-power-on state - it should be " + inExpectedWantsPowerState);
			LOGGER.debug("Want power for UFV  " + unit.toString() + " = " + unit.getUnitWantPowered());
			// The log lines above are at debug level, so they print only if the level set in setUp
			// is lowered.
			assertTrue("Reefer desired power status should be " + inExpectedWantsPowerState, unit.getUnitWantPowered() == inExpectedWantsPowerState);

			if (!inExpectedWantsPowerState) {
				// The event type is resolved from EventEnum.UNIT_WANTS_POWER_NO and the history is
				// fetched for this unit through the manager bean.
				final List eventList = getEventManager().getEventHistory(EventType.resolveIEventType(EventEnum.UNIT_WANTS_POWER_NO),
						unit);
				assertEquals(1, eventList.size());
			}
		} finally {
			endHibernate();
		}
	}

	/**
	 * Shared by assertContainerWantsPower and the runnable in the requires-power test. The caller
	 * must already be inside a session for the Hibernate get to work.
	 */
	private Unit getUnit(IAscModel inAscModel, String inCntrId) {
		IAscUnit modelUnit = inAscModel.getUnits().findByNameKey(inCntrId);

		Serializable ufvGkey = (Serializable) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");

		UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
		assertNotNull("Ufv does not exist", ufv);

		// Returns the unit owned by the visit, which is the object whose power flags the tests
		// read and change.
		return ufv.getUfvUnit();
	}

	public EventManager getEventManager() {
		// Looks up the "eventManager" bean from Roastery on each call, with no caching.
		return (EventManager) Roastery.getBean("eventManager");
	}


	/**
	 * setUp raises this logger to INFO, which hides the helpers' DEBUG messages by default.
	 */
	private static final Logger LOGGER = Logger.getLogger(AscidPluggedReeferComponentSaTestSuite.class);
}
