package com.talbero.optimization.portal.queueing;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/** Stand-in for the optimisation library's queue job (a reservation of a server for a client): only what this module calls. */
public class QueueJob {

    /** The direction of a job. */
    public enum JobDirection {
        /** Into the server. */
        INBOUND,
        /** Out of the server. */
        OUTBOUND,
        /** Not known. */
        UNDEFINED
    }

    /** The urgency of a job. */
    public enum JobUrgency {
        /** Urgent. */
        URGENT,
        /** Semi-urgent. */
        SEMI_URGENT,
        /** Not urgent. */
        NON_URGENT,
        /** Not known. */
        UNDEFINED
    }

    /** Orders jobs by the start of their reservation window, earliest first; jobs without one come last. */
    public static class ReservationStartComparatorAsc implements Comparator<QueueJob> {
        @Override
        public int compare(final QueueJob inJob1, final QueueJob inJob2) {
            Date start1 = inJob1.getReservationStart();
            Date start2 = inJob2.getReservationStart();
            if (start1 == null) {
                return start2 == null ? 0 : 1;
            }
            if (start2 == null) {
                return -1;
            }
            return start1.compareTo(start2);
        }
    }

    private QueueTimeWindow _reservationWindow;
    private Long _duration;
    private Serializable _serverKey;
    private Long _tier;
    private Serializable _clientKey;
    private JobDirection _direction = JobDirection.UNDEFINED;
    private QueueServerClass _serverClass;
    private JobUrgency _urgency = JobUrgency.UNDEFINED;

    /** Creates an empty job. */
    public QueueJob() {
    }

    /** Creates the job. */
    public QueueJob(final QueueTimeWindow inReservationWindow, final Long inDuration, final Serializable inServerKey, final Long inTier,
                    final Serializable inClientKey, final JobDirection inDirection, final QueueServerClass inServerClass) {
        _reservationWindow = inReservationWindow;
        _duration = inDuration;
        _serverKey = inServerKey;
        _tier = inTier;
        _clientKey = inClientKey;
        _direction = inDirection;
        _serverClass = inServerClass;
    }

    /** @return the reservation window */
    public QueueTimeWindow getReservationWindow() {
        return _reservationWindow;
    }

    /** @return the start of the reservation window, or null */
    public Date getReservationStart() {
        return _reservationWindow == null ? null : _reservationWindow.getStart();
    }

    /** @return the end of the reservation window, or null */
    public Date getReservationEnd() {
        return _reservationWindow == null ? null : _reservationWindow.getEnd();
    }

    /** @return the duration in milliseconds */
    public Long getDuration() {
        return _duration;
    }

    /** @return the key of the server */
    public Serializable getServerKey() {
        return _serverKey;
    }

    /** @return the tier */
    public Long getTier() {
        return _tier;
    }

    /** @return the key of the client */
    public Serializable getClientKey() {
        return _clientKey;
    }

    /** @return the direction */
    public JobDirection getDirection() {
        return _direction;
    }

    /** @return the server class (transfer type) */
    public QueueServerClass getServerClass() {
        return _serverClass;
    }

    /** @return the urgency */
    public JobUrgency getUrgency() {
        return _urgency;
    }

    /** Sets the urgency. */
    public void updateJobUrgency(final JobUrgency inUrgency) {
        _urgency = inUrgency;
    }
}
