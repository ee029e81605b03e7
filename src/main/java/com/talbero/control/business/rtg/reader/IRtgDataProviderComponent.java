package com.talbero.control.business.rtg.reader;

/**
 * TODO
 */
public interface IRtgDataProviderComponent
{
}
