/*
 * Holds the properties extracted from one node and thread of a scheduler log, stored as named
 * optional properties inherited from BasicOptionalProperties. The constructor seeds SYSTEM_NAME
 * and THREAD_NAME, and AscSchedulerLogReader adds scores and timings afterwards. The static
 * helpers turn a property name into a Guava Predicate that tests for a null value, or into a
 * Function that reads the value. With these, collections of records can be filtered or projected
 * by property name.
 */
package com.talbero.control.util.sizing;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import java.util.List;

/**
 * Container for the information reported in ASC software output (aka log),
 * with a goal of helping to automate the processing of same.  This
 * is part of our sizing/tuning efforts.
 *
 */
public class AscSchedulerRecord extends BasicOptionalProperties {

    /**
     * Each constant's value equals its name. AscSchedulerLogReader writes properties using
     * matching string literals, so changing a value here breaks the link with the records it
     * builds.
     */
    public static final String SOURCE_OPL_FILE = "SOURCE_OPL_FILE";
    public static final String TARGET_OPL_FILE = "TARGET_OPL_FILE";
    public static final String EXPERIMENT_NAME = "EXPERIMENT_NAME";
    public static final String SYSTEM_NAME = "SYSTEM_NAME";
    public static final String THREAD_NAME = "THREAD_NAME";
    public static final String OBJECTIVE_SCORE  = "OBJECTIVE_SCORE";
    public static final String ILOG_SEARCH_DURATION_MILLISECONDS = "ILOG_SEARCH_DURATION_MILLISECONDS";
    public static final String ILOG_START_TIME_MILLISECONDS = "ILOG_START_TIME_MILLISECONDS";
    public static final String ILOG_END_TIME_MILLISECONDS = "ILOG_END_TIME_MILLISECONDS";
    public static final String OTHER_ILOG_THREAD_MILLIS =  "OTHER_ILOG_THREAD_MILLIS";
    public static final String OTHER_ILOG_THREAD_MS_EXCEEDING_CPU_COUNT = "OTHER_ILOG_THREAD_MS_EXCEEDING_CPU_COUNT";
    public static final String ILOG_SEARCH_LIMIT_MILLIS = "ILOG_SEARCH_LIMIT_MILLIS";
    public static final String ILOG_N_THREADS = "ILOG_N_THREADS";
    public static final String N_PROCESSORS = "N_PROCESSORS";

    public static final String DATA_PROVIDER_RUNTIME_MILLIS = "DATA_PROVIDER_RUNTIME_MILLIS";
    public static final String N_CRANES = "N_CRANES";
    public static final String N_JOBS = "N_JOBS";
    public static final String JOBS_AVAILABLE_FOR_EITHER_CRANE = "JOBS_AVAILABLE_FOR_EITHER_CRANE";
    public static final String CRANE_WITH_MORE_EXCLUSIVE_JOBS = "CRANE_WITH_MORE_EXCLUSIVE_JOBS";
    public static final String CRANE_WITH_FEWER_EXCLUSIVE_JOBS = "CRANE_WITH_FEWER_EXCLUSIVE_JOBS";
    public static final String BEST_KNOWN_OBJECTIVE_SCORE = "BEST_KNOWN_OBJECTIVE_SCORE";

    /**
     * A fixed, immutable ordering of 19 property names; SOURCE_OPL_FILE and TARGET_OPL_FILE are
     * not included.
     */
    public static final List<String> EXPORTED_PROPERTIES =
            ImmutableList.<String>builder().add(
                    EXPERIMENT_NAME,
                    SYSTEM_NAME,
                    THREAD_NAME,
                    N_PROCESSORS,
                    ILOG_SEARCH_DURATION_MILLISECONDS,
                    ILOG_N_THREADS,
                    ILOG_SEARCH_LIMIT_MILLIS,
                    OBJECTIVE_SCORE,
                    BEST_KNOWN_OBJECTIVE_SCORE,
                    ILOG_START_TIME_MILLISECONDS,
                    ILOG_END_TIME_MILLISECONDS,
                    OTHER_ILOG_THREAD_MILLIS,
                    OTHER_ILOG_THREAD_MS_EXCEEDING_CPU_COUNT,
                    DATA_PROVIDER_RUNTIME_MILLIS,
                    N_CRANES,
                    N_JOBS,
                    JOBS_AVAILABLE_FOR_EITHER_CRANE,
                    CRANE_WITH_MORE_EXCLUSIVE_JOBS,
                    CRANE_WITH_FEWER_EXCLUSIVE_JOBS).build();

    AscSchedulerRecord(String inNodeName, String inThreadName) {
        super();
        _nodeName = inNodeName;
        _threadName = inThreadName;
        // Seeding these two properties puts the node and thread into the property set itself, not
        // only into the fields.
        setOptionalProperty("SYSTEM_NAME", inNodeName);
        setOptionalProperty("THREAD_NAME", inThreadName);
    }

    @Override
    public String toString() {
        return "AscSchedulerRecord{" +
                "_nodeName='" + _nodeName + '\'' +
                ", _threadName='" + _threadName + '\'' +
                ", _properties=" + super.toString() +
                '}';
    }

    Long getIlogStartTime() {
        // Returns null when the property is unset; the reader passes long values for both times,
        // so the cast to Long applies to its records.
        return (Long)getOptionalProperty(ILOG_START_TIME_MILLISECONDS);
    }

    Long getIlogEndTime() {
        return (Long)getOptionalProperty(ILOG_END_TIME_MILLISECONDS);
    }

    static Predicate<AscSchedulerRecord> doesNotContain(final String inProperty) {
        return new Predicate<AscSchedulerRecord>() {
            @Override
            public boolean apply(AscSchedulerRecord inAscSchedulerRecord) {
                // True when the property reads as null, which is how the reader detects records
                // without OBJECTIVE_SCORE.
                return inAscSchedulerRecord.getOptionalProperty(inProperty) == null;
            }
        };
    }

    static <T> Function<AscSchedulerRecord, T> asFunction(final String inFieldName) {
        return new Function<AscSchedulerRecord, T>() {
            @Override
            @SuppressWarnings("unchecked")
            public T apply(AscSchedulerRecord inAscSchedulerRecord) {
                // The cast is unchecked; because of erasure, a wrong T does not fail here but as a
                // ClassCastException where the caller uses the result.
                return (T)inAscSchedulerRecord.getOptionalProperty(inFieldName);
            }
        };
    }

    final String _nodeName;
    final String _threadName;
}
