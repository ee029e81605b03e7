/*
 * Integration test that loads a Groovy library as a global extension, runs it to build an AGV
 * problem snapshot, and checks that snapshot against one read from the integration spreadsheet.
 * setUp registers the extension from a test data file, and tearDown deletes it under the same
 * name. The test resolves the extension through the portal's extension service and class provider
 * inside a Hibernate session, then passes the resulting snapshot to the comparison routine. Most
 * checks go one way: every name in the library snapshot must exist in the spreadsheet snapshot,
 * but extra spreadsheet entries still pass.
 */
package com.talbero.control.portal.optimization.agv.snapshot.configuration;

import com.talbero.argo.ContextHelper;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.portal.optimization.agv.AbstractAgvModelConfigurationReader;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtSchedulerParameterProfile;
import com.talbero.control.portal.optimization.agv.model.IAhtTrafficRegime;
import com.talbero.control.portal.optimization.agv.model.IAhtWorkerType;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.IPeriod;
import com.talbero.control.portal.optimization.agv.util.AbstractAgvExcelReader;
import com.talbero.control.portal.optimization.agv.util.AgvExcelFileReader;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.extension.handler.IExtensionContext;
import com.talbero.extension.handler.IExtensionResponse;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.extension.portal.IExtensionService;
import com.talbero.external.framework.EExtensionCallback;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.test.ManualHibernateTestCase;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.yard.YardPropertyKeys;

import java.io.File;
import java.util.Map;

import org.apache.log4j.Logger;

public class AgvModelConfigurationReaderSaTestSuite extends ManualHibernateTestCase {

	public AgvModelConfigurationReaderSaTestSuite(final String inS) {
		super(inS);
	}

	/**
	 * The extension is registered after the base setup for each test, so the lookup in the test
	 * method can find it by LIBRARY_EXT_NAME.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		createLibraryCodeExtension();
	}

	/**
	 * Removes the extension that setUp registered, matching it by LIBRARY_EXT_NAME.
	 */
	@Override
	protected void tearDown() throws Exception {
		removeLibraryCodeExtension();
	}

	/**
	 * The lookup and the snapshot read run between startHibernate and endHibernate. If the lookup
	 * returns null (no thread user context) or an object that is not an
	 * AbstractAgvModelConfigurationReader, no assertion runs. If the extension is missing,
	 * BizViolation is thrown out of the test instead.
	 */
	public void testReadAgvModelConfigurationRead() throws BizViolation {
		startHibernate();

		Object libraryObj = getAgvModelConfigurationReaderLibrary();
		if (libraryObj instanceof AbstractAgvModelConfigurationReader) {
			AbstractAgvModelConfigurationReader library = (AbstractAgvModelConfigurationReader) libraryObj;
			// The library builds its own snapshot here; a null result fails at the next assertion,
			// before any comparison runs.
			AhtProblemSnapshot snapshot = library.readAgvModelConfiguration();
			assertNotNull(snapshot);
			compareLibraryGeneratedModelWithExcelModel(snapshot);
		}
		
		endHibernate();
	}

