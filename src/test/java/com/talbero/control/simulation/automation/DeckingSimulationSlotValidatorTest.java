/*
 * Gives the validator a stub provider with rows 2 to 5, columns 1 to 3 and one excluded stack. It
 * then passes seven stacks, each made to pass or fail one rule, and two units. The test checks
 * that the request map holds one entry per unit and that isStackSuitable accepts only the two
 * corner stacks for U1.
 */
package com.talbero.control.simulation.automation;

import com.talbero.yard.business.decking.IIntraBlockDeckerDataProvider;
import com.talbero.yard.business.decking.StackInfo;
import com.talbero.yard.business.stow.StowValidationRequest;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Which stacks the simulation's slot validator offers: those with room, inside the configured rows and columns
 * (bounds included) and not excluded, each to every unit.
 */
public class DeckingSimulationSlotValidatorTest {

    @Test
    public void offersOnlyStacksWithRoomInRangeAndNotExcluded() {
        // The anonymous provider returns fixed bounds and the one excluded name, and it does not
        // skip reefer validation.
        final IIntraBlockDeckerDataProvider provider = new IIntraBlockDeckerDataProvider() {
            public List<Serializable> getExcludedStacks() {
                return Collections.<Serializable>singletonList("EXCLUDED");
            }
            public long getRangeMinRow() {
                return 2;
            }
            public long getRangeMaxRow() {
                return 5;
            }
            public long getRangeMinColumn() {
                return 1;
            }
            public long getRangeMaxColumn() {
                return 3;
            }
            public boolean getSkipReeferValidation() {
                return false;
            }
        };
        // LOW_CORNER at row 2, column 1 and HIGH_CORNER at row 5, column 3 sit exactly on the
        // bounds. ROW_BELOW (row 1), ROW_ABOVE (row 6) and COLUMN_ABOVE (column 4) fall outside
        // them. FULL lies inside but its last two values are both 4, and EXCLUDED lies inside but
        // is the name the provider excludes.
        final StackInfo[] stacks = {
                new StackInfo("LOW_CORNER", "LOW_CORNER", 2, 1, 0, 4),
                new StackInfo("HIGH_CORNER", "HIGH_CORNER", 5, 3, 3, 4),
                new StackInfo("FULL", "FULL", 3, 2, 4, 4),
                new StackInfo("ROW_BELOW", "ROW_BELOW", 1, 2, 0, 4),
                new StackInfo("ROW_ABOVE", "ROW_ABOVE", 6, 2, 0, 4),
                new StackInfo("COLUMN_ABOVE", "COLUMN_ABOVE", 3, 4, 0, 4),
                new StackInfo("EXCLUDED", "EXCLUDED", 3, 2, 0, 4)};
        final List<Serializable> units = Arrays.<Serializable>asList("U1", "U2");

        final DeckingSimulationSlotValidator validator = new DeckingSimulationSlotValidator(provider);
        final Map<Serializable, List<StowValidationRequest>> requests =
                validator.executePlacementValidationForAllContainers(stacks, units);

        // The map has one key per unit, 2 for U1 and U2.
        assertEquals(2, requests.size());
        final List<StowValidationRequest> forU1 = requests.get("U1");
        // each of the two offered stacks once per unit
        assertEquals(4, forU1.size());
        // isStackSuitable looks for a stack by name among the requests given for one unit.
        assertTrue(validator.isStackSuitable("LOW_CORNER", forU1));
        assertTrue(validator.isStackSuitable("HIGH_CORNER", forU1));
        // The stack name is the assert message, so a failure names the stack that was wrongly
        // offered.
        for (String refused : Arrays.asList("FULL", "ROW_BELOW", "ROW_ABOVE", "COLUMN_ABOVE", "EXCLUDED")) {
            assertFalse(refused, validator.isStackSuitable(refused, forU1));
        }
    }
}
