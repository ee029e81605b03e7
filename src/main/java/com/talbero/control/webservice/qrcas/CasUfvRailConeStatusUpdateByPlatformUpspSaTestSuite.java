/*
 * Drives a web service that sets the rail cone status of unit facility visits by railcar platform,
 * and checks the stored result. Each test first calls setupRailcarPlatformsAndPlaceUnitsOnBoard,
 * which purges leftovers, builds one working outbound train visit with two railcars of five
 * platforms each, and loads ten yard units onto each railcar. The positive tests send one request
 * per cone status, addressing platforms either by label or by sequence. After each request they
 * reload every visit and compare its status. The negative tests corrupt the status attribute or
 * add an unknown railcar id, then count the error fields in the response or look for its not-found
 * text.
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Every test rebuilds its data from scratch through the shared setup method, so the tests do not
 * depend on the order they run in.
 */
public class CasUfvRailConeStatusUpdateByPlatformUpspSaTestSuite extends BaseFullRailTestCase {

    private static final Logger LOGGER = Logger.getLogger(CasUfvRailConeStatusUpdateByPlatformUpspSaTestSuite.class);

    public CasUfvRailConeStatusUpdateByPlatformUpspSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Must not exceed the slots built by getUnitIdToSlotMap, which are MAX_NUM_OF_PLF_PER_RAILCAR
     * times MAX_NUM_OF_UNIT_ON_PLATFORM, here 5 * 2 = 10; an assertion there enforces this.
     */
    private static final int MAX_NUM_OF_UNITS_PER_RAILCAR = 10;
    private static final int MAX_NUM_OF_RAILCARS = 2;
    private static final int MAX_NUM_OF_PLF_PER_RAILCAR = 5;
    /**
     * Slot suffixes per platform run B1 to B2, so each platform holds one unit per slot suffix.
     */
    private static final int MAX_NUM_OF_UNIT_ON_PLATFORM = 2;

