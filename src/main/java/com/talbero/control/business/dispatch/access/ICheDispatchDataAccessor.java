package com.talbero.control.business.dispatch.access;

/**
 * TODO
 */
public interface ICheDispatchDataAccessor
{
}
