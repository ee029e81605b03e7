/*
 * Tests for marking a discharged unit facility visit (UFV) as misidentified and then fixing that
 * by moving its discharge history onto the actual unit. Each test prepares units through the
 * shared AGV discharge test data. It drives the container to some stage of a quay crane discharge
 * and marks the expected UFV through the unit manager's markDischargeMisidentified. It then calls
 * the control manager's fixMisidentificationOfDischargeUnit, checking either the BizViolation key
 * or the state of both visits afterwards. Entities are hydrated again by gkey in each new
 * Hibernate session rather than passed across sessions. Move history captured just before the fix
 * is the expected history for the actual unit.
 */
package com.talbero.control.business.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.taskhandlers.agv.IAgvTaskDelegate;
import com.talbero.control.business.taskhandlers.asc.IAscTaskDelegate;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.autodb.N4EciPositionOnCheAdapter;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.InventoryPropertyKeys;
import com.talbero.inventory.ServicesMovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.MoveEvent;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.portal.IInventoryBizFacade;
import com.talbero.services.ServicesField;
import com.talbero.services.business.api.EventManager;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each public test method starts with resetTestData and/or purgeUnit, so the fixed equipment id
 * "RMCU3748299" and the shared test-data units start fresh for every test.
 */
public class ResolveContainerMisidentificationSaTestSuite extends BaseControlTestCase {

  /**
   * Takes the test method name in the JUnit 3 constructor form and hands it to the base case.
   */
  public ResolveContainerMisidentificationSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  public void setUp() throws Exception {
    super.setUp();
    // The CHE gkeys are static, so this block runs only while any of the three is still null,
    // normally on the first test. Later instances reuse the cached gkeys and event type instead of
    // rebuilding the yard.
    if (_fetchCheGkey == null || _carryCheGkey == null || _putCheGkey == null) {
      // Automation features and event distribution are switched off before the first Hibernate
      // session opens, so the setup below runs with both disabled.
      AutomationTestUtils.disableAutomationFeatures();
      // Event distribution is turned off for this test case.
      EventBusTestUtils.setEventDistribution(false);
      startHibernateAtYard1111();
      // Builds the yard and CHEs in the shared test data. The fetch, carry and put gkeys are
      // copied into static fields so later instances can pass them back to initUnits in
      // resetTestData.
      _testData.initYardAndChes();
      _fetchCheGkey = _testData.getFetchCheGkey();
      _carryCheGkey = _testData.getCarryCheGkey();
      _putCheGkey = _testData.getPutCheGkey();
      // A separate CHE with id UTR_ID is created here. Its gkey is kept for
      // markWiCarryUnderwayOnTT, which builds a work assignment on it.
      Che che = ControlTestUtils.initUTRChe(UTR_ID);
      _ttCheGkey = che.getCheGkey();
      // The UNIT_MISIDENTIFIED event type is looked up once by key and used by every helper that
      // looks for or counts misidentification events.
      _eventType = EventType.findEventType(EventEnum.UNIT_MISIDENTIFIED.getKey());
      endHibernate();
    }

    // Extension callbacks log at TRACE during each test. tearDown lowers the code extension level
    // again through ControlTestUtils.
    Logger codeExtLogger = Logger.getLogger(AbstractExtensionCallback.class.getName());
    codeExtLogger.setLevel(Level.TRACE);

    ControlTestUtils.setCodeExtensionLogLevel(Level.TRACE);

    // Runs before every test: it purges all moves and history and reinitializes stack status for
    // both destination blocks, so move histories and stacks from earlier tests do not leak into
    // comparisons.
    startHibernateAtYard1111();
    purgeMovesAndHistory();
    ControlTestUtils.initializeStackStatusForBlock(_testData.getDestinationAscBlockName());
    ControlTestUtils.initializeStackStatusForBlock(_testData.getDestinationAscBlockTzName());
    endHibernate();
  }

  @Override
  protected void tearDown() throws Exception {
    // The base tear-down runs first, then the code extension log level is lowered from the TRACE
    // set in setUp.
    super.tearDown();
    ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
  }

  /**
   * Simplest case: the reset test-data UFV can be marked, and this leaves an unacknowledged
   * UNIT_MISIDENTIFIED event on its unit.
   */
  public void testMarkUfvMisidentified() throws BizViolation {
    resetTestData();
    startHibernateAtYard1111();
    Serializable ufvGkey = _testData.getUfvGkey();
    endHibernate();
    markUfvMisidentified(ufvGkey);
    assertUfvMarkedMisidentified(ufvGkey);
  }

  /**
   * A second mark while the first event is still unacknowledged must fail with
   * UNACKNOWLEDGED_UNIT_MISIDENTIFIED_EXISTS. The count check then shows the failed call added no
   * event, leaving exactly 1.
   */
  public void testMarkMisidentifiedNotAllowedIfAlreadyMarked() throws BizViolation {
    resetTestData();
    startHibernateAtYard1111();
    Serializable ufvGkey = _testData.getUfvGkey();
    endHibernate();
    markUfvMisidentified(ufvGkey);
    assertUfvMarkedMisidentified(ufvGkey);
    markUfvMisidentifiedFails(ufvGkey, InventoryPropertyKeys.UNACKNOWLEDGED_UNIT_MISIDENTIFIED_EXISTS);
    assertUnacknowledgedUnitMisidentifiedEventCount(ufvGkey, 1);
  }

  /**
   * Unit created in the yard with a generic truck visit as the first carrier argument, which the
   * test name treats as the arrival carrier. Marking such a unit is expected to be refused.
   */
  public void testMarkMisidentifiedFailsForUfvArrivedViaTruck() throws BizViolation {
    purgeUnit("RMCU3748299");
    startHibernateAtYard1111();
    Complex complex = ContextHelper.getThreadComplex();
    UnitYardVisit uyv = ControlTestUtils.createUnitInYard(
        "RMCU3748299", "4200", "010201",
        UfvTransitStateEnum.S40_YARD, CarrierVisit.getGenericTruckVisit(complex),
        CarrierVisit.getGenericVesselVisit(complex));
    // The session is closed and a new one opened, so the visit below is hydrated by primary key
    // from stored state instead of reusing the entity from the previous session.
    endHibernate();
    startHibernateAtYard1111();
    UnitFacilityVisit ufv = UnitYardVisit.hydrate(uyv.getPrimaryKey()).getUyvUfv();
    Serializable ufvGkey = ufv.getUfvGkey();
    // Preconditions: the unit has no planned position and is active. The later failure therefore
    // comes from the arrival carrier and not from these.
    assertNull("Planned position should be null", ufv.getFinalPlannedPosition());
    assertTrue("Unit should be active in yard", ufv.getUfvUnit().isActive());
    endHibernate();

    // The expected key is UNIT_MISIDENTIFIED_EVENT_NOT_ALLOWED. markUfvMisidentifiedFails also
    // fails the test if the mark succeeds.
    markUfvMisidentifiedFails(ufvGkey, InventoryPropertyKeys.UNIT_MISIDENTIFIED_EVENT_NOT_ALLOWED);
  }

  /**
   * Same as the truck case but with a generic train visit as the first carrier argument; the same
   * refusal key is expected.
   */
  public void testMarkMisidentifiedFailsForUfvArrivedViaRail() throws BizViolation {
    purgeUnit("RMCU3748299");
    startHibernateAtYard1111();
    Complex complex = ContextHelper.getThreadComplex();
    UnitYardVisit uyv = ControlTestUtils.createUnitInYard(
        "RMCU3748299", "4200", "010201",
        UfvTransitStateEnum.S40_YARD, CarrierVisit.getGenericTrainVisit(complex),
        CarrierVisit.getGenericVesselVisit(complex));
    endHibernate();
    startHibernateAtYard1111();
    UnitFacilityVisit ufv = UnitYardVisit.hydrate(uyv.getPrimaryKey()).getUyvUfv();
    Serializable ufvGkey = ufv.getUfvGkey();
    assertNull("Planned position should be null", ufv.getFinalPlannedPosition());
    assertTrue("Unit should be active in yard", ufv.getUfvUnit().isActive());
    endHibernate();

    markUfvMisidentifiedFails(ufvGkey, InventoryPropertyKeys.UNIT_MISIDENTIFIED_EVENT_NOT_ALLOWED);
  }

