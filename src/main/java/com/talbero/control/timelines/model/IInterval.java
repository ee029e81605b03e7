package com.talbero.control.timelines.model;

/**
 * IInterval.
 */
public interface IInterval {

}
