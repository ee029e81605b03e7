package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtQuarantineExceptionAware;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.IAgvCalculators;
import com.talbero.optimization.portal.api.ilog.IIlogSnapshot;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorIndexedException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A horizontal transport scheduling problem as handed to the solver: its model, its calculators and
 * the named sets they index.
 */
public interface IAhtProblemSnapshot extends IIlogSnapshot, IOptionalProperties {

    /**
     * @return the model of the problem
     */
    IAhtModel getModel();

    /**
     * @return the calculators of the problem
     */
    @NotNull
    IAgvCalculators getCalculators();

    /**
     * @param inCalculator the calculator's name
     * @return the calculator of that name, or null if there is none
     */
    @Nullable
    ISnapshotCalculator findCalculator(@NotNull String inCalculator);

    /**
     * @param inName the name a set was registered under
     * @return the set of that name, or null if none was registered under it
     */
    @Nullable
    IndexSet<? extends IIndexableObject> findNamedSet(@NotNull String inName);

    /**
     * @param inException a calculator exception naming a set and an index in it
     * @return the object at that index if it can be quarantined, otherwise null
     */
    @Nullable
    IAhtQuarantineExceptionAware findQuarantinedObject(SnapshotCalculatorIndexedException inException);
}
