/*
 * Checks that the AGV scheduler sends the carry CHE of the default rail load data to park in the
 * track plan transfer zone. setUp points yard 1111 at a fixed model, loads the system job step
 * configurations and problem solutions, installs a Groovy library extension and clears the yard's
 * live positionable cache. runRailOperation prepares the data, the rail layout and the CHE
 * position in separate Hibernate sessions, then runs the scheduler outside any session.
 * assertAgvParkedAtRailTz then opens a new session to read back the reposition work the run
 * produced.
 */
package com.talbero.control.portal.optimization.agv.rail;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.data.BasicRailLoadJobTestData;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AgvParkingAtRailSaTestSuite extends BaseControlTestCase {

	public AgvParkingAtRailSaTestSuite(@NotNull final String inS) {
		super(inS);
		// Set in the constructor, so the DEBUG level for this logger is already in place when
		// setUp runs.
		LogUtils.setLogLevel("system.agv.basic", Level.DEBUG);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		changeModelForYard1111(YARD_MODEL_CODE);
		resetWorkflowRulesArtifacts();
		ControlTestUtils.loadSystemProvidedJobStepConfigurations();
		ControlTestUtils.loadSystemProvidedProblemSolutions();
		createAgvModelConfigurationCodeExtension();
		// Turned back off in tearDown before super.tearDown, so the extra logging stays within
		// this test case.
		AgvTestUtils.setMoreVerboseLogging(true);

		// Runs inside a yard 1111 session so ContextHelper can supply the thread's yard key;
		// throwIfError turns any failure in the runnable into a setUp failure.
		sessionForYard1111().invokeRunnable(() -> {
			YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());
		}).throwIfError();
	}

	@Override
	protected void tearDown() throws Exception {
		AgvTestUtils.setMoreVerboseLogging(false);
		super.tearDown();
	}

	public void testAgvParkingAtRailTz() throws BizViolation {
		BasicRailLoadJobTestData testData = BasicRailLoadJobTestData.getDefaultData();
		runRailOperation(testData);
	}

	private void runRailOperation(BasicRailLoadJobTestData inTestData) throws BizViolation {
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllAhts();
		// The data is reset only after all AHTs are purged, and the pool gkey returned next is
		// kept in _agvPoolGkey for the scheduler run.
		inTestData.reset();
		ControlTestUtils.findOrCreatePow("YARD", inTestData.getCarryChe().getChePool());
		_agvPoolGkey = AgvTestUtils.assignItvPoolForPow(inTestData);
		endHibernate();

		try {
			startHibernateAtYard1111();
			ControlRailTestUtils.layoutRailYard();
			endHibernate();

			startHibernateAtYard1111();
			AgvTestUtils.positionAhtAtTz(inTestData.getCarryChe(), inTestData.getTrackPlanTzName());

			// 20 * 60 evaluates to 1200, the amount handed to incrementByMinute, so the carry work
			// instruction's estimated move time lies well after the current time.
			inTestData.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 20 * 60));
			
		} finally {
			endHibernate();
		}

		// Runs after every session above has ended; 2 * 60 * 1000L is 120000 ms, the two-minute
		// timeout given to the scheduler.
		ISolveStatusEvent solveStatusEvent = ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey, 2 * 60 * 1000L);
		AgvTestUtils.assertParkingControlAction(solveStatusEvent, inTestData.getCarryCheName());
		assertAgvParkedAtRailTz(inTestData.getCarryCheGkey(), inTestData.getTrackPlanTzName());
	}

	private void assertAgvParkedAtRailTz(Serializable inAgvGKey, String inTrackPlanTz) throws BizViolation {
		startHibernateAtYard1111();
		Che agv = Che.hydrate(inAgvGKey);
		// Only pending ITV_REPOSITION assignments count; an empty list fails the next assertion,
		// and when several exist only the first one is checked.
		List<WorkAssignment> waList = getControlFinder().findPendingWAsForChe(agv, WaMovePurposeEnum.ITV_REPOSITION);
		assertTrue("System should have generated a parking move for AGV=" + agv.getCheShortName(), !waList.isEmpty());
		DriveInstruction di = getControlFinder().findDriveInstructionForWorkAssignment(waList.get(0) );
		assertNotNull(di);
		// Walks up from the drive instruction's bin to its ancestor at level 2 (a long literal);
		// that ancestor's name must equal the track plan TZ name.
		AbstractBin parkedBlock = di.getDiPosition().getPosBin().findAncestorBinAtLevel(2l);
		assertNotNull(parkedBlock);
		assertTrue("AGV is not parked at Rail TZ, instead parked at=" + di.getDiPosition().getPosSlot(), inTrackPlanTz.equals(parkedBlock.getAbnName()));
		endHibernate();
	}

	private void createAgvModelConfigurationCodeExtension() {
		UserContext userContext = getTestUserContext();
		String groovy = TestFileUtils.getFileContentsAsString(READ_CONFIGURATION_LIBRARY_FILE);
		LOGGER.debug(groovy);
		// Registered at global scope as a LIBRARY under READ_CONFIGURATION_LIBRARY_NAME, using the
		// Groovy text read from READ_CONFIGURATION_LIBRARY_FILE.
		ExtensionTestUtils.createOrUpdateExtension(userContext, "LIBRARY", ExtensionLanguageEnum.GROOVY, READ_CONFIGURATION_LIBRARY_NAME, groovy, ScopeCoordinates.GLOBAL_SCOPE);
	}

	private static final String READ_CONFIGURATION_LIBRARY_NAME = "AgvRailModelConfigurationReader";
	private static final String READ_CONFIGURATION_LIBRARY_FILE = "extension/system/agv/rail/AgvRailModelConfigurationReader.groovy";

	private Serializable _agvPoolGkey;

	private static final String YARD_MODEL_CODE = "47973";


	private static final Logger LOGGER = Logger.getLogger(AgvParkingAtRailSaTestSuite.class);

}
