/*
 * A Robolectric runner under which System.exit calls made from BaseActivity only write their
 * status to a system property, so the test JVM keeps running. findInterceptors appends Exit to the
 * default interceptors, and createClassLoaderConfig adds BaseActivity to the instrumented classes.
 * Both steps are needed, since Robolectric redirects calls only inside instrumented code.
 * Robolectric may reach Exit through the Function from handle or through the MethodHandle from
 * getMethodHandle, and both routes end in Exit.exit.
 */
package vd.samsung.colorexportled;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Test runner: BaseActivity ends the app with System.exit, which would end the test JVM. Here
 * BaseActivity's call of System.exit only records its status in the system property "app.exit";
 * the app's code is unchanged.
 */
public class ExitRecordingRunner extends RobolectricTestRunner {
    public ExitRecordingRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        // Starts from a copy of the default interceptors, so they stay in force next to Exit.
        Collection<Interceptor> all = new ArrayList<>(super.findInterceptors());
        all.add(new Exit());
        return all;
    }

    /** Stands in for System.exit at BaseActivity's call sites. */
    public static class Exit extends Interceptor {
        public Exit() {
            super(new MethodRef("java.lang.System", "exit"));
        }

        static void exit(int status) {
            // A later exit overwrites the property; exit(3), for example, leaves "3".
            System.setProperty("app.exit", String.valueOf(status));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, value, params) -> {
                // params[0] is the boxed int status; null stands for the void return.
                exit((Integer) params[0]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            // The lookup belongs to Exit, so it can reach the package-private exit. The type
            // passed in must match exit(int), or findStatic throws NoSuchMethodException.
            return MethodHandles.lookup().findStatic(Exit.class, "exit", type);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedClass("vd.samsung.colorexportled.BaseActivity").build();
    }
}
