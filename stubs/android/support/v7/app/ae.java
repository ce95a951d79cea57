// Stand-in for mediarouter-v7 (cast device, not rebuilt): MediaRouteControllerDialogFragment, the
// dialog for the selected route. Its dialog is whatever a subclass creates.
package android.support.v7.app;

import android.support.v4.app.DialogFragment;

public class ae extends DialogFragment {
}
