package com.soltevo.common.util;

public final class ClassUtils {

    private ClassUtils() {
    }

    /**
     * @return the class name without its package, e.g. {@code FooTest} for {@code com.example.FooTest}
     */
    public static String extractUnqualifiedClassName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
