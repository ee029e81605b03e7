/*
 * Turns an optimization model into the named parameters an ILOG-based solver reads, using
 * calculators fetched from the configuration provider to supply costs, capacities and relations.
 * When a data-source writer is passed to acceptDataSource, customRead writes counts,
 * two-dimensional integer matrices, variable-length index tuples and per-zone visit sets under
 * fixed parameter names. Matrices are dimensioned by the sizes of the model's index sets and
 * positioned by each element's zero-based index, while stored values and tuple entries use each
 * element's getIndex. The translator also reports itself as its only input calculator, with no
 * solution or configuration calculators.
 */
package com.talbero.control.portal.optimization.zup.ilog;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.control.portal.optimization.ICalculators;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.zup.calculators.IAllocationPenaltyCalculator;
import com.talbero.control.portal.optimization.zup.calculators.IExcessSupplyCalculator;
import com.talbero.control.portal.optimization.zup.calculators.IGlobalSupplyCalculator;
import com.talbero.control.portal.optimization.zup.calculators.IVisitCoincidenceCalculator;
import com.talbero.control.portal.optimization.zup.calculators.IVisitPrecedenceCalculator;
import com.talbero.control.portal.optimization.zup.calculators.IZoneCapacityCalculator;
import com.talbero.control.portal.optimization.zup.calculators.IZupCalculator;
import com.talbero.control.portal.optimization.zup.config.IZupConfigurationProvider;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;
import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;
import com.talbero.control.portal.optimization.zup.model.worker.IZupWorker;
import com.talbero.optimization.portal.api.ilog.IIlogDataSourceWriter;
import com.talbero.optimization.portal.api.ilog.IIlogElementParser;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.api.ilog.IIlogSnapshot;
import com.talbero.optimization.portal.api.ilog.IIlogSolutionCalculator;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculator;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.util.excel.CellRangeIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A translator that populates run-time parameters of the ILOG-based solver from a {@code IZupModel} object.
 * Invokes a sequence of {@code calculator}s to source various types of data.
 */
public class ZupModelIlogTranslator implements IIlogInputCalculator, IIlogSnapshot// NOSONAR
{
    protected static final Logger LOGGER = Logger.getLogger(ZupModelIlogTranslator.class);

    /**
     * Read by every getter; the sizes of its zone, visit, resource-group and period sets fix the
     * dimensions of each matrix and array written.
     */
    protected final IZupModel _model;
    protected final IZupConfigurationProvider _configProvider;
    /**
     * Taken once from the configuration provider; each getter looks up the specific calculator
     * interface it needs by class on every call.
     */
    protected final ICalculators<IZupCalculator> _calculators;

    /**
     * Constructor.
     */
    public ZupModelIlogTranslator(IZupModel inModel, IZupConfigurationProvider inConfigProvider)
    {
        // Each argument and the provider's calculator collection are checked here, so a null fails
        // with a NullPointerException at construction rather than midway through writing solver
        // data.
        _model = Preconditions.checkNotNull(inModel);
        _configProvider = Preconditions.checkNotNull(inConfigProvider);
        _calculators = Preconditions.checkNotNull(inConfigProvider.getCalculators());
    }

    /**
     * Entry point through which a writer receives all solver parameters; delegating to customRead
     * lets subclasses add parameters while keeping this entry.
     */
    public void acceptDataSource(@NotNull IIlogDataSourceWriter inDataSource)
    {
        // Overridable.
        customRead(inDataSource);
    }

    /**
     * Cell-range input is ignored; the method is empty.
     */
    @Override
    public void acceptCellRangeFeeder(@NotNull CellRangeIterator inCellRangeFeeder)
    {
    }

    /**
     * Element parsers are ignored; the method is empty.
     */
    public void acceptElementParser(@NotNull IIlogElementParser inElementParser)
    {
    }

