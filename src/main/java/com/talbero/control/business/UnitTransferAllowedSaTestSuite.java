/*
 * Unit tests for the control manager's transfer-allowed check, run against container moves at a
 * quay crane. Each test builds a load, discharge, bundle or twin fixture and creates a work
 * assignment for the crane. It then changes one unit fact, such as damage, a hold, the POD, the
 * category, door direction, tank rails or the visit id. Last, it passes a property map from
 * getProperties to isUnitTransferAllowed and checks the boolean result, the thread message
 * collector, service events on the CHE and the work instruction's destination. Each step runs in
 * its own startHibernateAtYard1111/endHibernate pair, and entities are reloaded by key where a
 * later session needs them. setUp saves the flex-load setting in _allowFlexLoadMTsSetting, and
 * tearDown restores it and deletes any validator extension that overrideTransferAllowedExtension
 * created.
 */
package com.talbero.control.business;

import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.Serviceable;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EquipIsoGroupEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.FlagPurposeEnum;
import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.atoms.RestowTypeEnum;
import com.talbero.argo.business.atoms.TankRailTypeEnum;
import com.talbero.argo.business.atoms.UnitCategoryEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.EqComponent;
import com.talbero.argo.business.reference.EquipDamageType;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicBundledVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.esb.autodb.util.DoorDirectionUtil;
import com.talbero.control.extension.ControlExtensionTypes;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.extension.business.Extension;
import com.talbero.external.control.TransferAllowedValidatorPropertyMappings;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.configuration.ConfigProvider;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.InventoryPropertyKeys;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.EqDamageSeverityEnum;
import com.talbero.inventory.business.atoms.EqUnitRoleEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitEquipDamages;
import com.talbero.inventory.business.units.UnitEquipment;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitUtils;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.services.business.api.EventManager;
import com.talbero.services.business.atoms.ServiceRuleTypeEnum;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.services.business.rules.FlagType;
import com.talbero.services.business.rules.ServiceRule;
import com.talbero.vessel.business.atoms.VesselTypeEnum;
import com.talbero.vessel.business.operation.VesselClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Tests run in the yard 1111 scope, with event distribution and workflows turned off in setUp. The
 * transfer-allowed validator extension that some tests swap in is removed in tearDown.
 */
