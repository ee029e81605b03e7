package com.talbero.control.simulation.automation.service;

/**
 * AgvAscTzDeckerServiceAgent.
 */
public class AgvAscTzDeckerServiceAgent {

}
