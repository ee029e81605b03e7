package com.talbero.control.integration.autodb;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.jsm.JobStepManagerPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.esb.mule.StandardAutoDbEmulationScenarioCallback4;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.integration.SchedulerIntegrationTestCase;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.external.jsm.DefaultAgvJobStepEstimator;
import com.talbero.external.jsm.HybridJobStepEstimator;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * Runs several AGV schedulers concurrently and fails if any of them
 * does not finish within the time limit, which points to a hung thread.
 */
public class DroolsConcurrencySaTestSuite extends SchedulerIntegrationTestCase implements EventCallback {
   public DroolsConcurrencySaTestSuite(@NotNull String inTestName) {
      super(inTestName);
      // Log levels are set in the constructor, once per test instance, and nothing in this class
      // resets them.
      LogUtils.setLogLevel("system.agv.basic", Level.DEBUG);
      Logger.getLogger(StandardAutoDbEmulationScenarioCallback4.class).setLevel(Level.DEBUG);
      Logger.getLogger(AbstractExtensionCallback.class).setLevel(Level.DEBUG);
      Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.DEBUG);
      Logger.getLogger(ControlManagerPea.class).setLevel(Level.DEBUG);
      Logger.getLogger(TransferZoneDeckerInvoker.class).setLevel(Level.DEBUG);
      Logger.getLogger(TransferZoneWorkInstructionProvider.class).setLevel(Level.DEBUG);
      Logger.getLogger(JobStepManagerPea.class).setLevel(Level.DEBUG);
		Logger.getLogger(DefaultAgvJobStepEstimator.class).setLevel(Level.DEBUG);
		Logger.getLogger(HybridJobStepEstimator.class).setLevel(Level.DEBUG);

	}


   public void testDroolsConcurrencyHangingThread() throws Exception {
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

      try {
         // Four solves share one 5-minute budget. It is measured from the start of waiting, after
         // all four have been launched.
         waitForResults(startConcurrentAgvSchedulers(4), 5, TimeUnit.MINUTES);
      } finally {
         // Runs even when a wait fails, so this test's callback does not stay on the shared test
         // component.
         muleComponent.removeEventCallback(this);
         muleComponent.setActive(false);
      }
   }

   /**
    * Starts a solve and returns its client without waiting. The solve is limited to the pool gkey
    * that resetTestData sets, so resetTestData must run first.
    */
   protected IProblemSolverClient runAgvSchedulerAsync() {
      DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
      solveContext.setChePoolGkey(getAhtPoolToSchedule());
      return IProblemSolver.newBuilderFromDatabase(getTestUserContextAtYrd1111(),
            ControlProblemTypeEnum.AHT_SCHEDULER.getId(), solveContext).buildClientAndStart();
   }


   /**
    * Runs the basic AGV scheduler once, then starts the given number of
    * AGV scheduler solves asynchronously.
    * @param inHowMany - the number of concurrent solves to launch
    * @return the clients of the started solves
    */
   protected List<IProblemSolverClient> startConcurrentAgvSchedulers(int inHowMany){
      // One synchronous basic scheduler run finishes before any asynchronous solve is launched.
      runBasicAgvScheduler();

      List<IProblemSolverClient> list = new LinkedList<IProblemSolverClient>();
      for (int i=0;i<inHowMany;i++) {
         list.add(runAgvSchedulerAsync());
      }
      
      return list;
   }

   protected void waitForResults(List<IProblemSolverClient> inClients, long inTimeout, TimeUnit inUnit) {
      // All clients share one deadline rather than getting a timeout each. With 5 minutes (300,000
      // ms), if the first client takes 200,000 ms, the next gets at most 100,000.
      long expireTime = System.currentTimeMillis()+inUnit.toMillis(inTimeout);
      for (IProblemSolverClient c : inClients) {
         // Math.max keeps the timeout from going negative once the deadline has passed. A late
         // client is then waited on for 0 ms.
         long remainingMillis = Math.max(0, expireTime-System.currentTimeMillis());
         try {
            c.get(remainingMillis, TimeUnit.MILLISECONDS);
         } catch (TimeoutException e) {
            LOGGER.error("thread may be hung, set breakpoint on this line and obtain thread dump",e);
            // The first timeout fails the test at once, and clients later in the list are not
            // waited on.
            fail("one or more threads may be hung up");
         } catch (InterruptedException | ExecutionException e) {
            // Solver errors and interrupts are only logged. This test fails only on a timeout.
            LOGGER.error("encountered error in agv scheduler, but no evidence of a hung thread",e);
         }
      }
   }

   @Override
   protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
      return CheckListItem.values();
   }


   /**
	 * Event checking is disabled for this test.
	 * @param inMessage - the received event message
     * @throws com.talbero.framework.util.BizViolation if anything goes wrong in the callback handler
	 */
   @Override
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation
   {
   }

	@Override
	protected List<Serializable> getAscBlocksToSchedule(){
	    // Same lookup as in ConcurrentSchedulerIntegrationSaTestSuite: distinct block gkeys in
	    // order of first appearance, origin before destination.
	    List<Serializable> blockGkeys = new ArrayList<Serializable>();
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
		setDataList(new InterBlockTestDataProvider().setUpDataFromXml(TEST_DATA_XML));
		resetDispachMap();
		for (BaseCntrMoveTestData data : getDataList()) {
			getDispatchMap().put(data, new DispatchCheckList());
		}

      // The AGV pool comes from the first data entry's carry CHE. An empty data list throws here.
      ChePool pool = ((BaseCntrMoveTestData)getDataList().get(0)).getCarryChe().getChePool();
      assertNotNull(pool);
      _agvPoolGkey = pool.getPoolGkey();

		//Clean up any pre-existing ASCID moves
		IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
		// Clears ASC moves left by earlier runs before any scheduler starts.
		ascMoveManager.deleteMoves();

		endHibernate();
		resetCheckList();
	}


	/**
	 * Items returned by getCheckListItemValues. This class's evaluateEventChecklist does nothing
	 * with incoming events.
	 */
	private static enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem{
		/**
		 * Unladen Jobs.
		 */
		UNLADEN_JOBS_PREDISPATCHED_TO_AGV,
		UNLADEN_JOBS_DISPATCHED_TO_AGV,
		UNLADEN_JOBS_INITIALIZED,
		UNLADEN_JOBS_SENT,
		UNLADEN_JOBS_ACCEPTED,
		UNLADEN_JOBS_ARRIVED,
		UNLADEN_JOBS_COMPLETED,

		/**
		 * Fetch Moves.
		 */
		FETCH_JOBS_DISPATCHED_TO_ASC,
		FETCH_JOBS_INITIALIZED,
		FETCH_JOBS_SENT,
		FETCH_JOBS_ACCEPTED,
		FETCH_JOBS_LIFTED,
		FETCH_JOBS_COMPLETED,

		/**
		 * Laden Jobs.
		 */
		LADEN_JOBS_DISPATCHED_TO_AGV,
		LADEN_JOBS_INITIALIZED,
		LADEN_JOBS_SENT,
		LADEN_JOBS_ACCEPTED,
		LADEN_JOBS_ARRIVED,
		LADEN_JOBS_COMPLETED,

		/**
		 * Put Moves.
		 */
		PUT_JOBS_DISPATCHED_TO_ASC,
		PUT_JOBS_INITIALIZED,
		PUT_JOBS_SENT,
		PUT_JOBS_ACCEPTED,
		PUT_JOBS_LIFTED,
		PUT_JOBS_COMPLETED,
		PUT_JOBS_COMPLETED_ACK,
      ;
	}

   private static final MetafieldId WORK_ASSIGNMENT_WORK_INSTRUCTIONS = MetafieldIdFactory.valueOf("workAssignmentWorkInstructions");

   /**
	 * The maximum time that we allow for the completion of the test scenario
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 300;


	private static final String TEST_DATA_XML = "testdata/steadystate/InterBlockTestDataForAgvIntTest.xml";

	private static final Logger LOGGER = Logger.getLogger(DroolsConcurrencySaTestSuite.class);

   static {
      // The class logger is set to INFO, so its debug output is not written.
      LOGGER.setLevel(Level.INFO);
   }

	//Set the Pool Gkey for the recently scheduled AGVS
   //NOTE: when scheduling AGVs, it is important that we scope the solve to the AGVs in our test data set.
   //Otherwise, if we use today's AGV inventory, the scheduler can see *all* AGVs in the yard.
   //Had we added any stray (remote etc...) unassigned AGV to the TSP yard,
   //the Scheduler would have chosen that AGV in preference to the assigned
   //AGVS in our test data set (because unassigned AGVS are closer to the work).
   //Then, upon schedule completion, the test might not find the AGVWIS that it expects.
   private Serializable _agvPoolGkey;
}
