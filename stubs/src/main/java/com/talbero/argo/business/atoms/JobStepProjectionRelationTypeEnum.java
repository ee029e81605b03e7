package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's JobStepProjectionRelationTypeEnum atoms: only the values and members this module uses. */
public class JobStepProjectionRelationTypeEnum extends AtomizedEnum {

    /** The CONCURS atom. */
    public static final JobStepProjectionRelationTypeEnum CONCURS = new JobStepProjectionRelationTypeEnum("CONCURS", "atom.JobStepProjectionRelationTypeEnum.CONCURS.description", "atom.JobStepProjectionRelationTypeEnum.CONCURS.code", "", "", "");
    /** The PRECEDES atom. */
    public static final JobStepProjectionRelationTypeEnum PRECEDES = new JobStepProjectionRelationTypeEnum("PRECEDES", "atom.JobStepProjectionRelationTypeEnum.PRECEDES.description", "atom.JobStepProjectionRelationTypeEnum.PRECEDES.code", "", "", "");
    /** The SUCCEEDS atom. */
    public static final JobStepProjectionRelationTypeEnum SUCCEEDS = new JobStepProjectionRelationTypeEnum("SUCCEEDS", "atom.JobStepProjectionRelationTypeEnum.SUCCEEDS.description", "atom.JobStepProjectionRelationTypeEnum.SUCCEEDS.code", "", "", "");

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
    protected JobStepProjectionRelationTypeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
