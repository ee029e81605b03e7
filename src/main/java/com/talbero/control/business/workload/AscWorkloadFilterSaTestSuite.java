/*
 * Integration tests that install the AscWorkloadFilter Groovy source as a global library
 * extension, get an instance through the extension class provider and call its shouldExcludeMove
 * with EasyMock mocks of the candidate move, work instruction, unit visit and solver.
 * GeneralReference entries of type ASC_WORKLOAD_FILTER switch the filter's checks on. setUp
 * deletes the three entries the tests use, so each test starts without them and creates only the
 * ones it needs. All work runs inside sessions for yard 1111.
 */
package com.talbero.control.business.workload;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.GeneralReference;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.IAscSchedulerSolution;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.extension.business.Extension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.solver.IProblemSolver;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.easymock.EasyMock;

import static org.easymock.EasyMock.expect;

public class AscWorkloadFilterSaTestSuite extends BaseAscDataTestCase {

	private static final String	ASC_WORKLOAD_FILTER = "AscWorkloadFilter";

	public AscWorkloadFilterSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		// Raises logging for the workload packages so the filter's decisions show in test output
		// when an assertion fails.
		LogUtils.setLogLevel("com.talbero.control.business.workload", Level.TRACE);
		LogUtils.setLogLevel("com.talbero.extension.control.workload", Level.DEBUG);

