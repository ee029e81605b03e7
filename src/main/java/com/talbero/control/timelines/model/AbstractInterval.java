package com.talbero.control.timelines.model;

/**
 * AbstractInterval.
 */
public abstract class AbstractInterval {

}
