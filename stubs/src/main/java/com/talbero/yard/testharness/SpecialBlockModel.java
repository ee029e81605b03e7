package com.talbero.yard.testharness;

import com.talbero.argo.models.N4SetupModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for the host platform's test model of a yard's special blocks: only what this module calls. It keeps what is set on it. */
public class SpecialBlockModel implements N4SetupModel {

    private final YardModel _yard;
    private boolean _xray;

    /**
     * @param inYard the yard layout
     */
    public SpecialBlockModel(final YardModel inYard) {
        _yard = inYard;
    }

    /** @return the yard layout */
    public YardModel yard() {
        return _yard;
    }

    /**
     * Asks for an X-ray block.
     *
     * @return this model
     */
    public SpecialBlockModel withXray() {
        _xray = true;
        return this;
    }

    /** @return whether an X-ray block is asked for */
    public boolean isXray() {
        return _xray;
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
