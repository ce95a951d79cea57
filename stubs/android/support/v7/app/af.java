// Stand-in for mediarouter-v7 (cast device, not rebuilt): MediaRouteDialogFactory, which makes the
// dialogs a MediaRouteButton shows.
package android.support.v7.app;

public class af {

    public af() {
    }

    /** onCreateChooserDialogFragment */
    public y b() {
        return new y();
    }

    /** onCreateControllerDialogFragment */
    public ae c() {
        return new ae();
    }
}
