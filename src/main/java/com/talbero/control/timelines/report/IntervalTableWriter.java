/*
 * Builds table rows for a set of intervals: start time, duration, a description of the start and
 * end events, and the codes of the events between them. Each text cell is built directly in the
 * base class's shared string builder as a single-quoted HTML literal and closed with nextCell, so
 * all event text goes through escapeText first. Two reused buffers, one for unit IDs and one for
 * inner event codes, are cleared before each use, so an instance must write one row at a time.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.Joiner;
import com.google.common.escape.Escaper;
import com.google.common.escape.Escapers;
import com.google.common.html.HtmlEscapers;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.story.Note;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class IntervalTableWriter extends AbstractGoogleTableWriter {

	/**
	 * Escapes the characters that would break a single-quoted JavaScript string literal across
	 * lines. Quotes are left to the HTML escaper, which turns ' into &#39;.
	 */
	private static final Escaper JS_STRING_ESCAPER = Escapers.builder()
			.addEscape('\\', "\\\\")
			.addEscape('\n', "\\n")
			.addEscape('\r', "\\r")
			.addEscape('\u2028', "\\u2028")
			.addEscape('\u2029', "\\u2029")
			.build();

	private final Iterable<IInterval> _intervals;
	private final List<String> _unitIds = new ArrayList<>();
	/**
	 * An insertion-ordered set, so an event code that repeats inside one interval is listed once,
	 * in order of first appearance.
	 */
	private final Set<String> _intervalCodes = new LinkedHashSet<>();

	public IntervalTableWriter(final Iterable<IInterval> inIntervals) {
		_intervals = inIntervals;
	}

	@Override
	protected void addColumns() {
		addDateTimeColumn("start time");
		addNumberColumn("duration");
		addStringColumn("starts with event");
		addStringColumn("ends with event");
		addStringColumn("interval contains");
	}

	@Override
	protected void addData() {
		_intervals.forEach(this::addRow);
	}

	protected void addRow(final IInterval inInterval) {
		rowStart();

		addDateCell(inInterval.getStartTime());
		addMillisecondsCell(inInterval.getDurationMillis());
		appendEvent(inInterval.getStartEvent());
		appendEvent(inInterval.getEndEvent());
		appendIntervalContents(inInterval);


		rowEnd();
	}

	protected void appendIntervalContents(final IInterval inInterval) {
		final List<IEvent> events = inInterval.getEvents();
		// The first and last events already have their own columns, so only the inner events are
		// listed. With two or fewer events the cell is empty. For example, events A, B, B, C give
		// the cell text B.
		if (events.size() > 2) {
			_intervalCodes.clear();
			events.subList(1, events.size() - 1)
					.stream()
					.map(IEvent::getEventCode)
					.map(IntervalTableWriter::escapeText)
					.forEach(_intervalCodes::add);
			_stringBuilder.append('\'');
			Joiner.on(',').appendTo(_stringBuilder, _intervalCodes);
			_stringBuilder.append('\'');
			nextCell();
		} else {
			addEmptyStringCell();
		}
	}


	/**
	 * A missing event gives an empty cell, so the row keeps its five columns.
	 */
	protected void appendEvent(final IEvent inEvent) {
		if (inEvent == null) {
			addEmptyStringCell();
			return;
		}
		_stringBuilder.append('\'');
		_stringBuilder.append("<b>").append(escapeText(inEvent.getEventCode())).append("</b>");
		_stringBuilder.append(' ').append(escapeText(inEvent.getEventChe()));

		final String kind = inEvent.getEventMoveKind();
		final WaMovePurposeEnum purpose = inEvent.getWaMovePurpose();
		// When kind exists, the output is "kind=K P". When only the purpose exists, it is
		// "purpose=P". When neither exists, nothing is added.
		if (kind != null) {
			_stringBuilder.append(" kind=").append(escapeText(kind));
			if (purpose != null) {
				_stringBuilder.append(' ').append(escapeText(purpose.getName()));
			}
		} else if (purpose != null) {
			_stringBuilder.append(" purpose=").append(escapeText(purpose.getName()));
		}

		final String units = inEvent.getEventUnitId();
		appendUnits(units);

		// The work-assignment key is shown when present; otherwise the event's own key is shown.
		final Long waGkey = inEvent.getEventWaGkey();
		if (waGkey != null) {
			_stringBuilder.append(" waGkey=").append(waGkey);
		} else {
			_stringBuilder.append(" eventGkey=").append(inEvent.getEventGkey());
		}
		final Note note = inEvent.getNote();
		if (note != null) {
			_stringBuilder.append("<BR>").append(escapeText(note.getMessage()));
		}
		_stringBuilder.append('\'');
		nextCell();
	}

	/**
	 * Each parsed unit ID becomes a link to its redirect page. The ID is escaped once and used
	 * both in the href and as the link text. A null string adds nothing.
	 */
	void appendUnits(final String inUnits) {
		if (inUnits == null) {
			return;
		}
		_unitIds.clear();
		Timelines.parseUnitIds(inUnits, _unitIds);
		for (final String s : _unitIds) {
			final String escaped = escapeText(s);
			_stringBuilder.append(' ');
			_stringBuilder.append("<a href=\"../redirect/");
			_stringBuilder.append(escaped).append(".html\">");
			_stringBuilder.append(escaped);
			_stringBuilder.append("</a>");
		}
	}

	/**
	 * HTML-escapes the text first, then JavaScript-escapes the result, so it shows as literal text
	 * inside the quoted cell. A null value becomes the text "null" through String.valueOf.
	 */
	private static String escapeText(final Object inValue) {
		return JS_STRING_ESCAPER.escape(HtmlEscapers.htmlEscaper().escape(String.valueOf(inValue)));
	}
}
