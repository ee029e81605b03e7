/*
 * Fills an HTML template for one vessel, picking stories by comparing each story's vessel with the
 * given name. makeReplacements substitutes the vessel name, then lets each table and chart writer
 * insert its output into this template under its own placeholder key: story counts, discharge and
 * load pie charts, a stacked column chart of QC delays, and a table of stories that have a QC
 * delay. All story data comes from the StoryManager held by the controller.
 */
package com.talbero.control.timelines.report;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.StoryManager;
import com.talbero.control.timelines.story.StoryType;

import java.io.StringWriter;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Analysis for a single vessel.
 * 
 *
 */
public class VesselAnalysisHtmlBuilder extends AbstractFileTemplate {
	private static final Logger LOGGER = Logger.getLogger(VesselAnalysisHtmlBuilder.class);
	private String _vesselName;
	
	private TimelineController _controller;

	/**
	 * Constructor.
	 */
	public VesselAnalysisHtmlBuilder(TimelineController inController, String inVesselName) {
		_controller = inController;
		_vesselName = inVesselName;
	}

	@Override
	protected void makeReplacements(StringWriter inWriter) {
		replaceAll("$VesselName", _vesselName);
		writeStoryCounts();
		writeDelayColumnChart();
		writeDelayTable();
	}

	/**
	 * Writes a stacked column chart of the QC delays of this vessel's stories.
	 */
	protected void writeDelayColumnChart() {
		StoryManager storyManager = _controller.getInstance(StoryManager.class);
		// Merges the QC delay intervals of every story of this vessel into one list; a story whose
		// vessel is null never matches because the comparison starts from the vessel name.
		final List<IInterval> delays = storyManager.getAllStories().stream()
				.filter(s -> _vesselName.equals(s.getVessel()))
				.flatMap(s -> s.getQcDelays().stream())
				.collect(Collectors.toList());
		TimeIntervalStackedColumnChart chart = new TimeIntervalStackedColumnChart(_controller);
		chart.setTemplateKey("$DelaysColumnChart");
		chart.setIntervals(delays);
		chart.write(this);
	}
	
	/**
	 * Writes a table of the QC delays of this vessel's stories.
	 */
	protected void writeDelayTable() {
		new QcTopDelayTableWriter(_controller, Integer.MAX_VALUE)
				.withStoryPredicate(s -> s.hasQcDelay() && _vesselName.equals(s.getVessel())).write(this);
	}

	protected void writeStoryCounts() {
		StoryManager storyManager = _controller.getInstance(StoryManager.class);
		final Collection<IMoveStory> allStories = storyManager.getAllStories();
		// Removes other vessels' stories, in place, from the collection getAllStories returned, so
		// the table and both pie charts below see only this vessel.
		Iterables.removeIf(allStories, s -> !_vesselName.equals(s.getVessel()));
		
		final StoryCountsTableWriter table = new StoryCountsTableWriter(_controller);
		table.setShowQcColumn(true);
		table.setStories(allStories);
		table.write(this);
		
		// Pie charts. Two sets: for discharge and load
		List<IMoveStory> dischargeStories = FluentIterable.from(allStories).filter(StoryType.VESSEL_DSCH).toList();
		List<IMoveStory> loadStories = FluentIterable.from(allStories).filter(StoryType.VESSEL_LOAD).toList();
		
		final StoryCountsPieChart chart = new StoryCountsPieChart(_controller);		
		chart.setStories(dischargeStories);
		chart.setTemplateKey("$DischargeStoryPieChart");
		chart.write(this);
		
		final StoryCountsPieChart chart2 = new StoryCountsPieChart(_controller);		
		chart2.setStories(loadStories);
		chart2.setTemplateKey("$LoadStoryPieChart");
		chart2.write(this);
		
	}

	@Override
	protected String getTemplateLocation() {
		return "testdata/timelines/vessel_template.html";
	}

}
