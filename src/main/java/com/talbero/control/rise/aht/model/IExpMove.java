package com.talbero.control.rise.aht.model;

/**
 * IExpMove.
 */
public interface IExpMove {

}
