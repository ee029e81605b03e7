/*
 * Named profile that can be switched on or off and maps RTG lane names to strategy names; it
 * converts to the BasicRtgProfile form used for persistence and can be built from it. The map
 * ignores case for both lookup and ordering, so lanes that differ only in case share one entry.
 * getSystemDefault builds an inactive profile that maps each lane returned for the thread's yard
 * to "DefaultRtgStrategy".
 */
package com.talbero.control.business.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.business.rtg.RtgConfigurationUtils;
import com.talbero.control.portal.optimization.rtg.config.BasicRtgProfile;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RtgSequencerProfile implements Serializable {
  public static final String DEFAULT_RTG_PROFILE_NAME = "DefaultRtgProfile";
  private static final Logger LOGGER = LogManager.getLogger(RtgSequencerProfile.class);
  private boolean _isActive = false;
  private String _profileName = DEFAULT_RTG_PROFILE_NAME;

  /**
   * For example, putting "Lane1" and then "LANE1" leaves one entry that keeps the spelling "Lane1"
   * and holds the second value.
   */
  private final Map<String,String> _laneStrategyMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public RtgSequencerProfile() {
  }


  public RtgSequencerProfile(BasicRtgProfile inBasicRtgProfile, String inProfileName, boolean inIsActive) {
    _profileName = inProfileName;
    _isActive = inIsActive;
    _laneStrategyMap.putAll(inBasicRtgProfile.getLaneStrategyMap());
  }

  public Map<String, String> getLaneStrategyMap() {
    // Returns the live map, so changes made by the caller change this profile.
    return _laneStrategyMap;
  }

  public void setLaneStrategyMap(Map<String, String> inLaneStrategyMap) {
    // Cleared first so the map holds only the given mappings, still keyed without regard to case.
    _laneStrategyMap.clear();
    _laneStrategyMap.putAll(inLaneStrategyMap);
  }
  public void addLaneStrategyMapping(String inLaneName, String inStrategyName) {
    _laneStrategyMap.put(inLaneName, inStrategyName);
  }

  public String getProfileName() {
    return _profileName;
  }

  public void setProfileName(String inProfileName) {
    _profileName = inProfileName;
  }

  public boolean isActive() {
    return _isActive;
  }

  public void setActive(boolean inActive) {
    _isActive = inActive;
  }

  public static RtgSequencerProfile getSystemDefault() {
    RtgSequencerProfile defaultRtgSequencerProfile = new RtgSequencerProfile();
    defaultRtgSequencerProfile.setProfileName(DEFAULT_RTG_PROFILE_NAME);
    // get the list of RTG lanes in the current yard
    Yard yard = ContextHelper.getThreadYard();
    // Without a thread yard, the default profile has an empty lane map.
    if (yard != null) {
      List<String> laneNames = RtgConfigurationUtils.getRtgLaneNames(yard.getYrdBinModel());
      // Sorts the returned list in place, so getRtgLaneNames must return a modifiable list.
      laneNames.sort(String::compareToIgnoreCase);
      for (String lane : laneNames) {
        defaultRtgSequencerProfile.addLaneStrategyMapping(lane, "DefaultRtgStrategy");
      }
    }
    return defaultRtgSequencerProfile;
  }

  public BasicRtgProfile getPersistenceObject() {
    return new BasicRtgProfile(_laneStrategyMap);
  }
}
