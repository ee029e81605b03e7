/*
 * Builds AGV scheduler test fixtures from a spreadsheet model and persists them through Hibernate:
 * points of work, work queues and shifts, transfer-zone blocks, waypoints, QC and AGV equipment,
 * yard-move work instructions and the work assignments that bind them to AGVs. The spreadsheet is
 * read through a lazily cached AgvTestUtilsExcel instance. createTestAgvWorkAssignments drives the
 * whole chain by calling createTestAgvWorkInstructions, which creates the POWs, queues, waypoints
 * and CHEs before it creates instructions. Two pieces of static state link the steps: _agvChes,
 * which the instruction step writes and the assignment step reads, and _cheLocationTzBinMap, which
 * findOrCreateTestQCChe fills and resolveStackLevelPosition consults. Other helpers load Groovy
 * extension libraries, run problem solvers, pre-dispatch solver results, build control actions,
 * and build EasyMock moves and waypoints for dispatch tests.
 */
package com.talbero.control.business.agv;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.portal.context.ArgoUserContextProvider;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.portal.dtm.waypoints.AhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.AbstractAgvModelConfigurationReader;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.model.AhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.AhtMoveStatus;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.AgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.BasicAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.events.DefaultAgvSolveCompletionEvent;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.extension.business.Extension;
import com.talbero.extension.handler.IExtensionContext;
import com.talbero.extension.handler.IExtensionResponse;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.extension.portal.IExtensionService;
import com.talbero.external.framework.EExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.SolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.BinField;
import com.talbero.spatial.BlockField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinName;
import com.talbero.spatial.business.model.BinNameTable;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.YardPropertyKeys;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.easymock.IAnswer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A simple class to load spreadsheet test data into Carina for use by other Junit classes.
 * To use, you should run this class as a Java application. This class is highly specific to the particular .xlsm file.
 *
 * This class should only be used for unit tests.
 */
@SuppressWarnings("unused")
public class AgvTestUtils {

	/**
	 * Names and Groovy path for the advanced ASH scheduler. readAdvancedAshModelConfiguration
	 * loads the reader file under the reader name, and initSnapshotForAdvancedAsh looks up the
	 * data provider, solve strategy and config provider extensions by the other three names.
	 */
	public static final String ASH_SCHEDULER_ADVANCED_CONFIG_READER_FILE = "extension/system/ash/advanced/AshModelAdvancedConfigurationReader.groovy";
	public static final String ASH_SCHEDULER_ADVANCED_DATA_PROVIDER = "AshSchedulerAdvancedDataProvider";
	public static final String ASH_SCHEDULER_ADVANCED_SOLVE_STRATEGY = "AshSchedulerAdvancedSolveStrategy";
	public static final String ASH_SCHEDULER_ADVANCED_CONFIG_PROVIDER = "AshSchedulerAdvancedConfigProvider";
	public static final String ASH_SCHEDULER_ADVANCED_CONFIG_READER = "AshModelAdvancedConfigurationReader";

	/**
	 * Advanced AGV scheduler names. The reader name and file are used by
	 * readAdvancedAgvModelConfiguration, and the data provider, solve strategy and config provider
	 * names are the extensions that initSnapshotForAdvMode looks up in the caller's scope.
	 */
	public static final String AGV_SCHEDULER_ADVANCED_CONFIG_READER_FILE = "extension/system/agv/advanced/AgvModelAdvancedConfigurationReader.groovy";
	public static final String AGV_SCHEDULER_ADVANCED_CONFIG_READER = "AgvModelAdvancedConfigurationReader";
	public static final String AGV_SCHEDULER_ADVANCED_DATA_PROVIDER_FILE = "extension/system/agv/advanced/AgvSchedulerAdvancedDataProvider.groovy";
	public static final String AGV_SCHEDULER_ADVANCED_DATA_PROVIDER = "AgvSchedulerAdvancedDataProvider";
	public static final String AGV_SCHEDULER_ADV_SOLVE_STRATEGY = "AgvSchedulerAdvancedSolveStrategy";
	public static final String AGV_SCHEDULER_ADV_CONFIG_PROVIDER = "AgvSchedulerAdvancedConfigProvider";

	/**
	 * Basic AGV model reader, loaded by readBasicAgvModelConfiguration, which in turn feeds
	 * buildControlActionsWithBasicModel.
	 */
	public static final String AGV_SCHEDULER_BASIC_CONFIG_READER_FILE = "extension/system/agv/basic/AgvModelBasicConfigurationReader.groovy";
	public static final String AGV_SCHEDULER_BASIC_CONFIG_READER = "AgvModelBasicConfigurationReader";
	public static final String AGV_SCHEDULER_BASIC_SOLVE_STRATEGY = "AgvSchedulerBasicSolveStrategy";
	public static final String AGV_SCHEDULER_BASIC_CONFIG_PROVIDER = "AgvSchedulerBasicConfigProvider";

	public static final String AGV_SCHEDULER_SOLVE_STATUS_HANDLER = "AgvSchedulerSolveStatusHandler";

	/**
	 * Problem type id under which loadProblemDefinition stores the three test Groovy scripts below
	 * and deleteProblemDefinition removes them, so a reload always replaces the same definition.
	 */
	private static final String TEST_UTILS_PROBLEM_TYPE_ID = "AgvTestUtilsProblemTypeId";
	private static final String TEST_UTILS_SOLVE_STRATEGY = "testdata/groovy/agv/util/AgvTestUtilsSolveStrategy.groovy";
	private static final String TEST_UTILS_DATA_PROVIDER = "testdata/groovy/agv/util/AgvTestUtilsDataProvider.groovy";
	private static final String TEST_UTILS_CONFIG_PROVIDER_PATH = "testdata/groovy/agv/util/AgvTestUtilsConfigProvider.groovy";
	/**
	 * Fully qualified class names handed to OptimizationTestUtils.loadProblemDefinition as the
	 * completion event type and solve context type of the test problem definition.
	 */
	private static final String TEST_UTILS_SOLVE_COMPLETION_EVENT_CLASS = DefaultAgvSolveCompletionEvent.class.getName();
	private static final String TEST_UTILS_SOLVE_CONTEXT_CLASS = DefaultAgvSolveContext.class.getName();

	/**
	 * Spreadsheet paths exposed only through the three public getters further down.
	 */
	private static final String AGV_MODEL_SPREADSHEET_NAME = "testdata/ilog/AGV_Scheduler/AGV_Data_Input.xlsm";
	private static final String AGV_SIMPLE_MODEL_SPREADSHEET_NAME = "testdata/ascdata/id/simulation/A025 simulation model.xlsm";
	private static final String AGV_MODEL_INTEGRATION_SPREADSHEET_NAME = "testdata/ilog/AGV_Scheduler/AGV_Data_Input_integration_test.xlsm";

	/**
	 * Suffixes appended to a POW name to build related names; for a POW named "QC01",
	 * generateWQName gives "QC01_WQ", generateWSName gives "QC01_WS" and generatePowWQName gives
	 * "QC01_PL".
	 */
	private static final String POW_WQ_NAME_POSTFIX = "_PL";
	private static final String WQ_NAME_POSTFIX = "_WQ";
	private static final String WS_NAME_POSTFIX = "_WS";

	/**
	 * Public waypoint name patterns. The first matches names such as "A012-WS" or "A012-WS-3". The
	 * second matches names such as "W012B" or "L005A-1"; its character class also admits a comma.
	 */
	public static String ECT_EUROMAX_WAYPOINT_NAME_PATTERN = "A0[0-9][0-9]-WS(-[0-9])?";
	public static String EMULATION_3C_WAYPOINT_NAME_PATTERN = "[W,L]0[0-1][0-9][A-Z](-[0-9])?";

	/**
	 * Every QC CHE, AGV CHE and point of work created here is placed in the pool with this name,
	 * through getAgvChePool.
	 */
	private static final String AGV_CHE_POOL_NAME = "AGVPOOL";

	/**
	 * Spreadsheet reader, set on first use by getAgvTestUtilsExcel so that every fixture method
	 * works from the same model instance.
	 */
	private static AgvTestUtilsExcel _agvTestUtilsExcel;

	/**
	 * _agvChes is null until createTestAgvWorkInstructions stores the AGVs it creates;
	 * createTestAgvWorkAssignments reads it right after that call. _workerList holds the
	 * spreadsheet workers from the last createTestAgvChes call.
	 */
	private static List<Che> _agvChes;
	private static List<IAhtWorker> _workerList;
	/**
	 * Maps a QC transfer-zone location string to an ABM_STACK bin inside that TZ block.
	 * findOrCreateTestQCChe writes it inside a loop, so only the last bin found for a location is
	 * kept; resolveStackLevelPosition reads it before falling back to a closest-zone search.
	 */
	private static Map<String, AbstractBin> _cheLocationTzBinMap = new HashMap<String, AbstractBin>();

	private static final String PARAMETER_ACTION_BUILDER_FILE = "AgvControlActionGenerator";

	private static final Logger LOGGER = Logger.getLogger(AgvTestUtils.class);

	/**
	 * Static helpers only; the class is never instantiated.
	 */
	private AgvTestUtils() {
	}

