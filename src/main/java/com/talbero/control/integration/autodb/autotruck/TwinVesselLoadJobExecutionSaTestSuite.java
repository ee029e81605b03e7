/*
 * Runs the inherited twin vessel load job scenario against the autodb ECI adapter, with the
 * carrying CHE converted to an autotruck. testTwinLoad loads a transfer-zone decker problem
 * solution, keeps it in a field while the inherited test runs, and deletes it afterwards.
 * resetTestData builds the load data in one session and checks the berthing in a second one. The
 * four check methods assert the ASC and AGV orders and commands that the two-unit load is expected
 * to complete.
 */
package com.talbero.control.integration.autodb.autotruck;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.control.integration.autodb.AutoDbTwinVesselLoadJobExecutionSaTestSuite;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.external.inventory.BaseUnitCarriagePositionCalculator;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerSolveContext;
import com.talbero.yard.business.model.StackBlock;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Test for twin vessel load autotruck job execution.
 *
 */
public class TwinVesselLoadJobExecutionSaTestSuite extends AutoDbTwinVesselLoadJobExecutionSaTestSuite {

	/**
	 * @param inTestName the test name
	 */
	public TwinVesselLoadJobExecutionSaTestSuite( @NotNull String inTestName ) {
		super( inTestName );
	}

	@Override
	public void testTwinLoad() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();

