/*
 * Drives one analysis run from raw input to report files. It reads EC events and optional service
 * events, drops corrupt and out-of-range ones, sorts them and stores them on the controller. It
 * then builds timelines, runs the analysis calculators, builds move stories and the QC
 * load-sequence analysis, and finally writes HTML, CSV and BI output according to controller
 * flags. The TimelineController is the shared hub: components receive it, read settings through
 * findResource and exchange results through putInstance and getInstance. The steps must run in
 * runAnalysis order because later ones read state that earlier ones set, such as the timeline
 * manager, the AGV pool manager and the story manager. The class also serves as the predicate that
 * marks corrupt EC events for removal.
 */
package com.talbero.control.timelines;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.talbero.control.timelines.analysis.AgvFleetStopCalculator;
import com.talbero.control.timelines.analysis.AgvToQcCounter;
import com.talbero.control.timelines.analysis.AscAgvWaitCalculator;
import com.talbero.control.timelines.analysis.AscMoveCountCalculator;
import com.talbero.control.timelines.analysis.QcDelayRefinementCalculator;
import com.talbero.control.timelines.analysis.QcFullCycleCalculator;
import com.talbero.control.timelines.analysis.QcHalfCycleDelayDetector;
import com.talbero.control.timelines.analysis.QcLoadSequenceAnalyzer;
import com.talbero.control.timelines.analysis.QcPlatformCapacityTimelineBuilder;
import com.talbero.control.timelines.analysis.WorkQueueManager;
import com.talbero.control.timelines.control.BasicTimelineManager;
import com.talbero.control.timelines.control.ITimelineComponent;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.EcEventReconciler;
import com.talbero.control.timelines.events.EcEventTextFileReader;
import com.talbero.control.timelines.events.EventTandemDetector;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.events.ServiceEventResolutionHandler;
import com.talbero.control.timelines.events.ServiceEventTextFileReader;
import com.talbero.control.timelines.model.BasicAgvPoolManager;
import com.talbero.control.timelines.model.IAgvPool;
import com.talbero.control.timelines.model.IAgvPoolManager;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;
import com.talbero.control.timelines.model.chekind.NameBasedCheKindManager;
import com.talbero.control.timelines.model.transferzone.ITransferZoneManager;
import com.talbero.control.timelines.model.transferzone.NameBasedTransferZoneManager;
import com.talbero.control.timelines.report.AgvImbalanceHtmlBuilder;
import com.talbero.control.timelines.report.AgvPoolHtmlBuilder;
import com.talbero.control.timelines.report.AgvWaitForNonproductiveMoveCsvWriter;
import com.talbero.control.timelines.report.AllDelaysHtmlBuilder;
import com.talbero.control.timelines.report.AscDualCycleReport;
import com.talbero.control.timelines.report.BIEventWriter;
import com.talbero.control.timelines.report.BIIntervalWriter;
import com.talbero.control.timelines.report.BiEventWriterSingleRow;
import com.talbero.control.timelines.report.ConfigHtmlBuilder;
import com.talbero.control.timelines.report.EcEventGlossaryInfoHtmlBuilder;
import com.talbero.control.timelines.report.IntervalCsvWriter;
import com.talbero.control.timelines.report.IntervalStatisticsCsvWriter;
import com.talbero.control.timelines.report.IntervalsFolderWriter;
import com.talbero.control.timelines.report.MoveStoryCsvWriter;
import com.talbero.control.timelines.report.MoveStoryHtmlBuilder;
import com.talbero.control.timelines.report.NoteFolderWriter;
import com.talbero.control.timelines.report.QcDelayFolderWriter;
import com.talbero.control.timelines.report.QcHtmlBuilder;
import com.talbero.control.timelines.report.StoryDelayCsvWriter;
import com.talbero.control.timelines.report.SummaryHtmlBuilder;
import com.talbero.control.timelines.report.TimelineCsvWriter;
import com.talbero.control.timelines.report.TimelineHtmlGenerator;
import com.talbero.control.timelines.report.UnitRedirectHtmlWriter;
import com.talbero.control.timelines.report.VesselAnalysisHtmlBuilder;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.StoryManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import static com.talbero.control.timelines.model.IntervalType.QCDSCH_DIRECT;
import static com.talbero.control.timelines.model.IntervalType.QCDSCH_PLATFORM;
import static com.talbero.control.timelines.model.IntervalType.QCLOAD_DIRECT;
import static com.talbero.control.timelines.model.IntervalType.QCLOAD_PLATFORM;
import static com.talbero.control.timelines.model.IntervalType.QC_IDLE;
import static com.talbero.control.timelines.model.TimelineType.AGV;
import static com.talbero.control.timelines.model.TimelineType.AGV_STATUS;
import static com.talbero.control.timelines.model.TimelineType.ASC;
import static com.talbero.control.timelines.model.TimelineType.ASC_FULL_MOVES;
import static com.talbero.control.timelines.model.TimelineType.DSCH_AGVS_AT_QC;
import static com.talbero.control.timelines.model.TimelineType.DSCH_AGVS_ENROUTE_TO_PB;
import static com.talbero.control.timelines.model.TimelineType.DSCH_AGVS_ENROUTE_TO_QC;
import static com.talbero.control.timelines.model.TimelineType.DSCH_AGVS_IN_PB;
import static com.talbero.control.timelines.model.TimelineType.LOAD_AGVS_AT_QC;
import static com.talbero.control.timelines.model.TimelineType.LOAD_AGVS_ENROUTE_TO_PB;
import static com.talbero.control.timelines.model.TimelineType.LOAD_AGVS_ENROUTE_TO_QC;
import static com.talbero.control.timelines.model.TimelineType.LOAD_AGVS_IN_PB;
import static com.talbero.control.timelines.model.TimelineType.QC_MAIN_CRANE;
import static com.talbero.control.timelines.model.TimelineType.QC_MAIN_DELAY;
import static com.talbero.control.timelines.model.TimelineType.QC_MAIN_FULL_CYCLES;
import static com.talbero.control.timelines.model.TimelineType.QC_PLATFORM_CAPACITY;
import static com.talbero.control.timelines.model.TimelineType.QC_PORTAL_CRANE;
import static com.talbero.control.timelines.model.TimelineType.QC_PORTAL_DELAY;
import static com.talbero.control.timelines.model.TimelineType.QC_PORTAL_FULL_CYCLES;

