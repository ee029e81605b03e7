package com.talbero.control.timelines.story;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;
import com.talbero.control.timelines.story.analysis.AbnormalEventAnalyzer;
import com.talbero.control.timelines.story.analysis.AgvAvailabilityAnalyzer;
import com.talbero.control.timelines.story.analysis.AgvDispatchTimeAnalyzer;
import com.talbero.control.timelines.story.analysis.CraneLoadDelayAnalyzer;
import com.talbero.control.timelines.story.analysis.EmtAnalyzer;
import com.talbero.control.timelines.story.analysis.UnitCountAnalyzer;
import com.talbero.control.timelines.story.analysis.VesselDischargeAnalyzer;
import com.talbero.control.timelines.story.analysis.VesselDischargeCompletionAnalyzer;
import com.talbero.control.timelines.story.analysis.VesselDischargeFleetStopAnalyzer;
import com.talbero.control.timelines.story.analysis.VesselLoadAnalyzer;
import com.talbero.control.timelines.story.analysis.VesselLoadCompletionAnalyzer;
import com.talbero.control.timelines.story.factory.IStoryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Creates the IMoveStory objects for the units and timelines known to the timeline manager,
 * links QC delays to them, and runs the story analyzers.
 */
public class StoryManager
{
	private static final Predicate<? super IEvent> MAYBE_VESSEL_LOAD = Timelines.predEventIsOneOf("TVDR", "AVDR");

	private static final Predicate<? super IEvent> MAYBE_VESSEL_DSCH = Predicates.or(
			Timelines.predEventIs("TVCO"),
			Timelines.predEventMoveKindMatches("DSCH"));

	private static final Logger LOGGER = Logger.getLogger(StoryManager.class);

	private static final EnumSet<IntervalType> LOAD_INTERVALS = EnumSet.of(
			IntervalType.QCLOAD_DIRECT,
			IntervalType.QCLOAD_PLATFORM,
			IntervalType.QCLOAD_UNLADEN
	);

	private final TimelineController _controller;
	private final ITimelineManager _timelineManager;

	/**
	 * Stories keyed by unitId. A unit may have several stories, and a story is registered under each of its unitIds.
	 */
	private final ListMultimap<String, IMoveStory> _mapUnitToStory = Multimaps.newListMultimap(new HashMap<>(1024), () -> new ArrayList<>(2));


	public StoryManager(final TimelineController inController)
	{
		_controller = inController;
		_timelineManager = inController.getTimelineManager();
	}


	/**
	 * Main entry point of the class: creates the stories, links the QC delays to them, and then analyzes
	 * all stories through the controller, waiting up to two minutes.
	 */
	public void buildStories()
	{
		createStories();
		addQcDelays();
		// getAllStories returns a deduplicated copy, so a story registered under several units is
		// analyzed once, and stories registered after this point are not analyzed.
		Collection<Runnable> tasks = Collections2.transform(getAllStories(), s -> () -> analyzeStory(s));
		_controller.invokeAll(tasks, 2, TimeUnit.MINUTES);
	}


	public Collection<IMoveStory> getStoriesForUnit(final String inUnitId)
	{
		// Unknown units give an empty collection, never null. The view reflects later
		// registrations but cannot be modified.
		return Collections.unmodifiableCollection(_mapUnitToStory.get(inUnitId));
	}


	public Set<String> getAllUnitsWithStories()
	{
		return Collections.unmodifiableSet(_mapUnitToStory.keySet());
	}


	public IMoveStory getFirstStoryForType(final String inUnitId, final StoryType inStoryType)
	{
		// Returns null when the unit has no story of that type. Otherwise it is the earliest
		// registered one.
		return Iterables.getFirst(Iterables.filter(_mapUnitToStory.get(inUnitId), inStoryType::apply), null);
	}


	public Collection<IMoveStory> getAllStories()
	{
		// The HashSet drops the repeats that arise because a story sits under each of its unit
		// ids.
		return Sets.newHashSet(_mapUnitToStory.values());
	}


// ---------------------------------------------
// internals
// ---------------------------------------------

