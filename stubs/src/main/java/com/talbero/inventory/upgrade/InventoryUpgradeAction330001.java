package com.talbero.inventory.upgrade;

import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

/**
 * Stand-in for the host platform's upgrade action that fills the work queues' last activation change: the
 * data-changing steps run on the host database only.
 */
public class InventoryUpgradeAction330001 extends AbstractUpgradeAction {

    private static final int BUILD_NUMBER = 330001;

    @Override
    public Integer getBuildNumber() {
        return BUILD_NUMBER;
    }

    /** Fills the missing last activation changes of work queues. @return the problems met */
    @Override
    public MessageCollector upgradeTask() {
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        replaceNulls("WorkQueue", "wqLastActivationChange", mc);
        setNullsWithCurrentTimeStamp(mc);
        return mc;
    }

    /** Not available: replaces the nulls of the entity's field on the host database. */
    public void replaceNulls(final String inEntityName, final String inFieldName, final MessageCollector inOutMessageCollector) {
        throw new UnsupportedOperationException("the upgrade needs the host database");
    }

    /** Not available: sets the remaining nulls to the current time on the host database. */
    public void setNullsWithCurrentTimeStamp(final MessageCollector inOutMessageCollector) {
        throw new UnsupportedOperationException("the upgrade needs the host database");
    }
}
