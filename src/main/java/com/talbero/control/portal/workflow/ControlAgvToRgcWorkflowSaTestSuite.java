package com.talbero.control.portal.workflow;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.data.BasicRailDschJobTestData;
import com.talbero.control.data.BasicRailLoadJobTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Drives the AGV workflows through the rail jobs by publishing ECI events one at a time, checking
 * the work assignment, work instruction and CHE job step states after each event.
 */
public class ControlAgvToRgcWorkflowSaTestSuite extends BaseControlWorkflowTestCaseForSingles {
  private static final String YARD_MODEL_CODE = "45002E";
  public ControlAgvToRgcWorkflowSaTestSuite(String inName) {
    super(inName);
  }
  @Override
      protected void setUp() throws Exception {
    super.setUp();
    // The yard model has to be switched before the facility session opens, so the temporary TZ
    // decker below is created against this model.
    changeModelForYard1111(YARD_MODEL_CODE);   
    startHibernateAtFcy111();
    final Serializable tzDeckerGKey = DeckingTestUtils.createTemporaryTzDecker("78RM", 
        DeckingTestUtils.TransferPointTypeEnum.ANY);
    // Setup fails here, before any test runs, if the decker could not be created.
    assertNotNull("Temporary TZ Decker could not be created!", tzDeckerGKey);    
    endHibernate();
    
    // The rack suitability check logs at DEBUG, so its decisions show up when a test fails.
    Logger.getLogger("com.talbero.inventory.business.units.UnitRackSuitabilityCheck").setLevel(Level.DEBUG);
    LOGGER.setLevel(Level.DEBUG);
  }
     
  /**
   * This test passes as long as rail load setup throws nothing.
   */
  public void testUnitLoaded() throws Exception {
    assertTrue(true);
    LOGGER.debug("Test testBasicAscToAgvToRgcMove Started");
    LOGGER.debug("AgvReceiveFromAsc started");
    setupRailLoadData(true);
    LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
  }  
      
