package com.talbero.control.rest.beans;

/**
 * ServiceMessage.
 */
public class ServiceMessage {

}
