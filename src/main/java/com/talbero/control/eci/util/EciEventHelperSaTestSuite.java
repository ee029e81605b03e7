/*
 * Tests loadEciPositionAttributes against the "yardcrane" adapter. setUp switches yard 1111 to a
 * yard model, creates an ASC block and CHE there, and builds the helper for that adapter type.
 * Each test assembles a dotted location string, converts it through the helper into the CHE actual
 * position metafield, and checks the result. The checks are the resulting LocPosition name and
 * that its position bin can be found. Tier 1, tier 2 and no tier are covered, and the tierless
 * case expects the name with no tier suffix.
 */
package com.talbero.control.eci.util;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.esb.EciEventBusMessageGeneratorTestBase;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

public class EciEventHelperSaTestSuite extends EciEventBusMessageGeneratorTestBase {

    public EciEventHelperSaTestSuite(@NotNull String inTestName) {
        super(inTestName, "yardcrane");
    }


    @Override
    public void setUp() throws Exception {
        super.setUp();
        changeModelForYard1111(YARD_MODEL_CODE);
        // The block and CHE are created in yard 1111's session after the model change;
        // throwIfError stops setUp on any error.
        sessionForYard1111().invokeRunnable(() -> ControlTestUtils.initAscBlockAndChe(BLOCK, "01WS", "01LS", CHE_ID))
                .throwIfError();
        // The helper uses the adapter id configured for the same "yardcrane" type passed to the
        // base constructor.
        _eciEventHelper = new EciEventHelper(EciConfigurationHelper.getRequiredUniqueAdapterIdForType("yardcrane"));
    }

    @Test
    public void testLoadEciPositionAttributesTier1() {

        // With the constants below, this gives "ASC55.ASC.55ASC.01.1.1".
        final String locationString = generateLocationString(CHE_ID, BAY_TYPE, BLOCK, BAY, CELL, TIER_1);

        EciPosition eciPosition = generateEciPosition(locationString);

        assertEciPosition(eciPosition, "Y-YRD1111-55011.1");

    }

    @Test
    public void testLoadEciPositionAttributesTier2() {

        final String locationString = generateLocationString(CHE_ID, BAY_TYPE, BLOCK, BAY, CELL, TIER_2);

        EciPosition eciPosition = generateEciPosition(locationString);

        assertEciPosition(eciPosition, "Y-YRD1111-55011.2");
    }

    @Test
    public void testLoadEciPositionAttributesTierNull() {
        // With no tier, the string has five parts: "ASC55.ASC.55ASC.01.1".
        final String locationString = generateLocationString(CHE_ID, BAY_TYPE, BLOCK, BAY, CELL, null);

        EciPosition eciPosition = generateEciPosition(locationString);

        assertEciPosition(eciPosition, "Y-YRD1111-55011");
    }

    private EciPosition generateEciPosition(String inEciLocationString) {
        // A new map per call; the stored value is null when the transformation failed, which
        // assertEciPosition then reports through assertNotNull.
        Map<MetafieldId, Serializable> positionAttributes = new HashMap<>(16);

        final MetafieldId positionField = EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION;

        _eciEventHelper.loadEciPositionAttributes(positionAttributes, positionField, inEciLocationString);

        return (EciPosition)positionAttributes.get(positionField);
    }

    private void assertEciPosition(EciPosition inEciPosition, String inExpectedLosPosName) {
        assertNotNull(inEciPosition);
        assertNotNull(inEciPosition.getLocPosition());

        // The bin check makes the test fail when the position name is right but its slot does not
        // resolve to a bin in the yard model.
        AbstractBin posBin = getPosBin(inEciPosition.getLocPosition());
        assertNotNull(posBin);

        assertEquals(inExpectedLosPosName, inEciPosition.getLocPosition().getPosName());
    }

    // reconstitute a POS Bin from a restored LocPosition
    private AbstractBin getPosBin(LocPosition inLocPosition) {
        // Uses the bin already on the LocPosition when present. Otherwise it looks up the internal
        // slot string in the thread yard's bin model within yard 1111's session. The result is
        // null when the yard, its model or the slot is missing.
        if (inLocPosition.getPosBin() != null) {
            return inLocPosition.getPosBin();
        } else {
            PersistenceTemplate<AbstractBin> pt = sessionForYard1111().invokeCallable(() -> {
                AbstractBin posBin;
                Yard yard = ContextHelper.getThreadYard();
                AbstractBin yardModel = yard != null ? yard.getYrdBinModel() : null;
                if (yardModel != null && inLocPosition.getPosSlot() != null) {
                    posBin = yardModel.findDescendantBinFromInternalSlotString(inLocPosition.getPosSlot(), null);
                } else {
                    posBin = null;
                }
                return posBin;
            }).throwIfError();
            return pt.getResult();
        }
    }

    // builds a dotted location string; the tier is left out when null
    private static String generateLocationString(String inCheShortName, String inBayType, String inBlock, String inBay, String inCell, String inTier) {
        LOGGER.info("inCheShortName: " + inCheShortName + ", inBayType: " + inBayType +
                ", inBlock: " + inBlock + ", inBay: " + inBay + ", inCell: " + inCell + ", inTier: " + inTier);
        String destLocation;
        if (inTier != null) {
            destLocation = String.format("%s.%s.%s.%s.%s.%s", inCheShortName, inBayType, inBlock, inBay, inCell, inTier);
        } else {
            destLocation = String.format("%s.%s.%s.%s.%s", inCheShortName, inBayType, inBlock, inBay, inCell);
        }
        LOGGER.info("generated Location String: " + destLocation);
        return destLocation;
    }


    private static final Logger LOGGER = Logger.getLogger(EciEventHelperSaTestSuite.class);

    private EciEventHelper _eciEventHelper;
    private static final String CHE_ID = "ASC55";
    private static final String BAY_TYPE = "ASC";
    private static final String BLOCK = "55ASC";
    private static final String BAY = "01";
    private static final String CELL = "1";
    private static final String TIER_1 = "1";
    private static final String TIER_2 = "2";

    private static final String YARD_MODEL_CODE = "190509";

}
