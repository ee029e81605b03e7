/*
 * Splits one demand source's total across block ranges and adds each share to a demand profile as
 * a DemandRange. Each public method first flags the source through the ALREADY_USED typed key, so
 * a source can be distributed only once; a second call with it throws IllegalStateException. A
 * source's demand goes whole to one range, is split in proportion to bay counts, or is split by
 * given fractions that must sum to 1.0.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

import com.google.common.base.Preconditions;
import com.google.common.math.DoubleMath;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.yard.business.layout.IBlockRange;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DemandMapper implements IDemandMapper {
    /**
     * Flag stored on each demand source once it has been distributed.
     */
    protected static final TypedKey<Boolean> ALREADY_USED = TypedKey.booleanKey("ALREADY_USED").avoidKeyCollisions();

    protected final IDemandProfile _demandProfile;

    public DemandMapper(@NotNull final IDemandProfile inDemandProfile) {
        _demandProfile = Preconditions.checkNotNull(inDemandProfile);
    }

    @Override
    public void distributeToRange(@NotNull final IDemandSource inDemandSource, @NotNull final IBlockRange inBlockRange) {
        checkDemandSource(inDemandSource);

        _demandProfile.addDemandRange(new DemandRange(
                inDemandSource,
                inBlockRange,
                inDemandSource.getDemand()));
    }

    @Override
    public void distributeToRanges(@NotNull final IDemandSource inDemandSource, @NotNull final Collection<IBlockRange> inBlockRanges) {
        checkDemandSource(inDemandSource);

        // Example: ranges of 3 and 2 bays give a sectionCount of 5, so a demand of 3.0 yields 0.6
        // per bay, split as 1.8 and 1.2.
        int sectionCount = inBlockRanges.stream()
                .mapToInt(IBlockRange::getBayCount)
                .sum();
        // An empty collection adds nothing but still leaves the source flagged. If every range has
        // zero bays, the quotient is infinite, each share becomes NaN, and DemandRange rejects it.
        double demandForSection = inDemandSource.getDemand() / sectionCount;

        for (IBlockRange br : inBlockRanges) {
            double demandForRange = demandForSection * br.getBayCount();

            _demandProfile.addDemandRange(new DemandRange(
                    inDemandSource,
                    br,
                    demandForRange));
        }
    }

    @Override
    public void distributePercent(@NotNull final IDemandSource inDemandSource, @NotNull final Map<IBlockRange, Double> inBlockRangePercentMap) {
        checkDemandSource(inDemandSource);

        checkPercentages(inBlockRangePercentMap.values());

        for (Map.Entry<IBlockRange, Double> entry : inBlockRangePercentMap.entrySet()) {
            double proportion = entry.getValue();
            // Example: a demand of 3.0 with fractions 0.3 and 0.7 gives shares of 0.9 and 2.1.
            double demandForThisRange = inDemandSource.getDemand() * proportion;

            _demandProfile.addDemandRange(new DemandRange(inDemandSource, entry.getKey(), demandForThisRange));

        }
    }

    protected void checkPercentages(Collection<Double> inValues) {
        final double sum = inValues.stream()
                .mapToDouble(Double::doubleValue)
                .sum();
        // The tolerance is 1e-6, so 0.999 plus 0.00001, which sums to 0.99901, fails.
        Preconditions.checkArgument(DoubleMath.fuzzyEquals(sum, 1.0, 1e-6),
                "percentages must add up to 1.0");
    }

    /**
     * Check if we've used this demand source already. If we have, then throw an exception.
     * If we haven't, then flag this source as used.
     */
    protected void checkDemandSource(IDemandSource inDemandSource) {
        if (inDemandSource.containsKey(ALREADY_USED)) {
            throw new IllegalStateException("demand source has already been accounted for " + inDemandSource);
        }
        // The flag is set before any DemandRange is built, so a later failure still leaves the
        // source marked.
        inDemandSource.putValue(ALREADY_USED, Boolean.TRUE);
    }
}
