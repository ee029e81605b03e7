/*
 * Serializes an RTG sequencer profiles wrapper holding one active profile through Java object
 * streams and reads it back. The test then checks the active profile name, the profile list and
 * the lane-to-strategy mapping on the copy.
 */
package com.talbero.control.business.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The wrapper of the RTG sequencer profiles, which is serializable.
 */
public class RtgSequencerProfilesWrapperTest {

    /** A wrapper holding a profile is written and read back with its profile and lane mapping. */
    @Test
    public void wrapperWithProfileSerializes() throws Exception {
        RtgSequencerProfile profile = new RtgSequencerProfile();
        profile.setProfileName("Night");
        profile.setActive(true);
        // The lane is added as "A1" but is looked up as "a1" after the round trip, so the mapping
        // is expected to ignore the case of lane keys.
        profile.addLaneStrategyMapping("A1", "DefaultRtgStrategy");
        RtgSequencerProfilesWrapper wrapper = new RtgSequencerProfilesWrapper(Collections.singletonList(profile));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources flushes it before toByteArray is read, so the
        // input stream sees the complete object.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(wrapper);
        }
        RtgSequencerProfilesWrapper back;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            back = (RtgSequencerProfilesWrapper) in.readObject();
        }

        // getActiveProfile is expected to return the name of the profile that was marked active,
        // not the profile object.
        assertEquals("Night", back.getActiveProfile());
        assertEquals("Night", back.getProfiles().get(0).getProfileName());
        assertEquals("DefaultRtgStrategy", back.getProfiles().get(0).getLaneStrategyMap().get("a1"));
    }
}
