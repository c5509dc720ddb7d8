/*
 * Finds dependency cycles among tasks or services, given as a map from an id to its pre ids.
 */
package kd.fi.fcc.common.utils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HasCycleUtils {
    /** Whether following the pre edges from id leads back to id. */
    public static Boolean hasCycle(Long id, Map<Long, List<Long>> preMap) {
        Set<Long> seen = new HashSet<>();
        Deque<Long> pending = new ArrayDeque<>();
        pending.push(id);
        while (!pending.isEmpty()) {
            List<Long> preIds = preMap.get(pending.pop());
            if (preIds == null) {
                continue;
            }
            for (Long preId : preIds) {
                if (id.equals(preId)) {
                    return true;
                }
                if (seen.add(preId)) {
                    pending.push(preId);
                }
            }
        }
        return false;
    }
}