	/**
	 * Creates the stories for every container, one per story type the container's timeline suggests.
	 */
	protected void createStories()
	{
		List<IMoveStory> temp = new ArrayList<>();

		for (String unitId : _timelineManager.getContainerNames())
		{
			Set<StoryType> storyTypes = getStoryTypes(unitId);
			// create the series of stories for unitId.
			Collection<IMoveStory> existingStories = _mapUnitToStory.get(unitId);
			for (StoryType t : storyTypes)
			{
				// temp is reused across types and holds only the existing stories of type t.
				temp.clear();
				FluentIterable.from(existingStories).filter(t).copyInto(temp);
				// temp is not refilled after this registration, so a freshly created story is
				// never tested as abnormal below.
				if (temp.isEmpty())
				{
					IMoveStory myStory = createMoveStoryMaybeNull(t, unitId);
					registerNewStory(myStory);
				}

				// If the existing stories look abnormal, create an extra story unless one already covers the
				// same set of units.
				boolean abnormalStory = isAbnormalStoryBehavior(temp);
				if (! abnormalStory)
				{
					continue;
				}

				// The extra story is built from this unit alone. It is registered only if its unit
				// set differs from every existing story of the type.
				IMoveStory myStory = createMoveStoryMaybeNull(t, unitId);
				if (myStory != null)
				{
					Collection<String> unitIds = myStory.getUnitIds();
					boolean registerMyStory = true;
					for (IMoveStory s : temp)
					{
						if (unitIds.equals(s.getUnitIds()))
						{
							registerMyStory = false;
						}
					}

					if (registerMyStory)
					{
						LOGGER.warn("creating an extra story: " + myStory);
						registerNewStory(myStory);
					}
				}
			}
		}
	}


	/**
	 * More than one story, or a story with more than two units, is considered abnormal.
	 */
	protected boolean isAbnormalStoryBehavior(final Collection<IMoveStory> inStories)
	{
		// An empty collection is never abnormal.
		if (inStories.size() > 1)
		{
			return true;
		}

		for (IMoveStory s : inStories)
		{
			if (s.getUnitCount() > 2)
			{
				return true;
			}
		}

		return false;
	}


	protected void createAndRegisterNewStory(final StoryType inStoryType, final String inUnitId)
	{
		// A null story, one built with no events, is silently not registered.
		IMoveStory myStory = createMoveStoryMaybeNull(inStoryType, inUnitId);
		registerNewStory(myStory);
	}


	protected void addQcDelays()
	{
		for (ITimeline delayTimeline : _timelineManager.ofType(TimelineType.QC_MAIN_DELAY))
		{
			ITimeline qcTimeline = _timelineManager.findTimelineMaybeNull(delayTimeline.getEquipmentId(), TimelineType.QC_MAIN_CRANE);
			if (qcTimeline == null)
			{
				LOGGER.error("cannot locate QC timeline for delay timeline: " + delayTimeline);
				continue;
			}
			String qcName = qcTimeline.getEquipmentId();
			for (IInterval delay : delayTimeline)
			{
				// Each delay is linked to at most one story. Unmatched delays are only logged.
				IMoveStory myStory = findStoryForDelayMaybeNull(delay, qcTimeline);
				if (myStory != null)
				{
					linkStoryAndDelay(myStory, delay, qcName);
				}
				else
				{
					LOGGER.error("cannot link story to QC delay: " + delay);
				}
			}
		}
	}


	protected void linkStoryAndDelay(final IMoveStory inStory, final IInterval inDelay, final String inQcName)
	{
		if (inStory.addQcDelay(inDelay, inQcName))
		{
			// A size of one right after a successful add means this is the first delay. Later
			// delays never move the reference time.
			if (inStory.getQcDelays().size() == 1)
			{
				// the start of the first delay is the reference time
				inStory.setReferenceTime(inDelay.getStartTime(), "the start of the QC delay");
			}
		}
		else
		{
			LOGGER.error(String.format("failed to add delay %s to story %s", inDelay, inStory));
		}
	}


