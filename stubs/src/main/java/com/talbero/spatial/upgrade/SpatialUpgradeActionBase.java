package com.talbero.spatial.upgrade;

import com.talbero.framework.upgrade.AbstractUpgradeAction;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's base of upgrade actions that touch spatial columns: only what this module calls. */
public abstract class SpatialUpgradeActionBase extends AbstractUpgradeAction {

    /**
     * Registers the geometry metadata of the given column when the database lacks it. The metadata (extent and
     * tolerance of the column) belongs to the host's spatial database setup, so outside the host platform this fails.
     *
     * @param inTableName the table
     * @param inColumnName the geometry column
     */
    protected void createGeometryMetadataIfNeeded(@NotNull final String inTableName, @NotNull final String inColumnName) {
        throw new UnsupportedOperationException("geometry metadata for " + inTableName + "." + inColumnName + " needs the host platform");
    }
}
