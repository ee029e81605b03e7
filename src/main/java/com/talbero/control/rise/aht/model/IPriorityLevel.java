package com.talbero.control.rise.aht.model;

/**
 * IPriorityLevel.
 */
public interface IPriorityLevel {

}
