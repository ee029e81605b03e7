/*
 * Runs the QC scheduler on models written to the database and checks what it leaves on the QcMove
 * rows. Each test adds through-platform load or discharge moves with arrival offsets and EMT
 * values, writes them, and runs runQcSchedulerForPow on the returned point of work key. The single
 * move tests only require the run to finish without an exception. The run-twice tests compare the
 * input models read on the two runs. Later tests open a session with startHibernateWithQcUser and
 * check last known move times and scheduled sequence numbers, closing it with endHibernate in a
 * finally block.
 */
package com.talbero.control.business.qc;

import com.google.common.collect.Sets;
import com.talbero.control.ControlField;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.portal.optimization.qc.BaseQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.QcSchedulerTestResults;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class QcStatusHandlerSaTestSuite extends BaseQcSchedulerTestCase {

  public QcStatusHandlerSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  public void testSingleDischargeMove() throws Exception {
    QcModelBuilder fileReader = new QcModelBuilder();
    fileReader.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    fileReader.withEmt(30);
    Long powGkey = writeModelToDatabase(fileReader);

    runQcSchedulerForPow(powGkey);
  }

  public void testSingleLoadMove() throws Exception {
    QcModelBuilder fileReader = new QcModelBuilder();
    fileReader.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    fileReader.withEmt(30);

    Long powGkey = writeModelToDatabase(fileReader);

    runQcSchedulerForPow(powGkey);
  }

  public void testSingleLoadMoveRunTwice() throws Exception {
    QcModelBuilder fileReader = new QcModelBuilder();
    fileReader.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 180, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    fileReader.withEmt(30);

    Long powGkey = writeModelToDatabase(fileReader);

    // Both runs use the same database state, so any write from the first run is visible in the
    // input model of the second before the two are compared.
    QcSchedulerTestResults results1 = runQcSchedulerForPow(powGkey);
    QcSchedulerTestResults results2 = runQcSchedulerForPow(powGkey);

    assertModelsHaveMatchingMoves(results1.getInputModel(), results2.getInputModel());
  }

  public void testSingleDischargeMoveRunTwice() throws Exception {
    QcModelBuilder fileReader = new QcModelBuilder();
    fileReader.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 180, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    fileReader.withEmt(30);

    Long powGkey = writeModelToDatabase(fileReader);

    QcSchedulerTestResults results1 = runQcSchedulerForPow(powGkey);
    QcSchedulerTestResults results2 = runQcSchedulerForPow(powGkey);

    assertModelsHaveMatchingMoves(results1.getInputModel(), results2.getInputModel());
  }

  public void testOngoingMoveFieldsPopulated() throws Exception {
    QcModelBuilder fileReader = new QcModelBuilder();
    fileReader.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 40, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    // asOngoingMove and withEmt apply to the move just added. The first move is therefore placed
    // in PLATFORM with offset -10 and EMT 40, while the second stays a plain move with EMT 90.
    fileReader.asOngoingMove(QcMoveState.PLATFORM, -10).withEmt(40);

    fileReader.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 90, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    fileReader.withEmt(90);

    Long powGkey = writeModelToDatabase(fileReader);

    runQcSchedulerForPow(powGkey);

    startHibernateWithQcUser();
    try {
      // Only the first move is in the PLATFORM job step state, and the second has a null state.
      // Each lookup is expected to match exactly one move.
      QcMove ongoingMove = getUniqueQcMoveMatching(ControlField.QCMOVE_JOB_STEP_STATE_ENUM, QcMoveState.PLATFORM.getJobStepStateEnum());
      assertNotNull("last known move time should not be null", ongoingMove.getQcmoveLastKnownMoveTime());

      QcMove otherMove = getUniqueQcMoveMatching(ControlField.QCMOVE_JOB_STEP_STATE_ENUM, null);
      assertNull("last known move time should be null", otherMove.getQcmoveLastKnownMoveTime());
    } finally {
      endHibernate();
    }
  }

  public void testWriteScheduledSequence() throws Exception {
    QcModelBuilder fileReader = new QcModelBuilder();
    fileReader.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    fileReader.withEmt(30);
    fileReader.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 90, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    fileReader.withEmt(120);

    Long powGkey = writeModelToDatabase(fileReader);

    runQcSchedulerForPow(powGkey);

    startHibernateWithQcUser();
    try {
      // Collecting into a set ignores the order getAllQcMoves returns, so the check only requires
      // that the two moves received sequences 1 and 2.
      Set<Long> seqValues = new HashSet<>();
      Collection<QcMove> qcMoves = getAllQcMoves();
      assertEquals("unexpected number of qc moves", 2, qcMoves.size());

      for (QcMove m : getAllQcMoves()) {
        seqValues.add(m.getQcmoveScheduledSequence());
      }

      // The expected values are Long literals so that set equality compares them with the Long
      // values returned by getQcmoveScheduledSequence.
      assertEquals("unexpected seq values", Sets.newHashSet(1L, 2L), seqValues);
    } finally {
      endHibernate();
    }
  }
}
