/*
 * Drives one container through a simulated vessel load and checks that the quay crane's work
 * assignment ends COMPLETED. The test dispatches the carry work instruction, then feeds the AGV
 * task handlers the events they would get on a trip from the ASC to the crane. It then sends crane
 * position-update messages in a fixed order: Lift and Set on the crane, identify the unit, Lift
 * from the portal, and Set on the vessel. The overrides fix the crane, vessel visit, unit and
 * reference ids, and `_data` holds the shared test data that `reset` loads.
 */
package com.talbero.control.webservice.qrcas;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtQcToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvExitedOrigin;
import com.talbero.control.business.taskhandlers.agv.HandleAgvInitializeOrder;
import com.talbero.control.business.taskhandlers.agv.HandleAgvLoadedAtAsc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvOrderSent;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToQcToUnload;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This test suite tests the Carina side of Portal and API work for Unit Position Update CAS - QRAPI AMQ messages from QC.
 *
 */
public class CasUnitPositionUpdateLoadSaTestSuite extends BaseCasUnitPositionUpdateTestCase {

  public CasUnitPositionUpdateLoadSaTestSuite(String inS) {
    super(inS);
  }

  public void testUnitPositionUpdateMessageLoad() throws BizViolation {
    WorkAssignment wa = null;
    startHibernateAtYard1111();
    try {
      // Dispatching inside a session gives the work assignment whose gkey seeds the first group of
      // handlers; a BizViolation fails the test before any messages are sent.
      wa = _data.dispatchCarryWi();
    } catch (BizViolation bv) {
      failOnException("could not dispatch", bv);
    } finally {
      endHibernate();
    }
    assertNotNull(wa);

    // The first map carries the gkey of the dispatched assignment and drives the handlers up to
    // loading at the ASC.
    Map<String, Object> inMap1 = handlerInputMap(wa.getWorkassignmentGkey());
    executeTaskHandler( new HandleAgvInitializeOrder(), inMap1);
    executeTaskHandler( new HandleAgvOrderSent(), inMap1);
    executeTaskHandler( new HandleAgvTravelToAscToLoad(), inMap1);
    executeTaskHandler( new HandleAgvExitedOrigin(), inMap1);
    executeTaskHandler( new HandleAgvAtAscToLoad(), inMap1);
    executeTaskHandler( new HandleAgvLoadedAtAsc(), inMap1);

    // The second map uses the carry assignment's gkey from the test data, so these handlers run
    // against that assignment for the trip to the crane.
    Map<String, Object> inMap2 = handlerInputMap(_data.getCarryWaGkey());
    executeTaskHandler( new HandleAgvInitializeOrder(), inMap2);
    executeTaskHandler( new HandleAgvOrderSent(), inMap2);
    executeTaskHandler( new HandleAgvTravelToQcToUnload(), inMap2);
    executeTaskHandler( new HandleAgvExitedOrigin(), inMap2);
    executeTaskHandler( new HandleAgvAtQcToUnload(), inMap2);

    // -------- end of AGV task handler simulation ---------------------

    sendAndTestPositionUpdate("Lift", "S", "YRD1111", "QC101", "C", "C",
        "", "", "", "", "", "", "", "QC101", null);

    sendAndTestPositionUpdate("Set", "P", "YRD1111", "QC101", "WS", "C",
        "", "S", "YRD1111", "QC101", "C", "C", "", "QC101WC.1", null);

    // The unit's last known position is set by hand to the crane slot named in the previous Set
    // message, so identification finds the unit at the crane.
    try {
      startHibernateAtYard1111();
      LocPosition qcPosition = LocPosition.createYardPosition(getYrd1111(), "QC101WC.1", null, null, true);
      assertNotNull(qcPosition);
      _data.getUfv().updateLastKnownPositionForCargo(qcPosition);

    } finally {
      endHibernate();
    }
    // Identification must happen before the unit leaves the crane; the test waits for the matching
    // UCID event before going on.
    invokeWSForUnitCaptureAndVerify("Identify", null, null, "A");
    waitForEcEvent(getQcName(), "UCID", getQcRefId(), null);

    startHibernateAtYard1111();
    UnitFacilityVisit ufv = _data.getUfv();
    WorkInstruction wi = ufv.getNextWorkInstruction();
    WorkAssignment qcWa = wi.getWiCheWorkAssignment();
    assertNotNull(qcWa);
    // Only the gkey is kept, because the entity belongs to a session that closes next and must be
    // reloaded later.
    long qcWaGkey = qcWa.getWorkassignmentGkey();
    WaStatusEnum qcWaStatus = qcWa.getWorkassignmentStatusEnum();
    assertNotNull(qcWaStatus);
    endHibernate();

    sendAndTestPositionUpdate("Lift", "O", "YRD1111", "QC101",
        "C", "C",
        "", "", "", "", "", "", "", "QC101", null);

    // The vessel Set expects slot 010182, which is the fields 01, 01 and 82 joined together.
    sendAndTestPositionUpdate("Set", "V", "C11", "A", "01", "01", "82", "O",
        "YRD1111", "QC101", "C", "C", "", "010182", "010182");
    // The pause gives completion processing time to run before the assignment is reloaded.
    sleep(5);

    startHibernateAtYard1111();
    // The assignment is fetched again by gkey in a new session, so the status read reflects any
    // changes made after the earlier read.
    WorkAssignment qcWaAfterCompletion = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, Long.valueOf(qcWaGkey));
    WaStatusEnum qcWaStatusAfterCompletion = qcWaAfterCompletion.getWorkassignmentStatusEnum();
    endHibernate();

