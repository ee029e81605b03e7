package com.talbero.framework;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's setting entity field ids: the ones this module uses. */
public final class ConfigSettingField {

    /** The cnfigId field. */
    public static final MetafieldId CNFIG_ID = MetafieldIdFactory.valueOf("cnfigId");

    private ConfigSettingField() {
    }
}
