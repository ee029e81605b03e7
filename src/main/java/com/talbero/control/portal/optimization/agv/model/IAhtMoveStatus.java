package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.IIndexableObject;

/**
 * The status of a horizontal transport move.
 */
public interface IAhtMoveStatus extends IIndexableObject {
}
