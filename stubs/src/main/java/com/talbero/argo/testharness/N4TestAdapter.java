package com.talbero.argo.testharness;

import java.util.Arrays;

/** Stand-in for the host platform's adapter that gives a test a harness without a base class: only what this module calls. */
public class N4TestAdapter implements HasHarness {

    private final TestHarness _harness;

    private N4TestAdapter(final TestHarness inHarness) {
        _harness = inHarness;
    }

    /**
     * Sets up a harness with the given fixtures.
     *
     * @param inFixtures the fixtures
     * @return the adapter holding the harness
     */
    public static N4TestAdapter create(final TestFixture... inFixtures) {
        try {
            return new N4TestAdapter(new TestHarness(Arrays.asList(inFixtures)));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("could not set up the test harness", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public TestHarness harness() {
        return _harness;
    }
}
