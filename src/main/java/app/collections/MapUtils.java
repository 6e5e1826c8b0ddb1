/*
 * Collects static map helpers in one place, each passing its arguments straight to MapCapacities
 * or MapFactory and returning raw Map types.
 */
package app.collections;

import java.util.Map;

import tuples.Pair;

/**
 * Because it extends MapsKtBase, inherited static members can also be reached through MapUtils.
 */
public final class MapUtils extends MapsKtBase {
    public static int mapCapacity(int expectedSize) {
        return MapCapacities.mapCapacity(expectedSize);
    }

    public static Map emptyMap() {
        return MapFactory.emptyMap();
    }

    public static Map mapOf(Pair... pairs) {
        return MapFactory.mapOf(pairs);
    }

    public static Map toMap(Iterable iterable) {
        return MapFactory.toMap(iterable);
    }

    public static Map readOnlyCopy(Map map) {
        return MapFactory.readOnlyCopy(map);
    }

    public static Map singletonOrEmpty(Map map) {
        return MapFactory.singletonOrEmpty(map);
    }
}
