package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's CheJobStepStateEnum atoms: only the values and members this module uses. */
public class CheJobStepStateEnum extends AtomizedEnum {

    /** The ATPARALLELBUFFER atom. */
    public static final CheJobStepStateEnum ATPARALLELBUFFER = new CheJobStepStateEnum("ATPARALLELBUFFER", "atom.CheJobStepStateEnum.ATPARALLELBUFFER.description", "atom.CheJobStepStateEnum.ATPARALLELBUFFER.code", "", "", "");
    /** The ATPLATFORM atom. */
    public static final CheJobStepStateEnum ATPLATFORM = new CheJobStepStateEnum("ATPLATFORM", "atom.CheJobStepStateEnum.ATPLATFORM.description", "atom.CheJobStepStateEnum.ATPLATFORM.code", "", "", "");
    /** The ATRAILTOCOLLECTCNTR atom. */
    public static final CheJobStepStateEnum ATRAILTOCOLLECTCNTR = new CheJobStepStateEnum("ATRAILTOCOLLECTCNTR", "atom.CheJobStepStateEnum.ATRAILTOCOLLECTCNTR.description", "atom.CheJobStepStateEnum.ATRAILTOCOLLECTCNTR.code", "", "", "");
    /** The ATRAILTODROPCNTR atom. */
    public static final CheJobStepStateEnum ATRAILTODROPCNTR = new CheJobStepStateEnum("ATRAILTODROPCNTR", "atom.CheJobStepStateEnum.ATRAILTODROPCNTR.description", "atom.CheJobStepStateEnum.ATRAILTODROPCNTR.code", "", "", "");
    /** The ATROWTOCOLLECTCNTR atom. */
    public static final CheJobStepStateEnum ATROWTOCOLLECTCNTR = new CheJobStepStateEnum("ATROWTOCOLLECTCNTR", "atom.CheJobStepStateEnum.ATROWTOCOLLECTCNTR.description", "atom.CheJobStepStateEnum.ATROWTOCOLLECTCNTR.code", "", "", "");
    /** The ATROWTODROPCNTR atom. */
    public static final CheJobStepStateEnum ATROWTODROPCNTR = new CheJobStepStateEnum("ATROWTODROPCNTR", "atom.CheJobStepStateEnum.ATROWTODROPCNTR.description", "atom.CheJobStepStateEnum.ATROWTODROPCNTR.code", "", "", "");
    /** The ATSHIPTOCOLLECTCNTR atom. */
    public static final CheJobStepStateEnum ATSHIPTOCOLLECTCNTR = new CheJobStepStateEnum("ATSHIPTOCOLLECTCNTR", "atom.CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.description", "atom.CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.code", "", "", "");
    /** The ATSHIPTODROPCNTR atom. */
    public static final CheJobStepStateEnum ATSHIPTODROPCNTR = new CheJobStepStateEnum("ATSHIPTODROPCNTR", "atom.CheJobStepStateEnum.ATSHIPTODROPCNTR.description", "atom.CheJobStepStateEnum.ATSHIPTODROPCNTR.code", "", "", "");
    /** The BADJOBSTEP atom. */
    public static final CheJobStepStateEnum BADJOBSTEP = new CheJobStepStateEnum("BADJOBSTEP", "atom.CheJobStepStateEnum.BADJOBSTEP.description", "atom.CheJobStepStateEnum.BADJOBSTEP.code", "", "", "");
    /** The EMPTYATROW atom. */
    public static final CheJobStepStateEnum EMPTYATROW = new CheJobStepStateEnum("EMPTYATROW", "atom.CheJobStepStateEnum.EMPTYATROW.description", "atom.CheJobStepStateEnum.EMPTYATROW.code", "", "", "");
    /** The EMPTYTOGRID atom. */
    public static final CheJobStepStateEnum EMPTYTOGRID = new CheJobStepStateEnum("EMPTYTOGRID", "atom.CheJobStepStateEnum.EMPTYTOGRID.description", "atom.CheJobStepStateEnum.EMPTYTOGRID.code", "", "", "");
    /** The EMPTYTORAIL atom. */
    public static final CheJobStepStateEnum EMPTYTORAIL = new CheJobStepStateEnum("EMPTYTORAIL", "atom.CheJobStepStateEnum.EMPTYTORAIL.description", "atom.CheJobStepStateEnum.EMPTYTORAIL.code", "", "", "");
    /** The EMPTYTOROW atom. */
    public static final CheJobStepStateEnum EMPTYTOROW = new CheJobStepStateEnum("EMPTYTOROW", "atom.CheJobStepStateEnum.EMPTYTOROW.description", "atom.CheJobStepStateEnum.EMPTYTOROW.code", "", "", "");
    /** The EMPTYTOSHIP atom. */
    public static final CheJobStepStateEnum EMPTYTOSHIP = new CheJobStepStateEnum("EMPTYTOSHIP", "atom.CheJobStepStateEnum.EMPTYTOSHIP.description", "atom.CheJobStepStateEnum.EMPTYTOSHIP.code", "", "", "");
    /** The IDLE atom. */
    public static final CheJobStepStateEnum IDLE = new CheJobStepStateEnum("IDLE", "atom.CheJobStepStateEnum.IDLE.description", "atom.CheJobStepStateEnum.IDLE.code", "", "", "");
    /** The LADENATROW atom. */
    public static final CheJobStepStateEnum LADENATROW = new CheJobStepStateEnum("LADENATROW", "atom.CheJobStepStateEnum.LADENATROW.description", "atom.CheJobStepStateEnum.LADENATROW.code", "", "", "");
    /** The LADENATSHIP atom. */
    public static final CheJobStepStateEnum LADENATSHIP = new CheJobStepStateEnum("LADENATSHIP", "atom.CheJobStepStateEnum.LADENATSHIP.description", "atom.CheJobStepStateEnum.LADENATSHIP.code", "", "", "");
    /** The LADENTOGRID atom. */
    public static final CheJobStepStateEnum LADENTOGRID = new CheJobStepStateEnum("LADENTOGRID", "atom.CheJobStepStateEnum.LADENTOGRID.description", "atom.CheJobStepStateEnum.LADENTOGRID.code", "", "", "");
    /** The LADENTORAIL atom. */
    public static final CheJobStepStateEnum LADENTORAIL = new CheJobStepStateEnum("LADENTORAIL", "atom.CheJobStepStateEnum.LADENTORAIL.description", "atom.CheJobStepStateEnum.LADENTORAIL.code", "", "", "");
    /** The LADENTOROW atom. */
    public static final CheJobStepStateEnum LADENTOROW = new CheJobStepStateEnum("LADENTOROW", "atom.CheJobStepStateEnum.LADENTOROW.description", "atom.CheJobStepStateEnum.LADENTOROW.code", "", "", "");
    /** The LADENTOSHIP atom. */
    public static final CheJobStepStateEnum LADENTOSHIP = new CheJobStepStateEnum("LADENTOSHIP", "atom.CheJobStepStateEnum.LADENTOSHIP.description", "atom.CheJobStepStateEnum.LADENTOSHIP.code", "", "", "");
    /** The LOGGEDOUT atom. */
    public static final CheJobStepStateEnum LOGGEDOUT = new CheJobStepStateEnum("LOGGEDOUT", "atom.CheJobStepStateEnum.LOGGEDOUT.description", "atom.CheJobStepStateEnum.LOGGEDOUT.code", "", "", "");
    /** The MAINTROLLEYPUT atom. */
    public static final CheJobStepStateEnum MAINTROLLEYPUT = new CheJobStepStateEnum("MAINTROLLEYPUT", "atom.CheJobStepStateEnum.MAINTROLLEYPUT.description", "atom.CheJobStepStateEnum.MAINTROLLEYPUT.code", "", "", "");
    /** The NOJOBSTEP atom. */
    public static final CheJobStepStateEnum NOJOBSTEP = new CheJobStepStateEnum("NOJOBSTEP", "atom.CheJobStepStateEnum.NOJOBSTEP.description", "atom.CheJobStepStateEnum.NOJOBSTEP.code", "", "", "");
    /** The PORTALTROLLEYPUT atom. */
    public static final CheJobStepStateEnum PORTALTROLLEYPUT = new CheJobStepStateEnum("PORTALTROLLEYPUT", "atom.CheJobStepStateEnum.PORTALTROLLEYPUT.description", "atom.CheJobStepStateEnum.PORTALTROLLEYPUT.code", "", "", "");
    /** The REPOSITIONING atom. */
    public static final CheJobStepStateEnum REPOSITIONING = new CheJobStepStateEnum("REPOSITIONING", "atom.CheJobStepStateEnum.REPOSITIONING.description", "atom.CheJobStepStateEnum.REPOSITIONING.code", "", "", "");
    /** The TORAILTOCOLLECTCNTR atom. */
    public static final CheJobStepStateEnum TORAILTOCOLLECTCNTR = new CheJobStepStateEnum("TORAILTOCOLLECTCNTR", "atom.CheJobStepStateEnum.TORAILTOCOLLECTCNTR.description", "atom.CheJobStepStateEnum.TORAILTOCOLLECTCNTR.code", "", "", "");
    /** The TORAILTODROPCNTR atom. */
    public static final CheJobStepStateEnum TORAILTODROPCNTR = new CheJobStepStateEnum("TORAILTODROPCNTR", "atom.CheJobStepStateEnum.TORAILTODROPCNTR.description", "atom.CheJobStepStateEnum.TORAILTODROPCNTR.code", "", "", "");
    /** The TOROWTOCOLLECTCNTR atom. */
    public static final CheJobStepStateEnum TOROWTOCOLLECTCNTR = new CheJobStepStateEnum("TOROWTOCOLLECTCNTR", "atom.CheJobStepStateEnum.TOROWTOCOLLECTCNTR.description", "atom.CheJobStepStateEnum.TOROWTOCOLLECTCNTR.code", "", "", "");
    /** The TOROWTODROPCNTR atom. */
    public static final CheJobStepStateEnum TOROWTODROPCNTR = new CheJobStepStateEnum("TOROWTODROPCNTR", "atom.CheJobStepStateEnum.TOROWTODROPCNTR.description", "atom.CheJobStepStateEnum.TOROWTODROPCNTR.code", "", "", "");
    /** The TOSHIPTOCOLLECTCNTR atom. */
    public static final CheJobStepStateEnum TOSHIPTOCOLLECTCNTR = new CheJobStepStateEnum("TOSHIPTOCOLLECTCNTR", "atom.CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR.description", "atom.CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR.code", "", "", "");
    /** The TOSHIPTODROPCNTR atom. */
    public static final CheJobStepStateEnum TOSHIPTODROPCNTR = new CheJobStepStateEnum("TOSHIPTODROPCNTR", "atom.CheJobStepStateEnum.TOSHIPTODROPCNTR.description", "atom.CheJobStepStateEnum.TOSHIPTODROPCNTR.code", "", "", "");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static CheJobStepStateEnum getEnum(final String inName) {
        return (CheJobStepStateEnum) getEnum(CheJobStepStateEnum.class, inName);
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
    protected CheJobStepStateEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
