/*
 * Defines a fixed set of named maneuver contexts as atomized-enum instances, plus static lookups
 * that hand this class to the matching AtomizedEnum helper and return its result. The ten
 * constants cover an AGV pulling out of and into a quay crane or an ASC, each in laden and unladen
 * form, plus one park at an ASC and one lane move at a quay crane.
 */
package com.talbero.control.portal.optimization.agv;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ManeuverContextEnum extends AtomizedEnum {

 /**
  * Every argument goes straight to the base constructor; the constants below pass their key, a
  * description resource key and a code resource key, and empty strings for both colors and the
  * icon path.
  */
 public ManeuverContextEnum(String inKey,
                            String inDescriptionResKey,
                            String inCodeResKey,
                            String inBackgroundColor,
                            String inForegroundColor,
                            String inIconIdPath) {
  super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
 }

 /**
  * Casts whatever the base lookup returns for inName to this type; what happens for a name that
  * matches no constant is up to the base class.
  */
 public static ManeuverContextEnum getEnum(String inName) {
  return (ManeuverContextEnum) getEnum(ManeuverContextEnum.class, inName);
 }

 /**
  * The map and list come back as raw types, so callers cast their elements themselves.
  */
 public static Map getEnumMap() {
  return getEnumMap(ManeuverContextEnum.class);
 }

 public static List getEnumList() {
  return getEnumList(ManeuverContextEnum.class);
 }

 public static Iterator iterator() {
  return iterator(ManeuverContextEnum.class);
 }

 /**
  * Each constant's key equals its field name, and its resource keys follow
  * atom.ManeuverContextEnum.<key>.description and atom.ManeuverContextEnum.<key>.code, a pattern a
  * new constant should keep.
  */
 public static final ManeuverContextEnum AGV_LADEN_QC_PULLOUT = new ManeuverContextEnum("AGV_LADEN_QC_PULLOUT", "atom.ManeuverContextEnum.AGV_LADEN_QC_PULLOUT.description", "atom.ManeuverContextEnum.AGV_LADEN_QC_PULLOUT.code", "", "", "");
 public static final ManeuverContextEnum AGV_UNLADEN_QC_PULLOUT = new ManeuverContextEnum("AGV_UNLADEN_QC_PULLOUT", "atom.ManeuverContextEnum.AGV_UNLADEN_QC_PULLOUT.description", "atom.ManeuverContextEnum.AGV_UNLADEN_QC_PULLOUT.code", "", "", "");
 public static final ManeuverContextEnum AGV_LADEN_QC_PULLIN = new ManeuverContextEnum("AGV_LADEN_QC_PULLIN", "atom.ManeuverContextEnum.AGV_LADEN_QC_PULLIN.description", "atom.ManeuverContextEnum.AGV_LADEN_QC_PULLIN.code", "", "", "");
 public static final ManeuverContextEnum AGV_UNLADEN_QC_PULLIN = new ManeuverContextEnum("AGV_UNLADEN_QC_PULLIN", "atom.ManeuverContextEnum.AGV_UNLADEN_QC_PULLIN.description", "atom.ManeuverContextEnum.AGV_UNLADEN_QC_PULLIN.code", "", "", "");
 public static final ManeuverContextEnum AGV_LADEN_ASC_PULLOUT = new ManeuverContextEnum("AGV_LADEN_ASC_PULLOUT", "atom.ManeuverContextEnum.AGV_LADEN_ASC_PULLOUT.description", "atom.ManeuverContextEnum.AGV_LADEN_ASC_PULLOUT.code", "", "", "");
 public static final ManeuverContextEnum AGV_UNLADEN_ASC_PULLOUT = new ManeuverContextEnum("AGV_UNLADEN_ASC_PULLOUT", "atom.ManeuverContextEnum.AGV_UNLADEN_ASC_PULLOUT.description", "atom.ManeuverContextEnum.AGV_UNLADEN_ASC_PULLOUT.code", "", "", "");
 public static final ManeuverContextEnum AGV_LADEN_ASC_PULLIN = new ManeuverContextEnum("AGV_LADEN_ASC_PULLIN", "atom.ManeuverContextEnum.AGV_LADEN_ASC_PULLIN.description", "atom.ManeuverContextEnum.AGV_LADEN_ASC_PULLIN.code", "", "", "");
 public static final ManeuverContextEnum AGV_UNLADEN_ASC_PULLIN = new ManeuverContextEnum("AGV_UNLADEN_ASC_PULLIN", "atom.ManeuverContextEnum.AGV_UNLADEN_ASC_PULLIN.description", "atom.ManeuverContextEnum.AGV_UNLADEN_ASC_PULLIN.code", "", "", "");
 public static final ManeuverContextEnum AGV_PARK_AT_ASC = new ManeuverContextEnum("AGV_PARK_AT_ASC", "atom.ManeuverContextEnum.AGV_PARK_AT_ASC.description", "atom.ManeuverContextEnum.AGV_PARK_AT_ASC.code", "", "", "");
 public static final ManeuverContextEnum AGV_LANEMOVE_AT_QC = new ManeuverContextEnum("AGV_LANEMOVE_AT_QC", "atom.ManeuverContextEnum.AGV_LANEMOVE_AT_QC.description", "atom.ManeuverContextEnum.AGV_LANEMOVE_AT_QC.code", "", "", "");
}
