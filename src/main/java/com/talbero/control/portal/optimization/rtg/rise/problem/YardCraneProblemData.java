/*
 * Turns an IRtgModel into the indexed arrays the search reads. Jobs and cranes get dense indices,
 * precedence is flattened into index arrays, and a job-by-crane matrix records which assignments
 * are allowed. The constructor fills the fields in a fixed order because later steps read fields
 * set by earlier ones. The ProblemData queries then answer by those job and crane indices.
 */
package com.talbero.control.portal.optimization.rtg.rise.problem;

import com.google.common.collect.Table;
import com.google.common.primitives.Booleans;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.rtg.model.FlattenedPrecedence;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.optimization.rise.problem.ProblemData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class YardCraneProblemData implements ProblemData, Serializable {

    protected final IRtgModel _model;
    protected final int _jobCount;
    protected final int _craneCount;
    protected final IRtgCrane[] _cranes;
    protected final IRtgMove[] _jobs;
    protected final List<IRtgMove> _ongoingMoves;
    protected FlattenedPrecedence _precedence;
    protected boolean[][] _assignable;

    public YardCraneProblemData(IRtgModel inModel) {
        _model = inModel;
        // _ongoingMoves must be set first because initAllMoves appends it to the job array.
        _ongoingMoves = initOngoingMoves();
        _jobs = initAllMoves();
        _cranes = _model.getCranes().toArray(new IRtgCrane[0]);
        _jobCount = _jobs.length;
        _craneCount = _cranes.length;
        // Indices are assigned before initAssignable, which uses getIndex to address the rows and
        // columns of the matrix.
        IIndexableObject.assignIndex(_cranes);
        IIndexableObject.assignIndex(_jobs);
        initPrecedence();
        initAssignable();
    }

    protected List<IRtgMove> initOngoingMoves() {
        return _model.getCurrentMoves();
    }

    /**
     * Planned moves come first and ongoing moves after them. With 3 planned moves and 1 ongoing
     * move, the ongoing one gets job index 3.
     */
    protected IRtgMove[] initAllMoves() {
        List<IRtgMove> allMoves = new ArrayList<>();
        allMoves.addAll(_model.getMoves());
        allMoves.addAll(_ongoingMoves);
        return allMoves.toArray(new IRtgMove[allMoves.size()]);
    }

    protected void initPrecedence() {
        _precedence = new FlattenedPrecedence(Arrays.asList(_jobs), _model.getPrecedenceModel());

        // The resource defaults to TRUE when the model does not set it. Only then are the
        // preferred sequences adjusted to the flattened precedence, which is why this runs after
        // _precedence is built.
        if ((Boolean) _model.findResource(IRtgModel.PREFERRED_SEQUENCE_CONSIDERS_PRECEDENCE, Boolean.TRUE)) {
            for (PreferredSequence s : _model.getPreferredSequences().values()) {
                s.updateWithPrecedenceConstraints(_precedence);
            }
        }
    }

    protected void initAssignable() {
        _assignable = new boolean[_jobCount][_craneCount];

        // default everything to assignable
        for (boolean[] arr : _assignable) {
            Arrays.fill(arr, true);
        }

        // Each illegal assignment cell clears one entry. With 2 jobs, 3 cranes and job 0 barred
        // from crane 1, row 0 becomes true, false, true.
        for (Table.Cell<IRtgMove, IRtgCrane, ?> c : _model.getIllegalAssignments().getTableCells()) {
            _assignable[c.getRowKey().getIndex()][c.getColumnKey().getIndex()] = false;
        }

        // every job must have at least one crane it can be assigned to
        for (IRtgMove job : _jobs) {
            boolean[] arr = _assignable[job.getIndex()];

            // A row with no true entry means the job has no crane at all, so construction fails
            // with an IllegalArgumentException naming that job.
            if (!Booleans.contains(arr, true)) {
                throw new IllegalArgumentException("no cranes available for " + job);
            }
        }
    }

    public IRtgModel getModel() {
        return _model;
    }

    @Override
    public int getJobCount() {
        return _jobCount;
    }

    @Override
    public int getCraneCount() {
        return _craneCount;
    }

    @Override
    public int[] getAllPrecedingJobs(int inJobIndex) {
        return _precedence.getAllPreceding(inJobIndex);
    }

    @Override
    public int[] getDirectlyPrecedingJobs(int inJobIndex) {
        return _precedence.getDirectlyPreceding(inJobIndex);
    }

    @Override
    public int[] getDirectlyFollowingJobs(int inJobIndex) {
        return _precedence.getDirectlyFollowing(inJobIndex);
    }

    @Override
    public boolean isAssignable(int inJobIndex, int inCraneIndex) {
        return _assignable[inJobIndex][inCraneIndex];
    }

    /**
     * Returns the internal array itself, so callers share it and any write they make changes this
     * object's jobs.
     */
    public IRtgMove[] getJobs() {
        return _jobs;
    }

    public IRtgCrane[] getCranes() {
        return _cranes;
    }

    public Collection<IRtgMove> getOngoingMoves() {
        return _ongoingMoves;
    }

    public Map<String, PreferredSequence> getPreferredSequences() {
        return _model.getPreferredSequences();
    }
}
