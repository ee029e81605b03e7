/*
 * Tests for AGV input calculator builders, run against a real problem snapshot rather than a
 * mocked one. loadDefaultSnapshot builds a fresh snapshot for each test. It gives the snapshot a
 * drive time manager and the AGV_ADVANCED scheduler type, then loads a configuration reader from a
 * Groovy script resource. It fills the snapshot's named index sets from that reader and finally
 * adds the reader's matrix configuration calculators. The first test runs the agenda group 1
 * builder with EasyMock planner and control action builder mocks. The second adds two moves and
 * inspects the dispatch job action matrix built by DispatchJobActionInputCalculator.
 */
package com.talbero.control.portal.optimization.agv.calculators.advanced;

import com.google.common.io.ByteStreams;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.dtm.DriveTimeManager;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.IAgvModelConfigurationReader;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.AhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtSchedulerParameterProfile;
import com.talbero.control.portal.optimization.agv.model.IAhtTrafficRegime;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtWorkerType;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.IPeriod;
import com.talbero.control.portal.optimization.agv.util.AgvAssertionCollector;
import com.talbero.control.portal.optimization.aht.calculators.DispatchJobActionInputCalculator;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.extension.invocation.dynamiccode.groovy.DefaultGroovyScriptParser;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.framework.util.io.ResourceUtils;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.springframework.core.io.Resource;

public class AgvInputCalculatorBuilderSaTestSuite extends BaseTestCase {

	public AgvInputCalculatorBuilderSaTestSuite( @NotNull String inTestName ) {
		super( inTestName );
	}

	/**
	 * Calls super.setUp first so the base test case is ready before the more verbose AGV logging
	 * is switched on.
	 */
	public void setUp( ) throws Exception {
		super.setUp( );
		AgvTestUtils.setMoreVerboseLogging( true );
	}

	/**
	 * Each call creates a new snapshot and parses the Groovy reader again, so tests never share
	 * snapshot or reader state.
	 */
	private AhtProblemSnapshot loadDefaultSnapshot( ) {

		AhtProblemSnapshot snapshot = initSnapshot( );

		AgvAssertionCollector assertionCollector = new AgvAssertionCollector();
		IAgvModelConfigurationReader configReader = getConfigurationReader();

		// The named sets are installed before the configuration calculators are added; the reader
		// is non-null here because getConfigurationReader stops the test through fail when loading
		// fails.
		initEnumeratedModelDimensions( snapshot, configReader );
		initConfigCalculators( snapshot, assertionCollector, configReader );

		return snapshot;
	}

	/**
	 * Set up an instance of AhtProblemSnapshot, initialize its fields.
	 * @return an initialized snapshot
	 */
	private AhtProblemSnapshot initSnapshot( ) {
		// The drive time manager comes from the public getDriveTimeManager, so a subclass can
		// supply a different one.
		AhtProblemSnapshot snapshot = new AhtProblemSnapshot( );
		snapshot.setDriveTimeManager( getDriveTimeManager( ) );
		snapshot.setSchedulerTypeEnum( AhtSchedulerTypeEnum.AGV_ADVANCED );
		return snapshot;
	}

	/**
	 * Obtain the configuration calculator's IDs from the configuration reader and install them into the snapshot.
	 *
	 * @param inSnapshot        - the snapshot into which newly constructed calculators will be accumulated.
	 * @param inAssertionCollector - an assertion collector (not used here).
	 * @param inConfigReader    - the configuration holding the set of IDs.
	 */
	private void initConfigCalculators( AhtProblemSnapshot inSnapshot, AgvAssertionCollector inAssertionCollector, IAgvModelConfigurationReader inConfigReader ) {

		// One bad ID does not stop the loop: a null calculator is skipped and any Exception is
		// swallowed without logging, so the snapshot can end up with fewer calculators than there
		// are registered IDs.
		for ( String name : inConfigReader.getRegisteredMatrixConfigIDs( ) ) {
			// Continue on error and try the remaining calculators
			try {
				ISnapshotCalculator configCalculator = inConfigReader.createNamedMatrix( name );
				if ( configCalculator == null ) continue;
				inSnapshot.addConfigurationCalculator( configCalculator );
			} catch (Exception e) {
				// calculators that fail to build are skipped
			}
		}
	}

