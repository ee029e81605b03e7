package com.talbero.yard.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's TrafficDirectionEnum atoms (traffic direction): only the values and members this module uses. */
public class TrafficDirectionEnum extends AtomizedEnum {

    /** The UNKNOWN atom. */
    public static final TrafficDirectionEnum UNKNOWN = new TrafficDirectionEnum("UNKNOWN", "atom.TrafficDirectionEnum.UNKNOWN.description", "atom.TrafficDirectionEnum.UNKNOWN.code", "", "", "");
    /** The ASCENDING atom. */
    public static final TrafficDirectionEnum ASCENDING = new TrafficDirectionEnum("ASCENDING", "atom.TrafficDirectionEnum.ASCENDING.description", "atom.TrafficDirectionEnum.ASCENDING.code", "", "", "");
    /** The DESCENDING atom. */
    public static final TrafficDirectionEnum DESCENDING = new TrafficDirectionEnum("DESCENDING", "atom.TrafficDirectionEnum.DESCENDING.description", "atom.TrafficDirectionEnum.DESCENDING.code", "", "", "");
    /** The BOTH atom. */
    public static final TrafficDirectionEnum BOTH = new TrafficDirectionEnum("BOTH", "atom.TrafficDirectionEnum.BOTH.description", "atom.TrafficDirectionEnum.BOTH.code", "", "", "");

    /** Creates an atom of this type. */
    protected TrafficDirectionEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
