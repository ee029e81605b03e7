package com.talbero.services.business.event;

import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.services.business.atoms.NoticeActionEnum;
import com.talbero.services.business.rules.EventType;

import java.io.Serializable;

/** Stand-in for the host platform's notice request entity: only what this module calls. */
public class NoticeRequest extends com.talbero.framework.persistence.HibernatingEntity {

    private Long _noticeGkey;
    private EventType _noticeEventType;
    private String _noticeEmailAddress;
    private Serializable _noticeCodeExtension;
    private NoticeActionEnum _noticeAction;
    private LogicalEntityEnum _noticeAppliedToClass;
    private String _noticeDescription;

    /** Creates an empty notice request. */
    public NoticeRequest() {
    }

    @Override
    public Serializable getPrimaryKey() {
        return _noticeGkey;
    }

    /** @return the key of this notice */
    public Long getNoticeGkey() {
        return _noticeGkey;
    }

    /** Sets the key of this notice. */
    public void setNoticeGkey(final Long inNoticeGkey) {
        _noticeGkey = inNoticeGkey;
    }

    /** @return the event type this notice reacts to */
    public EventType getNoticeEventType() {
        return _noticeEventType;
    }

    /** Sets the event type this notice reacts to. */
    public void setNoticeEventType(final EventType inNoticeEventType) {
        _noticeEventType = inNoticeEventType;
    }

    /** @return the mail address of this notice */
    public String getNoticeEmailAddress() {
        return _noticeEmailAddress;
    }

    /** Sets the mail address of this notice. */
    public void setNoticeEmailAddress(final String inNoticeEmailAddress) {
        _noticeEmailAddress = inNoticeEmailAddress;
    }

    /** @return the key of the code extension this notice runs */
    public Serializable getNoticeCodeExtension() {
        return _noticeCodeExtension;
    }

    /** Sets the key of the code extension this notice runs. */
    public void setNoticeCodeExtension(final Serializable inNoticeCodeExtension) {
        _noticeCodeExtension = inNoticeCodeExtension;
    }

    /** @return the action of this notice */
    public NoticeActionEnum getNoticeAction() {
        return _noticeAction;
    }

    /** Sets the action of this notice. */
    public void setNoticeAction(final NoticeActionEnum inNoticeAction) {
        _noticeAction = inNoticeAction;
    }

    /** @return the kind of entity this notice applies to */
    public LogicalEntityEnum getNoticeAppliedToClass() {
        return _noticeAppliedToClass;
    }

    /** Sets the kind of entity this notice applies to. */
    public void setNoticeAppliedToClass(final LogicalEntityEnum inNoticeAppliedToClass) {
        _noticeAppliedToClass = inNoticeAppliedToClass;
    }

    /** @return the description of this notice */
    public String getNoticeDescription() {
        return _noticeDescription;
    }
}
