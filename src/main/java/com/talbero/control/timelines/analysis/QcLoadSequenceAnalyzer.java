/*
 * Builds, for each QC main crane timeline, the ordered list of its direct and platform load
 * intervals, each paired with the vessel-load move story of the interval's unit. It then answers
 * which story comes before or after a given one on the same QC. analyze() must run first; until
 * then every lookup finds no sequence and returns an empty list or null. findPrevious and findNext
 * rely on each holder's _actualSequence being equal to its index in the list.
 */
package com.talbero.control.timelines.analysis;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.StoryManager;
import com.talbero.control.timelines.story.StoryType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class QcLoadSequenceAnalyzer {

	private static final Logger LOGGER = Logger.getLogger(QcLoadSequenceAnalyzer.class);
	
	final TimelineController _controller;
	final ITimelineManager  _timelineManager;
	
	/**
	 * Keyed by equipment id in sorted order; a second timeline with the same id replaces the
	 * first.
	 */
	final Map<String,LoadSequence> _sequences;
	final StoryManager _storyManager;
	
	public QcLoadSequenceAnalyzer(TimelineController inController) {
		_controller = inController;
		_timelineManager = inController.getTimelineManager();
		_storyManager = inController.getInstance(StoryManager.class);
		_sequences = new TreeMap<String,LoadSequence>();
	}
	
	public void analyze() {
		for(ITimeline qcTimeline : _timelineManager.ofType(TimelineType.QC_MAIN_CRANE)) {

			LoadSequence sequence = new LoadSequence(qcTimeline);
			_sequences.put(qcTimeline.getEquipmentId(), sequence);
			sequence.mapIntervalsToStories();
		}
	}
	
	public List<SequenceHolder> getLoadSequence(String inQc) {
		LoadSequence sequence = _sequences.get(inQc);
		if (sequence==null) {
			// no such QC timeline or none analyzed...
			return Collections.emptyList();
		}
		// Read-only view of the live list, so callers cannot add or remove holders.
		return Collections.unmodifiableList(sequence._sequence);
	}
	
	public IMoveStory findPrevious(String inQc, IMoveStory inMoveStory) {
		LoadSequence seq = _sequences.get(inQc);
		if (seq!=null) {
			SequenceHolder holder = seq._storyMap.get(inMoveStory);
			if (holder!=null) {
				// The neighbour's index in the list: a holder at index 0 gives -1 and the method
				// returns null. The neighbour's own story may still be null if its unit had no
				// vessel-load story.
				int previous = holder._actualSequence-1;
				if (previous>=0) {
					return seq._sequence.get(previous)._story;
				}
			}
		}
		return null;
	}
	
	public IMoveStory findNext(String inQc, IMoveStory inMoveStory) {
		LoadSequence seq = _sequences.get(inQc);
		if (seq!=null) {
			SequenceHolder holder = seq._storyMap.get(inMoveStory);
			if (holder!=null) {
				// A holder at the last index gives size(), which fails the bound check, so the
				// method returns null.
				int next = holder._actualSequence+1;
				if (next<seq._sequence.size()) {
					return seq._sequence.get(next)._story;
				}
			}
		}
		return null;
	}
	
	class LoadSequence {
		
		private final ITimeline _qcTimeline;
		private final List<SequenceHolder> _sequence;
		/**
		 * Only holders that found a story are registered here; if two intervals resolve to the
		 * same story, the later put replaces the earlier holder.
		 */
		private final Map<IMoveStory,SequenceHolder> _storyMap;
		
		LoadSequence(ITimeline inQcTimeline) {
			_qcTimeline = inQcTimeline;
			_sequence = new ArrayList<SequenceHolder>();
			_storyMap = new LinkedHashMap<IMoveStory, SequenceHolder>();
		}
		
		void mapIntervalsToStories() {
			for(IInterval myInterval: Iterables.
				filter(_qcTimeline,Predicates.or(IntervalType.QCLOAD_DIRECT,IntervalType.QCLOAD_PLATFORM))) {
				
				SequenceHolder sh = createStoryHolder(myInterval);
				if (sh!=null)
					_sequence.add(sh);
			}
		}
		
		SequenceHolder createStoryHolder(IInterval inInterval) {
			// The index is taken from the list size before the holder is added. Skipped intervals
			// return null and are never added, so the index always matches the holder's final
			// position in _sequence.
			SequenceHolder holder = new SequenceHolder(_sequence.size(),inInterval);
			IEvent startEvent = inInterval.getStartEvent();
			if (startEvent.getEventUnitId()==null)
				// intervals without a unit are skipped
				return null;
			
			String unitId = Timelines.checkUnitId(startEvent.getEventUnitId());
			IMoveStory story = _storyManager.getFirstStoryForType(unitId,StoryType.VESSEL_LOAD);
			if(story!=null) {
				
				holder._story = story;	
				_storyMap.put(holder._story,holder);
			} else {
				// A holder without a story stays in the sequence and keeps its index; the message
				// records the start event for diagnosis.
				holder._message = "could not find story for "+inInterval.getStartEvent();
			}
			return holder;
		}
	}

}
