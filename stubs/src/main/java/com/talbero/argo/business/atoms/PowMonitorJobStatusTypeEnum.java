package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.List;

/** Stand-in for the host platform's PowMonitorJobStatusTypeEnum atoms: only the values and members this module uses. */
public class PowMonitorJobStatusTypeEnum extends AtomizedEnum {

    /** The TO_GO atom. */
    public static final PowMonitorJobStatusTypeEnum TO_GO = new PowMonitorJobStatusTypeEnum("TO_GO", "atom.PowMonitorJobStatusTypeEnum.TO_GO.description", "atom.PowMonitorJobStatusTypeEnum.TO_GO.code", "", "", "");
    /** The AT_PARALLEL_BUFFER atom. */
    public static final PowMonitorJobStatusTypeEnum AT_PARALLEL_BUFFER = new PowMonitorJobStatusTypeEnum("AT_PARALLEL_BUFFER", "atom.PowMonitorJobStatusTypeEnum.AT_PARALLEL_BUFFER.description", "atom.PowMonitorJobStatusTypeEnum.AT_PARALLEL_BUFFER.code", "", "", "");
    /** The COMPLETED atom. */
    public static final PowMonitorJobStatusTypeEnum COMPLETED = new PowMonitorJobStatusTypeEnum("COMPLETED", "atom.PowMonitorJobStatusTypeEnum.COMPLETED.description", "atom.PowMonitorJobStatusTypeEnum.COMPLETED.code", "", "", "");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static PowMonitorJobStatusTypeEnum getEnum(final String inName) {
        return (PowMonitorJobStatusTypeEnum) getEnum(PowMonitorJobStatusTypeEnum.class, inName);
    }

    /**
     * All atoms of this type in the order they are declared.
     *
     * @return the atoms
     */
    @SuppressWarnings("unchecked")
    public static List<PowMonitorJobStatusTypeEnum> getEnumList() {
        return (List<PowMonitorJobStatusTypeEnum>) getEnumList(PowMonitorJobStatusTypeEnum.class);
    }

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     * @param inDescriptionResKey the resource key of its description
     * @param inCodeResKey the resource key of its code
     * @param inBackgroundColor its background colour
     * @param inForegroundColor its foreground colour
     * @param inIconIdPath the path of its icon
     */
    protected PowMonitorJobStatusTypeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
