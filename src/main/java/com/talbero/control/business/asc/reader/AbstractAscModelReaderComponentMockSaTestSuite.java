/*
 * Unit tests for helper methods of AbstractAscModelReaderComponent and
 * AscidWorkInstructionComponent, using EasyMock's record, replay and verify steps. Expectations
 * are recorded on mocks, replay switches the mocks to answering calls, the code under test runs,
 * and verify fails the test if a call recorded with atLeastOnce or the default count of one did
 * not happen. The abstract reader component is obtained through EasyMock's mock builder instead of
 * a concrete subclass.
 */
package com.talbero.control.business.asc.reader;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.model.StackBlock;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

import org.easymock.EasyMock;

import static java.lang.Boolean.TRUE;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

public class AbstractAscModelReaderComponentMockSaTestSuite extends TestCase {
    /**
     * Checks that ordering by ascending estimated move time, then by descending from-tier, gives
     * one fixed order for five candidate moves whatever order they start in.
     */
    public void testAscendingEmtComparatorThenComparingDescendingTierComparator() throws Exception {
        ICandidateMove move1 = createMock(ICandidateMove.class);
        ICandidateMove move2 = createMock(ICandidateMove.class);
        ICandidateMove move3 = createMock(ICandidateMove.class);
        ICandidateMove move4 = createMock(ICandidateMove.class);
        ICandidateMove move5 = createMock(ICandidateMove.class);

        // Times of 50 ms and 1000 ms after the epoch form two groups, and tiers decide within each
        // group: the 50 group has tiers 3, 2, 1 and the 1000 group has tiers 2, 1. Sorting must
        // therefore yield move1 to move5, and since no two moves tie on both keys, that is the
        // only valid order.
        Date moveTime1 = new Date(50);
        Date moveTime2 = new Date(50);
        Date moveTime3 = new Date(50);
        Date moveTime4 = new Date(1000);
        Date moveTime5 = new Date(1000);

        LocPosition fromPos1 = new LocPosition();
        LocPosition fromPos2 = new LocPosition();
        LocPosition fromPos3 = new LocPosition();
        LocPosition fromPos4 = new LocPosition();
        LocPosition fromPos5 = new LocPosition();

        fromPos1.setPosTier(3L);
        fromPos2.setPosTier(2L);
        fromPos3.setPosTier(1L);
        fromPos4.setPosTier(2L);
        fromPos5.setPosTier(1L);

        // hasWorkInstruction and the estimated move time must each be called at least once, so
        // verify fails if the comparators stop reading them; the cached from position may be read
        // any number of times.
        expect(move1.hasWorkInstruction()).andReturn(TRUE).atLeastOnce();
        expect(move2.hasWorkInstruction()).andReturn(TRUE).atLeastOnce();
        expect(move3.hasWorkInstruction()).andReturn(TRUE).atLeastOnce();
        expect(move4.hasWorkInstruction()).andReturn(TRUE).atLeastOnce();
        expect(move5.hasWorkInstruction()).andReturn(TRUE).atLeastOnce();

        expect(move1.getWiEstimatedMoveTime()).andReturn(moveTime1).atLeastOnce();
        expect(move2.getWiEstimatedMoveTime()).andReturn(moveTime2).atLeastOnce();
        expect(move3.getWiEstimatedMoveTime()).andReturn(moveTime3).atLeastOnce();
        expect(move4.getWiEstimatedMoveTime()).andReturn(moveTime4).atLeastOnce();
        expect(move5.getWiEstimatedMoveTime()).andReturn(moveTime5).atLeastOnce();

        expect(move1.getWiFromPositionCached()).andReturn(fromPos1).anyTimes();
        expect(move2.getWiFromPositionCached()).andReturn(fromPos2).anyTimes();
        expect(move3.getWiFromPositionCached()).andReturn(fromPos3).anyTimes();
        expect(move4.getWiFromPositionCached()).andReturn(fromPos4).anyTimes();
        expect(move5.getWiFromPositionCached()).andReturn(fromPos5).anyTimes();

        replay(move1, move2, move3, move4, move5);

        // The mock builder gives an instance of the abstract class without writing a subclass, and
        // the comparator getters are called on it directly.
        AbstractAscModelReaderComponent abrComponent = EasyMock.createMockBuilder(AbstractAscModelReaderComponent.class).createMock();

        Comparator<ICandidateMove> ascendingEmtComparator = abrComponent.getAscendingEmtComparator();
        Comparator<ICandidateMove> descendingTierComparator = abrComponent.getDescendingTierComparator();
        Comparator<ICandidateMove> moveComparator = ascendingEmtComparator.thenComparing(descendingTierComparator);
        List<ICandidateMove> expected = Arrays.asList(move1, move2, move3, move4, move5);
        // Collections2.permutations yields all 120 orderings of the five moves; each one is sorted
        // with ImmutableList.sortedCopyOf and must equal the expected list.
        Collection<List<ICandidateMove>> permutations = Collections2.permutations(expected);
        permutations.forEach(permutation -> assertEquals(expected, ImmutableList.sortedCopyOf(moveComparator, permutation)));

        verify(move1, move2, move3, move4, move5);
    }

