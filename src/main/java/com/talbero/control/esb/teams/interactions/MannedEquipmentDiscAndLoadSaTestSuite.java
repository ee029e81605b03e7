/*
 * Integration tests that reset a vessel discharge or load job, mark its carry work instruction's
 * unit as out-of-gauge, set the instruction to fetch underway, and then expect exactly one row for
 * it in work_instruction_status. Each test empties the status tables and resets data inside a
 * Hibernate session, which stores the carry work instruction key in a field. It then sleeps for a
 * background job, updates the instruction in a second session and queries the status table by that
 * stored key. setUp sets the initialized flag only when ECI is initialized, and without it both
 * tests return at once.
 */
package com.talbero.control.esb.teams.interactions;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eventbus.processors.TeamsTestCase;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MannedEquipmentDiscAndLoadSaTestSuite extends TeamsTestCase {

	/**
	 * Constructor requires name for TestCase parent.
	 *
	 * @param inName Name of this test
	 */
	public MannedEquipmentDiscAndLoadSaTestSuite(String inName) {
		super(inName);
	}


	/**
	 * If ECI is initialized, run the manned equipment discharge test.
	 *
	 * @throws Exception When there is a setup problem
	 */
	public void testMannedEquipmentDsch() throws Exception {

		if (!_isInitialized) {
			LOGGER.debug("skipping the test");
			return;
		}

		LOGGER.debug("truncate teams table");
		// Both status tables are emptied first so that the single-row check at the end counts only
		// rows produced after this reset.
		getDatabaseHelper().execute("truncate table work_instruction_status");
		getDatabaseHelper().execute("truncate table qc_work_queue_status");

		LOGGER.debug("reset N4 data");
		// Must run before updateWI, because it fills _wiGkeyDsch, which both updateWI and the
		// final assertion read; the load test relies on _wiGkeyLoad the same way.
		resetTestData(DataSetType.DSCH);

		LOGGER.debug("wait for background job (qc_work_queue_status)");
		// Gives the background job time to fill qc_work_queue_status from the reset data before
		// the work instruction is changed.
		Thread.sleep(WAIT_BACKGROUND_JOB);

		LOGGER.debug("update disc move in N4");
		updateWI(DataSetType.DSCH, true);

		LOGGER.debug("assert manned equipment dish.");
		assertWiContainerNextMove(_wiGkeyDsch);
	}


	/**
	 * If ECI is initialized, run the manned equipment load test.
	 *
	 * @throws Exception When there is a setup problem
	 */
	public void testMannedEquipmentLoad() throws Exception {

		if (!_isInitialized) {
			LOGGER.debug("skipping the test");
			return;
		}

		LOGGER.debug("truncate teams table");
		getDatabaseHelper().execute("truncate table work_instruction_status");
		getDatabaseHelper().execute("truncate table qc_work_queue_status");

		LOGGER.debug("reset N4 data");
		resetTestData(DataSetType.LOAD);

		LOGGER.debug("wait for background job (qc_work_queue_status)");
		Thread.sleep(WAIT_BACKGROUND_JOB);

		LOGGER.debug("update load move in N4");
		updateWI(DataSetType.LOAD, true);

		LOGGER.debug("assert manned equipment load.");
		assertWiContainerNextMove(_wiGkeyLoad);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setUp() throws Exception {

		_codeTimer.report("BEGIN test: " + getName());

		super.setUp();

		// When ECI is not initialized, _isInitialized keeps its default false, so both tests log a
		// message and return without touching the database.
		if (isEciInitialized()) {
			_isInitialized = true;
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void tearDown() throws Exception {

		super.tearDown();

		_codeTimer.report("END test: " + getName());
	}

	private enum DataSetType {
		DSCH,
		LOAD;
	}

	private void resetTestData(DataSetType inDataSetType) throws BizViolation {
		// The session opened here is closed in the finally block, so it ends even when an
		// assertion or reset throws.
		startHibernateWithUser(getEciUserContext());

		try {
			if (DataSetType.DSCH.equals(inDataSetType)) {
				BasicVesselDschOnAgvJobTestData dataDsch = BasicVesselDschOnAgvJobTestData.getDefaultData();
				assertNotNull(dataDsch);
				dataDsch.reset();
				// The carry work instruction key is kept in a field because the next steps look
				// the instruction up by this key in a separate session.
				_wiGkeyDsch = dataDsch.getCarryWiGkey();
				assertNotNull(_wiGkeyDsch);
			}

			if (DataSetType.LOAD.equals(inDataSetType)) {
				BasicVesselLoadJobTestData dataLoad = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
				assertNotNull(dataLoad);
				dataLoad.reset();
				_wiGkeyLoad = dataLoad.getCarryWiGkey();
				assertNotNull(_wiGkeyLoad);
			}
		} finally {
			endHibernate();
		}
	}

	private void updateWI(DataSetType inDataSetType, boolean inIsUnitOOG) {
		startHibernateWithUser(getEciUserContext());

		WorkInstruction workInstruction = null;
		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction");
		if (DataSetType.DSCH.equals(inDataSetType)) {
			dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_GKEY, _wiGkeyDsch));
		}

		if (DataSetType.LOAD.equals(inDataSetType)) {
			dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_GKEY, _wiGkeyLoad));
		}

		// The query filters on the stored key for the chosen data set; only the first result is
		// updated.
		List<WorkInstruction> wiList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

		assertNotNull("work instruction list is null", wiList);
		assertTrue("there is not any work instruction", !wiList.isEmpty());

		workInstruction = wiList.get(0);

		assertNotNull("carry work instruction is null", workInstruction);

		// Both tests pass true, so this branch always runs here: the unit becomes out-of-gauge
		// with 2 cm back, top and front extents and no left extent.
		if (inIsUnitOOG) {
			assert workInstruction != null;
			UnitFacilityVisit ufv = workInstruction.getWiUfv();
			assertNotNull(String.format("wi(%s) ufv is null", workInstruction), ufv);
			Unit unit = ufv.getUfvUnit();
			assertNotNull(String.format("wi(%s) - ufv(%s)'s unit is null", workInstruction, ufv), unit);
			unit.setFieldValue(InventoryField.UNIT_IS_OOG, inIsUnitOOG);
			unit.setFieldValue(UnitField.UNIT_OOG_BACK_CM, new Long(2));
			unit.setFieldValue(UnitField.UNIT_OOG_TOP_CM, new Long(2));
			unit.setFieldValue(UnitField.UNIT_OOG_FRONT_CM, new Long(2));
			unit.setFieldValue(UnitField.UNIT_OOG_LEFT_CM, null);
		}

		WorkQueue dschWq = workInstruction.getWiWorkQueue();
		dschWq.setActive(true);
		// The move stage and an estimated move time set two hours ahead are the changes the status
		// table is expected to reflect; a run at 10:00 sets 12:00.
		workInstruction.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR, 2);
		Date estMoveTime = calendar.getTime();
		workInstruction.setEstimatedMoveTime(estMoveTime);

		// Ending the session is where the unit and instruction changes made above are meant to be
		// written before the status table is queried.
		endHibernate();
	}

	private void assertWiContainerNextMove(Serializable inWiGkey) {
		LOGGER.debug(String.format("select * from work_instruction_status where container_wi_ref = '%s' ", inWiGkey));
		// The key is formatted into a quoted string literal, so the query matches container_wi_ref
		// as text.
		String sqlStatment = String.format("select * from work_instruction_status where container_wi_ref = '%s' ", inWiGkey);
		DatabaseHelper databaseHelper = getDatabaseHelper();
		@SuppressWarnings({"rawtypes"})
		List resultWi = databaseHelper.queryForList(sqlStatment);

		// Make sure we found 1 row
		assertEquals(1, resultWi.size());
	}

	/**
	 * Logs a BEGIN and an END line around each test through setUp and tearDown.
	 */
	private CodeTimer _codeTimer = new CodeTimer(LOGGER);

	/**
	 * Set only by setUp; each test returns early while it is false.
	 */
	private boolean _isInitialized;

	/**
	 * Filled by resetTestData for the discharge set and read by updateWI and the status query.
	 */
	private Serializable _wiGkeyDsch;

	/**
	 * Filled by resetTestData for the load set and read by updateWI and the status query.
	 */
	private Serializable _wiGkeyLoad;

	private static final Logger LOGGER = Logger.getLogger(MannedEquipmentDiscAndLoadSaTestSuite.class);

	/**
	 * Milliseconds handed to Thread.sleep, so each test waits 65 seconds for the background job.
	 */
	private static final int WAIT_BACKGROUND_JOB = 65000;

	static {
		// Raises the logger to DEBUG when it is not already enabled, so the step messages and
		// timer reports are written.
		if (!LOGGER.isDebugEnabled()) {
			LOGGER.setLevel(Level.DEBUG);
		}
	}
}