/**
 * determines which concrete implementations are used to process the events and which files are generated
 */
public class TimelineAnalysisRunner implements Predicate<IEvent>
{
	/**
	 * Root folder for every file written, read from the controller once at construction, so a
	 * later change to the controller's output directory does not reach this field.
	 */
	private final File _outputDir;
	private final TimelineController _controller;
	/**
	 * Set by createTimelines and null before it, so every output method that uses it needs
	 * createTimelines to have run first.
	 */
	private ITimelineManager _timelineManager;
	/**
	 * Set by analyzeTimelines, which also registers it on the controller under IAgvPoolManager;
	 * writeAgvPoolHtml iterates it, so it is null until analyzeTimelines has run.
	 */
	private IAgvPoolManager _chePoolManager;
	private static final Logger LOGGER = Logger.getLogger(TimelineAnalysisRunner.class);

	/**
	 * Only stores the controller and caches its output directory; no work happens until
	 * runAnalysis.
	 */
	public TimelineAnalysisRunner(TimelineController inController)
	{
		_controller = inController;
		_outputDir = inController.getOutputDir();
	}

/*--------------------------------------------------------------------
* main entry point
*-------------------------------------------------------------------*/

	public void runAnalysis() throws Exception
	{
		LOGGER.info("running version " + _controller.getSoftwareVersion());
		// The output folder is checked first, so a missing, uncreatable or non-empty folder stops
		// the run before any events are read.
		checkOutputFolder();
		List<IEvent> allEvents = readEvents();
		// Steps run in this fixed order; output is written last because it reads the timeline
		// manager, the AGV pool manager and the story manager set up by the earlier steps.
		createTimelines(allEvents);
		analyzeTimelines();
		createStories();
		analyzeQcLoadSequence();
		createAllOutput();
	}

	protected List<IEvent> readEvents()
	{
		// EC events are always read and come first; service events are optional and are appended
		// after them.
		List<IEvent> allEvents = new ArrayList<>();
		allEvents.addAll(readEcEvents());
		allEvents.addAll(readServiceEvents());
		// Optional time window: when EVENTS_RANGE is set, only events whose timestamp the range
		// contains are kept, e.g. a closed range from 08:00 to 16:00 keeps an event at 16:00 and
		// drops one at 16:01; with no range every event passes.
		Range<Date> range = (Range<Date>)_controller.findResource(TimelineController.EVENTS_RANGE, null);
		if (range != null)
			allEvents = allEvents.stream().filter(e -> range.contains(e.getEventTimestamp())).collect(Collectors.toList());
		// Sorting happens after filtering, so the list handed to the controller is both inside the
		// window and in timestamp order.
		sortEvents(allEvents);
		_controller.setEvents(allEvents);
		// These two managers run after setEvents, so the controller they receive already holds the
		// final event list.
		new NameBasedCheKindManager().run(_controller);
		new NameBasedTransferZoneManager().run(_controller);
		return allEvents;
	}

