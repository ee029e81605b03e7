package com.talbero.control.business.rtg;

/**
 * Status handler of the RTG sequencer.
 */
public interface IRtgSequencerStatusHandler {
}
