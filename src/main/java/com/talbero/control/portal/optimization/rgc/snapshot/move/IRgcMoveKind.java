package com.talbero.control.portal.optimization.rgc.snapshot.move;

import com.talbero.control.portal.optimization.IEnumIndexableObject;

/**
 * The kind of an RGC move (rail load, rail discharge and the like), backed by the move-kind enum.
 */
public interface IRgcMoveKind extends IEnumIndexableObject {
}
