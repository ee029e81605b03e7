/*
 * Turns delimited service-event rows into ServiceEvent objects carrying a typed Note, then drops
 * events without a usable unit id. Each row is read column by column through the base reader's
 * next* calls. createNote maps the event type to a NoteType, refining CHE_SCHEDULE_ERROR by
 * message text via the _specificNoteTypes table. Rows without a unit id can get one from
 * WorkAssignment blocks in a dispatch-to-busy message. get() then filters the list through
 * Timelines.parseUnitIds.
 */
package com.talbero.control.timelines.events;

import com.google.common.base.CharMatcher;
import com.google.common.base.Enums;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.story.Note;
import com.talbero.control.timelines.story.NoteType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Text file reader for Service Events.
 */
public class ServiceEventTextFileReader extends AbstractDelimitedFileReader<IEvent> {

	public ServiceEventTextFileReader(String inPath) {
		// Tab is the default delimiter.
		this(inPath, '\t');
	}

	public ServiceEventTextFileReader(String inPath, char inDelimiter) {
		super(inPath, inDelimiter);
		// Field initializers run before this body, so the map exists here; CHE_SCHEDULE_ERROR is
		// the only type refined by default, and subclasses can register more handlers.
		_specificNoteTypes.put(NoteType.CHE_SCHEDULE_ERROR, this::handleCheScheduleError);
	}

	/**
	 * Iterables.removeIf edits the list from super.get() in place, so that list must be
	 * modifiable; events whose unit id is null, empty or rejected by parseUnitIds are dropped with
	 * a warning.
	 */
	@Override
	public List<IEvent> get() {
		List<IEvent> events = super.get();
		Iterables.removeIf(events, this::isInvalidUnitId);
		return events;
	}

	/**
	 * The next* calls consume columns strictly left to right, so their order must match the file
	 * layout; reordering them shifts every later field.
	 */
	@Override
	protected ServiceEvent readRow() {
		ServiceEvent e = new ServiceEvent();
		e._gkey = nextLong();
		e._timestamp = nextDate();
		e._srvEventType = deduplicate(nextString());
		e._unitId = nextString();
		// Equipment class, driver and facility are read only to advance past their columns and are
		// then discarded.
		@SuppressWarnings("unused")
		String equipmentClass = deduplicate(nextString());
		@SuppressWarnings("unused")
		String driver = nextString();
		@SuppressWarnings("unused")
		String facility = deduplicate(nextString());
		e._resolutionTime = nextDate();
		e._message = sanitizeMessage(nextString());
		// createNote may prefix _message with the event type, and assignUnitId below reads the
		// note's message, so the note must exist first.
		e._note = createNote(e);

		// A tenth column, when present, holds the yard gkey; nine-column files leave it unset.
		if (_fieldCount > 9) {
			e._yardGkey = nextLong();
		}

		// Special processing to catch disp-to-busy
		assignUnitId(e);

		return e;
	}


	/**
	 * Leaves any unit id from the file untouched; only a null id on a PREDISP_TO_BUSY note is
	 * filled from the message, and the result may be an empty string, which get() then discards.
	 */
	protected void assignUnitId(ServiceEvent inEvent) {
		if (inEvent._unitId != null) {
			return;
		}

		if (NoteType.PREDISP_TO_BUSY.apply(inEvent.getNote())) {
			inEvent._unitId = getUnitIdsDispatchToBusy(inEvent.getNote().getMessage());
		}
	}

	/**
	 * Used only as a filter: the ids parsed into _unitList are thrown away, and an
	 * IllegalArgumentException from parseUnitIds is what marks the id invalid.
	 */
	protected boolean isInvalidUnitId(IEvent inEvent) {
		String unitId = inEvent.getEventUnitId();
		if (Strings.isNullOrEmpty(unitId)) {
			LOGGER.warn("event does not contain unit id and will be ignored: " + inEvent);
			return true;
		}

		try {
			// _unitList is shared with getUnitIdsDispatchToBusy, so each user clears it before
			// filling.
			_unitList.clear();
			Timelines.parseUnitIds(unitId, _unitList);
		} catch (IllegalArgumentException e) {
			LOGGER.warn(e.getMessage() + ", unit will be ignored: " + inEvent);
			return true;
		}

		return false;
	}

