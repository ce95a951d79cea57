// Stand-in for mediarouter-v7 (cast device, not rebuilt): MediaRouteButton. Tapped, it shows the
// chooser dialog of its factory while the default route, or a route its selector doesn't match, is selected,
// else the controller dialog.
// It draws the word "Cast".
package android.support.v7.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.support.v7.b.o;
import android.support.v7.b.r;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private o selector;
    private af dialogFactory = new af();

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (48 * density));
        setMinimumHeight((int) (48 * density));
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xff808080);
        setClickable(true);
    }

    public void setRouteSelector(o selector) {
        this.selector = selector;
    }

    public void setDialogFactory(af factory) {
        this.dialogFactory = factory;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        FragmentActivity activity = activity();
        // Without a FragmentActivity up the context chain, this stub just returns the click
        // result; mediarouter's button throws IllegalStateException when its context isn't a
        // FragmentActivity.
        if (activity == null || selector == null) {
            return handled;
        }
        android.support.v7.b.af selected = r.a(getContext()).getSelectedRoute();
        // Unlike mediarouter, which does nothing when a dialog with the same tag is already shown,
        // this stub shows a new dialog on every tap.
        if (selected.g() || !selected.a(selector)) {
            dialogFactory.b().show(activity.getSupportFragmentManager(),
                    "android.support.v7.mediarouter:MediaRouteChooserDialogFragment");
        } else {
            dialogFactory.c().show(activity.getSupportFragmentManager(),
                    "android.support.v7.mediarouter:MediaRouteControllerDialogFragment");
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText("Cast", getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }

    private FragmentActivity activity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
