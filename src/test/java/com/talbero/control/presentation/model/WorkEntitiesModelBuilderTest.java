/*
 * Builds one work-instruction value object and turns it into a row model twice with the same
 * builder. It reads the eleventh value of the row's compressible field list, which is empty before
 * the estimated move time is set and a formatted string after.
 */
package com.talbero.control.presentation.model;

import com.talbero.control.presentation.ui.view.WorkInstructionModel;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;

import java.util.GregorianCalendar;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The work instruction row of the point of work monitor, with and without an estimated move time.
 */
public class WorkEntitiesModelBuilderTest {

    @Test
    public void formatsTheEstimatedMoveTimeAndAllowsItToBeMissing() {
        // Only the fields the row reads are set; the gkey and sequence are given as Long values.
        final ValueObject wiVh = new ValueObject("WorkInstruction");
        wiVh.setFieldValue(MovesField.WI_GKEY, 11L);
        wiVh.setFieldValue(MovesCompoundField.WI_WQ_NAME, "LOAD-69A");
        wiVh.setFieldValue(MovesCompoundField.WI_UYV_UFV_UNIT_ID, "TEST1234567");
        wiVh.setFieldValue(MovesField.WI_SEQUENCE, 12L);
        wiVh.setFieldValue(MovesField.WI_MOVE_KIND, "LOAD");
        wiVh.setFieldValue(MovesField.WI_MOVE_STAGE, "PLANNED");
        wiVh.setFieldValue(MovesCompoundField.WI_CHE_SHORT_NAME, "ITV");
        // The same builder serves both calls; the second call sees the value object with the time
        // added.
        final WorkEntitiesModelBuilder builder = new WorkEntitiesModelBuilder();

        // The estimated move time is the model's eleventh value.
        assertNull(builder.createWorkInstructionModelFromVh(wiVh).getCompressibleModelFieldValues().get(10));

        // GregorianCalendar counts months from 0, so the month argument 2 prints as 03. The
        // calendar uses the default time zone.
        wiVh.setFieldValue(MovesCompoundField.WI_ESTIMATED_MOVE_TIME, new GregorianCalendar(2026, 2, 5, 14, 7, 9).getTime());
        final WorkInstructionModel model = builder.createWorkInstructionModelFromVh(wiVh);
        // The time prints as year-month-day with a 24-hour clock, so hour 14 stays 14 and every
        // field is zero-padded to two digits.
        assertEquals("2026-03-05 14:07:09", model.getCompressibleModelFieldValues().get(10));
    }
}
