/*
 * Stores a vertex id that is fixed at construction, together with x and y coordinates that can be
 * changed later. A coordinate of -1 means it is not yet known. The constructors have package
 * access, so vertices are created only within this package.
 */
package com.talbero.control.simulation.asc;

/**
 * Holds the coordinates and the id of a vertex
 */
public class SimVertex {

    int _xCoord;
    int _yCoord;
    int _vertexId;

    SimVertex(int inId) {
        _xCoord = -1;
        _yCoord = -1;
        _vertexId = inId;
    }

    SimVertex(int inXCoord, int inYCoord, int inId) {
        _xCoord = inXCoord;
        _yCoord = inYCoord;
        _vertexId = inId;
    }

    public int getxCoord() {
        return _xCoord;
    }

    public int getyCoord() {
        return _yCoord;
    }

    public void setxCoord(int inXCoord) {
        _xCoord = inXCoord;
    }

    public void setyCoord(int inYCoord) {
        _yCoord = inYCoord;
    }

    public int getVertexId() {
        return _vertexId;
    }
}