	/**
	 * The spreadsheet snapshot is the reference. Each block asserts that the library collection is
	 * non-empty, then looks up every library entry's name key in the matching spreadsheet
	 * collection. For example, a library with two move kinds passes against a spreadsheet with
	 * five, as long as both of its names appear there.
	 */
	private void compareLibraryGeneratedModelWithExcelModel(final AhtProblemSnapshot inLibrarySnapshot) throws BizViolation {
		AbstractAgvExcelReader excelReader = new AgvExcelFileReader(new File(AgvTestUtils.getAgvModelIntegrationSpreadsheetName()));
		AhtProblemSnapshot excelSnapshot = excelReader.readAgvModel();
		assertNotNull("Excel Generated Agv Model is null!", excelSnapshot);

		// test IMoveKinds
		assertTrue(inLibrarySnapshot.getMoveKinds().size() > 0);
		for (IMoveKind moveKind : inLibrarySnapshot.getMoveKinds()) {
			assertTrue("Could not match: " + moveKind, excelSnapshot.getMoveKinds().containsKey(moveKind.getNameKey()));
		}
		// test IAhtDriveStages
		assertTrue(inLibrarySnapshot.getAgvDriveStages().size() > 0);
		for (IAhtDriveStage driveStage : inLibrarySnapshot.getAgvDriveStages()) {
			assertTrue("Could not match: " + driveStage, excelSnapshot.getAgvDriveStages().containsKey(driveStage.getNameKey()));
		}
		// test ITransferTypes
		assertTrue(inLibrarySnapshot.getTransferTypes().size() > 0);
		for (ITransferType transferType : inLibrarySnapshot.getTransferTypes()) {
			assertTrue("Could not match: " + transferType, excelSnapshot.getTransferTypes().containsKey(transferType.getNameKey()));
		}
		// test IAhtJobStepTypes
		assertTrue(inLibrarySnapshot.getJobStepTypes().size() > 0);
		for (IAhtJobStepType jobStepType : inLibrarySnapshot.getJobStepTypes()) {
			assertTrue("Could not match: " + jobStepType, excelSnapshot.getJobStepTypes().containsKey(jobStepType.getNameKey()));
		}
		// test IAhtJobStepModels
		assertTrue(inLibrarySnapshot.getJobStepModels().size() > 0);
		// Job step models are compared only by count, so two sets of equal size but different
		// content still pass.
		assertEquals(inLibrarySnapshot.getJobStepModels().size(), excelSnapshot.getJobStepModels().size());
		//test IAhtControlActionTypes, except the asynchronous dispatch types
		assertTrue(inLibrarySnapshot.getAgvControlActionTypes().size() > 0);
		// The two asynchronous dispatch action types are exempt from the spreadsheet match; every
		// other action type name must appear there.
		for(IAhtControlActionType actionType: inLibrarySnapshot.getAgvControlActionTypes()) {
			if (!"DispatchIdleAsynchronous".equals(actionType.getNameKey()) &&
				!"DispatchBusyAsynchronous".equals(actionType.getNameKey())) {
				assertTrue("Could not match: " + actionType, excelSnapshot.getAgvControlActionTypes().containsKey(actionType.getNameKey()));
			}
		}
		//test IZoneTypes
		assertTrue(inLibrarySnapshot.getZoneTypes().size() > 0);
		for(IZoneType zoneType : inLibrarySnapshot.getZoneTypes()) {
			assertTrue("Could not match: " + zoneType, excelSnapshot.getZoneTypes().containsKey(zoneType.getNameKey()));
		}
		// test IPeriods
		assertTrue(inLibrarySnapshot.getPeriods().size() > 0);
		for (IPeriod period : inLibrarySnapshot.getPeriods()) {
			assertTrue("Could not match: " + period, excelSnapshot.getPeriods().containsKey(period.getNameKey()));
		}
		// test parking types
		assertTrue(inLibrarySnapshot.getParkingTypes().size() > 0);
		for (IAhtInstructionType parkingType : inLibrarySnapshot.getParkingTypes()) {
			assertTrue("Could not match: " + parkingType, excelSnapshot.getParkingTypes().containsKey(parkingType.getNameKey()));
		}
		// test deferral types
		assertTrue(inLibrarySnapshot.getDeferralTypes().size() > 0);
		for (IAhtWorkerType deferralType : inLibrarySnapshot.getDeferralTypes()) {
			assertTrue("Could not match: " + deferralType, excelSnapshot.getDeferralTypes().containsKey(deferralType.getNameKey()));
		}
		// test profile names
		assertTrue(inLibrarySnapshot.getProfileNames().size() > 0);
		for (IAhtSchedulerParameterProfile profileName : inLibrarySnapshot.getProfileNames()) {
			assertTrue("Could not match: " + profileName, excelSnapshot.getProfileNames().containsKey(profileName.getNameKey()));
		}
		// test traffic regime names
		assertTrue(inLibrarySnapshot.getTrafficRegimeNames().size() > 0);
		for (IAhtTrafficRegime trafficRegimeName : inLibrarySnapshot.getTrafficRegimeNames()) {
			assertTrue("Could not match: " + trafficRegimeName, excelSnapshot.getTrafficRegimeNames().containsKey(trafficRegimeName.getNameKey()));
		}
		// test Empty Maneuver Characteristics
		assertTrue(inLibrarySnapshot.getEmptyManeuverCharacteristics().size() > 0);
		// Both the key and the value must match. A key missing from the spreadsheet fails at the
		// containsKey check, before the spreadsheet's Double is looked up and unboxed.
		for (Map.Entry<String, Double> snapshotManeuverCharacteristic : inLibrarySnapshot.getEmptyManeuverCharacteristics().entrySet()) {
			assertTrue("Map Key could not be found: " + snapshotManeuverCharacteristic.getKey(), excelSnapshot.getEmptyManeuverCharacteristics().containsKey(snapshotManeuverCharacteristic.getKey()));
			double snapshotManeuverCharacteristicValue = snapshotManeuverCharacteristic.getValue();
			double excelManeuverCharacteristicValue = excelSnapshot.getEmptyManeuverCharacteristics().get(snapshotManeuverCharacteristic.getKey());
			assertEquals("Map Value did not match!", snapshotManeuverCharacteristicValue, excelManeuverCharacteristicValue);
		}
		// test Laden Maneuver Characteristics
		assertTrue(inLibrarySnapshot.getLadenManeuverCharacteristics().size() > 0);
		for (Map.Entry<String, Double> snapshotManeuverCharacteristic : inLibrarySnapshot.getLadenManeuverCharacteristics().entrySet()) {
			assertTrue("Map Key could not be found: " + snapshotManeuverCharacteristic.getKey(), excelSnapshot.getLadenManeuverCharacteristics().containsKey(snapshotManeuverCharacteristic.getKey()));
			double snapshotManeuverCharacteristicValue = snapshotManeuverCharacteristic.getValue();
			double excelManeuverCharacteristicValue = excelSnapshot.getLadenManeuverCharacteristics().get(snapshotManeuverCharacteristic.getKey());
			assertEquals("Map Value did not match!", snapshotManeuverCharacteristicValue, excelManeuverCharacteristicValue);
		}
		//test getActionStagingThroughPeriods
		assertTrue(inLibrarySnapshot.getActionStagingThroughPeriods().size() > 0);
		// From here the checks stay inside the library snapshot: every action type name must have
		// an entry in the staging-by-period map. The blocks below repeat this for PM contribution,
		// early and late fetch penalties, and transition penalties.
		for (IAhtControlActionType actionType: inLibrarySnapshot.getAgvControlActionTypes()) {
			assertTrue("Could not match: " + actionType, inLibrarySnapshot.getActionStagingThroughPeriods().containsKey(actionType.getNameKey()));
		}
		//test getActionContributionToPMCount
		assertTrue(inLibrarySnapshot.getActionContributionToPMCount().size() > 0);
		for (IAhtControlActionType actionType: inLibrarySnapshot.getAgvControlActionTypes()) {
			assertTrue("Could not match: " + actionType, inLibrarySnapshot.getActionContributionToPMCount().containsKey(actionType.getNameKey()));
		}
		//test getMoveKindPriorityProfiles
		assertTrue(inLibrarySnapshot.getMoveKindPriorityProfiles().size() > 0);
		// Priority profiles are keyed by move kind name rather than by action type name.
		for (IMoveKind moveKind: inLibrarySnapshot.getMoveKinds()) {
			assertTrue("Could not match: " + moveKind, inLibrarySnapshot.getMoveKindPriorityProfiles().containsKey(moveKind.getNameKey()));
		}
		//test getEarlyFetchPenalties
		assertTrue(inLibrarySnapshot.getEarlyFetchPenalties().size() > 0);
		for (IAhtControlActionType actionType: inLibrarySnapshot.getAgvControlActionTypes()) {
			assertTrue("Could not match: " + actionType, inLibrarySnapshot.getEarlyFetchPenalties().containsKey(actionType.getNameKey()));
		}
		//test getLateFetchPenalties
		assertTrue(inLibrarySnapshot.getLateFetchPenalties().size() > 0);
		for (IAhtControlActionType actionType: inLibrarySnapshot.getAgvControlActionTypes()) {
			assertTrue("Could not match: " + actionType, inLibrarySnapshot.getLateFetchPenalties().containsKey(actionType.getNameKey()));
		}
		//test getTransitionPenalties
		assertTrue(inLibrarySnapshot.getTransitionPenalties().size() > 0);
		for (IAhtControlActionType actionType: inLibrarySnapshot.getAgvControlActionTypes()) {
			assertTrue("Could not match: " + actionType, inLibrarySnapshot.getTransitionPenalties().containsKey(actionType.getNameKey()));
		}
	}


