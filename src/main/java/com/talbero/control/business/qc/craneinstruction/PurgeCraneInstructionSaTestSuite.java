/*
 * Checks that the crane instruction purge query leaves instructions alone while their vessel visit
 * is active, and removes them once the visit is COMPLETE or DEPARTED. setUp makes sure a named
 * work queue exists, and each test creates dummy instructions that point at visit OOLVV01 and that
 * queue. Creating data, running the purge and counting rows each happen in their own session
 * opened by startHibernateAtYard1111 and closed by endHibernate. The purge step runs only the
 * crane instruction entry among the queries from ControlPurgeManager.
 */
package com.talbero.control.business.qc.craneinstruction;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.control.ControlField;
import com.talbero.control.business.ControlPurgeManager;
import com.talbero.control.business.atoms.CraneInstructionStatusEnum;
import com.talbero.control.business.model.CraneInstruction;
import com.talbero.framework.business.model.PurgeQuery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PurgeCraneInstructionSaTestSuite extends BaseCraneInstructionTestCase {

	/**
	 * Every dummy instruction is tied to this queue, so it has to exist before any test creates
	 * instructions.
	 */
	private static final String WQ_NAME = "85388";

	public PurgeCraneInstructionSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		EventBusTestUtils.setEventDistribution(false);
		startHibernateAtYard1111();
		// Find-or-create reuses the queue if an earlier setUp already made it, rather than adding
		// another.
		WorkQueue.findOrCreateWorkQueue(getYrd1111().getYrdGkey(), WQ_NAME);
		endHibernate();
	}

	public void testPurgeCiWithActiveVisitPhase() throws BizViolation {
		startHibernateAtYard1111();

		CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL, "OOLVV01");
		assertTrue("Expecting the visit to be in active phase", cv.isVisitPhaseActive());

		// Handles to the first and fourth instructions are kept so their status can be changed
		// later, after the first purge.
		CraneInstruction ci1 = createDummyCraneInstruction(cv);
		createDummyCraneInstruction(cv);
		createDummyCraneInstruction(cv);
		CraneInstruction ci4 = createDummyCraneInstruction(cv);
		createDummyCraneInstruction(cv);
		endHibernate();

		// Ensures visit phase is active - 5 CI exists for visit
		assertCiCount(5);

		// Ensures nothing is deleted
		runPurgeForCraneInstruction();
		// The purge ran while the visit was active, so all five instructions are still there.
		assertCiCount(5);

		startHibernateAtYard1111();

		// Completed CI 1 and 4
		updateCraneInstruction(ci1.getCiGkey(), CraneInstructionStatusEnum.COMPLETE);
		// These changes go through hydrate and setFieldValue inside the session opened above. The
		// next purge shows that a COMPLETE instruction on an active visit is still kept.
		updateCraneInstruction(ci4.getCiGkey(), CraneInstructionStatusEnum.COMPLETE);

		endHibernate();

		// Ensures nothing is deleted even if the ci is completed
		runPurgeForCraneInstruction();
		assertCiCount(5);
	}

	public void testPurgeCiForCompleteCv() throws BizViolation {
		startHibernateAtYard1111();

		CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL, "OOLVV01");
		assertTrue("Expecting the visit to be in active phase", cv.isVisitPhaseActive());

		createDummyCraneInstruction(cv);
		createDummyCraneInstruction(cv);
		endHibernate();

		// Ensures visit phase is active - 2 CI exists for visit
		assertCiCount(2);

		//Update the visit phase to COMPLETE
		startHibernateAtYard1111();
		// cv was loaded in a session that has since been ended, so it is loaded again by gkey
		// before its phase changes.
		cv = CarrierVisit.hydrate(cv.getCvGkey());
		cv.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.COMPLETE);
		endHibernate();

		// Ensure the CI got deleted upon visit completion
		runPurgeForCraneInstruction();
		// A count of 0 means both instructions on the completed visit matched the purge query.
		assertCiCount(0);
	}

	public void testPurgeCiForDepartedCv() throws BizViolation {
		startHibernateAtYard1111();

		CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL, "OOLVV01");
		assertTrue("Expecting the visit to be in active phase", cv.isVisitPhaseActive());

		createDummyCraneInstruction(cv);
		createDummyCraneInstruction(cv);
		endHibernate();

		// Ensures visit phase is active - 2 CI exists for visit
		assertCiCount(2);

		//Update the visit phase to DEPARTED
		startHibernateAtYard1111();
		cv = CarrierVisit.hydrate(cv.getCvGkey());
		// DEPARTED is also outside the active phase, so the purge is expected to remove the
		// instructions as it does for COMPLETE.
		cv.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.DEPARTED);
		endHibernate();

		// Ensure the CI got deleted upon visit departure
		runPurgeForCraneInstruction();
		assertCiCount(0);
	}

	/**
	 * This only finds the queue and creates nothing, so it relies on setUp having run.
	 */
	private static WorkQueue getWorkqueue() {
		WorkQueue wq = WorkQueue.findWorkQueue(WQ_NAME);
		assertNotNull("Work queue should not be null", wq);
		return wq;
	}

	/**
	 * The caller must already have a session open. The slot location id and gkey come from the
	 * visit, and those fields tie the instruction to it.
	 */
	private static CraneInstruction createDummyCraneInstruction(CarrierVisit inCv) {
		CraneInstruction craneInstruction = new CraneInstruction();
		craneInstruction.setFieldValue(ControlField.CI_SLOT_LOC_ID, inCv.getCvId());
		craneInstruction.setFieldValue(ControlField.CI_SLOT_LOC_GKEY, inCv.getCvGkey());
		craneInstruction.setFieldValue(ControlField.CI_SLOT_NAME, "DUMMY");
		craneInstruction.setFieldValue(ControlField.CI_WORK_QUEUE, getWorkqueue().getWqGkey());
		HibernateApi.getInstance().save(craneInstruction);
		return craneInstruction;
	}

	private void runPurgeForCraneInstruction() {
		startHibernateAtYard1111();

		ControlPurgeManager controlPurgeManager = new ControlPurgeManager();
		// The purge queries are built for the current thread user and the current time. Only one
		// entry is used from the returned map.
		Map<String, PurgeQuery> purgeQueries = controlPurgeManager.getPurgeQueries(ContextHelper.getThreadUserContext(), ArgoUtils.timeNowMillis());
		DomainQuery craneInstructionDq = purgeQueries.get("ControlPurgeCraneInstruction").getDomainQuery();
		assertNotNull("CraneInstruction Domain query should not be null", craneInstructionDq);
		// Every row the domain query matches is deleted. Nothing else in the map is run.
		HibernateApi.getInstance().deleteByDomainQuery(craneInstructionDq);

		endHibernate();
	}

	/**
	 * Each count uses a new session, so it sees what the earlier sessions wrote.
	 */
	private void assertCiCount(int inExpectedCount) {
		startHibernateAtYard1111();
		assertCraneInstructionCount(inExpectedCount);
		endHibernate();
	}

	/**
	 * If the instruction is not found or the status is null, nothing is changed. The caller must
	 * have a session open.
	 */
	private static void updateCraneInstruction(Long inCiGkey, CraneInstructionStatusEnum inNewStatus) {
		CraneInstruction ci = CraneInstruction.hydrate(inCiGkey);
		if (ci != null && inNewStatus != null) {
			ci.setFieldValue(ControlField.CI_STATUS, inNewStatus);
		}
	}

}
