/*
 * Gives the carmg tests the ASC database result assertions, built from a block key and a results
 * model and passed unchanged to the parent.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.control.portal.optimization.asc.id.AscidDatabaseResultsAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;

import java.io.Serializable;

public class CarmgDatabaseResultsAssertions extends AscidDatabaseResultsAssertions {

    public CarmgDatabaseResultsAssertions(Serializable inBlockGkey, IAscModel inResults) {
        super(inBlockGkey, inResults);
    }
}
