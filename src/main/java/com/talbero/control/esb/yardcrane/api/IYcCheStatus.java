package com.talbero.control.esb.yardcrane.api;

/**
 * The status of a yard crane as the yard crane system reports it.
 */
public interface IYcCheStatus {
}
