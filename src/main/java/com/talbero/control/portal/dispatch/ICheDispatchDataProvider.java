package com.talbero.control.portal.dispatch;

/**
 * TODO
 */
public interface ICheDispatchDataProvider {
}
