/*
 * Two values, YARD and EXCHANGE_LANE, for where a move's truck is.
 */
package com.talbero.control.portal.optimization.asc.util;

public enum AscMoveTruckLocationEnum {
    YARD,
    EXCHANGE_LANE
}
