package com.talbero.control.integration.autodb;

import com.google.common.collect.Sets;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.jsm.JobStepManagerPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.model.TzStatisticCalculator;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.esb.mule.StandardAutoDbEmulationScenarioCallback4;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.integration.SchedulerIntegrationTestCase;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.util.AbstractLoopCallable;
import com.talbero.control.util.ExecutorTestHelper;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.external.jsm.DefaultAgvJobStepEstimator;
import com.talbero.external.jsm.HybridJobStepEstimator;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.workflow.business.WorkflowManagerPea;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Ignore;
import org.mule.api.MuleMessage;

/**
 *  Extend the SAT harness to create many simultaneous Schedulers and then run them all at the same time.
 *  Confirm that they all complete successfully within a reasonable time frame.
 *
 */
@Ignore
public class ConcurrentSchedulerIntegrationSaTestSuite extends SchedulerIntegrationTestCase
{


	public ConcurrentSchedulerIntegrationSaTestSuite(String inString) {
		super(inString);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		LOGGER.setLevel(Level.DEBUG);
		AscTestUtils.setLogsMoreVerbose();
		Logger.getLogger(StandardAutoDbEmulationScenarioCallback4.class).setLevel(Level.DEBUG);
		Logger.getLogger(AbstractExtensionCallback.class).setLevel(Level.DEBUG);
		Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.DEBUG);
		Logger.getLogger(ControlManagerPea.class).setLevel(Level.DEBUG);
		Logger.getLogger(WorkflowManagerPea.class).setLevel(Level.DEBUG);
		Logger.getLogger(TransferZoneDeckerInvoker.class).setLevel(Level.DEBUG);
		Logger.getLogger(TransferZoneWorkInstructionProvider.class).setLevel(Level.DEBUG);
		// This class logs at TRACE, one level finer than the other loggers raised here.
		Logger.getLogger(JobStepManagerPea.class).setLevel(Level.TRACE);
		Logger.getLogger(DefaultAgvJobStepEstimator.class).setLevel(Level.DEBUG);
		Logger.getLogger(HybridJobStepEstimator.class).setLevel(Level.DEBUG);
		// Set to WARN, unlike the others, so this class writes only warnings and errors.
		Logger.getLogger(TzStatisticCalculator.class).setLevel(Level.WARN);
	}

	@Override
	public void tearDown() throws Exception {
      //Remove the event callbacks so that they are not invoked for events in future flows
      MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
      muleComponent.setActive(false);
      muleComponent.setEventCallback(null);
		// Reverses the DEBUG level that setUp gave this logger.
		Logger.getLogger(WorkflowManagerPea.class).setLevel(Level.WARN);
		AscTestUtils.setLogsLessVerbose();
		super.tearDown();
	}


	/**
	 * Test the movement of containers among ASC Blocks.
	 * Use Basic AGV Scheduler
	 * @throws Exception
	 */
	public void fixmetestInterblockMovesBasicAgvScheduler() throws Exception {
		//Bail out if we do not have our local database
		failIfNoAutoDbOrTeamsEci();

		//We are switching between the master database and the test database
		//So, call startHibernate() and endHibernate() immediately before
		//and after any stretch of code that needs hibernate
		resetTestData();


      //Specify that we want to use compressed events
      //Set the call back so we can check when agv and che dispatching is complete
      MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
      muleComponent.setActive(true);
      // This callback is cleared only in tearDown, so it stays registered through the executor
      // shutdown as well.
      muleComponent.setEventCallback(this);

      //Get all the ASCs for which we intend to schedule IDR moves
      //We want to launch one ASC Scheduler thread for each ASC
      Collection<Serializable> ascBlockGkeys = Sets.newHashSet(getAscBlocksToSchedule());

      //Create an Executor to manage thread execution
      //Allow space for one thread per ASC thread plus two for
      //our dispatchers
      int nThreads = ascBlockGkeys.size() + 2;
      // Gives one thread per submitted task: the AGV scheduler, the CHE dispatcher and one per
      // distinct block gkey. Three blocks give five threads.
      ExecutorTestHelper executor = new ExecutorTestHelper(nThreads, getTestName());
      //create the loop callables for each executor thread and schedule the threads
      executor.submit(executor.wrapRunnableWithLoop(new BasicAgvSchedulerRunnable()));
      executor.submit(executor.wrapRunnableWithLoop(new CheDispatcherRunnable ()));

      // The set has already dropped duplicate gkeys, so each block gets exactly one scheduler
      // task.
      for(Serializable blockGkey : ascBlockGkeys){
         executor.submit( new AscidSchedulerLoopCallable(blockGkey, executor));
      }

      boolean testComplete = false;
      try{
         long testDurationMillis = TimeUnit.SECONDS.toMillis(MAX_TESTCOMPLETION_TIME_SECS);

         //We will check for completion every MAX_TEST_COMPLETION_TIME_SECS / 20 seconds.
         //IDRs should complete in a matter of seconds, but we allow a very long execution time, for detecting deadlocks
         int snoozeCount = 20;
         for(int i=0; i<snoozeCount; i++){
            // Each round waits a twentieth of the limit. Ten minutes is 600,000 ms, so there are
            // 20 rounds of 30,000 ms each before the loop gives up.
            executor.pollContinuous(testDurationMillis/snoozeCount, TimeUnit.MILLISECONDS);
            // The assignment keeps the latest check in testComplete, which the assertion after the
            // finally block reads. A true result ends the loop and skips the remaining waits.
            if((testComplete = isTestComplete())){
               break;
            }
         }
      }finally {
         //Shut down the executor
         boolean succeeded = executor.shutdownAndAwaitTermination(5, TimeUnit.MINUTES);
         // A fail thrown from this finally block replaces any exception still propagating from the
         // try block, so a slow shutdown hides an earlier error.
         if (!succeeded) {
            //Failure to shut down executor service will "pollute" test results and
            //should be signaled with failure
            fail("executor fails to shut down in a timely manner, future tests may be affected");
         }
      }

      //Confirm that the test conditions were met
      assertTrue("test conditions were not met within the specified time limit", testComplete);
   }




	/**
	 * Test the movement of containers among ASC Blocks.
	 * Use Advanced AGV Scheduler
	 * @throws Exception
	 */
	public void fixmetestInterblockMovesAdvancedAgvScheduler() throws Exception {
      //Bail out if we do not have our local database
      failIfNoAutoDbOrTeamsEci();

      //We are switching between the master database and the test database
      //So, call startHibernate() and endHibernate() immediately before
      //and after any stretch of code that needs hibernate
      resetTestData();


      //Specify that we want to use compressed events
      //Set the call back so we can check when agv and che dispatching is complete
      MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
      muleComponent.setActive(true);
      muleComponent.setEventCallback(this);

      //Get all the ASCs for which we intend to schedule IDR moves
      //We want to launch one ASC Scheduler thread for each ASC
      Collection<Serializable> ascBlockGkeys = Sets.newHashSet(getAscBlocksToSchedule());

      //Create an Executor to manage thread execution
      //Allow space for one thread per ASC thread plus two for
      //our dispatchers
      int nThreads = ascBlockGkeys.size() + 2;
      ExecutorTestHelper executor = new ExecutorTestHelper(nThreads, getTestName());
      //create the loop callables for each executor thread and schedule the threads
      executor.submit(executor.wrapRunnableWithLoop(new AdvancedAgvSchedulerRunnable()));
      executor.submit(executor.wrapRunnableWithLoop(new CheDispatcherRunnable ()));

      for(Serializable blockGkey : ascBlockGkeys){
         executor.submit( new AscidSchedulerLoopCallable(blockGkey, executor));
      }

      boolean testComplete = false;
      try{
         long testDurationMillis = TimeUnit.SECONDS.toMillis(MAX_TESTCOMPLETION_TIME_SECS);

         //We will check for completion every MAX_TEST_COMPLETION_TIME_SECS / 20 seconds.
         //IDRs should complete in a matter of seconds, but we allow a very long execution time, for detecting deadlocks
         int snoozeCount = 20;
         for(int i=0; i<snoozeCount; i++){
            executor.pollContinuous(testDurationMillis/snoozeCount, TimeUnit.MILLISECONDS);
            if((testComplete = isTestComplete())){
               break;
            }
         }
      }finally {
         //Shut down the executor
         boolean succeeded = executor.shutdownAndAwaitTermination(5, TimeUnit.MINUTES);
         if (!succeeded) {
            //Failure to shut down executor service will "pollute" test results and
            //should be signaled with failure
            fail("executor fails to shut down in a timely manner, future tests may be affected");
         }
      }

      //Confirm that the test conditions were met
      assertTrue("test conditions were not met within the specified time limit", testComplete);

	}





   /**
    * Test completion is determined by confirming that
    * all WorkAssignments from all AGV SCHEDULERS have been completed
    * @return true if the test is complete, otherwise false
    */
   public boolean isTestComplete(){
      boolean isComplete = false;
      // Hibernate is opened just for the count query, and the finally block ends it even if the
      // query throws.
      startHibernateAtYard1111();
      try {
         DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment");
         dq.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.COMPLETED));
         // Reposition assignments are left out of the count.
         dq.addDqPredicate(PredicateFactory.ne(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, WaMovePurposeEnum.ITV_REPOSITION));
         int count = _hibernateApi.findCountByDomainQuery(dq);

         // Completion needs exactly 24 completed work assignments, not counting repositions. Any
         // other count, a larger one included, reports the test as not complete.
         isComplete = count == 24;

      } finally {
         endHibernate();
      }

      return isComplete;
   }




	/**
	 * Adapters that let the inherited scheduler and dispatcher calls be passed to
	 * wrapRunnableWithLoop.
	 */
	class BasicAgvSchedulerRunnable implements Runnable{
		@Override
		public void run() {
			runBasicAgvScheduler();
		}
	}

	class AdvancedAgvSchedulerRunnable implements Runnable{
		@Override
		public void run() {
			runAdvancedAgvScheduler();
		}
	}


	class CheDispatcherRunnable implements Runnable{
		@Override
		public void run() {
			runCheDispatcher();
		}
	}


   /**
    * Runs the ASC IDR scheduler for the one block gkey given at construction.
    */
   class AscidSchedulerLoopCallable extends AbstractLoopCallable<Object>{
      private final Serializable _blockGkey;
      AscidSchedulerLoopCallable(Serializable inBlockGkey, CompletionService<Object> inCompletionService){
         super(inCompletionService);
         _blockGkey = inBlockGkey;
      }


      @Override
      public AscSchedulerTestResults innerCall() throws Exception {
			AscTestConfigurationProvider configProvider = new AscTestConfigurationProvider(AscTestUtils.getDefaultAscidConfigProvider());
			configProvider.setOutputPath("build/testresults/ConcurrentSchedulerIntegrationSaTestSuite");

// Limit solution execution time.
			configProvider.setSearchEngineTimeLimit(15);

         AscSchedulerSolveContext solveContext = new AscSchedulerSolveContext(_blockGkey, configProvider);
         Callable<AscSchedulerTestResults> callable = new BaseAscDataTestCase.AscSchedulerCallable(getTestUserContextAtYrd1111(), solveContext, ControlProblemTypeEnum.ASC_IDR_SCHEDULER);
         AscSchedulerTestResults results = callable.call();
         // A failed solve throws here, in the worker thread, not in the test method.
         results.assertSuccess();
         return results;
      }

      @Override
      protected Callable<Object> getNextTask() {
         // Returns this same instance, so the next task is another solve for the same block.
         return this;
      }
   }


	@Override
	protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
		// The enum has no constants, so this suite tracks no checklist items.
		return CheckListItem.values();
	}

  	/**
	 * Log the received event bus message.
	 * @param inMessage - the received event message
     * @throws com.talbero.framework.util.BizViolation if anything goes wrong in the callback handler
	 */
   @Override
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation
   {
      BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
      // Only logs the event: its type, correlation id and recipients property, at DEBUG.
      LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" +inMessage.getOutboundProperty("recipients") + "]");
   }

	/**
	 * Returns distinct block gkeys in order of first appearance, origin before destination. Every
	 * data entry must be BasicInterBlockJobTestData, or the cast throws ClassCastException.
	 */
	@Override
	protected List<Serializable> getAscBlocksToSchedule(){
	    List<Serializable> blockGkeys = new ArrayList<Serializable>();
		// Hibernate stays open only for the bin lookups and is ended before returning.
		startHibernateAtYard1111();
	    BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
	    YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());

	    //For each data instance in our data list
	    List<String> blocksAlreadyHandled = new ArrayList<String>();
	    for(BaseCntrMoveTestData data : getDataList()){
	        BasicInterBlockJobTestData testData = (BasicInterBlockJobTestData)data;

	        //make sure we add each ASC only once.
	        //Add the origin ASC
	        String originAscBlockName = testData.getOriginAscBlockName();
	        // Duplicates are found by block name, before any bin lookup.
	        if(!blocksAlreadyHandled.contains(originAscBlockName)){
		        AbstractBin originAscBlock = model.findDescendantBinFromInternalSlotString(originAscBlockName, binContext);
		        blockGkeys.add(originAscBlock.getAbnGkey());
		        blocksAlreadyHandled.add(originAscBlockName);
	        }

          //add the destination ASC
	        String destAscBlockName = testData.getDestinationAscBlockName();
	        if(!blocksAlreadyHandled.contains(destAscBlockName)){
		        AbstractBin originAscBlock = model.findDescendantBinFromInternalSlotString(destAscBlockName, binContext);
		        blockGkeys.add(originAscBlock.getAbnGkey());
		        blocksAlreadyHandled.add(destAscBlockName);
	        }

	    }

		endHibernate();
	    return blockGkeys;
	}



   @Override
   protected Serializable getAhtPoolToSchedule() {
      return _agvPoolGkey;
   }

	/**
	 * Recreate test data for the current test.
	 * @throws BizViolation - if anything goes wrong in the test set up
	 */
	private void resetTestData() throws BizViolation
	{
		//We are switching between the master database and the test database
		//So, call startHibernate() and endHibernate() immediately before
		//and after any stretch of code that needs hibernate
		startHibernateAtYard1111();
		try {
			// The data list must be loaded first, because the dispatch map and pool gkey below are
			// built from it.
			setDataList(new InterBlockTestDataProvider().setUpDataFromXml(TEST_DATA_XML));
			resetDispachMap();
			for (BaseCntrMoveTestData data : getDataList()) {
				// Each data entry gets its own fresh checklist.
				getDispatchMap().put(data, new DispatchCheckList());
			}

         // The AGV pool comes from the first data entry's carry CHE. An empty data list throws
         // here.
         ChePool pool = getDataList().get(0).getCarryChe().getChePool();
         assertNotNull(pool);
         _agvPoolGkey = pool.getPoolGkey();

			//Clean up any pre-existing ASCID moves
			IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
			// Clears ASC moves left by earlier runs before any scheduler starts.
			ascMoveManager.deleteMoves();
		} finally {
			endHibernate();
		}

		// Runs after the hibernate session has been ended.
		resetCheckList();
	}

	private static enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem{
	}



	/**
	 * The maximum time that we allow for the completion of the test scenario
	 */
	private static final long MAX_TESTCOMPLETION_TIME_SECS = TimeUnit.MINUTES.toSeconds(10);


	/**
	 * Same data file as DroolsConcurrencySaTestSuite.
	 */
	private static final String TEST_DATA_XML = "testdata/steadystate/InterBlockTestDataForAgvIntTest.xml";

	private static final Logger LOGGER = Logger.getLogger(ConcurrentSchedulerIntegrationSaTestSuite.class);

	//Set the Pool Gkey for the recently scheduled AGVS
   //NOTE: when scheduling AGVs, it is important that we scope the solve to the AGVs in our test data set.
   //Otherwise, if we use today's AGV inventory, the scheduler can see *all* AGVs in the yard.
   //Had we added any stray (remote etc...) unassigned AGV to the TSP yard,
   //the Scheduler would have chosen that AGV in preference to the assigned
   //AGVS in our test data set (because unassigned AGVS are closer to the work).
   //Then, upon schedule completion, the test might not find the AGVWIS that it expects.
   private Serializable _agvPoolGkey;

}
