package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbCommandEmulationHelper;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.quartz.DeleteJobException;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.security.test.AuthenticationUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Ignore;
import org.mule.api.MuleMessage;

/**
 * Implements Callable so that call() can run the scenario and its verification as one unit. It
 * always ends by detaching this instance from the Mule test component's event callbacks.
 */
@Ignore
public class QcDischargeWithTwoQcsAndTwoShiftsSaTestSuite extends BaseAutoJobExecutionTestCase implements Callable<Object> {

  public QcDischargeWithTwoQcsAndTwoShiftsSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * When no ECI adapter type is configured, the method returns before super.setUp(), so neither
   * the test data nor the base setup is installed. Otherwise the test data is set before the base
   * setup runs, so _data is already in place during that setup.
   */
  @Override
  protected void setUp() throws Exception {
    if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes())) {
      //Skip tests if there are no ECI adapter configured.
      return;
    }
    setTestData(BasicVesselDschOnAgvJobTestData.getDefaultData());
    super.setUp();
  }

  @Override
  protected void tearDown() throws Exception {
    // The base teardown runs first. A separate Hibernate session, opened as the ECI user, then
    // purges the QC02 CHE, all A4 work shifts and all dispatched points of work. This removes the
    // extra records that resetTestData created.
    super.tearDown();
    startHibernateWithEciUser();
    ControlTestUtils.purgeChe(QC2NAME);
    ControlTestUtils.purgeAllA4WorkShifts();
    ControlTestUtils.purgeAllA4DispatchedPows();
    endHibernate();
  }

  @Override
  protected boolean startEciEmulationInTestSetup() {
    // Returning false keeps the emulation from starting in the shared setup.
    // setupTestSpecificEciEmulation starts it later, once this test's scenario has been put on the
    // context.
    return false;
  }

  /**
   * Builds four QC steps in a fixed order: platform, portal trolley, on-ITV, then on-ITV handing
   * off at the QC TP position. It maps the QC reference id to these steps and the TP handoff key
   * back to that reference id. Only after that does it start the emulation and create the AutoDB
   * helper.
   */
  private void setupTestSpecificEciEmulation() throws BizViolation {
    Collection<EciEmulationQcStepData> qcStepData = new LinkedList<EciEmulationQcStepData>(Arrays.asList(
            new EciEmulationQcStepData(_data.getAutoDbPosQcPlatform()),
            new EciEmulationQcStepData(_data.getQcPortalTrolleyPositionEcsFormat())));
    // The fourth step repeats the on-ITV position and adds the TP position as a second argument,
    // which is the same key used for the handoff mapping below.
    qcStepData.addAll(Arrays.asList(
            new EciEmulationQcStepData(_data.getPosOnItvEcsFormat()),
            new EciEmulationQcStepData(_data.getPosOnItvEcsFormat(), _data.getAutoDbPosQcTp())));
    EciEmulationTestHelper eciEmulationTestHelper = getEciEmulationTestHelper();
    EciEmulationContext eciEmulationContext = eciEmulationTestHelper.getEciEmulationContext();
    eciEmulationContext.setEciEmulationScenario(
            eciEmulationTestHelper.createStandardEmulationScenario()
                    .setReferenceIdToQcSteps(_data.getQcRefId(), qcStepData.toArray(
                            new EciEmulationQcStepData[qcStepData.size()]))
                    .setHandoffVisitKeyToReferenceIds(_data.getAutoDbPosQcTp(), _data.getQcRefId()
                    ));
    // The AutoDB helper is built after the emulation is set up because it reads the ESB
    // configuration type from the same emulation context.
    setUpEciEmulation();
    setUpAutoDbCommandEmulationHelper();
  }

  /**
   * Runs the discharge scenario with a second QC and work shift set up, using the AutoDB command emulation,
   * and marks off checklist items as each event comes.
   *
   * @throws DeleteJobException, IOException
   */
  public void fixmetestQcDischarge() throws DeleteJobException, IOException, BizViolation {
    // The order matters: the adapter check first, then the emulation, then the second QC and shift
    // in the database, and only then the shared run that invokes call().
    failIfNoAutoDbOrTeamsEci();
    setupTestSpecificEciEmulation();
    resetTestData();
    runAndVerifyScenarioWithMuleAndSchedulingAndDispatching();
  }

  @Override
  protected void performTestScenario() throws Exception {
    // These two strings are passed as the capture operation, and the matching capture events mark
    // QC_DSCH_IMAGE_CAPATURED and QC_DSCH_IDENTIFIED.
    String unitCaptureOperationImage = "Image";
    String unitCaptureOperationIdentify = "Identify";

    // Each wait blocks for at most MAX_TESTCOMPLETION_TIME_SECS (180 seconds) for
    // evaluateEventChecklist to mark the item. The QC command is inserted only after the unladen
    // AGV has arrived at the ship.
    waitForCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
    insertQcDschCommand();
    waitForCheckListItem(CheckListItem.QC_DSCH_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);
    // Image capture is triggered before identify capture, once the unit is reported on the
    // platform.
    triggerDschUnitCapture(unitCaptureOperationImage);
    triggerDschUnitCapture(unitCaptureOperationIdentify);

    waitForCheckListItem(CheckListItem.QC_DSCH_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    // Reports every checklist item for the test unit and asserts on them, not just the items
    // waited on above.
    reportAndAssertCheckList(_data.getUnitId());
  }

  @Override
  protected void verifyTestOutcome() throws BizViolation {
    checkEcEvents();
    checkWorkAssignments();
  }

  private void insertQcDschCommand() {
    LOGGER.info("triggering workflow for " + _data.getQcRefId() + " at " + _data.getFetchCheName());
    // Creates the helper lazily, in case the scenario runs without setupTestSpecificEciEmulation
    // having built it first.
    if (null == _autodbCommandEmulationHelper) {
      setUpAutoDbCommandEmulationHelper();
    }
    assertNotNull(_autodbCommandEmulationHelper);
    // Emulates a QC command for the fetch CHE, from the origin position to the main-trolley
    // position. The fourth argument is passed as null. The container length and measured weight
    // come from the test data.
    _autodbCommandEmulationHelper.emulateQcCommandInsert(_data.getFetchCheName(), _data.getQcRefId(),
                                                         _data.getQcTransId(), null,
                                                         _data.getOriginPositionEcsFormat(),
                                                         _data.getAutoDbPosQcMainTrolley(), _data.getContainerLength(),
                                                         _data.getContainerMeasuredWeightKg());
  }

  private void setUpAutoDbCommandEmulationHelper() {
    EciEmulationContext inEciEmulationContext = getEciEmulationTestHelper().getEciEmulationContext();
    EsbConfigurationTypeEnum esbConfigurationTypeEnum = inEciEmulationContext.getEsbConfigurationTypeEnum();
    // The helper cannot be built without an ESB configuration type, so a null type fails the test
    // here.
    assertNotNull(esbConfigurationTypeEnum);
    _autodbCommandEmulationHelper = new AutoDbCommandEmulationHelper(esbConfigurationTypeEnum, getEciAdapterId());
  }

  private void triggerDschUnitCapture(@NotNull String inUnitCaptureOperation) {
    LOGGER.info("triggering capture ( operation = " + inUnitCaptureOperation + " : " + _data.getUnitId() + ") for " + _data.getQcRefId() + " at " + _data.getFetchCheName());
    // Authenticates as admin with empty scope coordinates. The web-service scope is passed
    // separately through _scopeCoordinatesWSType.
    UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin",
                                                                                   new ScopeCoordinates());
    // The transaction id and capture type are sent as strings; for example, a capture type of 6000
    // becomes "6000". The operation name is passed twice, once as the operation and once as the
    // final argument.
    CasTestUtils.invokeWSForUnitCaptureAndVerify(_data.getCvId(), _data.getQcRefId(),
                                                 String.valueOf(_data.getQcTransId()), _data.getFetchCheName(), inUnitCaptureOperation,
                                                 _data.getUnitId(), String.valueOf(QC_CONTAINER_MOVE_CAPTURE_TYPE),
                                                 adminUserContext, _scopeCoordinatesWSType, inUnitCaptureOperation);
  }

  private void resetTestData() throws BizViolation {
    // All changes happen inside one ECI-user Hibernate session, ended at the bottom, so they are
    // written together before the scenario starts.
    startHibernateWithEciUser();
    ControlTestUtils.initQcChe(QC2NAME, "QC02TZ");
    // The point of work for QC02 is switched to A4 dispatch mode. tearDown purges the dispatched
    // points of work again.
    PointOfWork pow2 = ControlTestUtils.findOrCreatePow(QC2NAME, null);
    pow2.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
    // The shift starts at the current time and lasts TimeUnit.HOURS.toMillis(8), which is
    // 28,800,000 ms. It is then tied to the test's carrier visit.
    WorkShift ws2 = InventoryTestUtils.findOrCreateWorkShift(POW2SHIFTNAME, pow2, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));
    ws2.setWorkshiftVisit(_data.getCvId());
    _data.reset();
    endHibernate();
  }

  public void setTestData(@NotNull BasicVesselDschOnAgvJobTestData inData) {
    // Because _data must still be null, test data can be set only once per instance; a second call
    // fails this assertion.
    assertNull(_data);
    _data = inData;
    _standAlone = false;
    resetCheckList();
    // The timer is started here so that intervals are measured from the point the data is
    // installed, before setUp's base call.
    _timer.reportInterval("Start Execution Timer", true); // We need to initiate the timer here.
  }

  // --------------------------------------------------------------------------
  // --------------------------------------------------------------------------
  // ---- TESTCASE EVENT HANDLING
  // --------------------------------------------------------------------------
  // --------------------------------------------------------------------------

  @Override
  protected ICheckListItem[] getCheckListItemValues() {
    return CheckListItem.values();
  }

  @Override
  protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
    // Assumes the payload is a BaseBusEvent; any other payload type throws ClassCastException.
    BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();

    LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId["
                 + inMessage.getCorrelationId() + "] Recipients["
                 + inMessage.getOutboundProperty("recipients") + "]");

    // Skip the Event is it is not of interest.
    if (!isEventOfInterest(inEvent)) {
      return;
    }
    // React upon WAs
    getWiVaoIfEventForWorkInstruction(inEvent);
    // The blocks below are independent, so one event can mark several items. A WA event for the
    // fetch CHE records its primary key as the QC WA gkey. That gkey is overwritten on each such
    // event.
    if ((_data.getFetchCheGkey() != null) && _data.getFetchCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
      _qcDschWaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
      markCheckListItem(CheckListItem.QC_DSCH_JOB_STARTED, _data.getUnitId());
    }
    // The -1L sentinel guard means only the first matching carry-CHE event sets the AGV WA gkey;
    // later events for that CHE leave it unchanged.
    if ((_data.getCarryCheGkey() != null) && _data.getCarryCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE)) && _unladenAgvDschWaGkey.equals(-1L)) {
      _unladenAgvDschWaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
      markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_DISPATCHED, _data.getUnitId());
    }
    // Arrival is counted only once the AGV WA is known and an event reports the CHE at the ship to
    // collect a container.
    if (!_unladenAgvDschWaGkey.equals(-1L) && CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
      markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_ARRIVED, _data.getUnitId());
    }
    if (BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED.getName().equals(inEvent.getEventType())) {
      String eventRefId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);
      // Image capture is matched on the reference id alone, whereas identification below also
      // requires the unit id to match.
      if (_data.getQcRefId().equals(eventRefId)) {
        markCheckListItem(CheckListItem.QC_DSCH_IMAGE_CAPATURED);
      }
    }
    if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())) {
      String eventEquipmentId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID);
      String eventRefId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);
      if (_data.getUnitId().equals(eventEquipmentId) && _data.getQcRefId().equals(eventRefId)) {
        markCheckListItem(CheckListItem.QC_DSCH_IDENTIFIED, _data.getUnitId());
      }

    }
    // All five conditions must hold: the fetch CHE name, the platform slot, the "QCPL" type
    // description, the recorded QC WA gkey, and a sub type other than 44L. While _qcDschWaGkey is
    // still -1L, only an event carrying -1L as its WA gkey could pass.
    if (_data.getFetchCheName().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) &&
        _data.getLocSlotQcPlatform().equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT)) &&
        "QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) &&
        _qcDschWaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) &&
        !Long.valueOf(44L).equals(inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE))) {
      markCheckListItem(CheckListItem.QC_DSCH_ON_PLATFORM, _data.getUnitId());
    }
    // Completion is taken only from an update of the recorded QC WA whose status is COMPLETED.
    if (BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(inEvent.getEventType()) &&
        _qcDschWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())) &&
        WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
      markCheckListItem(CheckListItem.QC_DSCH_JOB_COMPLETED, _data.getUnitId());
    }


  }

  // --------------------------------------------------------------------------
  // --------------------------------------------------------------------------
  // ---- UTILITIES
  // --------------------------------------------------------------------------
  // --------------------------------------------------------------------------

  private boolean isEventOfInterest(@NotNull BaseBusEvent inEvent) throws BizViolation {
    // At first both recorded gkeys are -1L, so early WA events pass only through the unit check
    // below.
    boolean isOfInterest = false;
    // Events of the test's WorkAssignments, of the carry CHE, or for the test unit.
    // Further filtering would be done in the main routine.
    if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
      Serializable waGkey = inEvent.getEntityPrimaryKey();
      if (waGkey == null) {
        //Some events come with null WA gkeys.
        LOGGER.info("Ignoring event for WA with null gkey: " + inEvent);
        // This return skips the unit check as well, so a WA event with a null gkey is never of
        // interest.
        return false;
      }
      isOfInterest = waGkey.equals(_qcDschWaGkey) || waGkey.equals(_unladenAgvDschWaGkey);
    } else if ("Che".equals(inEvent.getPrimaryEntityName())) {
      // CHE events are kept only for the carry CHE.
      isOfInterest = _data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey());
    }
    return isOfInterest || isEventForTestUnit(inEvent, _data.getUyvGkey());
  }

  @Override
  public boolean isEventForTestUnit(@NotNull BaseBusEvent inEvent, @NotNull Serializable... inUyvGkey) throws BizViolation {
    // The base result is refined here. For a WA event the base rejected, the EcEvent table
    // decides. For ECI-identified and EcEvent events, the reference-id comparison replaces the
    // base result, even when the base returned true.
    Boolean isForTestUnit = super.isEventForTestUnit(inEvent, inUyvGkey);
    Serializable waGkey = null;
    //Ad-hoc. Need to see if this can be done in base class.
    if (!isForTestUnit && "WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
      waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
      if (waGkey != null) {
        //Look for EcEvents of the test QC and unit on this WA.
        DomainQuery domainQuery = QueryUtils.createDomainQuery("EcEvent")
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, _data.getFetchCheName()))
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, _data.getQcRefId()))
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, waGkey));
        // The query runs under the event's own user context. It matches EcEvents for the fetch
        // CHE, the QC reference id and this WA.
        BizResponse response = CrudDelegate.doDomainQuery(inEvent.getUserContext(), domainQuery);
        // A null query result is treated the same as zero rows: not for the test unit.
        isForTestUnit = ((null != response.getQueryResult()) && (response.getQueryResult().getCurrentResultCount() > 0));
      }
    } else if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())) {
      isForTestUnit = _data.getQcRefId().equals(inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE));
    } else if ("EcEvent".equals(inEvent.getPrimaryEntityName())) {
      isForTestUnit = _data.getQcRefId().equals(inEvent.getFieldValue(ArgoField.ECEVENT_UNIT_REFERENCE));
    }

    return isForTestUnit;
  }

  private void checkEcEvents() {
    startHibernateWithEciUser();
    // Checks the move events through the platform against the recorded QC WA gkey and the expected
    // positions. The ITV position uses the getPosOnItvEcsFormat(true) variant.
    checkQcUnknownCntrMoveViaPlatformEvents(_data.getFetchCheName(), _qcDschWaGkey, _data.getUnitId(),
                                            _data.getQcRefId(), _data.getAutoDbPosQcMainTrolley(),
                                            _data.getAutoDbPosQcPlatform(), _data.getQcPortalTrolleyPositionEcsFormat(),
                                            _data.getPosOnItvEcsFormat(true));
    endHibernate();
  }

  private void checkWorkAssignments() {
    startHibernateWithEciUser();
    // The recorded QC WA must be complete. Exactly one QC_MOVE work assignment may exist, and it
    // must belong to the fetch CHE by both gkey and short name. This means QC02 must have been
    // given none.
    assertWaComplete(_qcDschWaGkey);
    DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment").addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, WaMovePurposeEnum.QC_MOVE));
    List waList = Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
    assertEquals(1, waList.size());
    WorkAssignment qcWa = (WorkAssignment) waList.get(0);
    Che qc = qcWa.getWorkassignmentChe();
    assertEquals(_data.getFetchCheGkey(), qc.getPrimaryKey());
    assertEquals(_data.getFetchCheName(), qc.getCheShortName());
    endHibernate();
  }

  // --------------------------------------------------------------------------
  // ---- TESTCASE FRAMEWORK SPECIFIC ROUTINES
  // --------------------------------------------------------------------------

  /**
   * Runs the test scenario, verifies its outcome and finally removes this test from the event callbacks.
   *
   * @throws Exception
   */
  @Override
  public Object call() throws Exception {
    // The callback is removed in finally, so events stop reaching this instance even when the
    // scenario or verification throws.
    MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
    try {
      // Run the scenario
      LOGGER.info("Performing discharge for " + _data.getUnitId());
      performTestScenario();
      // Verification of the entire workflow
      verifyTestOutcome();
    } finally {
      testComponent.removeEventCallback(this);
    }

    // Return anything to comply with Callable<Object>
    return new Object();
  }

  // --------------------------------------------------------------------------
  // ---- CHECKLIST DEFINITION
  // --------------------------------------------------------------------------
  private enum CheckListItem implements ICheckListItem {
    UNLADEN_AGV_DSCH_JOB_DISPATCHED, UNLADEN_AGV_DSCH_JOB_ARRIVED,
    QC_DSCH_JOB_STARTED, QC_DSCH_ON_PLATFORM, QC_DSCH_IMAGE_CAPATURED, QC_DSCH_IDENTIFIED, QC_DSCH_JOB_COMPLETED
  }


  // --------------------------------------------------------------------------
  // --------------------------------------------------------------------------
  // --- PRIVATE FIELDS
  // --------------------------------------------------------------------------
  // --------------------------------------------------------------------------
  private Serializable _qcDschWaGkey = -1l;
  /**
   * -1L means the AGV WA is not yet known. evaluateEventChecklist compares against this boxed Long
   * value to set the gkey once and to gate the arrival item.
   */
  private Serializable _unladenAgvDschWaGkey = -1l;

  private BasicVesselDschOnAgvJobTestData _data;

  /**
   * These are fixed scope ids, used only for the unit-capture web-service calls.
   */
  private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType =
          ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");

  /**
   * This is in seconds, and it bounds each waitForCheckListItem call separately, not the whole
   * scenario.
   */
  private static final int MAX_TESTCOMPLETION_TIME_SECS = 180;
  /**
   * The QC created in resetTestData and purged again in tearDown.
   */
  private static final String QC2NAME = "QC02";
  private static final int QC_CONTAINER_MOVE_CAPTURE_TYPE = 6000;
  private static final String POW2SHIFTNAME = "POW2SHIFT";

  private Serializable _putDischWiGkey;
  private AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;
  private static final Category LOGGER = Logger.getLogger(QcDischargeWithTwoQcsAndTwoShiftsSaTestSuite.class);
}
