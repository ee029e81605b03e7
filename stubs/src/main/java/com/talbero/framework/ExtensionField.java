package com.talbero.framework;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's extension entity field ids: the ones this module uses. */
public final class ExtensionField {

    /** The isExtensionDeprecated field. */
    public static final MetafieldId IS_EXTENSION_DEPRECATED = MetafieldIdFactory.valueOf("isExtensionDeprecated");

    /** The extName field. */
    public static final MetafieldId EXT_NAME = MetafieldIdFactory.valueOf("extName");

    /** The extSysSeeded field. */
    public static final MetafieldId EXT_SYS_SEEDED = MetafieldIdFactory.valueOf("extSysSeeded");

    /** The extType field. */
    public static final MetafieldId EXT_TYPE = MetafieldIdFactory.valueOf("extType");

    /** The extGkey field. */
    public static final MetafieldId EXT_GKEY = MetafieldIdFactory.valueOf("extGkey");

    private ExtensionField() {
    }
}
