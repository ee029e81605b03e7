package com.talbero.vessel.business.operation;

import com.talbero.framework.persistence.HibernateApi;
import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host platform's ship bin generator, which fills a ship bin model (decks, bays, rows, bay and lid
 * structure) from the host's ship data, named by a configuration property. Only what this module calls; the
 * generation steps need that host data, so outside the host platform they fail.
 */
public class ShipBinGenerator {

    /** The persistence API the steps write through. */
    protected final HibernateApi _hibernateApi = HibernateApi.getInstance();

    private final String _configFilePropertyName;

    /** Creates a generator that reads the ship data named by the given configuration property. */
    public ShipBinGenerator(final String inConfigFilePropertyName) {
        _configFilePropertyName = inConfigFilePropertyName;
    }

    /** Generates the model's blocks (decks). */
    protected void generateBlockData(@NotNull final ShipBinModel inModel) {
        throw needsHost("blocks", inModel);
    }

    /** Generates the model's sections (bays). */
    protected void generateSectionData(@NotNull final ShipBinModel inModel) {
        throw needsHost("sections", inModel);
    }

    /** Generates the model's stacks (rows). */
    protected void generateStacks(@NotNull final ShipBinModel inModel) {
        throw needsHost("stacks", inModel);
    }

    /** Refreshes the cache of the model's bin names. */
    protected void updateBinNameCache(@NotNull final ShipBinModel inModel) {
        throw needsHost("bin names", inModel);
    }

    /** Records the ancestors the model's bins lack. */
    protected void createMissingBinAncestors(@NotNull final ShipBinModel inModel) {
        inModel.generateBinAncestors();
    }

    /** Generates the model's ship bays and hatch lids. */
    protected void generateShipBaysAndLids(@NotNull final ShipBinModel inModel) {
        throw needsHost("bays and lids", inModel);
    }

    private UnsupportedOperationException needsHost(@NotNull final String inWhat, @NotNull final ShipBinModel inModel) {
        return new UnsupportedOperationException("generating the " + inWhat + " of ship bin model " + inModel.getAbnName() + " from "
                                                 + _configFilePropertyName + " needs the host platform's ship data");
    }
}
