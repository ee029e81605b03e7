/*
 * Defines the fixed set of problem-type atoms for the schedulers, dispatchers, deckers, planners,
 * balancer and time generator run here, as public static final instances built once when the class
 * is initialised. Each constant passes its own field name as key, two resource keys of the form
 * atom.ControlProblemTypeEnum.<KEY>.description and .code, and empty strings for background
 * colour, foreground colour and icon path. The static lookups all forward to the inherited
 * AtomizedEnum helpers with this class's literal, and getId() exposes the key as the problem-type
 * id. Adding a type means adding one more constant that follows the same key and resource-key
 * pattern.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Problem types of this module's optimisation problems: the schedulers, dispatchers, deckers and
 * planners it runs. Each key is the id of the problem type that its problem solutions name.
 */
public class ControlProblemTypeEnum extends AtomizedEnum {

    /** The AGV_PARKING_DECKER atom. */
    public static final ControlProblemTypeEnum AGV_PARKING_DECKER = new ControlProblemTypeEnum("AGV_PARKING_DECKER",
                                 "atom.ControlProblemTypeEnum.AGV_PARKING_DECKER.description",
                                 "atom.ControlProblemTypeEnum.AGV_PARKING_DECKER.code",
                                 "", "", "");
    /** The AGV_SCHEDULER atom. */
    public static final ControlProblemTypeEnum AGV_SCHEDULER = new ControlProblemTypeEnum("AGV_SCHEDULER",
                                 "atom.ControlProblemTypeEnum.AGV_SCHEDULER.description",
                                 "atom.ControlProblemTypeEnum.AGV_SCHEDULER.code",
                                 "", "", "");
    /** The AHT_SCHEDULER atom. */
    public static final ControlProblemTypeEnum AHT_SCHEDULER = new ControlProblemTypeEnum("AHT_SCHEDULER",
                                 "atom.ControlProblemTypeEnum.AHT_SCHEDULER.description",
                                 "atom.ControlProblemTypeEnum.AHT_SCHEDULER.code",
                                 "", "", "");
    /** The ASC_GM_SCHEDULER atom. */
    public static final ControlProblemTypeEnum ASC_GM_SCHEDULER = new ControlProblemTypeEnum("ASC_GM_SCHEDULER",
                                 "atom.ControlProblemTypeEnum.ASC_GM_SCHEDULER.description",
                                 "atom.ControlProblemTypeEnum.ASC_GM_SCHEDULER.code",
                                 "", "", "");
    /** The ASC_IDR_SCHEDULER atom. */
    public static final ControlProblemTypeEnum ASC_IDR_SCHEDULER = new ControlProblemTypeEnum("ASC_IDR_SCHEDULER",
                                 "atom.ControlProblemTypeEnum.ASC_IDR_SCHEDULER.description",
                                 "atom.ControlProblemTypeEnum.ASC_IDR_SCHEDULER.code",
                                 "", "", "");
    /** The ASC_ST_SCHEDULER atom. */
    public static final ControlProblemTypeEnum ASC_ST_SCHEDULER = new ControlProblemTypeEnum("ASC_ST_SCHEDULER",
                                 "atom.ControlProblemTypeEnum.ASC_ST_SCHEDULER.description",
                                 "atom.ControlProblemTypeEnum.ASC_ST_SCHEDULER.code",
                                 "", "", "");
    /** The ASH_BACKREACH_PRIORITY_SCHEDULER atom. */
    public static final ControlProblemTypeEnum ASH_BACKREACH_PRIORITY_SCHEDULER = new ControlProblemTypeEnum("ASH_BACKREACH_PRIORITY_SCHEDULER",
                                 "atom.ControlProblemTypeEnum.ASH_BACKREACH_PRIORITY_SCHEDULER.description",
                                 "atom.ControlProblemTypeEnum.ASH_BACKREACH_PRIORITY_SCHEDULER.code",
                                 "", "", "");
    /** The CARMG_SCHEDULER atom. */
    public static final ControlProblemTypeEnum CARMG_SCHEDULER = new ControlProblemTypeEnum("CARMG_SCHEDULER",
                                 "atom.ControlProblemTypeEnum.CARMG_SCHEDULER.description",
                                 "atom.ControlProblemTypeEnum.CARMG_SCHEDULER.code",
                                 "", "", "");
    /** The CHE_DISPATCHER atom. */
    public static final ControlProblemTypeEnum CHE_DISPATCHER = new ControlProblemTypeEnum("CHE_DISPATCHER",
                                 "atom.ControlProblemTypeEnum.CHE_DISPATCHER.description",
                                 "atom.ControlProblemTypeEnum.CHE_DISPATCHER.code",
                                 "", "", "");
    /** The HORIZONTAL_TRANSPORT_DISPATCHER atom. */
    public static final ControlProblemTypeEnum HORIZONTAL_TRANSPORT_DISPATCHER = new ControlProblemTypeEnum("HORIZONTAL_TRANSPORT_DISPATCHER",
                                 "atom.ControlProblemTypeEnum.HORIZONTAL_TRANSPORT_DISPATCHER.description",
                                 "atom.ControlProblemTypeEnum.HORIZONTAL_TRANSPORT_DISPATCHER.code",
                                 "", "", "");
    /** The HORIZONTAL_TRANSPORT_SCHEDULER atom. */
    public static final ControlProblemTypeEnum HORIZONTAL_TRANSPORT_SCHEDULER = new ControlProblemTypeEnum("HORIZONTAL_TRANSPORT_SCHEDULER",
                                 "atom.ControlProblemTypeEnum.HORIZONTAL_TRANSPORT_SCHEDULER.description",
                                 "atom.ControlProblemTypeEnum.HORIZONTAL_TRANSPORT_SCHEDULER.code",
                                 "", "", "");
    /** The PUSH_RATE_TIME_GENERATOR atom. */
    public static final ControlProblemTypeEnum PUSH_RATE_TIME_GENERATOR = new ControlProblemTypeEnum("PUSH_RATE_TIME_GENERATOR",
                                 "atom.ControlProblemTypeEnum.PUSH_RATE_TIME_GENERATOR.description",
                                 "atom.ControlProblemTypeEnum.PUSH_RATE_TIME_GENERATOR.code",
                                 "", "", "");
    /** The QC_SCHEDULER atom. */
    public static final ControlProblemTypeEnum QC_SCHEDULER = new ControlProblemTypeEnum("QC_SCHEDULER",
                                 "atom.ControlProblemTypeEnum.QC_SCHEDULER.description",
                                 "atom.ControlProblemTypeEnum.QC_SCHEDULER.code",
                                 "", "", "");
    /** The RAIL_AUTO_STOW atom. */
    public static final ControlProblemTypeEnum RAIL_AUTO_STOW = new ControlProblemTypeEnum("RAIL_AUTO_STOW",
                                 "atom.ControlProblemTypeEnum.RAIL_AUTO_STOW.description",
                                 "atom.ControlProblemTypeEnum.RAIL_AUTO_STOW.code",
                                 "", "", "");
    /** The RAIL_MOVE_PREDISPATCHER atom. */
    public static final ControlProblemTypeEnum RAIL_MOVE_PREDISPATCHER = new ControlProblemTypeEnum("RAIL_MOVE_PREDISPATCHER",
                                 "atom.ControlProblemTypeEnum.RAIL_MOVE_PREDISPATCHER.description",
                                 "atom.ControlProblemTypeEnum.RAIL_MOVE_PREDISPATCHER.code",
                                 "", "", "");
    /** The RAIL_TZ_DECKER atom. */
    public static final ControlProblemTypeEnum RAIL_TZ_DECKER = new ControlProblemTypeEnum("RAIL_TZ_DECKER",
                                 "atom.ControlProblemTypeEnum.RAIL_TZ_DECKER.description",
                                 "atom.ControlProblemTypeEnum.RAIL_TZ_DECKER.code",
                                 "", "", "");
    /** The RGC_SCHEDULER atom. */
    public static final ControlProblemTypeEnum RGC_SCHEDULER = new ControlProblemTypeEnum("RGC_SCHEDULER",
                                 "atom.ControlProblemTypeEnum.RGC_SCHEDULER.description",
                                 "atom.ControlProblemTypeEnum.RGC_SCHEDULER.code",
                                 "", "", "");
    /** The RTG_DISPATCHER atom. */
    public static final ControlProblemTypeEnum RTG_DISPATCHER = new ControlProblemTypeEnum("RTG_DISPATCHER",
                                 "atom.ControlProblemTypeEnum.RTG_DISPATCHER.description",
                                 "atom.ControlProblemTypeEnum.RTG_DISPATCHER.code",
                                 "", "", "");
    /** The RTG_SEQUENCER atom. */
    public static final ControlProblemTypeEnum RTG_SEQUENCER = new ControlProblemTypeEnum("RTG_SEQUENCER",
                                 "atom.ControlProblemTypeEnum.RTG_SEQUENCER.description",
                                 "atom.ControlProblemTypeEnum.RTG_SEQUENCER.code",
                                 "", "", "");
    /** The YC_BALANCER atom. */
    public static final ControlProblemTypeEnum YC_BALANCER = new ControlProblemTypeEnum("YC_BALANCER",
                                 "atom.ControlProblemTypeEnum.YC_BALANCER.description",
                                 "atom.ControlProblemTypeEnum.YC_BALANCER.code",
                                 "", "", "");
    /** The ZONE_USE_PLANNER atom. */
    public static final ControlProblemTypeEnum ZONE_USE_PLANNER = new ControlProblemTypeEnum("ZONE_USE_PLANNER",
                                 "atom.ControlProblemTypeEnum.ZONE_USE_PLANNER.description",
                                 "atom.ControlProblemTypeEnum.ZONE_USE_PLANNER.code",
                                 "", "", "");

