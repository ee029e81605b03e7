package com.talbero.control.portal.ras;

import com.talbero.control.business.ras.autostow.model.RailAutoStowProblemData;
import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.control.business.ras.model.RasUnit;
import com.talbero.optimization.portal.api.IDataProvider;
import com.talbero.yard.business.model.RailTrack;
import com.talbero.yard.business.model.YardSection;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Data provider of rail auto stow: the units to stow, the railcars and their positions, and the
 * weight of the train.
 */
public interface IRailAutoStowDataProvider extends IDataProvider {

    /**
     * Sets the provider up with the rail auto stow settings.
     */
    void initRasDataProvider(@NotNull IRailAutoStowConfigProvider inRasConfigProvider);

    /**
     * Builds the units to stow and their properties.
     */
    void buildRasUfvsAndItsProperties();

    /**
     * Builds the list of railcar visits.
     */
    void buildRasRailcarVisitList();

    /**
     * Builds the order of the rail tracks.
     */
    void buildRasRailTrackOrderList();

    /**
     * Builds the positions on the railcars.
     */
    void buildRasRailcarPositions();

    /**
     * Groups the units by yard section.
     */
    void createRasUnitGroup(@NotNull List<RasUnit> inRasUnitList);

    /**
     * @return the units to stow, grouped by yard section
     */
    @NotNull Map<YardSection, List<RasUnit>> getRasContainerGroupList();

    /**
     * @return the positions on the railcars
     */
    @NotNull List<RasPosition> getRasCarPositions();

    /**
     * @return the problem data for decking the unit onto one of the railcar positions
     */
    RailAutoStowProblemData initializeRasProblemData(@NotNull RasUnit inContainerToDeck, @NotNull List<RasPosition> inRailcarPositionList);

    /**
     * @return whether the planning goes track by track
     */
    boolean isTrackWisePlanning();

    /**
     * @return the current weight of the train (kg)
     */
    double getCurrentTrainWeightKg();

    /**
     * Sets the current weight of the train (kg).
     */
    void setCurrentTrainWeightKg(double inCurrentTrainWeightKg);

    /**
     * @return the most the train may weigh (kg)
     */
    double getMaxTrainWeightKg();

    /**
     * @return the order of each rail track
     */
    @NotNull Map<RailTrack, Long> getRasRailTrackOrderList();

}
