/*
 * Exercises an IPrecedenceTree, taken fresh from createPrecedenceGraph in every test, by adding
 * precedence relations between five fixed items and then asking which pairs are related. Two
 * queries are checked side by side: hasDirectPrecedenceRelation should answer true only for an
 * edge that was added (and that survives reduce), while hasPrecedenceRelation should also answer
 * true for pairs joined through a chain of edges. A relation that would close a cycle, including
 * an item placed before itself, is expected to throw IllegalStateException and to leave
 * isCycleDetected true. The reduce tests expect an edge implied by a longer path to be removed
 * while needed edges stay, and countDirectRelationships measures this by probing every ordered
 * pair of LIST.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.google.common.collect.ImmutableList;
import com.talbero.control.portal.optimization.BasicPrecedenceTree;
import com.talbero.control.portal.optimization.IKeyedObject;
import com.talbero.control.portal.optimization.IPrecedenceTree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;

public class PrecedenceTreeSaTestSuite extends TestCase {

  /**
   * The same five Item instances serve every test; they are only read, so reusing them across
   * fresh trees carries no state from one test to the next.
   */
  private static final Item A = new Item("itemA");
  private static final Item B = new Item("itemB");
  private static final Item C = new Item("itemC");
  private static final Item D = new Item("itemD");
  private static final Item E = new Item("itemE");
  /**
   * Fixed order A, B, C, D, E: countDirectRelationships probes only these items, and
   * testReduceFullGraph uses this order to add an edge from each item to every later one.
   */
  private static final List<Item> LIST = ImmutableList.of(A, B, C, D, E);

  /**
   * Creates the empty precedence tree under test.
   *
   * @return a new, empty precedence tree
   */
  IPrecedenceTree<Item> createPrecedenceGraph() {
    // Every test calls this for its own tree, so no relations leak between tests; being
    // package-private and non-final, it can be overridden by a subclass in this package to run the
    // same checks against another IPrecedenceTree.
    return new BasicPrecedenceTree<>();
  }

  public void testDirectPrecedenceTwoElements() {
    //  A ==> B
    final IPrecedenceTree<Item> graph = createPrecedenceGraph();
    graph.addPrecedenceRelation(A, B);
    assertDirect(graph, A, B);
  }

  /**
   * Checks a lone edge from both sides: the pair must be related, directly and transitively, in
   * the given order only, and neither endpoint may precede itself, so a tree that stored the edge
   * both ways or added self-loops would fail here.
   */
  private void assertDirect(IPrecedenceTree<Item> inGraph, Item inBefore, Item inAfter) {
    assertTrue(inGraph.hasDirectPrecedenceRelation(inBefore, inAfter));
    assertTrue(inGraph.hasPrecedenceRelation(inBefore, inAfter));
    assertFalse(inGraph.hasDirectPrecedenceRelation(inAfter, inBefore));
    assertFalse(inGraph.hasPrecedenceRelation(inAfter, inBefore));
    assertFalse(inGraph.hasDirectPrecedenceRelation(inBefore, inBefore));
    assertFalse(inGraph.hasPrecedenceRelation(inBefore, inBefore));
    assertFalse(inGraph.hasDirectPrecedenceRelation(inAfter, inAfter));
    assertFalse(inGraph.hasPrecedenceRelation(inAfter, inAfter));
  }

  public void testDisconnectedPrecedence() {
    // A ==> B     C ==> D
    final IPrecedenceTree<Item> graph = createPrecedenceGraph();
    graph.addPrecedenceRelation(A, B);
    graph.addPrecedenceRelation(C, D);
    assertDirect(graph, A, B);
    assertDirect(graph, C, D);
    // Two disconnected edges must not link the components; probing all 25 ordered pairs of LIST
    // must find exactly the two added edges.
    assertEquals(2, countDirectRelationships(graph));
  }

  public void testDirectPrecedenceThreeElementChain() {
    //  A ==> B ==> C
    final IPrecedenceTree<Item> graph = createPrecedenceGraph();
    graph.addPrecedenceRelation(A, B);
    graph.addPrecedenceRelation(B, C);
    assertTrue(graph.hasDirectPrecedenceRelation(A, B));
    assertTrue(graph.hasDirectPrecedenceRelation(B, C));
    // The chain implies A before C, but only through B, so this pair must count for
    // hasPrecedenceRelation and not for hasDirectPrecedenceRelation, since no A to C edge was
    // added.
    assertFalse(graph.hasDirectPrecedenceRelation(A, C));
    assertFalse(graph.hasDirectPrecedenceRelation(C, A));
    assertFalse(graph.hasDirectPrecedenceRelation(B, A));
    assertFalse(graph.hasDirectPrecedenceRelation(C, B));
    assertTrue(graph.hasPrecedenceRelation(A, B));
    assertTrue(graph.hasPrecedenceRelation(B, C));
    assertTrue(graph.hasPrecedenceRelation(A, C));
    assertFalse(graph.hasPrecedenceRelation(C, A));
    assertFalse(graph.hasPrecedenceRelation(B, A));
    assertFalse(graph.hasPrecedenceRelation(C, B));

    // Now in the opposite order
    final IPrecedenceTree<Item> graph1 = createPrecedenceGraph();
    // Adding the later edge first means C already has B as a predecessor when A is attached in
    // front of B; the expected answers must not depend on insertion order.
    graph1.addPrecedenceRelation(B, C);
    graph1.addPrecedenceRelation(A, B);

    assertTrue(graph1.hasDirectPrecedenceRelation(A, B));
    assertTrue(graph1.hasDirectPrecedenceRelation(B, C));
    assertFalse(graph1.hasDirectPrecedenceRelation(A, C));
    assertFalse(graph1.hasDirectPrecedenceRelation(C, A));
    assertFalse(graph1.hasDirectPrecedenceRelation(B, A));
    assertFalse(graph1.hasDirectPrecedenceRelation(C, B));
    assertTrue(graph1.hasPrecedenceRelation(A, B));
    assertTrue(graph1.hasPrecedenceRelation(B, C));
    assertTrue(graph1.hasPrecedenceRelation(A, C));
    assertFalse(graph1.hasPrecedenceRelation(C, A));
    assertFalse(graph1.hasPrecedenceRelation(B, A));
    assertFalse(graph1.hasPrecedenceRelation(C, B));

  }

  public void testPrecedenceTwoElementsBeforeThird() {
    //  A ==> C <== B
    final IPrecedenceTree<Item> graph = createPrecedenceGraph();
    graph.addPrecedenceRelation(A, C);
    graph.addPrecedenceRelation(B, C);
    // Two items sharing a successor stay unrelated to each other: sharing C gives no order between
    // A and B in either direction.
    assertFalse(graph.hasDirectPrecedenceRelation(A, B));
    assertTrue(graph.hasDirectPrecedenceRelation(B, C));
    assertTrue(graph.hasDirectPrecedenceRelation(A, C));
    assertFalse(graph.hasDirectPrecedenceRelation(C, A));
    assertFalse(graph.hasDirectPrecedenceRelation(B, A));
    assertFalse(graph.hasDirectPrecedenceRelation(C, B));
    assertFalse(graph.hasPrecedenceRelation(A, B));
    assertTrue(graph.hasPrecedenceRelation(B, C));
    assertTrue(graph.hasPrecedenceRelation(A, C));
    assertFalse(graph.hasPrecedenceRelation(C, A));
    assertFalse(graph.hasPrecedenceRelation(B, A));
    assertFalse(graph.hasPrecedenceRelation(C, B));

    // Now in the opposite order
    final IPrecedenceTree<Item> graph1 = createPrecedenceGraph();
    graph1.addPrecedenceRelation(B, C);
    graph1.addPrecedenceRelation(A, C);
    assertFalse(graph1.hasDirectPrecedenceRelation(A, B));
    assertTrue(graph1.hasDirectPrecedenceRelation(B, C));
    assertTrue(graph1.hasDirectPrecedenceRelation(A, C));
    assertFalse(graph1.hasDirectPrecedenceRelation(C, A));
    assertFalse(graph1.hasDirectPrecedenceRelation(B, A));
    assertFalse(graph1.hasDirectPrecedenceRelation(C, B));
    assertFalse(graph1.hasPrecedenceRelation(A, B));
    assertTrue(graph1.hasPrecedenceRelation(B, C));
    assertTrue(graph1.hasPrecedenceRelation(A, C));
    assertFalse(graph1.hasPrecedenceRelation(C, A));
    assertFalse(graph1.hasPrecedenceRelation(B, A));
    assertFalse(graph1.hasPrecedenceRelation(C, B));

  }

  public void testPrecedenceElementBeforeTwoOthers() {
    //  A ==> B
    //  A ==> C
    final IPrecedenceTree<Item> graph = createPrecedenceGraph();
    graph.addPrecedenceRelation(A, C);
    graph.addPrecedenceRelation(A, B);
    assertTrue(graph.hasDirectPrecedenceRelation(A, B));
    // Sharing a predecessor likewise orders nothing between the two successors, so B and C stay
    // unrelated both ways.
    assertFalse(graph.hasDirectPrecedenceRelation(B, C));
    assertTrue(graph.hasDirectPrecedenceRelation(A, C));
    assertFalse(graph.hasDirectPrecedenceRelation(C, A));
    assertFalse(graph.hasDirectPrecedenceRelation(B, A));
    assertFalse(graph.hasDirectPrecedenceRelation(C, B));
    assertTrue(graph.hasPrecedenceRelation(A, B));
    assertFalse(graph.hasPrecedenceRelation(B, C));
    assertTrue(graph.hasPrecedenceRelation(A, C));
    assertFalse(graph.hasPrecedenceRelation(C, A));
    assertFalse(graph.hasPrecedenceRelation(B, A));
    assertFalse(graph.hasPrecedenceRelation(C, B));


    // Now in the opposite order
    final IPrecedenceTree<Item> graph1 = createPrecedenceGraph();
    graph1.addPrecedenceRelation(A, B);
    graph1.addPrecedenceRelation(A, C);
    assertTrue(graph1.hasDirectPrecedenceRelation(A, B));
    assertFalse(graph1.hasDirectPrecedenceRelation(B, C));
    assertTrue(graph1.hasDirectPrecedenceRelation(A, C));
    assertFalse(graph1.hasDirectPrecedenceRelation(C, A));
    assertFalse(graph1.hasDirectPrecedenceRelation(B, A));
    assertFalse(graph1.hasDirectPrecedenceRelation(C, B));
    assertTrue(graph1.hasPrecedenceRelation(A, B));
    assertFalse(graph1.hasPrecedenceRelation(B, C));
    assertTrue(graph1.hasPrecedenceRelation(A, C));
    assertFalse(graph1.hasPrecedenceRelation(C, A));
    assertFalse(graph1.hasPrecedenceRelation(B, A));
    assertFalse(graph1.hasPrecedenceRelation(C, B));

  }

  /*
   * Each graph is the same triangle DAG, built by adding the relations in a different order:
   *            A
   *          / |
   *         B  |
   *          \ |
   *            C
   */
  List<IPrecedenceTree<Item>> createTriangleGraphs() {
    // The six blocks cover all six orders in which the three edges A to B, B to C and A to C can
    // be added, so every insertion order is tested against the same expected result.
    List<IPrecedenceTree<Item>> graphs = new ArrayList<IPrecedenceTree<Item>>();
    {
      final IPrecedenceTree<Item> graph = createPrecedenceGraph();
      graph.addPrecedenceRelation(A, C);
      graph.addPrecedenceRelation(A, B);
      graph.addPrecedenceRelation(B, C);
      graphs.add(graph);
    }

    {
      final IPrecedenceTree<Item> graph = createPrecedenceGraph();
      graph.addPrecedenceRelation(A, B);
      graph.addPrecedenceRelation(A, C);
      graph.addPrecedenceRelation(B, C);
      graphs.add(graph);
    }
    {
      final IPrecedenceTree<Item> graph = createPrecedenceGraph();
      graph.addPrecedenceRelation(A, B);
      graph.addPrecedenceRelation(B, C);
      graph.addPrecedenceRelation(A, C);
      graphs.add(graph);
    }

    {
      final IPrecedenceTree<Item> graph = createPrecedenceGraph();
      graph.addPrecedenceRelation(B, C);
      graph.addPrecedenceRelation(A, C);
      graph.addPrecedenceRelation(A, B);
      graphs.add(graph);
    }

    {
      final IPrecedenceTree<Item> graph = createPrecedenceGraph();
      graph.addPrecedenceRelation(B, C);
      graph.addPrecedenceRelation(A, B);
      graph.addPrecedenceRelation(A, C);
      graphs.add(graph);
    }

    {
      final IPrecedenceTree<Item> graph = createPrecedenceGraph();
      graph.addPrecedenceRelation(A, C);
      graph.addPrecedenceRelation(B, C);
      graph.addPrecedenceRelation(A, B);
      graphs.add(graph);
    }
    return graphs;
  }

  public void testTrianglePrecedence() {
    for (IPrecedenceTree<Item> g : createTriangleGraphs()) {
      assertTriangle(g);
    }
  }

  /**
   * Before any reduce, the A to C edge is expected to remain direct even though A to B to C also
   * implies it; only reduce may drop it, as testTriangleReduce checks.
   */
  private void assertTriangle(IPrecedenceTree inGraph) {
    assertTrue(inGraph.hasDirectPrecedenceRelation(A, B));
    assertTrue(inGraph.hasDirectPrecedenceRelation(B, C));
    assertTrue(inGraph.hasDirectPrecedenceRelation(A, C));
    assertFalse(inGraph.hasDirectPrecedenceRelation(C, A));
    assertFalse(inGraph.hasDirectPrecedenceRelation(B, A));
    assertFalse(inGraph.hasDirectPrecedenceRelation(C, B));
    assertTrue(inGraph.hasPrecedenceRelation(A, B));
    assertTrue(inGraph.hasPrecedenceRelation(B, C));
    assertTrue(inGraph.hasPrecedenceRelation(A, C));
    assertFalse(inGraph.hasPrecedenceRelation(C, A));
    assertFalse(inGraph.hasPrecedenceRelation(B, A));
    assertFalse(inGraph.hasPrecedenceRelation(C, B));
  }


  public void testDiamondPrecedence() {
    /*
     * This DAG looks like
     *               A
     *              / \
     *             B   C
     *              \ /
     *               D
     */
    final IPrecedenceTree<Item> graph = createPrecedenceGraph();
    graph.addPrecedenceRelation(A, B);
    graph.addPrecedenceRelation(A, C);
    graph.addPrecedenceRelation(C, D);
    graph.addPrecedenceRelation(B, D);

    assertTrue(graph.hasDirectPrecedenceRelation(A, B));
    assertTrue(graph.hasDirectPrecedenceRelation(A, C));
    assertTrue(graph.hasDirectPrecedenceRelation(B, D));
    assertTrue(graph.hasDirectPrecedenceRelation(C, D));

    assertFalse(graph.hasDirectPrecedenceRelation(B, A));
    assertFalse(graph.hasDirectPrecedenceRelation(C, A));
    assertFalse(graph.hasDirectPrecedenceRelation(D, A));
    assertFalse(graph.hasDirectPrecedenceRelation(C, B));
    assertFalse(graph.hasDirectPrecedenceRelation(D, B));
    assertFalse(graph.hasDirectPrecedenceRelation(B, C));
    assertFalse(graph.hasDirectPrecedenceRelation(D, C));
    // D is reached from A along two paths, yet no A to D edge was added, so that pair must be
    // transitive only; B and C, which share both A and D, stay unordered.
    assertFalse(graph.hasDirectPrecedenceRelation(A, D));

    assertTrue(graph.hasPrecedenceRelation(A, B));
    assertTrue(graph.hasPrecedenceRelation(A, C));
    assertTrue(graph.hasPrecedenceRelation(B, D));
    assertTrue(graph.hasPrecedenceRelation(C, D));
    assertTrue(graph.hasPrecedenceRelation(A, D));

    assertFalse(graph.hasPrecedenceRelation(B, A));
    assertFalse(graph.hasPrecedenceRelation(C, A));
    assertFalse(graph.hasPrecedenceRelation(D, A));
    assertFalse(graph.hasPrecedenceRelation(C, B));
    assertFalse(graph.hasPrecedenceRelation(D, B));
    assertFalse(graph.hasPrecedenceRelation(B, C));
    assertFalse(graph.hasPrecedenceRelation(D, C));
  }

  public void testPrecedenceWithSelf() {
    //  A ==> A
    final IPrecedenceTree<Item> graph = createPrecedenceGraph();
    // fail throws AssertionFailedError, which this catch does not take, so the test fails if the
    // self-relation is accepted; after the exception the tree must still report the cycle through
    // isCycleDetected.
    try {
      graph.addPrecedenceRelation(A, A);
      fail("expected an IllegalStateException");
    } catch (IllegalStateException e) {
      // We expect an exception
    }
    assertTrue(graph.isCycleDetected());
  }

  public void testTwoCycle() {
    //  A <== B
    //  A ==> B
    final IPrecedenceTree<Item> graph = createPrecedenceGraph();
    // The A to B edge alone forms no cycle; adding B to A closes one, and that is where the
    // exception is expected.
    try {
      graph.addPrecedenceRelation(A, B);
      graph.addPrecedenceRelation(B, A);
      fail("expected an IllegalStateException");
    } catch (IllegalStateException e) {
      // We expect an exception
    }
    assertTrue(graph.isCycleDetected());

  }

  public void testThreeCycle() {
    //  A ==> B ==> C ==> A
    final IPrecedenceTree<Item> graph = createPrecedenceGraph();
    try {
      graph.addPrecedenceRelation(A, B);
      graph.addPrecedenceRelation(B, C);
      // Neither of the first two edges closes a loop; C to A does, by reaching back to the start
      // of the chain, so detection must look past direct edges.
      graph.addPrecedenceRelation(C, A);
      fail("expected an IllegalStateException");
    } catch (IllegalStateException e) {
      // We expect an exception
    }
    assertTrue(graph.isCycleDetected());
  }

  public void testDoubleAdd() {
    //  A ==> B
    final IPrecedenceTree<Item> graph = createPrecedenceGraph();
    graph.addPrecedenceRelation(A, B);
    // Repeating an existing edge must not throw and must leave the same relations as a single add,
    // with no reverse or self relation.
    graph.addPrecedenceRelation(A, B);
    assertDirect(graph, A, B);
  }

  public void testEmptyGraph() {
    final IPrecedenceTree<Item> graph = createPrecedenceGraph();
    // With nothing added, queries on unknown items must return false rather than fail.
    assertFalse(graph.hasPrecedenceRelation(A, B));
    assertFalse(graph.hasDirectPrecedenceRelation(A, B));
  }

  public void testElementNotInGraph() {
    //  A ==> C
    final IPrecedenceTree<Item> graph = createPrecedenceGraph();
    graph.addPrecedenceRelation(A, C);
    // B never appears in any relation; queries that name it must answer false in both directions
    // instead of failing.
    assertFalse(graph.hasPrecedenceRelation(A, B));
    assertFalse(graph.hasPrecedenceRelation(B, A));
    assertFalse(graph.hasDirectPrecedenceRelation(A, B));
    assertFalse(graph.hasDirectPrecedenceRelation(B, A));
  }

  public void testEmptyReduce() {
    final IPrecedenceTree<Item> graph = createPrecedenceGraph();
    // Only checks that reduce on an empty tree completes without throwing.
    graph.reduce();
  }

  public void testTwoReduce() {
    //  A ==> B
    final IPrecedenceTree<Item> graph = createPrecedenceGraph();
    graph.addPrecedenceRelation(A, B);
    // A single edge has no longer path implying it, so reduce must keep it.
    graph.reduce();
    assertDirect(graph, A, B);
  }

  public void testTriangleReduce() {
    for (IPrecedenceTree<Item> g : createTriangleGraphs()) {
      // Reduce must drop A to C, which A to B to C implies, and keep both edges of the chain
      // whatever order the edges were added in; the count of 2 confirms nothing else remains.
      g.reduce();
      assertDirect(g, A, B);
      assertDirect(g, B, C);
      assertEquals(2, countDirectRelationships(g));
    }
  }

  public void testChainDoesNotReduce() {
    //  A ==> B ==> C ==> D
    final IPrecedenceTree<Item> graph = createPrecedenceGraph();
    graph.addPrecedenceRelation(A, B);
    graph.addPrecedenceRelation(B, C);
    graph.addPrecedenceRelation(C, D);
    graph.reduce();
    // Each edge of the chain is the only path between its endpoints, so none is redundant and all
    // 3 must survive.
    assertEquals(3, countDirectRelationships(graph));

  }

  public void testReduceFullGraph() {
    // Every item precedes every later item in LIST; reducing leaves only the chain
    // A ==> B ==> C ==> D ==> E
    final IPrecedenceTree<Item> graph = createPrecedenceGraph();
    // Adds an edge from each item to every later one: with 5 items that is 4 + 3 + 2 + 1 = 10
    // edges, the full transitive closure of A, B, C, D, E; reduce should leave only the 4
    // neighbour edges, which is LIST.size() - 1.
    for (int i = 0; i < LIST.size(); i++) {
      for (int j = i + 1; j < LIST.size(); j++) {
        graph.addPrecedenceRelation(LIST.get(i), LIST.get(j));
      }
    }
    graph.reduce();
    assertEquals(LIST.size() - 1, countDirectRelationships(graph));
  }

  /**
   * Counts direct edges by asking about all 25 ordered pairs of LIST, self-pairs included, so it
   * sees only relations among A to E and would also count any self-loop or reversed edge.
   */
  private static int countDirectRelationships(IPrecedenceTree<Item> inGraph) {
    int count = 0;
    for (Item before : LIST) {
      for (Item after : LIST) {
        if (inGraph.hasDirectPrecedenceRelation(before, after)) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Minimal IKeyedObject for these tests: both keys return the name; equals is not overridden, so
   * wherever Object.equals is used Items compare by identity, and the tests always pass the shared
   * constants.
   */
  static class Item implements IKeyedObject {
    String _name;

    Item(String inName) {
      _name = inName;
    }

    @Override
    @NotNull
    public Serializable getGkey() {
      return _name;
    }

    @Override
    @NotNull
    public String getNameKey() {
      return _name;
    }
  }
}
