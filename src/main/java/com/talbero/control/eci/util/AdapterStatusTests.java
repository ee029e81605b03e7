/*
 * Provides one reusable JUnit assertion, as a Consumer, that fails unless a given adapter status
 * equals the expected one.
 */
package com.talbero.control.eci.util;

import com.talbero.control.business.atoms.EciAdapterStatusEnum;

import java.util.function.Consumer;

import junit.framework.Assert;

public class AdapterStatusTests {

    private AdapterStatusTests() {
        // Intentionally do nothing
    }

    /**
     * @return a consumer that will assert
     */
    public static final Consumer<EciAdapterStatusEnum> assertStatus(EciAdapterStatusEnum inStatusEnum) {
        // The message names both the expected and found values, so a failure shows the mismatch
        // straight from the log.
        return (status) -> Assert.assertEquals("Expected: " + inStatusEnum + ", but found:" + status, inStatusEnum,
                                               status);
    }

}
