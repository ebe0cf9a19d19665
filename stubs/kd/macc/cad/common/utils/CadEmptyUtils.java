package kd.macc.cad.common.utils;

import java.util.Collection;

/**
 * Stand-in for the cost-accounting module's emptiness checks.
 */
public class CadEmptyUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isEmpty(Long id) {
        return id == null || id == 0L;
    }
}
