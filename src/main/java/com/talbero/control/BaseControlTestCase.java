/*
 * Sets up a JUnit base for control tests. setUp prepares yard state and settings, then loads the
 * system-provided code extensions, workflows, job step configurations and problem solutions.
 * tearDown restores the bento and move-completion settings and the prior yard bin model, then
 * drains the event bus queue. The EC event assertions query EcEvent rows and stamp every match
 * with CHECKED, so reportUncheckedEcEvents can fail on events a test never asserted. Bus-event
 * helpers share one lazily activated test component. Soft field checks collect into an
 * AssertionCollector that is reported last in tearDown, and the dispatch helpers wrap the Groovy
 * strategy around an EasyMock problem solver.
 */
package com.talbero.control;

import com.google.common.collect.ImmutableSet;
import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.FlagPurposeEnum;
import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.event.groovy.GroovyClassCache;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.LineOperator;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.cache.ICache;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.taskhandlers.qc.dischargebento.VesselDischargeBentoJobTester;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.esb.JmsPollingThreadInitializer;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.eventbus.processors.AssertNoErrorsEventBusResponseHandler;
import com.talbero.control.eventbus.processors.EventBusMessageProcessingTimeLogger;
import com.talbero.control.eventbus.processors.TimingEventBusResponseHandlerWrapper;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.portal.dispatch.AbstractCheDispatchSolveStrategy;
import com.talbero.control.portal.dispatch.ICheDispatchConfigurationProvider;
import com.talbero.control.portal.dispatch.ICheDispatchDataProvider;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.extension.business.Extension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.OuterQueryMetafieldId;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.ServicesMovesField;
import com.talbero.inventory.business.api.IUnitLoadDischarge;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.moves.MoveEvent;
import com.talbero.inventory.business.moves.MoveTimeTestUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.business.api.IProblemSolutionFinder;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.services.ServicesField;
import com.talbero.services.business.IServicesFinder;
import com.talbero.services.business.atoms.ServiceRuleTypeEnum;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.services.business.rules.Flag;
import com.talbero.services.business.rules.FlagType;
import com.talbero.services.business.rules.ServiceRule;
import com.talbero.services.business.rules.ServiceTestUtils;
import com.talbero.services.business.rules.ServicesRuleFinder;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.api.BinCompoundField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.BinType;
import com.talbero.workflow.util.WorkflowTestUtils;
import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.api.IYardManager;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.layout.IBinCoordinateCache;
import com.talbero.yard.business.model.NonStackBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.easymock.Capture;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for control test cases. Inheriting test cases and test suites need to properly
 * call overriding methods. The MuleTestComponent used to capture bus events is managed by this class.
 *
 */
public class BaseControlTestCase extends BaseArgoTestCase {

