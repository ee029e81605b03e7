package com.talbero.extension;

import com.talbero.extension.business.Extension;
import com.talbero.extension.business.ExtensionInjection;
import com.talbero.extension.type.IExtensionTypeId;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.extension.FrameworkExtensionTypes;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.scope.ScopeCoordinates;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/** Stand-in for the host platform's test helpers for code extensions: extensions are kept by the persistence stand-in. */
public final class ExtensionTestUtils {

    private ExtensionTestUtils() {
    }

    /** Creates or updates, at the global scope, the groovy extension of the type with the name, its source read from the given file. */
    public static void createOrUpdateExtension(@NotNull final IExtensionTypeId inType, @NotNull final String inName, @NotNull final String inFileName) {
        createOrUpdateExtensionAtGivenScopeAndReturnExtension(null, inType.getTypeId(), ExtensionLanguageEnum.GROOVY, inName,
                                                              TestFileUtils.getFileContentsAsString(inFileName), ScopeCoordinates.GLOBAL_SCOPE);
    }

    /** Creates or updates the extension with the name at the given scope. */
    public static void createOrUpdateExtension(@Nullable final UserContext inUserContext, @NotNull final String inTypeId,
                                               @NotNull final ExtensionLanguageEnum inLanguage, @NotNull final String inName,
                                               @NotNull final String inContents, @NotNull final ScopeCoordinates inScope) {
        createOrUpdateExtensionAtGivenScopeAndReturnExtension(inUserContext, inTypeId, inLanguage, inName, inContents, inScope);
    }

    /** Creates or updates the extension with the name at the given scope. */
    public static void createOrUpdateExtensionAtGivenScope(@Nullable final UserContext inUserContext, @NotNull final String inTypeId,
                                                           @NotNull final ExtensionLanguageEnum inLanguage, @NotNull final String inName,
                                                           @NotNull final String inContents, @NotNull final ScopeCoordinates inScope) {
        createOrUpdateExtensionAtGivenScopeAndReturnExtension(inUserContext, inTypeId, inLanguage, inName, inContents, inScope);
    }

    /** @return the extension with the name at the given scope, created or updated */
    @NotNull
    public static Extension createOrUpdateExtensionAtGivenScopeAndReturnExtension(@Nullable final UserContext inUserContext,
                                                                                  @NotNull final String inTypeId,
                                                                                  @NotNull final ExtensionLanguageEnum inLanguage,
                                                                                  @NotNull final String inName, @NotNull final String inContents,
                                                                                  @NotNull final ScopeCoordinates inScope) {
        return Extension.createOrUpdateAtGivenScope(inName, inLanguage, inTypeId, inContents.getBytes(StandardCharsets.UTF_8), inScope);
    }

    /** Creates or updates, at the given scope, the groovy library read from the file; it is named after the file. */
    public static void createLibraryGroovyExtension(@Nullable final UserContext inUserContext, @NotNull final String inFilePath,
                                                    @NotNull final ScopeCoordinates inScope) {
        String name = new File(inFilePath).getName();
        if (name.endsWith(".groovy")) {
            name = name.substring(0, name.length() - ".groovy".length());
        }
        createOrUpdateExtensionAtGivenScopeAndReturnExtension(inUserContext, FrameworkExtensionTypes.LIBRARY.getTypeId(), ExtensionLanguageEnum.GROOVY,
                                                              name, TestFileUtils.getFileContentsAsString(inFilePath), inScope);
    }

    /**
     * Creates or updates the groovy extension with the name (its type left as it is) at the extension scope and a trigger that runs it for the
     * named entity at the trigger scope. @return the key of the trigger
     */
    @NotNull
    public static Serializable createOrUpdateExtensionTrigger(@Nullable final UserContext inUserContext, @NotNull final String inName,
                                                              @NotNull final String inContents, @NotNull final String inEntityName,
                                                              @NotNull final ScopeCoordinates inExtensionScope,
                                                              @NotNull final ScopeCoordinates inTriggerScope) {
        Extension extension = Extension.createOrUpdateAtGivenScope(inName, ExtensionLanguageEnum.GROOVY, null,
                                                                   inContents.getBytes(StandardCharsets.UTF_8), inExtensionScope);
        long level = inTriggerScope.getMostSpecificScopeLevel();
        Serializable scopeKey = level == 0 ? null : inTriggerScope.getScopeLevelCoord(level);
        String scopeGkey = scopeKey == null ? null : scopeKey.toString();
        for (Object candidate : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("ExtensionInjection"))) {
            ExtensionInjection trigger = (ExtensionInjection) candidate;
            if (trigger.getExtinjExtension() == extension && inEntityName.equals(trigger.getExtinjEntityName())
                && Objects.equals(trigger.getExtinjScopeLevel(), level) && Objects.equals(trigger.getExtinjScopeGkey(), scopeGkey)) {
                return trigger.getPrimaryKey();
            }
        }
        ExtensionInjection trigger = new ExtensionInjection();
        trigger.setExtinjExtension(extension);
        trigger.setExtinjEntityName(inEntityName);
        trigger.setExtinjScopeLevel(level);
        trigger.setExtinjScopeGkey(scopeGkey);
        return HibernateApi.getInstance().save(trigger);
    }

    /** Deletes every stored extension with the name. */
    public static void deleteExtension(@NotNull final String inName) {
        for (Extension extension : Extension.findExtensions(inName)) {
            HibernateApi.getInstance().delete(extension);
        }
    }

    /** Deletes the extension with the name kept at the given scope; the flag (whether to flush at once) has no effect on the store. */
    public static void deleteExtension(@Nullable final UserContext inUserContext, @NotNull final String inName,
                                       @NotNull final ScopeCoordinates inScope, final boolean inFlush) {
        Extension extension = Extension.findExtension(inName, inScope);
        if (extension != null) {
            HibernateApi.getInstance().delete(extension, inFlush);
        }
    }

    /** Deletes the extension with the name kept at the given scope and the triggers that run it. */
    public static void deleteExtensionAndItsTriggers(@Nullable final UserContext inUserContext, @NotNull final String inName,
                                                     @NotNull final ScopeCoordinates inScope) {
        Extension extension = Extension.findExtension(inName, inScope);
        if (extension == null) {
            return;
        }
        for (Object candidate : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("ExtensionInjection"))) {
            if (((ExtensionInjection) candidate).getExtinjExtension() == extension) {
                HibernateApi.getInstance().delete(candidate);
            }
        }
        HibernateApi.getInstance().delete(extension);
    }

    /** @return the extension with the name that applies at the given scope; fails when there is none or it has no source */
    @NotNull
    public static Extension findAndValidateExtension(@NotNull final String inName, @NotNull final ScopeCoordinates inScope) {
        Extension extension = Extension.findEffectiveExtension(inName, null, inScope);
        if (extension == null) {
            throw BizFailure.create("no extension named " + inName + " at scope " + inScope);
        }
        if (extension.getExtContents() == null || extension.getExtContents().length == 0) {
            throw BizFailure.create("extension " + inName + " has no source");
        }
        return extension;
    }

    /** Clears the cache of compiled extensions; the stand-in keeps none, so there is nothing to clear. */
    public static void clearExtensionsCache() {
    }
}
