/*
 * A FindBugs detector that scans the bytecode of each method body for calls that hand a string to
 * a GWT URI sink. The sinks are setHref or setSrc on an Element or UIObject subtype,
 * MediaBase.addSource with one or two strings, and UriUtils.fromSafeConstant. At each such call it
 * takes the URI argument from the operand stack and asks UnsafeStringDetectionUtils whether it is
 * safe in a URI context. If not, it records a high-priority bug in a BugAccumulator, which is
 * flushed once the whole method body has been visited.
 */
package com.soltevo.axx.findbugs.xss;

import edu.umd.cs.findbugs.BugAccumulator;
import edu.umd.cs.findbugs.BugInstance;
import edu.umd.cs.findbugs.BugReporter;
import edu.umd.cs.findbugs.OpcodeStack.Item;
import edu.umd.cs.findbugs.ba.XClass;
import edu.umd.cs.findbugs.bcel.OpcodeStackDetector;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.Code;

public class GwtUnsafeUri extends OpcodeStackDetector {
    private static final String XSS_UNSAFE_URI = "XSS_UNSAFE_URI";
    /**
     * Reported instead of the plain type when the unsafe string reaches fromSafeConstant rather
     * than a setter or addSource.
     */
    private static final String XSS_UNSAFE_URI__CONSTANT = "XSS_UNSAFE_URI__CONSTANT";

    private static final Set<String> METHODS_TAKING_SINGLE_ARGUMENT_URI =  Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("setHref", "setSrc")));

    /**
     * Holds the bugs found in the current method body until visit reports them.
     */
    private BugAccumulator bugAccumulator;

    public GwtUnsafeUri(BugReporter bugReporter) {
        bugAccumulator = new BugAccumulator(bugReporter);
    }

    @Override
    public void visit(Code code) {
        // super.visit drives sawOpcode over every instruction first, so reporting afterwards emits
        // all bugs gathered for this method together.
        super.visit(code);
        bugAccumulator.reportAccumulatedBugs();
    }

    public void sawOpcode(int seen) {
        String bugType = null;
        if (isCallToMethodTakingSingleArgumentUri(seen) || isCallToAddSourceMethodWithOneArgs(seen)) {
            // Item 0 is the top of the stack, which for a one-argument call is that string
            // argument.
            Item uriItem = stack.getStackItem(0);
            if (!UnsafeStringDetectionUtils.isSafeStringInUriContext(uriItem)) {
                bugType = XSS_UNSAFE_URI;
            }
        } else if (isCallToAddSourceMethodWithTwoArgs(seen)) {
            // With addSource(String, String) the second string is pushed last, so the stack ends
            // receiver, uri, second; item 0 is the second argument and item 1 is the URI.
            Item uriItem = stack.getStackItem(1);
            if (!UnsafeStringDetectionUtils.isSafeStringInUriContext(uriItem)) {
                bugType = XSS_UNSAFE_URI;
            }
        } else if (isCallToFromSafeConstant(seen)) {
            Item uriItem = stack.getStackItem(0);
            if (!UnsafeStringDetectionUtils.isSafeStringInUriContext(uriItem)) {
                bugType = XSS_UNSAFE_URI__CONSTANT;
            }
        }

        // At most one bug is recorded per instruction, tagged with the enclosing class and method
        // and the method being called.
        if (bugType != null) {
            bugAccumulator.accumulateBug(
                    new BugInstance(this, bugType, HIGH_PRIORITY)
                        .addClassAndMethod(this)
                        .addCalledMethod(this),
                        this);
        }
    }

    public boolean isCallToMethodTakingSingleArgumentUri(int seen) {
        // look for setHref(String) or setSrc(String) on an Element or UIObject
        XClass xClassOperand = getXClassOperand();
        // The exact descriptor check means an overload taking a non-String argument has a
        // different signature and is not flagged.
        return seen == Const.INVOKEVIRTUAL
                && xClassOperand != null
                && "(Ljava/lang/String;)V".equals(getSigConstantOperand())
                && METHODS_TAKING_SINGLE_ARGUMENT_URI.contains(getNameConstantOperand())
                && (UnsafeStringDetectionUtils.isAssignableTo(xClassOperand, "com/google/gwt/dom/client/Element")
                        || UnsafeStringDetectionUtils.isAssignableTo(xClassOperand, "com/google/gwt/user/client/ui/UIObject"));
    }

    public boolean isCallToAddSourceMethodWithOneArgs(int seen) {
        // look for MediaBase.addSource(String)
        XClass xClassOperand = getXClassOperand();
        // The descriptor includes the SourceElement return type, so only the one-string overload
        // matches here.
        return seen == Const.INVOKEVIRTUAL
                && xClassOperand != null
                && "(Ljava/lang/String;)Lcom/google/gwt/dom/client/SourceElement;"
                    .equals(getSigConstantOperand())
                && "addSource".equals(getNameConstantOperand())
                && UnsafeStringDetectionUtils.isAssignableTo(xClassOperand, "com/google/gwt/media/client/MediaBase");
    }



    public boolean isCallToAddSourceMethodWithTwoArgs(int seen) {
        // look for MediaBase.addSource(String, String)
        XClass xClassOperand = getXClassOperand();
        return seen == Const.INVOKEVIRTUAL
                && xClassOperand != null
                && "(Ljava/lang/String;Ljava/lang/String;)Lcom/google/gwt/dom/client/SourceElement;"
                    .equals(getSigConstantOperand())
                && "addSource".equals(getNameConstantOperand())
                && UnsafeStringDetectionUtils.isAssignableTo(xClassOperand, "com/google/gwt/media/client/MediaBase");
    }

    /**
     * A static call has no receiver type to walk, so the owner class name is compared directly
     * instead of checking assignability.
     */
    private boolean isCallToFromSafeConstant(int seen) {
        // look for UriUtils.fromSafeConstant(String)
        return seen == Const.INVOKESTATIC
                && "fromSafeConstant".equals(getNameConstantOperand())
                && UnsafeStringDetectionUtils.URI_UTILS.equals(getClassConstantOperand())
                && "(Ljava/lang/String;)Lcom/google/gwt/safehtml/shared/SafeUri;"
                    .equals(getSigConstantOperand());
    }
}
