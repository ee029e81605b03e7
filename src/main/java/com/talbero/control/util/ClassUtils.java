package com.talbero.control.util;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.framework.util.BizFailure;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Convenience methods for working with class objects.
 */
public final class ClassUtils {

	/**
	 * Allocates an instance of the given class by invoking a public constructor (passing in the
	 * specified arguments) of the class. The parameter types are the dynamic types of the objects in
	 * <code>inConstructorArgs</code>, unless an argument is a {@link Class}, in which case it gives
	 * the parameter type of the value that follows it.
	 *
	 * @param inClass class to be instantiated
	 * @param inConstructorArgs the list of arguments (objects) to be passed in order to the
	 * constructor
	 * @return a new object created by calling the constructor
	 * @throws ClassCastException if a value is not an instance of the class given before it
	 * @throws BizFailure wrapper for other possible exceptions:
	 * <ul>
	 * <li>{@link NoSuchMethodException} if a matching constructor is not found.
	 * <li>{@link InstantiationException} if the class that declares the underlying constructor
	 *     represents an abstract class.
	 * <li>{@link IllegalAccessException} if this <code>Constructor</code> object is enforcing
	 *     Java language access control and the underlying constructor is inaccessible.
	 * <li>{@link InvocationTargetException} if the underlying constructor throws an exception.
	 * </ul>
	 */
	public static <T> T newInstanceFromClass(
			@NotNull final Class<T> inClass,
			@NotNull final Object... inConstructorArgs) {
		// Both lists can end up shorter than the argument array, because an explicit type and its
		// value fill one slot together.
		final List<Class<?>> constructorTypes = new ArrayList<Class<?>>(inConstructorArgs.length);
		final List<Object> constructorArgs = new ArrayList<Object>(inConstructorArgs.length);

		int i = 0;
		while (i < inConstructorArgs.length) {
			final Class<?> constructorArgClass;
			final Object constructorArgValue;

			// A Class argument always consumes the next element as its value. So a Class object
			// that is itself meant as an argument must be written as Class.class followed by the
			// object.
			if (inConstructorArgs[i] instanceof Class) {  // explicit parameter type, followed by its value
				// getConstructor matches declared parameter types exactly, so an explicit type
				// lets a value reach a constructor declared with a supertype or interface. For
				// example, (List.class, new ArrayList()) matches a constructor taking a List.
				constructorArgClass = (Class) inConstructorArgs[i++];
				constructorArgValue = inConstructorArgs[i++];
				// Fails with a plain ClassCastException, not wrapped, as the method's own @throws
				// says.
				checkAssignability(constructorArgClass, constructorArgValue);
			} else {  // uses the dynamic class of constructor args
				// The runtime class must equal the declared parameter type. A boxed value such as
				// an Integer never matches a primitive int parameter this way.
				constructorArgClass = inConstructorArgs[i].getClass();
				constructorArgValue = inConstructorArgs[i++];
			}

			constructorTypes.add(constructorArgClass);
			constructorArgs.add(constructorArgValue);
		}

		// The guard skips the String.format work when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("finding constructor for(%s(%s))", inClass, constructorTypes));
		}

		final Constructor<T> constructor;
		try {
			// Only public constructors are searched, and no widening or boxing conversion is
			// applied to the types.
			constructor = inClass.getConstructor(constructorTypes.toArray(new Class<?>[constructorTypes.size()]));
		} catch (NoSuchMethodException noSuchMethodException) {
			throw newCantCreateClassBizFailure(inClass.getName(), noSuchMethodException);
		}

		final T instance;
		try {
			// InvocationTargetException wraps whatever the constructor threw. The failure message
			// also carries that cause.
			instance = constructor.newInstance(constructorArgs.toArray(new Object[constructorArgs.size()]));
		} catch (InstantiationException |
				 IllegalAccessException |
				 InvocationTargetException exception) {
			throw newCantCreateClassBizFailure(inClass.getName(), exception);
		}

