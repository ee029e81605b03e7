/*
 * Integration tests for load swaps that an ECS asks for through the CAS web service. Each test
 * first marks one or two work instructions as CARRY_UNDERWAY in a yard session. It then sends a
 * swap request pairing those instructions with other ones and checks that the response contains
 * the expected result. Finally it asserts the sequences and positions that each instruction should
 * end up with, and that a swap service event was recorded.
 */
package com.talbero.control.business.swap;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.security.test.AuthenticationUtils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LoadSwapRequestedByEcsSaTestSuite extends BaseLoadSwapTestCase {

    public LoadSwapRequestedByEcsSaTestSuite(@NotNull final String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {

        // The yard model is switched before the base setUp runs, so the base setup works against
        // that model.
        changeModelForYard1111("BASLOSWAP");

        super.setUp();

        // The flag is static, so it outlives the per-test instances JUnit creates. The one-time
        // setup therefore runs only for the first test in the run, and later tests reuse its data.
        if (!_testEnvInitialized) {
            performOneTimeSetup();
            _testEnvInitialized = true;
        }

        // The config override and the flex empty-loading setting are applied on every setUp, so
        // each test starts from the same swap configuration whatever an earlier test changed.
        overrideLoadSwapConfigAtFcy("testdata/groovy/business/TestLoadSwapConfigAllowedInitiatorEcs.groovy");
        disableFlexMtyLoadingSetting();
    }

    public void testBasicSingleSwap() throws BizViolation {

        setupTestPlans();

        // Only the requested instruction is marked as carry underway before the request. The
        // instruction it is swapped with keeps its planned stage.
        sessionForYard1111().invokeRunnable(() -> {
            updateWIMoveStage(_wi14.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
        }).throwIfError();

        sendAndAssertCasLoadSwapRequest(_wi14.getWiGkey(), "MORU0620673",
                _wi1.getWiGkey(), "NCCU1286092", "SUCCESS");

        // After the swap, wi14 is expected at sequence 1 and wi1 at sequence 14, each with the
        // position given.
        assertSequencesAndPositions(
                _wi14.getWiGkey(), 1L, "110382",
                _wi1.getWiGkey(), 14L, "110582");

        assertSwapServiceEventExists(_wi14.getWiGkey());
    }

    public void testBasicTwinSwap() throws BizViolation {

        setupTestPlans();

        // Both halves of the twin are marked as carry underway inside one session runnable. Any
        // error raised there fails the test through throwIfError.
        sessionForYard1111().invokeRunnable(() -> {
            updateWIMoveStage(_wi4.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi5.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
        }).throwIfError();

        // The pair wi4/wi5 is swapped with wi6/wi7: first units go with first units and second
        // units with second units.
        sendAndAssertCasLoadSwapRequest(
                _wi4.getWiGkey(), "CLHU3906454", _wi5.getWiGkey(), "FCIU3270587",
                _wi6.getWiGkey(), "TCKU1734231", _wi7.getWiGkey(), "TEMU2515850",
                "SUCCESS");

        // The pair wi4/wi5 is expected to end at sequences 6 and 7, and the pair wi6/wi7 at
        // sequences 4 and 5.
        assertSequencesAndPositions(_wi4.getWiGkey(), 6L, "111082",
                _wi5.getWiGkey(), 7L, "131082");
        assertSequencesAndPositions(_wi6.getWiGkey(), 4L, "111282",
                _wi7.getWiGkey(), 5L, "131282");

        assertSwapServiceEventExists(_wi4.getWiGkey());
    }

    private void sendAndAssertCasLoadSwapRequest(
            @NotNull final Long inWi1Gkey,
            @NotNull final String inUnit1Id,
            @NotNull final Long inSwapWithWi1Gkey,
            @NotNull final String inSwapWithUnit1Id,
            final String inExpectedResult) {

        // Single swaps pass null for every second-unit argument. With wi2 null, chooseSwaps builds
        // just one swap candidate.
        sendAndAssertCasLoadSwapRequest(
                inWi1Gkey,
                inUnit1Id,
                null,
                null,
                inSwapWithWi1Gkey,
                inSwapWithUnit1Id,
                null,
                null,
                inExpectedResult);
    }

    private void sendAndAssertCasLoadSwapRequest(
            @NotNull final Long inWi1Gkey,
            @NotNull final String inUnit1Id,
            @Nullable final Long inWi2Gkey,
            @Nullable final String inUnit2Id,
            @NotNull final Long inSwapWithWi1Gkey,
            @NotNull final String inSwapWithUnit1Id,
            @Nullable final Long inSwapWithWi2Gkey,
            @Nullable final String inSwapWithUnit2Id,
            final String inExpectedResult) {

        // The web-service arguments are ordered differently from this method's parameters. Each
        // unit id comes before its gkey, and all first-unit values come before the second-unit
        // ones.
        final String result = CasTestUtils.invokeWSForLoadSwapRequestByEcs(
                ECS_REQ_ID,
                "VV64025",
                VISIT_TYPE,
                "QC64",
                inUnit1Id,
                inWi1Gkey,
                inSwapWithUnit1Id,
                inSwapWithWi1Gkey,
                inUnit2Id,
                inWi2Gkey,
                inSwapWithUnit2Id,
                inSwapWithWi2Gkey,
                _userContext,
                _scopeCoordinatesWSType);

        LOGGER.info("\nResponse:\n" + result);
        // The check only looks for the expected text anywhere in the raw response. It does not
        // parse a specific result field.
        assertTrue(result.contains(inExpectedResult));
    }

    /**
     * Every request is sent as the admin user, with an empty ScopeCoordinates for the user
     * context.
     */
    private final UserContext _userContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates());
    /**
     * These scope ids travel with each web-service request, separately from the user context.
     */
    private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");

    private static boolean _testEnvInitialized = false;

    private static final String ECS_REQ_ID = "EcsSwapReq1234";
    private static final String VISIT_TYPE = "VESSEL";
    private static final String SUCCESS = "SUCCESS";

    private static final Logger LOGGER = Logger.getLogger(LoadSwapRequestedByEcsSaTestSuite.class);
}
