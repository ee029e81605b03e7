package com.talbero.inventory.business.bento;

import com.talbero.inventory.business.moves.WorkInstruction;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's handler of expert-decker equipment-control messages; the decking needs the host platform. */
public class XDEcMessageHandler {

    /** Not available: refining work instructions needs the host's expert decker. */
    public boolean refineWorkInstructions(final WorkInstruction inWi, @Nullable final WorkInstruction inTwinWi) {
        throw new UnsupportedOperationException("refining work instructions needs the host's expert decker");
    }

    /** Not available: rehandling a container needs the host's expert decker. */
    public Long rehandleContainer(final String inBlockingUnitId, final WorkInstruction inTargetWi) {
        throw new UnsupportedOperationException("rehandling needs the host's expert decker");
    }
}
