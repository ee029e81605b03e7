package com.talbero.control.esb.autodb.transformers;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.reference.Container;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.imdg.Hazards;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.GoodsBase;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.List;

/**
 * Runs against the AutoDb ECI tables. Each test purges, rebuilds and then polls those tables for
 * the rows produced from work instruction status events.
 */
public class WiStatusBusEventToEciMessageGeneratorSaTestSuite extends AutoDbTestCase {

    /**
     * Holds the gkey of the most recently advanced work instruction in the twin and tandem tests.
     */
    @SuppressWarnings("UnusedDeclaration")
    private Serializable _wiGkey;

    public void testMultiLiftForTriplet() throws BizViolation {
        // Returns without asserting anything when ECI is not enabled, so a skip reports as a pass.
        if (isTestSkippedBecauseEciNotEnabled()) {
            return;
        }
        // Clear any pre-existing data
        startHibernateAtYard1111();
        // The same container numbers are reused by every test, so units and work instructions left
        // by an earlier run are removed first.
        purgeUnitAndWI();
        endHibernate();

        startHibernateAtYard1111();
        // Create units
        Container ctr1 = Container.findOrCreateContainer("06UH000001", "2200", DataSourceEnum.TESTING);
        Container ctr2 = Container.findOrCreateContainer("06UH000002", "2200", DataSourceEnum.TESTING);
        Container ctr3 = Container.findOrCreateContainer("06UH000004", "4200", DataSourceEnum.TESTING);

        Facility facility = ContextHelper.getThreadFacility();
        assertNotNull("facility is null", facility);
        // Create unit facility visits
        ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);
        UnitFacilityVisit ufv1 = getUnitManager().createYardBornUnit(facility, ctr1, "M60363.1", null);
        UnitFacilityVisit ufv2 = getUnitManager().createYardBornUnit(facility, ctr2, "M70251.1", null);
        UnitFacilityVisit ufv3 = getUnitManager().createYardBornUnit(facility, ctr3, "M80242.1", null);

