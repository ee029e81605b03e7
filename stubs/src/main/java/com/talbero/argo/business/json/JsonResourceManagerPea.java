package com.talbero.argo.business.json;

import com.talbero.argo.business.api.IJsonResourceManager;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Stand-in for the host platform's JSON resource manager bean ({@code jsonResourceManager}): the resources of a class
 * (those whose object is of the class) are looked up in the persistence stand-in's in-memory store by name and by
 * whether they are active; writing resources, converting JSON and choosing the active one follow the host's JSON
 * handling and fail here, as they need the host platform.
 */
public class JsonResourceManagerPea implements IJsonResourceManager {

    /** @return the stored resource of the class with the name, if any */
    @Override
    @NotNull
    public <T> Optional<JsonResource<T>> findByName(@NotNull final Class<T> inClass, @NotNull final String inName) {
        for (JsonResource<T> resource : findAll(inClass)) {
            if (Objects.equals(inName, resource.getJsonresName())) {
                return Optional.of(resource);
            }
        }
        return Optional.empty();
    }

    /** @return the stored resources whose object is of the class */
    @Override
    @NotNull
    @SuppressWarnings("unchecked")
    public <T> List<JsonResource<T>> findAll(@NotNull final Class<T> inClass) {
        List<JsonResource<T>> found = new ArrayList<>();
        for (Object stored : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("JsonResource"))) {
            JsonResource<?> resource = (JsonResource<?>) stored;
            if (resource.getPojoSafe().filter(inClass::isInstance).isPresent()) {
                found.add((JsonResource<T>) resource);
            }
        }
        return found;
    }

    /** @return the stored active resource of the class, if any */
    @Override
    @NotNull
    public <T> Optional<JsonResource<T>> findActive(@NotNull final Class<T> inClass) {
        for (JsonResource<T> resource : findAll(inClass)) {
            if (Boolean.TRUE.equals(resource.getJsonresIsActive())) {
                return Optional.of(resource);
            }
        }
        return Optional.empty();
    }

    @Override
    @NotNull
    public <T> JsonResource<T> createNew(@NotNull final T inPojo, @NotNull final String inName) {
        throw needsHost("createNew");
    }

    @Override
    @NotNull
    public JsonResource createNew(@NotNull final String inJsonString, @NotNull final String inTypeName, @NotNull final String inName) {
        throw needsHost("createNew");
    }

    @Override
    @NotNull
    public <T> JsonResource<T> createOrUpdate(@NotNull final T inPojo, @NotNull final String inName) {
        throw needsHost("createOrUpdate");
    }

    @Override
    public void setActive(@NotNull final JsonResource inResource) {
        throw needsHost("setActive");
    }

    @Override
    public void clearActive(@NotNull final Class<?> inClass) {
        throw needsHost("clearActive");
    }

    @Override
    @Nullable
    public Object getDefaultFor(@NotNull final Class<?> inClass) {
        throw needsHost("getDefaultFor");
    }

    @Override
    @Nullable
    public <T> JsonConverter<T> getConverterForClass(@NotNull final Class<T> inClass) {
        throw needsHost("getConverterForClass");
    }

    private static UnsupportedOperationException needsHost(final String inMethod) {
        return new UnsupportedOperationException(inMethod + " needs the host platform");
    }
}
