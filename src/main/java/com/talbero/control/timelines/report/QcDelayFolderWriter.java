package com.talbero.control.timelines.report;

import com.google.common.collect.EnumMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Multiset;
import com.google.common.collect.SetMultimap;
import com.talbero.control.timelines.analysis.IntervalStatistics;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.IDelay;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.NoteType;
import com.talbero.control.timelines.story.StoryManager;
import com.talbero.control.timelines.story.StoryType;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * <p>
 *     Writes a folder that contains one HTML file per NoteType. Each file describes the
 *     QC delays whose most likely cause is of that NoteType.
 * </p>
 *
 */
public class QcDelayFolderWriter {
	private static final String TEMPLATE_LOCATION = "testdata/timelines/qc_delay_template.html";

	/**
	 * Sum of QC delay time over every story, filled by indexStoriesByNoteType and used as the
	 * denominator of each file's percentage.
	 */
	final TimelineController _controller;
	long                     _totalQcDelayMillis;

	/**
	 * The directory within the output directory in which we will write our files.
	 */
	final File _dir;

	/**
	 * Maps each NoteType to the stories that contain a QC delay caused by that NoteType.
	 */
	final SetMultimap<NoteType, IMoveStory> _storyMap = Multimaps.newSetMultimap(
			new EnumMap<>(NoteType.class), HashSet::new);

	String _template;


	public QcDelayFolderWriter(TimelineController inController) {
		_controller = inController;
		_dir = new File(_controller.getOutputDir(), "qcdelays");
	}

	/**
	 * Order matters: the index and the template must both be filled before any writer task starts,
	 * because every task reads them. Only note types with at least one story get a file.
	 */
	public void writeAllFiles() throws IOException {
		makeDir();
		indexStoriesByNoteType();

		// Read template data once only.
		_template = AbstractFileTemplate.readTemplate(TEMPLATE_LOCATION).toString();

		// We can write files in parallel. Go do that.
		List<Runnable> tasks = _storyMap.keySet().stream()
				.map(NoteTypeTemplateWriter::new)
				.collect(Collectors.toList());

		// The tasks only read _storyMap, _template and _totalQcDelayMillis, which are not written
		// again after this point. Each task writes its own file.
		_controller.invokeAll(tasks, 1, TimeUnit.MINUTES);
	}

	protected void indexStoriesByNoteType() {
		final StoryManager storyManager = _controller.getInstance(StoryManager.class);
		for (IMoveStory s : storyManager.getAllStories()) {

			// Add once for each QC Delay note type
			for (IDelay d : s.getQcDelays()) {
				// Because the multimap holds sets, a story with several delays of the same type is
				// stored once under it. A story with delays of different types is stored under
				// each type.
				_storyMap.put(d.getCause().getType(), s);
			}

			// Added for every story, so the total also covers delays of note types that get no
			// file of their own.
			_totalQcDelayMillis += s.getQcDelaysTotalMillis();

		}
	}


	protected void makeDir() throws IOException {
		// An existing directory is not an error. mkdirs returning false means it could not be
		// created.
		if (!_dir.exists() && !_dir.mkdirs()) {
			throw new IOException("unable to locate or create directory: " + _dir);
		}
	}

	/**
	 * One instance per NoteType, run as its own task. Its delay map is private to it, so tasks
	 * share no mutable state.
	 */
	class NoteTypeTemplateWriter extends AbstractFileTemplate implements Runnable {

		private final NoteType _noteType;
		/**
		 * Maps each delay caused by this NoteType to the story in which it appears.
		 */
		private Map<IDelay, IMoveStory> _delayToStoryMap;

		NoteTypeTemplateWriter(NoteType inNoteType) { _noteType = inNoteType; }

		protected File getFile() {
			return new File(_dir, _noteType.name() + ".html");
		}

