package com.talbero.control.portal.optimization.agv.model;

/**
 * AbstractAhtWorker.
 */
public abstract class AbstractAhtWorker {
}