    /**
     * Subclasses may extend data sources for further custom reads.
     */
    protected void customRead(IIlogDataSourceWriter inWriter)
    {
        // Data sizes.
        inWriter.addIntParameter("uZones", _model.getZones().size());
        // These counts come from the same index sets used to size the matrices below, so each
        // count equals the matching matrix row or column count.
        inWriter.addIntParameter("uVisits", _model.getVisits().size());
        inWriter.addIntParameter("uResources", _model.getResourceGroups().size());
        inWriter.addIntParameter("uPeriods", _model.getPeriods().size());

        // Allowed and committed allocations.
        inWriter.addIntMatrixParameter("visitConsumption", getVisitConsumption());
        // Both matrices are visits by resource groups; committed allocation holds a period index
        // only where a worker is already known.
        inWriter.addIntMatrixParameter("committedAllocation", getCommittedAllocation());

        // General configuration thresholds.
        inWriter.addIntMatrixParameter("minGlobalSupply", getMinGlobalSupply());
        // Global supply bounds are periods by resource groups, while zone capacity and its
        // overflow penalty are zones by resource groups.
        inWriter.addIntMatrixParameter("maxGlobalSupply", getMaxGlobalSupply());
        inWriter.addIntMatrixParameter("zoneCapacity", getZoneCapacity());
        inWriter.addIntMatrixParameter("zoneCapacityOverflowPenalty", getZoneCapacityOverflowPenalty());

        // Allocation costs.
        inWriter.addIntMatrixParameter("preferredAllocationPeriod", getPreferredAllocationPeriod());
        // Early and late penalties cover every visit and group pair, whereas the preferred period
        // matrix is filled only for allowed pairs.
        inWriter.addIntMatrixParameter("earlyAllocationPenalty", getEarlyAllocationPenalty());
        inWriter.addIntMatrixParameter("lateAllocationPenalty", getLateAllocationPenalty());
        // Written as a one-dimensional array with one entry per visit, unlike the matrices around
        // it.
        inWriter.addIntArrayParameter("unallocatedPenalty", getUnallocatedPenalty());
        inWriter.addIntMatrixParameter("preferredResourceRanking", getPreferredResourceRanking());

        // Excess supply costs.
        inWriter.addIntMatrixParameter("excessSupplyPenalty", getExcessSupplyPenalty());
        // Unlike the other excess-supply matrix, this one is zones by periods rather than zones by
        // resource groups.
        inWriter.addIntMatrixParameter("excessSupplyCongestionMultiplier", getExcessSupplyCongestionMultiplier());

        // Visit precedence and coincidence.
        inWriter.addNamedTupleParameter("visitPrecedence", getVisitPrecedence());
        // Tuple parameters are lists of two-number rows whose length depends on how many relations
        // exist, so they may be empty.
        inWriter.addNamedTupleParameter("visitPrecedenceResources", getVisitPrecedenceResources());
        inWriter.addNamedTupleParameter("visitCoincidence", getVisitCoincidence());
        inWriter.addNamedTupleParameter("visitCoincidenceResources", getVisitCoincidenceResources());

        // Grouping.
        inWriter.addArraySetParameter("visitsInZone", getVisitsInZone());
    }

    // -- OPERATION FETCH PROTOCOLS -- //

    protected int[][] getVisitConsumption()
    {
        // Builds a 0/1 matrix marking the groups each visit may use; for example, with four
        // groups, a visit at zero-based index 2 allowed groups 0 and 3 gets row 2 equal to [1, 0,
        // 0, 1].
        int[][] matrix = new int[_model.getVisits().size()][_model.getResourceGroups().size()];
        for (IZupVisit visit : _model.getVisits())
        {
            for (IZupResourceGroup resourceGroup : visit.getAllowedResourceGroups())
                matrix[visit.getZeroBasedIndex()][resourceGroup.getZeroBasedIndex()] = 1;
        }

        return matrix;
    }

    /**
     * Records, for each visit whose worker is already known, the preferred period index in the
     * column of that worker's group; every other cell stays 0.
     */
    protected int[][] getCommittedAllocation()
    {
        IndexSet<IZupVisit> visits = _model.getVisits();
        IndexSet<IZupResourceGroup> resourceGroups = _model.getResourceGroups();
        int[][] matrix = new int[visits.size()][resourceGroups.size()];
        for (IZupVisit visit : visits)
        {
            IZupWorker worker = visit.getWorkerIfKnown();
            if (worker != null)
            {
                IZupResourceGroup resourceGroup = worker.getResourceGroup();
                // The preferred period is dereferenced without a check, so a committed visit with
                // no preferred period throws a NullPointerException.
                IZupPeriod period = visit.getPreferredPeriod();
                matrix[visit.getZeroBasedIndex()][resourceGroup.getZeroBasedIndex()] = period.getIndex();
            }
        }

        return matrix;
    }

