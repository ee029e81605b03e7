/*
 * Answers RAS decker settings by reading penalty values under the decking strategy named "RAS
 * Strategy" from one RasPenaltyParameters instance prepared in the constructor. Boolean settings
 * count as enabled when their value is above 0, and integer settings truncate the double value. A
 * missing value is logged and read as 0. Several settings are fixed constants that never consult
 * the parameters.
 */
package com.talbero.control.business.ras;

import com.talbero.control.business.ras.autostow.RasPenaltyParameters;
import com.talbero.control.portal.ras.IRailAutoStowConfigProvider;
import com.talbero.external.optimization.AbstractConfigurationProvider;
import com.talbero.yard.business.decking.DeckingPenaltyParametersDataMissingException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * RailAutoStowConfigProvider
 * Configuration for the RAS Decker.
 *
 */
public class RailAutoStowConfigProvider extends AbstractConfigurationProvider implements IRailAutoStowConfigProvider {

    public RailAutoStowConfigProvider(){
        // Field initializers run before the constructor body, so _rasPenaltyParameters already
        // exists here even though it is declared further down.
        _rasPenaltyParameters.preparePenalties();
    }

    @Override
    public boolean isStow20sFirst() {
        return isRasConfigEnabled("OPTS2F");
    }

    @Override
    public boolean isStrictHubWisePlanning() {
        return isRasConfigEnabled("OPTHUB");
    }

    @Override
    public boolean isSequenceOutboundOrderEnforced() {
        return isRasConfigEnabled("OPTSCO");
    }

   @Override
    public boolean isStowMultiTracksConcurrently() {
        return isRasConfigEnabled("OPTTRK");
    }

    @Override
    public int getTrackStowFlowPattern() {
        // The cast truncates toward zero, so 2.9 becomes 2 and is kept, while 3.0 becomes 3 and is
        // replaced by 0; a missing value gives 0.
        int penaltyValue = (int) getRasConfigValue("OPTTFL");
        if (penaltyValue > 2) {
            LOGGER.debug("RAS configuration OPTTFL is defined with unsupported value " + penaltyValue +" returning 0");
            return 0;
        }
        return penaltyValue;
    }

    @Override
    public boolean isRasAdvancedWorkPatternsAndTrackOrder() {
        return true;
    }

    @Override
    public boolean isRasUsesMultipleQueuesByDefault() {
        return false;
    }

    @Override
    public String getDefaultDeckingStrategyName() {
        return "RAS Strategy";
    }

    @Override
    public int getMaximumPutChesLimit() {
        return (int) getRasConfigValue("CFGPTL");
    }

    @Override
    public boolean isTrackChangeAllowed() {
        return isRasConfigEnabled("PENTRC");
    }

    @Override
    public int getRasPowProductivity() {
        return (int) getRasConfigValue("CFGMPH");
    }

    @Override
    public boolean useFull40s20sEmpty40s20sProcessingOrder() {
        return true;
    }

    @Override
    public boolean sortRasUnitGroupsByPosition() {
        return false;
    }

    @Override
    public boolean isGantryDistanceUsed() {
        return isRasConfigEnabled("PENGDS");
    }

    @NotNull
    @Override
    public RasPenaltyParameters getPenaltyParameters() {
        return _rasPenaltyParameters;
    }

    /**
     * Checks whether the specified config is configured true/false
     * @param inPenalty - name of the config
     * @return - true if config is enabled, false otherwise..
     */
    private boolean isRasConfigEnabled(@NotNull String inPenalty) {
        double penaltyValue = getRasConfigValue(inPenalty);
        LOGGER.debug("RAS configuration " + inPenalty + " value is " +penaltyValue);
        // Any positive value enables the option, so 0.5 counts as true, while 0, a negative value
        // or a missing entry counts as false.
        return penaltyValue > 0;
    }

    /**
     * Get the value for the RAS config penalty
     * @param inPenalty - name of the config
     * @return - the configured value, 0 if it is missing
     */
    private double getRasConfigValue(@NotNull String inPenalty) {
        try {
            // Every lookup goes through getDefaultDeckingStrategyName, so changing that name
            // changes which strategy all settings are read from.
            return _rasPenaltyParameters.getDeckingPenalty(getDefaultDeckingStrategyName(), inPenalty);
        } catch (DeckingPenaltyParametersDataMissingException ex) {
            LOGGER.error("Caught error while reading the RAS config penalty " + inPenalty + "returning default value 0");
            return 0;
        }
    }

    /* Holder for RAS penalty configuration */
    private RasPenaltyParameters _rasPenaltyParameters = new RasPenaltyParameters();

    private static final Logger LOGGER = Logger.getLogger(RailAutoStowConfigProvider.class);


}
