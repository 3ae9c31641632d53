package com.soltevo.axx.gwt;

import com.google.gwt.junit.client.GWTTestCase;

/** Listed for DynamicGwtTestSuiteTest: abstract, so left out; its subclasses inherit the test. */
public abstract class AbstractGwtSample extends GWTTestCase {
    @Override
    public String getModuleName() {
        return "com.soltevo.axx.gwt.Sample";
    }

    public void testSample() {
    }
}
