/*
 * Reposition test data for an AGV: the factories fill in the AGV CHE "AGV01", destination block
 * "02ASC", WS TZ "02WS", position "020421.1" and the REPOSITION type. preDispatchDi adds a
 * pre-dispatch path that stores the same keys as dispatchDi, so the inherited assertions work
 * after either path.
 */
package com.talbero.control.data;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.framework.util.BizViolation;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test data for ASC TZ repositioning
 */

public class BasicAgvRepositionTestData extends BaseRepositionTestData {

    /**
     * Default value passed by getTestData as the autodb destination TZ position.
     */
    public static final String AUTODB_POS_DESTINATION_ASC_TZ = "WSTP.02WS.1";
    public static final String DESTINATION_ASC_TZ_BLOCK_NAME = "02WS";

    @NotNull
    public static BasicAgvRepositionTestData getTestData() {
        // Uses no TZA group name, so the WS TZ is created without one.
        return getTestDataForTzaGroupName(null, AUTODB_POS_DESTINATION_ASC_TZ);
    }

    @NotNull
    public static BasicAgvRepositionTestData getTestDataForTzaGroupName(@Nullable String inTzaGroupName, @NotNull String inAutoDbPosDestinationAscTz) {
        BasicAgvRepositionTestData testData = new BasicAgvRepositionTestData();
        testData.setCheKind(CheKindEnum.AGV);
        testData.setCheName("AGV01");
        testData.setDestinationAscBlockName("02ASC");
        testData.setDestinationAscBlockTzName(DESTINATION_ASC_TZ_BLOCK_NAME);
        testData.setDestinationTzPosition("020421.1");
        testData.setAutoDbPosDestinationAscTz(inAutoDbPosDestinationAscTz);
        testData.setDestinationTzaGroupName(inTzaGroupName);
        testData.setDriveInstructionTypeEnum(DriveInstructionTypeEnum.REPOSITION);
        return testData;
    }

    /**
     * Unlike dispatchDi, it targets a TZA group name instead of a destination position and expects
     * PENDING_DISPATCH rather than UNKNOWN. It stores the work assignment and drive instruction
     * keys, so assertWaDiCheStates can follow.
     */
    public DriveInstruction preDispatchDi(String inDestinationTzaGroupName) throws BizViolation {
        WorkAssignment wa = ControlTestUtils.preDispatchItvServiceMove(getCheName(), inDestinationTzaGroupName);
        Assert.assertNotNull(wa);
        Assert.assertEquals(WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());
        setWaGkey(wa.getWorkassignmentGkey());
        DriveInstruction di = DriveInstruction.findBy(wa);
        Assert.assertNotNull(di);
        _diGkey = di.getDiGkey();

        Assert.assertNotNull(di.getDiWorkAssignment());
        Assert.assertEquals(di.getDiWorkAssignment(), wa);
        return di;
    }

    private static final Logger LOGGER = Logger.getLogger(BasicAgvRepositionTestData.class);
}
