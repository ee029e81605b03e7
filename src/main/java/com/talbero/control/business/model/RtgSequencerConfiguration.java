/*
 * Builds, serializes and restores the configuration of an RTG sequencer: a strategy name, groups
 * of typed and localized operational properties, and a weighted tree of objectives.
 * getSystemDefault assembles the default instance. Its property values come from a
 * BasicRtgConfigStrategy and its weights are fixed numbers, and each property or objective passes
 * through buildPersistentProperty or buildObjectiveNode. Those builders look the key up in static
 * maps of metafield ids, then fill in the type, labels and help text from the metafield dictionary
 * in the current user's locale. fromJsonArray rebuilds an instance from a three-element JSON
 * array, and getPersistableSequencerConfiguration flattens one into a single JSON object of
 * property values and objective weights.
 */
package com.talbero.control.business.model;

import com.google.common.collect.TreeTraverser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.PersistentProperty;
import com.talbero.argo.business.model.PropertyGroup;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.business.rtg.RtgConfigurationUtils;
import com.talbero.control.portal.optimization.rtg.config.BasicRtgConfigStrategy;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.IMetafieldDictionary;
import com.talbero.framework.metafields.Metafield;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValidationEntry;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.internationalization.IMessageTranslatorProvider;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.internationalization.PropertyKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mutable holder that is built empty and filled through setters, either by getSystemDefault or by
 * fromJsonArray. An empty instance has no property groups, no objective root and the default
 * strategy name. Getters return the stored objects directly, except for the property group list,
 * which is handed out as a read-only view.
 */
public class RtgSequencerConfiguration {

    public static final String ADVANCED_MEASURES_SETTING_NAME = "Enable.Advanced.Rtg.Sequencer.Measures";

    public List<PropertyGroup> getPropertyGroups() {
        // The view is read-only but live: it wraps the same backing list that setPropertyGroups
        // refills in place, so a caller holding it sees later changes. Any attempt to add or
        // remove through it throws UnsupportedOperationException.
        return Collections.unmodifiableList(_propertyGroups);
    }

    public void setPropertyGroups(List<PropertyGroup> inPropertyGroups) {
        // Clears and refills instead of reassigning, because _propertyGroups is final and views
        // already handed out by getPropertyGroups must keep showing the current contents. The
        // groups are copied into the internal list, so later changes to the argument list do not
        // reach this object. A null argument throws NullPointerException after the clear, leaving
        // the groups empty.
        _propertyGroups.clear();
        _propertyGroups.addAll(inPropertyGroups);
    }

    public void addToPropertyGroups(@NotNull PropertyGroup inPropertyGroup) {
        // Appends without looking for an existing group of the same name. Property keys that end
        // up repeated across groups make getPersistableSequencerConfiguration throw.
        _propertyGroups.add(inPropertyGroup);
    }

    public ObjectiveNode getObjectiveRoot() {
        return _objectiveRoot;
    }

    public void setObjectiveRoot(ObjectiveNode inObjectiveRoot) {
        // Accepts null, but getPersistableSequencerConfiguration dereferences the root, so a root
        // must be set before that method is called.
        _objectiveRoot = inObjectiveRoot;
    }

    public String getStrategyName() {
        return _strategyName;
    }

    public void setStrategyName(String inStrategyName) {
        _strategyName = inStrategyName;
    }

    /**
     * Assembles a fresh default configuration on each call, so callers may change the result
     * without affecting later calls. Every property value is read from DEFAULT_STRATEGY. The
     * strategy name is not set here, so it stays at DEFAULT_RTG_STRATEGY_NAME from the field
     * initializer. Which objective leaves appear depends on the advanced-measures switch at the
     * moment of the call.
     */
    public static RtgSequencerConfiguration getSystemDefault() {
        RtgSequencerConfiguration defaultRtgSequencerConfiguration = new RtgSequencerConfiguration();

        LOGGER.debug("Getting system default RtgSequencerConfiguration...");

        // Property groups
        PropertyGroup operationalParameters = new PropertyGroup("Operational parameters");

        // One variable is reassigned for each property, and each property is added right after it
        // is built, so the list order is the order of the calls below.
        List<PersistentProperty> operationalParametersProperties = new ArrayList<>();
        PersistentProperty persistentProperty;

        persistentProperty = buildPersistentProperty("timeHorizonMins", DEFAULT_STRATEGY.getTimeHorizonMins());
        operationalParametersProperties.add(persistentProperty);

        persistentProperty = buildPersistentProperty("craneMinimumSeparationDistanceM", DEFAULT_STRATEGY.getCraneMinimumSeparationDistanceM());
        operationalParametersProperties.add(persistentProperty);

        // Nullable defaults are turned into 0L first, because Collectors.toMap in
        // getPersistableSequencerConfiguration throws NullPointerException on a null value. For
        // example, a strategy returning null here yields a property whose value is 0.
        persistentProperty = buildPersistentProperty("minutesForFirstRoadMoveBecomesUrgent", getNullableDefaultValue(DEFAULT_STRATEGY.getMinutesForFirstRoadMoveBecomesUrgent()));
        operationalParametersProperties.add(persistentProperty);

        persistentProperty = buildPersistentProperty("minutesForSubsequentRoadMoveBecomesUrgent", getNullableDefaultValue(DEFAULT_STRATEGY.getMinutesForSubsequentRoadMoveBecomesUrgent()));
        operationalParametersProperties.add(persistentProperty);

        persistentProperty = buildPersistentProperty("maxEcn4Jobs", DEFAULT_STRATEGY.getMaxEcn4Jobs());
        operationalParametersProperties.add(persistentProperty);

        persistentProperty = buildPersistentProperty("isOfflineCraneAnObstacle", DEFAULT_STRATEGY.isOfflineCraneAnObstacle());
        operationalParametersProperties.add(persistentProperty);

        persistentProperty = buildPersistentProperty("isCheLivePositionCacheEnabled", DEFAULT_STRATEGY.isCheLivePositionCacheEnabled());
        operationalParametersProperties.add(persistentProperty);

        operationalParameters.setProperties(operationalParametersProperties);

        PropertyGroup mixedOperationsParameters = new PropertyGroup("Mixed operations (manned and unmanned)");

        List<PersistentProperty> mixedOperationsParametersProperties = new ArrayList<>();

        // This is the one property that buildPersistentProperty gives an extra allowedValues
        // validation, listing the currently allowed pools.
        persistentProperty = buildPersistentProperty("chePoolNames", DEFAULT_STRATEGY.getChePoolNames());
        mixedOperationsParametersProperties.add(persistentProperty);

        persistentProperty = buildPersistentProperty("wiQueryRestrictedByCheZone", DEFAULT_STRATEGY.isWiQueryRestrictedByCheZone());
        mixedOperationsParametersProperties.add(persistentProperty);

        persistentProperty = buildPersistentProperty("isMixedSequencingEnabled", DEFAULT_STRATEGY.isMixedSequencingEnabled());
        mixedOperationsParametersProperties.add(persistentProperty);

        persistentProperty = buildPersistentProperty("sendLaneChangePlanDispatchMessage", DEFAULT_STRATEGY.isSendLaneChangePlanDispatchMessage());
        mixedOperationsParametersProperties.add(persistentProperty);

        mixedOperationsParameters.setProperties(mixedOperationsParametersProperties);

        PropertyGroup optimizationEngineParameters = new PropertyGroup("Optimization engine parameters");

        List<PersistentProperty> optimizationEngineParametersProperties = new ArrayList<>();

        persistentProperty = buildPersistentProperty("searchRuntimeMillis", DEFAULT_STRATEGY.getSearchRuntimeMillis());
        optimizationEngineParametersProperties.add(persistentProperty);

        persistentProperty = buildPersistentProperty("searchThreadCount", DEFAULT_STRATEGY.getSearchThreadCount());
        optimizationEngineParametersProperties.add(persistentProperty);

        optimizationEngineParameters.setProperties(optimizationEngineParametersProperties);

        // Groups are appended in this order, which is the order in which getPropertyGroups and
        // toJson report them.
        defaultRtgSequencerConfiguration.addToPropertyGroups(operationalParameters);
        defaultRtgSequencerConfiguration.addToPropertyGroups(mixedOperationsParameters);
        defaultRtgSequencerConfiguration.addToPropertyGroups(optimizationEngineParameters);

        // Objective weights
        ObjectiveNode rootNode = buildObjectiveNode("root", 1.0, "", "", Collections.emptyList());

        // The three top-level weights are 50, 30 and 20, which sum to 100. Deeper levels are not
        // scaled to any total; for example, the terminal operations children weigh 80, 40 and 40.
        ObjectiveNode tO = buildTerminalOperationsSubtree();

        ObjectiveNode yCE = buildYardCraneEfficiencySubtree();

        ObjectiveNode hTE = buildHorizontalTransportEfficiencySubtree();

        rootNode.addChild(tO);
        rootNode.addChild(yCE);
        rootNode.addChild(hTE);

        defaultRtgSequencerConfiguration.setObjectiveRoot(rootNode);

        LOGGER.debug("CRUI-RTG_SEQUENCER: Returning default rtg sequencer configuration: <<<" + defaultRtgSequencerConfiguration.toJson() + ">>>");

        return defaultRtgSequencerConfiguration;
    }