	/**
	 * Only passes the test name to BaseArgoTestCase; all per-test preparation happens later in
	 * setUp.
	 */
	public BaseControlTestCase(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * For subclasses built without a test name; JUnit sets the name afterwards.
	 */
	public BaseControlTestCase() {
		super();
	}

	/**
	 * Use ThreadUserContext when calling getInstance
	 *
	 * @param inEciPos - String
	 * @return EciPosition
	 */
	@NotNull
	public static EciPosition getEciPositionFor(String inEciPos) {
		// The position is always parsed with the thread's user context and the BASIC20 basic
		// length, so a thread user context must be in place. assertEcEvent compares the formatted
		// form of this position.
		return new EciPosition(ContextHelper.getThreadUserContext(), inEciPos, EquipBasicLengthEnum.BASIC20);
	}

	// Convenience methods to make test logic easier to read.
	@NotNull
	public static IControlFinder getControlFinder() {
		// Each getter below looks up its bean by name on every call instead of caching it. A bean
		// of another type shows up as a ClassCastException at the cast.
		return (IControlFinder) Roastery.getBean("controlFinder");
	}

	@NotNull
	public static IControlManager getControlManager() {
		return (IControlManager) Roastery.getBean("controlManager");
	}

	@NotNull
	public static IJobStepManager getJobStepManager() {
		return (IJobStepManager) Roastery.getBean("jobStepManager");
	}

	@NotNull
	public static IControlDispatcher getControlDispatcher() {
		return (IControlDispatcher) Roastery.getBean("controlDispatcher");
	}

	@NotNull
	public static IControlDispatcher getAutoControlDispatcher() {
		// Same interface as getControlDispatcher but a separate bean name, so the two may return
		// different implementations.
		return (IControlDispatcher) Roastery.getBean("autoControlDispatcher");
	}

	@NotNull
	public static IControlBizFacade getControlBizFacade() {
		// Unlike the other getters, this one reads from PortalApplicationContext instead of
		// Roastery.
		return (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
	}

	@NotNull
	public static IWorkAssignmentManager getWorkAssignmentManager() {
		return (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
	}

	@NotNull
	public static UnitManager getUnitManager() {
		return (UnitManager) Roastery.getBean("unitManager");
	}

	@NotNull
	public static IUnitLoadDischarge getUnitLoadDischarge() {
		return (IUnitLoadDischarge) Roastery.getBean("unitLoadDischarge");
	}

	@NotNull
	public static IArgoYardUtils getYardUtils() {
		return (IArgoYardUtils) Roastery.getBean("argoYardUtils");
	}

	@NotNull
	public static IYardManager getYardManager() {
		return (IYardManager) Roastery.getBean("yardManager");
	}

	@NotNull
	public static IServicesFinder getServiceFinder() {
		return (IServicesFinder) Roastery.getBean("servicesFinder");
	}

	/**
	 * Gets the groovy class instance for the unmodified extension/system/dispatch/CheDispatchSolveStrategy.groovy
	 * Note that only methods from that groovy class are available for testing here.
	 * The strategy instance is initialized with a TestCheDispatchConfigurationProvider.
	 *
	 * @return Groovy class instance
	 */
	@NotNull
	public static AbstractCheDispatchSolveStrategy getCheDispatchSolveStrategy() throws BizViolation {
		// Creates a new TestCheDispatchConfigurationProvider on each call and passes no data
		// provider, so the mock solver falls back to the default system data provider.
		return getCheDispatchSolveStrategy(new TestCheDispatchConfigurationProvider());
	}

	/**
	 * Gets the groovy class instance for the unmodified extension/system/dispatch/CheDispatchSolveStrategy.groovy
	 * Note that only methods from that groovy class are available for testing here.
	 * The strategy instance is initialized with the input configuration provider.
	 *
	 * @param inConfigProvider Given configuration provider
	 * @return Groovy class instance
	 */
	@NotNull
	public static AbstractCheDispatchSolveStrategy getCheDispatchSolveStrategy(ICheDispatchConfigurationProvider inConfigProvider) throws BizViolation {
		// A null data provider makes getMockProblemSolver fetch the CHE dispatcher data provider
		// from ControlTestUtils and wire it to the mock.
		return getCheDispatchSolveStrategy(inConfigProvider, null);
	}

	/**
	 * Gets the groovy class instance for the unmodified extension/system/dispatch/CheDispatchSolveStrategy.groovy
	 * Note that only methods from that groovy class are available for testing here.
	 * The strategy instance is initialized with the input configuration provider.
	 *
	 * @param inConfigProvider Given configuration provider
	 * @param inDataProvider   Given Che dispatch data provider to be used in the mock problem solver
	 * @return Groovy class instance
	 */
	@NotNull
	public static AbstractCheDispatchSolveStrategy getCheDispatchSolveStrategy(ICheDispatchConfigurationProvider inConfigProvider,
																			   @Nullable ICheDispatchDataProvider inDataProvider) throws BizViolation {
		// The strategy comes from the first effective scoped problem solution of the
		// CHE_DISPATCHER problem type, not from a file path. setUp calls
		// loadSystemProvidedProblemSolutions before any test body runs; which solution comes first
		// follows the finder's result order.
		IProblemSolutionFinder problemSolutionFinder = (IProblemSolutionFinder) Roastery.getBean("problemSolutionFinder");
		Serializable problemTypeGkey = problemSolutionFinder.findProblemTypeGkey(ControlProblemTypeEnum.CHE_DISPATCHER.getId());
		List<ProblemSolution> solutions = problemSolutionFinder.findEffectiveScopedProblemSolutions(ContextHelper.getThreadUserContext(), problemTypeGkey);
		// An empty list fails the test here instead of throwing IndexOutOfBoundsException at
		// get(0) below.
		assertTrue(!solutions.isEmpty());

		Extension strategyExtension = solutions.get(0).getSolutionSolveStrategy();
		assertNotNull(strategyExtension);
		IExtensionClassProvider extensionClassProvider = (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");
		// The provider instantiates the extension's Groovy class. The cast fails if that class is
		// not an AbstractCheDispatchSolveStrategy.
		AbstractCheDispatchSolveStrategy groovyStrategy = (AbstractCheDispatchSolveStrategy) extensionClassProvider.getExtensionClassInstance(strategyExtension);
		assertNotNull(groovyStrategy);

		// Much of the methods in the groovy class have the problem solver instance available, so we need to mock it
		IProblemSolver mockProblemSolver = getMockProblemSolver(inConfigProvider, inDataProvider);
		// The mock answers only the four getters stubbed in getMockProblemSolver. Any other call
		// the strategy makes on the solver fails as an unexpected call on an EasyMock mock.
		groovyStrategy.setProblemSolver(mockProblemSolver);

		// The _configProvider attribute is set directly on the groovy instance.
		InvokerHelper.setAttribute(groovyStrategy, "_configProvider", inConfigProvider);
		// The same configuration provider instance is held by both the mock solver and the
		// strategy's _configProvider field. A test that changes it sees the change through either
		// path.
		return groovyStrategy;
	}

	/**
	 * Mocks the problem solver, because most of the methods in CheDispatchSolveStrategy.groovy depends on
	 * having one available.
	 *
	 * @param inConfigProvider Given configuration provider
	 * @param inDataProvider   Data provider used for testing e.g. scanning for work instructions to solve.
	 *                         If the data provider is not given, use the default one in the system.
	 * @return Mocked problem solver
	 */
	private static IProblemSolver getMockProblemSolver(ICheDispatchConfigurationProvider inConfigProvider,
													   @Nullable ICheDispatchDataProvider inDataProvider) {
		// createMock builds a default, non-nice mock, so calls without a recorded expectation
		// throw an AssertionError. anyTimes lets the strategy call each stubbed getter as often as
		// it likes, including never.
		IProblemSolver mockSolver = EasyMock.createMock(IProblemSolver.class);
		EasyMock.expect(mockSolver.getUserContext()).andReturn(ContextHelper.getThreadUserContext()).anyTimes();
		// One DefaultAgvSolveContext is created here and returned on every call, so state stored
		// in it lasts as long as this mock.
		EasyMock.expect(mockSolver.getSolveContext()).andReturn(new DefaultAgvSolveContext()).anyTimes();
		EasyMock.expect(mockSolver.getConfigurationProvider()).andReturn(inConfigProvider).anyTimes();

		// A caller-supplied data provider is returned unchanged and is not linked to the mock.
		// Only the default provider from ControlTestUtils gets setProblemSolver(mockSolver).
		ICheDispatchDataProvider dataProvider = inDataProvider;
		if (dataProvider == null) {
			dataProvider = ControlTestUtils.getCheDispatcherDataProvider();
			dataProvider.setProblemSolver(mockSolver);
		}
		EasyMock.expect(mockSolver.getDataProvider()).andReturn(dataProvider).anyTimes();
		// replay moves the mock from record to playback state. Before it, the stubbed getters
		// would return default values instead of the recorded answers.
		EasyMock.replay(mockSolver);
		return mockSolver;
	}

	/**
	 * Gets the groovy class instance for extension/system/dispatch/CheDispatchSolveStrategy.groovy
	 * Note that only methods from that groovy class are available for testing here.
	 *
	 * @return Groovy class instance
	 */
	protected AbstractCheDispatchSolveStrategy getCheDispatcherGroovyInstance() {

		try {
			// Unlike getCheDispatchSolveStrategy, this compiles the Groovy file at
			// CHE_DISPATCH_SOLVE_STRATEGY with a fresh GroovyClassCache. It sets neither a problem
			// solver nor a configuration provider on the instance.
			return (AbstractCheDispatchSolveStrategy) ArgoTestUtil.createGroovyClassInstance(
					new GroovyClassCache(), CHE_DISPATCH_SOLVE_STRATEGY);
		} catch (Exception inException) {
			// fail throws, so the return below is never reached; it is there only to satisfy the
			// compiler.
			fail("Cannot get class instance " + CHE_DISPATCH_SOLVE_STRATEGY
					+ ", received "
					+ inException.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Basically tells DriveTimeCacheAccessor that the quayside cache is ready.
	 */
	public void setWatersideDriveDataCacheForTesting() {
		// The thread's yard gkey scopes both the status cache and the status key, so a thread yard
		// must be set.
		Serializable yardGKey = ContextHelper.getThreadYardKey();
		// We need to tell it that the quayside cache is ready also
		ICache<String, DriveTimeCacheAccessor.CacheStatus> cacheStatusCache = DriveTimeCacheAccessor.getDriveTimeCacheStatusCacheForYard(yardGKey);
		// The key is the prefix with the gkey appended directly, so yard gkey 42 gives
		// CONTROL:DRIVE_TIMES_QUAYSIDE42. Both this cache entry and the accessor's testing-only
		// waterside status are set to READY.
		DriveTimeCacheAccessor.updateCacheStatus(cacheStatusCache, "CONTROL:DRIVE_TIMES_QUAYSIDE" + yardGKey, DriveTimeCacheAccessor.CacheStatus.READY);
		DriveTimeCacheAccessor.setWatersideDriveDataCacheStatusUseForTestingOnly(yardGKey, DriveTimeCacheAccessor.CacheStatus.READY);

	}

	/**
	 * Combines the test class name with the test name.
	 *
	 * @return the test class simple name and the test name, separated by a dot
	 */
	public String getTestName() {
		// A subclass FooTest running testBar returns FooTest.testBar. Before JUnit sets the name,
		// getName is null and the result ends in ".null".
		return this.getClass().getSimpleName() + "." + getName();
	}

	/**
	 * Deletes all MoveKindAllowed records of the stacks in the given stack block.
	 */
	public void purgeMoveKindAllowed(String inStackBlockName) {
		// An unknown block name makes this a no-op instead of a failure.
		StackBlock block = StackBlock.findStackBlock(inStackBlockName);
		if (block == null) {
			return;
		}
		// The outer query selects YardStack bins whose grandparent is the block. Through
		// OuterQueryMetafieldId, it also requires the stack's gkey to equal the bin of the
		// MoveKindAllowed row being tested. The delete removes each MoveKindAllowed row for which
		// such a stack exists.
		DomainQuery outerQuery = QueryUtils.createDomainQuery("YardStack")
				.addDqPredicate(PredicateFactory.eq(BinCompoundField.ABN_GRANDPARENT_BIN, block.getAbnGkey()))
				.addDqPredicate(PredicateFactory.eq(BinField.ABN_GKEY, OuterQueryMetafieldId.valueOf(ArgoField.MOVEKINDALLOWED_BIN)));
		DomainQuery deleteQuery = QueryUtils.createDomainQuery("MoveKindAllowed")
				.addDqPredicate(PredicateFactory.subQueryExists(outerQuery));
		HibernateApi.getInstance().deleteByDomainQuery(deleteQuery);
	}

	@NotNull
	protected static <T> T hibernateGetOrThrow(Class<T> inClass, Serializable inGkey) {
		// The cast is unchecked and relies on HibernateApi.get returning an instance of the
		// requested class. A missing row fails the test with the class and gkey in the message
		// instead of returning null.
		T entityInstance = (T) HibernateApi.getInstance().get(inClass, inGkey);
		assertNotNull("The hibernating entity was not found in the database [" + inClass + ", gkey=" + inGkey + "]", entityInstance);
		return entityInstance;
	}

	protected void resetWorkflowRulesArtifacts() {
		// Deletion runs inside a yard session that is closed before loadSystemProvidedWorkflows,
		// the same pattern setUp uses for its loaders.
		startHibernateAtYard1111();
		WorkflowTestUtils.deleteOldPersistedWorkflowAndRulesArtifacts();
		endHibernate();
		WorkflowTestUtils.loadSystemProvidedWorkflows();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// The bin coordinate cache is invalidated at the start of every test, so coordinates from
		// an earlier test's yard layout are not reused.
		IBinCoordinateCache coordinateCache = (IBinCoordinateCache) Roastery.getBean("binCoordinateCache");
		coordinateCache.invalidate();
		IUnitLoadDischarge bean = (IUnitLoadDischarge) Roastery.getBean("unitLoadDischarge");
		XpsDbManagerId.registerEntity(Che.class, 11);
		// Everything up to endHibernate runs in one yard session: the EC parameter, the yard model
		// capture, the permanent queues and the settings changes.
		startHibernateAtYard1111();
		InventoryTestUtils.createOrUpdateEcParameter("DEKHIS", "1");
		// The current yard bin model gkey is remembered here. restorePriorYardModelIfPresent puts
		// it back in tearDown after tests that switch models, for example through
		// changeModelForYard1111.
		_priorYardModel = YardTestUtils.getYardBinModelGkey();
		ControlTestUtils.createPermanentYardQueues();
		resetN4MoveCompletionToDefault();
		// Remember the bento processing setting so tearDown can restore it
		String[] setting = (String[]) getSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM);
		// The setting is read as a String array, and only its first element is kept for tearDown
		// to write back.
		_originalBentoProcessingSetting = setting[0];
		setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, "N4");
		setSetting(ControlConfig.SEND_DISCHARGE_BENTO_VIA_BACKGROUND_JOB, false);
		MoveTimeTestUtils.setMoveTimeSourceToEmt(ContextHelper.getThreadUserContext());
		// The session is closed before the extension, workflow, job step configuration and problem
		// solution loaders run, so each loader is called with no session open here.
		endHibernate();
		ControlTestUtils.loadSystemProvidedCodeExtensions();
		WorkflowTestUtils.loadSystemProvidedWorkflows();
		ControlTestUtils.loadSystemProvidedJobStepConfigurations();
		ControlTestUtils.loadSystemProvidedProblemSolutions();
		// Turns off the JMS polling thread initializer's wait-for-system-ready flag. It is a
		// static call, so it holds for the rest of the run.
		JmsPollingThreadInitializer.setIsWaitForSystemReady(false);
	}

	@Override
	protected void tearDown() throws Exception {
		// Settings are restored first, inside their own yard session. If throwIfError raises, none
		// of the later cleanup in this method runs.
		sessionForYard1111().invokeRunnable(() -> {
			resetN4MoveCompletionToDefault();
			setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, _originalBentoProcessingSetting);
			MoveTimeTestUtils.resetToDefaultSetting(ContextHelper.getThreadUserContext());
		}).throwIfError();
		// The component is non-null only if the test called getTestComponent. It is left inactive
		// and without a callback afterwards.
		if (_muleTestComponent != null) {
			_muleTestComponent.setActive(false);
			_muleTestComponent.setEventCallback(null);
		}
		// endHibernate runs here whether or not the test left a session open, before
		// super.tearDown.
		endHibernate();
		// The nested finally blocks restore the yard model even if super.tearDown throws. They
		// also drain the event bus queue to the log even if that restore throws.
		try {
			super.tearDown();
		} finally {
			try {
				restorePriorYardModelIfPresent();
			} finally {
				ControlTestUtils.drainEventBusQueueToLog();
			}
		}
		// Soft assertions from checkTestFieldValue and assertCollectedFailure are reported only
		// here, after cleanup, so one test can record several mismatches. If any earlier step in
		// tearDown throws, this report is skipped.
		_assertionCollector.doAssert(LOGGER);
	}

	@NotNull
	protected IEventBusResponseHandler getAssertNoErrorsTimingEventHandler() {
		// Each call returns a new wrapper around the same shared no-errors handler, timed by the
		// static processing-time logger.
		return new TimingEventBusResponseHandlerWrapper(_assertNoErrorsEventBusResponseHandler, LOGGING_EVENT_BUS_MESSAGE_PROCESSING_TIME_CALLBACK);
	}

	public void changeModelForYard1111(String inCode) {
		// The model change runs in its own yard session. tearDown still restores the original
		// model, because setUp captured its gkey.
		startHibernateAtYard1111();
		YardTestUtils.changeModelForYard1111(inCode);
		endHibernate();
	}

	protected void purgeMovesAndHistory() {
		// Delegates to ControlTestUtils without opening a session of its own.
		ControlTestUtils.purgeMovesAndHistory();
	}

	protected void assertEcEvent(String inCheName, String inEcEventType, boolean inExists) {
		// Shortest form: matches by CHE name and event type only, and leaves the twin flag and
		// time stamp unchecked.
		assertEcEvent(inCheName, inEcEventType, null, null, null, null, inExists);
	}

	protected void assertEcEvent(String inCheName, String inEcEventType, Serializable inWaGkey, String inUnitId,
								 boolean inExists) {
		assertEcEvent(inCheName, inEcEventType, inWaGkey, inUnitId, null, null, inExists);
	}

	protected void assertEcEvent(String inCheName, String inEcEventType, Serializable inWaGkey, String inUnitId,
								 String inUnitRef, String inLocSlot, boolean inExists) {
		// Passes null raw ECI position and transaction id, which resolves to the nine-argument
		// overload with a boolean existence flag.
		assertEcEvent(inCheName, inEcEventType, inWaGkey, inUnitId, inUnitRef, inLocSlot, null, null, inExists);
	}

	protected void assertEcEvent(String inCheName, String inEcEventType, Serializable inWaGkey, String inUnitId,
								 String inUnitRef, String inLocSlot, String inTranId, boolean inExists) {
		// The raw ECI position is null here, so only the transaction id narrows the match beyond
		// the earlier filters.
		assertEcEvent(inCheName, inEcEventType, inWaGkey, inUnitId, inUnitRef, inLocSlot, null, inTranId, inExists);
	}

	/**
	 * Asserts whether EC events matching the given criteria exist, checks them against the work instruction
	 * and the given twin flag and time stamp, then marks them as checked.
	 */
	protected void assertEcEvent(String inCheName, String inEcEventType, Serializable inWaGkey, String inUnitId,
								 String inUnitRef, String inLocSlot, String inRawEciPos, String inTranId, Boolean inTwin,
								 boolean inExists, Date inTimeStamp) {
		// CHE name and type are always filtered. Each other criterion adds a predicate only when
		// it is non-null, so null means "any value", not "column is null".
		DomainQuery ecEventsDq = QueryUtils.createDomainQuery("EcEvent")
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, inCheName))
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, inEcEventType));
		if (inWaGkey != null) {
			ecEventsDq.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, inWaGkey));
		}
		if (inUnitId != null) {
			// Unit id matches as a substring: id 123 matches stored values X123 and 1234. The
			// location slot below matches as a prefix.
			ecEventsDq.addDqPredicate(PredicateFactory.like(ArgoField.ECEVENT_UNIT_ID_NAME, "%" + inUnitId + "%"));
		}
		if (inUnitRef != null) {
			ecEventsDq.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitRef));
		}
		if (inLocSlot != null) {
			ecEventsDq.addDqPredicate(PredicateFactory.like(ArgoField.ECEVENT_LOC_SLOT, inLocSlot + "%"));
		}
		if (inRawEciPos != null) {
			// The raw position is parsed with getEciPositionFor and compared in its formatted
			// form. getEcEvent instead compares the raw string as given.
			EciPosition eciPos = getEciPositionFor(inRawEciPos);
			ecEventsDq.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID, eciPos.getFormattedPosition()));
		}
		if (inTranId != null) {
			ecEventsDq.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TRANSACTION_ID, inTranId));
		}
		List<EcEvent> ecEvents = _hibernateApi.findEntitiesByDomainQuery(ecEventsDq);
		// inExists true needs at least one match and false needs none. The query's text is the
		// failure message.
		assertEquals(ecEventsDq.toString(), inExists, !ecEvents.isEmpty());

		// For automated ITVs the EMT and POW of the events are checked against the first WI of the WA
		WorkInstruction wiToAssertEmt = null;
		// With no WA gkey or no matching events, wiToAssertEmt stays null and only the twin and
		// time stamp checks run.
		if (inWaGkey != null && !ecEvents.isEmpty()) {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			assertNotNull(wa);
			// Only for an automated ITV are the events compared with the WA's first WI. A WA
			// without WIs also skips that comparison.
			if (wa.getWorkassignmentChe().isAutomatedItv()) {
				List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
				wiToAssertEmt = !wis.isEmpty() ? wis.get(0) : null;
			}
		}
		for (EcEvent event : ecEvents) {
			if (wiToAssertEmt != null) {
				// Checks presence only: the WI's estimated move time and the event's last EMT must
				// both be set or both be null. Their values are not compared.
				assertTrue(event + " last EMT does not match its WI current EMT state",
						(wiToAssertEmt.getWiEstimatedMoveTime() != null) == (event.getEceventLastEstMoveTime() != null));
				PointOfWork pow = wiToAssertEmt.getWiWorkQueue().getWqPowViaWorkShift();
				// A WI whose work queue yields no POW through its work shift skips the POW name
				// check.
				if (pow != null) {
					assertEquals(event + " POW", event.getEceventPowName(), pow.getPointofworkName());
				}
			}
			if (inTwin != null) {
				assertEquals(event + " recorded as twin move", inTwin, event.getEceventIsTwinMove());
			}
			assertNotNull(event + " timeStamp should not be null", event.getEceventTimestamp());
			// The check is one-sided and fails only if the event is more than 1000 ms before
			// inTimeStamp. With an expected 10 000 ms, an event at 8 500 gives 1 500 and fails;
			// one at 12 000 gives -2 000 and passes.
			if (inTimeStamp != null) {
				assertTrue(event + " timeStamp should not differ by more than 1000Millis",
						inTimeStamp.getTime() - event.getEceventTimestamp().getTime() <= 1000L);
			}
		}
		// Every matched event, not just the first, gets operator name CHECKED, so
		// reportUncheckedEcEvents skips it. The query above does not filter on operator name, so
		// repeated assertions still find marked events. flush writes the marks before the next
		// query runs.
		for (EcEvent ecEvent : ecEvents) {
			ecEvent.setEceventOperatorName(CHECKED_EVENT_MARK);
			_hibernateApi.update(ecEvent);
		}
		_hibernateApi.flush();
	}

	protected void assertEcEvent(String inCheName, String inEcEventType, Serializable inWaGkey, String inUnitId,
								 String inUnitRef, String inLocSlot, String inRawEciPos, String inTranId, Boolean inTwin,
								 boolean inExists) {
		// Leaves the time stamp unchecked.
		assertEcEvent(inCheName, inEcEventType, inWaGkey, inUnitId, inUnitRef, inLocSlot, inRawEciPos, inTranId, inTwin,
				inExists, null);
	}

	protected void assertEcEvent(String inCheName, String inEcEventType, Serializable inWaGkey, String inUnitId,
								 String inUnitRef, String inLocSlot, String inRawEciPos, String inTranId, boolean inExists) {
		// Leaves the twin flag unchecked by passing null.
		assertEcEvent(inCheName, inEcEventType, inWaGkey, inUnitId, inUnitRef, inLocSlot, inRawEciPos, inTranId, null,
				inExists);
	}

	protected void assertEcEvents(String inCheName, Serializable inWaGkey, String inEcEventType,
								  int inNumOfEventsExpect) {
		// Unlike assertEcEvent, the WA gkey is applied as a filter unconditionally. Matching
		// events are counted but not marked as checked.
		DomainQuery ecEventsDq = QueryUtils.createDomainQuery("EcEvent")
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, inCheName))
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, inEcEventType))
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, inWaGkey));
		int ecEventCount = _hibernateApi.findCountByDomainQuery(ecEventsDq);
		assertEquals("Number of EcEvents expected for " + inEcEventType, inNumOfEventsExpect, ecEventCount);
	}

	protected void reportUncheckedEcEvents() {
		// A null unit id reports unchecked events for every unit.
		reportUncheckedEcEvents(null);
	}

	/**
	 * Fails if there are EC events not yet marked as checked, ignoring the event types in SKIP_EC_EVENTS.
	 */
	protected void reportUncheckedEcEvents(String inUnitId) {
		// An event counts as unchecked while its operator name is still null, so events marked by
		// assertEcEvent are excluded. Types in SKIP_EC_EVENTS, CMPL among them, are never
		// reported.
		DomainQuery ecEventsDq = QueryUtils.createDomainQuery("EcEvent")
				.addDqPredicate(PredicateFactory.isNull(ArgoField.ECEVENT_OPERATOR_NAME))
				.addDqPredicate(PredicateFactory.not(PredicateFactory.in(ArgoField.ECEVENT_TYPE_DESCRIPTION, SKIP_EC_EVENTS)));
		if (inUnitId != null) {
			// Here the unit id must match exactly, unlike the substring match in assertEcEvent.
			ecEventsDq.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_ID_NAME, inUnitId));
		}
		List<EcEvent> ecEvents = _hibernateApi.findEntitiesByDomainQuery(ecEventsDq);
		if (!ecEvents.isEmpty()) {
			StringBuilder sb = new StringBuilder("Following EC events were not checked:");
			for (EcEvent ecEvent : ecEvents) {
				sb.append("\n" + ecEvent.getEceventTypeDescription() + " " + ecEvent.getEceventCheName() + " "
						+ ecEvent.getEceventUnitIdName() + " " + ecEvent.getEceventUnitReference() + " "
						+ ecEvent.getEceventPosOperationalPosId());
			}
			// A single failure lists every unchecked event, one per line, with type, CHE, unit id,
			// unit reference and operational position.
			fail(sb.toString());
		}
	}

	protected void checkAgvReceiveFromAscEvents(String inCheName, Serializable inWaGkey, String inUnitId) {
		// Each assertion both checks and marks its events, so these check helpers must run before
		// reportUncheckedEcEvents to keep those events out of its report.
		assertEcEvent(inCheName, "DSPT", inWaGkey, inUnitId, true);
		assertEcEvent(inCheName, "TYCO", inWaGkey, inUnitId, true);
		assertEcEvent(inCheName, "AYCO", inWaGkey, inUnitId, true);
		assertEcEvent(inCheName, "CMPL", inWaGkey, inUnitId, true);
		LOGGER.info("checkAgvReceiveFromAscEvents(" + inWaGkey + ", " + inCheName + ", " + inUnitId + ")");
	}

	protected void checkAgvRepositionEvents(String inCheName, Serializable inWaGkey) {
		assertEcEvent(inCheName, "DSPT", inWaGkey, null, true);
		assertEcEvent(inCheName, "RPSN", inWaGkey, null, true);
		assertEcEvent(inCheName, "CMPL", inWaGkey, null, true);
		LOGGER.info("checkAgvRepositionEvents(" + inWaGkey + ", " + inCheName + ")");
	}

	protected void checkAgvDeliverToAscEvents(String inCheName, Serializable inWaGkey, String inUnitId) {
		assertEcEvent(inCheName, "DSPT", inWaGkey, inUnitId, true);
		assertEcEvent(inCheName, "TYDR", inWaGkey, inUnitId, true);
		assertEcEvent(inCheName, "AYDR", inWaGkey, inUnitId, true);
		assertEcEvent(inCheName, "CMPL", inWaGkey, inUnitId, true);
		// IDLE is matched for the CHE with no WA or unit filter, so any IDLE event of that CHE
		// satisfies it, and all of them get marked.
		assertEcEvent(inCheName, "IDLE", null, null, true);
		LOGGER.info("checkAgvDeliverToAscEvents(" + inWaGkey + ", " + inCheName + ", " + inUnitId + ")");
	}

	protected void checkAgvReceiveFromQcEvents(String inCheName, Serializable inWaGkey, String inUnitId) {
		checkAgvReceiveFromQcEvents(inCheName, inWaGkey, inUnitId, "CMPL");
	}

	protected void checkAgvReceiveFromQcEvents(String inCheName, Serializable inWaGkey, String inUnitId,
											   String inCompletionEcEventType) {
		assertEcEvent(inCheName, "DSPT", inWaGkey, inUnitId, true);
		assertEcEvent(inCheName, "TVCO", inWaGkey, inUnitId, true);
		assertEcEvent(inCheName, "AVCO", inWaGkey, inUnitId, true);
		// An abandon completion event carries no unit id
		String unitId = "ABCN".equals(inCompletionEcEventType) ? null : inUnitId;
		// Every other event is filtered by the given unit id; only the completion event drops it
		// when the completion type is ABCN.
		assertEcEvent(inCheName, inCompletionEcEventType, inWaGkey, unitId, true);
		LOGGER.info("checkAgvReceiveFromQcEvents(" + inWaGkey + ", " + inCheName + ", " + inUnitId + ")");
	}

	protected void checkAgvDeliverToQcEvents(String inCheName, Serializable inWaGkey, String inUnitId) {
		assertEcEvent(inCheName, "DSPT", inWaGkey, inUnitId, true);
		assertEcEvent(inCheName, "TVDR", inWaGkey, inUnitId, true);
		assertEcEvent(inCheName, "AVDR", inWaGkey, inUnitId, true);
		assertEcEvent(inCheName, "CMPL", inWaGkey, inUnitId, true);
		assertEcEvent(inCheName, "IDLE", null, null, true);
		LOGGER.info("checkAgvDeliverToQcEvents(" + inWaGkey + ", " + inCheName + ", " + inUnitId + ")");
	}

	protected void checkAscContainerMoveEvents(String inCheName, Serializable inWaGkey, String inUnitId) {
		List<String> events = new ArrayList<>(8);
		WorkAssignment wa = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, inWaGkey);
		// The expected event codes depend on the WA's move purpose: INTRASTACK expects four,
		// TRANSFER_IN and TRANSFER_OUT five each. Any other purpose leaves the list empty, so only
		// the IDLE check below runs.
		if (WaMovePurposeEnum.INTRASTACK.equals(wa.getWorkassignmentMovePurposeEnum())) {
			events.addAll(Arrays.asList("DSPT", "ERTP", "LRTP", "CMPL"));
		} else if (WaMovePurposeEnum.TRANSFER_IN.equals(wa.getWorkassignmentMovePurposeEnum())) {
			events.addAll(Arrays.asList("DSPT", "ERTC", "ERAC", "LRTP", "CMPL"));
		} else if (WaMovePurposeEnum.TRANSFER_OUT.equals(wa.getWorkassignmentMovePurposeEnum())) {
			events.addAll(Arrays.asList("DSPT", "ERTP", "LRTC", "LRAC", "CMPL"));
		}
		for (String eventId : events) {
			assertEcEvent(inCheName, eventId, inWaGkey, inUnitId, true);
		}
		assertEcEvent(inCheName, "IDLE", null, null, true);
		LOGGER.info("checkAscContainerMoveEvents(" + inWaGkey + ", " + inCheName + ", " + inUnitId + ")");
	}

	protected void checkUnorderedAscContainerMoveEvents(String inCheName, Serializable inWaGkey, String inUnitId,
														boolean inExpectUfv) {
		WorkAssignment wa = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, inWaGkey);
		if (!WaMovePurposeEnum.ASC_UNORDERED.equals(wa.getWorkassignmentMovePurposeEnum())) {
			fail("Work assignment with move purpose " + wa.getWorkassignmentMovePurposeEnum()
					+ ", not supported, use checkAscContainerMoveEvents");
		}
		// The unit id is required on LRTP and CMPL only when a UFV is expected. DSPT and ERTP are
		// never filtered by unit.
		String ecEventUnitId = inExpectUfv ? inUnitId : null;
		assertEcEvent(inCheName, "DSPT", inWaGkey, null, true);
		assertEcEvent(inCheName, "ERTP", inWaGkey, null, true);
		assertEcEvent(inCheName, "LRTP", inWaGkey, ecEventUnitId, true);
		assertEcEvent(inCheName, "CMPL", inWaGkey, ecEventUnitId, true);
		assertEcEvent(inCheName, "IDLE", null, null, true);
		// SUMA, like IDLE, is asserted for the CHE as a whole, without WA or unit.
		assertEcEvent(inCheName, "SUMA", null, null, true);
		LOGGER.info("checkUnorderedAscContainerMoveEvents(" + inWaGkey + ", " + inCheName + ", " + inUnitId + ","
				+ inExpectUfv + ")");
	}

	protected void checkQcKnownCntrMoveEvents(String inCheName, Serializable inWaGkey, String inUnitId,
											  String inUnitRef, String inMainTrolleySlot, String inOffQcSlot, Boolean inTwin,
											  boolean inExpectingTransferAllowedEvent) {
		// Goes through the nine-argument overload, so no slot, position or transaction filter
		// applies.
		assertEcEvent(inCheName, "DSPT", inWaGkey, inUnitId, inUnitRef, null, null, null, true);
		// The trolley slot is passed in the raw ECI position argument. It is therefore matched
		// against the formatted operational position, not the location slot.
		assertEcEvent(inCheName, "QCFL", inWaGkey, inUnitId, inUnitRef, null, inMainTrolleySlot, null, inTwin, true);
		assertEcEvent(inCheName, "UCID", inWaGkey, inUnitId, inUnitRef, null, null, null, true);
		// When inExpectingTransferAllowedEvent is false, this asserts that no TROK event with
		// these criteria exists.
		assertEcEvent(inCheName, "TROK", inWaGkey, inUnitId, inUnitRef, null, null, null,
				inExpectingTransferAllowedEvent);
		assertEcEvent(inCheName, "QCPL", inWaGkey, inUnitId, inUnitRef, null, inOffQcSlot, null, inTwin, true);
		// The null twin argument means CMPL is checked for existence only.
		assertEcEvent(inCheName, "CMPL", inWaGkey, inUnitId, inUnitRef, null, null, null, null, true);
		LOGGER.info("checkQcKnownCntrMoveEvents(" + inWaGkey + ", " + inCheName + ", " + inUnitId + ")");
	}

	protected void checkQcKnownCntrMoveViaPlatformEvents(String inCheName, Serializable inWaGkey, String inUnitId,
														 String inUnitRef, String inTrolley1Slot, String inPlatformSlot, String inTrolley2Slot, String inOffQcSlot,
														 Boolean inTwin) {
		assertEcEvent(inCheName, "DSPT", inWaGkey, inUnitId, inUnitRef, null, null, null, true);
		assertEcEvent(inCheName, "QCFL", inWaGkey, inUnitId, inUnitRef, null, inTrolley1Slot, null, inTwin, true);
		assertEcEvent(inCheName, "QCPL", inWaGkey, inUnitId, inUnitRef, null, inPlatformSlot, null, inTwin, true);
		// TROK here is matched by unit reference alone, without the unit id.
		assertEcEvent(inCheName, "TROK", inWaGkey, null, inUnitRef, null, null, null, true);
		assertEcEvent(inCheName, "QCFL", inWaGkey, inUnitId, inUnitRef, null, inTrolley2Slot, null, inTwin, true);
		assertEcEvent(inCheName, "QCPL", inWaGkey, inUnitId, inUnitRef, null, inOffQcSlot, null, inTwin, true);
		assertEcEvent(inCheName, "CMPL", inWaGkey, inUnitId, inUnitRef, null, null, null, null, true);
		LOGGER.info("checkQcKnownCntrMoveViaPlatformEvents(" + inWaGkey + ", " + inCheName + ", " + inUnitId + ")");
	}

	protected void checkQcKnownCntrMoveViaPlatformEvents(String inCheName, Serializable inWaGkey, String inUnitId,
														 String inUnitRef, String inTrolley1Slot, String inPlatformSlot, String inTrolley2Slot, String inOffQcSlot) {
		// Leaves the twin flag unchecked.
		checkQcKnownCntrMoveViaPlatformEvents(inCheName, inWaGkey, inUnitId, inUnitRef, inTrolley1Slot, inPlatformSlot,
				inTrolley2Slot, inOffQcSlot, null);
	}

	protected void checkQcUnknownCntrMoveViaPlatformEvents(String inCheName, Serializable inWaGkey, String inUnitId,
														   String inUnitRef, String inTrolley1Slot, String inPlatformSlot, String inTrolley2Slot, String inOffQcSlot,
														   Boolean inTwin) {
		// The first four assertions are matched by unit reference only. A null unit id adds no
		// filter, so they also match, and mark, the later events that do carry the unit id.
		assertEcEvent(inCheName, "DSPT", inWaGkey, null, inUnitRef, null, null, null, true);
		assertEcEvent(inCheName, "QCFL", inWaGkey, null, inUnitRef, null, inTrolley1Slot, null, inTwin, true);
		assertEcEvent(inCheName, "QCPL", inWaGkey, null, inUnitRef, null, inPlatformSlot, null, inTwin, true);
		assertEcEvent(inCheName, "TROK", inWaGkey, null, inUnitRef, null, null, null, true);
		assertEcEvent(inCheName, "DSPT", inWaGkey, inUnitId, inUnitRef, null, null, null, true);
		assertEcEvent(inCheName, "QCFL", inWaGkey, inUnitId, inUnitRef, null, inTrolley1Slot, null, inTwin, true);
		assertEcEvent(inCheName, "QCPL", inWaGkey, inUnitId, inUnitRef, null, inPlatformSlot, null, inTwin, true);
		assertEcEvent(inCheName, "QCFL", inWaGkey, inUnitId, inUnitRef, null, inTrolley2Slot, null, inTwin, true);
		assertEcEvent(inCheName, "QCPL", inWaGkey, inUnitId, inUnitRef, null, inOffQcSlot, null, inTwin, true);
		// CMPL is matched without unit id, by unit reference only.
		assertEcEvent(inCheName, "CMPL", inWaGkey, null, inUnitRef, null, null, null, null, true);
		LOGGER.info("checkQcUnknownCntrMoveViaPlatformEvents(" + inWaGkey + ", " + inCheName + ", " + inUnitId + ")");
	}

	protected void checkQcUnknownCntrMoveViaPlatformEvents(String inCheName, Serializable inWaGkey, String inUnitId,
														   String inUnitRef, String inTrolley1Slot, String inPlatformSlot, String inTrolley2Slot, String inOffQcSlot) {
		// Leaves the twin flag unchecked.
		checkQcUnknownCntrMoveViaPlatformEvents(inCheName, inWaGkey, inUnitId, inUnitRef, inTrolley1Slot,
				inPlatformSlot, inTrolley2Slot, inOffQcSlot, null);
	}

	protected void checkQcUnknownCntrMoveEvents(String inCheName, Serializable inWaGkey, String inUnitId,
												String inUnitRef, String inMainTrolleySlot, String inOffQcSlot, Boolean inTwin,
												boolean inExpectingTransferAllowedEvent) {
		// DSPT and QCFL are matched by unit reference only, while UCID and TROK must carry the
		// unit id.
		assertEcEvent(inCheName, "DSPT", inWaGkey, null, inUnitRef, null, null, null, true);
		assertEcEvent(inCheName, "QCFL", inWaGkey, null, inUnitRef, null, inMainTrolleySlot, null, inTwin, true);
		assertEcEvent(inCheName, "UCID", inWaGkey, inUnitId, inUnitRef, null, null, null, true);
		assertEcEvent(inCheName, "TROK", inWaGkey, inUnitId, inUnitRef, null, null, null,
				inExpectingTransferAllowedEvent);
		// A second DSPT carrying the unit id follows identification; the final CMPL is matched
		// without unit id.
		assertEcEvent(inCheName, "DSPT", inWaGkey, inUnitId, inUnitRef, null, null, null, true);
		assertEcEvent(inCheName, "QCFL", inWaGkey, inUnitId, inUnitRef, null, inMainTrolleySlot, null, inTwin, true);
		assertEcEvent(inCheName, "QCPL", inWaGkey, inUnitId, inUnitRef, null, inOffQcSlot, null, inTwin, true);
		assertEcEvent(inCheName, "CMPL", inWaGkey, null, inUnitRef, null, null, null, null, true);
		LOGGER.info("checkQcUnknownCntrMoveEvents(" + inWaGkey + ", " + inCheName + ", " + inUnitId + ")");
	}

	protected void assertCheIsCarryingWis(Che inItv, WorkInstruction... inWorkInstructions) {
		// Order is not checked: the counts must match, and every carried WI must be among the
		// expected ones.
		List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inItv);
		LOGGER.info("WIs carried on " + inItv.getCheShortName() + ": " + WorkInstruction.listOfWisAsString(wiList));
		assertEquals("Number of WIs on CHE", inWorkInstructions.length, wiList.size());
		assertTrue("WIs expected to be carried: " + WorkInstruction.listOfWisAsString(Arrays.asList(inWorkInstructions)),
				Arrays.asList(inWorkInstructions).containsAll(wiList));
	}

	protected void assertWaHasWis(WorkAssignment inWorkAssignment, WorkInstruction... inWorkInstructions) {
		// At least one expected WI is required, so this cannot assert that a WA has none.
		assertTrue(inWorkInstructions.length > 0);
		List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(inWorkAssignment);
		LOGGER.info("WIs on " + inWorkAssignment.describeWa() + ": " + WorkInstruction.listOfWisAsString(wiList));
		assertEquals("Number of WIs on WA", inWorkInstructions.length, wiList.size());
		assertTrue("WIs expected to be on WA: " + WorkInstruction.listOfWisAsString(Arrays.asList(inWorkInstructions)),
				Arrays.asList(inWorkInstructions).containsAll(wiList));
	}

	protected void assertWaErrorDetails(Long inWaGkey, String inExpectedWaError) {
		startHibernateAtYard1111();
		WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
		LOGGER.info(wa + " ErrorDetails = " + wa.getWorkassignmentErrorDetails());
		assertEquals(inExpectedWaError, wa.getWorkassignmentErrorDetails());
		endHibernate();
	}

	protected void assertWaErrorDetails(Long inWaGkey, @NotNull PropertyKey inKey) {
		// The expected text is the message for inKey resolved with no parameters. It runs in a
		// session opened with startHibernateAtFcy111 instead of the yard session the String
		// overload uses.
		startHibernateAtFcy111();
		String waError = ControlUtils.getMessage(inKey, null);
		WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
		LOGGER.info(wa + " ErrorDetails = " + wa.getWorkassignmentErrorDetails());
		assertEquals(waError, wa.getWorkassignmentErrorDetails());
		endHibernate();
	}

	protected void assertWaProgress(@NotNull Long inWaGkey, @Nullable String inProgress) {
		startHibernateAtYard1111();
		WorkAssignment carryWa = WorkAssignment.hydrate(inWaGkey);
		// Compares the raw status string, so a null inProgress expects a WA with no raw status.
		assertEquals(inProgress, carryWa.getWorkassignmentRawStatus());
		endHibernate();
	}

	protected static <T> T assertInstanceOfType(@NotNull Object inObj, Class<T> inExpectedClass) {
		assertNotNull(inObj);
		// Returns the object already cast, so callers can use the subtype right after the check.
		assertTrue("expected " + inExpectedClass.getSimpleName() + ", found " + inObj.getClass().getSimpleName()
				+ " as the type of " + inObj, inExpectedClass.isInstance(inObj));
		return inExpectedClass.cast(inObj);
	}

	/**
	 * Moves the active in-progress ITV WIs of the given WA to a new pending dispatch WA of the same CHE.
	 *
	 * @return gkeys of the moved WIs
	 */
	@NotNull
	protected List<Long> disassociateActiveInProgressItvWisFrom(@NotNull WorkAssignment inWorkAssignment) {
		// All active in-progress WIs dispatched to the WA's CHE are fetched, but only those whose
		// ITV WA is inWorkAssignment are relinked. Other WIs of the same CHE stay where they are.
		List<WorkInstruction> wis = getControlFinder()
				.findActiveInProgressWisDispatchedToItvOrChe(inWorkAssignment.getWorkassignmentChe());
		// The new pending dispatch WA is created even when no WI ends up relinked. It uses the
		// source WA's CHE and move purpose.
		WorkAssignment wa = getWorkAssignmentManager()
				.createPendingDispatchWorkAssignment(inWorkAssignment.getWorkassignmentChe(),
						inWorkAssignment.getWorkassignmentMovePurposeEnum());
		List<Long> disassociatedWiGkeys = new ArrayList<>(wis.size());
		for (WorkInstruction wi : wis) {
			if (wi.getWiItvWorkAssignment().equals(inWorkAssignment)) {
				LOGGER.debug("Delinking ITV WI " + wi + " from " + inWorkAssignment + " and associating it to " + wa);
				wi.updateWiItvWorkAssignment(wa);
				disassociatedWiGkeys.add(wi.getWiGkey());
			}
			// Flushes once per fetched WI, including WIs that were not relinked.
			_hibernateApi.flush();
		}
		return disassociatedWiGkeys;
	}

	@NotNull
	protected MuleTestComponent getTestComponent() {
		// Created on first use and activated once. tearDown later deactivates it and clears its
		// callback.
		if (_muleTestComponent == null) {
			_muleTestComponent = EventBusTestUtils.getTestComponent();
			assertNotNull(_muleTestComponent);
			_muleTestComponent.setActive(true);
		}
		return _muleTestComponent;
	}

	@Nullable
	public static AbstractBin getYardBinFromBinName(String inBinName) {
		if (inBinName == null) {
			return null;
		}
		// The lookup uses the STOWAGE_CONTAINERS bin context and the trimmed name against the
		// thread yard's bin model. No thread yard, or a yard without a model, returns null instead
		// of failing.
		BinContext yardStowContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
		Yard yrd = ContextHelper.getThreadYard();
		AbstractBin ybm = yrd == null ? null : yrd.getYrdBinModel();
		return ybm == null ? null : ybm.findDescendantBinFromInternalSlotString(inBinName.trim(), yardStowContext);
	}

	protected void checkTestFieldValue(@NotNull ValueSource inExpectedValueSource,
									   @NotNull ValueSource inActualValueSource, @NotNull MetafieldId inMetafieldId) {
		// Both sides are read by the same metafield id. A mismatch is recorded in
		// _assertionCollector instead of failing at once, and tearDown reports it.
		Object expectedFieldValue = inExpectedValueSource.getFieldValue(inMetafieldId);
		Object actualFieldValue = inActualValueSource.getFieldValue(inMetafieldId);
		String failureMessage = String.format("expected(%s), actual(%s) for field(%s)", expectedFieldValue,
				actualFieldValue, inMetafieldId);
		_assertionCollector.assertEquals(failureMessage, expectedFieldValue, actualFieldValue);
	}

	protected void checkValues(@NotNull ValueHolder inExpectedValues, @Nullable ValueSource inActualValues) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("checking values(%s)", inActualValues));
		}
		// Only fields present in the expected holder are compared; extra fields on the actual
		// source are ignored.
		for (MetafieldId metafieldId : inExpectedValues.getFields()) {
			checkTestFieldValue(inExpectedValues, inActualValues, metafieldId);
		}
	}

	protected void assertCollectedFailure(@NotNull String inFailureDescription) {
		// The failure is recorded, not thrown, and is reported with the others at the end of
		// tearDown.
		_assertionCollector.fail(inFailureDescription);
	}

	/**
	 * Shared by checkTestFieldValue, checkValues and assertCollectedFailure, and reported by
	 * doAssert as the last step of tearDown.
	 */
	protected final AssertionCollector _assertionCollector = new AssertionCollector();

	/**
	 * Path compiled by getCheDispatcherGroovyInstance.
	 */
	public static final String CHE_DISPATCH_SOLVE_STRATEGY = "extension/system/dispatch/CheDispatchSolveStrategy.groovy";
	public static final String CHE_DISPATCH_DATA_PROVIDER = "extension/system/dispatch/CheDispatchDataProvider.groovy";

	protected List<WorkAssignment> predispatchWaForWorkInstruction(@NotNull List<BasicInterBlockJobTestData> inTestData,
																   @NotNull Date inTimeForProjections) throws BizViolation {

		// One WA per test data item, in input order. The first failing assertion in the
		// single-item overload stops the loop.
		List<WorkAssignment> preDispatchedWas = new ArrayList<>(inTestData.size());

		for (BasicInterBlockJobTestData testData : inTestData) {
			preDispatchedWas.add(predispatchWaForWorkInstruction(testData, inTimeForProjections));
		}

		return preDispatchedWas;
	}

	protected WorkAssignment preDispatchAgv(Che inAgv,
											WorkInstruction inAgvWi) {

		// Creates an ITV_RECEIVE pending WA for the AGV, then pre-dispatches the WI into it as a
		// SINGLE job. Both ends use ROWHIGH and the synchronous transfer type.
		WorkAssignment workAssignment = getWorkAssignmentManager().createPendingDispatchWorkAssignment(inAgv, WaMovePurposeEnum.ITV_RECEIVE);
		getControlManager().preDispatchUnitMoveToPendingAssignment(inAgvWi,
				workAssignment,
				JobExecutionOrderEnum.SINGLE,
				true,
				TransferLocationEnum.ROWHIGH,
				QueueServerClass.getSynchronousTransferType(),
				TransferLocationEnum.ROWHIGH,
				QueueServerClass.getSynchronousTransferType());

		// The intended CHE is set on the WI only after pre-dispatch returns.
		inAgvWi.updateIntendedChe(inAgv);

		return workAssignment;
	}

	public WorkAssignment predispatchWaForWorkInstruction(@NotNull BaseSingleCntrMoveTestData inTestData,
														   @NotNull Date inTimeForProjections) {
		WorkInstruction wi = inTestData.getCarryWi();
		Serializable cheGkey = inTestData.getCarryCheGkey();

		// Uses the dispatcher from ControlTestUtils, with null transfer locations and a
		// synchronous transfer type request built with false for both ends. inTimeForProjections
		// is passed as the last argument.
		WorkAssignment wa = ControlTestUtils.getControlDispatcher().preDispatchUnitMove(wi, cheGkey, WaMovePurposeEnum.ITV_RECEIVE,
				null,
				QueueServerClass.getSynchronousTransferTypeRequest(false),
				null,
				QueueServerClass.getSynchronousTransferTypeRequest(false),
				inTimeForProjections);

		assertNotNull("A WA pending dispatch could not be created.", wa);
		// Beyond creating the WA, pre-dispatch must leave it PENDING_DISPATCH and set the WI's
		// decking restriction to TRANSFER_DIRECT.
		assertEquals("Work Assignment Status should be set to ", WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());
		assertEquals("Decking Restriction Should be set to ", DeckingRestrictionEnum.TRANSFER_DIRECT, wi.getWiDeckingRestrict());

		return wa;
	}

	/**
	 * Returns the first EC event matching the given criteria.
	 *
	 * @return - the first matching EcEvent, or null if there is none
	 */
	@Nullable
	protected EcEvent getEcEvent(String inCheName,
								 String inEcEventType,
								 Serializable inWaGkey,
								 String inUnitId,
								 String inUnitRef,
								 String inLocSlot,
								 String inRawEciPos,
								 String inTranId,
								 Boolean inTwin) {

		// Uses the same filters as assertEcEvent, except that the raw ECI position is compared as
		// given instead of formatted. Nothing is marked as checked.
		DomainQuery ecEventsDq = QueryUtils.createDomainQuery("EcEvent")
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, inCheName))
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, inEcEventType));

		if (inWaGkey != null) {
			ecEventsDq.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, inWaGkey));
		}
		if (inUnitId != null) {
			ecEventsDq.addDqPredicate(PredicateFactory.like(ArgoField.ECEVENT_UNIT_ID_NAME, "%" + inUnitId + "%"));
		}
		if (inUnitRef != null) {
			ecEventsDq.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitRef));
		}
		if (inLocSlot != null) {
			ecEventsDq.addDqPredicate(PredicateFactory.like(ArgoField.ECEVENT_LOC_SLOT, inLocSlot + "%"));
		}

		if (inRawEciPos != null) {
			ecEventsDq.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID, inRawEciPos));
		}

		if (inTranId != null) {
			ecEventsDq.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TRANSACTION_ID, inTranId));
		}

		List<EcEvent> ecEvents = _hibernateApi.findEntitiesByDomainQuery(ecEventsDq);
		// The query sets no ordering, so with several matches the first in result order is
		// returned.
		return ecEvents.isEmpty() ? null : ecEvents.get(0);
	}

	/**
	 * Assert that WiMvhsTimeField in WorkInstruction and EcEvents bean for inEcEventType field values are the same
	 */
	protected void assertWiMvhsTimeField(@NotNull WorkInstruction inWi,
										 @NotNull MetafieldId inTimeFieldId,
										 @NotNull String inCheName,
										 @NotNull String inEcEventType,
										 @NotNull Serializable inWaGkey) {
		assertWiMvhsTimeField(inWi, inTimeFieldId, inCheName, inEcEventType, inWaGkey, null, null);
	}

	protected void assertWiMvhsTimeField(@NotNull WorkInstruction inWi,
										 @NotNull MetafieldId inTimeFieldId,
										 @NotNull String inCheName,
										 @NotNull String inEcEventType,
										 @NotNull Serializable inWaGkey,
										 String inRawEciPos) {
		assertWiMvhsTimeField(inWi, inTimeFieldId, inCheName, inEcEventType, inWaGkey, inRawEciPos, null);
	}

	protected void assertWiMvhsTimeField(@NotNull WorkInstruction inWi,
										 @NotNull MetafieldId inTimeFieldId,
										 @NotNull String inCheName,
										 @NotNull String inEcEventType,
										 @NotNull Serializable inWaGkey,
										 String inRawEciPos,
										 Boolean inTwin) {

		// Looks the event up by CHE, type, WA and optional raw position only; the WI's unit is not
		// used as a filter.
		EcEvent ecEvent = getEcEvent(inCheName, inEcEventType, inWaGkey, null, null, null, inRawEciPos, null, inTwin);

		assertNotNull("Ec event does not exit for " + inWi.describeWi(), ecEvent);
		// A missing time on either side becomes epoch 0. Two missing times therefore pass, while
		// one missing time fails unless the other is within a second of epoch.
		Date ecEventTimeField = ecEvent.getEceventTimestamp() == null ? new Date(0) : ecEvent.getEceventTimestamp();
		Date wiTimeField = inWi.getFieldDate(inTimeFieldId) == null ? new Date(0) : inWi.getFieldDate(inTimeFieldId);
		// Any absolute difference up to 1000 ms passes. WI 12:00:00.400 against event 12:00:01.300
		// differs by 900 ms and passes.
		long timeDiff = Math.abs(wiTimeField.getTime() - ecEventTimeField.getTime());
		assertTrue(inTimeFieldId + ": expected:<" + inWi.getFieldDate(inTimeFieldId) + "> but was: <" + ecEvent.getEceventTimestamp() + ">", timeDiff <= 1000L);
	}

	/**
	 * Assert that the given time field of the {@link com.talbero.inventory.business.moves.WorkInstruction} matches, within one second,
	 * the given time field of the {@link com.talbero.inventory.business.moves.MoveEvent} found for the WI's dispatch time of the CHE role.
	 * <ul>
	 * 		<li>CHE role type FETCH: uses the MvhsTimeFetchCheDispatch field of the work instruction.
	 * 		<li>CHE role type CARRY: uses the MvhsTimeDispatch field of the work instruction.
	 * 		<li>CHE role type PUT: uses the MvhsTimePutCheDispatch field of the work instruction.
	 * </ul>
	 */
	protected void assertWiMvEventTimeField(@NotNull WorkInstruction inWi,
											@NotNull CheMoveRoleTypeEnum inCheMoveRole,
											@NotNull MetafieldId inWiMvhsTimeField,
											@NotNull MetafieldId inMvEventTimeField,
											@NotNull Ordering inMvEventOrderBy) {

		// The move event comes from getMoveEvent, chosen by the WI's UFV and the dispatch time
		// that matches the CHE role.
		MoveEvent moveEvent = getMoveEvent(inWi.getWiUfv().getUfvGkey(), inWi, inCheMoveRole, inMvEventOrderBy);

		assertNotNull("Move event does not exit for " + inWi.describeWi(), moveEvent);
		Object eventGKey = moveEvent == null ? null : moveEvent.getEventGKey();
		// Same epoch-0 treatment and 1000 ms absolute tolerance as assertWiMvhsTimeField. The
		// assertNotNull above stops the test before a null move event is dereferenced here.
		Date mvEventTimeField = moveEvent.getFieldDate(inMvEventTimeField) == null ? new Date(0) : moveEvent.getFieldDate(inMvEventTimeField);
		Date wiTimeField = inWi.getFieldDate(inWiMvhsTimeField) == null ? new Date(0) : inWi.getFieldDate(inWiMvhsTimeField);
		long timeDiff = Math.abs(wiTimeField.getTime() - mvEventTimeField.getTime());
		assertTrue(inWiMvhsTimeField + " of MoveEvent " + eventGKey + " should match " + inWi.describeWi() + "expected:<" + inWi.getFieldDate(inWiMvhsTimeField) + "> but was: <" + mvEventTimeField + ">",
				timeDiff <= 1000L);
	}

	/**
	 * Checks that the UNIT_IN_VESSEL event of the WI's unit visit was applied before its move event.
	 *
	 * @param inWi
	 * @param inCheMoveRole
	 */
	protected void assertServiceEventsInVesselBeforeDisch(@NotNull WorkInstruction inWi,
														  @NotNull CheMoveRoleTypeEnum inCheMoveRole) {

		// The move event compared is the earliest by applied date among those with the WI's
		// dispatch time.
		MoveEvent moveEvent = getMoveEvent(inWi.getWiUfv().getUfvGkey(), inWi, inCheMoveRole,
				Ordering.asc(ServicesField.EVNT_APPLIED_DATE));

		assertNotNull(moveEvent);

		EventType eventType = EventType.findEventType("UNIT_IN_VESSEL");
		DomainQuery dq = QueryUtils.createDomainQuery("Event")
				.addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_APPLIED_TO_PRIMARY_KEY, inWi.getWiUfv().getPrimaryKey()))
				.addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_EVENT_TYPE, eventType.getEvnttypeGkey()));
		// At most one UNIT_IN_VESSEL event for the UFV is fetched, with no ordering set.
		dq.setMaxResults(1);
		Event uivEvent = (Event) HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);

		assertNotNull(uivEvent);
		// Equal applied dates pass; the UNIT_IN_VESSEL event only has to be no later than the move
		// event.
		assertTrue("UNIT_IN_VESSEL event did not come before UNIT_DISCH event", uivEvent.getEvntAppliedDate().compareTo(moveEvent.getEvntAppliedDate()) <= 0);
	}

	@Nullable
	private static MoveEvent getMoveEvent(@NotNull Serializable inUfvGkey,
										  @NotNull WorkInstruction inWi,
										  @NotNull CheMoveRoleTypeEnum inCheMoveRole,
										  @NotNull Ordering inMvEventOrderBy) {
		Date dispatchTime = null;
		// The role selects which WI dispatch time to match: FETCH the fetch-CHE dispatch, CARRY
		// the main dispatch, PUT the put-CHE dispatch. The enum has only these three constants, so
		// one branch runs for any non-null role.
		if (CheMoveRoleTypeEnum.FETCH.equals(inCheMoveRole)) {
			dispatchTime = inWi.getMvhsTimeFetchCheDispatch();
		} else if (CheMoveRoleTypeEnum.CARRY.equals(inCheMoveRole)) {
			dispatchTime = inWi.getMvhsTimeDispatch();
		} else if (CheMoveRoleTypeEnum.PUT.equals(inCheMoveRole)) {
			dispatchTime = inWi.getMvhsTimePutCheDispatch();
		}
		// Move events are matched on exact dispatch time, so a move event whose time differs from
		// the WI's by even a millisecond is not found.
		DomainQuery dq = QueryUtils.createDomainQuery("MoveEvent")
				.addDqPredicate(PredicateFactory.eq(ServicesMovesField.MVE_UFV, inUfvGkey))
				.addDqPredicate(PredicateFactory.eq(ServicesMovesField.MVE_TIME_DISPATCH, dispatchTime))
				.addDqOrdering(inMvEventOrderBy);

		List<MoveEvent> mvEvent = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		// No match is logged at debug level and returned as null, leaving callers to decide
		// whether to fail.
		if (mvEvent.isEmpty()) {
			LOGGER.debug("There is no move event that match with work instruction " + inWi.describeWi());
		}
		return mvEvent.isEmpty() ? null : mvEvent.get(0);
	}

	/**
	 * Assert that the EcEvent time stamp equals the given time field of the matching MoveEvent
	 */
	protected void assertEcEventMvEventTimeField(@NotNull EcEvent inEcEvent,
												 @NotNull WorkInstruction inWi,
												 @NotNull CheMoveRoleTypeEnum inCheMoveRole,
												 @NotNull MetafieldId inMvEventTimeField,
												 @NotNull Ordering inMvEventOrderBy) {
		MoveEvent moveEvent = getMoveEvent(inWi.getWiUfv().getUfvGkey(), inWi, inCheMoveRole, inMvEventOrderBy);

		// Exact equality, with no tolerance. With no move event, the EC event time stamp is
		// compared to null.
		Date mvEventTimeField = moveEvent == null ? null : moveEvent.getFieldDate(inMvEventTimeField);
		Object eventGKey = moveEvent == null ? null : moveEvent.getEventGKey();
		assertEquals(inMvEventTimeField + " of MoveEvent " + eventGKey + " should match " + inEcEvent, inEcEvent.getEceventTimestamp(), mvEventTimeField);
	}

	protected void updateStackStatusToReefer(@NotNull StackStatus inStackStatus) {

		String stackStatusChars = inStackStatus.getStackstatusStatusChars();
		// A null status starts from a 12-character array of NUL characters. Only index 2 is then
		// overwritten, so an existing string must be at least 3 characters long, or an
		// ArrayIndexOutOfBoundsException results.
		char[] reeferStatusChars = stackStatusChars != null ? stackStatusChars.toCharArray() : new char[12];
		reeferStatusChars[2] = '5';
		inStackStatus.setStackstatusStatusChars(new String(reeferStatusChars));
	}

	protected void clearStackStatusOfReefer(@NotNull StackStatus inStackStatus) {

		String stackStatusChars = inStackStatus.getStackstatusStatusChars();
		char[] reeferStatusChars = stackStatusChars != null ? stackStatusChars.toCharArray() : new char[12];
		// Writes a space at index 2, keeping the string length, where updateStackStatusToReefer
		// writes its marker character.
		reeferStatusChars[2] = ' ';
		inStackStatus.setStackstatusStatusChars(new String(reeferStatusChars));
	}

	protected BlockingQueue<IBusEvent> getEventQueueForCheResetEvent() {
		// The queue collects only ECI_CHE_RESET bus events. Obtain it before the action that emits
		// the reset, then pass it to one of the assertCancel methods below.
		return EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(), new BusEventMatcher(BusEventTypeEnum.ECI_CHE_RESET.getName()));
	}

	protected void assertCancelRequestedForWa(BlockingQueue<IBusEvent> inEventBlockingQueue, Serializable inWaGkey) {

		try {
			// Waits up to MAX_WAIT_TIME seconds. The test component's callback is cleared right
			// after the poll, whether or not an event arrived, and a timeout fails as a null
			// event.
			final IBusEvent eciCheResetEvent = inEventBlockingQueue.poll(MAX_WAIT_TIME, TimeUnit.SECONDS);
			getTestComponent().setEventCallback(null);
			assertNotNull("time out waiting for event", eciCheResetEvent);
			assertEquals("Wrong message type", BusEventTypeEnum.ECI_CHE_RESET.getName(), eciCheResetEvent.getEventType());
			assertEquals("Expected entity type ", "WorkAssignment", eciCheResetEvent.getPrimaryEntityName());
			// The reset must target this WA: primary entity WorkAssignment with primary key equal
			// to inWaGkey.
			assertEquals("Expected entity gkey ", inWaGkey, eciCheResetEvent.getEntityPrimaryKey());
			LOGGER.info("found " + eciCheResetEvent + " -- as expected");

		} catch (InterruptedException inEx) {
			failOnException("assertCancelRequestedForWa failed", inEx);
		}

	}

	protected void assertCancelNotRequestedForWa(BlockingQueue<IBusEvent> inEventBlockingQueue, Serializable inWaGkey) {

		try {
			// Waits only WAIT_TIME seconds. Any ECI_CHE_RESET inside that window fails the test,
			// while one arriving later goes unseen.
			final IBusEvent eciCheResetEvent = inEventBlockingQueue.poll(WAIT_TIME, TimeUnit.SECONDS);
			getTestComponent().setEventCallback(null);
			assertNull("The cancellation event is not null", eciCheResetEvent);
			LOGGER.info("No " + eciCheResetEvent + " found -- as expected");

		} catch (InterruptedException inEx) {
			failOnException("assertCancelNotRequestedForWa failed", inEx);
		}

	}

	protected void assertCancelRequestedForWas(BlockingQueue<IBusEvent> inEventBlockingQueue, Serializable inWa1Gkey, Serializable inWa2Gkey) {

		try {
			final IBusEvent eciCheResetEvent = inEventBlockingQueue.poll(MAX_WAIT_TIME, TimeUnit.SECONDS);
			getTestComponent().setEventCallback(null);
			assertNotNull("time out waiting for event", eciCheResetEvent);
			assertEquals("Wrong message type", BusEventTypeEnum.ECI_CHE_RESET.getName(), eciCheResetEvent.getEventType());
			assertEquals("Expected entity type ", "WorkAssignment", eciCheResetEvent.getPrimaryEntityName());

			Serializable inWaGkeyToFind = null;
			// The two resets may arrive in either order, and the first decides which gkey the
			// second must carry. A first event for wa2 means the second must be for wa1; a first
			// event for neither fails.
			if (inWa1Gkey.equals(eciCheResetEvent.getEntityPrimaryKey())) {
				inWaGkeyToFind = inWa2Gkey;
				LOGGER.info("found " + eciCheResetEvent + " -- as expected");

			} else if (inWa2Gkey.equals(eciCheResetEvent.getEntityPrimaryKey())) {
				inWaGkeyToFind = inWa1Gkey;
				LOGGER.info("found " + eciCheResetEvent + " -- as expected");

			} else {
				fail("the found event " + eciCheResetEvent + " is neither for " + inWa1Gkey + " nor " + inWa2Gkey);
			}

			// The second event gets its own wait of up to MAX_WAIT_TIME seconds.
			final IBusEvent eciCheResetEvent2 = inEventBlockingQueue.poll(MAX_WAIT_TIME, TimeUnit.SECONDS);
			assertNotNull("time out waiting for event 2", eciCheResetEvent2);
			assertEquals("Wrong message type", BusEventTypeEnum.ECI_CHE_RESET.getName(), eciCheResetEvent2.getEventType());
			assertEquals("Expected entity type ", "WorkAssignment", eciCheResetEvent2.getPrimaryEntityName());
			assertEquals("Expected entity gkey ", inWaGkeyToFind, eciCheResetEvent2.getEntityPrimaryKey());

			LOGGER.info("found " + eciCheResetEvent2 + " -- as expected");

		} catch (InterruptedException inEx) {
			failOnException("assertCancelRequestedForWas failed", inEx);
		}

	}

	protected void assertCancelNotRequestedForWa(BlockingQueue<IBusEvent> inEventBlockingQueue) {

		// No waiting: only events already queued at the moment of the call are considered.
		getTestComponent().setEventCallback(null);
		assertTrue(inEventBlockingQueue.isEmpty());

	}
	/**
	 * Assert for 1 service event exists with the given event num and/or applied to subject args.
	 * @param inEventNum
	 * @param inAppliedToSubj
	 */
	protected Long assertServiceEventExists(EventEnum inEventNum, String inAppliedToSubj) {
		// Requires exactly one matching event and returns its gkey.
		return assertServiceEventExists(inEventNum, inAppliedToSubj, 1).get(0);
	}
	/**
	 * Assert for inExpectedCount of service event exists with the given event num and/or applied to subject args.
	 * <p>
	 * 1. If inExpectedCount = 0, return an empty list.
	 * <p>
	 * 2. If inExpectedCount = 1, get one and only the event GKey, assert against not null
	 * <p>
	 * 3. If inExpectedCount &gt; 1, get all event GKeys, assert actual count equal to expected count
	 */
	@NotNull
	protected List<Long> assertServiceEventExists(EventEnum inEventNum, String inAppliedToSubj, int inExpectedCount) {

		// Runs in its own yard session, which the finally block closes even when an assertion
		// fails.
		startHibernateAtYard1111();
		List<Long> eventKeys = null;
		try {
			eventKeys = ServiceTestUtils.findEvents(inEventNum, inAppliedToSubj);
			int actualCount = eventKeys.size();
			// The count must match exactly. An expected count of 0 passes only when no events
			// exist, and returns the empty list.
			assertTrue("Expected count: " + inExpectedCount + ". Actual count: " + actualCount, actualCount == inExpectedCount);

			if (inExpectedCount == 1) {
				assertNotNull(eventKeys.get(0));
			}

		} finally {
			endHibernate();
		}
		return eventKeys;
	}

	/**
	 * Waits until the capture has captured a value or the timeout has elapsed.
	 * @param inCapture
	 * @param inTimeoutMillis
	 */
	protected void awaitCapture(@NotNull Capture<?> inCapture, long inTimeoutMillis) {
		// Polls every millisecond until the capture holds a value or inTimeoutMillis has passed. A
		// timeout returns silently, so callers must check hasCaptured themselves; with a timeout
		// of 500 the loop gives up about 500 ms after it starts.
		long now = System.currentTimeMillis();
		long end = now + inTimeoutMillis;
		while (now <= end) {
			if (inCapture.hasCaptured()) {
				break;
			}
			sleep(1);
			now = System.currentTimeMillis();
		}
	}

	protected StackBlock setupQcTzBlock(String inQcTzName) {
		FieldChanges qcTzBlockFieldChanges = YardTestUtils.getDefaultQcTzBlockFieldChanges();

		// Finds the block by name or creates it with YardTestUtils' default QC TZ field changes,
		// so a repeat call reuses the same block.
		StackBlock qcTz = YardTestUtils.findOrCreateStackBlock(inQcTzName, qcTzBlockFieldChanges);
		assertNotNull(qcTz);
		//Clean up previously created sections and stacks on the block if exist
		YardTestUtils.purgeUnitsReferencingBins(Arrays.<Serializable>asList(qcTz.getAbnGkey()));
		YardTestUtils.createOrUpdateSectionsAndStacks(qcTz, 1, 2, 1, 2, YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);
		// Confirms that at least one ABM_SECTION descendant exists after the sections and stacks
		// are created.
		assertTrue(qcTz.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));

		NonStackBlock quayBlock = YardTestUtils.findOrCreateHeapBlock("QUAY");
		assertNotNull(quayBlock);

		// Links the QUAY heap block to the TZ block on ROWLOW, using the TZ name as association
		// name, then sets the association's group name to BACKREACH.
		TransferZoneAssociation association = YardTestUtils.findOrCreateTransferZoneAssociation(
				quayBlock, qcTz, TZBlockAssociationEnum.ROWLOW, inQcTzName);
		assertNotNull(association);
		association.setFieldValue(YardField.TZA_GROUP_NAME, "BACKREACH");

		return qcTz;
	}

	protected void assertMoveHistoryCheId(WorkInstruction inWi,
										  String inFetchCheId,
										  String inCarryCheId,
										  String inPutCheId) {
		// Missing history CHE ids become empty strings, so callers pass an empty string, not null,
		// to expect no CHE for a role.
		String mvhsFetchCheId = (inWi.getMvhsFetchCheId() == null) ? "" : inWi.getMvhsFetchCheId();
		String mvhsCarryCheId = (inWi.getMvhsCarryCheId() == null) ? "" : inWi.getMvhsCarryCheId();
		String mvhsPutCheId = (inWi.getMvhsPutCheId() == null) ? "" : inWi.getMvhsPutCheId();

		assertEquals("Unexpected Fetch CHE for the WorkInstruction.", inFetchCheId, mvhsFetchCheId);
		assertEquals("Unexpected Carry CHE for the WorkInstruction.", inCarryCheId, mvhsCarryCheId);
		assertEquals("Unexpected Put CHE for the WorkInstruction.", inPutCheId, mvhsPutCheId);
	}

	/**
	 * Selects which WI dispatch time getMoveEvent uses to find the matching move event.
	 */
	protected enum CheMoveRoleTypeEnum {
		FETCH,
		CARRY,
		PUT,
	}

	protected UnitYardVisit createEmptyUnit(@NotNull String inUnitId, @NotNull String inOrigin) throws BizViolation {
		// Any existing unit with this id is purged first, so the same id can be reused across
		// tests.
		ControlTestUtils.purgeUnit(inUnitId);
		UnitYardVisit uyv = ControlTestUtils.createUnitInYard(inUnitId, "2200", inOrigin);
		UnitFacilityVisit ufv = uyv.getUyvUfv();
		Unit unit = ufv.getUfvUnit();
		// The line operator is found or created by name, and the unit's freight kind is then set
		// to MTY.
		unit.updateLineOperator(LineOperator.findOrCreateLineOperator("POPEYE"));
		unit.updateFreightKind(FreightKindEnum.MTY);
		return uyv;
	}

	private void restorePriorYardModelIfPresent() {
		// Null when setUp stopped before capturing the model; then nothing is restored.
		if (_priorYardModel == null) {
			return;
		}
		startHibernateAtYard1111();
		YardTestUtils.restoreYardBinModel(_priorYardModel);
		endHibernate();
	}

	private static final Logger LOGGER = Logger.getLogger(BaseControlTestCase.class);

	private static final EventBusMessageProcessingTimeLogger LOGGING_EVENT_BUS_MESSAGE_PROCESSING_TIME_CALLBACK = new EventBusMessageProcessingTimeLogger();
	/**
	 * Event types that reportUncheckedEcEvents never reports, whether or not they were marked.
	 */
	private static final Collection<String> SKIP_EC_EVENTS = ImmutableSet.of("ENPB", "EXPB", "SUTS", "EXOR", "CMPL", "ASQG", "ASQP", "ASWG", "ASWP");
	/**
	 * Written into the operator name of every event that assertEcEvent matches.
	 */
	private static final String CHECKED_EVENT_MARK = "CHECKED";
	/**
	 * Yard bin model gkey captured in setUp and restored by restorePriorYardModelIfPresent.
	 */
	private Serializable _priorYardModel;
	private MuleTestComponent _muleTestComponent;
	private final IEventBusResponseHandler _assertNoErrorsEventBusResponseHandler = new AssertNoErrorsEventBusResponseHandler();
	/**
	 * First element of the bento processing setting read in setUp, written back in tearDown.
	 */
	private String _originalBentoProcessingSetting;
	/**
	 * Both wait times are in seconds, used with TimeUnit.SECONDS in the cancel assertions.
	 */
	private static final int MAX_WAIT_TIME = 300;
	private static final int WAIT_TIME = 5;

	static {
		// Runs once when the class loads, before any test in any subclass: it sets logger levels
		// and calls CplexTestUtil.loadNeededLibraries.
		LOGGER.setLevel(Level.INFO);
		Logger.getLogger(CplexTestUtil.class).setLevel(Level.DEBUG);
		CplexTestUtil.loadNeededLibraries();
	}

	protected void deleteEcEventForChe(String inCheName, String inEcEventType) {
		startHibernateAtYard1111();
		// Deletes every matching event of the CHE and type, not just the latest; the descending
		// time ordering does not limit which rows are removed.
		DomainQuery ecEventQuery = QueryUtils.createDomainQuery("EcEvent")
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, inCheName))
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, inEcEventType))
				.addDqOrdering(Ordering.desc(ArgoField.ECEVENT_TIMESTAMP));
		List<EcEvent> events = HibernateApi.getInstance().findEntitiesByDomainQuery(ecEventQuery);

		if (events != null && !events.isEmpty()) {
			for (EcEvent event : events) {
				HibernateApi.getInstance().delete(event);
			}
		}
		endHibernate();
	}

	protected Flag createHoldAndServiceBusinessRule(@NotNull EventEnum inEventEnum,
													@NotNull Unit inUnit) throws BizViolation {
		final ServicesManager srvMgr = (ServicesManager) Roastery.getBean("servicesManager");
		// The flag type id is HOLD_ plus the event key, so key X gives HOLD_X, and the rule
		// X_HOLD_RULE ties that event type to it. Both are found or created, so repeat calls reuse
		// them.
		FlagType flagType = FlagType.findOrCreateFlagType("HOLD_" + inEventEnum.getKey(), "test unit with hold", FlagPurposeEnum.HOLD, false, LogicalEntityEnum.UNIT);
		EventType eventType = EventType.findEventType(inEventEnum.getKey());

		ServiceRule.findOrCreateServiceRule(inEventEnum.getKey() + "_HOLD_RULE",
				ServiceRuleTypeEnum.SIMPLE_HOLD, null, null, eventType, flagType, null);
		// applyHold returns the new flag's gkey, which is cast to Long and hydrated into the
		// returned Flag.
		return Flag.hydrate((Long) srvMgr.applyHold(flagType.getFlgtypId(), inUnit, null, null, "test"));
	}

	protected void createPermissionAndServiceBusinessRule(@NotNull EventEnum inEventEnum,
														  @NotNull Unit inUnit) {
		final ServicesManager srvMgr = (ServicesManager) Roastery.getBean("servicesManager");
		// Only defines the permission flag type PERM_ plus the event key and its rule; no
		// permission is applied here, which is left to grantPermission.
		FlagType flagType = FlagType.findOrCreateFlagType("PERM_" + inEventEnum.getKey(), "test unit with permission", FlagPurposeEnum.PERMISSION, false, LogicalEntityEnum.UNIT);
		EventType eventType = EventType.findEventType(inEventEnum.getKey());

		ServiceRule.findOrCreateServiceRule(inEventEnum.getKey() + "_PERM_RULE", ServiceRuleTypeEnum.SIMPLE_PERMISSION, null, null, eventType, flagType, null);
	}

	protected Flag grantPermission(@NotNull EventEnum inEventEnum, @NotNull Unit inUnit) throws BizViolation {
		final ServicesManager srvMgr = (ServicesManager) Roastery.getBean("servicesManager");
		// Finds or creates the same flag type id as createPermissionAndServiceBusinessRule, so
		// this works whether or not that method ran first.
		FlagType flagType = FlagType.findOrCreateFlagType("PERM_" + inEventEnum.getKey(), "test unit with permission", FlagPurposeEnum.PERMISSION, false, LogicalEntityEnum.UNIT);
		return Flag.hydrate((Long) srvMgr.applyPermission(flagType.getFlgtypId(), inUnit, null, null, "test grant permission"));
	}

	protected void purgeFlagRelatedData() {
		// Purges every Flag and every Veto, then deletes each active service rule for the UNIT
		// entity type.
		DomainQuery flagDq = QueryUtils.createDomainQuery("Flag");
		ServiceTestUtils.purgeEntitiesByDomainQuery(flagDq);
		final DomainQuery vetoDq = QueryUtils.createDomainQuery("Veto");
		ServiceTestUtils.purgeEntitiesByDomainQuery(vetoDq);

		final ServicesRuleFinder ruleFinder = (ServicesRuleFinder) Roastery.getBean("servicesRuleFinder");
		Collection<ServiceRule> serviceRules = ruleFinder.findActiveServiceRulesForEntityType(LogicalEntityEnum.UNIT);
		for (final ServiceRule rule : serviceRules) {
			ArgoUtils.carefulDelete(rule, true);
		}
	}

	protected void assertTwinLiftWiFieldsSet(final @NotNull Long inWiGkey1,
											 final @NotNull Long inWiGkey2) {
		sessionForYard1111().invokeRunnable(() -> {
			final WorkInstruction wi1 = WorkInstruction.hydrate(inWiGkey1);
			assertNotNull(wi1);
			final WorkInstruction wi2 = WorkInstruction.hydrate(inWiGkey2);
			assertNotNull(wi2);
			// The two WIs must name each other as YC twin companion, and both must prefer the TWIN
			// lift mode.
			assertEquals(wi1.getYcTwinCompanionWiGkey(), wi2.getWiGkey());
			assertEquals(wi2.getYcTwinCompanionWiGkey(), wi1.getWiGkey());
			assertEquals(LiftModeEnum.TWIN, wi1.getWiLiftModePreference());
			assertEquals(LiftModeEnum.TWIN, wi2.getWiLiftModePreference());
		}).throwIfError();
	}

	protected void assertNoTwinLiftWiFieldsSet(final @NotNull Long inWiGkey1,
											   final @NotNull Long inWiGkey2) {
		sessionForYard1111().invokeRunnable(() -> {
			final WorkInstruction wi1 = WorkInstruction.hydrate(inWiGkey1);
			assertNotNull(wi1);
			final WorkInstruction wi2 = WorkInstruction.hydrate(inWiGkey2);
			assertNotNull(wi2);
			// assertNotSame compares references, which is enough for enum constants. The companion
			// gkeys must be null on both WIs.
			assertNotSame(LiftModeEnum.TWIN, wi1.getWiLiftModePreference());
			assertNotSame(LiftModeEnum.TWIN, wi2.getWiLiftModePreference());
			assertNull(wi1.getYcTwinCompanionWiGkey());
			assertNull(wi2.getYcTwinCompanionWiGkey());
		}).throwIfError();
	}

	protected void runAndAssertVslDschBentoSenderJobAtYrd1111(final @NotNull VesselDischargeBentoJobTester inVslDschBentoJobTester,
															  final int inExpectedCountOfBentosProcessed,
															  final int inExpectedCountOfUfvsProcessed) {
		// Runs the job for the yard1111 gkey and checks the counts of bentos and UFVs processed.
		inVslDschBentoJobTester.runAndAssert(getYrd1111Gkey(), inExpectedCountOfBentosProcessed, inExpectedCountOfUfvsProcessed);
	}

	protected void runVslDschBentoSenderJobAtYard1111(final @NotNull VesselDischargeBentoJobTester inVslDschBentoJobTester) {
		// Runs the job for the yard1111 gkey without checking any counts.
		inVslDschBentoJobTester.run(getYrd1111Gkey());
	}

	public void turnOnN4MoveCompletion() {
		// Opens its own yard session. resetN4MoveCompletionToDefault opens none and is called here
		// only inside setUp's session and tearDown's runnable.
		sessionForYard1111().invokeRunnable(() -> setSetting(InventoryConfig.N4_TO_COMPLETE_MOVES, Boolean.TRUE));
	}

	public void resetN4MoveCompletionToDefault() {
		// The default comes from the config definition itself, not from a value stored earlier.
		setSetting(InventoryConfig.N4_TO_COMPLETE_MOVES,
				(Boolean) InventoryConfig.N4_TO_COMPLETE_MOVES.getConfigDefaultValue());
	}
}
