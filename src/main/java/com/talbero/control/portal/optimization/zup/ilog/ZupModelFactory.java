/*
 * Builds fixed test scenarios of the planner model. Each public factory makes a fresh
 * ZupModelBuilder, adds resource groups, zones and periods through the helpers in that order, adds
 * visits, and returns builder.build(). The helpers return their entities as lists in creation
 * order, so the factories pick a group, zone or period by index. Visit numbers start at 1 and are
 * reused as the move number and as the unit and instruction keys. Shared shapes live in
 * visitsPreferringOnePeriod and visitsWithFirstCommitted.
 */
package com.talbero.control.portal.optimization.zup.ilog;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.model.move.IZupMove;
import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.visit.BasicZupVisit;
import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;
import com.talbero.control.portal.optimization.zup.model.visit.VisitDirection;
import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;
import com.talbero.control.portal.optimization.zup.model.worker.IZupWorker;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the small Zone Use Planner models that the model test suites solve with the light solver.
 * <p/>
 * Every model is made with a {@link ZupModelBuilder}, so it passes the model assertions: periods are
 * back-to-back 6-hour blocks from now, resource groups are ASC groups, and each visit has its own move
 * (an entry into its zone) unless a scenario needs visits of one move. The shapes (how many resource
 * groups, zones, periods and visits, and which period and group each visit prefers) are the ones the
 * suites assert on.
 */
public final class ZupModelFactory {

	/**
	 * The class holds only static factories, so no instance is ever made.
	 */
	private ZupModelFactory() {
	}

	/**
	 * @return one resource group, one zone, one period and one visit preferring it
	 */
	public static IZupModel oneVisit() throws AssertionCollectorException {
		// The preferred period number is 1-based, so 1 selects index 0 of the single period.
		return visitsPreferringOnePeriod(1, 1, 1);
	}

	/**
	 * @return one resource group, one zone, one period and two visits preferring it
	 */
	public static IZupModel twoVisits() throws AssertionCollectorException {
		return visitsPreferringOnePeriod(1, 2, 1);
	}

	/**
	 * @return one resource group, four zones, one period and one visit in each zone
	 */
	public static IZupModel multipleZones() throws AssertionCollectorException {
		final ZupModelBuilder builder = new ZupModelBuilder();
		// The helper returns groups in creation order, so index 0 is the group named "ASC1".
		final IZupResourceGroup resourceGroup = addResourceGroups(builder, 1).get(0);
		final List<IZupZone> zones = addZones(builder, 4);
		final IZupPeriod period = addPeriods(builder, 1).get(0);
		// Numbering starts at 1 and rises once per zone, so ZONE1 to ZONE4 get visits 1 to 4. Each
		// number is also that visit's move number, so every move gets a distinct number.
		long number = 1;
		for (IZupZone zone : zones) {
			addVisitOfItsOwnMove(builder, number++, zone, period, resourceGroup);
		}
		return builder.build();
	}

	/**
	 * @return four resource groups, one zone, one period and one visit for each group, allowing that group only
	 */
	public static IZupModel multipleResourceGroups() throws AssertionCollectorException {
		final ZupModelBuilder builder = new ZupModelBuilder();
		// Each visit below passes a single group, which is then both its preferred group and its
		// only allowed group.
		final List<IZupResourceGroup> resourceGroups = addResourceGroups(builder, 4);
		final IZupZone zone = addZones(builder, 1).get(0);
		final IZupPeriod period = addPeriods(builder, 1).get(0);
		long number = 1;
		for (IZupResourceGroup resourceGroup : resourceGroups) {
			addVisitOfItsOwnMove(builder, number++, zone, period, resourceGroup);
		}
		return builder.build();
	}

	/**
	 * @return one resource group, one zone, four periods and one visit preferring each period
	 */
	public static IZupModel multiplePeriods() throws AssertionCollectorException {
		final ZupModelBuilder builder = new ZupModelBuilder();
		final IZupResourceGroup resourceGroup = addResourceGroups(builder, 1).get(0);
		final IZupZone zone = addZones(builder, 1).get(0);
		// All four periods come from one addPeriods call, so they are consecutive, and visit n
		// prefers the n-th of them.
		final List<IZupPeriod> periods = addPeriods(builder, 4);
		long number = 1;
		for (IZupPeriod period : periods) {
			addVisitOfItsOwnMove(builder, number++, zone, period, resourceGroup);
		}
		return builder.build();
	}

