package com.lanretix.au.android.brandgarden;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric's runner, but org.apache.http comes whole from httpclient 4.5 (the API that Android
 * shipped): the android-all jar holds a few old classes of that package that don't fit it.
 */
public class AppTestRunner extends RobolectricTestRunner {

    /**
     * Static fields that keep objects of the running application (one per process on a device).
     * Each test gets a new application, so these are cleared before it is created.
     */
    private static final String[][] APP_STATICS = {
            { "com.lanretix.au.android.brandgarden.ApplicationBean", "mSharedPreferences" },
            { "com.lanretix.au.android.brandgarden.DeviceRegistrar", "mSharedPreferences" },
            { "com.solvania.pusher.Pusher", "sPusherInstance" },
    };

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The trailing dot matches the whole package. Its classes then come from the test
        // classpath, not from android-all.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
            throws Throwable {
        for (String[] s : APP_STATICS) {
            // The class must be loaded through the sandbox's loader; the test runs against those
            // copies, not the runner's.
            Field field = sandbox.getRobolectricClassLoader().loadClass(s[0]).getDeclaredField(s[1]);
            // The fields are private.
            field.setAccessible(true);
            // For a static field, the object argument is ignored.
            field.set(null, null);
        }
        // Fields are cleared before super.beforeTest sets up the new application.
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
