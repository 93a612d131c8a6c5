// Stand-in for litesuits-common (not served): emptiness checks.
package com.litesuits.common.assist;

import java.util.Collection;

public class Check {
    private Check() {
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
