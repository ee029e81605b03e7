package com.talbero.control.timelines.report;

import com.google.common.collect.Iterables;
import com.google.common.html.HtmlEscapers;
import com.google.common.io.Files;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.StoryManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;

/**
 * Writes html files that redirect to a unit story.
 *
 */
public class UnitRedirectHtmlWriter {
	
	private final TimelineController _controller;
	private final StoryManager _storyManager;
	/**
	 * One buffer is reused for every unit. writeHtml fills it and writeFile writes and empties it,
	 * so the two must run in that order, one unit at a time.
	 */
	private final StringBuilder _sb	= new StringBuilder(512);
	private File _outputDir;
	
	/**
	 * Constructor
	 * @param inController - controller
	 */
	public UnitRedirectHtmlWriter(TimelineController inController) {
		_controller = inController;
		_storyManager = inController.getInstance(StoryManager.class);
	}
	
	/**
	 * write unit redirect files.
	 * @throws IOException - error during IO writing
	 */
	public void writeUnitRedirects() throws IOException {
		// createFileForUnit resolves against this directory, so it has to be set before any file
		// is written.
		_outputDir = makeOutputDirectory();
		for (String unit : _storyManager.getAllUnitsWithStories()) {
			writeHtml(unit);
			writeFile(unit);
		}
	}
	
	/**
	 * Writes HTML to _sb for the given unit
	 * @param inUnit - unit
	 * @throws IOException - error during IO writing
	 */
	protected void writeHtml(String inUnit) throws IOException {
		Collection<IMoveStory> stories = _storyManager.getStoriesForUnit(inUnit);
		_sb.append("<html>").append(System.lineSeparator());
		_sb.append("<head>").append(System.lineSeparator());
		// Exactly one story gives an immediate redirect (delay 0) to it. With no stories the page
		// shows only the unit heading. With several it lists links and does not redirect.
		if (stories.size() == 1) {
			IMoveStory redirectStory = Iterables.getOnlyElement(stories);
			_sb.append("<meta http-equiv=\"refresh\" content=\"0; url=");
			urlForStory(redirectStory);
			_sb.append("\">").append(System.lineSeparator());
		}
		_sb.append("</head>").append(System.lineSeparator());
		_sb.append("<body>").append(System.lineSeparator());
		_sb.append("<h3>").append(HtmlEscapers.htmlEscaper().escape(String.valueOf(inUnit))).append("</h3>").append(System.lineSeparator());
		if (stories.size() > 1) {
			_sb.append("there are ").append(stories.size()).append(" stories for this unit:").append("<BR>").append(System.lineSeparator());
		}
		for (IMoveStory story : stories) {
			linkForStory(story);
			_sb.append("<BR>").append(System.lineSeparator());
		}
		_sb.append("</body></html>");
	}
	
	/**
	 * Write the string in the buffer to a file for the unit
	 * @param inUnitId - unit id
	 * @throws IOException - error during IO writing
	 */
	protected void writeFile(String inUnitId) throws IOException {
		File file = createFileForUnit(inUnitId);
		Files.write(_sb.toString(), file, Charset.defaultCharset());
		// Cleared only after the write succeeds, so the next unit starts from an empty buffer.
		_sb.setLength(0);
	}
	
	/**
	 * Create a file for the given unit.
	 * @param inUnit - unit
	 * @return File for writing
	 */
	protected File createFileForUnit(String inUnit) {
		// The file name is the unit id plus ".html", placed in the redirect directory.
		return new File(_outputDir, inUnit + ".html");
	}
	
	/**
	 * Link for the given story
	 * @param inMoveStory
	 */
	protected void linkForStory(IMoveStory inMoveStory) {
		_sb.append("<a href=\"");
		urlForStory(inMoveStory);
		_sb.append("\">");
		_sb.append(HtmlEscapers.htmlEscaper().escape(String.valueOf(inMoveStory.getLabel())));
		_sb.append("</a>");
	}
	
	/**
	 * Generate url for story.
	 * @param inMoveStory
	 */
	protected void urlForStory(IMoveStory inMoveStory) {
		// Resolved from the redirect directory, this points at the stories directory beside it
		// under the controller's output directory. The label is HTML-escaped for the attribute.
		_sb.append("../stories/").append(HtmlEscapers.htmlEscaper().escape(String.valueOf(inMoveStory.getLabel()))).append(".html");
	}
	
	private File makeOutputDirectory() throws IOException {
		File redirectDir = new File(_controller.getOutputDir(), "redirect");
		// mkdirs returns false for a directory that already exists, hence the exists check first.
		if (!redirectDir.exists()) {
			if (!redirectDir.mkdirs()) {
				throw new IOException("cannot locate or create " + redirectDir);
			}
		}
		return redirectDir;
	}

}
