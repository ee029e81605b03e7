/*
 * Runs the basic AGV scheduler for twin (two-container) vessel load and discharge moves in yard
 * 1111 and checks what it produced. Each test builds its moves, either from a fixture builder or
 * from an XML data provider. It then opens a Hibernate session, gives the carry CHE's pool
 * ownership of the relevant points of work in dispatch mode A4, and closes the session. Only after
 * that does it run the scheduler. Results are checked in the completion event (exactly two control
 * actions) and in the database (exactly one WorkAssignment for the thread's yard). The fields
 * _agvPoolGkey, _loadTwinList, _dischargeTwinList and _allTwinMoveList carry state from the
 * data-loading step into assignAgvPoolToPow and the scheduler run.
 */
package com.talbero.control.portal.optimization.agv.basic;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Test case whose tests all depend on the yard model and configuration that setUp installs before
 * each test.
 */
public class AgvBasicSchedulerTwinSaTestSuite extends BaseControlTestCase {

   public AgvBasicSchedulerTwinSaTestSuite(@NotNull final String inS) {
      super(inS);
   }

   /**
    * Order matters: the base setUp runs first, then yard 1111 is switched to YARD_MODEL_CODE.
    * Workflow rule artifacts are reset next, and only then are the system job step configurations
    * and problem solutions loaded, so the scheduler sees a fresh configuration. Verbose AGV
    * logging is turned on last.
    */
   @Override
   protected void setUp() throws Exception {
      super.setUp();
      changeModelForYard1111(YARD_MODEL_CODE);
      resetWorkflowRulesArtifacts();
      ControlTestUtils.loadSystemProvidedJobStepConfigurations();
      ControlTestUtils.loadSystemProvidedProblemSolutions();
      AgvTestUtils.setMoreVerboseLogging(true);
   }

   /**
    * Verbose logging is switched off before the base tearDown, so the setting does not leak into
    * later tests.
    */
   @Override
   protected void tearDown() throws Exception {
      AgvTestUtils.setMoreVerboseLogging(false);
      super.tearDown();
   }

