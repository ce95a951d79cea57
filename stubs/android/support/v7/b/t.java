// Stand-in for mediarouter-v7 (cast device, not rebuilt): MediaRouter.Callback.
package android.support.v7.b;

public abstract class t {

    /** onRouteAdded */
    public void a(r router, af route) {
    }

    /** onRouteRemoved */
    public void b(r router, af route) {
    }

    /** onRouteSelected */
    public void d(r router, af route) {
    }

    /** onRouteUnselected */
    public void e(r router, af route) {
    }
}
