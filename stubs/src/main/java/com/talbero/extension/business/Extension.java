package com.talbero.extension.business;

import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.extension.FrameworkExtensionTypes;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.scope.ScopeCoordinates;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the host platform's code extension entity: only what this module calls. An extension is kept at a
 * scope level and the key of its scope at that level (none at the global level).
 */
public class Extension extends com.talbero.framework.persistence.HibernatingEntity implements IExtension {

    private Long _extGkey;
    private String _extName;
    private String _extClassName;
    private String _extFileName;
    private String _extType;
    private ExtensionLanguageEnum _extLang;
    private byte[] _extContents;
    private String _extSearchableContents;
    private Long _extScopeLevel;
    private String _extScopeGkey;
    private Boolean _extSysSeeded = Boolean.FALSE;
    private Boolean _extEnabled = Boolean.TRUE;
    private Boolean _isExtensionDeprecated = Boolean.FALSE;

    /** Creates an empty extension. */
    public Extension() {
    }

    /** @return the stored extensions with the given name */
    @NotNull
    public static List<Extension> findExtensions(@Nullable final String inName) {
        List<Extension> found = new ArrayList<>();
        for (Object extension : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("Extension"))) {
            if (inName != null && inName.equals(((Extension) extension).getExtName())) {
                found.add((Extension) extension);
            }
        }
        return found;
    }

    /** @return the stored extension with the given name kept at exactly the given scope, or null */
    @Nullable
    public static Extension findExtension(@Nullable final String inName, @NotNull final ScopeCoordinates inScope) {
        long level = inScope.getMostSpecificScopeLevel();
        String scopeKey = scopeKeyAt(inScope, level);
        for (Extension extension : findExtensions(inName)) {
            if (Objects.equals(extension.getExtScopeLevel(), level) && Objects.equals(extension.getExtScopeGkey(), scopeKey)) {
                return extension;
            }
        }
        return null;
    }

    /** @return the library extension with the given name that applies at the user's scope (the most specific one), or null */
    @Nullable
    public static IExtension findLibrary(@NotNull final UserContext inUserContext, @Nullable final String inName) {
        return findEffectiveExtension(inName, FrameworkExtensionTypes.LIBRARY.getTypeId(), inUserContext.getScopeCoordinate());
    }

    /**
     * @return the extension with the given name (and type, if one is given) that applies at the given scope: the one
     * kept at the most specific level of the scope, else at the levels above it; null if there is none
     */
    @Nullable
    public static Extension findEffectiveExtension(@Nullable final String inName, @Nullable final String inTypeId,
                                                   @Nullable final ScopeCoordinates inScope) {
        ScopeCoordinates scope = inScope == null ? ScopeCoordinates.GLOBAL_SCOPE : inScope;
        List<Extension> named = findExtensions(inName);
        for (long level = scope.getMostSpecificScopeLevel(); level >= 0; level--) {
            String scopeKey = scopeKeyAt(scope, level);
            for (Extension extension : named) {
                if (Objects.equals(extension.getExtScopeLevel(), level) && Objects.equals(extension.getExtScopeGkey(), scopeKey)
                    && (inTypeId == null || inTypeId.equals(extension.getExtType()))) {
                    return extension;
                }
            }
        }
        return null;
    }

    /** @return the stored extension with the name at the given scope, its language, type (when one is given) and contents set; created when there is none */
    @NotNull
    public static Extension createOrUpdateAtGivenScope(@NotNull final String inName, @NotNull final ExtensionLanguageEnum inLanguage,
                                                       @Nullable final String inTypeId, @NotNull final byte[] inContents,
                                                       @NotNull final ScopeCoordinates inScope) {
        Extension extension = findExtension(inName, inScope);
        if (extension == null) {
            extension = new Extension();
            extension.setExtName(inName);
            extension.setExtClassName(inName);
            extension.setExtFileName(inName + ".groovy");
            long level = inScope.getMostSpecificScopeLevel();
            extension.setExtScopeLevel(level);
            extension.setExtScopeGkey(scopeKeyAt(inScope, level));
        }
        extension.setExtLang(inLanguage);
        if (inTypeId != null) {
            extension.setExtType(inTypeId);
        }
        extension.setExtContents(inContents);
        extension.setExtSearchableContents(new String(inContents, StandardCharsets.UTF_8));
        HibernateApi.getInstance().saveOrUpdate(extension);
        return extension;
    }

    /** @return the stored extension with the name at the global scope, created or updated as at a given scope */
    @NotNull
    public static Extension createOrUpdateAtHighLevel(@NotNull final String inName, @NotNull final ExtensionLanguageEnum inLanguage,
                                                      @NotNull final String inTypeId, @NotNull final byte[] inContents,
                                                      @Nullable final ScopeCoordinates inScope) {
        return createOrUpdateAtGivenScope(inName, inLanguage, inTypeId, inContents, ScopeCoordinates.GLOBAL_SCOPE);
    }

    @Nullable
    private static String scopeKeyAt(final ScopeCoordinates inScope, final long inLevel) {
        Serializable key = inLevel == 0 ? null : inScope.getScopeLevelCoord(inLevel);
        return key == null ? null : key.toString();
    }

    @Override
    public Serializable getPrimaryKey() {
        return _extGkey;
    }

    @Override
    public Serializable getUniqueKey() {
        return _extGkey;
    }

    @Override
    public String getExtensionName() {
        return _extName;
    }

    /** @return the key of this extension */
    public Long getExtGkey() {
        return _extGkey;
    }

    /** Sets the key of this extension. */
    public void setExtGkey(final Long inExtGkey) {
        _extGkey = inExtGkey;
    }

    /** @return the name of this extension */
    public String getExtName() {
        return _extName;
    }

    /** Sets the name of this extension. */
    public void setExtName(final String inExtName) {
        _extName = inExtName;
    }

    /** @return the class name of this extension */
    public String getExtClassName() {
        return _extClassName;
    }

    /** Sets the class name of this extension. */
    public void setExtClassName(final String inExtClassName) {
        _extClassName = inExtClassName;
    }

    /** @return the file name of this extension */
    public String getExtFileName() {
        return _extFileName;
    }

    /** Sets the file name of this extension. */
    public void setExtFileName(final String inExtFileName) {
        _extFileName = inExtFileName;
    }

    /** @return the type id of this extension */
    public String getExtType() {
        return _extType;
    }

    /** Sets the type id of this extension. */
    public void setExtType(final String inExtType) {
        _extType = inExtType;
    }

    /** Sets the language of this extension. */
    public void setExtLang(final ExtensionLanguageEnum inExtLang) {
        _extLang = inExtLang;
    }

    /** @return the source of this extension */
    public byte[] getExtContents() {
        return _extContents;
    }

    /** Sets the source of this extension. */
    public void setExtContents(final byte[] inExtContents) {
        _extContents = inExtContents;
    }

    /** @return the source of this extension */
    public byte[] getContents() {
        return _extContents;
    }

    /** Sets the source of this extension as text for searches. */
    public void setExtSearchableContents(final String inExtSearchableContents) {
        _extSearchableContents = inExtSearchableContents;
    }

    /** @return the scope level this extension is kept at */
    public Long getExtScopeLevel() {
        return _extScopeLevel;
    }

    /** Sets the scope level this extension is kept at. */
    public void setExtScopeLevel(final Long inExtScopeLevel) {
        _extScopeLevel = inExtScopeLevel;
    }

    /** @return the key of the scope this extension is kept at (null at the global level) */
    public String getExtScopeGkey() {
        return _extScopeGkey;
    }

    /** Sets the key of the scope this extension is kept at. */
    public void setExtScopeGkey(final String inExtScopeGkey) {
        _extScopeGkey = inExtScopeGkey;
    }

    /** @return whether this extension came with the system */
    public Boolean getExtSysSeeded() {
        return _extSysSeeded;
    }

    /** Sets whether this extension came with the system. */
    public void setExtSysSeeded(final Boolean inExtSysSeeded) {
        _extSysSeeded = inExtSysSeeded;
    }

    /** @return whether this extension came with the system */
    public boolean isSystemSeeded() {
        return Boolean.TRUE.equals(_extSysSeeded);
    }

    /** @return whether this extension is enabled */
    public Boolean getExtEnabled() {
        return _extEnabled;
    }

    /** Sets whether this extension is enabled. */
    public void setExtEnabled(final Boolean inExtEnabled) {
        _extEnabled = inExtEnabled;
    }

    /** @return whether this extension is deprecated */
    public Boolean getIsExtensionDeprecated() {
        return _isExtensionDeprecated;
    }

    /** Sets whether this extension is deprecated. */
    public void setIsExtensionDeprecated(final Boolean inIsExtensionDeprecated) {
        _isExtensionDeprecated = inIsExtensionDeprecated;
    }
}
