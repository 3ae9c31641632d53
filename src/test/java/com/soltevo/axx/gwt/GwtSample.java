package com.soltevo.axx.gwt;

/** Listed for DynamicGwtTestSuiteTest: the only class its suite holds. */
public class GwtSample extends AbstractGwtSample {
}