	/**
	 * @return one resource group, one zone, three periods and two visits preferring the first two periods, so
	 * the last period gets no visit
	 */
	public static IZupModel unallocatedPeriod() throws AssertionCollectorException {
		final ZupModelBuilder builder = new ZupModelBuilder();
		final IZupResourceGroup resourceGroup = addResourceGroups(builder, 1).get(0);
		final IZupZone zone = addZones(builder, 1).get(0);
		final List<IZupPeriod> periods = addPeriods(builder, 3);
		// Only indexes 0 and 1 are used, so the third period (index 2) has no preferring visit.
		addVisitOfItsOwnMove(builder, 1, zone, periods.get(0), resourceGroup);
		addVisitOfItsOwnMove(builder, 2, zone, periods.get(1), resourceGroup);
		return builder.build();
	}

	/**
	 * @return one resource group, one zone, two periods and one visit preferring the second period, so the
	 * first period gets no visit
	 */
	public static IZupModel emptyFirstPeriod() throws AssertionCollectorException {
		final ZupModelBuilder builder = new ZupModelBuilder();
		final IZupResourceGroup resourceGroup = addResourceGroups(builder, 1).get(0);
		final IZupZone zone = addZones(builder, 1).get(0);
		final List<IZupPeriod> periods = addPeriods(builder, 2);
		// Index 1 is the second of the two periods; index 0 is left with no preferring visit.
		addVisitOfItsOwnMove(builder, 1, zone, periods.get(1), resourceGroup);
		return builder.build();
	}

	/**
	 * @return one resource group with one worker, one zone, one period and one visit already committed to
	 * that worker
	 */
	public static IZupModel oneVisitOneCommitted() throws AssertionCollectorException {
		return visitsWithFirstCommitted(1);
	}

	/**
	 * @return one resource group with one worker, one zone, one period and two visits, the first of them
	 * already committed to that worker
	 */
	public static IZupModel twoVisitsOneCommitted() throws AssertionCollectorException {
		return visitsWithFirstCommitted(2);
	}

	/**
	 * @return four resource groups, one zone, one period and four visits; each visit prefers its own group
	 * and also allows the next one
	 */
	public static IZupModel multipleAllowedResourceGroups() throws AssertionCollectorException {
		final ZupModelBuilder builder = new ZupModelBuilder();
		final List<IZupResourceGroup> resourceGroups = addResourceGroups(builder, 4);
		final IZupZone zone = addZones(builder, 1).get(0);
		final IZupPeriod period = addPeriods(builder, 1).get(0);
		for (int i = 0; i < resourceGroups.size(); i++) {
			// The visit number is i + 1 because the loop index is 0-based. The modulo wraps the
			// second group, so for i = 3 with four groups the next index is 0, and visit 4 prefers
			// ASC4 and also allows ASC1.
			addVisitOfItsOwnMove(builder, i + 1, zone, period, resourceGroups.get(i),
					resourceGroups.get((i + 1) % resourceGroups.size()));
		}
		return builder.build();
	}

	/**
	 * @return one resource group, two zones, one period and no visit
	 */
	public static IZupModel noVisit() throws AssertionCollectorException {
		final ZupModelBuilder builder = new ZupModelBuilder();
		// The returned lists are discarded. The group, zones and period stay registered in the
		// builder, so the model has them but no visits.
		addResourceGroups(builder, 1);
		addZones(builder, 2);
		addPeriods(builder, 1);
		return builder.build();
	}

	/**
	 * @return one resource group, one zone, three periods and four visits all preferring the first period
	 */
	public static IZupModel excessDemandFirst() throws AssertionCollectorException {
		// The preferred period is 1-based: 1 selects index 0, the earliest of the three periods.
		return visitsPreferringOnePeriod(3, 4, 1);
	}

	/**
	 * @return one resource group, one zone, three periods and four visits all preferring the middle period
	 */
	public static IZupModel excessDemandMid() throws AssertionCollectorException {
		// Preferred period 2 selects index 1, the middle of three.
		return visitsPreferringOnePeriod(3, 4, 2);
	}

	/**
	 * @return one resource group, one zone, three periods and four visits all preferring the last period
	 */
	public static IZupModel excessDemandLast() throws AssertionCollectorException {
		// Preferred period 3 selects index 2, the last of three.
		return visitsPreferringOnePeriod(3, 4, 3);
	}