   /**
    * Uses the builder fixture and the shared runAgvScheduler path. Scheduler exceptions propagate
    * there rather than being logged.
    */
   public void testAgvSchedulerForVesselTwinDischarge() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
      BasicVesselTwinDschJobTestData testData = initializeDschTwinTestData();
      runAgvScheduler(testData);
   }

   public void testAgvSchedulerForVesselTwinLoad() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
      BasicVesselTwinLoadJobTestData testData = initializeLoadTwinTestData();
      runAgvScheduler(testData);
   }

   /**
    * XML-driven twin load test. Unlike runAgvScheduler, it does no purge or data reset; it depends
    * on what the XML provider created.
    */
   public void testAgvSchedulerForVesselTwinLoadWithXmlData() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
      ControlTestUtils.setAhtPoolName("AGVTWINVESSEL");
      ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselLoadTwinDataProvider("testdata/agvdata/vessel/AgvBasicSchedulerVesselLoadTwinTestData.xml");
      // _allTwinMoveList must be filled before assignAgvPoolToPow runs, because that method walks
      // it to find every POW to reassign.
      _loadTwinList = testdataProvider.getVesselLoadTwinMoveList();
      _allTwinMoveList = testdataProvider.getAllTwinMoveList();
      startHibernateAtYard1111();
      // The pool is read from the first load move's carry CHE inside the open session. Its key is
      // stored for the scheduler call made after the session closes.
      ChePool pool = _loadTwinList.get(0).getCarryChe().getChePool();
      assertNotNull(pool);
      _agvPoolGkey=pool.getPoolGkey();
      assignAgvPoolToPow(_loadTwinList.get(0).getCarryChe().getChePool());
      endHibernate();
      //Run AGV scheduler
      ISolveStatusEvent solveStatusEvent = null;
      try {
          // Any exception is only logged, so solveStatusEvent stays null and the assertNotNull
          // below becomes the failure point.
          solveStatusEvent = ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
      } catch(Exception e){
          LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ", e);
      }
      assertNotNull(solveStatusEvent);
      // The cast requires the completion event to be an IAgvSchedulerSolveCompletionEvent; any
      // other type throws ClassCastException here.
      Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent()).getControlActions();
      assertTrue("The size of control actions returned from solve completion event is not 2", controlActions.size() == 2);
      startHibernateAtYard1111();
      try {
          // The query counts every WorkAssignment in the thread's yard, not only those for these
          // moves. Leftover assignments from other data in the yard would therefore break the
          // expected count of 1.
          DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
                  .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()));
          List<WorkAssignment> workAssignments = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
          assertTrue("The size of work assignemnts returned from pre-dispatch is not 1", workAssignments.size() == 1);
      } finally {
          endHibernate();
      }
   }

    /**
     * Same flow as the XML load test, except that the first origin transfer zone's associations
     * are changed before the session closes. This lets the change be saved in the same session
     * that assigns the pools.
     */
    public void testAgvSchedulerForVesselTwinLoadWithCantileverBlock() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
        ControlTestUtils.setAhtPoolName("AGVTWINVESSEL");
        ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselLoadTwinDataProvider("testdata/agvdata/vessel/AgvBasicSchedulerVesselLoadTwinTestData.xml");
        _loadTwinList = testdataProvider.getVesselLoadTwinMoveList();
        _allTwinMoveList = testdataProvider.getAllTwinMoveList();
        startHibernateAtYard1111();
        ChePool pool = _loadTwinList.get(0).getCarryChe().getChePool();
        assertNotNull(pool);
        _agvPoolGkey=pool.getPoolGkey();
        assignAgvPoolToPow(_loadTwinList.get(0).getCarryChe().getChePool());
        //Convert One of the tz to cantilever
        convertFirstOriginTZToCantilever(_loadTwinList.get(0));
        endHibernate();
        //Run AGV scheduler
        ISolveStatusEvent solveStatusEvent = null;
        try {
            solveStatusEvent = ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
        } catch(Exception e){
            LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ", e);
        }
        assertNotNull(solveStatusEvent);
        Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent()).getControlActions();
        assertTrue("The size of control actions returned from solve completion event is not 2", controlActions.size() == 2);
        startHibernateAtYard1111();
        try {
            DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
                    .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()));
            List<WorkAssignment> workAssignments = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
            assertTrue("The size of work assignemnts returned from pre-dispatch is not 1", workAssignments.size() == 1);
        } finally {
            endHibernate();
        }
    }

    /**
     * Looks up the bin by the internal slot name of the first origin ASC block transfer zone. If
     * no bin matches, it returns without changing anything. Otherwise every
     * TransferZoneAssociation of that bin gets location TZBlockAssociationEnum.COLLOW and is saved
     * through _hibernateApi. A Hibernate session must already be open.
     */
    private void convertFirstOriginTZToCantilever(BasicVesselTwinLoadJobTestData inData){
       String wsTzName = inData.getOrigin1AscBlockTzName();
       AbstractBin bin = ContextHelper.getThreadYard().getYrdBinModel().findDescendantBinFromInternalSlotString(wsTzName, null);
       if(bin != null){
          List<TransferZoneAssociation> tzas = TransferZoneAssociation.findAllTZAssociationsForTransferZoneBin(bin.getPrimaryKey());
          for(TransferZoneAssociation tza : tzas){
             tza.setFieldValue(YardField.TZA_LOCATION, TZBlockAssociationEnum.COLLOW);
             _hibernateApi.saveOrUpdate(tza);
          }
       }
    }

    /**
     * Sets opposite door directions on the two containers of each twin before the pool is
     * assigned. Beyond the usual counts, it also requires the single work assignment to hold
     * exactly one work instruction.
     */
    public void testAgvSchedulerForVesselTwinLoadWithDoorTurnRequired() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
       ControlTestUtils.setAhtPoolName("AGVTWINVESSEL");
       ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselLoadTwinDataProvider("testdata/integration/twin/VesselTwinLoadSchedulerTestDataSameBlock.xml");
       _loadTwinList = testdataProvider.getVesselLoadTwinMoveList();
       _allTwinMoveList = testdataProvider.getAllTwinMoveList();
       startHibernateAtYard1111();
       setDoorDirections(_loadTwinList);
       ChePool pool = _loadTwinList.get(0).getCarryChe().getChePool();
       assertNotNull(pool);
       _agvPoolGkey=pool.getPoolGkey();
       assignAgvPoolToPow(_loadTwinList.get(0).getCarryChe().getChePool());
       endHibernate();
       //Run AGV scheduler
       ISolveStatusEvent solveStatusEvent = null;
       try {
          solveStatusEvent = ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
       } catch(Exception e){
          LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ", e);
       }
       assertNotNull(solveStatusEvent);
       Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent()).getControlActions();
       assertTrue("The size of control actions returned from solve completion event is not 2", controlActions.size() == 2);
       startHibernateAtYard1111();
       try {
          DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
                                     .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()));
          List<WorkAssignment> workAssignments = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
          assertTrue("The size of work assignemnts returned from pre-dispatch is not 1", workAssignments.size() == 1);
          // Work instructions are looked up through the one WorkAssignment found above. get(0) is
          // reached only after the size check has passed.
          List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(workAssignments.get(0));
          assertTrue("The size of work instructions returned from pre-dispatch is not 1", wis.size() == 1);
       } finally {
          endHibernate();
       }
    }

    /**
     * For each twin job, the first carry WI gets FWD and the second gets AFT, so the pair always
     * points in opposite directions. An empty list changes nothing.
     */
    private void setDoorDirections(List<BasicVesselTwinLoadJobTestData> inTwinJobList) {
       for (BasicVesselTwinLoadJobTestData data : inTwinJobList) {
          data.getCarryWi1().updateWiDoorDirection(DoorDirectionEnum.FWD);
          data.getCarryWi2().updateWiDoorDirection(DoorDirectionEnum.AFT);
       }
    }

    /**
     * Discharge counterpart of the XML load test; the shared steps and assertions live in
     * runAgvBasicSchedulerWithXmlDschTestData.
     */
    public void testAgvSchedulerForVesselTwinDischargeWithXmlData() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
      ControlTestUtils.setAhtPoolName("AGVTWINVESSEL");
      ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselDischargeTwinDataProvider("testdata/agvdata/vessel/VesselTwinDischargeDifferentDestinationTestData.xml");
      runAgvBasicSchedulerWithXmlDschTestData(testdataProvider);
   }

    /**
     * Marks stacks in the waterside transfer zone at the destination of the first twin discharge,
     * then checks the kind of control action the scheduler picks. Any exception from the run or
     * the checks becomes a test failure carrying its message.
     */
    public void testAgvSchedulerForTwinVesselDischargeToCantilever() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
       ControlTestUtils.setAhtPoolName("AGVTWINVESSEL");
      ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselDischargeTwinDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twinDischarges_cantilever.xml");
        //Set a stack status on the first rows of the waterside tz
         startHibernateAtYard1111();
         // An AGV move is built from the first twin move's first carry WI only to find its
         // eligible destination transfer zones. The waterside entry is the one that gets the stack
         // status.
         IAhtMove move = AgvModelHelper.createAgvMove(testdataProvider.getAllTwinMoveList().get(0).getCarryWi1());
        IAhtWaypoint wsTZ = move.getEligibleTransferZonesAtDestination().get(ZoneLocationGroupType.WATERSIDE);
        StackBlock wsTzBin = StackBlock.hydrate(wsTZ.getGkey());
        // The range covers the block's first two rows (minRow and minRow + 1) across all of its
        // columns. The status characters come from an empty base with transfer type 'R'. If the
        // waypoint's gkey hydrates to no StackBlock, no status is set.
        if (wsTzBin != null) YardTestUtils.findOrCreateStackStatusForRange(wsTzBin, wsTzBin.getMinRow(), wsTzBin.getMinRow() + 1, wsTzBin.getMinColumn(), wsTzBin.getMaxColumn(), StackStatusUtils.getStatusCharsTransferType("", 'R'));
        endHibernate();
        try {
           // Only the first control action returned by the collection's iterator is inspected. Its
           // name key must contain "TwinWATERSIDEAsynchronous".
           Collection<IAhtControlAction> controlActions = runAgvBasicSchedulerWithXmlDschTestData(testdataProvider).getControlActions();
           assertTrue("Ths control action type is not twin waterside rack. The " +
                 " type is [" +  controlActions.iterator().next().getControlActionType() + "]",
                 controlActions.iterator().next().getControlActionType().getNameKey().contains("TwinWATERSIDEAsynchronous"));
        }catch(Exception exc){
           fail(exc.getMessage());
        }
    }

   /**
    * Shared body for the XML discharge tests. It stores the provider's twin discharge and all-twin
    * move lists in the fields, then assigns the first discharge's carry-CHE pool to the POWs in a
    * session. Next it runs the scheduler outside the session and applies the same two-action and
    * one-assignment checks. It returns the completion event so callers can assert more on it.
    */
   private IAgvSchedulerSolveCompletionEvent runAgvBasicSchedulerWithXmlDschTestData(ContainerMoveTestDataProvider inTestDataProvider){
      _dischargeTwinList = inTestDataProvider.getVesselDischargeTwinMoveList();
      _allTwinMoveList = inTestDataProvider.getAllTwinMoveList();
      startHibernateAtYard1111();
      ChePool pool = _dischargeTwinList.get(0).getCarryChe().getChePool();
      assertNotNull(pool);
      _agvPoolGkey=pool.getPoolGkey();
      assignAgvPoolToPow(_dischargeTwinList.get(0).getCarryChe().getChePool());
      endHibernate();
      ISolveStatusEvent solveStatusEvent = null;
      try {
         solveStatusEvent = ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
      } catch (Exception e) {
         // As in the load tests, a failure is only logged, so a null event is caught by the next
         // assertion instead of the original exception.
         LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ", e);
      }
      assertNotNull(solveStatusEvent);
      IAgvSchedulerSolveCompletionEvent completionEvent = (IAgvSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
      Collection<IAhtControlAction> controlActions = completionEvent.getControlActions();
      assertTrue("The size of control actions returned from solve completion event is not 2", controlActions.size() == 2);
      startHibernateAtYard1111();
      try {
         DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
                 .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()));
         List<WorkAssignment> workAssignments = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
         assertTrue("The size of work assignemnts returned from pre-dispatch is not 1", workAssignments.size() == 1);
      } finally {
         endHibernate();
      }
      return completionEvent;
   }

   /**
    * Setup path for builder fixtures, done in one session. It sets the pool name, purges job step
    * projections and AGVs, resets the test data with true, and lays out the yard with bollards.
    * Then the carry CHE's pool becomes owner of the first carry WI's POW and of the YARD POW, both
    * in A4. Scheduler exceptions are not caught here and propagate to the test.
    */
   private IAgvSchedulerSolveCompletionEvent runAgvScheduler(BaseTwinCntrMoveTestData inTestData) throws BizViolation {
      startHibernateAtYard1111();
      try {
         ControlTestUtils.setAhtPoolName("AGVTWINVESSEL");
         ControlTestUtils.purgeAllJobStepProjections();
         ControlTestUtils.purgeAllAgvs();
         inTestData.reset(true);
         //Layout yard with bollards
         ControlTestUtils.layoutYardWithBollards();
         //Set up the pool and POW on the carry WI
         assertNotNull(inTestData.getCarryChe());
         assertNotNull(inTestData.getCarryChe().getChePool());
         // Both carry CHE assertions run before this line, so the pool key read here cannot come
         // from a null CHE or null pool.
         _agvPoolGkey = inTestData.getCarryChe().getChePool().getPoolGkey();
         PointOfWork pow = inTestData.getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();
         pow.updatePointofworkOwnerPool(inTestData.getCarryChe().getChePool());
         pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
         //Add the pool to ASC POW as well
         PointOfWork ascPow = ControlTestUtils.findOrCreatePow("YARD", null);
         ascPow.updatePointofworkOwnerPool(inTestData.getCarryChe().getChePool());
         ascPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
      } finally {
         endHibernate();
      }
      //Run AGV scheduler
      ISolveStatusEvent solveStatusEvent = ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
      assertNotNull(solveStatusEvent);
      IAgvSchedulerSolveCompletionEvent completionEvent = (IAgvSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
      assertTrue("Ths size of control actions in completion event is not 2", completionEvent.getControlActions().size() == 2);
      // Only the first control action from the iterator is checked. Its move kind must equal a
      // MoveKind built from "LOAD" or from "DSCH".
      IAhtControlAction agvControlAction = completionEvent.getControlActions().iterator().next();
      assertTrue("Ths control action move has a move kind which is neither Load or Discharge",
            agvControlAction.getMove().getMoveKind().equals(new MoveKind("LOAD")) || agvControlAction.getMove().getMoveKind().equals(new MoveKind("DSCH")));
      startHibernateAtYard1111();
      try {
         DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
                                    .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()));
         List<WorkAssignment> workAssignments = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
         assertTrue("The size of work assignemnts returned from pre-dispatch is not 1", workAssignments.size() == 1);
      } finally {
         endHibernate();
      }
      return completionEvent;
   }

   /**
    * Finds or creates the AGVTWINVESSEL pool and runs the scheduler on whatever yard state setUp
    * left, passing 48000L as an extra argument. The test passes as long as an event comes back.
    */
   public void testRerunAgvBasicScheduler() {
      startHibernateAtYard1111();
      _agvPoolGkey = ControlTestUtils.findOrCreateChePool("AGVTWINVESSEL").getPoolGkey();
      endHibernate();
      ISolveStatusEvent solveStatusEvent = ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey, 48000L);
      assertNotNull(solveStatusEvent);
   }

   /**
    * Returns the builder's twin discharge fixture, failing at once if the builder gave null.
    */
   protected BasicVesselTwinDschJobTestData initializeDschTwinTestData() {
      BasicVesselTwinDschJobTestData testData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
      assertNotNull(testData);
      return testData;
   }

   /**
    * Returns the builder's twin load fixture, failing at once if the builder gave null.
    */
   protected BasicVesselTwinLoadJobTestData initializeLoadTwinTestData() {
      BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
      assertNotNull(testData);
      return testData;
   }

   /**
    * Must run inside an open session. For each single move in _allMoveList and both carry WIs of
    * each twin in _allTwinMoveList, it sets the WI's POW owner pool and dispatch mode A4. When
    * both WIs of a twin share a POW, the second write repeats the first. Finally the YARD POW is
    * found or created and given the same pool and mode.
    */
   private void assignAgvPoolToPow(ChePool inAgvPool) {
      //Assign AGV pool to the POWs of all moves
      for(BaseSingleCntrMoveTestData moveTestData: _allMoveList) {
         PointOfWork pow = moveTestData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
         pow.setPointofworkOwnerPool(inAgvPool);
         pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
      }
      for(BaseTwinCntrMoveTestData moveTestData: _allTwinMoveList) {
         PointOfWork pow = moveTestData.getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();
         pow.setPointofworkOwnerPool(inAgvPool);
         pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
         pow = moveTestData.getCarryWi2().getWiWorkQueue().getWqPowViaWorkShift();
         pow.setPointofworkOwnerPool(inAgvPool);
         pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
      }
      //Add the pool to ASC POW as well
      PointOfWork  ascPow = ControlTestUtils.findOrCreatePow("YARD", null);
      ascPow.updatePointofworkOwnerPool(inAgvPool);
      ascPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
   }

   /**
    * Yard model code that setUp applies to yard 1111 before each test.
    */
   private static final String YARD_MODEL_CODE = "45003E";
   private List<BasicVesselLoadJobTestData> _loadList = new ArrayList<BasicVesselLoadJobTestData>();
   private List<BasicVesselDschOnAgvJobTestData> _dischargeList = new ArrayList<BasicVesselDschOnAgvJobTestData>();
   /**
    * Filled by the XML load tests; its first element's carry CHE supplies the AGV pool.
    */
   private List<BasicVesselTwinLoadJobTestData> _loadTwinList = new ArrayList<BasicVesselTwinLoadJobTestData>();
   /**
    * Filled by runAgvBasicSchedulerWithXmlDschTestData; its first element's carry CHE supplies the
    * pool for discharge runs.
    */
   private List<BasicVesselTwinDschJobTestData> _dischargeTwinList = new ArrayList<BasicVesselTwinDschJobTestData>();
   private List<BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<BaseSingleCntrMoveTestData>();
   /**
    * Read by assignAgvPoolToPow. It must hold every twin move whose POWs need the AGV pool before
    * the scheduler runs.
    */
   private List<BaseTwinCntrMoveTestData> _allTwinMoveList = new ArrayList<BaseTwinCntrMoveTestData>();
   /**
    * Key of the AGV pool. It is set during data setup in each test and passed to every
    * runBasicAgvScheduler call.
    */
   private Serializable _agvPoolGkey;

   private static final String TEST_BASIC_SCHEDULER_LOAD_DATA_XML = "testdata/agvdata/vessel/AgvBasicSchedulerVesselLoadTestData.xml";
   /**
    * Same path that the door-turn load test passes to its data provider.
    */
   private static final String TEST_BASIC_SCHEDULER_LOAD_TWIN_DATA_SAME_BLOCK_XML = "testdata/integration/twin/VesselTwinLoadSchedulerTestDataSameBlock.xml";
   /**
    * Same path that both XML twin load tests pass to their data provider.
    */
   private static final String TEST_BASIC_SCHEDULER_LOAD_TWIN_DATA_XML = "testdata/agvdata/vessel/AgvBasicSchedulerVesselLoadTwinTestData.xml";
   /**
    * Same path that the XML twin discharge test passes to its data provider.
    */
   private static final String TEST_BASIC_SCHEDULER_DSCH_TWIN_DATA_XML = "testdata/agvdata/vessel/VesselTwinDischargeDifferentDestinationTestData.xml";
    /**
     * Same path that the cantilever discharge test passes to its data provider.
     */
    private static final String TEST_ADVANCED_SCHEDULER_DSCH_DATA_TWIN_CANTILEVER_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twinDischarges_cantilever.xml";


   /**
    * Records scheduler exceptions that the XML tests catch instead of rethrowing.
    */
   private static final Logger LOGGER = Logger.getLogger(AgvBasicSchedulerTwinSaTestSuite.class);

}
