package com.talbero.control.simulation.asc;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.api.IModelHolder;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SimWIsModelAgent extends AbstractSimulationAgent implements IModelHolder {


    private String                      _modelId;
    private Map<Serializable, Object>   _modelData;


    public SimWIsModelAgent(String inId, String inModelId,
                            Map<Serializable, Object> inModelData) {
        super(inId);
        _modelId = inModelId;
        // The map is kept by reference, not copied, so the caller's later changes show here.
        _modelData = inModelData;
    }


    /**
     * Get simulation model id this agent belongs to.
     * @return model id this agent belongs to.
     */
    public String getModelId() {
        return _modelId;
    }


    /**
     * Get the model data this agent holds.
     * @return The model data this agent holds. Map of objects.
     */
    public Map<Serializable, Object> getModelData() {
        // Returns the held map itself, so callers can change this agent's data through it.
        return _modelData;
    }


    /**
     * Get collection of all model objects.
     * @return Collection of all model objects.
     */
    public Collection<Object> getData() {
        return _modelData.values();
    }


    /**
     * Get a specific model object based on given object key.
     * @param inKey object key associated with model object to return. "Serializable"
     * @return  model object that matches given key
     */
    public Object getModelObject(@NotNull Serializable inKey) {
        return _modelData.get(inKey);
    }


    /**
     * Set the model object associated with the given key.
     *
     * @param inKey object key associated with model object to set.
     * @param inValue object value
     */
    public void setModelObject(@NotNull Serializable inKey, @NotNull Object inValue) {
        _modelData.put(inKey, inValue);
    }

    /**
     * Set the specific field of the object referenced by the inKey.
     *
     * @param inKey object key associated with model object to set.
     * @param inFieldName name of the field to update
     * @param inValue object value
     */
    public void setModelObjectFieldValue(@NotNull Serializable inKey,
                                         @NotNull String inFieldName,
                                         @NotNull Object inValue) {
        // Does nothing unless the key maps to a SimWorkInstruction and the value is a String. A
        // missing key gives null, which fails the instanceof. Field names match whatever their
        // case, and unknown names are ignored.
        Object obj = _modelData.get(inKey);
        if (obj instanceof SimWorkInstruction) {
            SimWorkInstruction wi = (SimWorkInstruction)obj;
            if (inValue instanceof String) {
                String strValue = (String)inValue;
                if ("SERVICETIMEINSECS".equals(inFieldName.toUpperCase())) {
                    try {
                        // "90" sets 90 seconds. "1.5" or "" fails to parse and leaves the previous
                        // time in place.
                        long longServiceTime = Long.parseLong(strValue);
                        wi.setServiceTimeInSec(longServiceTime);
                    } catch(NumberFormatException e) {
                        // Cannot update WI service time due to invalid number. Do nothing.
                    }
                } else if ("MOVESTAGE".equals(inFieldName.toUpperCase())) {
                    // The value is upper-cased before lookup, so its case does not matter.
                    WiMoveStageEnum moveStage = WiMoveStageEnum.getEnum(strValue.toUpperCase());
                    if (wi.getMoveStage() == moveStage) {
                        // WI move stage is already set, so do nothing.
                    } else {
                        wi.setMoveStage(moveStage);
                    }
                }
            }
        }
    }
}
