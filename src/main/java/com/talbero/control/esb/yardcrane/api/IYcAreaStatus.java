package com.talbero.control.esb.yardcrane.api;

/**
 * The status of a yard crane area as the yard crane system reports it.
 */
public interface IYcAreaStatus {
}
