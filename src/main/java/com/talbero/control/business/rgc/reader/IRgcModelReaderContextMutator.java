package com.talbero.control.business.rgc.reader;

/**
 * TODO
 */
public interface IRgcModelReaderContextMutator
{
}
