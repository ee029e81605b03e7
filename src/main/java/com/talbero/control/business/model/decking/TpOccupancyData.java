package com.talbero.control.business.model.decking;

/**
 * TODO
 */
public class TpOccupancyData
{
}