        // Create a work queue
        String wqName = "wq";
        WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.YARD);
        wq.setActive(true);
        // Marks the queue as WORKING in the AutoDb status table before any work instruction on it
        // changes stage.
        this.insertIntoQcWqStatusAutoDb(AutoDbWqId.of(wq).toString(), "WORKING");
        //  Create work instructions
        WorkInstruction wi1 = createTestWorkInstruction(wq, ufv1, WiMoveKindEnum.VeslDisch, true);
        assertNotNull("wi1 is null", wi1);
        Serializable wi1Gkey = wi1.getWiGkey();

        WorkInstruction wi2 = createTestWorkInstruction(wq, ufv2, WiMoveKindEnum.VeslDisch, true);
        assertNotNull("wi2 is null", wi2);
        Serializable wi2Gkey = wi2.getWiGkey();

        WorkInstruction wi3 = createTestWorkInstruction(wq, ufv3, WiMoveKindEnum.VeslDisch, true);
        assertNotNull("wi3 is null", wi3);
        Serializable wi3Gkey = wi3.getWiGkey();
        endHibernate();

        startHibernateAtYard1111();
        // set WI for TRIPLET twin lifts
        updateWorkInstructionForLiftRef(wi1Gkey, 1.0, 1, TwinWithEnum.NEXT, true, false, true, WiMoveStageEnum.PUT_UNDERWAY);
        updateWorkInstructionForLiftRef(wi2Gkey, 2.0, 2, TwinWithEnum.PREV, true, true, true, WiMoveStageEnum.PUT_UNDERWAY);
        updateWorkInstructionForLiftRef(wi3Gkey, 3.0, 3, TwinWithEnum.NONE, false, true, false, WiMoveStageEnum.PUT_UNDERWAY);
        endHibernate();

        // All three work instruction gkeys must show PUT_UNDERWAY in AutoDb.
        assertAutoDbData("PUT_UNDERWAY", wi1Gkey, wi2Gkey, wi3Gkey);
    }

    public void testMultiLiftForTwin() throws BizViolation, InterruptedException {
        if (isTestSkippedBecauseEciNotEnabled()) {
            return;
        }
        // Clear any pre-existing data
        startHibernateAtYard1111();
        purgeUnitAndWI();
        endHibernate();

        startHibernateAtYard1111();
        // Create units
        Container ctr1 = Container.findOrCreateContainer("06UH000001", "2200", DataSourceEnum.TESTING);
        Container ctr2 = Container.findOrCreateContainer("06UH000002", "2200", DataSourceEnum.TESTING);
        Facility facility = ContextHelper.getThreadFacility();
        assertNotNull("facility is null", facility);

        // Create unit facility visits
        ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);
        UnitFacilityVisit ufv1 = getUnitManager().createYardBornUnit(facility, ctr1, "M60363.1", null);
        UnitFacilityVisit ufv2 = getUnitManager().createYardBornUnit(facility, ctr2, "M70251.1", null);

        // Create a work queue
        String wqName = "wq";
        WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.YARD);
        wq.setActive(true);
        this.insertIntoQcWqStatusAutoDb(AutoDbWqId.of(wq).toString(), "WORKING");
        //  Create work instructions

        WorkInstruction wi1 = createTestWorkInstruction(wq, ufv1, WiMoveKindEnum.VeslDisch, true);
        assertNotNull("wi1 is null", wi1);
        Serializable wi1Gkey = wi1.getWiGkey();

        WorkInstruction wi2 = createTestWorkInstruction(wq, ufv2, WiMoveKindEnum.VeslDisch, true);
        assertNotNull("wi2 is null", wi2);
        Serializable wi2Gkey = wi2.getWiGkey();
        endHibernate();

        startHibernateAtYard1111();
        // set WI for twin lifts
        updateWorkInstructionForLiftRef(wi1Gkey, 1.0, 1, TwinWithEnum.NEXT, false, false, true, WiMoveStageEnum.CARRY_READY);
        updateWorkInstructionForLiftRef(wi2Gkey, 1.0, 2, TwinWithEnum.PREV, false, false, true, WiMoveStageEnum.CARRY_READY);
        endHibernate();

        startHibernateAtYard1111();
        // Each work instruction is moved to PUT_UNDERWAY in its own session, so the two stage
        // changes are made as separate updates rather than one.
        wi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Gkey);
        wi1.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
        _wiGkey = wi1.getWiGkey();
        endHibernate();

        startHibernateAtYard1111();
        wi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Gkey);
        wi2.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
        _wiGkey = wi2.getWiGkey();
        endHibernate();

        assertAutoDbData("PUT_UNDERWAY", wi1Gkey, wi2Gkey);
    }

    public void testMultiLiftForOnlyTandemNotTwinned() throws BizViolation, InterruptedException {
        if (isTestSkippedBecauseEciNotEnabled()) {
            return;
        }
        // Clear any pre-existing data
        startHibernateAtYard1111();
        purgeUnitAndWI();
        endHibernate();

        startHibernateAtYard1111();
        // create units
        Container ctr1 = Container.findOrCreateContainer("06UH000001", "2200", DataSourceEnum.TESTING);
        Container ctr2 = Container.findOrCreateContainer("06UH000002", "2200", DataSourceEnum.TESTING);
        Facility facility = ContextHelper.getThreadFacility();
        assertNotNull("facility is null", facility);
        // Create unit facility visits
        ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);
        UnitFacilityVisit ufv1 = getUnitManager().createYardBornUnit(facility, ctr1, "M60363.1", null);
        UnitFacilityVisit ufv2 = getUnitManager().createYardBornUnit(facility, ctr2, "M70251.1", null);

        // Create a work queue
        String wqName = "wq";
        WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.YARD);
        wq.setActive(true);
        this.insertIntoQcWqStatusAutoDb(AutoDbWqId.of(wq).toString(), "WORKING");
        //  Create work instructions
        WorkInstruction wi1 = createTestWorkInstruction(wq, ufv1, WiMoveKindEnum.VeslDisch, true);
        assertNotNull("wi1 is null", wi1);
        Serializable wi1Gkey = wi1.getWiGkey();

        WorkInstruction wi2 = createTestWorkInstruction(wq, ufv2, WiMoveKindEnum.VeslDisch, true);
        assertNotNull("wi2 is null", wi2);
        Serializable wi2Gkey = wi2.getWiGkey();
        endHibernate();

        startHibernateAtYard1111();
        // Tandem without twinning: both share lift ref 1.0, but TwinWithEnum is NONE on each.
        updateWorkInstructionForLiftRef(wi1Gkey, 1.0, 1, TwinWithEnum.NONE, true, false, false, WiMoveStageEnum.CARRY_READY);
        updateWorkInstructionForLiftRef(wi2Gkey, 1.0, 2, TwinWithEnum.NONE, false, false, false, WiMoveStageEnum.CARRY_READY);
        endHibernate();

        startHibernateAtYard1111();
        WorkInstruction workInstruction1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Gkey);
        workInstruction1.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
        _wiGkey = workInstruction1.getWiGkey();
        endHibernate();

        startHibernateAtYard1111();
        WorkInstruction workInstruction2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Gkey);
        workInstruction2.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
        _wiGkey = workInstruction2.getWiGkey();
        endHibernate();

        assertAutoDbData(WiMoveStageEnum.PUT_UNDERWAY.getKey(), wi1Gkey, wi2Gkey);
    }

    public void testStowFactor() throws BizViolation {
        if (isTestSkippedBecauseEciNotEnabled()) {
            return;
        }
        // Values for STOW_FACTOR
        String EXPECTED_STOW_FACTOR = "StowFactor";
        // This is the container number, not a stow factor. While the unit is hazardous or the load
        // is strict, the test expects CONTAINER_STOW_FACTOR to hold this value instead of the
        // facility visit's stow factor.
        String NULL_STOW_FACTOR = "06UH000001";

        // Clear any pre-existing data
        startHibernateAtYard1111();
        purgeUnitAndWI();
        endHibernate();
        startHibernateAtYard1111();

        // Create a unit facility visit
        ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);
        UnitFacilityVisit ufv = createUnitFacilityVisit("06UH000001", "2200");
        ufv.setFieldValue(InventoryField.UFV_STOW_FACTOR, "StowFactor");
        Unit unit = ufv.getUfvUnit();
        assertNotNull("unit is null", unit);
        // Create a work queue
        String wqName = "wq";
        WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.YARD);
        wq.setActive(true);
        this.insertIntoQcWqStatusAutoDb(AutoDbWqId.of(wq).toString(), "WORKING");
        //  Create a work instruction
        WorkInstruction wi = createTestWorkInstruction(wq, ufv, WiMoveKindEnum.VeslLoad, true);
        assertNotNull("wi is null", wi);
        Serializable wiGkey = wi.getWiGkey();

        GoodsBase unitGoods = unit.ensureGoods();
        Hazards unitHazards = unitGoods.getGdsHazards();
        // A hazards entity is attached only when the goods have none, so GDS_HAZARDS is populated
        // before the hazardous flag is set.
        if (unitHazards == null) {
            Hazards unitHazards2 = Hazards.createHazardsEntity();
            unitHazards2.attachHazardToEntity("GoodsBase", unitGoods.getGdsGkey());
            unitGoods.setFieldValue(UnitField.GDS_HAZARDS, unitHazards2);
        }
        unitGoods.setFieldValue(InventoryField.GDS_IS_HAZARDOUS, Boolean.TRUE);
        Serializable unitGoodsGkey = unitGoods.getGdsGkey();
        _hibernateApi.save(unitGoods);
        // Advancing the stage in the same session as the hazardous flag means the emitted status
        // sees the unit as hazardous.
        wi.updateWiMoveStage(WiMoveStageEnum.CARRY_COMPLETE);
        endHibernate();

        AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        String sql = "select CONTAINER_STOW_FACTOR from WORK_INSTRUCTION_STATUS "
                + "where CONTAINER_WI_REF = '%s' and CONTAINER_STOW_FACTOR = '%s' ";
        // Expects the container number in the stow factor column while the goods are hazardous.
        // The wait fails the test if no row appears within 90000.
        List<?> wisList = autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, wiGkey, NULL_STOW_FACTOR), 90000L);
        assertTrue("wisList is empty", !wisList.isEmpty());
        assertNotNull("wisList.get(0) is null", wisList.get(0));
        startHibernateAtYard1111();
        GoodsBase unitGoods2 = (GoodsBase) _hibernateApi.load(GoodsBase.class, unitGoodsGkey);
        // Clearing the hazardous flag and completing the work instruction should make the row
        // carry the UFV stow factor "StowFactor".
        unitGoods2.setFieldValue(InventoryField.GDS_IS_HAZARDOUS, Boolean.FALSE);

        _hibernateApi.save(unitGoods2);

        WorkInstruction wiUpdate = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
        wiUpdate.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
        _hibernateApi.save(wiUpdate);

        endHibernate();

        List<?> wisList2 = autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, wiGkey, EXPECTED_STOW_FACTOR), 90000L);
        assertTrue("wisList2 is empty", !wisList2.isEmpty());
        assertNotNull("wisList2 is null", wisList2.get(0));
        startHibernateAtYard1111();
        // Loaded as Entity only to set the strict-load field generically. With strict load set,
        // the row is expected to revert to the container number.
        Entity wiStrict = (Entity) _hibernateApi.load(WorkInstruction.class, wiGkey);
        wiStrict.setFieldValue(MovesField.WI_IS_STRICT_LOAD, Boolean.TRUE);
        endHibernate();

        List<?> wisList3 = autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, wiGkey, NULL_STOW_FACTOR), 90000L);
        assertTrue("wisList3 is empty", !wisList3.isEmpty());
        assertNotNull("wisList3 is null", wisList3.get(0));
    }
}
