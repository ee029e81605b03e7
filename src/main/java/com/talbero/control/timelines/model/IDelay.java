package com.talbero.control.timelines.model;

/**
 * IDelay.
 */
public interface IDelay {

}
