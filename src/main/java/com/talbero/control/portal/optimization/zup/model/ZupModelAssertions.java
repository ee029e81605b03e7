/*
 * Checks a model for internal consistency by running the inherited collector's assertions against
 * its sets and visits. doAssertProtected first requires transfer types to form a non-empty,
 * sequentially indexed set. It then checks that the visits, which may be empty, are sequentially
 * indexed. Each visit must have its required fields, refer only to periods, moves, transfer types,
 * resource groups and workers registered in the model, and sit correctly in its chain of previous
 * and next visits.
 */
package com.talbero.control.portal.optimization.zup.model;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.zup.model.visit.IZupTransferType;
import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;
import com.talbero.control.portal.optimization.zup.model.worker.IZupWorker;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.apache.log4j.Logger;

/**
 * Class for runtime assertions on the data model to warn of inconsistency.
 */
public class ZupModelAssertions extends AssertionCollector {
	public ZupModelAssertions(IZupModel inModel) {
		_model = inModel;
	}

	protected void doAssertProtected() {
		LOGGER.debug("performing model assertions for " + _model);

		checkTransferTypes();
		checkVisits();
	}

	protected void checkTransferTypes() {
		IndexSet<IZupTransferType> transferTypes = _model.getTransferTypes();
		checkIndexSet(transferTypes, false);
	}

	protected void checkVisits() {
		IndexSet<IZupVisit> visits = _model.getVisits();
		checkIndexSet(visits, true);
		for (IZupVisit visit : visits) {
			assertNotNull("zone cannot be null", visit.getZone());
			assertNotNull("ufvGkey cannot be null", visit.getUfvGkey());
			assertNotNull("instructionGkey cannot be null", visit.getInstructionGkey());
			assertNotNull("allowedTransferTypes cannot be null", visit.getAllowedTransferTypes());
			assertNotNull("allowedResourceGroups cannot be null", visit.getAllowedResourceGroups());
			assertNotNull("preferredPeriod cannot be null", visit.getPreferredPeriod());
			assertNotNull("move cannot be null", visit.getMove());
			assertNotNull("movePurpose cannot be null", visit.getWaMovePurpose());
			assertNotNull("cheKind cannot be null", visit.getCheKind());
			assertNotNull("visitDirection cannot be null", visit.getVisitDirection());

			// containsReference tests membership in the model's own sets, so a visit pointing to a
			// period or move that was never added fails here.
			assertTrue("unknown period", _model.getPeriods().containsReference(visit.getPreferredPeriod()));
			assertTrue("unrecognized move", _model.getMoves().containsReference(visit.getMove()));

			IZupVisit nextVisit = visit.getNextVisitMaybeNull();
			if (nextVisit != null) {
				assertTrue("nextVisit is unknown", _model.getVisits().containsReference(nextVisit));
				// assertSame requires the linked visit to share the very same move instance, not
				// merely an equal one.
				assertSame("nextVisit belongs to different move", visit.getMove(), nextVisit.getMove());
			}
			IZupVisit prevVisit = visit.getPreviousVisitMaybeNull();
			if (prevVisit != null) {
				assertTrue("prevVisit is unknown", _model.getVisits().containsReference(prevVisit));
				assertSame("prevVisit belongs to different move", visit.getMove(), prevVisit.getMove());
			}

			// Counting the matches makes a visit flagged as two kinds, or as none, fail. For
			// example, isEntry and isExit both true gives matched 2.
			int matched = 0;
			if (visit.isEntry()) {
				matched++;
				checkVisitEntry(visit);
			}
			if (visit.isExit()) {
				matched++;
				checkVisitExit(visit);
			}
			if (visit.isIntraZone()) {
				matched++;
				checkVisitIntrazone(visit);
			}
			assertEquals("visit must match exactly one: entry, exit, intrazone", 1, matched);
			
			//	Check Allowed Visit Types
			for (IZupTransferType transferTypes : visit.getAllowedTransferTypes()) {
				assertTrue("unknown visit type", _model.getTransferTypes().containsReference(transferTypes));
			}

			//	Check preferredTransferType
			IZupTransferType preferredTransferType = visit.getPreferredTransferType();
			assertNotNull("preferredTransferType cannot be null", preferredTransferType);
			assertTrue("unknown trnasfer type", _model.getTransferTypes().containsReference(preferredTransferType));
			// The preferred transfer type must be both registered in the model and allowed by the
			// visit; the preferred resource group below follows the same rule.
			assertTrue("preferredTransferType not allowed", visit.isTransferTypeAllowed(preferredTransferType));
					
			//	Check Allowed Resource Groups
			IZupResourceGroup preferredResourceGroup = visit.getPreferredResourceGroup();
			assertNotNull("preferredResourceGroup cannot be null", preferredResourceGroup);
			assertTrue("unknown resource group", _model.getResourceGroups().containsReference(preferredResourceGroup));
			assertTrue("preferredResourceGroup not allowed", visit.isResourceGroupAllowed(preferredResourceGroup));

			CheKindEnum cheKind = visit.getCheKind();

			for (IZupResourceGroup resourceGroup : visit.getAllowedResourceGroups()) {
				assertTrue("unknown resource group", _model.getResourceGroups().containsReference(resourceGroup));
				// Every allowed resource group must carry the visit's CHE kind, so one failure is
				// recorded for each allowed group whose kind differs.
				assertEquals(
						"allowed resource group must match cheKindEnum",
						cheKind,
						resourceGroup.getCheKindEnum());
			}
			
			// A worker is optional, but when present it must be registered and its resource group
			// must be one the visit allows.
			IZupWorker worker = visit.getWorkerIfKnown();
			if (worker != null) {
				assertTrue("unknown worker " + worker.getNameKey(), _model.getWorkers().containsReference(worker));
				assertTrue("visit " + visit.getNameKey() + " has a worker " + worker.getNameKey() + ", but does not support resource group "
						+ worker.getResourceGroup(),
						visit.isResourceGroupAllowed(worker.getResourceGroup()));
			}
			
		}
	}

