/*
 * Every new instance adds itself to a static set that keeps it reachable.
 */
package unnamed;

import java.util.HashSet;

public final class InstanceRegistry {
    public static final HashSet INSTANCES = new HashSet();

    public InstanceRegistry() {
        InstanceRegistry.INSTANCES.add((Object) this);
    }
}
