/*
 * Queues value sources until the first synchronized get. That call invokes each source once,
 * clears the queue and caches the set for later calls; with no sources it caches an empty set.
 */
package components;

import inject.ValueSource;
import java.util.HashSet;
import java.util.Set;

public class LazyValueSet {
    public final Set<ValueSource> providers = new HashSet<>();
    public volatile Set<Object> values;

    public synchronized Set<Object> get() {
        if (values == null) {
            Set<Object> created = new HashSet<>();
            for (ValueSource provider : providers) {
                created.add(provider.get());
            }
            providers.clear();
            values = created;
        }
        return values;
    }
}
