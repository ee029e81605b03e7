package com.talbero.argo;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's metafield ids of its integration error entities: only the ids this module uses. */
public final class ArgoIntegrationField {

    /** The ierrBusinessKey field. */
    public static final MetafieldId IERR_BUSINESS_KEY = MetafieldIdFactory.valueOf("ierrBusinessKey");
    /** The ierrErrorFirstRecorded field. */
    public static final MetafieldId IERR_ERROR_FIRST_RECORDED = MetafieldIdFactory.valueOf("ierrErrorFirstRecorded");
    /** The ierrEventId field. */
    public static final MetafieldId IERR_EVENT_ID = MetafieldIdFactory.valueOf("ierrEventId");
    /** The ierrIntegrationStatus field. */
    public static final MetafieldId IERR_INTEGRATION_STATUS = MetafieldIdFactory.valueOf("ierrIntegrationStatus");
    /** The ierrIntegrationType field. */
    public static final MetafieldId IERR_INTEGRATION_TYPE = MetafieldIdFactory.valueOf("ierrIntegrationType");
    /** The ierrMessageBody field. */
    public static final MetafieldId IERR_MESSAGE_BODY = MetafieldIdFactory.valueOf("ierrMessageBody");

    private ArgoIntegrationField() {
    }
}
