package com.talbero.framework;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's system entity field ids: the ones this module uses. */
public final class SystemField {

    /** The nodecfgNodeName field. */
    public static final MetafieldId NODECFG_NODE_NAME = MetafieldIdFactory.valueOf("nodecfgNodeName");

    /** The esbConfigName field. */
    public static final MetafieldId ESB_CONFIG_NAME = MetafieldIdFactory.valueOf("esbConfigName");

    /** The msgprocgrpName field. */
    public static final MetafieldId MSGPROCGRP_NAME = MetafieldIdFactory.valueOf("msgprocgrpName");

    private SystemField() {
    }
}
