/*
 * Drives the ASCID scheduler through chassis and UTR transfer scenarios for one yard block and
 * checks the moves it produces. Each test looks up a spreadsheet path by key in the map that setUp
 * builds. It reads that file into a model and writes the model to the database to get a block
 * gkey, then either runs the scheduler on the block or reads the stored model back. Checks cover
 * move counts and purposes, assigned sequences, transport interchange times and transfer types.
 * Some tests go on to dispatch with the CHE dispatcher and feed status changes, lift or landing
 * events through the shared AscTasks instance. Direct entity lookups in the tests sit between
 * startHibernateWithAscUser and endHibernate, or inside a yard session runnable, and entities are
 * reloaded by gkey or unit digits in each new session rather than carried across.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.LineOperator;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.dispatch.DispatchValidatorImpl;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryPropertyKeys;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.XpwWorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.rail.business.atoms.TrainDirectionEnum;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Adds the decoupled-chassis variants to the inherited UTR move suite. Helpers such as
 * writeModelToDatabase, runAscidScheduler, runCheDispatcher, getDataPathForTest and the run...
 * scenario methods are not declared here and come from the superclass chain. This class supplies
 * the data-file table, the extra tests and the AscTasks instance used to simulate crane events.
 */
public class AscidDecoupledUtrMoveSaTestSuite extends AbstractUtrMoveSaTestSuite {

	/**
	 * Hands the test name to the superclass unchanged; no fixture state is built here, because the
	 * path map is rebuilt in setUp before each test.
	 */
	public AscidDecoupledUtrMoveSaTestSuite(String inS) {
	  super( inS );
  }