  /**
   * Counterpart to the truck and rail tests: with a vessel visit as the first carrier argument,
   * the same in-yard unit can be marked.
   */
  public void testMarkUfvInYardAsMisidentified() throws BizViolation {
    purgeUnit("RMCU3748299");
    startHibernateAtYard1111();
    Complex complex = ContextHelper.getThreadComplex();
    UnitYardVisit uyv = ControlTestUtils.createUnitInYard(
        "RMCU3748299", "4200", "010201",
        UfvTransitStateEnum.S40_YARD, CarrierVisit.getGenericVesselVisit(complex),
        CarrierVisit.getGenericTruckVisit(complex));
    endHibernate();
    startHibernateAtYard1111();
    UnitFacilityVisit ufv = UnitYardVisit.hydrate(uyv.getPrimaryKey()).getUyvUfv();
    Serializable ufvGkey = ufv.getUfvGkey();
    assertNull("Planned position should be null", ufv.getFinalPlannedPosition());
    assertTrue("Unit should be active in yard", ufv.getUfvUnit().isActive());
    endHibernate();

    markUfvMisidentified(ufvGkey);
    assertUfvMarkedMisidentified(ufvGkey);
  }

  /**
   * The test-data UFV is never marked here, so fixing it against the new unit must fail with
   * MISIDENTIFIED_EVENT_NOT_FOUND. The first gkey argument is the misidentified visit and the
   * second the actual one.
   */
  public void testFixMisidentificationWithoutMisidentifiedEvent() throws BizViolation {
    resetTestData();
    purgeUnit("RMCU3748299");
    startHibernateAtYard1111();
    UnitYardVisit uyv = ControlTestUtils.createUnitInYard("RMCU3748299", "4200",
        "010201", UfvTransitStateEnum.S40_YARD);
    UnitFacilityVisit ufv = uyv.getUyvUfv();
    Serializable ufvGkey = ufv.getUfvGkey();
    assertNull("Planned position should be null", ufv.getFinalPlannedPosition());
    endHibernate();
    assertUfvFixMisidentificationFails(_testData.getUfvGkey(), ufvGkey, ControlPropertyKeys.MISIDENTIFIED_EVENT_NOT_FOUND);
  }

  /**
   * Marks the test-data UFV, then sets the acknowledged time on the returned event. A fix must
   * then refuse with MISIDENTIFIED_EVENT_ALREADY_ACKNOWLEDGED.
   */
  public void testFixMisidentificationWithAnAcknowledgedEvent() throws BizViolation {
    resetTestData();
    purgeUnit("RMCU3748299");
    startHibernateAtYard1111();
    UnitYardVisit uyv = ControlTestUtils.createUnitInYard("RMCU3748299", "4200",
        "010201", UfvTransitStateEnum.S40_YARD);
    UnitFacilityVisit ufv = uyv.getUyvUfv();
    Serializable ufvGkey = ufv.getUfvGkey();
    assertNull("Planned position should be null", ufv.getFinalPlannedPosition());
    endHibernate();

    markUfvMisidentified(_testData.getUfvGkey());
    Event event = assertUfvMarkedMisidentified(_testData.getUfvGkey());

    startHibernateAtYard1111();
    // The event came from a closed session, so it is hydrated again before its acknowledged field
    // is written and committed by endHibernate.
    event = Event.hydrate(event.getPrimaryKey());
    event.setFieldValue(ServicesField.EVNT_ACKNOWLEDGED, ArgoUtils.timeNow());
    endHibernate();
    assertUfvFixMisidentificationFails(_testData.getUfvGkey(), ufvGkey, ControlPropertyKeys.MISIDENTIFIED_EVENT_ALREADY_ACKNOWLEDGED);
  }

  /**
   * The actual unit is created on the vessel of the test-data carrier visit and never discharged,
   * so the fix is expected to fail with FIX_MISIDENTIFICATION_NOT_ALLOWED_UNIT_NOT_DISCHARGED.
   */
  public void testFixMisidentificationFailsForMisidentifiedUnitOnVessel() throws BizViolation {
    resetTestData();
    purgeUnit("RMCU3748299");

    startHibernateAtYard1111();
    UnitYardVisit uyv =
        ControlTestUtils.createUnitOnVessel("RMCU3748299", "4200",
            _testData.getCvId(), "030282");
    UnitFacilityVisit ufv = uyv.getUyvUfv();
    Serializable ufvGkey = ufv.getUfvGkey();
    endHibernate();

    markUfvMisidentified(_testData.getUfvGkey());
    assertUfvMarkedMisidentified(_testData.getUfvGkey());
    assertUfvFixMisidentificationFails(
        _testData.getUfvGkey(), ufvGkey, ControlPropertyKeys.FIX_MISIDENTIFICATION_NOT_ALLOWED_UNIT_NOT_DISCHARGED);
  }

  /**
   * The test-data unit is moved by the QC onto its platform and identified while its work
   * assignment is still open. The expected key shows the active work assignment is what gets
   * reported, even though the actual unit is also still on the vessel.
   */
  public void testFixMisidentificationFailsForMisidentifiedUnitOnPlatform() throws BizViolation {
    resetTestData();
    purgeUnit("RMCU3748299");

    startHibernateAtYard1111();
    UnitYardVisit uyv =
        ControlTestUtils.createUnitOnVessel("RMCU3748299", "4200",
            _testData.getCvId(), "030282");
    UnitFacilityVisit ufv = uyv.getUyvUfv();
    Serializable ufvGkey = ufv.getUfvGkey();

    // These four steps must run in this order inside one session: dispatch, vessel to main
    // trolley, trolley to platform, then identification on the same work assignment.
    WorkAssignment wa = _testData.dispatchQcMove();
    _testData.moveFromVesselToMainTrolley(wa);
    _testData.moveFromMainTrolleyToQcPlatform(wa);
    _testData.identifyContainer(wa);
    endHibernate();

    markUfvMisidentified(_testData.getUfvGkey());
    assertUfvMarkedMisidentified(_testData.getUfvGkey());
    assertUfvFixMisidentificationFails(
        _testData.getUfvGkey(), ufvGkey, ControlPropertyKeys.FIX_MISIDENTIFICATION_NOT_ALLOWED_WITH_ACTIVE_WA);
  }

  /**
   * Drives the test-data unit through QC discharge onto an AGV, delivery to the ASC, the ASC lift
   * and the AGV unload. The ASC is left carrying the work instruction when the fix is tried, which
   * must fail as in transit.
   */
  public void testFixMisidentificationFailsIfCarriedByAsc() throws BizViolation {
    resetTestData();
    purgeUnit("RMCU3748299");
    startHibernateAtYard1111();
    UnitYardVisit uyv =
        ControlTestUtils.createUnitOnVessel("RMCU3748299", "4200",
            _testData.getCvId(), "030282");
    UnitFacilityVisit ufv = uyv.getUyvUfv();
    Serializable ufvGkey = ufv.getUfvGkey();
    endHibernate();

    startHibernateAtYard1111();
    WorkAssignment itvReceiveWa = _testData.dispatchCarryWi();
    processQcDischargeOnAgv(itvReceiveWa);
    endHibernate();

    startHibernateAtYard1111();
    // The receive work assignment is hydrated again by gkey because it was loaded in the previous,
    // now closed, session. The delivery assignment must exist for the following ASC steps.
    WorkAssignment itvDeliverWa = getControlDispatcher().dispatchItvIfLaden(
        WorkAssignment.hydrate(itvReceiveWa.getWorkassignmentGkey()), true);
    assertNotNull(itvDeliverWa);
    processAgvArriveAtAscToUnload(itvDeliverWa);
    processAscLiftContainerOffAgv();
    processAgvUnloadedAtAsc(itvDeliverWa);
    endHibernate();

    startHibernateAtYard1111();
    // Confirms the put CHE really holds the unit's next work instruction before marking, so the
    // in-transit failure is tied to that state.
    assertCheIsCarryingWis(_testData.getPutChe(), _testData.getUfv().getNextWorkInstruction());
    endHibernate();

    markUfvMisidentified(_testData.getUfvGkey());
    assertUfvMarkedMisidentified(_testData.getUfvGkey());
    assertUfvFixMisidentificationFails(
        _testData.getUfvGkey(), ufvGkey, ControlPropertyKeys.FIX_MISIDENTIFICATION_NOT_ALLOWED_IN_TRANSIT);
  }

