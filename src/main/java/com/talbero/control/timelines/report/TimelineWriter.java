/*
 * Supplies the columns and rows of a Google Charts Timeline table to the AbstractGoogleTableWriter
 * base, whose _stringBuilder and cell helpers addColumns and addData write into. Rows come from
 * the timelines set by withTimelines, one per interval accepted by the interval predicate; with no
 * timelines set the table gets its columns but no rows.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.html.HtmlEscapers;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;

import java.util.Collections;
import java.util.Date;

/**
 * Class for writing timelines as Google chart table data.
 *
 */
public class TimelineWriter extends AbstractGoogleTableWriter {
	
	Predicate<IInterval> _intervalPredicate = Predicates.alwaysTrue();
	Iterable<ITimeline> _timelines	= Collections.emptyList();

	/**
	 * These five columns must stay in the same order as the cells addData writes for each row: two
	 * strings, the tooltip, then two dates.
	 */
	@Override
	protected void addColumns() {
		_stringBuilder.append("data.addColumn({ type: 'string', id: 'Equipment' });\n");
		_stringBuilder.append("data.addColumn({ type: 'string', id: 'Action' });\n");
		_stringBuilder.append("data.addColumn({ type: 'string', role: 'tooltip', p: { 'html': true} });\n"); 
		_stringBuilder.append("data.addColumn({ type: 'date', id: 'Start' });\n");
		_stringBuilder.append("data.addColumn({ type: 'date', id: 'End' });\n");
	}
	
	/**
	 * Constructor.
	 */
	public TimelineWriter() {
		
	}
	
	/**
	 * Set the predicate used to filter intervals to include
	 * @param inIntervalPredicate
	 * @return this
	 */
	public TimelineWriter includeIntervals(Predicate<IInterval> inIntervalPredicate) {
		_intervalPredicate = inIntervalPredicate;
		return this;
	}
	
	/**
	 * Set the timelines to write
	 * @param inTimelines
	 * @return this
	 */
	public TimelineWriter withTimelines(Iterable<ITimeline> inTimelines) {
		_timelines = inTimelines;
		return this;
	}
	
	@Override
	protected void addData() {
		// There is no timeline filter here: every timeline is visited and only its intervals are
		// filtered.
		for (ITimeline t : _timelines) {
			for (IInterval i : Iterables.filter(t, _intervalPredicate)) {
				rowStart();
				
				addStringCell(t.getLabel());
				addStringCell(i.getLabel());
				// The tooltip is written straight into the shared builder instead of through
				// addStringCell, so it carries its own quotes and HTML-then-JS escaping, and calls
				// nextCell itself at the end.
				formatTooltip(i, _stringBuilder);
				
				addDateCell(i.getRange().lowerEndpoint());
				addDateCell(i.getRange().upperEndpoint());
				rowEnd();
			}		
		}
	}
	
	private void formatTooltip(IInterval inInterval, StringBuilder inSb) {
		inSb.append('\'');
		StringBuilder tooltip = new StringBuilder();
		tooltip.append(escapeHtml(inInterval.getLabel()));
		tooltip.append("<BR>Duration: ").append(inInterval.getDurationMillis() / 1000).append("s");
		
		tooltip.append("<BR>Start at: ");
		if (inInterval.getStartEvent() != null) {
			tooltip.append(escapeHtml(inInterval.getStartEvent()));
		} else {
			tooltip.append(inInterval.getStartTime());
		}
		
		tooltip.append("<BR>End at: ");
		if (inInterval.getEndEvent() != null) {
			tooltip.append(escapeHtml(inInterval.getEndEvent()));
		} else {
			tooltip.append(inInterval.getEndTime());
		}
		
		inSb.append(escapeJs(tooltip));
		inSb.append('\'');
		nextCell();
	}
	
	private static String escapeHtml(Object inValue) {
		return HtmlEscapers.htmlEscaper().escape(String.valueOf(inValue));
	}
	
	private static String escapeJs(Object inValue) {
		String value = String.valueOf(inValue);
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\x3C"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
