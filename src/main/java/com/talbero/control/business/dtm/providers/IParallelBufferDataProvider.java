package com.talbero.control.business.dtm.providers;

/**
 * TODO
 */
public interface IParallelBufferDataProvider
{
}
