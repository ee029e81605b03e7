package com.talbero.control.timelines.events;

/**
 * IEventHandler.
 */
public interface IEventHandler {

}