    /**
     * Only allowed visit and group pairs ask the calculator; disallowed cells keep the array
     * default of 0.
     */
    protected int[][] getPreferredAllocationPeriod()
    {
        IndexSet<IZupVisit> visits = _model.getVisits();
        IndexSet<IZupResourceGroup> resourceGroups = _model.getResourceGroups();
        int[][] matrix = new int[visits.size()][resourceGroups.size()];
        IAllocationPenaltyCalculator calculator = _calculators.getByClass(IAllocationPenaltyCalculator.class);
        for (IZupVisit visit : visits)
        {
            for (IZupResourceGroup group : resourceGroups)
            {
                if (visit.isResourceGroupAllowed(group))
                {
                    IZupPeriod period = calculator.getPreferredAllocationPeriod(visit, group);
                    matrix[visit.getZeroBasedIndex()][group.getZeroBasedIndex()] = period.getIndex();
                }
            }
        }

        return matrix;
    }

    /**
     * Every pair is filled, allowed or not; intValue narrows the calculator's Number, so a Double
     * penalty of 2.7 is written as 2.
     */
    protected int[][] getEarlyAllocationPenalty()
    {
        IndexSet<IZupVisit> visits = _model.getVisits();
        IndexSet<IZupResourceGroup> resourceGroups = _model.getResourceGroups();
        int[][] matrix = new int[visits.size()][resourceGroups.size()];
        IAllocationPenaltyCalculator calculator = _calculators.getByClass(IAllocationPenaltyCalculator.class);
        for (IZupVisit visit : visits)
        {
            for (IZupResourceGroup group : resourceGroups)
            {
                matrix[visit.getZeroBasedIndex()][group.getZeroBasedIndex()] = calculator.getEarlyAllocationPenalty(visit, group).intValue();
            }
        }

        return matrix;
    }

    /**
     * Same shape and narrowing as the early penalty, using the late-allocation value from the same
     * calculator.
     */
    protected int[][] getLateAllocationPenalty()
    {
        IndexSet<IZupVisit> visits = _model.getVisits();
        IndexSet<IZupResourceGroup> resourceGroups = _model.getResourceGroups();
        int[][] matrix = new int[visits.size()][resourceGroups.size()];
        IAllocationPenaltyCalculator calculator = _calculators.getByClass(IAllocationPenaltyCalculator.class);
        for (IZupVisit visit : visits)
        {
            for (IZupResourceGroup group : resourceGroups)
            {
                matrix[visit.getZeroBasedIndex()][group.getZeroBasedIndex()] = calculator.getLateAllocationPenalty(visit, group).intValue();
            }
        }

        return matrix;
    }

    /**
     * One entry per visit, positioned by the visit's zero-based index.
     */
    protected int[] getUnallocatedPenalty()
    {
        IndexSet<IZupVisit> visits = _model.getVisits();
        int[] array = new int[visits.size()];
        IAllocationPenaltyCalculator calculator = _calculators.getByClass(IAllocationPenaltyCalculator.class);
        for (IZupVisit visit : visits)
            array[visit.getZeroBasedIndex()] = calculator.getUnallocatedPenalty(visit).intValue();

        return array;
    }

    /**
     * Disallowed groups are marked with -1 so they cannot be mistaken for a real ranking of 0.
     */
    protected int[][] getPreferredResourceRanking()
    {
        IndexSet<IZupVisit> visits = _model.getVisits();
        IndexSet<IZupResourceGroup> resourceGroups = _model.getResourceGroups();
        int[][] matrix = new int[visits.size()][resourceGroups.size()];
        IAllocationPenaltyCalculator calculator = _calculators.getByClass(IAllocationPenaltyCalculator.class);
        for (IZupVisit visit : visits)
        {
            for (IZupResourceGroup group : resourceGroups)
            {
                // For example, with three groups and a visit allowed only group 1 with ranking 5,
                // the row becomes [-1, 5, -1].
                int value = -1;
                if (visit.isResourceGroupAllowed(group))
                    value = calculator.getPreferredResourceRanking(visit, group).intValue();

                matrix[visit.getZeroBasedIndex()][group.getZeroBasedIndex()] = value;
            }
        }

        return matrix;
    }

