package com.talbero.yard.cache;

import com.talbero.argo.business.atoms.PowMonitorJobStatusTypeEnum;

/** Stand-in for the host platform's cache of points of work: only the value types this module uses. */
public class PointOfWorkCache {

    /** The count of work instructions of one job status at a point of work. */
    public static class PowJobStatus {

        private final Long _powGkey;
        private final PowMonitorJobStatusTypeEnum _jobStatusTypeEnum;
        private final int _wiCount;
        private final boolean _hasActiveAlarm;

        /**
         * @param inPowGkey the point of work
         * @param inJobStatusTypeEnum the job status
         * @param inWiCount the number of work instructions in the job status
         * @param inHasActiveAlarm whether an alarm is active
         */
        public PowJobStatus(final Long inPowGkey, final PowMonitorJobStatusTypeEnum inJobStatusTypeEnum, final int inWiCount,
                            final boolean inHasActiveAlarm) {
            _powGkey = inPowGkey;
            _jobStatusTypeEnum = inJobStatusTypeEnum;
            _wiCount = inWiCount;
            _hasActiveAlarm = inHasActiveAlarm;
        }

        /** @return the point of work */
        public Long getPowGkey() {
            return _powGkey;
        }

        /** @return the job status */
        public PowMonitorJobStatusTypeEnum getJobStatusTypeEnum() {
            return _jobStatusTypeEnum;
        }

        /** @return the number of work instructions in the job status */
        public int getWiCount() {
            return _wiCount;
        }

        /** @return whether an alarm is active */
        public boolean isHasActiveAlarm() {
            return _hasActiveAlarm;
        }
    }

    /** The current and next work queue of a point of work. */
    public static class PowCurrentAndNextWq {

        private final Long _powGkey;
        private final Long _currentWqGkey;
        private final Long _nextWqGkey;

        /**
         * @param inPowGkey the point of work
         * @param inCurrentWqGkey the current work queue, or null
         * @param inNextWqGkey the next work queue, or null
         */
        public PowCurrentAndNextWq(final Long inPowGkey, final Long inCurrentWqGkey, final Long inNextWqGkey) {
            _powGkey = inPowGkey;
            _currentWqGkey = inCurrentWqGkey;
            _nextWqGkey = inNextWqGkey;
        }

        /** @return the point of work */
        public Long getPowGkey() {
            return _powGkey;
        }
    }
}
