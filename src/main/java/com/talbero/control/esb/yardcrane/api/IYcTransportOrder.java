package com.talbero.control.esb.yardcrane.api;

/**
 * A yard crane transport order as sent to the yard crane system.
 */
public interface IYcTransportOrder {
}