  /**
   * Discharges to the apron, then markWiCarryUnderwayOnTT puts the carry instruction under way on
   * the UTR CHE. The fix must fail as in transit.
   */
  public void testFixMisidentificationFailsIfCarriedByTT() throws BizViolation {
    resetTestData();
    purgeUnit("RMCU3748299");
    startHibernateAtYard1111();
    UnitYardVisit uyv =
        ControlTestUtils.createUnitOnVessel("RMCU3748299", "4200",
            _testData.getCvId(), "030282");
    UnitFacilityVisit ufv = uyv.getUyvUfv();
    Serializable ufvGkey = ufv.getUfvGkey();
    endHibernate();

    startHibernateAtYard1111();
    processQcDischargeOnApron();
    markWiCarryUnderwayOnTT();
    endHibernate();

    markUfvMisidentified(_testData.getUfvGkey());
    assertUfvMarkedMisidentified(_testData.getUfvGkey());
    assertUfvFixMisidentificationFails(
        _testData.getUfvGkey(), ufvGkey, ControlPropertyKeys.FIX_MISIDENTIFICATION_NOT_ALLOWED_IN_TRANSIT);
  }

  /**
   * After QC discharge onto the AGV, both the AGV delivery and an inbound ASC move are dispatched
   * but not carried out. The fix must refuse because of active work assignments.
   */
  public void testFixMisidentificationFailsWithActiveAscAndAgvWa() throws BizViolation {
    resetTestData();
    purgeUnit("RMCU3748299");
    startHibernateAtYard1111();
    UnitYardVisit uyv =
        ControlTestUtils.createUnitOnVessel("RMCU3748299", "4200",
            _testData.getCvId(), "030282");
    UnitFacilityVisit ufv = uyv.getUyvUfv();
    Serializable ufvGkey = ufv.getUfvGkey();
    endHibernate();

    startHibernateAtYard1111();
    WorkAssignment itvReceiveWa = _testData.dispatchCarryWi();
    processQcDischargeOnAgv(itvReceiveWa);
    endHibernate();

    startHibernateAtYard1111();
    WorkAssignment itvDeliverWa = getControlDispatcher().dispatchItvIfLaden(
        WorkAssignment.hydrate(itvReceiveWa.getWorkassignmentGkey()), true);
    assertNotNull(itvDeliverWa);
    dispatchInboundAscMove();
    endHibernate();

    markUfvMisidentified(_testData.getUfvGkey());
    assertUfvMarkedMisidentified(_testData.getUfvGkey());
    assertUfvFixMisidentificationFails(
        _testData.getUfvGkey(), ufvGkey, ControlPropertyKeys.FIX_MISIDENTIFICATION_NOT_ALLOWED_WITH_ACTIVE_WA);
  }

  /**
   * Only the AGV delivery assignment is dispatched and left open. This is enough for the fix to
   * fail with FIX_MISIDENTIFICATION_NOT_ALLOWED_WITH_ACTIVE_WA.
   */
  public void testFixMisidentificationFailsWithActiveAgvWa() throws BizViolation {
    resetTestData();
    purgeUnit("RMCU3748299");
    startHibernateAtYard1111();
    UnitYardVisit uyv =
        ControlTestUtils.createUnitOnVessel("RMCU3748299", "4200",
            _testData.getCvId(), "030282");
    UnitFacilityVisit ufv = uyv.getUyvUfv();
    Serializable ufvGkey = ufv.getUfvGkey();
    endHibernate();

    startHibernateAtYard1111();
    WorkAssignment itvReceiveWa = _testData.dispatchCarryWi();
    processQcDischargeOnAgv(itvReceiveWa);
    endHibernate();

    startHibernateAtYard1111();
    WorkAssignment itvDeliverWa = getControlDispatcher().dispatchItvIfLaden(
        WorkAssignment.hydrate(itvReceiveWa.getWorkassignmentGkey()), true);
    assertNotNull(itvDeliverWa);
    endHibernate();

    markUfvMisidentified(_testData.getUfvGkey());
    assertUfvMarkedMisidentified(_testData.getUfvGkey());
    assertUfvFixMisidentificationFails(
        _testData.getUfvGkey(), ufvGkey, ControlPropertyKeys.FIX_MISIDENTIFICATION_NOT_ALLOWED_WITH_ACTIVE_WA);
  }

  /**
   * Successful fix with the discharged unit set down on the apron. The actual unit, created on the
   * vessel with no move history, must end in the yard at slot "APRN" with the captured history
   * copied to it.
   */
  public void testFixMisidentificationUnitInApron() throws BizViolation {
    resetTestData();
    purgeUnit("RMCU3748299");
    startHibernateAtYard1111();
    UnitYardVisit uyv =
        ControlTestUtils.createUnitOnVessel("RMCU3748299", "4200",
            _testData.getCvId(), "030282");
    UnitFacilityVisit ufv = uyv.getUyvUfv();
    Serializable ufvGkey = ufv.getUfvGkey();
    assertTrue("No move event should exist for " + ufv, MoveEvent.getMoveHistory(ufv).isEmpty());
    endHibernate();
    startHibernateAtYard1111();
    processQcDischargeOnApron();
    // Captured straight after the discharge and before the mark or fix, so it holds the
    // misidentified unit's moves. assertMoveHistoryForActualUnit uses it as the expected list.
    _moveEvents = MoveEvent.getMoveHistory(_testData.getUfv());
    endHibernate();
    markUfvMisidentified(_testData.getUfvGkey());
    assertUfvMarkedMisidentified(_testData.getUfvGkey());
    // Both calls open their own session. The check afterwards verifies the misidentified visit was
    // rolled back to inbound on the vessel.
    fixMisidentification(_testData.getUfvGkey(), ufvGkey);
    assertUfvMisidentificationFixed(_testData.getUfvGkey(), ufvGkey);

    startHibernateAtYard1111();
    UnitFacilityVisit actualUfv = UnitFacilityVisit.hydrate(ufvGkey);
    assertEquals(
        "UnitFacilityVisit position should be ", "APRN",
        actualUfv.getUfvLastKnownPosition().getPosSlot());
    assertEquals(
        "UnitFacilityVisit transit state should be ", UfvTransitStateEnum.S40_YARD, actualUfv.getUfvTransitState());
    assertMoveHistoryForActualUnit(actualUfv, _moveEvents);
    endHibernate();
  }

  /**
   * Successful fix after the unit reaches the ASC stack. The AGV delivers, unloads at the ASC and
   * the ASC moves it from the transfer zone, so the actual unit must end at the test-data
   * destination slot.
   */
  public void testFixMisidentificationUnitInAscStack() throws BizViolation {
    resetTestData();
    purgeUnit("RMCU3748299");
    startHibernateAtYard1111();
    UnitYardVisit uyv =
        ControlTestUtils.createUnitOnVessel("RMCU3748299", "4200",
            _testData.getCvId(), "030282");
    UnitFacilityVisit ufv = uyv.getUyvUfv();
    Serializable ufvGkey = ufv.getUfvGkey();
    assertTrue("No move event should exist for " + ufv, MoveEvent.getMoveHistory(ufv).isEmpty());
    endHibernate();

    startHibernateAtYard1111();
    WorkAssignment itvReceiveWa = _testData.dispatchCarryWi();
    processQcDischargeOnAgv(itvReceiveWa);
    endHibernate();

    startHibernateAtYard1111();
    WorkAssignment itvDeliverWa = getControlDispatcher().dispatchItvIfLaden(
        WorkAssignment.hydrate(itvReceiveWa.getWorkassignmentGkey()), true);
    assertNotNull(itvDeliverWa);
    processAgvArriveAtAscToUnload(itvDeliverWa);
    processAgvUnloadedAtAsc(itvDeliverWa);
    // The ASC move out of the transfer zone completes the yard placement. The history captured
    // next therefore includes the moves after the discharge as well.
    processAscPerformMoveFromTz();
    _moveEvents = MoveEvent.getMoveHistory(_testData.getUfv());
    endHibernate();

    markUfvMisidentified(_testData.getUfvGkey());
    assertUfvMarkedMisidentified(_testData.getUfvGkey());
    fixMisidentification(_testData.getUfvGkey(), ufvGkey);
    assertUfvMisidentificationFixed(_testData.getUfvGkey(), ufvGkey);

    startHibernateAtYard1111();
    UnitFacilityVisit actualUfv = UnitFacilityVisit.hydrate(ufvGkey);
    assertEquals(
        "UnitFacilityVisit position should be ", _testData.getDestination(),
        actualUfv.getUfvLastKnownPosition().getPosSlot());
    assertEquals(
        "UnitFacilityVisit transit state should be ", UfvTransitStateEnum.S40_YARD, actualUfv.getUfvTransitState());
    assertMoveHistoryForActualUnit(actualUfv, _moveEvents);
    endHibernate();
  }

