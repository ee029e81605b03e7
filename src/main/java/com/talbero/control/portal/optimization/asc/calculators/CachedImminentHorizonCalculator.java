/*
 * Stores the imminent horizon duration set by its caller; it reads 0 until
 * setImminentHorizonDuration is called.
 */
package com.talbero.control.portal.optimization.asc.calculators;

public class CachedImminentHorizonCalculator extends AbstractAscCalculator implements IImminentHorizonCalculator
{
    public CachedImminentHorizonCalculator()
    {
    }

    public void setImminentHorizonDuration(int inDuration)
    {
        _duration = inDuration;
    }

    public int getImminentHorizonDuration()
    {
        return _duration;
    }

    private int _duration;

}
