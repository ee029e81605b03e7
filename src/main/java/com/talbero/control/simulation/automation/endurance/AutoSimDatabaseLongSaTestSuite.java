/*
 * Long-running tests that build the automation world model from database data for the active yard
 * with id RWG and then run it under four sets of scheduler agents. Each test first opens a
 * Hibernate session to look up the yard and walk up to its facility, complex and operator keys,
 * and closes it. It then opens a new session as a system user scoped to those keys, switches the
 * thread data source to AUTOMATION and builds the model. It ends that session before calling
 * runSimulationWithModel. That method sets the scheduler intervals, schedules repeating events,
 * runs the simulation to the end and returns its metrics keyed by type name.
 */
package com.talbero.control.simulation.automation.endurance;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.automation.AutomationSimulation;
import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAgvSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimAscSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimCarmgSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimUtrSchedulerConfiguration;
import com.talbero.control.simulation.automation.service.AgvAdvancedSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AgvSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AscLTSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AscSTSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AscSchedulerServiceAgent;
import com.talbero.control.simulation.combined.SimulationMetricType;
import com.talbero.control.simulation.mule.SimulationMuleHelper;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.test.ManualHibernateTestCase;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.Assert;

public class AutoSimDatabaseLongSaTestSuite extends ManualHibernateTestCase {

	/**
	 * The test name goes unchanged to the base test case.
	 */
	public AutoSimDatabaseLongSaTestSuite(String inS)
	{
		super(inS);
	}

	@Override
	public void setUp() throws Exception
	{
		// Event distribution is turned off before super.setUp(), so the base set-up already runs
		// with it off.
		EventBusTestUtils.setEventDistribution(false);
		Calendar cal = Calendar.getInstance();
		// Calendar.add with HOUR moves the time forward by 24 hours, so a set-up at 10:00 gives a
		// simulation start of 10:00 on the next day.
		cal.add(Calendar.HOUR, 24);
		_simulationStartTime = cal.getTime();

		// The start time is fixed before the base set-up, and each test then reads
		// _simulationStartTime when it calls runSimulationWithModel.
		super.setUp();
	}

