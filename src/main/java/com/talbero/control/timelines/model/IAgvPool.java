package com.talbero.control.timelines.model;

/**
 * IAgvPool.
 */
public interface IAgvPool {

}
