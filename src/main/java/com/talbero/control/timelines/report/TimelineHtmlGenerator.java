/*
 * Builds a standalone HTML page that draws a Google Charts Timeline from the given timelines.
 * generateHtml joins a fixed prefix that loads the charts library and declares five columns, the
 * row literals from formatTimelines, and a fixed suffix that closes the addRows call and draws the
 * chart, then writes the whole string to the output file in the platform default charset. Only
 * timelines passing the timeline predicate and, within them, intervals passing the interval
 * predicate become rows; both predicates accept everything until replaced through the fluent
 * include methods, which must be called before generateHtml.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.html.HtmlEscapers;
import com.google.common.io.Files;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * Generates a Google Chart timeline.
 * 
 *
 */
public class TimelineHtmlGenerator {
	
	private static final char QUOTE = '\'';
	private static final char COMMA = ',';
	private final File _outFile;

	private Predicate<ITimeline> _timelinePredicate = Predicates.alwaysTrue();
	private Predicate<IInterval> _intervalPredicate = Predicates.alwaysTrue();
	
	public TimelineHtmlGenerator(File inOutFile) {
		_outFile = Preconditions.checkNotNull(inOutFile);
	}
	
	/**
	 * Set the predicate used to filter timelines to include
	 * @param inTimelinePredicate
	 * @return this
	 */
	public TimelineHtmlGenerator includeTimelines(Predicate<ITimeline> inTimelinePredicate) {
		_timelinePredicate = inTimelinePredicate;
		return this;
	}
	
	/**
	 * Set the predicate used to filter intervals to include
	 * @param inIntervalPredicate - predicate
	 * @return this
	 */
	public TimelineHtmlGenerator includeIntervals(Predicate<IInterval> inIntervalPredicate) {
		_intervalPredicate = inIntervalPredicate;
		return this;
	}

	/**
	 * Create an HTML file which renders a Google timeline.
	 * @param inTimelines - timelines
	 * @throws IOException error during IO writing
	 */
	public void generateHtml(Iterable<ITimeline> inTimelines) throws IOException {
		 String htmlString = getPrefix() + formatTimelines(inTimelines) + getSuffix();
		 Files.write(htmlString, _outFile, Charset.defaultCharset());
	}
	
	private String formatTimelines(Iterable<ITimeline> inTimelines) {
		StringBuilder sb = new StringBuilder();
		// Each row is a JavaScript array literal whose five values follow the column order
		// declared in getPrefix: timeline label, interval label, tooltip, start date, end date.
		// Every row ends with a comma, the last one included, and all rows sit between the
		// prefix's "addRows([" and the suffix's "]);".
		for (ITimeline t : Iterables.filter(inTimelines, _timelinePredicate)) {
			for (IInterval i : Iterables.filter(t, _intervalPredicate)) {				
				sb.append('[');
				sb.append(QUOTE).append(escapeJs(t.getLabel())).append(QUOTE);
				sb.append(COMMA);
				
				sb.append(QUOTE).append(escapeJs(i.getLabel())).append(QUOTE);
				sb.append(COMMA);
				
				formatTooltip(i, sb);
				
				sb.append(formatDate(i.getRange().lowerEndpoint())).append(COMMA);
				sb.append(formatDate(i.getRange().upperEndpoint()));
				sb.append(']').append(COMMA).append('\n');
			}
		}
		return sb.toString();
	}
	
	/**
	 * The tooltip column is declared with html true, so the label and events are HTML-escaped, the
	 * BR tags are added raw, and the whole text is then JS-escaped into one single-quoted string.
	 * The '<' of each BR becomes \x3C, which the browser reads back as '<', so the tags still
	 * render.
	 */
	private void formatTooltip(IInterval inInterval, StringBuilder inSb) {
		inSb.append(QUOTE);
		StringBuilder tooltip = new StringBuilder();
		tooltip.append(escapeHtml(inInterval.getLabel()));
		// Integer division truncates: 1999 ms shows as 1s.
		tooltip.append("<BR>Duration: ").append(inInterval.getDurationMillis() / 1000).append("s");
		
		tooltip.append("<BR>Start at: ");
		if (inInterval.getStartEvent() != null) {
			tooltip.append(escapeHtml(inInterval.getStartEvent()));
		} else {
			// Without a start event the interval's raw start time is shown instead, as it stands.
			tooltip.append(inInterval.getStartTime());
		}
		
		tooltip.append("<BR>End at: ");
		if (inInterval.getEndEvent() != null) {
			tooltip.append(escapeHtml(inInterval.getEndEvent()));
		} else {
			tooltip.append(inInterval.getEndTime());
		}
		
		inSb.append(escapeJs(tooltip));
		inSb.append(QUOTE).append(COMMA);
	}
	
	private static String escapeHtml(Object inValue) {
		return HtmlEscapers.htmlEscaper().escape(String.valueOf(inValue));
	}
	
	/**
	 * Escapes text for a quoted JavaScript string inside a script block; writing '<' as \x3C keeps
	 * text such as "</script>" from ending the script element. Example: O'Brien becomes O\'Brien,
	 * and a null value becomes the text "null".
	 */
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
	
	private String formatDate(Date inDate) {
		// Emits a JavaScript Date built from epoch milliseconds, e.g. new Date(1500000000000), so
		// no time zone formatting happens on the Java side.
		return "new Date(" + inDate.getTime() + ')';
	}

	private String getPrefix() {
		 return  "<html>\n"+
		 		 "  <head>\n"+
		 		 "    <script type=\"text/javascript\" src=\"https://www.google.com/jsapi\"></script>\n" +
		 		 "    <script type=\"text/javascript\">\n"+
		 		 "      google.load(\"visualization\", \"1.1\", {packages:[\"timeline\"]});\n"+
		 		 "      google.setOnLoadCallback(drawChart);\n"+
		 		 "\n"+
		 		 "      function drawChart() {\n"+
		 		 "        var container = document.getElementById('timeline');\n"+
		 		 "        var chart = new google.visualization.Timeline(container);\n"+
		 		 "        var dataTable = new google.visualization.DataTable();\n"+
		 		 "\n"+
		 		 "        dataTable.addColumn({ type: 'string', id: 'Equipment' });\n"+
		 		 "        dataTable.addColumn({ type: 'string', id: 'Action' });\n"+
		 		 "        dataTable.addColumn({ type: 'string', role: 'tooltip', p: {'html': true} });\n" +
		 		 "        dataTable.addColumn({ type: 'date', id: 'Start' });\n"+
		 		 "        dataTable.addColumn({ type: 'date', id: 'End' });\n" +
		 		 "        dataTable.addRows([";
	}

	private String getSuffix() {
		 return "]);\n" +
		        "  var options = {\n" +
		        "  timeline: {showBarLabels: false},\n" +
		        "  width: 8000,\n" +
		        "  avoidOverlappingGridLines: false\n" +
		        "  };\n" +
		 		 "        chart.draw(dataTable, options);\n"+
		 		 "      }\n"+
		 		 "    </script>\n"+
		 		 "  </head>\n"+
		 		 "  <body>\n"+
		 		 "    <div id=\"timeline\" style=\"height: 90%;\"></div>\n"+
		 		 "  </body>\n"+
		 		 "</html>";
	}

}