	/**
	 * @return one resource group, one zone, three periods and four visits all preferring the middle period,
	 * more than a zone capacity of two or three takes in one period
	 */
	public static IZupModel excessDemandZone() throws AssertionCollectorException {
		// The arguments match excessDemandMid, so both methods build models of the same shape.
		return visitsPreferringOnePeriod(3, 4, 2);
	}

	/**
	 * @return two resource groups, one zone, three periods and three visits for each group, all preferring the
	 * middle period
	 */
	public static IZupModel excessDemandZoneWithMultipleResourceGroups() throws AssertionCollectorException {
		final ZupModelBuilder builder = new ZupModelBuilder();
		final List<IZupResourceGroup> resourceGroups = addResourceGroups(builder, 2);
		final IZupZone zone = addZones(builder, 1).get(0);
		// Index 1 of three is the middle period. The other two periods stay in the model but no
		// visit prefers them.
		final IZupPeriod period = addPeriods(builder, 3).get(1);
		// The counter is not reset between groups. ASC1 gets visits 1 to 3 and ASC2 gets visits 4
		// to 6, so no move number repeats.
		long number = 1;
		for (IZupResourceGroup resourceGroup : resourceGroups) {
			for (int i = 0; i < 3; i++) {
				addVisitOfItsOwnMove(builder, number++, zone, period, resourceGroup);
			}
		}
		return builder.build();
	}

	/**
	 * @return one resource group, two zones, three periods and three visits in each zone, all preferring the
	 * middle period
	 */
	public static IZupModel excessDemandMultipleZones() throws AssertionCollectorException {
		final ZupModelBuilder builder = new ZupModelBuilder();
		final IZupResourceGroup resourceGroup = addResourceGroups(builder, 1).get(0);
		final List<IZupZone> zones = addZones(builder, 2);
		// Both zones share the middle period.
		final IZupPeriod period = addPeriods(builder, 3).get(1);
		// The counter runs on across zones: ZONE1 gets visits 1 to 3 and ZONE2 gets 4 to 6.
		long number = 1;
		for (IZupZone zone : zones) {
			for (int i = 0; i < 3; i++) {
				addVisitOfItsOwnMove(builder, number++, zone, period, resourceGroup);
			}
		}
		return builder.build();
	}

	/**
	 * @return two resource groups, one zone, three periods and two visits preferring the middle period; both
	 * visits allow both groups, the first preferring the first group and the second the second group
	 */
	public static IZupModel twoVisitsThreePeriods() throws AssertionCollectorException {
		final ZupModelBuilder builder = new ZupModelBuilder();
		final List<IZupResourceGroup> resourceGroups = addResourceGroups(builder, 2);
		final IZupZone zone = addZones(builder, 1).get(0);
		final IZupPeriod period = addPeriods(builder, 3).get(1);
		// The first group passed is the preferred one, so visit 1 prefers ASC1 and visit 2 prefers
		// ASC2, and each also allows the other group.
		addVisitOfItsOwnMove(builder, 1, zone, period, resourceGroups.get(0), resourceGroups.get(1));
		addVisitOfItsOwnMove(builder, 2, zone, period, resourceGroups.get(1), resourceGroups.get(0));
		return builder.build();
	}

	/**
	 * @return one resource group, one zone, five periods and two visits preferring the middle period
	 */
	public static IZupModel twoVisits5Periods() throws AssertionCollectorException {
		return visitsPreferringOnePeriod(5, 2, 3);
	}

	/**
	 * @return one resource group, one zone, three periods and two visits preferring the first period
	 */
	public static IZupModel twoVisits3Periods() throws AssertionCollectorException {
		return visitsPreferringOnePeriod(3, 2, 1);
	}

	/**
	 * @return one resource group, one zone, three periods and three visits preferring the first period
	 */
	public static IZupModel threeVisits3Periods() throws AssertionCollectorException {
		return visitsPreferringOnePeriod(3, 3, 1);
	}

	/**
	 * @return two resource groups, one zone, two periods and two visits preferring the first period that
	 * allow the first resource group only
	 */
	public static IZupModel precedence2VisitsCannotAllocate() throws AssertionCollectorException {
		final ZupModelBuilder builder = new ZupModelBuilder();
		// Two groups are added but only the first is kept. ASC2 exists in the model, but no visit
		// allows it.
		final IZupResourceGroup resourceGroup = addResourceGroups(builder, 2).get(0);
		final IZupZone zone = addZones(builder, 1).get(0);
		// Index 0 of the two periods is the earlier one, and both visits prefer it.
		final IZupPeriod period = addPeriods(builder, 2).get(0);
		addVisitOfItsOwnMove(builder, 1, zone, period, resourceGroup);
		addVisitOfItsOwnMove(builder, 2, zone, period, resourceGroup);
		return builder.build();
	}