	protected void createTimelines(List<IEvent> inEvents)
	{
		// inEvents is used only for this count; the timeline manager is given the controller,
		// which already holds the events stored in readEvents.
		LOGGER.debug("creating timelines, processing " + inEvents.size() + " events...");
		// The new manager replaces the field, so the output methods always use the one from the
		// latest call.
		_timelineManager = new BasicTimelineManager();
		_timelineManager.run(_controller);
	}

	protected void createAllOutput() throws IOException
	{
		// Master switch: with CREATE_OUTPUT_FILES false nothing is written, matching
		// checkOutputFolder, which then also leaves the folder alone. The HTML, CSV and BI groups
		// below have their own flags, so any mix of them can be enabled.
		if (!(Boolean)_controller.findResource(TimelineController.CREATE_OUTPUT_FILES))
			return;
		if ((Boolean)_controller.findResource(TimelineController.HTML_OUTPUT_ENABLED))
		{
			// HTML writers run one after another in this order; an IOException from any of them
			// skips the rest, including the CSV and BI groups.
			writeTimelineHtml();
			writeStoriesHtml();
			writeStoryDelays();
			writeRedirects();
			writeNotesFolder();
			writeDelaysFolder();
			writeIntervalsFolder();
			writeSummaryHtml();
			writeEcEventGlossaryHtml();
			writeAgvPoolHtml();
			writeQcHtml();
			writeVesselAnalysisHtml();
			writeConfigHtml();
			writeAgvImbalance();
		}
		if ((Boolean)_controller.findResource(TimelineController.CSV_OUTPUT_ENABLED))
		{
			writeIntervalStatistics();
			writeStoriesCsv();
			writeIntervalCsv();
			writeAgvWaitAtAscCsv();
			writeAscDualCycleMetrics();
			new StoryDelayCsvWriter().run(_controller);
			// writeTimelineCsv checks DEBUG_OUTPUT_ENABLED itself, so with debug off it writes
			// nothing.
			writeTimelineCsv();
		}
		if ((Boolean)_controller.findResource(TimelineController.BI_OUTPUT_ENABLED))
		{
			writeBiOutput();
		}
	}

	private void writeBiOutput()
	{
		LOGGER.info("writing BI outputs...");
		// The three BI writers go to the controller as one batch with a 120-second limit; each is
		// bound to the controller through setController before it is queued.
		_controller.invokeAll(Lists.newArrayList(new ITimelineComponent[]{
				new BIEventWriter().setController(_controller),
				new BiEventWriterSingleRow().setController(_controller),
				new BIIntervalWriter().setController(_controller)
		}), 120, TimeUnit.SECONDS);
	}

	private void writeQcHtml() throws IOException
	{
		// One page per QC, named after the crane, e.g. a crane named QC1 gets QC1.html in the
		// output folder.
		for (String qc : _timelineManager.getQcNames())
		{
			File targetFile = new File(_outputDir, qc + ".html");
			new QcHtmlBuilder(_controller, qc).write(targetFile);
		}
	}

	private void writeAgvPoolHtml() throws IOException
	{
		// One chart per AGV pool, named with the pool ID, e.g. pool 3 becomes
		// agv_pool_chart_3.html.
		for (Iterator<IAgvPool> it = _chePoolManager.iterator(); it.hasNext(); )
		{
			IAgvPool pool = it.next();
			File targetFile = new File(_outputDir, "agv_pool_chart_" + pool.getPoolID() + ".html");
			new AgvPoolHtmlBuilder(pool, _controller).write(targetFile);
		}
	}

	private void writeVesselAnalysisHtml() throws IOException
	{
		Collection<IMoveStory> stories = _controller.getInstance(StoryManager.class).getAllStories();
		// Stories without a vessel are skipped and the set removes duplicates, so each vessel gets
		// exactly one page however many stories mention it.
		Set<String> vesselNames = stories.stream().map(e -> e.getVessel()).filter(e -> e != null).collect(Collectors.toSet());
		for (String vesselName : vesselNames)
		{
			File targetFile = new File(_outputDir, vesselName + ".html");
			new VesselAnalysisHtmlBuilder(_controller, vesselName).write(targetFile);
		}
	}

	private void writeConfigHtml() throws IOException
	{
		File targetFile = new File(_outputDir, "config.html");
		new ConfigHtmlBuilder(_controller).write(targetFile);
	}

	private void writeAgvImbalance() throws IOException
	{
		File targetFile = new File(_outputDir, "agv_imbalance.html");
		new AgvImbalanceHtmlBuilder(_controller).write(targetFile);
	}


