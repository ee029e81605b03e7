package com.talbero.control.business.decking.rail;

/**
 * TODO
 */
public interface IRailTransferZoneDeckerDataProvider
{
}
