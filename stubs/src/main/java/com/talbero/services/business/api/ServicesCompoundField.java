package com.talbero.services.business.api;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.services.ServicesField;

/** Stand-in for the host platform's compound services field ids: the ones this module uses. */
public final class ServicesCompoundField {

    /** The event type of the event of an event field change. */
    public static final MetafieldId EVNTFC_EVENT_TYPE = MetafieldIdFactory.getCompoundMetafieldId(ServicesField.EVNTFC_EVENT, ServicesField.EVNT_EVENT_TYPE);

    private ServicesCompoundField() {
    }
}