	/**
	 * Finds the story of the unit handled by the QC when the delay started, preferring a story on the same QC.
	 */
	protected IMoveStory findStoryForDelayMaybeNull(final IInterval inDelay, final ITimeline inQcTimeline)
	{
		String qcName = inQcTimeline.getEquipmentId();
		IInterval qcInterval = inQcTimeline.findIntervalContaining(inDelay.getStartTime());
		// A delay starting outside every QC interval throws here and aborts addQcDelays and
		// buildStories.
		Preconditions.checkNotNull(qcInterval, "cannot locate qc interval for delay: " + inDelay);
		String unitId = getUnitIdForQcInterval(qcInterval);
		if (unitId == null)
		{
			LOGGER.error("cannot locate unitId for " + qcInterval);
			return null;
		}

		// Only the QCLOAD interval types count as load. Every other QC interval is treated as
		// discharge.
		StoryType storyType = isLoadInterval(qcInterval) ? StoryType.VESSEL_LOAD : StoryType.VESSEL_DSCH;
		Collection<IMoveStory> stories = getStoriesForUnit(unitId);
		// Prefers a story of the right type on this QC. Otherwise it falls back to any story of
		// that type, or null.
		return stories.stream().filter(s -> storyType == s.getStoryType()).filter(s -> qcName.equals(s.getQc())).findFirst().orElseGet(() -> getFirstStoryForType(unitId, storyType));
	}


	/**
	 * Laden intervals take the unit of the start event, other intervals the unit of the end event.
	 */
	protected String getUnitIdForQcInterval(final IInterval inInterval)
	{
		String unitId = IntervalType.isQcLaden(inInterval) ? inInterval.getStartEvent().getEventUnitId() : inInterval.getEndEvent().getEventUnitId();
		// A unit id string may list several units. Only the first is used.
		return unitId == null ? null : firstUnit(unitId);
	}


	protected static String firstUnit(final String inUnitId)
	{
		LinkedList<String> list = new LinkedList<>();
		Timelines.parseUnitIds(inUnitId, list);
		// This throws if parsing yields no unit ids.
		return list.getFirst();
	}


	/**
	 * Inspects the given unit timeline for load or discharge involvement; it can be involved both with a
	 * vessel load and a discharge.
	 */
	protected Set<StoryType> getStoryTypes(final String inUnitId)
	{
		Timelines.checkUnitId(inUnitId);
		Set<StoryType> storyTypes = EnumSet.noneOf(StoryType.class);
		ITimeline unitTimeline = _timelineManager.getTimeline(inUnitId);
		// A unit without a timeline gets an empty set, so no story is created for it.
		if (unitTimeline == null)
		{
			return storyTypes;
		}
		if (isVesselLoad(unitTimeline))
		{
			storyTypes.add(StoryType.VESSEL_LOAD);
		}
		if (isVesselDsch(unitTimeline))
		{
			storyTypes.add(StoryType.VESSEL_DSCH);
		}
		// OTHER is used only when neither load nor discharge applies. A unit can get both a load
		// and a discharge story.
		if (storyTypes.isEmpty())
		{
			storyTypes.add(StoryType.OTHER);
		}
		return storyTypes;
	}


	/**
	 * Evaluates whether the given unit's timeline suggests vessel load participation.
	 */
	protected boolean isVesselLoad(final ITimeline inUnitTimeline)
	{
		// A single matching event anywhere on the timeline is enough.
		return Iterables.any(Timelines.asEvents(inUnitTimeline), MAYBE_VESSEL_LOAD);
	}


	protected boolean isVesselDsch(final ITimeline inUnitTimeline)
	{
		// Either the event code or the DSCH move kind qualifies an event.
		return Iterables.any(Timelines.asEvents(inUnitTimeline), MAYBE_VESSEL_DSCH);
	}