    // getList(), iterator(), getEnumList() and getEnumMap() return the enums of this type in
    // different forms; getEnum(inName) is used to obtain a certain enum for that type.

    /** @return the atom of this type with the given key, or null */
    public static ControlProblemTypeEnum getEnum(final String inName) {
        // The two-argument call resolves to the inherited helper, not back to this one-argument
        // method, because the argument lists differ; the class literal is what tells the helper
        // which atom type to search. The cast narrows the base result to this type, and a null
        // result passes through a cast unchanged, so a caller must handle whatever the helper
        // returns for a name with no atom, such as a misspelt key, before using the value.
        return (ControlProblemTypeEnum) getEnum(ControlProblemTypeEnum.class, inName);
    }

    /** @return the atoms of this type by key */
    public static Map getEnumMap() {
        // Forwards to the inherited map helper with this class's literal. The Map is a raw type,
        // so its keys and values come back as Object and a caller has to cast each value to
        // ControlProblemTypeEnum itself; a wrong cast fails only at run time, not when compiling.
        return getEnumMap(ControlProblemTypeEnum.class);
    }

    /** @return the atoms of this type */
    public static List getEnumList() {
        // Forwards to the inherited list helper with this class's literal. The List is raw, so
        // each element comes back as Object and must be cast to ControlProblemTypeEnum by the
        // caller.
        return getEnumList(ControlProblemTypeEnum.class);
    }