	protected List<IEvent> readEcEvents()
	{
		String filepath = (String)_controller.findResource(TimelineController.EC_EVENT_PATH);
		// The input file path comes from EC_EVENT_PATH; the delimiter falls back to a tab when
		// INPUT_TEXT_FILE_DELIMITER is unset.
		Character delimiter = (Character)_controller.findResource(TimelineController.INPUT_TEXT_FILE_DELIMITER, '\t');
		List<IEvent> events = new EcEventTextFileReader(filepath, delimiter).get();
		int prevSize = events.size();
		// Passing this class as the predicate removes every event that apply marks as corrupt;
		// removedCount is the size difference, e.g. 10,000 read and 9,970 left means 30 removed.
		Iterables.removeIf(events, this);
		int removedCount = prevSize - events.size();
		if (removedCount > 0)
			LOGGER.info("removed " + removedCount + " EcEvents that may mess up the analysis (turn on DEBUG to see individual events)");
		// The check runs after filtering, so a file holding only corrupt events also ends the run
		// here.
		if (events.isEmpty())
			throw new IllegalStateException("no events found, analysis cannot continue");
		// The reconciler first scans the whole list and only then reconciles event by event, so
		// every reconcile call comes after a scan that has seen all events.
		EcEventReconciler reconciler = new EcEventReconciler();
		reconciler.scanAllEvents(events);
		for (IEvent e : events)
			reconciler.reconcile(e);
		// The detector instance is not kept; its constructor is the only call made on it.
		new EventTandemDetector(events);
		return events;
	}

	protected List<IEvent> readServiceEvents()
	{
		String path = _controller.getSrvEventFilepath();
		// The service event file is optional; with no path an empty list is returned and
		// readEvents merges nothing.
		if (path == null)
			return Collections.emptyList();
		Character delimiter = (Character)_controller.findResource(TimelineController.INPUT_TEXT_FILE_DELIMITER, '\t');
		List<IEvent> events = new ServiceEventTextFileReader(path, delimiter).get();
		// Resolution handling is on unless its flag is explicitly false; service events never pass
		// through apply, so only EC events are checked for corruption.
		if ((Boolean)_controller.findResource(ServiceEventResolutionHandler.ENABLED, true))
			new ServiceEventResolutionHandler().addResolutions(events);
		return events;
	}

	protected void writeRedirects() throws IOException
	{
		LOGGER.info("writing redirect folder...");
		new UnitRedirectHtmlWriter(_controller).writeUnitRedirects();
	}

	protected void analyzeTimelines()
	{
		// Both are registered on the controller before any analysis step below runs; the pool
		// manager is also kept in _chePoolManager for writeAgvPoolHtml.
		_controller.putInstance(AscMoveCountCalculator.class, new AscMoveCountCalculator(_controller));
		_chePoolManager = new BasicAgvPoolManager(_controller);
		_controller.putInstance(IAgvPoolManager.class, _chePoolManager);

		// Steps run in sequence: queue manager, AGV-to-QC counts, platform capacity, full cycles,
		// half-cycle delay detection followed by its refinement, fleet stops and finally ASC AGV
		// waits.
		LOGGER.info("creating queue manager...");
		new WorkQueueManager().run(_controller);
		LOGGER.info("building agv to qc counts...");
		new AgvToQcCounter().run(_controller);
		LOGGER.info("building platform capacity model...");
		new QcPlatformCapacityTimelineBuilder(_controller).calculate();
		LOGGER.info("analyzing qc full cycles...");
		new QcFullCycleCalculator(_controller).calculate();
		LOGGER.info("detecting qc delays...");
		new QcHalfCycleDelayDetector().run(_controller);
		new QcDelayRefinementCalculator(_controller).calculate();
		LOGGER.info("agv fleet stop calculator...");
		new AgvFleetStopCalculator().run(_controller);
		LOGGER.info("asc agv wait calculator...");
		new AscAgvWaitCalculator().run(_controller);
	}

	protected void createStories()
	{
		LOGGER.info("creating stories...");
		StoryManager storyManager = new StoryManager(_controller);
		// Registered before buildStories runs, so lookups of StoryManager through the controller
		// return this instance from then on.
		_controller.putInstance(StoryManager.class, storyManager);
		storyManager.buildStories();
	}

	protected void analyzeQcLoadSequence()
	{
		QcLoadSequenceAnalyzer analyzer = new QcLoadSequenceAnalyzer(_controller);
		analyzer.analyze();
		// The analyzer is registered only after analyze returns, so lookups through the controller
		// get it with its analysis already done.
		_controller.putInstance(QcLoadSequenceAnalyzer.class, analyzer);
	}