		@Override
		public void run() {
			mapDelaysToStories();
			try {
				write(getFile());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		protected void mapDelaysToStories() {
			final Set<IMoveStory> stories = _storyMap.get(_noteType);
			_delayToStoryMap = new HashMap<>(stories.size());
			for (IMoveStory story : stories) {
				for (IDelay delay : story.getQcDelays()) {
					// A story indexed under this type may also hold delays of other types, so each
					// delay is checked again and only matching ones are kept.
					if (_noteType.apply(delay.getCause())) {
						_delayToStoryMap.put(delay, story);
					}
				}
			}
		}

		@Override
		@SuppressWarnings("RepeatedSubstitution")
		protected void makeReplacements(StringWriter inWriter) {
			replace("$Header", "QC Delays With Most Likely Cause<BR>"
					+ _noteType.name() + ": " + _noteType.getDefaultMessage());
			replace("$Summary", getSummary());
			replace("$StoryCount", Integer.toString(getStoryCount()));
			replace("$DelayCount", Integer.toString(getDelayCount()));

			// Write out the story table via class.
			new TableWriter(_noteType).write(this);
			// Write out the delay interval table via class.
			new QcDelayIntervalTableWriter(_controller, _delayToStoryMap).write(this);
		}

		protected String getSummary() {
			final Set myIntervals = _delayToStoryMap.keySet();
			// How many delays are in this category? Like...how many times did something go wrong?
			int delayCount = myIntervals.size();

			final IntervalStatistics stats = new IntervalStatistics().compute(myIntervals);
			// Truncated to whole seconds, e.g. an average of 2,500.0 ms gives 2.
			long averageSeconds = (int) (stats.getAverageDuration() / 1000.);
			long totalSeconds = (int) (stats.getTotalDuration() / 1000L);

			// of all QC delay time, what percentage do these delays add up to?
			double percent = ((double) stats.getTotalDuration()/ _totalQcDelayMillis) * 100;

			// At how many different stories did it happen?
			Multiset<StoryType> storyCounts = EnumMultiset.create(StoryType.class);
			// Counts stories, not delays. A story with three delays of this type adds one.
			_storyMap.get(_noteType).stream()
					.map(IMoveStory::getStoryType)
					.forEach(storyCounts::add);

			// Build the summary
			StringBuilder sb = new StringBuilder(256);
			sb.append("<p><b>Overview</b><ul>");
			sb.append("<li>delay count: ").append(delayCount).append(System.lineSeparator());
			sb.append("<li>average delay: ").append(averageSeconds).append('s').append(System.lineSeparator());
			// The element set of an EnumMultiset iterates in enum declaration order, so lines keep
			// a fixed order.
			for (StoryType storyType : storyCounts.elementSet()) {
				sb.append("<li>delays in this category appear in ").append(storyCounts.count(storyType))
						.append(' ').append(storyType.pretty()).append(" stories").append(System.lineSeparator());
			}

			sb.append("<li>delays in this category account for ")
					.append(String.format("%.1f", (float) percent))
					.append("% (by time) of all QC delays").append(System.lineSeparator());
			sb.append("</ul></p>").append(System.lineSeparator());

			return sb.toString();
		}

		protected int getStoryCount() {
			return _storyMap.get(_noteType).size();
		}

		protected int getDelayCount() {
			return _delayToStoryMap.size();
		}

		//-------------------------------------------------------------------------------
		// overrides from parent


		@Override
		protected String getTemplateLocation() { return TEMPLATE_LOCATION; }

		@Override
		protected StringWriter readTemplate() throws IOException {
			// Hands each file a fresh writer holding the shared template text, so the file is read
			// only once and each task edits its own copy.
			return new StringWriter().append(_template);
		}
	}

	class TableWriter extends QcTopDelayTableWriter {
		private final NoteType _noteType;

		TableWriter(NoteType inNoteType) {
			super(QcDelayFolderWriter.this._controller, Integer.MAX_VALUE);
			_noteType = inNoteType;
		}

		@Override
		protected String getTemplateKey() {
			// Reuses the parent's placeholder name, so the template must contain
			// "$QcTopDelayTableWriter".
			return '$' + QcTopDelayTableWriter.class.getSimpleName();
		}

		@Override
		protected void addData() {
			List<IMoveStory> stories = Lists.newArrayList(_storyMap.get(_noteType));
			// Stories with the most total QC delay time come first.
			stories.sort(Comparator.comparingLong(IMoveStory::getQcDelaysTotalMillis).reversed());
			for (IMoveStory s : stories) {
				addStory(s);
			}
		}

		@Override
		protected void createHyperlinkCell(IMoveStory inMoveStory) {
			// The cell value is wrapped in single quotes: this opening quote pairs with the one
			// after "</a>". The link is relative to the qcdelays folder.
			_stringBuilder.append('\'');

			_stringBuilder.append("<a href=\"../stories/");
			_stringBuilder.append(inMoveStory.getLabel());
			_stringBuilder.append(".html\">");
			appendUnitString(inMoveStory);
			_stringBuilder.append("</a>'");

			nextCell();
		}
	}
}
