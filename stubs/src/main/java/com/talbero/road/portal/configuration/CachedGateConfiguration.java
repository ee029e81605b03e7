package com.talbero.road.portal.configuration;

import com.talbero.road.business.atoms.TranSubTypeEnum;
import com.talbero.road.business.model.GateConfigStage;
import com.talbero.road.business.model.GateConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Stand-in for the host platform's cached gate configuration: the configuration's stages in order; only what this module calls. */
public class CachedGateConfiguration {

    /** The id of the stage at which trucks are in the yard. */
    public static final String YARD_STAGE_ID = "yard";

    private final List<CachedGateStage> _stages = new ArrayList<>();

    /** Caches the stages of the configuration, ordered by their sequence. */
    public CachedGateConfiguration(@NotNull final GateConfiguration inConfiguration) {
        List<GateConfigStage> stages = new ArrayList<>(inConfiguration.getGateConfigStages());
        stages.sort(Comparator.comparing(GateConfigStage::getStageSeq, Comparator.nullsLast(Comparator.<Long>naturalOrder())));
        for (GateConfigStage stage : stages) {
            _stages.add(new CachedGateStage(stage.getStageId()));
        }
    }

    /** @return the stage with the given id, or null */
    @Nullable
    public CachedGateStage getStage(@Nullable final String inStageId) {
        for (CachedGateStage stage : _stages) {
            if (stage.getId().equals(inStageId)) {
                return stage;
            }
        }
        return null;
    }

    /** @return the last stage before the yard stage (the stages do not differ by transaction kind here), or null */
    @Nullable
    public CachedGateStage findLastStageBeforeYardForSubType(@Nullable final TranSubTypeEnum inSubType) {
        CachedGateStage previous = null;
        for (CachedGateStage stage : _stages) {
            if (YARD_STAGE_ID.equals(stage.getId())) {
                return previous;
            }
            previous = stage;
        }
        return null;
    }

    /** @return whether the first stage comes after the second */
    public boolean isStageAfter(@Nullable final String inStageId, @Nullable final String inOtherStageId) {
        int index = indexOf(inStageId);
        int other = indexOf(inOtherStageId);
        return index >= 0 && other >= 0 && index > other;
    }

    private int indexOf(@Nullable final String inStageId) {
        for (int i = 0; i < _stages.size(); i++) {
            if (_stages.get(i).getId().equals(inStageId)) {
                return i;
            }
        }
        return -1;
    }
}