	/**
	 * @return one resource group, two zones, two periods and one move leaving the first zone for the second:
	 * its exit from the first zone and its entry into the second, both preferring the first period
	 */
	public static IZupModel coincidence2Visits() throws AssertionCollectorException {
		final ZupModelBuilder builder = new ZupModelBuilder();
		final IZupResourceGroup resourceGroup = addResourceGroups(builder, 1).get(0);
		final List<IZupZone> zones = addZones(builder, 2);
		final IZupPeriod period = addPeriods(builder, 2).get(0);
		// One move is shared. addVisit is called directly, rather than addVisitOfItsOwnMove, so
		// both visits are appended to this move instead of each getting its own.
		final IZupMove move = builder.addMove(1);
		// The call order sets the order of the move's visit list: the exit from ZONE1 comes before
		// the entry into ZONE2.
		addVisit(builder, move, 1, zones.get(0), period, VisitDirection.EXIT, resourceGroup);
		addVisit(builder, move, 2, zones.get(1), period, VisitDirection.ENTRY, resourceGroup);
		return builder.build();
	}

	/**
	 * @return one resource group, two zones, two periods and one move passing through the first zone into the
	 * second: its entry into and exit from the first zone and its entry into the second, all preferring the
	 * first period
	 */
	public static IZupModel coincidence3Visits() throws AssertionCollectorException {
		final ZupModelBuilder builder = new ZupModelBuilder();
		final IZupResourceGroup resourceGroup = addResourceGroups(builder, 1).get(0);
		final List<IZupZone> zones = addZones(builder, 2);
		final IZupPeriod period = addPeriods(builder, 2).get(0);
		// The three visits below all append to this one move, numbered 1 to 3 in call order.
		final IZupMove move = builder.addMove(1);
		// The entry into ZONE1 is added first, then the exit from it, then the entry into ZONE2.
		// That is the order they take in the move's visit list.
		addVisit(builder, move, 1, zones.get(0), period, VisitDirection.ENTRY, resourceGroup);
		addVisit(builder, move, 2, zones.get(0), period, VisitDirection.EXIT, resourceGroup);
		addVisit(builder, move, 3, zones.get(1), period, VisitDirection.ENTRY, resourceGroup);
		return builder.build();
	}

	// ----------------------------------------------------------------------------
	//  HELPERS
	// ----------------------------------------------------------------------------

	/**
	 * One resource group and one zone, inPeriodCount periods and inVisitCount visits that all prefer the
	 * period with the 1-based number inPreferredPeriod.
	 */
	private static IZupModel visitsPreferringOnePeriod(final int inPeriodCount, final int inVisitCount,
													   final int inPreferredPeriod) throws AssertionCollectorException {
		final ZupModelBuilder builder = new ZupModelBuilder();
		final IZupResourceGroup resourceGroup = addResourceGroups(builder, 1).get(0);
		final IZupZone zone = addZones(builder, 1).get(0);
		// The 1-based number is shifted to a list index. For example, (3, 4, 2) selects index 1,
		// the middle period. A value of 0 or one above the count is outside the list's range.
		final IZupPeriod period = addPeriods(builder, inPeriodCount).get(inPreferredPeriod - 1);
		// The counter is a long because it is passed as the visit and move number. It runs 1 to
		// inVisitCount inclusive, so a count of 0 adds no visits.
		for (long number = 1; number <= inVisitCount; number++) {
			addVisitOfItsOwnMove(builder, number, zone, period, resourceGroup);
		}
		return builder.build();
	}

	/**
	 * One resource group with one worker, one zone, one period and inVisitCount visits, the first of which is
	 * committed to the worker.
	 */
	private static IZupModel visitsWithFirstCommitted(final int inVisitCount) throws AssertionCollectorException {
		final ZupModelBuilder builder = new ZupModelBuilder();
		final IZupResourceGroup resourceGroup = addResourceGroups(builder, 1).get(0);
		// The worker is made with the group's name key, linking it to the only resource group. It
		// is added before any visit exists.
		final IZupWorker worker = builder.addWorker(1, resourceGroup.getNameKey());
		final IZupZone zone = addZones(builder, 1).get(0);
		final IZupPeriod period = addPeriods(builder, 1).get(0);
		for (long number = 1; number <= inVisitCount; number++) {
			// Every visit is created the same way; only the commitment below differs.
			final IZupVisit visit = addVisitOfItsOwnMove(builder, number, zone, period, resourceGroup);
			// Only visit 1 is given the worker. The rest have no worker set and are left open.
			if (number == 1) {
				visit.setZupWorker(worker);
			}
		}
		return builder.build();
	}

