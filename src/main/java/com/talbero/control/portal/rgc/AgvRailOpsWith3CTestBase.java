package com.talbero.control.portal.rgc;

public abstract class AgvRailOpsWith3CTestBase {
}