  public void testBasicAscToAgvToRgcMove() throws Exception {
    LOGGER.debug("Test testBasicAscToAgvToRgcMove Started");
    LOGGER.debug("AgvReceiveFromAsc started");
    setupRailLoadData(true);
    LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
    // Before launch the assignment is UNKNOWN, the WI is PLANNED and the CHE is IDLE; each event
    // below advances exactly one of these.
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    // The same map is passed with every event until a new work assignment is created for the next
    // leg.
    Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED,CheJobStepStateEnum.IDLE);
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertWorkflowIsActive();        
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
    // Completing the receive leg moves the WI to CARRY_UNDERWAY but leaves the CHE step at the
    // row.
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertWorkflowIsComplete();
    LOGGER.debug("AgvReceiveFromAsc completed");
    //We have 1 WI
    assertLadenItvDispatched();
    //WI is not assigned to any work assignments 
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);     
    
    //AgvDeliverToRgc test start
    LOGGER.debug("AgvDeliverToRgc started");
    //a new work assignment and laden itv is created
    eventMap = handlerInputMap(_data.getCarryWaGkey());
    // The map is rebuilt because the delivery leg runs on a new work assignment.
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToRgc");
    //workflow moves from UNKNOWN to SENDING status
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    //ECI receives work assignment and informs the system by SENT events
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // The first pair of buffer events comes before ORDER_ACCEPTED. The workflow is not waiting for
    // them, so it must ignore them.
    assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
    //AGV is told to move from the inbound parallel buffer queue to the receiving lane of the intersection
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
    assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
    //AGV is ready to move from the inbound parallel buffer queue to the receiving lane of the intersection
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);
    //AGV is moving from the inbound parallel buffer queue to the receiving lane
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    // ORDER_ACCEPTED is the event that moves the CHE to TORAILTODROPCNTR.
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TORAILTODROPCNTR    );

    //AGV is told to enter intersection
    assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN);
    //AGV is entered the intersection
    publishEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN, eventMap);
    // EXITED_ORIGIN changes no state, but after it the workflow waits for the second
    // PBUFFER_ENTERED.
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY,
        CheJobStepStateEnum.TORAILTODROPCNTR);

    assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
    //AGV is told to move from the intersection to the outbound parallel buffer queue
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
    // Only this second, awaited PBUFFER_ENTERED moves the CHE to ATPARALLELBUFFER.
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY,
        CheJobStepStateEnum.ATPARALLELBUFFER);

    assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
    //AGV is ready to move from the intersection to the outbound parallel buffer queue
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);
    //AGV is moving from the intersection to the outbound parallel buffer queue.
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY,
        CheJobStepStateEnum.ATPARALLELBUFFER);

    // The third pair of buffer events comes after the workflow has stopped waiting for them, so it
    // must not change state.
    assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
    //AGV is told to move from the outbound parallel buffer queue to the rail.
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
    assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
    //AGV is ready to move from the outbound parallel buffer queue to the rail
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);


    //AGV arrives at rail
    publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
    // AT_DESTINATION at the rail moves the CHE to ATRAILTODROPCNTR.
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY,
        CheJobStepStateEnum.ATRAILTODROPCNTR);

    // The workflow must still be active here, so that ORDER_COMPLETED is what ends it.
    assertWorkflowIsActive();

    //Agv order is completed
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
    // Completing the delivery leg completes the WI and frees the CHE, unlike the receive leg.
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

    assertWorkflowIsComplete();
    LOGGER.debug("AgvDeliverToRgc completed");
  }  
  
  /**
   * The discharge path reverses the load path: the AGV receives from the RGC at the rail and then
   * delivers to the ASC row.
   */
  public void testBasicRgcToAgvToAscMove() throws BizViolation {
    LOGGER.debug("AgvReceiveFromRgc started");
    setupRailDischargeData(true);
    LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromRgc");
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);


    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);


    // As in the delivery to the rail, the first buffer pair comes before ORDER_ACCEPTED and must
    // be ignored.
    assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
    //AGV is told to move from the inbound parallel buffer queue to the receiving lane of the intersection
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
    assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
    //AGV is ready to move from the inbound parallel buffer queue to the receiving lane of the intersection
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);

    //AGV is moving from the inbound parallel buffer queue to the receiving lane
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED,
        CheJobStepStateEnum.TORAILTOCOLLECTCNTR);
    //AGV is told to enter intersection
    assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN);
    //AGV is entered the intersection
    publishEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED,
        CheJobStepStateEnum.TORAILTOCOLLECTCNTR);

    assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);

    //AGV is told to move from the intersection to the outbound parallel buffer queue
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED,
        CheJobStepStateEnum.ATPARALLELBUFFER);

    assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
    //AGV is available to move from the intersection to the outbound parallel buffer queue
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED,
        CheJobStepStateEnum.ATPARALLELBUFFER);

    assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
    //AGV is told to move from the outbound parallel buffer queue to the rail
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
    assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
    //AGV is moving from the rail
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);

    //fire at destination event
    publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);

    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED,
        CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);

    //AGV ready for rgc unloaded request
    handleRgcUnloadedToAgv();
    
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY,
        CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);

    assertWorkflowIsActive();

    //then Order is completed
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);

    // Here ORDER_COMPLETED only completes the assignment, since the WI is already CARRY_UNDERWAY.
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY,
        CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);

    assertWorkflowIsComplete();
    LOGGER.debug("AgvReceiveFromRgc completed");
    
    //We have 1 WI
    assertLadenItvDispatched();
    //WI is not assigned to any work assignments 
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);     
    
    //AgvDeliverToAsc test start
    LOGGER.debug("AgvDeliverToAsc started");
    //a new work assignment and laden itv is created
    eventMap = handlerInputMap(_data.getCarryWaGkey());
    // The delivery to the ASC uses no parallel buffer events and goes straight from ORDER_ACCEPTED
    // to AT_DESTINATION.
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToAsc");
    //workflow moves from UNKNOWN to SENDING status
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);

    //ECI receives work assignment and informs the system by SENT events
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);

    //On the way...
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);

    //AGV arrives at row
    publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);

    assertWorkflowIsActive();

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

    assertWorkflowIsComplete();
    LOGGER.debug("AgvDeliverToAsc completed");    
  }  

  /**
   * This test starts each workflow by publishing DB_ENTITY_CREATED instead of calling
   * assertWorkflowLaunched. The SENDING state that follows shows the launch took place.
   */
  public void testAbortAgvToRgcMove() throws Exception {
    LOGGER.debug("Test testAbortAgvToRgcMove Started");
    LOGGER.debug("AgvReceiveFromAsc started");
    setupRailLoadData(true);
    LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
    publishEvent(BusEventTypeEnum.DB_ENTITY_CREATED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertWorkflowIsActive();
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY,
        CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertWorkflowIsComplete();
    LOGGER.debug("AgvReceiveFromAsc completed");
    assertLadenItvDispatched();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY,
        CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    LOGGER.debug("AgvDeliverToRgc started");
    eventMap = handlerInputMap(_data.getCarryWaGkey());
    publishEvent(BusEventTypeEnum.DB_ENTITY_CREATED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY,
        CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TORAILTODROPCNTR);

    //laden delivery is aborted on the way to the rail
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, eventMap);
    // An abort while laden keeps the WI at CARRY_UNDERWAY, returns the CHE to IDLE and ends the
    // workflow.
    assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
    assertWorkflowIsComplete();
    LOGGER.debug("AgvDeliverToRgc (Laden) Aborted");
  }

  /**
   * The receive order is aborted before any container is picked up.
   */
  public void testAbortAgvReceiveFromRgc() throws BizViolation {
    LOGGER.debug("testAbortAgvReceiveFromRgc started");
    setupRailDischargeData(true);
    LOGGER.debug("AgvReceiveFromRgc started");
    LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromRgc");
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TORAILTOCOLLECTCNTR);

    //order is aborted on the way to the rail
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, eventMap);
    // Because the unload never happened, the WI stays PLANNED after the abort.
    assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertWorkflowIsComplete();
    LOGGER.debug("AgvReceiveFromRgcAborted completed");
  }

  private void setupRailLoadData(final boolean inMoveEqTo1stTz) throws BizViolation {
    startHibernateAtYard1111();

    // Each test starts from the default rail load job, reset in its own session and committed
    // before the carry is dispatched in a second session.
    _data = BasicRailLoadJobTestData.getDefaultData();
    _data.reset();

    endHibernate();

    startHibernateAtYard1111();

    // Dispatch the single carry
    _data.dispatchCarryWi();

    // Move container to TZ
    if (inMoveEqTo1stTz) {
      // Every caller passes true, so the container is already at the first TZ before any workflow
      // starts.
      _data.performMoveTo1stTz();
    }
    else {
      _data.getMoveTo1stTz();
    }

    endHibernate();
  }

  private void setupRailDischargeData(final boolean inDispatchCarryWi) throws BizViolation {
    startHibernateAtYard1111();

    // The discharge data is reset and committed in a separate session from the dispatch, the same
    // way as the load data.
    _data = BasicRailDschJobTestData.getDefaultData();
    _data.reset();

    endHibernate();

    startHibernateAtYard1111();
    // When false, the carry WI stays undispatched.
    if (inDispatchCarryWi) {
      _data.dispatchCarryWi();
    }
    endHibernate();
  }

  /**
   * Raised to DEBUG in setUp so the step messages in each test are written.
   */
  private static final Logger LOGGER = Logger.getLogger(ControlAgvToRgcWorkflowSaTestSuite.class);
}
