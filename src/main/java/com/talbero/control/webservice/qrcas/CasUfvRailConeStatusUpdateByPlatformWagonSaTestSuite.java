/*
 * Integration tests for a web-service request that sets the rail-cone status on unit facility
 * visits, selected by railcar and by platform label or platform sequence number. Each test first
 * rebuilds its fixture: it purges earlier test data, creates an outbound train visit in the
 * WORKING phase and two railcars with five platforms each, then creates five yard units per
 * railcar bound to that train and loads each unit onto a platform slot. The tests then build
 * request XML with CasTestUtils and send it as admin with the fixed scope ids. Afterwards each
 * test opens a yard session and compares every visit's stored cone status with the expected value.
 * Railcar ids, unit ids, labels and sequences are all derived from the constants, so setup,
 * request building and validation agree only while they use the same helpers.
 */
package com.talbero.control.webservice.qrcas;

import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.RailConeStatusEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.rail.RailField;
import com.talbero.rail.business.api.RailCompoundField;
import com.talbero.rail.business.entity.BaseFullRailTestCase;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarDetails;
import com.talbero.rail.business.entity.RailcarPlatform;
import com.talbero.rail.business.entity.RailcarType;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.security.test.AuthenticationUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class CasUfvRailConeStatusUpdateByPlatformWagonSaTestSuite extends BaseFullRailTestCase {
    private static final Logger LOGGER = Logger.getLogger(CasUfvRailConeStatusUpdateByPlatformWagonSaTestSuite.class);

    /**
     * Units created per railcar; two railcars give ten visits. It must not exceed the number of
     * slots built in getUnitIdToSlotMap (5 labels times 1 unit per platform = 5), or that method's
     * assertion fails.
     */
    private static final int MAX_NUM_OF_UNITS_PER_RAILCAR = 5;
    /**
     * Railcar count; getRailcarIds turns it into RCAR0001 and RCAR0002.
     */
    private static final int MAX_NUM_OF_RAILCARS = 2;
    /**
     * Platforms per railcar. It caps the labels A..I at the first five and the sequences at 1..5.
     * createRailCarWithMaxTier asserts that exactly this many platforms were built, so a value
     * above nine (the number of labels) makes setup fail.
     */
    private static final int MAX_NUM_OF_PLF_PER_RAILCAR = 5;
    /**
     * Number of times each platform label is repeated as a slot when units are assigned to slots.
     */
    private static final int MAX_NUM_OF_UNIT_ON_PLATFORM = 1;

    /**
     * Admin user context used for every web-service call in this suite.
     */
    private final UserContext _adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates());

    /**
     * Operator, complex, facility and yard ids sent as scope with each web-service request.
     */
    private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType =
            ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");


    /**
     * Addresses platforms by label: the sequences argument is null. The request carries the
     * literal status text "Unknown", while verification resolves status.getName() through
     * RailConeStatusEnum.getEnum. The loop runs once per entry in statusEnums, which holds only
     * UNKNOWN.
     */
    public void testRailconeStatusUpdateByPlatformLabel() throws BizViolation {
        RailConeStatusEnum[] statusEnums = {RailConeStatusEnum.UNKNOWN};

        // Setup runs once before the loop, so every status iteration works on the same ten visits.
        ArrayList<Long> ufvGkeys = setupRailcarPlatformsAndPlaceUnitsOnBoard();

        for (RailConeStatusEnum status : statusEnums) {
            ArrayList<String> railcarIds = getRailcarIds();
            ArrayList<String> labels = getRailcarPlatformLabels();

            String inputXML = CasTestUtils.getXMLForUfvRailConeStatusUpdateByPlatform(railcarIds, "Unknown", labels, null);
            assertNotNull("inputXML cannot be null. ", inputXML);
            LOGGER.info("\nXML Input: \n" + inputXML);

            String response = CasTestUtils.invokeWSForXMLInput(inputXML, _adminUserContext, _scopeCoordinatesWSType);
            assertNotNull("response cannot be null. ", response);
            LOGGER.info("\nResponse: \n" + response);

            // Each visit must now report the requested status.
            assertRailConeStatusUpdate(ufvGkeys, status.getName());
        }

        // todo: need to test unit-categories (all, domestic, export, etc.)
    }
    /**
     * Runs three error scenarios against one fixture: every status invalid, one status invalid,
     * and an unknown railcar.
     */
    public void testRailconeStatusUpdateByPlatformLabelNegativeCases() throws BizViolation {
        ArrayList<Long> ufvGkeys = setupRailcarPlatformsAndPlaceUnitsOnBoard();

        ArrayList<String> railcarIds = getRailcarIds();
        ArrayList<String> labels = getRailcarPlatformLabels();
        String inValidConeStatus = RailConeStatusEnum.UNKNOWN.getName();
        // Matches the status as an attribute value quoted with XML apostrophe entities. Counting
        // and replacement only work if CasTestUtils encodes the value in exactly this form.
        String attributeValue = "&apos;UNKNOWN&apos;";

        String inputXML = CasTestUtils.getXMLForUfvRailConeStatusUpdateByPlatform(railcarIds, inValidConeStatus, labels, null);

        int coneStatusCount;
        // The number of status attributes in the request becomes the expected number of error
        // fields in the response.
        coneStatusCount = substrCount(inputXML, attributeValue);

        // replaceAll treats its first argument as a regex, but '&', ';' and letters have no
        // special meaning there, so every literal occurrence becomes the unknown status 'coneABC'.
        String response = getCasResponseForNegativeCase(inputXML.replaceAll(attributeValue, "&apos;coneABC&apos;"));
        // Counts each response element whose id starts with "error"; the match is on the literal
        // text with a single quote.
        int errorAttributeCount = substrCount(response, "<field id='error");
        assertEquals("for each invalid rail-cone-status there should be a corresponding error message. ", coneStatusCount, errorAttributeCount);

        // invalid rail cone status test that does not update any record
        assertNotNull("response cannot be null. ", response);
        LOGGER.info("\nResponse: \n" + response);

        // Compares each visit with RailConeStatusEnum.getEnum(null), checking that the rejected
        // request stored no status.
        assertRailConeStatusUpdate(ufvGkeys, null);

        // one invalid rail cone status
        response = getCasResponseForNegativeCase(inputXML.replaceFirst(attributeValue, "&apos;coneABC&apos;"));
        errorAttributeCount = substrCount(response, "<field id='error");
        assertEquals("Missing error message in cas response. ", 1, errorAttributeCount);

        // railcar does not exist
        railcarIds.add("RailcarXYZ");
        // The request is rebuilt with the original status and an extra id that setup never
        // created. The check lowercases the whole response, so it does not depend on the case of
        // "railcar not found".
        inputXML = CasTestUtils.getXMLForUfvRailConeStatusUpdateByPlatform(railcarIds, inValidConeStatus, labels, null);
        response = getCasResponseForNegativeCase(inputXML);
        assertNotNull("response cannot be null. ", response);
        LOGGER.info("\nResponse: \n" + response);
        assertTrue("railcar-not-found error message is missing from the response. ", response.toLowerCase().contains("railcar not found"));
    }

    /**
     * Same flow as the label test, but platforms are addressed by sequence numbers 1..5 passed as
     * strings, and the labels argument is null. Here the status text comes from status.getName().
     */
    public void testRailconeStatusUpdateByPlatformSequence() throws BizViolation {
        RailConeStatusEnum[] statusEnums = {RailConeStatusEnum.UNKNOWN};

        ArrayList<Long> ufvGkeys = setupRailcarPlatformsAndPlaceUnitsOnBoard();

        for (RailConeStatusEnum status : statusEnums) {
            ArrayList<String> railcarIds = getRailcarIds();
            ArrayList<Long> sequences = getRailcarPlatformSequences();
            ArrayList<String> sequencesStrs = new ArrayList<>(sequences.size());
            for (Long sq : sequences) {
                sequencesStrs.add(String.valueOf(sq));
            }

            String inputXML = CasTestUtils.getXMLForUfvRailConeStatusUpdateByPlatform(railcarIds, status.getName(), null, sequencesStrs);
            assertNotNull("inputXML cannot be null. ", inputXML);
            LOGGER.info("\nXML Input: \n" + inputXML);

            String response = CasTestUtils.invokeWSForXMLInput(inputXML, _adminUserContext, _scopeCoordinatesWSType);
            assertNotNull("response cannot be null. ", response);
            LOGGER.info("\nResponse: \n" + response);

            assertRailConeStatusUpdate(ufvGkeys, status.getName());
        }

        // todo: need to test unit-categories (all, domestic, export, etc.)
    }

    /**
     * Sequence-addressed version of the negative cases. The request is built with a null label
     * list, so every error comes from the status or railcar values.
     */
    public void testRailconeStatusUpdateByPlatformSequenceNegativeCases() throws BizViolation {
        ArrayList<Long> ufvGkeys = setupRailcarPlatformsAndPlaceUnitsOnBoard();
        ArrayList<String> railcarIds = getRailcarIds();
        ArrayList<Long> sequences = getRailcarPlatformSequences();
        ArrayList<String> sequencesStrs = new ArrayList<>(sequences.size());
        for (Long sq : sequences) {
            sequencesStrs.add(String.valueOf(sq));
        }
        String inValidConeStatus = RailConeStatusEnum.UNKNOWN.getName();
        String attributeValue = "&apos;UNKNOWN&apos;";

        String inputXML = CasTestUtils.getXMLForUfvRailConeStatusUpdateByPlatform(railcarIds, inValidConeStatus, null, sequencesStrs);

        int coneStatusCount;
        coneStatusCount = substrCount(inputXML, attributeValue);

        String response = getCasResponseForNegativeCase(inputXML.replaceAll(attributeValue, "&apos;coneABC&apos;"));
        int errorAttributeCount = substrCount(response, "<field id='error");
        assertEquals("for each invalid rail-cone-status there should be a corresponding error message. ", coneStatusCount, errorAttributeCount);

        // invalid rail cone status test that does not update any record
        assertNotNull("response cannot be null. ", response);
        LOGGER.info("\nResponse: \n" + response);
        assertRailConeStatusUpdate(ufvGkeys, null);

        // one invalid rail cone status
        response = getCasResponseForNegativeCase(inputXML.replaceFirst(attributeValue, "&apos;coneABC&apos;"));
        errorAttributeCount = substrCount(response, "<field id='error");
        assertEquals("Missing error message in cas response. ", 1, errorAttributeCount);

        // railcar does not exist
        railcarIds.add("RailcarXYZ");
        inputXML = CasTestUtils.getXMLForUfvRailConeStatusUpdateByPlatform(railcarIds, inValidConeStatus, null, sequencesStrs);
        response = getCasResponseForNegativeCase(inputXML);
        assertNotNull("response cannot be null. ", response);
        LOGGER.info("\nResponse: \n" + response);
        assertTrue("railcar-not-found error message is missing from the response. ", response.toLowerCase().contains("railcar not found"));
    }

    /**
     * Counts non-overlapping occurrences: after each match the search restarts just past its end.
     * Example: "abab" with "ab" matches at 0 (restart at 2), then at 2 (restart at 4), then
     * indexOf returns -1, giving 2.
     */
    private int substrCount(String inStr, String inSubstr) {
        int lastIndex = 0;
        int count = 0;

        while (lastIndex != -1) {
            lastIndex = inStr.indexOf(inSubstr, lastIndex);
            if (lastIndex != -1) {
                count++;
                lastIndex += inSubstr.length();
            }
        }
        return count;
    }

    /**
     * Asserts and logs the input, then returns the raw response without checking for success,
     * because these cases expect error fields.
     */
    private String getCasResponseForNegativeCase(String inInputXML) {
        assertNotNull("inputXML cannot be null. ", inInputXML);
        LOGGER.info("\nXML Input: \n" + inInputXML);

        return CasTestUtils.invokeWSForXMLInput(inInputXML, _adminUserContext, _scopeCoordinatesWSType);
    }

    /**
     * Order matters: purge old data for each railcar, create the outbound train visit, create
     * railcars and attach them to it, create the units and point their outbound carrier at the
     * train, load the units, then validate. The returned gkeys are ordered by railcar, then by
     * unit index.
     */
    public ArrayList<Long> setupRailcarPlatformsAndPlaceUnitsOnBoard() throws BizViolation {
        // The inbound train id is only purged here; this setup never creates it.
        final String outTV = "OT1V63210";
        final String inTV = "IT1V63210";

        ArrayList<String> railcarIds = getRailcarIds();

        for (String singleRcarId : railcarIds) {
            ArrayList<String> ctrIds = getTestCtrIds(singleRcarId);
            // Each iteration also purges both train visits, so after the first railcar those
            // purges run against already-cleared visits.
            purgeRailcarVisitTestData(ctrIds, singleRcarId, outTV, inTV);
        }

        Long outTvGkey = findOrCreateTv(outTV);

        Long[] railcarGkeys = new Long[railcarIds.size()];
        for (int idx = 0; idx < railcarGkeys.length; idx++) {
            // Every platform gets a maximum of 2 tiers and requires cones.
            railcarGkeys[idx] = findOrCreateRailCarWithMaxTier(railcarIds.get(idx), 2L, true);
            Long outboundRcvGkey = addRailcarToTv(outTvGkey, railcarGkeys[idx]);
            LOGGER.info("Outbound rcarbGKey: " + outboundRcvGkey);
            // Trims duplicate platforms for each label and sequence so later single-platform
            // lookups find one match.
            validateRailcarAndRailcarPlatform(railcarGkeys[idx]);
        }

        ArrayList<Long> ufvGkeys = createAndSetupUfvForRailcars(railcarIds, outTvGkey);

        // 2 railcars times 5 units gives 10 expected visits.
        int totalNumOfUfvs = railcarIds.size() * MAX_NUM_OF_UNITS_PER_RAILCAR;
        assertEquals("The number of ufvs should be the same as the number of units. ", totalNumOfUfvs, ufvGkeys.size());

        for (String singleRailcarId : railcarIds) {
            ArrayList<String> unitsForRailcar = getTestCtrIds(singleRailcarId);
            // get map of unit to target slot
            loadUnitsOnRailcar(outTvGkey, unitsForRailcar, singleRailcarId);
        }

        validatedTestData(ufvGkeys);

        return ufvGkeys;
    }

    /**
     * Assigns each unit a slot through getUnitIdToSlotMap and loads it onto the railcar. Every
     * load response must succeed, so the first failed load stops the setup.
     */
    private void loadUnitsOnRailcar(Long inOutTVGkey, ArrayList<String> inUnitIds, String inRailcarId) {
        Map<String, String> unitIdToSlotMap = getUnitIdToSlotMap(inUnitIds);
        for (String unitId : inUnitIds) {
            String targetSlot = unitIdToSlotMap.get(unitId);
            LOGGER.info("Loading unit " + unitId + " to slot " + targetSlot);

            BizResponse loadResp = loadUnitToTrainVisit(inOutTVGkey, unitId, inRailcarId, targetSlot);
            LOGGER.info(loadResp.getMessages());
            assertTrueResponseSuccess(loadResp);
        }
    }

    /**
     * Hydrates all visits within one session at the yard. endHibernate is reached only if every
     * comparison passes.
     */
    private void assertRailConeStatusUpdate(ArrayList<Long> inUfvGkeys, String inRConeStatus) {
        RailConeStatusEnum rConeStatus = RailConeStatusEnum.getEnum(inRConeStatus);
        startHibernateAtYard1111();
        for (Long gkey : inUfvGkeys) {
            final UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(gkey);
            assertEquals("Failed to update rail-cone status to " + inRConeStatus + " gkey: " + gkey,
                    rConeStatus, ufv.getUfvRailConeStatus());
        }
        endHibernate();
    }

    /**
     * For each label and each sequence, queries this railcar's matching platforms. When more than
     * one matches, it removes all but the last returned from the railcar's platform collection.
     * Example: three matches for "A" means the first two are removed.
     */
    private void validateRailcarAndRailcarPlatform(Long inRcarGKey) {
        ArrayList<String> labels = getRailcarPlatformLabels();
        ArrayList<Long> sequences = getRailcarPlatformSequences();

        startHibernateAtYard1111();
        Railcar railcar = Railcar.hydrate(inRcarGKey);

        for (String label : labels) {
            List<RailcarPlatform> platforms = findMultipleRailcarPlatform(label, railcar);
            if (platforms.size() > 1) {
                for (int idx = 0; idx < platforms.size() - 1; idx++) {
                    railcar.getRcarPlatforms().remove(platforms.get(idx));
                }
            }
        }

        for (Long seq : sequences) {
            List<RailcarPlatform> platforms = findMultipleRailcarPlatform(seq, railcar);
            if (platforms.size() > 1) {
                for (int idx = 0; idx < platforms.size() - 1; idx++) {
                    railcar.getRcarPlatforms().remove(platforms.get(idx));
                }
            }
        }
        endHibernate();
    }

    /**
     * Runs the slot checks and the per-railcar checks inside one session. That session also serves
     * the lookups made by validateRailcarProperties and
     * validateSequenceAndLabelValueForRailcarPlatform.
     */
    public void validatedTestData(final List<Long> inUfvGkeys) {
        ArrayList<String> rcarIds = getRailcarIds();

        startHibernateAtYard1111();

        valitadeUfvSlots(inUfvGkeys);

        for (String id : rcarIds) {
            validateRailcarProperties(id);
            validateSequenceAndLabelValueForRailcarPlatform(id);
        }

        endHibernate();
    }

    /**
     * Checks the slot of every visit in the list, one at a time.
     */
    private void valitadeUfvSlots(final List<Long> inUfvGkeys) {
        for (Long ufvGkey : inUfvGkeys) {
            valitadeUfvSlot(ufvGkey);
        }
    }

    /**
     * A visit's last known slot must equal the platform label the slot map assigned to its unit
     * id.
     */
    private void valitadeUfvSlot(Long inUfvGkey) {
        UnitFacilityVisit unitFacilityVisit = UnitFacilityVisit.hydrate(inUfvGkey);
        LocPosition position = unitFacilityVisit.getUfvLastKnownPosition();

        String ufvSlot = position.getPosSlot();
        LOGGER.info("ufvGkey: " + inUfvGkey);
        LOGGER.info("ufvSlot: " + ufvSlot);

        Unit unit = unitFacilityVisit.getUfvUnit();
        String unitId = unit.getUnitId();
        // Rebuilds the full mapping for both railcars on every call. Example: TUNIT4RCAR00012 maps
        // to "C".
        Map<String, String> map = getAllUnitIdToSlotMap();

        String targetSlot = map.get(unitId);
        assertEquals("ufv and target slot are not the same. ", targetSlot, ufvSlot);
    }

    /**
     * Assert that the specified railcar is active and that the railcar visit for the railcar has UFVs.
     */
    public void validateRailcarProperties(@NotNull String inRailcarId) {
        // Each assertion needs the previous lookup to have succeeded, so a missing railcar fails
        // before the visit query runs.
        Railcar railcar = Railcar.findRailcar(inRailcarId);
        assertNotNull("not railcar found with the id: " + inRailcarId, railcar);
        RailcarVisit railcarVisit = RailcarVisit.findActiveRailCarVisit(railcar);
        assertNotNull("railcarVisit was null", railcarVisit);
        assertTrue(railcarVisit.getRcarvIsActive());
        assertNotNull("railcarvisit missing ufv", railcarVisit.findAllUfvOnBoard());
        assertFalse("railcarvisit missing ufv", railcarVisit.findAllUfvOnBoard().isEmpty());
    }

    /**
     * Each configured label and each sequence must resolve to a platform of the named railcar.
     */
    public void validateSequenceAndLabelValueForRailcarPlatform(String inRcarId) {
        ArrayList<String> platformLabels = getRailcarPlatformLabels();
        ArrayList<Long> platformSequences = getRailcarPlatformSequences();

        Railcar railcar = Railcar.findRailcar(inRcarId);

        for (String label : platformLabels) {
            RailcarPlatform platform = RailcarPlatform.findRailcarPlatform(label, railcar);
            assertNotNull("platform was null for railcar: " + inRcarId + " and label: " + label, platform);
        }

        for (Long seq : platformSequences) {
            RailcarPlatform platform = RailcarPlatform.findRailcarPlatform(seq, railcar);
            assertNotNull("platform was null for railcar: " + inRcarId + " and sequence: " + seq, platform);
        }
    }

    /**
     * Deletes the given units, then the units linked to the inbound and outbound trains, then the
     * railcar's visits in their own transaction, then both train visits, and finally the railcar.
     */
    private void purgeRailcarVisitTestData(final List inCtrIds, final String inRcarId, final String inOutTVId, final String inInTVId) {
        purgeUnitsByCtrIds(inCtrIds);
        // Despite its name, the helper returns unit ids, matched through any of three carrier
        // fields, so these can be purged like the container ids.
        purgeUnitsByCtrIds(findOnBoardUfvsByIbCarrierVisit(inInTVId));
        purgeUnitsByCtrIds(findOnBoardUfvsByIbCarrierVisit(inOutTVId));

        sessionForYard1111().invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                purgeRailcarVisits(inRcarId);
            }
        });
        purgeTrainVisit(inOutTVId);
        purgeTrainVisit(inInTVId);

        purgeRailcar(inRcarId);
    }

    /**
     * Returns the unit ids of visits at the train's facility whose intended outbound, actual
     * inbound or actual outbound carrier is this train. If no train visit is found, the
     * BizViolation is ignored and the list stays empty.
     */
    private List<String> findOnBoardUfvsByIbCarrierVisit(final String inCvId) {
        final List<String> unitIds = new ArrayList<String>();
        sessionForYard1111().invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                CarrierVisit cv = null;
                try {
                    cv = CarrierVisit.findCarrierVisit(getFcy111(), LocTypeEnum.TRAIN, inCvId);
                } catch (BizViolation violation) {
                    // no such visit: nothing to collect
                }
                if (cv != null) {
                    DomainQuery dq = QueryUtils.createDomainQuery("UnitFacilityVisit").addDqField(UnitField.UFV_UNIT_ID)
                            .addDqPredicate(PredicateFactory.eq(UnitField.UFV_FACILITY, cv.getCvFacility().getFcyGkey()));
                    dq.addDqPredicate(PredicateFactory.disjunction()
                            .add(PredicateFactory.eq(InventoryField.UFV_INTENDED_OB_CV, cv.getCvGkey()))
                            .add(PredicateFactory.eq(InventoryField.UFV_ACTUAL_IB_CV, cv.getCvGkey()))
                            .add(PredicateFactory.eq(InventoryField.UFV_ACTUAL_OB_CV, cv.getCvGkey()))
                    );
                    // build the list of unit ids
                    QueryResult qr = _hibernateApi.findValuesByDomainQuery(dq);
                    // Walks the result rows by index up to the total count and collects each unit
                    // id.
                    for (int i = 0; i < qr.getTotalResultCount(); i++) {
                        unitIds.add((String) qr.getValue(i, UnitField.UFV_UNIT_ID));
                    }
                }
            }
        });
        return unitIds;
    }

    /**
     * First creates all yard units, in railcar then unit order, collecting their visit gkeys. It
     * then sets each visit's outbound carrier to the train in a separate transaction per visit.
     */
    private ArrayList<Long> createAndSetupUfvForRailcars(final @NotNull ArrayList<String> inRailcarIds, final Long inOutTvGkey) {
        ArrayList<Long> retVal = new ArrayList<Long>();

        for (String singleRcarId : inRailcarIds) {
            ArrayList<String> unitIdList = getTestCtrIds(singleRcarId);
            for (String unitId : unitIdList) {
                // Every unit uses equipment type "2200" with a basic length of 20.
                Long gKey = createYardUnits(unitId, "2200");
                retVal.add(gKey);
            }
        }

        for (final Long ufvGKey : retVal) {
            sessionForYard1111().invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGKey);
                    TrainVisitDetails outboundTv = TrainVisitDetails.hydrate(inOutTvGkey);
                    ufv.updateObCv(outboundTv.getCvdCv());
                }
            });
        }

        return retVal;
    }

    /**
     * Always creates the outbound train visit, then moves it to ARRIVED and then to WORKING, in
     * that order.
     */
    private Long findOrCreateTv(String inOutTvId) {
        Long tvGkey = createOutboundTrainVisit(inOutTvId);
        transitionTVPhase(tvGkey, CarrierVisitPhaseEnum.ARRIVED);
        transitionTVPhase(tvGkey, CarrierVisitPhaseEnum.WORKING);
        return tvGkey;
    }

    /**
     * A one-element array carries the gkey out of the anonymous callback, because captured locals
     * must be effectively final.
     */
    private Long findOrCreateRailCarWithMaxTier(final String inRailCarId, final Long inMaxTier, final boolean inConesRqrd) {
        final Long[] railcarGkeys = new Long[1];
        sessionForYard1111().invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                Railcar railCar = createRailCarWithMaxTier(inRailCarId, inMaxTier, inConesRqrd);
                railcarGkeys[0] = railCar.getRcarGkey();
            }
        });
        return railcarGkeys[0];
    }

    /**
     * Purges every id inside a single transaction.
     */
    private void purgeUnitsByCtrIds(final List<String> inCtrIds) {
        sessionForYard1111().invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                for (String ctrId : inCtrIds) {
                    purgeUnitsByEqId(ctrId);
                }
            }
        });
    }

    /**
     * A BizViolation fails the test from inside the callback. The gkey travels out through the
     * one-element array.
     */
    private Long createYardUnits(final @NotNull String inCtrId, final String inEqType) {
        final Long[] retValue = new Long[1];
        sessionForYard1111().invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                UnitFacilityVisit yardUnit;
                try {
                    yardUnit = createYardUnit(inCtrId, inEqType, EquipBasicLengthEnum.BASIC20, false);
                    retValue[0] = yardUnit.getUfvGkey();
                } catch (BizViolation inBizViolation) {
                    fail(inBizViolation.getMessage());
                }
            }
        });

        return retValue[0];
    }

    /**
     * Builds a flat car type named "STD" with the value 2 and the three flags shown; it is called
     * anew for each railcar lookup.
     */
    private static RailcarType getTestRcartype() {
        return RailcarType.createFlatCarType("STD", 2L, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
    }

    /**
     * Finds or creates the railcar and sets 4 twenty-foot units per platform plus the given
     * maximum tier count. It pairs labels and sequences by index (A-1, B-2 ... E-5), marks each
     * platform as taking lower and upper 20s with the given cone flag, and replaces the railcar's
     * platforms with the new set.
     */
    private Railcar createRailCarWithMaxTier(final String inRcarId, final long inMaxTier, boolean inConesRqrd) {

        Railcar rcar = Railcar.findOrCreateRailcar(inRcarId, getTestRcartype(), getTestRailRoad());
        RailcarDetails rcarDetails = rcar.getRcarRailcarDetails();
        rcarDetails.setRcdMaxTiersPerPlatform(inMaxTier);
        rcarDetails.setRcdMax20sPerPlatform(4L);

        ArrayList<String> labels = getRailcarPlatformLabels();
        ArrayList<Long> sequences = getRailcarPlatformSequences();

        Set rcarPlatforms = new HashSet();
        for (int idx = 0; idx < labels.size() && idx < sequences.size(); idx++) {

            Long sequence = sequences.get(idx);
            String label = labels.get(idx);
            RailcarPlatform platform1 = RailcarPlatform.createRailcarPlatform(rcar, sequence, label);
            platform1.getRcarplfRailcarPlatformDetails().setPlfdIsLower20(true);
            platform1.getRcarplfRailcarPlatformDetails().setPlfdIsUpper20(true);
            platform1.getRcarplfRailcarPlatformDetails().setPlfdConesReq(inConesRqrd);
            rcarPlatforms.add(platform1);
        }

        // Setup stops here unless the set holds exactly the configured number of platforms.
        assertEquals(MAX_NUM_OF_PLF_PER_RAILCAR, rcarPlatforms.size());

        rcar.setFieldValue(RailField.RCAR_PLATFORMS, rcarPlatforms);

        return rcar;
    }

    /**
     * Ids are "TUNIT4" + railcar id + index, e.g. TUNIT4RCAR00010 to TUNIT4RCAR00014, so ids never
     * repeat across railcars.
     */
    private ArrayList<String> getTestCtrIds(String inRailcarId) {
        ArrayList<String> retVal = new ArrayList<String>();

        for (int idx = 0; idx < MAX_NUM_OF_UNITS_PER_RAILCAR; idx++) {
            String unitId = "TUNIT4" + inRailcarId + idx;
            retVal.add(unitId);
        }

        return retVal;
    }

    /**
     * Returns all platforms of the railcar with this sequence; logs and returns null if the query
     * throws.
     */
    public static List<RailcarPlatform> findMultipleRailcarPlatform(Long inSequence, Railcar inRailcar) {
        DomainQuery dq = QueryUtils.createDomainQuery("RailcarPlatform")
                .addDqPredicate(PredicateFactory.eq(RailCompoundField.RCAR_PLF_SEQUENCE, inSequence))
                .addDqPredicate(PredicateFactory.eq(RailField.RCARPLF_RAILCAR, inRailcar.getRcarGkey()));
        try {
            return (List<RailcarPlatform>) Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
        } catch (Exception e) {
            LOGGER.error("exception in findRailcarPlatform: " + e);
            return null;
        }
    }

    /**
     * Label counterpart of the sequence query: the same railcar filter, the same null-on-exception
     * behaviour.
     */
    public static List<RailcarPlatform> findMultipleRailcarPlatform(String inLabel, Railcar inRailcar) {
        DomainQuery dq = QueryUtils.createDomainQuery("RailcarPlatform")
                .addDqPredicate(PredicateFactory.eq(RailCompoundField.RCAR_PLF_LABEL, inLabel))
                .addDqPredicate(PredicateFactory.eq(RailField.RCARPLF_RAILCAR, inRailcar.getRcarGkey()));
        try {
            return (List<RailcarPlatform>) Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
        } catch (Exception e) {
            LOGGER.error("exception in findRailcarPlatform: " + e);
            return null;
        }
    }

    /**
     * Builds a slot list with each label repeated duplicateCount times, then gives unit i slot i.
     * With 5 units and 1 copy per label, units 0..4 get A..E. Any extra slots stay unused.
     */
    Map<String, String> getUnitIdToSlotMap(ArrayList<String> inUnitIds) {
        HashMap<String, String> retVal = new HashMap<String, String>();

        ArrayList<String> labels = getRailcarPlatformLabels();

        // We need to make sure that we have enough slots (same amount as units). So we duplicate each slot this number of times:
        int duplicateCount = MAX_NUM_OF_UNIT_ON_PLATFORM;

        ArrayList<String> slots = new ArrayList<String>();
        for (String label : labels) {
            for (int i = 0; i < duplicateCount; i++) {
                String slot = label;
                slots.add(slot);
            }
        }

        assertTrue("the number of slots should be the same or greater than the number of units", slots.size() >= inUnitIds.size());

        for (int idx = 0; idx < inUnitIds.size(); idx++) {
            String unitId = inUnitIds.get(idx);
            String slot = slots.get(idx);
            retVal.put(unitId, slot);
        }

        return retVal;
    }

    /**
     * Merges the per-railcar maps. Keys never clash because unit ids embed the railcar id, even
     * though both railcars reuse labels A..E.
     */
    Map<String, String> getAllUnitIdToSlotMap() {
        HashMap<String, String> retVal = new HashMap<String, String>();

        ArrayList<String> rcarIds = getRailcarIds();

        for (String rcarId : rcarIds) {
            ArrayList<String> unitIds = getTestCtrIds(rcarId);
            Map<String, String> map = getUnitIdToSlotMap(unitIds);

            retVal.putAll(map);
        }

        return retVal;
    }

    /**
     * Ids are one-based: RCAR0001, RCAR0002.
     */
    private ArrayList<String> getRailcarIds() {
        ArrayList<String> retVal = new ArrayList<String>();

        for (int idx = 0; idx < MAX_NUM_OF_RAILCARS; idx++) {

            retVal.add("RCAR000" + (idx + 1));
        }
        return retVal;
    }

    /**
     * Takes the first min(5, 9) labels, giving A..E.
     */
    private ArrayList<String> getRailcarPlatformLabels() {
        String[] labels = {"A", "B", "C", "D", "E", "F", "G", "H", "I"};
        ArrayList<String> retValue = new ArrayList<String>();
        for (int idx = 0; idx < MAX_NUM_OF_PLF_PER_RAILCAR && idx < labels.length; idx++) {
            retValue.add(labels[idx]);
        }
        return retValue;
    }

    /**
     * Sequences are one-based, 1..5; the loop variable counts from 0 and each value is stored plus
     * one.
     */
    private ArrayList<Long> getRailcarPlatformSequences() {
        ArrayList<Long> retValue = new ArrayList<Long>();
        for (Long label = 0L; label < MAX_NUM_OF_PLF_PER_RAILCAR; label++) {
            retValue.add(label + 1);
        }
        return retValue;
    }

    /**
     * Sets this suite's log level to INFO and loads the system-provided code extensions before
     * each test.
     */
    @Override
    public void setUp() throws Exception {
        LOGGER.setLevel(Level.INFO);
        ControlTestUtils.loadSystemProvidedCodeExtensions();
    }

    /**
     * Passes the test name to the base rail test case.
     */
    public CasUfvRailConeStatusUpdateByPlatformWagonSaTestSuite(String inS) {
        super(inS);
    }
}
