/*
 * Maps consecutive integer indices along one block axis to local coordinates, numbering positions
 * from a first index in the order they are added. The constructors either leave the axis empty for
 * later addPosition calls, fill it with zeros, or space the positions evenly. Only the spaced form
 * sets a total length.
 */
package com.talbero.control.portal.optimization.asc.snapshot.layout;

import java.io.Serializable;
import java.util.HashMap;

public class BasicAscBlockAxis implements IAscBlockAxis, Serializable {

    public BasicAscBlockAxis(final int inFirstIndex) {
        _firstIndex = inFirstIndex;
    }

    public BasicAscBlockAxis(final int inFirstIndex, final int inLastIndex) {
        _firstIndex = inFirstIndex;
        for (int i = _firstIndex; i <= inLastIndex; i++) {
            addPosition(0.0);
        }
    }

    public BasicAscBlockAxis(final int inFirstIndex, final int inLastIndex, double inSpacing) {
        _firstIndex = inFirstIndex;
        // Coordinates are position centres: first 1, last 3 and spacing 2.0 give 1.0, 3.0 and 5.0,
        // with a total length of 6.0.
        double currentCoord = 0.5 * inSpacing; //center of the first position
        for (int i = _firstIndex; i <= inLastIndex; i++) {
            addPosition(currentCoord);
            currentCoord += inSpacing;
        }
        setTotalLength(_coordinateLookup.size() * inSpacing);
    }

    public void addPosition(double inLength) {
        // The new index follows the last one added, so positions must be added in axis order.
        int myIndex = _firstIndex + _coordinateLookup.size();
        _coordinateLookup.put(myIndex, inLength);
    }

    @Override
    public IndexDirection getIndexDirection() {
        return _indexDirection;
    }

    public void setIndexDirection(final IndexDirection inIndexDirection) {
        _indexDirection = inIndexDirection;
    }

    @Override
    public int getNbrPositions() {
        return _coordinateLookup.size();
    }

    @Override
    public int getFirstIndex() {
        return _firstIndex;
    }

    @Override
    public double getLocalCoordinateFor(final int inIndex) {
        Double d = _coordinateLookup.get(inIndex);
        // Unknown indices yield 0.0 rather than failing.
        return d == null ? 0.0 : d;
    }

    @Override
    public double getTotalLength() {
        return _totalLength;
    }

    public void setTotalLength(final double inTotalLength) {
        _totalLength = inTotalLength;
    }

    @Override
    public int getLastIndex() {
        // An empty axis reports its first index minus one, which means zero positions.
        return getFirstIndex() + getNbrPositions() - 1;
    }
    

    private final HashMap<Integer, Double> _coordinateLookup = new HashMap<>();
    private final int _firstIndex;

    //Total length from the start of first position to the end
    private double _totalLength;
    
    private IndexDirection _indexDirection;

}
