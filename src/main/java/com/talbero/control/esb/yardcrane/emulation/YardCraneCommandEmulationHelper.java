package com.talbero.control.esb.yardcrane.emulation;

import com.google.common.base.Preconditions;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.emulation.EcsCommandEmulationHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A helper class for inserting/updating rows in the yc_command_queue and yc_command_queue_retrieval tables, as well as other
 * methods used by the Yard Crane emulated test framework.
 *
 */
public class YardCraneCommandEmulationHelper {

    private final EcsCommandEmulationHelper _ecsCommandEmulationHelper;

    public YardCraneCommandEmulationHelper(@NotNull EsbConfigurationTypeEnum inEsbConfigurationTypeEnum) {
        this(ControlEsbUtil.getEsbBean(IEciMapProcessor.class, inEsbConfigurationTypeEnum, "yc-emulation-eci-message-router"));
    }

    public YardCraneCommandEmulationHelper(@NotNull IEciMapProcessor<Object> inYardCraneEmulationMessageRouter) {
        _ecsCommandEmulationHelper = new EcsCommandEmulationHelper(inYardCraneEmulationMessageRouter);
    }


    /**
     * Inserts a command into the yc_command_queue table and returns its pk value.
     *
     * @param inFieldsToInsert -- the column names and values that should be inserted into the new command row
     * @return the pk value of the inserted row
     */

    @Nullable
    public Long emulateYardCraneCommandQueueInsert(@NotNull Map<String, Object> inFieldsToInsert) {
        // The adapter id and a CQ_VERSION of 1 are set first so that any of the same keys in
        // inFieldsToInsert replace them when merged below.
        EciMessageAccessor eciMessageAccessor = new EciMessageMutator("yc_command_queue")
                .setEciMessageField("eciAdapterId", getUniqueYardCraneAdapterId())
                .setEciMessageField("YCCOQ_CQ_VERSION", 1);

        // putAll overwrites on duplicate keys, so the caller's values win over the defaults set
        // above.
        eciMessageAccessor.getEciMessage().putAll(inFieldsToInsert);

        // The PK is read as Number because the column value may come back as any numeric type. It
        // is narrowed to a Long only when present, and null is passed through.
        Number cqGkey = _ecsCommandEmulationHelper.processEciMessageAndRetrievePkValue(Number.class, eciMessageAccessor, "YCCOQ_CQ_GKEY");
        return cqGkey == null ? null : cqGkey.longValue();
    }

    /**
     * Updates a command in the yc_command_queue_retrieval table.
     *
     * @param inFieldsToUpdate -- the column names and values that should be used to update the new command in the yc_command_queue_retrieval table
     * @param inCommandGkey    -- the pk value (CQ_GKEY) of the command that is to be updated
     * @return the value returned by the emulated command update
     */

    @Nullable
    public Long emulateYardCraneCommandQueueUpdate(@NotNull Long inCommandGkey, Map<String, Object> inFieldsToUpdate) {
        // The row is matched on YCCOQ_CQ_GKEY equal to inCommandGkey. Only the columns named in
        // inFieldsToUpdate are sent.
        return _ecsCommandEmulationHelper.emulateCommandUpdate("yc_command_queue_retrieval", inFieldsToUpdate, "YCCOQ_CQ_GKEY", inCommandGkey);
    }

    @NotNull
    private static String getUniqueYardCraneAdapterId() {
        // Throws NullPointerException when no single unique yard crane adapter id can be resolved,
        // so an insert fails before any message is built.
        return Preconditions.checkNotNull(EciConfigurationHelper.getUniqueAdapterId(EciConfigurationHelper.getAdapterIds(null, "yardcrane")));
    }

}