	/**
	 * The previous visit's zone is compared with equals, but the next one with identity, so the
	 * paired exit must hold the very same zone object as its entry.
	 */
	protected void checkVisitEntry(IZupVisit inVisit) {
		IZupVisit previousVisit = inVisit.getPreviousVisitMaybeNull();
		if (previousVisit != null) {
			assertFalse("previous visit must be in a different zone", inVisit.getZone().equals(previousVisit.getZone()));
		}
		IZupVisit nextVisit = inVisit.getNextVisitMaybeNull();
		if (nextVisit != null) {
			assertTrue("entry must be followed by exit", nextVisit.isExit());
			assertSame("exit visit must be in the same zone", inVisit.getZone(), nextVisit.getZone());
		}
	}

	/**
	 * Mirrors the entry check: the preceding entry must hold the same zone instance, while the
	 * following visit only needs a zone that is not equal.
	 */
	protected void checkVisitExit(IZupVisit inVisit) {
		IZupVisit previousVisit = inVisit.getPreviousVisitMaybeNull();
		if (previousVisit != null) {
			assertTrue("exit must be preceded by entry", previousVisit.isEntry());
			assertSame("entry visit must be in the same zone", inVisit.getZone(), previousVisit.getZone());
		}
		IZupVisit nextVisit = inVisit.getNextVisitMaybeNull();
		if (nextVisit != null) {
			assertFalse("next visit must be in a different zone", inVisit.getZone().equals(nextVisit.getZone()));
		}
	}

	protected void checkVisitIntrazone(IZupVisit inVisit) {
	}

	protected void checkMoves() {

	}

	protected void checkWorkers() {
		IndexSet<IZupWorker> workers = _model.getWorkers();
		checkIndexSet(workers, true);
	}

	/**
	 * inAllowEmpty decides only whether an empty set fails. The index check walks the set in
	 * iteration order, expecting the base index first and one more for each later element; for
	 * example, base 1 with three elements requires indexes 1, 2 and 3.
	 */
	protected void checkIndexSet(IndexSet<? extends IIndexableObject> inSet, boolean inAllowEmpty) {
		String name = inSet.getName();
		if (!inAllowEmpty) {
			assertFalse("index set should not be empty " + name, inSet.isEmpty());
		}
		int expectedIndex = inSet.getBaseIndex();
		for (IIndexableObject o : inSet) {
			assertNotNull("null name key in " + name, o.getNameKey());
			assertNotNull("null primary key " + name, o.getGkey());
			// The post-increment compares against the current expected value and then advances it,
			// so a single gap also fails every later element: indexes 1, 3, 4 fail at both 3 and
			// 4.
			assertEquals("indexed objects must appear in sequential order " + name, expectedIndex++, o.getIndex());
		}
	}

	private final IZupModel _model;
	private static final Logger LOGGER = Logger.getLogger(ZupModelAssertions.class);
}
