/*
 * Shared helpers for the XSS detectors: type-hierarchy walks over FindBugs XClass and BCEL
 * JavaClass, a method lookup up the superclass chain, and tests of whether an operand stack item
 * is a safe string. The HTML and URI tests both start with context-free rules: a List is unsafe,
 * while a non-String, a constant, or a no-object-argument String method of a GWT Messages or
 * Constants type is safe. After that, each test accepts only the return values of its own
 * whitelist of escaping or sanitizing methods.
 */
package com.soltevo.axx.findbugs.xss;

import edu.umd.cs.findbugs.OpcodeStack.Item;
import edu.umd.cs.findbugs.ba.XClass;
import edu.umd.cs.findbugs.ba.XMethod;
import edu.umd.cs.findbugs.classfile.CheckedAnalysisException;
import edu.umd.cs.findbugs.classfile.ClassDescriptor;
import edu.umd.cs.findbugs.classfile.MethodDescriptor;
import edu.umd.cs.findbugs.classfile.UncheckedAnalysisException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.bcel.classfile.JavaClass;

public class UnsafeStringDetectionUtils
{

    public static final String SAFE_HTML = "com/google/gwt/safehtml/shared/SafeHtml";
    public static final String SAFE_HTML_UTILS = "com/google/gwt/safehtml/shared/SafeHtmlUtils";
    public static final String NWF_SAFE_HTML_UTILS = "com/soltevo/nwf/shared/safehtml/NwfSafeHtmlUtils";
    public static final String NWF_HTML_SANITIZER = "com/soltevo/nwf/shared/safehtml/NwfHtmlSanitizer";

    public static final String SAFE_URI = "com/google/gwt/safehtml/shared/SafeUri";
    public static final String URI_UTILS = "com/google/gwt/safehtml/shared/UriUtils";

    /**
     * Matches descriptors whose parameters contain no 'L', meaning no object types, and that
     * return String. For example "(I)Ljava/lang/String;" and "()Ljava/lang/String;" match, but
     * "(Ljava/lang/String;)Ljava/lang/String;" does not.
     */
    private static final Pattern SAFE_CONSTANT_METHOD_SIGNATURE_PATTERN = Pattern.compile(
            "\\([^L]*\\)Ljava/lang/String;");

    /**
     * Methods whose String result is accepted in HTML context. The final flag marks the method as
     * static, which is why the instance method SafeHtml.asString is false.
     */
    private static final Set<MethodDescriptor> METHODS_RETURNING_SAFE_HTML_STRINGS = Collections.unmodifiableSet(
            new HashSet<MethodDescriptor>(Arrays.asList(
                    new MethodDescriptor(SAFE_HTML_UTILS, "htmlEscape", "(Ljava/lang/String;)Ljava/lang/String;", true),
                    new MethodDescriptor(SAFE_HTML_UTILS, "htmlEscapeAllowEntities", "(Ljava/lang/String;)Ljava/lang/String;", true),
                    new MethodDescriptor(NWF_SAFE_HTML_UTILS, "htmlEscape", "(Ljava/lang/String;)Ljava/lang/String;", true),
                    new MethodDescriptor(NWF_SAFE_HTML_UTILS, "htmlEscapeAllowEntities", "(Ljava/lang/String;)Ljava/lang/String;", true),
                    new MethodDescriptor(NWF_HTML_SANITIZER, "sanitizeString", "(Ljava/lang/String;)Ljava/lang/String;", true),
                    new MethodDescriptor(SAFE_HTML, "asString", "()Ljava/lang/String;", false)
            )));

	/**
	 * URI-context whitelist: a sanitized URI string or the text of a SafeUri.
	 */
	private static final Set<MethodDescriptor> METHODS_RETURNING_SAFE_URI_STRINGS = Collections.unmodifiableSet(
	        new HashSet<MethodDescriptor>(Arrays.asList(
	                new MethodDescriptor(URI_UTILS, "sanitizeUri", "(Ljava/lang/String;)Ljava/lang/String;", true),
	                new MethodDescriptor(SAFE_URI, "asString", "()Ljava/lang/String;", false)
	                )));

	private UnsafeStringDetectionUtils()
	{
	    // Nothing to do
	}

	/**
	 * Depth-first search over all interfaces, then up the superclass chain, comparing
	 * slash-separated class names.
	 */
	public static boolean isAssignableTo(XClass xClass, String interfac)
	{
		// Ends the walk at the root, so asking about java/lang/Object itself also yields false.
		if ("java/lang/Object".equals(xClass.getClassDescriptor().getClassName()))
		{
			return false;
		}
		if (interfac.equals(xClass.getClassDescriptor().getClassName()))
		{
			return true;
		}
		try
		{
			for (ClassDescriptor classDescriptor : xClass.getInterfaceDescriptorList())
			{
				if (isAssignableTo(classDescriptor.getXClass(), interfac))
				{
					return true;
				}
			}
			ClassDescriptor classDescriptor = xClass.getSuperclassDescriptor();
			if (classDescriptor != null)
			{
				return isAssignableTo(classDescriptor.getXClass(), interfac);
			}
			// Only a non-Object class with no superclass descriptor reaches here.
			throw new UncheckedAnalysisException("Unable to get superclass descriptor of " + xClass);
		}
		catch (CheckedAnalysisException e)
		{
			// A class in the hierarchy that cannot be loaded aborts the analysis instead of giving
			// a false answer.
			throw new UncheckedAnalysisException("Unable to get superclass descriptor of " + xClass, e);
		}
	}