	protected void writeStoriesHtml() throws IOException
	{
		LOGGER.info("writing stories folder...");
		File storyDir = new File(_outputDir, "stories");
		// Stories go into a stories subfolder created on demand; if it can neither be found nor
		// created the run stops with an IOException.
		if (!storyDir.exists() && !storyDir.mkdirs())
			throw new IOException("cannot locate or create " + storyDir);
		// 1024 is only the initial capacity and the list grows as needed; one builder per story is
		// queued, and all run through the controller with a one-minute limit.
		List<Runnable> tasks = new ArrayList<>(1024);
		for (IMoveStory story : _controller.getInstance(StoryManager.class).getAllStories())
		{
			// File names come from story labels, e.g. a story labelled ABC becomes
			// stories/ABC.html.
			File target = new File(storyDir, story.getLabel() + ".html");
			tasks.add(new MoveStoryHtmlBuilder(_controller, story).setTargetFile(target));
		}
		_controller.invokeAll(tasks, 1, TimeUnit.MINUTES);
	}

	protected void writeStoriesCsv() throws IOException
	{
		LOGGER.info("writing stories.csv...");
		File outFile = new File(_outputDir, "stories.csv");
		new MoveStoryCsvWriter(_controller, outFile).write();
	}

	protected void writeStoryDelays() throws IOException
	{
		LOGGER.info("writing story delays file...");
		File targetFile = new File(_outputDir, "story_delays.html");
		new AllDelaysHtmlBuilder(_controller).write(targetFile);
	}

	protected void writeEcEventGlossaryHtml() throws IOException
	{
		LOGGER.info("writing ecevent glossary file...");
		File targetFile = new File(_outputDir, "ecevent_glossary.html");
		new EcEventGlossaryInfoHtmlBuilder().write(targetFile);
	}

	protected void writeNotesFolder() throws IOException
	{
		LOGGER.info("writing notes folder...");
		new NoteFolderWriter(_controller).writeAllFiles();
	}

	protected void writeDelaysFolder() throws IOException
	{
		LOGGER.info("writing delays folder...");
		new QcDelayFolderWriter(_controller).writeAllFiles();
	}

	protected void writeIntervalsFolder() throws IOException
	{
		LOGGER.info("writing intervals folder...");
		new IntervalsFolderWriter(_controller).writeAllFiles();
	}

	protected void writeSummaryHtml() throws IOException
	{
		File targetFile = new File(_outputDir, "summary.html");
		new SummaryHtmlBuilder(_controller, "testdata/timelines/summary_template.html").write(targetFile);
		// Opening the page uses java.awt.Desktop, which throws on headless systems, so
		// OPEN_BROWSER suits interactive runs only.
		if ((Boolean)_controller.findResource(TimelineController.OPEN_BROWSER))
			Desktop.getDesktop().open(targetFile);
	}

	protected void checkOutputFolder() throws IOException
	{
		// Folder creation and the emptiness check apply only when output files are requested.
		if ((Boolean)_controller.findResource(TimelineController.CREATE_OUTPUT_FILES))
		{
			makeOutputFolder();
			checkEmptyDirectory();
		}
	}

	protected void makeOutputFolder() throws IOException
	{
		// An existing folder is accepted as is; otherwise mkdirs creates it together with any
		// missing parent folders.
		if (!_outputDir.exists() && !_outputDir.mkdirs())
			throw new IOException("cannot locate or create " + _outputDir);
	}

	protected void checkEmptyDirectory()
	{
		// Emptiness is required unless REQUIRE_EMPTY_OUTPUT_DIRECTORY is explicitly false, so by
		// default a run never mixes its files with those already in the folder.
		if (!(Boolean)_controller.findResource(TimelineController.REQUIRE_EMPTY_OUTPUT_DIRECTORY, true))
			return;
		if (_outputDir.list().length != 0)
			throw new IllegalStateException("directory must be empty in order to proceed: " + _outputDir.getAbsolutePath());
	}

