package com.talbero.yard;

import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.PropertyKeyFactory;

/** Stand-in for the host platform's yard message keys: only the ids this module uses. */
public final class YardPropertyKeys {

    /** The NO_ACTIVE_EXTENSION message key. */
    public static final PropertyKey NO_ACTIVE_EXTENSION = PropertyKeyFactory.valueOf("NO_ACTIVE_EXTENSION");
    /** The YARD_STOW_ASC_DISPATCHED_TO_MOVE_IN_THIS_OR_OVERHANGING_STACK message key. */
    public static final PropertyKey YARD_STOW_ASC_DISPATCHED_TO_MOVE_IN_THIS_OR_OVERHANGING_STACK = PropertyKeyFactory.valueOf("YARD_STOW_ASC_DISPATCHED_TO_MOVE_IN_THIS_OR_OVERHANGING_STACK");

    private YardPropertyKeys() {
    }
}
