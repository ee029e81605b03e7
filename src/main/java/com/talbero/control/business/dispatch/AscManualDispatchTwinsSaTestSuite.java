/*
 * Tests manual dispatch of two work instructions as a twin to an ASC crane. The first setUp in a
 * run builds an ASC block with a waterside straddle transfer zone and a landside wheeled transfer
 * zone, and records the crane's gkey in static state that later tests reuse. Every setUp then
 * resets the crane, marks it twin-lift capable and purges moves and history. Each test plans two
 * empty-unit moves and dispatches them in one call. It then checks either a shared manual work
 * assignment with the expected move purpose, or a twin-lift-infeasible error with no twin fields
 * set.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.atoms.WaDispatchTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.AscBlockProperties;
import com.talbero.control.data.util.TzBlockProperties;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.BlockField;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.util.Map;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

/**
 *  To test ASC manual dispatch of twins.
 *
 */
public class AscManualDispatchTwinsSaTestSuite extends BaseControlTestCase {

	public AscManualDispatchTwinsSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Turns on debug logging for the dispatcher, so the logs show how the twin dispatch was
		// decided.
		LogUtils.setLogLevel(ControlDispatcherPea.class, Level.DEBUG);
		// Yard model changes are made before the session work below, so the block and moves are
		// built under this model.
		changeModelForYard1111(YARD_MODEL);
        sessionForYard1111().invokeRunnable(() -> {
            // A new test object is created for each test, so only the static flag stops the block
            // and crane from being built again.
            if (!_initialized) {
                _asc01Gkey = initAscBlockAndChe();
                _initialized = true;
            }
            // The crane is reinitialized on every setUp, even when it was only just built, so no
            // state is carried over from an earlier test.
            ControlTestUtils.initAscChe(ASC01);
            // Twin capability is set again on every setUp, so a test that changes it does not
            // affect later tests.
            setTwinLiftCapable(_asc01Gkey, true);
            // Moves and history from earlier tests are purged, so dispatch and event checks only
            // see this test's two instructions.
            ControlTestUtils.purgeMovesAndHistory();
        }).throwIfError();
	}

	/* Manual dispatching twin instructions should be successful,
	   if units are direct to top, section to section and drive to bayside location.
	 */
    public void testManualDispatchOfTwin() throws Exception {
        // Both discharge moves start at different origins in the same block, and their
        // destinations are the bayside case that twin dispatch must accept.
        Long wi1Gkey = planUnitMove(UNIT01, "0021001.1", "010096.1", WiMoveKindEnum.VeslDisch);
        Long wi2Gkey = planUnitMove(UNIT02, "0021003.1", "010076.1", WiMoveKindEnum.VeslDisch);
        assertManualDispatchOfTwinsSucceeds(_asc01Gkey, wi1Gkey, wi2Gkey, WaMovePurposeEnum.TRANSFER_IN);
    }

    /* Manual dispatching twin instructions should fail,
        if units are direct to top, section to section and drive to backreach location.
     */
    public void testManualDispatchOfTwinFails() throws Exception {
        // Same origins as the success test, but each destination is moved further along; the
        // dispatcher must then reject the pair as a twin.
        Long wi1Gkey = planUnitMove(UNIT01, "0021001.1", "010076.1", WiMoveKindEnum.VeslDisch);
        Long wi2Gkey = planUnitMove(UNIT02, "0021003.1", "010036.1", WiMoveKindEnum.VeslDisch);
        assertManualDispatchOfTwinsFails(_asc01Gkey, wi1Gkey, wi2Gkey);
    }

    /* Manual dispatching two truck moves to twin lift
     */
    public void testSuccessfulTwinDeliveryMoveWithTruckTransaction() throws Exception {
        // Two deliveries from different storage slots to the same destination, which is expected
        // to form one outbound twin assignment.
        Long wi1Gkey = planUnitMove(UNIT01, "010076.1", "010012.1", WiMoveKindEnum.Delivery);
        Long wi2Gkey = planUnitMove(UNIT02, "010096.1", "010012.1", WiMoveKindEnum.Delivery);
        assertManualDispatchOfTwinsSucceeds(_asc01Gkey, wi1Gkey, wi2Gkey, WaMovePurposeEnum.TRANSFER_OUT);
    }

 // ------------------------------------------------------------------------------------------------------------------
	// Block and CHE initialization, and post-config

    private static final WiMoveKindEnum[] WS_MOVE_KIND = {WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove};
    /**
     * Move kinds handed to the landside zone, matching the Delivery kind used in the truck test.
     */
    private static final WiMoveKindEnum[] LS_MOVE_KIND = {WiMoveKindEnum.Delivery, WiMoveKindEnum.YardMove};
    private static final String ASC_BLOCK_01 = "01ASC";
    private static final String WS_01 = "01WS";
    private static final String LS_01 = "01LS";
    private static final String ASC01 = "ASC01";
    /**
     * Static so the gkey survives across test instances; it is set only on the first setUp.
     */
    private static Long _asc01Gkey;
    private static final String UNIT01 = "TEST0000001";
    private static final String UNIT02 = "TEST0000023";
    private static boolean _initialized;
    private static final String YARD_MODEL = "206320";

    /**
     * Creates storage and truck/lane zones with blocks and sections containing locations,
     * creates and initializes ASC CHE, and returns its gkey.
     */
    private static Long initAscBlockAndChe() {
        // Links the block to its waterside zone, landside zone and crane by name, so the builder
        // can create and associate them together.
        AscBlockData ascBlock = (new AscBlockData(ASC_BLOCK_01))
            .setWsTzName(WS_01, null)
            .setLsTzName(LS_01)
            .setCheName(ASC01);

        AscBlockBuilder builder = new AscBlockBuilder()
            .addBlock(ascBlock)
            .setStowageBlockProperties(getAscBlockProperties())
            .setWsTzBlockProperties(getDefaultWsStraddleTzBlockProperties())
            .setLsTzBlockProperties(getDefaultLsWheeledTzBlockProperties());
        // The build result is keyed by the block data object, so the lookup below must use the
        // same ascBlock instance.
        Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail = builder.build();
        AscBlockBuilder.AscBlockBuildDetail blockDetail = detail.get(ascBlock);
        return blockDetail.getAscCheGkey();
    }

    /**
     * Creates {@link AscBlockProperties} instance with
     * default properties for ASC type block and section.
     * 2-20 blocks,
     * 1-6 sections.
     */
    private static AscBlockProperties getAscBlockProperties() {
        return new AscBlockProperties(YardTestUtils.getDefaultAscBlockFieldChanges(),
            YardTestUtils.getDefaultAscSectionFieldChanges(),
            2, 20, 1, 6);
    }

    /**
     * Creates {@link TzBlockProperties} instance for default STRADDLE TZ block,
     * where each STRADDLE TZ is associated with ASC for ROWHIGH.
     * 21-25 blocks,
     * 1-2 sections.
     */
    private static TzBlockProperties getDefaultWsStraddleTzBlockProperties() {
        FieldChanges straddleBlockFc = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
        // Sets the straddle block's label scheme and full-position format before the properties
        // object is built from these changes.
        straddleBlockFc.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B1R3C3.T1");
        straddleBlockFc.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B1R3C3");
        // The standard and alternate row conversions both point to the sequential bin name table
        // fetched by the same helper.
        straddleBlockFc.setFieldChange(BlockField.ABL_CONV_ID_ROW_STD, YardTestUtils.findOrCreateSequentialBinNameTable().getBntGkey());
        straddleBlockFc.setFieldChange(BlockField.ABL_CONV_ID_ROW_ALT, YardTestUtils.findOrCreateSequentialBinNameTable().getBntGkey());
        return new TzBlockProperties(
            straddleBlockFc,
            YardTestUtils.getDefaultStraddleTZSectionFieldChanges(),
            21, 25, 1, 2,
            TZBlockAssociationEnum.ROWHIGH, WS_MOVE_KIND, false);
    }

    /**
     * Creates {@link TzBlockProperties} instance for default WHEELED TZ block,
     * where each WHEELED TZ is associated with ASC for ROWLOW.
     * 1-1 blocks,
     * 1-6 sections.
     */
    private static TzBlockProperties getDefaultLsWheeledTzBlockProperties() {
        return new TzBlockProperties(
            YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
            YardTestUtils.getDefaultWheeledTZSectionFieldChanges(),
            1, 1, 1, 6,
            TZBlockAssociationEnum.ROWLOW, LS_MOVE_KIND, false);
    }

	/**
	 * Set CHE as twin lift capable or not
	 */
	private void setTwinLiftCapable(@NotNull Long inAscGkey, boolean inCapable) {
		// Hydration and the update run inside a yard session; throwIfError turns any failure in
		// the lambda into a test failure.
		sessionForYard1111().invokeRunnable(() -> {
			Che theAsc = Che.hydrate(inAscGkey);
			theAsc.setCheTwinLiftCapable(inCapable);
		}).throwIfError();
	}

 // ------------------------------------------------------------------------------------------------------------------
    // Test initialization

    /**
     * Plans a move for the specified EMPTY unit from inOrigin to inDestination.
     */
    private Long planUnitMove(String inUnitId, String inOrigin, String inDestination, @NotNull WiMoveKindEnum inMoveKind) throws Exception {
        // A one-element array carries the gkey out of the lambda, because locals captured by a
        // lambda must be effectively final.
        final Long[] wiGkeys = new Long[1];
        sessionForYard1111().invokeRunnable(() -> {
            UnitYardVisit uyv = createEmptyUnit(inUnitId, inOrigin);
            WorkInstruction wi = ControlTestUtils.planUnitYardMove(uyv, inDestination);
            assertNotNull(wi);

            // The planned instruction's move kind is replaced with the kind the test asks for, so
            // dispatch sees a discharge or a delivery.
            wi.updateWiMoveKind(inMoveKind);

            wiGkeys[0] = wi.getWiGkey();
        }).throwIfError();
        // Only the gkey is returned; later checks hydrate the instruction again in their own
        // sessions.
        return wiGkeys[0];
    }

 // ------------------------------------------------------------------------------------------------------------------
    // Asserters

    /**
     * Asserts that manual dispatch of two twin instructions is successful.
     */
    private void assertManualDispatchOfTwinsSucceeds(Long inCheGkey, Long inWi1Gkey, Long inWi2Gkey, @NotNull WaMovePurposeEnum inExpectedMovePurpose) {
        // Dispatch runs outside a session, and its result is read from the message collector
        // rather than from an exception.
        MessageCollector mc = dispatch(inCheGkey, inWi1Gkey, inWi2Gkey);
        // The loggable text of the collector is put into the failure message, so the dispatcher's
        // reason shows up in the test report.
        assertFalse("Not expecting any error, but received " + mc.toLoggableString(getTestUserContextAtYrd1111()), mc.hasError());

        sessionForYard1111().invokeRunnable(() -> {
            Che ascChe = Che.hydrate(inCheGkey);

            WorkInstruction wi1 = WorkInstruction.hydrate(inWi1Gkey);
            assertNotNull(wi1);
            // Each instruction must point to the crane, which shows that the dispatch was applied
            // to both of them.
            assertEquals(wi1 + " should be dispatched to " + ascChe.getCheShortName(),ascChe, wi1.getWiChe());

            WorkInstruction wi2 = WorkInstruction.hydrate(inWi2Gkey);
            assertNotNull(wi2);
            assertEquals(wi2 + " should be dispatched to " + ascChe.getCheShortName(),ascChe, wi2.getWiChe());

            WorkAssignment wa = wi1.getWiCheWorkAssignment();
            assertNotNull("Expecting a work assignment ",wa);
            assertEquals("Expecting the work assignment move purpose to be ",inExpectedMovePurpose, wa.getWorkassignmentMovePurposeEnum());
            assertEquals("Expecting the work assignment dispatch type to be ",WaDispatchTypeEnum.MANUAL, wa.getWorkassignmentDispatchTypeEnum() );
            // Both instructions must share one work assignment primary key; this is what makes the
            // dispatch a twin rather than two single moves.
            assertEquals("Expecting wi1 and wi2 to have same WA", wi2.getWiCheWorkAssignment().getPrimaryKey(), wa.getPrimaryKey() );

            // Checks that the crane has one DSPT event for this work assignment.
            assertEcEvents(ascChe.getCheShortName(), wa.getPrimaryKey(), "DSPT", 1);
        }).throwIfError();

        // The twin-field check is done after the session has closed, on freshly hydrated data.
        assertTwinLiftWiFieldsSet(inWi1Gkey, inWi2Gkey);
    }

    /**
     * Asserts that manual dispatch of two twin instructions fails.
     */
    private void assertManualDispatchOfTwinsFails(@NotNull Long inCheGkey, @NotNull Long inWi1Gkey, @NotNull Long inWi2Gkey) {
        MessageCollector mc = dispatch(inCheGkey, inWi1Gkey, inWi2Gkey);
        // The collector must hold an error here.
        assertTrue("Not expecting any error, but received " + mc.toLoggableString(getTestUserContextAtYrd1111()), mc.hasError());
        // The exact key is required, so a failure for some other reason still fails the test.
        assertTrue(mc.containsMessage(ControlPropertyKeys.DISPATCH_VALIDATE_YC_TWIN_LIFT_INFEASIBLE));

        // After a rejected dispatch, neither instruction may carry twin-lift fields.
        assertNoTwinLiftWiFieldsSet(inWi1Gkey, inWi2Gkey);
    }

  // ------------------------------------------------------------------------------------------------------------------
    // Helpers

    private MessageCollector dispatch( Long inCheGkey, Long inWi1Gkey, Long inWi2Gkey) {
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        // The crane and instruction gkeys are passed as strings, with the first instruction before
        // the second.
        getControlBizFacade().manualDispatch(getTestUserContextAtYrd1111(), mc, String.valueOf(inCheGkey), String.valueOf(inWi1Gkey), null, String.valueOf(inWi2Gkey), null);
        return mc;
    }

}
