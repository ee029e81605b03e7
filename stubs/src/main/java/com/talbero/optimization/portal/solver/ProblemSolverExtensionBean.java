package com.talbero.optimization.portal.solver;

import com.talbero.extension.invocation.dynamiccode.IExtension;

import java.io.Serializable;

/**
 * Stand-in for the optimisation library's problem solver extension bean: a code extension held in memory
 * (name, groovy source, kind of part); a value holder of what is set.
 */
public class ProblemSolverExtensionBean implements IExtension {

    /** The kinds of part a problem solver is made of. */
    public enum ProblemSolverExtensionTypeEnum {
        /** The configuration provider. */
        CONFIG_PROVIDER,
        /** The data provider. */
        DATA_PROVIDER,
        /** The solve strategy. */
        SOLVE_STRATEGY
    }

    /**
     * @param inName the name of the extension
     * @param inContents the groovy source of the extension
     * @param inType the kind of part the extension is
     */
    public ProblemSolverExtensionBean(final String inName, final byte[] inContents, final ProblemSolverExtensionTypeEnum inType) {
        _name = inName;
        _contents = inContents == null ? null : inContents.clone();
        _type = inType;
    }

    /**
     * @return null: an extension held in memory has no key in the database
     */
    @Override
    public Serializable getUniqueKey() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String getExtensionName() {
        return _name;
    }

    private final String _name;
    private final byte[] _contents;
    private final ProblemSolverExtensionTypeEnum _type;
}
