package com.talbero.yard.business.layout;

/** Stand-in for the host platform's BasicBinCoordinateProviderSaTestSuite: only what this module calls. */
public class BasicBinCoordinateProviderSaTestSuite {
}
