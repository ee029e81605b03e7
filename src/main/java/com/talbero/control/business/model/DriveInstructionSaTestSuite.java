/*
 * Checks that a work queue's planned and underway drive-instruction counts follow one drive
 * instruction through assignment, deletion, creation as underway, reassignment and completion.
 * Each step runs in its own yard session through invokeRunnable and throwIfError, and the next
 * session hydrates fresh copies by gkey, so every assertion sees what the previous session left
 * behind. Gkeys are passed between sessions in AtomicReference holders, because the lambdas can
 * only capture effectively final variables.
 */
package com.talbero.control.business.model;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;

import java.util.concurrent.atomic.AtomicReference;

public class DriveInstructionSaTestSuite extends BaseControlTestCase {

  public DriveInstructionSaTestSuite(String inS) {
    super(inS);
  }

  /**
   * Verifies the planned and underway DI counts of work queues as a DI is assigned, deleted, reassigned and completed.
   */
  public void testPreprocessDiWqFields() {
    // Each holder is written in one session lambda and read in later ones; diGkey is overwritten
    // when the second, underway DI is created.
    final AtomicReference<Long> wq1Gkey = new AtomicReference<>();
    final AtomicReference<Long> wq2Gkey = new AtomicReference<>();
    final AtomicReference<Long> diGkey = new AtomicReference<>();

    // Create a DI and 2 Work Queues
    sessionForYard1111().invokeRunnable(() -> {
      DriveInstruction driveInstruction =
              DriveInstruction.createDriveInstruction(LocPosition.getUnknownPosition(), DriveInstructionTypeEnum.ITV_RECEIVE);
      diGkey.set(driveInstruction.getDiGkey());

      // The queue is found or created by name, so its counts are cleared to null here; this gives
      // the null assertions below a known starting point even if the queue survived an earlier
      // run.
      WorkQueue workQueue1 = InventoryTestUtils.findOrCreateWorkQueue(QUEUE_NAME_1, WqTypeEnum.DISCH);
      workQueue1.updateWqDriveInstructionPlannedCount(null);
      workQueue1.updateWqDriveInstructionUnderwayCount(null);
      wq1Gkey.set(workQueue1.getWqGkey());

      WorkQueue workQueue2 = InventoryTestUtils.findOrCreateWorkQueue(QUEUE_NAME_2, WqTypeEnum.DISCH);
      workQueue2.updateWqDriveInstructionPlannedCount(null);
      workQueue2.updateWqDriveInstructionUnderwayCount(null);
      wq2Gkey.set(workQueue2.getWqGkey());
    }).throwIfError();

    // Asserted counts are nulls before assigning DIs
    sessionForYard1111().invokeRunnable(() -> {
      WorkQueue wq = WorkQueue.hydrate(wq1Gkey.get());
      assertEquals(null, wq.getWqDriveInstructionPlannedCount());
      assertEquals(null, wq.getWqDriveInstructionUnderwayCount());

      wq = WorkQueue.hydrate(wq2Gkey.get());
      assertEquals(null, wq.getWqDriveInstructionPlannedCount());
      assertEquals(null, wq.getWqDriveInstructionUnderwayCount());
    }).throwIfError();

    // Assign WQ #1 to DI
    sessionForYard1111().invokeRunnable(() -> {
      DriveInstruction di = DriveInstruction.hydrate(diGkey.get());
      // This DI was created without a status change, and the next block expects this assignment to
      // raise WQ #1's planned count from null to 1 while leaving underway null.
      di.setDiWorkQueueGkey(wq1Gkey.get());
    }).throwIfError();

    // Asserted after declaring DI and assigning WQ
    sessionForYard1111().invokeRunnable(() -> {
      WorkQueue wq = WorkQueue.hydrate(wq1Gkey.get());
      assertEquals(new Long(1), wq.getWqDriveInstructionPlannedCount());
      assertEquals(null, wq.getWqDriveInstructionUnderwayCount());
    }).throwIfError();

    // Delete Planned DI
    sessionForYard1111().invokeRunnable(() -> {
      DriveInstruction di = DriveInstruction.hydrate(diGkey.get());
      // Deleting the DI is expected to decrement the planned count rather than clear it: the check
      // below wants 0, not null.
      _hibernateApi.delete(di);
    }).throwIfError();

    // Asserted after deleting PLANNED DI
    sessionForYard1111().invokeRunnable(() -> {
      WorkQueue wq = WorkQueue.hydrate(wq1Gkey.get());
      assertEquals(new Long(0), wq.getWqDriveInstructionPlannedCount());
      assertEquals(null, wq.getWqDriveInstructionUnderwayCount());
    }).throwIfError();


    // Create DI in UNDERWAY status and assign WQ #1
    sessionForYard1111().invokeRunnable(() -> {
      DriveInstruction di =
              DriveInstruction.createDriveInstruction(LocPosition.getUnknownPosition(), DriveInstructionTypeEnum.ITV_RECEIVE);
      // Status is set before the queue is assigned, and the following check expects WQ #1's
      // planned count to stay at 0 while its underway count goes from null to 1.
      di.updateDiStatus(DriveInstructionStatusEnum.UNDERWAY);
      di.setDiWorkQueueGkey(wq1Gkey.get());
      diGkey.set(di.getDiGkey());
    }).throwIfError();

    // Asserted after creating UNDERWAY DI and assigning WQ #1
    sessionForYard1111().invokeRunnable(() -> {
      WorkQueue wq = WorkQueue.hydrate(wq1Gkey.get());
      assertEquals(new Long(0), wq.getWqDriveInstructionPlannedCount());
      assertEquals(new Long(1), wq.getWqDriveInstructionUnderwayCount());
    }).throwIfError();

    // Reassign DI to WQ #2
    sessionForYard1111().invokeRunnable(() -> {
      DriveInstruction di = DriveInstruction.hydrate(diGkey.get());
      // Moving the DI to WQ #2 must take it out of WQ #1's underway count (1 to 0) and add it to
      // WQ #2's (null to 1), while WQ #2's planned count, never touched, stays null.
      di.setDiWorkQueueGkey(wq2Gkey.get());
    }).throwIfError();

    // Asserted after re-assigning UNDERWAY DI to WQ #2
    sessionForYard1111().invokeRunnable(() -> {
      WorkQueue wq = WorkQueue.hydrate(wq1Gkey.get());
      assertEquals(new Long(0), wq.getWqDriveInstructionPlannedCount());
      assertEquals(new Long(0), wq.getWqDriveInstructionUnderwayCount());

      wq = WorkQueue.hydrate(wq2Gkey.get());
      assertEquals(null, wq.getWqDriveInstructionPlannedCount());
      assertEquals(new Long(1), wq.getWqDriveInstructionUnderwayCount());
    }).throwIfError();

    // Complete DI
    sessionForYard1111().invokeRunnable(() -> {
      DriveInstruction di = DriveInstruction.hydrate(diGkey.get());
      // Completing the DI is expected to drop WQ #2's underway count from 1 to 0 and leave its
      // planned count null.
      di.updateDiStatus(DriveInstructionStatusEnum.COMPLETE);
    }).throwIfError();

    // Asserted after completing UNDERWAY DI
    sessionForYard1111().invokeRunnable(() -> {
      WorkQueue wq = WorkQueue.hydrate(wq2Gkey.get());
      assertEquals(null, wq.getWqDriveInstructionPlannedCount());
      assertEquals(new Long(0), wq.getWqDriveInstructionUnderwayCount());
    }).throwIfError();
  }
  /**
   * Fixed names, so that on repeated runs findOrCreateWorkQueue finds the same two queues instead
   * of adding new ones.
   */
  private static final String QUEUE_NAME_1 = "115142_1";
  private static final String QUEUE_NAME_2 = "115142_2";
}
