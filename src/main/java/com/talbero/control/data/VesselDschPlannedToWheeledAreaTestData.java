/*
 * Test data for a vessel discharge planned to a wheeled area, extending the base discharge data
 * with its own yard setup, defaults and carry dispatch. initYardAndChes builds a WA11 wheeled
 * block and a WTZ1 transfer-zone block and creates the carry ITV. populateWitDefaultValues fills
 * QC102 and UTR01 values, and dispatchCarryWi gives the carry work instruction a new work
 * assignment. Because the yard setup asserts the carry CHE gkey is still null, it can run only
 * once per instance.
 */
package com.talbero.control.data;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheOperatingModeEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Arrays;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

public class VesselDschPlannedToWheeledAreaTestData extends BasicVesselDschJobTestData {

    /**
     * Base setup runs first; each block then has referencing units purged before its sections and
     * stacks are created or updated.
     */
    @Override
    public void initYardAndChes() throws BizViolation {

        super.initYardAndChes();

        FieldChanges fcWheeledBlk = YardTestUtils.getDefaultWheeledBlockFieldChanges();
        fcWheeledBlk.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B4.T1");
        fcWheeledBlk.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B4");
        StackBlock wheeledArea = YardTestUtils.findOrCreateStackBlock("WA11", fcWheeledBlk);
        Assert.assertNotNull(wheeledArea);
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList((Serializable) wheeledArea.getAbnGkey()));
        FieldChanges fc = YardTestUtils.getDefaultWheeledSectionFieldChanges();
        // The assert after this call checks that an ABM_SECTION bin exists beneath the block.
        YardTestUtils.createOrUpdateSectionsAndStacks(wheeledArea, 1, 1, 1, 1, fc, true);
        Assert.assertTrue(wheeledArea.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));

        // The same FieldChanges is reused, so WTZ1 gets the labels B4.T1 and B4 plus this
        // transfer-zone type.
        fcWheeledBlk.setFieldChange(YardField.AYBLK_BLOCK_TYPE, YardBlockTypeEnum.TRANSFER_ZONE_WHEELED);

        StackBlock wheeledTzArea = YardTestUtils.findOrCreateStackBlock("WTZ1", fcWheeledBlk);
        Assert.assertNotNull(wheeledTzArea);
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList((Serializable) wheeledTzArea.getAbnGkey()));
        FieldChanges fc1 = YardTestUtils.getDefaultWheeledSectionFieldChanges();
        YardTestUtils.createOrUpdateSectionsAndStacks(wheeledTzArea, 1, 1, 1, 1, fc1, true);
        Assert.assertTrue(wheeledTzArea.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));

        // The carry che must not have been created yet
        Assert.assertNull(_carryCheGkey);
        // getCarryCheName must already be set, as the factory does through
        // populateWitDefaultValues; the gkey is stored for later steps.
        Che che = ControlTestUtils.findOrCreateChe(getCarryCheName(), CheKindEnum.ITV, null, null);
        Assert.assertNotNull(che);
        che.setCheOperatingModeEnum(CheOperatingModeEnum.TRUCK);
        che.setCheStatusEnum(CheStatusEnum.WORKING);
        _carryCheGkey = che.getCheGkey();
    }


    /**
     * Applies defaults only; no yard or CHEs exist until initYardAndChes is called.
     */
    public static VesselDschPlannedToWheeledAreaTestData getDschPlannedToWheelsTestData() {
        VesselDschPlannedToWheeledAreaTestData testData = new VesselDschPlannedToWheeledAreaTestData();
        testData.populateWitDefaultValues();
        return testData;
    }

    /**
     * Base defaults run first and are then overridden; the ref id is built from values set just
     * above, giving QC102_TEST0000003_REF, so those setters must stay before it.
     */
    @Override
    public void populateWitDefaultValues() {
        super.populateWitDefaultValues();
        setUnitId("TEST0000003");
        setFetchCheName("QC102");
        setCarryCheName("UTR01");
        setOrigin("CLAD01");
        setOriginPositionEcsFormat("VESSEL.CLAD01.01.04.82");
        setDestination("WA11.1");
        setAutoDbPosApron("QCSTACK.QC102.C");
        setCvId("CLAD01");
        setQcRefId(getFetchCheName() + "_" + getUnitId() + "_REF");
        setQcTransId(500L);
        setLocSlotQcPlatform("QC102WC.1");
        setAutoDbPosQcPlatform("QCPLATFORM.QC102.WS.C");
        setLocSlotQcMainTrolley("QC102");
        setAutoDbPosQcMainTrolley("QCSPREADER.QC102.M.C.C");
        setLocSlotQcPortalTrolley("QC102");
        setAutoDbPosQcPortalTrolley("QCSPREADER.QC102.P.C.C");
        setLocSlotQcTz("QC102T");
        setAutoDbPosQcTp("QCTP.QC102");
    }

    /**
     * Requires a carry work instruction and no carry assignment yet. The CHE is set IDLE, an
     * ITV_RECEIVE assignment is linked to the instruction, and the dispatcher copies its CHE and
     * purpose; storing the gkey makes a second call fail the assertNull.
     */
    @Override
    @NotNull
    public WorkAssignment dispatchCarryWi() throws BizViolation {
        Assert.assertNotNull(getCarryWi());
        Assert.assertNull(getCarryWaGkey());
        getCarryChe().setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        WorkAssignment wa = WorkAssignment.create(getCarryChe(), WaStatusEnum.UNKNOWN, WaMovePurposeEnum.ITV_RECEIVE);
        Assert.assertNotNull(wa);
        getCarryWi().updateWiItvWorkAssignment(wa);
        getControlDispatcher().updateWorkInstructionDispatchFields(getCarryWi(), wa.getWorkassignmentChe(), wa.getWorkassignmentMovePurposeEnum());
        _carryWaGkey = wa.getWorkassignmentGkey();
        return wa;
    }
}
