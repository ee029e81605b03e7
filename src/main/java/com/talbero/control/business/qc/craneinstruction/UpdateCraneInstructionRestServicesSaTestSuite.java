package com.talbero.control.business.qc.craneinstruction;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.CraneInstructionStatusEnum;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.business.model.CraneInstruction;
import com.talbero.control.rest.beans.CiStatusType;
import com.talbero.control.rest.beans.CraneInstructionType;
import com.talbero.control.rest.beans.CraneInstructions;
import com.talbero.control.rest.beans.ServiceMessage;
import com.talbero.control.rest.beans.SuspendStateType;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.test.RestTester;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.rest.RESTUtils;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.representation.Form;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class UpdateCraneInstructionRestServicesSaTestSuite extends BaseCraneInstructionTestCase {

  public UpdateCraneInstructionRestServicesSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();

    // Builds the REST test harness over the resource classes in this package. It is set up before
    // the yard session opens.
    _tester = new RestTester(new String[]{"com.talbero.control.rest.resources"});
    _tester.setUp();

    startHibernateAtYard1111();
    // The ids are static, so they survive across test instances. They are read from the entities
    // only once, while a session is open.
    if (_operatorId == null || _complexId == null || _facilityId == null || _yardId == null) {
      _operatorId = getOpr1().getOprId();
      _complexId = getCpx11().getCpxId();
      _facilityId = getFcy111().getFcyId();
      _yardId = getYrd1111().getYrdId();
    }

    // The session is closed before any test runs, because each test opens and ends its own
    // sessions.
    endHibernate();

    EventBusTestUtils.setEventDistribution(false);
  }

  /**
   * Try to update an empty list of crane instructions.
   * Result should not throw any exception or cause any failure.
   */
  public void testUpdateEmptyList() throws BizViolation {
    CraneInstructions craneInstructions = new CraneInstructions();
    updateCraneInstructions(craneInstructions);
  }

  /**
   * Tries to update a CI that lacks required attributes (first without a location id, then with only a location id).
   * Each time, update should return error message to the caller.
   */
  public void testUpdateCiMissingRequiredAttributes() throws BizViolation {
    CraneInstructions craneInstructions = new CraneInstructions();

    CraneInstructionType ciType = new CraneInstructionType();
    ciType.setTwinWith(TwinWithEnum.NEXT.getKey());
    ciType.setSequence(2L);
    craneInstructions.getCraneInstruction().add(ciType);
    // The response must carry the update error text. It is sent with no location fields, only a
    // twin flag and a sequence.
    updateCraneInstructions(craneInstructions, ControlPropertyKeys.ERROR_UPDATING_CRANE_INSTRUCTION.getKey());

    // Try again with a location id set
    ciType.setLocId("OOLVV01");
    // The same object is already in the list, so setting the id here changes the entry that is
    // sent again.
    updateCraneInstructions(craneInstructions, ControlPropertyKeys.ERROR_UPDATING_CRANE_INSTRUCTION.getKey());
  }

  /**
   * This is one of simplest test case. In this test, create a crane instruction and change its sequence.
   * We expect the sequence of the instruction when we hydrate it to match what we updated it to.
   */
  public void testUpdateSequence() throws BizViolation {
    startHibernateAtYard1111();

    ControlLoadDischargeTestUtils.UnitPlanDetails unitDetails = new ControlLoadDischargeTestUtils.UnitPlanDetails(
        "RMCU1467876", "220102", "EQPC");
    WorkInstruction wi1 = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", getPow(), unitDetails);
    WorkQueue wq1 = wi1.getWiWorkQueue();
    CraneInstruction ci1 = assertCreateCraneInstructionSucceeds(wi1);

    // The session is ended before the REST call, because getCraneInstructionType opens its own
    // session. The service then reads the planned data outside this session.
    endHibernate();

    CraneInstructions craneInstructions = new CraneInstructions();
    craneInstructions.getCraneInstruction().add(getCraneInstructionType(ci1.getCiGkey(), null, 2L, null, null, null));

    updateCraneInstructions(craneInstructions);

    startHibernateAtYard1111();

    // The CI is re-hydrated in a new session so the check sees what the service stored, not the
    // earlier in-memory object.
    ci1 = CraneInstruction.hydrate(ci1.getPrimaryKey());

    // Verify
    assertCraneInstructionSequence(ci1, 2L);

    endHibernate();
  }

  /**
   * This test is to verify behavior of REST service for completed CI.
   * A requested change of sequence, twinWith and tandem for a completed CI is not applied:
   * the CI keeps its sequence, work queue and twinWith.
   */
  public void testUpdateCompletedCraneInstruction() throws BizViolation {
    startHibernateAtYard1111();

    ControlLoadDischargeTestUtils.UnitPlanDetails unitDetails = new ControlLoadDischargeTestUtils.UnitPlanDetails(
        "RMCU1467876", "220102", "EQPC");
    WorkInstruction wi1 = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", getPow(), unitDetails);
    WorkQueue wq1 = wi1.getWiWorkQueue();
    CraneInstruction ci1 = assertCreateCraneInstructionSucceeds(wi1);

    // Complete CI1
    ci1.markCraneInstructionComplete();
    endHibernate();

    CraneInstructions craneInstructions = new CraneInstructions();
    craneInstructions.getCraneInstruction().add(
        getCraneInstructionType(ci1.getCiGkey(), null, 2L, TwinWithEnum.PREV, true, null));

    updateCraneInstructions(craneInstructions);

    startHibernateAtYard1111();

    ci1 = CraneInstruction.hydrate(ci1.getPrimaryKey());

    // Should not have updated
    assertCraneInstruction(ci1, 1L, WorkQueue.hydrate(wq1.getWqGkey()), TwinWithEnum.NONE);

    endHibernate();
  }

  /**
   * Test changing twin CIs to single CIs after planning.
   * Plan twin CIs in the bay 06 work queue, then move each CI to its own single work queue (bay 05 and bay 07).
   * Make sure that they end up in those work queues as single CIs.
   */
  public void testUpdateTwinToSingle() throws BizViolation {
    startHibernateAtYard1111();

    ControlLoadDischargeTestUtils.UnitPlanDetails unitDetails1 = new ControlLoadDischargeTestUtils.UnitPlanDetails(
        "RMCU1467876", "050182", "EQPC", true);
    ControlLoadDischargeTestUtils.UnitPlanDetails unitDetails2 = new ControlLoadDischargeTestUtils.UnitPlanDetails(
        "RMCU1489532", "070182", "EQPC", true);

    Serializable wiGkeys[] = ControlLoadDischargeTestUtils.planTwinDsch("OOLVV01", "QC101", unitDetails1, unitDetails2);
    endHibernate();

    startHibernateAtYard1111();

    WorkInstruction wi1 = WorkInstruction.hydrate(wiGkeys[0]);
    WorkInstruction wi2 = WorkInstruction.hydrate(wiGkeys[1]);

    // The two units come from bays 05 and 07, but as twins they are planned into one bay 06 queue.
    assertEquals("Work Queue bay should be", "06", wi1.getWiWorkQueue().getWqRow());
    assertEquals("Work Queue bay should be", "06", wi2.getWiWorkQueue().getWqRow());

    CraneInstruction ci1 = assertCreateCraneInstructionSucceeds(wi1);
    CraneInstruction ci2 = assertCreateCraneInstructionSucceeds(wi2);

    // The twin pair is ordered: the first CI is sequence 1 twinned with NEXT, the second is
    // sequence 2 twinned with PREV.
    assertCraneInstruction(ci1, 1L, wi1.getWiWorkQueue(), TwinWithEnum.NEXT);
    assertCraneInstruction(ci2, 2L, wi2.getWiWorkQueue(), TwinWithEnum.PREV);

    endHibernate();

    startHibernateAtYard1111();

    LocPosition bay05Pos = wi1.getWiFromPosition();
    LocPosition bay07Pos = wi2.getWiFromPosition();

    CarrierVisit cv = CarrierVisit.hydrate(ci1.getCiSlotLocGkey());

    // Each former twin gets its own single queue. Both are therefore sent with sequence 1 and twin
    // NONE.
    WorkQueue bay05Wq = createWorkQueue(bay05Pos, false, "05");
    WorkQueue bay07Wq = createWorkQueue(bay07Pos, false, "07");

    endHibernate();

    CraneInstructions craneInstructions = new CraneInstructions();
    craneInstructions.getCraneInstruction().add(
        getCraneInstructionType(ci1.getCiGkey(), bay05Wq.getWqGkey(), 1L, TwinWithEnum.NONE, null, null));
    craneInstructions.getCraneInstruction().add(
        getCraneInstructionType(ci2.getCiGkey(), bay07Wq.getWqGkey(), 1L, TwinWithEnum.NONE, null, null));

    updateCraneInstructions(craneInstructions);

    startHibernateAtYard1111();

    ci1 = CraneInstruction.hydrate(ci1.getPrimaryKey());
    ci2 = CraneInstruction.hydrate(ci2.getPrimaryKey());

    // Verify
    assertCraneInstruction(ci1, 1L, WorkQueue.hydrate(bay05Wq.getWqGkey()), TwinWithEnum.NONE);
    assertCraneInstruction(ci2, 1L, WorkQueue.hydrate(bay07Wq.getWqGkey()), TwinWithEnum.NONE);

    endHibernate();
  }

  /**
   * Test changing single CIs to twin CIs.
   * Plan single CIs in bay05 and bay07.
   * Verify that the CIs are in their planned work queues.
   * Then create a twin work queue in bay 06, change the instructions to twin CIs and make sure they are both in it.
   */
  public void testUpdateSingleToTwins() throws BizViolation {
    startHibernateAtYard1111();

    ControlLoadDischargeTestUtils.UnitPlanDetails unitDetails1 = new ControlLoadDischargeTestUtils.UnitPlanDetails(
        "RMCU1467876", "050182", "EQPC");
    ControlLoadDischargeTestUtils.UnitPlanDetails unitDetails2 = new ControlLoadDischargeTestUtils.UnitPlanDetails(
        "RMCU1489532", "070182", "EQPC");

    WorkInstruction wi1 = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", "QC101", unitDetails1);
    WorkInstruction wi2 = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", "QC101", unitDetails2);

    endHibernate();

    startHibernateAtYard1111();

    wi1 = WorkInstruction.hydrate(wi1.getPrimaryKey());
    wi2 = WorkInstruction.hydrate(wi2.getPrimaryKey());

    // Planned as singles, each unit keeps its own bay's queue, and each CI starts at sequence 1
    // with no twin.
    assertEquals("Work Queue bay should be", "05", wi1.getWiWorkQueue().getWqRow());
    assertEquals("Work Queue bay should be", "07", wi2.getWiWorkQueue().getWqRow());

    CraneInstruction ci1 = assertCreateCraneInstructionSucceeds(wi1);
    CraneInstruction ci2 = assertCreateCraneInstructionSucceeds(wi2);

    assertCraneInstruction(ci1, 1L, wi1.getWiWorkQueue(), TwinWithEnum.NONE);
    assertCraneInstruction(ci2, 1L, wi2.getWiWorkQueue(), TwinWithEnum.NONE);

    LocPosition bay05Pos = wi1.getWiFromPosition();

    CarrierVisit cv = CarrierVisit.hydrate(ci1.getCiSlotLocGkey());
    // The shared twin queue is built from the bay 05 position, and its row must come out as 06.
    WorkQueue twinWq = createTwinWorkQueue(bay05Pos, "06");

    endHibernate();

    CraneInstructions craneInstructions = new CraneInstructions();
    craneInstructions.getCraneInstruction().add(
        getCraneInstructionType(ci1.getCiGkey(), twinWq.getWqGkey(), 1L, TwinWithEnum.NEXT, null, null));
    craneInstructions.getCraneInstruction().add(
        getCraneInstructionType(ci2.getCiGkey(), twinWq.getWqGkey(), 2L, TwinWithEnum.PREV, null, null));

    updateCraneInstructions(craneInstructions);

    startHibernateAtYard1111();

    ci1 = CraneInstruction.hydrate(ci1.getPrimaryKey());
    ci2 = CraneInstruction.hydrate(ci2.getPrimaryKey());
    // The queue is re-read as well, so the comparison uses an entity from the current session.
    twinWq = WorkQueue.hydrate(twinWq.getWqGkey());

    // Verify
    assertCraneInstruction(ci1, 1L, twinWq, TwinWithEnum.NEXT);
    assertCraneInstruction(ci2, 2L, twinWq, TwinWithEnum.PREV);

    endHibernate();
  }

  /**
   * For any CIs that has WorkQueue GKey or WorkQueue Pkey not found in target complex and facility,
   * we expect an error with a message.
   * That would be the case in all of the following scenario
   * <p>
   * - update CI work queue gkey to some value that is not in that complex/facility
   * - update CI work queue pkey to some value that is not in that complex/facility
   * - update CI work queue gkey and pkey to null
   * </p>
   */
  public void testUpdateWqNotFound() throws BizViolation {
    startHibernateAtYard1111();

    ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetailsWq1 = new ControlLoadDischargeTestUtils.UnitPlanDetails(
        "RMCU1467876", "220102", "EQPC");
    WorkInstruction wi1 = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", getPow(), unitPlanDetailsWq1);
    WorkQueue wq1 = wi1.getWiWorkQueue();
    CraneInstruction ci1 = assertCreateCraneInstructionSucceeds(wi1);

    endHibernate();

    CraneInstructions craneInstructions = new CraneInstructions();

    CraneInstructionType ciType = getCraneInstructionType(ci1.getCiGkey(), null, 1L, null, null, null);
    // Long.MAX_VALUE is used as a key that no work queue in this facility has.
    ciType.setWorkqueueGkey(Long.MAX_VALUE);
    craneInstructions.getCraneInstruction().add(ciType);
    updateCraneInstructions(craneInstructions, ControlPropertyKeys.WQ_NOT_FOUND_GKEY_PKEY.getKey());

    ciType = getCraneInstructionType(ci1.getCiGkey(), null, 1L, null, null, null);
    ciType.setWorkqueuePkey(Long.MAX_VALUE);
    // The list is not cleared between requests. This request also carries the previous entry, and
    // the next one carries both earlier entries.
    craneInstructions.getCraneInstruction().add(ciType);
    updateCraneInstructions(craneInstructions, ControlPropertyKeys.WQ_NOT_FOUND_GKEY_PKEY.getKey());

    ciType = getCraneInstructionType(ci1.getCiGkey(), null, 1L, null, null, null);
    // With both keys null, the service has no way to find a work queue, so it must report the same
    // not-found error.
    ciType.setWorkqueueGkey(null);
    ciType.setWorkqueuePkey(null);
    craneInstructions.getCraneInstruction().add(ciType);
    updateCraneInstructions(craneInstructions, ControlPropertyKeys.WQ_NOT_FOUND_GKEY_PKEY.getKey());

    startHibernateAtYard1111();

    ci1 = CraneInstruction.hydrate(ci1.getPrimaryKey());
    wq1 = WorkQueue.hydrate(wq1.getWqGkey());

    // Verify
    assertCraneInstruction(ci1, 1L, wq1, TwinWithEnum.NONE);

    endHibernate();
  }

  /**
   * This is to verify that passing status or suspend state in request body for any CI will be completely ignored.
   * Meaning that CI status and suspend state of any CI in request body will not be updated at all.
   */
  public void testIgnoreStatusAndSuspendState() throws BizViolation {
    startHibernateAtYard1111();

    ControlLoadDischargeTestUtils.UnitPlanDetails unitDetails = new ControlLoadDischargeTestUtils.UnitPlanDetails(
        "RMCU1467876", "220102", "EQPC");
    WorkInstruction wi1 = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", getPow(), unitDetails);
    WorkQueue wq1 = wi1.getWiWorkQueue();
    CraneInstruction ci1 = assertCreateCraneInstructionSucceeds(wi1);

    assertCraneInstructionStatus(ci1, CraneInstructionStatusEnum.PLANNED);
    assertCraneInstructionSuspendState(ci1, WiSuspendStateEnum.NONE);

    endHibernate();

    CraneInstructions craneInstructions = new CraneInstructions();
    // No sequence, queue or twin is set. Only the status and suspend state are sent, and both must
    // be ignored.
    CraneInstructionType craneInstructionType = getCraneInstructionType(ci1.getCiGkey(), null, null, null, null, null);
    craneInstructionType.setStatus(CiStatusType.COMPLETE);
    craneInstructionType.setSuspendState(SuspendStateType.BYPASS);

    craneInstructions.getCraneInstruction().add(craneInstructionType);

    updateCraneInstructions(craneInstructions);

    startHibernateAtYard1111();

    ci1 = CraneInstruction.hydrate(ci1.getPrimaryKey());

    // Should not have updated
    assertCraneInstructionStatus(ci1, CraneInstructionStatusEnum.PLANNED);
    assertCraneInstructionSuspendState(ci1, WiSuspendStateEnum.NONE);

    endHibernate();
  }

  /**
   * Sends the update and expects no error in the response.
   */
  private void updateCraneInstructions(CraneInstructions inCraneInstructions) {
    // A successful update is recognised by the response text containing "NONE".
    updateCraneInstructions(inCraneInstructions, "NONE");
  }

  /**
   * Sends the crane instructions to the REST update service and asserts that the response message
   * contains the provided expected text.
   */
  private void updateCraneInstructions(CraneInstructions inCraneInstructions, String inResponse) {
    try {
      //Do the initial setup of creating marshaller and unmarshaller
      StringWriter stringWriter = new StringWriter();
      // The context covers the generated REST bean package, so it can marshal CraneInstructions
      // and unmarshal ServiceMessage.
      JAXBContext jaxbContext = JAXBContext.newInstance("com.talbero.control.rest.beans");
      Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

      jaxbMarshaller.marshal(inCraneInstructions, stringWriter);

      String methodName = "controlRestServices/ci/updateCraneInstructions";
      WebResource webr = _tester.resource().path(methodName);
      Map<String, Object> queryParams = new HashMap<String, Object>();
      queryParams.put("operatorId", _operatorId);
      queryParams.put("complexId", _complexId);
      queryParams.put("facilityId", _facilityId);
      queryParams.put("yardId", _yardId);
      // The whole list is sent as XML in one form field, next to the operator, complex, facility
      // and yard ids cached in setUp.
      queryParams.put("craneInstructions", stringWriter.toString());
      Form form = RESTUtils.preparePostData(queryParams);
      assertNotNull(webr);
      String xmlResponse = webr.accept(MediaType.APPLICATION_XML_TYPE).header("x-user-id",
          "admin").
          post(String.class, form);

      jaxbContext = JAXBContext.newInstance("com.talbero.control.rest.beans");
      Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
      ServiceMessage respMsg = (ServiceMessage) unmarshaller.unmarshal(new StringReader(xmlResponse));

      assertNotNull(respMsg);
      // Success and error replies both use the key "MESSAGE". Only the value text tells them
      // apart, through a substring match.
      assertEquals("MESSAGE", respMsg.getKey());
      assertTrue("Response message does not contain the expected message ", respMsg.getValue().contains(inResponse));
    } catch (Exception e) {
      fail(e.getMessage());
    }
  }

  /**
   * Builds a CiType with the location id, gkey and slot of the given CI.
   * The optional values are set only when they are not null; a given work queue gkey also sets the work queue pkey and name.
   *
   * @return CiType contains basic information
   */
  private CraneInstructionType getCraneInstructionType(
      long inCiGkey,
      Long inNewWqGkey,
      Long inNewSeq,
      TwinWithEnum inNewTwinWithEnum,
      Boolean inNewTandemWithNext,
      Boolean inNewTandemWithPrev) {
    // This method opens and ends its own session, so callers must not have one open when they call
    // it.
    startHibernateAtYard1111();

    CraneInstruction ci = CraneInstruction.hydrate(inCiGkey);
    CraneInstructionType ciType = new CraneInstructionType();
    // Only the slot location fields of the stored CI are put into the request. The CI gkey itself
    // is never set on the type.
    ciType.setLocId(ci.getCiSlotLocId());
    ciType.setLocGkey(ci.getCiSlotLocGkey());
    ciType.setLocSlot(ci.getCiSlotName());

    // A null argument leaves that field unset in the request, rather than sending a value to clear
    // it.
    if (inNewWqGkey != null) {
      // The gkey, pkey and name are all taken from the stored queue, so the three always agree.
      WorkQueue wq = WorkQueue.hydrate(inNewWqGkey);
      ciType.setWorkqueueGkey(wq.getWqGkey());
      ciType.setWorkqueuePkey(wq.getWqPkey());
      ciType.setWorkqueueName(wq.getWqName());
    }

    if (inNewSeq != null) {
      ciType.setSequence(inNewSeq);
    }

    if (inNewTwinWithEnum != null) {
      ciType.setTwinWith(inNewTwinWithEnum.getKey());
    }

    if (inNewTandemWithNext != null) {
      ciType.setIsTandemWithNext(inNewTandemWithNext);
    }

    if (inNewTandemWithPrev != null) {
      ciType.setIsTandemWithPrev(inNewTandemWithPrev);
    }

    endHibernate();

    return ciType;
  }

  private WorkQueue createTwinWorkQueue(LocPosition inVesselPosition, String inExpectedWqRow) {
    return createWorkQueue(inVesselPosition, true, inExpectedWqRow);
  }

  private WorkQueue createWorkQueue(LocPosition inVesselPosition, boolean inTwin, String inExpectedWqRow) {
    // This needs an open session with a thread facility, otherwise checkNotNull throws. The vessel
    // visit is always the one the tests plan against.
    CarrierVisit cv = CarrierVisit.findVesselVisit(Preconditions.checkNotNull(ContextHelper.getThreadFacility()), "OOLVV01");
    WorkQueue wq = ControlTestUtils.createWorkQueueForVesselVisit(cv, inVesselPosition, getPow(), inTwin, 0L, false);
    // The row is asserted so that a queue created in a different bay fails here, not later in the
    // update checks.
    assertEquals("Work Queue bay should be", inExpectedWqRow, wq.getWqRow());
    return wq;
  }

  private static String _operatorId;
  private static String _complexId;
  private static String _facilityId;
  private static String _yardId;

  private static final Logger LOGGER = Logger.getLogger(UpdateCraneInstructionRestServicesSaTestSuite.class);

  private RestTester _tester;
}