    /**
     * Builds the terminal operations branch, weight 50, in three layers. The top layer holds
     * grouping nodes with no type or preference. Below them are nodes typed "priority set" or
     * "preferred sequence". The bottom layer holds leaf measures with preference "minimize", every
     * one of which is in ADVANCED_SEQUENCER_MEASURES, so whether those leaves are built depends on
     * the advanced-measures switch.
     */
    private static ObjectiveNode buildTerminalOperationsSubtree() {
        ObjectiveNode tO = RtgSequencerConfiguration.buildObjectiveNode("terminal operations", 50.0, "", "", Collections.emptyList());

        // Urgent moves weighs 80 and splits evenly across its three priority-set children, which
        // weigh 50 each.
        ObjectiveNode tO1 = RtgSequencerConfiguration.buildObjectiveNode("urgent moves", 80.0, "", "", Collections.emptyList());

        // Each "priority set" node gets a single "sum of time slots" leaf weighted 20, named after
        // its parent with a "sum of time slots - " prefix. The same pattern repeats for every
        // priority-set node in this class.
        ObjectiveNode tO11 = RtgSequencerConfiguration.buildObjectiveNode("move marked for priority fetch", 50.0, "priority set", "", Collections.emptyList());
        ObjectiveNode tO111 = RtgSequencerConfiguration.buildObjectiveNode("sum of time slots - move marked for priority fetch", 20.0, "", "minimize", Collections.emptyList());
        tO11.addChild(tO111);

        ObjectiveNode tO12 = RtgSequencerConfiguration.buildObjectiveNode("inbound reefer moves", 50.0, "priority set", "", Collections.emptyList());
        ObjectiveNode tO121 = RtgSequencerConfiguration.buildObjectiveNode("sum of time slots - inbound reefer moves", 20.0, "", "minimize", Collections.emptyList());
        tO12.addChild(tO121);

        ObjectiveNode tO13 = RtgSequencerConfiguration.buildObjectiveNode("urgent road moves", 50.0, "priority set", "", Collections.emptyList());
        ObjectiveNode tO131 = RtgSequencerConfiguration.buildObjectiveNode("sum of time slots - urgent road moves", 20.0, "", "minimize", Collections.emptyList());
        tO13.addChild(tO131);

        tO1.addChild(tO11);
        tO1.addChild(tO12);
        tO1.addChild(tO13);

        ObjectiveNode tO2 = RtgSequencerConfiguration.buildObjectiveNode("follow preferred sequences", 40.0, "", "", Collections.emptyList());

        // Each "preferred sequence" node gets two minimized leaves weighted 50 each: a maximum
        // violation and a violation count. Here vessel discharges by emt weigh 20 against 80 for
        // vessel loads by emt.
        ObjectiveNode tO21 = RtgSequencerConfiguration.buildObjectiveNode("order vessel discharges by emt", 20.0, "preferred sequence", "", Collections.emptyList());
        ObjectiveNode tO211 = RtgSequencerConfiguration.buildObjectiveNode("max sequence violation - order vessel discharges by emt", 50.0, "", "minimize", Collections.emptyList());
        ObjectiveNode tO212 = RtgSequencerConfiguration.buildObjectiveNode("sequence violation count - order vessel discharges by emt", 50.0, "", "minimize", Collections.emptyList());
        tO21.addChild(tO211);
        tO21.addChild(tO212);

        ObjectiveNode tO22 = RtgSequencerConfiguration.buildObjectiveNode("order vessel loads by emt", 80.0, "preferred sequence", "", Collections.emptyList());
        ObjectiveNode tO221 = RtgSequencerConfiguration.buildObjectiveNode("max sequence violation - order vessel loads by emt", 50.0, "", "minimize", Collections.emptyList());
        ObjectiveNode tO222 = RtgSequencerConfiguration.buildObjectiveNode("sequence violation count - order vessel loads by emt", 50.0, "", "minimize", Collections.emptyList());
        tO22.addChild(tO221);
        tO22.addChild(tO222);

        tO2.addChild(tO21);
        tO2.addChild(tO22);

        // Within this group vessel loads weigh 100, while the other eight move kinds weigh 50
        // each.
        ObjectiveNode tO3 = RtgSequencerConfiguration.buildObjectiveNode("prioritize by move kind", 40.0, "", "", Collections.emptyList());

        ObjectiveNode tO31 = RtgSequencerConfiguration.buildObjectiveNode("vessel loads", 100.0, "priority set", "", Collections.emptyList());
        ObjectiveNode tO311 = RtgSequencerConfiguration.buildObjectiveNode("sum of time slots - vessel loads", 20.0, "", "minimize", Collections.emptyList());
        tO31.addChild(tO311);

        ObjectiveNode tO32 = RtgSequencerConfiguration.buildObjectiveNode("gate deliveries", 50.0, "priority set", "", Collections.emptyList());
        ObjectiveNode tO321 = RtgSequencerConfiguration.buildObjectiveNode("sum of time slots - gate deliveries", 20.0, "", "minimize", Collections.emptyList());
        tO32.addChild(tO321);

        ObjectiveNode tO33 = RtgSequencerConfiguration.buildObjectiveNode("gate receivals", 50.0, "priority set", "", Collections.emptyList());
        ObjectiveNode tO331 = RtgSequencerConfiguration.buildObjectiveNode("sum of time slots - gate receivals", 20.0, "", "minimize", Collections.emptyList());
        tO33.addChild(tO331);

        ObjectiveNode tO34 = RtgSequencerConfiguration.buildObjectiveNode("rail discharges", 50.0, "priority set", "", Collections.emptyList());
        ObjectiveNode tO341 = RtgSequencerConfiguration.buildObjectiveNode("sum of time slots - rail discharges", 20.0, "", "minimize", Collections.emptyList());
        tO34.addChild(tO341);

        ObjectiveNode tO35 = RtgSequencerConfiguration.buildObjectiveNode("rail loads", 50.0, "priority set", "", Collections.emptyList());
        ObjectiveNode tO351 = RtgSequencerConfiguration.buildObjectiveNode("sum of time slots - rail loads", 20.0, "", "minimize", Collections.emptyList());
        tO35.addChild(tO351);

        ObjectiveNode tO36 = RtgSequencerConfiguration.buildObjectiveNode("vessel discharges", 50.0, "priority set", "", Collections.emptyList());
        ObjectiveNode tO361 = RtgSequencerConfiguration.buildObjectiveNode("sum of time slots - vessel discharges", 20.0, "", "minimize", Collections.emptyList());
        tO36.addChild(tO361);

        ObjectiveNode tO37 = RtgSequencerConfiguration.buildObjectiveNode("yard moves (intrastack)", 50.0, "priority set", "", Collections.emptyList());
        ObjectiveNode tO371 = RtgSequencerConfiguration.buildObjectiveNode("sum of time slots - yard moves (intrastack)", 20.0, "", "minimize", Collections.emptyList());
        tO37.addChild(tO371);

        ObjectiveNode tO38 = RtgSequencerConfiguration.buildObjectiveNode("yard moves (inbound)", 50.0, "priority set", "", Collections.emptyList());
        ObjectiveNode tO381 = RtgSequencerConfiguration.buildObjectiveNode("sum of time slots - yard moves (inbound)", 20.0, "", "minimize", Collections.emptyList());
        tO38.addChild(tO381);

        ObjectiveNode tO39 = RtgSequencerConfiguration.buildObjectiveNode("yard moves (outbound)", 50.0, "priority set", "", Collections.emptyList());
        ObjectiveNode tO391 = RtgSequencerConfiguration.buildObjectiveNode("sum of time slots - yard moves (outbound)", 20.0, "", "minimize", Collections.emptyList());
        tO39.addChild(tO391);

        tO3.addChild(tO31);
        tO3.addChild(tO32);
        tO3.addChild(tO33);
        tO3.addChild(tO34);
        tO3.addChild(tO35);
        tO3.addChild(tO36);
        tO3.addChild(tO37);
        tO3.addChild(tO38);
        tO3.addChild(tO39);

        // The three sub-groups are attached only after all their own children are in place, and
        // the finished branch is returned to getSystemDefault.
        tO.addChild(tO1);
        tO.addChild(tO2);
        tO.addChild(tO3);
        return tO;
    }