    /**
     * Covers three cases of isItvNullForMove: no related AGV work instruction, an instruction with
     * no ITV, and an instruction whose ITV is a Che.
     */
    public void testIsItvNullForMove() {
        ICandidateMove move = createMock(ICandidateMove.class);
        expect(move.getRelatedAgvWi()).andReturn(null).atLeastOnce();
        replay(move);
        AbstractAscModelReaderComponent abrComponent = EasyMock.createMockBuilder(AbstractAscModelReaderComponent.class).createMock();
        assertTrue("move.getRelatedWi() returns null", abrComponent.isItvNullForMove(move));
        verify(move);

        ICandidateMove move1 = createMock(ICandidateMove.class);
        WorkInstruction workInstruction = createMock(WorkInstruction.class);
        expect(move1.getRelatedAgvWi()).andReturn(workInstruction).atLeastOnce();
        expect(workInstruction.getWiItv()).andReturn(null).atLeastOnce();
        replay(move1, workInstruction);
        AbstractAscModelReaderComponent abrComponent1 = EasyMock.createMockBuilder(AbstractAscModelReaderComponent.class).createMock();
        assertTrue("itv on the move is null", abrComponent1.isItvNullForMove(move1));
        verify(move1, workInstruction);

        ICandidateMove move2 = createMock(ICandidateMove.class);
        WorkInstruction workInstruction1 = createMock(WorkInstruction.class);
        expect(move2.getRelatedAgvWi()).andReturn(workInstruction1).atLeastOnce();
        // Without atLeastOnce, this expectation allows exactly one getWiItv call, so a second call
        // fails the test during replay.
        expect(workInstruction1.getWiItv()).andReturn(new Che());
        replay(move2, workInstruction1);
        AbstractAscModelReaderComponent abrComponent2 = EasyMock.createMockBuilder(AbstractAscModelReaderComponent.class).createMock();
        assertFalse("non null itv is present on the move", abrComponent2.isItvNullForMove(move2));
        verify(move2, workInstruction1);
    }

    /**
     * A to position whose bin is null must not count as planned to the main stowage block.
     */
    public void testIsWiPlannedToMainStowageBlock() throws Exception {
        LocPosition wiToPosition = createMock(LocPosition.class);
        StackBlock mainStowageBlock = createMock(StackBlock.class);
        // The block's gkey may be read any number of times, including never, while getPosBin has
        // the default count of one call, which verify checks.
        expect(mainStowageBlock.getAbnGkey()).andReturn(1L).anyTimes();
        expect(wiToPosition.getPosBin()).andReturn(null);
        replay(wiToPosition, mainStowageBlock);
        // This component is built with its no-argument constructor, unlike the abstract reader
        // component, which comes from the mock builder.
        AscidWorkInstructionComponent ascidWorkInstructionComponent = new AscidWorkInstructionComponent();
        assertFalse(ascidWorkInstructionComponent.isWiPlannedToMainStowageBlock(wiToPosition, mainStowageBlock));
        verify(wiToPosition, mainStowageBlock);
    }
}