   /**
    * Calls the superclass setup first so its fixture exists, then raises logging to DEBUG for this
    * suite and the dispatch, control and transfer-zone decking classes, and rebuilds the path map
    * last; any test that calls getDataPathForTest depends on that map having been filled here.
    */
   @Override
   protected void setUp() throws Exception {
	   super.setUp();

	   getLogger().setLevel(Level.DEBUG);
	   Logger.getLogger(DispatchValidatorImpl.class).setLevel(Level.DEBUG);
	   Logger.getLogger(DispatchValidatorImpl.class).setLevel(Level.DEBUG);
	   Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.DEBUG);
	   Logger.getLogger( ControlManagerPea.class ).setLevel( Level.DEBUG);
	   Logger.getLogger(ControlUtils.class).setLevel(Level.DEBUG);
	   Logger.getLogger(TransferZoneDeckerUtils.class).setLevel(Level.DEBUG); 
	   createDataPathMap();
   }

   /**
    * Runs the superclass teardown first, then puts the dispatch, control and decking loggers back
    * to WARN; the suite's own logger, raised through getLogger in setUp, is not lowered here, and
    * because log4j loggers are shared by name it stays at DEBUG for later tests in the same JVM.
    */
   @Override
	protected void tearDown() throws Exception
	{
		super.tearDown();

		Logger.getLogger(DispatchValidatorImpl.class).setLevel(Level.WARN);
	    Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.WARN);
	    Logger.getLogger( ControlManagerPea.class ).setLevel( Level.WARN);
	    Logger.getLogger(ControlUtils.class).setLevel(Level.WARN);
	    Logger.getLogger(TransferZoneDeckerUtils.class).setLevel(Level.WARN); 
	}
   
	/**
	 * Returns the static LOGGER shared by every instance; setUp raises the level on whatever this
	 * returns, so a subclass overriding it changes which logger goes to DEBUG.
	 */
	protected Logger getLogger() {
		return LOGGER;
	}
   
   /**
    * Replaces the map with a fresh HashMap on every call, keyed by the exact string each test
    * passes to getDataPathForTest. A key need not equal the calling method's name:
    * testAscTransferOutMoveEMTForDecoupledRailLoad looks up the key of
    * testDecoupledOutboundDecoupleChassisInTransferZone. Several keys share one workbook; the
    * single-unit-delivery-in-transfer-zone file alone backs nine keys.
    */
   protected void createDataPathMap() {
      _dataPathMap = new HashMap<>();
      _dataPathMap.put("testDecoupledSingleUnitReceiveInTransferZone", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleUnitReceivalInTransferZone.xlsx");
      _dataPathMap.put("testDecoupledSingleUnitReceiveInYard", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleUnitReceivalInYard.xlsx");
      _dataPathMap.put("testDecoupledSingleUnitDeliveryInTransferZone", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleUnitDeliveryInTransferZone.xlsx");
      _dataPathMap.put("testDecoupledSingleUnitDeliveryInYard", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleUnitDeliveryInYard.xlsx");
      _dataPathMap.put("testDecoupledInboundDecoupleChassisInTransferZone", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.inboundDecoupleChassisInTransferZone.xlsx");
      // Points at the same workbook as the decouple-chassis key above; the married variant differs
      // only in the set-up its test performs before scheduling.
      _dataPathMap.put("testDecoupledInboundMarriedChassisInTransferZone", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.inboundDecoupleChassisInTransferZone.xlsx");
      _dataPathMap.put("testDecoupledOutboundDecoupleChassisInTransferZone", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.outboundDecoupleChassisInTransferZone.xlsx");
      _dataPathMap.put("testDecoupledDispatchOutboundUtrMove", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleUnitDeliveryInLsTz.xlsx");
      _dataPathMap.put("testDecoupledDispatchInboundUtrMove", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleUnitReceivalInLsTz.xlsx");
      _dataPathMap.put("testDecoupledOutboundUtrMoveEmptyChassisId", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleUnitDeliveryInTransferZone.xlsx");
      _dataPathMap.put("testDecoupledOngoingInboundUtrMove", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleUnitReceivalInTransferZone.xlsx");
      _dataPathMap.put("testDecoupledOngoingOutboundUtrMove", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleUnitDeliveryInTransferZone.xlsx");
      _dataPathMap.put("testDecoupledUtrWithMixedMoves", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.testUtrWithMixedMoves.xlsx" );
      _dataPathMap.put("testDecoupledDeleteStaleMoves", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleUnitDeliveryInTransferZone.xlsx" );
      _dataPathMap.put("testDecoupledInboundUtrWithMoveSplit", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.testInboundUtrWithMoveSplit.xlsx" );
      _dataPathMap.put("testDecoupledOutboundWithMoveSplit", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.testOutboundUtrWithMoveSplit.xlsx");
      _dataPathMap.put("testDecoupledOutboundUtrWithRehandle", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.testOutboundUtrWithRehandle.xlsx" );
      _dataPathMap.put("testDecoupledTransferTimesProperlySet", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.testTransferTimesProperlySet.xlsx" );
      _dataPathMap.put("testDecoupledSingleOutboundTransferTimesProperlySet", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.testSingleOutboundTransferTimesProperlySet.xlsx" );
      _dataPathMap.put("testDecoupledSingleOutboundDecoupleChassisInTransferZone", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleOutboundDecoupleChassisInTransferZone.xlsx");
      _dataPathMap.put("testDecoupledTwinOutboundTransferTimesProperlySet", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.testTwinOutboundTransferTimesProperlySet.xlsx" );
      _dataPathMap.put("testDecoupledTwinOutboundDecoupleChassisInTransferZone", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.twinOutboundDecoupleChassisInTransferZone.xlsx");
      _dataPathMap.put("testUtrAndDecoupledChassisWithMixedMoves", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.testUtrAndDecoupledChassisWithMixedMoves.xlsx");
      _dataPathMap.put("testDecoupledTransferTypeProperlySet", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.testTransferTypeProperlySet.xlsx" );
      _dataPathMap.put("testDecoupledOutboundUtrWithSplit", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleUnitDeliveryInTransferZone.xlsx" );
      _dataPathMap.put("testDecoupledChassisCannotMarryContainer", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.testChassisCannotMarryContainer.xlsx" );
      _dataPathMap.put("testDecoupledOutboundUtrWithHoldNoSplit", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleUnitDeliveryInTransferZone.xlsx" );
      _dataPathMap.put("testDecoupledOutboundUtrWithHoldSplit", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleUnitDeliveryInTransferZone.xlsx" );
      _dataPathMap.put("testDecoupledInboundUtrWithHold", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.inboundDecoupleChassisInTransferZone.xlsx");
      _dataPathMap.put("testUtrInteractionOnContainerLiftWithDecoupledOperations", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleUnitReceivalInTransferZone.xlsx");
      _dataPathMap.put("testUtrInteractionOnContainerSetWithDecoupledOperations", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleUnitDeliveryInTransferZone.xlsx");
      _dataPathMap.put("testInboundDecoupleMarriedCassetteInTransferZone", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.inboundDecoupleCassetteInTransferZone.xlsx");
      _dataPathMap.put("testAscContainerLandedUnitIsAlreadyAttached", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleUnitDeliveryInTransferZone.xlsx");
      _dataPathMap.put("testRehandleForOutboundWhenChassisInTransferZone", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.rehandleForDecoupleChassisInTransferZone.xlsx");
      // The key starts with a lowercase r and is matched exactly by the lookup in
      // testRehandleCreatedBasedOnEmtWhenNoneTruckAtTp, since HashMap keys are case-sensitive.
      _dataPathMap.put("testrehandleCreatedBasedOnEmtWhenNoneTruckAtTp", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.rehandleCreatedBasedOnEmtWhenNoneTruckAtTp.xlsx");
      _dataPathMap.put("testRehandleCreatedBasedOnEmtWhenBothTruckAtTp", "testdata/ascdata/utr/AscUtrMoveSaTestSuite.rehandleCreatedBasedOnEmtWhenBothTruckAtTp.xlsx");
   }

   /**
    * Tests a single unit receival in the TZ.
    * @throws Exception
    */
   public void testDecoupledSingleUnitReceiveInTransferZone() throws Exception {
      String filePath = getDataPathForTest("testDecoupledSingleUnitReceiveInTransferZone");

      // Delegates the whole scenario, from reading the workbook to the assertions, to the
      // inherited runner; this class only chooses the data file.
      runSingleUnitRecieveInTransferZone(filePath);
   }

   /**
    * Tests a single unit receival not in the TZ.
    * @throws Exception
    */
   public void testDecoupledSingleUnitReceiveInYard() throws Exception {
      String filePath = getDataPathForTest("testDecoupledSingleUnitReceiveInYard");

      runSingleUnitReceiveInYard(filePath);
   }

   /**
    * Tests a single unit delivery in the TZ.
    * @throws Exception
    */
   public void testDecoupledSingleUnitDeliveryInTransferZone() throws Exception {
      String filePath = getDataPathForTest("testDecoupledSingleUnitDeliveryInTransferZone");

      runSingleUnitDeliveryInTransferZone(filePath);
   }

   /**
    * Tests a single unit delivery not in the TZ.
    * @throws Exception
    */
   public void testDecoupledSingleUnitDeliveryInYard() throws Exception {
      String filePath = getDataPathForTest("testDecoupledSingleUnitDeliveryInYard");

      runSingleUnitDeliveryInYard(filePath);
   }

   public void testDecoupledInboundDecoupleChassisInTransferZone() throws Exception {
      String filePath = getDataPathForTest( "testDecoupledInboundDecoupleChassisInTransferZone" );

      // Read the excel model and write an ASCID block
      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
      // Writes the spreadsheet model as a block and returns its gkey; every later scheduler run
      // and database count in the test is scoped by this key.
      Serializable blockGkey = writeModelToDatabase( excelModel );

      // run the ASC scheduler
      AscSchedulerTestResults results = runAscidScheduler( blockGkey );

      // make sure there weren't any errors
      results.assertSuccess();

      // fetch the model created by the ASC scheduler
      IAscModel model = results.getResultsModel();
      // Only the moves assigned to the worker named C08XYE are counted; moves held by other
      // workers in the results model are not checked.
      IAscWorker ascWorker = model.getWorkers().findByNameKey( "C08XYE" );

      // verify the results
      List<IAscMove> moves = ascWorker.getAssignedMoves();
      assertNotNull(" AscMoves are not created by ASC Scheduler", moves);
      assertEquals("There should be one AscMoves created ",1, moves.size() );
   }

   /**
    * Follows one married container through its whole inbound lift. Set-up checks that the unit
    * starts with an attached chassis; then the single move is scheduled and dispatched, and its
    * work assignment is walked through SENDING and SENT. CHE and chassis ids are cleared on the
    * instructions before the lift, and a final check asserts that the chassis is no longer
    * attached. Each step reloads the AscMove by gkey in its own session.
    */
   public void testDecoupledInboundMarriedChassisInTransferZone() throws Exception {
	   Logger.getLogger(ControlUtils.class).setLevel(Level.DEBUG);

	// read the Excel model from the data dir
      String filePath = getDataPathForTest( "testDecoupledInboundMarriedChassisInTransferZone" );
      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
      Serializable blockGkey = writeModelToDatabase( excelModel );
      
      startHibernateWithAscUser();
      
	  try{
		  UnitFinder unitFinder = (UnitFinder) Roastery.getBean( "unitFinder" );
	      SearchResults results = null;
	      UnitFacilityVisit ufv = null;
	      UnitYardVisit uyv =  null;

	      // Looks the container up by its exact unit digits; a null result fails the test
	      // immediately, otherwise the visit is loaded by the found primary key.
	      results = unitFinder.findUfvByExactDigits("08XY000001",true,false);
	      if (results != null) {		         
	         ufv =  (UnitFacilityVisit)HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey()); 
	      }
	      else {
	         fail("Could not find ufv for 08XY000001"); 
	      }

	      assertNotNull("UFV should exist", ufv);
	      
	      uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());

	      assertNotNull( "UYV should exist", uyv  );

	      
	      // Create a chassis corresponding to the chassis for setting a container
	      // from the excel test file
	      UnitFacilityVisit chassisUfv = createChassisUfvInYard("08XYCHS001");
	      
	      assertNotNull("Chassis UFV should exist", chassisUfv);

	      UnitYardVisit chassisUyv =  chassisUfv.getUyvForYard(ContextHelper.getThreadYard());
	      assertNotNull( "Chassis UYV should exist", chassisUyv  );
	      
	      // Verify the container unit has an attached chassis
	      String attachedChassis = ufv.getUfvUnit().getUnitCurrentlyAttachedChassisId();
	      
	      // Sets up the starting state that the final check inverts: the container must report a
	      // non-empty attached chassis id here and a null one after the lift.
	      assertTrue( "Should be attached chassis", !attachedChassis.isEmpty() );
	     
	   } finally {
	         endHibernate();
	   }
	  
	  // run the ASC scheduler
      AscSchedulerTestResults results = runAscidScheduler( blockGkey );

      // make sure there weren't any errors
      results.assertSuccess();

      // fetch the model created by the ASC scheduler
      IAscModel model = results.getResultsModel();
      IAscWorker ascWorker = model.getWorkers().findByNameKey( "C08XYE" );

      // verify the results
      List<IAscMove> moves = ascWorker.getAssignedMoves();
      assertNotNull(" AscMoves are not created by ASC Scheduler", moves);
      assertEquals("There should be one AscMoves created ",1, moves.size() );
	  // Only the gkey is kept across sessions; the work instruction itself is fetched again inside
	  // each later session.
	  Serializable wiGkey = moves.get( 0 ).getWiGkey();
	  
	  // Move WI's stage to PLANNED
	  updateWorkInstructionMoveStage( wiGkey, WiMoveStageEnum.PLANNED );
	  // Logs the fetch, carry and put CHE ids before dispatch so they can be compared with the
	  // copy logged after it; nothing in this block is asserted.
	  startHibernateWithAscUser();
	  try {
	       WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get( WorkInstruction.class, wiGkey );
	       LOGGER.debug( "Before ASC dispatch" );
	       LOGGER.debug( "Fetch che id " + wi.getMvhsFetchCheId() );
	       LOGGER.debug( "Carry che id " + wi.getMvhsCarryCheId() );
	       LOGGER.debug( "Put che id " + wi.getMvhsPutCheId() );
	   } finally {
	        endHibernate();
	   } 	  
	  // dispatch the move   
	  runCheDispatcher();
      
	  startHibernateWithAscUser();
	  try {
		     WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get( WorkInstruction.class, wiGkey );
		     LOGGER.debug( "After ASC dispatch" );
		     LOGGER.debug( "Fetch che id " + wi.getMvhsFetchCheId() );
		     LOGGER.debug( "Carry che id " + wi.getMvhsCarryCheId() );
		     LOGGER.debug( "Put che id " + wi.getMvhsPutCheId() );

	    } finally {
	        endHibernate();
	    }	  
	      
	  // Looked up in the spreadsheet model rather than the scheduler results; the database gkey is
	  // then read from its optional property.
	  IAscMove receivalMove = excelModel.findFirstMoveForUnit("08XY000001");
	  // The Serializable of the AscMove in the database is in the NEW_ASCMOVE_GKEY_PROPERTY
	  // property of the receival wave.
	  Serializable receivalMoveGkey = (Serializable) receivalMove.getOptionalProperty( "NEW_ASCMOVE_GKEY_PROPERTY" );
	  
	  // Verify the work assignment has been created
	  startHibernateWithAscUser();
	  try {
	     AscMove move = AscMove.get(receivalMoveGkey);
	     WorkAssignment wa = move.getAscmoveWorkAssignment();
	     // Right after dispatch the work assignment is expected to be UNKNOWN, the state the next
	     // step advances from.
	     assertEquals("work assignment should have been dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
	  } finally {
	        endHibernate();
	  }
	 
	  
	  // Process the "Start Work" operator action
	  startHibernateWithAscUser();
	  try {
	      AscMove moveEntity = AscMove.get(receivalMoveGkey);
	      WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();

	      // Each call passes the expected current status and the target. The two calls chain
	      // UNKNOWN to SENDING, then SENDING to SENT, so their order matters.
	      getControlManager().advanceWorkAssignmentStatus( wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING );
	   } finally {
	        endHibernate();
	   }
	  
	// Process the "Send to ASC/Cancel Drop" operator action
	  startHibernateWithAscUser();
	  try {
	      AscMove moveEntity = AscMove.get(receivalMoveGkey);
	      WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
	      getControlManager().advanceWorkAssignmentStatus( wa, WaStatusEnum.SENDING, WaStatusEnum.SENT );
	   } finally {
	        endHibernate();
	   }
	  
	  // Process the "ASC moving to pickup container for drop" operator action
	  startHibernateWithAscUser();
	  
	  try {
		  AscMove moveEntity = AscMove.get(receivalMoveGkey);

		  WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
		  // Reports the crane moving to the container, stamped with the current time, as the step
		  // that comes before the lift event below.
		  _ascTasks.processAscMovingToLiftContainer( wa, new Date() );

	   } finally {
		   endHibernate();
	   }
	  
	  startHibernateWithAscUser();
	  
	  try {
		  AscMove moveEntity = AscMove.get(receivalMoveGkey);

		  WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
		  // Every instruction tied to the assignment loses its fetch CHE, carry CHE and assigned
		  // chassis, so the lift that follows runs without them; the assigned chassis is cleared
		  // through an XpwWorkInstruction wrapper keyed by the thread yard rather than on the
		  // instruction itself.
		  List<WorkInstruction> workInstructions = WorkInstruction.findAssociatedWorkInstruction(wa.getWorkassignmentGkey());
		  for (WorkInstruction wi : workInstructions) {
			  LOGGER.debug("Replacing old fetch che id " + wi.getMvhsFetchCheId() + " with NULL");
			  wi.updateMvhsFetchCheId(null);
			  LOGGER.debug("Replacing old carry che id " + wi.getMvhsCarryCheId() + " with NULL");
			  wi.updateMvhsCarryCheId(null);
			  LOGGER.debug("Replacing old assigned chassis id " + wi.getWiAssignedChassId() + " with NULL");
			  XpwWorkInstruction xpwWi = new XpwWorkInstruction(ContextHelper.getThreadYardKey(), wi);
			  xpwWi.setWorkinstructionAssignedChassId(null);

		  }

		  
	   } finally {
		   endHibernate();
	   }

	  
	  startHibernateWithAscUser();
	  
	  try {
		  AscMove moveEntity = AscMove.get(receivalMoveGkey);

		  WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
		  List<WorkInstruction> workInstructions = WorkInstruction.findAssociatedWorkInstruction(wa.getWorkassignmentGkey());
		  for (WorkInstruction wi : workInstructions) {
			  LOGGER.debug( "Before ASC lift" );
			  LOGGER.debug( "Fetch che id " + wi.getMvhsFetchCheId() );
			  LOGGER.debug( "Carry che id " + wi.getMvhsCarryCheId() );
			  LOGGER.debug( "Put che id " + wi.getMvhsPutCheId() );
			  
			  Date liftTime = Calendar.getInstance().getTime();
			  // The lift event is sent once per associated instruction, always for the same
			  // assignment, with both middle arguments null and the current time; with a single
			  // instruction that is one lift.
			  _ascTasks.processAscContainerLifted( wa, null, null, liftTime );
			  
			  // Logged after the lift from the same in-memory instruction object, so these lines
			  // show its CHE ids as they stand within this session.
			  LOGGER.debug( "After ASC lift" );
			  LOGGER.debug( "Fetch che id " + wi.getMvhsFetchCheId() );
			  LOGGER.debug( "Carry che id " + wi.getMvhsCarryCheId() );
			  LOGGER.debug( "Put che id " + wi.getMvhsPutCheId() );
		  }
	   } finally {
		   endHibernate();
	   }
	  
	 
	  startHibernateWithAscUser();
	  
	  try{
		  UnitFinder unitFinder = (UnitFinder) Roastery.getBean( "unitFinder" );
	      SearchResults searchResults = null;
	      UnitFacilityVisit ufv = null;
	      UnitYardVisit uyv =  null;

	      // Reloads the container in a fresh session so the attachment check reads the state the
	      // lift left behind.
	      searchResults = unitFinder.findUfvByExactDigits("08XY000001",true,false);
	      if (searchResults != null) {		         
	         ufv =  (UnitFacilityVisit)HibernateApi.getInstance().load(UnitFacilityVisit.class, searchResults.getFoundPrimaryKey()); 
	      } else {
	         fail("Could not find ufv for 08XY000001"); 
	      }

	      assertNotNull("UFV should exist", ufv);
		    
	      // Check that the chassis is no longer attached after the lift
	      
	      String attachedChassis = ufv.getUfvUnit().getUnitCurrentlyAttachedChassisId();
	      
	      // A null attached chassis id, set against the non-empty id asserted during set-up, shows
	      // that the lift detached the chassis from the container.
	      assertTrue( "Should be no attached chassis", attachedChassis == null );
	      
	   } finally {
	         endHibernate();
	   }
	   
   }

   /**
    * Schedules the outbound decouple-chassis block and expects exactly one move for worker C09XYE;
    * the same workbook is also the starting point of the rail-load transfer-time test.
    */
   public void testDecoupledOutboundDecoupleChassisInTransferZone() throws Exception {
	  
      String filePath = getDataPathForTest( "testDecoupledOutboundDecoupleChassisInTransferZone" );

      // Read the excel model and write an ASCID block
      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
      Serializable blockGkey = writeModelToDatabase( excelModel );

      // run the ASC scheduler
      AscSchedulerTestResults results = runAscidScheduler( blockGkey );
    
      // make sure there weren't any errors
      results.assertSuccess();

      // fetch the model created by the ASC scheduler
      IAscModel model = results.getResultsModel();
      IAscWorker ascWorker = model.getWorkers().findByNameKey( "C09XYE" );

      // verify there is a AscMove created for an additional container is found.
      List<IAscMove> moves = ascWorker.getAssignedMoves();
      assertNotNull(" AscMoves are not created by ASC Scheduler", moves);
      assertEquals("There should be one AscMoves created ",1, moves.size() );
      
   }
   
   public void testDecoupledDispatchOutboundUtrMove() throws Exception {
      String filePath = getDataPathForTest( "testDecoupledDispatchOutboundUtrMove" );

      // Fed with the InLsTz delivery workbook, which testDecoupledPrepositionedChassisInLsTz also
      // reads by its literal path.
      runDispatchOutboundUtrMove(filePath);
   }

   public void testDecoupledDispatchInboundUtrMove() throws Exception {
      String filePath = getDataPathForTest( "testDecoupledDispatchInboundUtrMove" );

      runDispatchInboundUtrMove(filePath);
   }
   
   /**
    * Checks that a work instruction whose assigned chassis id is null, and then one whose id is an
    * empty string, both leave the scheduler with nothing to produce. After a first run with one
    * move, each rerun on the same block must succeed and return a null results model.
    */
   public void testDecoupledOutboundUtrMoveEmptyChassisId() throws Exception {

	   String filePath = getDataPathForTest("testDecoupledOutboundUtrMoveEmptyChassisId");

	      // Read the excel model and write an ASCID block
	      IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
	      Serializable blockGkey = writeModelToDatabase(excelModel);

	      // run the ASC scheduler
	      AscSchedulerTestResults results = runAscidScheduler(blockGkey);

	      // make sure there weren't any errors
	      results.assertSuccess();

	      // fetch the model created by the ASC scheduler
	      IAscModel model = results.getResultsModel();
	      IAscWorker ascWorker = model.getWorkers().findByNameKey("C06XYE");

	      // verify everything was assigned
	      List<IAscMove> moves = ascWorker.getAssignedMoves();
	      assertNotNull(" AscMoves are not created by ASC Scheduler", moves);
	      assertEquals("There should be one AscMoves created ", 1, moves.size());
	      Serializable wiGkey = moves.get( 0 ).getWiGkey();
	      
	      // Initialize assigned chassis in WorkInstruction to null
	      String originalChassisId = null;
	      startHibernateWithAscUser();
		  try {
			     WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get( WorkInstruction.class, wiGkey );
			     // Copies the chassis id before it is cleared, because the later session needs it
			     // to find the chassis visit again once the instruction no longer holds it.
			     originalChassisId = new String( wi.getWiAssignedChassId() );
			     UnitFinder unitFinder = (UnitFinder) Roastery.getBean( "unitFinder" );
			     SearchResults srchResults = null;
			     UnitFacilityVisit chassisUfv = null;
			     UnitYardVisit uyv = null;
			     // The chassis visit must exist under those digits, and a missing one fails the
			     // test; its visit state is only logged.
			     srchResults = unitFinder.findUfvByExactDigits( originalChassisId, true,false );
			     if ( srchResults != null )
			     {
			    	 chassisUfv = (UnitFacilityVisit) HibernateApi.getInstance().load( UnitFacilityVisit.class, srchResults.getFoundPrimaryKey() );
			     }
			     if (chassisUfv != null ) { 
				   LOGGER.debug("Chassis " + chassisUfv.toString() + " visit state: " + chassisUfv.getUfvVisitState());
			     } 
			     else {
			           fail("Could not find chassis UFV"); 
			     }
			     LOGGER.debug( "Replacing old assigned chassis id " + originalChassisId + " with NULL" );
			     XpwWorkInstruction xpwWi = new XpwWorkInstruction(ContextHelper.getThreadYardKey(), wi);
			     // Nulls the assigned chassis through the yard-keyed wrapper; this is the only
			     // change made before the second scheduler run.
			     xpwWi.setWorkinstructionAssignedChassId(null);
			     LOGGER.debug("Nulled assigned chassis id for 06XY000001");
		      
		  } finally {
		        endHibernate();
		  }
      
	      // run the ASC scheduler once more
	      // since we nulled out chassis for move
	      // no moves should show up for ASCID
	      results = runAscidScheduler(blockGkey);

	      // make sure there weren't any errors
	      results.assertSuccess();
	      // Empty model should be returned:
	      model = results.getResultsModel();
	      // A successful run with no work is reported as a null results model, not an empty one,
	      // so assertSuccess passes and the model check is a separate step.
	      assertNull("Nothing to dispatch", model);
	    
	      startHibernateWithAscUser();
		  try {
			     UnitFinder unitFinder = (UnitFinder) Roastery.getBean( "unitFinder" );
			     SearchResults srchResults = null;
			     UnitFacilityVisit chassisUfv = null;
			     UnitYardVisit uyv = null;
			     // Finds the chassis again by the saved digits to confirm its visit is still
			     // present after the id was removed from the instruction.
			     srchResults = unitFinder.findUfvByExactDigits( originalChassisId, true,false );
			     if ( srchResults != null )
			     {
			    	 chassisUfv = (UnitFacilityVisit) HibernateApi.getInstance().load( UnitFacilityVisit.class, srchResults.getFoundPrimaryKey() ); 
			     }
			     if (chassisUfv != null ) { 
			    	 LOGGER.debug("Chassis " + chassisUfv.toString() + " visit state: " + chassisUfv.getUfvVisitState());
			     }else {
			    	 fail("Could not find chassis UFV"); 
			     }
			
				 WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get( WorkInstruction.class, wiGkey );
				 LOGGER.debug( "Replacing old assigned chassis id with empty string" );
				 XpwWorkInstruction xpwWi = new XpwWorkInstruction(ContextHelper.getThreadYardKey(), wi);
				 // An empty string rather than null; the next run checks that this value is
				 // ignored the same way.
				 xpwWi.setWorkinstructionAssignedChassId("");
				 LOGGER.debug("Cleared (but not nullified) assigned chassis id for 06XY000001");
		      
		  } finally {
		        endHibernate();
		  }

	      // run the ASC scheduler one more time
	      // since we have a work instruction with an assigned chassis id that
		  // is empty (not nulled out) ASCID should ignore it and not produce any work
	      results = runAscidScheduler(blockGkey);

	      // make sure there weren't any errors
	      results.assertSuccess();
	      // Empty model should be returned:

	      model = results.getResultsModel();
	      assertNull("Nothing to dispatch", model);
	      
   }
   
   public void testDecoupledOngoingInboundUtrMove() throws Exception {
      String filePath = getDataPathForTest( "testDecoupledOngoingInboundUtrMove" );

      runOngoingInboundUtrMove(filePath);
   }

   public void testDecoupledOngoingOutboundUtrMove() throws Exception {
      String filePath = getDataPathForTest( "testDecoupledOngoingOutboundUtrMove" );

      runOngoingOutboundUtrMove(filePath);
   }
   
   public void testDecoupledUtrWithMixedMoves() throws Exception {
      String filePath = getDataPathForTest( "testDecoupledUtrWithMixedMoves" );

      runUtrWithMixedMoves(filePath);
   }

   /**
    * Checks that the scheduler removes a move whose work instruction link no longer matches. The
    * model is read back from the database with no scheduler run yet, the move for 06XY000001 has
    * its instruction gkey shifted, and the next run must drop that move.
    */
   public void testDecoupledDeleteStaleMoves() throws Exception {
      String filePath = getDataPathForTest( "testDecoupledDeleteStaleMoves" );

      // Read the excel model and write an ASCID block
      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
      Serializable blockGkey = writeModelToDatabase( excelModel );

      // read the model as it exists in the database
     
      IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
      Serializable moveGkey = dbModel.findFirstMoveForUnit("06XY000001").getMoveGkey();
      
      startHibernateWithAscUser();
      try {
         AscMove move = AscMove.get(moveGkey);
         assertNotNull("could not locate asc move with gkey: " + moveGkey, move );
         // Adds 1000 to the stored instruction gkey, so for example 4711 becomes 5711 and the move
         // refers to a different instruction gkey than the one it was written with.
         move.setAscmoveWorkInstructionGkey(move.getAscmoveWorkInstructionGkey() + 1000);
       
      } finally {
         endHibernate();
      }
     
      // run the ASC scheduler
      
      AscSchedulerTestResults results = runAscidScheduler(blockGkey);

      // make sure there weren't any errors
      results.assertSuccess();

      // The stale move should have been removed
      IAscModel dbModel1 = results.getResultsModel();
      // The stale move's gkey must be absent from the results model, while the block still holds
      // exactly one move in the database and one transfer-out is counted.
      assertTrue( "should not find stale move", dbModel1.getMoves().getByKey( moveGkey ) == null );
      assertAscMoveCountInDatabase(1, blockGkey);
      assertTransferOutCount( 1, dbModel1, blockGkey );
   }
   
   /**
    * Checks that an inbound move in this workbook is split. The first move for 04XY000001 is a
    * TRANSFER_IN, and the block holds two moves: one SPLIT_INTRASTACK and none SPLIT_TRANSFER_IN.
    * Dispatching the transfer-in after setting its instruction to PLANNED leaves its assignment in
    * UNKNOWN.
    */
   public void testDecoupledInboundUtrWithMoveSplit() throws Exception {

      String filePath = getDataPathForTest( "testDecoupledInboundUtrWithMoveSplit" );

      // Read the excel model and write an ASCID block
      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
      Serializable blockGkey = writeModelToDatabase( excelModel );

      // run the ASC scheduler
      AscSchedulerTestResults results = runAscidScheduler( blockGkey );

      // make sure there weren't any errors
      results.assertSuccess();

      // fetch the model created by the ASC scheduler
      IAscModel dbModel = results.getResultsModel();

      // verify 
      IAscMove move = dbModel.findFirstMoveForUnit( "04XY000001" );
      assertEquals( "unexpected move purpose", WaMovePurposeEnum.TRANSFER_IN, move.getMovePurpose() );
      assertAscMoveCountInDatabase( 2, blockGkey );
      assertAscMoveCountInDatabase( 0, WaMovePurposeEnum.SPLIT_TRANSFER_IN, blockGkey );
      assertEquals( "unexpected move purpose", WaMovePurposeEnum.TRANSFER_IN, move.getMovePurpose() );
      assertAscMoveCountInDatabase( 1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey );
      
      updateWorkInstructionMoveStage( move.getWiGkey(),  WiMoveStageEnum.PLANNED );
      runCheDispatcher();
      assertWaStatusForAscMove(move.getMoveGkey(), WaStatusEnum.UNKNOWN);
      
   }

   /**
    * Outbound counterpart: two moves, one SPLIT_INTRASTACK and one TRANSFER_OUT. The dispatcher
    * runs without first setting any instruction to PLANNED, and the move for 04XY000001 must still
    * end with its assignment in UNKNOWN.
    */
   public void testDecoupledOutboundWithMoveSplit() throws Exception {
      String filePath = getDataPathForTest( "testDecoupledOutboundWithMoveSplit");

      // Read the excel model and write an ASCID block
      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
      Serializable blockGkey = writeModelToDatabase( excelModel );

      // run the ASC scheduler
      AscSchedulerTestResults results = runAscidScheduler( blockGkey );

      // make sure there weren't any errors
      results.assertSuccess();

      // fetch the model created by the ASC scheduler
      IAscModel dbModel = results.getResultsModel();

      // verify 
      IAscMove move = dbModel.findFirstMoveForUnit( "04XY000001" );
      assertAscMoveCountInDatabase( 2, blockGkey );
      assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey );
      assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey );
      runCheDispatcher();
      assertWaStatusForAscMove(move.getMoveGkey(), WaStatusEnum.UNKNOWN);
   }

   public void testDecoupledOutboundUtrWithRehandle() throws Exception {

      String filePath = getDataPathForTest( "testDecoupledOutboundUtrWithRehandle" );

      // Read the excel model and write an ASCID block
      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
      Serializable blockGkey = writeModelToDatabase( excelModel );

      // run the ASC scheduler
      AscSchedulerTestResults results = runAscidScheduler( blockGkey );

      // make sure there weren't any errors
      results.assertSuccess();

      // fetch the model created by the ASC scheduler
      IAscModel dbModel = results.getResultsModel();

      // verify 
      IAscWorker worker = dbModel.getWorkers().findByNameKey( "C04XYE" );
      // The list order from getAssignedMoves is treated as the execution order: out of exactly two
      // moves for C04XYE, index 0 must be the REHANDLE and index 1 the TRANSFER_OUT.
      List<IAscMove> moves = worker.getAssignedMoves();
      assertEquals( "unexpected number of moves assigned to C04XYE", 2, moves.size() );
      assertEquals( "first move should be rehandle", WaMovePurposeEnum.REHANDLE, moves.get( 0 ).getMovePurpose());
      assertEquals( "second move should be transfer out", WaMovePurposeEnum.TRANSFER_OUT, moves.get( 1 ).getMovePurpose());
   }
   
   /**
    * Checks transfer times on the model read back from the database, without running the
    * scheduler. Every listed unit gets one; 06XY000006 gets exactly the snapshot time minus one
    * minute, and 06XY000007 gets the time of a chassis move event created here.
    */
   public void testDecoupledTransferTimesProperlySet() throws Exception {
	      String filePath = getDataPathForTest( "testDecoupledTransferTimesProperlySet" );

	      // Read the excel model and write an ASCID block
	      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
	      Serializable blockGkey = writeModelToDatabase( excelModel );
	      // Deletes the existing event for CHE UTR006 selected by the second argument before the
	      // chassis move event below is added.
	      deleteEcEventForChe( "UTR006", "AYCO");
	      // Five minutes before the spreadsheet snapshot: a snapshot at 10:00:00 gives 09:55:00.
	      Date chassisEventTime = new Date(excelModel.getSnapshotTime().getTime() - TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
	      startHibernateWithAscUser();
		  try {
			  UnitFacilityVisit chassisUfv = getUnitManager().findActiveUfvForUnitDigits("06XYCHS007");
			  // A missing chassis visit is only logged here, so no event is created and the test
			  // carries on to the checks below.
			  if (chassisUfv != null) {
				  createChassisMoveEvent(chassisUfv, chassisUfv.getUfvLastKnownPosition(), chassisEventTime);
			  } else {
				  LOGGER.debug("Chassis UFV could not be found");
				  
			  }
			     
		  } finally {
		        endHibernate();
		  }
	      // read the model as it exists in the database
	      IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
	      assertNotNull( "transfer times should be assigned for 06XY000001", dbModel.findFirstMoveForUnit("06XY000001").getTransportInterchangeTime() );
	      assertNotNull( "transfer times should be assigned for 06XY000005", dbModel.findFirstMoveForUnit("06XY000005").getTransportInterchangeTime() );
	      assertNotNull( "transfer times should be assigned for 06XY000006", dbModel.findFirstMoveForUnit("06XY000006").getTransportInterchangeTime() );
	      assertNotNull( "transfer times should be assigned for 06XY000007", dbModel.findFirstMoveForUnit("06XY000007").getTransportInterchangeTime() );
	      //06XY000006 should be one minute before the snapshot time
	      assertEquals( "transfer times should match [snapshot time minus one minute] for 06XY00006", 
	    		  new Date(dbModel.getSnapshotTime().getTime() - TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES)), 
	    		  dbModel.findFirstMoveForUnit("06XY000006").getTransportInterchangeTime() );
	      // Both times are cut to whole seconds before comparing. TimeUnit.convert truncates, so
	      // 12,345 ms becomes 12 s, and the Double wrappers make assertEquals compare the values
	      // as objects.
	      Double moveEventTimeInSeconds = new Double(TimeUnit.SECONDS.convert(chassisEventTime.getTime(), TimeUnit.MILLISECONDS));
	      Double transferTimeInSeconds = new Double(TimeUnit.SECONDS.convert(dbModel.findFirstMoveForUnit("06XY000007").getTransportInterchangeTime().getTime(), TimeUnit.MILLISECONDS));
	      //06XY000007 should have transfer time set based on chassis arrival time
	      assertEquals( "transfer times should match chassis move event time for 06XY00007", 
	    		  		moveEventTimeInSeconds, transferTimeInSeconds);
   }
   
   /**
    * Creates chassis move events at 60, 10 and 5 minutes before the snapshot for three chassis,
    * then reads the stored model without running the scheduler. Two units must get their
    * instruction's estimated move time less six minutes, while the third must get the third
    * chassis's arrival time.
    */
   public void testDecoupledSingleOutoundTransferTimesProperlySet() throws Exception {
	      String filePath = getDataPathForTest( "testDecoupledSingleOutboundTransferTimesProperlySet" );

	      // Read the excel model and write an ASCID block
	      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
	      Serializable blockGkey = writeModelToDatabase( excelModel );
	      startHibernateWithAscUser();
	      Date chassis1ArrivalTime;
	      Date chassis2ArrivalTime;
	      Date chassis3ArrivalTime;
	      Date unit1EstimatedMoveTime;
	      Date unit2EstimatedMoveTime;
		  try {
			  UnitFacilityVisit chassis1Ufv = getUnitManager().findActiveUfvForUnitDigits("06XYCHS001");
			  assertNotNull("Chassis1 UFV could not be found", chassis1Ufv);
			  UnitFacilityVisit chassis2Ufv = getUnitManager().findActiveUfvForUnitDigits("06XYCHS002");
			  assertNotNull("Chassis2 UFV could not be found", chassis2Ufv);
			  UnitFacilityVisit chassis3Ufv = getUnitManager().findActiveUfvForUnitDigits("06XYCHS003");
			  assertNotNull("Chassis3 UFV could not be found", chassis3Ufv);
			  chassis1ArrivalTime = new Date(excelModel.getSnapshotTime().getTime() - TimeUnit.MILLISECONDS.convert(60, TimeUnit.MINUTES));
			  chassis2ArrivalTime = new Date(excelModel.getSnapshotTime().getTime() - TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES));
			  chassis3ArrivalTime = new Date(excelModel.getSnapshotTime().getTime() - TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
			  // Expected times are computed from each unit's next work instruction as its EMT
			  // minus six minutes, so 10:20:00 gives 10:14:00; a null EMT leaves the expected
			  // value null.
			  Date unit1EMT = getUnitManager().findActiveUfvForUnitDigits("06XY000001").getNextWorkInstruction().getWiEstimatedMoveTime();
			  unit1EstimatedMoveTime = unit1EMT != null ? new Date(unit1EMT.getTime() - TimeUnit.MILLISECONDS.convert(6, TimeUnit.MINUTES)) : null;
			  Date unit2EMT = getUnitManager().findActiveUfvForUnitDigits("06XY000005").getNextWorkInstruction().getWiEstimatedMoveTime();
			  unit2EstimatedMoveTime = unit2EMT != null ? new Date(unit2EMT.getTime() - TimeUnit.MILLISECONDS.convert(6, TimeUnit.MINUTES)) : null;
			  // Each event uses the chassis's own last known position, so only the time differs
			  // between the three events.
			  createChassisMoveEvent(chassis1Ufv, chassis1Ufv.getUfvLastKnownPosition(), chassis1ArrivalTime);
			  createChassisMoveEvent(chassis2Ufv, chassis2Ufv.getUfvLastKnownPosition(), chassis2ArrivalTime);
			  createChassisMoveEvent(chassis3Ufv, chassis3Ufv.getUfvLastKnownPosition(), chassis3ArrivalTime);
		     
		  } finally {
		        endHibernate();
		  }
	      // read the model as it exists in the database
	      IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
	      // Read after the set-up session has been closed; the model comes straight from the
	      // database, with no scheduler run in this test.
	      Date unit1TransferTime = dbModel.findFirstMoveForUnit("06XY000001").getTransportInterchangeTime();
	      Date unit2TransferTime = dbModel.findFirstMoveForUnit("06XY000005").getTransportInterchangeTime();
	      Date unit3TransferTime = dbModel.findFirstMoveForUnit("06XY000006").getTransportInterchangeTime();
	      //All moves have a transfer time
	      assertNotNull( "transfer times should be assigned for 06XY000001",  unit1TransferTime);
	      assertNotNull( "transfer times should be assigned for 06XY000005",  unit2TransferTime);
	      assertNotNull( "transfer times should be assigned for 06XY000006",  unit3TransferTime);
	      //06XY000001's chassis/ container arrive "on time", so expect the EMT less six minutes
	      assertEquals( "transfer times should match estimated move time for 06XY000001", 
	    		  		getDateWithoutMilliseconds(unit1EstimatedMoveTime), getDateWithoutMilliseconds(unit1TransferTime));
	      //06XY000005's chassis is late but the container is on time; it should still have transfer time set based on the estimated move time
	      assertEquals( "transfer times should match estimated move time for 06XY000005", 
	    		  		getDateWithoutMilliseconds(unit2EstimatedMoveTime), getDateWithoutMilliseconds(unit2TransferTime));
	      //06XY000006's transfer time should be set based on its chassis's arrival time
	      assertEquals("transfer times should match chassis arrival time for 06XY000006",
	    		  getDateWithoutMilliseconds(chassis3ArrivalTime), getDateWithoutMilliseconds(unit3TransferTime));
   }
   
   /**
    * Drops the millisecond part by integer division to whole seconds and back, so 12,345 ms gives
    * 12 s and then 12,000 ms. Null maps to null, so two null dates still compare equal in the
    * assertions.
    */
   private Date getDateWithoutMilliseconds(Date inDate){
	   if (inDate != null){
		   return new Date(TimeUnit.MILLISECONDS.convert(inDate.getTime()/1000, TimeUnit.SECONDS));
	   }
	   return null;
   }   
   
   /**
    * Same chassis set-up as the single outbound transfer-time test, but on 09XY units and followed
    * by a scheduler run. The times are checked on the results model, together with the order of
    * the three moves for C09XYE.
    */
   public void testDecoupledSingleOutboundDecoupleChassisInTransferZone() throws Exception {
	      String filePath = getDataPathForTest( "testDecoupledSingleOutboundDecoupleChassisInTransferZone" );

	      // Read the excel model and write an ASCID block
	      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
	      Serializable blockGkey = writeModelToDatabase( excelModel );
	      startHibernateWithAscUser();
	      Date chassis1ArrivalTime;
	      Date chassis2ArrivalTime;
	      Date chassis3ArrivalTime;
	      Date unit1EstimatedMoveTime;
	      Date unit2EstimatedMoveTime;
		  try {
			  UnitFacilityVisit chassis1Ufv = getUnitManager().findActiveUfvForUnitDigits("09XYCHS001");
			  assertNotNull("Chassis1 UFV could not be found", chassis1Ufv);
			  UnitFacilityVisit chassis2Ufv = getUnitManager().findActiveUfvForUnitDigits("09XYCHS002");
			  assertNotNull("Chassis2 UFV could not be found", chassis2Ufv);
			  UnitFacilityVisit chassis3Ufv = getUnitManager().findActiveUfvForUnitDigits("09XYCHS003");
			  assertNotNull("Chassis3 UFV could not be found", chassis3Ufv);
			  chassis1ArrivalTime = new Date(excelModel.getSnapshotTime().getTime() - TimeUnit.MILLISECONDS.convert(60, TimeUnit.MINUTES));
			  chassis2ArrivalTime = new Date(excelModel.getSnapshotTime().getTime() - TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES));
			  chassis3ArrivalTime = new Date(excelModel.getSnapshotTime().getTime() - TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
			  Date unit1EMT = getUnitManager().findActiveUfvForUnitDigits("09XY000001").getNextWorkInstruction().getWiEstimatedMoveTime();
			  unit1EstimatedMoveTime = unit1EMT != null ? new Date(unit1EMT.getTime() - TimeUnit.MILLISECONDS.convert(6, TimeUnit.MINUTES)) : null;
			  Date unit2EMT = getUnitManager().findActiveUfvForUnitDigits("09XY000002").getNextWorkInstruction().getWiEstimatedMoveTime();
			  unit2EstimatedMoveTime = unit2EMT != null ? new Date(unit2EMT.getTime() - TimeUnit.MILLISECONDS.convert(6, TimeUnit.MINUTES)): null;
			  createChassisMoveEvent(chassis1Ufv, chassis1Ufv.getUfvLastKnownPosition(), chassis1ArrivalTime);
			  createChassisMoveEvent(chassis2Ufv, chassis2Ufv.getUfvLastKnownPosition(), chassis2ArrivalTime);
			  createChassisMoveEvent(chassis3Ufv, chassis3Ufv.getUfvLastKnownPosition(), chassis3ArrivalTime);
		     
		  } finally {
		        endHibernate();
		  }
		// run the ASC scheduler
	      AscSchedulerTestResults results = runAscidScheduler( blockGkey );
	      
	      // make sure there weren't any errors
	      results.assertSuccess();

	      // fetch the model created by the ASC scheduler
	      IAscModel model = results.getResultsModel();
	      IAscWorker ascWorker = model.getWorkers().findByNameKey( "C09XYE" );

	      // verify there is 3 AscMove created 
	      List<IAscMove> moves = ascWorker.getAssignedMoves();
	      assertNotNull(" AscMoves are not created by ASC Scheduler", moves);
	      assertEquals("There should be one AscMoves created ",3, moves.size() );
	      Date unit1TransferTime = model.findFirstMoveForUnit("09XY000001").getTransportInterchangeTime();
	      Date unit2TransferTime = model.findFirstMoveForUnit("09XY000002").getTransportInterchangeTime();
	      Date unit3TransferTime = model.findFirstMoveForUnit("09XY000003").getTransportInterchangeTime();

	      assertNotNull( "transfer times should be assigned for 09XY000001",  unit1TransferTime);
	      assertNotNull( "transfer times should be assigned for 09XY000002",  unit2TransferTime);
	      assertNotNull( "transfer times should be assigned for 09XY000003",  unit3TransferTime);
	      //09XY000001's chassis/ container arrive "on time", so expect the EMT less six minutes
	      assertEquals( "transfer times should match estimated move time for 09XY000001", 
	    		  		getDateWithoutMilliseconds(unit1EstimatedMoveTime), getDateWithoutMilliseconds(unit1TransferTime));
	      //09XY000002's chassis is late but the container is on time; it should still have transfer time set based on the estimated move time
	      assertEquals( "transfer times should match estimated move time for 09XY000002", 
	    		  		getDateWithoutMilliseconds(unit2EstimatedMoveTime), getDateWithoutMilliseconds(unit2TransferTime));
	      //09XY000003's transfer time should be set based on its chassis's arrival time
	      assertEquals("transfer times should match chassis arrival time for 09XY000003",
	    		  		getDateWithoutMilliseconds(chassis3ArrivalTime), getDateWithoutMilliseconds(unit3TransferTime));
	      // Sequence numbers are expected to start at 1: 09XY000002 gets 1, 09XY000003 gets 2 and
	      // 09XY000001 gets 3.
	      assertEquals("09XY000002 should be scheduled first",1, model.findFirstMoveForUnit("09XY000002").getAssignedSequence());
	      assertEquals("09XY000003 should be scheduled second",2, model.findFirstMoveForUnit("09XY000003").getAssignedSequence());
	      assertEquals("09XY000001 should be scheduled third",3, model.findFirstMoveForUnit("09XY000001").getAssignedSequence());
	      
   }   
   
   /**
    * Twin case with two chassis events, read back without a scheduler run. Units 06XY000001 and
    * 06XY000005 get their EMT minus six minutes, and 06XY000006 and 06XY000007 both get the second
    * chassis's arrival time, ten minutes before the snapshot.
    */
   public void testDecoupledTwinOutoundTransferTimesProperlySet() throws Exception {
	      String filePath = getDataPathForTest( "testDecoupledTwinOutboundTransferTimesProperlySet" );

	      // Read the excel model and write an ASCID block
	      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
	      Serializable blockGkey = writeModelToDatabase( excelModel );
	      startHibernateWithAscUser();
	      Date chassis1ArrivalTime;
	      Date chassis2ArrivalTime;
	      Date unit1EstimatedMoveTime;
	      Date unit2EstimatedMoveTime;
		  try {
			  UnitFacilityVisit chassis1Ufv = getUnitManager().findActiveUfvForUnitDigits("06XYCHS001");
			  assertNotNull("Chassis1 UFV could not be found", chassis1Ufv);
			  UnitFacilityVisit chassis2Ufv = getUnitManager().findActiveUfvForUnitDigits("06XYCHS002");
			  assertNotNull("Chassis2 UFV could not be found", chassis2Ufv);
			  chassis1ArrivalTime = new Date(excelModel.getSnapshotTime().getTime() - TimeUnit.MILLISECONDS.convert(60, TimeUnit.MINUTES));
			  chassis2ArrivalTime = new Date(excelModel.getSnapshotTime().getTime() - TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES));
			  Date unit1EMT = getUnitManager().findActiveUfvForUnitDigits("06XY000001").getNextWorkInstruction().getWiEstimatedMoveTime();
			  unit1EstimatedMoveTime = unit1EMT != null ? new Date(unit1EMT.getTime() - TimeUnit.MILLISECONDS.convert(6, TimeUnit.MINUTES)) : null;
			  Date unit2EMT = getUnitManager().findActiveUfvForUnitDigits("06XY000005").getNextWorkInstruction().getWiEstimatedMoveTime();
			  unit2EstimatedMoveTime = unit2EMT != null ? new Date(unit2EMT.getTime() - TimeUnit.MILLISECONDS.convert(6, TimeUnit.MINUTES)) : null;
			  createChassisMoveEvent(chassis1Ufv, chassis1Ufv.getUfvLastKnownPosition(), chassis1ArrivalTime);
			  createChassisMoveEvent(chassis2Ufv, chassis2Ufv.getUfvLastKnownPosition(), chassis2ArrivalTime);
		     
		  } finally {
		        endHibernate();
		  }
	      // read the model as it exists in the database
	      IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
	      //All moves have a transfer time
	      Date unit1TransferTime = dbModel.findFirstMoveForUnit("06XY000001").getTransportInterchangeTime();
	      Date unit2TransferTime = dbModel.findFirstMoveForUnit("06XY000005").getTransportInterchangeTime();
	      Date unit3TransferTime = dbModel.findFirstMoveForUnit("06XY000006").getTransportInterchangeTime();
	      Date unit4TransferTime = dbModel.findFirstMoveForUnit("06XY000007").getTransportInterchangeTime();
	      assertNotNull( "transfer times should be assigned for 06XY000001",  unit1TransferTime);
	      assertNotNull( "transfer times should be assigned for 06XY000005",  unit2TransferTime);
	      assertNotNull( "transfer times should be assigned for 06XY000006",  unit3TransferTime);
	      assertNotNull( "transfer times should be assigned for 06XY000007",  unit4TransferTime);
	      //06XY000001's chassis/ container arrive "on time", so expect the EMT less six minutes
	      assertEquals( "transfer times should match estimated move time for 06XY000001", 
	    		  		getDateWithoutMilliseconds(unit1EstimatedMoveTime), getDateWithoutMilliseconds(unit1TransferTime));
	      //06XY000005's chassis is late but the container is on time; it should still have transfer time set based on the estimated move time
	      assertEquals( "transfer times should match estimated move time for 06XY000005", 
	    		  		getDateWithoutMilliseconds(unit2EstimatedMoveTime), getDateWithoutMilliseconds(unit2TransferTime));
	      //06XY000006 and 06XY000007 share the second chassis's arrival time
	      assertEquals( "transfer times should match chassis arrival time for 06XY000006", 
	    		  		getDateWithoutMilliseconds(chassis2ArrivalTime), getDateWithoutMilliseconds(unit3TransferTime));
	      assertEquals( "transfer times should match chassis arrival time for 06XY000007", 
	    		  		getDateWithoutMilliseconds(chassis2ArrivalTime), getDateWithoutMilliseconds(unit4TransferTime));
   }   
   
   /**
    * Scheduled twin case on 09XY units: four moves for C09XYE, with the first two units timed from
    * their EMTs and the last two from the second chassis's arrival.
    */
   public void testDecoupledTwinOutboundDecoupleChassisInTransferZone() throws Exception {
	      String filePath = getDataPathForTest( "testDecoupledTwinOutboundDecoupleChassisInTransferZone" );

	      // Read the excel model and write an ASCID block
	      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
	      Serializable blockGkey = writeModelToDatabase( excelModel );
	      startHibernateWithAscUser();
	      Date chassis1ArrivalTime;
	      Date chassis2ArrivalTime;
	      Date unit1EstimatedMoveTime;
	      Date unit2EstimatedMoveTime;
		  try {
			  UnitFacilityVisit chassis1Ufv = getUnitManager().findActiveUfvForUnitDigits("09XYCHS001");
			  assertNotNull("Chassis1 UFV could not be found", chassis1Ufv);
			  UnitFacilityVisit chassis2Ufv = getUnitManager().findActiveUfvForUnitDigits("09XYCHS002");
			  assertNotNull("Chassis2 UFV could not be found", chassis2Ufv);
			  chassis1ArrivalTime = new Date(excelModel.getSnapshotTime().getTime() - TimeUnit.MILLISECONDS.convert(60, TimeUnit.MINUTES));
			  chassis2ArrivalTime = new Date(excelModel.getSnapshotTime().getTime() - TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES));
			  Date unit1EMT = getUnitManager().findActiveUfvForUnitDigits("09XY000001").getNextWorkInstruction().getWiEstimatedMoveTime();
			  unit1EstimatedMoveTime = unit1EMT != null? new Date(unit1EMT.getTime() - TimeUnit.MILLISECONDS.convert(6, TimeUnit.MINUTES)) : null;
			  Date unit2EMT = getUnitManager().findActiveUfvForUnitDigits("09XY000002").getNextWorkInstruction().getWiEstimatedMoveTime();
			  unit2EstimatedMoveTime = unit2EMT != null ? new Date(unit2EMT.getTime() - TimeUnit.MILLISECONDS.convert(6, TimeUnit.MINUTES)) : null;
			  createChassisMoveEvent(chassis1Ufv, chassis1Ufv.getUfvLastKnownPosition(), chassis1ArrivalTime);
			  createChassisMoveEvent(chassis2Ufv, chassis2Ufv.getUfvLastKnownPosition(), chassis2ArrivalTime);
		  } finally {
		        endHibernate();
		  }
		// run the ASC scheduler
	      AscSchedulerTestResults results = runAscidScheduler( blockGkey );
	      
	      // make sure there weren't any errors
	      results.assertSuccess();

	      // fetch the model created by the ASC scheduler
	      IAscModel model = results.getResultsModel();
	      IAscWorker ascWorker = model.getWorkers().findByNameKey( "C09XYE" );

	      // verify there is 4 AscMove created 
	      List<IAscMove> moves = ascWorker.getAssignedMoves();
	      assertNotNull(" AscMoves are not created by ASC Scheduler", moves);
	      assertEquals("There should be one AscMoves created ",4, moves.size() );
	      Date unit1TransferTime = model.findFirstMoveForUnit("09XY000001").getTransportInterchangeTime();
	      Date unit2TransferTime = model.findFirstMoveForUnit("09XY000002").getTransportInterchangeTime();
	      Date unit3TransferTime = model.findFirstMoveForUnit("09XY000003").getTransportInterchangeTime();
	      Date unit4TransferTime = model.findFirstMoveForUnit("09XY000004").getTransportInterchangeTime();
	      
	      //All moves have a transfer time
	      assertNotNull( "transfer times should be assigned for 09XY000001",  unit1TransferTime);
	      assertNotNull( "transfer times should be assigned for 09XY000002",  unit2TransferTime);
	      assertNotNull( "transfer times should be assigned for 09XY000003",  unit3TransferTime);
	      assertNotNull( "transfer times should be assigned for 09XY000004",  unit4TransferTime);
	      assertEquals( "transfer times should match estimated move time for 09XY000001", 
	    		  		getDateWithoutMilliseconds(unit1EstimatedMoveTime), getDateWithoutMilliseconds(unit1TransferTime));
	      assertEquals( "transfer times should match estimated move time for 09XY000002", 
	    		  		getDateWithoutMilliseconds(unit2EstimatedMoveTime), getDateWithoutMilliseconds(unit2TransferTime));
	      assertEquals( "transfer times should match chassis arrival time for 09XY000003", 
	    		  		getDateWithoutMilliseconds(chassis2ArrivalTime), getDateWithoutMilliseconds(unit3TransferTime));
	      assertEquals( "transfer times should match chassis arrival time for 06XY000004", 
	    		  		getDateWithoutMilliseconds(chassis2ArrivalTime), getDateWithoutMilliseconds(unit4TransferTime));
	      
	      // The order inside each pair is not fixed, so the test reads which unit came first and
	      // then asserts the slots. 09XY000003 and 09XY000004 must take 1 and 2 in either order,
	      // and 09XY000001 and 09XY000002 must take 3 and 4 in either order.
	      if (model.findFirstMoveForUnit("09XY000003").getAssignedSequence() < model.findFirstMoveForUnit("09XY000004").getAssignedSequence()){
		      assertEquals("09XY000003 should be scheduled first",1, model.findFirstMoveForUnit("09XY000003").getAssignedSequence());
		      assertEquals("09XY000004 should be scheduled second",2, model.findFirstMoveForUnit("09XY000004").getAssignedSequence());
	      } else{
		      assertEquals("09XY000004 should be scheduled first",1, model.findFirstMoveForUnit("09XY000004").getAssignedSequence());
		      assertEquals("09XY000003 should be scheduled second",2, model.findFirstMoveForUnit("09XY000003").getAssignedSequence());
	      }
	      if (model.findFirstMoveForUnit("09XY000001").getAssignedSequence() < model.findFirstMoveForUnit("09XY000002").getAssignedSequence()){
		      assertEquals("09XY000001 should be scheduled third",3, model.findFirstMoveForUnit("09XY000001").getAssignedSequence());
		      assertEquals("09XY000002 should be scheduled fourth",4, model.findFirstMoveForUnit("09XY000002").getAssignedSequence());
	      } else{
		      assertEquals("09XY000002 should be scheduled third",3, model.findFirstMoveForUnit("09XY000002").getAssignedSequence());
		      assertEquals("09XY000001 should be scheduled fourth",4, model.findFirstMoveForUnit("09XY000001").getAssignedSequence());
	      }
	      
	      
   }  

   /**
    * Mixes live UTR and decoupled chassis moves. Four chassis events are created, at 30 and 10
    * minutes before, 10 minutes after and 60 minutes before the snapshot. One scheduler run must
    * then leave eight moves in the block, two TRANSFER_IN, five TRANSFER_OUT and one INTRASTACK,
    * all assigned to C06XYE.
    */
   public void testUtrAndDecoupledChassisWithMixedMoves() throws Exception {
	      String filePath = getDataPathForTest( "testUtrAndDecoupledChassisWithMixedMoves" );

	      // Read the excel model and write an ASCID block
	      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
	      Serializable blockGkey = writeModelToDatabase( excelModel );
	      startHibernateWithAscUser();
	      Date chassis1ArrivalTime;
	      Date chassis2ArrivalTime;
	      Date chassis3ArrivalTime;
	      Date chassis4ArrivalTime;
	      Date unit1EstimatedMoveTime;
	      Date unit6EstimatedMoveTime;
	      Date unit7EstimatedMoveTime;
		  try {
			  UnitFacilityVisit chassis1Ufv = getUnitManager().findActiveUfvForUnitDigits("06XYCHS001");
			  assertNotNull("Chassis1 UFV could not be found", chassis1Ufv);
			  UnitFacilityVisit chassis2Ufv = getUnitManager().findActiveUfvForUnitDigits("06XYCHS002");
			  assertNotNull("Chassis2 UFV could not be found", chassis2Ufv);
			  UnitFacilityVisit chassis3Ufv = getUnitManager().findActiveUfvForUnitDigits("06XYCHS003");
			  assertNotNull("Chassis3 UFV could not be found", chassis3Ufv);
			  UnitFacilityVisit chassis4Ufv = getUnitManager().findActiveUfvForUnitDigits("06XYCHS004");
			  assertNotNull("Chassis4 UFV could not be found", chassis4Ufv);
			  chassis1ArrivalTime = new Date(excelModel.getSnapshotTime().getTime() - TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES));
			  chassis2ArrivalTime = new Date(excelModel.getSnapshotTime().getTime() - TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES));
			  // The only arrival placed after the snapshot, ten minutes ahead of it.
			  chassis3ArrivalTime = new Date(excelModel.getSnapshotTime().getTime() + TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES));
			  chassis4ArrivalTime = new Date(excelModel.getSnapshotTime().getTime() - TimeUnit.MILLISECONDS.convert(60, TimeUnit.MINUTES));
			  Date unit1EMT = getUnitManager().findActiveUfvForUnitDigits("06XY000001").getNextWorkInstruction().getWiEstimatedMoveTime();
			  unit1EstimatedMoveTime = unit1EMT != null ? new Date(unit1EMT.getTime() - TimeUnit.MILLISECONDS.convert(6, TimeUnit.MINUTES)) : null;
			  Date unit6EMT = getUnitManager().findActiveUfvForUnitDigits("06XY000006").getNextWorkInstruction().getWiEstimatedMoveTime();
			  unit6EstimatedMoveTime = unit6EMT != null ? new Date(unit6EMT.getTime() - TimeUnit.MILLISECONDS.convert(6, TimeUnit.MINUTES)) : null;
			  Date unit7EMT = getUnitManager().findActiveUfvForUnitDigits("06XY000007").getNextWorkInstruction().getWiEstimatedMoveTime();
			  unit7EstimatedMoveTime = unit7EMT != null ? new Date(unit7EMT.getTime() - TimeUnit.MILLISECONDS.convert(6, TimeUnit.MINUTES)) : null;
			  createChassisMoveEvent(chassis1Ufv, chassis1Ufv.getUfvLastKnownPosition(), chassis1ArrivalTime);
			  createChassisMoveEvent(chassis2Ufv, chassis2Ufv.getUfvLastKnownPosition(), chassis2ArrivalTime);
			  createChassisMoveEvent(chassis3Ufv, chassis3Ufv.getUfvLastKnownPosition(), chassis3ArrivalTime);
			  createChassisMoveEvent(chassis4Ufv, chassis4Ufv.getUfvLastKnownPosition(), chassis4ArrivalTime);
		  } finally {
		        endHibernate();
		  }
		// run the ASC scheduler

	      AscSchedulerTestResults results = runAscidScheduler( blockGkey );
	      
	      // make sure there weren't any errors
	      results.assertSuccess();

	      // fetch the model created by the ASC scheduler
	      IAscModel model = results.getResultsModel();
	      IAscWorker ascWorker = model.getWorkers().findByNameKey( "C06XYE" );

	      // verify there are 8 AscMove created 
	      List<IAscMove> moves = ascWorker.getAssignedMoves();
	      assertNotNull(" AscMoves are not created by ASC Scheduler", moves);
	      assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_IN, blockGkey );
	      assertAscMoveCountInDatabase(5, WaMovePurposeEnum.TRANSFER_OUT, blockGkey );
	      assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey );
	      assertAscMoveCountInDatabase(8, blockGkey );
	      assertEquals("unxpected number of moves ",8, moves.size() );
	      Date unit1TransferTime = model.findFirstMoveForUnit("06XY000001").getTransportInterchangeTime();
	      Date unit6TransferTime = model.findFirstMoveForUnit("06XY000006").getTransportInterchangeTime();
	      Date unit7TransferTime = model.findFirstMoveForUnit("06XY000007").getTransportInterchangeTime();
	      Date unit8TransferTime = model.findFirstMoveForUnit("06XY000008").getTransportInterchangeTime();
	      
	      //All moves have a transfer time
	      assertNotNull( "transfer times should be assigned for 06XY000001",  unit1TransferTime);
	      assertNotNull( "transfer times should be assigned for 06XY000006",  unit6TransferTime);
	      assertNotNull( "transfer times should be assigned for 06XY000007",  unit7TransferTime);
	      assertNotNull( "transfer times should be assigned for 06XY000008",  unit8TransferTime);
	      // 06XY000008 is the unit timed from a chassis event, the one placed sixty minutes before
	      // the snapshot.
	      assertEquals( "transfer times should match chassis arrival time for 06XY000008", 
	    		  		getDateWithoutMilliseconds(chassis4ArrivalTime), getDateWithoutMilliseconds(unit8TransferTime));
	      assertEquals( "transfer times should match estimated move time for 06XY000001", 
    		  			getDateWithoutMilliseconds(unit1EstimatedMoveTime), getDateWithoutMilliseconds(unit1TransferTime));
	      assertEquals("transfer times should match estimated move time for 06XY000006", 
	    		  		getDateWithoutMilliseconds(unit6EstimatedMoveTime), getDateWithoutMilliseconds(unit6TransferTime));
	      assertEquals( "transfer times should match estimated move time for 06XY000007", 
	    		  		getDateWithoutMilliseconds(unit7EstimatedMoveTime), getDateWithoutMilliseconds(unit7TransferTime));
	      // The twin pair 06XY000006 and 06XY000007 must share one transfer time, on top of each
	      // matching its own EMT minus six minutes.
	      assertEquals("twin transfer times should be equal for 06XY000006 and 06XY000007", 
	    		  		getDateWithoutMilliseconds(unit6TransferTime), getDateWithoutMilliseconds(unit7TransferTime));
	     
   }   

   /**
    * Checks the transfer type chosen per move: the move for 06XY000001 must be ASYNC_PUT_HARD and
    * the move for 06XY000002 SYNC_SOFT, read from the results model through
    * getTransferType().getEnum().
    */
   public void testDecoupledTransferTypeProperlySet() throws Exception {
	      String filePath = getDataPathForTest( "testDecoupledTransferTypeProperlySet" );

	      // Read the excel model and write an ASCID block
	      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
	      Serializable blockGkey = writeModelToDatabase( excelModel );

	      // run the ASC scheduler
	      AscSchedulerTestResults results = runAscidScheduler( blockGkey );
	      
	      // make sure there weren't any errors
	      results.assertSuccess();

	      IAscModel model = results.getResultsModel();
	      
	      IAscMove ascMove1 = model.findFirstMoveForUnit("06XY000001");
	      IAscMove ascMove2 = model.findFirstMoveForUnit("06XY000002");

	      assertNotNull("There should be one move created for decoupled chassis.", ascMove1);
	      assertNotNull("There should be one move created for live UTR.", ascMove2);
	      assertEquals("Transfer type for decoupled chassis move should be ASYNC_PUT_HARD.", ControlHorizTransferTypeEnum.ASYNC_PUT_HARD, ascMove1.getTransferType().getEnum());
	      assertEquals("Transfer type for live utr move should be SYNC_SOFT.", ControlHorizTransferTypeEnum.SYNC_SOFT, ascMove2.getTransferType().getEnum());
	     
	      
   }  
   
   public void testDecoupledChassisCannotMarryContainer() throws Exception{
	      String filePath = getDataPathForTest( "testDecoupledChassisCannotMarryContainer" );
	      
	      // Read the excel model and write an ASCID block
	      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
	      Serializable blockGkey = writeModelToDatabase( excelModel );
	      // Changes the owner of container 06XY000001 after the block is written and before
	      // scheduling; the run must still succeed yet leave zero moves in the block.
	      changeContainerOwner( "06XY000001" );
	      
	      // run the ASC scheduler
	      AscSchedulerTestResults results = runAscidScheduler( blockGkey );
	      
	      // make sure there weren't any errors
	      results.assertSuccess();
	    
	      assertAscMoveCountInDatabase(0, blockGkey);
	     
   } 
   
   /**
    * Builds the outbound case by hand instead of from spreadsheet moves. All moves are removed
    * before the block is written. A load instruction with an assigned chassis and a yard
    * instruction to E60021.1 are then planned for 06XY000001, and a chassis is placed at that slot
    * with a move event. The scheduler must produce one transfer-out that starts less than five
    * minutes from now.
    */
   public void testDecoupledOutboundUtrWithSplit() throws Exception{
      String filePath = getDataPathForTest("testDecoupledOutboundUtrWithSplit");

      // Read the excel model and remove all moves from the model
      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
      AscSnapshotTestUtils.deleteAllMoves(excelModel);
      Serializable blockGkey = writeModelToDatabase( excelModel );

      startHibernateWithAscUser();
      EquipBasicLengthEnum basicLength = null;
      try {
         // Turns the decoupled-operations parameter on inside the same session as the planning
         // below.
         ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(true);
         UnitFacilityVisit ufv = null;
            UnitYardVisit uyv =  null;
            UnitFinder unitFinder = (UnitFinder) Roastery.getBean( "unitFinder" );
            SearchResults results = unitFinder.findUfvByExactDigits("06XY000001",true,false);
            if (results != null) {                       
               ufv =  (UnitFacilityVisit)HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey()); 
            }
            else {
               fail("Could not find ufv for 06XY000001"); 
            }
            assertNotNull("UFV should exist", ufv);
            uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());

            // The container's basic length is kept so that the chassis position created later uses
            // the same length.
            basicLength = ufv.getBasicLength();

            String slot = "XYQCTP";
            
            Che qcChe = ControlTestUtils.initQcChe( "XYQC", slot );
            PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId( qcChe.getCheId(),ContextHelper.getThreadYard() );

            // Outbound UTR for 06XY000001
            CarrierVisit carrierVisit = uyv.getUyvUfv().getUfvObCv();
            // Plans the load onto the unit's outbound carrier visit at the given slot, through the
            // QC point of work found just above.
            WorkInstruction loadWi = ControlTestUtils.planUnitLoad(uyv, carrierVisit.getCvId(), "010182", pow);
            
            // Inbound UTR to tier 01
            WorkInstruction yardWi = ControlTestUtils.planUnitYardMove(uyv, "E60021.1");
            XpwWorkInstruction xpwWi = new XpwWorkInstruction(ContextHelper.getThreadYardKey(), loadWi);
            // The load instruction gets chassis 06XYCHS001 and no estimated move time; that
            // chassis visit is created a few steps later.
            xpwWi.setWorkinstructionAssignedChassId("06XYCHS001");
            xpwWi.setWorkinstructionEstimatedMoveTime(null);
            // Only the yard instruction gets an explicit move number, 0.5; the load instruction
            // keeps the one planning gave it, and both are then saved.
            yardWi.updateWiMoveNumber( 0.5 );
         
            _hibernateApi.save( loadWi );
            _hibernateApi.save( yardWi );

            UnitFacilityVisit chassisUfv = createChassisUfvInYard("06XYCHS001");
            assertNotNull("Chassis UFV should exist", chassisUfv);
            
            Unit chsUnit = chassisUfv.getUfvUnit();
            // The chassis unit's line operator is set to UNK, which is created if absent, before
            // the chassis is placed.
            LineOperator line = LineOperator.findOrCreateLineOperator("UNK");
            chsUnit.updateLineOperator(line);
            
            LocPosition tzLocPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "E60021.1", "", basicLength, true);
            // Puts the chassis at E60021.1, the same slot the yard instruction targets, using the
            // container's basic length.
            chassisUfv.correctPosition(tzLocPosition, false);
            assertNotNull("Chassis UFV should exist", chassisUfv);
           
            
            _hibernateApi.save( chassisUfv );
            
            Date chassisEventTime = new Date(excelModel.getSnapshotTime().getTime() - TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
            
            if (chassisUfv != null) {
			   createChassisMoveEvent(chassisUfv, chassisUfv.getUfvLastKnownPosition(), chassisEventTime);
		    }
			  else {
				  LOGGER.debug("Chassis UFV could not be found");
				  
		    }
      } finally {
         endHibernate();
      }
      
      AscSchedulerTestResults results = runAscidScheduler(blockGkey);
      results.assertSuccess();
      IAscModel dbModel = results.getResultsModel();
      // Exactly one move exists for the block, and it counts as the one transfer-out.
      assertAscMoveCountInDatabase(1, blockGkey);
      assertTransferOutCount( 1, dbModel, blockGkey );
      
      startHibernateWithAscUser();
      try {
    	  // Takes the first transfer-out of the block; the count check above has already required
    	  // exactly one.
    	  List<AscMove> moveCollection = findAscMovesInDatabase( blockGkey, WaMovePurposeEnum.TRANSFER_OUT );
    	  AscMove transferOut = moveCollection.get( 0 );
    	  Date startTime = transferOut.getAscmoveStartTime();
    	  // Built from ArgoUtils.timeNowMillis plus five minutes; Date.after is strict, so a start
    	  // time exactly five minutes ahead fails.
    	  Date fiveMinutesInFuture = new Date(TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES) + ArgoUtils.timeNowMillis());
    	  assertTrue( "The start time should be less than five minutes in the future", fiveMinutesInFuture.after( startTime ) );
      } finally {
          endHibernate();
      }
   }
   
   /**
    * Lift path with the decoupled-operations parameter on. The single move must be first in
    * sequence; it is planned and dispatched, then the crane moves and lifts. A fresh session then
    * checks that the container carries no attached equipment and that the chassis sits at the
    * container's last known position.
    */
   public void testUtrInteractionOnContainerLiftWithDecoupledOperations() throws Exception {

	      // read the Excel model from the data dir
	      String containerDigits = "04XY000001";
	      String filePath = getDataPathForTest( "testUtrInteractionOnContainerLiftWithDecoupledOperations" );
	      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
	      Serializable blockGkey = writeModelToDatabase( excelModel );

	      startHibernateWithAscUser();
	      try {
	          ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(true);
	      } finally {
	          endHibernate();
	      }
	      
	      // run the ASC scheduler
	      AscSchedulerTestResults results = runAscidSchedulerWithSolveContext( createSolveContext(blockGkey, getAscidConfigProvider()) );
	      results.assertSuccess();

	      // fetch the APS schedule for this test.
	      IAscModel resultsModel = results.getResultsModel();

	      // Since we are the only move in the model, this move must be next
	      IAscMove move = resultsModel.findFirstMoveForUnit( "04XY000001" );      
	      assertTrue("move should be next in line to dispatch", move.isAssigned() && move.getAssignedSequence() == 1);
	      Serializable moveGkey = move.getMoveGkey();
	      // Move WI's stage to PLANNED
	      updateWorkInstructionMoveStage( move.getWiGkey(),  WiMoveStageEnum.PLANNED );
	      
	      // dispatch the move   
	      runCheDispatcher();
	      
	      startHibernateWithAscUser();
	      try {
	    	  AscMove moveEntity = AscMove.get(moveGkey);
	  		  assertNotNull("cannot find asc move: " + moveGkey, moveEntity);
	  		  WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
	    		  
	  		  assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
	  		  // As elsewhere in the suite, a freshly dispatched assignment is expected in UNKNOWN
	  		  // before any crane event is sent.
	  		  assertEquals("move was not dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
	  		  
	  		  _ascTasks.processAscMovingToLiftContainer( wa, new Date() );
		       
		      Date liftTime = Calendar.getInstance().getTime();
		      // Both crane events run in the same session as the status check, the moving event
		      // first and the lift second.
		      _ascTasks.processAscContainerLifted( wa, null, null, liftTime );
	
	      }
	      finally {
	          endHibernate();
	      }

	      startHibernateWithAscUser();
	      try {
	    	  // Verify that container unit does not have an attached chassis activity once it is lifted.
	    	  UnitFinder unitFinder = (UnitFinder) Roastery.getBean( "unitFinder" );
	          Unit unit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), Container.findContainer( "04XY000001" ));
	          // After the lift the container must have no attached equipment of any kind, as
	          // checked through hasAnyAttachedUe.
	          assertFalse("Container unit should not have an attached chassis.", unit.hasAnyAttachedUe());
	          
	          UnitFacilityVisit ctrUfv = getUnitManager().
	                  findActiveUfvForUnitDigits("04XY000001");
	          UnitFacilityVisit chsUfv = getUnitManager().
	                  findActiveUfvForUnitDigits("04XYCHS001");
	          LOGGER.debug("Chassis pos: " + chsUfv.getUfvLastKnownPosition() );
	          LOGGER.debug("Container pos: " + ctrUfv.getUfvLastKnownPosition());

	          // The chassis must end at the container's last known position, as compared by
	          // isSamePosition.
	          assertTrue("The chassis's position should be the same as the container's last known position",
	                  ctrUfv.getUfvLastKnownPosition().isSamePosition(chsUfv.getUfvLastKnownPosition()));
	      } finally {
	          endHibernate();
	      }
	   }

	 /**
	  * Set path: after scheduling with the parameter on and dispatching without a PLANNED step,
	  * landing the container must leave it with a carriage unit. This is checked in the same
	  * session as the landing event.
	  */
	 public void testUtrInteractionOnContainerSetWithDecoupledOperations() throws Exception {

	      String filePath = getDataPathForTest( "testUtrInteractionOnContainerSetWithDecoupledOperations" );
	      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
	      Serializable blockGkey = writeModelToDatabase( excelModel );

	      startHibernateWithAscUser();
	      try {
	          ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(true);
	      } finally {
	          endHibernate();
	      }
	      
	      // run the ASC scheduler
	      AscSchedulerTestResults results = runAscidSchedulerWithSolveContext( createSolveContext(blockGkey, getAscidConfigProvider()) );
	      results.assertSuccess();

	      // fetch the APS schedule for this test.
	      IAscModel resultsModel = results.getResultsModel();
	      IAscMove move = resultsModel.findFirstMoveForUnit( "06XY000001" );
	      assertTrue("move should be next in line to dispatch", move.isAssigned() && move.getAssignedSequence() == 1);
	      Serializable moveGkey = move.getMoveGkey();
	      
	      // dispatch the move   
	      runCheDispatcher();
	      
	      startHibernateWithAscUser();
	      try {
	    	  AscMove moveEntity = AscMove.get(moveGkey);
	  		  assertNotNull("cannot find asc move: " + moveGkey, moveEntity);
	  		  WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
	    		  
	  		  assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);

	  		  Date setTime = Calendar.getInstance().getTime();
	  		  _ascTasks.processAscContainerLanded( wa, null, setTime );

		      UnitFinder unitFinder = (UnitFinder) Roastery.getBean( "unitFinder" );
			  Unit unit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), Container.findContainer( "06XY000001" ));
		      assertNotNull("Chassis should be attached to container.", unit.getUnitCarriageUnit());
	
	      }
	      finally {
	          endHibernate();
	      }
	   }
	  /**
	   * Tests that landing the container after the UTR interactions for the landing have been handled
	   * does not fail with an "equipment already attached" violation.
	  */
	  public void testAscContainerLandedUnitIsAlreadyAttached() throws Exception {

	      String filePath = getDataPathForTest( "testAscContainerLandedUnitIsAlreadyAttached" );
	      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
	      Serializable blockGkey = writeModelToDatabase( excelModel );

	      startHibernateWithAscUser();
	          // The parameter is switched on in a short session of its own before scheduling.
	          ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(true);
	      endHibernate();

	      // run the ASC scheduler
	      AscSchedulerTestResults results = runAscidSchedulerWithSolveContext( createSolveContext(blockGkey, getAscidConfigProvider()) );
	      results.assertSuccess();

	      // fetch the APS schedule for this test.
	      IAscModel resultsModel = results.getResultsModel();
	      IAscMove move = resultsModel.findFirstMoveForUnit( "06XY000001" );
	      Serializable moveGkey = move.getMoveGkey();

	      // dispatch the move
	      runCheDispatcher();

	      startHibernateWithAscUser();
	      Serializable waGkey = null;
	      // The move and its assignment are loaded in the session opened just above, which stays
	      // open through both landing calls.
	      AscMove moveEntity = AscMove.get(moveGkey);

	      assertNotNull( moveEntity );
	      WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
	      assertNotNull( wa );

	      waGkey = wa.getPrimaryKey();
	      // Handles the UTR side of the landing before the landing event itself; that order is
	      // what the test exercises.
	      ControlUtils.handleUtrInterationsForAscContainerLanded(wa);

	      try {
	          _ascTasks.processAscContainerLanded(wa, null, Calendar.getInstance().getTime());
	      } catch (BizViolation bv) {
	          LOGGER.info(bv);
	          // Only the equipment-already-attached key fails the test. Any other BizViolation is
	          // logged at INFO and the test goes on, while other exception types propagate.
	          if (InventoryPropertyKeys.UNITS__EQUIP_ALREADY_ATTACHED.equals(bv.getMessageKey())) {
	              fail ("BizViolation " + InventoryPropertyKeys.UNITS__EQUIP_ALREADY_ATTACHED.getKey() + " in processAscContainerLanded() after marry request" );
	          }
	      }

	      endHibernate();
	   }
     
     /**
	   * Tests decoupling of married cassette in Transfer zone during a inbound move 
	   * 
	   * @throws Exception
	   */

	  public void testInboundDecoupleMarriedCassetteInTransferZone() throws Exception {

	      String filePath = getDataPathForTest( "testInboundDecoupleMarriedCassetteInTransferZone" );

	      // Read the excel model and write an ASCID block
	      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
	      Serializable blockGkey = writeModelToDatabase( excelModel );
	      
	      startHibernateWithAscUser();
	      
		  try{
			  UnitFinder unitFinder = (UnitFinder) Roastery.getBean( "unitFinder" );

			  unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), Container.findContainer( "08XY000001" ));

			  // Create a chassis and move it to the TZ.
			  Chassis chs = findOrCreateTestChs("08XYCAS001");
			  if(chs != null){

				  EquipType eqtp = chs.getEqEquipType();
				  LOGGER.debug("Chassis is cassette? " + eqtp.isCassette());
					 
			      SearchResults results = null;
			      results = unitFinder.findUfvByExactDigits("08XY000001",true,false);
			      UnitFacilityVisit ufv = null;
			      UnitFacilityVisit chassisUfv = null;
			      LocPosition unitPos = null;
			     
			      if (results != null ) {
			    	  ufv =  (UnitFacilityVisit)HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey()); 
			    	  LocPosition pos = ufv.getLastYardPosition();
			    	  Long tier = pos.getPosTier();
			    	  
			    	  LOGGER.debug("Container at tier: " + tier.intValue() + "; posSlot = " + pos.getPosSlot() + "; posLocID = " + pos.getPosLocId() + "; posBin = " + pos.getPosBin());
			    	  // Only a container at tier 1 is repositioned; at any other tier unitPos
			    	  // stays null.
			    	  if (tier.intValue() == 1){
			    		  // create a position without the tier
			    		  int lastDot = pos.getPosSlot().lastIndexOf('.');
						  LocPosition yardPosNoTier = null;
	
						  if (lastDot > 0){
							  String posNoTier = pos.getPosSlot().substring(0, lastDot);
							  // The tierless position is built with basic length BASIC40, whatever
							  // the container's own length.
							  yardPosNoTier = LocPosition.createYardPosition(ContextHelper.getThreadYard(), posNoTier, null, EquipBasicLengthEnum.BASIC40, true);
						  }
						  unitPos = pos;
						  ufv.updateLastKnownPositionForCargo(yardPosNoTier);
						  pos = ufv.getLastYardPosition();
						  LOGGER.debug("Container now at posSlot = " + pos.getPosSlot());
					  }
				  
			      }
			      
			      Unit chsUnit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), chs);
			      
			      // With no active chassis unit, one is created as yard-born at the thread
			      // facility; otherwise the unit's currently active visit is used.
			      if (chsUnit == null){
			    	  chassisUfv = getUnitManager().createYardBornUnit(ContextHelper.getThreadFacility(), chs, null, null);
			      } else {
					chassisUfv =  chsUnit.getUnitActiveUfvNowActive();
				  }
				  UnitYardVisit uyv =  null;
				  UnitYardVisit chassisUyv =  null;
				  if (ufv != null){
				     uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
				  }
				
				  if (chassisUfv!= null){
					  chassisUyv =  chassisUfv.getUyvForYard(ContextHelper.getThreadYard());
					  LocPosition pos = chassisUfv.getLastYardPosition();
					  Long tier = pos.getPosTier();
					  LOGGER.debug("Chassis at tier: " + tier.intValue() + "; posSlot = " + pos.getPosSlot() + "; posLocID = " + pos.getPosLocId() + "; posBin = " + pos.getPosBin());
					  // The chassis takes the container's original position, which is null unless
					  // the container was found at tier 1.
					  chassisUfv.updateLastKnownPositionForCargo(unitPos);
					  pos = chassisUfv.getLastYardPosition();
					  tier = pos.getPosTier();
					  LOGGER.debug("Chassis now at tier: " + tier.intValue() + "; posSlot = " + pos.getPosSlot() + "; posLocID = " + pos.getPosLocId() + "; posBin = " + pos.getPosBin());
				  }
			  } else{
				  LOGGER.debug("Could not find or create chassis");
			  }
				  
		   } finally {
			         endHibernate();
			   }

	      
	     
	      AscSchedulerTestResults results = runAscidScheduler( blockGkey );

	      // make sure there weren't any errors
	      results.assertSuccess();

	      // fetch the model created by the ASC scheduler
	      IAscModel model = results.getResultsModel();
	      IAscWorker ascWorker = model.getWorkers().findByNameKey( "C08XYE" );

	      // verify the results
	      List<IAscMove> moves = ascWorker.getAssignedMoves();
	      // Every assigned move's instruction is moved to PLANNED before dispatch, and the start
	      // tier of each move is logged.
	      for (IAscMove mv: moves){
	    	  LOGGER.debug("Move for unit " + mv.getUnit().getUnitId() + " from tier " + mv.getStartWaypoint().getCoordinates().getTierIndex());
	    	  updateWorkInstructionMoveStage(mv.getWiGkey(),  WiMoveStageEnum.PLANNED);
	      }
	      assertNotNull(" AscMoves are not created by ASC Scheduler", moves);
	      assertEquals("There should be one AscMoves created ",1, moves.size() );

	      // dispatch the moves 
	      runCheDispatcher();
	      
	      IAscMove move = excelModel.findFirstMoveForUnit("08XY000001");

	      // The Serializable of the AscMove in the database is in the NEW_ASCMOVE_GKEY_PROPERTY
	      // property of the receival wave. However, if this is a live move, property does
	      // not exist, so use the serializable of the ascid move.
	      Serializable receivalMoveGkey = (Serializable) move.getOptionalProperty( "NEW_ASCMOVE_GKEY_PROPERTY" );
	      
	      if (receivalMoveGkey == null){
	    	  receivalMoveGkey = move.getMoveGkey();
	    	  LOGGER.debug("Couldn't find the ascmove gkey from optiona props; using this instead: " + receivalMoveGkey);
	      }
	      
	      // Verify the work assignments have been created
	      startHibernateWithAscUser();
	      try {
	    	  	AscMove ascMove = AscMove.get(receivalMoveGkey);
	    	  	WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
	    	  	LOGGER.debug("The move is from tier: " + ascMove.getAscmoveOriginTier());
		  		assertEquals("work assignment should have been dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
	      } finally {
	    	  	endHibernate();
	      }

	     
	   }  
  
  /**
   * Reads the InLsTz delivery workbook by its literal path instead of through the map. It checks
   * that the move's work instruction has an ITV work assignment and an assigned chassis, then
   * removes that ITV assignment. Scheduling and dispatch must then give an UNKNOWN assignment and
   * an outbound dispatch for C06XYE at E60021.1 without transfer-zone decking.
   */
  public void testDecoupledPrepositionedChassisInLsTz() throws Exception {

      String filePath = "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleUnitDeliveryInLsTz.xlsx";

      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
      Serializable blockGkey = writeModelToDatabase( excelModel );

      startHibernateWithAscUser();
      try {
         AscMove move000001 = findMoveForContainer( "06XY000001", blockGkey );
         WorkInstruction itvWi = move000001.getAscmoveWorkInstruction();
         assertTrue( "The wi referenced by the asc move should have an associated itv wa", itvWi.getWiItvWorkAssignment() != null );
         assertTrue( "The wi referenced by the asc move should have an assigned chassis id", itvWi.getWiAssignedChassId() != null );
         // Only the ITV work assignment is cleared; the assigned chassis id stays on the
         // instruction for the scheduler run.
         itvWi.updateWiItvWorkAssignment( null );
      } finally {
         endHibernate();
      }

      // run the ASC scheduler
      AscSchedulerTestResults results = runAscidScheduler( blockGkey );
      // make sure there weren't any errors
      results.assertSuccess();
      IAscModel model = results.getResultsModel();
      Serializable ascMoveGkey = model.findFirstMoveForUnit( "06XY000001" ).getMoveGkey();

      // dispatch the moves
      runCheDispatcher();

      assertWaStatusForAscMove( ascMoveGkey, WaStatusEnum.UNKNOWN );


      // The block gkey is cast to Long here and in the move-kind helper calls, so these tests rely
      // on writeModelToDatabase returning a Long.
      assertOutboundAscDispatchWithoutTzDecking( "06XY000001", (Long) blockGkey, "C06XYE", "E60021.1" );
   }
  
  /**
   * Runs the outbound decouple-chassis block twice. On the first run, as is, the transfer time
   * must be exactly one minute before the snapshot. The unit's next instruction is then turned
   * into a rail load and a railcar load due in ten minutes is planned; on the second run the
   * transfer time must fall before four minutes after the snapshot.
   */
  public void testAscTransferOutMoveEMTForDecoupledRailLoad() throws Exception {
	      final String theRailCarPos = "A-1";
	      final String theTrackPlan = "TRPL";
	      final String thePosOnRailCar = null;
	      final String theTrainCvId = "AGVTROUT01";
	      final String theRailCardCvId = "RAILOUT01";
	      final long theRailCarSeq = 1L;
 
	      String filePath = getDataPathForTest( "testDecoupledOutboundDecoupleChassisInTransferZone" );

	      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
	      Serializable blockGkey = writeModelToDatabase( excelModel );
	
	      // run the ASC scheduler
	      AscSchedulerTestResults results = runAscidScheduler( blockGkey );
	
	      // make sure there weren't any errors
	      results.assertSuccess();
	
	      // fetch the model created by the ASC scheduler
	      IAscModel model = results.getResultsModel();
	      IAscWorker ascWorker = model.getWorkers().findByNameKey( "C09XYE" );
	
	      // verify there is a AscMove created for an additional container is found.
	      List<IAscMove> moves = ascWorker.getAssignedMoves();
	      assertNotNull(" AscMoves are not created by ASC Scheduler", moves);
	      assertEquals("There should be one AscMoves created ",1, moves.size() );
	      assertNotNull("transfer times should be assigned for 09XY000001",  model.findFirstMoveForUnit("09XY000001").getTransportInterchangeTime());
	      
	      // Transfer time should be one minute before the snapshot time
	      assertEquals( "transfer times should match [snapshot time minus one minute] for 09XY000001", 
	    		  		new Date(model.getSnapshotTime().getTime() - TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES)),
	    		  		model.findFirstMoveForUnit("09XY000001").getTransportInterchangeTime());
	      

	      // All rail set-up runs inside one runnable for the yard session rather than between
	      // explicit start and end calls.
	      sessionForYard1111().invokeRunnable(() -> {
	          UnitFacilityVisit theUfv = getUnitManager().findActiveUfvForUnitDigits( "09XY000001" );
	          assertNotNull( theUfv );

	          UnitYardVisit ufvUyv = theUfv.getUyvForYard( ContextHelper.getThreadYard() );
	          assertNotNull( ufvUyv );

	          WorkInstruction firstWi = theUfv.getNextWorkInstruction();
	          assertNotNull( firstWi );

	          // Creates an outbound train visit and one railcar visit on it, first in sequence,
	          // with railcar type S2X20 at position A-1; both are then hydrated from their gkeys.
	          Serializable tvdGKey = ControlRailTestUtils.createTrainVisitDetails( theTrainCvId, TrainDirectionEnum.OUTBOUND );
	          Serializable railcarVisitGKey = ControlRailTestUtils.createRailcarVisit( tvdGKey,
	                                                                                   theRailCardCvId,
	                                                                                   theRailCarSeq,
	                                                                                   ControlRailTestUtils.RailCarTypeEnum.S2X20,
	                                                                                   theRailCarPos );

	          RailcarVisit railcarVisit = RailcarVisit.hydrate( railcarVisitGKey );

	          TrainVisitDetails trainVisitDetails = TrainVisitDetails.hydrate( tvdGKey );
	          trainVisitDetails.getCvdCv();

	          // A railcar position with no position on the car and a null date.
	          LocPosition railcarPos = LocPosition.createRailcarPosition( railcarVisit, thePosOnRailCar, (Date)null );

	          Che qcChe = ControlTestUtils.initQcChe( "RGC1", theTrackPlan );
	          PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId( qcChe.getCheId(), ContextHelper.getThreadYard() );

	          // Move the test container to railcar.
	          WorkInstruction loadWi = ControlRailTestUtils.planUnitRailLoad(ufvUyv, railcarPos, pow);
	          // The rail load's estimated move time is ten minutes after the current wall-clock
	          // time, not after the spreadsheet snapshot.
	          loadWi.setEstimatedMoveTime( ControlTestUtils.incrementByMinute( new Date( ), 10 ) );

	          // The container's existing next instruction, not the new rail load, is the one
	          // switched to move kind RailLoad.
	          firstWi.updateWiMoveKind( WiMoveKindEnum.RailLoad );
	        }).throwIfError();

	        AscSchedulerTestResults results1 = runAscidScheduler( blockGkey );
	        // make sure there weren't any errors
	        results1.assertSuccess();
	        // fetch the model created by the ASC scheduler
	        IAscModel model1 = results1.getResultsModel();
	        IAscWorker ascWorker1 = model1.getWorkers().findByNameKey( "C09XYE" );
	        // verify there is a AscMove created for an additional container is found.
	        List<IAscMove> moves1 = ascWorker1.getAssignedMoves();
	        assertNotNull(" AscMoves are not created by ASC Scheduler", moves1);
	        assertEquals("There should be one AscMoves created ",1, moves1.size() );
	        assertNotNull("transfer times should be assigned for 09XY000001",  model1.findFirstMoveForUnit("09XY000001").getTransportInterchangeTime());

	        // Transfer time should be earlier than four minutes after the snapshot time
	        Date expectedTime = new Date(model1.getSnapshotTime().getTime() + TimeUnit.MINUTES.toMillis(4));
	        assertTrue("unexpected transport interchange time",
	        		expectedTime.after( model1.findFirstMoveForUnit("09XY000001").getTransportInterchangeTime() ));
	   }
  
  /**
   * Makes both containers' moves rail loads, with 09XY000001 due in 30 minutes and 09XY000002 due
   * in 10. After scheduling, the assignment for 09XY000002's move must be PENDING_DISPATCH.
   */
  public void testRehandleMoveTimeEarlierButTruckInTpForRailLoads() throws Exception {
      final String theRailCarPos = "A-1";
      final String theTrackPlan = "TRPL";
      final String thePosOnRailCar = null;
      final String theTrainCvId = "AGVTROUT01";
      final String theRailCardCvId = "RAILOUT01";
      final long theRailCarSeq = 1L;
 
      String filePath = getDataPathForTest( "testRehandleForOutboundWhenChassisInTransferZone" );

      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
      Serializable blockGkey = writeModelToDatabase( excelModel );

      updateWiMoveKindForContainerMove("09XY000001", (Long) blockGkey,  WiMoveKindEnum.RailLoad, 30);
      updateWiMoveKindForContainerMove("09XY000002", (Long) blockGkey,  WiMoveKindEnum.RailLoad, 10);
         
      // run the ASC scheduler
      AscSchedulerTestResults results = runAscidScheduler( blockGkey );
      // make sure there weren't any errors
      results.assertSuccess();
      // fetch the model created by the ASC scheduler
      IAscModel model = results.getResultsModel();
      
      IAscMove ascMove = model.findFirstMoveForUnit("09XY000002");
      assertNotNull("Rehandle Asc Move not found", ascMove);
      
      Serializable ascMoveGkey = ascMove.getMoveGkey();
      assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);
  }
  
  /**
   * Same workbook as the previous test with the estimated move times swapped, 10 minutes for
   * 09XY000001 and 30 for 09XY000002; the expected status for 09XY000002's move is again
   * PENDING_DISPATCH.
   */
  public void testRehandleMoveTimeLaterTruckInTpForRailLoads() throws Exception {
      final String theRailCarPos = "A-1";
      final String theTrackPlan = "TRPL";
      final String thePosOnRailCar = null;
      final String theTrainCvId = "AGVTROUT01";
      final String theRailCardCvId = "RAILOUT01";
      final long theRailCarSeq = 1L;
 
      String filePath = getDataPathForTest( "testRehandleForOutboundWhenChassisInTransferZone" );

      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
      Serializable blockGkey = writeModelToDatabase( excelModel );

      updateWiMoveKindForContainerMove("09XY000001", (Long) blockGkey,  WiMoveKindEnum.RailLoad, 10);
      updateWiMoveKindForContainerMove("09XY000002", (Long) blockGkey,  WiMoveKindEnum.RailLoad, 30);
      
      // run the ASC scheduler
      AscSchedulerTestResults results = runAscidScheduler( blockGkey );
      // make sure there weren't any errors
      results.assertSuccess();
      // fetch the model created by the ASC scheduler
      IAscModel model = results.getResultsModel();
      
      IAscMove ascMove = model.findFirstMoveForUnit("09XY000002");
      assertNotNull("Rehandle Asc Move not found", ascMove);
     
      Serializable ascMoveGkey = ascMove.getMoveGkey();
      assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);

  }
  
  /**
   * With EMTs of 10 and 30 minutes on this workbook, the scheduler must succeed yet return a null
   * results model.
   */
  public void testRehandleCreatedBasedOnEmtWhenNoneTruckAtTp() throws Exception {
      final String theRailCarPos = "A-1";
      final String theTrackPlan = "TRPL";
      final String thePosOnRailCar = null;
      final String theTrainCvId = "AGVTROUT01";
      final String theRailCardCvId = "RAILOUT01";
      final long theRailCarSeq = 1L;
 
      String filePath = getDataPathForTest( "testrehandleCreatedBasedOnEmtWhenNoneTruckAtTp" );

      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
      Serializable blockGkey = writeModelToDatabase( excelModel );

      updateWiMoveKindForContainerMove("09XY000001", (Long) blockGkey,  WiMoveKindEnum.RailLoad, 10);
      updateWiMoveKindForContainerMove("09XY000002", (Long) blockGkey,  WiMoveKindEnum.RailLoad, 30);
      
      // run the ASC scheduler
      AscSchedulerTestResults results = runAscidScheduler( blockGkey );
      // make sure there weren't any errors
      results.assertSuccess();
      // fetch the model created by the ASC scheduler
      IAscModel model = results.getResultsModel();
     
      assertNull("IAscModel not found", model);
  }
  
  /**
   * Same EMT offsets on another workbook: here both moves exist, with 09XY000002 first in sequence
   * and 09XY000001 second.
   */
  public void testRehandleCreatedBasedOnEmtWhenBothTruckAtTp() throws Exception {
      final String theRailCarPos = "A-1";
      final String theTrackPlan = "TRPL";
      final String thePosOnRailCar = null;
      final String theTrainCvId = "AGVTROUT01";
      final String theRailCardCvId = "RAILOUT01";
      final long theRailCarSeq = 1L;
 
      String filePath = getDataPathForTest( "testRehandleCreatedBasedOnEmtWhenBothTruckAtTp" );

      IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filePath );
      Serializable blockGkey = writeModelToDatabase( excelModel );

      updateWiMoveKindForContainerMove("09XY000001", (Long) blockGkey,  WiMoveKindEnum.RailLoad, 10);
      updateWiMoveKindForContainerMove("09XY000002", (Long) blockGkey,  WiMoveKindEnum.RailLoad, 30);
      
      // run the ASC scheduler
      AscSchedulerTestResults results = runAscidScheduler( blockGkey );
      // make sure there weren't any errors
      results.assertSuccess();
      // fetch the model created by the ASC scheduler
      IAscModel model = results.getResultsModel();
      IAscMove aboveMove = model.findFirstMoveForUnit("09XY000002");
      assertNotNull("There should be Asc move", aboveMove);
     
      assertTrue(aboveMove.getAssignedSequence() == 1);
      
      IAscMove belowMove = model.findFirstMoveForUnit("09XY000001");
      assertNotNull("There should be Asc move", belowMove);
     
      assertTrue(belowMove.getAssignedSequence() == 2);
  }
  
	/**
	 * Runs in the yard session runnable. It finds the block's move for the container and asserts
	 * that the move and its work instruction exist. It then sets the instruction's move kind and
	 * an estimated move time inEmt minutes after the current wall-clock time, so 30 at 10:00 gives
	 * 10:30. The tests call it after writing the block and before running the scheduler.
	 */
	protected void updateWiMoveKindForContainerMove(@NotNull String inContainerId, @NotNull Long inBlockGkey, @NotNull WiMoveKindEnum inMoveKind, int inEmt) {
		sessionForYard1111().invokeRunnable(() -> {
			AscMove move = findMoveForContainer(inContainerId, inBlockGkey);
			assertNotNull("A move should have been written for '" + inContainerId + "'", move);
			WorkInstruction wi = move.getAscmoveWorkInstruction();
			assertNotNull("A work instruction should be referenced by " + move + " for '" + inContainerId + "'", wi);
			wi.updateWiMoveKind(inMoveKind);
			wi.setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), inEmt));
		}).throwIfError();
	}
  
  /**
   * One crane-event handler per suite instance, called directly by the tests to send
   * moving-to-lift, lift and landing events for a work assignment.
   */
  private final AscTasks _ascTasks = new AscTasks();
  /**
   * Static, so every instance of the suite logs through the same logger, which setUp raises
   * through getLogger.
   */
  private static final Logger LOGGER = Logger.getLogger(AscidDecoupledUtrMoveSaTestSuite.class);
   
}