    /**
     * Builds the yard crane efficiency branch, weight 30. None of its nodes has a type. Its leaves
     * mix "minimize" and "maximize" preferences, and every leaf name is in
     * ADVANCED_SEQUENCER_MEASURES.
     */
    private static ObjectiveNode buildYardCraneEfficiencySubtree() {
        ObjectiveNode yCE = buildObjectiveNode("yard crane efficiency", 30.0, "", "", Collections.emptyList());

        ObjectiveNode yCE1 = buildObjectiveNode("even work distribution", 40.0, "", "", Collections.emptyList());
        ObjectiveNode yCE11 = buildObjectiveNode("max assigned time slot", 60.0, "", "minimize", Collections.emptyList());
        yCE1.addChild(yCE11);

        ObjectiveNode yCE12 = buildObjectiveNode("workload ratio", 40.0, "", "minimize", Collections.emptyList());
        yCE1.addChild(yCE12);

        // Efficient crane movement is the heaviest child here at 80, against 40, 40, 10 and 0 for
        // the others. It holds three sub-groups, each with two or three leaves of its own.
        ObjectiveNode yCE2 = buildObjectiveNode("efficient crane movement", 80.0, "", "", Collections.emptyList());

        ObjectiveNode yCE21 = buildObjectiveNode("avoid changing blocks", 50.0, "", "", Collections.emptyList());
        ObjectiveNode yCE211 = buildObjectiveNode("number of block transitions", 100.0, "", "minimize", Collections.emptyList());
        yCE21.addChild(yCE211);

        ObjectiveNode yCE212 = buildObjectiveNode("number of block reassignments", 50.0, "", "minimize", Collections.emptyList());
        yCE21.addChild(yCE212);

        ObjectiveNode yCE213 = buildObjectiveNode("unladen travel distance (between blocks)", 50.0, "", "minimize", Collections.emptyList());
        yCE21.addChild(yCE213);

        ObjectiveNode yCE22 = buildObjectiveNode("avoid repositioning idle cranes", 30.0, "", "", Collections.emptyList());
        ObjectiveNode yCE221 = buildObjectiveNode("total number of repositions across all cranes", 60.0, "", "minimize", Collections.emptyList());
        yCE22.addChild(yCE221);

        ObjectiveNode yCE222 = buildObjectiveNode("total distance of repositions across all cranes", 30.0, "", "minimize", Collections.emptyList());
        yCE22.addChild(yCE222);

        ObjectiveNode yCE23 = buildObjectiveNode("reduce unladen drives within the block", 20.0, "", "", Collections.emptyList());
        ObjectiveNode yCE231 = buildObjectiveNode("total number of row transitions", 40.0, "", "minimize", Collections.emptyList());
        yCE23.addChild(yCE231);

        ObjectiveNode yCE232 = buildObjectiveNode("unladen travel distance (within blocks)", 40.0, "", "minimize", Collections.emptyList());
        yCE23.addChild(yCE232);

        yCE2.addChild(yCE21);
        yCE2.addChild(yCE22);
        yCE2.addChild(yCE23);

        // First move ready and its leaf prefer "maximize", so a higher measured value is the goal
        // for this leaf, unlike the minimized leaves around it.
        ObjectiveNode yCE3 = buildObjectiveNode("first move ready", 40.0, "", "", Collections.emptyList());
        ObjectiveNode yCE31 = buildObjectiveNode("favor first moves ready for dispatch", 100.0, "", "maximize", Collections.emptyList());
        yCE3.addChild(yCE31);

        ObjectiveNode yCE4 = buildObjectiveNode("spreader change", 10.0, "", "", Collections.emptyList());
        ObjectiveNode yCE41 = buildObjectiveNode("total number of spreader changes", 50.0, "", "minimize", Collections.emptyList());
        yCE4.addChild(yCE41);

        // Schedule stability is built with weight 0, so the node and its leaf are present in the
        // tree with a zero weight.
        ObjectiveNode yCE5 = buildObjectiveNode("schedule stability", 0.0, "", "", Collections.emptyList());
        ObjectiveNode yCE51 = buildObjectiveNode("keep previously assigned initial move", 50.0, "", "maximize", Collections.emptyList());
        yCE5.addChild(yCE51);

        yCE.addChild(yCE1);
        yCE.addChild(yCE2);
        yCE.addChild(yCE3);
        yCE.addChild(yCE4);
        yCE.addChild(yCE5);
        return yCE;
    }

