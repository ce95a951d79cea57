/*
 * Tests a SlidingUpPanelLayout with two full-size children inside a Robolectric activity, using a
 * listener that records each rest event and every slide offset. drawFrames moves the clock and
 * draws the window, which carries a settling panel to rest. The tests then check the recorded
 * events and the panel's top. Each test starts with a collapsed panel and empty lists.
 */
package com.sothree.slidinguppanel;

import com.sothree.umano.Host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(Host.Runner.class)
public class SlidingUpPanelLayoutTest {

    private Activity activity;
    private SlidingUpPanelLayout layout;
    private View panel;
    /**
     * JUnit makes a new instance for each test, so these lists start empty in every test.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Float> offsets = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new SlidingUpPanelLayout(activity);
        layout.addView(new FrameLayout(activity), new ViewGroup.LayoutParams(-1, -1));
        panel = new FrameLayout(activity);
        // The panel is the second child added. The tests read its position from this view.
        layout.addView(panel, new ViewGroup.LayoutParams(-1, -1));
        // Called by hand because no inflater builds this layout.
        layout.onFinishInflate(); // as the inflater does once the children are in
        layout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            public void onPanelSlide(View p, float slideOffset) { offsets.add(slideOffset); }
            public void onPanelCollapsed(View p) { events.add("collapsed"); }
            public void onPanelExpanded(View p) { events.add("expanded"); }
            public void onPanelAnchored(View p) { events.add("anchored"); }
            public void onPanelHidden(View p) { events.add("hidden"); }
        });
        activity.setContentView(layout);
        // Idling lets the first layout pass run, so getHeight and the panel's top are set before a
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host draws frames while the clock runs, which moves a settling panel. */
    private void drawFrames() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888));
        // 100 frames of 16 ms give the clock 1.6 s, which these tests rely on to finish any
        // settle.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private int collapsedTop() {
        // With a 800 px layout and a 68 px panel height, the collapsed panel's top rests at 732.
        return layout.getHeight() - layout.getPanelHeight();
    }

    @Test
    public void expandAndCollapseReportEveryMoveAndEachRest() {
        assertEquals(collapsedTop(), panel.getTop());

        layout.expandPanel();
        drawFrames();

        assertTrue(layout.isPanelExpanded());
        assertEquals(0, panel.getTop());
        // Exactly one event: the move toward expanded reports no rest at collapsed on the way.
        assertEquals(List.of("expanded"), events);
        assertEquals(1f, offsets.get(offsets.size() - 1), 0f);
        // Strictly rising offsets mean no slide callback repeats or goes back during the settle.
        for (int i = 1; i < offsets.size(); i++) {
            assertTrue("offsets rise while expanding", offsets.get(i) > offsets.get(i - 1));
        }

        layout.collapsePanel();
        drawFrames();

        assertFalse(layout.isPanelExpanded());
        assertEquals(collapsedTop(), panel.getTop());
        assertEquals(List.of("expanded", "collapsed"), events);
        assertEquals(0f, offsets.get(offsets.size() - 1), 0f);
    }

    @Test
    public void hiddenPanelLeavesTheScreenAndShowBringsOnlyItBack() {
        layout.hidePanel();
        drawFrames();
        // A hidden panel's top equals the layout height, so the whole panel is below the visible
        // area.
        assertEquals(layout.getHeight(), panel.getTop());
        assertEquals(List.of("hidden"), events);

        layout.showPanel();
        drawFrames();
        assertEquals(collapsedTop(), panel.getTop());
        assertEquals(List.of("hidden", "collapsed"), events);

        layout.expandPanel();
        drawFrames();
        layout.showPanel(); // not hidden: the panel stays expanded
        drawFrames();
        assertTrue(layout.isPanelExpanded());
        // The second showPanel adds no event, because the panel was not hidden.
        assertEquals(List.of("hidden", "collapsed", "expanded"), events);
    }

    private void dragUp() {
        long down = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // The touch starts 10 px below the collapsed top.
        float y = collapsedTop() + 10;
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten steps of height/12 move the finger up 10/12 of the layout. For an 800 px layout
            // that is about 66.7 px a step and 666.7 px in all, with 16 ms between events.
            y -= layout.getHeight() / 12f;
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 11 * 16, MotionEvent.ACTION_UP, x, y, 0));
        // After the release the panel settles on its own, so frames are drawn before the
        // assertions.
        drawFrames();
    }

    @Test
    public void dragExpandsThePanelOnlyWhileEnabled() {
        // While disabled, the same drag leaves the panel collapsed and reports no event.
        layout.setEnabled(false);
        dragUp();
        assertEquals(collapsedTop(), panel.getTop());
        assertEquals(List.of(), events);

        layout.setEnabled(true);
        dragUp();
        assertTrue(layout.isPanelExpanded());
        assertEquals(List.of("expanded"), events);
    }
}
