/*
 * Ant build failure carrying a message, optionally with the exception that caused it.
 */
package com.soltevo.axx.parallel;

import org.apache.tools.ant.BuildException;

@SuppressWarnings("serial")
public class UnitFailureException extends BuildException {

    public UnitFailureException(String message) {
        super(message);
    }

    public UnitFailureException(String message, Exception e) {
        super(message, e);
    }

}
