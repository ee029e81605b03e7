package com.talbero.control.business.rtg.reader;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IJsonResourceManager;
import com.talbero.argo.business.json.JsonResource;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.rtg.ordering.Extent;
import com.talbero.control.business.rtg.ordering.OrderedCrane;
import com.talbero.control.business.rtg.ordering.PersistentCraneOrdering;
import com.talbero.control.business.rtg.ordering.UncertainCrane;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.presentation.internationalization.MessageTranslator;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.framework.util.internationalization.ITranslationContext;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.TranslationUtils;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.ICoordinate;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class RtgPersistentOrderingComponent extends AbstractRtgDataProviderComponent {

	private static final Logger LOGGER = Logger.getLogger(RtgPersistentOrderingComponent.class);

	protected Map<Long, IRtgCrane> _foundCranes;

	IBinCoordinateProvider _coordProvider;
	AffineTransformation _affineTransformation;

	protected MessageTranslator _messageTranslator;

	protected static final double CRANE_UPDATE_THRESHOLD = 1.0;

	@Override
	protected void doRun() {
		// uniqueIndex throws on two cranes with the same gkey and returns an immutable map, so
		// every later lookup by gkey finds at most one crane.
		_foundCranes = Maps.uniqueIndex(getRtgModel().getCranes(), IRtgCrane::getCheGkey);
		_coordProvider = (IBinCoordinateProvider) findResource(IRtgDataProviderContext.COORDINATE_PROVIDER);
		_affineTransformation = (AffineTransformation) findResource(IRtgDataProviderContext.COORDINATE_TRANSFORM);

		IJsonResourceManager jsonManager = (IJsonResourceManager) getBean(BeanFactoryKeyEnum.ROASTERY, "jsonResourceManager");

		//The ordering is stored under the lane group name
		String laneName = ((IBlockGroup) findResource(IRtgDataProviderContext.RTG_LANE)).getGroupName();

		Optional<JsonResource<PersistentCraneOrdering>> optJsonOrdering = jsonManager.findByName(PersistentCraneOrdering.class, laneName);

		//If the ordering is disabled, delete order if it exists and leave.
		if (!getConfigProvider().isPersistentOrderingEnabled()) {
			// Dropping the stored ordering while the feature is off means that re-enabling it
			// builds a fresh ordering from current positions rather than reusing a stale one.
			optJsonOrdering.ifPresent(persistentCraneOrderingEntity -> getHibernateApi().delete(persistentCraneOrderingEntity));
			return;
		}

		JsonResource<PersistentCraneOrdering> jsonResource;
		PersistentCraneOrdering craneOrdering;

		if (!optJsonOrdering.isPresent()) {
			//Lane ordering not found. Building new ordering based on latest position.
			craneOrdering = createNewCraneOrdering(getRtgModel().getCranes());
			jsonResource = jsonManager.createNew(craneOrdering, laneName);
		} else {
			//Lane order previously existed, deserialize
			jsonResource = optJsonOrdering.get();
			Optional<PersistentCraneOrdering> ordering = jsonResource.getPojoSafe();

			// If the ordering cannot be deserialized, replace it with one rebuilt from last known positions.
			if (!ordering.isPresent()) {
				LOGGER.error("Could not deserialize crane order for " + laneName + ", rebuilding order from last known positions.");
				craneOrdering = createNewCraneOrdering(getRtgModel().getCranes());

				// This is the same resource as jsonResource, so the savePojo below writes the
				// rebuilt ordering over the unreadable JSON.
				optJsonOrdering.get().setPojo(craneOrdering);
			} else {
				craneOrdering = ordering.get();
			}
		}

		// Must run before removeMissingCranes: relogged cranes are left out of the active set, so
		// they are removed from the ordering and then re-added by findAndInsertNewCranes as new
		// cranes.
		Set<Long> activeCraneGkeys = filterReloggedCranes(craneOrdering);

		//Remove Crane Gkeys of cranes that are no longer working in this lane
		craneOrdering.removeMissingCranes(activeCraneGkeys);

		//Find new cranes and add them to the ordering
		findAndInsertNewCranes(craneOrdering);

		// Must run after findAndInsertNewCranes, which attaches the POSITION_EXTENT that
		// checkConflict reads when a resolved crane is re-checked against the remaining uncertain
		// cranes.
		resolveUncertainCranes(craneOrdering);

		//Persist Ordering.
		jsonResource.savePojo();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Saved Lane order JSON for " + laneName + ": " + jsonResource.getJsonString());
		}

		// The model's crane list is replaced in place, so it must be mutable. Every gkey left in
		// the ordering is an active found crane at this point.
		getRtgModel().getCranes().clear();
		getRtgModel().getCranes().addAll(createOrderedList(craneOrdering));

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("crane ordering: " + Joiner.on(',').join(Iterables.transform(getRtgModel().getCranes(), IRtgCrane::getCheName)));
		}
	}

	/**
	 * <p>
	 * Cranes whose available/unavailable time differs from the time recorded in the ordering have logged out and
	 * back in since the last cycle.
	 * </p>
	 *
	 * <p>
	 * This method excludes such cranes from the found cranes, so that they are removed from the ordering
	 * and later inserted again as new cranes.
	 * </p>
	 *
	 * @param inCraneOrdering PersistentCraneOrdering containing the previous scan cycle's state.
	 * @return Set of gkeys of the found cranes, without the cranes that logged back in.
	 */
	protected Set<Long> filterReloggedCranes(PersistentCraneOrdering inCraneOrdering) {
		// Copied because the key set of the immutable index cannot be modified, and removing from
		// it must not touch _foundCranes.
		Set<Long> filteredCranes = new HashSet<>(_foundCranes.keySet());

		//Find cranes of the ordering that have logged back in since the last cycle
		for (OrderedCrane persistentCrane : Iterables.concat(inCraneOrdering.getOrderedCranes(), inCraneOrdering.getUncertainCranes())) {
			IRtgCrane crane = _foundCranes.get(persistentCrane.getCraneGkey());

			// If there is a crane in the ordering, but not in the discovered cranes, ignore it here.
			if (crane == null) {
				continue;
			}

			//If the crane has logged out since we last captured info on it, drop it from the active cranes
			if (persistentCrane.getLastTimeAvailable() != ((Date) crane.findResource(IRtgCrane.AVAILABLE_UNAVAILABLE_TIME)).getTime()) {
				filteredCranes.remove(persistentCrane.getCraneGkey());
			}
		}

		return filteredCranes;
	}

	/**
	 * Take a PersistentCraneOrdering and build the list of cranes from it, the certain cranes first and then the uncertain ones.
	 *
	 * @param inPersistentCraneOrdering input ordering
	 * @return List of ordered cranes
	 */
	protected List<IRtgCrane> createOrderedList(PersistentCraneOrdering inPersistentCraneOrdering) {
		List<IRtgCrane> orderedList = new ArrayList<>();

		//add certain cranes
		for (OrderedCrane certainCrane : inPersistentCraneOrdering.getOrderedCranes()) {
			orderedList.add(_foundCranes.get(certainCrane.getCraneGkey()));
		}

		//Add uncertain cranes based on how many lower cranes they reference.
		inPersistentCraneOrdering.getUncertainCranes()
		                         .stream()
		                         .sorted(Comparator.comparingInt((UncertainCrane inCrane) -> inCrane.getKnownLowerCranes().size()).reversed())
		                         .forEach(crane -> orderedList.add(crane.getKnownLowerCranes().size(), _foundCranes.get(crane.getCraneGkey())));

		return orderedList;
	}

	/**
	 * Filter the new cranes from the cranes that are not present in the ordering. Sort these cranes by the time
	 * they were made available, and then check if they can be inserted. If the crane cannot be deterministically positioned, place
	 * it in the uncertain cranes part of the model with any known facts about its position and note the potential
	 * conflicts list.
	 *
	 * @param inCraneOrdering present ordering that the new cranes will be inserted in.
	 */
	protected void findAndInsertNewCranes(PersistentCraneOrdering inCraneOrdering) {
		Set<Long> existingCraneKeys = inCraneOrdering.getIncludedCraneGkeys();
		// Earliest-available cranes are inserted first, so each later new crane is checked against
		// the ones placed before it in this cycle.
		List<IRtgCrane> newCranes = _foundCranes.values()
		                                        .stream()
		                                        .filter(crane -> !existingCraneKeys.contains(crane.getCheGkey()))
		                                        .sorted(Comparator.comparing(crane -> (Date) crane.findResource(IRtgCrane.AVAILABLE_UNAVAILABLE_TIME)))
		                                        .collect(Collectors.toList());

		//resolve the cranes that are already in the ordering
		List<IRtgCrane> orderedCranes = inCraneOrdering.getOrderedCranes()
		                                               .stream()
		                                               .map(OrderedCrane::getCraneGkey)
		                                               .map(_foundCranes::get)
		                                               .collect(Collectors.toList());

		if (LOGGER.isDebugEnabled())
			LOGGER.debug("new cranes: " + Joiner.on(',').join(Iterables.transform(newCranes, IRtgCrane::getCheName)));

		// Extents are built for all found cranes here, before insertNewCranes, because
		// checkConflict casts POSITION_EXTENT from each lane crane and needs it present.
		buildExtents(_foundCranes.values());

		insertNewCranes(inCraneOrdering, newCranes, orderedCranes);
	}

	/**
	 * Insert the new cranes into the persistent ordering. Cranes whose
	 * position can be deterministically found will go directly into the lane ordering.
	 * The cranes who cant will be stored in the uncertain cranes together with their conflicting cranes.
	 *
	 * @param inCraneOrdering persistent ordering
	 * @param inNewCranes     new cranes to be inserted
	 * @param inOrderedCranes ordered cranes (input), and inserted ordered cranes (output)
	 */
	protected void insertNewCranes(PersistentCraneOrdering inCraneOrdering, List<IRtgCrane> inNewCranes, List<IRtgCrane> inOrderedCranes) {
		List<IRtgCrane> conflictingCranes;
		UncertainCrane toInsert;
		for (IRtgCrane newCrane : inNewCranes) {

			toInsert = new UncertainCrane(newCrane.getCheGkey(), ((Date) newCrane.findResource(IRtgCrane.AVAILABLE_UNAVAILABLE_TIME)).getTime(), getRtgModel().getReferenceDate().getTime());

			//Find and record existing known and potential conflicts for this uncertain crane.
			conflictingCranes = findAndRecordConflicts(newCrane, toInsert, inOrderedCranes);
			// With no conflicts, checkConflict has placed every ordered crane as higher or lower,
			// so the lower count is the crane's exact index.
			if (conflictingCranes.isEmpty()) {
				addResolvedCraneToOrdering(inCraneOrdering, toInsert);
				// Keeps the local list aligned with the persistent ordering, using the same index
				// as addResolvedCraneToOrdering, so the next new crane is compared with this one.
				inOrderedCranes.add(toInsert.getKnownLowerCranes().size(), newCrane);
			} else {
				//Add uncertain crane to the ordering
				inCraneOrdering.getUncertainCranes().add(toInsert);
				// The new crane's assignments are withheld as well, not only those of the cranes
				// it conflicts with.
				processConflictedCranes(newCrane, conflictingCranes);
			}
		}
	}

	/**
	 * Iterate through the uncertain cranes stored in the ordering, and try to resolve a position for them.
	 * Resolved cranes are moved into the certain spot in the ordering.
	 *
	 * @param inCraneOrdering ordering from the previous scan cycles.
	 */
	protected void resolveUncertainCranes(PersistentCraneOrdering inCraneOrdering) {
		//Drain Uncertain Cranes
		Iterator<UncertainCrane> craneIterator = inCraneOrdering.getUncertainCranes().iterator();
		UncertainCrane uncertainCrane;
		while (craneIterator.hasNext()) {

			//Try to resolve uncertain crane
			uncertainCrane = craneIterator.next();
			tryToResolveConflicts(uncertainCrane);

			//If no conflicts remain after this resolution process, this is now a certain crane and can be moved in the
			//certain list.
			if (uncertainCrane.getConflictingCranes().isEmpty()) {
				// Removal goes through the iterator because addResolvedCraneToOrdering walks the
				// same uncertain list. That walk only changes the UncertainCrane objects, so this
				// iteration stays valid.
				craneIterator.remove();

				//Move the recently resolved crane to the ordered list.
				addResolvedCraneToOrdering(inCraneOrdering, uncertainCrane);
			}

		}
	}

	/**
	 * Iterate through the conflicting cranes for the given input uncertain crane.
	 * A conflict is resolved by adding the conflicting crane either to the uncertain crane's known lower cranes
	 * or to its known higher cranes, depending on their current x coordinates.
	 * A conflict remains while the conflicting crane has a current assignment and has not moved by at least
	 * the threshold from the x coordinate recorded with the conflict.
	 *
	 * @param inUncertainCrane uncertain crane to resolve.
	 */
	protected void tryToResolveConflicts(UncertainCrane inUncertainCrane) {
		IRtgCrane uncertainCrane;
		double uncertainCraneXCoord;

		IRtgCrane conflictingCrane;
		double currentConflictingXCoord;
		double originalConflictingXCoord;
		Long conflictingCraneGkey;

		//check every conflicting crane against the current positions.
		Iterator<Map.Entry<Long, Double>> craneIt = inUncertainCrane.getConflictingCranes().entrySet().iterator();
		while (craneIt.hasNext()) {
			//resolve the Uncertain Crane to compare the x coordinate
			uncertainCrane = _foundCranes.get(inUncertainCrane.getCraneGkey());
			uncertainCraneXCoord = uncertainCrane.getLastKnownPosition().getXCoord();

			//resolve the conflicting crane to compare the x coordinate
			Map.Entry<Long, Double> conflictingEntry = craneIt.next();
			conflictingCraneGkey = conflictingEntry.getKey();
			conflictingCrane = _foundCranes.get(conflictingCraneGkey);

			originalConflictingXCoord = conflictingEntry.getValue();
			currentConflictingXCoord = conflictingCrane.getLastKnownPosition().getXCoord();

			//If the previously noted Xcoord was not changed by a significant amount, and the crane still has an assignment, try again later.
			if (conflictingCrane.getCurrentAssignment() != null && Math.abs(currentConflictingXCoord - originalConflictingXCoord) < CRANE_UPDATE_THRESHOLD) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Crane " + uncertainCrane.getCheName() + " is uncertain and could not be resolved.");
				}
				continue;
			}

			craneIt.remove();

			// Equal x coordinates put the conflicting crane among the higher cranes.
			if (uncertainCraneXCoord > currentConflictingXCoord) {
				inUncertainCrane.getKnownLowerCranes().add(conflictingCraneGkey);
			} else {
				inUncertainCrane.getKnownHigherCranes().add(conflictingCraneGkey);
			}

		}

	}

	/**
	 * Convert the IRtgCrane associated with the incoming uncertain crane into an ordered crane and add it to the persistent crane ordering.
	 *
	 * @param inCraneOrdering persistent crane ordering
	 * @param inToInsert      uncertain crane to insert
	 */
	protected void addResolvedCraneToOrdering(PersistentCraneOrdering inCraneOrdering, UncertainCrane inToInsert) {

		OrderedCrane resolvedOrderedCrane = new OrderedCrane(
				inToInsert.getCraneGkey(),
				inToInsert.getLastTimeAvailable(),
				getRtgModel().getReferenceDate().getTime());

		IRtgCrane resolvedCrane = _foundCranes.get(inToInsert.getCraneGkey());

		//Add resolved crane to ordering
		inCraneOrdering.getOrderedCranes().add(inToInsert.getKnownLowerCranes().size(), resolvedOrderedCrane);

		//Check for conflicts between it and all the uncertain cranes in the ordering.
		for (UncertainCrane uncertainCrane : inCraneOrdering.getUncertainCranes()) {
			// Each remaining uncertain crane is compared with the newly certain crane. This may
			// add a conflict that keeps it uncertain.
			checkConflict(uncertainCrane, _foundCranes.get(uncertainCrane.getCraneGkey()).getLastKnownPosition(), resolvedCrane);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Previously uncertain crane " + resolvedCrane.getCheName() + " has been successfully resolved.");
		}
	}

	/**
	 * Compare the position of this crane with all the cranes in the ordered list and add them to the
	 * uncertain crane's potential conflict list if necessary. Any definite upper or lower cranes encountered
	 * during the comparison will be added to the appropriate list of certain cranes.
	 *
	 * @param inNewCrane              new crane whose location in the ordering is not known
	 * @param inUncertainCrane        uncertain crane record of the new crane
	 * @param inOrderedCranes A list of IRtgCranes in lane order
	 * @return List of the conflicting cranes
	 */
	protected List<IRtgCrane> findAndRecordConflicts(IRtgCrane inNewCrane, UncertainCrane inUncertainCrane, List<IRtgCrane> inOrderedCranes) {
		//Walk through the ordered cranes, and for each crane that is higher or lower add it to the new crane's known upper and lower crane list;
		//the others are added to the uncertain crane's conflict list
		List<IRtgCrane> conflictingCranes = new ArrayList<>();

		for (IRtgCrane laneCrane : inOrderedCranes) {
			if (checkConflict(inUncertainCrane, inNewCrane.getLastKnownPosition(), laneCrane))
				conflictingCranes.add(laneCrane);
		}
		return conflictingCranes;
	}

	/**
	 * Check if there is a conflict between the uncertain crane's last known position and the input lane crane.
	 * If does exist, add this lane crane to the conflicts list of that uncertain crane.
	 * If not, place it in the appropriate list of certain higher / lower cranes.
	 * <p>
	 * A lane crane whose extent is entirely higher or lower than the uncertain crane's x coordinate never conflicts.
	 * <p>
	 * Otherwise, if the uncertain crane is in the first or last row of its block and the lane crane's extent
	 * stays within one block, the row tells on which side the lane crane is; in all other cases there is a conflict.
	 *
	 * @param inUncertainCrane uncertain crane to place in the ordering.
	 * @param inUncertainCraneLastKnownPos last known position of the incoming crane.
	 * @param inLaneCrane      crane already in the ordering.
	 * @return true if the uncertain crane has a conflict with the incoming given lane crane.
	 */
	protected boolean checkConflict(UncertainCrane inUncertainCrane, ICoordinate inUncertainCraneLastKnownPos, IRtgCrane inLaneCrane) {
		Extent checkExtent = (Extent) inLaneCrane.findResource(IRtgCrane.POSITION_EXTENT);

		// If the extent is higher than or lower than this crane's last known pos, there will be no conflict regardless of
		// any of its other traits. Put into the appropriate category.
		if (checkExtent.isHigher(inUncertainCraneLastKnownPos.getXCoord())) {
			inUncertainCrane.getKnownHigherCranes().add(inLaneCrane.getCheGkey());
			return false;
		} else if (checkExtent.isLower(inUncertainCraneLastKnownPos.getXCoord())) {
			inUncertainCrane.getKnownLowerCranes().add(inLaneCrane.getCheGkey());
			return false;
		}

		IBlock block = _coordProvider.findBlockByName(inUncertainCraneLastKnownPos.getBlockName());

		// Bay indexes are compared with the block's first and last bay. In a single-row block both
		// flags are true, and the first row takes precedence in the XOR below.
		boolean isFirstRow = block.getFirstBayIndex() == inUncertainCraneLastKnownPos.getFirstBayIndex();
		boolean isLastRow = block.getLastBayIndex() == inUncertainCraneLastKnownPos.getFirstBayIndex();

		// An uncertain crane in an end row can be placed, unless the lane crane's extent spans more than one block.
		if ((isFirstRow || isLastRow) && !checkExtent.getSpansMultipleBlocks()) {
			boolean isFirstRowLowX = isLowRowSmallerXCoord(block);
			// First row at low x, or last row at high x, puts the lane crane higher. First row at
			// high x, or last row at low x, puts it lower.
			if (isFirstRowLowX ^ isFirstRow) { //isFirstRowLowX != isFirstRow (XOR)
				inUncertainCrane.getKnownLowerCranes().add(inLaneCrane.getCheGkey());
			} else {
				inUncertainCrane.getKnownHigherCranes().add(inLaneCrane.getCheGkey());
			}

			return false;
		} else {
			//The relative position cannot be determined; record the conflict with the lane crane's current x coordinate.
			inUncertainCrane.getConflictingCranes().put(inLaneCrane.getCheGkey(), inLaneCrane.getLastKnownPosition().getXCoord());

			return true;
		}
	}

	/**
	 * Rotated blocks may not have the first row at the smaller x coordinate.
	 * So we are examining which row has the smallest transformed x coordinate.
	 *
	 * @param inBlock IBlock
	 * @return true if the first row has the smaller xCoord
	 */
	protected boolean isLowRowSmallerXCoord(IBlock inBlock) {

		ICoordinate firstRowCoord = _coordProvider.row(inBlock.getBlockName(), inBlock.getFirstBayIndex());
		ICoordinate lastRowCoord = _coordProvider.row(inBlock.getBlockName(), inBlock.getLastBayIndex());

		// Equal transformed x coordinates return false, and the first row is then treated as lying
		// at the higher x.
		return getTransformedX(firstRowCoord) < getTransformedX(lastRowCoord);
	}

	protected double getTransformedX(ICoordinate inCoordinate) {
		Coordinate c = new Coordinate(inCoordinate.getXCoord(), inCoordinate.getYCoord());
		// The transform writes into c itself. c is a fresh copy, so the caller's coordinate is
		// left unchanged.
		return _affineTransformation.transform(c, c).x;
	}

	/**
	 * Create a new ordering in the absence of a stored one.
	 * Uses the cranes' last known positions to build the order, progressing from lower to higher x coordinate.
	 *
	 * @param inCranes cranes to order
	 * @return PersistentCraneOrdering
	 */
	protected PersistentCraneOrdering createNewCraneOrdering(Collection<IRtgCrane> inCranes) {
		PersistentCraneOrdering laneOrdering = new PersistentCraneOrdering();

		// Sort by xCoord, smallest first, and then append to the end of our new ordering.
		inCranes.stream()
		        .sorted(Comparator.comparingDouble(c -> c.getLastKnownPosition().getXCoord()))
		        .forEach(crane -> appendOrderedCrane(crane, laneOrdering));

		return laneOrdering;
	}

	/**
	 * Appends the IRtgCrane to an ordering.
	 *
	 * @param inCrane crane to order
	 * @param inOrdering persistent order of cranes.
	 */
	protected void appendOrderedCrane(IRtgCrane inCrane, PersistentCraneOrdering inOrdering) {
		Long craneGkey = inCrane.getCheGkey();
		Date lastMadeAvailable = (Date) inCrane.getValue(IRtgCrane.AVAILABLE_UNAVAILABLE_TIME);
		inOrdering.getOrderedCranes().add(new OrderedCrane(craneGkey, lastMadeAvailable.getTime(), getRtgModel().getReferenceDate().getTime()));
	}

	/**
	 * Take every crane and attach an extent containing the positions the crane can reach, based on
	 * its last known position and the start and end of its current move.
	 *
	 * @param inCranes cranes to build extents for.
	 */
	protected void buildExtents(Collection<IRtgCrane> inCranes) {
		for (IRtgCrane crane : inCranes) {
			buildExtent(crane);
		}
	}

	/**
	 * Build the extent for the given crane.
	 *
	 * @param inCrane Crane
	 */
	protected void buildExtent(IRtgCrane inCrane) {
		// The extent starts at the last known x and is widened by the move's start and end x.
		// Example: position 50, move 40 to 70 gives an extent covering 40 to 70.
		Extent extent = new Extent(inCrane.getCheGkey(), inCrane.getLastKnownPosition().getXCoord());

		//If the crane is currently working, take the start and end coordinates into account when building its extent.
		IRtgAssignment currentAssignment = inCrane.getCurrentAssignment();
		if (currentAssignment != null) {
			IRtgMove currentMove = currentAssignment.getMove();
			extent.expand(currentMove.getStartCoordinate().getXCoord(), currentMove.getEndCoordinate().getXCoord());

			//Mark the extent if the position and the move do not all lie in the same block.
			ICoordinate lkp = inCrane.getLastKnownPosition();
			ICoordinate start = currentMove.getStartCoordinate();
			ICoordinate end = currentMove.getEndCoordinate();

			if (!lkp.isSameBlock(start) || !start.isSameBlock(end)) {
				// A multi-block extent disables the end-row shortcut in checkConflict, so such a
				// crane is recorded as a conflict unless it lies wholly higher or lower.
				extent.setSpansMultipleBlocks(true);
			}
		}

		inCrane.putValue(IRtgCrane.POSITION_EXTENT, extent);
	}

	/**
	 * Inform the operators of the new crane and the conflicting cranes about the crossing,
	 * and withhold the assignments of all of them.
	 *
	 * @param inNewCrane        Crane whose assignment will be withheld.
	 * @param inConflictedCranes Conflicting cranes whose assignments will be withheld
	 */
	protected void processConflictedCranes(IRtgCrane inNewCrane, List<IRtgCrane> inConflictedCranes) {
		messageConflictedCranes(inNewCrane, inConflictedCranes);

		// Withholding runs even if messaging failed, because messageOneCrane only logs a
		// BizViolation.
		withholdAssignmentsForCranesFromEcn4(Stream.concat(inConflictedCranes.stream(), Stream.of(inNewCrane)).collect(Collectors.toList()));
	}

	/**
	 * Message conflicting cranes.
	 *
	 * @param inNewCrane        newly discovered crane that entered the block.
	 * @param inConflictedCranes list of conflicting cranes.
	 */
	protected void messageConflictedCranes(IRtgCrane inNewCrane, List<IRtgCrane> inConflictedCranes) {
		messageOneCrane(inNewCrane, ControlPropertyKeys.RTG_SEQUENCER_CHE_CROSSING_ENTERED_BLOCK, null);
		inConflictedCranes.forEach(c -> messageOneCrane(c, ControlPropertyKeys.RTG_SEQUENCER_CHE_CROSSING_IN_BLOCK, null));
	}

	/**
	 * Message one individual crane with the given message
	 *
	 * @param inIRtgCrane   Conflicting crane.
	 * @param inPropertyKey Message property key.
	 * @param inParams      message parameters
	 */
	protected void messageOneCrane(IRtgCrane inIRtgCrane, PropertyKey inPropertyKey, Object[] inParams) {
		// A failed translation or message is only logged, so the remaining cranes are still
		// messaged.
		try {
			String translatedMessage = translateMessage(inPropertyKey, inParams);
			getControlManager().messageChe(inIRtgCrane.getCheGkey(), translatedMessage);

		} catch (BizViolation inBizViolation) {
			LOGGER.error("messageOneCrane() - " + inBizViolation.getLocalizedMessage());
		}
	}

	/**
	 * Mark the cranes so that their assignments are withheld from ECN4.
	 *
	 * @param inCranes Cranes whose moves will be withheld.
	 */
	protected void withholdAssignmentsForCranesFromEcn4(List<IRtgCrane> inCranes) {
		inCranes.forEach(c -> c.putValue(IRtgCrane.WITHHOLD_ASSIGNMENTS_FROM_ECN4, true));
	}

	/**
	 * Helper method to retrieve the Control Manager bean.
	 *
	 * @return the Control Manager.
	 */
	protected IControlManager getControlManager() {
		return (IControlManager) Roastery.getBean("controlManager");
	}

	/**
	 * Provide a message translated to the proper locale
	 *
	 * @param inPropertyKey Message property key.
	 * @param inParams      messages parameters.
	 * @return Translated message
	 */
	protected String translateMessage(PropertyKey inPropertyKey, Object[] inParams) {
		return getMessageTranslator().getMessage(inPropertyKey, inParams);
	}

	/**
	 * Grab the message translator of the thread's user context, creating it on first use.
	 *
	 * @return MessageTranslator
	 */
	protected MessageTranslator getMessageTranslator() {
		// Created once per component instance, so the translator of the first calling thread's
		// user context is reused for all later messages.
		if (_messageTranslator == null) {
			ITranslationContext translationContext = TranslationUtils.getTranslationContext(ContextHelper.getThreadUserContext());
			_messageTranslator = translationContext.getMessageTranslator();
		}
		return _messageTranslator;
	}
}
