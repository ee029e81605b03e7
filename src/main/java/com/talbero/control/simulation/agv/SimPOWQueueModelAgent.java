/*
 * Holds a named map of POW queue model data for the simulation world model. getModelData gives a
 * read-only view. getData returns the live values collection, and setModelObject writes straight
 * into the map passed to the constructor, so the caller and this agent share that state.
 */
package com.talbero.control.simulation.agv;

import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.api.IModelHolder;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Agent for maintaining POW queue model data
 */
public class SimPOWQueueModelAgent
      extends AbstractSimulationAgent
      implements IModelHolder
{
   public SimPOWQueueModelAgent(String inId, String inModelId, Map< Serializable, Object > inModelData)
   {
      super(inId);
      _modelId = inModelId;
      // The map is kept as given, without copying, so later changes by the caller show through
      // every accessor.
      _modelData = inModelData;
   }


   @Override
   public String getModelId()
   {
      return _modelId;
   }

   @Override
   public Map< Serializable, Object > getModelData()
   {
      return Collections.unmodifiableMap(_modelData);
   }

   @Override
   public Collection< Object > getData()
   {
      return _modelData.values();
   }

   @Override
   public Object getModelObject( Serializable inKey )
   {
      return _modelData.get( inKey );
   }

   @Override
   public void setModelObject( Serializable inKey, Object inValue )
   {
      _modelData.put( inKey, inValue );
   }

   private String _modelId;
   private Map<Serializable, Object> _modelData;
}
