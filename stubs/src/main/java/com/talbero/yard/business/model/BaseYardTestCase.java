package com.talbero.yard.business.model;

import com.talbero.argo.test.BaseArgoTestCase;

/** Stand-in for the host platform's base test case of yard tests: only what this module calls. */
public abstract class BaseYardTestCase extends BaseArgoTestCase {

    /** Creates a test case. */
    public BaseYardTestCase() {
        super();
    }

    /** Creates the named test case. */
    public BaseYardTestCase(final String inName) {
        super(inName);
    }

    /**
     * Loads a yard and its bin model from a yard file. Not available: reading a yard file needs the host's yard importer.
     *
     * @return the scope of the loaded yard
     */
    protected YardTestScope initYardWithBinModel(final String inYardId, final String inYardFile, final boolean inReplaceExisting,
                                                 final boolean inBuildPaths, final String inBinModelId) {
        throw new UnsupportedOperationException("reading yard file " + inYardFile + " for yard " + inYardId + " needs the host's yard importer");
    }
}
