package com.talbero.control.portal.optimization.agv.model;

/**
 * AbstractAhtMove.
 */
public abstract class AbstractAhtMove {
}
