package com.talbero.control.rise.aht.model;

import com.talbero.control.portal.optimization.IIndexableObject;

/**
 * A level of priority of moves.
 */
public interface IPriorityLevel extends IIndexableObject {
}
