/*
 * Pairs an AhtWorker with the gkey of the move it last finished, so simulation agents can report
 * completions alongside the worker's own gkey and name key.
 */
package com.talbero.control.simulation.agv;

import com.talbero.control.portal.optimization.agv.model.AhtWorker;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class SimAGVWorker implements Serializable {
    public SimAGVWorker(@NotNull AhtWorker inAgvWorker) {
        _agvWorker = inAgvWorker;
        // -1 marks that no move has been finished yet; the two-argument constructor leaves this
        // field null instead.
        _finishedMoveGkey = (long) -1;
    }

    public SimAGVWorker(@NotNull Serializable inAGVGkey, @NotNull String inStrAGVId) {
        _agvWorker =
                new AhtWorker(inAGVGkey, inStrAGVId);
    }

    public AhtWorker getAgvWorker() {
        return _agvWorker;
    }

    public Serializable getGkey() {
        return _agvWorker.getGkey();
    }

    public String getNameKey() {
        return _agvWorker.getNameKey();
    }

    public Serializable getFinishedMoveGkey() {
        return _finishedMoveGkey;
    }


    public void setFinishedMoveGkey(Serializable inGkey) {
        _finishedMoveGkey = inGkey;
    }

    private AhtWorker _agvWorker;
    private Serializable _finishedMoveGkey;
}