    /**
     * Authenticated context used for every web service call in this suite, built with empty scope
     * coordinates.
     */
    private final UserContext _adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates(new Serializable[0]));
    /**
     * Scope coordinates passed with each request; the yard part matches the yard that the
     * startHibernateAtYard1111 and sessionForYard1111 helpers open.
     */
    private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");

    /**
     * Each status is applied in turn to the same twenty visits, so every request overwrites the
     * one before it, and the assertion checks only the latest value.
     */
    public void testRailconeStatusUpdateByPlatformLabel() throws BizViolation {

        RailConeStatusEnum[] statusEnums = new RailConeStatusEnum[]{RailConeStatusEnum.UNKNOWN, RailConeStatusEnum.LOCKED_CONES,
                RailConeStatusEnum.UNLOCKED_CONES, RailConeStatusEnum.NO_CONES};

        // Returns the keys of all visits created for both railcars: 2 railcars * 10 units = 20
        // keys.
        ArrayList<Long> ufvGkeys = setupRailcarPlatformsAndPlaceUnitsOnBoard();

        // The lists are rebuilt on each pass, but their content is the same every time.
        for (RailConeStatusEnum status : statusEnums) {

            ArrayList<String> railcarIds = getRailcarIds();
            ArrayList<String> labels = getRailcarPlatformLabels();
            String inputXML = CasTestUtils.getXMLForUfvRailConeStatusUpdateByPlatform(railcarIds, status.getName(), labels, null);
            assertNotNull("inputXML cannot be null. ", inputXML);
            LOGGER.info("\nXML Input: \n" + inputXML);

            String response = CasTestUtils.invokeWSForXMLInput(inputXML, _adminUserContext, _scopeCoordinatesWSType);
            assertNotNull("response cannot be null. ", response);
            LOGGER.info("\nResponse: \n" + response);

            // Reads every visit back in a fresh session, so a status that was not written fails
            // here.
            assertRailConeStatusUpdate(ufvGkeys, status.getName());

        }
    }

    /**
     * Runs three requests against one setup: every status invalid, only the first status invalid,
     * and an unknown railcar added.
     */
    public void testRailconeStatusUpdateByPlatformLabelNegativeCases() throws BizViolation {

        ArrayList<Long> ufvGkeys = setupRailcarPlatformsAndPlaceUnitsOnBoard();

        String response;
        int errorAttributeCount;


        ArrayList<String> railcarIds = getRailcarIds();
        ArrayList<String> labels = getRailcarPlatformLabels();


        String inValidConeStatus = RailConeStatusEnum.UNKNOWN.getName();

        // The generated XML writes the status attribute as &apos;UNKNOWN&apos;. The pattern holds
        // no regex metacharacters, so replaceAll and replaceFirst below treat it literally.
        String attributeValue = "&apos;UNKNOWN&apos;";
        String inputXML = CasTestUtils.getXMLForUfvRailConeStatusUpdateByPlatform(railcarIds, inValidConeStatus, labels, null);
        assertNotNull(inputXML);

        // Counts the status attributes in the generated XML, one for each railcar and platform
        // entry, so the expected error count follows whatever the generator emits.
        int coneStatusCount = substrCount(inputXML, attributeValue);

        // Replaces every status value with one the enum does not know, so each entry should yield
        // its own error field in the response.
        response = getCasResponseForNegativeCase(inputXML.replaceAll(attributeValue, "&apos;coneABC&apos;"));
        errorAttributeCount = substrCount(response, "<field id='error");
        assertEquals("for each invalid rail-cone-status there should be a corresponding error message. ", coneStatusCount, errorAttributeCount);


        assertNotNull("response cannot be null. ", response);
        LOGGER.info("\nResponse: \n" + response);

        // getEnum is given null, so each visit must still hold that value; this shows the rejected
        // request wrote no status.
        assertRailConeStatusUpdate(ufvGkeys, null);

        // Only the first status value is invalid here, so exactly one error field is expected,
        // whatever the remaining entries do.
        response = getCasResponseForNegativeCase(inputXML.replaceFirst(attributeValue, "&apos;coneABC&apos;"));
        errorAttributeCount = substrCount(response, "<field id='error");
        assertEquals("Missing error message in cas response. ", 1, errorAttributeCount);

        // This id was never created by setup, so the request must report it as not found; the
        // response is lowercased so the text check ignores case.
        railcarIds.add("RailcarXYZ");
        inputXML = CasTestUtils.getXMLForUfvRailConeStatusUpdateByPlatform(railcarIds, inValidConeStatus, labels, null);
        response = getCasResponseForNegativeCase(inputXML);
        assertNotNull("response cannot be null. ", response);
        LOGGER.info("\nResponse: \n" + response);

        assertTrue("railcar-not-found error message is missing from the response. ", response.toLowerCase().contains("railcar not found"));

    }


    /**
     * Same flow as the label test, but platforms are addressed by sequence number and the label
     * list is passed as null.
     */
    public void testRailconeStatusUpdateByPlatformSequence() throws BizViolation {

        RailConeStatusEnum[] statusEnums = new RailConeStatusEnum[]{RailConeStatusEnum.UNKNOWN, RailConeStatusEnum.LOCKED_CONES,
                RailConeStatusEnum.UNLOCKED_CONES, RailConeStatusEnum.NO_CONES};

        ArrayList<Long> ufvGkeys = setupRailcarPlatformsAndPlaceUnitsOnBoard();

        for (RailConeStatusEnum status : statusEnums) {

            ArrayList<String> railcarIds = getRailcarIds();

            // Sequences are Longs, and the XML builder takes strings, so each is converted with
            // String.valueOf, e.g. 3L becomes "3".
            ArrayList<Long> sequences = getRailcarPlatformSequences();
            ArrayList<String> sequencesStrs = new ArrayList<String>(sequences.size());
            for (Long sq : sequences) {
                sequencesStrs.add(String.valueOf(sq));
            }

            // Labels are null and sequences are given, which selects addressing by sequence in the
            // generated request.
            String inputXML = CasTestUtils.getXMLForUfvRailConeStatusUpdateByPlatform(railcarIds, status.getName(), null, sequencesStrs);
            assertNotNull("inputXML cannot be null. ", inputXML);
            LOGGER.info("\nXML Input: \n" + inputXML);

            String response = CasTestUtils.invokeWSForXMLInput(inputXML, _adminUserContext, _scopeCoordinatesWSType);
            assertNotNull("response cannot be null. ", response);
            LOGGER.info("\nResponse: \n" + response);

            assertRailConeStatusUpdate(ufvGkeys, status.getName());

        }
    }

    /**
     * Mirrors the label negative test with sequence addressing: every status invalid, then only
     * the first, then an unknown railcar.
     */
    public void testRailconeStatusUpdateByPlatformSequenceNegativeCases() throws BizViolation {

        ArrayList<Long> ufvGkeys = setupRailcarPlatformsAndPlaceUnitsOnBoard();

        String response;
        int errorAttributeCount;


        ArrayList<String> railcarIds = getRailcarIds();
        ArrayList<Long> sequences = getRailcarPlatformSequences();

        ArrayList<String> sequencesStrs = new ArrayList<String>(sequences.size());
        for (Long sq : sequences) {
            sequencesStrs.add(String.valueOf(sq));
        }

        String inValidConeStatus = RailConeStatusEnum.UNKNOWN.getName();

        String attributeValue = "&apos;UNKNOWN&apos;";
        String inputXML = CasTestUtils.getXMLForUfvRailConeStatusUpdateByPlatform(railcarIds, inValidConeStatus, null, sequencesStrs);
        assertNotNull(inputXML);

        int coneStatusCount = substrCount(inputXML, attributeValue);

        response = getCasResponseForNegativeCase(inputXML.replaceAll(attributeValue, "&apos;coneABC&apos;"));
        errorAttributeCount = substrCount(response, "<field id='error");
        assertEquals("for each invalid rail-cone-status there should be a corresponding error message. ", coneStatusCount, errorAttributeCount);


        assertNotNull("response cannot be null. ", response);
        LOGGER.info("\nResponse: \n" + response);

        // As in the label variant, the visits must still hold getEnum(null) after the all-invalid
        // request.
        assertRailConeStatusUpdate(ufvGkeys, null);

        response = getCasResponseForNegativeCase(inputXML.replaceFirst(attributeValue, "&apos;coneABC&apos;"));
        errorAttributeCount = substrCount(response, "<field id='error");
        assertEquals("Missing error message in cas response. ", 1, errorAttributeCount);

        railcarIds.add("RailcarXYZ");
        inputXML = CasTestUtils.getXMLForUfvRailConeStatusUpdateByPlatform(railcarIds, inValidConeStatus, null, sequencesStrs);
        response = getCasResponseForNegativeCase(inputXML);
        assertNotNull("response cannot be null. ", response);
        LOGGER.info("\nResponse: \n" + response);

        assertTrue("railcar-not-found error message is missing from the response. ", response.toLowerCase().contains("railcar not found"));

    }

    /**
     * Counts non-overlapping occurrences by restarting each search just past the previous match;
     * for example "aaaa" with "aa" gives 2, not 3.
     */
    private int substrCount(String inStr, String inSubstr) {
        int lastIndex = 0;
        int count = 0;

        while (lastIndex != -1) {

            // indexOf returns -1 once no further match exists, which ends the loop.
            lastIndex = inStr.indexOf(inSubstr, lastIndex);

            if (lastIndex != -1) {
                count++;
                // Skipping the whole match is why overlapping matches are not counted.
                lastIndex += inSubstr.length();
            }
        }
        return count;
    }

    /**
     * Sends the XML and returns the raw response without asserting success, because these requests
     * are expected to report errors.
     */
    private String getCasResponseForNegativeCase(String inInputXML) {
        assertNotNull("inputXML cannot be null. ", inInputXML);
        LOGGER.info("\nXML Input: \n" + inInputXML);

        String response = CasTestUtils.invokeWSForXMLInput(inInputXML, _adminUserContext, _scopeCoordinatesWSType);
        LOGGER.info("response: \n" + response);
        return response;
    }

    /**
     * Order matters here: purge, create and advance the train visit, create railcars and attach
     * them, create units and point their outbound carrier at the train, then load and verify.
     * Loading needs both the railcars on the visit and the units bound to it.
     */
    public ArrayList<Long> setupRailcarPlatformsAndPlaceUnitsOnBoard() throws BizViolation {

        String outTV = "OT1V63210";
        String inTV = "IT1V63210";

        // Always RCAR0001 and RCAR0002, given MAX_NUM_OF_RAILCARS = 2.
        ArrayList<String> railcarIds = getRailcarIds();

        //purge after any failed test
        for (String singleRcarId : railcarIds) {

            ArrayList<String> ctrIds = getTestCtrIds(singleRcarId);

            purgeRailcarVisitTestData(ctrIds, singleRcarId, outTV, inTV);
        }

        //Create Outbound rail visit
        Long outTvGkey = findOrCreateTv(outTV);

        // For each railcar, its key is used at once to add it to the outbound visit and to remove
        // duplicate platforms.
        Long[] railcarGkeys = new Long[railcarIds.size()];
        for (int idx = 0; idx < railcarGkeys.length; idx++) {
            railcarGkeys[idx] = findOrCreateRailCarWithMaxTier(railcarIds.get(idx));
            Long outboundRcvGkey = addRailcarToTv(outTvGkey, railcarGkeys[idx]);
            LOGGER.info("Outbound rcarbGKey: " + outboundRcvGkey);
            // Removes duplicate platforms that findOrCreateRailcar may leave when an earlier
            // railcar with the same id had platforms; otherwise label or sequence lookups would
            // match more than one row.
            validateRailcarAndRailcarPlatform(railcarGkeys[idx]);
        }

        // Creates the units in the yard and assigns the outbound train visit as their outbound
        // carrier; the order of the keys follows railcar id, then unit index.
        ArrayList<Long> ufvGkeys = createAndSetupUfvForRailcars(railcarIds, outTvGkey);

        // 2 railcars * 10 units per railcar = 20 expected visits.
        int totalNumOfUfvs = railcarIds.size() * MAX_NUM_OF_UNITS_PER_RAILCAR;
        assertEquals("The number of ufvs should be the same as the number of units. ", totalNumOfUfvs, ufvGkeys.size());


        // The unit ids are regenerated here in the same order used to create them, so
        // getUnitIdToSlotMap assigns the same slots as the later validation.
        for (String singleRailcarId : railcarIds) {
            ArrayList<String> unitsForRailcar = getTestCtrIds(singleRailcarId);
            loadUnitsOnRailcar(outTvGkey, unitsForRailcar, singleRailcarId);
        }

        // Confirms slots, active railcar visits and platform lookups before any test request is
        // sent.
        validatedTestData(ufvGkeys);

        return ufvGkeys;
    }

    /**
     * Loads each unit into its precomputed slot on the named railcar, and stops the test at the
     * first load that does not succeed.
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
     * Null or any name works as the expected value, since it is passed through getEnum before
     * comparing.
     */
    private void assertRailConeStatusUpdate(ArrayList<Long> inUfvGkeys, String inRConeStatus) {
        // The expected value is resolved once, outside the session, and then compared against each
        // visit.
        RailConeStatusEnum rConeStatus = RailConeStatusEnum.getEnum(inRConeStatus);
        startHibernateAtYard1111();
        for (Long gkey : inUfvGkeys) {
            UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(gkey);
            assertEquals("Failed to update rail-cone status to " + inRConeStatus + " gkey: " + gkey, rConeStatus, ufv.getUfvRailConeStatus());
        }
        endHibernate();
    }

    /**
     * For each label, and then each sequence, keeps only the last platform the query returns and
     * removes the earlier ones from the railcar's platform collection, inside one yard session.
     */
    private void validateRailcarAndRailcarPlatform(Long inRcarGKey) {

        ArrayList<String> labels = getRailcarPlatformLabels();
        ArrayList<Long> sequences = getRailcarPlatformSequences();

        startHibernateAtYard1111();

        Railcar railcar = Railcar.hydrate(inRcarGKey);
        for (String label : labels) {
            List<RailcarPlatform> platforms = findMultipleRailcarPlatform(label, railcar);
            // For a single match nothing is removed; for three matches, entries 0 and 1 are
            // removed and entry 2 is kept.
            if (platforms.size() > 1) {
                for (int idx = 0; idx < platforms.size() - 1; idx++) {
                    railcar.getRcarPlatforms().remove(platforms.get(idx));
                }
            }
        }

        // Same removal as above, keyed by sequence, so duplicates that share a sequence but not a
        // label are also removed.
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
     * Runs every check inside one yard session: the slot of each visit, then each railcar's active
     * visit and its platform lookups.
     */
    public void validatedTestData(List<Long> inUfvGkey) {
        ArrayList<String> rcarIds = getRailcarIds();

        startHibernateAtYard1111();
        valitadeUfvSlots(inUfvGkey);

        for (String id : rcarIds) {
            validateRailcarProperties(id);
            validateSequenceAndLabelValueForRailcarPlatform(id);
        }
        endHibernate();
    }

    private void valitadeUfvSlots(List<Long> inUfvGkeys) {

        for (Long ufvGkey : inUfvGkeys) {
            valitadeUfvSlot(ufvGkey);
        }
    }

    /**
     * Compares the slot in the visit's last known position with the slot expected for its unit id,
     * e.g. TUNIT4RCAR00010 must be at 1B1.
     */
    private void valitadeUfvSlot(Long inUfvGkey) {
        UnitFacilityVisit unitFacilityVisit = UnitFacilityVisit.hydrate(inUfvGkey);
        LocPosition position = unitFacilityVisit.getUfvLastKnownPosition();
        String ufvSlot = position.getPosSlot();

        Unit unit = unitFacilityVisit.getUfvUnit();
        String unitId = unit.getUnitId();
        // The map is rebuilt on every call and covers both railcars, giving 20 entries; the unit
        // ids embed the railcar id, so equal slot names on the two railcars do not collide.
        Map<String, String> map = getAllUnitIdToSlotMap();
        String targetSlot = map.get(unitId);
        assertEquals("ufv and target slot are not the same. ", targetSlot, ufvSlot);

    }

    /**
     * Requires the railcar to exist, to have an active visit, and to have at least one unit on
     * board.
     */
    public void validateRailcarProperties(@NotNull String inRailcarId) {

        Railcar railcar = Railcar.findRailcar(inRailcarId);
        assertNotNull("not railcar found with the id: " + inRailcarId, railcar);

        RailcarVisit railcarVisit = RailcarVisit.findActiveRailCarVisit(railcar);
        assertNotNull("railcarVisit was null", railcarVisit);
        assertTrue(railcarVisit.getRcarvIsActive());
        assertNotNull("railcarvisit missing ufv", railcarVisit.findAllUfvOnBoard());
        assertFalse("railcarvisit missing ufv", railcarVisit.findAllUfvOnBoard().isEmpty());
    }

    /**
     * Asserts each label from "1" to "5" and each sequence from 1 to 5 resolves to a platform;
     * this needs the duplicates to have been removed earlier, as findRailcarPlatform is expected
     * to find one.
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
     * Removes data from units outward to the railcar: units by id, units tied to either train
     * visit, the railcar's visits, both train visits, and finally the railcar.
     */
    private void purgeRailcarVisitTestData(ArrayList<String> inCtrIds, String inRcarId, String inOutTVId, String inInTVId) {
        purgeUnitsByCtrIds(inCtrIds);

        // Picks up units tied to the train visits even when their ids differ from the generated
        // ones.
        purgeUnitsByCtrIds(findOnBoardUfvsByIbCarrierVisit(inInTVId));
        purgeUnitsByCtrIds(findOnBoardUfvsByIbCarrierVisit(inOutTVId));

        // Railcar visits are purged inside their own transaction on the yard session.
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
     * Returns the ids of units at the train visit's facility whose intended outbound, actual
     * inbound or actual outbound carrier is that train visit.
     */
    private List<String> findOnBoardUfvsByIbCarrierVisit(final String inCvId) {
        final List<String> unitIds = new ArrayList<String>();

        sessionForYard1111().invoke(new CarinaPersistenceCallback() {
            @SuppressWarnings("unchecked")
            protected void doInTransaction() {
                // A BizViolation from the lookup is ignored, leaving cv null, so the method
                // returns an empty list and purging continues.
                CarrierVisit cv = null;
                try {
                    cv = CarrierVisit.findCarrierVisit(getFcy111(), LocTypeEnum.TRAIN, inCvId);
                } catch (BizViolation inBizViolation) {
                }
                // A train visit that does not exist yet, as on a first run, simply yields no
                // units.
                if (cv != null) {
                    DomainQuery dq = QueryUtils.createDomainQuery("UnitFacilityVisit")
                            .addDqField(UnitField.UFV_UNIT_ID)
                            .addDqPredicate(PredicateFactory.eq(UnitField.UFV_FACILITY, cv.getCvFacility().getFcyGkey()));

                    // Any one of the three carrier links is enough to match.
                    dq.addDqPredicate(PredicateFactory.disjunction()

                            .add(PredicateFactory.eq(InventoryField.UFV_INTENDED_OB_CV, cv.getCvGkey()))
                            .add(PredicateFactory.eq(InventoryField.UFV_ACTUAL_IB_CV, cv.getCvGkey()))
                            .add(PredicateFactory.eq(InventoryField.UFV_ACTUAL_OB_CV, cv.getCvGkey()))
                    );

                    // The loop reads rows from 0 up to the total result count, one unit id per
                    // row.
                    QueryResult qr = _hibernateApi.findValuesByDomainQuery(dq);
                    for (int i = 0; i < qr.getTotalResultCount(); i++) {
                        unitIds.add((String) qr.getValue(i, UnitField.UFV_UNIT_ID));
                    }
                }

            }
        });

        return unitIds;
    }


    /**
     * Creates all yard units first, then sets each one's outbound carrier to the train visit, one
     * transaction per unit; the returned keys keep creation order.
     */
    private ArrayList<Long> createAndSetupUfvForRailcars(@NotNull ArrayList<String> inRailcarIds, Long inOutTvGkey) {

        ArrayList<Long> retVal = new ArrayList<Long>();

        for (String singleRcarId : inRailcarIds) {
            ArrayList<String> unitIdList = getTestCtrIds(singleRcarId);
            for (String unitId : unitIdList) {
                Long gKey = createYardUnits(unitId);
                retVal.add(gKey);
            }
        }

        // Each unit is updated in its own transaction, and the train visit is hydrated again
        // inside every one of them.
        for (final Long ufvGKey : retVal) {
            sessionForYard1111().invoke(new CarinaPersistenceCallback() {
                @Override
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
     * Creates the outbound train visit, then moves it to ARRIVED and then WORKING, in that order,
     * before any railcar or unit is attached.
     */
    private Long findOrCreateTv(String inOutTvId) {
        Long tvGkey = createOutboundTrainVisit(inOutTvId);
        transitionTVPhase(tvGkey, CarrierVisitPhaseEnum.ARRIVED);
        transitionTVPhase(tvGkey, CarrierVisitPhaseEnum.WORKING);

        return tvGkey;
    }

    /**
     * Builds or reuses the railcar with a limit of two tiers per platform and cones required, and
     * returns its key.
     */
    private Long findOrCreateRailCarWithMaxTier(String inRailCarId) {
        // Single-element array so the anonymous callback can hand the key back out of the
        // transaction.
        final Long[] railcarGkeys = new Long[1];

        final Long maxTier = new Long(2);
        final boolean conesRqrd = true;

        sessionForYard1111().invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                Railcar railCar = createRailCarWithMaxTier(inRailCarId, maxTier, true);
                railcarGkeys[0] = railCar.getRcarGkey();
            }
        });

        return railcarGkeys[0];
    }


    /**
     * Purges all listed ids in a single transaction on the yard session.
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
     * Creates one 20-foot yard unit and returns its visit key; a BizViolation fails the test from
     * inside the transaction.
     */
    private Long createYardUnits(@NotNull final String inCtrId) {
        final Long[] retValue = new Long[1];
        // Equipment type code passed unchanged to createYardUnit together with the 20-foot basic
        // length.
        final String eqType = "2200";
        sessionForYard1111().invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                UnitFacilityVisit yardUnit;
                try {
                    yardUnit = createYardUnit(inCtrId, eqType, EquipBasicLengthEnum.BASIC20, false);
                    retValue[0] = yardUnit.getUfvGkey();
                } catch (BizViolation inBizViolation) {
                    TestCase.fail(inBizViolation.getMessage());
                }
            }
        });

        return retValue[0];
    }

    /**
     * Flat car type used by every railcar in this suite; it is built again on every call.
     */
    private static RailcarType getTestRcartype() {
        return RailcarType.createFlatCarType("STD", 2L, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
    }

    /**
     * Gives each platform the label and sequence at the same index, so label "3" pairs with
     * sequence 3. Each platform allows lower and upper 20-foot units, and the cones-required flag
     * is set as given. The whole set then replaces the railcar's platforms.
     */
    private Railcar createRailCarWithMaxTier(String inRcarId, long inMaxTier, boolean inConesRqrd) {

        Railcar rcar = Railcar.findOrCreateRailcar(inRcarId, getTestRcartype(), getTestRailRoad());
        RailcarDetails rcarDetails = rcar.getRcarRailcarDetails();
        rcarDetails.setRcdMaxTiersPerPlatform(inMaxTier);
        rcarDetails.setRcdMax20sPerPlatform(4L);

        ArrayList<String> labels = getRailcarPlatformLabels();
        ArrayList<Long> sequences = getRailcarPlatformSequences();

        HashSet<RailcarPlatform> rcarPlatforms = new HashSet<RailcarPlatform>();
        // Stops at the shorter of the two lists; both hold MAX_NUM_OF_PLF_PER_RAILCAR entries
        // here, so five platforms are built.
        for (int idx = 0; idx < labels.size() && idx < sequences.size(); idx++) {
            Long sequence = sequences.get(idx);
            String label = labels.get(idx);
            RailcarPlatform platform1 = RailcarPlatform.createRailcarPlatform(rcar, sequence, label);
            platform1.getRcarplfRailcarPlatformDetails().setPlfdIsLower20(Boolean.TRUE);
            platform1.getRcarplfRailcarPlatformDetails().setPlfdIsUpper20(Boolean.TRUE);
            platform1.getRcarplfRailcarPlatformDetails().setPlfdConesReq(inConesRqrd);

            rcarPlatforms.add(platform1);
        }
        // The set must hold one platform per label and sequence pair.
        assertEquals(MAX_NUM_OF_PLF_PER_RAILCAR, rcarPlatforms.size());
        // Setting the field replaces the railcar's platform collection as a whole rather than
        // adding to it.
        rcar.setFieldValue(RailField.RCAR_PLATFORMS, rcarPlatforms);

        return rcar;
    }

    /**
     * Ids follow "TUNIT4" plus the railcar id plus the index, e.g. TUNIT4RCAR00019 for index 9 on
     * RCAR0001, so ids are unique across railcars.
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
     * Returns every platform on the railcar with this sequence, or null if the query throws; a
     * list longer than one marks duplicates.
     */
    public static List<RailcarPlatform> findMultipleRailcarPlatform(Long inSequence, Railcar inRailcar) {

        DomainQuery dq = QueryUtils.createDomainQuery(RailcarPlatform.class.getSimpleName())
                .addDqPredicate(PredicateFactory.eq(RailCompoundField.RCAR_PLF_SEQUENCE, inSequence))
                .addDqPredicate(PredicateFactory.eq(RailField.RCARPLF_RAILCAR, inRailcar.getRcarGkey()));
        try {
            return Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
        } catch (Exception e) {
            LOGGER.error("exception in findRailcarPlatform: " + e);
        }
        return null;
    }

    /**
     * Label variant of the query above, with the same return and failure behaviour.
     */
    public static List<RailcarPlatform> findMultipleRailcarPlatform(String inLabel, Railcar inRailcar) {

        DomainQuery dq = QueryUtils.createDomainQuery(RailcarPlatform.class.getSimpleName())
                .addDqPredicate(PredicateFactory.eq(RailCompoundField.RCAR_PLF_LABEL, inLabel))
                .addDqPredicate(PredicateFactory.eq(RailField.RCARPLF_RAILCAR, inRailcar.getRcarGkey()));
        try {
            return Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
        } catch (Exception e) {
            LOGGER.error("exception in findRailcarPlatform: " + e);
        }
        return null;
    }


    /**
     * Builds slots by label, then by suffix ("1B1", "1B2", "2B1" and so on up to "5B2"), and
     * assigns them to the units by position. Unit 0 gets 1B1 and unit 9 gets 5B2.
     */
    Map<String, String> getUnitIdToSlotMap(ArrayList<String> inUnitIds) {
        HashMap<String, String> retVal = new HashMap<String, String>();


        ArrayList<String> labels = getRailcarPlatformLabels();
        ArrayList<String> slots = new ArrayList<String>();

        // Labels form the outer loop, so both slots of a platform are filled before the next
        // platform.
        for (String label : labels) {
            for (int i = 0; i < MAX_NUM_OF_UNIT_ON_PLATFORM; i++) {
                String slot = label + "B" + (i + 1);
                slots.add(slot);
            }
        }

        // With 5 labels * 2 slots = 10 slots, up to ten units fit; more would fail here rather
        // than index past the slot list.
        assertTrue("the number of slots should be the same or greater than the number of units",
                (slots.size() >= inUnitIds.size()));

        // When there are fewer units than slots, the trailing slots stay unused.
        for (int idx = 0; idx < inUnitIds.size(); idx++) {
            String unitId = inUnitIds.get(idx);
            String slot = slots.get(idx);
            retVal.put(unitId, slot);
        }

        return retVal;
    }

    /**
     * Merges the per-railcar maps; since the unit ids embed the railcar id, putAll never
     * overwrites an entry.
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
     * Produces ids "RCAR0001", "RCAR0002" and so on; the fixed "000" prefix gives four digits only
     * while the count stays below 10.
     */
    private ArrayList<String> getRailcarIds() {
        ArrayList<String> retVal = new ArrayList<String>();

        for (int idx = 0; idx < MAX_NUM_OF_RAILCARS; idx++) {
            retVal.add("RCAR000" + (idx + 1));
        }
        return retVal;
    }


    /**
     * Labels are the strings "1" to "5", matching the sequence numbers one to one.
     */
    private ArrayList<String> getRailcarPlatformLabels() {

        ArrayList<String> retValue = new ArrayList<String>();
        for (Long label = 0L; label < MAX_NUM_OF_PLF_PER_RAILCAR; label++) {
            // Evaluation runs left to right, so label + 1 is added as a number before the
            // concatenation; for label 0 this gives "1", not "01".
            retValue.add(label + 1 + "");
        }
        return retValue;
    }


    /**
     * Sequences are 1 to 5; the loop variable name matches the label method, but the values are
     * Longs.
     */
    private ArrayList<Long> getRailcarPlatformSequences() {
        ArrayList<Long> retValue = new ArrayList<Long>();
        for (Long label = 0L; label < MAX_NUM_OF_PLF_PER_RAILCAR; label++) {
            retValue.add(label + 1);
        }
        return retValue;
    }

    /**
     * Raises this class's log level so the XML and response dumps are printed, then loads the
     * system-provided code extensions before each test.
     */
    @Override
    public void setUp() throws Exception {
        LOGGER.setLevel(Level.INFO);
        ControlTestUtils.loadSystemProvidedCodeExtensions();
    }

}
