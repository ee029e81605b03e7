package com.talbero.control.data;

/**
 * IChassisProfileData.
 */
public interface IChassisProfileData {

}
