/*
 * Runs the rail transfer zone decker against a yard built from RGC XML test data and checks which
 * slot, stack, section or block it picks for rail load, rail discharge and cross-track work
 * instructions. The first setUp loads layout and move data into static fields. Every setUp then
 * reimports the bin model, reopens all TPs, clears their stack status and installs the default
 * Groovy strategy and configuration provider; some tests swap these for partly stubbed ones. Most
 * tests block candidate slots one at a time and call doTzDeckerTest, which solves inside a
 * Hibernate session and compares "name.tier" strings. Other tests call data provider or strategy
 * methods by name through InvokerHelper.
 */
package com.talbero.control.business.decking.rail.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.UnitCategoryEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.decking.rail.DefaultRailTransferZoneDeckerSolveContext;
import com.talbero.control.business.decking.rail.IRailTransferZoneDeckerConfigurationProvider;
import com.talbero.control.business.decking.rail.IRailTransferZoneDeckerDataProvider;
import com.talbero.control.business.decking.rail.IRailTransferZoneDeckerSolveContext;
import com.talbero.control.business.decking.rail.IRailTransferZoneDeckerSolveStrategy;
import com.talbero.control.business.rail.RailTransferZoneDeckerCompletionEvent;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.framework.FrameworkConfig;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.logger.LoggerControl;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.FrameworkTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.imdg.Hazards;
import com.talbero.inventory.business.imdg.ImdgClass;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.TbdUnit;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.api.IConfigurationProvider;
import com.talbero.optimization.portal.api.ISolveStrategy;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.external.rail.BaseWorkInstructionApi;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.util.JTSUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.api.IYardManager;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TrackPlan;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Ignore;

/**
 * startHibernateAtYard1111, endHibernate, sessionForYard1111, the yard, facility and complex
 * getters, _hibernateApi and failOnException are not declared in this class, so they come from
 * BaseControlTestCase.
 */
public class RailTzDeckerSaTestSuite extends BaseControlTestCase {
	/**
	 * Created in every setUp to raise logger levels for one test; tearDown calls afterTest on it.
	 */
	LoggerControl _loggers;
	/**
	 * Layout data read by RgcSchedulerTestData on the first setUp; it is applied in its own
	 * session before the move data file.
	 */
	private static final String RGC_LAYOUT_DATA_XML = "testdata/rgcdata/RailTzDeckerLoadDischLayoutData.xml";
	/**
	 * Move data read on the first setUp after all existing moves are purged; the WIs that
	 * prepareOneWi finds by container id and work queue come from this data.
	 */
	private final static String RGC_MOVE_DATA_XML = "testdata/rgcdata/RailTzDeckerLoadDischMoveData.xml";

	/**
	 * Groovy strategy script: setSolveStrategyDefault instantiates it directly, and the
	 * short-timeout, decking-level and createSolveStrategy variants wrap it in a GroovyHelper.
	 */
	private static final String DEFAULT_RAIL_TZ_DECKER_STRATEGY = "/extension/system/decking/rail/RailTransferZoneDeckerSolveStrategy.groovy";
	/**
	 * Data provider script path, used twice: for the static instance that tests call by method
	 * name, and again through setDataProviderFromPath when the problem solver is built.
	 */
	private static final String DEFAULT_RAIL_TZ_DECKER_DATA_PROVIDER = "/extension/system/decking/rail/RailTransferZoneDeckerDataProvider.groovy";
	/**
	 * Configuration provider script, used as is by setConfigProviderDefault and with one stubbed
	 * method by setConfigProviderSmallRange.
	 */
	private static final String CONFIG_PROVIDER_STD = "/extension/system/decking/rail/RailTransferZoneDeckerConfigurationProvider.groovy";
	/**
	 * Stubbed TP decking range (200 cm) for setConfigProviderSmallRange; modifyBinPolygonInvalid
	 * also passes it to JTSUtils.createCircle and shifts a vertex by half of it (200 / 2 = 100).
	 */
	private static final long SMALL_DECKING_RANGE_OVERRIDE = 200L;	// cm

	/**
	 * Copied into _defaultOriginYardPosNameForTbdu by setConfigProviderTbduOrigin; before that
	 * copy the TBDU tests expect no slot, after it they expect slots in the E blocks.
	 */
	private static final String ORIGIN_YARD_POS_NAME_FOR_TBDU_OVERRIDE = "EH4";

	/**
	 * testGetTzsAccessibleFromWiYardPos requires this TZ among those reachable from the rail
	 * load's yard position.
	 */
	private static final String TRANSFER_ZONE_NAME_1 = "RDKTZ1";
	/**
	 * testGetTzsAccessibleFromWiYardPos requires this TZ to be absent from the reachable set.
	 */
	private static final String TRANSFER_ZONE_NAME_2 = "ETZ1";

	/**
	 * JUnit 3 style constructor; the test name is passed on to the base class.
	 */
	public RailTzDeckerSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Builds shared data once, then resets per-test state: bin model, TP move kinds, stack status,
	 * data provider, strategy and configuration provider. Tests leave blocks, tier limits and
	 * move-kind changes behind, and these resets undo them.
	 */
	@Override
	public void setUp() throws Exception {
		super.setUp();
		// A new LoggerControl is made on each test instance because the field is not static;
		// tearDown restores what it changed.
		_loggers = new LoggerControl();
		_loggers.setLevel("com.talbero.extension.decking.rail.tz", Level.TRACE);
		_loggers.setLevel("com.talbero.yard.business.stow2", Level.DEBUG);
		_loggers.setLevel(RailTzDeckerSaTestSuite.class, Level.DEBUG);
		_loggers.setLevel(UnitFacilityVisit.class, Level.DEBUG);

		// tearDown switches distribution back on, so every test runs with it off.
		EventBusTestUtils.setEventDistribution(false); //no Event Distribution for Test

		// The flag is static, so only the first test in this class loader builds layout and move
		// data; later tests take the else branch and reuse _initializedGlobalData.
		if (!_testEnvInitialized) {
			_testEnvInitialized = true;
			// The layout is created in one session and that session is ended before a new one is
			// opened for purging moves and creating move data.
			startHibernateAtYard1111();

			// doTzDeckerTest sets this same value again before its first solve in each call.
			FrameworkTestUtils.updateGlobalConfigSetting(FrameworkConfig.USE_LDC_FOR_BUSINESS_COMPONENTS, Boolean.FALSE);

			// Global RGC data
			_initializedGlobalData = new RgcSchedulerTestData(RGC_LAYOUT_DATA_XML, RGC_MOVE_DATA_XML);
			// Set before initLayoutData so the flag is in effect while the layout is being
			// created.
			_initializedGlobalData._avoidRailCarPlatformDuplication = true;
			_initializedGlobalData.initLayoutData();

			endHibernate();

			startHibernateAtYard1111();

			// purge all existing WIs
			ControlTestUtils.purgeMovesAndHistory();

			_initializedGlobalData.initMoveData();

			// Static and captured once, so later tests can pass the yard key to
			// rebuildLivePositionableCacheForYard without an open session.
			_yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());

			endHibernate();

		} else {
			// Later tests keep all move data and history and only reimport the bin model inside a
			// short session.
			startHibernateAtYard1111();

			// don't clear history but recreate new bin model (snx import)
			_initializedGlobalData.activateBinModelImportedFromSnx();

			endHibernate();
		}

		// Each test instance points at the same shared data object; all tests read track plan, WIs
		// and railcar visits through it.
		_data = _initializedGlobalData;
		// Run on every test so that TPs restricted by an earlier test accept RailLoad, RailDisch
		// and YardMove again.
		setAllTpsToAllowAllMoveKinds();
		// Resets the stack status of every TP so that tier limits and temp blocks from earlier
		// tests are gone.
		clearStackStatusForAllTps();

		// Loaded through the in-memory class cache and reassigned on every test, so state that a
		// test adds to it, such as model moves, does not carry over.
		_groovyDataProviderClassInstance = getDefaultRailTransferZoneDeckerSolveDataProvider();
		LogUtils.setLogLevel(RailTzDeckerSaTestSuite.class, Level.DEBUG);