    /**
     * Periods index the rows and resource groups the columns; every cell asks the global supply
     * calculator.
     */
    protected int[][] getMinGlobalSupply()
    {
        IndexSet<IZupPeriod> periods = _model.getPeriods();
        IndexSet<IZupResourceGroup> resourceGroups = _model.getResourceGroups();
        int[][] matrix = new int[periods.size()][resourceGroups.size()];
        IGlobalSupplyCalculator calculator = _calculators.getByClass(IGlobalSupplyCalculator.class);
        for (IZupPeriod period : periods)
        {
            for (IZupResourceGroup group : resourceGroups)
            {
                int value = calculator.getMinGlobalSupply(period, group).intValue();
                matrix[period.getZeroBasedIndex()][group.getZeroBasedIndex()] = value;
            }
        }

        return matrix;
    }

    /**
     * Same shape as the minimum matrix, filled from the maximum supply value.
     */
    protected int[][] getMaxGlobalSupply()
    {
        IndexSet<IZupPeriod> periods = _model.getPeriods();
        IndexSet<IZupResourceGroup> resourceGroups = _model.getResourceGroups();
        int[][] matrix = new int[periods.size()][resourceGroups.size()];
        IGlobalSupplyCalculator calculator = _calculators.getByClass(IGlobalSupplyCalculator.class);
        for (IZupPeriod period : periods)
        {
            for (IZupResourceGroup group : resourceGroups)
            {
                int value = calculator.getMaxGlobalSupply(period, group).intValue();
                matrix[period.getZeroBasedIndex()][group.getZeroBasedIndex()] = value;
            }
        }

        return matrix;
    }

    /**
     * Zones index the rows and resource groups the columns; values are narrowed with intValue.
     */
    protected int[][] getZoneCapacity()
    {
        IndexSet<IZupZone> zones = _model.getZones();
        IndexSet<IZupResourceGroup> resourceGroups = _model.getResourceGroups();
        int[][] matrix = new int[zones.size()][resourceGroups.size()];
        IZoneCapacityCalculator calculator = _calculators.getByClass(IZoneCapacityCalculator.class);
        for (IZupZone zone : zones)
        {
            for (IZupResourceGroup group : resourceGroups)
            {
                int value = calculator.getZoneCapacity(zone, group).intValue();
                matrix[zone.getZeroBasedIndex()][group.getZeroBasedIndex()] = value;
            }
        }

        return matrix;
    }

    /**
     * Same zone by group shape as the capacity matrix, holding the overflow penalty.
     */
    protected int[][] getZoneCapacityOverflowPenalty()
    {
        IndexSet<IZupZone> zones = _model.getZones();
        IndexSet<IZupResourceGroup> resourceGroups = _model.getResourceGroups();
        int[][] matrix = new int[zones.size()][resourceGroups.size()];
        IZoneCapacityCalculator calculator = _calculators.getByClass(IZoneCapacityCalculator.class);
        for (IZupZone zone : zones)
        {
            for (IZupResourceGroup group : resourceGroups)
            {
                int value = calculator.getZoneCapacityOverflowPenalty(zone, group).intValue();
                matrix[zone.getZeroBasedIndex()][group.getZeroBasedIndex()] = value;
            }
        }

        return matrix;
    }

    /**
     * Zone by group penalties for excess supply from the excess-supply calculator.
     */
    protected int[][] getExcessSupplyPenalty()
    {
        IndexSet<IZupZone> zones = _model.getZones();
        IndexSet<IZupResourceGroup> resourceGroups = _model.getResourceGroups();
        int[][] matrix = new int[zones.size()][resourceGroups.size()];
        IExcessSupplyCalculator calculator = _calculators.getByClass(IExcessSupplyCalculator.class);
        for (IZupZone zone : zones)
        {
            for (IZupResourceGroup group : resourceGroups)
            {
                int value = calculator.getExcessSupplyPenalty(zone, group).intValue();
                matrix[zone.getZeroBasedIndex()][group.getZeroBasedIndex()] = value;
            }
        }

        return matrix;
    }

