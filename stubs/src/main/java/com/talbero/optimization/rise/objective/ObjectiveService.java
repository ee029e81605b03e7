package com.talbero.optimization.rise.objective;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Stand-in for the optimisation library's objective service: the objectives of a shell by name. Only what this module calls. */
public class ObjectiveService {

    private final Map<String, Objective> _objectives = new LinkedHashMap<>();

    /** Builds and adds the objective of the builder. */
    public synchronized Objective addObjective(final ObjectiveBuilder inBuilder) {
        final Objective objective = inBuilder.build();
        if (_objectives.putIfAbsent(objective.getObjectiveName(), objective) != null) {
            throw new IllegalArgumentException("objective " + objective.getObjectiveName() + " added twice");
        }
        return objective;
    }

    /** @return the names of the objectives, in the order added */
    public synchronized Set<String> getObjectives() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(_objectives.keySet()));
    }

    /** @return the objective of the name; fails when there is none */
    public synchronized Objective getObjective(final String inName) {
        final Objective objective = _objectives.get(inName);
        if (objective == null) {
            throw new IllegalArgumentException("no objective named " + inName + "; there are " + _objectives.keySet());
        }
        return objective;
    }
}
