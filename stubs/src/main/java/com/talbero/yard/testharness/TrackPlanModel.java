package com.talbero.yard.testharness;

import com.talbero.argo.models.N4SetupModel;
import com.talbero.framework.util.typedkey.BasePropertyBuilder;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the host platform's test model of a rail track plan: only what this module calls. It keeps its
 * tracks and transfer zones. Keys are given when the plan is written to the host's database, which is not part of
 * this build; until then they are null.
 */
public class TrackPlanModel implements N4SetupModel {

    private final YardModel _yard;
    private final Set<String> _tracks = new LinkedHashSet<>();
    private final List<RailTzBuilder> _tzs = new ArrayList<>();
    private Long _trackPlanGkey;

    /**
     * @param inYard the yard layout of the plan
     * @param inTrackIds the plan's tracks
     */
    public TrackPlanModel(final YardModel inYard, final Collection<String> inTrackIds) {
        _yard = inYard;
        _tracks.addAll(inTrackIds);
    }

    /** @return the yard layout of the plan */
    public YardModel yard() {
        return _yard;
    }

    /** @return whether the plan has the track */
    public boolean hasTrack(final String inTrackId) {
        return _tracks.contains(inTrackId);
    }

    /** @return the plan's key, or null before it is written */
    public Long getTrackPlanGkey() {
        return _trackPlanGkey;
    }

    /** @return the transfer zone added last, or null */
    public RailTzBuilder lastTz() {
        return _tzs.isEmpty() ? null : _tzs.get(_tzs.size() - 1);
    }

    /** @return the key of the transfer zone block of the name, or null */
    public Long getTzBlockGkey(final String inTzName) {
        for (RailTzBuilder tz : _tzs) {
            if (tz.getTzName().equals(inTzName)) {
                return tz.getTzBlockGkey();
            }
        }
        return null;
    }

    /**
     * @param inTzName the transfer zone's block name
     * @param inRowIndex the row of the transfer point
     * @return the transfer point
     */
    public RailTpCoordinate tpCoordinate(final String inTzName, final long inRowIndex) {
        return new RailTpCoordinate(inTzName, inRowIndex);
    }

    /** @return the models to write before this one: the yard layout */
    public Collection<N4SetupModel> getSubModels() {
        final List<N4SetupModel> subModels = new ArrayList<>();
        if (_yard != null) {
            subModels.add(_yard);
        }
        return subModels;
    }

    /** A transfer point of a rail transfer zone. */
    public static class RailTpCoordinate {

        private final String _tzName;
        private final Long _rowIndex;

        /**
         * @param inTzName the transfer zone's block name
         * @param inRowIndex the row of the transfer point
         */
        public RailTpCoordinate(final String inTzName, final Long inRowIndex) {
            _tzName = inTzName;
            _rowIndex = inRowIndex;
        }

        /** @return the transfer zone's block name */
        public String getTzName() {
            return _tzName;
        }

        /** @return the row of the transfer point */
        public Long getRowIndex() {
            return _rowIndex;
        }
    }

    /** A rail transfer zone of the plan. */
    public static class RailTzBuilder extends BasePropertyBuilder<RailTzBuilder> {

        /** The key of the zone's block, once written. */
        public static final TypedKey<Long> TZ_BLOCK_GKEY = TypedKey.longKey("TZ_BLOCK_GKEY");

        private final String _tzName;

        /**
         * @param inTzName the zone's block name
         */
        public RailTzBuilder(final String inTzName) {
            _tzName = inTzName;
        }

        /** @return the zone's block name */
        public String getTzName() {
            return _tzName;
        }

        /** @return the key of the zone's block, or null before it is written */
        public Long getTzBlockGkey() {
            return findResource(TZ_BLOCK_GKEY, null);
        }
    }
}
