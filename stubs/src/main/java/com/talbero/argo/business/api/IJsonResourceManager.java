package com.talbero.argo.business.api;

import com.talbero.argo.business.json.JsonConverter;
import com.talbero.argo.business.json.JsonResource;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's JSON resource manager (named JSON documents of a class, one of them active): only what this module calls. */
public interface IJsonResourceManager {
    /** The resource of the class with the name. */
    @NotNull
    <T> Optional<JsonResource<T>> findByName(@NotNull Class<T> inClass, @NotNull String inName);

    /** All resources of the class. */
    @NotNull
    <T> List<JsonResource<T>> findAll(@NotNull Class<T> inClass);

    /** The active resource of the class. */
    @NotNull
    <T> Optional<JsonResource<T>> findActive(@NotNull Class<T> inClass);

    /** Creates a resource holding the object under the name. */
    @NotNull
    <T> JsonResource<T> createNew(@NotNull T inPojo, @NotNull String inName);

    /** Creates a resource holding the JSON text for the type under the name. */
    @NotNull
    JsonResource createNew(@NotNull String inJsonString, @NotNull String inTypeName, @NotNull String inName);

    /** Creates or updates the resource holding the object under the name. */
    @NotNull
    <T> JsonResource<T> createOrUpdate(@NotNull T inPojo, @NotNull String inName);

    /** Makes the resource the active one of its class. */
    void setActive(@NotNull JsonResource inResource);

    /** Leaves no resource of the class active. */
    void clearActive(@NotNull Class<?> inClass);

    /** The default object of the class. */
    @Nullable
    Object getDefaultFor(@NotNull Class<?> inClass);

    /** The converter for the class; null when there is none. */
    @Nullable
    <T> JsonConverter<T> getConverterForClass(@NotNull Class<T> inClass);
}
