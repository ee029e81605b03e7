/*
 * Collects adapter settings through chained calls that each return the same builder, then build()
 * turns them into a Properties-backed AbstractEciAdapter. Explicit properties sit in the shared
 * _properties map. At build time, coordinates and transformer names are added only under keys not
 * already set. Transformer names default by adapter type unless one was given. Because build()
 * writes into the same map, a second build() call keeps whatever the first one stored.
 */
package com.talbero.control.eci;

import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.util.PropertiesPropertyGettable;

import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  Builder object for building adapters from within test code.
 *  This class also exposes the names of the field transformers used by default for each adapter type.
 */
public class MockEciAdapterBuilder {

    /**
     * Chooses the default transformer names in the two getEffective methods; it must be set before
     * build() unless both transformer names are given, since switching on a null String throws
     * NullPointerException.
     */
    private String _eciAdapterType;
    private String _eciAdapterId;
    private String _inboundTransformerName;
    private String _outboundTransformerName;
    /**
     * Copied into the "coordinate" property by build(), but only if that key is still absent.
     */
    private String _coordinates;
    private IEciMapProcessor<?> _messageRouter;

    //==================================================================================
    // BUILDER PATTERN

    @NotNull
    public MockEciAdapterBuilder withAdapterPropertyIfNotSet(@NotNull String inAdapterPropertyName, @NotNull String inAdapterPropertyValue) {
        // Put-if-absent, so a value stored earlier, for example by withAdapterProperty, is kept
        // and the new one is dropped.
        if (!_properties.containsKey(inAdapterPropertyName)) {
            _properties.put(inAdapterPropertyName, inAdapterPropertyValue);
        }
        return this;
    }

    @NotNull
    public MockEciAdapterBuilder withAdapterProperty(@NotNull String inAdapterPropertyName, @NotNull String inAdapterPropertyValue) {
        // Overwrites any earlier value for the key, including one that build() would otherwise
        // default.
        _properties.put(inAdapterPropertyName, inAdapterPropertyValue);
        return this;
    }

    @NotNull
    public MockEciAdapterBuilder withAdapterProperties(@NotNull Map<String, String> inAdapterProperties) {
        // Entries in the given map replace existing entries with the same keys.
        _properties.putAll(inAdapterProperties);
        return this;
    }

    @NotNull
    public MockEciAdapterBuilder withAdapterType(@NotNull String inEciAdapterType) {
        _eciAdapterType = inEciAdapterType;
        return this;
    }

    @NotNull
    public MockEciAdapterBuilder withAdapterId(@NotNull String inEciAdapterId) {
        _eciAdapterId = inEciAdapterId;
        return this;
    }

    @NotNull
    public MockEciAdapterBuilder withInboundTransformerName(@Nullable String inInboundTransformerName) {
        _inboundTransformerName = inInboundTransformerName;
        return this;
    }

    @NotNull
    public MockEciAdapterBuilder withOutboundTransformerName(@Nullable String inOutboundTransformerName) {
        _outboundTransformerName = inOutboundTransformerName;
        return this;
    }

    @NotNull
    public MockEciAdapterBuilder withCoordinates(@Nullable String inCoordinates) {
        _coordinates = inCoordinates;
        return this;
    }

    @NotNull
    public MockEciAdapterBuilder withMessageRouter(@Nullable IEciMapProcessor<?> inMessageRouter) {
        _messageRouter = inMessageRouter;
        return this;
    }

    /**
     * Get the inbound transformer name that will be used by the built {@link IEciAdapter}
     */
    @Nullable
    public String getEffectiveInboundTransformerName() {
        // An explicit name wins over the type default, even for an adapter type the switch does
        // not list.
        if (_inboundTransformerName != null) {
            return _inboundTransformerName;
        } else {
            switch (_eciAdapterType) {
                // Both "autodb" and "teams" fall through to the same transformer name.
                case "autodb":
                case "teams":
                    return "DefaultAutoDbToN4FieldTransformer";
                case "tls":
                    return "DefaultTlsToN4FieldTransformer";
                case "dtls":
                    return "DefaultDtlsToN4FieldTransformer";
                case "yardcrane":
                    return "DefaultYcToN4FieldTransformer";
                // Unknown types yield null, and build() then leaves "inboundFieldTransformer"
                // unset.
                default:
                    return null;
            }
        }
    }

    /**
     * Get the outbound transformer name that will be used by the built {@link IEciAdapter}
     */
    @Nullable
    public String getEffectiveOutboundTransformerName() {
        if (_outboundTransformerName != null) {
            return _outboundTransformerName;
        } else {
            switch (_eciAdapterType) {
                case "autodb":
                case "teams":
                    return "DefaultN4ToAutoDbFieldTransformer";
                case "tls":
                    return "DefaultN4ToTlsFieldTransformer";
                case "dtls":
                    return "DefaultN4ToDtlsFieldTransformer";
                case "yardcrane":
                    return "DefaultN4ToYcFieldTransformer";
                default:
                    return null;
            }
        }
    }

    @NotNull
    public IEciAdapter build() {
        // Each default is written with put-if-absent, so explicit properties win:
        // withAdapterProperty("coordinate", "a") then withCoordinates("b") leaves "a".
        if(_coordinates != null) {
            withAdapterPropertyIfNotSet("coordinate", _coordinates);
        }

        // For type "tls" with no explicit name this stores "DefaultTlsToN4FieldTransformer" unless
        // the property already exists.
        String effectiveInboundTransformerName = getEffectiveInboundTransformerName();
        if(effectiveInboundTransformerName != null) {
            withAdapterPropertyIfNotSet("inboundFieldTransformer", effectiveInboundTransformerName);
        }

        String effectiveOutboundTransformerName = getEffectiveOutboundTransformerName();
        if(effectiveOutboundTransformerName != null) {
            withAdapterPropertyIfNotSet("outboundFieldTransformer", effectiveOutboundTransformerName);
        }

        // The adapter reads its settings from the accumulated _properties, including the defaults
        // added above.
        return new AbstractEciAdapter(_eciAdapterId, new PropertiesPropertyGettable<>(String.class, _properties));
    }

    //==================================================================================
    // PRIVATE FIELDS

    private final Properties _properties = new Properties();

}