	/**
	 * Initialize the enumerated model dimensions (moving parts) of the snapshot, work from what is provided by the model config reader (per supplied configuration)
	 *
	 * @param inSnapshot     - the snapshot into which new named sets will be installed.
	 * @param inConfigReader - the configuration holding the sets.
	 */

	private void initEnumeratedModelDimensions( AhtProblemSnapshot inSnapshot, IAgvModelConfigurationReader inConfigReader ) {

		// Unlike the calculator loop, the first Exception here is logged and ends the loop, so the
		// remaining sets stay unloaded and the snapshot is returned partly filled.
		for ( String name : inConfigReader.getRegisteredNamedSetIDs( ) )
		{
			try {
				List<IIndexableObject> namedSet = inConfigReader.createNamedSet( name );
				// A null or empty set is skipped before it is matched, so it never reaches the
				// fail call for unknown names.
				if ( namedSet == null || namedSet.isEmpty( ) ) continue;
				addNamedSetToSnapshot(inSnapshot, name, namedSet);
			}
			catch ( Exception e ) {
				LOGGER.error(
						"Failed to set up basic AGV model named sets/dimensions from the AGV Scheduler configuration library: " + e

				);
				break;
			}
		}
	}
	/**
	 * Picks the target set by comparing inName with each snapshot index set's getName, in the
	 * fixed order below; the first match wins and every element is cast to that set's element
	 * type. A wrong element type throws ClassCastException, which the caller's catch logs before
	 * breaking. An unmatched name reaches fail, whose AssertionFailedError is an Error, not an
	 * Exception, so it escapes that catch and fails the test.
	 */
	private void addNamedSetToSnapshot(AhtProblemSnapshot inSnapshot, String inName, List<IIndexableObject> inSet) {
		assertNotNull(inSnapshot);
		if ( inSnapshot.getMoveKinds().getName().equals( inName ) ) {
			for ( IIndexableObject obj : inSet ) {
				inSnapshot.getMoveKinds().add( (IMoveKind)obj );
			}
		} else if ( inSnapshot.getAgvDriveStages().getName().equals( inName ) ) {
			for ( IIndexableObject obj : inSet ) {
				inSnapshot.getAgvDriveStages().add( (IAhtDriveStage)obj );
			}
		} else if ( inSnapshot.getAgvControlActionTypes().getName().equals( inName ) ) {
			for ( IIndexableObject obj : inSet ) {
				inSnapshot.getAgvControlActionTypes().add( (IAhtControlActionType)obj );
			}
		} else if ( inSnapshot.getTransferTypes().getName().equals( inName ) ) {
			for ( IIndexableObject obj : inSet ) {
				inSnapshot.getTransferTypes().add( (ITransferType)obj );
			}
		} else if ( inSnapshot.getZoneTypes().getName().equals( inName ) ) {
			for ( IIndexableObject obj : inSet ) {
				inSnapshot.getZoneTypes().add( (IZoneType)obj );
			}
		} else if ( inSnapshot.getPeriods().getName().equals( inName ) ) {
			for ( IIndexableObject obj : inSet ) {
				inSnapshot.getPeriods().add( (IPeriod)obj );
			}
		} else if ( inSnapshot.getProfileNames().getName().equals( inName ) ) {
			for ( IIndexableObject obj : inSet ) {
				inSnapshot.getProfileNames().add( (IAhtSchedulerParameterProfile)obj );
			}
		} else if ( inSnapshot.getTrafficRegimeNames().getName().equals( inName ) ) {
			for ( IIndexableObject obj : inSet ) {
				inSnapshot.getTrafficRegimeNames().add( (IAhtTrafficRegime)obj );
			}
		} else if ( inSnapshot.getParkingTypes().getName().equals( inName ) ) {
			// Parking type elements are cast to IAhtInstructionType, so the reader must supply
			// that type under this set's name.
			for ( IIndexableObject obj : inSet ) {
				inSnapshot.getParkingTypes().add( (IAhtInstructionType)obj );
			}
		} else if ( inSnapshot.getDeferralTypes().getName().equals( inName ) ) {
			// Deferral type elements are cast to IAhtWorkerType.
			for ( IIndexableObject obj : inSet ) {
				inSnapshot.getDeferralTypes().add( (IAhtWorkerType)obj );
			}
		} else if(inSnapshot.getJobStepTypes().getName().equals( inName )){
			for ( IIndexableObject obj : inSet ) {
				inSnapshot.getJobStepTypes().add( (IAhtJobStepType)obj );
			}
		}
		else if(inSnapshot.getJobStepModels().getName().equals( inName )){
			for ( IIndexableObject obj : inSet ) {
				inSnapshot.getJobStepModels().add( (IAhtJobStepModelContext)obj );
			}
		}
		else if(inSnapshot.getZones().getName().equals( inName )){
			for ( IIndexableObject obj : inSet ) {
				inSnapshot.getZones().add( (IAhtZone)obj );
			}
		}
		else if(inSnapshot.getMoves().getName().equals( inName )){
			for ( IIndexableObject obj : inSet ) {
				inSnapshot.getMoves().add( (IAhtMove)obj );
			}
		}
		else if(inSnapshot.getWorkers().getName().equals( inName )){
			for ( IIndexableObject obj : inSet ) {
				inSnapshot.getWorkers().add( (IAhtWorker)obj );
			}
		}
		else {
			// Reached only when no index set in the snapshot carries this name.
			fail("Index name not found in snapshot");
		}
	}