		// Both defaults are installed again on every test, replacing any stubbed provider or
		// strategy a previous test left in the instance fields.
		setConfigProviderDefault();
		setSolveStrategyDefault();
	}

	/**
	 * Plain Groovy instance of the strategy script with no stubbed methods.
	 */
	protected void setSolveStrategyDefault() throws Exception {
		_solveStrategy = (IRailTransferZoneDeckerSolveStrategy) ArgoTestUtil
			.createGroovyClassInstance(DEFAULT_RAIL_TZ_DECKER_STRATEGY);
	}

	/**
	 * Wraps the strategy script in a GroovyHelper with getMaxAllowedRuntimeSecs stubbed to 1 for
	 * any number of calls; replay must run before as(), otherwise the stub is still in recording
	 * state when the solver calls it.
	 */
	protected void setSolveStrategyShortTimeout() {
		GroovyHelper helper = GroovyHelper.create(DEFAULT_RAIL_TZ_DECKER_STRATEGY, "getMaxAllowedRuntimeSecs");
		final long maxAllowedRuntimeSecsShort = 1L;
		helper.expect("getMaxAllowedRuntimeSecs").andReturn(maxAllowedRuntimeSecsShort).anyTimes();
		helper.replay();
		_solveStrategy = (IRailTransferZoneDeckerSolveStrategy) helper.as(IRailTransferZoneDeckerSolveStrategy.class);
	}

	/**
	 * Stubs getDeckingLevel for any RailTransferZoneDeckerMove argument, so every move is decked
	 * at the given level; with STACK, SECTION or BLOCK the tests expect bin names without a tier
	 * suffix.
	 */
	protected void setSolveStrategyDeckingLevel(IRailTransferZoneDeckerSolveContext.DeckingLevel inDeckingLevel) {
		GroovyHelper helper = GroovyHelper.create(DEFAULT_RAIL_TZ_DECKER_STRATEGY, "getDeckingLevel");
		helper.expect("getDeckingLevel", EasyMock.anyObject(RailTransferZoneDeckerMove.class)).andReturn(inDeckingLevel).anyTimes();
		helper.replay();
		_solveStrategy = (IRailTransferZoneDeckerSolveStrategy) helper.as(IRailTransferZoneDeckerSolveStrategy.class);
	}

	/**
	 * Unstubbed configuration provider script, used by configureProblemSolver for every solve that
	 * a test does not override.
	 */
	protected void setConfigProviderDefault() throws Exception {
		_configProvider = (IRailTransferZoneDeckerConfigurationProvider) ArgoTestUtil
			.createGroovyClassInstance(CONFIG_PROVIDER_STD);
	}

	/**
	 * Stubs only getRailTpDeckingRangeInCm to return 200 for any number of calls, so TPs farther
	 * than that from the anchor are out of reach.
	 */
	protected void setConfigProviderSmallRange() {
		GroovyHelper helper = GroovyHelper.create(CONFIG_PROVIDER_STD, "getRailTpDeckingRangeInCm");
		helper.expect("getRailTpDeckingRangeInCm").andReturn(SMALL_DECKING_RANGE_OVERRIDE).anyTimes();
		helper.replay();
		_configProvider = (IRailTransferZoneDeckerConfigurationProvider) helper.
			as(IRailTransferZoneDeckerConfigurationProvider.class);
	}

	/**
	 * Changes no provider; it only sets the origin yard position name that getDeckerResult puts
	 * into the solve context for TBDU WIs.
	 */
	protected void setConfigProviderTbduOrigin() {
		_defaultOriginYardPosNameForTbdu = ORIGIN_YARD_POS_NAME_FOR_TBDU_OVERRIDE;
	}

	/**
	 * Runs the base tearDown first, then restores logger levels and event distribution.
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
		_loggers.afterTest();

		EventBusTestUtils.setEventDistribution(true); //restore Event Distribution
	}

	/**
	 * With default settings, the rail load of TEST040404 from work queue LQ is expected in tier 1
	 * of R001005.
	 */
	public void testTzDeckerForRailLoad() {
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST040404", "LQ"),
													 "R001005.1"));
	}

	/**
	 * Cross track decking, origin side split: the nearest slots are blocked one after another
	 * for various reasons and the next nearest slot is expected each time.
	 *
	 * @throws BizViolation If a yard position cannot be created.
	 */
	public void testTzDeckerForCrossTrackOriginSideSplitScToE() throws BizViolation {
		// Each step below blocks the slot found in the previous step in a different way and
		// expects the next nearest one; setUp of the next test undoes the move-kind, tier and
		// temp-block changes.
		LOGGER.info("testTzDeckerForCrossTrackOriginSideSplitScToE(): Find nearest slot with no interference.");
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TRZD900001", "CrossTrack"),
													 "R008023.1"));

		// Every block step runs in its own session, which is ended before doTzDeckerTest opens its
		// own sessions.
		startHibernateAtYard1111();

		// make R008023 not found by forbidding CrossTrack move kind
		setMoveKindAllowedForTpName("R008023", WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch);

		endHibernate();

		LOGGER.info("testTzDeckerForCrossTrackOriginSideSplitScToE(): Find second nearest slot with first blocked by MKA.");
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TRZD900001", "CrossTrack"),
													 "R007023.1"));

		startHibernateAtYard1111();

		// make R007023 not found by moving TEST060607 to R007023-1
		UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(_data.getWorkInstruction("TEST060607").getWiUfv()
														   .getPrimaryKey());
		LocPosition savePos = ufv.getUfvLastKnownPosition();
		// Tier 1 of stack R007023 at the unit's own basic length; after the correction the decker
		// no longer picks R007023 and is expected to pick R006023 tier 2.
		LocPosition tzSlot = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
															getYardBinFromBinName("R007023"),
															null,
															ufv.getBasicLength(),
															1L);
		ufv.correctPosition(tzSlot, true);

		endHibernate();

		LOGGER.info("testTzDeckerForCrossTrackOriginSideSplitScToE(): Find third nearest slot with second blocked by overhanging 40.");
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TRZD900001", "CrossTrack"),
													 "R006023.2"));

		startHibernateAtYard1111();

		// make R006023 not found by setting max tier height to 1
		setTierStatusForStack(getYardBinModel(), "R006023", '1');

		endHibernate();

		LOGGER.info("testTzDeckerForCrossTrackOriginSideSplitScToE(): Find fourth nearest slot with third blocked by max tier height.");
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TRZD900001", "CrossTrack"),
													 "R008021.1"));

		startHibernateAtYard1111();

		// make R008021 not found by temp blocking R008021
		AbstractBin stackBin = getYardBinFromBinName("R008021");
		assertNotNull("TP bin", stackBin);

		// Temp-blocks the whole stack so the decker skips R008021 and is expected to pick R006021
		// tier 1.
		StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), stackBin, "testTzDeckerforRailDischBlocked()");

		endHibernate();

		LOGGER.info("testTzDeckerForCrossTrackOriginSideSplitScToE(): Find fifth nearest slot with fourth blocked by temp block.");
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TRZD900001", "CrossTrack"),
													 "R006021.1"));

		// prepareOneTbduYardWi opens and closes its own session; the YardMove WI it creates
		// targets R006021.1, so the decker is expected to take tier 2 of that stack instead.
		Long tbduYardWiGkey = prepareOneTbduYardWi("R006021.1", "CrossTrack");

		// try/finally deletes the TBDU WI even when the assertion fails, so it cannot occupy
		// R006021.1 for later tests.
		try {
			LOGGER.info("testTzDeckerForCrossTrackOriginSideSplitScToE(): Find sixth nearest slot with fifth blocked by TBDU WI.");
			doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TRZD900001", "CrossTrack"),
														 "R006021.2"));
		} finally {
			// remove the TBDU WI for R006021-1
			removeWi(tbduYardWiGkey);
		}

		startHibernateAtYard1111();

		// put TEST060607 back to its saved position
		ufv = UnitFacilityVisit.hydrate(_data.getWorkInstruction("TEST060607").getWiUfv()
											 .getPrimaryKey());
		ufv.correctPosition(savePos, true);

		endHibernate();
	}

	/**
	 * Find nearest slot with no interference, destination side split.
	 */
	public void testTzDeckerForCrossTrackDestinationSideSplitScToE() {
		// Cross-track WI of TRZD900002, split on the destination side, expected in tier 1 of
		// E012001.
		LOGGER.info("testTzDeckerForCrossTrackDestinationSideSplitScToE(): Find nearest slot with no interference.");
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TRZD900002", "CrossTrack"),
													 "E012001.1"));
	}

	/**
	 * Find nearest slot with no interference, origin side split.
	 */
	public void testTzDeckerForCrossTrackOriginSideSplitEtoSc() {
		// Cross-track WI of TRZD900011 from the E side, expected in tier 1 of E001001.
		LOGGER.info("testTzDeckerForCrossTrackOriginSideSplitEtoSc(): Find nearest slot with no interference.");
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TRZD900011", "CrossTrack"),
													 "E001001.1"));
	}

	/**
	 * Find nearest slot with no interference, destination side split.
	 */
	public void testTzDeckerForCrossTrackDestinationSideSplitEtoSc() {
		// Cross-track WI of TRZD900012, split on the destination side, expected in tier 1 of
		// R008023.
		LOGGER.info("testTzDeckerForCrossTrackDestinationSideSplitEtoSc(): Find nearest slot with no interference.");
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TRZD900012", "CrossTrack"),
													 "R008023.1"));
	}

	/**
	 * TBDU yard WI, first without and then with a TBDU origin yard position configured.
	 */
	public void testTzDeckerForCrossTrackTbduOriginSideSplitEtoSc() {
		// TBDU yard WI to RT0093.1: first solved with the default origin name and expected to get
		// no slot, then with EH4 as origin and expected in E004001.1.
		LOGGER.info("testTzDeckerForCrossTrackTbduOriginSideSplitEtoSc(): Find nearest slot with no interference.");
		Long tbduYardWiGkey = prepareOneTbduYardWi(
			"RT0093.1",
			"CrossTrack");
		// A null expected value means the completion event must report no chosen stack for this
		// WI.
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(tbduYardWiGkey, null));
		setConfigProviderTbduOrigin();
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(tbduYardWiGkey, "E004001.1"));
	}

	/**
	 * TBDU yard WI, first without and then with a TBDU origin yard position configured.
	 */
	public void testTzDeckerForCrossTrackTbduOriginSideSplitScToE() {
		// Same pattern as the previous test, but for a TBDU yard WI to EH1; with the EH4 origin it
		// is expected in tier 2 of E011001.
		LOGGER.info("testTzDeckerForCrossTrackTbduOriginSideSplitEtoSc(): Find nearest slot with no interference.");
		Long tbduYardWiGkey = prepareOneTbduYardWi(
			"EH1",
			"CrossTrack");
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(tbduYardWiGkey, null));
		setConfigProviderTbduOrigin();
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(tbduYardWiGkey, "E011001.2"));
	}

	// exercises the debug logging of transfer zone occupants
	public void testLogOccupantsForTzs() {
		// Runs inside a session from sessionForYard1111; throwIfError is chained so that a failure
		// raised inside the lambda fails the test.
		sessionForYard1111().invokeRunnable(() -> {
			// TZ bins are looked up in this bin context by name and block type.
			final BinContext YARD_STOWAGE_CONTAINER_BIN_CONTEXT = BinContext.findBinContext("STOWAGE_CONTAINERS");
			assertNotNull("testLogOccupantsForTzs(): could not load CONTAINER_STOWAGE_BIN_CONTEXT",
						  YARD_STOWAGE_CONTAINER_BIN_CONTEXT);
			// TZs are blocks of type ABM_BLOCK; TPs are looked up elsewhere as ABM_STACK.
			BinType stackBinType = BinType.findBinType("ABM_BLOCK");
			YardBinModel ybm = getYardBinModel();
			// The test only checks that the TZ exists and that logOccupantsForTzs runs without
			// error; it asserts nothing about the logged text.
			doOneLogOccupantsForTzTest(ybm.findDescendantBinByNameAndType("RDKTZ7",
																		  YARD_STOWAGE_CONTAINER_BIN_CONTEXT,
																		  stackBinType),
									   "TRZD900022");
			doOneLogOccupantsForTzTest(ybm.findDescendantBinByNameAndType("RDKTZ2",
																		  YARD_STOWAGE_CONTAINER_BIN_CONTEXT,
																		  stackBinType),
									  "TRZD900001");
		}).throwIfError();
	}

	/**
	 * Gets the RailWiInfo for the container's cross-track WI from the data provider, then asks it
	 * to log the occupants of the single TZ whose gkey is passed in. Needs an open session,
	 * because WIs and bins are loaded from the database.
	 */
	private void doOneLogOccupantsForTzTest(@Nullable AbstractBin inTzBin,
											@NotNull String inCntrId) {
		assertNotNull(inTzBin);
		WorkInstruction wi = loadWorkInstructionByCntrId(inCntrId, "CrossTrack");
		assertNotNull("testLogOccupantsForTzs(): wi is null", wi);
		// InvokerHelper calls Groovy methods by name, so a renamed or retyped provider method
		// shows up here only at run time as a missing-method error.
		List<RailWiInfo> railWiInfos = (List<RailWiInfo>) InvokerHelper.invokeMethod(_groovyDataProviderClassInstance,
																					 "loadRailWiInfos",
																					 Collections.singletonList(wi.getWiGkey()));
		// Passed as an Object[] so that InvokerHelper spreads it into two arguments: the first
		// RailWiInfo and a one-element list of TZ gkeys.
		Object[] args = new Object[] { railWiInfos.get(0), Collections.singletonList(inTzBin.getAbnGkey()) };
		InvokerHelper.invokeMethod(_groovyDataProviderClassInstance,
								   "logOccupantsForTzs",
								   args);
	}

	// Ignored; run manually.
	@Ignore
	public void manualTestTzDeckerForManyRailLoads() {

		// HACK tell problem solver and model loader to rebuild their caches
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

		// Turn off a lot of log messages.
		_loggers.setLevel("com.talbero.extension.decking.rail.tz", Level.ERROR);

		// Manual load test: 59 LQ WIs from TRZD000001 to TRZD000059 are decked in one solve with a
		// 1-second strategy timeout.
		long firstWiGkey = prepareOneWi("TRZD000001", "LQ");
		// Only the key set of this map is used below; the slot names put into it are never
		// compared.
		Map<Long, String> map = makeExpectedWiGkeySlotNameMap(firstWiGkey, "R001003.1");

		long lastWiGkey = firstWiGkey; // For later
		final int maxWi = 60;
		for (int i = 2; i < maxWi; i++) {

			// Pads to two digits: i = 7 gives "07" and container TRZD000007, i = 42 gives "42" and
			// TRZD000042.
			String cntrIdSuffix = i < 10 ? "0" + new Integer(i).toString() : new Integer(i).toString();
			lastWiGkey = prepareOneWi("TRZD0000" + cntrIdSuffix, "LQ");
			map.put(lastWiGkey, "R001003.1");


		}

		// Stubs the strategy runtime to 1 second, so the final assertions expect the first WI to
		// be decked and the last one not.
		setSolveStrategyShortTimeout();
		Map<Long, String> bestTpGkeysForWiGkeys = findBestSlotsForRailBufferWis(map.keySet());
		LOGGER.info("# of WIs: " + bestTpGkeysForWiGkeys.keySet().size());
		// Counts come from the result map: non-null values are decked WIs, distinct non-null
		// values are distinct slot names, and null values are WIs left undecked.
		LOGGER.info("# of Decked WIs: " + bestTpGkeysForWiGkeys.values().stream().filter(v -> v != null).toArray().length);
		LOGGER.info("# of unique TPs: " + bestTpGkeysForWiGkeys.values().stream().filter(v -> v != null).distinct().toArray().length);
		LOGGER.info("# of NOT Decked WIs: " + bestTpGkeysForWiGkeys.values().stream().filter(v -> v == null).toArray().length);

		// A session is opened only for hydrating the WIs to describe them in the assertion
		// messages.
		startHibernateAtYard1111();
		String wiDesc = WorkInstruction.hydrate(firstWiGkey).describeWi();
		assertNotNull("testTzDeckerForManyRailLoads(): non-null slot from findBestTpForRailBufferWi() failed for "
					  + wiDesc,
					  bestTpGkeysForWiGkeys.get(firstWiGkey));
		wiDesc = WorkInstruction.hydrate(lastWiGkey).describeWi();
		assertNull("testTzDeckerForManyRailLoads(): expected null slot from findBestTpForRailBufferWi() failed for "
				   + wiDesc,
				   bestTpGkeysForWiGkeys.get(lastWiGkey));
		endHibernate();
	}

	/**
	 * The railcar anchor is moved 2.0 down in y and six TPs are restricted to RailDisch, so the LQ
	 * WI is expected in R001001.1 with the default range and in no slot at all with the 200 cm
	 * range.
	 */
	public void testTzDeckerForRailLoadSmallRange() {

		startHibernateAtYard1111();

		// Move the railcar anchor so that the nearest TPs fall outside the small decking range.
		RailcarVisit rcv = RailcarVisit.findActiveRailCarVisit(Railcar.findRailcar("RCRA1"));
		// The railcar visit's position is changed in place; the original anchor Point is kept so
		// that the last block can restore it.
		LocPosition rcvPos = rcv.getRcarvPosition();
		Point saveAnchor = rcvPos.getPosAnchor();
		// New point with the same x and y minus 2.0, in the yard's coordinate units.
		Point newAnchor = new GeometryFactory().createPoint(new Coordinate(saveAnchor.getX(), saveAnchor.getY() - 2.0));
		rcvPos.setPosAnchor(newAnchor);
		// With only RailDisch allowed, these TPs cannot take a RailLoad, so the nearest remaining
		// candidate is R001001.
		setMoveKindAllowedForTpName("R001003", WiMoveKindEnum.RailDisch);
		setMoveKindAllowedForTpName("R002003", WiMoveKindEnum.RailDisch);
		setMoveKindAllowedForTpName("R003003", WiMoveKindEnum.RailDisch);
		setMoveKindAllowedForTpName("R001005", WiMoveKindEnum.RailDisch);
		setMoveKindAllowedForTpName("R002005", WiMoveKindEnum.RailDisch);
		setMoveKindAllowedForTpName("R003005", WiMoveKindEnum.RailDisch);

		endHibernate();

		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST040404", "LQ"),
													 "R001001.1"));

		// From here on, configureProblemSolver uses the stubbed 200 cm range.
		setConfigProviderSmallRange();
				doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST040404", "LQ"),
													 // out of the small range
													 null));

		// The anchor is restored in a new session, since the earlier RailcarVisit instance
		// belonged to a session that has ended.
		startHibernateAtYard1111();
		rcv = RailcarVisit.findActiveRailCarVisit(Railcar.findRailcar("RCRA1"));
		rcvPos = rcv.getRcarvPosition();
		rcvPos.setPosAnchor(saveAnchor);
		endHibernate();
	}

	/**
	 * Nine TPs are closed to RailLoad, so one load is expected in R001001.1 with the default
	 * range; with the small range, neither of two loads is expected to find a slot.
	 */
	public void testTzDeckerForTwoRailLoadsSmallRange() {

		startHibernateAtYard1111();
		setMoveKindAllowedForTpName("R001007", WiMoveKindEnum.RailDisch);
		setMoveKindAllowedForTpName("R002007", WiMoveKindEnum.RailDisch);
		setMoveKindAllowedForTpName("R003007", WiMoveKindEnum.RailDisch);
		setMoveKindAllowedForTpName("R001005", WiMoveKindEnum.RailDisch);
		setMoveKindAllowedForTpName("R002005", WiMoveKindEnum.RailDisch);
		setMoveKindAllowedForTpName("R003005", WiMoveKindEnum.RailDisch);
		setMoveKindAllowedForTpName("R001003", WiMoveKindEnum.RailDisch);
		setMoveKindAllowedForTpName("R002003", WiMoveKindEnum.RailDisch);
		setMoveKindAllowedForTpName("R003003", WiMoveKindEnum.RailDisch);
		endHibernate();

		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST040404", "LQ"),
													 "R001001.1"));

		setConfigProviderSmallRange();
		// Both WIs are solved together in one call, and each must come back with no chosen stack.
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST040404", "LQ"),
													 // out of the small range
													 null,
													 prepareOneWi("TEST070707", "LQ"),
													 // out of the small range
													 null));
	}

	/**
	 * Two loads solved together get different stacks, R001005 and R001007, each in tier 1.
	 */
	public void testTzDeckerForTwoRailLoads() {
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST040404", "LQ"),
													 "R001005.1",
													 prepareOneWi("TEST070707", "LQ"),
													 "R001007.1"));
	}

	/**
	 * prepareOneTbduRlodWi creates a new TBDU and rail load WI on every call, so calls with the
	 * same arguments still give distinct WI gkeys.
	 */
	public void testTzDeckerForTbduRailLoads() {
		// Without a TBDU origin position the decker is expected to choose nothing for the TBDU
		// rail load.
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"),
													 // no TBDU origin yard position configured yet
													 null));

		setConfigProviderTbduOrigin();
		// With the EH4 origin, the two RCRA1 WIs are expected to stack in E009001 tiers 1 and 2
		// and the RCRA2 WI in E007001.1; the map keeps insertion order, and that order is also the
		// order of the WI gkey list passed to the solver.
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"),
													 "E009001.1",
													 prepareOneTbduRlodWi("RCRA2", "1B1", "LQ"),
													 "E007001.1",
													 prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"),
													 "E009001.2"));
	}

	/**
	 * 33 TBDU rail loads for RCRA1 are decked in one solve with the EH4 origin.
	 */
	public void testTzDeckerForManyTbduRailLoads() {

		setConfigProviderTbduOrigin();

		// The one-pair overload returns a LinkedHashMap, so the puts below keep insertion order
		// and each new gkey adds an entry.
		Map<Long, String> expectedWiGkeysSlotNames = makeExpectedWiGkeySlotNameMap(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"),
																				   "E009001.1");
		// Expected fill order: tiers 1 to 4 of a stack before the next stack, through E009001–003
		// and E008001–003 (24 WIs), then E010003 and E010002 (8), and the 33rd WI in E010001.1.
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E009001.2");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E009001.3");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E009001.4");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E009002.1");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E009002.2");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E009002.3");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E009002.4");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E009003.1");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E009003.2");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E009003.3");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E009003.4");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E008001.1");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E008001.2");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E008001.3");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E008001.4");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E008002.1");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E008002.2");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E008002.3");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E008002.4");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E008003.1");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E008003.2");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E008003.3");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E008003.4");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E010003.1");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E010003.2");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E010003.3");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E010003.4");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E010002.1");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E010002.2");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E010002.3");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E010002.4");
		expectedWiGkeysSlotNames.put(prepareOneTbduRlodWi("RCRA1", "1B1", "LQ"), "E010001.1");

		doTzDeckerTest(expectedWiGkeysSlotNames);
	}

	/**
	 * Two discharges to DQ are expected to stack in R001007, tiers 1 and 2.
	 */
	public void testTzDeckerforRailDisch() {
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST050505", "DQ"),
													 "R001007.1",
													 prepareOneWi("TEST050506", "DQ"),
													 "R001007.2"));
	}

	/**
	 * With the decking level stubbed to STACK, the completion event gives no tier, so both
	 * discharges are expected to get the bare stack name R001007.
	 */
	public void testTzDeckerforRailDischToStack() {

		setSolveStrategyDeckingLevel(IRailTransferZoneDeckerSolveContext.DeckingLevel.STACK);

		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST050505", "DQ"),
													 "R001007",
													 prepareOneWi("TEST050508", "DQ"),
													 "R001007"));
	}

	/**
	 * At SECTION level both discharges are expected to get the section bin R001 without a tier.
	 */
	public void testTzDeckerforRailDischToSection() {

		setSolveStrategyDeckingLevel(IRailTransferZoneDeckerSolveContext.DeckingLevel.SECTION);

		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST050505", "DQ"),
													 "R001",
													 prepareOneWi("TEST050508", "DQ"),
													 "R001"));
	}

	/**
	 * At BLOCK level both discharges are expected to get the TZ block RDKTZ1 itself.
	 */
	public void testTzDeckerforRailDischToBlock() {

		setSolveStrategyDeckingLevel(IRailTransferZoneDeckerSolveContext.DeckingLevel.BLOCK);

		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST050505", "DQ"),
													 "RDKTZ1",
													 prepareOneWi("TEST050508", "DQ"),
													 "RDKTZ1"));
	}

	/**
	 * Two IMDG hazard classes and a power requirement are attached to three discharges; all three
	 * are still expected in R001007, tiers 1 to 3.
	 */
	public void testTzDeckerForThreeRailDischs() {

		startHibernateAtYard1111();
		// Hazards are attached inside the session opened just above, which ends before the solve
		// reads them.
		addHazMatToUfv(getUnitFacilityVisit("TEST050505"), ImdgClass.IMDG_21);
		addHazMatToUfv(getUnitFacilityVisit("TEST050506"), ImdgClass.IMDG_11);
		// Marks the unit of TEST050507 as requiring power.
		getUnitFacilityVisit("TEST050507").getUfvUnit().updateRequiresPower(true);
		endHibernate();

		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST050505", "DQ"),
													 "R001007.1",
													 prepareOneWi("TEST050506", "DQ"),
													 "R001007.2",
													 prepareOneWi("TEST050507", "DQ"),
													 "R001007.3"));
	}

	/**
	 * Builds a Hazards entity with one item of the given IMDG class (second argument empty) and
	 * attaches it to the visit's unit; the caller must have a session open.
	 */
	private void addHazMatToUfv(UnitFacilityVisit inUfv,
								ImdgClass inImdgClass) {
		Hazards hazards = Hazards.createHazardsEntity();
		hazards.addHazardItem(inImdgClass, "");
		inUfv.getUfvUnit().attachHazards(hazards);
	}

	/**
	 * Blocks the nearest discharge slot step by step, by move kind, by an occupant, by a tier
	 * limit and by a temp block, and expects the next nearest slot after each step.
	 */
	public void testTzDeckerforRailDischBlocked() throws BizViolation {

		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST050505", "DQ"),
													 "R001007.1"));

		startHibernateAtYard1111();

		// make R001007 not found by blocking RailDisch move kind
		setMoveKindAllowedForTpName("R001007", WiMoveKindEnum.RailLoad);

		endHibernate();

		// With R001007 limited to RailLoad, the discharge is expected in tier 1 of R002007.
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST050505", "DQ"),
													 "R002007.1"));

		startHibernateAtYard1111();

		// make R002007 not found by moving TEST070707 to R002007-1
		UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(_data.getWorkInstruction("TEST070707").getWiUfv()
														   .getPrimaryKey());
		// TEST070707's position is saved here and restored in the last block of the test.
		LocPosition savePos = ufv.getUfvLastKnownPosition();
		// Puts TEST070707 in tier 1 of R002007 at its own basic length, so the discharge is
		// expected one tier up, in R002007.2.
		LocPosition tzSlot = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
															getYardBinFromBinName("R002007"),
															null,
															ufv.getBasicLength(),
															1L);
		ufv.correctPosition(tzSlot, true);

		endHibernate();

		// Tier 1 of R002007 is now taken by TEST070707, so tier 2 is expected.
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST050505", "DQ"),
													 "R002007.2"));

		startHibernateAtYard1111();

		// make R002007 not found by setting max tier height to 1
		setTierStatusForStack(getYardBinModel(), "R002007", '1');

		endHibernate();

		// After the '1' status on R002007, the next candidate is expected to be R003007.1.
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST050505", "DQ"),
													 "R003007.1"));

		startHibernateAtYard1111();

		// make R003007 not found by temp blocking R003007
		AbstractBin stackBin = getYardBinFromBinName("R003007");
		assertNotNull("TP bin", stackBin);

		StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), stackBin, "testTzDeckerforRailDischBlocked()");

		endHibernate();

		// With R003007 temp-blocked, the decker is expected to fall back to stack R001005, tier 1.
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST050505", "DQ"),
													 "R001005.1"));

		// The occupant is restored, but the move-kind, tier and temp-block changes stay until the
		// next setUp resets all TPs.
		startHibernateAtYard1111();

		// put TEST070707 back to its saved position
		ufv = UnitFacilityVisit.hydrate(_data.getWorkInstruction("TEST070707").getWiUfv()
											 .getPrimaryKey());
		ufv.correctPosition(savePos, true);

		endHibernate();
	}

	/**
	 * Finds the named ABM_STACK bin in the STOWAGE_CONTAINERS context, gets or creates its
	 * StackStatus, and writes the given char at index 1 of its status chars while keeping the
	 * other characters. Needs an open session.
	 */
	private void setTierStatusForStack(YardBinModel inYardBinModel,
									   String inFourthNearest,
									   char inTierStatus) {
		BinContext bc2 = BinContext.findBinContext("STOWAGE_CONTAINERS");
		AbstractBin stackBin = inYardBinModel
			.findDescendantBinByNameAndType(inFourthNearest, bc2, BinType.findBinType("ABM_STACK"));
		// findOrCreateStackStatus means a stack with no status row still gets one, so this call
		// does not fail on stacks that were never marked.
		StackStatus stackStatus1High = YardTestUtils.findOrCreateStackStatus(stackBin);
		String nHighStatus = stackStatus1High.getStackstatusStatusChars();
		char[] heightLimitChars = nHighStatus != null ? nHighStatus.toCharArray() : new char[12];
		// Only index 1 is overwritten; every other position keeps its existing value.
		heightLimitChars[1] = inTierStatus;
		stackStatus1High.setStackstatusStatusChars(new String(heightLimitChars));
	}

	/**
	 * Checks that R001005 loses the rail load both when its move-kind record is purged and when
	 * the record allows only RailDisch; in both cases R002005.1 is expected.
	 */
	public void testTzDeckerMoveKindCheckForRailLoad() {
		String origRefTpName = "R001005",
			newRefSlotName = "R002005.1";

		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST040404", "LQ"),
													 origRefTpName + ".1"));

		startHibernateAtYard1111();

		// make R001005.1 not found by purging move kinds
		AbstractBin tpBin = getYardBinFromBinName(origRefTpName);
		assertNotNull("testTzDeckerMoveKindCheckForRailLoad(): tpBin is unexpectedly null for " + origRefTpName, tpBin);

		// Removes the move-kind record for the TP, so the decker must treat a TP with no record as
		// unusable for RailLoad for the expected slot to change.
		YardTestUtils.purgeMoveKindAllowed(tpBin);

		endHibernate();
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST040404", "LQ"),
													 newRefSlotName));

		startHibernateAtYard1111();

		// keep R001005.1 not found by allowing only RailDisch there
		setMoveKindAllowedForTpName(origRefTpName, WiMoveKindEnum.RailDisch);

		endHibernate();
		// Same expected slot as after the purge, now with an explicit record that lacks RailLoad.
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST040404", "LQ"),
													 newRefSlotName));
	}

	/**
	 * Every TZ TP is limited to RailDisch, so a RailLoad WI has no TP it may use and must be
	 * reported as failing to deck.
	 */
	public void testTzDeckerNoAvailableTPsForRailLoad() {
		List<Long> wiGkeys = new ArrayList<>();

		wiGkeys.add(prepareOneWi("TEST040404", "LQ"));

		startHibernateAtYard1111();

		//No allowable TP's for RailLoad
		YardBinModel yardBinModel = getYardBinModel();
		findAllRailTzTps(yardBinModel);
		setAllTpsToAllowMoveKinds(WiMoveKindEnum.RailDisch);

		endHibernate();

		// Calls getDeckerResult directly rather than doTzDeckerTest, because the check uses
		// isFailToDeck on the completion event instead of the chosen slot name.
		RailTransferZoneDeckerCompletionEvent rtzdce = getDeckerResult(_data.getTrackPlanGkey(),
																	   _defaultOriginYardPosNameForTbdu,
																	   wiGkeys);

		assertTrue("testTzDeckerNoAvailableTPsForRailLoad(): Found an allowable TP for wiGkey: " + wiGkeys.get(
			0), rtzdce.isFailToDeck(wiGkeys.get(0)));
	}

	/**
	 * With R001007 limited to RailLoad, the discharge moves from R001007.1 to R002007.1.
	 */
	public void testTzDeckerMoveKindCheckForRailDisch() {
		String origRefTpName = "R001007",
			newRefSlotName = "R002007.1";

		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST050505", "DQ"),
													 origRefTpName + ".1"));

		startHibernateAtYard1111();

		// make R001007.1 not found by allowing only RailLoad there
		setMoveKindAllowedForTpName(origRefTpName, WiMoveKindEnum.RailLoad);

		endHibernate();

		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST050505", "DQ"),
													 newRefSlotName));
	}

	/**
	 * Each pair is a cross-track container and the anchor TP slot that the data provider is
	 * expected to find for its WI.
	 */
	public void testGetYardWiAnchorTpPosition() {
		doTestGetYardWiAnchorTpPosForOneCntr("TRZD900001", "E011001.1");
		doTestGetYardWiAnchorTpPosForOneCntr("TRZD900002", "R006023.1");
		doTestGetYardWiAnchorTpPosForOneCntr("TRZD900011", "R003019.1");
		doTestGetYardWiAnchorTpPosForOneCntr("TRZD900012", "E011001.1");
		doTestGetYardWiAnchorTpPosForOneCntr("TRZD900003", "E015001.1");
	}

	/**
	 * Checks the anchor TP slot the data provider finds for the cross track WI of the given container.
	 */
	private void doTestGetYardWiAnchorTpPosForOneCntr(String inCntrId, String inExpectedSlot) {

		// The WI gkey comes from a short session in prepareOneWi; the lookup below runs in a new
		// session, where the WI is hydrated again.
		List<Long> wiGkeys = new ArrayList<>();
		wiGkeys.add(prepareOneWi(inCntrId, "CrossTrack"));

		startHibernateAtYard1111();
		WorkInstruction wi = WorkInstruction.hydrate(wiGkeys.get(0));
		assertNotNull("doTestGetYardWiAnchorTpPosForOneCntr(): wi is null", wi);
		// Wrapped in an Object[] so that InvokerHelper passes the list as the single argument of
		// loadRailWiInfos.
		Object[] wiGkeysAsArgs = new Object[] { Collections.singletonList(wi.getWiGkey()) };
		List<RailWiInfo> railWiInfos = (List<RailWiInfo>) InvokerHelper.invokeMethod(_groovyDataProviderClassInstance,
																				"loadRailWiInfos",
																				wiGkeysAsArgs);
		// Candidate TZs are every transfer zone of every track plan in the yard bin model.
		Collection<AbstractBin> allTzs = findAllRailTzsInYard(getYardBinModel());
		Object[] wiAndTzArgs = new Object[] { railWiInfos.get(0), allTzs };
		// getYardWiAnchorTpPosition takes the first RailWiInfo and the TZ collection; the SlotInfo
		// it returns is compared by slot name only.
		SlotInfo wiAnchorTpLocPos = (SlotInfo) InvokerHelper.invokeMethod(_groovyDataProviderClassInstance,
																		  "getYardWiAnchorTpPosition",
																		  wiAndTzArgs);
		assertNotNull(wiAnchorTpLocPos);
		assertEquals("doTestGetYardWiAnchorTpPosForOneCntr(): slot name does not match",
					 inExpectedSlot,
					 wiAnchorTpLocPos.getSlot());
		endHibernate();
	}

	/**
	 * Loads one WI into the data provider's model and checks the move found there.
	 */
	public void testModelLoadForOneWi() {
		// prepareOneWi runs in its own session, so the gkey is read before the session that builds
		// the model opens.
		List<Long> wiGkeys = new ArrayList<>();
		wiGkeys.add(prepareOneWi("TRZD900001", "CrossTrack"));

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi = WorkInstruction.hydrate(wiGkeys.get(0));
			assertNotNull("testModelLoadForOneWi(): wi is null", wi);
			Collection<AbstractBin> allTzs = findAllRailTzsInYard(getYardBinModel());
			// The provider expects the WI gkey list and the TZ collection as two separate
			// arguments.
			Object[] args = new Object[] { wiGkeys, allTzs };
			// addMoveInfoToModel must run before getModel; the move is stored in the provider
			// instance that setUp assigned for this test.
			InvokerHelper.invokeMethod(_groovyDataProviderClassInstance, "addMoveInfoToModel", args);
			Object[] args2 = new Object[] { };
			// An empty argument array calls the no-argument getModel.
			IRailTransferZoneDeckerModel model = (IRailTransferZoneDeckerModel) InvokerHelper.invokeMethod(
				_groovyDataProviderClassInstance,
				"getModel",
				args2);
			// The model is keyed by WI gkey; its move must carry the container id of the WI.
			assertNotNull("testModelLoadForOneWi(): no wi found", model.getMove(wiGkeys.get(0)));
			assertEquals("testModelLoadForOneWi(): model is not as expected", "TRZD900001",
						 model.getMove(wiGkeys.get(0)).getCntrId());
		}).throwIfError();
	}

	/**
	 * Builds a SlotInfo from the WI's from-position (slot name, bin gkey, location gkey), has the
	 * data provider turn it into TP slot info, and checks that the info has no centerline slope
	 * and has a fixed centroid.
	 */
	public void testGetTpSlotInfo() {
		List<Long> wiGkeys = new ArrayList<>();
		wiGkeys.add(prepareOneWi("TRZD900002", "CrossTrack"));

		startHibernateAtYard1111();
		WorkInstruction wi = WorkInstruction.hydrate(wiGkeys.get(0));
		assertNotNull("testGetTpSlotInfo(): wi is null", wi);
		// For this cross-track WI the from-position is the yard slot; the test needs it to have a
		// bin.
		LocPosition wiLocPos = wi.getWiFromPosition();
		assertNotNull("testGetTpSlotInfo(): wiLocPos is null", wiLocPos);
		SlotInfo wiSlotInfo = new SlotInfo(wiLocPos.getPosSlot(), wiLocPos.getPosBin().getAbnGkey(), wiLocPos.getPosLocGkey());
		Object[] getTpSlotInfoArgs = new Object[] { wiSlotInfo };
		// The result is kept as Object and passed back to the provider's own accessors, so the
		// test does not depend on its type.
		Object tpSlotInfo = InvokerHelper.invokeMethod(_groovyDataProviderClassInstance, "getTpSlotInfo", getTpSlotInfoArgs);
		assertNotNull(tpSlotInfo);

		// Get the values out of the SlotInfo object.
		Object[] getAnchorSlotInfoValuesArgs = new Object[] { tpSlotInfo };
		Double centerlineSlope = (Double) InvokerHelper.invokeMethod(_groovyDataProviderClassInstance,
																			  "getAnchorSlotCenterlineSlopeFromInfo",
																			  getAnchorSlotInfoValuesArgs);

		// The expected slope for this slot is null, not a number.
		assertNull(centerlineSlope);

		// Accessor name used exactly as the provider defines it.
		Point infoCentroid = (Point) InvokerHelper.invokeMethod(_groovyDataProviderClassInstance,
																"getGetAnchorSlotCentroidFromInfo",
																getAnchorSlotInfoValuesArgs);
		// Expected centroid in yard coordinates; x and y are compared separately with a tolerance
		// of 0.01.
		Point refCentroid = new GeometryFactory().createPoint(new Coordinate(9102.563051347197, 13887.2));
		assertEquals("testGetTpSlotInfo()", refCentroid.getX(), infoCentroid.getX(), 0.01);
		assertEquals("testGetTpSlotInfo()", refCentroid.getY(), infoCentroid.getY(), 0.01);

		endHibernate();
	}

	/**
	 * Given a rectangle and every bin owned in STOWAGE_CONTAINERS, the data provider must return
	 * RDKTZ1 as the closest bin.
	 */
	public void testFindBinClosestToGeometry() throws ParseException {

		startHibernateAtYard1111();
		// WKT rectangle spanning x 9440–9460 and y 1288–1532, that is 20 by 244 units; JTSUtils
		// parsing may throw the declared ParseException.
		final Geometry targetGeom = JTSUtils.
			getGeometryFromWkt("POLYGON ((9440 1532, 9460 1532, 9460 1288, 9440 1288, 9440 1532))");
		List<AbstractBin> bins = getYardBinModel().findOwnedBins(BinContext
																		 .findBinContext("STOWAGE_CONTAINERS"));
		Object[] findBinClosestToGeometryArgs = new Object[] { targetGeom, bins };
		AbstractBin bin = (AbstractBin) InvokerHelper.invokeMethod(_groovyDataProviderClassInstance,
																   "findBinClosestToGeometry",
																   findBinClosestToGeometryArgs);
		// bin.getAbnName() in the message is evaluated before the comparison, so a null result
		// ends in a NullPointerException rather than an assertion message.
		assertEquals("testFindBinClosestToGeometry(): unexpected bin returned - " + bin.getAbnName(),
					 "RDKTZ1",
					 bin.getAbnName());

		endHibernate();
	}

	/**
	 * The rail load WI's rail position and the WI are passed to getRailcarSlotCentroid; the result
	 * must lie within distance 1.0 of the expected point.
	 */
	public void testGetRailcarSlotCentroid() {
		List<Long> wiGkeys = new ArrayList<>();
		wiGkeys.add(prepareOneWi("TEST040404", "LQ"));

		startHibernateAtYard1111();

		WorkInstruction wi = WorkInstruction.hydrate(wiGkeys.get(0));
		assertNotNull("testGetRailcarSlotCentroid(): wi is null", wi);
		// For a RailLoad, the rail position is the WI's to-position.
		LocPosition railPos = getRailLocPositionFromWi(wi);
		assertNotNull("testGetRailcarSlotCentroid(): railPos is null", railPos);
		Object[] args = new Object[] { wi, railPos };
		Point railcarSlotCentroid = (Point) InvokerHelper.invokeMethod(_groovyDataProviderClassInstance,
																	   "getRailcarSlotCentroid",
																	   args);
		Point expectedRailcarSlotCentroid = new GeometryFactory().createPoint(new Coordinate(8324.4, 1219.2));
		// Plain Euclidean distance between the two points, which allows for small rounding in the
		// computed centroid.
		double dist = expectedRailcarSlotCentroid.distance(railcarSlotCentroid);
		assertTrue("testGetRailcarSlotCentroid(): unexpected railcarSlotCentroid value " + railcarSlotCentroid + ", dist=" + dist,
				   dist < 1.0);

		endHibernate();
	}

	/**
	 * Checks the TZs accessible from the yard position of a rail load WI: RDKTZ1 must be among
	 * them and ETZ1 must not.
	 */
	public void testGetTzsAccessibleFromWiYardPos() {
		// The WI gkey is fetched in prepareOneWi's own session before this test opens its session.
		List<Long> wiGkeys = new ArrayList<>();
		wiGkeys.add(prepareOneWi("TEST040404", "LQ"));

		startHibernateAtYard1111();

		Collection<AbstractBin> allTzs = findAllRailTzsInYard(getYardBinModel());

		WorkInstruction wi = WorkInstruction.hydrate(wiGkeys.get(0));
		assertNotNull("testGetRailcarSlotCentroid(): wi is null", wi);
		// For a RailLoad the yard position is the WI's from-position.
		LocPosition yardPos = getYardLocPositionFromWi(wi);
		assertNotNull("testGetTzsAccessibleFromWiYardPos(): yardPos is null", yardPos);
		// SlotInfo is made from slot name, bin gkey and location gkey, the same three values
		// testGetTpSlotInfo uses.
		SlotInfo yardSlotInfo = new SlotInfo(yardPos.getPosSlot(), yardPos.getPosBin().getAbnGkey(), yardPos.getPosLocGkey());
		Object[] args = new Object[] { yardSlotInfo, allTzs };
		// Returns the gkeys of TZs reachable from the yard slot, taken from all TZs of all track
		// plans.
		Collection<Long> tzGkeys = (Collection<Long>) InvokerHelper.invokeMethod(_groovyDataProviderClassInstance,
																				 "getGkeysForTzsAccessibleFromYardPos",
																				 args);
		// Exactly three TZs are expected to be reachable from this position.
		assertEquals("testGetTzsAccessibleFromWiYardPos(): unexpected tz collection size",
					 3,
					 tzGkeys.size());
		boolean foundExpectedTpName = false;
		boolean foundUnexpectedTpName = false;
		for (Long tzGkey : tzGkeys) {
			AbstractBin tz = StackBlock.hydrate(tzGkey);
			// equals is evaluated before ||, so every gkey is checked and a flag, once true, stays
			// true for the rest of the loop.
			foundExpectedTpName = TRANSFER_ZONE_NAME_1.equals(tz.getAbnName()) || foundExpectedTpName;
			foundUnexpectedTpName = TRANSFER_ZONE_NAME_2.equals(tz.getAbnName()) || foundUnexpectedTpName;
		}
		assertTrue("testGetTzsAccessibleFromWiYardPos(): did not find expected tp name", foundExpectedTpName);
		assertTrue("testGetTzsAccessibleFromWiYardPos(): found unexpected tp name", !foundUnexpectedTpName);

		endHibernate();
	}

	/**
	 * Separate from _solveStrategy: these strategy tests call calculateBestAvailableTpSlot
	 * directly, outside the problem solver, so the stow validator is initialised here with the
	 * track plan gkey before the instance is used.
	 */
	IRailTransferZoneDeckerSolveStrategy createSolveStrategy() {
		// No methods are stubbed, so all strategy code runs as in the script.
		final GroovyHelper groovyHelper = GroovyHelper.create(DEFAULT_RAIL_TZ_DECKER_STRATEGY);
		groovyHelper.invokeMethod("initStowValidator", new Object[] { _data.getTrackPlanGkey() });
		return (IRailTransferZoneDeckerSolveStrategy) groovyHelper.as(IRailTransferZoneDeckerSolveStrategy.class);
	}

	/**
	 * With an empty TP list the strategy is expected to return a ChosenSlot with a null stack key
	 * and tier -1, not a null ChosenSlot.
	 */
	public void testStrategyCalculateClosestUnoccupiedTpSlotNoneAvailable() {

		// HACK tell problem solver and model loader to rebuild their caches
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

		// Left empty on purpose; invokeCalculateBestUnoccupiedTpSlot also passes an empty
		// accessible block list.
		List<RailTransferZoneDeckerTp> tpsForTest = new ArrayList<>();

		// The WI is looked up before the session below opens, because prepareOneWi opens and
		// closes its own session.
		Long wiGkey = prepareOneWi("TEST050505", "DQ");

		startHibernateAtYard1111();

		try {
			IRailTransferZoneDeckerSolveStrategy strategy = createSolveStrategy();
			ChosenSlot chosenSlot = invokeCalculateBestUnoccupiedTpSlot(strategy,
																 wiGkey,
																 tpsForTest);
			// Both the null stack key and tier -1 must be reported when no TP is offered.
			assertNull("best bin gkey", chosenSlot.getStackKey());
			assertEquals("best slot tier", -1L, chosenSlot.getTier());
		} finally {
			endHibernate();
		}
	}

	/**
	 * Two empty TPs in order of preference; the first, R007005, is expected at tier 1.
	 */
	public void testStrategyCalculateClosestUnoccupiedTpSlotFirstAvailable() {

		// HACK tell problem solver and model loader to rebuild their caches
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

		List<RailTransferZoneDeckerTp> tpsForTest = new ArrayList<>();

		startHibernateAtYard1111();

		YardBinModel yardBinModel = getYardBinModel();
		final BinContext bc = BinContext.findBinContext("STOWAGE_CONTAINERS");
		assertNotNull("testStrategyCalculateClosestUnoccupiedTpSlot(): bc is null", bc);

		// The list order sets the preference; makeOneTp reads bin, parent TZ, polygon and move
		// kinds while this session is open.
		tpsForTest.add(makeOneTp(yardBinModel, bc, "R007005")); // first choice
		tpsForTest.add(makeOneTp(yardBinModel, bc, "R007007")); // second choice

		// The expected stack key is the gkey of the bin that getYardBinFromBinName resolves for
		// "R007005.1".
		long best1stTpBinGkey = getYardBinFromBinName("R007005.1").getAbnGkey();

		endHibernate();

		// prepareOneWi runs after the session above has ended, because it opens its own.
		Long wiGkey = prepareOneWi("TEST050505", "DQ");

		startHibernateAtYard1111();

		try {
			IRailTransferZoneDeckerSolveStrategy strategy = createSolveStrategy();
			ChosenSlot chosenSlot = invokeCalculateBestUnoccupiedTpSlot(strategy,
																 wiGkey,
																 tpsForTest);
			// Long.valueOf is needed because getStackKey is compared as an object, and a null key
			// must fail this assertion.
			assertEquals("best bin gkey", Long.valueOf(best1stTpBinGkey), chosenSlot.getStackKey());
			assertEquals("best slot tier", 1L, chosenSlot.getTier());
		} finally {
			endHibernate();
		}
	}

	/**
	 * One unit is placed in tier 1 of R007005, so the strategy must return the same stack at tier
	 * 2.
	 */
	public void testStrategyCalculateClosestUnoccupiedTpSlotSecondAvailable() {

		// HACK tell problem solver and model loader to rebuild their caches
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

		List<RailTransferZoneDeckerTp> tpsForTest = new ArrayList<>();

		startHibernateAtYard1111();

		YardBinModel yardBinModel = getYardBinModel();
		BinContext bc = BinContext.findBinContext("STOWAGE_CONTAINERS");
		assertNotNull("testStrategyCalculateClosestUnoccupiedTpSlot(): bc is null", bc);

		// makeOneTp data are plain values read in this session and reused after it ends.
		final RailTransferZoneDeckerTp best1stTp = makeOneTp(yardBinModel, bc, "R007005"); // first choice
		tpsForTest.add(best1stTp);
		final RailTransferZoneDeckerTp best2ndTp = makeOneTp(yardBinModel, bc, "R007007"); // second choice
		tpsForTest.add(best2ndTp);

		long best1stTpBinGkey = getYardBinFromBinName("R007005.1").getAbnGkey();

		// Only the bin gkey of R035025.1 is needed, as the place where the finally block parks the
		// moved unit.
		makeOneTp(yardBinModel, bc, "R035025");
		long someOtherTpBinGkey = getYardBinFromBinName("R035025.1").getAbnGkey();

		endHibernate();

		Long wiGkey = prepareOneWi("TEST050505", "DQ");

		// updateUfvLastKnownPosition uses its own PersistenceTemplate session, so it is called
		// with no session open here.
		updateUfvLastKnownPosition("TEST060609", best1stTpBinGkey, 1L);

		// HACK again tell problem solver and model loader to rebuild their caches
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

		// The strategy reads occupancy only after the cache rebuild above has picked up the new
		// position.
		startHibernateAtYard1111();

		try {
			IRailTransferZoneDeckerSolveStrategy strategy = createSolveStrategy();
			ChosenSlot chosenSlot = invokeCalculateBestUnoccupiedTpSlot(strategy,
																 wiGkey,
																 tpsForTest);
			// Same stack as the first choice, one tier above the occupant.
			assertEquals("best bin gkey", Long.valueOf(best1stTpBinGkey), chosenSlot.getStackKey());
			assertEquals("best slot tier", 2L, chosenSlot.getTier());
		} finally {
			endHibernate();
			// put it back for other tests
			updateUfvLastKnownPosition("TEST060609", someOtherTpBinGkey, 1L);
		}
	}

	/**
	 * Tiers 1 to 3 of R007005 are occupied, so tier 4 of the same stack is expected.
	 */
	public void testStrategyCalculateClosestUnoccupiedTpSlotFourthAvailable() {

		// HACK tell problem solver and model loader to rebuild their caches
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

		List<RailTransferZoneDeckerTp> tpsForTest = new ArrayList<>();

		startHibernateAtYard1111();

		final YardBinModel yardBinModel = getYardBinModel();
		final BinContext bc = BinContext.findBinContext("STOWAGE_CONTAINERS");
		assertNotNull("testStrategyCalculateClosestUnoccupiedTpSlot(): bc is null", bc);

		final RailTransferZoneDeckerTp best1stTp = makeOneTp(yardBinModel, bc, "R007005"); // first choice
		tpsForTest.add(best1stTp);
		final RailTransferZoneDeckerTp best2ndTp = makeOneTp(yardBinModel, bc, "R007007"); // second choice
		tpsForTest.add(best2ndTp);

		long best1stTpBinGkey = getYardBinFromBinName("R007005.1").getAbnGkey();

		makeOneTp(yardBinModel, bc, "R035025");
		long someOtherTpBinGkey = getYardBinFromBinName("R035025.1").getAbnGkey();

		endHibernate();

		Long wiGkey = prepareOneWi("TEST050505", "DQ");

		// Three containers are placed at tiers 1, 2 and 3 of the first-choice stack, each in its
		// own session.
		updateUfvLastKnownPosition("TEST060609", best1stTpBinGkey, 1L);
		updateUfvLastKnownPosition("TEST060608", best1stTpBinGkey, 2L);
		updateUfvLastKnownPosition("TEST060602", best1stTpBinGkey, 3L);

		// HACK again tell problem solver and model loader to rebuild their caches
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

		startHibernateAtYard1111();

		try {
			IRailTransferZoneDeckerSolveStrategy strategy = createSolveStrategy();
			ChosenSlot chosenSlot = invokeCalculateBestUnoccupiedTpSlot(strategy,
																 wiGkey,
																 tpsForTest);
			// The first stack still has room, so the choice stays there with tier 4.
			assertEquals("best bin gkey", Long.valueOf(best1stTpBinGkey), chosenSlot.getStackKey());
			assertEquals("best slot tier", 4L, chosenSlot.getTier());
		} finally {
			endHibernate();
			// put the units back for other tests
			updateUfvLastKnownPosition("TEST060609", someOtherTpBinGkey, 1L);
			updateUfvLastKnownPosition("TEST060608", someOtherTpBinGkey, 2L);
			updateUfvLastKnownPosition("TEST060602", someOtherTpBinGkey, 3L);
		}
	}

	/**
	 * Tiers 1 to 4 of R007005 are occupied, so the strategy must move to the second-choice stack
	 * R007007 at tier 1.
	 */
	public void testStrategyCalculateClosestUnoccupiedTpSlotNextStackAvailable() {

		// HACK tell problem solver and model loader to rebuild their caches
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

		List<RailTransferZoneDeckerTp> tpsForTest = new ArrayList<>();

		startHibernateAtYard1111();

		final YardBinModel yardBinModel = getYardBinModel();
		final BinContext bc = BinContext.findBinContext("STOWAGE_CONTAINERS");
		assertNotNull("testStrategyCalculateClosestUnoccupiedTpSlot(): bc is null", bc);

		final RailTransferZoneDeckerTp best1stTp = makeOneTp(yardBinModel, bc, "R007005"); // first choice
		tpsForTest.add(best1stTp);
		final RailTransferZoneDeckerTp best2ndTp = makeOneTp(yardBinModel, bc, "R007007"); // second choice
		tpsForTest.add(best2ndTp);

		long best1stTpBinGkey = getYardBinFromBinName("R007005.1").getAbnGkey();
		long best2ndTpBinGkey = getYardBinFromBinName("R007007.1").getAbnGkey();

		makeOneTp(yardBinModel, bc, "R035025");
		long someOtherTpBinGkey = getYardBinFromBinName("R035025.1").getAbnGkey();

		endHibernate();

		Long wiGkey = prepareOneWi("TEST050505", "DQ");

		// Four occupants fill R007005 through tier 4.
		updateUfvLastKnownPosition("TEST060609", best1stTpBinGkey, 1L);
		updateUfvLastKnownPosition("TEST060608", best1stTpBinGkey, 2L);
		updateUfvLastKnownPosition("TEST060602", best1stTpBinGkey, 3L);
		updateUfvLastKnownPosition("TEST070707", best1stTpBinGkey, 4L);

		// HACK again tell problem solver and model loader to rebuild their caches
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

		startHibernateAtYard1111();

		try {
			IRailTransferZoneDeckerSolveStrategy strategy = createSolveStrategy();
			ChosenSlot chosenSlot = invokeCalculateBestUnoccupiedTpSlot(strategy,
																 wiGkey,
																 tpsForTest);
			// The second stack's gkey is expected, with tier 1.
			assertEquals("best bin gkey", Long.valueOf(best2ndTpBinGkey), chosenSlot.getStackKey());
			assertEquals("best slot tier", 1L, chosenSlot.getTier());
		} finally {
			endHibernate();
			// put the units back for other tests
			updateUfvLastKnownPosition("TEST060609", someOtherTpBinGkey, 1L);
			updateUfvLastKnownPosition("TEST060608", someOtherTpBinGkey, 2L);
			updateUfvLastKnownPosition("TEST060602", someOtherTpBinGkey, 3L);
			updateUfvLastKnownPosition("TEST070707", someOtherTpBinGkey, 4L);
		}
	}

	/**
	 * TBDU rail load with an empty TP list; same null key and tier -1 as the non-TBDU case.
	 */
	public void testStrategyCalculateClosestUnoccupiedTpSlotForTbduNoAvailableTps() {

		// HACK tell problem solver and model loader to rebuild their caches
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

		List<RailTransferZoneDeckerTp> tpsForTest = new ArrayList<>();

		// prepareOneTbduRlodWi rebuilds the cache and creates the TBDU and its WI in its own
		// session.
		Long wiGkey = prepareOneTbduRlodWi("RCRA1", "1B1", "LQ");

		startHibernateAtYard1111();

		try {
			IRailTransferZoneDeckerSolveStrategy strategy = createSolveStrategy();
			ChosenSlot chosenSlot = invokeCalculateBestUnoccupiedTpSlot(strategy,
																 wiGkey,
																 tpsForTest);
			assertNull("best bin gkey", chosenSlot.getStackKey());
			assertEquals("best slot tier", -1L, chosenSlot.getTier());
		} finally {
			endHibernate();
		}
	}

	/**
	 * A single TBDU rail load with two TPs open to RailDisch and RailLoad is expected in R006005
	 * at tier 1.
	 */
	public void testStrategyCalculateClosestUnoccupiedTpSlotForTbduSingleTbdu() {

		// HACK tell problem solver and model loader to rebuild their caches
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

		List<RailTransferZoneDeckerTp> tpsForTest = new ArrayList<>();

		Long wiGkey = prepareOneTbduRlodWi("RCRA1", "1B1", "LQ");

		startHibernateAtYard1111();

		YardBinModel yardBinModel = getYardBinModel();
		final BinContext bc = BinContext.findBinContext("STOWAGE_CONTAINERS");
		assertNotNull("testStrategyCalculateClosestUnoccupiedTpSlot(): bc is null", bc);

		tpsForTest.add(makeOneTp(yardBinModel, bc, "R006005")); // first choice
		tpsForTest.add(makeOneTp(yardBinModel, bc, "R006009")); // second choice
		// Both candidate TPs are opened to RailDisch and RailLoad, so the TBDU rail load is not
		// excluded by move kind.
		setMoveKindAllowedForTpName("R006005", WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad);
		setMoveKindAllowedForTpName("R006009", WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad);

		long best1stTpBinGkey = getYardBinFromBinName("R006005.1").getAbnGkey();

		endHibernate();

		// HACK again tell problem solver and model loader to rebuild their caches
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

		startHibernateAtYard1111();

		try {
			IRailTransferZoneDeckerSolveStrategy strategy = createSolveStrategy();
			ChosenSlot chosenSlot = invokeCalculateBestUnoccupiedTpSlot(strategy,
																 wiGkey,
																 tpsForTest);
			// No other WI targets R006005, so tier 1 is expected.
			assertEquals("best bin gkey", Long.valueOf(best1stTpBinGkey), chosenSlot.getStackKey());
			assertEquals("best slot tier", 1L, chosenSlot.getTier());
		} finally {
			endHibernate();
		}
	}

	/**
	 * A TBDU yard WI already targets R006005.1, so the TBDU rail load is expected in tier 2 of the
	 * same stack.
	 */
	public void testStrategyCalculateClosestUnoccupiedTpSlotForTbduAnotherTbduExists() {

		// HACK tell problem solver and model loader to rebuild their caches
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

		List<RailTransferZoneDeckerTp> tpsForTest = new ArrayList<>();

		startHibernateAtYard1111();

		YardBinModel yardBinModel = getYardBinModel();
		final BinContext bc = BinContext.findBinContext("STOWAGE_CONTAINERS");
		assertNotNull("testStrategyCalculateClosestUnoccupiedTpSlot(): bc is null", bc);

		tpsForTest.add(makeOneTp(yardBinModel, bc, "R006005")); // first choice
		tpsForTest.add(makeOneTp(yardBinModel, bc, "R006009")); // second choice
		setMoveKindAllowedForTpName("R006005", WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad);
		setMoveKindAllowedForTpName("R006009", WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad);

		long best1stTpBinGkey = getYardBinFromBinName("R006005.1").getAbnGkey();

		endHibernate();

		// Both WIs are created after the TP setup session has ended, each helper opening its own
		// session.
		Long wiGkey = prepareOneTbduRlodWi("RCRA1", "1B1", "LQ");
		// The YardMove WI to R006005.1 makes that tier unavailable to the strategy even though no
		// unit is there.
		Long tbduYardWiGkey = prepareOneTbduYardWi("R006005.1", "CrossTrack");

		// HACK again tell problem solver and model loader to rebuild their caches
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

		startHibernateAtYard1111();

		try {
			IRailTransferZoneDeckerSolveStrategy strategy = createSolveStrategy();
			ChosenSlot chosenSlot = invokeCalculateBestUnoccupiedTpSlot(strategy,
																 wiGkey,
																 tpsForTest);
			// The planned WI, not a unit, pushes the choice up to tier 2.
			assertEquals("best bin gkey", Long.valueOf(best1stTpBinGkey), chosenSlot.getStackKey());
			assertEquals("best slot tier", 2L, chosenSlot.getTier());
		} finally {
			// The TBDU yard WI is deleted in the finally block so that R006005.1 is free for later
			// tests.
			removeWi(tbduYardWiGkey);
			endHibernate();
		}
	}

	/**
	 * Runs the TBDU slot calculation twice, rebuilding the live positionable cache before each run.
	 */
	public void testStrategyCalculateClosestUnoccupiedTpSlotForTbduWithCacheRebuild() {

		// HACK tell problem solver and model loader to rebuild their caches
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

		// Same set-up as the previous test; the slot calculation then runs twice, each time after
		// rebuilding the live positionable cache, and must give R006005 tier 2 both times.
		List<RailTransferZoneDeckerTp> tpsForTest = new ArrayList<>();

		startHibernateAtYard1111();

		YardBinModel yardBinModel = getYardBinModel();
		final BinContext bc = BinContext.findBinContext("STOWAGE_CONTAINERS");
		assertNotNull("testStrategyCalculateClosestUnoccupiedTpSlot(): bc is null", bc);

		tpsForTest.add(makeOneTp(yardBinModel, bc, "R006005")); // first choice
		tpsForTest.add(makeOneTp(yardBinModel, bc, "R006009")); // second choice
		setMoveKindAllowedForTpName("R006005", WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad);
		setMoveKindAllowedForTpName("R006009", WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad);

		long best1stTpBinGkey = getYardBinFromBinName("R006005.1").getAbnGkey();

		endHibernate();

		Long wiGkey = prepareOneTbduRlodWi("RCRA1", "1B1", "LQ");
		Long tbduYardWiGkey = prepareOneTbduYardWi("R006005.1", "CrossTrack");

		// HACK again tell problem solver and model loader to rebuild their caches
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

		startHibernateAtYard1111();

		// First run: the strategy is created and called in one session.
		try {
			IRailTransferZoneDeckerSolveStrategy strategy = createSolveStrategy();
			ChosenSlot chosenSlot = invokeCalculateBestUnoccupiedTpSlot(strategy,
																 wiGkey,
																 tpsForTest);
			endHibernate();
			assertEquals("best bin gkey", Long.valueOf(best1stTpBinGkey), chosenSlot.getStackKey());
			assertEquals("best slot tier", 2L, chosenSlot.getTier());
		} finally {
			endHibernate();
		}

		// HACK again tell problem solver and model loader to rebuild their caches
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

		startHibernateAtYard1111();

		// Second run, after another cache rebuild, with a newly created strategy instance.
		try {
			IRailTransferZoneDeckerSolveStrategy strategy = createSolveStrategy();

			startHibernateAtYard1111();

			ChosenSlot chosenSlot = invokeCalculateBestUnoccupiedTpSlot(strategy,
																 wiGkey,
																 tpsForTest);
			endHibernate();
			// The result must match the first run, so the cache rebuild does not change the
			// choice.
			assertEquals("best bin gkey", Long.valueOf(best1stTpBinGkey), chosenSlot.getStackKey());
			assertEquals("best slot tier", 2L, chosenSlot.getTier());
		} finally {
			removeWi(tbduYardWiGkey);
			endHibernate();
		}
	}


	/**
	 * A container placed in a TP with an invalid polygon is expected to be decked to R001001.1.
	 */
	public void testTzDeckerForCrossTrackWiSplitFromInvalidOriginPolygonToDestination() {

		// TRZD900011 is moved into E011001.1 after that stack's polygon has been replaced; with
		// the small range the cross-track WI is expected in R001001.1.
		LOGGER.info("testTzDeckerForCrossTrackDestinationSideSplitEtoSc(): Find nearest slot with no interference.");
		Long wiGkey = prepareOneWi("TRZD900011", "CrossTrack");
		// One-element array because the lambda cannot assign a captured local; the gkey set inside
		// the session is read after it ends.
		final long[] invalidPloygonTpBinGkey = new long[1];
		// The polygon change runs in its own session, and throwIfError is chained so that a
		// failure inside the lambda fails the test.
		sessionForYard1111().invokeRunnable(() -> {
			invalidPloygonTpBinGkey[0] = getYardBinFromBinName("E011001.1").getAbnGkey();
			modifyBinPolygonInvalid(invalidPloygonTpBinGkey[0]);
		}).throwIfError();
		// Places the container in tier 1 of the stack whose polygon was just replaced.
		updateUfvLastKnownPosition("TRZD900011", invalidPloygonTpBinGkey[0], 1L);

		// With the 200 cm range in force, the chosen slot is R001001.1.
		setConfigProviderSmallRange();
		doTzDeckerTest(makeExpectedWiGkeySlotNameMap(wiGkey,
													 "R001001.1"));
	}

	// Replaces the stack polygon with a circle around its first vertex.
	private void modifyBinPolygonInvalid(Long inBinGkey) {

		// Loads the stack by gkey inside the caller's session and asserts that both the stack and
		// its polygon exist.
		YardStack stack = (YardStack) HibernateApi
			.getInstance()
			.load(YardStack.class, inBinGkey);
		assertNotNull(stack);
		Geometry binPolygon = stack.getAbnPolygon();
		assertNotNull(binPolygon);
		// Only the first vertex of the stack polygon is used, as the centre of the circle.
		Coordinate[] binCoords = binPolygon.getCoordinates();
		final Point yardXyzPoint = new GeometryFactory().createPoint(binCoords[0]);
		// The circle is built around that vertex with SMALL_DECKING_RANGE_OVERRIDE (200) as its
		// size argument.
		Geometry circle = JTSUtils.createCircle(yardXyzPoint, SMALL_DECKING_RANGE_OVERRIDE);
		// Get all coordinates of this geometry
		Coordinate[] coords = circle.getCoordinates();
		// Starting from index 1, every vertex is set to the first vertex's y, so all points lie on
		// one horizontal line and the shape encloses no area; the first vertex is then shifted 100
		// along x.
		for (int i = 1; i < coords.length; i++) {
			coords[i].y = coords[0].y;
		}

		// shift the first coordinate along x
		coords[0].x += SMALL_DECKING_RANGE_OVERRIDE / 2;

		// The changed geometry is stored through a field change on ABN_POLYGON and then written
		// with HibernateApi.update.
		FieldChanges binChanges = new FieldChanges();
		binChanges.setFieldChange(BinField.ABN_POLYGON, circle);
		stack.applyFieldChanges(binChanges);

		HibernateApi hibernateApi = Roastery.getHibernateApi();
		hibernateApi.update(stack);

	}

	/* ---------------  Internal helper methods  ---------------------- */

	private ChosenSlot invokeCalculateBestUnoccupiedTpSlot(Object inStrategy,
														   Long inWiGkey,
														   List<RailTransferZoneDeckerTp> inTpsForTest) {
		// The accessible gkeys are the TP bin gkeys in list order; an empty TP list gives an empty
		// list.
		List<Long> accessibleBlockGkeys = inTpsForTest
			.stream()
			.map(RailTransferZoneDeckerTp::getTpBinGkey)
			.collect(Collectors.toList());
		// Needs an open session; every caller opens one before invoking this helper.
		WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
		// The move is built from the WI alone, with null and 0d for its other values, and the
		// accessible gkeys above.
		RailTransferZoneDeckerMove move = new RailTransferZoneDeckerMove(wi, null, 0d, accessibleBlockGkeys);
		Object[] args = new Object[] { move, inTpsForTest };
		// Calls the strategy method by name, so the Groovy signature (move, list of TPs) must
		// match these two arguments.
		return (ChosenSlot) InvokerHelper.invokeMethod(
			inStrategy,
			"calculateBestAvailableTpSlot",
			args);
	}

	/**
	 * Builds a RailTransferZoneDeckerTp for a named ABM_STACK bin: its gkey and name, the gkey of
	 * its ancestor two levels up as the TZ, its polygon, its allowed move kinds and its maximum z
	 * index. The block type is always TRANSFER_ZONE_STRADDLE.
	 */
	private RailTransferZoneDeckerTp makeOneTp(YardBinModel inYardBinModel,
											   BinContext inBc,
											   String inTpName) {

		AbstractBin tpBin = inYardBinModel.findDescendantBinByNameAndType(inTpName, inBc, BinType.findBinType("ABM_STACK"));
		assertNotNull("makeOneTp(): tpBin is null", tpBin);
		// The ancestor at level 2 is taken as the TZ; a failed lookup stops the test here.
		AbstractBin tzBin = tpBin.findAncestorBinAtLevel(2L);
		assertNotNull("makeOneTp(): tzBin is null", tzBin);
		// Spring bean lookup by name through Roastery.
		IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
		MoveKindAllowed moveKindAllowed = yardUtils.findMoveKindAllowedForBin(tpBin);
		// A TP without a move-kind record gets an empty string.
		String moveKindsAllowedString = moveKindAllowed != null ? moveKindAllowed.getMovekindallowedMoveKinds() : "";
		// The polygon is cast to Polygon, so a stack with any other geometry type throws
		// ClassCastException here.
		return new RailTransferZoneDeckerTp(tpBin.getAbnGkey(),
											tpBin.getAbnName(),
											tzBin.getAbnGkey(),
											(Polygon) tpBin.getAbnPolygon(),
											moveKindsAllowedString,
											tpBin.getAbnZIndexMax(),
											YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE);
	}

	/**
	 * Replaces the allowed move kinds of the named TP with exactly the listed kinds; callers must
	 * have a session open.
	 */
	private void setMoveKindAllowedForTpName(String inRefTpName, WiMoveKindEnum... inMoveKindsAllowed) {
		AbstractBin tpBin = getYardBinFromBinName(inRefTpName);
		assertNotNull("TP bin", tpBin);
		// Varargs become a list; passing RailDisch alone closes the TP to RailLoad and YardMove.
		MoveKindAllowed.createOrUpdateMoveKindsAllowed(tpBin,
													   Arrays.asList(inMoveKindsAllowed),
													   ContextHelper.getThreadYard());
	}

	/**
	 * Runs the decker twice (second time after a cache rebuild) and compares the chosen slot
	 * of each WI with the expected slot name.
	 *
	 * @param inExpectedWiGkeysSlotNames expected slot name per WI gkey, null if no slot is expected
	 */
	private void doTzDeckerTest(Map<Long, String> inExpectedWiGkeysSlotNames) {

		// Two passes over the same WIs: the first sets the global config value to FALSE, the
		// second rebuilds the live positionable cache; both must give the same expected slots.
		for (int modeIndex = 0; modeIndex < 2; modeIndex++) {
			if (modeIndex > 0) {
				// HACK tell problem solver and model loader to rebuild their caches
				YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);
			} else {
				FrameworkTestUtils.updateGlobalConfigSetting(FrameworkConfig.USE_LDC_FOR_BUSINESS_COMPONENTS, Boolean.FALSE);
			}
			// Each pass runs a full solve for all WIs in the map's key order.
			Map<Long, String> bestTpGkeysForWiGkeys = findBestSlotsForRailBufferWis(inExpectedWiGkeysSlotNames.keySet());

			for (Map.Entry<Long, String> expectedWiGkeySlotNameEntry : inExpectedWiGkeysSlotNames.entrySet()) {
				long wiGkey = expectedWiGkeySlotNameEntry.getKey();
				String expectedWiGkeySlotName = expectedWiGkeySlotNameEntry.getValue();
				// For a WI that was not decked, the map holds a null value, which matches an
				// expected null.
				String bestSlotForWiGkey = bestTpGkeysForWiGkeys.get(wiGkey);

				// A short session only to build a WI description for the failure message.
				startHibernateAtYard1111();
				String wiDesc = WorkInstruction.hydrate(wiGkey).describeWi();
				endHibernate();

				// Equal strings pass: for example expected "R001007.2" and decked stack R001007
				// with tier 2.
				assertEquals("doTzDeckerTest(): findBestTpForRailBufferWi() failed for " + wiDesc,
							 expectedWiGkeySlotNameEntry.getValue(),
							 bestSlotForWiGkey);
			}
		}
	}

	/**
	 * Turns the completion event into WI gkey → slot name. A null chosen stack gives a null entry,
	 * a null tier gives the bare bin name, otherwise "name.tier": for example stack R001007 with
	 * tier 2 gives "R001007.2".
	 */
	private Map<Long, String> findBestSlotsForRailBufferWis(Collection<Long> inWiGkeys) {
		Map<Long, String> bestWisSlotsMap = new HashMap<>();

		// The gkeys are copied into a list, because getDeckerResult takes a List.
		List<Long> wiGkeys = new ArrayList<>(inWiGkeys);
		RailTransferZoneDeckerCompletionEvent rtzdce = getDeckerResult(_data.getTrackPlanGkey(),
																	   _defaultOriginYardPosNameForTbdu,
																	   wiGkeys);
		for (Long wiGkey : inWiGkeys) {
			// The completion event is read after the solve session has ended; only the bin name
			// lookup below needs a new session.
			Long bestTpGkeyForWiGkey = rtzdce.getChosenStackGkey(wiGkey);

			// A null stack gkey means this WI was not decked; the entry is kept so callers can
			// tell that case from a missing key.
			if (bestTpGkeyForWiGkey == null) {
				bestWisSlotsMap.put(wiGkey, null);
				continue;
			}

			// A short session to read the bin name for the chosen gkey.
			startHibernateAtYard1111();
			String bestTpBinName = ((AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, bestTpGkeyForWiGkey)).getAbnName();
			endHibernate();

			// At STACK, SECTION or BLOCK decking level no tier comes back, and the name stays
			// without a suffix.
			Long tierIndex = rtzdce.getChosenTierIndex(wiGkey);
			String bestSlotName = tierIndex != null ?
								  bestTpBinName + "." + rtzdce.getChosenTierIndex(wiGkey) :
								  bestTpBinName;
			bestWisSlotsMap.put(wiGkey, bestSlotName);
			LOGGER.debug("findBestSlotsForRailBufferWis(): wiGkey, bestSlot - " + wiGkey + "," + bestSlotName);
		}
		return bestWisSlotsMap;
	}

	/**
	 * Creates nothing: it looks up the WI that the move data made for the container in the named
	 * work queue, inside a short session, and returns only its gkey so that later sessions can
	 * hydrate it again.
	 */
	private Long prepareOneWi(String inCntrId, String inWqName) {
		startHibernateAtYard1111();
		// The result is @Nullable, so the assertion right after turns a missing WI into a clear
		// failure.
		WorkInstruction wi = loadWorkInstructionByCntrId(inCntrId, inWqName);
		assertNotNull("WI for " + inCntrId + " should be created.", wi);
		Long wiGkey = wi.getWiGkey();
		endHibernate();
		return wiGkey;
	}

	@Nullable
	private WorkInstruction loadWorkInstructionByCntrId(String inCntrId, String inWqName) {
		// getUnitFacilityVisit asserts equipment, active unit and live visit, so a missing one
		// fails there first.
		final UnitFacilityVisit ufv = getUnitFacilityVisit(inCntrId);
		// Uses the unit's yard visit for yard 1111, which findWorkInstruction needs.
		UnitYardVisit uyv = ufv.getUyvForYard(getYrd1111());
		WorkQueue wq = WorkQueue.findWorkQueue(inWqName);
		assertNotNull("WQ for " + inCntrId + " should be created.", wq);
		// Looks up the WI by yard visit, the value 1.0 and the work queue; it can return null,
		// which callers assert against.
		return WorkInstruction.findWorkInstruction(uyv, 1.0, wq);
	}

	/**
	 * Resolves the container id to equipment, checks that it has an active unit in the test
	 * complex, and returns the live facility visit in the test facility. Each step is asserted, so
	 * the result is never null.
	 */
	@NotNull
	private UnitFacilityVisit getUnitFacilityVisit(String inCntrId) {
		// UnitFinder is taken from Spring by bean name.
		UnitFinder finder = (UnitFinder) Roastery.getBean("unitFinder");
		Equipment unitEquipment = Equipment.findEquipment(inCntrId);
		assertNotNull("Equipment " + inCntrId + " should be created.", unitEquipment);
		final Unit unit = finder.findActiveUnit(getCpx11(), unitEquipment);
		assertNotNull("Unit " + inCntrId + " should be created.", unit);
		// The live visit is looked up by equipment in the test facility; the unit found above is
		// used only for its assertion.
		UnitFacilityVisit ufv = finder.findLiveUfvByEquipment(getFcy111(), unitEquipment);
		assertNotNull("Unit Facility Visit for " + inCntrId + " should be created.", ufv);
		return ufv;
	}

	/**
	 * Creates an empty 2200 export TBDU on the railcar visit's outbound carrier visit and a rail
	 * load plan for it at the given railcar position. The live positionable cache is rebuilt
	 * first. Each call makes a new TBDU and WI.
	 */
	private Long prepareOneTbduRlodWi(String inRcarId, String inPosOnRcar, String inWqName) {

		// HACK tell problem solver and model loader to rebuild their caches
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

		// Creating the TBDU and the WI happens in one session, which ends before the gkey is
		// returned.
		startHibernateAtYard1111();
		// The TBDU's carrier visit is the outbound visit of the named railcar from the shared
		// data.
		TbdUnit tbdu = TbdUnit.createTbdEmpty(
			ContextHelper.getThreadFacility(),
			_data.getRailcarVisit(inRcarId).getOutboundCv(),
			EquipType.findEquipType("2200"),
			getTestLineOp1(),
			UnitCategoryEnum.EXPORT);
		assertNotNull(tbdu);
		// creates the rail WI for the TBDU, not the yard WI
		WorkInstruction tbdWi = new BaseWorkInstructionApi().createRailLoadPlanForTbd(inRcarId,
																					  inPosOnRcar,
																					  null,
																					  tbdu.getTbduGkey(),
																					  inWqName);
		// createRailLoadPlanForTbd returns the rail WI; a null return fails here.
		assertNotNull("WI for TBDU " + tbdu.getTbduGkey() + " should be created.", tbdWi);
		Long wiGkey = tbdWi.getWiGkey();
		LOGGER.info("created " + tbdWi.describeWi());
		endHibernate();
		return wiGkey;
	}

	/**
	 * Creates an empty 2200 export TBDU on the complex's generic railcar visit and a YardMove WI
	 * for it to the named yard position, in work queue inWqName of yard 1111. Callers remove the
	 * WI with removeWi when it would block slots.
	 */
	private Long prepareOneTbduYardWi(String inYardPos,
									  String inWqName) {
		Long wiGkey = null;
		startHibernateAtYard1111();
		// The generic railcar visit is used because this TBDU has no specific railcar.
		CarrierVisit genRailCar = CarrierVisit.getGenericRailcarVisit(ContextHelper.getThreadComplex());
		TbdUnit tbdu = TbdUnit.createTbdEmpty(
			ContextHelper.getThreadFacility(),
			genRailCar,
			EquipType.findEquipType("2200"),
			getTestLineOp1(),
			UnitCategoryEnum.EXPORT);
		assertNotNull(tbdu);
		// The work queue is created if it does not exist yet.
		final WorkQueue wq = WorkQueue.findOrCreateWorkQueue(getYrd1111().getLocGkey(), inWqName);
		assertNotNull(wq);
		try {
			// The position is built from the name with BASIC20 length; a BizViolation from
			// position or WI creation goes to failOnException.
			LocPosition yardPos = LocPosition.createYardPosition(getYrd1111(),
																 inYardPos,
																 null,
																 EquipBasicLengthEnum.BASIC20,
																 true);
			// A YardMove WI for the TBDU, with the value 1.0, to the yard position.
			WorkInstruction tbdWi = WorkInstruction.createWorkInstruction(tbdu,
																		  1.0d,
																		  WiMoveKindEnum.YardMove,
																		  wq,
																		  yardPos);
			assertNotNull(
				"WI for TBDU " + tbdu.getTbduGkey() + " should be created.",
				tbdWi);
			wiGkey = tbdWi.getWiGkey();
			LOGGER.info("created " + tbdWi.describeWi());
			// The session is ended only on success; on failure failOnException is called with the
			// error.
			endHibernate();
		} catch (BizViolation bv) {
			failOnException(bv.getLocalizedMessage(), bv);
		}
		return wiGkey;
	}

	/**
	 * Deletes the WI in its own session through the inherited _hibernateApi; throwIfError is
	 * chained so that a delete failure fails the test.
	 */
	private void removeWi(long inWiGkey) {
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
			_hibernateApi.delete(wi);
		}).throwIfError();
	}

	/**
	 * Builds the solver from the current _solveStrategy and _configProvider fields, so the default
	 * or stubbed versions installed by the test are used. The data provider comes from the script
	 * path, not from _groovyDataProviderClassInstance.
	 */
	private IProblemSolver configureProblemSolver(ISolveContext inSolveContext) {
		assertNotNull(_configProvider);
		// The problem type string is passed as given; the strategy and config provider are cast to
		// the generic optimisation interfaces.
		return IProblemSolver
			.newBuilder()
			.setSolveContext(inSolveContext)
			.setSolveStrategy((ISolveStrategy) _solveStrategy)
			.setDataProviderFromPath(DEFAULT_RAIL_TZ_DECKER_DATA_PROVIDER)
			.setConfigProvider((IConfigurationProvider) _configProvider)
			.setProblemType("rail tz decker")
			.buildProblemSolver();
	}

	/**
	 * Runs the rail transfer zone decker for the given WIs.
	 *
	 * @param inTrackPlanGkey            Input
	 * @param inTbduOriginYardPosName    origin yard position name for TBDUs
	 * @param inWiGkeys                  Input
	 * @return Completion event, which contains map of WI GKey to suggested TP GKey
	 */
	private RailTransferZoneDeckerCompletionEvent getDeckerResult(Long inTrackPlanGkey,
																  String inTbduOriginYardPosName,
																  List<Long> inWiGkeys) {

		// The solve context carries the track plan gkey, the TBDU origin position name and the WI
		// gkeys in list order; it is built before the session opens.
		DefaultRailTransferZoneDeckerSolveContext solveContext = new DefaultRailTransferZoneDeckerSolveContext(inTrackPlanGkey,
																											   inTbduOriginYardPosName,
																											   inWiGkeys);
		// The solver is built outside the session and called inside it.
		final IProblemSolver ps = configureProblemSolver(solveContext);
		// ps.call() runs inside this session, and endHibernate in finally closes it even when the
		// solve or the success assertion fails.
		startHibernateAtYard1111();
		ISolveStatusEvent sse = null;
		try {
			// CodeTimer reports the start and end of the solve, labelled with the test name.
			final CodeTimer ct = new CodeTimer(LOGGER);
			ct.report("getDeckerResult(): BEGIN solve: " + getName());
			sse = ps.call();
			ct.report("getDeckerResult(): END solve: " + getName());
			// A failed solve stops the test here; a successful one returns its completion event.
			assertTrue("expecting success", sse.isSuccess());
		} finally {
			endHibernate();
		}
		// The completion event is read after the session has ended and cast to the rail decker
		// type.
		return (RailTransferZoneDeckerCompletionEvent) sse.getCompletionEvent();
	}

	/**
	 * LinkedHashMap keeps insertion order, so WIs are solved and checked in the order the test
	 * lists them; a null slot name means no slot is expected.
	 */
	private LinkedHashMap<Long, String> makeExpectedWiGkeySlotNameMap(Long inWiGkey1, @Nullable String inExpectedSlotName) {
		LinkedHashMap<Long, String> expectedWiGkeysSlotNames = new LinkedHashMap<>();
		expectedWiGkeysSlotNames.put(inWiGkey1, inExpectedSlotName);
		return expectedWiGkeysSlotNames;
	}

	/**
	 * Builds on the single-pair overload; a second gkey equal to the first replaces that entry
	 * instead of adding one.
	 */
	private Map<Long, String> makeExpectedWiGkeySlotNameMap(Long inWiGkey1, @Nullable String inSlotName1, Long inWiGkey2, @Nullable String inSlotName2) {
		Map<Long, String> expectedWiGkeysSlotNames = makeExpectedWiGkeySlotNameMap(inWiGkey1, inSlotName1);
		expectedWiGkeysSlotNames.put(inWiGkey2, inSlotName2);
		return expectedWiGkeysSlotNames;
	}

	/**
	 * Three-pair overload, built the same way; gkeys must be distinct, or later pairs overwrite
	 * earlier ones.
	 */
	private Map<Long, String> makeExpectedWiGkeySlotNameMap(Long inWiGkey1, @Nullable String inSlotName1, Long inWiGkey2, @Nullable String inSlotName2,
															Long inWiGkey3, @Nullable String inSlotName3) {
		Map<Long, String> expectedWiGkeysSlotNames = makeExpectedWiGkeySlotNameMap(inWiGkey1, inSlotName1);
		expectedWiGkeysSlotNames.put(inWiGkey2, inSlotName2);
		expectedWiGkeysSlotNames.put(inWiGkey3, inSlotName3);
		return expectedWiGkeysSlotNames;
	}

	/**
	 * For use in rail-yard "moves", get the position that is inside the yard.
	 *
	 * @param inWi The WI for the rail move.  Must be not null.
	 * @return The position inside the yard; fails for move kinds other than RailLoad, RailDisch and YardMove.
	 */
	@Nullable
	private static LocPosition getYardLocPositionFromWi(WorkInstruction inWi) {
		// For RailLoad the yard side is the from-position; for RailDisch and YardMove it is the
		// to-position.
		LocPosition yardPos = null;
		if (WiMoveKindEnum.RailLoad.equals(inWi.getWiMoveKind())) {
			yardPos = inWi.getWiFromPosition();
		} else if (WiMoveKindEnum.RailDisch.equals(inWi.getWiMoveKind()) ||
				   WiMoveKindEnum.YardMove.equals(inWi.getWiMoveKind())) {
			yardPos = inWi.getWiToPosition();
		} else {
			// fail throws AssertionFailedError, so other move kinds never reach the return; null
			// is returned only if the WI's own position is null.
			fail("getYardLocPositionFromWi(): Unexpected wi move kind.");
		}
		return yardPos;
	}

	/**
	 * For use in rail-yard "moves", get the position that is on the rail.
	 *
	 * @param inWi The WI for the rail move.  Must be not null.
	 * @return The position on the rail; fails for move kinds other than RailLoad, RailDisch and YardMove.
	 */
	@Nullable
	private static LocPosition getRailLocPositionFromWi(WorkInstruction inWi) {
		// Mirror of getYardLocPositionFromWi: RailLoad uses the to-position, RailDisch and
		// YardMove the from-position.
		LocPosition railPos = null;
		if (WiMoveKindEnum.RailLoad.equals(inWi.getWiMoveKind())) {
			railPos = inWi.getWiToPosition();
		} else if (WiMoveKindEnum.RailDisch.equals(inWi.getWiMoveKind()) ||
				   WiMoveKindEnum.YardMove.equals(inWi.getWiMoveKind())) {
			railPos = inWi.getWiFromPosition();
		} else {
			// fail throws for any other move kind, so this branch never returns.
			fail("getRailLocPositionFromWi(): Unexpected wi move kind.");
		}
		return railPos;
	}

	/**
	 * Collects every ABM_STACK descendant of every TZ found by findAllRailTzsInYard; setUp uses
	 * the result to reset move kinds and stack status.
	 */
	private static Collection<AbstractBin> findAllRailTzTps(YardBinModel inYardBinModel) {
		final Collection<AbstractBin> allTzs = findAllRailTzsInYard(inYardBinModel);
		Collection<AbstractBin> allRailTzTps = new ArrayList<>();
		for (AbstractBin tz : allTzs) {
			// Descendants of any depth below the TZ with type ABM_STACK are taken as its TPs.
			Collection<AbstractBin> tps = tz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
			allRailTzTps.addAll(tps);
		}
		return allRailTzTps;
	}

	/**
	 * Gathers the transfer zones of every track plan of the yard bin model, using the yardManager
	 * bean.
	 */
	private static Collection<AbstractBin> findAllRailTzsInYard(YardBinModel inYardBinModel) {
		Collection<AbstractBin> allTzs = new ArrayList<>();
		// IYardManager is taken from Spring by bean name.
		IYardManager ym = (IYardManager) Roastery.getBean("yardManager");
		// Every track plan of the bin model is scanned, not only the one in the shared test data.
		Collection<TrackPlan> trackPlans = TrackPlan.findAllTrackPlansForYardBinModel(inYardBinModel);
		for (TrackPlan trackPlan : trackPlans) {
			Collection<AbstractBin> tzs = ym.findTransferZonesForTrackPlan(trackPlan);
			allTzs.addAll(tzs);
		}
		return allTzs;
	}

	/**
	 * Creates the data provider from the in-memory Groovy class cache. Any error fails the test;
	 * fail throws, so the return of null after it is never reached.
	 */
	private static IRailTransferZoneDeckerDataProvider getDefaultRailTransferZoneDeckerSolveDataProvider() {

		try {
			// Cast to the data provider interface, but tests call its methods through
			// InvokerHelper by name.
			return (IRailTransferZoneDeckerDataProvider) ArgoTestUtil.createGroovyClassInstanceInMemClassCache(DEFAULT_RAIL_TZ_DECKER_DATA_PROVIDER);
		} catch (Exception e) {
			fail(e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Reads the yard from the thread's context, so the caller must be in a session for yard 1111;
	 * both the yard and its bin model are asserted non-null.
	 */
	private static YardBinModel getYardBinModel() {
		Yard yard = ContextHelper.getThreadYard();
		assertNotNull("yard is null", yard);
		// The yard's bin model is downcast to YardBinModel for the name and type lookups.
		YardBinModel yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
		assertNotNull("yardBinModel is null", yardBinModel);
		return yardBinModel;
	}

	/**
	 * Opens all TZ TPs to all three move kinds that the tests use, replacing whatever an earlier
	 * test set.
	 */
	private void setAllTpsToAllowAllMoveKinds() {
		setAllTpsToAllowMoveKinds(WiMoveKindEnum.RailLoad,
								  WiMoveKindEnum.RailDisch,
								  WiMoveKindEnum.YardMove);
	}

	/**
	 * Runs in its own session, so callers must not already have one open.
	 */
	private void clearStackStatusForAllTps() {
		startHibernateAtYard1111();
		Collection<AbstractBin> allTps = findAllRailTzTps(getYardBinModel());
		// initializeStackStatus is applied to every TP, which clears tier limits and temp blocks
		// set by earlier tests.
		allTps.forEach(YardTestUtils::initializeStackStatus);

		endHibernate();

	}

	/**
	 * Opens its own session and replaces the move kinds of every TZ TP with exactly the listed
	 * ones.
	 */
	private void setAllTpsToAllowMoveKinds(WiMoveKindEnum... inMoveKindsAllowed) {
		startHibernateAtYard1111();
		Collection<AbstractBin> allTps = findAllRailTzTps(getYardBinModel());
		// Each TP gets its own createOrUpdate call with the same list.
		allTps.forEach(
			bin -> MoveKindAllowed.createOrUpdateMoveKindsAllowed(bin,
																  Arrays.asList(inMoveKindsAllowed),
																  ContextHelper.getThreadYard())
					  );
		endHibernate();
	}

	/**
	 * Moves a container's last known position to the given tier of the stack with the given gkey,
	 * at BASIC20 length, in a new session created through PersistenceTemplate.
	 */
	private void updateUfvLastKnownPosition(String inCntrId, long inBinGkey, Long inTier) {
		// The template runs under the test user context at yard 1111, independently of the
		// start/end session helpers.
		final PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		pt.invokeRunnable(() -> {
			UnitFacilityVisit ufv = getUnitFacilityVisit(inCntrId);
			// The stack is loaded by gkey with HibernateApi.load.
			YardStack stack = (YardStack) HibernateApi.getInstance().load(YardStack.class, inBinGkey);
			LocPosition locPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
																	 stack, "",
																	 EquipBasicLengthEnum.BASIC20,
																	 inTier);
			// Updates only the last known position, with null as the second argument; the WI data
			// are left as they are.
			ufv.updateLastKnownPosition(locPosition, null);
		}).throwIfError();
	}


	/**
	 * Class logger used for progress messages and for the CodeTimer reports.
	 */
	private static final Logger LOGGER = Logger.getLogger(RailTzDeckerSaTestSuite.class);

	/**
	 * Static but replaced in every setUp; InvokerHelper calls go to this instance.
	 */
	private static Object _groovyDataProviderClassInstance;
	/**
	 * Static guard for the one-time data load in setUp; a new class loader starts again from
	 * false.
	 */
	private static boolean _testEnvInitialized = false;
	/**
	 * Shared test data built once and reused by every later test.
	 */
	private static RgcSchedulerTestData _initializedGlobalData;
	/**
	 * Per-instance reference to the shared data, set in setUp.
	 */
	private RgcSchedulerTestData _data;
	/**
	 * Per instance, so every test starts with the default and only setConfigProviderTbduOrigin
	 * changes it for that test.
	 */
	private String _defaultOriginYardPosNameForTbdu = "";
	/**
	 * Captured once from the thread context during the first setUp and reused for every cache
	 * rebuild.
	 */
	private static Long _yardKey;

	/**
	 * Set in setUp to the default script instance; tests may replace it with a stubbed one before
	 * solving.
	 */
	private IRailTransferZoneDeckerConfigurationProvider _configProvider;
	/**
	 * Set in setUp to the default strategy; configureProblemSolver uses whichever instance the
	 * test left here.
	 */
	private IRailTransferZoneDeckerSolveStrategy _solveStrategy;
}
