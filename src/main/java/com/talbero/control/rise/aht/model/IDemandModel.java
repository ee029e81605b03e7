package com.talbero.control.rise.aht.model;

/**
 * IDemandModel.
 */
public interface IDemandModel {

}
