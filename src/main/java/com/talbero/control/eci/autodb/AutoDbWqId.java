package com.talbero.control.eci.autodb;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * AutoDb work queue name. Example: WQ-QC1:0~778298, WQ-QC1:0 is name part and 778298 is gkey part.
 */
public class AutoDbWqId implements Serializable {

    /**
     * The match must cover the whole string: a name with no '~', then digits. For example,
     * "WQ-QC1:0~778298" gives "WQ-QC1:0" and 778298.
     */
    private static final Pattern WQ_GKEY_PATTERN = Pattern.compile("([^~]+)~(\\d+)");

    private final String _name;
    private final Long _gkey;

    /**
     * Create an AutoDb work queue name
     * @param inWqName work queue name
     * @param inWqGkey work queue gkey
     * @throws NullPointerException if {@code inWqName} or {@code inWqGkey} is null
     */
    AutoDbWqId(@NotNull String inWqName, @NotNull Long inWqGkey) {
        _name = Preconditions.checkNotNull(inWqName);
        _gkey = Preconditions.checkNotNull(inWqGkey);
    }

    /**
     * Parses the AutoDb queue name from {@code inAutoDbName}.
     * @param inAutoDbName AutoDb queue name, cannot be null
     * @return a parsed instance, never null
     * @throws IllegalArgumentException if {@code inAutoDbName} is invalid
     */
    @NotNull
    public static AutoDbWqId fromAutoDbName(@NotNull String inAutoDbName) {
        Matcher matcher = WQ_GKEY_PATTERN.matcher(inAutoDbName);
        if (!matcher.matches()) {
            // An empty name ("~5"), a missing gkey ("A~") or a non-digit gkey are all rejected
            // here.
            throw new IllegalArgumentException(String.format("Invalid AutoDb name: %s, does not conform to pattern %s",
                    inAutoDbName, WQ_GKEY_PATTERN));
        }

        // Digits beyond the Long range throw NumberFormatException, which is still an
        // IllegalArgumentException.
        return new AutoDbWqId(matcher.group(1), Long.valueOf(matcher.group(2)));
    }

    /**
     * Create an AutoDb work queue id for {@code inWorkQueue}.
     * @param inWorkQueue an N4 work queue
     * @return an instance representing {@code inWorkQueue} for AutoDb, never null
     * @throws NullPointerException if {@code inWorkQueue} is null
     */
    @NotNull
    public static AutoDbWqId of(@NotNull WorkQueue inWorkQueue) {
        String n4WqName = inWorkQueue.getWqName();
        //if the work queue name has no ':'-separated parts, then ":0" is appended to make it a virtual one.
        List<String> wqNameParts = Splitter.on(":")
                .trimResults()
                .omitEmptyStrings()
                .splitToList(n4WqName);

        // For an empty name no parts remain, so the name passes through unchanged.
        String splitWqName = (wqNameParts.size() == 1) ? (wqNameParts.get(0) + ":0") : n4WqName;
        return new AutoDbWqId(splitWqName, inWorkQueue.getWqGkey());
    }

    /**
     * Converts the name of this id to the N4 specific work queue name.
     * @return N4 work queue name, never null
     */
    @NotNull
    public String getN4WqName() {
        return getN4WqNameFromVirtualWqName(getName());
    }

    /**
     * Converts the {@code inAutoDbWqName} to N4 specific virtual work queue name.
     * @param inAutoDbWqName AutoDb name, never null
     * @return N4 work queue name, never null
     */
    @NotNull
    public static String getN4WqNameFromVirtualWqName(@NotNull String inAutoDbWqName) {
        // Splitting on ":0" strips a trailing ":0", so "A:0" gives "A". "A:1" has one part and
        // comes back as "A:1", while "A:0B" has two parts and is returned as given.
        List<String> virtualWqName = Splitter.on(":0")
                .trimResults()
                .omitEmptyStrings()
                .splitToList(inAutoDbWqName);
        return virtualWqName.size() == 1 ? virtualWqName.get(0) : inAutoDbWqName;
    }

    /**
     * Returns the work queue name.
     * @return work queue name, never null
     */
    @NotNull
    public String getName() {
        return _name;
    }

    /**
     * Returns the work queue gkey.
     * @return work queue gkey, never null
     */
    @NotNull
    public Long getGkey() {return _gkey;}

    @Override
    public String toString() {
        // This is the inverse of fromAutoDbName only while the name holds no '~'.
        return String.format("%s~%d", _name, _gkey); //No I18N
    }
}
