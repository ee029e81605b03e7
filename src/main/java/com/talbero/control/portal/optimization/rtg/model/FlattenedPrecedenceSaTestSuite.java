/*
 * Unit tests for FlattenedPrecedence over four indexed moves, wired as the chain A→B→C with D left
 * unconnected. Each test checks the lengths and members of one of the three lookup arrays.
 * createMoves runs before each test, so every test starts with new moves and an empty
 * PrecedenceModel. Relations must be added before createFlattenedPrecedence is called, because the
 * arrays are computed once in the constructor.
 */
package com.talbero.control.portal.optimization.rtg.model;

import com.google.common.collect.Sets;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.portal.optimization.IIndexableObject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class FlattenedPrecedenceSaTestSuite extends BaseN4Test {

    IRtgMove _moveA;
    IRtgMove _moveB;
    IRtgMove _moveC;
    IRtgMove _moveD;
    List<IRtgMove> _moves;
    PrecedenceModel<IRtgMove> _precedence;

    @Before
    public void createMoves(){
        _moveA = new BasicRtgMove(CheInstructionTypeEnum.ASC_OUTBOUND);
        _moveB = new BasicRtgMove(CheInstructionTypeEnum.ASC_OUTBOUND);
        _moveC = new BasicRtgMove(CheInstructionTypeEnum.ASC_OUTBOUND);
        _moveD = new BasicRtgMove(CheInstructionTypeEnum.ASC_OUTBOUND);
        IRtgMove[] arr = {_moveA, _moveB, _moveC, _moveD};
        // Indices must be in place before flattening. FlattenedPrecedence uses each move's
        // getIndex() as its array row.
        IIndexableObject.assignIndex(arr);
        _moves = Arrays.asList(arr);


        _precedence = new PrecedenceModel<>();
    }

    /**
     * Takes a snapshot of _precedence as it is now. Relations added after this call do not appear
     * in the result.
     */
    FlattenedPrecedence createFlattenedPrecedence(){
        return new FlattenedPrecedence(_moves, _precedence);
    }

    @Test
    public void testGetAllPreceding() {
        // The third argument is an empty string. These tests check only which moves are linked,
        // not that value.
        _precedence.addPrecedenceRelation(_moveA, _moveB, "");
        _precedence.addPrecedenceRelation(_moveB, _moveC, "");
        FlattenedPrecedence flattenedPrecedence = createFlattenedPrecedence();

        // Worked chain: A has no predecessors. B has {A}. C has {A, B} because B's predecessor A
        // is followed through. D is unconnected, so it gives 0.
        Assert.assertEquals(0, flattenedPrecedence.getAllPreceding(_moveA.getIndex()).length);
        Assert.assertEquals(1, flattenedPrecedence.getAllPreceding(_moveB.getIndex()).length);
        Assert.assertEquals(2, flattenedPrecedence.getAllPreceding(_moveC.getIndex()).length);
        Assert.assertEquals(0, flattenedPrecedence.getAllPreceding(_moveD.getIndex()).length);
        // The result is compared as a set because the order of findAllPrecedingNodes is not part
        // of the contract under test.
        Assert.assertEquals(Sets.newHashSet(_moveA.getIndex(), _moveB.getIndex()), IntStream.of(flattenedPrecedence.getAllPreceding(_moveC.getIndex())).boxed().collect(Collectors.toSet()));
    }

    @Test
    public void testGetDirectlyPreceding() {
        _precedence.addPrecedenceRelation(_moveA, _moveB, "");
        _precedence.addPrecedenceRelation(_moveB, _moveC, "");
        FlattenedPrecedence flattenedPrecedence = createFlattenedPrecedence();

        // Unlike getAllPreceding, only one level is followed here. C reports just B, not A.
        Assert.assertEquals(0, flattenedPrecedence.getDirectlyPreceding(_moveA.getIndex()).length);
        Assert.assertEquals(1, flattenedPrecedence.getDirectlyPreceding(_moveB.getIndex()).length);
        Assert.assertEquals(1, flattenedPrecedence.getDirectlyPreceding(_moveC.getIndex()).length);
        Assert.assertEquals(0, flattenedPrecedence.getDirectlyPreceding(_moveD.getIndex()).length);
        // C has exactly one direct predecessor, so element [0] must be B's index.
        Assert.assertEquals(_moveB.getIndex(), flattenedPrecedence.getDirectlyPreceding(_moveC.getIndex())[0]);
    }

    @Test
    public void testGetDirectlyFollowing() {
        _precedence.addPrecedenceRelation(_moveA, _moveB, "");
        _precedence.addPrecedenceRelation(_moveB, _moveC, "");
        FlattenedPrecedence flattenedPrecedence = createFlattenedPrecedence();

        // Outgoing edges are A→B and B→C. C is the last move in the chain and D is isolated, so
        // both get empty arrays rather than null.
        Assert.assertEquals(1, flattenedPrecedence.getDirectlyFollowing(_moveA.getIndex()).length);
        Assert.assertEquals(1, flattenedPrecedence.getDirectlyFollowing(_moveB.getIndex()).length);
        Assert.assertEquals(0, flattenedPrecedence.getDirectlyFollowing(_moveC.getIndex()).length);
        Assert.assertEquals(0, flattenedPrecedence.getDirectlyFollowing(_moveD.getIndex()).length);
        Assert.assertEquals(_moveB.getIndex(), flattenedPrecedence.getDirectlyFollowing(_moveA.getIndex())[0]);
    }

}