		// Parameter entries persist between tests and would change the filter's results, so
		// leftovers are removed before each test.
		clearParamValues();
	}

	public void testExcludeForMoveStage() {

		// The flag is set in a separate session, ahead of the session that calls the filter.
		sessionForYard1111().throwIfError().invokeRunnable(() -> GeneralReference.createOrUpdate("ASC_WORKLOAD_FILTER", "EXCLUDE_DISCHARGE_ON_VESSEL", null, null, "TRUE", null, null, null, null, null));

		sessionForYard1111().throwIfError().invokeRunnable(() -> {
			ICheWorkloadFilter workloadFilter = (ICheWorkloadFilter) getWorkloadFilterExtension();
			assertNotNull(workloadFilter);

			IAscSchedulerSolution solution = EasyMock.createMock(IAscSchedulerSolution.class);

			IProblemSolver solver = EasyMock.createMock(IProblemSolver.class);

			WorkInstruction workInstruction = (WorkInstruction) EasyMock.createMock("ASC_WI", WorkInstruction.class);
			// andReturn followed by andStubReturn answers true on the first call and false on
			// every later one, so successive filter calls see a different state on the first query
			// than afterwards.
			expect(workInstruction.isBeingCarried()).andReturn(true).andStubReturn(false);
			expect(workInstruction.isCarryOrPutComplete()).andReturn(true).andStubReturn(false);
			expect(workInstruction.getWiMoveKind()).andStubReturn(WiMoveKindEnum.VeslDisch);
			// The first stage query reports CARRY_UNDERWAY and every later one COMPLETE.
			expect(workInstruction.getWiMoveStage()).andReturn(WiMoveStageEnum.CARRY_UNDERWAY).andStubReturn(WiMoveStageEnum.COMPLETE);

			WorkInstruction agvWI = (WorkInstruction) EasyMock.createMock("AGV_WI", WorkInstruction.class);
			// The AGV instruction answers CARRY_READY for exactly four calls, then CARRY_UNDERWAY
			// from then on.
			expect(agvWI.getWiMoveStage()).andReturn(WiMoveStageEnum.CARRY_READY).times(4).andStubReturn(WiMoveStageEnum.CARRY_UNDERWAY);

			LocPosition position = EasyMock.createMock(LocPosition.class);
			// Only the first call reports a vessel position, while isQcPlatformPosition answers
			// true on every call.
			expect(position.isVesselPosition()).andReturn(true).andStubReturn(false);
			expect(position.isQcPlatformPosition()).andStubReturn(true);

			UnitFacilityVisit ufv = EasyMock.createMock(UnitFacilityVisit.class);
			expect(ufv.getUfvLastKnownPosition()).andStubReturn(position);

			ICandidateMove candidateMove = (ICandidateMove) EasyMock.createMock("Candidate_Move", ICandidateMove.class);

			expect(candidateMove.hasAscMoveEntity()).andStubReturn(true);
			// The first query gets no work instruction; later queries get the ASC instruction.
			expect(candidateMove.getWorkInstruction()).andReturn(null).andStubReturn(workInstruction);
			// Two null answers come before the AGV instruction is returned.
			expect(candidateMove.getRelatedAgvWi()).andReturn(null).times(2).andStubReturn(agvWI);
			expect(candidateMove.getUfv()).andStubReturn(ufv);

			// These are default mocks, not nice ones, so after replay a call with no recorded
			// expectation fails the test instead of returning a default value.
			EasyMock.replay(position, ufv, agvWI, workInstruction, candidateMove);

			// Seven calls step through the scripted answers above: kept, excluded five times, then
			// kept. The outcomes depend on the order and number of queries the Groovy filter makes
			// on each mock, so changing that order shifts which call sees which answer.
			assertFalse(workloadFilter.shouldExcludeMove(candidateMove, solution, solver));
			assertTrue(workloadFilter.shouldExcludeMove(candidateMove, solution, solver));
			assertTrue(workloadFilter.shouldExcludeMove(candidateMove, solution, solver));
			assertTrue(workloadFilter.shouldExcludeMove(candidateMove, solution, solver));
			assertTrue(workloadFilter.shouldExcludeMove(candidateMove, solution, solver));
			assertTrue(workloadFilter.shouldExcludeMove(candidateMove, solution, solver));
			assertFalse(workloadFilter.shouldExcludeMove(candidateMove, solution, solver));

		});
	}

	public void testExcludeForMoveTime() {

		sessionForYard1111().throwIfError().invokeRunnable(() -> {

			ICheWorkloadFilter workloadFilter = (ICheWorkloadFilter) getWorkloadFilterExtension();
			assertNotNull(workloadFilter);

			IAscConfigurationProvider provider = EasyMock.createMock(IAscConfigurationProvider.class);
			// Twenty minutes in seconds: 20 × 60 = 1200.
			expect(provider.getAscInitiatedMoveTimeFrame()).andStubReturn(((int) TimeUnit.MINUTES.toSeconds(20L)));

			IAscSchedulerSolution solution = EasyMock.createMock(IAscSchedulerSolution.class);
			// The snapshot is taken as now, and the estimated move time below is measured from it.
			expect(solution.getSnapshotTime()).andStubReturn(new Date());

			IProblemSolver solver = EasyMock.createMock(IProblemSolver.class);
			expect(solver.getConfigurationProvider()).andStubReturn(provider);

			WorkInstruction workInstruction = (WorkInstruction) EasyMock.createMock("ASC_WI", WorkInstruction.class);
			expect(workInstruction.isBeingCarried()).andStubReturn(false);
			expect(workInstruction.isCarryOrPutComplete()).andStubReturn(false);
			expect(workInstruction.getWiMoveKind()).andStubReturn(WiMoveKindEnum.VeslDisch);
			expect(workInstruction.describeWi()).andStubReturn("Test_WI");

			Date testDate = new Date();
			// The estimated move time is 10 minutes after now, inside the 1200-second (20-minute)
			// frame.
			testDate = DateUtils.addMinutes(testDate, 10);

			expect(workInstruction.getValidatedEstimatedMoveTime()).andStubReturn(testDate);

			ICandidateMove candidateMove = (ICandidateMove) EasyMock.createMock("Candidate_Move", ICandidateMove.class);

			expect(candidateMove.hasAscMoveEntity()).andStubReturn(false);
			// Stubs give the same answers on every call, so only the parameter differs between the
			// two assertions.
			expect(candidateMove.getWorkInstruction()).andStubReturn(workInstruction);
			expect(candidateMove.getMovePurpose()).andStubReturn(WaMovePurposeEnum.TRANSFER_IN);


			EasyMock.replay(provider, solution, solver, workInstruction, candidateMove);

			// No EXCLUDE_EMT_* entry exists yet, because setUp cleared them, so the move is kept.
			assertFalse(workloadFilter.shouldExcludeMove(candidateMove, solution, solver));

			// The limit of 5 is set against an estimated move time 10 minutes ahead, and the same
			// move is now expected to be excluded. This works only if the same filter instance
			// reads the parameter on each call.
			GeneralReference.createOrUpdate("ASC_WORKLOAD_FILTER", "EXCLUDE_EMT_LATER_THAN", null, null, "5", null, null, null, null, null);
			assertTrue(workloadFilter.shouldExcludeMove(candidateMove, solution, solver));

		});
	}

	private static Object getWorkloadFilterExtension() {
		// The Groovy source is read from test files and created or updated as a LIBRARY extension
		// named AscWorkloadFilter at global scope.
		String groovy = TestFileUtils.getFileContentsAsString("extension/system/workload/AscWorkloadFilter.groovy");

		Extension filterExtension = ExtensionTestUtils.createOrUpdateExtensionAtGivenScopeAndReturnExtension(ContextHelper.getThreadUserContext(),
				"LIBRARY", ExtensionLanguageEnum.GROOVY, "AscWorkloadFilter", groovy, ScopeCoordinates.GLOBAL_SCOPE);

		try {
			IExtensionClassProvider extensionProvider = (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");
			// A BizViolation yields null, which each test's assertNotNull turns into a failure.
			return extensionProvider.getExtensionClassInstance(filterExtension);
		} catch (BizViolation bv) {
			return null;
		}
	}

	private void clearParamValues() {
		sessionForYard1111().throwIfError().invokeRunnable(() -> {

				// Each lookup returns null when the entry is absent, and a missing entry is
				// skipped.
				GeneralReference gref = GeneralReference.findUniqueEntryById("ASC_WORKLOAD_FILTER", "EXCLUDE_DISCHARGE_ON_VESSEL", null, null);
				if(gref != null) {
					Roastery.getHibernateApi().delete(gref);
				}


				gref = GeneralReference.findUniqueEntryById("ASC_WORKLOAD_FILTER", "EXCLUDE_EMT_EARLIER_THAN", null, null);
				if(gref != null) {
					Roastery.getHibernateApi().delete(gref);
				}


				gref = GeneralReference.findUniqueEntryById("ASC_WORKLOAD_FILTER", "EXCLUDE_EMT_LATER_THAN", null, null);
				if(gref != null) {
					Roastery.getHibernateApi().delete(gref);
				}

		});
	}

}