	/**
	 * Adds inCount ASC resource groups named "ASC1", "ASC2", ...
	 */
	private static List<IZupResourceGroup> addResourceGroups(final ZupModelBuilder inBuilder, final int inCount) {
		// The list is presized to the count and filled in creation order, which the factories'
		// index lookups depend on.
		final List<IZupResourceGroup> resourceGroups = new ArrayList<>(inCount);
		for (int i = 1; i <= inCount; i++) {
			// Every group is of ASC kind, so every visit's equipment kind, taken from its first
			// group, is ASC too.
			resourceGroups.add(inBuilder.addResourceGroup("ASC" + i, CheKindEnum.ASC));
		}
		return resourceGroups;
	}

	/**
	 * Adds inCount zones named "ZONE1", "ZONE2", ...
	 */
	private static List<IZupZone> addZones(final ZupModelBuilder inBuilder, final int inCount) {
		final List<IZupZone> zones = new ArrayList<>(inCount);
		for (int i = 1; i <= inCount; i++) {
			zones.add(inBuilder.addZone("ZONE" + i));
		}
		return zones;
	}

	/**
	 * Adds inCount back-to-back periods starting now.
	 */
	private static List<IZupPeriod> addPeriods(final ZupModelBuilder inBuilder, final int inCount) {
		// All periods come from one builder call starting at the current time, so absolute period
		// times differ from run to run. The returned list order is the order the factories treat
		// as first to last.
		return inBuilder.addPeriod(ArgoUtils.timeNow(), inCount);
	}

	/**
	 * Adds a move numbered inNumber with a single visit: its entry into inZone.
	 */
	private static IZupVisit addVisitOfItsOwnMove(final ZupModelBuilder inBuilder, final long inNumber,
												  final IZupZone inZone, final IZupPeriod inPreferredPeriod,
												  final IZupResourceGroup... inAllowedResourceGroups) {
		// The move gets the same number as its single visit, so move and visit keys match
		// one-to-one.
		final IZupMove move = inBuilder.addMove(inNumber);
		return addVisit(inBuilder, move, inNumber, inZone, inPreferredPeriod, VisitDirection.ENTRY, inAllowedResourceGroups);
	}

	/**
	 * Adds a visit numbered inNumber to the model and to the end of inMove's visits. The unit and instruction
	 * keys are the visit number; the first allowed resource group is the preferred one and gives the visit its
	 * equipment kind. Move purpose and transfer type are set by {@link ZupModelBuilder#build()}.
	 */
	private static IZupVisit addVisit(final ZupModelBuilder inBuilder, @NotNull final IZupMove inMove, final long inNumber,
									  @NotNull final IZupZone inZone, @NotNull final IZupPeriod inPreferredPeriod,
									  @NotNull final VisitDirection inDirection,
									  final IZupResourceGroup... inAllowedResourceGroups) {
		// The number serves as both the visit's numeric key and the suffix of its name.
		final IZupVisit visit = new BasicZupVisit(inNumber, "Visit " + inNumber);
		visit.setZone(inZone);
		visit.setPreferredPeriod(inPreferredPeriod);
		visit.setUfvGkey(inNumber);
		visit.setInstructionGkey(inNumber);
		visit.setVisitDirection(inDirection);
		// The kind is read from element 0, so at least one allowed group must be passed. An empty
		// varargs array throws ArrayIndexOutOfBoundsException here.
		visit.setCheKind(inAllowedResourceGroups[0].getCheKindEnum());
		// Every passed group is allowed, the preferred first one included.
		for (IZupResourceGroup resourceGroup : inAllowedResourceGroups) {
			visit.addAllowedResourceGroup(resourceGroup);
		}
		// The link is made both ways: the visit points to its move, and the move's list gains the
		// visit at its end. Call order therefore decides a visit's position within its move.
		visit.setZupMove(inMove);
		inMove.getVisitsForModification().add(visit);
		// The visit is registered with the builder last, after its zone, period, direction, groups
		// and move are all set.
		inBuilder.addVisit(visit);
		return visit;
	}
}