    /**
     * Rows are zones and columns are periods, so the column count comes from the period set rather
     * than the resource groups.
     */
    protected int[][] getExcessSupplyCongestionMultiplier()
    {
        IndexSet<IZupZone> zones = _model.getZones();
        IndexSet<IZupPeriod> periods = _model.getPeriods();
        int[][] matrix = new int[zones.size()][periods.size()];
        IExcessSupplyCalculator calculator = _calculators.getByClass(IExcessSupplyCalculator.class);
        for (IZupZone zone : zones)
        {
            for (IZupPeriod period : periods)
            {
                int value = calculator.getExcessSupplyCongestionMultiplier(zone, period).intValue();
                matrix[zone.getZeroBasedIndex()][period.getZeroBasedIndex()] = value;
            }
        }

        return matrix;
    }

    /**
     * Tests every ordered pair of visits, including a visit with itself, so the calculator is
     * called visits squared times; each true result adds one (before, after) row of getIndex
     * values.
     */
    protected Number[][] getVisitPrecedence()
    {
        IndexSet<IZupVisit> visits = _model.getVisits();
        IVisitPrecedenceCalculator calculator = _calculators.getByClass(IVisitPrecedenceCalculator.class);
        List<Number[]> tuples = new LinkedList<>();

        for (IZupVisit before : visits)
        {
            for (IZupVisit after : visits)
            {
                if (calculator.hasPrecedenceRelation(before, after))
                {
                    Number[] duplex = new Number[2];
                    duplex[0] = before.getIndex();
                    duplex[1] = after.getIndex();
                    tuples.add(duplex);
                }
            }
        }

        // Passing a correctly sized array lets toArray fill it directly; with no relations the
        // result is an empty array.
        return tuples.toArray(new Number[tuples.size()][]);
    }

    /**
     * Emits the allowed-group tuples of every visit that appears on either side of any precedence
     * relation, once per visit.
     */
    protected Number[][] getVisitPrecedenceResources()
    {
        IndexSet<IZupVisit> visits = _model.getVisits();
        IVisitPrecedenceCalculator calculator = _calculators.getByClass(IVisitPrecedenceCalculator.class);
        List<Number[]> tuples = new LinkedList<>();
        // Set.add returns false for a visit already seen, which stops its tuples being emitted
        // again; for relations A before B and B before C, the tuples of A, B and C each appear
        // once.
        Set<IZupVisit> visitsAlreadyProcessed = new HashSet<>();
        for (IZupVisit before : visits)
        {
            for (IZupVisit after : visits)
            {
                if (calculator.hasPrecedenceRelation(before, after))
                {
                    // Add tuples for each of <before> and <after>.
                    if (visitsAlreadyProcessed.add(before))
                        addVisitResourceTuples(before, tuples);
                    if (visitsAlreadyProcessed.add(after))
                        addVisitResourceTuples(after, tuples);
                }
            }
        }

        return tuples.toArray(new Number[tuples.size()][]);
    }

    /**
     * Emits each coinciding pair once as (lower index, higher index), using the calculator's
     * paired objects for every visit.
     */
    protected Number[][] getVisitCoincidence()
    {
        IndexSet<IZupVisit> visits = _model.getVisits();
        IVisitCoincidenceCalculator calculator = _calculators.getByClass(IVisitCoincidenceCalculator.class);
        List<Number[]> tuples = new LinkedList<>();
        // Remembers emitted pairs so a calculator that lists the same partner twice produces only
        // one row.
        Table<IZupVisit, IZupVisit, Boolean> pairsAlreadyProcessed = HashBasedTable.create();

        for (IZupVisit visit : visits)
        {
            for (IZupVisit otherVisit : calculator.getAllPairedObjects(visit))
            {
                // Add a single direction of the matrix only (row-wise).
                if (visit.getIndex() < otherVisit.getIndex())
                {
                    // put returns the previous value, so TRUE means this pair was already emitted;
                    // for example, if visit 3 lists visit 7 twice, only the first yields (3, 7).
                    if (!Boolean.TRUE.equals(pairsAlreadyProcessed.put(visit, otherVisit, Boolean.TRUE)))
                    {
                        Number[] duplex = new Number[2];
                        duplex[0] = visit.getIndex();
                        duplex[1] = otherVisit.getIndex();
                        tuples.add(duplex);
                    }
                }
            }
        }

        return tuples.toArray(new Number[tuples.size()][]);
    }

