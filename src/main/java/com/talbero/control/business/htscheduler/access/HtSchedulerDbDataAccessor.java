package com.talbero.control.business.htscheduler.access;

/**
 * TODO
 */
public class HtSchedulerDbDataAccessor
{
}
