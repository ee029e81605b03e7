/*
 * Defines the categories that make up a control action type, each with its allowed values, a
 * default value and a weighted score for how far two values of that category differ. The shared
 * getFitnessScore gives 0 when the two values are compatible and 1 otherwise. Most categories
 * multiply that by their own weight, so a mismatch costs 100 for ACTION, 80 for STATUS, 20 for
 * TRANSFER and 120 for ZONE. ORDER and LOCATION apply their own pair rules instead.
 */
package com.talbero.control.portal.optimization.agv.snapshot.move;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"unused", "UnaryPlus", "ConstantConditions", "DuplicateCondition"})
public enum ControlActionTypeCategory {

    ACTION() {
        @Override
        public String[] getRegisteredValuesList() {
            return _registeredLOV;
        }

        @Override
        public String getDefaultValue() {
            return "Keep";
        }

        @Override
        public int getFitnessScore(@Nullable String inValue1, @Nullable String inValue2) {
            // Example: "Park" against "Defer" gives a base of 1 and a score of 100, while "Park"
            // against "Park" gives 0.
            return +100 * super.getFitnessScore(inValue1, inValue2);
        }

        // Instance field of this constant's body; the base score accepts only these exact
        // spellings, since the list lookup is case-sensitive.
        private String[] _registeredLOV = {
                "Dispatch",
                "Park",
                "Defer",
                "Keep",
                "Cancel"
        };
    },
    STATUS() {
        @Override
        public String[] getRegisteredValuesList() {
            return _registeredLOV;
        }

        @Override
        public String getDefaultValue() {
            return "Idle";
        }

        @Override
        public int getFitnessScore(@Nullable String inValue1, @Nullable String inValue2) {
            return +80 * super.getFitnessScore(inValue1, inValue2);
        }

        private String[] _registeredLOV = {
                "Idle",
                "Busy"
        };
    },
    ORDER() {
        @Override
        public String[] getRegisteredValuesList() {
            return _registeredLOV;
        }

        @Override
        public String getDefaultValue() {
            return "Single";
        }

        @Override
        public int getFitnessScore(@Nullable String inValue1, @Nullable String inValue2) {
            // Does not use the base score: the two values are joined and compared, ignoring case,
            // with the three allowed ordered pairs, so ("FirstTwin", "SecondTwin") scores 0, while
            // the reversed pair, a null or any other combination scores 60.
            if (inValue1 != null && inValue2 != null) {
                int twinFitnessScore = "FirstTwin".concat("SecondTwin").compareToIgnoreCase(inValue1.concat(inValue2));
                int cyclingFitnessScore = "FirstCycle".concat("SecondCycle").compareToIgnoreCase(inValue1.concat(inValue2));
                int singleFitnessScore = "Single".concat("Single").compareToIgnoreCase(inValue1.concat(inValue2));
                if (twinFitnessScore == 0 || cyclingFitnessScore == 0 || singleFitnessScore == 0) {
                    return 0;
                }
            }
            return +60;
        }

        private String[] _registeredLOV = {
                "Single",
                "FirstTwin",
                "SecondTwin",
                "FirstCycle",
                "SecondCycle"
        };

    },
    LOCATION() {
        @Override
        public String[] getRegisteredValuesList() {
            return _registeredLOV;
        }

        @Override
        public String getDefaultValue() {
            return IAhtControlActionType.WATERSIDE;
        }

        @Override
        public int getFitnessScore(@Nullable String inValue1, @Nullable String inValue2) {
            // A nonzero base proves that both values are non-null and registered, which the
            // concatenations below rely on.
            int baseScore = super.getFitnessScore(inValue1, inValue2);
            if (baseScore > 0) {
                // The product is zero only when one factor is, that is when the pair is WATERSIDE
                // with CANTILEVER in either order, ignoring case; that mismatch costs 20 instead
                // of the usual 40.
                int cantileverFitnessScore = IAhtControlActionType.WATERSIDE.concat(IAhtControlActionType.CANTILEVER).compareToIgnoreCase(inValue1.concat(inValue2)) *
                        IAhtControlActionType.CANTILEVER.concat(IAhtControlActionType.WATERSIDE).compareToIgnoreCase(inValue1.concat(inValue2));
                if (cantileverFitnessScore == 0) {
                    return +20 * baseScore;
                }
            }
            return +40 * baseScore;
        }

        private String[] _registeredLOV = {
                IAhtControlActionType.WATERSIDE,
                IAhtControlActionType.LANDSIDE,
                IAhtControlActionType.CANTILEVER,
                IAhtControlActionType.PARALLEL,
                IAhtControlActionType.ANY
        };
    },
    TRANSFER() {
        @Override
        public String[] getRegisteredValuesList() {
            return _registeredLOV;
        }

        @Override
        public String getDefaultValue() {
            return "Direct";
        }

        @Override
        public int getFitnessScore(@Nullable String inValue1, @Nullable String inValue2) {
            return +20 * super.getFitnessScore(inValue1, inValue2);
        }

        private String[] _registeredLOV = {
                "Asynchronous",
                "Direct"
        };
    },
    ZONE {
        @Override
        public String[] getRegisteredValuesList() {
            return _registeredLOV;
        }

        @Override
        public String getDefaultValue() {
            return "ASC";
        }

        @Override
        public int getFitnessScore(@Nullable String inValue1, @Nullable String inValue2) {
            // ZONE has the largest weight, so a zone mismatch outweighs a mismatch in any single
            // other category.
            return +120 * super.getFitnessScore(inValue1, inValue2);
        }

        private String[] _registeredLOV = {
                "ASC",
                "Quay",
                "Rail"
        };
    };

    // methods and value listings

    public abstract String[] getRegisteredValuesList();

    public abstract String getDefaultValue();

    // simplistic, generic metrics for comparison two values
    public int getFitnessScore(@Nullable String inValue1, @Nullable String inValue2) {
        // Starts at 1 for a mismatch and drops to 0 when either value is null or unregistered,
        // when either is ANY, or when both are equal ignoring case; for example ("Idle", "Busy")
        // gives 1 and ("Idle", null) gives 0.
        int result = 1;

        if (inValue1 == null || inValue2 == null ||
                !Arrays.asList(getRegisteredValuesList()).contains(inValue1) ||
                !Arrays.asList(getRegisteredValuesList()).contains(inValue2) ||
                IAhtControlActionType.ANY.equalsIgnoreCase(inValue1) ||
                IAhtControlActionType.ANY.equalsIgnoreCase(inValue2) ||
                inValue1.equalsIgnoreCase(inValue2)) {

            result = 0;

        }

        return result;
    }
}
