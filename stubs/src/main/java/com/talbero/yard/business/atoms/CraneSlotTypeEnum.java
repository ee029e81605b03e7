package com.talbero.yard.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's CraneSlotTypeEnum atoms (crane slot type): only the values and members this module uses. */
public class CraneSlotTypeEnum extends AtomizedEnum {

    /** The Apron atom. */
    public static final CraneSlotTypeEnum Apron = new CraneSlotTypeEnum("Apron", "atom.CraneSlotTypeEnum.Apron.description", "atom.CraneSlotTypeEnum.Apron.code", "", "", "");
    /** The Backreach atom. */
    public static final CraneSlotTypeEnum Backreach = new CraneSlotTypeEnum("Backreach", "atom.CraneSlotTypeEnum.Backreach.description", "atom.CraneSlotTypeEnum.Backreach.code", "", "", "");
    /** The MainTrolley atom. */
    public static final CraneSlotTypeEnum MainTrolley = new CraneSlotTypeEnum("MainTrolley", "atom.CraneSlotTypeEnum.MainTrolley.description", "atom.CraneSlotTypeEnum.MainTrolley.code", "", "", "");
    /** The Platform atom. */
    public static final CraneSlotTypeEnum Platform = new CraneSlotTypeEnum("Platform", "atom.CraneSlotTypeEnum.Platform.description", "atom.CraneSlotTypeEnum.Platform.code", "", "", "");
    /** The PortalTrolley atom. */
    public static final CraneSlotTypeEnum PortalTrolley = new CraneSlotTypeEnum("PortalTrolley", "atom.CraneSlotTypeEnum.PortalTrolley.description", "atom.CraneSlotTypeEnum.PortalTrolley.code", "", "", "");

    /** Creates an atom of this type. */
    protected CraneSlotTypeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
