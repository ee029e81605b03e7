/*
 * Finds, for a set of vessel-load work instructions, the gkeys of the instructions that come right
 * after each one, both in its work queue's sequence order and in tier order within the same bin.
 * The entry point loads instructions by gkey inside a persistence callback, keeps only vessel
 * loads that have a work queue, and passes them to a second method that queries every vessel-load
 * instruction in those queues. That query fills two sorted multimaps, one keyed by queue and
 * ordered by sequence, one keyed by bin and ordered by tier, and findSuccessor picks the entry
 * after each input. A gkey is added to the caller's collection only if it is not already there.
 */
package com.talbero.control.business.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.ComparatorUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is responsible for the discovery of vessel load successor work instructions.
 *
 */
public final class VesselLoadWiSuccessorFinder
{
	/**
	 * Responsible for locating successor work instructions for vessel load work instructions.  Only vessel load work
	 * instructions and its units are supported.
	 * @param inOutSuccessorWiGkeys used to store the wi gkeys
	 * @param inUserContext         context
	 * @param inOutMessageCollector used to store errors messages
	 * @param inWiGkeys             the work instruction gkeys to find successor for
	 */
	public static void loadVesselLoadSuccessorWiGkeys(
			@NotNull Collection<Serializable> inOutSuccessorWiGkeys,
			@NotNull UserContext inUserContext,
			@NotNull MessageCollector inOutMessageCollector,
			@NotNull Collection<Serializable> inWiGkeys)
	{
		// With no gkeys, no callback runs and the output collection is left untouched.
		if (inWiGkeys.isEmpty())
		{
			return;
		}

		// The entity loads and the query in loadVesselLoadSuccessorWiGkeysForWis all run inside
		// this callback's doInTransaction.
		CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback()
		{
			protected void doInTransaction()
			{
				//grab the work instructions
				Set<WorkInstruction> workInstructions = new HashSet<WorkInstruction>(inWiGkeys.size());
				for (Serializable wiGkey : inWiGkeys)
				{
					WorkInstruction workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					// A gkey with no row is logged and skipped, so the rest of the batch is still
					// processed.
					if (null == workInstruction)
					{
						LOGGER.error(String.format("work instruction not found for wiGkey(%s)", wiGkey));
						continue;
					}

					workInstructions.add(workInstruction);
				}

				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug(String.format("before filter(%s)", workInstructions));
				}

				// Also covers the case where every gkey was unknown.
				if (workInstructions.isEmpty())
				{
					return;
				}

				//filter out the valid vessel load work instructions
				Collection<WorkInstruction> filteredWorkInstructions = Sets.filter(workInstructions, WI_IS_VALID_VESSEL_LOAD);

				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug(String.format("after filter(%s)", filteredWorkInstructions));
				}
				// Sets.filter returns a live view, so WI_IS_VALID_VESSEL_LOAD is applied as the
				// view is iterated; instructions that are not vessel loads, or that have no work
				// queue, never reach the successor search.
				loadVesselLoadSuccessorWiGkeysForWis(inOutSuccessorWiGkeys, filteredWorkInstructions);
			}
		};
		PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
		// invoke returns the callback's messages, and they are copied into the caller's collector
		// so errors raised inside are not lost.
		MessageCollector mc = pt.invoke(persistenceCallback);
		MessageCollectorUtils.appendMessages(inOutMessageCollector, mc);
	}

	/**
	 * Applies no vessel-load filter to its input; the entry point does that before calling it.
	 */
	public static void loadVesselLoadSuccessorWiGkeysForWis(@NotNull Collection<Serializable> inOutSuccessorWiGkeys,
	                                                        @NotNull Collection<WorkInstruction> inVesselLoadWorkInstructions)
	{
		if (inVesselLoadWorkInstructions.isEmpty())
		{
			return;
		}
		// Queue gkeys of the inputs; an instruction with no queue, or with a queue that has no
		// gkey, adds nothing, and the HashSet keeps each queue once in the IN list.
		Collection<Long> wqGkeys = new HashSet<Long>(inVesselLoadWorkInstructions.size());
		for (WorkInstruction wi : inVesselLoadWorkInstructions)
		{
			WorkQueue wiWorkQueue = wi.getWiWorkQueue();
			if (wiWorkQueue == null)
			{
				continue;
			}
			Long wqGkey = wiWorkQueue.getWqGkey();
			if (wqGkey == null)
			{
				continue;
			}
			wqGkeys.add(wqGkey);
		}

		// Fetches every vessel-load instruction in those queues, not just the inputs, since a
		// successor may be any of them; both the planned-position and the WI_UYV position columns
		// are selected so the stage check below can choose between them.
		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
		                           .addDqField(MovesField.WI_SEQUENCE)
		                           .addDqField(MovesCompoundField.WI_WQ_GKEY)
		                           .addDqField(MovesCompoundField.WI_POS_BIN)
		                           .addDqField(MovesCompoundField.WI_POS_TIER)
		                           .addDqField(MovesCompoundField.WI_UYV_POS_BIN)
		                           .addDqField(MovesCompoundField.WI_UYV_POS_TIER)
		                           .addDqField(MovesField.WI_MOVE_STAGE)
		                           .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad))
		                           .addDqPredicate(PredicateFactory.in(MovesField.WI_WORK_QUEUE, wqGkeys))
		                           .addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));


		QueryResult result = HibernateApi.getInstance().findValuesByDomainQuery(dq);

		// TreeMultimap keeps each key's values in a sorted set, queue entries by sequence and bin
		// entries by tier; values that compare equal count as duplicates, so of two rows with the
		// same sequence in one queue, or the same tier (or no tier) in one bin, only the first is
		// kept.
		Multimap<Long, WiSeqTier> wqSeqMap = TreeMultimap.create(ComparatorUtils.NATURAL_COMPARATOR, SEQUENCE_COMPARATOR);
		Multimap<Long, WiSeqTier> posBinMap = TreeMultimap.create(ComparatorUtils.NATURAL_COMPARATOR, TIER_COMPARATOR);

		for (int i = 0; i < result.getCurrentResultCount(); i++)
		{
			Long wiGkey = (Long) result.getValue(i, MovesField.WI_GKEY);
			Long wiSeq = (Long) result.getValue(i, MovesField.WI_SEQUENCE);
			// A row without a gkey or sequence cannot be placed in order, so it is logged and left
			// out of both maps.
			if (wiGkey == null || wiSeq == null)
			{
				LOGGER.error(String.format(IGNORED_RESULT_FOR_MISSING_VALUES_S, inVesselLoadWorkInstructions));
				continue;
			}
			WiMoveStageEnum moveStage = (WiMoveStageEnum) result.getValue(i, MovesField.WI_MOVE_STAGE);
			MetafieldId binMetafield;
			MetafieldId tierMetafield;
			// A completed move is placed by the WI_UYV position columns and any other stage by the
			// planned position; the second loop makes the same choice so both sides compare like
			// positions.
			if (WiMoveStageEnum.COMPLETE.equals(moveStage))
			{
				binMetafield = MovesCompoundField.WI_UYV_POS_BIN;
				tierMetafield = MovesCompoundField.WI_UYV_POS_TIER;
			}
			else
			{
				binMetafield = MovesCompoundField.WI_POS_BIN;
				tierMetafield = MovesCompoundField.WI_POS_TIER;
			}

			Long tier = (Long) result.getValue(i, tierMetafield);
			WiSeqTier wiSeqTier = new WiSeqTier(wiGkey, wiSeq, tier);
			Long binGkey = (Long) result.getValue(i, binMetafield);
			// Only rows with a bin join a tier ordering, while every row joins its queue's
			// sequence ordering.
			if (binGkey != null)
			{
				posBinMap.put(binGkey, wiSeqTier);
			}

			Long wqGkey = (Long) result.getValue(i, MovesCompoundField.WI_WQ_GKEY);
			wqSeqMap.put(wqGkey, wiSeqTier);
		}


		// Looks up each input in the sorted maps; for example, queue entries A, B, C with
		// sequences 10, 20, 30 give B the successor C and give C none, and bin entries X, Y, Z
		// with tiers 2, 4 and none give X the successor Y.
		for (WorkInstruction wi : inVesselLoadWorkInstructions)
		{
			Long wiGkey = wi.getWiGkey();
			Long wiSeq = wi.getWiSequence();
			if (wiGkey == null || wiSeq == null)
			{
				LOGGER.error(String.format(IGNORED_RESULT_FOR_MISSING_VALUES_S, result));
				continue;
			}

			LocPosition wiPosition;
			if (WiMoveStageEnum.COMPLETE.equals(wi.getWiMoveStage()))
			{
				// Completed moves use the unit's last known position, matching the WI_UYV columns
				// used for completed rows above.
				wiPosition = wi.getWiUfv().getUfvLastKnownPosition();
			}
			else
			{
				wiPosition = wi.getWiPosition();
			}
			// A missing position leaves the tier null, which skips the bin lookup below.
			Long tier = wiPosition == null ? null : wiPosition.getPosTier();

			// This probe finds its query row through equals, which compares gkeys only, so its own
			// sequence and tier need not match the stored ones.
			WiSeqTier wiSeqTier = new WiSeqTier(wiGkey, wiSeq, tier);

			WorkQueue wiWorkQueue = wi.getWiWorkQueue();
			if (wiWorkQueue != null)
			{
				Long wqGkey = wiWorkQueue.getWqGkey();
				// Copied into a list so findSuccessor can use indexOf and get on the sorted order.
				List<WiSeqTier> seqByWq = new LinkedList<WiSeqTier>(wqSeqMap.get(wqGkey));
				Serializable nextSeqWiGkey = findSuccessor(wiSeqTier, seqByWq);
				// The contains check stops a gkey that follows several inputs from being added
				// more than once.
				if (nextSeqWiGkey != null && !inOutSuccessorWiGkeys.contains(nextSeqWiGkey))
				{
					inOutSuccessorWiGkeys.add(nextSeqWiGkey);
				}
			}

			if (tier != null)
			{
				// A non-null tier implies wiPosition is non-null here.
				AbstractBin posBin = wiPosition.getPosBin();
				if (posBin != null)
				{
					Long binGkey = posBin.getAbnGkey();
					if (binGkey != null)
					{
						List<WiSeqTier> tierByPosBin = new LinkedList<WiSeqTier>(posBinMap.get(binGkey));
						Serializable nextTierWiGkey = findSuccessor(wiSeqTier, tierByPosBin);
						if (nextTierWiGkey != null && !inOutSuccessorWiGkeys.contains(nextTierWiGkey))
						{
							inOutSuccessorWiGkeys.add(nextTierWiGkey);
						}
					}
				}
			}
		}
	}


	/**
	 * Returns the gkey of the entry just after inWiSeqTier in inList, or null when the list is
	 * empty, the probe is absent or it is last; with three entries and the probe at index 2, the
	 * next index 3 equals the size and yields null.
	 */
	@Nullable
	private static Serializable findSuccessor(@NotNull WiSeqTier inWiSeqTier, @NotNull List<WiSeqTier> inList)
	{
		if (inList.isEmpty())
		{
			return null;
		}

		//check to see if not found
		int indexOf = inList.indexOf(inWiSeqTier);
		int indexOfNext = indexOf == -1 ? indexOf : ++indexOf;
		return indexOfNext != -1 && inList.size() > indexOfNext ? Long.valueOf(inList.get(indexOfNext).getWiGkey()) : null;
	}

	/**
	 * Row holder whose identity is the wiGkey alone; sequence and tier serve only as sort keys for
	 * the two comparators.
	 */
	private static class WiSeqTier
	{
		private final long _wiGkey;
		private final long _sequence;
		/**
		 * Boxed because a position may have no tier; TIER_COMPARATOR sorts such entries last.
		 */
		private final Long _tier;


		@Override
		public boolean equals(@Nullable Object inObj)
		{
			return this == inObj || inObj instanceof WiSeqTier && getWiGkey() == ((WiSeqTier) inObj).getWiGkey();
		}

		@Override
		public int hashCode()
		{
			// Hashes the gkey alone, consistent with equals.
			return Long.valueOf(_wiGkey).hashCode();
		}


		WiSeqTier(long inWiGkey, long inSequence, @Nullable Long inTier)
		{
			_wiGkey = inWiGkey;
			_sequence = inSequence;
			_tier = inTier;
		}

		long getWiGkey()
		{
			return _wiGkey;
		}

		long getSequence()
		{
			return _sequence;
		}

		@Nullable
		Long getTier()
		{
			return _tier;
		}
	}

	private static final Logger LOGGER = Logger.getLogger(VesselLoadWiSuccessorFinder.class);
	/**
	 * Message for the IllegalArgumentException that Preconditions.checkArgument throws when a
	 * comparator receives null.
	 */
	private static final String COMPARATOR_DOESNT_HANDLE_NULL_PARAMETERS = "comparator doesn't handle nulls";
	/**
	 * Format template with one %s slot for the data being reported.
	 */
	private static final String IGNORED_RESULT_FOR_MISSING_VALUES_S = "ignored due to missing required values(%s)";

	/**
	 * Orders WiSeqTier values by ascending sequence and is declared as a raw Comparator.
	 */
	private static final Comparator SEQUENCE_COMPARATOR = new Comparator<WiSeqTier>()
	{
		@Override
		public int compare(@Nullable WiSeqTier inO1, @Nullable WiSeqTier inO2)
		{
			Preconditions.checkArgument(inO1 != null && inO2 != null, COMPARATOR_DOESNT_HANDLE_NULL_PARAMETERS);
			assert (inO1 != null && inO2 != null);
			return Long.compare(inO1.getSequence(), inO2.getSequence());
		}
	};

	/**
	 * Orders by ascending tier with missing tiers last, so tiers 4, none, 2 sort as 2, 4, none;
	 * two missing tiers compare as equal.
	 */
	private static final Comparator TIER_COMPARATOR = new Comparator<WiSeqTier>()
	{
		@Override
		public int compare(@Nullable WiSeqTier inO1, @Nullable WiSeqTier inO2)
		{
			Preconditions.checkArgument(inO1 != null && inO2 != null, COMPARATOR_DOESNT_HANDLE_NULL_PARAMETERS);
			assert (inO1 != null && inO2 != null);

			Long tier1 = inO1.getTier();
			Long tier2 = inO2.getTier();

			if (tier1 != null && tier2 != null)
			{
				return Long.compare(tier1, tier2);
			}
			//missing tiers sort last
			if (tier1 == null)
			{
				return tier2 == null ? 0 : 1;
			}
			return -1;
		}
	};

	/**
	 * Accepts an instruction only if its move kind is vessel load and its work queue is set; a
	 * null argument throws IllegalArgumentException.
	 */
	private static final Predicate<WorkInstruction> WI_IS_VALID_VESSEL_LOAD = new Predicate<WorkInstruction>()
	{
		@Override
		public boolean apply(@Nullable WorkInstruction inWorkInstruction)
		{
			Preconditions.checkArgument(inWorkInstruction != null);
			assert (inWorkInstruction != null);
			boolean isVesselLoad = WiMoveKindEnum.VeslLoad.equals(inWorkInstruction.getWiMoveKind());
			boolean hasValidWorkQueue = inWorkInstruction.getWiWorkQueue() != null;
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug(String.format("wi(%s), isVesselLoad(%s), hasValidWorkQueue(%s)", inWorkInstruction, isVesselLoad, hasValidWorkQueue));
			}
			return isVesselLoad && hasValidWorkQueue;
		}
	};

}
