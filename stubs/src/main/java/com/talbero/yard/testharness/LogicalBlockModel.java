package com.talbero.yard.testharness;

import com.talbero.argo.models.N4SetupModel;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Stand-in for the host platform's test model of a yard's logical blocks: only what this module calls. It keeps what is set on it. */
public class LogicalBlockModel implements N4SetupModel {

    private final YardModel _yard;
    private final Set<YardBlockPurposeEnum> _purposes = new LinkedHashSet<>();
    private boolean _all;

    /**
     * @param inYard the yard layout
     */
    public LogicalBlockModel(final YardModel inYard) {
        _yard = inYard;
    }

    /** @return the yard layout */
    public YardModel yard() {
        return _yard;
    }

    /**
     * Asks for every logical block the yard needs.
     *
     * @return this model
     */
    public LogicalBlockModel withAll() {
        _all = true;
        return this;
    }

    /** @return whether every logical block is asked for */
    public boolean isAll() {
        return _all;
    }

    /**
     * Asks for the logical block of the purpose.
     *
     * @return this model
     */
    public LogicalBlockModel addBlock(final YardBlockPurposeEnum inPurpose) {
        _purposes.add(inPurpose);
        return this;
    }

    /** @return the models to write before this one: the yard layout */
    public Collection<N4SetupModel> getSubModels() {
        final List<N4SetupModel> subModels = new ArrayList<>();
        if (_yard != null) {
            subModels.add(_yard);
        }
        return subModels;
    }
}
