/*
 * Wraps one simulated move as an IAhtMove, either adopting a given move or building a new one from
 * a key and an id string, and reads its key and name from that move.
 */
package com.talbero.control.simulation.agv;

import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/*
 *  This class represents a move to be completed during simulation.
 */

public class SimAGVMove implements Serializable {


    public SimAGVMove(@NotNull final AhtMove inAgvMove) {

        _agvMove = inAgvMove;
    }

    public SimAGVMove(@NotNull final Serializable inAGVMoveGkey, @NotNull final String inStrAGVMoveId) {

        _agvMove = new AhtMove(inAGVMoveGkey, inStrAGVMoveId);
    }

    public IAhtMove getAgvMove() {
        return _agvMove;
    }

    public Serializable getGkey() {
        return _agvMove.getGkey();
    }

    public String getNameKey() {
        return _agvMove.getNameKey();
    }

    /**
     * Assigned only in the constructors, so the key and name getters always read the move fixed at
     * construction.
     */
    private IAhtMove _agvMove;
}
