package com.talbero.control.portal.rgc;

/**
 * TODO
 */
public abstract class AgvRailOpsWith3CTestBase {
}
