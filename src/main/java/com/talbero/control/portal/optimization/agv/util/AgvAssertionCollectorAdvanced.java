package com.talbero.control.portal.optimization.agv.util;

/**
 * AgvAssertionCollectorAdvanced.
 */
public class AgvAssertionCollectorAdvanced {
}
