package com.talbero.control.rise.aht.model;

/**
 * IExpQueue.
 */
public interface IExpQueue {

}