    /**
     * Builds the horizontal transport branch, weight 20. It has three preferred-sequence nodes,
     * each with a max-violation leaf and a count leaf, plus one priority-set node. Order road
     * moves by yard entry time is built with weight 0, like schedule stability.
     */
    private static ObjectiveNode buildHorizontalTransportEfficiencySubtree() {
        ObjectiveNode hTE = buildObjectiveNode("horizontal transport efficiency", 20.0, "", "", Collections.emptyList());

        ObjectiveNode hTE1 = buildObjectiveNode("order road moves by truck arrival", 30.0, "preferred sequence", "", Collections.emptyList());
        ObjectiveNode hTE11 = buildObjectiveNode("max sequence violation - order road moves by truck arrival", 50.0, "", "minimize", Collections.emptyList());
        hTE1.addChild(hTE11);

        ObjectiveNode hTE12 = buildObjectiveNode("sequence violation count - order road moves by truck arrival", 50.0, "", "minimize", Collections.emptyList());
        hTE1.addChild(hTE12);

        ObjectiveNode hTE2 = buildObjectiveNode("service moves with a dispatched truck", 60.0, "priority set", "", Collections.emptyList());
        ObjectiveNode hTE21 = buildObjectiveNode("sum of time slots - service moves with a dispatched truck", 20.0, "", "minimize", Collections.emptyList());
        hTE2.addChild(hTE21);

        ObjectiveNode hTE3 = buildObjectiveNode("order internal moves by truck arrival", 30.0, "preferred sequence", "", Collections.emptyList());
        ObjectiveNode hTE31 = buildObjectiveNode("max sequence violation - order internal moves by truck arrival", 50.0, "", "minimize", Collections.emptyList());
        hTE3.addChild(hTE31);

        ObjectiveNode hTE32 = buildObjectiveNode("sequence violation count - order internal moves by truck arrival", 50.0, "", "minimize", Collections.emptyList());
        hTE3.addChild(hTE32);

        ObjectiveNode hTE4 = buildObjectiveNode("order road moves by yard entry time", 0.0, "preferred sequence", "", Collections.emptyList());
        ObjectiveNode hTE41 = buildObjectiveNode("max sequence violation - order road moves by yard entry time", 50.0, "", "minimize", Collections.emptyList());
        hTE4.addChild(hTE41);

        ObjectiveNode hTE42 = buildObjectiveNode("sequence violation count - order road moves by yard entry time", 50.0, "", "minimize", Collections.emptyList());
        hTE4.addChild(hTE42);

        hTE.addChild(hTE1);
        hTE.addChild(hTE2);
        hTE.addChild(hTE3);
        hTE.addChild(hTE4);
        return hTE;
    }

    /**
     * Gson writes the instance fields under their Java names, _propertyGroups, _objectiveRoot and
     * _strategyName, as one JSON object. Static fields are skipped, and a null objective root is
     * omitted by Gson's default. The output is not the three-element array that fromJsonArray
     * reads, and renaming a field changes it.
     */
    public String toJson() {
        Gson gson = new GsonBuilder()
                .create();

        return gson.toJson(this);
    }

    /**
     * Builds a configuration from its array representation: strategy name, property groups and objective root.
     *
     * @param inArrayRepresentation array of exactly three elements
     * @return the configuration
     */
    public static RtgSequencerConfiguration fromJsonArray(JsonArray inArrayRepresentation) {
        // Any other length is rejected before anything is read. For example, a two-element array
        // throws IllegalArgumentException, and the message includes the array's text.
        if (inArrayRepresentation.size() != 3) {
            throw new IllegalArgumentException("Incorrect array size for RtgSequencerConfiguration representation. Expected 3, got " + inArrayRepresentation);
        }

        // Element 0 is read as the strategy name. Element 1 must be an array holding one nested
        // array per property group.
        String strategyName = inArrayRepresentation.get(0).getAsString();
        JsonArray propertyGroupsArray = inArrayRepresentation.get(1).getAsJsonArray();
        List<PropertyGroup> propertyGroups = new ArrayList<>();
        // Each group is parsed by PropertyGroup.fromJsonArray and kept in array order. An empty
        // array yields a configuration with no groups.
        for (int pg = 0; pg < propertyGroupsArray.size(); pg++) {
            PropertyGroup propertyGroup = PropertyGroup.fromJsonArray(propertyGroupsArray.get(pg).getAsJsonArray());

            propertyGroups.add(propertyGroup);
        }
        // Element 2 holds the objective root in the array form that ObjectiveNode.fromJsonArray
        // parses.
        ObjectiveNode objectiveRoot = ObjectiveNode.fromJsonArray(inArrayRepresentation.get(2).getAsJsonArray());

        // All parsing finishes before the instance is created, so a malformed element throws
        // before any configuration exists and no partly filled object is returned.
        RtgSequencerConfiguration rtgSequencerConfiguration = new RtgSequencerConfiguration();
        rtgSequencerConfiguration.setStrategyName(strategyName);
        rtgSequencerConfiguration.setPropertyGroups(propertyGroups);
        rtgSequencerConfiguration.setObjectiveRoot(objectiveRoot);
        return rtgSequencerConfiguration;
    }

    /**
     * Flattens the configuration into one JSON object: each property key maps to its value, and
     * the extra key "objectiveWeights" maps each non-root objective name to its weight. Group
     * names, labels, types, preferences, the tree shape and the strategy name are not written. For
     * example, timeHorizonMins 60 plus a root with one child "terminal operations" at 50 gives
     * {"timeHorizonMins":60,"objectiveWeights":{"terminal operations":50.0}}, though key order may
     * differ.
     */
    public String getPersistableSequencerConfiguration() {
        // Collectors.toMap throws IllegalStateException when the same key appears in two groups,
        // and NullPointerException when any value is null. Property keys must therefore be unique
        // across all groups, and every value must be non-null.
        Map<String, Object> propertyMap = getPropertyGroups().stream()
                .map(PropertyGroup::getProperties)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(PersistentProperty::getKey, PersistentProperty::getValue));

        // Walks the tree breadth first from the root and keys each weight by node name. Names must
        // therefore be unique across the whole tree, since a repeated name throws
        // IllegalStateException. The root must be set, because both this traversal and the removal
        // below dereference it.
        Map<String, Double> objectiveWeights = TreeTraverser.using((ObjectiveNode inNode) -> inNode.getChildren()).breadthFirstTraversal(getObjectiveRoot())
                .stream()
                .collect(Collectors.toMap(ObjectiveNode::getNodeName, ObjectiveNode::getNodeValue));

        // The traversal includes the root itself, so its entry ("root" at 1.0 in the default tree)
        // is removed to keep only the objectives below it.
        objectiveWeights.remove(getObjectiveRoot().getNodeName());

        // The weights go in after the properties, so a property that was itself keyed
        // "objectiveWeights" would be replaced by this entry.
        propertyMap.put("objectiveWeights", objectiveWeights);