	protected void writeTimelineHtml() throws IOException
	{
		LOGGER.info("writing timelines to html...");
		// For each QC, thirteen timeline kinds are requested in a fixed order that sets the row
		// order on the page: main crane, main delay, platform capacity, portal crane, portal
		// delay, then four discharge and four load AGV timelines.
		for (String qc : _timelineManager.getQcNames())
		{
			List<ITimeline> timelines = new LinkedList<>();
			timelines.add(_timelineManager.findTimelineMaybeNull(qc, QC_MAIN_CRANE));
			timelines.add(_timelineManager.findTimelineMaybeNull(qc, QC_MAIN_DELAY));
			timelines.add(_timelineManager.findTimelineMaybeNull(qc, QC_PLATFORM_CAPACITY));
			timelines.add(_timelineManager.findTimelineMaybeNull(qc, QC_PORTAL_CRANE));
			timelines.add(_timelineManager.findTimelineMaybeNull(qc, QC_PORTAL_DELAY));
			timelines.add(_timelineManager.findTimelineMaybeNull(qc, DSCH_AGVS_AT_QC));
			timelines.add(_timelineManager.findTimelineMaybeNull(qc, DSCH_AGVS_ENROUTE_TO_QC));
			timelines.add(_timelineManager.findTimelineMaybeNull(qc, DSCH_AGVS_IN_PB));
			timelines.add(_timelineManager.findTimelineMaybeNull(qc, DSCH_AGVS_ENROUTE_TO_PB));
			timelines.add(_timelineManager.findTimelineMaybeNull(qc, LOAD_AGVS_AT_QC));
			timelines.add(_timelineManager.findTimelineMaybeNull(qc, LOAD_AGVS_ENROUTE_TO_QC));
			timelines.add(_timelineManager.findTimelineMaybeNull(qc, LOAD_AGVS_IN_PB));
			timelines.add(_timelineManager.findTimelineMaybeNull(qc, LOAD_AGVS_ENROUTE_TO_PB));
			// Kinds a QC lacks come back null and are dropped here, e.g. a crane without portal
			// timelines simply gets no portal rows.
			Iterables.removeIf(timelines, Predicates.isNull());
			// QC_IDLE intervals are left off the page; interval type constants serve directly as
			// interval predicates.
			new TimelineHtmlGenerator(new File(_outputDir, qc + "_timelines.html"))
					.includeIntervals(Predicates.not(QC_IDLE))
					.generateHtml(timelines);
		}
		// One extra page shows the main delay timelines of all QCs together.
		new TimelineHtmlGenerator(new File(_outputDir, "qc_main_delay_timelines.html"))
				.includeTimelines(QC_MAIN_DELAY)
				.generateHtml(_timelineManager);

		// asc tp timelines
		for (String asc : _timelineManager.getAscNames())
		{
			// AGV-wait timelines for each TP come first, then rack-occupancy timelines for each
			// rack TP, looked up by their derived labels.
			List<ITimeline> ascTpTimelines = new ArrayList<>();
			for (String tp : _timelineManager.getTpNames(asc))
				ascTpTimelines.add(_timelineManager.getTimeline(ITransferZoneManager.getTpAgvWaitLabel(tp)));
			for (String tp : _timelineManager.getRackTpNames(asc))
				ascTpTimelines.add(_timelineManager.getTimeline(ITransferZoneManager.getTpRackOccupancyLabel(tp)));
			Iterables.removeIf(ascTpTimelines, Predicates.isNull()); // for timelines that don't exist
			// An ASC with no TP timelines gets no file; the base ASC timeline is inserted at the
			// front only after this check, so it alone never produces a page.
			if (ascTpTimelines.isEmpty()) continue;
			ascTpTimelines.add(0, _timelineManager.getTimeline(asc)); // add base asc timeline first
			new TimelineHtmlGenerator(new File(_outputDir, asc + "_tp_timeline.html"))
					.generateHtml(ascTpTimelines);
		}

		// Everything below is debug-only: whole-fleet AGV and ASC pages, then one page per AGV.
		if (!(Boolean)_controller.findResource(TimelineController.DEBUG_OUTPUT_ENABLED))
			return;

		new TimelineHtmlGenerator(new File(_outputDir, "agv_intervals.html"))
				.includeTimelines(AGV)
				.generateHtml(_timelineManager);
		new TimelineHtmlGenerator(new File(_outputDir, "agv_status.html"))
				.includeTimelines(TimelineType.AGV_STATUS)
				.generateHtml(_timelineManager);
		new TimelineHtmlGenerator(new File(_outputDir, "asc_intervals.html"))
				.includeTimelines(TimelineType.ASC)
				.generateHtml(_timelineManager);
		new TimelineHtmlGenerator(new File(_outputDir, "asc_full_moves.html"))
				.includeTimelines(TimelineType.ASC_FULL_MOVES)
				.generateHtml(_timelineManager);
		for (String agv : _timelineManager.getAgvNames())
		{
			// Each AGV page pairs that AGV's interval timeline with its status timeline.
			List<ITimeline> agvTimelines = Lists.newArrayList(
					_timelineManager.findTimelineMaybeNull(agv, AGV),
					_timelineManager.findTimelineMaybeNull(agv, TimelineType.AGV_STATUS)
			);
			new TimelineHtmlGenerator(new File(_outputDir, agv + "_timeline.html"))
					.generateHtml(agvTimelines);
		}
	}

