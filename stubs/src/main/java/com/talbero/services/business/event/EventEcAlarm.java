package com.talbero.services.business.event;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcAlarm;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.framework.persistence.HibernateApi;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.Date;

/** Stand-in for the host platform's alarm raised for a service event: only what this module calls. */
public class EventEcAlarm extends EcAlarm {

    private Long _ecalarmGkey;
    private Event _eventecalarmEvent;
    private Che _ecalarmChe;
    private PointOfWork _ecalarmPointOfWork;
    private Long _ecalarmUfvGkey;
    private String _ecalarmUnitId;
    private String _ecalarmCarrierVisitId;
    private Long _ecalarmWorkInstructionGkey;
    private Long _ecalarmWorkAssignmentGkey;
    private Long _ecalarmWorkQueueGkey;
    private String _ecalarmWorkQueueName;
    private String _ecalarmSubjectName;

    /** Creates an empty alarm. */
    public EventEcAlarm() {
    }

    /** @return a new stored alarm for the event, added to the event's alarms */
    @NotNull
    public static EventEcAlarm createEventEcAlarm(@NotNull final Event inEvent) {
        EventEcAlarm alarm = new EventEcAlarm();
        alarm.setEventecalarmEvent(inEvent);
        HibernateApi.getInstance().save(alarm);
        inEvent.getEvntEventEcAlarmSet().add(alarm);
        return alarm;
    }

    /** @return the event alarm that the given alarm is, or the stored one with its key; null if there is none */
    @Nullable
    public static EventEcAlarm resolveEventEcAlarm(@NotNull final EcAlarm inEcAlarm) {
        if (inEcAlarm instanceof EventEcAlarm) {
            return (EventEcAlarm) inEcAlarm;
        }
        return HibernateApi.getInstance().get(EventEcAlarm.class, inEcAlarm.getPrimaryKey());
    }

    /** Acknowledges the event of this alarm by the given user. */
    public void acknowledgeAlarmEvent(final String inAcknowledgedBy) {
        if (_eventecalarmEvent != null) {
            _eventecalarmEvent.setEvntAcknowledged(new Date());
            _eventecalarmEvent.setEvntAcknowledgedBy(inAcknowledgedBy);
        }
    }

    @Override
    public Serializable getPrimaryKey() {
        return _ecalarmGkey;
    }

    /** @return the key of this alarm */
    public Long getEcalarmGkey() {
        return _ecalarmGkey;
    }

    /** Sets the key of this alarm. */
    public void setEcalarmGkey(final Long inEcalarmGkey) {
        _ecalarmGkey = inEcalarmGkey;
    }

    /** @return the event of this alarm */
    public Event getEventecalarmEvent() {
        return _eventecalarmEvent;
    }

    /** Sets the event of this alarm. */
    public void setEventecalarmEvent(final Event inEventecalarmEvent) {
        _eventecalarmEvent = inEventecalarmEvent;
    }

    /** @return the CHE of this alarm */
    public Che getEcalarmChe() {
        return _ecalarmChe;
    }

    /** Sets the CHE of this alarm. */
    public void setEcalarmChe(final Che inEcalarmChe) {
        _ecalarmChe = inEcalarmChe;
    }

    /** @return the point of work of this alarm */
    public PointOfWork getEcalarmPointOfWork() {
        return _ecalarmPointOfWork;
    }

    /** @return the key of the unit facility visit of this alarm */
    public Long getEcalarmUfvGkey() {
        return _ecalarmUfvGkey;
    }

    /** @return the unit id of this alarm */
    public String getEcalarmUnitId() {
        return _ecalarmUnitId;
    }

    /** @return the carrier visit id of this alarm */
    public String getEcalarmCarrierVisitId() {
        return _ecalarmCarrierVisitId;
    }

    /** @return the key of the work instruction of this alarm */
    public Long getEcalarmWorkInstructionGkey() {
        return _ecalarmWorkInstructionGkey;
    }

    /** @return the key of the work assignment of this alarm */
    public Long getEcalarmWorkAssignmentGkey() {
        return _ecalarmWorkAssignmentGkey;
    }

    /** @return the key of the work queue of this alarm */
    public Long getEcalarmWorkQueueGkey() {
        return _ecalarmWorkQueueGkey;
    }

    /** @return the work queue name of this alarm */
    public String getEcalarmWorkQueueName() {
        return _ecalarmWorkQueueName;
    }

    /** @return the subject name of this alarm */
    public String getEcalarmSubjectName() {
        return _ecalarmSubjectName;
    }
}