	/**
	 * Instantiate the configuration reader from a GROOVY source we will assume there no compile-time errors.
	 *
	 * @return the configuration reader, or null if it could not be created
	 */
	private IAgvModelConfigurationReader getConfigurationReader( ) {
		// Reads the whole script into a byte array, parses it under the resource's file name and
		// instantiates the resulting class. That class therefore needs a no-argument constructor
		// and must implement IAgvModelConfigurationReader, or the cast fails.
		try {
			Resource resource = ResourceUtils.loadResource( MODEL_CONFIG_READER );
			String resourceName = resource.getFilename( );
			InputStream is = resource.getInputStream( );

			return (IAgvModelConfigurationReader)new DefaultGroovyScriptParser(  ).parseGroovy( resourceName, ByteStreams.toByteArray( is ) ).newInstance( );

		} catch ( Exception e ) {
			// Any failure while loading, parsing, instantiating or casting is turned into a test
			// failure carrying the exception message.
			fail( e.getMessage( ) );
		}
		// Reached only if fail returns; JUnit's fail throws, so callers get a reader or the test
		// stops.
		return null;
	}

	/**
	 * Resource path handed to ResourceUtils.loadResource for the Groovy configuration reader
	 * script.
	 */
	public static final String MODEL_CONFIG_READER = "extension/system/agv/advanced/AgvModelAdvancedConfigurationReader.groovy";

	private static final Logger LOGGER = Logger.getLogger( AgvInputCalculatorBuilderSaTestSuite.class );


