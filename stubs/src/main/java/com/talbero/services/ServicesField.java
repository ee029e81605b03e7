package com.talbero.services;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's services entity field ids: the ones this module uses. */
public final class ServicesField {

    /** The evntfcEvent field. */
    public static final MetafieldId EVNTFC_EVENT = MetafieldIdFactory.valueOf("evntfcEvent");

    /** The evntfcMetafieldId field. */
    public static final MetafieldId EVNTFC_METAFIELD_ID = MetafieldIdFactory.valueOf("evntfcMetafieldId");

    /** The evntfcNewVal field. */
    public static final MetafieldId EVNTFC_NEW_VAL = MetafieldIdFactory.valueOf("evntfcNewVal");

    /** The evntfcPrevVal field. */
    public static final MetafieldId EVNTFC_PREV_VAL = MetafieldIdFactory.valueOf("evntfcPrevVal");

    /** The evnttypeIsNotifiable field. */
    public static final MetafieldId EVNTTYPE_IS_NOTIFIABLE = MetafieldIdFactory.valueOf("evnttypeIsNotifiable");

    /** The evntAcknowledged field. */
    public static final MetafieldId EVNT_ACKNOWLEDGED = MetafieldIdFactory.valueOf("evntAcknowledged");

    /** The evntAcknowledgedBy field. */
    public static final MetafieldId EVNT_ACKNOWLEDGED_BY = MetafieldIdFactory.valueOf("evntAcknowledgedBy");

    /** The evntAppliedBy field. */
    public static final MetafieldId EVNT_APPLIED_BY = MetafieldIdFactory.valueOf("evntAppliedBy");

    /** The evntAppliedDate field. */
    public static final MetafieldId EVNT_APPLIED_DATE = MetafieldIdFactory.valueOf("evntAppliedDate");

    /** The evntAppliedToClass field. */
    public static final MetafieldId EVNT_APPLIED_TO_CLASS = MetafieldIdFactory.valueOf("evntAppliedToClass");

    /** The evntAppliedToNaturalKey field. */
    public static final MetafieldId EVNT_APPLIED_TO_NATURAL_KEY = MetafieldIdFactory.valueOf("evntAppliedToNaturalKey");

    /** The evntAppliedToPrimaryKey field. */
    public static final MetafieldId EVNT_APPLIED_TO_PRIMARY_KEY = MetafieldIdFactory.valueOf("evntAppliedToPrimaryKey");

    /** The evntComplex field. */
    public static final MetafieldId EVNT_COMPLEX = MetafieldIdFactory.valueOf("evntComplex");

    /** The evntEventType field. */
    public static final MetafieldId EVNT_EVENT_TYPE = MetafieldIdFactory.valueOf("evntEventType");

    /** The evntFieldChanges field. */
    public static final MetafieldId EVNT_FIELD_CHANGES = MetafieldIdFactory.valueOf("evntFieldChanges");

    /** The evntGkey field. */
    public static final MetafieldId EVNT_GKEY = MetafieldIdFactory.valueOf("evntGkey");

    /** The evntNote field. */
    public static final MetafieldId EVNT_NOTE = MetafieldIdFactory.valueOf("evntNote");

    /** The evntRelatedEntityClass field. */
    public static final MetafieldId EVNT_RELATED_ENTITY_CLASS = MetafieldIdFactory.valueOf("evntRelatedEntityClass");

    /** The evntRelatedEntityGkey field. */
    public static final MetafieldId EVNT_RELATED_ENTITY_GKEY = MetafieldIdFactory.valueOf("evntRelatedEntityGkey");

    /** The evntRelatedEntityId field. */
    public static final MetafieldId EVNT_RELATED_ENTITY_ID = MetafieldIdFactory.valueOf("evntRelatedEntityId");

    /** The evntYard field. */
    public static final MetafieldId EVNT_YARD = MetafieldIdFactory.valueOf("evntYard");

    /** The flagAppliedToClass field. */
    public static final MetafieldId FLAG_APPLIED_TO_CLASS = MetafieldIdFactory.valueOf("flagAppliedToClass");

    /** The flagAppliedToNaturalKey field. */
    public static final MetafieldId FLAG_APPLIED_TO_NATURAL_KEY = MetafieldIdFactory.valueOf("flagAppliedToNaturalKey");

    /** The flagAppliedToPrimaryKey field. */
    public static final MetafieldId FLAG_APPLIED_TO_PRIMARY_KEY = MetafieldIdFactory.valueOf("flagAppliedToPrimaryKey");

    /** The flagGkey field. */
    public static final MetafieldId FLAG_GKEY = MetafieldIdFactory.valueOf("flagGkey");

    /** The noticeAction field. */
    public static final MetafieldId NOTICE_ACTION = MetafieldIdFactory.valueOf("noticeAction");

    /** The noticeAppliedToClass field. */
    public static final MetafieldId NOTICE_APPLIED_TO_CLASS = MetafieldIdFactory.valueOf("noticeAppliedToClass");

    /** The noticeCodeExtension field. */
    public static final MetafieldId NOTICE_CODE_EXTENSION = MetafieldIdFactory.valueOf("noticeCodeExtension");

    /** The noticeEmailAddress field. */
    public static final MetafieldId NOTICE_EMAIL_ADDRESS = MetafieldIdFactory.valueOf("noticeEmailAddress");

    /** The noticeEventType field. */
    public static final MetafieldId NOTICE_EVENT_TYPE = MetafieldIdFactory.valueOf("noticeEventType");

    /** The vetoAppliedToClass field. */
    public static final MetafieldId VETO_APPLIED_TO_CLASS = MetafieldIdFactory.valueOf("vetoAppliedToClass");

    /** The vetoAppliedToNaturalKey field. */
    public static final MetafieldId VETO_APPLIED_TO_NATURAL_KEY = MetafieldIdFactory.valueOf("vetoAppliedToNaturalKey");

    /** The vetoAppliedToPrimaryKey field. */
    public static final MetafieldId VETO_APPLIED_TO_PRIMARY_KEY = MetafieldIdFactory.valueOf("vetoAppliedToPrimaryKey");

    /** The vetoBlockedFlag field. */
    public static final MetafieldId VETO_BLOCKED_FLAG = MetafieldIdFactory.valueOf("vetoBlockedFlag");

    /** The vetoGkey field. */
    public static final MetafieldId VETO_GKEY = MetafieldIdFactory.valueOf("vetoGkey");

    private ServicesField() {
    }
}
