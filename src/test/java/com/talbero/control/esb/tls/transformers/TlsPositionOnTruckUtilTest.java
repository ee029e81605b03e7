/*
 * Checks convertPOT2POC, which takes the truck's chassis list in front-to-back order and a numeric
 * position on truck, and returns the PositionOnChassisEnum on the front or back chassis, or throws
 * BizViolation when no slot matches. The chassis() helper sets only each Chassis length, so the
 * lengths and their order alone decide the result. assertRejected calls the conversion inside
 * fail(): a returned value fails the test and names itself, and only a BizViolation lets it pass.
 */
package com.talbero.control.esb.tls.transformers;

import com.talbero.control.beans.tls.Chassis;
import com.talbero.control.beans.tls.ChassisLengthEnum;
import com.talbero.control.beans.tls.PositionOnChassisEnum;
import com.talbero.framework.util.BizViolation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The position on truck of a work instruction, as the TLS targets name it: a position on the front or back chassis.
 * Odd positions count the 20ft slots of the chassis, even ones the 40ft slots between them.
 */
public class TlsPositionOnTruckUtilTest {

    @Test
    public void positionsOnTruckMapToTheirChassisAndPlaceOnIt() throws BizViolation {
        // Each 40ft chassis has odd slots at its front and back and one even slot between them: 1,
        // 2, 3 on the front chassis and 5, 6, 7 on the back.
        final List<Chassis> twoForties = chassis(ChassisLengthEnum.FEET_40, ChassisLengthEnum.FEET_40);
        assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(twoForties, 1));
        assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(twoForties, 2));
        assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(twoForties, 3));
        // Numbering on the back chassis resumes at 5, so 4 names no slot.
        assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(twoForties, 5));
        assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(twoForties, 6));
        assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(twoForties, 7));

        // A 20ft front chassis has one odd slot and no even one; a 60ft chassis three odd and two even slots.
        final List<Chassis> twentyAndSixty = chassis(ChassisLengthEnum.FEET_20, ChassisLengthEnum.FEET_60);
        // The single 20ft slot counts as the middle of its chassis.
        assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(twentyAndSixty, 1));
        assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(twentyAndSixty, 3));
        // The 60ft back chassis follows the 20ft one with no gap and spreads positions 3 to 7 over
        // three places: 3 and 4 front, 5 middle, 6 and 7 back.
        assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(twentyAndSixty, 4));
        assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(twentyAndSixty, 5));
        assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(twentyAndSixty, 6));
        assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(twentyAndSixty, 7));
    }

    @Test
    public void positionsWithoutASlotOnTheTruckAreRejected() {
        final List<Chassis> twoForties = chassis(ChassisLengthEnum.FEET_40, ChassisLengthEnum.FEET_40);
        // A null position is rejected with BizViolation and not a NullPointerException.
        assertRejected(twoForties, null);
        // 4 is the even value skipped between the two chassis, 9 lies past the back one
        assertRejected(twoForties, 4);
        assertRejected(twoForties, 9);
        // No chassis means no slot for any position, even 1.
        assertRejected(Collections.<Chassis>emptyList(), 1);
        // Position 5 is refused for three 20ft chassis; the enum values asserted here only name a
        // front and a back chassis.
        assertRejected(chassis(ChassisLengthEnum.FEET_20, ChassisLengthEnum.FEET_20, ChassisLengthEnum.FEET_20), 5);
        // A lone 40ft chassis ends at position 3, so 5 lies past the truck.
        assertRejected(chassis(ChassisLengthEnum.FEET_40), 5);
    }

    private static void assertRejected(final List<Chassis> inChassis, final Integer inPot) {
        try {
            fail(inPot + " gave " + TlsPositionOnTruckUtil.convertPOT2POC(inChassis, inPot));
        } catch (BizViolation expected) {
            // no position on chassis
        }
    }

    /**
     * List order is truck order: the first element is the front chassis, and only lengths are set.
     */
    private static List<Chassis> chassis(final ChassisLengthEnum... inLengths) {
        final List<Chassis> chassis = new ArrayList<>();
        for (ChassisLengthEnum length : Arrays.asList(inLengths)) {
            final Chassis oneChassis = new Chassis();
            oneChassis.setLength(length);
            chassis.add(oneChassis);
        }
        return chassis;
    }
}
