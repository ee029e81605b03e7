package com.talbero.framework.quartz.triggers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/** Stand-in for the host platform's trigger helper: only what this module calls, built with Quartz's builders. */
public final class TriggerHelper {

    private TriggerHelper() {
    }

    /**
     * @param inName the trigger's name
     * @param inGroup the trigger's group
     * @param inIntervalMillis the interval between runs
     * @param inMisfireInstruction Quartz's misfire instruction for simple triggers
     * @return a trigger that fires now and then at the interval, for ever
     */
    public static Trigger makeSecondlyTriggerInMillis(@NotNull final String inName, @Nullable final String inGroup, final long inIntervalMillis,
                                                      final int inMisfireInstruction) {
        return makeSecondlyTriggerInMillis(inName, inGroup, inIntervalMillis, -1, inMisfireInstruction);
    }

    /**
     * @param inName the trigger's name
     * @param inGroup the trigger's group
     * @param inIntervalMillis the interval between runs
     * @param inRepeatCount how often to repeat; negative repeats for ever
     * @param inMisfireInstruction Quartz's misfire instruction for simple triggers
     * @return a trigger that fires now and then at the interval
     */
    public static Trigger makeSecondlyTriggerInMillis(@NotNull final String inName, @Nullable final String inGroup, final long inIntervalMillis,
                                                      final int inRepeatCount, final int inMisfireInstruction) {
        final SimpleScheduleBuilder schedule = schedule(inIntervalMillis, inRepeatCount);
        switch (inMisfireInstruction) {
            case 1:
                schedule.withMisfireHandlingInstructionFireNow();
                break;
            case 2:
                schedule.withMisfireHandlingInstructionNowWithExistingCount();
                break;
            case 3:
                schedule.withMisfireHandlingInstructionNowWithRemainingCount();
                break;
            case 4:
                schedule.withMisfireHandlingInstructionNextWithRemainingCount();
                break;
            case 5:
                schedule.withMisfireHandlingInstructionNextWithExistingCount();
                break;
            default:
                break;
        }
        return TriggerBuilder.newTrigger()
                .withIdentity(inName, inGroup)
                .withSchedule(schedule)
                .startNow()
                .build();
    }

    private static SimpleScheduleBuilder schedule(final long inIntervalMillis, final int inRepeatCount) {
        final SimpleScheduleBuilder schedule = SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(inIntervalMillis);
        return inRepeatCount < 0 ? schedule.repeatForever() : schedule.withRepeatCount(inRepeatCount);
    }
}