public class UnitTransferAllowedSaTestSuite extends BaseControlTestCase {
    /**
     * The name is handed unchanged to BaseControlTestCase, the base test case that runs the named
     * test method.
     */
    public UnitTransferAllowedSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Turns off event distribution and automation workflows before any fixture is built, so
        // the only state changes come from the explicit steps in each test.
        EventBusTestUtils.setEventDistribution(false);
        AutomationTestUtils.disableWorkFlows();
        // Switches yard 1111 to the model identified by YARD_MODEL_CODE before the system code
        // extensions are loaded.
        changeModelForYard1111(YARD_MODEL_CODE);
        OptimizationTestUtils.loadSystemProvidedCodeExtensions();
        // Raises logging to DEBUG for the extension callback, the control manager and the
        // door-direction utility, so a failing validation leaves a trace in the log.
        Logger.getLogger(AbstractExtensionCallback.class.getName()).setLevel(Level.DEBUG);
        Logger.getLogger(ControlManagerPea.class.getName()).setLevel(Level.DEBUG);
        Logger.getLogger(DoorDirectionUtil.class.getName()).setLevel(Level.DEBUG);
        ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();
        // Mock ECI configuration is enabled under a system user context built from the operator,
        // complex, facility and yard coordinates that the yard-scoped sessions use.
        ControlTestUtils.enableMockEciConfiguration(ArgoTestUtil.getSystemUserContext("OPR1", "CPX11", "FCY111", "YRD1111"),
                "autodb", "autodb1", null);
        // The flex-load setting is read in a short yard-scoped session and stored in
        // _allowFlexLoadMTsSetting. tearDown writes it back, because
        // testValidateFlexLoadUnitInLoadList and testVesselDoorDirOnCarrierWithGenCarrier both set
        // it to true.
        startHibernateAtYard1111();
        _allowFlexLoadMTsSetting = (boolean) getSetting(InventoryConfig.AUTOSTOW_ALLOW_REROUTING_EMPTIES);
        endHibernate();
    }

    @Override
    protected void tearDown() throws Exception {
        // The cleanup in finally runs even if super.tearDown or the log-level reset throws.
        // Without it, one test's mock configuration, setting or extension override would carry
        // into the next test.
        try {
            super.tearDown();
            ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
        } finally {
            ControlTestUtils.disableMockEciConfiguration();
            // The restore and the extension delete run in a facility-scoped session.
            // overrideTransferAllowedExtension also creates the extension under a facility-scoped
            // session, so the delete uses that same thread scope coordinate.
            startHibernateAtFcy111();
            setSetting(InventoryConfig.AUTOSTOW_ALLOW_REROUTING_EMPTIES, _allowFlexLoadMTsSetting);
            UserContext threadUserContext = ContextHelper.getThreadUserContext();
            // This is a Java assert, so it is checked only when assertions are enabled. Otherwise
            // a null context fails on the next line instead.
            assert (threadUserContext != null);
            // Deletes the extension by the name that overrideTransferAllowedExtension gives it,
            // together with its triggers. Tests that never override it still run this delete.
            ExtensionTestUtils.deleteExtensionAndItsTriggers(threadUserContext, UNIT_TRANSFER_ALLOWED_VALIDATION_GROOVY, threadUserContext.getScopeCoordinate());
            endHibernate();
            // Clears the base class's extension cache once the delete has been committed by
            // endHibernate.
            super.clearExtensionsCache();
        }
    }

    //========================================
    // Tests
    //========================================

	public void testValidateDschUnitWithDamages() throws BizViolation {
		// Fixture creation, move initiation and each assertion happen in separate sessions. The
		// baseline check on an undamaged unit comes before the damage is added, so the warning
		// that follows can only come from the damage.
		startHibernateAtYard1111();
		final BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		endHibernate();
		startHibernateAtYard1111();
		// initiateQcDischMove dispatches the carry WI and links it to the new fetch assignment.
		// The same fetchWa object is reused later, and getProperties rehydrates it by primary key
		// in each new session.
		WorkAssignment fetchWa = initiateQcDischMove(testData);
		endHibernate();
		// assert transfer is allowed for a unit with no damages
		startHibernateAtYard1111();
		assertTransferAllowedForIdentify(fetchWa, testData.getUfv());
		endHibernate();
		// attach damage items to the unit
		attachDamagesToUnit(testData);
		// assert transfer is allowed for a damaged unit but with one warning added
		startHibernateAtYard1111();
		// attachDamagesToUnit above opens and closes its own sessions, so it is called between
		// sessions. Here the transfer must still be allowed, and the collector must contain
		// UNIT_IS_DAMAGED, with other messages tolerated.
		assertTransferAllowedForIdentifyWithWarnings(fetchWa, testData.getUfv(), Collections.singletonList(InventoryPropertyKeys.UNIT_IS_DAMAGED));
		endHibernate();
	}
   
	/**
	 * In a bundle fixture, damage on the master's primary equipment must still allow the transfer.
	 * It must also produce UNITS_IN_BUNDLE_ARE_DAMAGED with the bundle's own unit id in a message.
	 */
	public void testValidateDschBundledUnitWithDamagesOnMaster() throws BizViolation {
		startHibernateAtYard1111();
		final BasicBundledVesselDschJobTestData testData = BasicBundledVesselDschJobTestData.getDefaultData();
		testData.reset();
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment fetchWa = initiateQcDischMove(testData);
		endHibernate();
		// assert transfer is allowed for a unit with no damages
		startHibernateAtYard1111();
		assertTransferAllowedForIdentify(fetchWa, testData.getUfv());
		endHibernate();
		// attach damage items to the unit
		attachDamagesToUnit(testData);
		// assert transfer is allowed for a damaged unit but with one warning added
		startHibernateAtYard1111();
		// The id list holds only the master's unit id, because attachDamagesToUnit damages the
		// unit's primary equipment and no payload entry.
		assertTransferAllowedForIdentifyWithWarningsWithCntrIds(fetchWa, testData.getUfv(), Collections.singletonList(InventoryPropertyKeys.UNITS_IN_BUNDLE_ARE_DAMAGED), Collections.singletonList(testData.getUnitId()));
		endHibernate();
	}

	/**
	 * Damages one payload (slave) equipment of the bundle and expects the bundle warning to name
	 * that equipment id rather than the master's unit id.
	 */
	public void testValidateDschBundledUnitWithDamagesOnSlave() throws BizViolation {
		startHibernateAtYard1111();
		final BasicBundledVesselDschJobTestData testData = BasicBundledVesselDschJobTestData.getDefaultData();
		testData.reset();
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment fetchWa = initiateQcDischMove(testData);
		endHibernate();
		// assert transfer is allowed for a unit with no damages
		startHibernateAtYard1111();
		assertTransferAllowedForIdentify(fetchWa, testData.getUfv());
		endHibernate();
		// attach damage items on a slave unit
		attachDamagesToSlaveUnit(testData, "FLAT0002001");
		// assert transfer is allowed for a damaged unit but with one warning added
		startHibernateAtYard1111();
		// Before validating, the loop confirms the damage landed on the slave's UnitEquipment
		// record. If no equipment in the set has the id, the loop asserts nothing and only the
		// later message check can fail.
		UnitFacilityVisit mainUfv = testData.getUfv();
		Unit mainUnit = mainUfv.getUfvUnit();
		boolean masterUnitDmgStatus = mainUnit.isUnitDamaged();
		Set<UnitEquipment> ueSet = mainUnit.getUnitUeSet();
		for(UnitEquipment ue : ueSet){
			Equipment eq = ue.getUeEquipment();
			if ("FLAT0002001".equals(eq.getEqIdFull())) {
				assertTrue("Slave unit "+ "FLAT0002001" + " should have damage", UnitUtils.getUnitRepairedDamageStatus(ue));
			}
		}
		endHibernate();
		startHibernateAtYard1111();
		// The expected id is matched as a substring of any collected message, as done in
		// assertTransferAllowedWithWarningsWithCntrIds.
		List<String> idList = new ArrayList<String>();
		idList.add("FLAT0002001");
		assertTransferAllowedForIdentifyWithWarningsWithCntrIds(fetchWa, testData.getUfv(), Arrays.asList(InventoryPropertyKeys.UNITS_IN_BUNDLE_ARE_DAMAGED), idList);
		endHibernate();
	}

	/**
	 * Both payload equipments of the bundle are damaged, each through its own session in
	 * attachDamagesToSlaveUnit. The warning messages must mention both ids.
	 */
	public void testValidateDschBundledUnitWithDamagesOnAllSlaves() throws BizViolation {
		startHibernateAtYard1111();
		final BasicBundledVesselDschJobTestData testData = BasicBundledVesselDschJobTestData.getDefaultData();
		testData.reset();
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment fetchWa = initiateQcDischMove(testData);
		endHibernate();
		// assert transfer is allowed for a unit with no damages
		startHibernateAtYard1111();
		assertTransferAllowedForIdentify(fetchWa, testData.getUfv());
		endHibernate();
		// attach damage items on slave units
		attachDamagesToSlaveUnit(testData, "FLAT0002001");
		attachDamagesToSlaveUnit(testData, "FLAT0002002");
		// assert transfer is allowed for a damaged unit but with one warning added
		startHibernateAtYard1111();
		UnitFacilityVisit mainUfv = testData.getUfv();
		Unit mainUnit = mainUfv.getUfvUnit();
		boolean masterUnitDmgStatus = mainUnit.isUnitDamaged();
		Set<UnitEquipment> ueSet = mainUnit.getUnitUeSet();
		// Only the first slave's damage status is checked here. The second slave is covered only
		// by the message check that follows.
		for(UnitEquipment ue : ueSet){
			Equipment eq = ue.getUeEquipment();
			if ("FLAT0002001".equals(eq.getEqIdFull())) {
				assertTrue("Slave unit "+ "FLAT0002001" + " should have damage", UnitUtils.getUnitRepairedDamageStatus(ue));
			}
		}
		endHibernate();
		startHibernateAtYard1111();
		// Each id may appear in the same message or in different ones, because every id is
		// searched for on its own across all messages.
		List<String> idList = new ArrayList<String>();
		idList.add("FLAT0002001");
		idList.add("FLAT0002002");
		assertTransferAllowedForIdentifyWithWarningsWithCntrIds(fetchWa, testData.getUfv(), Arrays.asList(InventoryPropertyKeys.UNITS_IN_BUNDLE_ARE_DAMAGED), idList);
		endHibernate();
	}
   
	/**
	 * A hold keyed to the discharge event is applied after the baseline check. The transfer is
	 * then allowed with UNIT_ON_HOLD, and the carry WI's destination becomes an apron position.
	 */
	public void testValidateDischUnitWithHold() throws BizViolation {
		startHibernateAtYard1111();
		final BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment fetchWa = initiateQcDischMove(testData);
		endHibernate();
		// assert transfer is allowed for a unit with no holds
		startHibernateAtYard1111();
		assertTransferAllowedForIdentify(fetchWa, testData.getUfv());
		endHibernate();
		// apply an event hold on the unit
		startHibernateAtYard1111();
		// applyHoldOnUnit needs an open session and commits nothing itself, so it is wrapped in
		// its own start/end pair here.
		applyHoldOnUnit(testData.getUfv().getUfvUnit(), EventEnum.UNIT_DISCH);
		endHibernate();
		// assert transfer is allowed for a unit on hold but with a warning and the move goes to APRON
		startHibernateAtYard1111();
		assertTransferAllowedForIdentifyWithWarnings(fetchWa, testData.getUfv(), Arrays.asList(InventoryPropertyKeys.UNIT_ON_HOLD));
		// The destination is read in the same session as the validation, after
		// isUnitTransferAllowed has run, so it reflects any change the validator made.
		LocPosition pos = testData.getCarryWi().getWiToPosition();
		assertTrue("Position should be to APRON, found " + pos, pos.isApron());
		endHibernate();
	}

	/**
	 * Load counterpart of testValidateDischUnitWithHold. The assignment comes from
	 * initiateQcLoadMove on the put CHE, and the hold is keyed to the load event.
	 */
	public void testValidateLoadUnitWithHold() throws BizViolation {
		startHibernateAtYard1111();
		final BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		testData.reset();
		endHibernate();
		startHibernateAtYard1111();
		// For loads, the work assignment is only found or created for the crane and the carry WI.
		// No dispatch happens here, unlike initiateQcDischMove.
		WorkAssignment putWa = initiateQcLoadMove(testData.getCarryWi(), testData.getPutChe());
		endHibernate();
		// assert transfer is allowed for a unit with no holds
		startHibernateAtYard1111();
		assertTransferAllowedForIdentify(putWa, testData.getUfv());
		endHibernate();
		// apply an event hold on the unit
		startHibernateAtYard1111();
		applyHoldOnUnit(testData.getUfv().getUfvUnit(), EventEnum.UNIT_LOAD);
		endHibernate();
		// assert transfer is allowed for a unit on hold but with a warning and the move goes to APRON
		startHibernateAtYard1111();
		assertTransferAllowedForIdentifyWithWarnings(putWa, testData.getUfv(), Arrays.asList(InventoryPropertyKeys.UNIT_ON_HOLD));
		LocPosition pos = testData.getCarryWi().getWiToPosition();
		assertTrue("Position should be to APRON, found " + pos, pos.isApron());
		endHibernate();
	}
   
	public void testValidateUnitInDischargeList()
		throws BizViolation {
		// Runs three visit-id cases in order: null, a list without the unit's visit, and a list
		// that includes it. Service events are purged between the second and third cases so that
		// the absence check sees only new events.
		startHibernateAtYard1111();
		final BasicVesselDschOnAgvJobTestData dischTestData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		dischTestData.reset();
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment fetchWa = initiateQcDischMove(dischTestData);
		endHibernate();
		// assert visit Id is not required for discharge moves
		startHibernateAtYard1111();
		Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> properties = getProperties(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY, fetchWa, dischTestData.getUfv());
		// HashMap keeps a null value, so VISIT_ID is present but null. The validator must treat
		// this as having no visit list for a discharge and still allow the transfer.
		properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.VISIT_ID, null);
		assertTransferAllowed(properties);
		endHibernate();
		// assert visit Id must be in list of visit Ids
		startHibernateAtYard1111();
		properties = getProperties(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY, fetchWa, dischTestData.getUfv());
		// With a list that lacks the unit's carrier visit id, the transfer is still allowed. It
		// also adds UNIT_NOT_PLANNED_FOR_VISIT and raises a not-in-list service event on the fetch
		// CHE.
		properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.VISIT_ID, Arrays.asList("DIFFERENT_VISIT"));
		assertTransferAllowedWithWarnings(properties, Arrays.asList(InventoryPropertyKeys.UNIT_NOT_PLANNED_FOR_VISIT));
		assertServiceEventExists(EventEnum.CHE_ERROR_UNIT_NOT_IN_LOAD_DISCH_LIST, dischTestData.getFetchChe(), true);
		endHibernate();
		// assert visit Id may be multiple values, as long as one matches the unit
		startHibernateAtYard1111();
		// Without this purge, the event raised in the previous step would still exist, and the
		// false check at the end would fail.
		ControlTestUtils.purgeAllServiceEventsAndAlarms();
		endHibernate();
		startHibernateAtYard1111();
		properties = getProperties(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY, fetchWa, dischTestData.getUfv());
		// The unit's own visit id is the second of two entries, so a match anywhere in the list is
		// enough to clear the event.
		properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.VISIT_ID, Arrays.asList("DIFFERENT_VISIT", dischTestData.getCvId()));
		assertTransferAllowed(properties);
		assertServiceEventExists(EventEnum.CHE_ERROR_UNIT_NOT_IN_LOAD_DISCH_LIST, dischTestData.getFetchChe(), false);
		endHibernate();
	}

	public void testValidateUnitNotInDischargeListForDifferentPOD()
		throws BizViolation {
		// Changes the discharge unit's POD1 to a routing point other than this port. The validator
		// must then raise the not-in-list event even though the visit list contains the unit's own
		// visit id.
		startHibernateAtYard1111();
		final BasicVesselDschOnAgvJobTestData dischTestData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		dischTestData.reset();
		endHibernate();
		startHibernateAtYard1111();
		UnitFinder unitFinder = ((UnitFinder) Roastery.getBean("unitFinder"));
		// Looks up the fixture unit by its exact id digits and loads its facility visit from the
		// found primary key, so the routing change is made on a session-bound entity.
		SearchResults results = unitFinder.findUfvByExactDigits("TEST0000002", true, false);
		UnitFacilityVisit ufv = (UnitFacilityVisit) ((HibernateApi.getInstance()).load(UnitFacilityVisit.class, results.getFoundPrimaryKey()));
		ufv.getUfvUnit().getUnitRouting().setRtgPOD1(RoutingPoint.findOrCreateRoutingPoint("DUM", "USDUM"));
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment fetchWa = initiateQcDischMove(dischTestData);
		endHibernate();
		startHibernateAtYard1111();
		// Purges events created while the fixture was set up, so the true check below can only be
		// met by this validation.
		ControlTestUtils.purgeAllServiceEventsAndAlarms();
		endHibernate();
		startHibernateAtYard1111();
		Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> properties = getProperties(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY, fetchWa, dischTestData.getUfv());
		// assert transfer is allowed but the unit is reported as not in the discharge list
		properties = getProperties(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY, fetchWa, dischTestData.getUfv());
		// The list holds the unit's visit id first. In testValidateUnitInDischargeList a matching
		// id raised no event, so the changed POD1 is the only difference here.
		properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.VISIT_ID, Arrays.asList(dischTestData.getCvId(), "DIFFERENT_VISIT"));
		assertTransferAllowed(properties);
		assertServiceEventExists(EventEnum.CHE_ERROR_UNIT_NOT_IN_LOAD_DISCH_LIST, dischTestData.getFetchChe(), true);
		endHibernate();
	}

	public void testValidateRESTOWUnitInDischargeListForDifferentPOD()
		throws BizViolation {
		// Same foreign-POD setup, with the unit also set to category THROUGH and restow type
		// RESTOW. No event is expected while RESTOW is set, and the event must appear once the
		// restow type is set back to NONE.
		startHibernateAtYard1111();
		final BasicVesselDschOnAgvJobTestData dischTestData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		dischTestData.reset();
		endHibernate();
		startHibernateAtYard1111();
		UnitFinder unitFinder = ((UnitFinder) Roastery.getBean("unitFinder"));
		SearchResults results = unitFinder.findUfvByExactDigits("TEST0000002", true, false);
		UnitFacilityVisit ufv = (UnitFacilityVisit) ((HibernateApi.getInstance()).load(UnitFacilityVisit.class, results.getFoundPrimaryKey()));
		// The gkey is kept so that a later session can reload the same facility visit. The
		// instance loaded here belongs to a session that ends at the next endHibernate.
		Serializable ufvGkey = ufv.getUfvGkey();
		ufv.getUfvUnit().getUnitRouting().setRtgPOD1(RoutingPoint.findOrCreateRoutingPoint("DUM", "USDUM"));
		ufv.getUfvUnit().updateCategory(UnitCategoryEnum.THROUGH);
		ufv.updateUfvRestowType(RestowTypeEnum.RESTOW);
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment fetchWa = initiateQcDischMove(dischTestData);
		endHibernate();
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllServiceEventsAndAlarms();
		endHibernate();
		// assert transfer is allowed for RESTOW
		startHibernateAtYard1111();
		Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> properties = getProperties(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY, fetchWa, dischTestData.getUfv());
		properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.VISIT_ID, Arrays.asList(dischTestData.getCvId()));
		assertTransferAllowed(properties);
		assertServiceEventExists(EventEnum.CHE_ERROR_UNIT_NOT_IN_LOAD_DISCH_LIST, dischTestData.getFetchChe(), false);
		endHibernate();
		// Change the RestowType back to the default and assert the error event is raised
		startHibernateAtYard1111();
		// Changes only the restow type. POD1 and category stay as set earlier, so the event that
		// follows comes from the restow type alone.
		ufv = (UnitFacilityVisit) ((HibernateApi.getInstance()).load(UnitFacilityVisit.class, ufvGkey));
		ufv.updateUfvRestowType(RestowTypeEnum.NONE);
		endHibernate();
		startHibernateAtYard1111();
		// The visit list and the expected result are the same as in the first half. Only the
		// expected event changes from absent to present.
		properties = getProperties(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY, fetchWa, dischTestData.getUfv());
		properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.VISIT_ID, Arrays.asList(dischTestData.getCvId()));
		assertTransferAllowed(properties);
		assertServiceEventExists(EventEnum.CHE_ERROR_UNIT_NOT_IN_LOAD_DISCH_LIST, dischTestData.getFetchChe(), true);
		endHibernate();
	}

	public void testValidateTranshipUnitInDischargeListForDifferentPOD()
		throws BizViolation {
		// A unit with a foreign POD1 but category TRANSSHIP is accepted for discharge with no
		// not-in-list event.
		startHibernateAtYard1111();
		final BasicVesselDschOnAgvJobTestData dischTestData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		dischTestData.reset();
		endHibernate();
		startHibernateAtYard1111();
		UnitFinder unitFinder = ((UnitFinder) Roastery.getBean("unitFinder"));
		SearchResults results = unitFinder.findUfvByExactDigits("TEST0000002", true, false);
		UnitFacilityVisit ufv = (UnitFacilityVisit) ((HibernateApi.getInstance()).load(UnitFacilityVisit.class, results.getFoundPrimaryKey()));
		ufv.getUfvUnit().getUnitRouting().setRtgPOD1(RoutingPoint.findOrCreateRoutingPoint("DUM", "USDUM"));
		ufv.getUfvUnit().updateCategory(UnitCategoryEnum.TRANSSHIP);
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment fetchWa = initiateQcDischMove(dischTestData);
		endHibernate();
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllServiceEventsAndAlarms();
		endHibernate();
		startHibernateAtYard1111();
		Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> properties = getProperties(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY, fetchWa, dischTestData.getUfv());
		// assert transfer is allowed if we are dealing with a transship unit
		properties = getProperties(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY, fetchWa, dischTestData.getUfv());
		properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.VISIT_ID, Arrays.asList(dischTestData.getCvId()));
		assertTransferAllowed(properties);
		assertServiceEventExists(EventEnum.CHE_ERROR_UNIT_NOT_IN_LOAD_DISCH_LIST, dischTestData.getFetchChe(), false);
		endHibernate();
	}

	public void testValidateBargeExportUnitInDischargeListForDifferentPOD()
		throws BizViolation {
		// An export unit with a foreign POD1 that arrived on a barge visit is accepted without the
		// not-in-list event, when the visit list contains the barge visit's id.
		startHibernateAtYard1111();
		// Only the gkeys cross session boundaries. The barge visit is reloaded from bargeCvGkey in
		// the final session.
		Serializable ufvGkey = null;
		Serializable bargeCvGkey = null;
		final BasicVesselDschOnAgvJobTestData dischTestData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		dischTestData.reset();
		endHibernate();
		startHibernateAtYard1111();
		UnitFinder unitFinder = ((UnitFinder) Roastery.getBean("unitFinder"));
		unitFinder.findUfvByExactDigits("TEST0000002", true, false);
		UnitFacilityVisit ufv = dischTestData.getUfv();
		ufv.getUfvUnit().getUnitRouting().setRtgPOD1(RoutingPoint.findOrCreateRoutingPoint("DUM", "USDUM"));
		ufv.getUfvUnit().updateCategory(UnitCategoryEnum.EXPORT);
		// The vessel class must exist with type BARGE before createBargeVisit asks for class
		// "BRG".
		VesselClass.findOrCreateVesselClass("BRG", "Barge Sample", VesselTypeEnum.BARGE);
		// The barge's line is the unit's equipment operator, and the voyage ids are the same for
		// inbound and outbound.
		CarrierVisit cv = createBargeVisit("BRG_1", "BrgSmpl", ufv.getUfvUnit().getUeEqOperator().getBzuId(), "181", "181");
		bargeCvGkey = cv.getCvGkey();
		// The barge visit is set as the unit's actual inbound carrier visit. saveOrUpdate writes
		// it before the session ends.
		ufv.setFieldValue(UnitField.UFV_ACTUAL_IB_CV, cv);

		_hibernateApi.saveOrUpdate(ufv);
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment fetchWa = initiateQcDischMove(dischTestData);
		endHibernate();
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllServiceEventsAndAlarms();
		endHibernate();
		startHibernateAtYard1111();
		ufv = dischTestData.getUfv();
		cv = (CarrierVisit) _hibernateApi.load(CarrierVisit.class, bargeCvGkey);
		Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> properties = getProperties(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY, fetchWa, ufv);
		// assert transfer is allowed if we are dealing with a Barge unit
		properties = getProperties(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY, fetchWa, ufv);
		// The visit list holds only the barge visit's id and not the vessel visit of the discharge
		// job.
		properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.VISIT_ID, Arrays.asList(cv.getCvId()));
		assertTransferAllowed(properties);
		assertServiceEventExists(EventEnum.CHE_ERROR_UNIT_NOT_IN_LOAD_DISCH_LIST, dischTestData.getFetchChe(), false);
		endHibernate();
	}

	public void testValidateUnitNextInSequence()
		throws BizViolation {
		// With only one unit dispatched to the fetch CHE, identifying it must not raise the
		// not-next-in-sequence event.
		startHibernateAtYard1111();
		final BasicVesselDschOnAgvJobTestData dischTestData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		dischTestData.reset();
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment fetchWa = initiateQcDischMove(dischTestData);
		endHibernate();
		// in this case there is only one unit assigned to AGV. On identify, it will be the next in sequence.
		startHibernateAtYard1111();
		assertTransferAllowedForIdentify(fetchWa, dischTestData.getUfv());
		endHibernate();
		startHibernateAtYard1111();
		assertServiceEventExists(EventEnum.CHE_ERROR_UNIT_NOT_NEXT_IN_SEQUENCE, dischTestData.getFetchChe(), false);
		endHibernate();
	}

	public void testValidateUnitNotNextInSequence()
		throws BizViolation {
		// Builds two discharge fixtures on the same default job. The second gets a different unit
		// id and its own origin and destination slots, and both units are created before any
		// dispatch.
		startHibernateAtYard1111();
		final BasicVesselDschOnAgvJobTestData dischTestData1 = BasicVesselDschOnAgvJobTestData.getDefaultData();
		dischTestData1.reset();
		endHibernate();
		startHibernateAtYard1111();
		final BasicVesselDschOnAgvJobTestData dischTestData2 = BasicVesselDschOnAgvJobTestData.getDefaultData();
		dischTestData2.setUnitId("TEST11100011");
		dischTestData2.setOrigin("010382.1");
		dischTestData2.setDestination("020204.1");
		dischTestData2.reset();
		endHibernate();
		startHibernateAtYard1111();
		dischTestData1.initUnits();
		dischTestData2.initUnits();
		endHibernate();
		// dispatch both units to the same che, then identify the first unit at QC platform
		// it should be the second in sequence
		startHibernateAtYard1111();
		// dischTestData2 is dispatched first and fetchWa2 is kept. A BizViolation from the second
		// dispatch to the same CHE is logged and ignored, so the test carries on either way.
		WorkAssignment fetchWa2 = initiateQcDischMove(dischTestData2);
		try {
			initiateQcDischMove(dischTestData1);
		} catch (BizViolation bv) {
			LOGGER.warn("Received expected biz violation dispatcing second WA to same AGV. Ignoring.");
		}
		endHibernate();
		startHibernateAtYard1111();
		// Identifies the unit of dischTestData2 on fetchWa2. The validator must still allow the
		// transfer but raise the not-next-in-sequence event on that fixture's fetch CHE.
		assertTransferAllowedForIdentify(fetchWa2, dischTestData2.getUfv());
		endHibernate();
		startHibernateAtYard1111();
		assertServiceEventExists(EventEnum.CHE_ERROR_UNIT_NOT_NEXT_IN_SEQUENCE, dischTestData2.getFetchChe(), true);
		endHibernate();
	}

	public void testValidateUnitInLoadList()
		throws BizViolation {
		// Load counterpart of testValidateUnitInDischargeList. Events are checked on the put CHE,
		// and the matching case uses a one-element list.
		startHibernateAtYard1111();
		final BasicVesselLoadJobTestData loadJobTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		loadJobTestData.reset();
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment putWa = initiateQcLoadMove(loadJobTestData.getCarryWi(), loadJobTestData.getPutChe());
		endHibernate();
		// assert visit Id is not required for load moves
		startHibernateAtYard1111();
		Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> properties = getProperties(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY, putWa, loadJobTestData.getUfv());
		properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.VISIT_ID, null);
		assertTransferAllowed(properties);
		endHibernate();
		// assert visit Id must be in list of visit Ids
		startHibernateAtYard1111();
		properties = getProperties(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY, putWa, loadJobTestData.getUfv());
		properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.VISIT_ID, Arrays.asList("DIFFERENT_VISIT"));
		assertTransferAllowedWithWarnings(properties, Arrays.asList(InventoryPropertyKeys.UNIT_NOT_PLANNED_FOR_VISIT));
		assertServiceEventExists(EventEnum.CHE_ERROR_UNIT_NOT_IN_LOAD_DISCH_LIST, loadJobTestData.getPutChe(), true);
		endHibernate();
		// assert transfer is allowed when the visit Id matches the unit
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllServiceEventsAndAlarms();
		endHibernate();
		startHibernateAtYard1111();
		properties = getProperties(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY, putWa, loadJobTestData.getUfv());
		properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.VISIT_ID, Arrays.asList(loadJobTestData.getCvId()));
		assertTransferAllowed(properties);
		assertServiceEventExists(EventEnum.CHE_ERROR_UNIT_NOT_IN_LOAD_DISCH_LIST, loadJobTestData.getPutChe(), false);
		endHibernate();
	}

	public void testValidateFlexLoadUnitInLoadList()
		throws BizViolation {
		// Flex loading is turned on in its own session and read back in the next one. This
		// confirms the setting was stored before the fixture is built; tearDown restores the saved
		// value.
		startHibernateAtYard1111();
		ConfigProvider configProvider = ((ConfigProvider) Roastery.getBean("configProvider"));
		// enable rerouting of empties (flex loading)
		setSetting(InventoryConfig.AUTOSTOW_ALLOW_REROUTING_EMPTIES, true);
		endHibernate();
		startHibernateAtYard1111();
		assertTrue("FlexLoading has not been enabled", (boolean) getSetting(InventoryConfig.AUTOSTOW_ALLOW_REROUTING_EMPTIES));
		final BasicVesselLoadJobTestData loadJobTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		loadJobTestData.reset();
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment putWa = initiateQcLoadMove(loadJobTestData.getCarryWi(), loadJobTestData.getPutChe());
		endHibernate();
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllServiceEventsAndAlarms();
		endHibernate();
		startHibernateAtYard1111();
		UnitFacilityVisit loadUfv = loadJobTestData.getUfv();
		// Makes the load unit an empty with a projected POD. Together with the setting, this must
		// let a mismatched visit list pass without a warning check or an event.
		loadUfv.getUfvUnit().updateFreightKind(FreightKindEnum.MTY);
		loadUfv.getUfvUnit().getUnitRouting().setRtgProjectedPOD(RoutingPoint.findOrCreateRoutingPoint("OAK", "USOAK"));
		// The explicit save and flush write the changes before endHibernate, so the next session
		// reads the empty freight kind and new POD.
		HibernateApi.getInstance().save(loadUfv);
		HibernateApi.getInstance().flush();
		endHibernate();
		// assert that while flex loading is enabled it won't flag any discrepencies b/w load list and unit on the spreader
		startHibernateAtYard1111();
		Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> properties = getProperties(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY, putWa, loadJobTestData.getUfv());
		properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.VISIT_ID, Arrays.asList("DIFFERENT_VISIT"));
		// Only the boolean result and the missing event are asserted, so warnings in the collector
		// do not fail this step.
		assertTransferAllowed(properties);
		assertServiceEventExists(EventEnum.CHE_ERROR_UNIT_NOT_IN_LOAD_DISCH_LIST, loadJobTestData.getPutChe(), false);
		endHibernate();
	}

	public void testValidateWrongDoorDirectionForLoads()
		throws BizViolation {
		// Runs through door-direction cases for a load, each update in its own session before the
		// check. UNKNOWN or ANY on the WI, a null UFV direction, and matching FWD directions all
		// pass. FWD on the WI with AFT on the UFV passes only with a mismatch warning and a
		// redirect to the apron.
		startHibernateAtYard1111();
		final BasicVesselLoadJobTestData loadTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		loadTestData.reset();
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment putWa = initiateQcLoadMove(loadTestData.getCarryWi(), loadTestData.getPutChe());
		endHibernate();
		// assert WI is allowed if the WI DoorDirection is UNKNOWN
		startHibernateAtYard1111();
		loadTestData.getCarryWi().updateWiDoorDirection(DoorDirectionEnum.UNKNOWN);
		endHibernate();
		startHibernateAtYard1111();
		assertTransferAllowedForIdentify(putWa, loadTestData.getUfv());
		endHibernate();
		// assert WI is allowed if the WI DoorDirection is ANY
		startHibernateAtYard1111();
		loadTestData.getCarryWi().updateWiDoorDirection(DoorDirectionEnum.ANY);
		endHibernate();
		startHibernateAtYard1111();
		assertTransferAllowedForIdentify(putWa, loadTestData.getUfv());
		endHibernate();
		// assert WI is allowed if the Ufv DoorDirection is NULL
		startHibernateAtYard1111();
		// From this step on the WI direction stays FWD. Only the UFV's current door direction
		// changes between cases.
		loadTestData.getCarryWi().updateWiDoorDirection(DoorDirectionEnum.FWD);
		loadTestData.getUfv().updateCurrentDoorDir(null);
		endHibernate();
		startHibernateAtYard1111();
		assertTransferAllowedForIdentify(putWa, loadTestData.getUfv());
		endHibernate();
		// assert WI is allowed if the Ufv DoorDirection is FWD
		startHibernateAtYard1111();
		loadTestData.getCarryWi().updateWiDoorDirection(DoorDirectionEnum.FWD);
		loadTestData.getUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		endHibernate();
		startHibernateAtYard1111();
		assertTransferAllowedForIdentify(putWa, loadTestData.getUfv());
		endHibernate();
		// assert WI is moved to APRON if there is a door mismatch between the WI and the Ufv
		startHibernateAtYard1111();
		loadTestData.getCarryWi().updateWiDoorDirection(DoorDirectionEnum.FWD);
		loadTestData.getUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
		endHibernate();
		startHibernateAtYard1111();
		assertTransferAllowedForIdentifyWithWarnings(
			putWa,
			loadTestData.getUfv(),
			Arrays.asList(ControlPropertyKeys.DOOR_DIRECTION_MISMATCH));
		endHibernate();
		startHibernateAtYard1111();
		// The mismatch event is checked on the fixture's fetch CHE and must be absent.
		// testLoadDivertedToApronWithOverriddenExtensionARGO130196 checks it on the put CHE and
		// expects it present.
		assertServiceEventExists(EventEnum.CHE_ERROR_DOOR_DIRECTION_MISMATCH, loadTestData.getFetchChe(), false);
		endHibernate();
		startHibernateAtYard1111();
		// Read in a fresh session, so this checks the stored destination after the mismatch
		// handling, not an in-memory change.
		LocPosition pos = loadTestData.getCarryWi().getWiToPosition();
		assertTrue("Position should be to APRON, found " + pos, pos.isApron());
		endHibernate();
	}

	public void testTranslatedDoorDirectionValidation() {
		// The flag drives the finally blocks. On an exception the transaction ends without commit
		// and the test fails; otherwise the session is ended normally.
		boolean exceptionOccurred = false;
		UserContext userContext;
		MessageCollector mc;
		Long ufvGkey;
		Serializable wiGkey;
		BasicVesselLoadJobTestData loadTestData = null;
		WorkAssignment putWa = null;
		// create a contianer unit yard and inject in vessel visit
		startHibernateAtYard1111();
		try {
			// Builds the load job, creates the crane assignment and sets the WI door to AFT in one
			// session. Any exception here stops the test before the translation checks.
			loadTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
			loadTestData.reset();
			putWa = initiateQcLoadMove(loadTestData.getCarryWi(), loadTestData.getPutChe());
			loadTestData.getCarryWi().updateWiDoorDirection(DoorDirectionEnum.AFT);
		} catch (Exception ex) {
			exceptionOccurred = true;
			LOGGER.error("Exception occurred in test " + ex.getMessage());
		} finally {
			if (exceptionOccurred) {
				endTransactionAndSession(false);
				fail("Encountered exception in test. Cannot proceed.");
			} else {
				endHibernate();
			}
		}

		// SPIN UP A NEW HIBERNATE SESSION
		startHibernateAtYard1111();

		userContext = ContextHelper.getThreadUserContext();
		mc = ContextHelper.getThreadMessageCollector();
		// Gkeys, the user context and the message collector are taken while the session is open.
		// The facade call then runs after endHibernate, with only these values.
		ufvGkey = (Long) loadTestData.getUfvGkey();
		wiGkey = loadTestData.getCarryWiGkey();
		// we will need the vessel direction to conduct the translation
		endHibernate();
		CompassDirectionEnum vesselDirection = getControlBizFacade().findVesselCompassDirectionForWiGkey(userContext, mc, wiGkey);
		assertNotNull("Vessel direction is null. Cannot perform DoorDirection translation.", vesselDirection);
		// The expected values below assume this SOUTH heading. For a SOUTH-facing vessel, the
		// checks require NORTH to become AFT and SOUTH to become FWD.
		assertEquals("Vessel compass direction is not SOUTH as expected", vesselDirection, CompassDirectionEnum.SOUTH);
        // DoorDirectionUtil.convertUfvDoorDirectionToFwdOrAftForVesselLoad is called
		exceptionOccurred = false;
		startHibernateAtYard1111();
		try {
			// The UFV and WI are reloaded by gkey in this session. The door direction is set
			// through the fixture's getUfv before each conversion of the loaded ufv.
			UnitFacilityVisit ufv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvGkey);
			WorkInstruction wi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
			// FWD and AFT pass through unchanged. For example, with vesselDirection SOUTH, FWD
			// stays FWD and AFT stays AFT.
			loadTestData.getUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
			DoorDirectionEnum translatedUfvDoorDirection = DoorDirectionUtil.convertUfvDoorDirectionToFwdOrAftForVesselLoad(ufv, wi, vesselDirection);
			assertNotNull("Translated Ufv DoorDirection is null for FWD DoorDirection", translatedUfvDoorDirection);
			assertEquals("Translated Ufv DoorDirection is not as expected", DoorDirectionEnum.FWD, translatedUfvDoorDirection);

			//Check for AFT
			loadTestData.getUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
			translatedUfvDoorDirection = DoorDirectionUtil.convertUfvDoorDirectionToFwdOrAftForVesselLoad(ufv, wi, vesselDirection);
			assertNotNull("Translated Ufv DoorDirection is null for AFT DoorDirection", translatedUfvDoorDirection);
			assertEquals("Translated Ufv DoorDirection is not as expected", DoorDirectionEnum.AFT, translatedUfvDoorDirection);

			//Check for NORTH
			loadTestData.getUfv().updateCurrentDoorDir(DoorDirectionEnum.NORTH);
			translatedUfvDoorDirection = DoorDirectionUtil.convertUfvDoorDirectionToFwdOrAftForVesselLoad(ufv, wi, vesselDirection);
			assertNotNull("Translated Ufv DoorDirection is null for NORTH DoorDirection", translatedUfvDoorDirection);
			assertEquals("Translated Ufv DoorDirection is not as expected", DoorDirectionEnum.AFT, translatedUfvDoorDirection);

			//Check for EAST
			loadTestData.getUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
			translatedUfvDoorDirection = DoorDirectionUtil.convertUfvDoorDirectionToFwdOrAftForVesselLoad(ufv, wi, vesselDirection);
			assertNull("Translated Ufv DoorDirection is not null for EAST DoorDirection", translatedUfvDoorDirection);

			//Check for SOUTH
			loadTestData.getUfv().updateCurrentDoorDir(DoorDirectionEnum.SOUTH);
			translatedUfvDoorDirection = DoorDirectionUtil.convertUfvDoorDirectionToFwdOrAftForVesselLoad(ufv, wi, vesselDirection);
			assertNotNull("Translated Ufv DoorDirection is null for SOUTH DoorDirection", translatedUfvDoorDirection);
			assertEquals("Translated Ufv DoorDirection is not as expected", DoorDirectionEnum.FWD, translatedUfvDoorDirection);

			//Check for WEST
			loadTestData.getUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
			translatedUfvDoorDirection = DoorDirectionUtil.convertUfvDoorDirectionToFwdOrAftForVesselLoad(ufv, wi, vesselDirection);
			assertNull("Translated Ufv DoorDirection is not null for WEST DoorDirection", translatedUfvDoorDirection);
            
            //Check for UNKNOWN
			loadTestData.getUfv().updateCurrentDoorDir(DoorDirectionEnum.UNKNOWN);
			translatedUfvDoorDirection = DoorDirectionUtil.convertUfvDoorDirectionToFwdOrAftForVesselLoad(ufv, wi, vesselDirection);
			assertNull("Translated Ufv DoorDirection is not null for UNKNONW DoorDirection", translatedUfvDoorDirection);

			//Check for ANY
			loadTestData.getUfv().updateCurrentDoorDir(DoorDirectionEnum.ANY);
			translatedUfvDoorDirection = DoorDirectionUtil.convertUfvDoorDirectionToFwdOrAftForVesselLoad(ufv, wi, vesselDirection);
			assertNull("Translated Ufv DoorDirection is not null for ANY DoorDirection", translatedUfvDoorDirection);

		} catch (Exception ex) {
			exceptionOccurred = true;
			LOGGER.error("Exception occurred in test " + ex.getMessage());
		} finally {
			if (exceptionOccurred) {
				endTransactionAndSession(false);
				fail("Encountered exception in test. Cannot proceed.");
			} else {
				endHibernate();
			}
		}
	}

	public void testDischDivertedToApronWithOverriddenExtension() throws BizViolation {
		// Replaces the transfer-allowed validator with the groovy extension at this path before
		// any session opens. tearDown deletes the extension again by its name.
		final String path = "test/extension/groovy/UnitTransferAllowedValidator53316.groovy";
		overrideTransferAllowedExtension(path);

		startHibernateAtYard1111();
		final BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment fetchWa = initiateQcDischMove(testData);
		// first move to spreader
		testData.moveFromVesselToMainTrolley(fetchWa);
		// finally move to QC platform
		testData.moveFromMainTrolleyToQcPlatform(fetchWa);
		endHibernate();
		// attach damage items to the unit so that the validator sets the flag
		attachDamagesToUnit(testData);
		// assert transfer is allowed for a damaged unit but with one warning added
		startHibernateAtYard1111();
		assertTransferAllowedForIdentifyWithWarnings(fetchWa, testData.getUfv(), Arrays.asList(InventoryPropertyKeys.UNIT_IS_DAMAGED));
		endHibernate();
		// The carry WI must now point to the apron. Its next WI must be a VeslDisch move to the
		// fixture's destination slot, with the same sequence and origin qualifier and BYPASS
		// suspend state.
		assertMoveDivertedAndNewWiToOriginalPlanPos(testData, WiMoveKindEnum.VeslDisch);
	}


    public void testTwinDischDivertedToApronOn1stUnitWithOverriddenExtension() throws BizViolation {
		// In a twin discharge with the overriding extension, damage on the first unit before
		// dispatch must divert both WIs of the twin to the apron.
		final String path = "test/extension/groovy/UnitTransferAllowedValidator53316.groovy";
		overrideTransferAllowedExtension(path);

		startHibernateAtYard1111();
		final BasicVesselTwinDschJobTestData testData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		testData.reset();
		endHibernate();
		startHibernateAtYard1111();
		attachDamagesToUnit(testData.getUfv1().getUfvUnit());
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment[] fetchWa = initiateQcTwinDischMove(testData);
		// first move to spreader
		testData.moveFromVesselToMainTrolley(fetchWa);
		// finally move to QC platform
		testData.moveFromMainTrolleyToQcPlatform(fetchWa);
		// No direct isUnitTransferAllowed call is made here. The diversion checked at the end
		// follows the identifyContainer step on the twin assignments.
		testData.identifyContainer(fetchWa);
		endHibernate();
		assertMoveDivertedAndNewWiToOriginalPlanPos(testData, WiMoveKindEnum.VeslDisch);
	}

    public void testTwinDischDivertedToApronOn2ndUnitWithOverriddenExtension() throws BizViolation {
		// Same as the first-unit case, except the damage is on the second unit of the twin. Both
		// WIs must still be diverted.
		final String path = "test/extension/groovy/UnitTransferAllowedValidator53316.groovy";
		overrideTransferAllowedExtension(path);

		startHibernateAtYard1111();
		final BasicVesselTwinDschJobTestData testData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		testData.reset();
		endHibernate();
		startHibernateAtYard1111();
		attachDamagesToUnit(testData.getUfv2().getUfvUnit());
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment[] fetchWa = initiateQcTwinDischMove(testData);
		// first move to spreader
		testData.moveFromVesselToMainTrolley(fetchWa);
		// finally move to QC platform
		testData.moveFromMainTrolleyToQcPlatform(fetchWa);
		testData.identifyContainer(fetchWa);
		endHibernate();
		assertMoveDivertedAndNewWiToOriginalPlanPos(testData, WiMoveKindEnum.VeslDisch);
	}

	public void testVesselDoorDirOnCarrierWithGenCarrier() throws BizViolation {
		// Sets up an empty flex-loaded unit whose intended outbound visit is the complex's generic
		// carrier visit. The control manager must still find the vessel compass direction SOUTH
		// for the carry WI.
		startHibernateAtYard1111();
		ConfigProvider configProvider = ((ConfigProvider) Roastery.getBean("configProvider"));
		// enable rerouting of empties (flex loading)
		setSetting(InventoryConfig.AUTOSTOW_ALLOW_REROUTING_EMPTIES, true);
		endHibernate();
		final BasicVesselLoadJobTestData vesselLoadJobTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		try {
			startHibernateAtYard1111();
			assertTrue("FlexLoading has not been enabled", (boolean) getSetting(InventoryConfig.AUTOSTOW_ALLOW_REROUTING_EMPTIES));
			vesselLoadJobTestData.reset();
		} finally {
			endHibernate();
		}
		try {
			startHibernateAtYard1111();
			UnitFacilityVisit ufv = vesselLoadJobTestData.getUfv();
			ufv.getUfvUnit().updateFreightKind(FreightKindEnum.MTY);
			ufv.getUfvUnit().getUnitRouting().setRtgProjectedPOD(RoutingPoint.findOrCreateRoutingPoint("OAK", "USOAK"));
			CarrierVisit carrierVisit = CarrierVisit.getGenericCarrierVisit(ContextHelper.getThreadComplex());
			assertNotNull("carrierVisit is null", carrierVisit);
			// The generic carrier visit replaces the intended outbound visit, so the heading check
			// below runs against that carrier for this unit.
			ufv.setFieldValue(UnitField.UFV_INTENDED_OB_CV, carrierVisit);

			_hibernateApi.save(ufv);
		} finally {
			endHibernate();
		}
		// Test and check OUT Bound Generic carrier door direction on intended
        try {
            startHibernateAtYard1111();
            final WorkInstruction wi = vesselLoadJobTestData.getCarryWi();
            // An estimated move time of now is set and saved on the carry WI before the compass
            // direction is looked up.
            wi.setEstimatedMoveTime(ArgoUtils.timeNow());
            _hibernateApi.save(wi);
            CompassDirectionEnum vesselDirection = getControlManager().findVesselCompassDirectionForWorkInstruction(wi);
            assertEquals(CompassDirectionEnum.SOUTH, vesselDirection);

        } catch (Exception inException) {
            failOnException("Failed to get the Vessel Compass Direction", inException);
        } finally {
            endHibernate();
        }
    }

    public void testLoadDivertedToApronWithOverriddenExtensionARGO53316() throws BizViolation {
		// With the overriding extension, a damaged load unit on the QC platform is diverted to the
		// apron. A VeslLoad WI then takes over the original plan position, and the original WI
		// becomes a yard move.
		final String path = "test/extension/groovy/UnitTransferAllowedValidator53316.groovy";
		overrideTransferAllowedExtension(path);

		startHibernateAtYard1111();
		final BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		testData.reset();
		endHibernate();
		startHibernateAtYard1111();
		// The ASC load onto the AGV is completed first, so the crane assignment starts from a unit
		// already on the AGV.
		testData.completeAscLoadContainerOnAgv(testData.dispatchCarryWi());
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment fetchWa = initiateQcLoadMove(testData.getCarryWi(), testData.getPutChe());
		// first move to spreader
		testData.mainTrolleyLiftContainerOffAgv(fetchWa);
		// finally move to QC platform
		testData.mainTrolleySetInPosition(fetchWa, testData.getAutoDbPosQcPlatform());
		endHibernate();
		// attach damage items to the unit so that the validator sets the flag
		attachDamagesToUnit(testData);
		// assert transfer is allowed for a damaged unit but with one warning added
		startHibernateAtYard1111();
		assertTransferAllowedForIdentifyWithWarnings(fetchWa, testData.getUfv(), Arrays.asList(InventoryPropertyKeys.UNIT_IS_DAMAGED));
		endHibernate();
		assertMoveDivertedAndNewWiToOriginalPlanPos(testData, WiMoveKindEnum.VeslLoad);
		// The original WI must become a yard move
		startHibernateAtYard1111();
		// Checked after the diversion assertions, in a new session that reads the stored move kind
		// of the original WI.
		assertEquals("Original work instruction's move kind should be ", WiMoveKindEnum.YardMove, testData.getCarryWi().getWiMoveKind());
		endHibernate();
	}

	public void testValidateTank() throws BizViolation {
		// Makes equipment type T20 belong to ISO group TD, then moves the fixture unit's primary
		// equipment to T20. This lets isPrimaryEqTank report the unit as a tank.
		startHibernateAtYard1111();
		EquipType.findOrCreateEquipType("T20").setFieldValue(ArgoRefField.EQTYP_ISO_GROUP, EquipIsoGroupEnum.TD);
		final BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		endHibernate();
		startHibernateAtYard1111();
		testData.getUfv().getUfvUnit().getPrimaryEq().upgradeEqType("T20", DataSourceEnum.TESTING);
		endHibernate();
		// assert that the equipment linked to the UFV is a tank
		startHibernateAtYard1111();
		assertTrue("Test unit is not a tank", testData.getUfv().getUfvUnit().isPrimaryEqTank());
		// Set all tank rails to UNKNOWN so that the inspection event is triggerred
		Container ctr = Container.findContainer("TEST0000002");
		// update and flush write the rail change before the session ends. With rails UNKNOWN, the
		// validator must refuse the transfer and raise the tank rail inspection event.
		ctr.updateEqTankRails(TankRailTypeEnum.UNKNOWN);
		HibernateApi.getInstance().update(ctr);
		HibernateApi.getInstance().flush();
		endHibernate();
		// assert transfer is not allowed if the tank workflow is enabled and tank rails is UNKNOWN
		startHibernateAtYard1111();
		WorkAssignment fetchWa = initiateQcDischMove(testData);
		endHibernate();
		startHibernateAtYard1111();
		// This is the only test that expects isUnitTransferAllowed to return false.
		assertTransferNotAllowedForIdentify(fetchWa, testData.getUfv());
		assertServiceEventExists(EventEnum.CHE_ERROR_TANK_RAIL_INSPECTION_REQUIRED, testData.getFetchChe(), true);
		endHibernate();
		// assert transfer is allowed if the tank workflow is enabled and tank rails is not UNKNOWN
		startHibernateAtYard1111();
		Boolean switchBackToDefaultTankWfOnDelv = testData.getUfv().getUfvUnit().isPrimaryEqTank();
		ctr = Container.findContainer("TEST0000002");
		// Setting the rails to BOTH should clear the refusal. The value is reread in the next
		// session, and events are purged so that the final absence check sees only new events.
		ctr.updateEqTankRails(TankRailTypeEnum.BOTH);
		HibernateApi.getInstance().update(ctr);
		HibernateApi.getInstance().flush();
		endHibernate();
		startHibernateAtYard1111();
		// make sure our unit's tank rails isn't UNKNOWN
		ctr = Container.findContainer("TEST0000002");
		assertTrue("Container tank rail information was not updated as expected", TankRailTypeEnum.BOTH.equals(ctr.getEqTankRails()));
		ControlTestUtils.purgeAllServiceEventsAndAlarms();
		endHibernate();
		// at last, assert transfer is allowed
		startHibernateAtYard1111();
		assertTransferAllowedForIdentify(fetchWa, testData.getUfv());
		assertServiceEventExists(EventEnum.CHE_ERROR_TANK_RAIL_INSPECTION_REQUIRED, testData.getFetchChe(), false);
		endHibernate();
	}
    
	public void testLoadDivertedToApronWithOverriddenExtensionARGO130196() throws BizViolation {
		// With this override, a door-direction mismatch on a load keeps the WI's destination at
		// the planned vessel position, unlike testValidateWrongDoorDirectionForLoads. The mismatch
		// event is expected on the put CHE.
		final String path = "test/extension/groovy/UnitTransferAllowedValidatorARGO130196.groovy";
		overrideTransferAllowedExtension(path);

		startHibernateAtYard1111();
		final BasicVesselLoadJobTestData loadTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		loadTestData.reset();
		// assign the WI to Crane, but don't action the USE task
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment putWa = initiateQcLoadMove(loadTestData.getCarryWi(), loadTestData.getPutChe());
		endHibernate();
		// assert WI is allowed if the WI and Ufv DoorDirection are both FWD
		startHibernateAtYard1111();
		loadTestData.getCarryWi().updateWiDoorDirection(DoorDirectionEnum.FWD);
		loadTestData.getUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		endHibernate();
		startHibernateAtYard1111();
		assertTransferAllowedForIdentify(putWa, loadTestData.getUfv());
		endHibernate();
		// verify when there is a door direction mismatch between the WI
		// and the Ufv, the fly-by moves to the vessel position
		startHibernateAtYard1111();
		loadTestData.getCarryWi().updateWiDoorDirection(DoorDirectionEnum.FWD);
		loadTestData.getUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
		// This check runs in the session that set the mismatch, before any validation. It fixes
		// the starting position that the last step compares against.
		LocPosition pos = loadTestData.getCarryWi().getWiToPosition();
		assertTrue("Position should be to planned Vessel position, found " + pos, pos.isVesselPosition());
		endHibernate();

		startHibernateAtYard1111();
		assertTransferAllowedForIdentifyWithWarnings(
			putWa,
			loadTestData.getUfv(),
			Arrays.asList(ControlPropertyKeys.DOOR_DIRECTION_MISMATCH));
		endHibernate();
		startHibernateAtYard1111();
		assertServiceEventExists(EventEnum.CHE_ERROR_DOOR_DIRECTION_MISMATCH, loadTestData.getPutChe(), true);
		endHibernate();
		startHibernateAtYard1111();
		// Still a vessel position after validation, so this extension raises the warning and event
		// without redirecting to the apron.
		final LocPosition pos1 = loadTestData.getCarryWi().getWiToPosition();
		assertTrue("Position should be to planned Vessel position, found " + pos1, pos1.isVesselPosition());
		endHibernate();
	}

	//========================================
	// Helper Methods
	//========================================

	private CarrierVisit createBargeVisit(String inCvId, String inVesName, String inLineId, String inIbVyg, String inObVyg) {
		// Creates a barge visit through the test vessel-visit finder. Its service is the cv id,
		// its vessel id and name are inVesName, and its class is "BRG", which must exist first.
		// Lloyds id is inVesName plus "_L" cut to six characters: "BrgSmpl" gives "BrgSmpl_L",
		// then "BrgSmp". Call sign is the cv id plus "_R", for example "BRG_1_R".
		Facility facility = ContextHelper.getThreadFacility();
		String currentPort = facility.getFcyRoutingPoint().getPointId();
		String vesSrvc = inCvId;
		String vesId = inVesName;
		String vesName = inVesName;
		String vesClass = "BRG";
		String lloydsId = inVesName + "_L";
		if(lloydsId.length() > 6) {
			lloydsId = lloydsId.substring(0,6);
		}
		String callSign = inCvId + "_R";

		CarrierVisit cv = getVvFinder().createTestVesselVisit(
				facility,vesClass,vesSrvc,inLineId, inCvId, vesId, vesName, lloydsId, callSign, inIbVyg, inObVyg, null);
		// The itinerary gets three calls, with this facility's own routing point in the middle.
		// The barge therefore calls at the current port.
		cv.getCvCvd().getCvdItinerary().addCarrierCall("HJH", "1", "H", new String[]{"NYC", "BOS"});
		cv.getCvCvd().getCvdItinerary().addCarrierCall(currentPort, "1", "L", new String[]{"NYC","BOS"});
		cv.getCvCvd().getCvdItinerary().addCarrierCall("ADL", "1", "A", new String[]{"NYC", "BOS"});

		return cv;
	}

	private static void assertTransferAllowedForCapture(
			WorkAssignment inWorkAssignment,
			UnitFacilityVisit inUfv) {
		// Same as assertTransferAllowedForIdentify, but with the image-capture OCR event instead
		// of the identify event.
		assertTransferAllowed(getProperties(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IMAGE, inWorkAssignment, inUfv));
	}

	private static void assertTransferAllowedForIdentify(
			WorkAssignment inWorkAssignment,
			UnitFacilityVisit inUfv) {
		// Uses the identify OCR event with no visit id. The validator sees only the assignment and
		// the facility visit.
		assertTransferAllowed(getProperties(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY, inWorkAssignment, inUfv));
	}

	private static void assertTransferNotAllowedForIdentify(
			WorkAssignment inWorkAssignment,
			UnitFacilityVisit inUfv) {
		// Uses the same properties as the identify check, but requires isUnitTransferAllowed to
		// return false.
		assertTransferNotAllowed(getProperties(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY, inWorkAssignment, inUfv));
	}

	private static void assertTransferAllowedForIdentifyWithWarnings(
			WorkAssignment inWorkAssignment,
			UnitFacilityVisit inUfv,
			List<PropertyKey> inExpectedMessages)
			throws BizViolation {
		// Builds the identify properties and hands them to assertTransferAllowedWithWarnings,
		// which also needs the transfer to be allowed.
		assertTransferAllowedWithWarnings(getProperties(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY, inWorkAssignment, inUfv), inExpectedMessages);
	}
    
	private static void assertTransferAllowedWithWarnings(
			Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> inProperties,
			List<PropertyKey> inExpectedMessages) {
		// The transfer must be allowed first. Each expected key must then appear in the thread's
		// message collector; extra messages do not fail, and an empty expected list checks only
		// the boolean.
		assertTransferAllowed(inProperties);
		final MessageCollector mc = ContextHelper.getThreadMessageCollector();
		LOGGER.warn("UnitTransferAllowedValidator return the following messages " + mc.getMessages());
		for(PropertyKey key : inExpectedMessages) {
			assertTrue("Expected the error message ", mc.containsMessage(key));
		}
   	}

	private static void assertTransferAllowedForIdentifyWithWarningsWithCntrIds(
			WorkAssignment inWorkAssignment,
			UnitFacilityVisit inUfv,
			List<PropertyKey> inExpectedMessages,
			List<String> inExpectedCntrIdsInMsg)
			throws BizViolation {
		// Identify variant of assertTransferAllowedWithWarningsWithCntrIds, for bundle warnings
		// that must name specific equipment ids.
		assertTransferAllowedWithWarningsWithCntrIds(getProperties(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY, inWorkAssignment, inUfv), inExpectedMessages, inExpectedCntrIdsInMsg);
	}
    
	private static void assertTransferAllowedWithWarningsWithCntrIds(
			Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> inProperties,
			List<PropertyKey> inExpectedMessages, List<String> inExpectedCntrIdsInMsg) {
		// After the allowed and key checks, each expected id must be a substring of at least one
		// message's toString. Ids may share a message, so "FLAT0002001" and "FLAT0002002" both
		// pass when one message names both.
		assertTransferAllowed(inProperties);
		final MessageCollector mc = ContextHelper.getThreadMessageCollector();
		LOGGER.warn("UnitTransferAllowedValidator return the following messages " + mc.getMessages());
		for(PropertyKey key : inExpectedMessages) {
			assertTrue("Expected the error message ", mc.containsMessage(key));
		}
		for (String id: inExpectedCntrIdsInMsg) {
			boolean foundId = false;
			List msgList = mc.getMessages();
			for (Object msg : msgList) {
				if (msg.toString().contains(id)) {
					foundId = true;
					break;
				}
			}
			assertTrue("Cntr id "+ id + " was not found in a returned message", foundId);
		}
	}

	private static void assertTransferAllowed(
			Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> inProperties) {
		// Fails with no message text when the validator refuses; only assertTransferNotAllowed
		// adds a message.
		assertTrue(isTransferAllowed(inProperties));
	}

	private static void assertTransferNotAllowed(
			Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> inProperties) {
		assertFalse("Transfer allowed expected to be false ", isTransferAllowed(inProperties));
	}

	private static boolean isTransferAllowed(
			Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> inProperties) {
		// Every allowed or refused check in this suite goes through this single call to the
		// control manager's validator.
		return getControlManager().isUnitTransferAllowed(inProperties);
	}

	protected Event assertServiceEventExists(EventEnum inEventNum, Serviceable inServiceable,
											 boolean inEventExpected) {
		// Looks up the event type by the enum's key and asks the event manager for the first event
		// of that type on the given serviceable, here always a CHE. It asserts presence or absence
		// and returns what it found, which may be null.
		EventType eventType = EventType.findEventType(inEventNum.getKey());
		Event serviceEvent = ((EventManager) Roastery.getBean("eventManager"))
				.getFirstEventByType(eventType, inServiceable);
		if (inEventExpected) {
			assertNotNull(serviceEvent);
		} else {
			assertNull(serviceEvent);
		}
		return serviceEvent;
	}

	private void assertMoveDivertedAndNewWiToOriginalPlanPos(BaseSingleCntrMoveTestData inTestData, WiMoveKindEnum inExpectedMoveKind) {
		// Opens and ends its own session, so callers must call it between sessions. The fixture's
		// destination string is the original planned slot.
		startHibernateAtYard1111();
		assertWiDivertedAndNewWiToOriginalPlanPos(inTestData.getCarryWi(), inExpectedMoveKind, inTestData.getDestination());
		endHibernate();
	}

	private void assertWiDivertedAndNewWiToOriginalPlanPos(WorkInstruction inWi, WiMoveKindEnum inExpectedMoveKind, String inOriginalPlanPos) {
		// Assert original WI moved to APRON
		assertTrue("Move should be diverted to APRON", inWi.getWiToPosition().isApron());
		// Assert new WI created with the expected move kind
		WorkInstruction nextWi = inWi.getNextWorkInstruction();
		assertNotNull("Next work instruction should exist", nextWi);
		assertEquals("Work instruction's move kind should", inExpectedMoveKind, nextWi.getWiMoveKind());
		assertEquals("Work instruction's origin qualifier should be same as original work instruction",
				inWi.getWiOriginalFromQual(), nextWi.getWiOriginalFromQual());
		assertEquals("Next work instruction should have the same sequence as original work instruction",
				inWi.getWiSequence(), nextWi.getWiSequence());
		// assert next WI points to original planned position
		assertEquals("Next work instruction should point to the original planned position ",
				inOriginalPlanPos, nextWi.getWiPosition().getPosSlot());
		// Assert next WI suspend state is BYPASS
		assertEquals("Next work instruction should be ", WiSuspendStateEnum.BYPASS, nextWi.getWiSuspendState());
	}

	private void assertMoveDivertedAndNewWiToOriginalPlanPos(BaseTwinCntrMoveTestData inTestData, WiMoveKindEnum inExpectedMoveKind) {
		// Applies the single-WI checks to both WIs of the twin in one session. Each is compared
		// with its own fixture destination.
		startHibernateAtYard1111();
		// assert the first unit is diverted
		assertWiDivertedAndNewWiToOriginalPlanPos(inTestData.getCarryWi1(), inExpectedMoveKind, inTestData.getDestination1());
		// assert the second unit also is marked DIVERTED
		assertWiDivertedAndNewWiToOriginalPlanPos(inTestData.getCarryWi2(), inExpectedMoveKind, inTestData.getDestination2());
		endHibernate();
	}

	private static WorkAssignment initiateQcLoadMove(WorkInstruction inWi, Che inQcChe) throws BizViolation {
		// Reuses an assignment if one already exists for this CHE and WI. Only a null result fails
		// here.
		WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(inQcChe, inWi);
		assertNotNull("WorkAssignment is null", wa);
		return wa;
	}

	private static WorkAssignment initiateQcDischMove(BasicVesselDschJobTestData inTestData) throws BizViolation {
		// The carry WI must be dispatched before initiateQcMove, which returns the crane's fetch
		// assignment. The WI is then linked to that assignment, and this change is written only
		// when the caller ends the session.
		inTestData.dispatchCarryWi();
		WorkInstruction wi = inTestData.getCarryWi();
		WorkAssignment fetchWa = inTestData.initiateQcMove();
		assertNotNull("WorkAssignment is null", fetchWa);
		wi.updateWiCheWorkAssignment(fetchWa);
		return fetchWa;
	}

	private static WorkAssignment[] initiateQcTwinDischMove(BasicVesselTwinDschJobTestData inTestData) throws BizViolation {
		// The twin WIs are dispatched together. The returned array is assumed to hold the first
		// WI's assignment at index 0 and the second's at index 1; only the array itself is
		// null-checked.
		inTestData.dispatchTwinnedCarryWi();
		WorkAssignment[] fetchWa = inTestData.dispatchQcMove();
		assertNotNull("WorkAssignment is null", fetchWa);
		inTestData.getCarryWi1().updateWiCheWorkAssignment(fetchWa[0]);
		inTestData.getCarryWi2().updateWiCheWorkAssignment(fetchWa[1]);
		return fetchWa;
	}

	private void attachDamagesToUnit(BaseSingleCntrMoveTestData inTestData) throws BizViolation {
		// Wraps attachDamagesToUnit(Unit) in a session. That method ends the session it is given
		// and leaves a new one open, which the endHibernate here closes.
		startHibernateAtYard1111();
		attachDamagesToUnit(inTestData.getUfv().getUfvUnit());
		endHibernate();
	}

	private void attachDamagesToUnit(Unit inUnit) throws BizViolation {
		// Must be called inside an open session. It adds a MAJOR and a MINOR damage item of one
		// type and component to the primary equipment, ends the session, then reloads the unit by
		// primary key in a new session to check isUnitDamaged. On return that new session is still
		// open, so the caller must end it.
		EquipDamageType dmgType = EquipDamageType.findOrCreateEquipDamageType("ROTTING", "Rotting", null);
		EqComponent component = EqComponent.findOrCreateEqComponent("PANEL", "Panel", null);
		// add a major and a minor damage item
		UnitEquipDamages damages = new UnitEquipDamages();
		damages.addDamageItem(dmgType, component, EqDamageSeverityEnum.MAJOR, null, null);
		damages.addDamageItem(dmgType, component, EqDamageSeverityEnum.MINOR, null, null);

		Equipment equipment = inUnit.getPrimaryEq();
		assertNotNull("Equipment not found", equipment);
		inUnit.attachDamages(equipment, damages);
		endHibernate();

		startHibernateAtYard1111();
		inUnit = Unit.hydrate(inUnit.getPrimaryKey());
		// assert unit is now damaged
		assertTrue("Unit should be damaged ", inUnit.isUnitDamaged());
	}

	private void attachDamagesToSlaveUnit(BaseSingleCntrMoveTestData inTestData, String inSlaveUnitId) {
		startHibernateAtYard1111();

		// Uses the same damage type, component and severities as attachDamagesToUnit, but targets
		// one payload equipment. It opens and ends its own session, so it must not be called
		// inside one.
		EquipDamageType dmgType = EquipDamageType.findOrCreateEquipDamageType("ROTTING", "Rotting", null);
		EqComponent component = EqComponent.findOrCreateEqComponent("PANEL", "Panel", null);
		// add a major and a minor damage item
		UnitEquipDamages damages = new UnitEquipDamages();
		damages.addDamageItem(dmgType, component, EqDamageSeverityEnum.MAJOR, null, null);
		damages.addDamageItem(dmgType, component, EqDamageSeverityEnum.MINOR, null, null);
		Unit unit = inTestData.getUfv().getUfvUnit();
		UnitEquipment slaveUnitEq = null;

		Set<UnitEquipment> unitEquipments = unit.getUnitUeSet();
		for(UnitEquipment ue : unitEquipments){
			Equipment eq = ue.getUeEquipment();
			// Only a PAYLOAD entry that has not been detached and whose full id equals
			// inSlaveUnitId qualifies. If several qualify, the last one seen wins; if none does,
			// the assertion below fails.
			if (EqUnitRoleEnum.PAYLOAD.equals(ue.getUeEqRole()) && ue.hasNotBeenDetached() &&  eq.getEqIdFull().equals(inSlaveUnitId)) {
				slaveUnitEq = ue;
			}
		}

		assertNotNull("Slave unit equipment was not found", slaveUnitEq);
		slaveUnitEq.attachDamages(damages);
		endHibernate();
	}

	private void applyHoldOnUnit(Unit inUnit, EventEnum inHoldEventType) throws BizViolation {
		// The flag type id is "HOLD_" plus the event key, so each event type gets its own hold
		// flag. Calling again finds the same flag type and rule rather than creating duplicates.
		FlagType flagType = FlagType.findOrCreateFlagType(
				"HOLD_" + inHoldEventType.getKey(), "test unit transfer allowed",
				FlagPurposeEnum.HOLD, false, LogicalEntityEnum.UNIT);
		EventType eventType = EventType.findEventType(inHoldEventType.getKey());
		// Find or create a SIMPLE_HOLD rule
		ServiceRule.findOrCreateServiceRule(
				inHoldEventType.getKey() + "_HOLD_RULE", ServiceRuleTypeEnum.SIMPLE_HOLD, null, null,
				eventType, flagType, null);

		// Applies the hold through the services manager field, in the caller's open session.
		// applyHoldOnUnit neither opens nor ends a session.
		_srvMgr.applyHold(flagType.getFlgtypId(), inUnit, null, null, true);
	}

	private void overrideTransferAllowedExtension(String inGroovyPath) {
		// find or create the transfer allowed validator extension from the given groovy file
		try {
			// Creates the extension in a facility-scoped session under the name that tearDown
			// deletes by. Any exception fails the test, and the session is ended in every case.
			startHibernateAtFcy111();
			Extension extension = ControlTestUtils.findOrCreateExtension(
					"UnitTransferAllowedValidator", ControlExtensionTypes.CTL_UNIT_TRANSFER_ALLOWED.getTypeId(), inGroovyPath);
			assertNotNull(extension);
		} catch (Exception inException) {
			failOnException("Failed to create the extension", inException);
		} finally {
			endHibernate();
		}
	}
	
	private static Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> getProperties(
			TransferAllowedValidatorPropertyMappings.OcrEvent inOcrEvent, WorkAssignment inWorkAssignment, UnitFacilityVisit inUfv) {
		// OCR_EVENT_TYPE and UNIT_FACILITY_VISIT are always put, even if inUfv is null. The work
		// assignment is added only when given, and it is rehydrated by primary key so that it
		// belongs to the current session. Callers add VISIT_ID to the returned map themselves.
		Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> properties = new HashMap<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object>();
		properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.OCR_EVENT_TYPE, inOcrEvent);
		if (inWorkAssignment != null) {
			properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.WORK_ASSIGNMENT, WorkAssignment.hydrate(inWorkAssignment.getPrimaryKey()));
		}
		properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.UNIT_FACILITY_VISIT, inUfv);
		return properties;
	}

	//========================================
	// Member Data
	//========================================
	// a reference to the service manager
	private ServicesManager _srvMgr = (ServicesManager) Roastery.getBean("servicesManager");

	/**
	 * Shared by all tests, including the warning that logs the collector's messages after each
	 * warning check.
	 */
	private static final Logger LOGGER = Logger.getLogger(UnitTransferAllowedSaTestSuite.class);

	/**
	 * Passed to changeModelForYard1111 in setUp before any test runs.
	 */
	private static final String YARD_MODEL_CODE = "58464";

	/**
	 * The name tearDown deletes the extension by. It must match the name
	 * overrideTransferAllowedExtension gives when creating it.
	 */
	private static final String UNIT_TRANSFER_ALLOWED_VALIDATION_GROOVY = "UnitTransferAllowedValidator";
	/**
	 * Value of the flex-load setting read in setUp. tearDown writes it back after tests that set
	 * it to true.
	 */
	private boolean _allowFlexLoadMTsSetting;
}
