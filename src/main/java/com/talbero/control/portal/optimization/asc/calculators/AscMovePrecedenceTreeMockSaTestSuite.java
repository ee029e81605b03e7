/*
 * Unit tests for AscMovePrecedenceTree that build small sets of BasicAscMove objects and inject a
 * strict EasyMock IAscModel straight into the tree's _model field. That model serves the moves
 * through getMoves. Each test calls one constraint-building method and then checks ordered pairs
 * with hasPrecedenceRelation. The model mock has to be switched to replay before the constraint
 * method runs, because only then does getMoves return the prepared IndexSet.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

import org.apache.commons.lang.time.DateUtils;
import org.easymock.EasyMock;

public class AscMovePrecedenceTreeMockSaTestSuite extends TestCase {

  public void testIsWorkQueuePriority() {
    AscMovePrecedenceTree ascMovePrecedenceTree = new AscMovePrecedenceTree();
    // A nice mock returns default values for calls that were not recorded, so the property lookup
    // can be tried after the reset without throwing.
    IAscMove ascMove = EasyMock.createNiceMock(IAscMove.class);

    EasyMock.expect(ascMove.getOptionalProperty("WORK_QUEUE_PRIORITY")).andReturn(Boolean.TRUE).atLeastOnce();

    EasyMock.replay(ascMove);

    //Case: WORK_QUEUE_PRIORITY is Boolean.TRUE
    assertTrue(ascMovePrecedenceTree.isWorkQueuePriority(ascMove));

    // Reset drops the recorded TRUE answer, so the next getOptionalProperty call gets the mock's
    // default null, and isWorkQueuePriority must treat that as false.
    EasyMock.reset(ascMove);

    //Case: WORK_QUEUE_PRIORITY is not set
    assertFalse(ascMovePrecedenceTree.isWorkQueuePriority(ascMove));
  }

  /**
   * Test sequence constraints for same lane tz moves.
   * Case: (m1 -> m2) should exist after addTZLanePriorityConstraints when m1 lists m2 in its TZ lane priority.
   */
  public void testAddSameTZLanePriorityConstraints() {
    IAscMove m1 = new BasicAscMove(1, "move1");
    IAscMove m2 = new BasicAscMove(2, "move2");

    // The TZLANE_PRIORITY property of m1 holds the moves that m1 lists in its lane priority; here
    // that is only m2, so the expected relation is m1 before m2.
    m1.setOptionalProperty("TZLANE_PRIORITY", Lists.newArrayList(m2));

    IndexSet<IAscMove> allMovesIndexSet = new IndexSet<IAscMove>();
    // The moves go in through a HashSet, so their iteration order is unspecified, and the
    // constraints must not depend on insertion order.
    allMovesIndexSet.addAll(Sets.newHashSet(m1, m2));


    //Setup mocks
    IAscModel ascModel =  EasyMock.createMock(IAscModel.class);
    AscMovePrecedenceTree movePrecedenceTree = new AscMovePrecedenceTree();
    // The test sits in the same package, so it can set the model field directly instead of
    // building a full tree setup.
    movePrecedenceTree._model = ascModel;

    // atLeastOnce lets the constraint method read the moves any number of times, but verify below
    // fails if it never reads them.
    EasyMock.expect(ascModel.getMoves()).andReturn(allMovesIndexSet).atLeastOnce();

    EasyMock.replay(ascModel);
    movePrecedenceTree.addTZLanePriorityConstraints();

    assertTrue("precedence relation should exist because of TZ lane priority constraints", movePrecedenceTree.hasPrecedenceRelation(m1, m2));

    EasyMock.verify(ascModel);
  }

  /**
   * Test Method: {@link AscMovePrecedenceTree#addStrictSequencingForRoadMovesConstraints} <br>
   * Case: Check that a precedence conditions must exist as follows when strict sequencing for Road Moves is enabled: <br>
   *   m3 -> m4 <br>
   *   m4 -> m1 <br>
   *   m1 -> m2 <br>
   *   m2 -> m5 <br>
   *   m5 -> m7 <br>
   */
  public void testStrictSequencePrecedenceConstraintsForRoadMoves() {
    Date now = new Date();
    // The interchange times order the transports: T2 at now minus 5 minutes, then T1 at now minus
    // 3, then T3 at now, which matches the expected chain T2, T1, T3.
    Date t1InterchangeTime = DateUtils.addMinutes(now, -3);
    Date t2InterchangeTime = DateUtils.addMinutes(now, -5);

    BasicAscMove m1 = new BasicAscMove(1, "move1");

    m1.setComponentId("ROAD_MOVE_COMPONENT");
    m1.setTransportId("T1");
    m1.setTransportSequence(1);
    m1.setTransportInterchangeTime(t1InterchangeTime);

    BasicAscMove m2 = new BasicAscMove(2, "move2");

    m2.setComponentId("ROAD_MOVE_COMPONENT");
    m2.setTransportId("T1");
    m2.setTransportSequence(2);
    m2.setTransportInterchangeTime(t1InterchangeTime);

    BasicAscMove m3 = new BasicAscMove(3, "move3");

    m3.setComponentId("ROAD_MOVE_COMPONENT");
    m3.setTransportId("T2");
    // m3 has no transport sequence set, yet the expected chain places it before m4, which has
    // sequence 2 within T2.
    m3.setTransportInterchangeTime(t2InterchangeTime);

    BasicAscMove m4 = new BasicAscMove(4, "move4");

    m4.setComponentId("ROAD_MOVE_COMPONENT");
    m4.setTransportId("T2");
    m4.setTransportSequence(2);
    m4.setTransportInterchangeTime(t2InterchangeTime);


    BasicAscMove m5 = new BasicAscMove(5, "move5");

    m5.setComponentId("ROAD_MOVE_COMPONENT");
    m5.setTransportId("T1");
    m5.setTransportSequence(3);
    m5.setTransportInterchangeTime(t1InterchangeTime);

    BasicAscMove m6 = new BasicAscMove(6, "move6");

    // m6 and m8 belong to the AGV component and are left out of the expected chain; no relation
    // involving them is asserted.
    m6.setComponentId("AGV_MOVE_COMPONENT");
    m6.setTransportId("AGV01");
    m6.setTransportSequence(1);

    BasicAscMove m7 = new BasicAscMove(7, "move7");

    m7.setComponentId("ROAD_MOVE_COMPONENT");
    m7.setTransportId("T3");
    m7.setTransportSequence(1);
    m7.setTransportInterchangeTime(now);

    BasicAscMove m8 = new BasicAscMove(8, "move8");

    m8.setComponentId("AGV_MOVE_COMPONENT");
    m8.setTransportId("AGV01");
    m8.setTransportSequence(2);


    IndexSet<IAscMove> allMovesIndexSet = new IndexSet<IAscMove>();
    allMovesIndexSet.addAll(Sets.newHashSet(m1, m2, m3, m4, m5, m6, m7, m8));


    //Setup mocks
    IAscModel ascModel =  EasyMock.createMock(IAscModel.class);
    AscMovePrecedenceTree movePrecedenceTree = new AscMovePrecedenceTree();
    movePrecedenceTree._model = ascModel;

    EasyMock.expect(ascModel.getMoves()).andReturn(allMovesIndexSet).atLeastOnce();

    EasyMock.replay(ascModel);

    // A test configuration wraps the default provider so that strict road-move sequencing can be
    // switched on for this case alone.
    AscTestConfigurationProvider configurationProvider = new AscTestConfigurationProvider(AscTestUtils.getDefaultAscidConfigProvider());

    configurationProvider.setStrictSequencingForRoadMoves(true);

    movePrecedenceTree.addStrictSequencingForRoadMovesConstraints(configurationProvider);

    // Expected order is m3, m4 (T2), then m1, m2, m5 (T1 by sequence 1, 2, 3), then m7 (T3). The
    // loop checks only neighbouring pairs, for example m4 then m1, and not every pair in the
    // chain.
    List<IAscMove> moves = Arrays.asList(new IAscMove[] {m3, m4, m1, m2, m5, m7});
    IAscMove prev = moves.get(0);

    for (int i = 1; i < moves.size(); i++) {
      IAscMove currMove = moves.get(i);

      assertTrue(String.format("Precedence relation must exist between %s and %s", prev, currMove), movePrecedenceTree.hasPrecedenceRelation(prev, currMove));

      prev = currMove;
    }
  }

  /**
   * m1 and m3 each name their twin through TWIN_COMPANION, and the test expects each move to
   * precede its companion; for m5, which has no twin, nothing is asserted.
   */
  public void testAddTwinButSingleCarrySequenceConstraints() {
    BasicAscMove m1 = new BasicAscMove(1, "move1");
    BasicAscMove m2 = new BasicAscMove(2, "move2");
    BasicAscMove m3 = new BasicAscMove(3, "move3");
    BasicAscMove m4 = new BasicAscMove(4, "move4");
    //No twin
    BasicAscMove m5 = new BasicAscMove(5, "move5");

    m1.setOptionalProperty("TWIN_COMPANION", m2);
    m3.setOptionalProperty("TWIN_COMPANION", m4);

    IndexSet<IAscMove> allMovesIndexSet = new IndexSet<IAscMove>();
    allMovesIndexSet.addAll(Sets.newHashSet(m1, m2, m3, m4, m5));


    //Setup mocks
    IAscModel ascModel =  EasyMock.createMock(IAscModel.class);
    AscMovePrecedenceTree movePrecedenceTree = new AscMovePrecedenceTree();
    movePrecedenceTree._model = ascModel;

    EasyMock.expect(ascModel.getMoves()).andReturn(allMovesIndexSet).atLeastOnce();

    EasyMock.replay(ascModel);

    movePrecedenceTree.addTwinSequenceConstraints();

    assertTrue(String.format("Precedence relation must exist between %s and %s", m1, m2), movePrecedenceTree.hasPrecedenceRelation(m1, m2));
    assertTrue(String.format("Precedence relation must exist between %s and %s", m3, m4), movePrecedenceTree.hasPrecedenceRelation(m3, m4));
  }

}