    /**
     * Uses the same lower-index filter as getVisitCoincidence, so a pair is considered only when
     * the lower-indexed visit lists the higher one; each visit in such a pair contributes its
     * resource tuples once.
     */
    protected Number[][] getVisitCoincidenceResources()
    {
        IndexSet<IZupVisit> visits = _model.getVisits();
        IVisitCoincidenceCalculator calculator = _calculators.getByClass(IVisitCoincidenceCalculator.class);
        List<Number[]> tuples = new LinkedList<>();
        Set<IZupVisit> visitsAlreadyProcessed = new HashSet<>();
        for (IZupVisit visit : visits)
        {
            for (IZupVisit otherVisit : calculator.getAllPairedObjects(visit))
            {
                // Add a single direction of the matrix only (row-wise).
                if (visit.getIndex() < otherVisit.getIndex())
                {
                    // Add tuples for each of <visit> and <otherVisit>.
                    if (visitsAlreadyProcessed.add(visit))
                        addVisitResourceTuples(visit, tuples);
                    if (visitsAlreadyProcessed.add(otherVisit))
                        addVisitResourceTuples(otherVisit, tuples);
                }
            }
        }

        return tuples.toArray(new Number[tuples.size()][]);
    }

    /**
     * Appends one (visit index, group index) row per allowed group, using getIndex for both
     * values; a visit with no allowed groups adds nothing.
     */
    protected void addVisitResourceTuples(IZupVisit inVisit, List<Number[]> inTuples)
    {
        for (IZupResourceGroup resourceGroup : inVisit.getAllowedResourceGroups())
        {
            Number[] duplex = new Number[2];
            duplex[0] = inVisit.getIndex();
            duplex[1] = resourceGroup.getIndex();
            inTuples.add(duplex);
        }
    }

    /**
     * Groups visit indices by zone, giving one sorted array per zone in zero-based zone order.
     */
    protected Number[][] getVisitsInZone()
    {
        IndexSet<IZupVisit> visits = _model.getVisits();
        IndexSet<IZupZone> zones = _model.getZones();
        // Instantiate parent low-level container.
        List<Set<Integer>> visitsInZone = new ArrayList<>(zones.size());
        // One set is created per zone in advance so that each visit's zone index can be looked up
        // directly; a zone index outside this range throws IndexOutOfBoundsException.
        for (int i = 0; i < zones.size(); i++)
            visitsInZone.add(new TreeSet<Integer>());

        // Populate content.
        for (IZupVisit v : visits)
            visitsInZone.get(v.getZone().getZeroBasedIndex()).add(v.getIndex());

        // Produce the array per zone.
        Number[][] arr = new Number[zones.size()][];
        // TreeSet keeps indices ascending and drops duplicates, so visits with indices 4 and 2 in
        // zone 0 give arr[0] = [2, 4]; a zone with no visits gets an empty array, not null.
        for (int i = 0; i < zones.size(); i++)
        {
            Set<Integer> set = visitsInZone.get(i);
            arr[i] = set.toArray(new Number[set.size()]); // This yields Number[] but all elements are Integer type.
        }

        return arr;
    }

    // -- CALCULATOR AND SNAPSHOT PROTOCOLS -- //

    public List<IIlogInputCalculator> getInputCalculators()
    {
        // The translator acts as its own single input calculator, so acceptDataSource is called on
        // this same instance.
        return Collections.singletonList((IIlogInputCalculator) this);
    }

    public List<IIlogSolutionCalculator> getSolutionCalculators()
    {
        return Collections.emptyList();
    }

    public List<ISnapshotCalculator> getConfigurationCalculators()
    {
        return Collections.emptyList();
    }

    public SnapshotCalculatorDataTypeEnum getCalculatorDataType()
    {
        // No data type is reported; the result is null.
        return null;
    }

    @Override
    public String getCalculatorName()
    {
        // Uses the literal class rather than getClass, so subclasses report this same name.
        return ZupModelIlogTranslator.class.getName();
    }

    public boolean isValid()
    {
        // Validity is not checked; the result is always true.
        return true;
    }

    /**
     * No assertions are added, so validation reports nothing for this translator.
     */
    public void validateData(AssertionCollector inCollector, ISnapshotCalculatorSetting inSetting)
    {
    }

    @Override
    public boolean isDataNotNull()
    {
        // Always reports its data as present.
        return true;
    }
}
