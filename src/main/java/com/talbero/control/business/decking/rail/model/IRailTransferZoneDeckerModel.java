package com.talbero.control.business.decking.rail.model;

/**
 * TODO
 */
public interface IRailTransferZoneDeckerModel
{
}
