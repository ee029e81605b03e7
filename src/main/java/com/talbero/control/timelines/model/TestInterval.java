/*
 * A fixed interval that returns the range and label it was built with; the range is stored raw and
 * handed back as a range of dates.
 */
package com.talbero.control.timelines.model;

import com.google.common.collect.Range;

import java.util.Date;

public class TestInterval extends AbstractInterval {
    
    private final Range _range;
    private final String _label;

    public TestInterval(Range inRange, String inLabel) {
        _range = inRange;
        _label = inLabel;
    }

    /**
     * Delegates to the two-argument constructor with a fixed default label.
     */
    public TestInterval(Range inRange) {
        this(inRange, "TEST_LABEL");
    }

    @Override
    public Range<Date> getRange() {
        return _range;
    }

    @Override
    public String getLabel() {
        return _label;
    }

}
