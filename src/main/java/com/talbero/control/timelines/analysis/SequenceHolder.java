package com.talbero.control.timelines.analysis;

import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.story.IMoveStory;

import java.util.Date;

/**
 * Holds an interval of a QC load sequence, its position and its move story.
 */
public class SequenceHolder {

	/**
	 * Zero-based index of this holder in its QC's load sequence list.
	 */
	final int _actualSequence;
	final IInterval _interval;
	/**
	 * Only one of _message and _story is set: the message when no load story was found, the story
	 * otherwise.
	 */
	String _message;
	IMoveStory _story;
	
	SequenceHolder(int inActualSequence, IInterval inInterval) {
		super();
		_actualSequence = inActualSequence;
		_interval = inInterval;
	}

	/**
	 * @return the _actualSequence
	 */
	public int getActualSequence() {
		return _actualSequence;
	}

	/**
	 * @return the _interval
	 */
	public IInterval getInterval() {
		return _interval;
	}

	/**
	 * @return the _message
	 */
	public String getMessage() {
		return _message;
	}

	/**
	 * @return the _story
	 */
	public IMoveStory getStory() {
		return _story;
	}
	
	/**
	 * @return the interval start date
	 */
	public Date getDate() {
		return _interval.getStartTime();
	}
	
}
