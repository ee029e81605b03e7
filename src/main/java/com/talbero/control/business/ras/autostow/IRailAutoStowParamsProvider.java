package com.talbero.control.business.ras.autostow;

/**
 * TODO
 */
public interface IRailAutoStowParamsProvider
{
}