    /** @return the atoms of this type */
    public static Collection getList() {
        // Calls the same inherited getEnumList helper with the same class literal as getEnumList()
        // does, so getList() and getEnumList() return the same result, typed here only as a
        // Collection. Code that needs index access should call getEnumList() instead.
        return getEnumList(ControlProblemTypeEnum.class);
    }

    /** @return an iterator over the atoms of this type */
    public static Iterator iterator() {
        // Forwards to the inherited iterator helper with this class's literal. The class keeps no
        // collection of its own, only its static constants, so the iterator walks whatever the
        // base holds for this type, and the raw Iterator yields Object that the caller must cast.
        return iterator(ControlProblemTypeEnum.class);
    }

    /**
     * @return the id of the problem type, which is the atom's key
     */
    public String getId() {
        // Delegates to the inherited getKey(), so the id and the key can never diverge. The
        // constants pass their own field name as the key argument; for example, AGV_SCHEDULER is
        // built with the key string "AGV_SCHEDULER".
        return getKey();
    }

    /** Creates an atom of this type. */
    protected ControlProblemTypeEnum(final String inKey,
                 final String inDescriptionResKey,
                 final String inCodeResKey,
                 final String inBackgroundColor,
                 final String inForegroundColor,
                 final String inIconIdPath) {
        // Hands every argument to AtomizedEnum unchanged. This class declares no instance fields,
        // so the key, resource keys, colours and icon path live only in the base. The constructor
        // is protected, so outside code gets atoms from the constants or the lookups, not by
        // building new ones.
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