    assertNotNull(qcWaStatusAfterCompletion);
    LOGGER.info(qcWaStatusAfterCompletion);
    assertEquals(WaStatusEnum.COMPLETED, qcWaStatusAfterCompletion);
  }
  
  /**
   * Wraps a single work assignment gkey as a field map and turns it into handler input.
   */
  private Map<String,Object> handlerInputMap( Serializable inWorkAssignmentGkey ) {
    Map<MetafieldId, Serializable> waFieldMap = new HashMap<>();
    waFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWorkAssignmentGkey);
    return handlerInputMapInner( waFieldMap );
  }

  /**
   * Builds a DB_ENTITY_UPDATED bus event for WorkAssignment inside a session, so the thread user
   * context is available. It returns the event under the WORKFLOW_EVENT key, the only entry in the
   * map.
   */
  private Map<String,Object> handlerInputMapInner( Map<MetafieldId, Serializable> inParams) {
    startHibernateAtYard1111();
    BaseBusEvent baseBusEvent = new BaseBusEvent(
        ContextHelper.getThreadUserContext(),
        BusEventTypeEnum.DB_ENTITY_UPDATED.getName(),
        "WorkAssignment",
        ArgoField.WORKASSIGNMENT_GKEY,
        inParams );
    endHibernate();

    Map<String, Object> theMap = new HashMap<>();
    theMap.put("WORKFLOW_EVENT", baseBusEvent);
    return theMap;
  }

  /**
   * Runs each handler in its own session; a BizViolation fails the test with its localized message
   * and the session is still ended.
   */
  private void executeTaskHandler( IWorkflowTaskHandler inTaskHandler, Map<String, Object> inParms ) {
    try {
      startHibernateAtYard1111();
      inTaskHandler.execute(inParms);

    } catch (BizViolation bv) {
      failOnException(bv.getLocalizedMessage(), bv);
      return;

    } finally {
      endHibernate();
    }
  }

  @Override
  protected String getVesselVisitId() {
    return "C11";
  }

  @Override
  protected String getQcName() {
    return "QC101";
  }

  @Override
  protected String getQcRefId() {
    return "QC101_TEST0000001_REF";
  }

  @Override
  protected Long getQcTransId() {
    return BasicVesselLoadJobTestData.QC_TRANS_ID;
  }

  @Override
  protected String getUnitId() {
    return "TEST0000001";
  }

  @Override
  protected UnitFacilityVisit getUfv() {
    return _data.getUfv();
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
  }

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  /**
   * `_data` is assigned only here, so every method that reads it assumes this has already run.
   */
  @Override
  protected void reset() throws BizViolation {
    _data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    _data.reset();
  }

  private static final Logger LOGGER = Logger.getLogger(CasUnitPositionUpdateLoadSaTestSuite.class);

  private BaseSingleCntrMoveTestData _data;
}
