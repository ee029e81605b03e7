/*
 * Classifies location strings by prefix, and every check is case-sensitive and returns false for
 * null except isAscPosition. isAscPosition works by exclusion: anything that is not a vessel,
 * MAINT, RECH, X-RAY, QC platform or QCTP location counts as ASC, so null and strings such as
 * WSTP1 or ASCSPREADER1 return true.
 */
package com.talbero.control.eci.teams;

import org.jetbrains.annotations.Nullable;

public final class TeamsPositionHelper
{
	public static boolean isAscPosition(@Nullable final String inTeamsLocation)
	{
		return !isVesselPosition(inTeamsLocation) &&
				!isMaint(inTeamsLocation) &&
				!isRech(inTeamsLocation) &&
				!isXray(inTeamsLocation) &&
				!isQcPlatform(inTeamsLocation) &&
				!isQcTp(inTeamsLocation);

	}

	public static boolean isVesselPosition(@Nullable final String inTeamsLocation)
	{
		return inTeamsLocation != null && inTeamsLocation.startsWith("VESSEL");
	}

	public static boolean isXray(@Nullable final String inTeamsLocation)
	{
		return inTeamsLocation != null && inTeamsLocation.startsWith("X-RAY");
	}

	public static boolean isMaint(@Nullable final String inTeamsLocation)
	{
		return inTeamsLocation != null && inTeamsLocation.startsWith("MAINT");
	}

	public static boolean isRech(@Nullable final String inTeamsLocation)
	{
		return inTeamsLocation != null && inTeamsLocation.startsWith("RECH");
	}

	/**
	 * Combines both groups; for example, RCRACK2 is asynchronous and RCTP2 is synchronous, so both
	 * return true here.
	 */
	public static boolean isTransferZone(@Nullable final String inTeamsLocation)
	{
		return isSynchronousTransferZone(inTeamsLocation) || isAsynchronousTransferZone(inTeamsLocation);
	}

	public static boolean isSynchronousTransferZone(@Nullable final String inTeamsLocation)
	{
		if (inTeamsLocation == null)
			return false;
		// QCTP locations count as both synchronous transfer zones and QC transfer points, and
		// because CLTP and CLRACK have different prefixes, CLRACK01 falls only in the asynchronous
		// group.
		return inTeamsLocation.startsWith("WSTP") || inTeamsLocation.startsWith("LSTP") || inTeamsLocation.startsWith("CLTP") || isQcTp(inTeamsLocation) || inTeamsLocation.startsWith("RCTP");
	}

	public static boolean isAsynchronousTransferZone(@Nullable final String inTeamsLocation)
	{
		if (inTeamsLocation == null)
			return false;
		return inTeamsLocation.startsWith("CLRACK") || inTeamsLocation.startsWith("WSRACK") || inTeamsLocation.startsWith("LSRACK") || inTeamsLocation.startsWith("RCRACK");
	}

	public static boolean isQcPlatform(@Nullable final String inTeamsLocation)
	{
		return inTeamsLocation != null && inTeamsLocation.startsWith("QCPLATFORM");
	}

	public static boolean isAscSpreader(@Nullable final String inTeamsLocation)
	{
		return inTeamsLocation != null && inTeamsLocation.startsWith("ASCSPREADER");
	}

	public static boolean isQcTp(@Nullable final String inTeamsLocation)
	{
		return inTeamsLocation != null && inTeamsLocation.startsWith("QCTP");
	}

	/**
	 * The constructor is private because the class holds only static checks.
	 */
	private TeamsPositionHelper()
	{

	}
}
