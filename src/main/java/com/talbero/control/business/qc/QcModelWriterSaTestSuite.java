/*
 * Checks that a model built with QcModelBuilder and written through writeModelToDatabase leaves
 * the expected rows and keys behind. Each move test adds one direct discharge or direct load move,
 * with or without a transport arrival, then writes the model. It checks WorkAssignment and
 * WorkInstruction counts and the gkeys written back onto the builder. Where an arrival exists, it
 * loads the arrival's work assignment and checks its status and the start time of its job step
 * projection. Every database read sits between startHibernateWithQcUser and an endHibernate in a
 * finally block. The crane tests check whether a platform block is found for the written QC.
 */
package com.talbero.control.business.qc;

import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.portal.optimization.qc.BaseQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class QcModelWriterSaTestSuite extends BaseQcSchedulerTestCase {

  public QcModelWriterSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * A move with no transport arrival should create a work instruction but no work assignment. The
   * writer fills wiGkey on the move and leaves waGkey null.
   */
  public void testAddDirectDischargeMove() throws Exception {
    QcModelBuilder fileReader = new QcModelBuilder();
    fileReader.addMove(QcMoveFlow.DIRECT_DSCH);

    Long powGkey = writeModelToDatabase(fileReader);

    assertEntityCount("WorkAssignment", 0);
    assertEntityCount("WorkInstruction", 1);
    // The key returned by writeModelToDatabase must equal the one the builder now holds, so the
    // writer stores it on the builder as well.
    assertEquals("powGkey should be populated", powGkey, fileReader.getPowGkey());
    assertNotNull("qcGkey should be populated", fileReader.getQcGkey());
    assertNotNull("wiGkey should be populated", fileReader.lastMove().getWiGkey());
    assertNull("waGkey should not be populated", fileReader.lastMove().getWaGkey());
  }

  public void testAddDirectDischargeMoveAgvHasNotArrived() throws Exception {
    QcModelBuilder fileReader = new QcModelBuilder();
    // The arrival offset of 10 is relative to the builder's time base. toAbsoluteTime(10) converts
    // it back when checking the job step start time below.
    fileReader.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

    writeModelToDatabase(fileReader);

    // Discharge with an arrival gives one work assignment, for the arriving transport. Direct load
    // with an arrival expects two.
    assertEntityCount("WorkAssignment", 1);
    assertEntityCount("WorkInstruction", 1);

    Long itvWaGkey = fileReader.lastMove().getTransportArrival().getArrivalWaGkey();
    assertNotNull("itv gkey cannnot be null", itvWaGkey);

    // The session is opened only after the write and the count checks. The finally block ends it
    // even when an assertion fails.
    startHibernateWithQcUser();
    try {
      WorkAssignment itvWa = WorkAssignment.hydrate(itvWaGkey);
      assertEquals("unexpected state for itvWa", WaStatusEnum.PENDING_DISPATCH, itvWa.getWorkassignmentStatusEnum());

      // get(0) expects at least one projection in ATSHIPTOCOLLECTCNTR for this work assignment. An
      // empty result fails the test with IndexOutOfBoundsException rather than an assertion
      // message.
      JobStepProjection jsp = (JobStepProjection) JobStepProjection.findJobStepProjection(itvWaGkey,
          CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR).get(0);
      assertEquals(fileReader.toAbsoluteTime(10), jsp.getStartTime());
    } finally {
      endHibernate();
    }
  }

  public void testAddDirectDischargeMoveWithArrivalInTransferZone() throws Exception {
    QcModelBuilder fileReader = new QcModelBuilder();
    // A negative offset (-10) with IN_TRANSFER_ZONE puts the arrival in the past. The expected
    // status then becomes ACCEPTED instead of PENDING_DISPATCH.
    fileReader.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);

    writeModelToDatabase(fileReader);

    assertEntityCount("WorkAssignment", 1);
    assertEntityCount("WorkInstruction", 1);

    Long itvWaGkey = fileReader.lastMove().getTransportArrival().getArrivalWaGkey();
    assertNotNull("itv gkey cannnot be null", itvWaGkey);

    startHibernateWithQcUser();
    try {
      WorkAssignment itvWa = WorkAssignment.hydrate(itvWaGkey);
      assertEquals("unexpected state for itvWa", WaStatusEnum.ACCEPTED, itvWa.getWorkassignmentStatusEnum());

      JobStepProjection jsp = (JobStepProjection) JobStepProjection.findJobStepProjection(itvWaGkey,
          CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR).get(0);
      assertEquals(fileReader.toAbsoluteTime(-10), jsp.getStartTime());
    } finally {
      endHibernate();
    }
  }

  public void testAddDirectDischargeMoveWithDispatchedAgv() throws Exception {
    QcModelBuilder fileReader = new QcModelBuilder();
    fileReader.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 20, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

    // The arrival state is still HAS_NOT_ARRIVED_YET, but after dispatchAgvToReceive(true) the
    // expected status changes from PENDING_DISPATCH to UNKNOWN.
    fileReader.dispatchAgvToReceive(true);

    writeModelToDatabase(fileReader);

    assertEntityCount("WorkAssignment", 1);
    assertEntityCount("WorkInstruction", 1);

    Long itvWaGkey = fileReader.lastMove().getTransportArrival().getArrivalWaGkey();
    assertNotNull("itv gkey cannnot be null", itvWaGkey);

    startHibernateWithQcUser();
    try {
      WorkAssignment itvWa = WorkAssignment.hydrate(itvWaGkey);
      assertEquals("unexpected state for itvWa", WaStatusEnum.UNKNOWN, itvWa.getWorkassignmentStatusEnum());

      JobStepProjection jsp = (JobStepProjection) JobStepProjection.findJobStepProjection(itvWaGkey,
          CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR).get(0);
      assertEquals(fileReader.toAbsoluteTime(20), jsp.getStartTime());
    } finally {
      endHibernate();
    }
  }

  public void testAddDirectLoadMove() throws Exception {
    QcModelBuilder fileReader = new QcModelBuilder();
    fileReader.addMove(QcMoveFlow.DIRECT_LOAD);

    Long powGkey = writeModelToDatabase(fileReader);

    assertEntityCount("WorkAssignment", 0);
    assertEntityCount("WorkInstruction", 1);
    assertEquals("powGkey should be populated", powGkey, fileReader.getPowGkey());
    assertNotNull("qcGkey should be populated", fileReader.getQcGkey());
    assertNotNull("wiGkey should be populated", fileReader.lastMove().getWiGkey());
    assertNull("waGkey should not be populated", fileReader.lastMove().getWaGkey());
  }

  public void testAddDirectLoadMoveAgvHasNotArrived() throws Exception {
    QcModelBuilder fileReader = new QcModelBuilder();
    fileReader.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

    writeModelToDatabase(fileReader);

    // Load with an arrival writes two work assignments, but only the arrival's one is inspected
    // here.
    assertEntityCount("WorkAssignment", 2);
    assertEntityCount("WorkInstruction", 1);
    Long itvWaGkey = fileReader.lastMove().getTransportArrival().getArrivalWaGkey();
    assertNotNull("itv gkey cannnot be null", itvWaGkey);

    startHibernateWithQcUser();
    try {
      WorkAssignment itvWa = WorkAssignment.hydrate(itvWaGkey);
      // For load, a transport that has not arrived is expected in UNKNOWN. The discharge case
      // expects PENDING_DISPATCH.
      assertEquals("unexpected state for itvWa", WaStatusEnum.UNKNOWN, itvWa.getWorkassignmentStatusEnum());

      // Load moves are checked at the ATSHIPTODROPCNTR step, discharge moves at
      // ATSHIPTOCOLLECTCNTR.
      JobStepProjection jsp = (JobStepProjection) JobStepProjection.findJobStepProjection(itvWaGkey,
          CheJobStepStateEnum.ATSHIPTODROPCNTR).get(0);
      assertEquals(fileReader.toAbsoluteTime(10), jsp.getStartTime());
    } finally {
      endHibernate();
    }
  }

  public void testAddDirectLoadMoveWithArrivalInTransferZone() throws Exception {
    QcModelBuilder fileReader = new QcModelBuilder();
    fileReader.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);

    writeModelToDatabase(fileReader);

    assertEntityCount("WorkAssignment", 2);
    assertEntityCount("WorkInstruction", 1);
    Long itvWaGkey = fileReader.lastMove().getTransportArrival().getArrivalWaGkey();
    assertNotNull("itv gkey cannnot be null", itvWaGkey);

    startHibernateWithQcUser();
    try {
      WorkAssignment itvWa = WorkAssignment.hydrate(itvWaGkey);
      assertEquals("unexpected state for itvWa", WaStatusEnum.ACCEPTED, itvWa.getWorkassignmentStatusEnum());

      JobStepProjection jsp = (JobStepProjection) JobStepProjection.findJobStepProjection(itvWaGkey,
          CheJobStepStateEnum.ATSHIPTODROPCNTR).get(0);
      assertEquals(fileReader.toAbsoluteTime(-10), jsp.getStartTime());
    } finally {
      endHibernate();
    }
  }

  public void testWriteSingleTrolleyCraneModel() throws Exception {
    // The static factory builds a single trolley model, while the plain constructor used in the
    // dual trolley test yields a crane with a platform.
    QcModelBuilder fileReader = QcModelBuilder.getSingleTrolleyModelBuilder();
    writeModelToDatabase(fileReader);
    startHibernateWithQcUser();
    try {
      // Two outcomes pass: a null gkey, or a BizViolation whose message key is
      // NO_CHE_ZONES_WITH_BLOCK_TYPE. A BizViolation with any other key fails the assertTrue.
      Serializable platformGkey = getYardUtils().getQcPlatformBlockGkey(Che.hydrate(fileReader.getQcGkey()));
      assertNull("No platform should be setup for Single trolley crane.", platformGkey);
    } catch (BizViolation bv) {
      assertTrue("No platform should be setup for Single trolley crane", ArgoPropertyKeys.NO_CHE_ZONES_WITH_BLOCK_TYPE.equals(bv.getMessageKey()));
    } finally {
      endHibernate();
    }
  }

  public void testWriteDualTrolleyCraneModel() throws Exception {
    QcModelBuilder fileReader = new QcModelBuilder();
    writeModelToDatabase(fileReader);
    startHibernateWithQcUser();
    try {
      Serializable platformGkey = getYardUtils().getQcPlatformBlockGkey(Che.hydrate(fileReader.getQcGkey()));
      assertNotNull("Platform should be setup for Dual trolley crane.", platformGkey);
    } finally {
      endHibernate();
    }
  }

  /**
   * Opens and closes its own session. It counts every row of the named entity through an
   * unfiltered domain query, so the count covers all rows, not just this test's move.
   */
  protected void assertEntityCount(String inEntity, int inCount) {
    startHibernateWithQcUser();
    try {
      DomainQuery dq = QueryUtils.createDomainQuery(inEntity);
      assertEquals("unexpected number of entities: " + inEntity, inCount, _hibernateApi.findCountByDomainQuery(dq));
    } finally {
      endHibernate();
    }
  }
}