		// If the helper reports true, the test returns here without loading an override or running
		// anything.
		if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged( "autodb" ) ) {
			return;
		}

		try {
			// The override is loaded before delegating so it exists for the whole inherited run;
			// if loading throws, the field stays null and the finally block skips deletion.
			_tzDeckerProblemSolutionOverride = loadTzDeckerOverride();
			super.testTwinLoad();
		}
		finally {
			// Clearing the field after deleting the solution means a later run of this instance
			// cannot delete the same solution twice.
			if ( _tzDeckerProblemSolutionOverride != null ) {
				OptimizationTestUtils.deleteProblemSolution( getTestUserContextAtYrd1111(), _tzDeckerProblemSolutionOverride );
				_tzDeckerProblemSolutionOverride = null;
			}
		}
	}

	@Override
	protected void resetTestData() throws BizViolation {
		// The yard model is switched before any data is rebuilt so the setup below runs against
		// it.
		changeModelForYard1111( "AtrTwVl" );

		// Apply data modifications needed by the integration.
		PersistenceTemplate.RunnableWithTemplate onlySlave = () -> {
			// Existing AHTs are purged before the test data is fetched and reset.
			ControlTestUtils.purgeAllAhts();

			//Setup the twin load job data after purging
			_loadData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();

			// Clear the TZ names before resetting the data
			_loadData.setOrigin1AscBlockTzName( null );
			// Both origin TZ names are null while reset runs and are set to CLTZ_NAME only after
			// it completes.
			_loadData.setOrigin2AscBlockTzName( null );

			_loadData.reset();

			_loadData.setOrigin1AscBlockTzName( CLTZ_NAME );
			_loadData.setOrigin2AscBlockTzName( CLTZ_NAME );

			// Set up the CL transtainer TZ
			StackBlock clTz = ControlTestUtils.initClTranstainerTz( _loadData.getOrigin1AscBlockName(), _loadData.getFetchChe1(), CLTZ_NAME,
					new WiMoveKindEnum[] { WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch } );
			// The CL TZ is created on the first origin block for the first fetch CHE, accepting
			// vessel loads and discharges.
			clTz.updateStkblkDirection( BasicVesselTwinLoadJobTestData.DEFAULT_BLOCK_DIRECTION );
			ControlTestUtils.layoutYardWithBollards();

			// Change the che class of the test che to AutoTruck
			ControlTestUtils.convertToAutoTruck( _loadData.getCarryChe() );

			// Add Security Queue Entry( SSQ )
			ArgoTestUtil.setTRKSSQEcParameter( String.valueOf( 2 ) );
			// Both EC parameters are passed as strings, here 2 and 1.
			ArgoTestUtil.setTRKDIREcParameter( String.valueOf( 1 ) );

			// ufv1 is stacked on ufv2 using ufv2's bin and ufv1's own length; for example, ufv2 at
			// tier 1 puts ufv1 at tier 2.
			LocPosition ufv2Pos = _loadData.getUfv2().getUfvLastKnownPosition();
			// Place ufv1 in the same bin as ufv2, one tier above
			LocPosition ufv1Pos = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(),
					ufv2Pos.getPosBin(),
					null, _loadData.getUfv1().getBasicLength(),
					ufv2Pos.getPosTier() + 1L );
			_loadData.getUfv1().updateLastKnownPosition( ufv1Pos, new Date() );
		};

		// Verify the berthing configuration
		Runnable onlyMaster = () -> {
			// The outbound visit comes from the first carry WI's unit and must be non-null before
			// the vessel visit details are resolved from it.
			CarrierVisit cv = _loadData.getCarryWi1().getWiUfv().getUfvActualObCv();
			assertNotNull( cv );

			VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv( cv );
			VesselVisitBerthing vvb = vvd.getLastBerthing();
			assertNotNull( vvb );

			// The berthing must be starboard-side-to, and the first carry WI's target position
			// must be forward of the second's.
			assertEquals( BerthSideTypeEnum.STARBOARD, vvb.getBrthgShipSideTo() );
			// Test isPos1FwdOnVessel
			assertTrue( getControlManager().isPos1FwdOnVessel( _loadData.getCarryWi1().getWiToPosition(),
					_loadData.getCarryWi2().getWiToPosition() ) );
		};

		// Setup and verification run in separate sessions; throwIfError stops here if setup fails,
		// so verification never sees partial data.
		sessionForYard1111(getEciUserContext()).invokeRunnable( onlySlave ).throwIfError();
		sessionForYard1111(getEciUserContext()).invokeRunnable( onlyMaster ).throwIfError();

		// Log level increased for higher log verbosity.
		Logger.getLogger( ControlManagerPea.class.getName() ).setLevel( Level.TRACE );
		// Nothing in this class resets these TRACE levels afterwards, so they remain raised once
		// the method returns.
		Logger.getLogger( BaseUnitCarriagePositionCalculator.class.getName() ).setLevel( Level.TRACE );

	}

	/**
	 * Checks that the default decker data provider extension exists at global scope, then loads
	 * the problem from the strategy, test data provider and config provider files, with the decker
	 * type and the event and context class names; errors are rethrown before the result is cast.
	 */
	private ProblemSolution loadTzDeckerOverride() {
		return (ProblemSolution) sessionForYard1111().invokeCallable( () -> {
			//ensure data provider is enabled
			ExtensionTestUtils.findAndValidateExtension( SYSTEM_TZ_DECKER_DATA_PROVIDER_EXT_NAME, ScopeCoordinates.GLOBAL_SCOPE );
			return AutomationTestUtils.loadProblemDefinitionInActiveSession( new File( SYSTEM_TZ_DECKER_STRATEGY_FILE ),
					new File( TEST_TZDECKER_DATA_PROVIDER_FILE ),
					new File( SYSTEM_TZ_DECKER_CONFIG_PROVIDER_FILE ),
					TZ_DECKER_TYPE,
					SlotChoiceCompletionEvent.class.getName(),
					TransferZoneDeckerSolveContext.class.getName() );
		} ).throwIfError().getResult();
	}

	@Override
	protected void checkAutoDbAscOrders() throws BizViolation {

		// The first unit moves from AUTODB_ASC_UNIT_1_YARD_SLOT to the CL TZ slot with final
		// argument 1; the second moves from tier 1 of the same row with final argument 3.
		getEciAssertionHelper().assertAscOrderCompleted(
				_fetchAscLoad1WaGkey,
				"ASC01",
				"TEST0000011",
				AUTODB_ASC_UNIT_1_YARD_SLOT,
				AUTODB_ASC_CLTZ_SLOT,
				null, Integer.parseInt( "1" ) );

		getEciAssertionHelper().assertAscOrderCompleted(
				_fetchAscLoad2WaGkey,
				"ASC01",
				"TEST0000012",
				"YARD.01ASC.3.013.1",
				AUTODB_ASC_CLTZ_SLOT,
				null, Integer.parseInt( "3" ) );
	}

	@Override
	protected void checkAutoDbAscCommands() throws BizViolation {

		// The command checks use the same work assignments, units and slots as the order checks,
		// without the final numeric argument.
		getEciAssertionHelper().assertAscCommandCompleted(
				_fetchAscLoad1WaGkey,
				"ASC01",
				"TEST0000011",
				AUTODB_ASC_UNIT_1_YARD_SLOT,
				AUTODB_ASC_CLTZ_SLOT );

		getEciAssertionHelper().assertAscCommandCompleted(
				_fetchAscLoad2WaGkey,
				"ASC01",
				"TEST0000012",
				"YARD.01ASC.3.013.1",
				AUTODB_ASC_CLTZ_SLOT );
	}

	@Override
	protected void checkAutoDbAgvOrders() throws BizViolation {
		// Unladen truck gets a RECEIVE order
		getEciAssertionHelper().assertAgvOrderCompleted(
				_unladenAgvLoadWaGkey,
				"AGV01",
				"RECEIVE",
				"TEST0000011",
				(Long) _loadData.getCarryWi1Gkey(),
				"UNKNOWN",
				"F",
				"TEST0000012",
				(Long) _loadData.getCarryWi2Gkey(),
				"UNKNOWN",
				"R",
				AUTODB_AGV_CLTZ_SLOT,
				getWqNameFromWiGkey( _loadData.getCarryWi1Gkey() ) );

		// Laden truck gets a DELIVER order
		getEciAssertionHelper().assertAgvOrderCompleted(
				_ladenAgvLoadWaGkey,
				"AGV01",
				"DELIVER",
				"TEST0000011",
				(Long) _loadData.getCarryWi1Gkey(),
				"LOWBOLLARD",
				"F",
				"TEST0000012",
				(Long) _loadData.getCarryWi2Gkey(),
				"LOWBOLLARD",
				"R",
				"QCTP.QC101",
				getWqNameFromWiGkey( _loadData.getCarryWi2Gkey() ) );
	}

	@Override
	protected void checkAutoDbAgvCommands() throws BizViolation {
		// The command assertions repeat the two orders' kinds, units and destinations.
		getEciAssertionHelper().assertAgvCommandCompleted(
				_unladenAgvLoadWaGkey,
				"AGV01",
				"RECEIVE",
				"TEST0000011",
				"TEST0000012",
				AUTODB_AGV_CLTZ_SLOT );

		getEciAssertionHelper().assertAgvCommandCompleted(
				_ladenAgvLoadWaGkey,
				"AGV01",
				"DELIVER",
				"TEST0000011",
				"TEST0000012",
				"QCTP.QC101" );
	}

	private static final Category LOGGER = Logger.getLogger( TwinVesselDischargeJobExecutionSaTestSuite.class );

	/**
	 * The same name is used for both origin TZs and for the CL transtainer TZ created in
	 * resetTestData.
	 */
	static final String CLTZ_NAME = "01CL";

	public final static String AUTODB_ASC_CLTZ_SLOT = "CLTP.01CL.1.013.1";
	public final static String AUTODB_ASC_UNIT_1_YARD_SLOT = "YARD.01ASC.3.013.2";
	/**
	 * Unlike the ASC slots, this AGV slot has no final segment and a different middle value, 014.
	 */
	public final static String AUTODB_AGV_CLTZ_SLOT = "CLTP.01CL.1.014";

	/**
	 * These constants are only read by loadTzDeckerOverride.
	 */
	static final String SYSTEM_TZ_DECKER_STRATEGY_FILE = "extension/system/TransferZoneDeckerDefaultSolveStrategy.groovy";
	static final String SYSTEM_TZ_DECKER_CONFIG_PROVIDER_FILE = "extension/system/TransferZoneDeckerDefaultConfigurationProvider.groovy";
	static final String SYSTEM_TZ_DECKER_DATA_PROVIDER_EXT_NAME = "TransferZoneDeckerDefaultDataProvider";
	/**
	 * This test data provider replaces the system data provider file in the loaded problem
	 * definition.
	 */
	static final String TEST_TZDECKER_DATA_PROVIDER_FILE = "test/extension/groovy/TzDeckerNoTwinDeckingRequiredDataProvider.groovy";
	static final String TZ_DECKER_TYPE = "TZ_DECKER";

	static {
		// The logger's level is set once, when the class is loaded.
		LOGGER.setLevel( Level.INFO );
	}

	/**
	 * Set only while testTwinLoad runs, and null otherwise.
	 */
	private ProblemSolution _tzDeckerProblemSolutionOverride;
}
