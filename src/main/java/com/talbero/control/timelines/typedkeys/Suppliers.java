/*
 * Builds Supplier objects in several ways: by reflective construction from a class or a
 * constructor, by returning one fixed instance, by passing another supplier's output through a
 * function, or by handing each supplied value to a consumer before returning it. Every supplier
 * returned here is Serializable, either through an intersection cast on a lambda or through a
 * private nested class, so it can be copied by serialization when what it holds is serializable.
 * The constructor-based supplier keeps its Constructor transient and finds it again from the
 * stored class and parameter types on first use after deserialization.
 */
package com.talbero.control.timelines.typedkeys;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang.reflect.ConstructorUtils;

/**
 * Utility functions for creating, composing, and using {@link Supplier}s.
 */
public final class Suppliers
{

  private Suppliers()
  {

  }

  public static <T> Supplier<T> newInstance(final Class<T> inClass)
  {
    // The intersection cast makes the lambda itself serializable, and it captures only the Class.
    // Each get builds a fresh object, so two calls never return the same instance.
    return (Supplier<T> & Serializable) () -> {
      try {
        return inClass.newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException(e);
      }
    };
  }

  /**
   * @param inConstructor The constructor to use. The invocation will be checked.
   * @param inParameters  Parameters to use when invoking the constructor.
   */
  public static <S> Supplier<S> fromConstructor(final Constructor<S> inConstructor,
                                                final Object... inParameters)
  {
    // The constructor and arguments are not matched here; a wrong argument type or count only
    // surfaces when get invokes the constructor.
    return new NewInstanceSupplier<>(inConstructor, inParameters);
  }

  public static <S> Supplier<S> fromConstructor(final Class<S> inClass,
                                                final Object... inParameters)
  {
    // Each argument's runtime class stands in for its parameter type, so arguments must be
    // non-null. For example, a LinkedList argument yields the type LinkedList, and the lookup
    // accepts a constructor whose parameter is assignable from it, such as one taking a
    // Collection.
    final Class<?>[] parameterTypes = Arrays.stream(inParameters).map(Object::getClass)
            .toArray(Class<?>[]::new);
    final Constructor<S> c = ConstructorUtils.getMatchingAccessibleConstructor(inClass, parameterTypes);
    // Unlike the Constructor overload, a missing match fails at creation time rather than at get.
    if (c == null) {
      throw new IllegalArgumentException("cannot locate constructor matching " + inClass + ' ' + Arrays
              .toString(parameterTypes));
    }
    return fromConstructor(c, inParameters);
  }

  public static <S> Supplier<S> ofInstance(final S inInstance)
  {
    return new SupplierOfInstance<>(inInstance);
  }

  public static <S> Function<Supplier<S>, S> supplierFunction()
  {
    return (Function<Supplier<S>, S> & Serializable) Supplier::get;
  }

  public static <S, T> Supplier<T> compose(final Function<? super S, T> inFunction,
                                           final Supplier<S> inSupplier)
  {
    // Nothing is cached: each get calls the inner supplier first, then applies the function to its
    // result.
    return (Supplier<T> & Serializable) () -> inFunction.apply(inSupplier.get());
  }

  public static <S> Supplier<S> withConsumer(final Supplier<S> inSupplier,
                                             final Consumer<S> inConsumer)
  {
    return new SupplierWithConsumer<>(inSupplier, inConsumer);
  }

  private static class SupplierWithConsumer<T> implements Supplier<T>, Serializable
  {
    private static final long serialVersionUID = 0L;

    final Supplier<T> _supplier;
    final Consumer<T> _consumer;

    SupplierWithConsumer(final Supplier<T> inSupplier, final Consumer<T> inConsumer)
    {
      _supplier = inSupplier;
      _consumer = inConsumer;
    }

    @Override
    public T get()
    {
      // The consumer sees the value before the caller does, and the same object is returned, so a
      // consumer that mutates it changes what the caller receives.
      final T t = _supplier.get();
      _consumer.accept(t);
      return t;
    }

    @Override
    public String toString()
    {
      return MoreObjects.toStringHelper(this)
                        .add("_supplier", _supplier)
                        .add("_consumer", _consumer)
                        .toString();
    }
  }

  private static class SupplierOfInstance<T> implements Supplier<T>, Serializable
  {
    private static final long serialVersionUID = 0L;

    final T _instance;

    SupplierOfInstance(T inInstance)
    {
      _instance = inInstance;
    }

    @Override
    public T get()
    {
      return _instance;
    }

    @Override
    public String toString()
    {
      return "Suppliers.ofInstance(" + _instance + ')';
    }
  }

  private static class NewInstanceSupplier<T> implements Supplier<T>, Serializable
  {
    private static final long serialVersionUID = 0L;

    private final Class<?>[] _parameterTypes;

    private final Class<T> _declaringClass;

    private final Object[] _parameters;

    /**
     * Constructor is not Serializable, so this field is skipped on serialization and is null in a
     * copy until getConstructor restores it.
     */
    private transient Constructor<T> _constructor;

    NewInstanceSupplier(Constructor<T> inConstructor, Object[] inParameters)
    {
      _constructor = Objects.requireNonNull(inConstructor);
      _declaringClass = _constructor.getDeclaringClass();
      // The declaring class and parameter types are kept so the constructor can be found again
      // after deserialization.
      _parameterTypes = _constructor.getParameterTypes();
      // The arguments are copied into a new array, so later writes to the caller's array do not
      // change what get passes.
      _parameters = Arrays.copyOf(inParameters, inParameters.length);
    }

    Constructor<T> getConstructor() throws NoSuchMethodException
    {
      if (_constructor == null) {
        _constructor = _declaringClass.getConstructor(_parameterTypes);
      }
      return _constructor;
    }

    @Override
    public T get()
    {
      try {
        // A mismatched argument type or count makes newInstance throw IllegalArgumentException
        // directly; checked reflective failures are wrapped in one below.
        return getConstructor().newInstance(_parameters);
      } catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException("while invoking constructor: " + _constructor, e);
      }
    }

    @Override
    public String toString()
    {
      return MoreObjects.toStringHelper(this)
                        .add("constructor", _declaringClass.getSimpleName())
                        .add("parameters", Arrays.toString(_parameters))
                        .toString();
    }
  }
}
