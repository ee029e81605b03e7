/*
 * Sets up a bundled vessel discharge with three units placed on the same vessel at the same
 * origin. The two slave units are attached as payload to the master unit, and only the master is
 * planned for discharge to the destination through the point of work of the fetch CHE. Defaults
 * come from the parent class, with the bundle's master ID, CHEs and positions set over them.
 * initUnits() reads these values, so populateWitDefaultValues() must run first, and
 * getDefaultData() does that.
 */
package com.talbero.control.data;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.EqUnitRoleEnum;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

public class BasicBundledVesselDschJobTestData extends BasicVesselDschOnAgvJobTestData {
    public static final String BUNDLED_MASTER_ID = "FLAT0001001";
    public static final String BUNDLED_SLAVE_ID1 = "FLAT0002001";
    public static final String BUNDLED_SLAVE_ID2 = "FLAT0002002";

    @Override
    public void initUnits() throws BizViolation {
        // All three IDs are purged first, so a rerun does not start with leftover units or
        // references under these IDs.
        ControlTestUtils.purgeUnitAndRef(getUnitId(), getQcRefId());
        ControlTestUtils.purgeUnitAndRef(BUNDLED_SLAVE_ID1, getQcRefId());
        ControlTestUtils.purgeUnitAndRef(BUNDLED_SLAVE_ID2, getQcRefId());

        // Put all 3 units on the vessel
        final UnitYardVisit uyv1 = ControlTestUtils.createUnitOnVessel(getUnitId(), "26P4", getCvId(), getOrigin());
        // Only the master's visit keys and length are kept in fields; the slaves are reachable
        // only through the attachment.
        _uyvGkey = uyv1.getUyvGkey();
        UnitFacilityVisit ufv1 = uyv1.getUyvUfv();
        final Unit unit1 = ufv1.getUfvUnit();
        // The container length is taken from the master unit alone.
        setContainerLength(getUnitNominalLength(ufv1));
        _ufvGkey = ufv1.getUfvGkey();

        final UnitYardVisit uyv2 = ControlTestUtils.createUnitOnVessel(BUNDLED_SLAVE_ID1, "26P4", getCvId(), getOrigin());
        UnitFacilityVisit ufv2 = uyv2.getUyvUfv();
        final Unit unit2 = ufv2.getUfvUnit();

        final UnitYardVisit uyv3 = ControlTestUtils.createUnitOnVessel(BUNDLED_SLAVE_ID2, "26P4", getCvId(), getOrigin());
        UnitFacilityVisit ufv3 = uyv3.getUyvUfv();
        final Unit unit3 = ufv3.getUfvUnit();

        // Attach the other units as payload to the master unit
        unit1.attachEquipment(unit2.getPrimaryEq(), EqUnitRoleEnum.PAYLOAD, true);
        unit1.attachEquipment(unit3.getPrimaryEq(), EqUnitRoleEnum.PAYLOAD, true);

        // Plan master unit to dest yard
        PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(getFetchChe().getCheId(), ContextHelper.getThreadYard());
        _carryWiGkey = ControlTestUtils.planUnitDsch(uyv1, getDestination(), pow).getWiGkey();
        // No carry work assignment key is recorded here, only the carry work instruction key.
        _carryWaGkey = null;

        ControlTestUtils.findOrCreateTransferQueue();
    }

    /**
     * Each call creates a new instance with the bundle's defaults applied.
     */
    public static BasicBundledVesselDschJobTestData getDefaultData() {
        BasicBundledVesselDschJobTestData testData = new BasicBundledVesselDschJobTestData();
        testData.populateWitDefaultValues();
        return testData;
    }

    @Override
    public void populateWitDefaultValues() {
        // The parent's defaults are set first, so every value below overrides them, and anything
        // not listed keeps the parent value.
        super.populateWitDefaultValues();
        // getUnitId() therefore returns the master ID, which initUnits() uses for the first unit.
        setUnitId(BUNDLED_MASTER_ID);
        setFetchCheName("QC102");
        setCarryCheName("AGV01");
        setPutCheName("ASC02");
        setLocSlotItv("AGV01.C.F");
        setPosOnItvEcsFormat("AGV.AGV01.C.F");
        setOrigin("010282");
        setOriginPositionEcsFormat("VESSEL.CLAD01.01.02.82");
        setDestination("020202.1");
        setDestinationPositionEcsFormat("YARD.02ASC.2.020.1");
        setDestinationAscBlockName("02ASC");
        setDestinationAscBlockTzName("02WS");
        setDestinationTzPosition("020421.1");
        setAutoDbPosWsTzSlot("WSTP.02WS.1");
        setAutoDbAscPosWsTzSlot("WSTP.02WS.1.042.1");
        setCvId("CLAD01");
        setQcRefId("QC102_TEST0000002_REF");
        setQcTransId(QC_TRANS_ID);
        setLocSlotQcPlatform("QC102WC.1");
        setAutoDbPosQcPlatform("QCPLATFORM.QC102.WS.C");
        setLocSlotQcMainTrolley("QC102");
        setAutoDbPosQcMainTrolley("QCSPREADER.QC102.M.C.C");
        setLocSlotQcPortalTrolley("QC102");
        setAutoDbPosQcPortalTrolley("QCSPREADER.QC102.P.C.C");
        setLocSlotQcTz("QC102T");
        setAutoDbPosQcTp("QCTP.QC102");
    }
}
