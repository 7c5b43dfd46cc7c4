package com.ralterix.taxi;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric's runner, with the taxi server stand-in (and fastjson, whose objects it hands to
 * tests) loaded once per JVM outside Robolectric's sandboxes, so every test class shares the one
 * server bound to port 443. After each test it drops LocalBroadcastManager's instance, which
 * Robolectric does not reset, so no test's receivers hear the next test's broadcasts.
 */
public class TaxiTestRunner extends RobolectricTestRunner {

    public TaxiTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("taxiserver")
                .doNotAcquirePackage("com.alibaba.fastjson")
                .build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void afterTest(Method method) {
            super.afterTest(method);
            try {
                Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
