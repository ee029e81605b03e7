package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's LockTypeEnum atoms: only the values and members this module uses. */
public class LockTypeEnum extends AtomizedEnum {

    /** The QC_DSCH_WA_DISPATCH atom. */
    public static final LockTypeEnum QC_DSCH_WA_DISPATCH = new LockTypeEnum("QC_DSCH_WA_DISPATCH", "atom.LockTypeEnum.QC_DSCH_WA_DISPATCH.description", "atom.LockTypeEnum.QC_DSCH_WA_DISPATCH.code", "", "", "");
    /** The TZ_DECKING atom. */
    public static final LockTypeEnum TZ_DECKING = new LockTypeEnum("TZ_DECKING", "atom.LockTypeEnum.TZ_DECKING.description", "atom.LockTypeEnum.TZ_DECKING.code", "", "", "");
    /** The UPDATE_JOB_STEP_PROJECTION atom. */
    public static final LockTypeEnum UPDATE_JOB_STEP_PROJECTION = new LockTypeEnum("UPDATE_JOB_STEP_PROJECTION", "atom.LockTypeEnum.UPDATE_JOB_STEP_PROJECTION.description", "atom.LockTypeEnum.UPDATE_JOB_STEP_PROJECTION.code", "", "", "");
    /** The WORK_QUEUE_INIT atom. */
    public static final LockTypeEnum WORK_QUEUE_INIT = new LockTypeEnum("WORK_QUEUE_INIT", "atom.LockTypeEnum.WORK_QUEUE_INIT.description", "atom.LockTypeEnum.WORK_QUEUE_INIT.code", "", "", "");

    /**
     * The lock id of this lock type.
     *
     * @return the id, the same as the key
     */
    public String getId() {
        return getKey();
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
    protected LockTypeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
