package com.talbero.argo.business.model.craneactivity;

import com.talbero.argo.testharness.BaseTestFixture;

/** Stand-in for the host platform's crane activity test fixture: only what this module calls. */
public class CraneActivityFixture extends BaseTestFixture {

    /** The one instance. */
    public static final CraneActivityFixture INSTANCE = new CraneActivityFixture();
}
