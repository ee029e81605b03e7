/*
 * Holds, as constants, the metafield ids that the module's screens and forms work with. Ids
 * already declared by ControlBizMetafield or ControlField are copied by reference, so each such
 * constant is the very same object as the one in the other class and compares equal to it even
 * with ==. The remaining ids are made from their field names by MetafieldIdFactory.valueOf.
 * Loading this class initialises the referenced classes first, because the language reads their
 * static finals before these fields are assigned. A screen that uses either constant therefore
 * addresses one and the same field.
 */
package com.talbero.control.web;

import com.talbero.control.ControlBizMetafield;
import com.talbero.control.ControlField;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Metafield ids of the fields the module's screens and forms show. A field that an entity or a value holder of
 * the module already names keeps that id.
 */
public final class ControlGuiMetafield {

    /** The same field as ControlBizMetafield names it. */
    public static final MetafieldId ADAPTER_ID = ControlBizMetafield.ADAPTER_ID;
    /** The endDateTime field. */
    public static final MetafieldId END_DATE_TIME = MetafieldIdFactory.valueOf("endDateTime");
    /** The esqAdapterName field. */
    public static final MetafieldId ESQ_ADAPTER_NAME = MetafieldIdFactory.valueOf("esqAdapterName");
    /** The same field as ControlField names it. */
    public static final MetafieldId ESQ_CHANGED = ControlField.ESQ_CHANGED;
    /** The same field as ControlField names it. */
    public static final MetafieldId ESQ_CHANGER = ControlField.ESQ_CHANGER;
    /** The same field as ControlField names it. */
    public static final MetafieldId ESQ_CREATED = ControlField.ESQ_CREATED;
    /** The same field as ControlField names it. */
    public static final MetafieldId ESQ_CREATOR = ControlField.ESQ_CREATOR;
    /** The same field as ControlField names it. */
    public static final MetafieldId ESQ_GKEY = ControlField.ESQ_GKEY;
    /** The same field as ControlBizMetafield names it. */
    public static final MetafieldId ESQ_QUERY_CONTENT = ControlBizMetafield.ESQ_QUERY_CONTENT;
    /** The same field as ControlField names it. */
    public static final MetafieldId ESQ_QUERY_NAME = ControlField.ESQ_QUERY_NAME;
    /** The jscEstimator field. */
    public static final MetafieldId JSC_ESTIMATOR = MetafieldIdFactory.valueOf("jscEstimator");
    /** The same field as ControlField names it. */
    public static final MetafieldId JSC_JOB_STEP_PROVIDER = ControlField.JSC_JOB_STEP_PROVIDER;
    /** The same field as ControlField names it. */
    public static final MetafieldId JSC_SCOPE_GKEY = ControlField.JSC_SCOPE_GKEY;
    /** The same field as ControlField names it. */
    public static final MetafieldId JSC_SCOPE_LEVEL = ControlField.JSC_SCOPE_LEVEL;
    /** The maxRecs field. */
    public static final MetafieldId MAX_RECS = MetafieldIdFactory.valueOf("maxRecs");
    /** The same field as ControlField names it. */
    public static final MetafieldId QCMOVE_QC_WORK_ASSIGNMENT_GKEY = ControlField.QCMOVE_QC_WORK_ASSIGNMENT_GKEY;
    /** The qcmoveTransportWorkAssignmentGkey field. */
    public static final MetafieldId QCMOVE_TRANSPORT_WORK_ASSIGNMENT_GKEY = MetafieldIdFactory.valueOf("qcmoveTransportWorkAssignmentGkey");
    /** The startDateTime field. */
    public static final MetafieldId START_DATE_TIME = MetafieldIdFactory.valueOf("startDateTime");

    /**
     * Private so that no instance is ever made; the class only holds the static constants above,
     * and nothing here reads or changes them after class initialisation.
     */
    private ControlGuiMetafield() {
    }
}
