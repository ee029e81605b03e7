package com.talbero.control.integration.autodb;

/**
 * Twin vessel discharge job execution tests with the AutoDB adapter.
 */
public class AutoDbTwinVesselDischargeJobExecutionSaTestSuite {
}
