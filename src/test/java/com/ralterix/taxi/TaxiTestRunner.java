package com.ralterix.taxi;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with the taxi server stand-in (and fastjson, whose objects it hands to
 * tests) loaded once per JVM outside Robolectric's sandboxes, so every test class shares the one
 * server bound to port 443.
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
}