        // A plain Gson instance writes the map, so Long and Double values become JSON numbers and
        // Boolean values become JSON booleans.
        return new Gson().toJson(propertyMap);
    }

    /**
     * Turns a missing default into zero. For example, null gives 0L, while 15L stays 15L.
     */
    @NotNull
    private static Long getNullableDefaultValue(@Nullable Long inDefaultValue) {
        return inDefaultValue == null ? 0L : inDefaultValue;
    }

    /**
     * Creates one property ready for display from its key and value. If the key is not in
     * PROPERTY_METAFIELDID_MAP, or no metafield is found for it, an error is logged. A placeholder
     * named Unknown_Property with value 0 and type "number" is then returned instead of an
     * exception, so the caller's list still gets an entry.
     */
    public static PersistentProperty buildPersistentProperty(@NotNull String inPersistentPropertyKey, @NotNull Object inValue) {
        Metafield propertyField = getMetafieldForProperty(inPersistentPropertyKey);
        if (propertyField == null) {
            LOGGER.error("CRUI-RTG_SEQUENCER: Failed to build metafield-based persistent property for " + inPersistentPropertyKey);
            return new PersistentProperty("Unknown_Property", 0, "number", true, "Unknown", "unknown", "unknown", new String[]{});
        }
        // The type string comes from the metafield's declared value class, not from inValue, so
        // the reported type follows the metafield even if the value's class differs.
        String type = getTranslatedType(propertyField.getValueClass());
        ValidationEntry validationEntry = propertyField.getValidationEntry();
        // For a metafield validated between 1 and 60 this gives "1-60". Without a validation entry
        // it is the empty string.
        String range = validationEntry != null ? (validationEntry.getMinValue() + "-" + validationEntry.getMaxValue()) : "";
        // Labels and help text are translated in the locale chosen by getLocalizedString, so the
        // same key built on different threads can carry text in different languages.
        String label = getLocalizedString(propertyField.getLongLabelKey());
        String labelShort = getLocalizedString(propertyField.getShortLabelKey());
        String description = getLocalizedString(propertyField.getHelpKey());
        List<String> validationsList = new ArrayList<>();
        // notEmpty always comes first, followed by any extras from
        // getSpecialValidationConditionsIfAny.
        validationsList.add(NOT_EMPTY_METHOD_NAME);
        validationsList.addAll(getSpecialValidationConditionsIfAny(inPersistentPropertyKey));

        // inValue is cast to Serializable, so a value whose class is not serializable throws
        // ClassCastException here. The validations are passed as the Object array returned by
        // toArray().
        return new PersistentProperty(inPersistentPropertyKey,
                (Serializable) inValue,
                type,
                true,
                label,
                labelShort,
                description,
                validationsList.toArray());
    }

    /**
     * Creates one objective node. A key in ADVANCED_SEQUENCER_MEASURES makes it return null while
     * advanced measures are disabled, and the switch is checked on each call. A key not in
     * OBJECTIVE_METAFIELDID_MAP, or one with no metafield, gives a zero-weight Unknown_Measure
     * node with no children instead of an exception.
     */
    public static ObjectiveNode buildObjectiveNode(@NotNull String inObjectiveKey, @NotNull Double inValue, @NotNull String inType, @NotNull String inPreference, @NotNull List<ObjectiveNode> inChildren) {
        // If this is an advanced sequencer measure node, check if we should actually include it in the output tree.
        // If the user has not configured it to be included, this method should return null.
        if (ADVANCED_SEQUENCER_MEASURES.contains(inObjectiveKey)) {
            if (!RtgConfigurationUtils.areAdvancedRtgSequencerMeasuresEnabled()) {
                LOGGER.debug("NOT building advanced sequencer measure node for " + inObjectiveKey + " as advanced measures are not enabled.");
                return null;
            }

            LOGGER.debug("Building advanced sequencer measure node for " + inObjectiveKey + " as advanced measures are enabled.");
        }

        Metafield objectiveField = getMetafieldForObjective(inObjectiveKey);
        if (objectiveField == null) {
            LOGGER.error("CRUI-RTG_SEQUENCER: Failed to build metafield-based objective for " + inObjectiveKey);
            return new ObjectiveNode("Unknown_Measure", 0d, "", "", "Unknown", "Unknown", Collections.emptyList());
        }
        // Only the long label and the help text are looked up for objectives; unlike properties,
        // no short label is used.
        String label = getLocalizedString(objectiveField.getLongLabelKey());
        String description = getLocalizedString(objectiveField.getHelpKey());

        // The constructor takes label and description before preference, which differs from this
        // method's parameter order, so the arguments are reordered here.
        return new ObjectiveNode(inObjectiveKey,
                inValue,
                inType,
                label,
                description,
                inPreference,
                inChildren);
    }

    /**
     * Fetches the translator provider bean from the application context on each call and uses the
     * locale of the user bound to the current thread. When the thread has no user context, it
     * falls back to the JVM default locale.
     */
    private static String getLocalizedString(@NotNull PropertyKey inPropertyKey) {
        IMessageTranslatorProvider translatorProvider = (IMessageTranslatorProvider) PortalApplicationContext.getBean("messageTranslatorProvider");
        UserContext uc = ContextHelper.getThreadUserContext();
        if (uc == null) {
            return translatorProvider.getMessageTranslator(Locale.getDefault()).getMessage(inPropertyKey);
        } else {
            return translatorProvider.getMessageTranslator(uc.getUserLocale()).getMessage(inPropertyKey);
        }
    }

    /**
     * <li>VALID_VALUES = "set_string";
     * <li>INTEGER = "number";
     * <li>BOOLEAN = "boolean";
     * <li>STRING = "string";
     */
    private static String getTranslatedType(Class inTypeClass) {
        // Compares exact classes, so primitive classes such as long.class or int.class, and other
        // numeric classes such as Float, fall through to "string".
        if (Long.class.equals(inTypeClass) || Double.class.equals(inTypeClass) || Integer.class.equals(inTypeClass)) {
            return "number";
        }

        if (Boolean.class.equals(inTypeClass)) {
            return "boolean";
        }

        // A metafield backed by ValueHolder is reported as "set_string", the valid-values type in
        // the list above.
        if (ValueHolder.class.equals(inTypeClass)) {
            return "set_string";
        }
        // Every other class, String included, is reported as "string".
        return "string";
    }

    private static Metafield getMetafieldForProperty(@NotNull String inPersistentPropertyKey) {
        // Returns null for any key not in the map without asking the dictionary.
        // buildPersistentProperty turns that null into its placeholder.
        if (PROPERTY_METAFIELDID_MAP.containsKey(inPersistentPropertyKey)) {
            IMetafieldDictionary metafieldDictionary = Roastery.getMetafieldDictionary();
            return metafieldDictionary.findMetafield(PROPERTY_METAFIELDID_MAP.get(inPersistentPropertyKey));
        }

        return null;
    }

    private static Metafield getMetafieldForObjective(@NotNull String inObjectiveNodeKey) {
        // Same lookup as for properties, but against the objective map. A null result makes
        // buildObjectiveNode return its Unknown_Measure placeholder.
        if (OBJECTIVE_METAFIELDID_MAP.containsKey(inObjectiveNodeKey)) {
            IMetafieldDictionary metafieldDictionary = Roastery.getMetafieldDictionary();
            return metafieldDictionary.findMetafield(OBJECTIVE_METAFIELDID_MAP.get(inObjectiveNodeKey));
        }

        return null;
    }

    private static List<String> getSpecialValidationConditionsIfAny(@NotNull String inPersistentPropertyKey) {
        List<String> extraValidations = new ArrayList<>();
        // Only chePoolNames gets extra validations; every other key receives an empty list.
        if ("chePoolNames".equals(inPersistentPropertyKey)) {
            List<String> chePools = getAllowedValuesForChePoolNames();
            // With no allowed pools nothing is added, so the property is checked only for being
            // non-empty.
            if (!chePools.isEmpty()) {
                StringBuilder allowedValues = new StringBuilder();
                allowedValues.append(ALLOWED_VALUES_METHOD_NAME);
                allowedValues.append("(");
                // Each pool is quoted and followed by a comma, including the last one. For pools
                // P1 and P2 the result is allowedValues('P1','P2',).
                for (String chePool : chePools) {
                    allowedValues.append("'");
                    allowedValues.append(chePool);
                    allowedValues.append("'");
                    allowedValues.append(",");
                }
                allowedValues.append(")");
                extraValidations.add(allowedValues.toString());
            }
        }
        return extraValidations;
    }

    private static List<String> getAllowedValuesForChePoolNames() {
        // The allowed pools are fetched on each call, so each chePoolNames property reflects the
        // selection at the time it is built.
        return RtgConfigurationUtils.getAllowedChePoolsSelection();
    }

    /**
     * Final, so the list's identity never changes; setPropertyGroups refills it in place and views
     * from getPropertyGroups stay valid.
     */
    private final List<PropertyGroup> _propertyGroups = new ArrayList<>();
    /**
     * Null until setObjectiveRoot is called; getPersistableSequencerConfiguration needs it set.
     */
    private ObjectiveNode _objectiveRoot = null;

    /**
     * New instances, including the system default, keep this name until setStrategyName or
     * fromJsonArray replaces it.
     */
    private String _strategyName = DEFAULT_RTG_STRATEGY_NAME;

    public static final String DEFAULT_RTG_STRATEGY_NAME = "DefaultRtgStrategy";

    /**
     * Supplies the default value of every property built by getSystemDefault. It is created once
     * during class initialization and read again on each call.
     */
    private static final BasicRtgConfigStrategy DEFAULT_STRATEGY = new BasicRtgConfigStrategy();

    private static final Logger LOGGER = LogManager.getLogger(RtgSequencerConfiguration.class);

    /**
     * Validation names written into each property's validation list. allowedValues is followed by
     * a parenthesized list of quoted pool names.
     */
    private static final String NOT_EMPTY_METHOD_NAME = "notEmpty";
    private static final String ALLOWED_VALUES_METHOD_NAME = "allowedValues";

    /**
     * Measure keys that buildObjectiveNode builds only while advanced measures are enabled. It
     * holds exactly the leaf names given a minimize or maximize preference in the default tree, so
     * a new leaf added to the tree is gated only if it is listed here too.
     */
    private static final Set<String> ADVANCED_SEQUENCER_MEASURES = new HashSet<>();

    /**
     * Maps each of the property keys used by getSystemDefault to its metafield id. A key missing
     * here yields the Unknown_Property placeholder.
     */
    private static final Map<String, MetafieldId> PROPERTY_METAFIELDID_MAP = new HashMap<>();

    /**
     * Maps every objective key, including root and grouping nodes, to its metafield id. Keys must
     * match the builder strings exactly, including spaces, case and dashes, or the node becomes an
     * Unknown_Measure placeholder.
     */
    private static final Map<String, MetafieldId> OBJECTIVE_METAFIELDID_MAP = new HashMap<>();

    static {
        // These collections are filled during class initialization, before any static method of
        // this class can run, so the builders always see complete sets and maps; nothing in this
        // class writes to them afterwards.
        ADVANCED_SEQUENCER_MEASURES.add("sum of time slots - inbound reefer moves");
        ADVANCED_SEQUENCER_MEASURES.add("sum of time slots - move marked for priority fetch");
        ADVANCED_SEQUENCER_MEASURES.add("sum of time slots - urgent road moves");
        ADVANCED_SEQUENCER_MEASURES.add("max sequence violation - order vessel discharges by emt");
        ADVANCED_SEQUENCER_MEASURES.add("sequence violation count - order vessel discharges by emt");
        ADVANCED_SEQUENCER_MEASURES.add("max sequence violation - order vessel loads by emt");
        ADVANCED_SEQUENCER_MEASURES.add("sequence violation count - order vessel loads by emt");
        ADVANCED_SEQUENCER_MEASURES.add("sum of time slots - vessel loads");
        ADVANCED_SEQUENCER_MEASURES.add("sum of time slots - gate deliveries");
        ADVANCED_SEQUENCER_MEASURES.add("sum of time slots - gate receivals");
        ADVANCED_SEQUENCER_MEASURES.add("sum of time slots - rail discharges");
        ADVANCED_SEQUENCER_MEASURES.add("sum of time slots - rail loads");
        ADVANCED_SEQUENCER_MEASURES.add("sum of time slots - vessel discharges");
        ADVANCED_SEQUENCER_MEASURES.add("sum of time slots - yard moves (inbound)");
        ADVANCED_SEQUENCER_MEASURES.add("sum of time slots - yard moves (intrastack)");
        ADVANCED_SEQUENCER_MEASURES.add("sum of time slots - yard moves (outbound)");
        ADVANCED_SEQUENCER_MEASURES.add("number of block transitions");
        ADVANCED_SEQUENCER_MEASURES.add("number of block reassignments");
        ADVANCED_SEQUENCER_MEASURES.add("unladen travel distance (between blocks)");
        ADVANCED_SEQUENCER_MEASURES.add("total number of repositions across all cranes");
        ADVANCED_SEQUENCER_MEASURES.add("total distance of repositions across all cranes");
        ADVANCED_SEQUENCER_MEASURES.add("total number of row transitions");
        ADVANCED_SEQUENCER_MEASURES.add("unladen travel distance (within blocks)");
        ADVANCED_SEQUENCER_MEASURES.add("max assigned time slot");
        ADVANCED_SEQUENCER_MEASURES.add("workload ratio");
        ADVANCED_SEQUENCER_MEASURES.add("favor first moves ready for dispatch");
        ADVANCED_SEQUENCER_MEASURES.add("total number of spreader changes");
        ADVANCED_SEQUENCER_MEASURES.add("keep previously assigned initial move");
        ADVANCED_SEQUENCER_MEASURES.add("sum of time slots - service moves with a dispatched truck");
        ADVANCED_SEQUENCER_MEASURES.add("max sequence violation - order internal moves by truck arrival");
        ADVANCED_SEQUENCER_MEASURES.add("sequence violation count - order internal moves by truck arrival");
        ADVANCED_SEQUENCER_MEASURES.add("max sequence violation - order road moves by truck arrival");
        ADVANCED_SEQUENCER_MEASURES.add("sequence violation count - order road moves by truck arrival");
        ADVANCED_SEQUENCER_MEASURES.add("max sequence violation - order road moves by yard entry time");
        ADVANCED_SEQUENCER_MEASURES.add("sequence violation count - order road moves by yard entry time");

        PROPERTY_METAFIELDID_MAP.put("timeHorizonMins", ControlBizMetafield.TIME_HORIZON_MINS);
        PROPERTY_METAFIELDID_MAP.put("craneMinimumSeparationDistanceM", ControlBizMetafield.CRANE_MINIMUM_SEPARATION_DISTANCE_M);
        PROPERTY_METAFIELDID_MAP.put("minutesForFirstRoadMoveBecomesUrgent", ControlBizMetafield.MINUTES_FOR_FIRST_ROAD_MOVE_BECOMES_URGENT);
        PROPERTY_METAFIELDID_MAP.put("minutesForSubsequentRoadMoveBecomesUrgent", ControlBizMetafield.MINUTES_FOR_SUBSEQUENT_ROAD_MOVE_BECOMES_URGENT);
        PROPERTY_METAFIELDID_MAP.put("maxEcn4Jobs", ControlBizMetafield.MAX_ECN4_JOBS);
        PROPERTY_METAFIELDID_MAP.put("chePoolNames", ControlBizMetafield.CHE_POOL_NAMES);
        PROPERTY_METAFIELDID_MAP.put("wiQueryRestrictedByCheZone", ControlBizMetafield.WI_QUERY_RESTRICTED_BY_CHE_ZONE);
        PROPERTY_METAFIELDID_MAP.put("isMixedSequencingEnabled", ControlBizMetafield.IS_MIXED_SEQUENCING_ENABLED);
        PROPERTY_METAFIELDID_MAP.put("sendLaneChangePlanDispatchMessage", ControlBizMetafield.SEND_LANE_CHANGE_PLAN_DISPATCH_MESSAGE);
        PROPERTY_METAFIELDID_MAP.put("isOfflineCraneAnObstacle", ControlBizMetafield.IS_OFFLINE_CRANE_AN_OBSTACLE);
        PROPERTY_METAFIELDID_MAP.put("isCheLivePositionCacheEnabled", ControlBizMetafield.IS_CHE_LIVE_POSITION_CACHE_ENABLED);

        // The two optimization engine parameters, registered under the same keys used for that
        // group in getSystemDefault.
        PROPERTY_METAFIELDID_MAP.put("searchRuntimeMillis", ControlBizMetafield.SEARCH_RUNTIME_MILLIS);
        PROPERTY_METAFIELDID_MAP.put("searchThreadCount", ControlBizMetafield.SEARCH_THREAD_COUNT);

        // The root key is registered like any other node, so buildObjectiveNode resolves labels
        // for the root as well.
        OBJECTIVE_METAFIELDID_MAP.put("root", ControlBizMetafield.RTG_OBJECTIVE_ROOT);
        OBJECTIVE_METAFIELDID_MAP.put("terminal operations", ControlBizMetafield.RTG_OBJECTIVE_TERMINAL_OPERATIONS);
        OBJECTIVE_METAFIELDID_MAP.put("urgent moves", ControlBizMetafield.RTG_OBJECTIVE_URGENT_MOVES);
        OBJECTIVE_METAFIELDID_MAP.put("move marked for priority fetch", ControlBizMetafield.RTG_OBJECTIVE_MOVE_MARKED_FOR_PRIORITY_FETCH);
        OBJECTIVE_METAFIELDID_MAP.put("inbound reefer moves", ControlBizMetafield.RTG_OBJECTIVE_INBOUND_REEFER_MOVES);
        OBJECTIVE_METAFIELDID_MAP.put("urgent road moves", ControlBizMetafield.RTG_OBJECTIVE_URGENT_ROAD_MOVES);
        OBJECTIVE_METAFIELDID_MAP.put("follow preferred sequences", ControlBizMetafield.RTG_OBJECTIVE_FOLLOW_PREFERRED_SEQUENCES);
        OBJECTIVE_METAFIELDID_MAP.put("order vessel discharges by emt", ControlBizMetafield.RTG_OBJECTIVE_ORDER_VESSEL_DISCHARGES_BY_EMT);
        OBJECTIVE_METAFIELDID_MAP.put("order vessel loads by emt", ControlBizMetafield.RTG_OBJECTIVE_ORDER_VESSEL_LOADS_BY_EMT);
        OBJECTIVE_METAFIELDID_MAP.put("prioritize by move kind", ControlBizMetafield.RTG_OBJECTIVE_PRIORITIZE_BY_MOVE_KIND);
        OBJECTIVE_METAFIELDID_MAP.put("vessel loads", ControlBizMetafield.RTG_OBJECTIVE_VESSEL_LOADS);
        OBJECTIVE_METAFIELDID_MAP.put("gate deliveries", ControlBizMetafield.RTG_OBJECTIVE_GATE_DELIVERIES);
        OBJECTIVE_METAFIELDID_MAP.put("gate receivals", ControlBizMetafield.RTG_OBJECTIVE_GATE_RECEIVALS);
        OBJECTIVE_METAFIELDID_MAP.put("rail discharges", ControlBizMetafield.RTG_OBJECTIVE_RAIL_DISCHARGES);
        OBJECTIVE_METAFIELDID_MAP.put("rail loads", ControlBizMetafield.RTG_OBJECTIVE_RAIL_LOADS);
        OBJECTIVE_METAFIELDID_MAP.put("vessel discharges", ControlBizMetafield.RTG_OBJECTIVE_VESSEL_DISCHARGES);
        OBJECTIVE_METAFIELDID_MAP.put("yard moves (intrastack)", ControlBizMetafield.RTG_OBJECTIVE_YARD_MOVES_INTRASTACK);
        OBJECTIVE_METAFIELDID_MAP.put("yard moves (inbound)", ControlBizMetafield.RTG_OBJECTIVE_YARD_MOVES_INBOUND);
        OBJECTIVE_METAFIELDID_MAP.put("yard moves (outbound)", ControlBizMetafield.RTG_OBJECTIVE_YARD_MOVES_OUTBOUND);
        OBJECTIVE_METAFIELDID_MAP.put("yard crane efficiency", ControlBizMetafield.RTG_OBJECTIVE_YARD_CRANE_EFFICIENCY);
        OBJECTIVE_METAFIELDID_MAP.put("even work distribution", ControlBizMetafield.RTG_OBJECTIVE_EVEN_WORK_DISTRIBUTION);
        OBJECTIVE_METAFIELDID_MAP.put("max assigned time slot", ControlBizMetafield.RTG_OBJECTIVE_MAX_ASSIGNED_TIME_SLOT);
        OBJECTIVE_METAFIELDID_MAP.put("workload ratio", ControlBizMetafield.RTG_OBJECTIVE_WORKLOAD_RATIO);
        OBJECTIVE_METAFIELDID_MAP.put("efficient crane movement", ControlBizMetafield.RTG_OBJECTIVE_EFFICIENT_CRANE_MOVEMENT);
        OBJECTIVE_METAFIELDID_MAP.put("avoid changing blocks", ControlBizMetafield.RTG_OBJECTIVE_AVOID_CHANGING_BLOCKS);
        OBJECTIVE_METAFIELDID_MAP.put("avoid repositioning idle cranes", ControlBizMetafield.RTG_OBJECTIVE_AVOID_REPOSITIONING_IDLE_CRANES);
        OBJECTIVE_METAFIELDID_MAP.put("reduce unladen drives within the block", ControlBizMetafield.RTG_OBJECTIVE_REDUCE_UNLADEN_DRIVES_WITHIN_THE_BLOCK);
        OBJECTIVE_METAFIELDID_MAP.put("first move ready", ControlBizMetafield.RTG_OBJECTIVE_FIRST_MOVE_READY);
        OBJECTIVE_METAFIELDID_MAP.put("favor first moves ready for dispatch", ControlBizMetafield.RTG_OBJECTIVE_FAVOR_FIRST_MOVES_READY_FOR_DISPATCH);
        OBJECTIVE_METAFIELDID_MAP.put("spreader change", ControlBizMetafield.RTG_OBJECTIVE_SPREADER_CHANGE);
        OBJECTIVE_METAFIELDID_MAP.put("total number of spreader changes", ControlBizMetafield.RTG_OBJECTIVE_TOTAL_NUMBER_OF_SPREADER_CHANGES);
        OBJECTIVE_METAFIELDID_MAP.put("schedule stability", ControlBizMetafield.RTG_OBJECTIVE_SCHEDULE_STABILITY);
        OBJECTIVE_METAFIELDID_MAP.put("keep previously assigned initial move", ControlBizMetafield.RTG_OBJECTIVE_KEEP_PREVIOUSLY_ASSIGNED_INITIAL_MOVE);
        OBJECTIVE_METAFIELDID_MAP.put("horizontal transport efficiency", ControlBizMetafield.RTG_OBJECTIVE_HORIZONTAL_TRANSPORT_EFFICIENCY);
        OBJECTIVE_METAFIELDID_MAP.put("order road moves by truck arrival", ControlBizMetafield.RTG_OBJECTIVE_ORDER_ROAD_MOVES_BY_TRUCK_ARRIVAL);
        OBJECTIVE_METAFIELDID_MAP.put("order road moves by yard entry time", ControlBizMetafield.RTG_OBJECTIVE_ORDER_ROAD_MOVES_BY_YARD_ENTRY);
        OBJECTIVE_METAFIELDID_MAP.put("service moves with a dispatched truck", ControlBizMetafield.RTG_OBJECTIVE_SERVICE_MOVES_WITH_A_DISPATCHED_TRUCK);
        OBJECTIVE_METAFIELDID_MAP.put("order internal moves by truck arrival", ControlBizMetafield.RTG_OBJECTIVE_ORDER_INTERNAL_MOVES_BY_TRUCK_ARRIVAL);
        // The remaining keys are leaf measures, and each is also in ADVANCED_SEQUENCER_MEASURES. A
        // few other leaves, such as workload ratio, are registered above next to their groups.
        OBJECTIVE_METAFIELDID_MAP.put("sum of time slots - inbound reefer moves", ControlBizMetafield.RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_INBOUND_REEFER_MOVES);
        OBJECTIVE_METAFIELDID_MAP.put("sum of time slots - move marked for priority fetch", ControlBizMetafield.RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_MOVE_MARKED_FOR_PRIORITY_FETCH);
        OBJECTIVE_METAFIELDID_MAP.put("sum of time slots - urgent road moves", ControlBizMetafield.RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_URGENT_ROAD_MOVES);
        OBJECTIVE_METAFIELDID_MAP.put("max sequence violation - order vessel discharges by emt", ControlBizMetafield.RTG_OBJECTIVE_MAX_SEQUENCE_VIOLATION_ORDER_VESSEL_DISCHARGES_BY_EMT);
        OBJECTIVE_METAFIELDID_MAP.put("sequence violation count - order vessel discharges by emt", ControlBizMetafield.RTG_OBJECTIVE_SEQUENCE_VIOLATION_COUNT_ORDER_VESSEL_DISCHARGES_BY_EMT);
        OBJECTIVE_METAFIELDID_MAP.put("max sequence violation - order vessel loads by emt", ControlBizMetafield.RTG_OBJECTIVE_MAX_SEQUENCE_VIOLATION_ORDER_VESSEL_LOADS_BY_EMT);
        OBJECTIVE_METAFIELDID_MAP.put("sequence violation count - order vessel loads by emt", ControlBizMetafield.RTG_OBJECTIVE_SEQUENCE_VIOLATION_COUNT_ORDER_VESSEL_LOADS_BY_EMT);
        OBJECTIVE_METAFIELDID_MAP.put("sum of time slots - vessel loads", ControlBizMetafield.RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_VESSEL_LOADS);
        OBJECTIVE_METAFIELDID_MAP.put("sum of time slots - gate deliveries", ControlBizMetafield.RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_GATE_DELIVERIES);
        OBJECTIVE_METAFIELDID_MAP.put("sum of time slots - gate receivals", ControlBizMetafield.RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_GATE_RECEIVALS);
        OBJECTIVE_METAFIELDID_MAP.put("sum of time slots - rail discharges", ControlBizMetafield.RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_RAIL_DISCHARGES);
        OBJECTIVE_METAFIELDID_MAP.put("sum of time slots - rail loads", ControlBizMetafield.RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_RAIL_LOADS);
        OBJECTIVE_METAFIELDID_MAP.put("sum of time slots - vessel discharges", ControlBizMetafield.RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_VESSEL_DISCHARGES);
        OBJECTIVE_METAFIELDID_MAP.put("sum of time slots - yard moves (inbound)", ControlBizMetafield.RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_YARD_MOVES_INBOUND);
        OBJECTIVE_METAFIELDID_MAP.put("sum of time slots - yard moves (intrastack)", ControlBizMetafield.RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_YARD_MOVES_INTRASTACK);
        OBJECTIVE_METAFIELDID_MAP.put("sum of time slots - yard moves (outbound)", ControlBizMetafield.RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_YARD_MOVES_OUTBOUND);
        OBJECTIVE_METAFIELDID_MAP.put("number of block transitions",     ControlBizMetafield.RTG_OBJECTIVE_NUMBER_OF_BLOCK_TRANSITIONS);
        OBJECTIVE_METAFIELDID_MAP.put("number of block reassignments",     ControlBizMetafield.RTG_OBJECTIVE_NUMBER_OF_BLOCK_REASSIGNMENTS);
        OBJECTIVE_METAFIELDID_MAP.put("unladen travel distance (between blocks)",     ControlBizMetafield.RTG_OBJECTIVE_UNLADEN_TRAVEL_DISTANCE_BETWEEN_BLOCKS);
        OBJECTIVE_METAFIELDID_MAP.put("total number of repositions across all cranes",     ControlBizMetafield.RTG_OBJECTIVE_TOTAL_NUMBER_OF_REPOSITIONS_ACROSS_ALL_CRANES);
        OBJECTIVE_METAFIELDID_MAP.put("total distance of repositions across all cranes",     ControlBizMetafield.RTG_OBJECTIVE_TOTAL_DISTANCE_OF_REPOSITIONS_ACROSS_ALL_CRANES);
        OBJECTIVE_METAFIELDID_MAP.put("total number of row transitions",     ControlBizMetafield.RTG_OBJECTIVE_TOTAL_NUMBER_OF_ROW_TRANSITIONS);
        OBJECTIVE_METAFIELDID_MAP.put("unladen travel distance (within blocks)",     ControlBizMetafield.RTG_OBJECTIVE_UNLADEN_TRAVEL_DISTANCE_WITHIN_BLOCKS);
        OBJECTIVE_METAFIELDID_MAP.put("sum of time slots - service moves with a dispatched truck", ControlBizMetafield.RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_SERVICE_MOVES_WITH_A_DISPATCHED_TRUCK);
        OBJECTIVE_METAFIELDID_MAP.put("max sequence violation - order internal moves by truck arrival",  ControlBizMetafield.RTG_OBJECTIVE_MAX_SEQUENCE_VIOLATION_ORDER_INTERNAL_MOVES_BY_TRUCK_ARRIVAL);
        OBJECTIVE_METAFIELDID_MAP.put("sequence violation count - order internal moves by truck arrival",  ControlBizMetafield.RTG_OBJECTIVE_SEQUENCE_VIOLATION_COUNT_ORDER_INTERNAL_MOVES_BY_TRUCK_ARRIVAL);
        OBJECTIVE_METAFIELDID_MAP.put("max sequence violation - order road moves by truck arrival",   ControlBizMetafield.RTG_OBJECTIVE_MAX_SEQUENCE_VIOLATION_ORDER_ROAD_MOVES_BY_TRUCK_ARRIVAL);
        OBJECTIVE_METAFIELDID_MAP.put("sequence violation count - order road moves by truck arrival",  ControlBizMetafield.RTG_OBJECTIVE_SEQUENCE_VIOLATION_COUNT_ORDER_ROAD_MOVES_BY_TRUCK_ARRIVAL);
        OBJECTIVE_METAFIELDID_MAP.put("max sequence violation - order road moves by yard entry time",  ControlBizMetafield.RTG_OBJECTIVE_MAX_SEQUENCE_VIOLATION_ORDER_ROAD_MOVES_BY_YARD_ENTRY_TIME);
        OBJECTIVE_METAFIELDID_MAP.put("sequence violation count - order road moves by yard entry time",  ControlBizMetafield.RTG_OBJECTIVE_SEQUENCE_VIOLATION_COUNT_ORDER_ROAD_MOVES_BY_YARD_ENTRY_TIME);
    }
}
