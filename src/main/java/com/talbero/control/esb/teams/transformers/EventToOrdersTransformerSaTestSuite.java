/*
 * Integration tests that create work instructions and work assignments through Hibernate, then
 * check, after a fixed wait, the rows written to the order tables and to work_instruction_status.
 * Each test truncates its target tables and builds data in one or two Hibernate sessions. It then
 * sleeps 65 seconds and queries the tables with SQL. setUp decides whether ECI is initialized; if
 * it is not, every test logs and returns without asserting anything. The create methods store the
 * work assignment, work instruction and CHE short name in instance fields, which the check methods
 * read back.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.eventbus.processors.TeamsTestCase;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class EventToOrdersTransformerSaTestSuite extends TeamsTestCase {

	public EventToOrdersTransformerSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}


	/**
	 * Expects one ENTERED asc_orders row and one work_instruction_status row after an ASC yard
	 * move is planned and assigned.
	 */
	public void testTransformerForAscOrderAndWI() throws BizViolation, InterruptedException {
		if (!_isInitialized) {
			LOGGER.debug("Skipping test");
			return;
		}
		// Truncating first lets the exactly-one-row checks see only rows produced by this run.
		getDatabaseHelper().execute("truncate table asc_orders");
		getDatabaseHelper().execute("truncate table work_instruction_status");
		createTestForAscData();
		// Gives the processing that writes the tables time to run before the rows are checked.
		Thread.sleep(WAIT_TIME);
		checkTeamsDatabase(CheKindEnum.ASC);
		LOGGER.debug("Test finished");
	}

	/**
	 * Same flow as the ASC test, but with the carry CHE and WI, checked against agv_orders.
	 */
	public void testTransformerForAgvOrderAndWI() throws BizViolation, InterruptedException {
		if (!_isInitialized) {
			LOGGER.debug("Skipping test");
			return;
		}
		getDatabaseHelper().execute("truncate table agv_orders");
		getDatabaseHelper().execute("truncate table work_instruction_status");
		createTestForAgvData();
		Thread.sleep(WAIT_TIME);
		checkTeamsDatabase(CheKindEnum.AGV);
		LOGGER.debug("Test finished");
	}

	/**
	 * Expects both tables to stay empty after a PLANNED WI and a SENDING work assignment are
	 * committed in separate sessions.
	 */
	public void dontTestTransactionData() throws BizViolation, InterruptedException {
		if (!_isInitialized) {
			LOGGER.debug("Skipping test");
			return;
		}
		getDatabaseHelper().execute("truncate table agv_orders");
		getDatabaseHelper().execute("truncate table work_instruction_status");
		createTestDataForTransactional();
		Thread.sleep(WAIT_TIME);
		checkTeamsDatabaseForTransaction();
		LOGGER.debug("Test finished");
	}

	/**
	 * Runs the same empty-table check against the data built by
	 * createTestDataWithoutWIForTransactional.
	 */
	public void dontTestTransactionWithoutWI() throws BizViolation, InterruptedException {
		if (!_isInitialized) {
			LOGGER.debug("Skipping test");
			return;
		}
		getDatabaseHelper().execute("truncate table agv_orders");
		getDatabaseHelper().execute("truncate table work_instruction_status");
		createTestDataWithoutWIForTransactional();
		Thread.sleep(WAIT_TIME);
		checkTeamsDatabaseForTransaction();
		LOGGER.debug("Test finished");
	}

	/**
	 * The first session commits the WI at PLANNED stage. The second session creates the work
	 * assignment, links it and commits both, so the link is made in a separate transaction.
	 */
	private void createTestDataWithoutWIForTransactional() throws BizViolation {
		startHibernateAtYard1111();
		_testData.reset(false);

		_workInstruction = _testData.getCarryWi();
		_workInstruction.updateWiMoveStage(WiMoveStageEnum.PLANNED);
		_hibernateApi.update(_workInstruction);
		_hibernateApi.flush();
		endHibernate();
		// create task and WA at next hibernate session
		// to make sure transaction are committed on DB.
		startHibernateAtYard1111();
		final Che che = _testData.getCarryChe();
		assertNotNull("che is null.", che);
		_workAssignment = WorkAssignment.create(che);
		_cheShortName = che.getCheShortName();
		assertNotNull("WA could not be created for Che." + che.getCheShortName(), _workAssignment);

		_workInstruction.updateWiItvWorkAssignment(_workAssignment);
		_workAssignment.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);

		_hibernateApi.update(_workInstruction);
		_hibernateApi.flush();
		_hibernateApi.saveOrUpdate(_workAssignment);
		_hibernateApi.flush();
		endHibernate();
	}

	/**
	 * Passes only when neither table received any row.
	 */
	private void checkTeamsDatabaseForTransaction() {
		final String selectStmtOrders = "select * from agv_orders";
		final List ascOrderList = getDatabaseHelper().queryForList(selectStmtOrders);
		assertTrue("there is data in agv_orders.", ascOrderList.isEmpty());

		final String selectForWI = "select * from work_instruction_status ";
		final List wiList = getDatabaseHelper().queryForList(selectForWI);
		assertTrue("there is data in work_instruction_status", wiList.isEmpty());
	}

	private void createTestDataForTransactional() throws BizViolation {
		startHibernateAtYard1111();
		_testData.reset(false);

		_workInstruction = _testData.getCarryWi();

		_workInstruction.updateWiMoveStage(WiMoveStageEnum.PLANNED);
		_hibernateApi.update(_workInstruction);
		_hibernateApi.flush();
		endHibernate();
		// create task and WA at next hibernate session
		// to make sure transaction are committed on DB.
		startHibernateAtYard1111();
		final Che che = _testData.getCarryChe();
		assertNotNull("che is null.", che);
		_workAssignment = WorkAssignment.create(che);
		_cheShortName = che.getCheShortName();
		assertNotNull("WA could not be created for Che." + che.getCheShortName(), _workAssignment);

		_workInstruction.updateWiItvWorkAssignment(_workAssignment);
		_workAssignment.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);

		_hibernateApi.update(_workInstruction);
		_hibernateApi.flush();
		_hibernateApi.saveOrUpdate(_workAssignment);
		_hibernateApi.flush();
		endHibernate();
	}

	/**
	 * Reads the expected keys from the fields set by the create method, then requires exactly one
	 * matching order row and one work instruction status row.
	 */
	private void checkTeamsDatabase(@NotNull final CheKindEnum inCheKindEnum) {
		startHibernateAtYard1111();
		// The keys are read inside a session, which is closed before the SQL queries run.
		final Serializable waGkey = _workAssignment.getWorkassignmentGkey();
		final String cheShortName = _cheShortName;
		final String containerId = _testData.getUnitId();
		final Serializable wiGkey = _workInstruction.getWiGkey();
		endHibernate();
		final String selectStmt;
		if (CheKindEnum.AGV.equals(inCheKindEnum)) {
			// The AGV table keys the container as container_id_1, while the ASC table below uses
			// container_id.
			selectStmt = String.format("select * from agv_orders where wa_ref = %s and che_id = '%s' and status = 'ENTERED' and container_id_1 = '%s' and order_version = 1", waGkey, cheShortName, containerId);
		}
		else if (CheKindEnum.ASC.equals(inCheKindEnum)) {
			selectStmt = String.format("select * from asc_orders where wa_ref = %s and che_id = '%s' and status = 'ENTERED' and container_id = '%s' and order_version = 1", waGkey, cheShortName, containerId);
		}
		else {
			// The return keeps selectStmt definitely assigned for the compiler, since fail is not
			// known to always throw.
			fail(String.format("unsupported che kind(%s)", inCheKindEnum));
			return;
		}

		final List ascOrderList = getDatabaseHelper().queryForList(selectStmt);
		assertNotNull(ascOrderList);
		// Requiring size 1 fails on duplicate rows as well as on a missing row.
		assertTrue("insertion failed.", ascOrderList.size() == 1);

		// The WI row is matched by container id and the WI gkey read from the work instruction.
		final String selectForWI = String.format("select * from work_instruction_status where container_id = '%s' and container_wi_ref = %s", containerId, wiGkey);
		final List wiList = getDatabaseHelper().queryForList(selectForWI);
		assertTrue("updating into work_instruction_status is failed.", wiList.size() == 1);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		resetWorkflowRulesArtifacts();
		_codeTimer.report("BEGIN test: " + getName());
		// The flag only becomes true when ECI is initialized; otherwise every test takes its skip
		// branch.
		if (isEciInitialized()) {
			_isInitialized = true;
		}
	}

	@Override
	protected void tearDown() throws Exception {
		// The flag is cleared before the superclass teardown.
		_isInitialized = false;
		super.tearDown();
	}

	/**
	 * Links the carry WI to a new work assignment for the carry CHE through the ITV
	 * work-assignment setter.
	 */
	private void createTestForAgvData() throws BizViolation {
		startHibernateAtYard1111();
		_testData.reset(true);


		final Che che = _testData.getCarryChe();
		assertNotNull("che is null.", che);
		_cheShortName = che.getCheShortName();
		_workInstruction = _testData.getCarryWi();
		_workAssignment = WorkAssignment.create(che);
		assertNotNull("WA could not be created for Che." + che.getCheShortName(), _workAssignment);
		_workInstruction.updateWiItvWorkAssignment(_workAssignment);
		_hibernateApi.update(_workInstruction);

		// The status is set before saveOrUpdate, and the flush writes both entities before the
		// session ends.
		_workAssignment.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);
		_hibernateApi.saveOrUpdate(_workAssignment);
		_hibernateApi.flush();
		endHibernate();
	}

	/**
	 * Plans a unit yard move and links it to a new work assignment for the fetch CHE through the
	 * CHE work-assignment setter.
	 */
	private void createTestForAscData() throws BizViolation {
		startHibernateAtYard1111();
		_testData.reset(true);


		final Che che = _testData.getFetchChe();
		assertNotNull("che is null.", che);
		_cheShortName = che.getCheShortName();
		_workInstruction = ControlTestUtils.planUnitYardMove(_testData.getUyv(), _testData.getDestination());
		_workAssignment = WorkAssignment.create(che);
		assertNotNull("WA could not be created for Che." + che.getCheShortName(), _workAssignment);

		_workInstruction.updateWiCheWorkAssignment(_workAssignment);
		_hibernateApi.update(_workInstruction);

		_workAssignment.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);
		_hibernateApi.saveOrUpdate(_workAssignment);
		_hibernateApi.flush();
		endHibernate();
	}

	private final BasicInterBlockJobTestData _testData = BasicInterBlockJobTestData.getTestData();
	private final CodeTimer _codeTimer = new CodeTimer(LOGGER);
	private WorkAssignment _workAssignment;
	private WorkInstruction _workInstruction;
	private String _cheShortName;
	private boolean _isInitialized;
	/**
	 * 60 * 1000 + 5000 = 65,000 ms.
	 */
	private static final int WAIT_TIME = (60 * 1000) + 5000;

	private static final Logger LOGGER = Logger.getLogger(EventToOrdersTransformerSaTestSuite.class);

	static {
		// Forces DEBUG so the skip and finish messages are always logged.
		LOGGER.setLevel(Level.DEBUG);
	}
}
