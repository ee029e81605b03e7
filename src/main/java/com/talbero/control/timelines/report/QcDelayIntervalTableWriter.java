package com.talbero.control.timelines.report;

import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.IDelay;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.StoryManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Creates a table writer that shows individual QC delays. Used by {@link QcDelayFolderWriter}.
 * The key is the delay interval, the value is the story in which it appears.
 * </p>
 *
 */
public class QcDelayIntervalTableWriter extends AbstractGoogleTableWriter {
	private final StoryManager _storyManager;
	private final Map<IDelay, IMoveStory> _delayMap;

	private final List<String> _unitIds = new ArrayList<>();
	private final Set<String> _intervalCodes = new LinkedHashSet<>();

	/**
	 * Creates a writer for the given delays.
	 *
	 * @param inController the controller
	 * @param inDelayMap maps each delay to the story in which it appears
	 */
	public QcDelayIntervalTableWriter(TimelineController inController, Map<IDelay, IMoveStory> inDelayMap) {
		_storyManager = inController.getInstance(StoryManager.class);
		_delayMap = inDelayMap;
	}

	@Override
	protected void addColumns() {
		addDateTimeColumn("start time");
		addNumberColumn("duration");
		addStringColumn("detection rule");
		addStringColumn("appears in story");
		addStringColumn("cause of delay");
	}

	@Override
	protected void addData() {
		// Rows follow the map's iteration order. QcDelayFolderWriter passes a HashMap, so that
		// order is not by start time.
		_delayMap.forEach(this::addRow);
	}

	protected void addRow(final IDelay inInterval, final IMoveStory inMoveStory) {
		rowStart();

		addDateCell(inInterval.getStartTime());
		long duration = inInterval.getDurationMillis();
		// Durations above one second are labelled in seconds. Exactly 1,000 ms and below are
		// labelled in milliseconds.
		if (duration > 1_000) {
			addNumberCellWithFormat(duration, toSeconds(duration) + "s");
		} else {
			addNumberCellWithFormat(duration, "%dms");
		}
		addStringCell(inInterval.getIntervalType().name());

		// A delay with a null story still gets its row, with text in place of a link.
		if (inMoveStory == null) {
			addStringCell("no story found");
		} else {
			addLinkToStory(inMoveStory);
		}
		addStringCell(inInterval.getCause().getMessage());

		rowEnd();
	}

	protected void addLinkToStory(final IMoveStory inStory) {
		// The cell is wrapped in single quotes. The link is relative to the page's own folder and
		// uses the story label as both file name and link text.
		_stringBuilder.append("'<a href=\"../stories/");
		_stringBuilder.append(inStory.getLabel()).append(".html\">");
		_stringBuilder.append(inStory.getLabel());
		_stringBuilder.append("</a>'");

		nextCell();
	}

}
