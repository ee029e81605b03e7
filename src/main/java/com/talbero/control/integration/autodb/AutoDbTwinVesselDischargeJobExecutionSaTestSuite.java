package com.talbero.control.integration.autodb;

/**
 * TODO_DOC
 */
public class AutoDbTwinVesselDischargeJobExecutionSaTestSuite {
}
