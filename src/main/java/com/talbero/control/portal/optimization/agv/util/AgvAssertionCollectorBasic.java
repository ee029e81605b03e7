package com.talbero.control.portal.optimization.agv.util;

/**
 * AgvAssertionCollectorBasic.
 */
public class AgvAssertionCollectorBasic {
}
