package com.talbero.workflow;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's workflow entity field ids: the ones this module uses. */
public final class WorkflowField {

    /** The crCompiledResourceData field. */
    public static final MetafieldId CR_COMPILED_RESOURCE_DATA = MetafieldIdFactory.valueOf("crCompiledResourceData");

    /** The crCreated field. */
    public static final MetafieldId CR_CREATED = MetafieldIdFactory.valueOf("crCreated");

    /** The crCreator field. */
    public static final MetafieldId CR_CREATOR = MetafieldIdFactory.valueOf("crCreator");

    /** The crResourceGroup field. */
    public static final MetafieldId CR_RESOURCE_GROUP = MetafieldIdFactory.valueOf("crResourceGroup");

    /** The crVersionNumber field. */
    public static final MetafieldId CR_VERSION_NUMBER = MetafieldIdFactory.valueOf("crVersionNumber");

    /** The resgrpDescription field. */
    public static final MetafieldId RESGRP_DESCRIPTION = MetafieldIdFactory.valueOf("resgrpDescription");

    /** The resgrpName field. */
    public static final MetafieldId RESGRP_NAME = MetafieldIdFactory.valueOf("resgrpName");

    /** The resgrpScopeGkey field. */
    public static final MetafieldId RESGRP_SCOPE_GKEY = MetafieldIdFactory.valueOf("resgrpScopeGkey");

    /** The resgrpScopeLevel field. */
    public static final MetafieldId RESGRP_SCOPE_LEVEL = MetafieldIdFactory.valueOf("resgrpScopeLevel");

    /** The resgrpSystemProvided field. */
    public static final MetafieldId RESGRP_SYSTEM_PROVIDED = MetafieldIdFactory.valueOf("resgrpSystemProvided");

    /** The resName field. */
    public static final MetafieldId RES_NAME = MetafieldIdFactory.valueOf("resName");

    /** The wpiCompiledResource field. */
    public static final MetafieldId WPI_COMPILED_RESOURCE = MetafieldIdFactory.valueOf("wpiCompiledResource");

    /** The wpiCreated field. */
    public static final MetafieldId WPI_CREATED = MetafieldIdFactory.valueOf("wpiCreated");

    /** The wpiCreator field. */
    public static final MetafieldId WPI_CREATOR = MetafieldIdFactory.valueOf("wpiCreator");

    /** The wpiEntityGkey field. */
    public static final MetafieldId WPI_ENTITY_GKEY = MetafieldIdFactory.valueOf("wpiEntityGkey");

    /** The wpiEntityType field. */
    public static final MetafieldId WPI_ENTITY_TYPE = MetafieldIdFactory.valueOf("wpiEntityType");

    /** The wpiProcessId field. */
    public static final MetafieldId WPI_PROCESS_ID = MetafieldIdFactory.valueOf("wpiProcessId");

    /** The wpiProcessName field. */
    public static final MetafieldId WPI_PROCESS_NAME = MetafieldIdFactory.valueOf("wpiProcessName");

    /** The wpiSessionId field. */
    public static final MetafieldId WPI_SESSION_ID = MetafieldIdFactory.valueOf("wpiSessionId");

    private WorkflowField() {
    }
}