	/**
	 * Stand-alone entry point that opens a transaction as the system user and runs dummyTestMethod
	 * inside it.
	 */
	public static void main(String[] inArgs) {
		try {
			PersistenceTemplate pt = new PersistenceTemplate(UserContextUtils.getSystemUserContext());
			pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					LOGGER.debug("Running AgvTestUtils");
					// Exceptions raised in the body are logged at debug level and not rethrown, so
					// only failures from the persistence template itself reach the outer catch and
					// are logged at error level.
					try {
						dummyTestMethod(ContextHelper.getThreadUserContext());
						LogUtils.forceLogAtInfo(LOGGER, "Finished testing with AgvTestUtils, now ending!");
					} catch (BizViolation inBizViolation) {
						LOGGER.debug(inBizViolation);
					} catch (ExecutionException e) {
						LOGGER.debug(e);
					} catch (InterruptedException e) {
						LOGGER.debug(e);
					} catch (Exception e) {
						LOGGER.debug(e);
					}
				}
			});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Only checks that a user context is present; when Java assertions are disabled it does
	 * nothing.
	 */
	private static void dummyTestMethod(@NotNull UserContext inUserContext) throws BizViolation, ExecutionException, InterruptedException {
		assert inUserContext != null;
	}

	public static String getAgvTestUtilsProblemTypeId() {
		return TEST_UTILS_PROBLEM_TYPE_ID;
	}

	/**
	 * Removes any earlier definition stored under TEST_UTILS_PROBLEM_TYPE_ID, then loads the solve
	 * strategy, data provider and config provider scripts from the test data folder together with
	 * the completion event and solve context class names.
	 */
	public static ProblemSolution loadProblemDefinition(@NotNull UserContext inUserContext) throws BizViolation, IOException {
		HibernateApi hibernate = HibernateApi.getInstance();
		deleteProblemDefinition(inUserContext);
		return OptimizationTestUtils.loadProblemDefinition(inUserContext, hibernate,
				new File(TEST_UTILS_SOLVE_STRATEGY),
				new File(TEST_UTILS_DATA_PROVIDER),
				new File(TEST_UTILS_CONFIG_PROVIDER_PATH), TEST_UTILS_PROBLEM_TYPE_ID,
				TEST_UTILS_SOLVE_COMPLETION_EVENT_CLASS, TEST_UTILS_SOLVE_CONTEXT_CLASS);
	}

	/**
	 * The flush sends the delete to the database before loadProblemDefinition inserts a new
	 * definition under the same type id.
	 */
	public static void deleteProblemDefinition(@NotNull UserContext inUserContext) throws BizViolation {
		HibernateApi hibernate = HibernateApi.getInstance();
		OptimizationTestUtils.deleteProblemDefinition(inUserContext, hibernate, TEST_UTILS_PROBLEM_TYPE_ID);
		hibernate.flush();
	}

	/**
	 * Passes the name unchanged to AgvModelHelper.createAgvWaypoint.
	 */
	public static IAhtWaypoint findOrCreateAgvWayPoint(String inAgvWaypointName) {
		return AgvModelHelper.createAgvWaypoint(inAgvWaypointName);
	}

	/**
	 * Creates the transfer-zone blocks for all spreadsheet waypoint names first, then creates one
	 * waypoint per name and returns them in spreadsheet order.
	 */
	public static List<IAhtWaypoint> createTestAgvWaypoints() throws BizViolation {
		List<String> agvWaypointNames = getAgvTestUtilsExcel().getWaypointNames();
		generateTzBlocks(agvWaypointNames);
		List<IAhtWaypoint> agvWaypointList = new ArrayList<IAhtWaypoint>();
		for (String agvWaypointName : agvWaypointNames) {
			IAhtWaypoint agvWaypoint = AgvModelHelper.createAgvWaypoint(agvWaypointName);
			agvWaypointList.add(agvWaypoint);
		}
		return agvWaypointList;
	}

	/**
	 * For each spreadsheet zone name, creates or refreshes a QC CHE with its platform and TZ
	 * blocks, then a waypoint named by that CHE's TZ location string, so the waypoint and the TZ
	 * block share one name.
	 */
	public static List<IAhtWaypoint> createTestCheAgvWaypoints() throws BizViolation {
		List<String> zoneList = getAgvTestUtilsExcel().getZoneNames();
		List<IAhtWaypoint> cheAgvWaypointList = new ArrayList<IAhtWaypoint>();
		for (String zoneName : zoneList) {
			LogUtils.forceLogAtDebug(LOGGER, "Creating Che: " + zoneName);
			findOrCreateTestQCChe(zoneName);
			IAhtWaypoint agvWaypoint = AgvModelHelper.createAgvWaypoint(ControlTestUtils.generateCheTZLocation(zoneName));
			cheAgvWaypointList.add(agvWaypoint);
		}
		return cheAgvWaypointList;
	}

	@NotNull
	public static Che findOrCreateTestQCChe(String inCheName) {
		// One string serves as the POW name, the TZ block code and the key of
		// _cheLocationTzBinMap.
		String cheLocation = ControlTestUtils.generateCheTZLocation(inCheName);
		generatePowWQName(inCheName);
		ChePool chePool = getAgvChePool();
		PointOfWork pow = ControlTestUtils.findOrCreatePow(cheLocation, chePool);
		Che che = ControlTestUtils.findOrCreateChe(inCheName, CheKindEnum.QC, chePool, null);
		che.setCheIsOcrDataBeingAccepted(true);
		che.setCheStatusEnum(CheStatusEnum.WORKING);
		// The link is made after the CHE exists because the POW stores the CHE id.
		pow.setPointofworkCheId(che.getCheId());
		HibernateApi.getInstance().saveOrUpdate(pow);

		StackBlock qcPlatform = YardTestUtils.findOrCreateStackBlock(inCheName, YardTestUtils.getDefaultQCPlatformBlockFieldChanges());
		Assert.assertNotNull(qcPlatform);
		// Units that reference the platform bin are removed before its sections and stacks are
		// rebuilt.
		YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{qcPlatform.getAbnGkey()}));
		YardTestUtils.createOrUpdateSectionsAndStacks(qcPlatform, 1, 2, 1, 2, YardTestUtils.getDefaultQCPlatformSectionFieldChanges(), false);
		CheZone zonePlatform = ControlTestUtils.findOrCreateCheZone(che, new BlockRange(qcPlatform, 1, 2, 1, 2, 0, 0));
		Assert.assertNotNull(zonePlatform);

		YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
		// The default wheeled TZ field changes with both label fields replaced before the TZ block
		// is found or created.
		FieldChanges blockChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
		blockChanges.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B4C1");
		blockChanges.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B4C1");
		StackBlock qcTz = YardTestUtils.findOrCreateStackBlock(cheLocation, blockChanges);
		Assert.assertNotNull(qcTz);
		// Each ABM_STACK bin under the TZ block gets its allowed move kinds set and is stored in
		// the map under the CHE location; a null result skips this step.
		List<AbstractBin> tpoints = qcTz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		if (tpoints != null) {
			for (AbstractBin tpoint : tpoints) {
				MoveKindAllowed mka = YardTestUtils.findOrCreateMoveKindAllowed(tpoint);
				mka.setMovekindallowedMoveKinds(StackStatusUtils.getMoveKindAllowedString(new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch,
						WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove}));
				HibernateApi.getInstance().update(mka);
				_cheLocationTzBinMap.put(cheLocation, tpoint);
			}
		}
		// The TZ block is purged like the platform block, then rebuilt with one section and two
		// stacks, and a CHE zone is made over the same range.
		YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{qcTz.getAbnGkey()}));
		YardTestUtils.createOrUpdateSectionsAndStacks(qcTz, 1, 1, 1, 2, YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), false);
		CheZone zoneTz = ControlTestUtils.findOrCreateCheZone(che, new BlockRange(qcTz, 1, 1, 1, 2, 0, 0));
		Assert.assertNotNull(zoneTz);
		return che;
	}

	/**
	 * Finds or creates an AGV-kind CHE in the AGV pool and marks it WORKING. It is not saved here;
	 * createTestAgvChes saves it after setting its positions and times.
	 */
	private static Che createTestAgvChe(String inCheName) {
		ChePool chePool = getAgvChePool();
		Che che = ControlTestUtils.findOrCreateChe(inCheName, CheKindEnum.AGV, chePool, null);
		che.setCheStatusEnum(CheStatusEnum.WORKING);
		Assert.assertNotNull(che);
		return che;
	}

	/**
	 * Derives the TZ block code from each waypoint name and creates each distinct block once. For
	 * example, "ABCDEF-1" and "ABCDEF-2" both give "ABCDEF", and the set makes that block be
	 * created a single time. A name shorter than six characters makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	private static void generateTzBlocks(List<String> inAgvWaypointNames) {
		Set<String> tzBlockNames = new HashSet<String>();
		for (String agvWaypointname : inAgvWaypointNames) {
			// the TZ block code is the first six characters of the waypoint name
			String blockName = agvWaypointname.substring(0, 6);
			tzBlockNames.add(blockName);
		}
		for (String blockName : tzBlockNames) {
			findOrCreateTzBlock(blockName);
		}
	}

	/**
	 * Finds or creates the block with the AGV TZ field changes, builds its sections and stacks for
	 * the index range 1..1 by 1..6, and allows discharge, load and yard moves on it.
	 */
	private static void findOrCreateTzBlock(String inTzBlockCode) {
		StackBlock stackBlock = YardTestUtils.findOrCreateStackBlock(inTzBlockCode, getDefaultAgvTZBlockFieldChanges());
		YardTestUtils.createOrUpdateSectionsAndStacks(stackBlock, 1, 1, 1, 6, YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);
		YardTestUtils.createOrUpdateMoveKindsAllowed(stackBlock,
				new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove});
	}

	/**
	 * Field changes for an AGV transfer-zone block: wheeled transfer zone type, BLCK purpose, the
	 * WS_ROW table for both the standard and the alternate row naming, the shared tier table, and
	 * a z index fixed to 1..1, which gives a single tier.
	 */
	private static FieldChanges getDefaultAgvTZBlockFieldChanges() {
		FieldChanges blockChanges = new FieldChanges();
		blockChanges.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B4R2C1.T1");
		blockChanges.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B4R2C1");
		blockChanges.setFieldChange(YardField.AYBLK_BLOCK_TYPE, YardBlockTypeEnum.TRANSFER_ZONE_WHEELED);
		blockChanges.setFieldChange(YardField.AYBLK_BLOCK_PURPOSE, YardBlockPurposeEnum.BLCK);
		blockChanges.setFieldChange(BlockField.ABL_CONV_ID_ROW_STD, findOrCreateWsTzRowTable().getBntGkey());
		blockChanges.setFieldChange(BlockField.ABL_CONV_ID_ROW_ALT, findOrCreateWsTzRowTable().getBntGkey());
		blockChanges.setFieldChange(BlockField.ABL_CONV_ID_TIER, YardTestUtils.findOrCreateTierBinNameTable().getBntGkey());
		blockChanges.setFieldChange(BinField.ABN_Z_INDEX_MIN, Integer.valueOf(1));
		blockChanges.setFieldChange(BinField.ABN_Z_INDEX_MAX, Integer.valueOf(1));
		return blockChanges;
	}

	/**
	 * Looks up the WS_ROW bin name table in the thread yard's bin model. If it is missing, the
	 * table is created with one entry, index 1 named "WS". The assert requires a yard on the
	 * thread.
	 */
	private static BinNameTable findOrCreateWsTzRowTable() {
		Yard thisYard = ContextHelper.getThreadYard();
		assert thisYard != null;
		BinNameTable table = BinNameTable.findBinNameTableFromUserName("WS_ROW", thisYard.getYrdBinModel());
		if (table == null) {
			table = YardTestUtils.createBinNameTable("WS_ROW");
			BinName.findOrCreateBinName(table, 1L, "WS");
		}
		return table;
	}

	/**
	 * The spreadsheet reader creates the points of work; this method only asserts that a list came
	 * back.
	 */
	public static List<PointOfWork> createTestPointOfWorks() throws BizViolation {
		List<PointOfWork> pointOfWorkList = getAgvTestUtilsExcel().createTestPointOfWorks();
		Assert.assertNotNull(pointOfWorkList);
		return pointOfWorkList;
	}

	/**
	 * For each point of work, creates an eight-hour shift starting now and a queue linked to that
	 * shift. A POW whose name contains "QC" gets a PROJECTION queue with a vessel position type,
	 * and any other POW gets a YARD queue with a yard position type. For POW "QC01" the shift is
	 * "QC01_WS" and the queue is "QC01_WQ".
	 */
	public static List<WorkQueue> createTestWorkQueues(List<PointOfWork> inPointOfWorkList) throws BizViolation {
		List<WorkQueue> wqList = new ArrayList<WorkQueue>();
		for (PointOfWork pow : inPointOfWorkList) {
			String wsName = generateWSName(pow.getPointofworkName());
			WorkShift shift = InventoryTestUtils.findOrCreateWorkShift(wsName, pow, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8L));
			Assert.assertNotNull(shift);
			String wqName = generateWQName(pow.getPointofworkName());
			WorkQueue wq;
			if (pow.getPointofworkName().contains("QC")) {
				wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.PROJECTION);
				wq.updateWqPosLocType(LocTypeEnum.VESSEL);
			} else {
				wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.YARD);
				wq.updateWqPosLocType(LocTypeEnum.YARD);
			}
			wq.updateWqFirstRelatedShift(shift);
			HibernateApi.getInstance().saveOrUpdate(wq);
			wqList.add(wq);
		}
		Assert.assertNotNull(wqList);
		return wqList;
	}

	/**
	 * Returns the spreadsheet workers as scheduler model objects; nothing is persisted here.
	 */
	public static List<IAhtWorker> createTestAgvWorkers() throws BizViolation {
		return getAgvTestUtilsExcel().getAgvWorkers();
	}

	/**
	 * Creates one AGV CHE per spreadsheet worker, named by the worker's name key. The CHE's last
	 * and planned positions are set from the worker's last known and start waypoints, mapped
	 * through createPositionString. Its job step state and its dispatch and last times are copied
	 * from the worker before it is saved.
	 */
	public static List<Che> createTestAgvChes() throws BizViolation {
		_workerList = createTestAgvWorkers();
		List<Che> cheList = new ArrayList<Che>();
		for (IAhtWorker worker : _workerList) {
			LogUtils.forceLogAtDebug(LOGGER, "Creating Che: " + worker.getNameKey());
			Che agv = createTestAgvChe(worker.getNameKey());
			String cheLastPosition = createPositionString(worker.getLastKnownWaypoint().getNameKey());
			agv.setCheLastPosition(createPositionString(worker.getLastKnownWaypoint().getNameKey()));
			// Builds a yard LocPosition for a 20-foot basic length from the mapped waypoint
			// string; this becomes the CHE's last known location.
			LocPosition cheLastLocation = LocPosition.createYardPosition(ContextHelper.getThreadYard(), cheLastPosition, "",
					EquipBasicLengthEnum.BASIC20, true);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Setting the cheLastLocation: " + cheLastLocation);
			}
			agv.setCheLastKnownLocPos(cheLastLocation);
			agv.setChePlanPosition(createPositionString(worker.getStartWaypoint().getNameKey()));
			agv.setCheJobStepStateEnum(worker.getJobStepType().getEnum());
			agv.setCheTimeDispatch(worker.getStartTime());
			agv.setCheLastTime(worker.getLastKnownTime());
			HibernateApi.getInstance().saveOrUpdate(agv);
			cheList.add(agv);
		}
		return cheList;
	}

	public static List<IAhtMove> createTestAgvMoves() throws BizViolation {
		return getAgvTestUtilsExcel().getAgvMoves();
	}

	/**
	 * Gathers every move already assigned to a spreadsheet worker and builds control actions for
	 * them with the basic builder, using only the action type keyed "Keep" from the spreadsheet
	 * model.
	 */
	public static Collection<IAhtControlAction> createTestControlActions() throws BizViolation {
		Collection<IAhtMove> assignedMoves = new ArrayList<IAhtMove>();
		List<IAhtWorker> workers = createTestAgvWorkers();
		for (IAhtWorker worker : workers) {
			assignedMoves.addAll(worker.getAssignedMoves());
		}
		IAgvControlActionBuilder builder = new BasicAgvControlActionBuilder(getAgvTestUtilsExcel().getAgvModel().getJobStepModels().getCollection());
		return builder.buildControlActions(assignedMoves, workers,
				getAgvTestUtilsExcel().getAgvModel().getAgvControlActionTypes().getByKey("Keep"));
	}

	/**
	 * Runs the fixture chain in order: POWs, work queues, waypoints with their TZ blocks, QC CHEs,
	 * then AGV CHEs, which are stored in _agvChes. Only spreadsheet moves of kind YardMove become
	 * work instructions. Each one gets a yard-born container whose id is the move's job id, placed
	 * at the start waypoint. The planned destination is resolved to a transfer-zone stack. The
	 * estimated move time is copied from the move.
	 */
	public static List<WorkInstruction> createTestAgvWorkInstructions() throws BizViolation {
		List<PointOfWork> pointOfWorkList = createTestPointOfWorks();
		createTestWorkQueues(pointOfWorkList);
		createTestAgvWaypoints();
		createTestCheAgvWaypoints();
		_agvChes = createTestAgvChes();
		List<IAhtMove> moveList = getAgvTestUtilsExcel().getAgvMoves();
		List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
		Yard yard = ContextHelper.getThreadYard();
		Facility facility = ContextHelper.getThreadFacility();
		UnitManager unitManager = (UnitManager) Roastery.getBean("unitManager");
		// All units named by job ids are purged first, so the containers below are created fresh
		// on repeated runs.
		for (IAhtMove move : moveList) {
			ControlTestUtils.purgeUnit(move.getJobId());
		}
		IWorkAssignmentManager workAssignmentManager = (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
		for (IAhtMove move : moveList) {
			WiMoveKindEnum moveKindEnum = (WiMoveKindEnum) move.getMoveKind().asEnum();
			if (moveKindEnum.equals(WiMoveKindEnum.YardMove)) {
				String fromLocation = createPositionString(move.getStartWaypoint().getNameKey());
				String toLocation = createPositionString(move.getEndWaypoint().getNameKey());
				String jobId = move.getJobId();
				String ctrId = jobId;
				UnitFacilityVisit ufv = null;
				Container ctr = Container.findOrCreateContainer(ctrId, "2200", DataSourceEnum.TESTING);
				ufv = unitManager.createYardBornUnit(facility, ctr, fromLocation, null);
				UnitYardVisit uyv = ufv.getUyvForYard(yard);
				// The end waypoint string is resolved to a concrete TZ bin position through
				// resolveStackLevelPosition, either from the QC bin map or from the closest
				// transfer zone for the move kind.
				LocPosition toLocationPosition = resolveStackLevelPosition(toLocation, moveKindEnum);
				WorkQueue workQueue = findWorkQueueForJob(ctrId, moveKindEnum);
				WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv, workQueue, moveKindEnum, WiMoveStageEnum.PLANNED,
						toLocationPosition);
				// The cast needs the spreadsheet moves to be AhtMove instances; any other IAhtMove
				// would raise ClassCastException here.
				wi.setEstimatedMoveTime(((AhtMove) move).getEstimatedCraneMoveTime());
				wiList.add(wi);
			}
		}
		return wiList;
	}

	/**
	 * Builds the work instructions, then pairs each one with the AGV whose Keep control action
	 * names the instruction's unit id as its move. A work assignment is created for that pair. The
	 * AGV's job step state is read as an adapter and then reset to IDLE; EmptyToOrig gives the
	 * assignment purpose ITV_RECEIVE, LadenToDest gives ITV_DELIVER, and any other state leaves
	 * the purpose unset.
	 */
	public static List<WorkAssignment> createTestAgvWorkAssignments() throws BizViolation {
		List<WorkInstruction> wiList = createTestAgvWorkInstructions();
		// The flush writes the new units and instructions before the active-assignment lookup and
		// the assignment creation below.
		HibernateApi.getInstance().flush();
		List<Che> agvChes = _agvChes;
		// Active assignments already held by these AGVs are deleted so that repeated runs do not
		// stack up assignments on the same CHE.
		deletePreviouslyCreatedWorkAssignmentsForChes(agvChes);
		Collection<IAhtControlAction> controlActions = createTestControlActions();
		List<WorkAssignment> waList = new ArrayList<WorkAssignment>();
		IWorkAssignmentManager workAssignmentManager = (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
		for (WorkInstruction wi : wiList) {
			try {
				// The unit id equals the spreadsheet job id because createTestAgvWorkInstructions
				// uses the job id as the container id; this lets the id match a control action's
				// move name key.
				String unitId = wi.getWiUfv().getUfvUnit().getUnitId();
				String moveId = unitId;
				Che agvBusyWithMove = findAgvCheBusyWithMove(agvChes, controlActions, moveId);
				if (agvBusyWithMove != null) {
					// The adapter has to be taken before the state is reset to IDLE on the next
					// line, because the state decides the assignment purpose.
					AhtJobStepTypeAdapter adapter = AhtJobStepTypeAdapter.getAdapter(agvBusyWithMove.getCheJobStepStateEnum());
					agvBusyWithMove.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
					WorkAssignment workAssignment = ControlTestUtils.findOrCreateWorkAssignment(agvBusyWithMove, wi);
					if (AhtJobStepTypeAdapter.EmptyToOrig.equals(adapter)) {
						workAssignment.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE);
					} else if (AhtJobStepTypeAdapter.LadenToDest.equals(adapter)) {
						workAssignment.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_DELIVER);
					}
					HibernateApi.getInstance().saveOrUpdate(workAssignment);
					waList.add(workAssignment);
				}
			} catch (Exception e) {
				LOGGER.error("Exception while creating Work Assignments!", e);
			}
		}
		return waList;
	}

	/**
	 * Same as createTestAgvWorkAssignments: runs the whole spreadsheet-to-database chain and
	 * returns the created assignments.
	 */
	public static List<WorkAssignment> persistAgvModelFromExcel() throws BizViolation {
		return createTestAgvWorkAssignments();
	}

	/**
	 * Turns a location string into a yard position at a transfer-zone bin. A key created by
	 * findOrCreateTestQCChe maps straight to its stored stack bin. Any other location is first
	 * resolved as a yard position for a 20-foot basic length, and the closest transfer zone for
	 * the move kind is then taken from AgvModelHelper. The result is always re-resolved from the
	 * chosen bin's name.
	 */
	public static LocPosition resolveStackLevelPosition(String inLocation, WiMoveKindEnum inMoveKindEnum) {
		Yard yard = ContextHelper.getThreadYard();
		AbstractBin posBin = null;
		if (_cheLocationTzBinMap.containsKey(inLocation)) {
			posBin = _cheLocationTzBinMap.get(inLocation);
		} else {
			LocPosition position = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, yard.getYrdId(),
					inLocation, null, EquipBasicLengthEnum.BASIC20);
			posBin = AgvModelHelper.findClosestTransferZone(position, inMoveKindEnum, ZoneLocationGroupType.UNSPECIFIED);
		}
		return LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, yard.getYrdId(),
				posBin.getAbnName(), null, EquipBasicLengthEnum.BASIC20);
	}

	/**
	 * Deletes every work assignment that the control finder reports as active for each of the
	 * given CHEs.
	 */
	private static void deletePreviouslyCreatedWorkAssignmentsForChes(List<Che> inAgvChes) {
		IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
		for (Che agv : inAgvChes) {
			List<WorkAssignment> waList = controlFinder.findActiveWAsForChe(agv);
			for (WorkAssignment wa : waList) {
				HibernateApi.getInstance().delete(wa);
			}
		}
	}

	/**
	 * Maps a job to the work queue of the spreadsheet zone that holds it. A POW named after the
	 * zone is found or created, with an eight-hour shift starting now. The queue type is LOAD for
	 * VeslLoad, DISCH for VeslDisch and YARD otherwise; createTestAgvWorkInstructions calls this
	 * only for YardMove, so that path always uses YARD.
	 */
	private static WorkQueue findWorkQueueForJob(String inJobId, WiMoveKindEnum inWiMoveKindEnum) {
		IAhtZone agvZone = getAgvTestUtilsExcel().findAgvZoneForJob(inJobId);
		String powName = agvZone.getZoneName();
		// BFC12 is mapped onto the QC99 point of work
		if ("BFC12".equals(powName)) {
			powName = "QC99";
		}
		PointOfWork pow = InventoryTestUtils.findOrCreatePointOfWork(powName, getAgvChePool());
		String wqName = generateWQName(powName);
		String wsName = generateWSName(powName);
		WorkShift shift = InventoryTestUtils.findOrCreateWorkShift(wsName, pow, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8L));
		Assert.assertNotNull(shift);
		WqTypeEnum wqTypeEnum = WqTypeEnum.YARD;
		if (WiMoveKindEnum.VeslLoad.equals(inWiMoveKindEnum)) {
			wqTypeEnum = WqTypeEnum.LOAD;
		} else if (WiMoveKindEnum.VeslDisch.equals(inWiMoveKindEnum)) {
			wqTypeEnum = WqTypeEnum.DISCH;
		}
		WorkQueue workQueue = InventoryTestUtils.findOrCreateWorkQueue(wqName, wqTypeEnum);
		workQueue.updateWqFirstRelatedShift(shift);
		return workQueue;
	}

	/**
	 * Scans the control actions in order for one whose move name key equals the job id. It returns
	 * the CHE whose short name matches that action's worker. If that worker has no CHE, the scan
	 * goes on to later actions, and null is returned when none match.
	 */
	private static Che findAgvCheBusyWithMove(List<Che> inAgvChes, Collection<IAhtControlAction> inControlActions, String inJobId) {
		for (IAhtControlAction controlAction : inControlActions) {
			if (inJobId.equals(controlAction.getMove().getNameKey())) {
				IAhtWorker worker = controlAction.getWorker();
				for (Che che : inAgvChes) {
					if (worker.getNameKey().equals(che.getCheShortName())) {
						return che;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the path of the main AGV model spreadsheet.
	 */
	public static String getAgvModelSpreadsheetName() {
		return AGV_MODEL_SPREADSHEET_NAME;
	}

	public static String getAgvSimpleModelSpreadsheetName() {
		return AGV_SIMPLE_MODEL_SPREADSHEET_NAME;
	}

	public static String getAgvModelIntegrationSpreadsheetName() {
		return AGV_MODEL_INTEGRATION_SPREADSHEET_NAME;
	}

	/**
	 * Finds or creates the AGVPOOL pool on every call, so callers always receive the persisted
	 * pool.
	 */
	public static ChePool getAgvChePool() {
		return ControlTestUtils.findOrCreateChePool(AGV_CHE_POOL_NAME);
	}

	/**
	 * Maps a waypoint name to a yard position string. A name starting with "A" only loses its
	 * hyphens, so "A012-WS-1" becomes "A012WS1". Any other name, with BFC12 first replaced by
	 * QC99, becomes the CHE TZ location string from ControlTestUtils, the same string used for the
	 * QC TZ blocks.
	 */
	private static String createPositionString(@NotNull String inAgvWaypointName) {
		if (inAgvWaypointName.startsWith("A")) {
			return inAgvWaypointName.replaceAll("-", "");
		}
		if ("BFC12".equals(inAgvWaypointName)) {
			inAgvWaypointName = "QC99";
		}
		return ControlTestUtils.generateCheTZLocation(inAgvWaypointName);
	}

	private static String generatePowWQName(String inPowName) {
		return inPowName + POW_WQ_NAME_POSTFIX;
	}

	private static String generateWQName(String inPowName) {
		return inPowName + WQ_NAME_POSTFIX;
	}

	private static String generateWSName(String inPowName) {
		return inPowName + WS_NAME_POSTFIX;
	}

	/**
	 * Lazily fetches and caches the spreadsheet reader singleton.
	 */
	private static AgvTestUtilsExcel getAgvTestUtilsExcel() {
		if (_agvTestUtilsExcel == null) {
			_agvTestUtilsExcel = AgvTestUtilsExcel.getInstance();
		}
		return _agvTestUtilsExcel;
	}

	/**
	 * Writes or overwrites the library extension from the file on every call, then takes an
	 * instance of it through getGroovyLibrary. When that instance is an
	 * AbstractAgvModelConfigurationReader, it reads and returns the model snapshot; any other
	 * result, including null, returns null.
	 */
	public static AhtProblemSnapshot readAgvModelConfiguration(UserContext inUserContext, String inReadConfigurationLibrary,
	                                                           String inLibraryFilePath) throws BizViolation {
		createLibraryCodeExtension(inUserContext, inReadConfigurationLibrary, inLibraryFilePath);
		Object libraryObj = getGroovyLibrary(inUserContext, inReadConfigurationLibrary, inLibraryFilePath);
		if (libraryObj instanceof AbstractAgvModelConfigurationReader) {
			AbstractAgvModelConfigurationReader library = (AbstractAgvModelConfigurationReader) libraryObj;
			return library.readAgvModelConfiguration();
		}
		return null;
	}

	public static AhtProblemSnapshot readBasicAgvModelConfiguration() throws BizViolation {
		return readAgvModelConfiguration(ContextHelper.getThreadUserContext(), AGV_SCHEDULER_BASIC_CONFIG_READER,
				AGV_SCHEDULER_BASIC_CONFIG_READER_FILE);
	}

	public static AhtProblemSnapshot readAdvancedAgvModelConfiguration() throws BizViolation {
		return readAgvModelConfiguration(ContextHelper.getThreadUserContext(), AGV_SCHEDULER_ADVANCED_CONFIG_READER,
				AGV_SCHEDULER_ADVANCED_CONFIG_READER_FILE);
	}

	public static AhtProblemSnapshot readAdvancedAshModelConfiguration() throws BizViolation {
		return readAgvModelConfiguration(ContextHelper.getThreadUserContext(), ASH_SCHEDULER_ADVANCED_CONFIG_READER,
				ASH_SCHEDULER_ADVANCED_CONFIG_READER_FILE);
	}

	/**
	 * Lookup uses the thread's user context, and null is returned when the thread has none. A
	 * library found by name is turned into an instance by the extension class provider. A missing
	 * library is created from the file, and the call then throws BizViolation NO_ACTIVE_EXTENSION
	 * naming the library.
	 */
	public static Object getGroovyLibrary(UserContext inUserContext, String inReadConfigurationLibrary, String inLibraryFilePath)
			throws BizViolation {
		UserContext userContext = ContextHelper.getThreadUserContext();
		if (userContext == null) {
			return null;
		}
		IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse> extensionService =
				(IExtensionService) PortalApplicationContext.getBean("extensionService");
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		IExtension extension = extensionService.findLibraryByName(userContext, mc, inReadConfigurationLibrary);
		if (extension == null) {
			createLibraryCodeExtension(inUserContext, inReadConfigurationLibrary, inLibraryFilePath);
		}
		if (extension != null) {
			IExtensionClassProvider extensionClassProvider = (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");
			return extensionClassProvider.getExtensionClassInstance(extension);
		}
		throw BizViolation.create(YardPropertyKeys.NO_ACTIVE_EXTENSION, null, inReadConfigurationLibrary);
	}

	/**
	 * Reads the Groovy source file as text, logs it at debug level, and creates or updates a
	 * GLOBAL-scope Groovy LIBRARY extension under the given name.
	 */
	public static void createLibraryCodeExtension(UserContext inUserContext, String inReadConfigurationLibrary, String inLibraryFilePath) {
		String groovy = TestFileUtils.getFileContentsAsString(inLibraryFilePath);
		LOGGER.debug(groovy);
		ExtensionTestUtils.createOrUpdateExtension(inUserContext, "LIBRARY", ExtensionLanguageEnum.GROOVY, inReadConfigurationLibrary,
				groovy, ScopeCoordinates.GLOBAL_SCOPE);
	}

	/**
	 * Toggles between debug and info log level on all relevant AGV dispatch packages.
	 * To activate debug logs set it to true.
	 *
	 * @param inMoreVerboseLogging Sets the AGV packages to debug level.
	 */
	@SuppressWarnings("SameParameterValue")
	public static void setMoreVerboseLogging(boolean inMoreVerboseLogging) {
		Level level;
		if (inMoreVerboseLogging) {
			level = Level.DEBUG;
		} else {
			level = Level.INFO;
		}
		// The list holds package names plus one class name; in log4j a level set on a package
		// logger also applies to child loggers that have no level of their own.
		Collection<String> packages = new ArrayList<String>();
		packages.add("com.talbero.control.portal.optimization.agv");
		packages.add("com.talbero.control.portal.optimization.parking");
		packages.add("com.talbero.control.business.agv");
		packages.add("com.talbero.control.business.jsm");
		packages.add("com.talbero.control.business.dtm");
		packages.add("com.talbero.control.business.model");
		packages.add("com.talbero.control.business.dispatch");
		packages.add("com.talbero.external.framework.AbstractExtensionCallback");
		packages.add("com.talbero.extension");


		for (String name : packages) {
			Logger.getLogger(name).setLevel(level);
		}
	}

	/**
	 * Emulates pre-dispatch WA creation by passing the given completion event to the solve status handler.
	 *
	 * @param inAgvSolveCompletionEvent
	 * @return List of pending Work Assignments of the LiftAGV workers in the event
	 */
	public static List<WorkAssignment> preDispatch(@NotNull IAgvSchedulerSolveCompletionEvent inAgvSolveCompletionEvent) throws BizViolation {
		// Loads the solve status handler script with two of its methods stubbed.
		// isAgvLoadSwapAtAscEnabled returns whether CONTROL_AHT_SWAP_AT_YC is set to
		// CANCEL_CURRENT_AHT_WA for the thread user, and getConfigProvider returns an AGV_ADVANCED
		// test configuration provider.
		String agvSolveStatusHandlerPath = "extension/system/agv/AgvSchedulerSolveStatusHandler.groovy";
		IAhtSchedulerConfigurationProvider configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
		GroovyHelper groovyHelper = GroovyHelper.create(agvSolveStatusHandlerPath, new String[]{"isAgvLoadSwapAtAscEnabled", "getConfigProvider"});
		boolean isAgvLoadSwapAtAscEnabled = ControlConfig.CONTROL_AHT_SWAP_AT_YC.isSetTo("CANCEL_CURRENT_AHT_WA", ContextHelper.getThreadUserContext());

		groovyHelper.expect("isAgvLoadSwapAtAscEnabled", new Object[0]).andReturn(isAgvLoadSwapAtAscEnabled).anyTimes();
		groovyHelper.expect("getConfigProvider", new Object[0]).andReturn(configurationProvider).anyTimes();
		// Replay has to happen before handleStatusEvent runs, so that the stubbed methods answer
		// the script's calls.
		groovyHelper.replay();
		// Wraps the given completion event in a SUCCESS status event with no first argument, as
		// handleStatusEvent receives it after a normal solve.
		ISolveStatusEvent solveStatusEvent = new SolveStatusEvent(null, ISolveStatusEvent.SolveStatusCode.SUCCESS, inAgvSolveCompletionEvent);

		groovyHelper.invokeMethod("handleStatusEvent", new Object[]{solveStatusEvent});
		// Flushed so that the pending-assignment queries below see the assignments the handler
		// created.
		HibernateApi.getInstance().flush();

		List<Serializable> workerKeys = new ArrayList<Serializable>();

		// Collects each LiftAGV worker gkey once, in the order the control actions list them. Each
		// gkey is loaded as a CHE and its pending assignments are appended to the result, so the
		// returned list is grouped by worker.
		for (IAhtControlAction action : inAgvSolveCompletionEvent.getControlActions()) {
			IAhtWorker worker = action.getWorker();
			if ("LiftAGV".equals(worker.getWorkerType().getNameKey()) && !workerKeys.contains(worker.getGkey())) {
				workerKeys.add(worker.getGkey());
			}
		}

		IControlFinder finder = (IControlFinder) Roastery.getBean("controlFinder");
		List<WorkAssignment> result = new ArrayList<WorkAssignment>();
		for (Serializable workerKey : workerKeys) {
			result.addAll(finder.findPendingWAsForChe((Che) HibernateApi.getInstance().get(Che.class, workerKey)));
		}

		return result;
	}

	/**
	 * Configures the POWs of the given test data to use the carrying CHE's pool for transfer jobs.
	 * Apply before creating snapshot.
	 *
	 * @return AHT Pool GKey. For initializing solve context.
	 */
	public static Serializable assignItvPoolForPow(@NotNull BaseSingleCntrMoveTestData... inData) {
		// The returned gkey comes only from the first element's carrying CHE, while each element's
		// POW gets its own carrying CHE's pool and dispatch mode A4. With no arguments, inData[0]
		// throws ArrayIndexOutOfBoundsException.
		Serializable agvPoolGKey = inData[0].getCarryChe().getChePool().getPrimaryKey();
		for (BaseSingleCntrMoveTestData data : inData) {
			PointOfWork pow = data.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
			pow.setPointofworkOwnerPool(data.getCarryChe().getChePool());
			pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
		}
		return agvPoolGKey;
	}

	/**
	 * Configures the POWs of the given twin test data to use the carrying CHE's pool for transfer jobs.
	 * Apply before creating snapshot.
	 *
	 * @return AHT Pool GKey. For initializing solve context.
	 */
	public static Serializable assignItvPoolForTwinMoves(@NotNull BaseTwinCntrMoveTestData... inData) {
		// Same as assignItvPoolForPow, except that the POW is reached through the first carry
		// instruction of each twin pair.
		Serializable agvPoolGKey = inData[0].getCarryChe().getChePool().getPrimaryKey();
		for (BaseTwinCntrMoveTestData data : inData) {
			PointOfWork pow = data.getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();
			pow.setPointofworkOwnerPool(data.getCarryChe().getChePool());
			pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
		}
		return agvPoolGKey;
	}

	/**
	 * Find the IAhtControlAction for an IAhtMove.
	 * There should be only one at most.
	 *
	 * @param inControlActions
	 * @param inUnitId
	 * @return IAhtControlAction; may be null;
	 */
	public static IAhtControlAction findControlActionForMove(Collection<IAhtControlAction> inControlActions,
	                                                         String inUnitId) {
		// Runs the filtered search with no type filter and returns the first match in iteration
		// order, or null when nothing matches.
		Collection<IAhtControlAction> actions = findControlActionForMove(inControlActions, inUnitId, null);
		return !actions.isEmpty() ? actions.iterator().next() : null;
	}

	/**
	 * Find the collection IAhtControlAction for an IAhtMove.
	 *
	 * @param inControlActions
	 * @param inUnitId
	 * @return matching control actions; may be empty
	 */
	public static Collection<IAhtControlAction> findControlActionForMove(Collection<IAhtControlAction> inControlActions,
	                                                                     String inUnitId,
	                                                                     @Nullable Collection<String> inActionTypeFilter) {
		// Keeps every action whose move name key equals the unit id. A null filter accepts all
		// action types; otherwise the action type must match all the given type names.
		Collection<IAhtControlAction> result = new ArrayList<IAhtControlAction>();
		for (IAhtControlAction action : inControlActions) {
			if (action.getMove().getNameKey().equals(inUnitId)
					&& (inActionTypeFilter == null || action.getControlActionType().isMatchingAll(inActionTypeFilter))) {
				result.add(action);
			}
		}
		return result;
	}

	/**
	 * Checks for parking actions
	 *
	 * @param inSolveStatusEvent
	 * @param inAhtId
	 * @return true/false depending on the condition applied
	 */
	public static boolean assertParkingControlAction(ISolveStatusEvent inSolveStatusEvent, String inAhtId) {
		boolean parkingActionFound = false;
		// The completion event must be an IAgvSchedulerSolveCompletionEvent, or the cast fails.
		// The result is true when any action for the named worker matches the Park type, and
		// checking goes on after the first hit without changing the result.
		Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) inSolveStatusEvent.getCompletionEvent()).getControlActions();
		for (IAhtControlAction controlAction : controlActions) {
			if (inAhtId.equals(controlAction.getWorker().getNameKey())
					&& controlAction.getControlActionType().isMatchingAll(Arrays.asList(new String[]{"Park"}))) {
				parkingActionFound = true;
			}
		}
		return parkingActionFound;
	}

	/**
	 * Positions AHT at the first slot of the given TZ block.
	 */
	public static void positionAhtAtTz(Che inAgv, String inTzBlockCode) {
		// Places the AHT at the first ABM_STACK slot of the named TZ block, asserting that the
		// block exists and has at least one slot.
		StackBlock tzBlock = StackBlock.findStackBlock(inTzBlockCode);
		Assert.assertNotNull("Tz block null", tzBlock);
		List<AbstractBin> tpSlots = tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		Assert.assertTrue("No Tz slots", !tpSlots.isEmpty());
		DriveTimeTestUtils.placeAgvInPosition(inAgv, tpSlots.get(0).getAbnName());
	}

	/**
	 * Positions AHTS at PB slot, in given order.
	 */
	public static void positionAhtAtPb(Che... inAht) {
		// The i-th AHT goes to the i-th stack of the parallel buffers block, in the order the
		// finder returns them; more AHTs than stacks raises IndexOutOfBoundsException.
		StackBlock pbBlock = StackBlock.findParallelBuffersBlock(YardBinModel.getContextYardBinModel());
		Assert.assertNotNull(pbBlock);
		List<YardStack> pbSlots = YardStack.findYardStacksOwnedByBlock(pbBlock.getPrimaryKey());
		for (int i = 0; i < inAht.length; i++) {
			DriveTimeTestUtils.placeAgvInPosition(inAht[i], pbSlots.get(i).getAbnName());
		}

	}

	/**
	 * Reads the basic model configuration, loads a model from the database for the given pool
	 * limited to AGV and ASH equipment, and builds control actions for its moves and workers. The
	 * loaded model is cast back to AhtProblemSnapshot to supply the action types.
	 */
	public static Collection<IAhtControlAction> buildControlActionsWithBasicModel(Serializable inAhtPoolGKey) throws BizViolation {
		AhtProblemSnapshot problemSnapshot = readBasicAgvModelConfiguration();
		IAhtModel snapshot = new AhtSnapshotReader(inAhtPoolGKey, Arrays.asList(new CheKindEnum[]{CheKindEnum.AGV, CheKindEnum.ASH}), problemSnapshot)
				.readModelFromDatabase();
		return buildControlActionsWithModel(snapshot.getMoves().getCollection(), snapshot.getWorkers().getCollection(), (AhtProblemSnapshot) snapshot);
	}

	public static Collection<IAhtControlAction> buildControlActionsWithAdvancedModel(UserContext inUserContext,
	                                                                                 Che inAht,
	                                                                                 WorkInstruction... inWorkInstructions) throws BizViolation {
		// The advanced solver runs end to end here, only to obtain a problem snapshot. Control
		// actions are then built for one worker made from the given CHE and one move per work
		// instruction.
		AhtProblemSnapshot problemSnapshot = initSnapshotForAdvMode(inUserContext);

		List<IAhtWorker> workers = Arrays.asList(new IAhtWorker[]{AgvModelHelper.createAgvWorker(inAht)});

		List<IAhtMove> moves = new ArrayList<IAhtMove>();
		for (WorkInstruction wi : inWorkInstructions) {
			IAhtMove move = AgvModelHelper.createAgvMove(wi);
			moves.add(move);
		}
		return buildControlActionsWithModel(moves, workers, problemSnapshot);
	}

	public static Collection<IAhtControlAction> buildControlActionsWithModel(Collection<IAhtMove> inMoves,
	                                                                         Collection<IAhtWorker> inAgvs,
	                                                                         AhtProblemSnapshot inProblemSnapshot) {
		// Builds actions once per control action type in the snapshot and joins the results, so
		// one move and worker pair can yield an action for every type.
		IAgvControlActionBuilder builder = new AgvControlActionBuilder(inProblemSnapshot.getModel());
		Collection<IAhtControlAction> results = new ArrayList<IAhtControlAction>();
		for (IAhtControlActionType action : inProblemSnapshot.getAgvControlActionTypes()) {
			results.addAll(builder.buildControlActions(inMoves, inAgvs, action));
		}
		return results;
	}

	/**
	 * Looks up the three advanced AGV extensions in the caller's scope and runs a full solve with
	 * a fresh default solve context. It asserts success and returns the data provider's snapshot;
	 * that provider must be an AbstractAgvSchedulerDataProvider for the cast to work.
	 */
	public static AhtProblemSnapshot initSnapshotForAdvMode(UserContext inUserContext) throws BizViolation {
		IExtension dataProviderExt = Extension.findExtension(AGV_SCHEDULER_ADVANCED_DATA_PROVIDER, inUserContext.getScopeCoordinate());
		IExtension solveStrategyExt = Extension.findExtension(AGV_SCHEDULER_ADV_SOLVE_STRATEGY, inUserContext.getScopeCoordinate());
		IExtension configProviderExt = Extension.findExtension(AGV_SCHEDULER_ADV_CONFIG_PROVIDER, inUserContext.getScopeCoordinate());

		IProblemSolver problemSolver = IProblemSolver.newBuilder()
				.setDataProviderFromExtension(dataProviderExt)
				.setConfigProviderFromExtension(configProviderExt)
				.setSolveStrategyFromExtension(solveStrategyExt)
				.setSolveContext(new DefaultAgvSolveContext())
				.setProblemType("aht scheduler")
				.buildProblemSolver();

		ISolveStatusEvent event = problemSolver.call();
		Assert.assertTrue("expecting success", event.isSuccess());
		return (AhtProblemSnapshot) ((AbstractAgvSchedulerDataProvider) problemSolver.getDataProvider()).getProblemSnapshot();

	}

	/**
	 * Runs only the data provider of the advanced ASH scheduler, with no solve, and returns its
	 * snapshot. The pool gkey is applied only when it is not null. A test configuration override
	 * with the push rate turned off is placed in the solve context before the solver is built.
	 */
	public static AhtProblemSnapshot initSnapshotForAdvancedAsh(UserContext inUserContext, Serializable inAhtPoolGkey) throws BizViolation {
		IExtension dataProviderExt = Extension.findExtension(ASH_SCHEDULER_ADVANCED_DATA_PROVIDER, inUserContext.getScopeCoordinate());
		IExtension solveStrategyExt = Extension.findExtension(ASH_SCHEDULER_ADVANCED_SOLVE_STRATEGY, inUserContext.getScopeCoordinate());
		IExtension configProviderExt = Extension.findExtension(ASH_SCHEDULER_ADVANCED_CONFIG_PROVIDER, inUserContext.getScopeCoordinate());

		DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();

		if (inAhtPoolGkey != null) {
			solveContext.setChePoolGkey(inAhtPoolGkey);
		}

		AgvTestConfigurationProvider configurationProviderOverride = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.ASH_ADVANCED);
		configurationProviderOverride.setUsePushRate(false);
		solveContext.setConfigProviderOverride(configurationProviderOverride);

		IProblemSolver problemSolver = IProblemSolver.newBuilder()
				.setDataProviderFromExtension(dataProviderExt)
				.setConfigProviderFromExtension(configProviderExt)
				.setSolveStrategyFromExtension(solveStrategyExt)
				.setSolveContext(solveContext)
				.setProblemType("aht scheduler")
				.buildProblemSolver();

		problemSolver.callDataProvider();

		return (AhtProblemSnapshot) ((AbstractAgvSchedulerDataProvider) problemSolver.getDataProvider()).getProblemSnapshot();

	}

	/**
	 * Runs an Agv scheduler with the given extensions and pre-dispatches its result.
	 *
	 * @param inAhtPoolGkey
	 * @param inUserContext
	 * @param inDataProviderId
	 * @param inSolveStrategyId
	 * @param inConfigProviderId
	 * @return ISolveStatusEvent
	 */
	public static ISolveStatusEvent runCustomAgvScheduler(Serializable inAhtPoolGkey,
	                                                      UserContext inUserContext,
	                                                      String inDataProviderId,
	                                                      String inSolveStrategyId,
	                                                      String inConfigProviderId) {

		// The extensions are looked up at global scope through the system user context, while the
		// transaction itself runs as inUserContext.
		ArgoUserContextProvider contextProvider = (ArgoUserContextProvider) PortalApplicationContext.getBean("userContextProvider");
		final UserContext globalUserContext = contextProvider.getSystemUserContext(ScopeCoordinates.GLOBAL_SCOPE);

		PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
		pt.invoke(new CarinaPersistenceCallback() {
			// Inside the transaction each extension is asserted present, the solver runs for the
			// given pool, and its completion event is passed to preDispatch. The status event is
			// stored as the template result; a BizViolation is logged and leaves the result unset.
			protected void doInTransaction() {
				IExtension dataProviderExt = Extension.findExtension(inDataProviderId, globalUserContext.getScopeCoordinate());
				Assert.assertNotNull("Data provider extension not found", dataProviderExt);
				IExtension solveStrategyExt = Extension.findExtension(inSolveStrategyId, globalUserContext.getScopeCoordinate());
				Assert.assertNotNull("Solve strategy extension not found", solveStrategyExt);
				IExtension configProviderExt = Extension.findExtension(inConfigProviderId, globalUserContext.getScopeCoordinate());
				Assert.assertNotNull("Config provider extension not found", configProviderExt);
				DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
				solveContext.setChePoolGkey(inAhtPoolGkey);
				IProblemSolver problemSolver = IProblemSolver.newBuilder()
						.setSolveContext(solveContext)
						.setDataProviderFromExtension(dataProviderExt)
						.setSolveStrategyFromExtension(solveStrategyExt)
						.setConfigProviderFromExtension(configProviderExt)
						.setProblemType("custom agv scheduler")
						.buildProblemSolver();
				try {
					ISolveStatusEvent event = problemSolver.call();
					preDispatch((IAgvSchedulerSolveCompletionEvent) event.getCompletionEvent());

					setResult(event);
				} catch (BizViolation inBizViolation) {
					LOGGER.error("Error while running Agv scheduler" + inBizViolation);
				}
			}
		});
		// Fails the test when the transaction callback raised an error. The returned value is the
		// event stored with setResult.
		Assert.assertFalse(pt.hasError());

		return (ISolveStatusEvent) pt.getResult();
	}

	/**
	 * Creates a mock AhtMove of the given move kind.
	 */
	public static AhtMove createMockAhtMove(String inMoveKind, Long inFakeGkey) {
		// Creates a class mock whose expectations all allow any number of calls, but leaves it in
		// record mode, so callers can add stubs and must call replay themselves. getGkey is always
		// 1L, whatever inFakeGkey is. The name is "Unit0" followed by the number, so 1L gives
		// "Unit01" and 12L gives "Unit012".
		AhtMove mockAgvMove = EasyMock.createMock(AhtMove.class);
		String unitName = "Unit0" + inFakeGkey;

		EasyMock.expect(mockAgvMove.getGkey()).andReturn(1L).anyTimes();
		EasyMock.expect(mockAgvMove.getMoveGkey()).andReturn(null).anyTimes();
		EasyMock.expect(mockAgvMove.getNameKey()).andReturn(unitName).anyTimes();
		EasyMock.expect(mockAgvMove.getInstructionType()).andReturn(new AhtInstructionType("Dispatch")).anyTimes();
		EasyMock.expect(mockAgvMove.getRelatedMoveKeys()).andReturn(new ArrayList<Serializable>()).anyTimes();
		EasyMock.expect(mockAgvMove.getJobGKey()).andReturn(null).anyTimes();
		EasyMock.expect(mockAgvMove.isAbandoned()).andReturn(false).anyTimes();
		EasyMock.expect(mockAgvMove.getMoveKind()).andReturn(new MoveKind(inMoveKind)).anyTimes();
		EasyMock.expect(mockAgvMove.isAgvDeliveringToSameZone(EasyMock.anyObject(IAhtWorker.class))).andReturn(true).anyTimes();

		return mockAgvMove;
	}

	/**
	 * Creates a mock cancellable AhtMove of the given move kind.
	 */
	public static AhtMove createMockCancellableAhtMove(String inMoveKind, Long inFakeGkey) {
		// Same stubs as createMockAhtMove, except that getJobGKey is left for the caller to stub.
		// It adds isPreceeding returning true and isSwappableWith returning false for any move and
		// drive stage. The mock is not replayed here.
		AhtMove mockAgvMove = EasyMock.createMock(AhtMove.class);
		String unitName = "Unit0" + inFakeGkey;

		EasyMock.expect(mockAgvMove.getGkey()).andReturn(1L).anyTimes();
		EasyMock.expect(mockAgvMove.getMoveGkey()).andReturn(null).anyTimes();
		EasyMock.expect(mockAgvMove.getNameKey()).andReturn(unitName).anyTimes();
		EasyMock.expect(mockAgvMove.getInstructionType()).andReturn(new AhtInstructionType("Dispatch")).anyTimes();
		EasyMock.expect(mockAgvMove.getRelatedMoveKeys()).andReturn(new ArrayList<Serializable>()).anyTimes();
		EasyMock.expect(mockAgvMove.isAbandoned()).andReturn(false).anyTimes();
		EasyMock.expect(mockAgvMove.getMoveKind()).andReturn(new MoveKind(inMoveKind)).anyTimes();
		EasyMock.expect(mockAgvMove.isAgvDeliveringToSameZone(EasyMock.anyObject(IAhtWorker.class))).andReturn(true).anyTimes();
		EasyMock.expect(mockAgvMove.isPreceeding(EasyMock.anyObject(IAhtMove.class), EasyMock.anyObject(IAhtDriveStage.class))).
				andReturn(true).anyTimes();
		EasyMock.expect(mockAgvMove.isSwappableWith(EasyMock.anyObject(IAhtMove.class),
				EasyMock.anyObject(IAhtDriveStage.class))).andReturn(false).anyTimes();
		return mockAgvMove;
	}

	/**
	 * Creates mock Waypoint
	 */
	public static IAhtWaypoint createMockAhtWaypoint(boolean inIsEndWaypoint, boolean inIsDeliveryToRack, boolean inIsReceiveFromRack) {
		// A waypoint mock that matches any zone location group. For an end waypoint, delivery to
		// rack gives the asynchronous request transfer type and anything else gives synchronous.
		// For a start waypoint, receiving from rack gives the asynchronous transfer type and
		// anything else gives synchronous. The caller must replay it.
		IAhtWaypoint mockAhtWaypoint = EasyMock.createMock(AhtWaypoint.class);
		EasyMock.expect(mockAhtWaypoint.isMatching(EasyMock.anyObject(ZoneLocationGroupType.class))).andReturn(true).anyTimes();
		if (inIsEndWaypoint) {
			if (inIsDeliveryToRack) {
				EasyMock.expect(mockAhtWaypoint.getTransferType()).andReturn(QueueServerClass.getAsynchronousTransferTypeRequest(true)).anyTimes();
			} else {
				EasyMock.expect(mockAhtWaypoint.getTransferType()).andReturn(QueueServerClass.getSynchronousTransferType()).anyTimes();
			}
		} else {
			if (inIsReceiveFromRack) {
				EasyMock.expect(mockAhtWaypoint.getTransferType()).andReturn(QueueServerClass.getAsynchronousTransferType()).anyTimes();
			} else {
				EasyMock.expect(mockAhtWaypoint.getTransferType()).andReturn(QueueServerClass.getSynchronousTransferType()).anyTimes();
			}
		}
		return mockAhtWaypoint;
	}

	/**
	 * Creates move list with 1 Laden move and 1 d2b move
	 */
	public static List<IAhtMove> createMoveListForD2BSingles(String inLadenMoveKind, String inD2BMoveKind, boolean inIsDeliveryToRack,
	                                                         boolean inIsReceiveFromRack) {
		// Builds a laden move in Carried status whose AGV is en route to or at the ASC. Delivery
		// to rack flips two of its stubs: the ASC assignment is inactive and the delivery is
		// asynchronous, and otherwise the reverse holds. The second move is a D2B move in Planned
		// status with empty eligible transfer-zone maps; it is rack suitable, not complete and not
		// an opportunistic twin.
		List<IAhtMove> moveList = new ArrayList<IAhtMove>();

		IAhtMove mockLadenAgvMove = createMockAhtMove(inLadenMoveKind, 1L);
		EasyMock.expect(mockLadenAgvMove.isAgvEnrouteOrArrivedAtAsc()).andReturn(true).anyTimes();
		if (inIsDeliveryToRack) {
			EasyMock.expect(mockLadenAgvMove.isAscWaActive()).andReturn(false).anyTimes();
			EasyMock.expect(mockLadenAgvMove.isAsynchDeliver()).andReturn(true).anyTimes();
		} else {
			EasyMock.expect(mockLadenAgvMove.isAscWaActive()).andReturn(true).anyTimes();
			EasyMock.expect(mockLadenAgvMove.isAsynchDeliver()).andReturn(false).anyTimes();
		}
		IAhtWaypoint mockLadenStartWaypoint = createMockAhtWaypoint(false, inIsDeliveryToRack, inIsReceiveFromRack);
		IAhtWaypoint mockLadenEndWaypoint = createMockAhtWaypoint(true, inIsDeliveryToRack, inIsReceiveFromRack);
		EasyMock.expect(mockLadenAgvMove.getStartWaypoint()).andReturn(mockLadenStartWaypoint).anyTimes();
		EasyMock.expect(mockLadenAgvMove.getEndWaypoint()).andReturn(mockLadenEndWaypoint).anyTimes();
		EasyMock.expect(mockLadenAgvMove.getStatus()).andReturn(new AhtMoveStatus("Carried")).anyTimes();
		moveList.add(mockLadenAgvMove);

		AhtMove mockD2BMove = createMockAhtMove(inD2BMoveKind, 2L);
		EasyMock.expect(mockD2BMove.isDriveStagePrecedingAnyOfInputMovesDriveStages(EasyMock.anyObject(IAhtDriveStage.class),
				EasyMock.anyObject(IAhtMove.class))).andAnswer(new IAnswer<Boolean>() {
			@Override
			public Boolean answer() throws Throwable {
				// Returns false for every drive stage, so the D2B move never counts as preceding
				// another move's drive stages.
				return AhtDriveStage.DELIVER_STAGE.equals((AhtDriveStage) (EasyMock.getCurrentArguments()[0])) ? false : false;
			}
		}).anyTimes();
		EasyMock.expect(mockD2BMove.isOpportunisticTwin()).andReturn(false).anyTimes();
		IAhtWaypoint mockD2BStartWaypoint = createMockAhtWaypoint(false, inIsDeliveryToRack, inIsReceiveFromRack);
		IAhtWaypoint mockD2BEndWaypoint = createMockAhtWaypoint(true, inIsDeliveryToRack, inIsReceiveFromRack);
		EasyMock.expect(mockD2BMove.getStartWaypoint()).andReturn(mockD2BStartWaypoint).anyTimes();
		EasyMock.expect(mockD2BMove.getEndWaypoint()).andReturn(mockD2BEndWaypoint).anyTimes();
		EasyMock.expect(mockD2BMove.getStatus()).andReturn(new AhtMoveStatus("Planned")).anyTimes();
		EasyMock.expect(mockD2BMove.getEligibleTransferZonesAtOrigin()).andReturn(new HashMap<>()).anyTimes();
		EasyMock.expect(mockD2BMove.getEligibleTransferZonesAtDestination()).andReturn(new HashMap<>()).anyTimes();
		EasyMock.expect(mockD2BMove.isRackSuitable()).andReturn(true).anyTimes();
		EasyMock.expect(mockD2BMove.isComplete()).andReturn(false).anyTimes();

		// All six mocks are replayed together once every expectation is recorded; after this they
		// only answer calls and accept no new stubs.
		EasyMock.replay(mockLadenStartWaypoint, mockLadenEndWaypoint, mockD2BStartWaypoint, mockD2BEndWaypoint, mockLadenAgvMove, mockD2BMove);
		moveList.add(mockD2BMove);

		return moveList;
	}

	/**
	 * Creates move list with 1 Cancellable Laden move and 1 d2b move
	 */
	public static List<IAhtMove> createMoveListForCancellableSingles(boolean inIsDeliveryToRack, boolean inIsReceiveFromRack) {
		// Uses the cancellable mock for a LOAD move in Dispatched status with job gkey 1L and a
		// waterside start waypoint. Its crane time is 2 minutes from now in general and 20 minutes
		// from now for the Fetch drive stage. A DSCH D2B move in Planned status with no job gkey
		// follows. The delivery-to-rack flag sets the ASC-assignment and asynchronous-delivery
		// stubs as in createMoveListForD2BSingles.
		List<IAhtMove> moveList = new ArrayList<IAhtMove>();

		AhtMove mockCancellableAhtMove = createMockCancellableAhtMove("LOAD", 1L);
		EasyMock.expect(mockCancellableAhtMove.isAgvEnrouteOrArrivedAtAsc()).andReturn(true).anyTimes();
		EasyMock.expect(mockCancellableAhtMove.getEligibleTransferZonesAtOrigin()).andReturn(new HashMap<>()).anyTimes();
		EasyMock.expect(mockCancellableAhtMove.getEligibleTransferZonesAtDestination()).andReturn(new HashMap<>()).anyTimes();

		EasyMock.expect(mockCancellableAhtMove.isRackSuitable()).andReturn(true).anyTimes();
		EasyMock.expect(mockCancellableAhtMove.isOpportunisticTwin()).andReturn(false).anyTimes();
		EasyMock.expect(mockCancellableAhtMove.isComplete()).andReturn(false).anyTimes();

		if (inIsDeliveryToRack) {
			EasyMock.expect(mockCancellableAhtMove.isAscWaActive()).andReturn(false).anyTimes();
			EasyMock.expect(mockCancellableAhtMove.isAsynchDeliver()).andReturn(true).anyTimes();
		} else {
			EasyMock.expect(mockCancellableAhtMove.isAscWaActive()).andReturn(true).anyTimes();
			EasyMock.expect(mockCancellableAhtMove.isAsynchDeliver()).andReturn(false).anyTimes();
		}
		IAhtWaypoint mockLadenStartWaypoint = createMockAhtWaypoint(false, inIsDeliveryToRack, inIsReceiveFromRack);
		IAhtWaypoint mockLadenEndWaypoint = createMockAhtWaypoint(true, inIsDeliveryToRack, inIsReceiveFromRack);
		EasyMock.expect(mockCancellableAhtMove.getStartWaypoint()).andReturn(mockLadenStartWaypoint).anyTimes();
		EasyMock.expect(mockLadenStartWaypoint.getTransferPositionType()).andReturn(ZoneLocationGroupType.WATERSIDE).anyTimes();
		EasyMock.expect(mockCancellableAhtMove.getEndWaypoint()).andReturn(mockLadenEndWaypoint).anyTimes();
		EasyMock.expect(mockCancellableAhtMove.getStatus()).andReturn(new AhtMoveStatus("Dispatched")).anyTimes();
		EasyMock.expect(mockCancellableAhtMove.getJobGKey()).andReturn(1L).anyTimes();
		// EasyMock compares this argument with equals, so only a stage equal to a new Fetch drive
		// stage gets the 20-minute time, and other stage arguments have no stub.
		EasyMock.expect(mockCancellableAhtMove.getEstimatedCraneMoveTime(new AhtDriveStage("Fetch"))).andReturn(DateUtils.addMinutes(ArgoUtils.timeNow(),
				20)).anyTimes();
		EasyMock.expect(mockCancellableAhtMove.getEstimatedCraneMoveTime()).andReturn(DateUtils.addMinutes(ArgoUtils.timeNow(), 2)).anyTimes();

		moveList.add(mockCancellableAhtMove);

		AhtMove mockD2BMove = createMockCancellableAhtMove("DSCH", 2L);
		EasyMock.expect(mockD2BMove.isDriveStagePrecedingAnyOfInputMovesDriveStages(EasyMock.anyObject(IAhtDriveStage.class),
				EasyMock.anyObject(IAhtMove.class))).andAnswer(new IAnswer<Boolean>() {
			@Override
			public Boolean answer() throws Throwable {
				// Gives false for every stage, as in the singles list.
				return AhtDriveStage.DELIVER_STAGE.equals((AhtDriveStage) (EasyMock.getCurrentArguments()[0])) ? false : false;
			}
		}).anyTimes();
		EasyMock.expect(mockD2BMove.isOpportunisticTwin()).andReturn(false).anyTimes();
		IAhtWaypoint mockD2BStartWaypoint = createMockAhtWaypoint(false, inIsDeliveryToRack, inIsReceiveFromRack);
		IAhtWaypoint mockD2BEndWaypoint = createMockAhtWaypoint(true, inIsDeliveryToRack, inIsReceiveFromRack);
		EasyMock.expect(mockD2BMove.getStartWaypoint()).andReturn(mockD2BStartWaypoint).anyTimes();
		EasyMock.expect(mockD2BMove.getEndWaypoint()).andReturn(mockD2BEndWaypoint).anyTimes();
		EasyMock.expect(mockD2BMove.getStatus()).andReturn(new AhtMoveStatus("Planned")).anyTimes();
		EasyMock.expect(mockD2BMove.getJobGKey()).andReturn(null).anyTimes();
		EasyMock.expect(mockD2BMove.getEligibleTransferZonesAtOrigin()).andReturn(new HashMap<>()).anyTimes();
		EasyMock.expect(mockD2BMove.getEligibleTransferZonesAtDestination()).andReturn(new HashMap<>()).anyTimes();
		EasyMock.expect(mockD2BMove.isRackSuitable()).andReturn(true).anyTimes();
		EasyMock.expect(mockD2BMove.isComplete()).andReturn(false).anyTimes();


		EasyMock.replay(mockLadenStartWaypoint, mockLadenEndWaypoint, mockD2BStartWaypoint, mockD2BEndWaypoint, mockCancellableAhtMove, mockD2BMove);
		moveList.add(mockD2BMove);

		return moveList;
	}

	/**
	 * Creates move list with Laden move and 1 d2b twins
	 */
	public static List<IAhtMove> createMoveListForD2BTwins(String inLadenMoveKind, String inD2BMoveKind,
	                                                       boolean inIsDeliveryToRack, boolean inIsReceiveFromRack) {
		// Uses real AhtMove objects and mocks only the waypoints. The laden move is in Carried
		// status with its ASC flags set. Two D2B moves of the given kind share the laden move's
		// waypoints, and each records the other's gkey as a related move, which marks them as a
		// twin pair. The start waypoint also reports a YARD_TP waypoint type.
		List<IAhtMove> moveList = new ArrayList<IAhtMove>();

		IAhtMove ladenAgvMove = new AhtMove("TEST1", "UNIT01");
		ladenAgvMove.setAgvEnrouteOrArrivedAtAsc(true);
		ladenAgvMove.setAscWaActive(true);
		ladenAgvMove.setAsynchDeliver(true);
		IAhtWaypoint mockStartWaypoint = createMockAhtWaypoint(true, inIsDeliveryToRack, inIsReceiveFromRack);
		EasyMock.expect(mockStartWaypoint.getAgvWaypointType()).andReturn(AhtWaypointTypeEnum.YARD_TP).anyTimes();
		IAhtWaypoint mockEndWaypoint = createMockAhtWaypoint(true, inIsDeliveryToRack, inIsReceiveFromRack);
		ladenAgvMove.setStartWaypoint(mockStartWaypoint);
		ladenAgvMove.setEndWaypoint(mockEndWaypoint);
		ladenAgvMove.setStatus(new AhtMoveStatus("Carried"));
		moveList.add(ladenAgvMove);

		IAhtMove firstTwinD2BMove = new AhtMove("TEST2", "D2B01");
		firstTwinD2BMove.setStartWaypoint(mockStartWaypoint);
		firstTwinD2BMove.setEndWaypoint(mockEndWaypoint);
		firstTwinD2BMove.setMoveKind(new MoveKind(inD2BMoveKind));
		IAhtMove secondTwinD2BMove = new AhtMove("TEST3", "D2B02");
		secondTwinD2BMove.setStartWaypoint(mockStartWaypoint);
		secondTwinD2BMove.setEndWaypoint(mockEndWaypoint);
		secondTwinD2BMove.setMoveKind(new MoveKind(inD2BMoveKind));
		((AhtMove) firstTwinD2BMove).addRelatedMoveKey(secondTwinD2BMove.getGkey());
		((AhtMove) secondTwinD2BMove).addRelatedMoveKey(firstTwinD2BMove.getGkey());
		moveList.add(firstTwinD2BMove);
		moveList.add(secondTwinD2BMove);

		// Only the waypoint mocks need replaying, because the moves themselves are plain objects.
		EasyMock.replay(mockStartWaypoint, mockEndWaypoint);

		return moveList;
	}

	/**
	 * Creates worker list for basic d2b scenario
	 */
	public static List<IAhtWorker> createWorkerList(IAhtMove inLadenMove) {
		// One worker with id 1L named "AGV001", whose next assigned move is the given laden move.
		List<IAhtWorker> workerList = new ArrayList<IAhtWorker>();
		IAhtWorker worker1 = new AhtWorker(1L, "AGV001");
		worker1.addNextAssignedMove(inLadenMove);
		workerList.add(worker1);
		return workerList;
	}

	/**
	 * Test will fail if AGV_SCHEDULER_MOVE_CREATION_FAILURE not recorded
	 * after an attempt to convert moves to Control Actions.
	 *
	 * @param inWiGkeys Gkeys of the failed moves.
	 */
	public static void assertAhtSchedulerMoveCreationFailureForMoves(Serializable... inWiGkeys) {
		// Gathers unacknowledged events of type AGV_SCHEDULER_MOVE_CREATION_FAILURE recorded on
		// work instructions with the given gkeys. The map is keyed by instruction gkey, and each
		// given gkey must appear in it. With no arguments, nothing is asserted.
		EventType eventType = EventType.resolveIEventType(EventEnum.AGV_SCHEDULER_MOVE_CREATION_FAILURE);
		Map<Serializable, Event> mapOfUnacknowledgedWqEvents = new AgvSchedulerDbHelper().gatherServiceEventsOnWqNotUpToDate(WorkInstruction.class
				.getSimpleName(),
		                                                                                                               Arrays.asList(new Serializable[]{eventType
				                                                                                                                             .getEvnttypeGkey()}),
		                                                                                                               Arrays.asList(inWiGkeys));
		for (Serializable wiGkey : inWiGkeys) {
			Assert.assertTrue("AGV_SCHEDULER_MOVE_CREATION_FAILURE not recorded for WI=" + wiGkey,
			                  mapOfUnacknowledgedWqEvents.containsKey(wiGkey));
		}
	}

	/**
	 * Looks up the IAgvSchedulerDbHelper bean.
	 *
	 * @return the IAgvSchedulerDbHelper bean.
	 */
	private static IAgvSchedulerDbHelper getAgvSchedulerDbHelper() {
		// Fetches the bean registered as "agvDbHelper" and casts it to IAgvSchedulerDbHelper.
		return (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
	}

}
