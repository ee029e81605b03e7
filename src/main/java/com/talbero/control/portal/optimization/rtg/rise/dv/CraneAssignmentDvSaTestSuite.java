/*
 * Unit tests for CraneAssignmentDv, which places each job on a crane at a time slot. They cover
 * constructor defaults, assignToEmpty and assign, clearing, deepEquals, safeClone and copyValueOf,
 * and the time-slot queries and shifts. Most tests build instances through createDv, change them,
 * call checkState on every instance they touched and compare with deepEquals. Copy and clone tests
 * also call assertNoCommonReferences, which collects each instance's arrays and Assignment objects
 * into identity sets and requires that the two sets share nothing. Tests that declare
 * AssertionError pass only when the call throws it instead of changing the state.
 */
package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class CraneAssignmentDvSaTestSuite { 

  /**
   * A fresh 1-job, 1-crane variable has nothing assigned. Its single Assignment holds -1 for both
   * crane and time slot to mark it unassigned, so the unassigned count equals the job count, 1.
   */
  @Test
  public void testConstructor() {
    /*
     * Arrange
     */
    CraneAssignmentDv dv = createDv(1, 1);

    /*
     * Assert
     */
    Assert.assertEquals(0, dv._assignedCount);
    Assert.assertEquals(1, dv._assignments.length);
    Assert.assertEquals(1, dv._craneTimeSlots.length);
    Assert.assertEquals(-1, dv._assignments[0]._assignedTimeSlot);
    Assert.assertEquals(-1, dv._assignments[0]._assignedCrane);
    Assert.assertEquals(0, dv.getAssignedCount());
    Assert.assertEquals(1, dv.getUnassignedCount());
    dv.checkState();
  }

  @Test
  public void testConstructorMultipleCranes() {
    int nJobs = 1;
    int nCranes = 2;

    // With 1 job and 2 cranes there is one Assignment per job and one time-slot row per crane, and
    // here the row holds 1 slot.
    CraneAssignmentDv dv = createDv(1, 2);

    Assert.assertEquals(1, dv._assignments.length);
    Assert.assertEquals(2, dv._craneTimeSlots.length);
    Assert.assertEquals(1, dv._craneTimeSlots[0].length);
    Assert.assertEquals(1, dv._craneTimeSlots[0].length);
    Assert.assertEquals(0, dv.getAssignedCount());
    dv.checkState();
  }

  @Test
  public void testAssignToEmptyOneJob() {
    int expAssigned = 0;
    CraneAssignmentDv dv = createDv(1, 1);
    // assignToEmpty(job, crane, slot) places job 0 on crane 0 at slot 0, moving the counts from 0
    // assigned and 1 unassigned to 1 and 0.
    dv.assignToEmpty(expAssigned, 0, 0);

    CraneAssignmentDv.Assignment assignment = dv.getAssignment(0);
    Assert.assertEquals("unexpected time slot index", 0, assignment.getAssignedTimeSlot());
    Assert.assertEquals("unexpected crane index", 0, assignment.getAssignedCrane());
    Assert.assertEquals("unexpected assignment count", 1, dv.getAssignedCount());
    Assert.assertEquals(0, dv.getUnassignedCount());
    dv.checkState();
  }

  /**
   * Assigning the same job twice must be rejected: the test passes only if the second
   * assignToEmpty throws AssertionError.
   */
  @Test(expected = AssertionError.class)
  public void testAssignToEmptyAssertAlreadyAssigned() {
    int expAssigned = 0;
    CraneAssignmentDv dv = createDv(1, 1);
    dv.assignToEmpty(expAssigned, 0, 0);
    dv.assignToEmpty(expAssigned, 0, 0);
  }

  @Test(expected = AssertionError.class)
  public void testAssignToEmptyAssertEmptyTimeslot() {
    // Two jobs but only one crane, so both calls below target the same crane 0, slot 0 cell.
    CraneAssignmentDv dv = createDv(2, 1);
    dv.assignToEmpty(0, 0, 0);
    // should fail since time slot 0 of crane 0 is already taken by job 0
    dv.assignToEmpty(1, 0, 0);
  }

  @Test
  public void testAssignToEmptyMultipleJobs() {
    int nJobs = 2;
    int nCranes = 1;
    CraneAssignmentDv dv = createDv(2, 1);

    // One crane holds two jobs in consecutive slots 0 and 1, so after both calls every job is
    // assigned and the unassigned count is 0.
    dv.assignToEmpty(0, 0, 0);
    Assert.assertEquals(0, dv.getAssignment(0).getAssignedCrane());
    Assert.assertEquals(0, dv.getAssignment(0).getAssignedTimeSlot());

    dv.assignToEmpty(1, 0, 1);
    Assert.assertEquals(0, dv.getAssignment(1).getAssignedCrane());
    Assert.assertEquals(1, dv.getAssignment(1).getAssignedTimeSlot());
    Assert.assertEquals(0, dv.getUnassignedCount());
    Assert.assertEquals(2, dv.getAssignedCount());
    dv.checkState();
  }

  @Test
  public void testDeepEqualsNoAssignments() {
    // Two freshly built variables of the same size are deep-equal because every assignment is
    // still -1 for crane and slot.
    CraneAssignmentDv dv0 = createDv(1, 1);
    CraneAssignmentDv dv1 = createDv(1, 1);
    Assert.assertTrue(dv0.deepEquals(dv1));
  }

  @Test
  public void testDeepEqualsOneAssignedJob() {
    CraneAssignmentDv dv0 = createDv(1, 1);
    CraneAssignmentDv dv1 = createDv(1, 1);

    // While only dv0 has job 0 assigned the two differ, and assigning the same cell in dv1 makes
    // them equal again.
    dv0.assignToEmpty(0, 0, 0);
    Assert.assertFalse(dv0.deepEquals(dv1));
    dv1.assignToEmpty(0, 0, 0);
    Assert.assertTrue(dv0.deepEquals(dv1));
  }

  @Test
  public void testDeepEqualsMultipleCranes() {
    int nJobs = 1;
    int nCranes = 2;
    CraneAssignmentDv dv0 = createDv(1, 2);
    CraneAssignmentDv dv1 = createDv(1, 2);
    Assert.assertTrue(dv0.deepEquals(dv1));

    // Same job and slot but crane 0 against crane 1 makes the variables unequal, so deepEquals
    // compares the crane as well as the slot.
    dv0.assignToEmpty(0, 0, 0);
    dv1.assignToEmpty(0, 1, 0);
    Assert.assertFalse(dv0.deepEquals(dv1));
  }

  @Test
  public void testSafeCloneNoAssignments() {
    // safeClone must return a distinct object that is deep-equal to the source and shares none of
    // its arrays or Assignment objects. checkState runs on both sides so that a clone which
    // disturbs either one fails.
    CraneAssignmentDv dv0 = createDv(1, 1);
    CraneAssignmentDv dv1 = dv0.safeClone();

    /*
     * Assert
     */
    dv1.checkState();
    dv0.checkState();
    Assert.assertNotSame(dv0, dv1);
    Assert.assertTrue(dv0.deepEquals(dv1));
    assertNoCommonReferences(dv0, dv1);
  }

  @Test
  public void testSafeCloneOneAssignedJob() {
    CraneAssignmentDv dv0 = createDv(1, 1);
    dv0.assignToEmpty(0, 0, 0);
    CraneAssignmentDv dv1 = dv0.safeClone();

    /*
     * Assert
     */
    dv1.checkState();
    dv0.checkState();
    Assert.assertNotSame(dv0, dv1);
    Assert.assertTrue(dv0.deepEquals(dv1));
    assertNoCommonReferences(dv0, dv1);
  }

  @Test
  public void testSafeCloneMultipleCranes() {
    // Two cranes each hold one job at slot 0, so the clone has to reproduce every crane row, not
    // just the first.
    CraneAssignmentDv dv0 = createDv(2, 2);
    dv0.assignToEmpty(0, 0, 0);
    dv0.assignToEmpty(1, 1, 0);

    CraneAssignmentDv dv1 = dv0.safeClone();

    /*
     * Assert
     */
    dv1.checkState();
    dv0.checkState();
    Assert.assertTrue(dv0.deepEquals(dv1));
    assertNoCommonReferences(dv0, dv1);
  }

  @Test
  public void testAssignmentClassDeepEquals() {
    /*
     * Arrange
     */
    CraneAssignmentDv.Assignment a0 = new CraneAssignmentDv.Assignment(0);
    CraneAssignmentDv.Assignment a1 = new CraneAssignmentDv.Assignment(1);
    CraneAssignmentDv.Assignment a2 = new CraneAssignmentDv.Assignment(0);

    /*
     * Assert
     */
    Assert.assertFalse(a0.deepEquals(a1));
    Assert.assertTrue(a0.deepEquals(a2));

    a0._assignedTimeSlot = 1;
    Assert.assertFalse(a0.deepEquals(a2));
    a2._assignedTimeSlot = 1;
    Assert.assertTrue(a0.deepEquals(a2));

    a0._assignedCrane = 0;
    Assert.assertFalse(a0.deepEquals(a2));
    a2._assignedCrane = 0;
    Assert.assertTrue(a0.deepEquals(a2));

    a0._assignedCrane = 1;
    // Crane 1 against crane 0 with every other field equal still breaks equality.
    Assert.assertFalse(a0.deepEquals(a2));
  }

  @Test
  public void testAssignmentClassSafeClone() {
    /*
     * Arrange
     */
    CraneAssignmentDv.Assignment a0 = new CraneAssignmentDv.Assignment(0);

    /*
     * Act
     */
    CraneAssignmentDv.Assignment a1 = a0.safeClone();

    /*
     * Assert
     */
    Assert.assertNotSame(a0, a1);
    Assert.assertEquals(a0._jobIndex, a1._jobIndex);
    Assert.assertEquals(-1, a1._assignedCrane);
    Assert.assertEquals(-1, a1._assignedTimeSlot);

    /* arrange
     * Check safeClone copies off attributes
     */
    a0._assignedCrane = 0;
    a0._assignedTimeSlot = 3;

    CraneAssignmentDv.Assignment a11 = a0.safeClone();
    Assert.assertNotSame(a0, a11);
    Assert.assertEquals(a0._jobIndex, a11._jobIndex);
    Assert.assertEquals(a0._assignedCrane, a11._assignedCrane);
    Assert.assertEquals(a0._assignedTimeSlot, a11._assignedTimeSlot);
  }

  @Test
  public void testAssignmentClassCopyValueOfMethod() {
    /*
     * Arrange
     */
    CraneAssignmentDv.Assignment a0 = new CraneAssignmentDv.Assignment(0);
    CraneAssignmentDv.Assignment a1 = new CraneAssignmentDv.Assignment(0);
    a1._assignedCrane = 3;
    a1._assignedTimeSlot = 4;

    /*
     * Act
     */
    a0.copyValueOf(a1);

    /*
     * Assert
     */
    Assert.assertTrue(a0.deepEquals(a1)); /* note: job indices are equal, otherwise deep
     * equals should fail */
  }

  @Test
  public void testCopyValueOfAssignedToUnassigned() {
    /*
     * Arrange
     */
    CraneAssignmentDv assignedDv = createDv(1, 1);
    CraneAssignmentDv unassignedDv = createDv(1, 1);
    assignedDv.assignToEmpty(0, 0, 0);

    /*
     * Act
     */
    unassignedDv.copyValueOf(assignedDv);

    /*
     * Assert
     */
    unassignedDv.checkState();
    assignedDv.checkState();
    Assert.assertTrue(assignedDv.deepEquals(unassignedDv));
    assertNoCommonReferences(assignedDv, unassignedDv);
    Assert.assertEquals(1, unassignedDv.getAssignedCount());
    Assert.assertEquals(0, unassignedDv.getAssignment(0).getAssignedTimeSlot());
    Assert.assertEquals(0, unassignedDv.getAssignment(0).getAssignedCrane());
  }

  @Test
  public void testCopyValueOfUnassignedToAssigned() {
    /*
     * Arrange
     */
    CraneAssignmentDv assignedDv = new CraneAssignmentDv(1, 1);
    CraneAssignmentDv unassignedDv = new CraneAssignmentDv(1, 1);
    assignedDv.assignToEmpty(0, 0, 0);

    /*
     * Act
     */
    assignedDv.copyValueOf(unassignedDv);

    /*
     * Assert
     */
    unassignedDv.checkState();
    assignedDv.checkState();
    Assert.assertTrue(assignedDv.deepEquals(unassignedDv));
    assertNoCommonReferences(assignedDv, unassignedDv);
    Assert.assertEquals(0, assignedDv.getAssignedCount());
    Assert.assertFalse(assignedDv.getAssignment(0).isAssigned());
  }

  @Test
  public void testCopyValueOfAssignedToAssigned() {
    /*
     * Arrange
     */
    CraneAssignmentDv dv0 = createDv(2, 2);
    CraneAssignmentDv dv1 = createDv(2, 2);
    dv0.assignToEmpty(0, 0, 0);
    dv1.assignToEmpty(1, 1, 1);

    /*
     * Act
     */
    dv0.copyValueOf(dv1);

    /*
     * Assert
     */
    dv0.checkState();
    dv1.checkState();
    Assert.assertTrue(dv0.deepEquals(dv1));
    assertNoCommonReferences(dv0, dv1);
  }

  @Test
  public void testClearAssignment() {
    // clearAssignment reverses assignToEmpty, returning the assigned count to 0 while the state
    // stays consistent for checkState.
    CraneAssignmentDv dv1 = createDv(1, 1);
    dv1.assignToEmpty(0, 0, 0);

    dv1.clearAssignment(0);
    Assert.assertEquals(0, dv1.getAssignedCount());
    dv1.checkState();
  }

  @Test(expected = AssertionError.class)
  public void testClearAssignmentAsserts() {
    // Clearing a job that was never assigned must be rejected with AssertionError.
    CraneAssignmentDv dv1 = createDv(1, 1);
    dv1.clearAssignment(0);
  }

  @Test
  public void testIsAssigned() {
    /*
     * Arrange
     */
    CraneAssignmentDv dv = createDv(1, 1);

    /*
     * Assert
     */
    Assert.assertFalse(dv.isAssigned(0));

    /* arrange
    */
    dv.assignToEmpty(0, 0, 0);

    /*
     * Assert
     */
    Assert.assertTrue(dv.isAssigned(0));

    /* arrange
    */
    dv.clearAssignment(0);

    /*
     * Assert
     */
    Assert.assertFalse(dv.isAssigned(0));
  }

  @Test
  public void testCopyValueOfOverwriteBug()
  {
    // Four jobs on two cranes. dv0 puts job 0 at slot 3 and job 3 at slot 0 on crane 0, while dv1
    // puts job 0 at slot 0 and job 1 at slot 3 on crane 0. The cells overlap but hold different
    // jobs, so after copying dv0 must match dv1 exactly, with job 3 unassigned, and both must pass
    // checkState.
    CraneAssignmentDv dv0 = createDv(4, 2);
    CraneAssignmentDv dv1 = createDv(4, 2);

    // Assign moves
    dv0.assign(0, 0, 3);
    dv0.assign(3, 0, 0);

    dv1.assign(0, 0, 0);
    dv1.assign(1, 0, 3);
    dv0.copyValueOf(dv1);
    Assert.assertTrue(dv0.deepEquals(dv1));
    dv0.checkState();
    dv1.checkState();

  }

  @Test
  public void testIsAnyAssigned() {
    /*
     * Arrange
     */
    CraneAssignmentDv dv = createDv(2, 1);

    /* arrange-assert
    */
    Assert.assertFalse(dv.isAnyAssigned(new int[0]));

    /* arrange
    */
    dv.assign(0,0,0);
    Assert.assertFalse(dv.isAnyAssigned(new int[0]));

    /*
     * Assert
     */
    Assert.assertTrue(dv.isAnyAssigned(new int[]{0}));
    Assert.assertTrue(dv.isAnyAssigned(new int[]{0,1}));

    Assert.assertFalse(dv.isAnyAssigned(new int[]{1}));
  }

  @Test
  public void testIsTimeSlotEmpty() {
    // isTimeSlotEmpty checks one slot index across all cranes. Slot 0 becomes occupied through
    // crane 0 and slot 1 through crane 1, and clearing job 0 empties slot 0 again.
    CraneAssignmentDv dv = createDv(2, 2);

    Assert.assertTrue(dv.isTimeSlotEmpty(0));
    Assert.assertTrue(dv.isTimeSlotEmpty(1));

    dv.assign(0, 0, 0);
    Assert.assertFalse(dv.isTimeSlotEmpty(0));
    Assert.assertTrue(dv.isTimeSlotEmpty(1));

    dv.assign(1, 1, 1);
    Assert.assertFalse(dv.isTimeSlotEmpty(0));
    Assert.assertFalse(dv.isTimeSlotEmpty(1));

    dv.clearAssignment(0);
    Assert.assertTrue(dv.isTimeSlotEmpty(0));
  }

  @Test
  public void testIsAnyJobAfter() {
    // isAnyJobAfter(t) asks whether a job occupies a slot strictly later than t. With one job at
    // slot 1 it is true for 0 and false for 1 and 2.
    CraneAssignmentDv dv = createDv(3, 2);

    Assert.assertFalse(dv.isAnyJobAfter(0));
    Assert.assertFalse(dv.isAnyJobAfter(1));

    dv.assign(1, 1, 1);

    Assert.assertTrue(dv.isAnyJobAfter(0));
    Assert.assertFalse(dv.isAnyJobAfter(1));
    Assert.assertFalse(dv.isAnyJobAfter(2));
  }

  @Test
  public void testRemoveTimeSlot() {
    // removeTimeSlot(t) moves every job in a later slot down by one, and calling it on an empty
    // variable must leave a valid state.
    CraneAssignmentDv dv = createDv(3, 2);

    dv.removeTimeSlot(0);
    dv.removeTimeSlot(1);
    dv.checkState();

    CraneAssignmentDv dv1 = createDv(3, 2);
    dv1.assign(0, 0, 1);
    dv1.assign(1, 1, 1);
    dv1.assign(2, 1, 2);

    // Jobs sit at slots 1, 1 and 2, so removing slot 0 gives 0, 0 and 1.
    dv1.removeTimeSlot(0);
    dv1.checkState();

    Assert.assertEquals(0, dv1.getAssignment(0).getAssignedTimeSlot());
    Assert.assertEquals(0, dv1.getAssignment(1).getAssignedTimeSlot());
    Assert.assertEquals(1, dv1.getAssignment(2).getAssignedTimeSlot());

    CraneAssignmentDv dv2 = createDv(3, 2);
    dv2.assign(0, 0, 0);
    dv2.assign(1, 1, 2);

    // Jobs sit at slots 0 and 2 and slot 1 is removed: the job before the gap keeps slot 0 and the
    // one after drops from 2 to 1.
    dv2.removeTimeSlot(1);
    dv2.checkState();

    Assert.assertEquals(0, dv2.getAssignment(0).getAssignedTimeSlot());
    Assert.assertEquals(1, dv2.getAssignment(1).getAssignedTimeSlot());

    // remove final, empty time slot
    CraneAssignmentDv dv3 = createDv(3, 2);
    dv3.assign(0, 0, 0);
    dv3.assign(1, 1, 1);

    // No job lies after slot 2, so both jobs keep their slots.
    dv3.removeTimeSlot(2);
    dv3.checkState();

    Assert.assertEquals(0, dv3.getAssignment(0).getAssignedTimeSlot());
    Assert.assertEquals(1, dv3.getAssignment(1).getAssignedTimeSlot());
  }

  @Test
  public void testInsertTimeSlot() {
    // insertTimeSlot(t) opens an empty slot at t by moving each job at slot t or later up by one,
    // and calling it on an empty variable must leave a valid state.
    CraneAssignmentDv dv = createDv(3, 2);
    dv.insertTimeSlot(0);
    dv.insertTimeSlot(1);
    dv.checkState();

    CraneAssignmentDv dv1 = createDv(3, 2);
    dv1.assign(0, 0, 0);
    dv1.assign(1, 1, 1);
    dv1.assign(2, 0, 1);
    // Jobs sit at slots 0, 1 and 1, so inserting at 0 moves all of them, to 1, 2 and 2.
    dv1.insertTimeSlot(0);
    dv1.checkState();

    Assert.assertEquals(1, dv1.getAssignment(0).getAssignedTimeSlot());
    Assert.assertEquals(2, dv1.getAssignment(1).getAssignedTimeSlot());
    Assert.assertEquals(2, dv1.getAssignment(2).getAssignedTimeSlot());

    CraneAssignmentDv dv2 = createDv(3, 2);
    dv2.assign(0, 0, 0);
    dv2.assign(1, 1, 1);

    // Inserting at 1 leaves job 0 at slot 0 and moves job 1 from slot 1 to 2.
    dv2.insertTimeSlot(1);
    dv2.checkState();

    Assert.assertEquals(0, dv2.getAssignment(0).getAssignedTimeSlot());
    Assert.assertEquals(2, dv2.getAssignment(1).getAssignedTimeSlot());
  }

  /**
   * Fails if any array or Assignment object can be reached from both variables. Objects that are
   * only deep-equal do not count as shared.
   */
  void assertNoCommonReferences(CraneAssignmentDv inDv0, CraneAssignmentDv inDv1) {
    Set<Object> refs1 = collectReferences(inDv0);
    Set<Object> refs2 = collectReferences(inDv1);
    Assert.assertTrue(Sets.intersection(refs1, refs2).isEmpty());
  }

  Set<Object> collectReferences(CraneAssignmentDv inDv) {
    // An identity-based set is needed so that equal-valued arrays or Assignments belonging to two
    // copies still count as different objects; this gathers the assignment array, each Assignment,
    // the crane slot table and each of its rows.
    Set<Object> set = Collections.newSetFromMap(Maps.newIdentityHashMap());
    set.add(inDv._assignments);
    set.addAll(Arrays.asList(inDv._assignments));
    set.add(inDv._craneTimeSlots);
    set.addAll(Arrays.asList(inDv._craneTimeSlots));
    return set;
  }

  CraneAssignmentDv createDv(int inJobCount, int inCraneCount) {
    return new CraneAssignmentDv(inJobCount, inCraneCount);
  }
}
