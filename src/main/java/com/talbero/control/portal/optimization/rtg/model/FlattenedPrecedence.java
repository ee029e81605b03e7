/*
 * Copies a precedence graph into plain int arrays so that later lookups are array reads instead of
 * graph queries. The constructor walks the elements once. For each element it asks the graph for
 * all transitive predecessors, the direct predecessors and the direct successors, and stores each
 * result as an array of element indices. The row for each element is the element's own getIndex(),
 * so indices must be set before construction. Edges added to the precedence model afterwards are
 * not seen.
 */
package com.talbero.control.portal.optimization.rtg.model;

import com.talbero.control.portal.optimization.IIndexableObject;

import java.io.Serializable;
import java.util.List;

public class FlattenedPrecedence implements Serializable {

    protected int[][] _allPreceding;
    protected int[][] _directPreceding;
    protected int[][] _directlyFollowing;


    /**
     * Rows are sized by inElements.size(), so every getIndex() must lie in 0..size-1 or the write
     * throws. Two elements sharing an index overwrite each other's row. A row whose index no
     * element carries stays null.
     */
    public <T extends IIndexableObject> FlattenedPrecedence(List<T> inElements, PrecedenceModel<T> inPrecedence) {
        int elementCount = inElements.size();
        _allPreceding = new int[elementCount][];
        _directPreceding = new int[elementCount][];
        _directlyFollowing = new int[elementCount][];

        for (T inElement : inElements) {
            _allPreceding[inElement.getIndex()] = inPrecedence
                    .getGraph()
                    .findAllPrecedingNodes(inElement)
                    .stream()
                    .mapToInt(IIndexableObject::getIndex)
                    .toArray();
            _directPreceding[inElement.getIndex()] = inPrecedence
                    .getGraph()
                    .getIncomingNodes(inElement)
                    .stream()
                    .mapToInt(IIndexableObject::getIndex)
                    .toArray();
            _directlyFollowing[inElement.getIndex()] = inPrecedence
                    .getGraph()
                    .getOutgoingNodes(inElement)
                    .stream()
                    .mapToInt(IIndexableObject::getIndex)
                    .toArray();
        }
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes what later calls
     * return. An element with no predecessors gets an empty array, not null.
     */
    public int[] getAllPreceding (int inJobIndex) {
        return _allPreceding[inJobIndex];
    }

    public int[] getDirectlyPreceding(int inJobIndex) {
        return _directPreceding[inJobIndex];
    }

    public int[] getDirectlyFollowing(int inJobIndex) {
        return _directlyFollowing[inJobIndex];
    }
}
