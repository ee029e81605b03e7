package com.talbero.control.portal.optimization.rtg.rise.soln;

/**
 * Represents the actions a crane can take within a single time slot.
 */
enum MotionType {
    /**
     * findConflicts skips IDLE slots and pairs in which both slots are CURRENT.
     */
    IDLE, // Crane has no jobs to perform
    CURRENT, // Crane is currently executing a job
    REPOSITION, // Crane is between jobs and is repositioning
    ASSIGNED, // Crane is scheduled to execute a job
}
