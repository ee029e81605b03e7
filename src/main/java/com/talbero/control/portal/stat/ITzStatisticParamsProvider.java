package com.talbero.control.portal.stat;

/**
 * TODO
 */
public interface ITzStatisticParamsProvider {
}
