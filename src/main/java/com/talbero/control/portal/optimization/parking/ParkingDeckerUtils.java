/*
 * Gathers the transfer-zone data used for parking-deck calculations and offers small lookup
 * helpers around it. getTzData loads the transfer-zone bin and checks whether it is grounded. It
 * builds a solve context for that zone, adds any requested data options, and hands the context to
 * a data provider. That provider comes from getBaseTZDeckerDataProvider, which resolves a named
 * extension through the thread's user context. The remaining static members read fixed keys from
 * stack-record maps, load bins by gkey, and expose the drive instruction types and statuses the
 * decker considers.
 */
package com.talbero.control.portal.optimization.parking;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.external.framework.util.ExtensionUtils;
import com.talbero.framework.extension.FrameworkExtensionTypes;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.YardPropertyKeys;
import com.talbero.yard.business.decking.ITZDeckerBaseDataProvider;
import com.talbero.yard.business.decking.TransferZoneDeckerSolveContext;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParkingDeckerUtils {
	@NotNull
	public static Map<String, Object> getTzData(@NotNull Serializable inTzGkey,
	        @Nullable List<TransferZoneDeckerSolveContext.TzDataOption> inRequestedTzDataOptions)
	        throws BizViolation {

		//Prepare the data needed by the decker.
		ITZDeckerBaseDataProvider baseTZDeckerDataProvider = getBaseTZDeckerDataProvider();

		// The bin is loaded by the same gkey later placed in the context, and its grounded check
		// feeds the context's grounded flag.
		AbstractBin tzBin = (AbstractBin)HibernateApi.getInstance().get(AbstractBin.class, inTzGkey);
		boolean tzHasGroundedTPs = TransferZoneDeckerUtils.isGroundedTz(tzBin);

		// The context gets the transfer-zone gkey, a composite time frame, a synchronous
		// transfer-type request, undefined urgency and the grounded flag; the remaining arguments
		// are passed as null or fixed booleans.
		TransferZoneDeckerSolveContext context =
				new TransferZoneDeckerSolveContext(null, null, inTzGkey,
												   false,
												   TimeFrame.COMPOSITE,
												   null,
												   QueueServerClass.getSynchronousTransferTypeRequest(false),
												   true, null, null,
												   false, QueueJob.JobUrgency.UNDEFINED, tzHasGroundedTPs, null);

		// A null list adds no options, and each listed option is added in list order, so the
		// context then carries exactly those requested options.
		if(inRequestedTzDataOptions != null) {
			for (TransferZoneDeckerSolveContext.TzDataOption option : inRequestedTzDataOptions) {
				context.addRequiredTzDataOption(option);
			}
		}

		return baseTZDeckerDataProvider.prepareTZData(context);
	}

	@NotNull
	public static ITZDeckerBaseDataProvider getBaseTZDeckerDataProvider() throws BizViolation {
		// The extension is looked up under the bean-prototype type by the name constant, for the
		// user context bound to the current thread.
		UserContext uc = ContextHelper.getThreadUserContext();
		final IExtension extension = ExtensionUtils.findExtension(uc,
		                                                          FrameworkExtensionTypes.BEAN_PROTOTYPE,
		                                                          BASE_TZ_DECKER_DATA_PROVIDER);

		if (extension != null) {
			IExtensionClassProvider extensionClassProvider =
					(IExtensionClassProvider)PortalApplicationContext.getBean("extensionClassProvider");
			// The instance is created by the extensionClassProvider bean and cast, so an extension
			// whose class is not an ITZDeckerBaseDataProvider fails here with ClassCastException.
			return (ITZDeckerBaseDataProvider)extensionClassProvider.getExtensionClassInstance(extension);
		}
		// Without an active extension, callers get a BizViolation keyed NO_ACTIVE_EXTENSION that
		// carries the extension name.
		throw BizViolation.create(YardPropertyKeys.NO_ACTIVE_EXTENSION, null, BASE_TZ_DECKER_DATA_PROVIDER);
	}

	//access methods for convenience

	public static Serializable getStackRecordKey(Map inStackRecord) {
		// Each accessor reads one fixed key from a stack record and casts it, so a value of
		// another type throws ClassCastException.
		return (Serializable)inStackRecord.get("key");
	}

	public static String getStackRecordName(Map inStackRecord) {
		return (String)inStackRecord.get("name");
	}

	public static String getStackRecordAhtName(Map inStackRecord) {
		return (String)inStackRecord.get("ahtName");
	}

	public static boolean getStackRecordCheCharging(Map inStackRecord) {
		// The stored Boolean is unboxed, so a record without "cheIsCharging" throws
		// NullPointerException instead of returning false.
		return (Boolean)inStackRecord.get("cheIsCharging");
	}

	public static BatteryStateEnum getStackRecordBatteryState(Map inStackRecord) {
		return (BatteryStateEnum)inStackRecord.get("cheBatteryState");
	}

	public static CheJobStepStateEnum getStackRecordAhtJss(Map inStackRecord) {
		return (CheJobStepStateEnum)inStackRecord.get("ahtJSS");
	}

	@NotNull
	public static AbstractBin getBin(Serializable inGkey) {
		AbstractBin bin = (AbstractBin)HibernateApi.getInstance().get(AbstractBin.class, inGkey);
		// A gkey with no matching bin fails here with NullPointerException, so callers never
		// receive null.
		Preconditions.checkNotNull(bin);
		return bin;
	}

	@NotNull
	public static String getBinName(@NotNull Serializable inBinGkey) {
		AbstractBin bin = getBin(inBinGkey);
		// Inherits getBin's failure when the bin does not exist.
		return bin.getAbnName();
	}

	/**
	 * The same name is used both for the extension lookup and as the parameter of the
	 * missing-extension violation.
	 */
	private static final String BASE_TZ_DECKER_DATA_PROVIDER = "BaseTZDeckerDataProvider";
	private static final Logger LOGGER = Logger.getLogger(ParkingDeckerUtils.class);

	/**
	 * Following are the drive instruction types that we care about
	 * when doing parking deck calculations using the Decker.
	 */
	public static final Collection<DriveInstructionTypeEnum> DRIVE_INSTRUCTION_TYPES
			= ImmutableSet.of(DriveInstructionTypeEnum.REPOSITION, DriveInstructionTypeEnum.SERVICING,
			                  DriveInstructionTypeEnum.ITV_RECEIVE);

	/**
	 * Following are the drive instruction statuses that we care about
	 * when doing parking deck calculations using the Decker.
	 */
	public static final Collection<DriveInstructionStatusEnum> DRIVE_INSTRUCTION_STATUSES
			= ImmutableSet.of(DriveInstructionStatusEnum.NONE, DriveInstructionStatusEnum.PLANNED,
			                  DriveInstructionStatusEnum.UNDERWAY);
}
