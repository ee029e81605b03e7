package com.talbero.control.business.dispatch2.mannedshuttle;

/**
 * TODO
 */
public class MannedShuttleDispatchKeys
{
}
