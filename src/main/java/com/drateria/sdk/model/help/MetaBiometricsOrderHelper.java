package com.drateria.sdk.model.help;

import com.drateria.sdk.model.domain.MetaBiometricComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the order in which biometric modules came up: each module initializer calls next(uid)
 * once it has loaded, and sortComponents puts components in that order.
 */
public class MetaBiometricsOrderHelper {

    /**
     * A uid passed to next twice keeps its first position, because indexOf finds the first.
     */
    private static final List<String> ORDER = new ArrayList<>();

    public static synchronized void next(String uid) {
        ORDER.add(uid);
    }

    /**
     * Returns a sorted copy. Components whose uid was never passed to next go last, in the order
     * they came in.
     */
    public static synchronized MetaBiometricComponent[] sortComponents(MetaBiometricComponent[] components) {
        // The clone is shallow: the caller's array keeps its order, but the components are the
        // same objects.
        MetaBiometricComponent[] sorted = components.clone();
        // Arrays.sort on objects is stable, which keeps unknown components in their input order.
        Arrays.sort(sorted, new Comparator<MetaBiometricComponent>() {
            @Override
            public int compare(MetaBiometricComponent a, MetaBiometricComponent b) {
                // Both methods hold the class lock, so ORDER cannot change during a sort.
                return Integer.compare(position(a.getUID()), position(b.getUID()));
            }
        });
        return sorted;
    }

    private static int position(String uid) {
        int index = ORDER.indexOf(uid);
        return index < 0 ? Integer.MAX_VALUE : index;
    }
}
