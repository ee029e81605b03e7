package com.talbero.control.rise.aht.model;

/**
 * IDistanceProvider.
 */
public interface IDistanceProvider {

}
