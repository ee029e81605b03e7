/*
 * Holds a load swap request that ECS sends as plain identifiers: a request id, a visit id, the QC
 * CHE short name, and one or two work-instruction gkeys with unit ids on each side of the swap.
 * Construction resolves nothing. The WI and CHE accessors look the entities up on every call, so
 * an instance can be built from message data alone.
 */
package com.talbero.control.business.swap;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LoadSwapRequestByEcs implements ILoadSwapRequest {

    public LoadSwapRequestByEcs(@NotNull String inEcsRequestId, @NotNull String inVisitId, @NotNull String inQcCheName,
                                @NotNull Long inWi1Gkey, @NotNull String inUnit1Id, @Nullable Long inWi2Gkey, @Nullable String inUnit2Id,
                                @NotNull Long inSwapWithWi1Gkey, @NotNull String inSwapWithUnit1Id, @Nullable Long inSwapWithWi2Gkey, @Nullable String inSwapWithUnit2Id) {
        _ecsRequestId = inEcsRequestId;
        _visitId = inVisitId;
        _qcCheName = inQcCheName;
        _wi1Gkey = inWi1Gkey;
        _unit1Id = inUnit1Id;
        _wi2Gkey = inWi2Gkey;
        _unit2Id = inUnit2Id;
        _swapWithWi1Gkey = inSwapWithWi1Gkey;
        _swapWithUnit1Id = inSwapWithUnit1Id;
        _swapWithWi2Gkey = inSwapWithWi2Gkey;
        _swapWithUnit2Id = inSwapWithUnit2Id;
    }


    @Override
    public LoadSwapInitiator getSwapInitiator() {
        return LoadSwapInitiator.ECS;
    }

    @Override
    public WorkInstruction getPrimaryWi() {
        return getWi1();
    }

    @Override
    public Che getQcChe() {
        // Looks the QC up by short name in the current thread's yard on each call; nothing is
        // cached.
        return Che.findCheByShortName(getQcCheName(), ContextHelper.getThreadYard());
    }

    @Override
    public String describeSwap() {
        StringBuilder str = new StringBuilder();
        str.append("LoadSwapRequestByEcs(" + _wi1Gkey + ":" + _unit1Id + " <-> " + _swapWithWi1Gkey + ":" + _swapWithUnit1Id);
        // The second pair is printed if any one of its four values is set, and unset ones print as
        // null. For example, with wi2 11 and unit U3 and no swap-with partner, it prints
        // "LoadSwapRequestByEcs(10:U1 <-> 20:U2, 11:U3 <-> null:null)".
        if (_wi2Gkey != null || _unit2Id != null || _swapWithWi2Gkey != null || _swapWithUnit2Id != null) {
            str.append(", " + _wi2Gkey + ":" + _unit2Id + " <-> " + _swapWithWi2Gkey + ":" + _swapWithUnit2Id);
        }
        str.append(")");
        return str.toString();
    }

    public String getEcsRequestId() {
        return _ecsRequestId;
    }

    public String getVisitId() {
        return _visitId;
    }

    public String getQcCheName() {
        return _qcCheName;
    }

    /**
     * Each WI getter hydrates from its stored gkey per call, so callers get the entity as
     * currently persisted rather than a snapshot.
     */
    public WorkInstruction getWi1() {
        return WorkInstruction.hydrate(_wi1Gkey);
    }

    public WorkInstruction getWi2() {
        return WorkInstruction.hydrate(_wi2Gkey);
    }

    public WorkInstruction getSwapWithWi1() {
        return WorkInstruction.hydrate(_swapWithWi1Gkey);
    }

    public WorkInstruction getSwapWithWi2() {
        return WorkInstruction.hydrate(_swapWithWi2Gkey);
    }


    private String _ecsRequestId;
    private String _visitId;
    private String _qcCheName;

    /**
     * The second WI and unit on each side are optional (nullable) and serve the two-container
     * case.
     */
    private Long _wi1Gkey;
    private String _unit1Id;
    private Long _wi2Gkey;
    private String _unit2Id;

    private Long _swapWithWi1Gkey;
    private String _swapWithUnit1Id;
    private Long _swapWithWi2Gkey;
    private String _swapWithUnit2Id;

}
