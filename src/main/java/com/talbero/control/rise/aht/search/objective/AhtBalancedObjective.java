package com.talbero.control.rise.aht.search.objective;

import com.talbero.control.rise.aht.model.IAhtProblemData;
import com.talbero.control.rise.aht.model.IPreferenceProvider;
import com.talbero.optimization.rise.objective.ObjectiveBuilder;
import com.talbero.optimization.rise.objective.measure.Measure;
import com.talbero.optimization.rise.objective.multi.MultiValueObjectiveParts;
import com.talbero.optimization.rise.objective.multi.ObjectiveHierarchy;

import java.util.OptionalDouble;

import org.apache.log4j.Logger;

/**
 * Optimization Objective for AHT workers, specifying goals and relative importance.
 * This defines a hierarchy of measures for driving the search of optimum AHT work plans. Measure weights are
 * taken from the preference provider.
 */
public class AhtBalancedObjective {


    private static final Logger LOGGER = Logger.getLogger(AhtBalancedObjective.class);


    public static final String NAME = "ahtBalancedObjective";

    /**
     * Node for level of service goals.
     */
    public static final String NODE_LEVEL_OF_SERVICE = "level of service";

    /**
     * Node For managing priorities by individual queue
     */
    public static final String NODE_BY_QUEUE = "by queue";

    /**
     * Node For managing priorities by priority level
     */
    public static final String NODE_BY_PRIORITY = "by priority";


    /**
     * Node representing AGV utilization in different forms, such as
     * number of AGVs used.
     */
    public static final String NODE_AGV_UTILIZATION = "agv utilization";


    /**
     * Node for driving AGVs around efficiently and minimize dead or unladen driving.
     */
    public static final String NODE_UNLADEN_TRAVEL = "unladen travel";

    /**
     * Node for managing opposition sorts of measures, such as nagging workers to finish
     * tasks that they haven't gotten around to yet.
     */
    public static final String NODE_OPPOSITION_TO_WORK = "opposition to work";


    protected final IAhtProblemData _data;
    protected final IPreferenceProvider _prefProvider;

    protected final ObjectiveHierarchy _hierarchy;
    protected final MultiValueObjectiveParts _parts;



    /**
     * The preference provider is read once here, and the parts are created before the hierarchy
     * because the hierarchy is built over them.
     */
    public AhtBalancedObjective(final IAhtProblemData inData) {
        _data = inData;
        _prefProvider = inData.getPreferenceProvider();

        _parts = new MultiValueObjectiveParts();
        _hierarchy = new ObjectiveHierarchy(_parts);
    }



    /**
     * The hierarchy nodes are created before any measures are added under them, and the objective
     * is built last. Each call runs every step again against the same _parts and _hierarchy
     * fields.
     */
    public ObjectiveBuilder getObjective() {
        createHierarchy();
        addPriorityMeasures();
        addQueueMeasures();
        addUnladenTravelMeasures();
        addOppositionToWorkMeasures();

        return createObjective();
    }


    protected void addUnladenTravelMeasures() {
    }


    protected ObjectiveBuilder createObjective() {
        return null;
    }

    protected ObjectiveHierarchy.Node addNode(String inParent, String inNodeName, double inDefaultWeight) {
        return null;
    }

    protected void addOppositionToWorkMeasures() {

    }


    protected void addPriorityMeasures() {
    }


    protected void addQueueMeasures() {
    }


    protected void createHierarchy() {
    }

    /**
     * The weight is looked up by the name of the measure's key, so a measure's key name must match
     * the node name used in the preferences.
     */
    protected OptionalDouble getMeasureWeight(final Measure inMeasure) {
        return _prefProvider.getNodeWeight(inMeasure.getKey().getName());
    }


}
