package com.talbero.control.rise.aht.model;

/**
 * IExpUnit.
 */
public interface IExpUnit {

}
