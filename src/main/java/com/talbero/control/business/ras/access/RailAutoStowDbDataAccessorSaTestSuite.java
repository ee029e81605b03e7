/*
 * Checks that the rail auto-stow data accessor reports each occupied slot of a railcar together
 * with the unit facility visit gkey stored there. The test builds a platform and places 20' units
 * on the railcar one at a time. After each placement it re-reads the map for the railcar visit and
 * expects the map to grow while keeping earlier entries. setUp first purges both test units and
 * their equipment inside a yard session, so a rerun does not start with units left over from an
 * earlier run.
 */
package com.talbero.control.business.ras.access;

import com.talbero.control.business.ras.IRailAutoStowDataAccessorProvider;
import com.talbero.control.business.ras.RasBaseTestCase;
import com.talbero.framework.portal.context.PortalApplicationContext;

import java.util.Arrays;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class RailAutoStowDbDataAccessorSaTestSuite extends RasBaseTestCase {

    private final String _railcarId = "RASRC1";
    private final String _unitId1 = "RASU000001";
    private final String _slot1 = "1B1";

    private final String _unitId2 = "RASU000002";
    private final String _slot2 = "1B2";

    public RailAutoStowDbDataAccessorSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    public void testGetAllOccupiedSlots() {
        create40ftPlatformWithNoUnitsOnBoardAndOneUnitInTp();

        Long gkey1 = create20ftUnitOnRailcar(_railcarId, _unitId1, _slot1);
        Map<String, Long> occupiedSlots = getAllOccupiedSlotsAndCorrespondingUfvGkey(_railcarId);
        assertEquals(1, occupiedSlots.size());
        assertEquals(gkey1, occupiedSlots.get(_slot1));

        // The second unit goes on the neighbouring slot. The map must then hold two entries, and
        // the first slot must still map to its original gkey.
        Long gkey2 = create20ftUnitOnRailcar(_railcarId, _unitId2, _slot2);
        occupiedSlots = getAllOccupiedSlotsAndCorrespondingUfvGkey(_railcarId);
        assertEquals(2, occupiedSlots.size());
        assertEquals(gkey1, occupiedSlots.get(_slot1));
        assertEquals(gkey2, occupiedSlots.get(_slot2));
    }


    @Override
    protected void setUp() throws Exception {
        super.setUp();
        sessionForYard1111().invokeRunnable(() -> {
            purgeUnits(Arrays.asList(_unitId1, _unitId2));
            purgeEquipments(Arrays.asList(_unitId1, _unitId2));
        }).throwIfError();
    }

    private Map<String, Long> getAllOccupiedSlotsAndCorrespondingUfvGkey(final String inRailcarId) {
        // The accessor is fetched inside the yard session callable, and the railcar visit gkey is
        // resolved there from the test data. throwIfError turns a failure into an exception before
        // the result is cast to the slot-to-gkey map.
        return (Map<String, Long>) sessionForYard1111().invokeCallable(() -> {IRailAutoStowDataAccessor dataAccessor = getDataAccessorProvider().getRasDataAccessor();
            return dataAccessor.getAllOccupiedSlotsAndUfvGKeysForRailcarVisit(_data.getRailcarVisit(inRailcarId)
                                                                                 .getRcarvGkey());
        }).throwIfError().getResult();
    }

    /**
     * Looks up the provider bean by name in the portal application context on every call.
     */
    private IRailAutoStowDataAccessorProvider getDataAccessorProvider() {
        return ((IRailAutoStowDataAccessorProvider) PortalApplicationContext.getBean("railAutoStowDataAccessorProvider"));
    }

}
