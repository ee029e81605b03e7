package com.talbero.argo.testharness;

import java.util.Collection;
import java.util.EnumSet;

/** Stand-in for the host platform's groups of test data that a fixture can leave behind: only what this module calls. */
public enum PurgeGroup {
    CHE,
    CRANE_SLOT_OCCUPANT,
    EVENTS,
    JSON_RESOURCE,
    RAIL_VISIT,
    UNITS,
    WORK_ASSIGNMENT,
    WORK_INSTRUCTION,
    YARD;

    /**
     * Purges every group.
     */
    public static void purgeAll() {
        purgeAll(EnumSet.allOf(PurgeGroup.class));
    }

    /**
     * Purges the given groups.
     *
     * @param inGroups the groups
     */
    public static void purgeAll(final Collection<PurgeGroup> inGroups) {
        if (!inGroups.isEmpty()) {
            // The host's purge of a group's tables is not part of this stand-in.
            throw new UnsupportedOperationException("purging " + inGroups + " needs the host platform's test database");
        }
    }
}
