package com.talbero.control.rise.aht.model;

/**
 * IAhtProblemData.
 */
public interface IAhtProblemData {

}
