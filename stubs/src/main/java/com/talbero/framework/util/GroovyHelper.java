package com.talbero.framework.util;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.framework.util.io.ResourceUtils;
import com.talbero.framework.util.resolver.HasN4Resolver;
import com.talbero.framework.util.resolver.N4ResolverOverride;
import groovy.lang.DelegatingMetaClass;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;
import groovy.lang.GroovyObject;
import groovy.lang.GroovySystem;
import org.easymock.EasyMock;
import org.easymock.IArgumentMatcher;
import org.easymock.IExpectationSetters;
import org.easymock.IMocksControl;
import org.easymock.internal.LastControl;
import org.springframework.core.io.Resource;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the host platform's test helper around a groovy class: it loads the class from a resource path,
 * makes an instance, calls its methods, and lets a test replace some of them with EasyMock expectations
 * ({@link #expect}, {@link #replay}, {@link #verify}) and replace the beans it looks up.
 */
public final class GroovyHelper {
    private static final Object[] NO_ARGS = new Object[0];
    private final GroovyObject _instance;
    private final IMocksControl _control = EasyMock.createControl();
    private final Invoker _mock = _control.createMock(Invoker.class);
    private final Set<String> _mockedMethods = new HashSet<>();
    private N4ResolverOverride _resolver;

    /** The calls of the replaced methods, as EasyMock records them. */
    public interface Invoker {
        /** @return the result of the call */
        Object invoke(String inMethodName, Object[] inArgs);
    }

    private GroovyHelper(final GroovyObject inInstance) {
        _instance = inInstance;
        DelegatingMetaClass metaClass = new DelegatingMetaClass(inInstance.getMetaClass()) {
            @Override
            public Object invokeMethod(final Object inObject, final String inMethodName, final Object[] inArgs) {
                if (_mockedMethods.contains(inMethodName)) {
                    return _mock.invoke(inMethodName, inArgs == null ? NO_ARGS : inArgs);
                }
                return super.invokeMethod(inObject, inMethodName, inArgs);
            }

            @Override
            public Object invokeMethod(final Object inObject, final String inMethodName, final Object inArgs) {
                if (_mockedMethods.contains(inMethodName)) {
                    return invokeMethod(inObject, inMethodName, inArgs instanceof Object[] ? (Object[]) inArgs
                            : inArgs == null ? NO_ARGS : new Object[]{inArgs});
                }
                return super.invokeMethod(inObject, inMethodName, inArgs);
            }

            @Override
            public Object invokeMethod(final Class inSender, final Object inReceiver, final String inMethodName, final Object[] inArgs,
                                       final boolean inIsCallToSuper, final boolean inFromInsideClass) {
                if (!inIsCallToSuper && _mockedMethods.contains(inMethodName)) {
                    return _mock.invoke(inMethodName, inArgs == null ? NO_ARGS : inArgs);
                }
                return super.invokeMethod(inSender, inReceiver, inMethodName, inArgs, inIsCallToSuper, inFromInsideClass);
            }
        };
        metaClass.initialize();
        // The class is new to this helper (each helper parses its own); registering the meta class for it also
        // turns off groovy's direct calls between its methods, so that replaced methods are seen from inside too.
        GroovySystem.getMetaClassRegistry().setMetaClass(inInstance.getClass(), metaClass);
        inInstance.setMetaClass(metaClass);
    }

    /** @return a helper around a new instance of the groovy class at the resource path, the named methods replaced */
    public static GroovyHelper create(final String inPath, final String... inMockedMethods) {
        GroovyHelper helper = create(inPath);
        if (inMockedMethods != null) {
            Collections.addAll(helper._mockedMethods, inMockedMethods);
        }
        return helper;
    }

    /** @return a helper around a new instance of the groovy class at the resource path */
    public static GroovyHelper create(final String inPath) {
        Resource resource = ResourceUtils.loadResource(inPath);
        if (resource == null) {
            throw BizFailure.createProgrammingFailure("groovy resource not found: " + inPath);
        }
        try {
            GroovyClassLoader loader = new GroovyClassLoader(GroovyHelper.class.getClassLoader());
            Class<?> groovyClass = loader.parseClass(new GroovyCodeSource(resource.getURL()));
            return new GroovyHelper((GroovyObject) groovyClass.getDeclaredConstructor().newInstance());
        } catch (IOException | ReflectiveOperationException | ClassCastException e) {
            throw BizFailure.wrap(e);
        }
    }

    /** @return the result of calling the named method of the instance */
    public Object invokeMethod(final String inMethodName, final Object... inArgs) {
        return _instance.invokeMethod(inMethodName, inArgs == null ? NO_ARGS : inArgs);
    }

    /** @return the instance seen as the given type; an interface's calls go through {@link #invokeMethod} */
    public <T> T as(final Class<T> inType) {
        if (!inType.isInterface()) {
            return inType.cast(_instance);
        }
        Object proxy = Proxy.newProxyInstance(inType.getClassLoader(), new Class<?>[]{inType}, (p, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(_instance, args);
            }
            return invokeMethod(method.getName(), args);
        });
        return inType.cast(proxy);
    }

    /**
     * Replaces the named method for calls with the given arguments, which may be EasyMock matchers such as
     * {@code EasyMock.anyObject()}. @return the expectation to complete
     */
    public IExpectationSetters<Object> expect(final String inMethodName, final Object... inArgs) {
        _mockedMethods.add(inMethodName);
        List<IArgumentMatcher> argMatchers = LastControl.pullMatchers();
        // A lone matcher such as EasyMock.anyObject() is taken by Java as the whole (null) argument array.
        Object[] args = inArgs != null ? inArgs : argMatchers != null && argMatchers.size() == 1 ? new Object[]{null} : NO_ARGS;
        if (argMatchers == null || argMatchers.isEmpty()) {
            return EasyMock.expect(_mock.invoke(EasyMock.eq(inMethodName), EasyMock.aryEq(args)));
        }
        if (argMatchers.size() != args.length) {
            throw new IllegalStateException(args.length + " arguments but " + argMatchers.size() + " matchers; use matchers for all or none");
        }
        String name = EasyMock.eq(inMethodName);
        EasyMock.reportMatcher(new ArgumentsMatcher(argMatchers));
        return EasyMock.expect(_mock.invoke(name, null));
    }

    /** Ends the recording of expectations. */
    public void replay() {
        _control.replay();
    }

    /** Checks that every expectation was met. */
    public void verify() {
        _control.verify();
    }

    /** Replaces a bean that the instance looks up. */
    public void overrideBean(final BeanFactoryKeyEnum inFactory, final String inBeanName, final Object inBean) {
        resolver().overrideBean(inFactory, inBeanName, inBean);
    }

    /** Replaces the persistence api that the instance uses. */
    public void overrideHibernateApi(final HibernateApi inHibernateApi) {
        resolver().overrideHibernateApi(inHibernateApi);
    }

    /** Matches an argument array element by element. */
    private static final class ArgumentsMatcher implements IArgumentMatcher {
        private final List<IArgumentMatcher> _matchers;

        private ArgumentsMatcher(final List<IArgumentMatcher> inMatchers) {
            _matchers = new ArrayList<>(inMatchers);
        }

        @Override
        public boolean matches(final Object inActual) {
            if (!(inActual instanceof Object[]) || ((Object[]) inActual).length != _matchers.size()) {
                return false;
            }
            Object[] actual = (Object[]) inActual;
            for (int i = 0; i < actual.length; i++) {
                if (!_matchers.get(i).matches(actual[i])) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void appendTo(final StringBuffer inBuffer) {
            inBuffer.append('[');
            for (int i = 0; i < _matchers.size(); i++) {
                if (i > 0) {
                    inBuffer.append(", ");
                }
                _matchers.get(i).appendTo(inBuffer);
            }
            inBuffer.append(']');
        }
    }

    private N4ResolverOverride resolver() {
        if (_resolver == null) {
            _resolver = new N4ResolverOverride();
            if (_instance instanceof HasN4Resolver) {
                ((HasN4Resolver) _instance).setN4Resolver(_resolver);
            } else {
                _instance.invokeMethod("setN4Resolver", new Object[]{_resolver});
            }
        }
        return _resolver;
    }
}