  /**
   * The unit is marked while still on the AGV, then delivered to a transfer zone set up with
   * racks, and an inbound ASC move is dispatched. The fix first fails because of that active ASC
   * assignment. It succeeds once the assignment is cancelled, and the unit's slot matches the
   * transfer-zone ECI position.
   */
  public void testFixMisidentificationUnitOnRack() throws BizViolation {
    resetTestData();
    purgeUnit("RMCU3748299");
    startHibernateAtYard1111();
    UnitYardVisit uyv =
        ControlTestUtils.createUnitOnVessel("RMCU3748299", "4200",
            _testData.getCvId(), "030282");
    UnitFacilityVisit ufv = uyv.getUyvUfv();
    Serializable ufvGkey = ufv.getUfvGkey();
    assertTrue("No move event should exist for " + ufv, MoveEvent.getMoveHistory(ufv).isEmpty());
    endHibernate();

    startHibernateAtYard1111();
    WorkAssignment itvReceiveWa = _testData.dispatchCarryWi();
    processQcDischargeOnAgv(itvReceiveWa);
    endHibernate();

    markUfvMisidentified(_testData.getUfvGkey());
    assertUfvMarkedMisidentified(_testData.getUfvGkey());

    startHibernateAtYard1111();
    WorkAssignment itvDeliverWa = getControlDispatcher()
        .dispatchItvIfLaden(WorkAssignment.hydrate(itvReceiveWa.getWorkassignmentGkey()), true);
    assertNotNull(itvDeliverWa);
    // Racks must be set up for the destination transfer zone before the AGV arrives, since arrival
    // and unload below take place there.
    ControlTestUtils.setupRacks(_testData.getDestinationTzName());
    processAgvArriveAtAscToUnload(itvDeliverWa);
    processAgvUnloadedAtAsc(itvDeliverWa);
    dispatchInboundAscMove();
    _moveEvents = MoveEvent.getMoveHistory(_testData.getUfv());
    endHibernate();

    assertUfvFixMisidentificationFails(
        _testData.getUfvGkey(), ufvGkey, ControlPropertyKeys.FIX_MISIDENTIFICATION_NOT_ALLOWED_WITH_ACTIVE_WA);

    startHibernateAtYard1111();
    // The ASC assignment is found through the unit's next work instruction. Cancelling it removes
    // the only active assignment that blocked the fix at the assertion just above.
    WorkAssignment ascWa = _testData.getUfv().getNextWorkInstruction().getWiCheWorkAssignment();
    getControlDispatcher().cancelDispatch(ascWa, "Soft Reset", ArgoUtils.timeNow());
    endHibernate();

    fixMisidentification(_testData.getUfvGkey(), ufvGkey);
    assertUfvMisidentificationFixed(_testData.getUfvGkey(), ufvGkey);

    startHibernateAtYard1111();
    // The expected slot comes from the same transfer-zone ECI slot that processAgvUnloadedAtAsc
    // used as the arrival position.
    EciPosition eciPosition = _testData.getEciPositionFor(_testData.getAutoDbPosWsTzSlot());
    UnitFacilityVisit actualUfv = UnitFacilityVisit.hydrate(ufvGkey);
    assertEquals(
        "UnitFacilityVisit position should be ", eciPosition.getLocPosition().getPosSlot(),
        actualUfv.getUfvLastKnownPosition().getPosSlot());
    assertEquals(
        "UnitFacilityVisit transit state should be ", UfvTransitStateEnum.S40_YARD, actualUfv.getUfvTransitState());
    assertMoveHistoryForActualUnit(actualUfv, _moveEvents);
    endHibernate();
  }

