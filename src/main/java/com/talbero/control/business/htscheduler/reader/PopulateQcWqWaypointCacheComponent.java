package com.talbero.control.business.htscheduler.reader;

/**
 * TODO
 */
public class PopulateQcWqWaypointCacheComponent
{
}
