/*
 * Serializes a sequencer profiles wrapper with Gson into a two-element JSON array. The first
 * element is the active profile name, and the second is an array of each profile, serialized
 * through the context as RtgSequencerProfile.
 */
package com.talbero.control.business.rtg.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.talbero.control.business.model.RtgSequencerProfile;
import com.talbero.control.business.model.RtgSequencerProfilesWrapper;

import java.lang.reflect.Type;

public class RtgSequencerProfilesWrapperAdapter implements JsonSerializer<RtgSequencerProfilesWrapper> {

	@Override
	public JsonElement serialize(RtgSequencerProfilesWrapper inRtgSequencerProfilesWrapper,
								 Type inTypeOfSrc, JsonSerializationContext inContext) {

		JsonArray configuration = new JsonArray();

		// add the name of the active profile first
		configuration.add(new JsonPrimitive(inRtgSequencerProfilesWrapper.getActiveProfile()));

		// then add the array of rtg sequencer profiles
		if (inRtgSequencerProfilesWrapper.getProfiles().isEmpty()) {
			// An empty profile list still yields an empty inner array, so the output always has
			// two elements, for example [active, []].
			configuration.add(new JsonArray());
		} else {
			JsonArray profilesList = new JsonArray();
			for (RtgSequencerProfile profile : inRtgSequencerProfilesWrapper.getProfiles()) {
				// Passing RtgSequencerProfile.class makes the context serialize each profile by
				// that declared type, using whatever adapter it has registered for it.
				profilesList.add(inContext.serialize(profile, RtgSequencerProfile.class));
			}
			configuration.add(profilesList);
		}

		return configuration;

	}
}
