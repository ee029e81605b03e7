package com.talbero.control.business.rail;

/**
 * TODO
 */
public class RailMovePredispatcherCompletionEvent
{
}
