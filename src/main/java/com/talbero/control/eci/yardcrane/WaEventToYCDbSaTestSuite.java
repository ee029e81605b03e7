/*
 * Puts a work assignment for the test data's fetch CHE into status SENDING, then polls the
 * yardcrane1 ECS database until exactly one matching transport order appears. setUp sets
 * _isInitialized only when a yard crane adapter type is configured. The test checks that flag and
 * returns early when it is false, and tearDown clears it. The first step stores the WA and the CHE
 * short name in fields so the second step can build its query from them.
 */
package com.talbero.control.eci.yardcrane;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.util.DbEcsTestMethods;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Collection;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class WaEventToYCDbSaTestSuite extends BaseControlTestCase {

	private static final Logger LOGGER = Logger.getLogger(WaEventToYCDbSaTestSuite.class);
	private final BasicInterBlockJobTestData _testData = BasicInterBlockJobTestData.getTestData();
	private final CodeTimer _codeTimer = new CodeTimer(LOGGER);
	private WorkAssignment _workAssignment;
	private String _cheShortName;
	private boolean _isInitialized; // This means test-initialization is ﬁnished
	/**
	 * 1000 * 65 = 65,000 ms, the longest time waitForQueryResult polls for the order row.
	 */
	private static final int WAIT_TIME = 1000 * 65;
	private final DbEcsTestMethods _ycEciTestMethods = new DbEcsTestMethods("yardcrane1");

	public WaEventToYCDbSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	static {
		LOGGER.setLevel(Level.DEBUG);
	}

	public void testTransformerForAscOrderAndWi() throws BizViolation, InterruptedException {
		if (!_isInitialized) {
			// That implies a fail in setup
			LOGGER.debug("Skipping test");
			return;
		}
		createTestForAscData();
 		assertYcDatabaseStateIsCorrect();
		LOGGER.debug("Test finished");
	}

	@Override
	protected void setUp() throws Exception {

		// Skip the rest of setup if no yard crane adapter is configured.
		super.setUp();
		if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("yardcrane")) {
			// Leaving before _isInitialized is set makes the test skip instead of fail.
			return;
		}

		resetWorkflowRulesArtifacts();
		_codeTimer.report("BEGIN test: " + getName());
		_isInitialized = true;
	}

	@Override
	protected void tearDown() throws Exception {

		_isInitialized = false;
		super.tearDown();
	}

	private void assertYcDatabaseStateIsCorrect() {
		// The WA key, CHE name and unit id are read inside a session and held in locals for use
		// after endHibernate closes it.
		startHibernateAtYard1111();
		Serializable waGkey = _workAssignment.getWorkassignmentGkey();
		String cheShortName = _cheShortName;
		String containerId = _testData.getUnitId();
		endHibernate();

		// wa_ref goes in unquoted as a number, while che_id and container_id are quoted strings;
		// only a version-1 row in ENTERED status counts.
		String selectStmt = String.format("select * from yc_transport_orders where wa_ref = %s and che_id = '%s' and to_status = 'ENTERED' and container_id = '%s' and to_version = 1",
				waGkey, cheShortName, containerId);

		Collection orderList = _ycEciTestMethods.waitForQueryResult(selectStmt, WAIT_TIME);
		assertNotNull(orderList);
		// Exactly one row must match, so both zero rows and a duplicate order fail.
		assertTrue("insertion failed", orderList.size() ==1);
	}

	private void createTestForAscData() throws BizViolation {

		startHibernateAtYard1111();
		// reset(true) restores the shared test data before the CHE and unit are read from it.
		_testData.reset(true);
		Che che = _testData.getFetchChe();
		assertNotNull("che is null", che);
		_cheShortName = che.getCheShortName();
		// The WI comes from planning the unit's yard visit to the test destination.
		WorkInstruction workInstruction = ControlTestUtils.planUnitYardMove(_testData.getUyv(), _testData.getDestination());
		_workAssignment = WorkAssignment.create(che);
		assertNotNull("WA could not be created for Che: " + che.getCheShortName(), _workAssignment);
		// The WI is linked to the new WA and saved before the WA status is set to SENDING, and
		// flush writes both to the database before endHibernate.
		workInstruction.updateWiCheWorkAssignment(_workAssignment);
		_hibernateApi.update(workInstruction);
		_workAssignment.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);
		_hibernateApi.saveOrUpdate(_workAssignment);
		_hibernateApi.flush();
		endHibernate();
	}
}
