/*
 * Named constants for yard crane bay types, built on commons-lang Enum, where each constructor
 * call registers its name for lookup. get resolves a name to a registered instance under a
 * class-wide lock. getEciPosType turns a bay-type name into the matching EciPosType and falls back
 * to UNKNOWN for unregistered names.
 */
package com.talbero.control.esb.yardcrane;

import com.talbero.control.eci.api.EciPosType;

import org.apache.commons.lang.enums.Enum;
import org.jetbrains.annotations.NotNull;

public class YcBayType extends Enum {

    public final static YcBayType SPREADER = new YcBayType("SPREADER");
    public final static YcBayType RMG = new YcBayType("RMG");
    public final static YcBayType HIGH_ROW = new YcBayType("HIGH_ROW");
    public final static YcBayType LOW_ROW = new YcBayType("LOW_ROW");
    public final static YcBayType HIGH_COL = new YcBayType("HIGH_COL");
    public final static YcBayType LOW_COL = new YcBayType("LOW_COL");


    protected YcBayType(@NotNull String inStatus) {
        super(inStatus);
        _ycBayType = inStatus;
    }

    @NotNull
    public String getXmlRdtString() {
        return getName();
    }

    /**
     * The lookup is by exact, case-sensitive name and returns null when the name is absent; it
     * never creates an instance.
     */
    public static YcBayType get(@NotNull String inName) {
        synchronized (LOCK) {
            return (YcBayType) getEnum(YcBayType.class, inName);
        }
    }

    /**
     * For example, "LOW_COL" gives LOWCOL_TZ and "RMG" gives YARD, while "rmg" finds no registered
     * name and gives UNKNOWN.
     */
    public static EciPosType getEciPosType(@NotNull String inBayType){
        YcBayType bayType = get(inBayType);
        if(bayType == null){
            return EciPosType.UNKNOWN;
        } else if(SPREADER.equals(bayType)){
            return EciPosType.ASCSPREADER;
        } else if(HIGH_ROW.equals(bayType)){
            return EciPosType.HIGHROW_TZ;
        } else if(LOW_ROW.equals(bayType)){
            return EciPosType.LOWROW_TZ;
        } else if(HIGH_COL.equals(bayType)){
            return EciPosType.HIGHCOL_TZ;
        } else if(LOW_COL.equals(bayType)){
            return EciPosType.LOWCOL_TZ;
        } else if(RMG.equals(bayType)){
            return EciPosType.YARD;
        } else{
            return EciPosType.UNKNOWN;
        }
    }

    @NotNull
    public String getBayType() {
        return _ycBayType;
    }

    private static final Object LOCK = new Object();
    @NotNull
    private final String _ycBayType;
}
