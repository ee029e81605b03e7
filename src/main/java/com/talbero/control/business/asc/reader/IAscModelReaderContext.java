package com.talbero.control.business.asc.reader;

/**
 * TODO
 */
public interface IAscModelReaderContext
{
}