	protected void writeIntervalStatistics() throws IOException
	{
		LOGGER.info("writing interval statistics to csv...");
		// QC timeline stats
		IntervalStatisticsCsvWriter qcStats = new IntervalStatisticsCsvWriter(new File(_outputDir, "qc_stats.csv"));
		// Per-timeline rows for QC crane, delay and full-cycle timelines, with idle intervals
		// excluded.
		qcStats.appendTimelines(
				_timelineManager.ofType(QC_MAIN_CRANE, QC_PORTAL_CRANE, QC_MAIN_DELAY, QC_PORTAL_DELAY, QC_MAIN_FULL_CYCLES, QC_PORTAL_FULL_CYCLES),
				Predicates.not(QC_IDLE));
		// aggregated qc stats
		IntervalStatisticsCsvWriter qcStats1 = new IntervalStatisticsCsvWriter(new File(_outputDir, "qc_stats(aggregated).csv"));
		// Intervals of all main-crane timelines are pooled and one row is written per interval
		// type found, minus idle, e.g. ten cranes with QCDSCH_DIRECT intervals give a single
		// QCDSCH_DIRECT row covering all ten.
		Iterable<IInterval> qcMainIntervals = Timelines.asIntervals(_timelineManager.ofType(QC_MAIN_CRANE, QC_MAIN_DELAY, QC_MAIN_FULL_CYCLES));
		Set<IntervalType> qcMainTypes = Timelines.getIntervalTypes(qcMainIntervals);
		qcMainTypes.remove(QC_IDLE);
		for (IntervalType t : qcMainTypes)
			qcStats1.appendIntervals("ALL_QC_MAIN_CRANES", t.name(), Iterables.filter(qcMainIntervals, t));
		// Combined rows merge the platform and direct variants, so "all discharges" counts
		// QCDSCH_PLATFORM and QCDSCH_DIRECT intervals together; only crane timelines feed them,
		// not delay or full-cycle timelines.
		qcStats1.appendIntervals("ALL_QC_MAIN_CRANES", "all discharges",
				Iterables.filter(Iterables.concat(_timelineManager.ofType(QC_MAIN_CRANE)),
						Predicates.or(QCDSCH_PLATFORM, QCDSCH_DIRECT))
		);
		qcStats1.appendIntervals("ALL_QC_MAIN_CRANES", "all loads",
				Iterables.filter(Iterables.concat(_timelineManager.ofType(QC_MAIN_CRANE)),
						Predicates.or(QCLOAD_PLATFORM, QCLOAD_DIRECT))
		);
		// Portal cranes follow the same pattern, but their combined discharge and load rows take
		// only the platform variants.
		Iterable<IInterval> qcPortalIntervals = Timelines.asIntervals(_timelineManager.ofType(QC_PORTAL_CRANE, QC_PORTAL_DELAY, QC_PORTAL_FULL_CYCLES));
		Set<IntervalType> qcPortalTypes = Timelines.getIntervalTypes(qcPortalIntervals);
		qcPortalTypes.remove(QC_IDLE);
		for (IntervalType t : qcPortalTypes)
			qcStats1.appendIntervals("ALL_QC_PORTAL_CRANES", t.name(), Iterables.filter(qcPortalIntervals, t));
		qcStats1.appendIntervals("ALL_QC_PORTAL_CRANES", "all discharges",
				Iterables.filter(Iterables.concat(_timelineManager.ofType(QC_PORTAL_CRANE)), QCDSCH_PLATFORM)
		);
		qcStats1.appendIntervals("ALL_QC_PORTAL_CRANES", "all loads",
				Iterables.filter(Iterables.concat(_timelineManager.ofType(QC_PORTAL_CRANE)), QCLOAD_PLATFORM)
		);

		// AGV stats
		IntervalStatisticsCsvWriter agvStats = new IntervalStatisticsCsvWriter(new File(_outputDir, "agv_stats.csv"));
		// No interval type is excluded for AGVs, so every type found in the AGV and status
		// timelines gets a row in both AGV files.
		agvStats.appendTimelines(_timelineManager.ofType(AGV, TimelineType.AGV_STATUS));
		// aggregated agv stats
		IntervalStatisticsCsvWriter agvStats1 = new IntervalStatisticsCsvWriter(new File(_outputDir, "agv_stats(aggregated).csv"));
		Iterable<IInterval> agvIntervals = Timelines.asIntervals(_timelineManager.ofType(AGV, TimelineType.AGV_STATUS));
		Set<IntervalType> types = Timelines.getIntervalTypes(agvIntervals);
		for (IntervalType t : types)
			agvStats1.appendIntervals("ALL_AGVS", t.name(), Iterables.filter(agvIntervals, t));

		// asc stats
		IntervalStatisticsCsvWriter ascStats = new IntervalStatisticsCsvWriter(new File(_outputDir, "asc_stats.csv"));
		// ASC files follow the same per-timeline and aggregated pattern over ASC and full-move
		// timelines, again with no type excluded.
		ascStats.appendTimelines(_timelineManager.ofType(TimelineType.ASC, TimelineType.ASC_FULL_MOVES));
		// aggregated asc stats
		IntervalStatisticsCsvWriter ascStats1 = new IntervalStatisticsCsvWriter(new File(_outputDir, "asc_stats(aggregated).csv"));
		Iterable<IInterval> ascIntervals = Timelines.asIntervals(_timelineManager.ofType(TimelineType.ASC, TimelineType.ASC_FULL_MOVES));
		Set<IntervalType> types1 = Timelines.getIntervalTypes(ascIntervals);
		for (IntervalType t : types1)
			ascStats1.appendIntervals("ALL_ASCS", t.name(), Iterables.filter(ascIntervals, t));
	}


