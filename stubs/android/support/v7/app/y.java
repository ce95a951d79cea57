// Stand-in for mediarouter-v7 (cast device, not rebuilt): MediaRouteChooserDialogFragment, the
// dialog for choosing a route. Its dialog is whatever a subclass creates.
package android.support.v7.app;

import android.support.v4.app.DialogFragment;

public class y extends DialogFragment {
}
