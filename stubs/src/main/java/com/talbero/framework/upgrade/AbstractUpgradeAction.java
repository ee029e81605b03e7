package com.talbero.framework.upgrade;

import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.util.message.MessageCollector;

/** Stand-in for the host platform's base of upgrade actions: only what this module uses and overrides. */
public abstract class AbstractUpgradeAction {

    /** The host's database helper; set by the host's upgrade runner. */
    protected DatabaseHelper _dbHelper;

    /** @return the build number the action belongs to */
    public abstract Integer getBuildNumber();

    /** Does the upgrade's work and returns what happened. */
    public abstract MessageCollector upgradeTask();
}
