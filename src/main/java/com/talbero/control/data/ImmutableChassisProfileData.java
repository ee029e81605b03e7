/*
 * Offers a builder that produces `IChassisProfileData` objects with a required TEU array and an
 * optional overall length. Arrays are copied when passed in and again on each read, so callers
 * cannot change the stored TEU list through the arrays they pass or receive.
 */
package com.talbero.control.data;

import com.google.common.base.Preconditions;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ImmutableChassisProfileData {

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private static final String NO_TEUS_DEFINED = "no TEUs defined";

        private Double _overallLength;
        private Integer[] _chassisTeus;

        @NotNull
        public Builder withLength(@Nullable Double inOverallLength) {
            _overallLength = inOverallLength;
            return this;
        }

        @NotNull
        public Builder withTeus(@Nullable Integer... inChassisTeus) {
            // Copies the varargs array; entries inside it may still be null. A null argument
            // stores null, and `build` then rejects it.
            _chassisTeus = inChassisTeus == null ? null : inChassisTeus.clone();
            return this;
        }

        @NotNull
        public IChassisProfileData build() {
            // Fails with `IllegalStateException` when no TEUs were given; the length may stay
            // null.
            Preconditions.checkState(_chassisTeus != null, NO_TEUS_DEFINED);
            // The returned object reads the builder's fields on every call instead of copying
            // them. A later `withTeus` or `withLength` on the same builder therefore shows up in
            // objects already built.
            return new IChassisProfileData() {
                @Override
                @NotNull
                public Integer[] getTeus() {
                    // Hands out a fresh copy on every call.
                    return _chassisTeus.clone();
                }

                @Override
                @Nullable
                public Double getOverallLength() {
                    return _overallLength;
                }

                @Override
                @NotNull
                public String toString() {
                    return String.format("IChassisProfileData { overallLength(%s), chassisTeus(%s) }",
                            _overallLength, Arrays.toString(_chassisTeus)
                    );
                }
            };
        }

    }

}
