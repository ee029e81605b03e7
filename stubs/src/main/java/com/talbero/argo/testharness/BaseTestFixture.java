package com.talbero.argo.testharness;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Stand-in for the host platform's base test fixture: only what this module calls. */
public abstract class BaseTestFixture implements TestFixture, Serializable {

    private transient TestHarness _harness;
    private boolean _setUpBefore;
    private boolean _oneTimeSetup;

    /** {@inheritDoc} */
    @Override
    public List<TestFixture> getDependencies() {
        return new ArrayList<>();
    }

    /** {@inheritDoc} */
    @Override
    public Set<PurgeGroup> getPurgeGroups() {
        return EnumSet.noneOf(PurgeGroup.class);
    }

    /** {@inheritDoc} */
    @Override
    public final void setHarness(final TestHarness inHarness) throws Exception {
        _harness = inHarness;
        _oneTimeSetup = !_setUpBefore;
        _setUpBefore = true;
        setHarnessProtected(inHarness);
    }

    /** {@inheritDoc} */
    @Override
    public final void clearHarness() throws Exception {
        try {
            clearHarnessProtected();
        } finally {
            _harness = null;
        }
    }

    /**
     * @return the harness this fixture is joined to
     */
    public TestHarness harness() {
        return _harness;
    }

    /**
     * @return true while the fixture is set up for the first time
     */
    protected boolean isOneTimeSetup() {
        return _oneTimeSetup;
    }

    /**
     * Called when the fixture joins a harness.
     *
     * @param inHarness the harness
     */
    protected void setHarnessProtected(final TestHarness inHarness) throws Exception {
    }

    /**
     * Called when the fixture leaves its harness.
     */
    protected void clearHarnessProtected() throws Exception {
    }
}