	/**
	 * Reads the Groovy source from the test data path and logs it at info level. It then creates
	 * or updates a LIBRARY-type extension at global scope under LIBRARY_EXT_NAME.
	 */
	private void createLibraryCodeExtension() {
		UserContext userContext = getTestUserContext();
		final String groovy = TestFileUtils.getFileContentsAsString(LIBRARY_FILE);
		LOGGER.info(groovy);
		ExtensionTestUtils.createOrUpdateExtension(userContext, "LIBRARY", ExtensionLanguageEnum.GROOVY, LIBRARY_EXT_NAME, groovy, ScopeCoordinates.GLOBAL_SCOPE);
	}

	/**
	 * Resolves the registered library and returns an instance of its class. It uses the thread's
	 * user context, whereas createLibraryCodeExtension uses the test user context, and it returns
	 * null when there is no thread context.
	 */
	private Object getAgvModelConfigurationReaderLibrary() throws BizViolation {
		UserContext userContext = ContextHelper.getThreadUserContext();
		if (userContext == null) {
			return null;
		} else {
			MessageCollector mc = MessageCollectorFactory.createMessageCollector();
			// The extensionService bean is cast to its generic interface without a type check.
			IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse> extensionService = (IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse>) PortalApplicationContext.getBean("extensionService");
			IExtension extension = extensionService.findLibraryByName(userContext, mc, LIBRARY_EXT_NAME);
			if (extension != null) {
				IExtensionClassProvider extensionClassProvider = (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");
				return extensionClassProvider.getExtensionClassInstance(extension);
			} else {
				// A library missing under LIBRARY_EXT_NAME raises NO_ACTIVE_EXTENSION, with that
				// name as the message parameter.
				throw BizViolation.create(YardPropertyKeys.NO_ACTIVE_EXTENSION, (Throwable)null, LIBRARY_EXT_NAME);
			}
		}
	}

	private void removeLibraryCodeExtension() {
		ExtensionTestUtils.deleteExtension(LIBRARY_EXT_NAME);
	}

	/**
	 * Groovy source that is loaded into the extension; TestFileUtils resolves this path.
	 */
	private static final String LIBRARY_FILE = "testdata/groovy/agv/alldb/AgvModelConfigurationReaderOld.groovy";
	/**
	 * The one name shared by create, lookup and delete; changing it in only one of those places
	 * would make the lookup throw.
	 */
	private static final String LIBRARY_EXT_NAME = "AgvModelConfigurationReaderTest";
	private static final Logger LOGGER = Logger.getLogger(AgvModelConfigurationReaderSaTestSuite.class);

}