	/**
	 * Example: "WorkAssignment[a:b:c:U1:U2] WorkAssignment[d:e:f:U3]" gives "U1,U2,U3", in message
	 * order; no match gives "".
	 */
	protected String getUnitIdsDispatchToBusy(String inMessage) {
		Matcher matcher = _dispatchToBusyPattern.matcher(inMessage);
		_unitList.clear();
		while (matcher.find()) {
			Iterables.addAll(_unitList, parseWaDescription(matcher.group(1)));
		}
		return Joiner.on(',').join(_unitList);
	}

	/*
	 * Extracts the unit ids from a work assignment description: every token after the 3rd colon (:)
	 * is taken as a unit id, dropping tokens with illegal unit characters.
	 */
	protected Iterable<String> parseWaDescription(String inMessage) {
		// A description with three or fewer colon-separated tokens yields no ids.
		return FluentIterable
				.from(Splitter.on(':').split(inMessage))
				.skip(3)
				.filter(Timelines.ILLEGAL_UNIT_CHARACTERS::matchesNoneOf)
		;
	}

	/**
	 * The event type must equal a NoteType constant name exactly; anything else becomes
	 * GENERAL_INFO, whose message is prefixed, e.g. type "FOO" with "x" becomes "FOO: x". Types
	 * without a handler map to themselves.
	 */
	protected Note createNote(ServiceEvent inEvent) {
		NoteType noteType = Enums.getIfPresent(NoteType.class, inEvent._srvEventType).or(NoteType.GENERAL_INFO);
		NoteType specificNoteType = _specificNoteTypes.getOrDefault(noteType, (e) -> noteType).apply(inEvent);
		if (specificNoteType == NoteType.GENERAL_INFO) {
			inEvent._message = inEvent._srvEventType + ": " + inEvent._message;
		}
		return new Note(specificNoteType, inEvent._message, inEvent._timestamp, specificNoteType.getDefaultLevel());
	}

	/**
	 * Checks run in order and the first match wins, so a message containing both "disabled itv"
	 * and "hold" becomes ASC_BLOCKED_DISABLED_AGV; "lugged reefer" matches both "Plugged" and
	 * "plugged".
	 */
	protected NoteType handleCheScheduleError(ServiceEvent inEvent) {
		String message = inEvent._message;
		if (message.contains("disabled itv")) {
			return NoteType.ASC_BLOCKED_DISABLED_AGV;
		} else if (message.contains("lugged reefer")) {
			return NoteType.ASC_BLOCKED_PLUGGED_REEFER;
		} else if (message.contains("blocked with stack status")) {
			return NoteType.ASC_BLOCKED_STACK_STATUS;
		} else if (message.contains("start and end waypoint")) {
			return NoteType.ASC_BLOCKED_CHE_RANGE;
		} else if (message.contains("hold")) {
			return NoteType.ASC_BLOCKED_HOLD;
		} else if (message.contains("online to perform this move")) {
			return NoteType.ASC_BLOCKED_OFFLINE;
		} else {
			return NoteType.CHE_SCHEDULE_ERROR;
		}
	}

	protected final Map<NoteType, Function<ServiceEvent, NoteType>> _specificNoteTypes = new EnumMap<>(NoteType.class);
	/**
	 * The reluctant group stops at the first ']', so each WorkAssignment block is captured
	 * separately.
	 */
	final Pattern _dispatchToBusyPattern = Pattern.compile("WorkAssignment\\[(.*?)\\]");
	final List<String> _unitList = new ArrayList<>();
	private static final Logger LOGGER = Logger.getLogger(ServiceEventTextFileReader.class);
}
