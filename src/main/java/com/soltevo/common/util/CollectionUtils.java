package com.soltevo.common.util;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Wraps each element in prefix and suffix and joins the results with separator.
     */
    public static String collectionToString(Collection<?> collection, String separator, String prefix, String suffix) {
        StringBuilder result = new StringBuilder();
        for (Object element : collection) {
            if (result.length() > 0) {
                result.append(separator);
            }
            result.append(prefix).append(element).append(suffix);
        }
        return result.toString();
    }

    /**
     * @return a new, modifiable list holding the function applied to each element of list
     */
    public static <F, T> List<T> transformIntoList(List<F> list, Function<? super F, ? extends T> function) {
        List<T> result = new ArrayList<T>(list.size());
        for (F element : list) {
            result.add(function.apply(element));
        }
        return result;
    }
}