	protected IMoveStory createMoveStoryMaybeNull(final StoryType inStoryType, String inUnitId)
	{
		IStoryBuilder b = inStoryType.createStoryBuilder(_controller);
		b.addUnit(inUnitId);
		IMoveStory myStory = b.build();

		// Callers must handle the null returned for a story without events.
		if (myStory.getEvents().isEmpty())
		{
			LOGGER.error("story does not contain any events, and will be skipped: " + myStory);
			return null;
		}

		return myStory;
	}


	protected void registerNewStory(final IMoveStory inMoveStory)
	{
		if (inMoveStory == null)
		{
			return;
		}

		// A story is stored under every one of its unit ids. existing is looked up before the put,
		// so the new story is not compared with itself.
		for (String s : inMoveStory.getUnitIds())
		{
			IMoveStory existing = getFirstStoryForType(s, inMoveStory.getStoryType());
			_mapUnitToStory.put(s, inMoveStory);
			// Duplicates of unit and type are logged but still registered.
			if (existing != null)
			{
				LOGGER.error("detected stories with same unit and same story type " + existing + " " + inMoveStory);
			}
		}
	}


	/**
	 * This is where we dispatch operations on the story, according to its StoryType.
	 */
	protected void analyzeStory(final IMoveStory inMoveStory)
	{
		// These analyzers run for every story type. OTHER stories get only these.
		analyzeAbnormalEvents(inMoveStory);

		analyzeAgvAvailability(inMoveStory);

		// count containers involved
		analyzeUnitCount(inMoveStory);

		// Load and discharge are exclusive per story, so at most one of these blocks runs.
		if (inMoveStory.getStoryType() == StoryType.VESSEL_LOAD)
		{
			analyzeVesselLoad(inMoveStory);
			analyzeLongAgvDispatchTime(inMoveStory);
			craneLoadDelay(inMoveStory);
			// EMT analysis.
			new EmtAnalyzer(inMoveStory).analyze();
			// completion stats
			new VesselLoadCompletionAnalyzer(inMoveStory).analyze();
		}

		if (inMoveStory.getStoryType() == StoryType.VESSEL_DSCH)
		{
			new VesselDischargeAnalyzer(inMoveStory, _controller).analyze();
			new VesselDischargeFleetStopAnalyzer(inMoveStory, _controller).analyze();
			new VesselDischargeCompletionAnalyzer(inMoveStory).analyze();
		}
	}


	/**
	 * Crane load delays.
	 *
	 * @param inMoveStory
	 */
	protected void craneLoadDelay(final IMoveStory inMoveStory)
	{
		new CraneLoadDelayAnalyzer(inMoveStory, _controller).analyze();
	}


	/**
	 * Long AGV dispatch time.
	 *
	 * @param inMoveStory
	 */
	protected void analyzeLongAgvDispatchTime(final IMoveStory inMoveStory)
	{
		new AgvDispatchTimeAnalyzer(inMoveStory, _controller).analyze();
	}


	protected void analyzeUnitCount(final IMoveStory inMoveStory)
	{
		new UnitCountAnalyzer(inMoveStory).analyze();
	}


	protected void analyzeAgvAvailability(final IMoveStory inMoveStory)
	{
		new AgvAvailabilityAnalyzer(inMoveStory, _controller).analyze();
	}


	protected void analyzeAbnormalEvents(final IMoveStory inMoveStory)
	{
		new AbnormalEventAnalyzer(inMoveStory).analyze();
	}


	/**
	 * Invocation of VesselLoadAnalyzer.
	 *
	 * @param inMoveStory
	 */
	protected void analyzeVesselLoad(final IMoveStory inMoveStory)
	{
		new VesselLoadAnalyzer(inMoveStory, _controller).analyze();
	}


	protected boolean isLoadInterval(final IInterval inInterval)
	{
		return LOAD_INTERVALS.contains(inInterval.getIntervalType());
	}


}
