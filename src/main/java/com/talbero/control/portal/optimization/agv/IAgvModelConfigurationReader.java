package com.talbero.control.portal.optimization.agv;

import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculator;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads the configuration of a scheduling model (its named sets and matrices) and builds the problem
 * snapshot from it.
 */
public interface IAgvModelConfigurationReader {

    /**
     * @return a new snapshot holding the configured sets and calculators
     */
    AhtProblemSnapshot readAgvModelConfiguration();

    /**
     * @return the configured values of the named set
     */
    List<String> getNamedSetLOV(String inNamedSetKey);

    /**
     * @return the keys of the configured named sets
     */
    Collection<String> getRegisteredNamedSetIDs();

    /**
     * @return the names of the configured matrices
     */
    Collection<String> getRegisteredMatrixConfigIDs();

    /**
     * @return the names of the sets that are the dimensions of the named set
     */
    List<String> getDimensionSetNames(String inNamedSetKey);

    /**
     * @return the configured data of the matrix
     */
    Map<String, Object> getMatrixConfigData(String inConfigName);

    /**
     * @return the objects of the named set
     */
    List<IIndexableObject> createNamedSet(String inNamedSetKey);

    /**
     * @return a calculator holding the configured data of the matrix
     */
    ISnapshotCalculator createNamedMatrix(String inMatrixConfigName);
}