	/**
	 * Overridden with an empty body, so BaseTestCase.tearDown is not invoked after each test.
	 */
	@Override
	public void tearDown( ) throws Exception {
	}
	/**
	 * Purpose of this test is to test the input calculator factory.   It uses a bit of a hybrid approach by using EasyMock
	 * to fake a job step planner and a control action builder but using an actual snapshot, to produce and validate the input
	 * calculators created by the factory.
	 */
	public void testInputCalculatorsAgendaGroup1Builder( ) throws Exception {

		//EasyMock up a mock JSM as it is needed, but not really used in this context
		IAhtJobStepPlanner jsmMock = EasyMock.createMock( IAhtJobStepPlanner.class );

		//initialize a snapshot
		IAhtProblemSnapshot snapshot = loadDefaultSnapshot();

		//EasyMock a control action builder
		IAgvControlActionBuilder contrlActionBuilderMock = EasyMock.createMock( IAgvControlActionBuilder.class );


		AssertionCollector assertionCollector = new AssertionCollector();

		// No expectations are recorded before replay, so any call that build makes on either mock
		// throws immediately. The test therefore also checks that building does not touch the
		// planner or the control action builder.
		EasyMock.replay( jsmMock, contrlActionBuilderMock );

		AgvInputCalculatorAgendaGroup1Builder builder = new AgvInputCalculatorAgendaGroup1Builder(  );

		// Whatever the builder reports goes into assertionCollector, which this test does not
		// inspect afterwards.
		List<IIlogInputCalculator> inputCalculators = builder.build( jsmMock, snapshot, contrlActionBuilderMock, assertionCollector );


		// Only the calculator named "lChes" is checked; if the builder returns none with that
		// name, the loop asserts nothing and the test still passes.
		inputCalculators.forEach( new Consumer<IIlogInputCalculator>( ) {
			@Override
			public void accept( IIlogInputCalculator inIIlogInputCalculator ) {

				String calName = inIIlogInputCalculator.getCalculatorName( );

				if("lChes".equals( calName )){

					// Assumes the "lChes" calculator is a BasicIntScalarCalculator; any other type
					// throws ClassCastException here.
					TestCase.assertTrue( ((BasicIntScalarCalculator)inIIlogInputCalculator).getDataAsIntScalar( ) == 0);
				}

			}
		} );

		// With no recorded expectations, verify passes as long as replay mode saw no calls.
		EasyMock.verify( jsmMock, contrlActionBuilderMock );
	}

	public void testGetDispatchJobActionInputCalculator() throws Exception {

		IAhtProblemSnapshot snapshot = loadDefaultSnapshot();

		AhtMove move1 = new AhtMove( "move1", "move1", new AhtInstructionType( "Dispatch" ) );
		AhtMove move2 = new AhtMove( "move2", "move2" , new AhtInstructionType( "Park" ) );
		// These moves become rows 0 and 1 of the matrix, in insertion order. Because the check
		// below expects exactly two rows, the configured move set must add no moves of its own.
		snapshot.getModel().getMoves().add( move1);
		snapshot.getModel().getMoves().add( move2 );

		AssertionCollector assertionCollector = new AssertionCollector();
		DispatchJobActionInputCalculator dispatchCalculator = new DispatchJobActionInputCalculator();
		// The result is cast to BasicIntMatrixCalculator so its raw int[][] can be read.
		BasicIntMatrixCalculator calculator = (BasicIntMatrixCalculator)dispatchCalculator.createDispatchJobActionCalculator( snapshot, assertionCollector );

		int[][] data = calculator.getDataAsIntMatrix();

		assertNotNull( data );
		// Rows correspond to moves (2 here) and columns to control action types, of which there
		// must be at least one.
		assertTrue( "data not loaded", data.length == 2 && data[0].length > 0 );

		IndexSet<IAhtControlActionType> types = snapshot.getModel().getAgvControlActionTypes();

		// Column j maps to the control action type at index baseIndex + j; with a base index of 1,
		// column 0 is the type at index 1. The loop stops at the first type matching "Keep", and
		// if none matches, no cell values are asserted.
		for(int j = 0; j < data[0].length; j++){
			IAhtControlActionType type = snapshot.getModel().getAgvControlActionTypes().getByIndex( types.getBaseIndex() + j );
			if(type.isMatchingAny( Arrays.asList("Keep") )){

				assertNotNull( calculator );

				// Row 0 is move1, whose instruction type is "Dispatch", so its Keep cell must be
				// positive.
				assertTrue( "move1 keep action should be dispatchable", calculator.getDataAsIntMatrix()[0][j] > 0 );
				// Row 1 is move2, with instruction type "Park", so its Keep cell must be zero.
				assertTrue( "move2 keep action should not be dispatchable", calculator.getDataAsIntMatrix()[1][j] == 0 );

				break;
			}
		}

	}

	/**
	 * Supplies a new DriveTimeManager on every call; initSnapshot uses it for each freshly built
	 * snapshot.
	 */
	public IDriveTimeManager getDriveTimeManager(){
		return new DriveTimeManager();
	}

}
