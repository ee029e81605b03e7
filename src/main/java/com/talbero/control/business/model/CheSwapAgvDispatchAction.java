/*
 * Holds the outcome of deciding how to dispatch an AGV when a CheSwap may be involved. It carries
 * an action string, normally one of the four constants, plus an optional CheSwap, work assignment
 * and reason. The constructors chain so each longer form sets its extras after the shorter one.
 * Callers then query the swap's state or act on it through abortCheSwap and acceptCheSwap, which
 * do nothing or return false when no swap was given.
 */
package com.talbero.control.business.model;

import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.atoms.CheSwapStatusEnum;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Action to take when dispatching an AGV with respect to an optional CheSwap.
 */
public class CheSwapAgvDispatchAction {

    public static final String SWAP_ACTION_WAIT = "WAIT";
    public static final String SWAP_ACTION_IGNORE = "IGNORE";
    public static final String SWAP_ACTION_DISPATCH = "DISPATCH";
    public static final String SWAP_ACTION_ABORT = "ABORT";

    /**
     * Null unless one of the two work-assignment constructors was used.
     */
    private WorkAssignment _wa;
    private final String _action;
    private CheSwap _cheSwap;
    private String _reason;

    public CheSwapAgvDispatchAction(@NotNull String inAction){
        _action = inAction;
    }

    public CheSwapAgvDispatchAction(@NotNull CheSwap inCheSwap, @NotNull String inAction){
        this(inAction);
        _cheSwap = inCheSwap;
    }

    public CheSwapAgvDispatchAction(@NotNull CheSwap inCheSwap, @NotNull String inAction, @NotNull String inReason) {
        this(inCheSwap, inAction);
        _reason = inReason;
    }

    public CheSwapAgvDispatchAction(@NotNull CheSwap inCheSwap, @NotNull String inAction, @NotNull WorkAssignment inWorkAssignment){
        this(inCheSwap, inAction);
        _wa = inWorkAssignment;
    }

    public CheSwapAgvDispatchAction(@NotNull CheSwap inCheSwap, @NotNull String inAction, @NotNull WorkAssignment inWorkAssignment, @NotNull String inReason){
        this(inCheSwap, inAction, inWorkAssignment);
        _reason = inReason;
    }

    @Nullable
    public WorkAssignment getWorkAssignment(){
        return _wa;
    }

    public boolean hasToCheNewWorkAssignment() {
        // && binds before ?:, so this is true only when a swap is set, a work assignment is set
        // and it equals the swap's to-Che new work assignment; built without a work assignment it
        // is always false.
        return isCheSwapSet() && _wa != null ? ((_wa.equals(_cheSwap.getCswToCheNewWa()))) : false;
    }

    @NotNull
    public String getAction(){
        return _action;
    }

    public String getReason() {
        return _reason;
    }

    public void setReason(@NotNull String inReason) {
        _reason = inReason;
    }

    public CheSwap getCheSwap(){
        return _cheSwap;
    }

    public boolean isCheSwapSet(){
        return _cheSwap != null;
    }

    public void abortCheSwap() {
        if (isCheSwapSet()) {
            // The reason passed on may be null if none was given to the constructor or set since.
            _cheSwap.abortSwap(getReason());
        }
    }

    public void acceptCheSwap() {
        if (isCheSwapSet()) {
            _cheSwap.updateStatus(CheSwapStatusEnum.ACCEPTED);
        }
    }

    public boolean isCheSwapAccepted() {
        return isCheSwapSet() ? _cheSwap.isAccepted() : false;
    }

    public boolean isCheSwapIncomplete() {
        return isCheSwapSet() ? _cheSwap.isIncomplete() : false;
    }

    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();

        // Only the action and work assignment appear; the swap and reason are left out.
        builder.append("CheSwapAgvDispatchAction[").append(_action).append(":").append(_wa).append("]");

        return builder.toString();
    }
}
