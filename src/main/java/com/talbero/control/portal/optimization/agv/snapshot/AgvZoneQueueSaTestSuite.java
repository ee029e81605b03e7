package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.portal.optimization.agv.model.AhtMoveStatus;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Service-API tests for the <code>AhtZoneQueue</code> class.
 */
public class AgvZoneQueueSaTestSuite extends BaseControlTestCase {


  private static final Logger LOGGER = Logger.getLogger(AgvZoneQueueSaTestSuite.class);

  //~ Constructors -------------------------------------------------------------

  /**
   * Creates a new AgvZoneQueueSaTestSuite object.
   *
   * @param inS - the name of the test case
   */
  public AgvZoneQueueSaTestSuite(@NotNull final String inS) {
    super(inS);
  }

  //~ Methods ------------------------------------------------------------------

  /**
   * setUp()
   *
   * @throws Exception - any Exception that arises in the execution of the method
   */
  @Override
  protected void setUp()
    throws Exception {
    super.setUp();
    // Debug output for this class's logger is on for every test in the suite.
    LOGGER.setLevel(Level.DEBUG);
  }

  /**
   * Test for queue time span validation.
   *
   * @throws Exception - any Exception that arises in the execution of the method
   */
  public void testQueueTimeSpanValidation()
    throws Exception {

    // Setup the queue
    AhtZone zone = new AhtZone("zone", "zone");
    AhtZoneQueue queue;
    queue = new AhtZoneQueue("queue", "queue", zone);
    queue.setPushRate(30L);
    // The queue is registered in the zone's map under its own gkey.
    zone.getAgvZoneQueueMap().put(queue.getGkey(), queue);

    final Date past = DateUtils.addMinutes(ArgoUtils.timeNow(), -20);
    final Date future = DateUtils.addMinutes(ArgoUtils.timeNow(), 40);
    final Date originalStartTime = queue.getQueueStartTime();

    // A start 20 minutes in the past must be rejected, leaving the start unchanged; 40 minutes
    // ahead is accepted; the original value can then be restored.
    queue.setStartTime(past);
    assertEquals("Stale queue start date was allowed", originalStartTime, queue.getQueueStartTime());

    queue.setStartTime(future);
    assertEquals("Future queue start date was not allowed", future, queue.getQueueStartTime());

    queue.setStartTime(originalStartTime);
    assertEquals("Original queue start date was not allowed", originalStartTime, queue.getQueueStartTime());

    // Assign the move to the zone
    AhtMove move = new AhtMove("move", "move");
    move.setStatus(new AhtMoveStatus("Planned"));
    IAhtDriveStage stage = AhtDriveStage.DELIVER_STAGE;
    move.setAssociatedZone(stage, zone);
    // The first move is enqueued with false and only then given a 20-minute-old estimated move
    // time, so it sits in the queue with a stale time.
    queue.enqueueMove(move, stage, false);
    move.setEstimatedCraneMoveTime(stage, past);

    // Assign zone to new move
    AhtMove move1 = new AhtMove("move1", "move1");
    move1.setStatus(new AhtMoveStatus("Planned"));
    move1.setAssociatedZone(stage, zone);

    // Calculate EMT (should be based on the original queue start time)
    queue.enqueueMove(move1, stage, true);
    // Enqueueing with true gave move1 a time after the original start; the stale first move
    // changes neither end of the span, so the start stays original and the end becomes the new
    // time.
    final Date generatedEmt = move1.getEstimatedCraneMoveTime(stage);

    // Check emt and queue span times
    assertNotNull(generatedEmt);
    assertTrue("Calculated EMT is stale", generatedEmt.after(originalStartTime));
    assertEquals("Stale EMT move was not ignored", originalStartTime, queue.getQueueStartTime());
    assertEquals("Stale EMT move was not ignored", generatedEmt, queue.getQueueEndTime());

    // Dequeue new move
    queue.dequeueMove(move1);
    // Clearing move1's time makes the next enqueue compute a fresh one.
    move1.setEstimatedCraneMoveTime(stage, null);

    // Assign EMT to old move (old emt should have invalidated by now)
    move.setEstimatedCraneMoveTime(stage, future);

    // Calculate EMT (should be based on the future queue start time)
    queue.enqueueMove(move1, stage, true);
    final Date generatedEmt1 = move1.getEstimatedCraneMoveTime(stage);

    // Check emt and queue span times
    assertNotNull(generatedEmt);
    // With the first move now 40 minutes ahead, the recomputed time must equal the earlier one,
    // and the queue's start and end both collapse to that single instant.
    assertEquals("Calculated EMT is stale", generatedEmt, generatedEmt1);
    assertEquals("Stale EMT move was not ignored", generatedEmt, queue.getQueueStartTime());
    assertEquals("Stale EMT move was not ignored", generatedEmt, queue.getQueueEndTime());
  }
}
