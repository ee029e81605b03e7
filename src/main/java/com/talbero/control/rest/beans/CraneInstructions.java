package com.talbero.control.rest.beans;

/**
 * CraneInstructions.
 */
public class CraneInstructions {

}
