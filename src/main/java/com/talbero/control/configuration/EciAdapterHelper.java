/*
 * Static helpers that map an ECI adapter type string to an interface version and to an adapter
 * class, and that supply the adapter factory and per-adapter user context. Factories, the facade
 * and user contexts come from beans looked up by name in PortalApplicationContext. An optional
 * factory override, kept in a static field, takes precedence over the default factory bean.
 * Setting the override also forwards it to the "eciFacade" bean. Class lookups first consult a
 * per-type class-name property in the ECI configuration, then fall back to a built-in switch.
 */
package com.talbero.control.configuration;

import com.google.common.base.Preconditions;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciAdapterFactory;
import com.talbero.control.eci.autodb.AutoDbEciAdapter;
import com.talbero.control.eci.base.BaseEciAdapter;
import com.talbero.control.eci.dtls.DtlsEciAdapter;
import com.talbero.control.eci.gateway.api.IEciFacade;
import com.talbero.control.eci.tls.TlsEciAdapter;
import com.talbero.control.eci.yardcrane.YardCraneEciAdapter;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.LogUtils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides utility methods for ECI Adapters.
 */
public final class EciAdapterHelper
{
    /**
     * @param inEciAdapterType adapter type
     * @return interface version number
     */
    @Nullable
    public static String getEciInterfaceVersionForType(@Nullable String inEciAdapterType)
    {
        // Comparing the literal against the argument means a null type falls through to the null
        // return instead of throwing.
        if ("autodb".equals(inEciAdapterType))
        {
            // hardcoded currently:
            return "1_6d-draft";
        }
        else if ("teams".equals(inEciAdapterType))
        {
            // hardcoded currently:
            return "1_6c-final";
        }
        else if ("yardcrane".equals(inEciAdapterType))
        {
            // hardcoded currently:
            return "140210CB";
        }
        return null;
    }

    public static void setEciAdapterFactoryOverride(@Nullable IEciAdapterFactory inEciAdapterFactoryOverride)
    {
        LogUtils.forceLogAtInfo(LOGGER, String.format("setEciAdapterFactoryOverride(%s)", inEciAdapterFactoryOverride));

        // Passing null clears the override, so getEciAdapterFactory goes back to the default bean.
        _eciAdapterFactory = inEciAdapterFactoryOverride;

        IEciFacade eciFacade = (IEciFacade)PortalApplicationContext.getBean("eciFacade");

        eciFacade.setEciAdapterFactoryOverride(inEciAdapterFactoryOverride);
    }

    @NotNull
    public static IEciAdapterFactory getDefaultEciAdapterFactory()
    {
        return (IEciAdapterFactory)PortalApplicationContext.getBean("controlEciAdapterFactoryBean");
    }

    @NotNull
    public static IEciAdapterFactory getEciAdapterFactory()
    {
        if (_eciAdapterFactory != null)
        {
            return _eciAdapterFactory;
        }
        else
        {
            return getDefaultEciAdapterFactory();
        }
    }

    @NotNull
    public static UserContext getUserContext(@NotNull String inAdapterId)
    {
        IEciFacade eciFacade = (IEciFacade)PortalApplicationContext.getBean("eciFacade");

        UserContext userContext = eciFacade.getEciUserContext(inAdapterId);

        // Fails with a NullPointerException whose message names the adapter id when the facade has
        // no context for it.
        return Preconditions.checkNotNull(userContext, "no user context associated with ECI Adapter(%s)", inAdapterId);
    }

    /**
     * see getClassFromType()
     */
    @Nullable
    public static String getClassNameFromType(@NotNull String inEciAdapterType)
    {
        // Unlike getClassFromType, a configured override name is returned as is, without checking
        // that the class can be loaded.
        String classNameOverrideForType = getClassNameOverrideForType(inEciAdapterType);

        if (classNameOverrideForType != null)
        {
            return classNameOverrideForType;
        }

        Class<? extends IEciAdapter> classForType = getClassFromType(inEciAdapterType);

        if (classForType != null)
        {
            return classForType.getName();
        }

        return null;
    }

    /**
     * returns the class named by the property(com.talbero.eci.types.<ADAPTER_TYPE>.class) if it is set and can be
     * loaded, otherwise the built-in class for the adapter type, or null for an unknown type
     */
    @Nullable
    public static Class<? extends IEciAdapter> getClassFromType(@NotNull String inEciAdapterType)
    {
        // allows an overriding class name some way to be used/tested
        String classNameOverrideForType = getClassNameOverrideForType(inEciAdapterType);

        if (classNameOverrideForType != null)
        {
            try
            {
                return (Class<? extends IEciAdapter>)Class.forName(classNameOverrideForType);
            }
            catch (ClassNotFoundException cnfe)
            {
                // A class that cannot be found is logged and otherwise ignored, so execution falls
                // through to the built-in class for the type.
                LOGGER.error(
                    ExceptionUtils.getCaughtThrowableMessage(
                        cnfe, String.format("caught when trying to create overriding class(%s)", classNameOverrideForType)),
                    cnfe
                );
            }
        }

        Class<? extends IEciAdapter> clazz;

        switch (inEciAdapterType)
        {
            // Both "autodb" and "teams" map to AutoDbEciAdapter.
            case "autodb":
            case "teams":
                clazz = AutoDbEciAdapter.class;
                break;

            case "tls":
                clazz = TlsEciAdapter.class;
                break;

            case "dtls":
                clazz = DtlsEciAdapter.class;
                break;

            case "yardcrane":
                clazz = YardCraneEciAdapter.class;
                break;

            case "base":
                clazz = BaseEciAdapter.class;
                break;

        // Any other type, such as "foo", yields null, which getClassNameFromType passes on when no
        // override is set.
        default:
            clazz = null;
            break;
        }

        return clazz;
    }

    /**
     * returns the value of the property(com.talbero.eci.types.<ADAPTER_TYPE>.class) from the ECI configuration, or null
     */
    @Nullable
    private static String getClassNameOverrideForType(String inEciAdapterType)
    {
        return
            EciConfigurationHelper
                .getEciConfiguration()
                .getPropertiesAccessor()
                .getResolvedStringPropertyValue("com.talbero.eci", "types", inEciAdapterType, "class");
    }

    /**
     * The private constructor keeps the class from being instantiated, since it holds only static
     * members.
     */
    private EciAdapterHelper()
    {}

    // - Data Members - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private static final Logger LOGGER = Logger.getLogger(EciAdapterHelper.class);

    /**
     * Declared volatile so that a factory set by setEciAdapterFactoryOverride on one thread is
     * seen by getEciAdapterFactory on other threads.
     */
    private static volatile IEciAdapterFactory _eciAdapterFactory;
}
