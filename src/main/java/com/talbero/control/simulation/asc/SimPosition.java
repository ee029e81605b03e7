/*
 * Abstract serializable base for simulation positions, carrying a location type read through
 * getType.
 */
package com.talbero.control.simulation.asc;

import java.io.Serializable;

public abstract class SimPosition  implements Serializable  
{
   
  
    protected SimLocationType _type;
    
    abstract SimLocationType getType();
    
   
}
