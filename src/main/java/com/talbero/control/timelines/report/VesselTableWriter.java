/*
 * Lists every vessel that appears in any story as a one-column Google table of HTML links, each
 * pointing to a page named after the vessel. Names are gathered into a set so each vessel appears
 * once, and stories without a vessel are skipped before escaping.
 */
package com.talbero.control.timelines.report;

import com.google.common.html.HtmlEscapers;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.StoryManager;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

public class VesselTableWriter extends AbstractGoogleTableWriter {
	private TimelineController _controller;
	
	public VesselTableWriter(TimelineController inController) {
		_controller = inController;
	}
	
	@Override
	protected void addColumns() {
		addStringColumn("Vessel Name");
	}

	@Override
	protected void addData() {
		final Collection<IMoveStory> stories = _controller.getInstance(StoryManager.class).getAllStories();
		Set<String> vesselNames = stories.stream().map(e -> e.getVessel()).collect(Collectors.toSet());
		for (String vesselName : vesselNames) {
			if (vesselName == null) {
				continue;
			}
			
			rowStart();
			addStringCell(getHtmlLoc(vesselName));
			rowEnd();
		}
	}
	
	/**
	 * The same escaped name serves as file name and link text, e.g. A&B links to A&amp;B.html,
	 * which the browser reads back as A&B.html.
	 */
	private static String getHtmlLoc(final String inVesselName) {
		final String escapedName = HtmlEscapers.htmlEscaper().escape(inVesselName);
		return "<a href=\"" + escapedName + ".html\">" + escapedName + "</a>";
	}
}
