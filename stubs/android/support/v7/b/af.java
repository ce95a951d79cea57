// Stand-in for mediarouter-v7 (cast device, not rebuilt): MediaRouter.RouteInfo. A route offers
// control categories; a selector's category matches one of them, or one of them followed by "/"
// and a receiver application id.
package android.support.v7.b;

import android.os.Bundle;

public final class af {

    private final String id;
    private final String name;
    private final boolean isDefault;
    private final String controlCategory;
    private final Bundle extras;

    af(String id, String name, boolean isDefault, String controlCategory, Bundle extras) {
        this.id = id;
        this.name = name;
        this.isDefault = isDefault;
        this.controlCategory = controlCategory;
        this.extras = extras;
    }

    /** getId */
    public String a() {
        return id;
    }

    /** getName */
    public String b() {
        return name;
    }

    /** isDefault */
    public boolean g() {
        return isDefault;
    }

    /** matchesSelector */
    public boolean a(o selector) {
        for (String category : selector.controlCategories) {
            if (category.equals(controlCategory) || category.startsWith(controlCategory + "/")) {
                return true;
            }
        }
        return false;
    }

    /** getExtras */
    public Bundle m() {
        return extras;
    }

    @Override
    public String toString() {
        return name;
    }
}
