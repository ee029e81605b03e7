package com.talbero.control.timelines.story;

import com.google.common.base.Predicate;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.story.factory.DischargeStoryBuilder;
import com.talbero.control.timelines.story.factory.GenericStoryBuilder;
import com.talbero.control.timelines.story.factory.IStoryBuilder;
import com.talbero.control.timelines.story.factory.LoadStoryBuilder;

import java.util.function.Function;

/**
 * This enum serves the client code, so that it can reach inside a repository of IStory objects and differentiate different kinds
 * of stories. Each type knows how to create the builder for its stories. This enum doubles as a Guava predicate.
 */
public enum StoryType implements Predicate<IMoveStory>
{
	/**
	 * Each constant holds the constructor of its story builder, taking the TimelineController.
	 */
	VESSEL_LOAD(LoadStoryBuilder::new),

	VESSEL_DSCH(DischargeStoryBuilder::new),

	OTHER(GenericStoryBuilder::new);

	private java.util.function.Function<TimelineController, IStoryBuilder> _factory;


	public String pretty()
	{
		// For example, VESSEL_DSCH gives "vessel dsch".
		String lowerCase = name().toLowerCase();
		return lowerCase.replace('_', ' ');
	}


	StoryType(java.util.function.Function<TimelineController, IStoryBuilder> inFactory)
	{
		_factory = inFactory;
	}


// ---------------------------------------------
// client methods
// ---------------------------------------------

	@Override
	public boolean apply(final IMoveStory inIStory)
	{
		// This matches on type identity. It lets a constant be passed directly as a Guava filter.
		return this == inIStory.getStoryType();
	}


	public IStoryBuilder createStoryBuilder(final TimelineController inController)
	{
		// A new builder is created on every call.
		return _factory.apply(inController);
	}


}