	/**
	 * Same walk over BCEL classes, which use dotted names.
	 */
	public static boolean isAssignableTo(JavaClass javaClass, String interfac)
	{
	    if (javaClass == null)
	    {
	        return false;
	    }

        if ("java.lang.Object".equals(javaClass.getClassName()))
        {
            return false;
        }
        // The target is converted for comparison, e.g. "java/util/List" becomes "java.util.List".
        if (interfac.replace('/', '.').equals(javaClass.getClassName()))
        {
            return true;
        }
        try
        {
            for (JavaClass interfaceClass : javaClass.getInterfaces())
            {
                if (isAssignableTo(interfaceClass, interfac))
                {
                    return true;
                }
            }
        }
        catch (ClassNotFoundException e)
        {
            throw new UncheckedAnalysisException("Unable to get interface of " + javaClass, e);
        }
        try
        {
            // A null superclass ends the recursion through the null check at the top.
            return isAssignableTo(javaClass.getSuperClass(), interfac);
        }
        catch (ClassNotFoundException e)
        {
            throw new UncheckedAnalysisException("Unable to get superclass of " + javaClass, e);
        }
	}

	/**
	 * Walks only the superclass chain, not interfaces. It returns the descriptor of the first
	 * class that has a matching method, or null once java/lang/Object is reached, so methods
	 * declared only on Object are never found.
	 */
	public static MethodDescriptor findMethod(XClass xClass, MethodDescriptor method)
	{
		if ("java/lang/Object".equals(xClass.getClassDescriptor().getClassName()))
		{
			return null;
		}
		XMethod xMethod = xClass.findMatchingMethod(method);
		if (xMethod != null)
		{
			return xMethod.getMethodDescriptor();
		}
		try
		{
			ClassDescriptor classDescriptor = xClass.getSuperclassDescriptor();
			if (classDescriptor != null)
			{
				return findMethod(classDescriptor.getXClass(), method);
			}
			throw new UncheckedAnalysisException("Unable to get superclass descriptor of " + xClass);
		}
		catch (CheckedAnalysisException e)
		{
			throw new UncheckedAnalysisException("Unable to get superclass descriptor of " + xClass, e);
		}
	}

	/**
	 * True when the context-free rules accept the item or it is the result of a whitelisted HTML
	 * escaping or sanitizing call.
	 */
	public static boolean isSafeStringInHtmlContext(Item item)
	{
	    if (isSafeStringInAnyContext(item))
	    {
	        return true;
	    }

        XMethod returnValueOf = item.getReturnValueOf();
        if (returnValueOf != null
                && METHODS_RETURNING_SAFE_HTML_STRINGS.contains(returnValueOf.getMethodDescriptor()))
        {
            return true;
        }

        return false;
    }

    public static boolean isSafeStringInUriContext(Item item)
    {
        if (isSafeStringInAnyContext(item))
        {
            return true;
        }

        // The method whose call pushed this item, if any; its descriptor must equal a whitelist
        // entry exactly.
        XMethod returnValueOf = item.getReturnValueOf();
        if (returnValueOf != null
                && METHODS_RETURNING_SAFE_URI_STRINGS.contains(returnValueOf.getMethodDescriptor()))
        {
            return true;
        }

        return false;
    }

    private static boolean isSafeStringInAnyContext(Item item)
    {
        try
        {
            // A List-typed item is rejected before any other rule. A null class from getJavaClass
            // falls through, because isAssignableTo returns false for null.
            if (UnsafeStringDetectionUtils.isAssignableTo(item.getJavaClass(), "java/util/List"))
            {
                return false;
            }
        }
        catch (ClassNotFoundException e)
        {
            throw new UncheckedAnalysisException("Could not load class for item " + item.getSignature(), e);
        }

        // Safe if it's not a string
        if (!"Ljava/lang/String;".equals(item.getSignature()))
        {
            return true;
        }

        // Safe if it's a constant
        if (item.getConstant() != null)
        {
            return true;
        }

        XMethod returnValueOf = item.getReturnValueOf();
        // A String with no producing call, such as a parameter or a field value, is treated as
        // unsafe.
        if (returnValueOf == null)
        {
            return false;
        }

        try
        {
            // Safe if it's from Messages or Constants
            return SAFE_CONSTANT_METHOD_SIGNATURE_PATTERN
                        .matcher(returnValueOf.getMethodDescriptor().getSignature())
                        .matches()
                    && (UnsafeStringDetectionUtils.isAssignableTo(returnValueOf.getMethodDescriptor()
                                .getClassDescriptor().getXClass(), "com/google/gwt/i18n/client/Messages")
                            || UnsafeStringDetectionUtils.isAssignableTo(returnValueOf.getMethodDescriptor()
                                    .getClassDescriptor()
                                    .getXClass(),
                                    "com/google/gwt/i18n/client/Constants"));
        }
        catch (CheckedAnalysisException e)
        {
            // If the declaring class cannot be loaded, the value is conservatively treated as
            // unsafe.
            return false;
        }
    }

}
