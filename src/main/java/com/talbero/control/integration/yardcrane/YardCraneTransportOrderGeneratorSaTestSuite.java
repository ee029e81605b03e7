/*
 * Checks that the yard crane transport order generator builds an ASC order for an inbound work
 * instruction whose yard position has no tier. resetTestData loads one shared
 * BaseTranstainerTestData into _data. setUpInboundWi gives the instruction a tierless position, a
 * UTR work assignment and a carry CHE name. setUpCraneWa wraps the instruction in an ASC work
 * assignment and adds a job step projection that ends now. Each setup step runs inside its own
 * sessionForYard1111 call and hands only a gkey to the next step, which reloads the entity by that
 * key. The generated message map is then checked for UTR id, WA reference, origin tier "1" and
 * planned completion time.
 */
package com.talbero.control.integration.yardcrane;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BaseTranstainerTestData;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.eci.util.StringObjectMapMatcher;
import com.talbero.control.eci.yardcrane.util.YardCraneTransportOrderGenerator;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Unit test involving basic functions of Yard Crane {@link YardCraneTransportOrderGenerator}
 */
public class YardCraneTransportOrderGeneratorSaTestSuite extends BaseAutoJobExecutionTestCase {

  public YardCraneTransportOrderGeneratorSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // The adapter id for type "yardcrane" is kept so the test can later fetch the ECI user context
    // that the generator calls run under.
    _eciAdapterId = EciConfigurationHelper.getAdapterIdForType("yardcrane");
  }

  public void testCarmgInboundMoveHasOriginTier() throws BizViolation {
    failIfNoYcEci();
    resetTestData();

    // Only the Long gkey leaves this session block, so the next block reloads the work instruction
    // by key instead of reusing an entity from this block.
    Long inboundWiGkey =
        (Long) sessionForYard1111().throwIfError().invokeCallable(() -> setUpInboundWi().getWiGkey()).getResult();

    CheKindEnum craneKind = CheKindEnum.ASC;

    // setUpCraneWa returns a primitive long, which is boxed on return from the callable and cast
    // back to Long here.
    Long waGkey = (Long) sessionForYard1111().throwIfError().invokeCallable(() -> {
      WorkInstruction inboundWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inboundWiGkey);
      return setUpCraneWa(inboundWi, craneKind);
    }).getResult();


    UserContext eciUserContext = EciAdapterHelper.getUserContext(_eciAdapterId);

    // Only the listed work assignment fields are requested; the resulting ValueSource also feeds
    // the planned completion time check at the end of the test.
    ValueSource waValues = YardCraneTransportOrderGenerator.getWaValues(
        eciUserContext,
        waGkey,
        ArgoField.WORKASSIGNMENT_GKEY,
        ControlCompoundField.WA_CHE_KIND_ENUM,
        ArgoField.WORKASSIGNMENT_CHE,
        ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM,
        ArgoField.WORKASSIGNMENT_STATUS_ENUM);
    LogUtils.forceLogAtInfo(LOGGER, String.format("waValues(%s)", waValues));

    Map<String, Object> ycCraneEciAscOrdersMessageMap = getCraneOrderMessageMap(eciUserContext, waValues);

    LogUtils.forceLogAtInfo(LOGGER, String.format("generated(%s)", ycCraneEciAscOrdersMessageMap));

    // The UTR id must equal the carry CHE name that setUpInboundWi stored on the instruction
    // through updateMvhsCarryCheId.
    assertEquals(_data.getCarryCheName(), ycCraneEciAscOrdersMessageMap.get("YCTRO_UTR_ID"));

    // The filter holds only the fields to compare, so other entries in the generated map do not
    // affect the match. Origin tier "1" is expected even though the stored position was created
    // with a null tier.
    Map<String, Object> expectedEciMessageFilter = new EciMessageMutator("yc_transport_orders")
        .setEciMessageField("YCTRO_WA_REF", waGkey)
        .setEciMessageField("YCTRO_ORIG_TIER", "1")
        .getEciMessage();

    // A mismatch is reported through assertCollectedFailure, with both maps in the message.
    if (!new StringObjectMapMatcher(expectedEciMessageFilter).isMatch(ycCraneEciAscOrdersMessageMap)) {
      assertCollectedFailure(String.format("does not match(%s,%s)", expectedEciMessageFilter, ycCraneEciAscOrdersMessageMap));
    }

    sessionForYard1111().throwIfError().invokeRunnable(() -> {
      WorkAssignment waX = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, waGkey);

      // The projected end time comes from the projection that setUpCraneWa created with end time
      // "now".
      Date endTime = ((IJobStepManager) Roastery.getBean("jobStepManager")).findProjectedEndTime(waX);
      // Timestamp.equals(Object) is true only for another Timestamp, so the date is rewrapped
      // before it is compared with the value source field.
      endTime = new Timestamp(endTime.getTime());
      assertEquals(endTime, waValues.getFieldValue(EciBizMetafield.ECI_ASC_ORDER_PLANNED_COMPLETION_TIME));
    });
  }

  /**
   * The assertNull means the test data can be set only once per suite instance; a second
   * resetTestData on the same instance fails here.
   */
  private void setTestData(@NotNull BaseTranstainerTestData inData) {
    assertNull(_data);

    _data = inData;
  }

  @Override
  protected ICheckListItem[] getCheckListItemValues() {
    // Returns null, so this suite supplies no checklist items to the base class.
    return null;
  }

  @Override
  protected void evaluateEventChecklist(MuleMessage inMessage) {
  }

  private void resetTestData() throws BizViolation {
    // The test data is reset inside an ECI user Hibernate span that is closed again before the
    // yard sessions start.
    startHibernateWithEciUser();

    BaseTranstainerTestData data = BaseTranstainerTestData.getTestData();
    data.reset();
    setTestData(data);

    endHibernate();
  }

  @NotNull
  private Map<String, Object> getCraneOrderMessageMap(UserContext inEciUserContext, ValueSource inWaValues) throws BizViolation {
    Collection<ValueSource> wiOrDiValuesCollection = new ArrayList<>(16);

    // The generator fills the caller's collection with the WI or DI values for the work
    // assignment. The filled collection and the WA values are then turned into the order message
    // map, with the last argument set to false.
    YardCraneTransportOrderGenerator.loadWiOrDiValuesForWa(inEciUserContext, wiOrDiValuesCollection, inWaValues);
    LOGGER.debug(String.format("wiOrDiValuesCollection(%s)", wiOrDiValuesCollection));

    return YardCraneTransportOrderGenerator.createNewAscOrdersMessageMap(
            inEciUserContext, inWaValues, wiOrDiValuesCollection, false);
  }

  private long setUpCraneWa(WorkInstruction inCraneWi, CheKindEnum inCraneKind) throws BizViolation {
    // The work assignment belongs to the test data's ASC CHE and is found or created for the given
    // instruction. Its CHE kind is then forced to the requested kind, ASC in this test.
    WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(_data.getAscChe(), inCraneWi);
    assertNotNull(wa);

    _data.getAscChe().updateCheKindEnum(inCraneKind);
    long waGkey = wa.getWorkassignmentGkey();

    // wrap the wi with crane wa
    inCraneWi.updateWiCheWorkAssignment(wa);

    // load the wa up with projection, and effective completion time
    JobStepProjection jsp = JobStepProjection.createJobStepProjection(wa, CheJobStepStateEnum.TOROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);
    jsp.updateEndTime(new Date(ArgoUtils.timeNowMillis())); // immediate completion
    return waGkey;
  }

  // sets up the inbound wi with a yard position lacking a tier, carried by a utr wa
  @NotNull
  private WorkInstruction setUpInboundWi() throws BizViolation {
    WorkInstruction inboundWi = _data.getAscWi();
    assertNotNull(inboundWi);
    UnitFacilityVisit ufv = inboundWi.getWiUfv();
    assertNotNull(ufv);
    // Slot "230101" is created with a null tier and a 20-foot basic length, which leaves the tier
    // for the generator to supply.
    LocPosition posWithoutTier = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
        "230101", null, EquipBasicLengthEnum.BASIC20, true);
    posWithoutTier.updatePosSlotOnCarriage("3");
    ufv.updateLastKnownPositionForCargo(posWithoutTier);

    // The UTR work assignment belongs to the ITV CHE. Its status and move purpose are set
    // explicitly to UNKNOWN before it is linked to the instruction.
    WorkAssignment utrWa = WorkAssignment.create(_data.getItvChe());
    assertNotNull(utrWa);
    utrWa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
    utrWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.UNKNOWN);
    // wrap the wi with utr wa
    inboundWi.updateWiItvWorkAssignment(utrWa);

    inboundWi.updateMvhsCarryCheId(_data.getCarryCheName());

    return inboundWi;
  }

  private String _eciAdapterId;
  private BaseTranstainerTestData _data;

  private static final Logger LOGGER = Logger.getLogger(YardCraneTransportOrderGeneratorSaTestSuite.class);
}
