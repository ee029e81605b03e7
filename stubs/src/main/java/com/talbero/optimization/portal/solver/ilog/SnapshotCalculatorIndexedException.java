package com.talbero.optimization.portal.solver.ilog;

/**
 * Stand-in for the optimisation library's exception about one entry of a calculator's data: the named set of the
 * model the data is indexed by, and the index of the entry in it. A value holder of what is set.
 */
public class SnapshotCalculatorIndexedException extends Exception {

    /**
     * @param inMessage what is wrong
     * @param inModelNamedSet the name of the set the data is indexed by
     * @param inIndex the index of the entry, from 0
     */
    public SnapshotCalculatorIndexedException(final String inMessage, final String inModelNamedSet, final int inIndex) {
        super(inMessage);
        _modelNamedSet = inModelNamedSet;
        _index = inIndex;
    }

    /**
     * @return the name of the set the data is indexed by
     */
    public String getModelNamedSet() {
        return _modelNamedSet;
    }

    /**
     * @return the index of the entry, from 0
     */
    public int getIndex() {
        return _index;
    }

    private final String _modelNamedSet;
    private final int _index;
}
