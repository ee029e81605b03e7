package com.talbero.control.integration.autodb.autotruck;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.control.integration.autodb.AutoDbTwinVesselDischargeJobExecutionSaTestSuite;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerSolveContext;
import com.talbero.yard.business.model.StackBlock;

import java.io.File;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Auto DB Twin Yb Vessel Discharge SA Test
 */

public class TwinVesselDischargeJobExecutionSaTestSuite extends AutoDbTwinVesselDischargeJobExecutionSaTestSuite {

	/**
	 * Transfer zone name used for both destination blocks; the slot strings below embed "02CL", so
	 * change them together.
	 */
	static final String CLTZ_NAME = "02CL";

	static final String AUTODB_ASC_CLTZ_SLOT = "CLTP.02CL.1.013.1";
	/**
	 * Unit 2 lands one tier above unit 1 in the same bin (".013.1" for unit 1, ".013.2" here),
	 * matching the tier + 1 position built in resetTestData.
	 */
	static final String AUTODB_ASC_UNIT_2_YARD_SLOT = "YARD.02ASC.7.013.2";
	static final String AUTODB_AGV_CLTZ_SLOT = "CLTP.02CL.1.014";

	static final String SYSTEM_TZ_DECKER_STRATEGY_FILE = "extension/system/TransferZoneDeckerDefaultSolveStrategy.groovy";
	static final String SYSTEM_TZ_DECKER_CONFIG_PROVIDER_FILE = "extension/system/TransferZoneDeckerDefaultConfigurationProvider.groovy";
	static final String SYSTEM_TZ_DECKER_DATA_PROVIDER_EXT_NAME = "TransferZoneDeckerDefaultDataProvider";
	static final String TEST_TZDECKER_DATA_PROVIDER_FILE = "test/extension/groovy/TzDeckerNoTwinDeckingRequiredDataProvider.groovy";

	static final String TZ_DECKER_TYPE = "TZ_DECKER";

	public TwinVesselDischargeJobExecutionSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@SuppressWarnings("EmptyTryBlock")
	@Override
	public void testTwinDischarge() throws BizViolation {
		// Returns without running anything when no autodb adapter types are configured, so the
		// test passes vacuously in that setup.
		failIfNoAutoDbOrTeamsEci();
		if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb")) {
			return;
		}
		// Load up the TZDecker configuration so we don't have a harness failure.  This fake configuration will leave us working as before
		// without TZDecker involvement
		try {
			// The field is assigned only if loading succeeds, so the finally block deletes only an
			// override that was actually created.
			_tzDeckerProblemSolutionOverride = loadTzDeckerOverride();
			super.testTwinDischarge();
		} finally {
			if (_tzDeckerProblemSolutionOverride != null) {
				OptimizationTestUtils.deleteProblemSolution(getTestUserContextAtYrd1111(), _tzDeckerProblemSolutionOverride);
				// Cleared so a later test in this instance never deletes the same solution twice.
				_tzDeckerProblemSolutionOverride = null;
			}
		}
	}

	@SuppressWarnings("EmptyTryBlock")
	@Override
	public void testTwinDischargeBentoViaBgndJob() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();
		if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb")) {
			return;
		}
		// Load up the TZDecker configuration so we don't have a harness failure.  This fake configuration will leave us working as before
		// without TZDecker involvement
		try {
			_tzDeckerProblemSolutionOverride = loadTzDeckerOverride();
			super.testTwinDischargeBentoViaBgndJob();
		} finally {
			if (_tzDeckerProblemSolutionOverride != null) {
				OptimizationTestUtils.deleteProblemSolution(getTestUserContextAtYrd1111(), _tzDeckerProblemSolutionOverride);
				_tzDeckerProblemSolutionOverride = null;
			}
		}
	}

	@Override
	protected void resetTestData() throws BizViolation {
		changeModelForYard1111("AtrTwVd");

		sessionForYard1111(getEciUserContext()).invokeRunnable(() -> {

			ControlTestUtils.purgeAllAhts(); // Automation threads tests, so get rid of the AHTs
			// rebuild all the test data
			_dschData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
			// The destination blocks have no transfer zone names while reset() rebuilds the data;
			// the CLTZ name is applied only afterwards.
			_dschData.setDest1AscBlockTzName(null);
			_dschData.setDest2AscBlockTzName(null);
			_dschData.reset();
			// but make those twin discharge data have transfer zone blocks
			_dschData.setDest1AscBlockTzName(CLTZ_NAME);
			_dschData.setDest2AscBlockTzName(CLTZ_NAME);

			// Beef up the cl tz so we don't select it out of sequence (no ecn after dsch standing in the way)
			StackBlock clTz = ControlTestUtils.initClTranstainerTz(_dschData.getDest1AscBlockName(), _dschData.getPutChe1(), CLTZ_NAME, new WiMoveKindEnum[] { WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch });
			clTz.updateStkblkDirection(BasicVesselTwinDschJobTestData.DEFAULT_BLOCK_DIRECTION);

			ControlTestUtils.layoutYardWithBollards();

			ControlTestUtils.convertToAutoTruck(_dschData.getCarryChe());
			ArgoTestUtil.setTRKSSQEcParameter("2");
			// Change _ufv2 to carry wi2, and make 2 positions be attached to the ucc.  hard code to the next tier over
			LocPosition wi1pos = _dschData.getCarryWi1().getWiToPosition();
			// Same bin as unit 1, one tier higher, sized by ufv2's length; for example, tier 1 for
			// wi1 gives tier 2 here.
			LocPosition wi2pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), wi1pos.getPosBin(), null, _dschData.getUfv2().getBasicLength(), wi1pos.getPosTier() + 1);
			// Change the old UfvWi2 position to be the same as what we want to be the fetch destination
			_dschData.getCarryWi2().updatePosition(wi2pos);
			// Destination 2 must match wi2's new slot, or the yard slot asserted for unit 2 will
			// not agree.
			_dschData.setDestination2(wi2pos.getPosSlot());

			// Both work instructions are flagged for twin fetch so one laden AGV move carries both
			// units, as checkAutoDbAgvOrders expects.
			_dschData.getCarryWi1().updateWiTwinIntendedFetch(true);
			_dschData.getCarryWi2().updateWiTwinIntendedFetch(true);
		}).throwIfError();

	}

	private ProblemSolution loadTzDeckerOverride() {
		// Uses the system strategy and configuration provider, but swaps in the test data provider
		// in place of the system one.
		return (ProblemSolution) sessionForYard1111().invokeCallable(() -> {
			// A RuntimeException here bails out before the new problem definition is loaded
			ExtensionTestUtils.findAndValidateExtension(SYSTEM_TZ_DECKER_DATA_PROVIDER_EXT_NAME, ScopeCoordinates.GLOBAL_SCOPE);
			return AutomationTestUtils.loadProblemDefinitionInActiveSession(new File(SYSTEM_TZ_DECKER_STRATEGY_FILE), new File(TEST_TZDECKER_DATA_PROVIDER_FILE),
					new File(SYSTEM_TZ_DECKER_CONFIG_PROVIDER_FILE), TZ_DECKER_TYPE, SlotChoiceCompletionEvent.class.getName(), TransferZoneDeckerSolveContext.class.getName());
		}).throwIfError().getResult();
	}

	@Override
	protected void checkAutoDbAscOrders() throws BizViolation {
		// Both ASC orders start from the same transfer zone slot and differ only in the yard tier
		// they finish at.
		getEciAssertionHelper().assertAscOrderCompleted(_putAscDsch1WaGkey, "ASC02", "TEST0000021",
				AUTODB_ASC_CLTZ_SLOT, "YARD.02ASC.7.013.1", "HIGHROW", Integer.parseInt("1"));

		getEciAssertionHelper().assertAscOrderCompleted(_putAscDsch2WaGkey, "ASC02", "TEST0000022",
				AUTODB_ASC_CLTZ_SLOT, AUTODB_ASC_UNIT_2_YARD_SLOT, "HIGHROW", Integer.parseInt("3"));
	}

	@Override
	protected void checkAutoDbAscCommands() throws BizViolation {
		getEciAssertionHelper().assertAscCommandCompleted(_putAscDsch1WaGkey, "ASC02", "TEST0000021", AUTODB_ASC_CLTZ_SLOT, null);
		getEciAssertionHelper().assertAscCommandCompleted(_putAscDsch2WaGkey, "ASC02", "TEST0000022", AUTODB_ASC_CLTZ_SLOT, null);
	}

	@Override
	protected void checkAutoDbAgvOrders() throws BizViolation {
		getEciAssertionHelper().assertAgvOrderCompleted(_unladenAgvDschWaGkey, "AGV01", "RECEIVE", null, null, "UNKNOWN",
				null, null, null, "UNKNOWN", null, "QCTP.QC102", getWqNameFromWiGkey(_dschData.getCarryWi1Gkey()));
		// A single DELIVER order lists both units, wi1 as "F" and wi2 as "R", going to the AGV
		// transfer zone slot.
		getEciAssertionHelper().assertAgvOrderCompleted(_ladenAgvDsch1WaGkey, "AGV01", "DELIVER", "TEST0000021",
				(Long) _dschData.getCarryWi1Gkey(), "HIGHROW", "F",
				"TEST0000022",
				(Long) _dschData.getCarryWi2Gkey(), "HIGHROW", "R",
				AUTODB_AGV_CLTZ_SLOT, getWqNameFromWiGkey(_dschData.getCarryWi2Gkey()));
	}

	@Override
	protected void checkAutoDbAgvCommands() throws BizViolation {
		getEciAssertionHelper().assertAgvCommandCompleted(_unladenAgvDschWaGkey, "AGV01", "RECEIVE", null, null, "QCTP.QC102");
		getEciAssertionHelper().assertAgvCommandCompleted(_ladenAgvDsch1WaGkey, "AGV01", "DELIVER", "TEST0000021",
					"TEST0000022", AUTODB_AGV_CLTZ_SLOT);
	}

	private static final Category LOGGER = Logger.getLogger(TwinVesselDischargeJobExecutionSaTestSuite.class);

	static {
		// Fixed at class load, so this level overrides any external logging configuration for this
		// class.
		LOGGER.setLevel(Level.INFO);
	}

	private ProblemSolution _tzDeckerProblemSolutionOverride;

}
