package com.talbero.control.portal.optimization;

/**
 * A place in an optimisation model where a move starts or ends or where a worker stands.
 */
public interface IWaypoint extends IIndexableObject {
}
