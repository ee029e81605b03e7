/*
 * Adds two precedence relations in reverse chain order, then asks both query methods about the
 * pair that follows only transitively.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.IMove;
import org.easymock.EasyMock;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** The cached move precedence tree: transitive predecessors, whatever order the relations come in. */
public class CachedMovePrecedenceTreeTest {

    /** X before A, added after A before B, also makes X precede B. */
    @Test
    public void predecessorAddedLaterAlsoPrecedesTheFollowers() {
        final IMove a = move("A");
        final IMove b = move("B");
        final IMove x = move("X");
        final CachedMovePrecedenceTree tree = new CachedMovePrecedenceTree();
        tree.addPrecedenceRelation(a, b);
        // Added second, this relation reaches B only through A, whose relation to B already
        // exists.
        tree.addPrecedenceRelation(x, a);

        assertTrue(tree.hasPrecedenceRelation(x, b));
        // The set of all predecessors must agree with the pairwise query.
        assertTrue(tree.getAllPrecedingMoves(b).contains(x));
    }

    /**
     * This is a nice mock with only getGkey stubbed, so any other call returns a default value
     * instead of failing. anyTimes lets the tree call getGkey as often as it likes.
     */
    private static IMove move(final String inGkey) {
        final IMove move = EasyMock.createNiceMock(IMove.class);
        EasyMock.expect(move.getGkey()).andReturn(inGkey).anyTimes();
        EasyMock.replay(move);
        return move;
    }
}
