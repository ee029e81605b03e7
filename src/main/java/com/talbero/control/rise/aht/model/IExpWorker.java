package com.talbero.control.rise.aht.model;

/**
 * IExpWorker.
 */
public interface IExpWorker {

}
