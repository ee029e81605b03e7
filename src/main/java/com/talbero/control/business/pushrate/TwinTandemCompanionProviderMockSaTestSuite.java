/*
 * Exercises TwinTandemCompanionProvider with EasyMock work instructions and checks which twin
 * partner and which tandem set it reports for each instruction. Each test builds queues and
 * instructions through the two private helpers at the bottom, stubs twin flags, tandem flags or
 * actual sequences, switches the mocks to replay, and only then builds the provider and queries
 * it. The second constructor argument is false in most tests. The tests that pass true are exactly
 * the ones that stub getWiActualSequence, and the flipped-sequence cases show companions being
 * found through actual rather than planned sequences. Every mismatch in queue, flags, sequence or
 * list membership is expected to yield null or an empty set.
 */
package com.talbero.control.business.pushrate;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Tests the Tandem and Twin Companion provider
 */
public class TwinTandemCompanionProviderMockSaTestSuite extends BasePushrateOffsetMockTestCase {

  /**
   * A provider built over an empty list must still answer for an instruction it never saw, with a
   * null twin and a non-null, empty tandem set. Here the provider is constructed before replay,
   * which is harmless because the empty list gives it no mock to read.
   */
  @Test
  public void emptyList() {
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Collections.emptyList(), false);
    final WorkQueue wq = createWq("one");
    final WorkInstruction wi = createWi(wq, 1);
    // Switches the mock from recording to replay; before this, EasyMock would treat any call on wi
    // as a new expectation instead of answering it.
    replay(wi);
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi));
    assertTrue("Expecting the tandem set to be empty", provider.getTandemCompanions(wi).isEmpty());
  }

  /**
   * A lone instruction flagged NONE has no partner of either kind, so both lookups come back
   * empty.
   */
  @Test
  public void singleWi() {
    final WorkQueue wq = createWq("one");
    final WorkInstruction wi = createWi(wq, 1);
    // anyTimes lets the provider read the flag any number of times, including never, so the test
    // does not depend on how the provider scans the list.
    expect(wi.getWiTwinWith()).andReturn(TwinWithEnum.NONE).anyTimes();
    // Replay has to come before the constructor, since the provider may read the stubbed flags
    // while it is being built.
    replay(wi);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Collections.singletonList(wi), false);
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi));
    assertTrue("Expecting the tandem set to be empty", provider.getTandemCompanions(wi).isEmpty());
  }

  /**
   * Two instructions with sequences 1 and 2 on one queue are set up by the base-class helper
   * planAsTwin and must name each other, so the lookup works in both directions.
   */
  @Test
  public void twinPair() {
    final WorkQueue wq1 = createWq("one");
    final WorkInstruction wi1 = createWi(wq1, 1);
    final WorkInstruction wi2 = createWi(wq1, 2);
    // planAsTwin is called while both mocks are still recording, ahead of replay.
    planAsTwin(wi1, wi2);
    replay(wi1, wi2);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi1, wi2), false);
    assertEquals("Expecting the twin companion to be ", wi2, provider.getTwinCompanion(wi1));
    assertEquals("Expecting the twin companion to be ", wi1, provider.getTwinCompanion(wi2));
  }

  /**
   * NEXT and PREV flags alone do not make a twin. wi2 is flagged PREV but is left out of the
   * provider's list, so wi1 finds no partner, and wi2 also gets null because it is unknown to the
   * provider.
   */
  @Test
  public void twinPairNotInList() {
    final WorkQueue wq1 = createWq("one");
    final WorkInstruction wi1 = createWi(wq1, 1);
    final WorkInstruction wi2 = createWi(wq1, 2);
    expect(wi1.getWiTwinWith()).andReturn(TwinWithEnum.NEXT).anyTimes();
    expect(wi2.getWiTwinWith()).andReturn(TwinWithEnum.PREV).anyTimes();
    replay(wi1, wi2);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi1), false);
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi1));
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi2));
  }

  /**
   * Same NEXT and PREV flags and sequences 1 and 2 as a valid pair, but the instructions sit on
   * different queues, "one" and "two", and both lookups must be null.
   */
  @Test
  public void incorrectTwinPairFromDiffWq() {
    final WorkQueue wq1 = createWq("one");
    final WorkQueue wq2 = createWq("two");
    final WorkInstruction wi1 = createWi(wq1, 1);
    final WorkInstruction wi2 = createWi(wq2, 2);
    expect(wi1.getWiTwinWith()).andReturn(TwinWithEnum.NEXT).anyTimes();
    expect(wi2.getWiTwinWith()).andReturn(TwinWithEnum.PREV).anyTimes();
    replay(wi1, wi2);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi1, wi2), false);
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi1));
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi2));
  }

  /**
   * Same data as a valid NEXT/PREV pair except that the list is given as wi2, wi1. The expected
   * null shows that, with false, the pair is recognized only when the list order agrees with the
   * flags, not merely with the sequence numbers 1 and 2.
   */
  @Test
  public void twinPairInitializedInDiffOrder() {
    final WorkQueue wq1 = createWq("one");
    final WorkInstruction wi1 = createWi(wq1, 1);
    final WorkInstruction wi2 = createWi(wq1, 2);
    expect(wi1.getWiTwinWith()).andReturn(TwinWithEnum.NEXT).anyTimes();
    expect(wi2.getWiTwinWith()).andReturn(TwinWithEnum.PREV).anyTimes();
    replay(wi1, wi2);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi2, wi1), false);
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi1));
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi2));
  }

  /**
   * Six instructions on one queue, in list order, with flags PREV, NEXT, NEXT, NONE, NONE, PREV.
   * wi1 points back with nothing before it, wi2 points forward to wi3 which is NEXT rather than
   * PREV, wi3 points forward to wi4 which is NONE, and wi6 points back to wi5 which is NONE. No
   * flag is answered by a matching neighbour, so all six lookups are null.
   */
  @Test
  public void twinPairIncorrectTwinFlags() {
    final WorkQueue wq1 = createWq("one");
    final WorkInstruction wi1 = createWi(wq1, 1);
    final WorkInstruction wi2 = createWi(wq1, 2);
    final WorkInstruction wi3 = createWi(wq1, 3);
    final WorkInstruction wi4 = createWi(wq1, 4);
    final WorkInstruction wi5 = createWi(wq1, 5);
    final WorkInstruction wi6 = createWi(wq1, 6);
    expect(wi1.getWiTwinWith()).andReturn(TwinWithEnum.PREV).anyTimes();
    expect(wi2.getWiTwinWith()).andReturn(TwinWithEnum.NEXT).anyTimes();
    expect(wi3.getWiTwinWith()).andReturn(TwinWithEnum.NEXT).anyTimes();
    expect(wi4.getWiTwinWith()).andReturn(TwinWithEnum.NONE).anyTimes();
    expect(wi5.getWiTwinWith()).andReturn(TwinWithEnum.NONE).anyTimes();
    expect(wi6.getWiTwinWith()).andReturn(TwinWithEnum.PREV).anyTimes();
    replay(wi1, wi2, wi3, wi4, wi5, wi6);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi1, wi2, wi3, wi4, wi5, wi6), false);
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi1));
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi2));
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi3));
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi4));
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi5));
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi6));
  }

  /**
   * Flags, queue and list order all fit a pair, yet the planned sequences 5 and 8 are three apart
   * and both lookups must be null. The sequence values, not only list adjacency, decide the
   * pairing.
   */
  @Test
  public void twinDataIncorrectSeq() {
    final WorkQueue wq1 = createWq("one");
    final WorkInstruction wi1 = createWi(wq1, 5);
    final WorkInstruction wi2 = createWi(wq1, 8);
    expect(wi1.getWiTwinWith()).andReturn(TwinWithEnum.NEXT).anyTimes();
    expect(wi2.getWiTwinWith()).andReturn(TwinWithEnum.PREV).anyTimes();
    replay(wi1, wi2);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi1, wi2), false);
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi1));
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi2));
  }

  /**
   * Planned sequences are 5 and 6, but the actual sequences are 6 and 5. wi1 is PREV and wi2 is
   * NEXT, which fits the actual order (wi2 at 5, then wi1 at 6). The pair is found even though the
   * list order wi1, wi2 follows the planned order instead.
   */
  @Test
  public void twinDataFlippedSeq() {
    final WorkQueue wq1 = createWq("one");
    final WorkInstruction wi1 = createWi(wq1, 5);
    final WorkInstruction wi2 = createWi(wq1, 6);
    expect(wi1.getWiActualSequence()).andReturn(6L).anyTimes();
    expect(wi2.getWiActualSequence()).andReturn(5L).anyTimes();
    expect(wi1.getWiTwinWith()).andReturn(TwinWithEnum.PREV).anyTimes();
    expect(wi2.getWiTwinWith()).andReturn(TwinWithEnum.NEXT).anyTimes();
    replay(wi1, wi2);
    // Passing true is what lets the actual sequences count. twinDataIncorrectFlippedSeq uses the
    // same planned data and flags with unflipped actuals and gets null.
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi1, wi2), true);
    assertEquals("Expecting the twin companion to be ", wi2, provider.getTwinCompanion(wi1));
    assertEquals("Expecting the twin companion to be ", wi1, provider.getTwinCompanion(wi2));
  }

  /**
   * Both planned sequences are 1, so only the actual sequences 5 and 6 can order the pair. With
   * true, NEXT at 5 and PREV at 6 line up and the two instructions pair.
   */
  @Test
  public void twinPairUsingActualSequence() {
    final WorkQueue wq1 = createWq("one");
    final WorkInstruction wi1 = createWi(wq1, 1);
    final WorkInstruction wi2 = createWi(wq1, 1);
    expect(wi1.getWiActualSequence()).andReturn(5L).anyTimes();
    expect(wi2.getWiActualSequence()).andReturn(6L).anyTimes();
    expect(wi1.getWiTwinWith()).andReturn(TwinWithEnum.NEXT).anyTimes();
    expect(wi2.getWiTwinWith()).andReturn(TwinWithEnum.PREV).anyTimes();
    replay(wi1, wi2);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi1, wi2), true);
    assertEquals("Expecting the twin companion to be ", wi2, provider.getTwinCompanion(wi1));
    assertEquals("Expecting the twin companion to be ", wi1, provider.getTwinCompanion(wi2));
  }

  /**
   * With true but both actual sequences null, the pair is still found. Here NEXT sits on planned 5
   * and PREV on planned 6, which is the orientation that fits.
   */
  @Test
  public void twinPairWithNoActualSequence() {
    final WorkQueue wq1 = createWq("one");
    final WorkInstruction wi1 = createWi(wq1, 5);
    final WorkInstruction wi2 = createWi(wq1, 6);
    expect(wi1.getWiActualSequence()).andReturn(null).anyTimes();
    expect(wi2.getWiActualSequence()).andReturn(null).anyTimes();
    expect(wi1.getWiTwinWith()).andReturn(TwinWithEnum.NEXT).anyTimes();
    expect(wi2.getWiTwinWith()).andReturn(TwinWithEnum.PREV).anyTimes();
    replay(wi1, wi2);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi1, wi2), true);
    assertEquals("Expecting the twin companion to be ", wi2, provider.getTwinCompanion(wi1));
    assertEquals("Expecting the twin companion to be ", wi1, provider.getTwinCompanion(wi2));
  }

  /**
   * Actual sequences 5 and 6 agree with the planned ones, so wi1 comes first. wi1 is flagged PREV
   * and wi2 NEXT, so the flags point the wrong way and both lookups are null.
   */
  @Test
  public void twinDataIncorrectFlippedSeq() {
    final WorkQueue wq1 = createWq("one");
    final WorkInstruction wi1 = createWi(wq1, 5);
    final WorkInstruction wi2 = createWi(wq1, 6);
    expect(wi1.getWiActualSequence()).andReturn(5L).anyTimes();
    expect(wi2.getWiActualSequence()).andReturn(6L).anyTimes();
    expect(wi1.getWiTwinWith()).andReturn(TwinWithEnum.PREV).anyTimes();
    expect(wi2.getWiTwinWith()).andReturn(TwinWithEnum.NEXT).anyTimes();
    replay(wi1, wi2);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi1, wi2), true);
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi1));
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi2));
  }

  /**
   * The following are rejected as both the two WIs that qualify as twins are expected to have actual sequences if tromp
   * twin is enabled
   */
  @Test
  public void twinDataMissingActualSeqForOneTwin() {
    // Only wi1 carries an actual sequence (5) and wi2's is null. The flags PREV then NEXT are the
    // same as in twinDataFlippedSeq, and both lookups must be null.
    final WorkQueue wq1 = createWq("one");
    final WorkInstruction wi1 = createWi(wq1, 5);
    final WorkInstruction wi2 = createWi(wq1, 6);
    expect(wi1.getWiActualSequence()).andReturn(5L).anyTimes();
    expect(wi2.getWiActualSequence()).andReturn(null).anyTimes();
    expect(wi1.getWiTwinWith()).andReturn(TwinWithEnum.PREV).anyTimes();
    expect(wi2.getWiTwinWith()).andReturn(TwinWithEnum.NEXT).anyTimes();
    replay(wi1, wi2);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi1, wi2), true);
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi1));
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi2));
  }

  /**
   * Both actual sequences are null and the flags are PREV then NEXT on planned 5 and 6. In
   * twinPairWithNoActualSequence, where NEXT precedes PREV, the pair is found; here both lookups
   * are null.
   */
  @Test
  public void twinDataMissingActualSeqForBothTwins() {
    final WorkQueue wq1 = createWq("one");
    final WorkInstruction wi1 = createWi(wq1, 5);
    final WorkInstruction wi2 = createWi(wq1, 6);
    expect(wi1.getWiActualSequence()).andReturn(null).anyTimes();
    expect(wi2.getWiActualSequence()).andReturn(null).anyTimes();
    expect(wi1.getWiTwinWith()).andReturn(TwinWithEnum.PREV).anyTimes();
    expect(wi2.getWiTwinWith()).andReturn(TwinWithEnum.NEXT).anyTimes();
    replay(wi1, wi2);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi1, wi2), true);
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi1));
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi2));
  }

  /**
   * Actual sequences 6 and 5 would make the PREV/NEXT flags line up as in twinDataFlippedSeq, but
   * the instructions are on queues "one" and "two". The queue difference still makes both lookups
   * null with true.
   */
  @Test
  public void flippedSequenceWithTwinPairFromDiffWq() {
    final WorkQueue wq1 = createWq("one");
    final WorkQueue wq2 = createWq("two");
    final WorkInstruction wi1 = createWi(wq1, 1);
    final WorkInstruction wi2 = createWi(wq2, 2);
    expect(wi1.getWiActualSequence()).andReturn(6L).anyTimes();
    expect(wi2.getWiActualSequence()).andReturn(5L).anyTimes();
    expect(wi1.getWiTwinWith()).andReturn(TwinWithEnum.PREV).anyTimes();
    expect(wi2.getWiTwinWith()).andReturn(TwinWithEnum.NEXT).anyTimes();
    replay(wi1, wi2);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi1, wi2), true);
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi1));
    assertNull("Expecting null as twin companion", provider.getTwinCompanion(wi2));
  }

  /**
   * Four instructions are set up through planAsQuad, but wi2 is left out of the list, so asking
   * for wi2's companions gives an empty set. Only wi2 is queried.
   */
  @Test
  public void tandemWiNotInList() {
    final WorkQueue wq = createWq("one");
    final WorkInstruction wi1 = createWi(wq, 1);
    final WorkInstruction wi2 = createWi(wq, 2);
    final WorkInstruction wi3 = createWi(wq, 3);
    final WorkInstruction wi4 = createWi(wq, 4);
    planAsQuad(wi1, wi2, wi3, wi4);
    replay(wi1, wi2, wi3, wi4);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi1, wi3, wi4), false);
    assertTrue("Expecting the tandem set to be empty", provider.getTandemCompanions(wi2).isEmpty());
  }

  /**
   * planAsQuad is applied to instructions with sequences 10, 12, 22 and 9, listed in that order.
   * These values are neither consecutive nor ascending, unlike the 22 to 25 run that succeeds in
   * getTandem, so every member gets an empty set.
   */
  @Test
  public void tandemWiWrongSeq() {
    final WorkQueue wq = createWq("one");
    final WorkInstruction wi1 = createWi(wq, 10);
    final WorkInstruction wi2 = createWi(wq, 12);
    final WorkInstruction wi3 = createWi(wq, 22);
    final WorkInstruction wi4 = createWi(wq, 9);
    planAsQuad(wi1, wi2, wi3, wi4);
    replay(wi1, wi2, wi3, wi4);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi1, wi2, wi3, wi4), false);
    assertTrue("Expecting the tandem set to be empty", provider.getTandemCompanions(wi2).isEmpty());
    assertTrue("Expecting the tandem set to be empty", provider.getTandemCompanions(wi1).isEmpty());
    assertTrue("Expecting the tandem set to be empty", provider.getTandemCompanions(wi3).isEmpty());
    assertTrue("Expecting the tandem set to be empty", provider.getTandemCompanions(wi4).isEmpty());
  }

  /**
   * On sequences 11 and 12, both instructions claim to be tandem with both previous and next. wi1
   * has nothing before it in the list and wi2 nothing after, and neither gets companions.
   */
  @Test
  public void incorrectTandemFlags() {
    final WorkQueue wq = createWq("one");
    final WorkInstruction wi1 = createWi(wq, 11);
    final WorkInstruction wi2 = createWi(wq, 12);
    expect(wi1.getWiIsTandemWithPrevious()).andReturn(true).anyTimes();
    expect(wi1.getWiIsTandemWithNext()).andReturn(true).anyTimes();
    expect(wi2.getWiIsTandemWithPrevious()).andReturn(true).anyTimes();
    expect(wi2.getWiIsTandemWithNext()).andReturn(true).anyTimes();
    replay(wi1, wi2);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi1, wi2), false);
    assertTrue("Expecting the tandem set to be empty", provider.getTandemCompanions(wi1).isEmpty());
    assertTrue("Expecting the tandem set to be empty", provider.getTandemCompanions(wi2).isEmpty());
  }

  /**
   * wi1 points forward, but wi2 has both flags false and does not point back. The one-sided link
   * gives no companions to either instruction.
   */
  @Test
  public void secondTandemIncorrectTandemFlag() {
    final WorkQueue wq = createWq("one");
    final WorkInstruction wi1 = createWi(wq, 11);
    final WorkInstruction wi2 = createWi(wq, 12);
    expect(wi1.getWiIsTandemWithPrevious()).andReturn(false).anyTimes();
    expect(wi1.getWiIsTandemWithNext()).andReturn(true).anyTimes();
    expect(wi2.getWiIsTandemWithPrevious()).andReturn(false).anyTimes();
    expect(wi2.getWiIsTandemWithNext()).andReturn(false).anyTimes();
    replay(wi1, wi2);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi1, wi2), false);
    assertTrue("Expecting the tandem set to be empty", provider.getTandemCompanions(wi1).isEmpty());
    assertTrue("Expecting the tandem set to be empty", provider.getTandemCompanions(wi2).isEmpty());
  }

  /**
   * Mirror of the previous case: wi2 points back to wi1, but wi1 has no forward flag, so both sets
   * are empty.
   */
  @Test
  public void firstTandemIncorrectTandemFlag() {
    final WorkQueue wq = createWq("one");
    final WorkInstruction wi1 = createWi(wq, 11);
    final WorkInstruction wi2 = createWi(wq, 12);
    expect(wi1.getWiIsTandemWithPrevious()).andReturn(false).anyTimes();
    expect(wi1.getWiIsTandemWithNext()).andReturn(false).anyTimes();
    expect(wi2.getWiIsTandemWithPrevious()).andReturn(true).anyTimes();
    expect(wi2.getWiIsTandemWithNext()).andReturn(false).anyTimes();
    replay(wi1, wi2);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi1, wi2), false);
    assertTrue("Expecting the tandem set to be empty", provider.getTandemCompanions(wi1).isEmpty());
    assertTrue("Expecting the tandem set to be empty", provider.getTandemCompanions(wi2).isEmpty());
  }

  /**
   * Same quad as a working case on sequences 1 to 4, but listed as wi3, wi2, wi4, wi1. Every
   * member then gets an empty set, so tandem chains depend on list order as well as on sequence.
   */
  @Test
  public void tandemWiWrongOrder() {
    final WorkQueue wq = createWq("one");
    final WorkInstruction wi1 = createWi(wq, 1);
    final WorkInstruction wi2 = createWi(wq, 2);
    final WorkInstruction wi3 = createWi(wq, 3);
    final WorkInstruction wi4 = createWi(wq, 4);
    planAsQuad(wi1, wi2, wi3, wi4);
    replay(wi1, wi2, wi3, wi4);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi3, wi2, wi4, wi1), false);
    assertTrue("Expecting the tandem set to be empty", provider.getTandemCompanions(wi1).isEmpty());
    assertTrue("Expecting the tandem set to be empty", provider.getTandemCompanions(wi2).isEmpty());
    assertTrue("Expecting the tandem set to be empty", provider.getTandemCompanions(wi3).isEmpty());
    assertTrue("Expecting the tandem set to be empty", provider.getTandemCompanions(wi4).isEmpty());
  }

  /**
   * Positive case with four consecutive sequences, 22 to 25, on one queue and listed in order.
   * Each member's set holds the other three and never itself; for example, wi1 yields {wi2, wi3,
   * wi4}.
   */
  @Test
  public void getTandem() {
    final WorkQueue wq = createWq("one");
    final WorkInstruction wi1 = createWi(wq, 22);
    final WorkInstruction wi2 = createWi(wq, 23);
    final WorkInstruction wi3 = createWi(wq, 24);
    final WorkInstruction wi4 = createWi(wq, 25);
    planAsQuad(wi1, wi2, wi3, wi4);
    replay(wi1, wi2, wi3, wi4);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi1, wi2, wi3, wi4), false);
    // Set equality compares contents, so the order in which the provider returns members does not
    // matter, only that exactly the other three are present.
    assertEquals("Expecting the tandem set to be ", Sets.newHashSet(wi2, wi3, wi4), provider.getTandemCompanions(wi1));
    assertEquals("Expecting the tandem set to be ", Sets.newHashSet(wi1, wi3, wi4), provider.getTandemCompanions(wi2));
    assertEquals("Expecting the tandem set to be ", Sets.newHashSet(wi1, wi2, wi4), provider.getTandemCompanions(wi3));
    assertEquals("Expecting the tandem set to be ", Sets.newHashSet(wi1, wi2, wi3), provider.getTandemCompanions(wi4));
  }

  /**
   * Even after finding a forward connection, the provider should fail due to missing reverse connection
   */
  @Test
  public void getTandemFailsReverseCheckFirstTandem() {
    // wi1 has no tandem flags while wi2 is tandem with previous. The stubs match
    // firstTandemIncorrectTandemFlag, moved to sequences 22 and 23, the range that succeeds in
    // getTandem, so sequence spacing cannot explain the empty result.
    final WorkQueue wq = createWq("one");
    final WorkInstruction wi1 = createWi(wq, 22);
    final WorkInstruction wi2 = createWi(wq, 23);
    expect(wi1.getWiIsTandemWithPrevious()).andReturn(false).anyTimes();
    expect(wi1.getWiIsTandemWithNext()).andReturn(false).anyTimes();
    expect(wi2.getWiIsTandemWithPrevious()).andReturn(true).anyTimes();
    expect(wi2.getWiIsTandemWithNext()).andReturn(false).anyTimes();
    replay(wi1, wi2);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi1, wi2), false);
    assertTrue("Expecting the tandem set to be empty", provider.getTandemCompanions(wi1).isEmpty());
    assertTrue("Expecting the tandem set to be empty", provider.getTandemCompanions(wi2).isEmpty());
  }

  /**
   * Even after finding a forward connection, the provider should fail due to missing reverse connection
   */
  @Test
  public void getTandemFailsReverseCheckSecondTandem() {
    // wi1 is tandem with next while wi2 has neither flag. The stubs match
    // secondTandemIncorrectTandemFlag, again on sequences 22 and 23.
    final WorkQueue wq = createWq("one");
    final WorkInstruction wi1 = createWi(wq, 22);
    final WorkInstruction wi2 = createWi(wq, 23);
    expect(wi1.getWiIsTandemWithPrevious()).andReturn(false).anyTimes();
    expect(wi1.getWiIsTandemWithNext()).andReturn(true).anyTimes();
    expect(wi2.getWiIsTandemWithPrevious()).andReturn(false).anyTimes();
    expect(wi2.getWiIsTandemWithNext()).andReturn(false).anyTimes();
    replay(wi1, wi2);
    final TwinTandemCompanionProvider provider = new TwinTandemCompanionProvider(Lists.newArrayList(wi1, wi2), false);
    assertTrue("Expecting the tandem set to be empty", provider.getTandemCompanions(wi1).isEmpty());
    assertTrue("Expecting the tandem set to be empty", provider.getTandemCompanions(wi2).isEmpty());
  }

  /**
   * Fixes the third argument of the base-class createWi at 10, so each test chooses only the queue
   * and the planned sequence.
   */
  private WorkInstruction createWi(@NotNull final WorkQueue inWq, final long inSeq) {
    return super.createWi(inWq, inSeq, 10);
  }

  /**
   * Every queue here is a LOAD queue with 1.0 and null for the remaining base-class arguments.
   * Tests that need separate queues vary only the name, as with "one" and "two".
   */
  private WorkQueue createWq(@NotNull final String inWqName) {
    return super.createWq(inWqName, WqTypeEnum.LOAD, 1.0d, null);
  }

}
