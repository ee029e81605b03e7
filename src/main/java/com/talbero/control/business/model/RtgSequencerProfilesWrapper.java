/*
 * Bundles the name of the active profile with a list of RtgSequencerProfile objects so that both
 * can be serialized together. The list constructor appends each given profile and takes as active
 * the name of the last one that reports isActive; if none does, the name stays
 * "DefaultRtgProfile". The getters and setters hand out and take in the list itself rather than a
 * copy.
 */
package com.talbero.control.business.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Class for marshalling rtg sequencer profiles. Contains the name of the active profile
 * and the list of profile data objects.
 *
 */
public class RtgSequencerProfilesWrapper implements Serializable {    
    private static final Logger LOGGER = LogManager.getLogger(RtgSequencerProfile.class);
    private String _activeProfile = "DefaultRtgProfile";
    private List<RtgSequencerProfile> _profiles = new ArrayList<>();
    
    public RtgSequencerProfilesWrapper(){
    }
    
    /**
     * A later active profile overwrites an earlier one, so with two active profiles the second
     * name wins; a null argument throws NullPointerException when the loop starts.
     */
    public RtgSequencerProfilesWrapper(List<RtgSequencerProfile> inRtgSequencerProfiles){
        for(RtgSequencerProfile profile : inRtgSequencerProfiles){
            addProfile(profile);
            if(profile.isActive()){
                setActiveProfile(profile.getProfileName());
            }
        }
    }
    
    public String getActiveProfile(){
        return _activeProfile;
    }
    public final void setActiveProfile(String inActiveProfile){
       _activeProfile = inActiveProfile;
    }

    public List<RtgSequencerProfile> getProfiles(){
        return _profiles;
    }
    /**
     * After this call, addProfile appends to the caller's list, because the reference is stored as
     * given.
     */
    public void setProfiles(List<RtgSequencerProfile> inProfiles){
        _profiles = inProfiles;
    }
    public final void addProfile(RtgSequencerProfile inProfile){
        _profiles.add(inProfile);
    }

}