  /**
   * The actual unit has no work instruction of its own. After the AGV delivery dispatch is
   * cancelled, the fix with CENTER and FWD must create a new instruction in the carry
   * instruction's work queue. That instruction is carried by the carry CHE and positioned at the
   * EQPC logical block.
   */
  public void testFixMisidentificationUnitOnAgvWithoutWI() throws BizViolation {
    resetTestData();
    purgeUnit("RMCU3748299");
    startHibernateAtYard1111();
    UnitYardVisit uyv =
        ControlTestUtils.createUnitOnVessel("RMCU3748299", "4200",
            _testData.getCvId(), "030282");
    UnitFacilityVisit ufv = uyv.getUyvUfv();
    Serializable ufvGkey = ufv.getUfvGkey();
    // Precondition: the actual unit starts with no work instruction, so any instruction found
    // after the fix was created by the fix itself.
    assertNull("Not expecting any work instruction for " + ufv, ufv.getNextWorkInstruction());

    // The carry instruction's work queue gkey is saved so the new instruction can later be checked
    // to have been placed in that same queue.
    WorkQueue workQueue = _testData.getCarryWi().getWiWorkQueue();
    Long wqGkey = workQueue.getWqGkey();
    assertTrue("No move event should exist for " + ufv, MoveEvent.getMoveHistory(ufv).isEmpty());
    endHibernate();

    startHibernateAtYard1111();
    WorkAssignment itvReceiveWa = _testData.dispatchCarryWi();
    processQcDischargeOnAgv(itvReceiveWa);
    _moveEvents = MoveEvent.getMoveHistory(_testData.getUfv());
    endHibernate();

    markUfvMisidentified(_testData.getUfvGkey());
    assertUfvMarkedMisidentified(_testData.getUfvGkey());

    startHibernateAtYard1111();
    WorkAssignment itvDeliverWa = getControlDispatcher().dispatchItvIfLaden(WorkAssignment.hydrate(itvReceiveWa.getWorkassignmentGkey()), true);
    assertNotNull(itvDeliverWa);
    // Cancelling the delivery dispatch leaves the AGV holding the unit with no active assignment,
    // the state in which the fix is allowed here.
    getControlDispatcher().cancelDispatch(itvDeliverWa, "Soft Reset", ArgoUtils.timeNow());
    endHibernate();

    fixMisidentification(_testData.getUfvGkey(), ufvGkey, CarryPositionEnum.CENTER, DoorDirectionEnum.FWD);
    assertUfvMisidentificationFixed(_testData.getUfvGkey(), ufvGkey);

    startHibernateAtYard1111();
    ufv = UnitFacilityVisit.hydrate(ufvGkey);
    WorkInstruction actualUfvWi = ufv.getNextWorkInstruction();
    assertNotNull("Expecting a work instruction for " + ufv, actualUfvWi);
    assertCheIsCarryingWis(_testData.getCarryChe(), actualUfvWi);
    LocPosition ufvLastKnownPos = ufv.getUfvLastKnownPosition();
    LocPosition wiPosition = actualUfvWi.getWiPosition();
    assertEquals(
        "The new work instruction should be created in the WorkQueue", wqGkey, actualUfvWi.getWiWorkQueue().getWqGkey());
    assertTrue(
        "Wi position is not EC (pos=" + wiPosition.getPosSlot() + ")",
        wiPosition.isSamePosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC)));
    // The expected operational position id is computed by the same ECI adapter for the carry CHE
    // with the same carry position and door direction that were passed to the fix.
    String eciPosOnItv = new N4EciPositionOnCheAdapter
        (ContextHelper.getThreadUserContext(), _testData.getCarryCheGkey(), CarryPositionEnum.CENTER, DoorDirectionEnum.FWD).getPosition();
    assertEquals("Carry Position on Che should be ", eciPosOnItv, ufvLastKnownPos.getPosOperationalPosId());
    assertTrue("Last known position should be QC transfer zone position", ufvLastKnownPos.isQcTransferZonePosition());

    assertMoveHistoryForActualUnit(ufv, _moveEvents);
    endHibernate();
  }

  /**
   * Same setup as the AGV case without a work instruction, but the carry instruction's work queue
   * is switched to inactive after the cancel. With no active queue for a new instruction, the fix
   * must fail with FIX_MISIDENTIFICATION_CANNOT_PLACE_UNIT_ON_AHT.
   */
  public void testFixMisidentificationUnitOnAgvWithoutWIInInactiveWq() throws BizViolation {
    resetTestData();
    purgeUnit("RMCU3748299");
    //Create unit
    startHibernateAtYard1111();
    UnitYardVisit uyv =
        ControlTestUtils.createUnitOnVessel("RMCU3748299", "4200",
            _testData.getCvId(), "030282");
    UnitFacilityVisit ufv = uyv.getUyvUfv();
    Serializable ufvGkey = ufv.getUfvGkey();
    assertNull("Not expecting any work instruction for " + ufv, ufv.getNextWorkInstruction());

    WorkQueue workQueue = _testData.getCarryWi().getWiWorkQueue();
    Long wqGkey = workQueue.getWqGkey();
    endHibernate();

    startHibernateAtYard1111();
    WorkAssignment itvReceiveWa = _testData.dispatchCarryWi();
    processQcDischargeOnAgv(itvReceiveWa);
    endHibernate();

    markUfvMisidentified(_testData.getUfvGkey());
    assertUfvMarkedMisidentified(_testData.getUfvGkey());

    startHibernateAtYard1111();
    WorkAssignment itvDeliverWa = getControlDispatcher().dispatchItvIfLaden(WorkAssignment.hydrate(itvReceiveWa.getWorkassignmentGkey()), true);
    assertNotNull(itvDeliverWa);
    getControlDispatcher().cancelDispatch(itvDeliverWa, "Soft Reset", ArgoUtils.timeNow());
    // The queue is loaded by its saved gkey in this session, and its inactive flag is stored when
    // the session ends, before the fix runs.
    workQueue = (WorkQueue) HibernateApi.getInstance().load(WorkQueue.class, wqGkey);
    workQueue.setActive(false);
    endHibernate();

    assertUfvFixMisidentificationFails(
        _testData.getUfvGkey(), ufvGkey, ControlPropertyKeys.FIX_MISIDENTIFICATION_CANNOT_PLACE_UNIT_ON_AHT);
    endHibernate();
  }

  /**
   * The actual unit gets a discharge plan to "020135" at the point of work of the fetch CHE's
   * crane. After the fix, that planned instruction must be the one reused, keeping its position,
   * now carried by the carry CHE, with the unit's door direction set to FWD.
   */
  public void testFixMisidentificationUnitOnAgvWithDischPlan() throws BizViolation {
    resetTestData();
    purgeUnit("RMCU3748299");
    //Create unit
    startHibernateAtYard1111();
    // The point of work is looked up by the fetch CHE's id as the crane id, in the current yard,
    // and handed to planUnitDsch with the position.
    PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(_testData.getFetchChe().getCheId(), ContextHelper.getThreadYard());
    UnitYardVisit uyv =
        ControlTestUtils.createUnitOnVessel("RMCU3748299", "4200",
            _testData.getCvId(), "030282");
    WorkInstruction wi = ControlTestUtils.planUnitDsch(uyv, "020135", pow);
    UnitFacilityVisit ufv = uyv.getUyvUfv();
    Serializable ufvGkey = ufv.getUfvGkey();
    assertTrue("No move event should exist for " + ufv, MoveEvent.getMoveHistory(ufv).isEmpty());
    endHibernate();

    startHibernateAtYard1111();
    WorkAssignment itvReceiveWa = _testData.dispatchCarryWi();
    processQcDischargeOnAgv(itvReceiveWa);
    _moveEvents = MoveEvent.getMoveHistory(_testData.getUfv());
    endHibernate();

    markUfvMisidentified(_testData.getUfvGkey());
    assertUfvMarkedMisidentified(_testData.getUfvGkey());

    startHibernateAtYard1111();
    WorkAssignment itvDeliverWa = getControlDispatcher().dispatchItvIfLaden(WorkAssignment.hydrate(itvReceiveWa.getWorkassignmentGkey()), true);
    assertNotNull(itvDeliverWa);
    getControlDispatcher().cancelDispatch(itvDeliverWa, "Soft Reset", ArgoUtils.timeNow());
    endHibernate();

    fixMisidentification(_testData.getUfvGkey(), ufvGkey, CarryPositionEnum.FWD, DoorDirectionEnum.FWD);
    assertUfvMisidentificationFixed(_testData.getUfvGkey(), ufvGkey);

    startHibernateAtYard1111();
    ufv = UnitFacilityVisit.hydrate(ufvGkey);
    // The planned instruction is hydrated again by primary key, so it can be compared with the
    // unit's next instruction in the current session.
    wi = WorkInstruction.hydrate(wi.getPrimaryKey());
    LocPosition ufvLastKnownPos = ufv.getUfvLastKnownPosition();
    WorkInstruction actualUfvWi = ufv.getNextWorkInstruction();
    assertEquals("Expecting the same work instruction for " + ufv, wi, actualUfvWi);
    assertTrue(
        "Wi position should remain same",
        wi.getWiPosition().isSamePosition(actualUfvWi.getWiPosition()));
    assertCheIsCarryingWis(_testData.getCarryChe(), actualUfvWi);

    String eciPosOnItv = new N4EciPositionOnCheAdapter(ContextHelper.getThreadUserContext(),
        _testData.getCarryCheGkey(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD).getPosition();
    assertEquals("Carry Position on Che should be ", eciPosOnItv, ufvLastKnownPos.getPosOperationalPosId());
    assertTrue("Last known position should be platform position", ufvLastKnownPos.isQcTransferZonePosition());
    assertEquals("Door direction of UFV should be", DoorDirectionEnum.FWD, ufv.getUfvDoorDirection());

    assertMoveHistoryForActualUnit(ufv, _moveEvents);
    endHibernate();
  }

  /**
   * The actual unit is purged and never created again, so no active unit with that id exists. The
   * inventory facade reports UNIT_INSPECTOR_FOUND_NO_ACTIVE_UNITS in the message collector instead
   * of throwing.
   */
  public void testFixMisidentificationFailsForUnknownUnit() throws BizViolation{
    resetTestData();
    purgeUnit("RMCU3748299");
    startHibernateAtYard1111();
    processQcDischargeOnApron();
    endHibernate();

    markUfvMisidentified(_testData.getUfvGkey());
    assertUfvMarkedMisidentified(_testData.getUfvGkey());

    IInventoryBizFacade inventoryBizFacade =
        (IInventoryBizFacade) PortalApplicationContext.getBean("inventoryBizFacade");
    UserContext uc = getTestUserContextAtYrd1111();
    MessageCollector mc = MessageCollectorFactory.createMessageCollector();

    // This path passes the equipment id rather than a UFV gkey, with null carry position and door
    // direction, and the result is read only from the message collector.
    inventoryBizFacade.fixMisidentificationOfDischargeUnit(
        uc, mc, (Long) _testData.getUfvGkey(), "RMCU3748299", null, null);
    assertTrue("Expecting a biz violation ",
        mc.containsMessage(InventoryPropertyKeys.UNIT_INSPECTOR_FOUND_NO_ACTIVE_UNITS));
  }

  /**
   * Like the ASC-carry case, except the put CHE's active assignment is aborted after the AGV
   * unload. The put CHE still holds the work instruction, so the fix is still refused as in
   * transit.
   */
  public void testFixMisidentificationFailsIfCarriedByAscWithAbortedWa() throws BizViolation {
    resetTestData();
    purgeUnit("RMCU3748299");
    startHibernateAtYard1111();
    UnitYardVisit uyv =
        ControlTestUtils.createUnitOnVessel("RMCU3748299", "4200",
            _testData.getCvId(), "030282");
    UnitFacilityVisit ufv = uyv.getUyvUfv();
    Serializable ufvGkey = ufv.getUfvGkey();
    endHibernate();

    startHibernateAtYard1111();
    WorkAssignment itvReceiveWa = _testData.dispatchCarryWi();
    processQcDischargeOnAgv(itvReceiveWa);
    endHibernate();

    markUfvMisidentified(_testData.getUfvGkey());
    assertUfvMarkedMisidentified(_testData.getUfvGkey());

    startHibernateAtYard1111();
    WorkAssignment itvDeliverWa = getControlDispatcher().dispatchItvIfLaden(
        WorkAssignment.hydrate(itvReceiveWa.getWorkassignmentGkey()), true);
    assertNotNull(itvDeliverWa);
    processAgvArriveAtAscToUnload(itvDeliverWa);
    processAscLiftContainerOffAgv();
    processAgvUnloadedAtAsc(itvDeliverWa);

    // The active assignment is found for the put CHE and must exist before the abort. The test
    // would otherwise pass without checking the aborted-assignment case.
    WorkAssignment ascWa = getControlFinder().findActiveWorkAssignmentForChe(_testData.getPutChe());
    assertNotNull("Active work assignment should exist for " + _testData.getPutChe(), ascWa);
    getControlDispatcher().abortDispatch(ascWa, null, "Abort on Set");
    endHibernate();

    startHibernateAtYard1111();
    assertCheIsCarryingWis(_testData.getPutChe(), _testData.getUfv().getNextWorkInstruction());
    endHibernate();

    assertUfvFixMisidentificationFails(
        _testData.getUfvGkey(), ufvGkey, ControlPropertyKeys.FIX_MISIDENTIFICATION_NOT_ALLOWED_IN_TRANSIT);
  }

  /**
   * Twin discharge: two units leave the vessel together via the platform onto one AGV, and both
   * are marked. Swapping them in either direction must fail with
   * FIX_MISIDENTIFICATION_NOT_ALLOWED_UNIT_ON_AHT.
   */
  public void testFixMisidentificationNotAllowedUnitAlreadyDischarged() throws Exception {

    startHibernateAtYard1111();
    BasicVesselTwinDschJobTestData testData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
    testData.reset();
    endHibernate();

    startHibernateAtYard1111();

    Serializable ufvGkey1 = testData.getUfv1().getUfvGkey();
    Serializable ufvGkey2 = testData.getUfv2().getUfvGkey();

    // Order of the twin flow: dispatch the twinned carry, send the AGV to the QC, dispatch the QC
    // move, move both containers via the platform onto the AGV, then complete the AGV unload at
    // the QC.
    WorkAssignment agvWa = testData.dispatchTwinnedCarryWi();
    testData.processAgvTravelToQcToLoad();
    WorkAssignment[] fetchWa = testData.dispatchQcMove();
    testData.moveContainerFromVesselToAgvViaPlatform(fetchWa);
    testData.completeAgvUnloadedAtQc(agvWa);

    endHibernate();

    markUfvMisidentified(ufvGkey1);
    assertUfvMarkedMisidentified(ufvGkey1);

    markUfvMisidentified(ufvGkey2);
    assertUfvMarkedMisidentified(ufvGkey2);

    // Each direction is checked separately: first unit 1 as misidentified with unit 2 as actual,
    // then the reverse.
    assertUfvFixMisidentificationFails(
            ufvGkey1, ufvGkey2, ControlPropertyKeys.FIX_MISIDENTIFICATION_NOT_ALLOWED_UNIT_ON_AHT);

    assertUfvFixMisidentificationFails(
            ufvGkey2, ufvGkey1, ControlPropertyKeys.FIX_MISIDENTIFICATION_NOT_ALLOWED_UNIT_ON_AHT);
  }

  /**
   * Same twin discharge, but both units are then recorded as yard moves to their destinations and
   * their carry instructions completed. The swap is expected to fail with
   * FIX_MISIDENTIFICATION_NOT_ALLOWED_UNIT_IN_YARD.
   */
  public void testFixMisidentificationNotAllowedUnitInYard() throws Exception {

    startHibernateAtYard1111();
    BasicVesselTwinDschJobTestData testData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
    testData.reset();
    endHibernate();

    startHibernateAtYard1111();

    Serializable ufvGkey1 = testData.getUfv1().getUfvGkey();
    Serializable ufvGkey2 = testData.getUfv2().getUfvGkey();

    WorkAssignment agvWa = testData.dispatchTwinnedCarryWi();
    testData.processAgvTravelToQcToLoad();
    WorkAssignment[] fetchWa = testData.dispatchQcMove();
    testData.moveContainerFromVesselToAgvViaPlatform(fetchWa);
    testData.completeAgvUnloadedAtQc(agvWa);

    // Yard moves are recorded through the unit manager with null trailing arguments. The carry
    // instructions are then set to COMPLETE so the units count as placed.
    getUnitManager().recordAutomatedUnitYardMove(testData.getUfv1(), testData.getDestination1(), null, null);
    getUnitManager().recordAutomatedUnitYardMove(testData.getUfv2(), testData.getDestination2(), null, null);

    testData.getCarryWi1().updateWiMoveStage(WiMoveStageEnum.COMPLETE);
    testData.getCarryWi2().updateWiMoveStage(WiMoveStageEnum.COMPLETE);

    endHibernate();

    markUfvMisidentified(ufvGkey1);
    assertUfvMarkedMisidentified(ufvGkey1);

    markUfvMisidentified(ufvGkey2);
    assertUfvMarkedMisidentified(ufvGkey2);

    // The yard moves and completion are recorded a second time, after marking, in a new session,
    // before the fix is tried.
    startHibernateAtYard1111();

    getUnitManager().recordAutomatedUnitYardMove(testData.getUfv1(), testData.getDestination1(), null, null);
    getUnitManager().recordAutomatedUnitYardMove(testData.getUfv2(), testData.getDestination2(), null, null);

    testData.getCarryWi1().updateWiMoveStage(WiMoveStageEnum.COMPLETE);
    testData.getCarryWi2().updateWiMoveStage(WiMoveStageEnum.COMPLETE);

    endHibernate();

    assertUfvFixMisidentificationFails(
            ufvGkey1, ufvGkey2, ControlPropertyKeys.FIX_MISIDENTIFICATION_NOT_ALLOWED_UNIT_IN_YARD);

    assertUfvFixMisidentificationFails(
            ufvGkey2, ufvGkey1, ControlPropertyKeys.FIX_MISIDENTIFICATION_NOT_ALLOWED_UNIT_IN_YARD);
  }

  /**
   * Needs an open session. It creates a fresh work assignment on the UTR CHE, links it as the
   * carry instruction's ITV assignment and moves the instruction to CARRY_UNDERWAY.
   */
  private void markWiCarryUnderwayOnTT() {
    WorkAssignment wa = WorkAssignment.create(Che.hydrate(_ttCheGkey));
    _testData.getCarryWi().updateWiItvWorkAssignment(wa);
    _testData.getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
  }

  /**
   * Opens and closes its own session, so callers must call it outside one and pass a gkey. A
   * BizViolation from markDischargeMisidentified propagates to the caller.
   */
  private void markUfvMisidentified(Serializable inUfvGkey) throws BizViolation {
    startHibernateAtYard1111();
    UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGkey);
    getUnitManager().markDischargeMisidentified(ufv);
    endHibernate();
  }

  /**
   * The fail() call sits inside the try but throws an assertion error, not a BizViolation, so a
   * mark that wrongly succeeds still fails the test.
   */
  private void markUfvMisidentifiedFails(Serializable inUfvGkey, PropertyKey inPropertyKey) {
    try {
      markUfvMisidentified(inUfvGkey);
      fail("Expected markDischargeMisidentified to fail with a BizViolation");
    } catch (BizViolation inBizViolation) {
      assertNotNull("Expecting a bizviolation ", inBizViolation);
      assertEquals("Expecting the violation ", inPropertyKey, inBizViolation.getMessageKey());
    }
  }

  /**
   * Finds the newest UNIT_MISIDENTIFIED event for the visit's unit and requires it to be present
   * and unacknowledged. The event is returned so a caller can acknowledge it after hydrating it
   * again.
   */
  private Event assertUfvMarkedMisidentified(Serializable inUfvGkey) {
    startHibernateAtYard1111();
    UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGkey);
    Event event = getEventManager().getMostRecentEventByTypeFasterVersion(_eventType, ufv.getUfvUnit());
    assertNotNull("Expecting to find " + _eventType.getId(), event);
    assertNull("Event should still be unacknowledged ", event.getEvntAcknowledged());
    endHibernate();
    return event;
  }

  /**
   * Counts events of the misidentified type on the unit whose acknowledged time is null. An empty
   * history gives 0, which assertUfvMisidentificationFixed relies on after a successful fix.
   */
  private void assertUnacknowledgedUnitMisidentifiedEventCount(Serializable inUfvGkey, int inExpectedCount) {
    startHibernateAtYard1111();
    UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGkey);
    List<Event> events = getEventManager().getEventHistory(_eventType, ufv.getUfvUnit());
    List<Event> unacknowledged = new ArrayList<Event>();
    for (Event event : events) {
        if (event.getEvntAcknowledged() == null) {
            unacknowledged.add(event);
        }
    }
    assertEquals("Expecting unacknowledged misidentified events ", inExpectedCount, unacknowledged.size());
  }

  /**
   * After a fix, the misidentified visit must show no open misidentification event, a vessel
   * position, S20_INBOUND state, no UNIT_DISCH event, no work instructions and a null unit
   * reference.
   */
  private void assertUfvMisidentificationFixed(@NotNull Serializable inMisidentifiedUfvGkey, @NotNull Serializable inActualUfvGkey) {
    startHibernateAtYard1111();

    assertUnacknowledgedUnitMisidentifiedEventCount(inMisidentifiedUfvGkey, 0);

    UnitFacilityVisit misidentifiedUfv = UnitFacilityVisit.hydrate(inMisidentifiedUfvGkey);
    LocPosition lastKnownPosition = misidentifiedUfv.getUfvLastKnownPosition();
    assertTrue("Position should be a vessel position", lastKnownPosition.isVesselPosition());
    assertEquals(
        "Ufv transit state should be ", UfvTransitStateEnum.S20_INBOUND, misidentifiedUfv.getUfvTransitState());
    assertNoUnitDischEventExists(misidentifiedUfv.getUfvUnit());
    assertNoWorkInstructionsExists(misidentifiedUfv);
    assertNull("Unit reference should be null", misidentifiedUfv.getUfvCasUnitReference());

    endHibernate();
  }

  /**
   * Looks up the discharge event type by id and requires getFirstEventByType to find nothing,
   * meaning the discharge event was removed from the misidentified unit.
   */
  private void assertNoUnitDischEventExists(Unit inUnit) {
    EventType eventType = EventType.findEventType(EventEnum.UNIT_DISCH.getId());
    Event event = getEventManager().getFirstEventByType(eventType, inUnit);
    assertNull("No UNIT_DISCH event should be found for " + inUnit, event);
  }

  /**
   * Compares histories pairwise by index, so both must list the same events in the same order. The
   * size check runs first so get(i) stays in range. For a UNIT_DISCH the from position must be the
   * actual unit's arrival position, and for UNIT_YARD_MOVE it must match the expected event. Other
   * event types skip the from check. For example, expected [DISCH, YARD_MOVE] pairs index 0 with
   * the actual discharge and index 1 with the actual yard move.
   */
  private static void assertMoveHistoryForActualUnit(UnitFacilityVisit inActualUfv, List<MoveEvent> inExpected) {
    List<MoveEvent> actualUnitMvhs = MoveEvent.getMoveHistory(inActualUfv);
    assertEquals("Expecting the number of move events to be same", inExpected.size(), actualUnitMvhs.size());
    int i = 0;
    for (MoveEvent expectedEvent : inExpected) {
      MoveEvent mvEventOfPhysicallyDischUnit = actualUnitMvhs.get(i++);
      if (EventEnum.UNIT_DISCH.getId().equals(mvEventOfPhysicallyDischUnit.getEvntEventType().getEvnttypeId())) {
        //For unit disch event fromPosition is UFV arrive position
        assertTrue(
            "From position on the disch move event should be the unit's arrival positon",
            inActualUfv.getUfvArrivePosition().isSamePosition(mvEventOfPhysicallyDischUnit.getMveFromPosition()));
      } else if (EventEnum.UNIT_YARD_MOVE.getId().equals(mvEventOfPhysicallyDischUnit.getEvntEventType().getEvnttypeId())) {
        //For yard move even fromPosition should be fromPosition on the move event of misidentified unit
        assertTrue(
            "From position on the yard move event should " +
            "be the same from the move event of the misidentified unit",
            expectedEvent.getMveFromPosition().isSamePosition(mvEventOfPhysicallyDischUnit.getMveFromPosition()));
      }

      // These checks apply to every event type: to position, point of work, quay crane and the
      // fetch, carry and put CHEs must all be copied unchanged.
      assertTrue(
          "To position of the created move event should be the same as move event of the misidentified unit",
          expectedEvent.getMveToPosition().isSamePosition(mvEventOfPhysicallyDischUnit.getMveToPosition()));

      assertEquals(
          "POW of the created move event should be the same as move event of the misidentified unit",
          expectedEvent.getMvePOW(), mvEventOfPhysicallyDischUnit.getMvePOW());

      assertEquals(
          "QC of the created move event should be the same as move event of the misidentified unit",
          expectedEvent.getMveCheQuayCrane(), mvEventOfPhysicallyDischUnit.getMveCheQuayCrane());

      assertEquals(
          "Fetch CHE of the created move event should event be the same as move event of the misidentified unit",
          expectedEvent.getMveCheFetch(), mvEventOfPhysicallyDischUnit.getMveCheFetch());

      assertEquals(
          "Carry CHE of the created move event should be the same as move event of the misidentified unit",
          expectedEvent.getMveCheCarry(), mvEventOfPhysicallyDischUnit.getMveCheCarry());

      assertEquals(
          "PUT CHE of the created move event should be the same as move event of the misidentified unit",
          expectedEvent.getMveChePut(), mvEventOfPhysicallyDischUnit.getMveChePut());

      // All eight move timestamps are compared with assertMoveEventTimeField, each within its
      // under-a-second tolerance.
      assertMoveEventTimeField(ServicesMovesField.MVE_TIME_DISCHARGE, expectedEvent, mvEventOfPhysicallyDischUnit);
      assertMoveEventTimeField(ServicesMovesField.MVE_TIME_DISPATCH, expectedEvent, mvEventOfPhysicallyDischUnit);
      assertMoveEventTimeField(ServicesMovesField.MVE_TIME_FETCH, expectedEvent, mvEventOfPhysicallyDischUnit);
      assertMoveEventTimeField(ServicesMovesField.MVE_TIME_PUT, expectedEvent, mvEventOfPhysicallyDischUnit);
      assertMoveEventTimeField(ServicesMovesField.MVE_TIME_CARRY_CHE_DISPATCH, expectedEvent, mvEventOfPhysicallyDischUnit);
      assertMoveEventTimeField(ServicesMovesField.MVE_TIME_CARRY_CHE_FETCH_READY, expectedEvent, mvEventOfPhysicallyDischUnit);
      assertMoveEventTimeField(ServicesMovesField.MVE_TIME_CARRY_CHE_PUT_READY, expectedEvent, mvEventOfPhysicallyDischUnit);
      assertMoveEventTimeField(ServicesMovesField.MVE_TIME_CARRY_COMPLETE, expectedEvent, mvEventOfPhysicallyDischUnit);
    }
  }

  /**
   * A null expected date requires a null actual one. Otherwise the two must differ by less than
   * ONE_SEC - 1, i.e. 999 ms. For example, 10:00:00.000 against 10:00:00.998 gives 998 and passes,
   * while a difference of 999 fails.
   */
  private static void assertMoveEventTimeField(MetafieldId inFieldId, MoveEvent inExpectedEvent, MoveEvent inActualEvent) {
    //One second precision
    Date expectedValue =
        inExpectedEvent.getFieldDate(inFieldId) != null ? new Date(inExpectedEvent.getFieldDate(inFieldId).getTime()) : null;
    Date actualValue =
        inActualEvent.getFieldDate(inFieldId) != null ? new Date(inActualEvent.getFieldDate(inFieldId).getTime()) : null;

    if (expectedValue == null) {
      assertNull("Expecting " + inFieldId.getFieldId() + " to be null", actualValue);
    } else {
      assertTrue(
          "Expecting the date value for " + inFieldId.getFieldId() + " of the actual event to match the value from the expected event",
          Math.abs(expectedValue.getTime() - actualValue.getTime()) < (ONE_SEC - 1));
    }
  }

  /**
   * Queries all work instructions whose unit yard visit belongs to this visit's gkey, so
   * instructions in any stage count. Needs an open session.
   */
  private static void assertNoWorkInstructionsExists(UnitFacilityVisit inUnitFacilityVisit) {
    DomainQuery query = QueryUtils.createDomainQuery("WorkInstruction")
        .addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_UYV_UFV_GKEY, inUnitFacilityVisit.getUfvGkey()));
    List<WorkInstruction> wi = HibernateApi.getInstance().findEntitiesByDomainQuery(query);
    assertTrue("Expected no work instructions for " + inUnitFacilityVisit + " but found " + wi, wi.isEmpty());
  }

  /**
   * Mirrors markUfvFixMisidentificationFails for the fix. It fails if no BizViolation is thrown
   * and requires the violation's message key to equal the given key.
   */
  private void assertUfvFixMisidentificationFails(
      @NotNull Serializable inMisidentifiedUfvGkey, @NotNull Serializable inActualUfvGkey, PropertyKey inPropertyKey) {
    try {
      fixMisidentification(inMisidentifiedUfvGkey, inActualUfvGkey);
      fail("Expected fixDischargeMisidentification to fail with a BizViolation");
    } catch (BizViolation inBizViolation) {
      assertNotNull(inBizViolation);
      assertEquals("Expecting the violation ", inPropertyKey, inBizViolation.getMessageKey());
    }
  }

  /**
   * Convenience overload for cases that give no carry position or door direction; both are passed
   * on as null.
   */
  private void fixMisidentification(
      @NotNull Serializable inMisidentifiedUfvGkey, @NotNull Serializable inActualUfvGkey) throws BizViolation {
    fixMisidentification(inMisidentifiedUfvGkey, inActualUfvGkey, null, null);
  }

  /**
   * Both gkeys are cast to Long, so they must be Long values. Enums become their keys, and null
   * stays null, which the control manager receives as "not given".
   */
  private void fixMisidentification(
      @NotNull Serializable inMisidentifiedUfvGkey, @NotNull Serializable inActualUfvGkey, @Nullable CarryPositionEnum inCarryPositionEnum,
      @Nullable DoorDirectionEnum inDoorDirectionEnum) throws BizViolation {
    startHibernateAtYard1111();
    String carryPositionIndicator = (inCarryPositionEnum != null ? inCarryPositionEnum.getKey() : null);
    String doorDirIndicator = (inDoorDirectionEnum != null ? inDoorDirectionEnum.getKey() : null);
    getControlManager().fixMisidentificationOfDischargeUnit(
        (Long) inMisidentifiedUfvGkey, (Long) inActualUfvGkey, carryPositionIndicator, doorDirIndicator);
    endHibernate();
  }

  /**
   * Removes every unit with this equipment id in its own session. Tests call it before creating
   * "RMCU3748299" again so an earlier run leaves no duplicate.
   */
  private void purgeUnit(String inUnitId) {
    startHibernateAtYard1111();
    InventoryTestUtils.purgeUnitsByEqId(inUnitId);
    endHibernate();
  }

  /**
   * If the test data already knows all three CHE gkeys, it reinitializes units with them.
   * Otherwise it is given the static gkeys from the first setUp. Resetting CHE states afterwards
   * clears what the previous test left on the machines.
   */
  private void resetTestData() throws BizViolation {
    startHibernateAtYard1111();
    if (_testData.getFetchCheGkey() != null && _testData.getPutCheGkey() != null && _testData.getCarryCheGkey() != null) {
      _testData.initUnits();
    } else {
      _testData.initUnits(_fetchCheGkey, _carryCheGkey, _putCheGkey);
    }

    _testData.resetCheStates();
    endHibernate();
  }

  /**
   * Resolves the event manager bean on each call, so there is no cached instance between sessions.
   */
  private static EventManager getEventManager() {
    return (EventManager)Roastery.getBean("eventManager");
  }

  /**
   * Uses the current time and the transfer-zone slot's ECI position as both position arguments.
   * The unit id tells the AGV task delegate which container was unloaded.
   */
  private void processAgvUnloadedAtAsc(WorkAssignment inItvDeliverWa) throws BizViolation {
    Date commandsUpdatedTime = Calendar.getInstance().getTime();
    EciPosition arrivalPosition = getEciPositionFor(_testData.getAutoDbPosWsTzSlot());
    _agvTasks.processAhtUnloadedAtAsc(
        inItvDeliverWa, commandsUpdatedTime, arrivalPosition, _testData.getUnitId(), arrivalPosition);
  }

  /**
   * Delegates to the shared test data. The caller must already hold the AGV delivery assignment.
   */
  private void processAgvArriveAtAscToUnload(WorkAssignment inItvDeliverWa) throws BizViolation {
    _testData.arriveAgvAtAscToUnload(inItvDeliverWa);
  }

  private void processAscPerformMoveFromTz() throws BizViolation {
    _testData.performMoveFromTz();
  }

  private void processAscLiftContainerOffAgv() throws BizViolation {
    _testData.ascLiftContainerFromAgv();
  }

  private void dispatchInboundAscMove() throws BizViolation {
    _testData.processAscMovingToLiftContainer();
  }

  /**
   * Order matters: the QC move is dispatched before the AGV travels to the QC. The QC then
   * completes vessel-to-ITV and the AGV is marked loaded. The passed receive assignment is not
   * used here.
   */
  private void processQcDischargeOnAgv(WorkAssignment inItvReceiveWa) throws BizViolation {
    WorkAssignment qcWa = _testData.dispatchQcMove();
    _testData.processAgvTravelToQcToLoad();
    _testData.completeQcMoveCtrFromVesselToItv(qcWa, true);
    _testData.completeAgvLoadedAtQc();
  }

  /**
   * The apron position is set before the QC move is dispatched. The container is identified on the
   * main trolley before it is set on the apron and the move is completed.
   */
  private void processQcDischargeOnApron() throws BizViolation {
    _testData.setAutoDbPosApron("QCSTACK.QC102.C");
    WorkAssignment qcWa = _testData.dispatchQcMove();
    _testData.moveFromVesselToMainTrolley(qcWa);
    _testData.identifyContainer(qcWa);
    _testData.moveFromMainTrolleyToApron(qcWa);
    _testData.completeQcMove(qcWa);
  }

  /**
   * Used only as the time tolerance in assertMoveEventTimeField, in milliseconds.
   */
  private static final long ONE_SEC = 1000;
  /**
   * Id given to initUTRChe for the CHE used in the in-transit truck case.
   */
  private static final String UTR_ID = "TRK1";
  /**
   * Static so they survive between test instances. They stay null until the first setUp fills
   * them, which makes setUp's null check a one-time guard.
   */
  private static Serializable _fetchCheGkey = null;
  private static Serializable _carryCheGkey = null;
  private static Serializable _putCheGkey = null;
  private static Serializable _ttCheGkey = null;
  /**
   * Filled once in setUp and read by the event helpers, so it must be set before any mark or fix
   * assertion runs.
   */
  private static EventType _eventType;
  /**
   * Per-instance expected history. Tests set it just before marking so the comparison after the
   * fix uses the discharge moves.
   */
  private List<MoveEvent> _moveEvents = new ArrayList<MoveEvent>();
  private final IAscTaskDelegate _ascTasks = (IAscTaskDelegate) Roastery.getBean("ascTasks");
  /**
   * Used only by processAgvUnloadedAtAsc to report the AGV unloaded at the ASC.
   */
  private final IAgvTaskDelegate _agvTasks = (IAgvTaskDelegate) Roastery.getBean("agvTasks");
  /**
   * Shared default data object reached by every helper. Its units are reset through resetTestData
   * rather than by creating a new object.
   */
  private final BasicVesselDschOnAgvJobTestData _testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
}
