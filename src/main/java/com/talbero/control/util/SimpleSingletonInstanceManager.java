package com.talbero.control.util;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * <p>{@code SimpleSingletonInstanceManager} provides an instance manager
 * for simple components, keeping one instance per class and instance name.
 * </p>
 * @see #getInstance(Class)
 */
public final class SimpleSingletonInstanceManager {
    /**
     * Return the default singleton instance of the specified class, constructing the instance via {@link ClassUtils#newInstanceFromClass(Class)} if required.
     * <br/>For a named instance, see the variant having a second String argument.
     *
     * @param inSingletonClass singleton class
     * @return singleton instance of the specified class
     */
    @NotNull
    public static synchronized <T> T getInstance(@NotNull Class<T> inSingletonClass) {
        // Uses "default", so getInstance(C) and getInstance(C, "default") return the same object.
        return getInstance(inSingletonClass, DEFAULT_INSTANCE_NAME);
    }

    /**
     * Return a named singleton instance of the specified class, constructing it via {@link ClassUtils#newInstanceFromClass(Class)} if required.
     *
     * @param inSingletonClass singleton class
     * @param inSingletonInstanceName name used to indicate the singleton instance to return
     * @return named singleton instance for the specified class
     */
    @NotNull
    public static synchronized <T> T getInstance(@NotNull Class<T> inSingletonClass,
                                                 @NotNull String inSingletonInstanceName) {
        //noinspection StringBufferReplaceableByString
        String singletonInstanceKey = new StringBuilder(inSingletonClass.toString()).append('.').append(inSingletonInstanceName).toString();
        // The key is the class's toString() plus '.' plus the name, e.g. "class
        // com.a.Foo.default". An interface yields an "interface ..." prefix instead.
        Object existingSingletonInstance = SINGLETON_INSTANCE_MAP.get(singletonInstanceKey);
        if (existingSingletonInstance != null) {
            // The key embeds the class, so the stored value was created from the same class as T.
            return (T) existingSingletonInstance;
        }

        // Construction happens while holding the class lock, so concurrent callers never build two
        // instances for one key. If construction throws, nothing is stored.
        T newSingletonInstance = ClassUtils.newInstanceFromClass(inSingletonClass);
        SINGLETON_INSTANCE_MAP.put(singletonInstanceKey, newSingletonInstance);
        return newSingletonInstance;
    }

    /**
     * Only static access is intended; instances cannot be created.
     */
    private SimpleSingletonInstanceManager() {
    }
    //
    // public constants
    //
    public static final String DEFAULT_INSTANCE_NAME = "default";
    //
    // private members
    //
    @NotNull
    private static final Map<String, Object> SINGLETON_INSTANCE_MAP = new HashMap<String, Object>();
}
