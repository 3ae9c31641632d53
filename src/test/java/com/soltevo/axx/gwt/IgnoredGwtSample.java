package com.soltevo.axx.gwt;

import org.junit.Ignore;

/** Listed for DynamicGwtTestSuiteTest: ignored, so left out. */
@Ignore
public class IgnoredGwtSample extends AbstractGwtSample {
}