	/**
	 * Basic test to check that we can retrieve a yard from the database
	 */
	public void testDatabaseBasic()
	{
		// get a valid and active yard from the database
		Long yrdGkey = 0L;
		// The keys start at 0L and are only replaced inside the try block, after the yard lookup
		// has succeeded.
		Long fcyGkey = 0L;
		Long cpxGkey = 0L;
		Long oprGkey = 0L;
		try
		{
			// The first session exists only to resolve the yard hierarchy and is always closed in
			// the finally block.
			startHibernate();

			DomainQuery dq = QueryUtils.createDomainQuery("Yard");
			// Only yards whose id is the literal RWG match.
			dq.addDqPredicate(PredicateFactory.eq(ArgoField.YRD_ID, "RWG"));
			// The show-active filter leaves out obsolete yards, so an RWG yard that has been
			// marked obsolete is not found.
			dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

			List<Yard> yards = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
			// When no active RWG yard exists, fail throws, so the yards.get(0) below is never
			// reached with an empty list.
			if (yards.isEmpty())
			{
				this.fail(this.getName() + " cannot find RWG yard");
			}

			// If more than one active RWG yard matches, the first one in the query result is used.
			Yard rwgYard = yards.get(0);
			yrdGkey = rwgYard.getYrdGkey();

			Facility facility = rwgYard.getYrdFacility();
			fcyGkey = facility.getFcyGkey();

			Complex complex = facility.getFcyComplex();
			cpxGkey = complex.getCpxGkey();

			// Yard, then facility, then complex, then operator: each step calls a getter on the
			// result of the one before.
			Long oprGkey2 = complex.getCpxOperator().getOprGkey();
			oprGkey = oprGkey2;
		}
		finally
		{
			// Runs even when fail throws, so a missing yard never leaves the session open.
			this.endHibernate();
		}
		
		String scopeAddress = oprGkey.toString() + "." + cpxGkey.toString() + "." + fcyGkey.toString() + "." + yrdGkey.toString();

		// A second session is opened as the system user, with scope coordinates parsed from that
		// address, so the model is built within the RWG yard's scope.
		startHibernateWithUser(UserContextUtils.getSystemUserContext(ScopeCoordinates.getScopeCoordinatesFromScopeAddress(scopeAddress)));
		
		// The data source is set on the current thread, so it affects the model build that runs
		// next on this thread.
		ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

		// create world model from database data and run the simulation
		List<String> addAgents = Collections.emptyList();
		// Both agent lists are empty, so the model uses the factory's default agent set.
		List<String> removeAgents = Collections.emptyList();
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromDatabaseWithAgents("testDatabaseBasic", addAgents, removeAgents);
		// The session is ended once the model is built, so the simulation itself runs without this
		// session open.
		this.endHibernate();
		
		// The arguments are an AGV interval of 90, an ASC interval of 180 and an end of 86400 for
		// the repeating scheduler events.
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel(worldModel, 90, 180, 86400, _simulationStartTime);

		// Expected ASC minimum: 50 + 4 * 2 + 0 = 58.
		int numUnits = 50;
		int longShuffle = 4;
		int rehandle = 0;
		worldModel = null;
		
		LOGGER.debug("Actual QC move "
			+ metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual AGV move "
			+ metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
		LOGGER.debug("Actual ASC move "
			+ metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
		// Only the ASC count is asserted here; the QC and AGV counts are logged but not checked.
		Assert.assertTrue("ASC move count ",
			numUnits + longShuffle * 2 + rehandle <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	/**
	 * Test that checks that we can retrieve a yard from the database, run the long term ASC scheduler on it and still complete successfully.
	 */
	public void testDatabaseBasicLongterm()
	{
		// get a valid and active yard from the database
		Long yrdGkey = 0L;
		Long fcyGkey = 0L;
		Long cpxGkey = 0L;
		// The same RWG yard lookup as the basic test, so this test fails in the same way when the
		// yard is missing.
		Long oprGkey = 0L;
		try
		{
			startHibernate();

			DomainQuery dq = QueryUtils.createDomainQuery("Yard");
			dq.addDqPredicate(PredicateFactory.eq(ArgoField.YRD_ID, "RWG"));
			dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

			List<Yard> yards = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
			if (yards.isEmpty())
			{
				this.fail(this.getName() + " cannot find RWG yard");
			}

			Yard rwgYard = yards.get(0);
			yrdGkey = rwgYard.getYrdGkey();

			Facility facility = rwgYard.getYrdFacility();
			fcyGkey = facility.getFcyGkey();

			Complex complex = facility.getFcyComplex();
			cpxGkey = complex.getCpxGkey();

			Long oprGkey2 = complex.getCpxOperator().getOprGkey();
			oprGkey = oprGkey2;
		}
		finally
		{
			this.endHibernate();
		}
		
		String scopeAddress = oprGkey.toString() + "." + cpxGkey.toString() + "." + fcyGkey.toString() + "." + yrdGkey.toString();

		startHibernateWithUser(UserContextUtils.getSystemUserContext(ScopeCoordinates.getScopeCoordinatesFromScopeAddress(scopeAddress)));
		
		ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
		
		// create world model from database data
		List<String> addAgents = Arrays.asList(
			AscSTSchedulerServiceAgent.class.getName(),
			AscLTSchedulerServiceAgent.class.getName()
		);

		// The ST and LT ASC scheduler agents are added and the plain ASC scheduler agent is
		// removed, so only the ST/LT pair schedules the ASCs.
		List<String> removeAgents = Arrays.asList(
			AscSchedulerServiceAgent.class.getName()
		);
		// The model is built while the scoped session and the AUTOMATION data source are still
		// active on this thread.
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromDatabaseWithAgents("testDatabaseBasicLongterm", addAgents, removeAgents);

		// The session is closed before the long run, as in the basic test.
		this.endHibernate();
		// run the simulation
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel(worldModel, 90, 180, 86400, _simulationStartTime);
		
		int numUnits = 50;
		int longShuffle = 4;
		int rehandle = 0;
		worldModel = null;
		
		// check the results

		LOGGER.debug("Actual QC move "
			+ metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual AGV move "
			+ metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
		LOGGER.debug("Actual ASC move "
			+ metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
		// The lower bound of 58 ASC moves must hold with the long-term scheduler too.
		Assert.assertTrue("ASC move count ",
			numUnits + longShuffle * 2 + rehandle <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	/**
	 * Basic test to test checks that we can retrieve a yard from the database, run the advanced AGV scheduler on it and still complete successfully.
	 */
	public void testDatabaseAdvanced()
	{
		// get a valid and active yard from the database
		Long yrdGkey = 0L;
		Long fcyGkey = 0L;
		Long cpxGkey = 0L;
		Long oprGkey = 0L;
		try
		{
			startHibernate();

			DomainQuery dq = QueryUtils.createDomainQuery("Yard");
			dq.addDqPredicate(PredicateFactory.eq(ArgoField.YRD_ID, "RWG"));
			dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

			List<Yard> yards = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
			if (yards.isEmpty())
			{
				this.fail(this.getName() + " cannot find RWG yard");
			}

			Yard rwgYard = yards.get(0);
			yrdGkey = rwgYard.getYrdGkey();

			Facility facility = rwgYard.getYrdFacility();
			fcyGkey = facility.getFcyGkey();

			Complex complex = facility.getFcyComplex();
			cpxGkey = complex.getCpxGkey();

			Long oprGkey2 = complex.getCpxOperator().getOprGkey();
			oprGkey = oprGkey2;
		}
		finally
		{
			this.endHibernate();
		}
		
		String scopeAddress = oprGkey.toString() + "." + cpxGkey.toString() + "." + fcyGkey.toString() + "." + yrdGkey.toString();

		startHibernateWithUser(UserContextUtils.getSystemUserContext(ScopeCoordinates.getScopeCoordinatesFromScopeAddress(scopeAddress)));
		
		ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

		// create world model from database data and run the simulation
		
		List<String> addAgents = Arrays.asList(
			AgvAdvancedSchedulerServiceAgent.class.getName()
		);

		// The advanced AGV scheduler replaces the default AGV scheduler, while the ASC scheduler
		// stays at its default.
		List<String> removeAgents = Arrays.asList(
			AgvSchedulerServiceAgent.class.getName()
		);
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromDatabaseWithAgents("testDatabaseAdvanced", addAgents, removeAgents);
		this.endHibernate();
		
		// The end value is 64000 here, against 86400 in the two tests that keep the default AGV
		// scheduler.
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel(worldModel, 90, 180, 64000, _simulationStartTime);
		
		int numUnits = 50;
		int longShuffle = 4;
		int rehandle = 0;
		worldModel = null;
		
		// check the results
		LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
		LOGGER.debug("Actual QC move "
			+ metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual AGV move "
			+ metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual ASC move "
			+ metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
		// Same bound as the other database tests: at least 58 ASC moves.
		Assert.assertTrue("ASC move count ",
			numUnits + longShuffle * 2 + rehandle <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	/**
	 * Basic test to test checks that we can retrieve a yard from the database, run the long term ASC scheduler and the advanced AGV scheduler on it and still complete successfully.
	 */
	public void testDatabaseAdvancedLongterm()
	{
		// get a valid and active yard from the database
		Long yrdGkey = 0L;
		Long fcyGkey = 0L;
		Long cpxGkey = 0L;
		Long oprGkey = 0L;
		try
		{
			startHibernate();

			DomainQuery dq = QueryUtils.createDomainQuery("Yard");
			dq.addDqPredicate(PredicateFactory.eq(ArgoField.YRD_ID, "RWG"));
			dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

			List<Yard> yards = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
			if (yards.isEmpty())
			{
				this.fail(this.getName() + " cannot find RWG yard");
			}

			Yard rwgYard = yards.get(0);
			yrdGkey = rwgYard.getYrdGkey();

			Facility facility = rwgYard.getYrdFacility();
			fcyGkey = facility.getFcyGkey();

			Complex complex = facility.getFcyComplex();
			cpxGkey = complex.getCpxGkey();

			Long oprGkey2 = complex.getCpxOperator().getOprGkey();
			oprGkey = oprGkey2;
		}
		finally
		{
			this.endHibernate();
		}
		
		String scopeAddress = oprGkey.toString() + "." + cpxGkey.toString() + "." + fcyGkey.toString() + "." + yrdGkey.toString();

		startHibernateWithUser(UserContextUtils.getSystemUserContext(ScopeCoordinates.getScopeCoordinatesFromScopeAddress(scopeAddress)));
		
		ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

		// create world model from database data and run the simulation
		List<String> addAgents = Arrays.asList(
			AscSTSchedulerServiceAgent.class.getName(),
			AscLTSchedulerServiceAgent.class.getName(),
			AgvAdvancedSchedulerServiceAgent.class.getName()
		);

		// Both swaps at once: the ST/LT ASC pair replaces the ASC scheduler and the advanced AGV
		// scheduler replaces the AGV scheduler.
		List<String> removeAgents = Arrays.asList(
			AscSchedulerServiceAgent.class.getName(),
			AgvSchedulerServiceAgent.class.getName()
		);
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromDatabaseWithAgents("testDatabaseAdvancedLongterm", addAgents, removeAgents);
		this.endHibernate();
		
		// Uses the shorter 64000 end, like the other advanced-AGV test.
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel(worldModel, 90, 180, 64000, _simulationStartTime);
		
		int numUnits = 50;
		int longShuffle = 4;
		int rehandle = 0;
		worldModel = null;
		
		// check the results
		LOGGER.debug("Actual QC move "
			+ metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual AGV move "
			+ metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
		LOGGER.debug("Actual ASC move "
			+ metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
		// Passes when 58 or more ASC moves are completed.
		Assert.assertTrue("ASC move count ",
			numUnits + longShuffle * 2 + rehandle <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	/**
	 * Runs the simulation on the given world model and returns the gathered metrics keyed by metric type name.
	 */
	protected Map<String, ISimulationMetrics> runSimulationWithModel(
		AutomationWorldModel inWorldModel,
		int inAgvInterval,
		int inAscInterval,
		int inEnd,
		Date inStartTime)
	{
		// Stays empty unless the run throws; below, a non-empty value means the run failed.
		String exception = "";

		// set the scheduler run intervals
		SimAscSchedulerConfiguration ascConfig = (SimAscSchedulerConfiguration)inWorldModel.getConfig("ASC_CFG");
		// The ASC scheduler configuration takes the ASC interval.
		ascConfig.setSchedulerRunInterval(inAscInterval);

		SimAgvSchedulerConfiguration agvConfig = (SimAgvSchedulerConfiguration)inWorldModel.getConfig("AGV_CFG");
		// The AGV scheduler configuration takes the AGV interval.
		agvConfig.setSchedulerRunInterval(inAgvInterval);

		SimCarmgSchedulerConfiguration carmgConfig = (SimCarmgSchedulerConfiguration)inWorldModel.getConfig("CARMG_CFG");
		// The CARMG scheduler shares the ASC interval.
		carmgConfig.setSchedulerRunInterval(inAscInterval);

		SimUtrSchedulerConfiguration utrConfig = (SimUtrSchedulerConfiguration) inWorldModel.getConfig("UTR_CFG");
		// The UTR scheduler shares the AGV interval. All four casts require that the model holds
		// these exact configuration types under these keys.
		utrConfig.setSchedulerRunInterval(inAgvInterval);

		// create and run AUTO simulation
		AutomationSimulation controller = new AutomationSimulation(inWorldModel.getModelName(), inWorldModel);
		try
		{
			controller.setSimulationStartTime(inStartTime);
			controller.setBackupInterval(3600);
			controller.setSimulationLogger(LOGGER);
			// Each repeating event runs until inEnd. The short-term ASC and AGV scheduler events
			// repeat every inAgvInterval, and the long-term ASC event repeats every inAscInterval.
			controller.scheduleRepeatingEvent(new SimulationEvent(5L, "ASC_RUN_SCHEDULER"), inAgvInterval, inEnd);
			controller.scheduleRepeatingEvent(new SimulationEvent(1L, "ASC_RUN_LT_SCHEDULER"), inAscInterval, inEnd);
			controller.scheduleRepeatingEvent(new SimulationEvent(3L, "AGV_RUN_SCHEDULER"), inAgvInterval, inEnd);

			// run the simulation
			controller.scheduleEvent(new SimulationEvent(0L, "SIM_START"));
			// get() blocks until the run finishes, so a failure inside the run surfaces here and
			// is caught by the Throwable handler below.
			controller.run().get();
		}
		catch (Throwable ex)
		{
			// Falls back to toString() when the throwable has no message, so the failure text is
			// never null.
			exception = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			LOGGER.error(exception, ex);
		}
		finally
		{
			// write out the simulation report
			SimulationTestUtils.reportToFile(controller, "");
		}

		// The report has already been written in the finally block. A recorded failure fails the
		// test only when solving locally; with remote solving it is just logged, and the metrics
		// are still read.
		if (exception.isEmpty() == false)
		{
			if (SimulationMuleHelper.getInstance().isSolveRemotely() == false)
			{
				Assert.fail(exception);
			}
		}

		// pull the simulation metrics that the controller has gathered
		Collection<ISimulationMetrics> simulationMetrics = controller.getAllMetrics();

		// release the controller reference
		controller = null;

		// convert the metrics to an easily queried form
		Map<String, ISimulationMetrics> metricsMap = new HashMap<>();
		// Keys are the metric type names, the same strings the tests look up through
		// SimulationMetricType.name(). If two metrics share a type, the later one replaces the
		// earlier.
		for (ISimulationMetrics metric : simulationMetrics)
		{
			metricsMap.put(metric.getType().name(), metric);
		}

		// A metric type the controller never produced has no entry, so a test's get(...) for it
		// returns null.
		return metricsMap;
	}
	
	/**
	 * Also handed to the controller as its simulation logger, so simulation output and test logs
	 * go through the same logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(AutoSimDatabaseLongSaTestSuite.class);
	/**
	 * Set once in setUp and passed to every simulation run as its start time.
	 */
	private Date _simulationStartTime;
	/**
	 * Holds the same yard id that the queries spell out as a literal.
	 */
	private final static String RWG = "RWG";
}