		return instance;
	}

	/**
	 * Calls {@link #getClass(Class, String)} to find the class object for the given class name.
	 * Then invokes {@link #newInstanceFromClass(Class, Object...)}.
	 *
	 * @param inBaseClass the class type as whose instances we should instantiate
	 * @param inClassName the classname whose {@link Class} object is to be obtained
	 * @param inConstructorArgs the list of arguments (objects) to be passed in order to the
	 * constructor
	 * @return a new object created by calling the constructor
	 * @throws BizFailure wrapper for other possible exceptions:
	 * <ul>
	 * <li>{@link ClassNotFoundException} if a class with given name not found.
	 * <li>{@link NoSuchMethodException} if a matching constructor is not found.
	 * <li>{@link ClassCastException} if the class is not assignable to <code>inBaseClass</code>.
	 * <li>{@link InstantiationException} if the class that declares the underlying constructor
	 *     represents an abstract class.
	 * <li>{@link IllegalAccessException} if this <code>Constructor</code> object is enforcing
	 *     Java language access control and the underlying constructor is inaccessible.
	 * <li>{@link InvocationTargetException} if the underlying constructor throws an exception.
	 * </ul>
	 * @see #getClass(Class, String)
	 * @see #newInstanceFromClass
	 */
	public static <T> T newInstanceFromClassName(
			@NotNull final Class<T> inBaseClass,
			@NotNull final String inClassName,
			@NotNull final Object... inConstructorArgs) {
		// before we created any instance, find class object for definition corresponding to class name
		final Class<T> classInstance = getClass(inBaseClass, inClassName);
		final T instance = newInstanceFromClass(classInstance, inConstructorArgs);

		if (!inBaseClass.isInstance(instance)) {
			throw newCantCreateClassBizFailure(inClassName, new ClassCastException(String.format(
					"instantiated object of class '%s' is not an instance of class '%s'",
					instance.getClass().getName(), inBaseClass.getName())));
		}

		return instance;
	}

	/**
	 * Loads the named class and verifies that it is assignable to <code>inBaseClass</code>.
	 */
	public static <T> Class<T> getClass(
			@NotNull final Class<T> inBaseClass,
			@NotNull final String inClassName) {
		final Class<T> instanceClass;
		try {
			// The cast is unchecked, and the real type check follows. Class.forName uses this
			// class's loader and initializes the class, so its static initializers run here.
			instanceClass = (Class<T>) Class.forName(inClassName);
		} catch (ClassNotFoundException classNotFoundException) {
			throw newCantCreateClassBizFailure(inClassName, classNotFoundException);
		}

		// Passes only when the loaded class is inInstanceObject's base class itself or one of its
		// subtypes.
		if (!inBaseClass.isAssignableFrom(instanceClass)) {
			throw newCantCreateClassBizFailure(inClassName, new ClassCastException(String.format(
				CLASS_S_IS_NOT_ASSIGNABLE_FROM_S, inBaseClass.getName(), instanceClass.getName())));
		}

		return instanceClass;
	}

	/**
	 * This class cannot be instantiated.
	 */
	private ClassUtils() {

	}

	/**
	 * Verifies that the dynamic class of <code>inInstanceObject</code> is assignment compatible
	 * with <code>inBaseClass</code>.
	 *
	 * @param inBaseClass class as whose instance the second specified <code>inInstanceObject</code>
	 * is to be tested for compatibility
	 * @param inInstanceObject the object which is to be tested for assignment compatibility as the
	 * first specified <code>inBaseClass</code> class
	 * @throws ClassCastException if <code>inBaseClass.isInstance(inInstanceObject)</code> returns
	 * <code>false</code>
	 */
	private static void checkAssignability(
			@NotNull final Class inBaseClass,
			@NotNull final Object inInstanceObject)
	throws ClassCastException {
		if (!(inBaseClass.isInstance(inInstanceObject))) {
			throw new ClassCastException(String.format(CLASS_S_IS_NOT_ASSIGNABLE_FROM_S,
					inBaseClass.getName(), inInstanceObject.getClass().getName()));
		}
	}

	/**
	 * Logs a message and constructs, but does not throw, a BizFailure for the described problem.
	 *
	 * @param inClassName class name as to which problem is being reported
	 * @param inException reason for which class instantiation could not be effected
	 * @return a configuration error BizFailure
	 */
	private static BizFailure newCantCreateClassBizFailure(
			@NotNull final String inClassName,
			@NotNull final Exception inException) {
		// Appending the cause makes the underlying problem visible in the log. For an
		// InvocationTargetException that is the constructor's own exception.
		final String message = String.format(
				"can't instantiate object of class: %s (reason=%s%s)",
				inClassName, inException,
				(inException.getCause() == null) ? "" : ", caused by " + inException.getCause());
		// Logged at warn level when the failure is built, so every failure is logged even if a
		// caller catches it.
		LOGGER.warn(message);
		return BizFailure.create(ControlPropertyKeys.ECI_CONFIGURATION_ERROR, inException, message);
	}

	private static final Category LOGGER = Logger.getLogger(ClassUtils.class);
	private static final String CLASS_S_IS_NOT_ASSIGNABLE_FROM_S
			= "class '%s' is not assignable from '%s'";
}
