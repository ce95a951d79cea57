// Stand-in for mediarouter-v7 (cast device, not rebuilt): MediaRouteSelector.Builder.
package android.support.v7.b;

import java.util.ArrayList;
import java.util.List;

public final class q {

    private final List<String> controlCategories = new ArrayList<String>();

    public q() {
    }

    /** addControlCategory */
    public q a(String category) {
        // A null category is added here, while the library's builder throws
        // IllegalArgumentException for it.
        if (!controlCategories.contains(category)) {
            controlCategories.add(category);
        }
        return this;
    }

    /** build */
    public o a() {
        return new o(controlCategories);
    }
}
