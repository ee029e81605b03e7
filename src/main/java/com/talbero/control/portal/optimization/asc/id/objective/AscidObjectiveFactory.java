/*
 * Assembles the weighted objective used to score ASC imminent dispatch schedules. The builder's
 * root node gets three category children. Each category holds criteria, and each criterion pairs a
 * measure with a linear scaling and a weight, all made by the criterion helper. Every measure
 * reads the snapshot in its constructor to fix its bounds, so the scaling reflects the snapshot's
 * model as it stood when the objective was built; later evaluate calls only supply the result
 * model.
 */
package com.talbero.control.portal.optimization.asc.id.objective;

import com.talbero.control.portal.optimization.asc.id.objective.measures.AgvWaitTimeMaxMeasure;
import com.talbero.control.portal.optimization.asc.id.objective.measures.AgvWaitTimeMeasure;
import com.talbero.control.portal.optimization.asc.id.objective.measures.AscWaitTimeMaxMeasure;
import com.talbero.control.portal.optimization.asc.id.objective.measures.AscWaitTimeMeasure;
import com.talbero.control.portal.optimization.asc.id.objective.measures.IdleTimeMeasure;
import com.talbero.control.portal.optimization.asc.id.objective.measures.JobImbalanceMeasure;
import com.talbero.control.portal.optimization.asc.id.objective.measures.TzWaitMeasure;
import com.talbero.control.portal.optimization.asc.id.objective.measures.UnladenTimeMaxMeasure;
import com.talbero.control.portal.optimization.asc.id.objective.measures.UnladenTimeMeasure;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.objective.BasicCriterion;
import com.talbero.control.portal.optimization.objective.Criterion;
import com.talbero.control.portal.optimization.objective.MaximizeLinearScaling;
import com.talbero.control.portal.optimization.objective.Measure;
import com.talbero.control.portal.optimization.objective.MinimizeLinearScaling;
import com.talbero.control.portal.optimization.objective.MultiCriteriaObjective;
import com.talbero.control.portal.optimization.objective.MultiCriteriaObjectiveBuilder;
import com.talbero.control.portal.optimization.objective.ObjectiveNode;
import com.talbero.control.portal.optimization.objective.Scaling;

public class AscidObjectiveFactory {

  protected static final String MINIMIZE = "minimize";
  protected static final String MAXIMIZE = "maximize";

  /**
   * Builds the first weighted objective for ASC imminent dispatch.
   *
   * @param inSnapshot our snapshot
   * @return this new objective
   */
  public static MultiCriteriaObjective createObjectiveOne(IAscProblemSnapshot inSnapshot) {
    // The string is the objective's name. The three category weights below (.4, .2, .4) add up to
    // 1, and so do the criterion weights inside each category.
    MultiCriteriaObjectiveBuilder builder = new MultiCriteriaObjectiveBuilder("ascid objective 1");

    // Main categories
    ObjectiveNode craneUtilization = builder.getRootNode().createChild("crane utilization", .4);
    //   crane utilization sub-categories
    craneUtilization.addCriterion(criterion(MINIMIZE, new JobImbalanceMeasure(inSnapshot), 0.5));
    craneUtilization.addCriterion(criterion(MINIMIZE, new IdleTimeMeasure(inSnapshot), 0.3));
    craneUtilization.addCriterion(criterion(MINIMIZE, new TzWaitMeasure(inSnapshot), 0.2));

    ObjectiveNode sequenceEfficiency = builder.getRootNode().createChild("sequence efficiency", .2);
    sequenceEfficiency.addCriterion(criterion(MINIMIZE, new UnladenTimeMaxMeasure(inSnapshot), .3));
    sequenceEfficiency.addCriterion(criterion(MINIMIZE, new UnladenTimeMeasure(inSnapshot), .7));

    // All four transfer criteria minimize. The AGV pair carries .7 of this category and the ASC
    // pair carries .3.
    ObjectiveNode transferEfficiency = builder.getRootNode().createChild("transfer efficiency", .4);
    transferEfficiency.addCriterion(criterion(MINIMIZE, new AscWaitTimeMeasure(inSnapshot), .2));
    transferEfficiency.addCriterion(criterion(MINIMIZE, new AscWaitTimeMaxMeasure(inSnapshot), .1));
    transferEfficiency.addCriterion(criterion(MINIMIZE, new AgvWaitTimeMeasure(inSnapshot), .4));
    transferEfficiency.addCriterion(criterion(MINIMIZE, new AgvWaitTimeMaxMeasure(inSnapshot), .3));

    return builder.createObjective();
  }

  /**
   * Picks the scaling from the direction string. Only MAXIMIZE yields MaximizeLinearScaling; any
   * other value, including MINIMIZE, falls through to MinimizeLinearScaling. Every call in
   * createObjectiveOne passes MINIMIZE.
   */
  protected static Criterion criterion(String inMinOrMax,
                                       Measure inMeasure,
                                       double inWeight) {
    // The test compares references, so callers pass the MAXIMIZE constant itself; an equal string
    // built at runtime would take the minimize branch.
    Scaling scaling = (inMinOrMax == MAXIMIZE) ? new MaximizeLinearScaling(inMeasure) : new MinimizeLinearScaling(inMeasure);
    return new BasicCriterion(inMeasure, scaling, inWeight);

  }
}
