// Stand-in for mediarouter-v7 (cast device, not rebuilt): MediaRouteSelector, the control
// categories a route must offer.
package android.support.v7.b;

import java.util.ArrayList;
import java.util.List;

public final class o {

    final List<String> controlCategories;

    o(List<String> controlCategories) {
        this.controlCategories = new ArrayList<String>(controlCategories);
    }
}
