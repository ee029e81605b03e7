package com.talbero.control.rise.visualization2;

import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.control.timelines.report.IStringTemplate;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.soln.Solution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes each crane's position per half timeslot as Chart.js line data into the template.
 */
public class YardCraneMotionTableWriter2 {
  public YardCraneMotionTableWriter2(YardCraneProblemData inProblemData, SearchResult inSearchResults) {
    _searchResults = inSearchResults;
    _problemData = inProblemData;
    // Index i in this list is the crane index passed to getCraneMotion, so labels, colors and data
    // line up.
    _orderedCranes = Arrays.asList(inProblemData.getCranes());
  }

  public void write(IStringTemplate inTemplate) {
    Solution solution = _searchResults.getBestSolution();
    YardCraneResults results = (YardCraneResults) solution.getResults();
    int maxAssignedTimeslot = results.getMaxAssignedTimeSlot();

    JsonObject dataNode = new JsonObject();
    dataNode.add("labels", GSON.toJsonTree(getLabels(maxAssignedTimeslot)));
    dataNode.add("datasets", getDatasets(results));
    inTemplate.replace("$YardCraneMotionTableWriter2.data", GSON.toJson(dataNode));
  }


  /**
   * Compute the series of x-coordinate values used by Chartjs for the crane motion timeline.
   *
   * @param inMaxAssignedTimeslot the latest timeslot that a crane move is assigned to
   * @return the list of x-values for the crane motion timeline
   */
  protected List<Double> getLabels(int inMaxAssignedTimeslot) {
    // Two x-values per timeslot (start and midpoint) plus one closing value. For a max slot of 2
    // that gives 0, 0.5, 1, 1.5, 2, 2.5, 3, which is 2*(max+1)+1 = 7 labels.
    List<Double> labels = new ArrayList<>();
    double last = 0.;
    for (int i = 0; i <= inMaxAssignedTimeslot; ++i) {
      labels.add((double) i);
      labels.add(i + .5);
      last = i + .5;
    }
    // If the max slot is negative, the loop is skipped and the list is just [0.5].
    labels.add(last + .5);
    return labels;
  }

  /**
   * Assemble the list of data points for the crane motion timeline.
   *
   * @param results the RISE solution
   * @return the list of data points to be plotted for each crane
   */
  protected JsonArray getDatasets(YardCraneResults results) {
    JsonArray jsonNode = new JsonArray();
    for (int craneIndex = 0; craneIndex < _orderedCranes.size(); craneIndex++) {
      JsonObject data = new JsonObject();
      data.addProperty("label", getLabel(craneIndex));
      // A tension of 0 draws straight segments between the points.
      data.addProperty("lineTension", 0);
      data.addProperty("fill", Boolean.FALSE);
      // Colors repeat every ten cranes; crane 10 is blue again, like crane 0.
      data.addProperty("backgroundColor", COLOR.get(craneIndex % 10));
      data.addProperty("borderColor", COLOR.get(craneIndex % 10));
      data.add("data", GSON.toJsonTree(getData(results, craneIndex)));
      jsonNode.add(data);
    }
    return jsonNode;
  }

  /**
   * Get the label for the given crane.
   *
   * @param inIndex the crane's index
   * @return the label for this crane
   */
  protected String getLabel(Integer inIndex) {
    return _orderedCranes.get(inIndex).getCheName();
  }

  /**
   * Collect the position data points for the given crane.
   *
   * @param results     the result of optimization
   * @param inCraneIndex the crane to process
   * @return the crane's positions per half timeslot
   */
  private List<Long> getData(YardCraneResults results, int inCraneIndex) {
    List<Long> data = new ArrayList<>();
    // Start and intermediate positions are added for every slot and the end position only for the
    // last slot. This gives the same count as getLabels, so point k sits on label k.
    for (int timeSlot = 0; timeSlot <= results.getMaxAssignedTimeSlot(); timeSlot++) {
      data.add(results.getCraneMotion(inCraneIndex, timeSlot).getStartPosition());
      data.add(results.getCraneMotion(inCraneIndex, timeSlot).getIntermediatePosition());
      if (timeSlot == results.getMaxAssignedTimeSlot()) {
        data.add(results.getCraneMotion(inCraneIndex, timeSlot).getEndPosition());
      }
    }
    return data;
  }

  final SearchResult _searchResults;
  final YardCraneProblemData _problemData;
  final List<IRtgCrane> _orderedCranes;

  /**
   * HTML escaping is off, so the JSON goes into the template verbatim.
   */
  private final static Gson GSON = new GsonBuilder()
          .disableHtmlEscaping()
          .setPrettyPrinting()
          .create();

  public static final List<String> COLOR = ImmutableList.of(
          "blue",
          "red",
          "green",
          "Yellow",
          "Aqua",
          "Fuchsia",
          "Navy",
          "Teal",
          "Maroon",
          "black");

}
