package com.talbero.control.timelines.model;

/**
 * IAgvPoolManager.
 */
public interface IAgvPoolManager {

}
