package com.talbero.control.rise.aht.model;

/**
 * IDispatchAction.
 */
public interface IDispatchAction {

}
