package com.talbero.control.eci.autodb;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils.UnitPlanDetails;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.extension.FrameworkExtensionTypes;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

/**
 * Checks how the HOLD field of the AutoDB WI update message is derived from the WI suspend state,
 * both before and after the flexible load swap extension is loaded. All tests share the vessel
 * visit and QC point of work built in setUp.
 */
public class AutoDbWiStatusHoldFieldSaTestSuite extends BaseMockEciControlTestCase {
	/**
	 * Groovy source for the library that allows swapping with bypassed and system bypassed WIs. It
	 * is loaded under the name "FlexibleLoadSwapConfiguration".
	 */
	private static final String SWAP_ALLOWS_BYPASS_SYS_BYPASS_CONFIG_FILE = "testdata/groovy/business/TestLoadSwapConfigAllowBypassedWiSwap.groovy";

	/**
	 * Used only to compute expected HOLD values.
	 */
	private AbstractN4ToAutoDbFieldTransformer _autoDbFieldTransformer = new AbstractN4ToAutoDbFieldTransformer();
	private PointOfWork _qcPow;

	/**
	 * Creates a test instance with the designated name.
	 *
	 * @param inTestName name of test
	 */
	public AutoDbWiStatusHoldFieldSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	/**
	 * When the site is allowed to swap with bypassed & system bypassed WIs the transformation of
	 * the HOLD field is impacted for flexible load WIs, i.e. load WIs with WI_IS_STRICT_LOAD = false.
	 *
	 * @throws BizViolation when there is a planning issue
	 */
	public void testHoldTransformationForLoadWiWithFlexibleLoadSwapping() throws BizViolation {
		startHibernateAtYard1111();
		UserContext userContext = ContextHelper.getThreadUserContext();
		UnitPlanDetails planDetails = new UnitPlanDetails("TEST0000001", "4200", null, "210402", false);
		WorkInstruction wi = ControlLoadDischargeTestUtils.planUnitLoad("cvId", _qcPow, planDetails);
		// This precondition matters because the swap extension only changes HOLD for flexible load
		// WIs.
		assertFalse(wi.getWiIsStrictLoad());
		assertEquals(WiMoveKindEnum.VeslLoad, wi.getWiMoveKind());

		// Without the swap configuration the "hold" field maps directly to the N4 state.
		wi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.BYPASS);
		wi.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.SYSTEM_BYPASS);
		wi.updateWiSuspendState(WiSuspendStateEnum.NONE);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.NONE);
		wi.updateWiSuspendState(WiSuspendStateEnum.SUSPEND);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.SUSPEND);
		endHibernate();
		// The extension is created while no session is open. The assertions after the session
		// restarts expect its swap rules to apply.
		loadTestGroovyExtension(userContext);
		startHibernateAtYard1111();

		// With swapping of bypassed & system bypassed WIs allowed, those states are sent as no hold.
		wi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.NONE);
		wi.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.NONE);
		wi.updateWiSuspendState(WiSuspendStateEnum.NONE);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.NONE);
		wi.updateWiSuspendState(WiSuspendStateEnum.SUSPEND);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.SUSPEND);

		endHibernate();
	}

	/**
	 * When the WI has WI_IS_STRICT_LOAD = true, the HOLD field maps directly to the N4 suspend state,
	 * even if the site allows to swap with bypassed & system bypassed WIs.
	 *
	 * @throws BizViolation when there is a planning issue
	 */
	public void testHoldTransformationForLoadWiWithStrictLoad() throws BizViolation {
		startHibernateAtYard1111();
		UserContext userContext = ContextHelper.getThreadUserContext();
		UnitPlanDetails planDetails = new UnitPlanDetails("TEST0000001", "4200", null, "210402", false);
		WorkInstruction wi = ControlLoadDischargeTestUtils.planUnitLoad("cvId", _qcPow, planDetails);
		// The same plan details yield a flexible WI in the other load test. Strict load is forced
		// here so that the swap extension must leave the mapping unchanged.
		wi.setFieldValue(MovesField.WI_IS_STRICT_LOAD, Boolean.TRUE);
		assertTrue(wi.getWiIsStrictLoad());
		assertEquals(WiMoveKindEnum.VeslLoad, wi.getWiMoveKind());

		// The "hold" field maps directly to the N4 state.
		wi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.BYPASS);
		wi.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.SYSTEM_BYPASS);
		wi.updateWiSuspendState(WiSuspendStateEnum.NONE);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.NONE);
		wi.updateWiSuspendState(WiSuspendStateEnum.SUSPEND);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.SUSPEND);
		endHibernate();
		loadTestGroovyExtension(userContext);
		// Same reload sequence as the flexible test, so any difference in HOLD comes from the
		// strict load flag alone.
		startHibernateAtYard1111();

		// The "hold" field still maps directly to the N4 state even if the site allows swapping with bypassed WIs.
		wi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.BYPASS);
		wi.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.SYSTEM_BYPASS);
		wi.updateWiSuspendState(WiSuspendStateEnum.NONE);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.NONE);
		wi.updateWiSuspendState(WiSuspendStateEnum.SUSPEND);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.SUSPEND);

		endHibernate();
	}

	/**
	 * For discharge WIs the HOLD field maps directly to the N4 suspend state, no matter whether the site
	 * allows to swap with bypassed & system bypassed WIs.
	 *
	 * @throws BizViolation when there is a planning issue
	 */
	public void testHoldTransformationForDischargeWiWithFlexibleLoading() throws BizViolation {
		startHibernateAtYard1111();
		UserContext userContext = ContextHelper.getThreadUserContext();
		UnitPlanDetails planDetails = new UnitPlanDetails("TEST0000001", "4200", null, "210402", false);
		WorkInstruction wi = ControlLoadDischargeTestUtils.planUnitDsch("cvId", _qcPow, planDetails);
		assertFalse(wi.getWiIsStrictLoad());
		assertEquals(WiMoveKindEnum.VeslDisch, wi.getWiMoveKind());

		// The "hold" field maps directly to the N4 state.
		wi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.BYPASS);
		wi.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.SYSTEM_BYPASS);
		wi.updateWiSuspendState(WiSuspendStateEnum.NONE);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.NONE);
		wi.updateWiSuspendState(WiSuspendStateEnum.SUSPEND);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.SUSPEND);
		endHibernate();
		loadTestGroovyExtension(userContext);
		// Same reload sequence as the load tests, so any difference in HOLD comes from the
		// discharge move kind.
		startHibernateAtYard1111();

		// The "hold" field still maps directly to the N4 state even if the site allows swapping with bypassed WIs.
		wi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.BYPASS);
		wi.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.SYSTEM_BYPASS);
		wi.updateWiSuspendState(WiSuspendStateEnum.NONE);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.NONE);
		wi.updateWiSuspendState(WiSuspendStateEnum.SUSPEND);
		assertSuspendStateTransformedTo(wi, WiSuspendStateEnum.SUSPEND);

		endHibernate();
	}

	private void assertSuspendStateTransformedTo(WorkInstruction inWi, WiSuspendStateEnum inExpectedSuspendStateEnum)
			throws BizViolation {
		Map<String, Object> eciMessageMap = new HashMap<String, Object>(16);
		WorkQueue wq = inWi.getWiWorkQueue();
		// The message map is built from the WI together with its work queue, so a WI without a
		// queue cannot be checked here.
		assertNotNull("work queue cannot be null", wq);
		AutoDbWorkInstructionUtil.loadWisUpdateEciMessageMap(eciMessageMap, inWi, wq, false);
		String hold = (String) eciMessageMap.get("HOLD");
		// The expected value is encoded by the same transformer. The test therefore checks which
		// state reaches the message, not the encoding itself.
		assertEquals(_autoDbFieldTransformer.convertWiSuspendStateToAutoDb(inExpectedSuspendStateEnum), hold);
	}

	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		super.setUp();
		// Debug logging for the message map builder shows how each HOLD value was derived.
		LogUtils.setLogLevel(AutoDbWorkInstructionUtil.class, Level.DEBUG);
		startHibernateAtYard1111();
		// The tests plan their units against the vessel visit "cvId" created here.
		ControlLoadDischargeTestUtils.createTestVesselVisit("cvId", "DEEPSEA", "POPEYE");
		final Che qcChe = ControlTestUtils.initQcChe("QC64", "QC64TP");
		// Every test plans its WI at this point of work, which is looked up through the QC CHE
		// created just above.
		_qcPow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());
		endHibernate();
	}

	@Override
	@AfterTest
	protected void tearDown() throws Exception {
		super.tearDown();
		// Removes the extension loaded during the tests, using the same name and scope as
		// loadTestGroovyExtension.
		deleteTestGroovyExtension();
	}

	/**
	 * Loads the flexible load swap configuration library that allows swapping with bypassed & system bypassed WIs.
	 *
	 * @param inUserContext - user context
	 */
	private void loadTestGroovyExtension(UserContext inUserContext) {
		ExtensionTestUtils.createOrUpdateExtensionAtGivenScope(inUserContext, FrameworkExtensionTypes.LIBRARY.getTypeId(),
				ExtensionLanguageEnum.GROOVY, "FlexibleLoadSwapConfiguration",
				TestFileUtils.getFileContentsAsString(SWAP_ALLOWS_BYPASS_SYS_BYPASS_CONFIG_FILE), getScopeCoordinates(inUserContext));
	}

	/**
	 * Deletes the groovy extension created by the tests.
	 */
	private void deleteTestGroovyExtension() {
		// A session is opened only to read the thread user context. It is closed before the
		// extension is deleted.
		startHibernateAtYard1111();
		UserContext userContext = ContextHelper.getThreadUserContext();
		endHibernate();
		ExtensionTestUtils.deleteExtension(userContext, "FlexibleLoadSwapConfiguration", getScopeCoordinates(userContext), false);
	}

	/**
	 * Returns the user's scope, reduced to the first three levels when it is at the fourth level.
	 */
	private ScopeCoordinates getScopeCoordinates(UserContext inUserContext) {
		ScopeCoordinates scopeCoordinates = inUserContext.getScopeCoordinate();
		// Only a fourth-level scope is cut down to its first three levels. Any other scope is
		// returned unchanged. Creation and deletion both go through this method, so they address
		// the same scope.
		if (scopeCoordinates.getMostSpecificScopeLevel() == ScopeCoordinates.SCOPE_LEVEL_4.intValue()) {
			scopeCoordinates = new ScopeCoordinates(new Long[]{
					(Long) scopeCoordinates.getScopeLevelCoord(ScopeCoordinates.SCOPE_LEVEL_1.intValue()),
					(Long) scopeCoordinates.getScopeLevelCoord(ScopeCoordinates.SCOPE_LEVEL_2.intValue()),
					(Long) scopeCoordinates.getScopeLevelCoord(ScopeCoordinates.SCOPE_LEVEL_3.intValue())
			});
		}
		return scopeCoordinates;
	}
}
