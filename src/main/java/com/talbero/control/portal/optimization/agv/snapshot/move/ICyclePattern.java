package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.control.portal.optimization.IIndexableObject;

/**
 * A pattern of moves a worker cycles through.
 */
public interface ICyclePattern extends IIndexableObject {
}
