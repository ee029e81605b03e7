/*
 * Writes one HTML page per interval type into an "intervals" subfolder of the controller's output
 * directory. writeAllFiles creates the folder, reads the shared template once, and gives the
 * controller one IntervalSummaryHtmlBuilder per type to run as tasks with a one-minute limit. Each
 * builder collects the intervals of its type, sorts them longest first, and fills the template
 * with a title, a histogram of durations in seconds and an interval table. Both the folder and
 * template fields must be set before the tasks start, and writeAllFiles sets them in that order.
 */
package com.talbero.control.timelines.report;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.IntervalType;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class IntervalsFolderWriter {
	private static final String TEMPLATE_LOCATION = "testdata/timelines/interval_template.html";

	private final TimelineController _controller;
	private File _dir;
	private String _template;

	public IntervalsFolderWriter(final TimelineController inController) {
		this._controller = inController;
	}

	public void writeAllFiles() throws IOException {
		makeDir();
		// UNKNOWN and QC_IDLE get no page.
		final EnumSet<IntervalType> types = EnumSet.allOf(IntervalType.class);
		types.remove(IntervalType.UNKNOWN);
		types.remove(IntervalType.QC_IDLE);
		// The template is read once here and shared with every task through the readTemplate
		// override, so no builder reads the file itself.
		_template = AbstractFileTemplate.readTemplate(TEMPLATE_LOCATION).toString();
		final List<Runnable> tasks = types.stream()
				.map(IntervalSummaryHtmlBuilder::new)
				.collect(Collectors.toList());

		_controller.invokeAll(tasks, 1L, TimeUnit.MINUTES);
	}


	protected void makeDir() throws IOException {
		_dir = new File(_controller.getOutputDir(), "intervals");
		if (!_dir.exists()) {
			if (!_dir.mkdirs()) {
				throw new IOException("unable to locate or create directory: " + _dir);
			}
		}
	}

	class IntervalSummaryHtmlBuilder extends AbstractFileTemplate implements Runnable {
		private final IntervalType _intervalType;

		IntervalSummaryHtmlBuilder(final IntervalType inIntervalType) {
			this._intervalType = inIntervalType;
		}

		@Override
		public void run() {
			try {
				this.write(this.getFile());
			} catch (IOException e) {
				// Runnable cannot throw checked exceptions, so I/O failures are wrapped and passed
				// on to the controller's invokeAll.
				throw new UncheckedIOException(e);
			}
		}

		private File getFile() {
			return new File(IntervalsFolderWriter.this._dir, _intervalType.name() + ".html");
		}

		@Override
		protected void makeReplacements(final StringWriter inWriter) {
			final ITimelineManager timelines = IntervalsFolderWriter.this._controller.getInstance(ITimelineManager.class);
			// _intervalType itself is passed as the filter predicate.
			final List<IInterval> intervals = Lists.newArrayList(Iterables.filter(Timelines.asIntervals(timelines),
					_intervalType));
			Collections.sort(intervals, Comparator.comparingLong(IInterval::getDurationMillis)
					.reversed());

			replace("$Title", _intervalType.name() + " (" + intervals.size() + " intervals)");
			replace("$IntervalName", _intervalType.name());
			// Durations are converted from milliseconds to seconds; for example, 90500 ms becomes
			// 90.5.
			new HistogramWriter(intervals.stream().map(i -> i.getDurationMillis() / 1000.0))
					.write(this);
			new IntervalTableWriter(intervals)
					.write(this);

			replace("$Version", _controller.getSoftwareVersion());
		}

		@Override
		protected String getTemplateLocation() {
			return TEMPLATE_LOCATION;
		}

		@Override
		protected StringWriter readTemplate() throws IOException {
			return new StringWriter().append(_template);
		}
	}
}