	protected void writeIntervalCsv() throws IOException
	{
		LOGGER.info("writing intervals to csv...");
		// The writer receives the folder and the timeline manager and picks its own file names.
		IntervalCsvWriter intervalCsvWriter = new IntervalCsvWriter(_outputDir, _timelineManager);
		intervalCsvWriter.writeIntervals();
	}

	protected void writeAgvWaitAtAscCsv() throws IOException
	{
		LOGGER.info("writing agv wait intervals to csv...");
		// The calculator is fetched from the controller rather than created here, so it must
		// already be registered there when CSV output runs.
		final AscAgvWaitCalculator agvWaitCalculator = _controller.getInstance(AscAgvWaitCalculator.class);
		AgvWaitForNonproductiveMoveCsvWriter intervalCsvWriter =
				new AgvWaitForNonproductiveMoveCsvWriter(agvWaitCalculator.getAgvWaitOverlappingUnproductiveAscIntervals());
		intervalCsvWriter.write(new File(_outputDir, "agvWaitsForNonproductiveMoves.csv"));

	}

	protected void writeAscDualCycleMetrics() throws IOException
	{
		LOGGER.info("writing asc dual cycle metrics...");
		new AscDualCycleReport(_controller).write();
	}

	protected void writeTimelineCsv() throws IOException
	{
		// Debug-only: one CSV per QC, AGV and ASC timeline, named by timeline label, e.g. a
		// timeline labelled X is written to X.csv.
		if (!(Boolean)_controller.findResource(TimelineController.DEBUG_OUTPUT_ENABLED))
			return;
		LOGGER.info("writing timelines to csv...");
		for (ITimeline t : _timelineManager.ofType(QC_MAIN_CRANE, QC_PORTAL_CRANE, QC_MAIN_DELAY, QC_PORTAL_DELAY,
				QC_MAIN_FULL_CYCLES, QC_PORTAL_FULL_CYCLES, AGV, AGV_STATUS, ASC, ASC_FULL_MOVES))
			new TimelineCsvWriter(new File(_outputDir, t.getLabel() + ".csv")).write(t);
	}

/*--------------------------------------------------------------------
* helpers
*-------------------------------------------------------------------*/

	protected void sortEvents(List<? extends IEvent> inEvents)
	{
		LOGGER.debug("sorting " + inEvents.size() + " events");
		// Events sort by timestamp and ties are broken by event gkey, so events sharing a
		// timestamp come out in the same order on every run over the same input.
		Collections.sort(inEvents, Comparator.comparing(IEvent::getEventTimestamp)
				.thenComparing(IEvent::getEventGkey));
	}


// filter all corrupt events
	@Override
	public boolean apply(IEvent inEvent)
	{
		Long waGkey = inEvent.getEventWaGkey();
		// True, meaning remove, only when all four hold: a non-null, non-zero WaGkey, a null or
		// empty unit reference and operator name exactly "-system-"; e.g. such an event with
		// WaGkey 5 is removed, while the same event with WaGkey 0 is kept.
		boolean result = waGkey != null && waGkey != 0 && Strings.isNullOrEmpty(inEvent.getEventUnitReference())
				&& "-system-".equals(inEvent.getEventOperatorName());
		// Each removed event is logged only when debug logging is on; readEcEvents otherwise
		// reports just the total.
		if (result && LOGGER.isDebugEnabled())
			LOGGER.debug("ignoring corrupt event: " + inEvent);
		return result;
	}
}
