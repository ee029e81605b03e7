package com.talbero.control.business.ras.access;

/**
 * TODO
 */
public interface IRailAutoStowDataAccessor
{
}
