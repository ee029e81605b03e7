/*
 * Measures how selected resource types change between a start and a stop observation and checks
 * each change against registered minimum and maximum limits. All observations are delegated to one
 * probe. The monitor only keeps, per resource type, a list of evaluators that read the probe's
 * delta and return null when satisfied or a message when broken. The expected order is to register
 * rules, call start, run the work, then call stop or ask directly for violations. Methods return
 * this so calls can be chained.
 */
package com.talbero.control.util;

import com.talbero.framework.util.BizFailure;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * System resource usage monitor - offers ability to run
 * diffs (start --&gt; stop) and check usage rule violations
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class SystemResourceUsageMonitor {

    /**
     * Uses a new default probe; the other constructor lets a caller supply its own.
     */
    public SystemResourceUsageMonitor() {
        this(new SystemResourceUsageProbe());
    }

    public SystemResourceUsageMonitor(@NotNull SystemResourceUsageProbe inSystemResourceUsageProbe) {
        _systemResourceUsageProbe = inSystemResourceUsageProbe;
    }

    /**
     * Violations are evaluated only once a final observation exists, so toString never triggers
     * the implicit stop in getResourceUsageRuleViolations; before that the text shows n/a.
     */
    @Override
    public String toString() {
        final String probeStatus = _systemResourceUsageProbe.toString();
        final String violations;
        if (_systemResourceUsageProbe.isFinalResourceUsageAvailable()) {
            final List<String> violationsList = getResourceUsageRuleViolations();
            violations = violationsList.toString();
        } else {
            violations = "n/a";
        }
        return String.format("violations(%s) for probe(%s)", violations, probeStatus);
    }

    public SystemResourceUsageMonitor start() {
        _systemResourceUsageProbe.observeInitialResourceUsage();
        return this;
    }

    public SystemResourceUsageMonitor stop() {
        _systemResourceUsageProbe.observeFinalResourceUsage();
        return this;
    }

    /**
     * Clears both the probe state and every registered rule, so rules must be registered again
     * before the next run.
     */
    public SystemResourceUsageMonitor reset() {
        _systemResourceUsageProbe.reset();
        _resourceUsageRulesMap.clear();
        return this;
    }

    /**
     * The evaluator reads the delta lazily, when violations are requested, not at registration. It
     * passes when delta >= limit; otherwise its message states the broken rule, e.g. delta 3
     * against minimum 5 compares as -1 and yields '3 >= 5'.
     */
    public SystemResourceUsageMonitor registerMinimumDeltaAllowedRule(@NotNull final String inResourceType, @NotNull final Number inMinimumAllowed) {
        addUsageRuleForResourceType(inResourceType, new Invokable<String>() {
            @Override
            @Nullable
            public String invoke() throws BizFailure {
                final Number deltaResourceUsage = _systemResourceUsageProbe.getDeltaResourceUsage(inResourceType);
                return NUMBER_COMPARATOR.compare(deltaResourceUsage, inMinimumAllowed) >= 0 ?
                        null :
                        String.format("%s >= %s", deltaResourceUsage, inMinimumAllowed);
            }
        });
        return  this;
    }

    /**
     * Mirror of the minimum rule: passes when delta <= limit, e.g. delta 12 against maximum 10
     * compares as 1 and yields '12 <= 10'.
     */
    public SystemResourceUsageMonitor registerMaximumDeltaAllowedRule(@NotNull final String inResourceType, @NotNull final Number inMaximumAllowed) {
        addUsageRuleForResourceType(inResourceType, new Invokable<String>() {
            @Override
            @Nullable
            public String invoke() throws BizFailure {
                final Number deltaResourceUsage = _systemResourceUsageProbe.getDeltaResourceUsage(inResourceType);
                return NUMBER_COMPARATOR.compare(deltaResourceUsage, inMaximumAllowed) <= 0 ?
                        null :
                        String.format("%s <= %s", deltaResourceUsage, inMaximumAllowed);
            }
        });
        return  this;
    }

    /**
     * Throws IllegalStateException if no start was observed; if no stop was observed, it calls
     * stop now, so the delta runs up to this call. Types are visited in HashMap order, not
     * registration order, while the rules of one type run in the order added. Each failing rule
     * adds one 'rule(...) violated for(type)' entry; an empty list means every rule passed or none
     * exist.
     */
    @NotNull
    public List<String> getResourceUsageRuleViolations() {

        if (!_systemResourceUsageProbe.isInitialResourceUsageAvailable())
            throw new IllegalStateException(NO_INITIAL_RESOURCE_USAGE_DATA_ARE_AVAILABLE);
        if (!_systemResourceUsageProbe.isFinalResourceUsageAvailable())
            stop();

        final List<String> resourceUsageRuleViolations = new LinkedList<>();
        for (Map.Entry<String,Collection<Invokable<String>>> resourceUsageRulesMapEntry : _resourceUsageRulesMap.entrySet()) {
            final Collection<Invokable<String>> resourceUsageRuleEvaluators = resourceUsageRulesMapEntry.getValue();
            // addUsageRuleForResourceType never stores a null list, so this check only guards
            // against an unexpected map value.
            if (resourceUsageRuleEvaluators == null)
                continue;
            for (Invokable<String> resourceUsageRuleEvaluator : resourceUsageRuleEvaluators) {
                final String resourceUsageRuleViolation = resourceUsageRuleEvaluator.invoke();
                if (resourceUsageRuleViolation == null)
                    continue;
                final String resourceType = resourceUsageRulesMapEntry.getKey();
                resourceUsageRuleViolations.add(
                        String.format("rule(%s) violated for(%s)", resourceUsageRuleViolation, resourceType));
            }
        }
        return resourceUsageRuleViolations;
    }

    /**
     * Creates the per-type list on first use and appends to it afterwards, so several rules for
     * one type accumulate. The probe is told to observe the type on every registration, including
     * repeated ones.
     */
    private void addUsageRuleForResourceType(@NotNull String inResourceType, @NotNull Invokable<String> inUsageRuleEvaluator) {

        final Collection<Invokable<String>> usageRuleEvaluatorCollection;
        final Collection<Invokable<String>> existingUsageRuleEvaluatorCollection = _resourceUsageRulesMap.get(inResourceType);
        if (existingUsageRuleEvaluatorCollection == null) {
            usageRuleEvaluatorCollection = new LinkedList<>();
            _resourceUsageRulesMap.put(inResourceType, usageRuleEvaluatorCollection);
        } else
            usageRuleEvaluatorCollection = existingUsageRuleEvaluatorCollection;

        _systemResourceUsageProbe.registerObservedResources(inResourceType);
        usageRuleEvaluatorCollection.add(inUsageRuleEvaluator);
    }

    /**
     * Orders null before any number and treats two nulls as equal. Numbers of the same class that
     * are Comparable use their own compareTo. Mixed classes fall back to double values, e.g.
     * Integer 5 against Long 5 compares 5.0 with 5.0 and returns 0.
     */
    private static final Comparator<Number> NUMBER_COMPARATOR = new Comparator<Number>() {
        @Override
        @SuppressWarnings("NumberEquality")
        public int compare(@Nullable Number inLhsNumber, @Nullable Number inRhsNumber) {
            final boolean isLhsNull = inLhsNumber == null;
            final boolean isRhsNull = inRhsNumber == null;
            if (!isLhsNull && !isRhsNull) {
                if (inRhsNumber.getClass().equals(inLhsNumber.getClass())) {
                    if (inLhsNumber instanceof Comparable)
                        //noinspection unchecked
                        return ((Comparable)inLhsNumber).compareTo(inRhsNumber);
                }
                final double lhsAsDouble = inLhsNumber.doubleValue();
                final double rhsAsDouble = inRhsNumber.doubleValue();
                if (lhsAsDouble < rhsAsDouble)
                    return -1;
                if (lhsAsDouble > rhsAsDouble)
                    return 1;
                return 0;
            } else
                return isLhsNull && isRhsNull ? 0 : (isLhsNull ? -1 : 1);
        }
    };

    private static final String NO_INITIAL_RESOURCE_USAGE_DATA_ARE_AVAILABLE = "no initial resource usage data are available";

    private final SystemResourceUsageProbe _systemResourceUsageProbe;

    /**
     * Maps each resource type to its rule evaluators; it is filled only through
     * addUsageRuleForResourceType and emptied by reset.
     */
    private final Map<String,Collection<Invokable<String>>> _resourceUsageRulesMap = new HashMap<>();
}
