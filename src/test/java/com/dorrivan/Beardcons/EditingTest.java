/*
 * Drives MainMenuActivity's main screen under Robolectric with clicks and hand-built touch events,
 * then checks the drawer, the overlays added to imageRelativeLayout and their image matrices.
 * startApp builds a new activity before every test and keeps the layout and drawer for the
 * helpers. touch turns layout coordinates into window coordinates and dispatches through the
 * activity, so the activity's own touch routing runs before any overlay's. The drawer's slide only
 * finishes when idle draws frames, so addFlair idles both after opening the drawer and after
 * tapping an item. tapDrawerItem is static so PhotoTest and TargetingTest can add overlays the
 * same way.
 */
package com.dorrivan.Beardcons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drawer, adding, selecting, moving and deleting overlays on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class EditingTest {
    private MainMenuActivity activity;
    private RelativeLayout layout;
    private DrawerLayout drawer;

    /**
     * Runs before each test, so every test gets a new activity that has been through create, start
     * and resume.
     */
    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        layout = activity.findViewById(R.id.imageRelativeLayout);
        drawer = activity.findViewById(R.id.drawer_layout);
    }

    /** Lets the drawer's slide run: the host draws no frames of its own, so the test draws them. */
    private void idle() {
        View root = activity.getWindow().getDecorView();
        // The canvas is the size of the decor view; drawing the view onto it on each step is what
        // advances the drawer's animation.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 40 steps of 20 ms move the main looper's clock forward by 800 ms in all.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(canvas);
        }
    }

    /** Taps the drawer's item at this position; returns the overlay that it added to the picture. */
    static BeardOverlay tapDrawerItem(MainMenuActivity activity, int position) {
        ListView list = activity.findViewById(R.id.left_drawer);
        // getView with a null convertView builds a new row; the position also serves as the row
        // id, and the click goes to the list's item-click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        RelativeLayout picture = activity.findViewById(R.id.imageRelativeLayout);
        // Assumes the overlay just added is the layout's last child; if the tap added nothing, the
        // cast fails unless the last child happens to be a BeardOverlay.
        return (BeardOverlay) picture.getChildAt(picture.getChildCount() - 1);
    }

    /**
     * Idles after the flair button so the drawer is fully open before the tap, and idles again so
     * its closing slide has finished before the test goes on.
     */
    private BeardOverlay addFlair(int position) {
        activity.findViewById(R.id.btnFlair).performClick();
        idle();
        BeardOverlay overlay = tapDrawerItem(activity, position);
        idle();
        return overlay;
    }

    private static boolean selected(BeardOverlay overlay) {
        // An overlay counts as selected only when its background is a ColorDrawable of exactly
        // this color; any other color or alpha reads as unselected, and a background of another
        // type throws.
        return ((ColorDrawable) overlay.getBackground()).getColor() == 0x50C4C4C4;
    }

    /** Sends an event through the activity; points are given in imageRelativeLayout's coordinates. */
    private void touch(int action, float... xy) {
        int[] at = new int[2];
        // getLocationInWindow gives the layout's top-left corner in window pixels, so a layout
        // point (150, 150) is sent as (150 + at[0], 150 + at[1]).
        layout.getLocationInWindow(at);
        // Values come in x, y pairs, one pair per pointer; an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the pair order, so the second pair is id 1, the index that
            // SECOND_DOWN names.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i] + at[0];
            coords[i].y = xy[2 * i + 1] + at[1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with zero meta state, buttons, device, edge
        // flags, source and flags, and precision 1.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * ACTION_POINTER_DOWN is 5 and the index shift is 8, so this is 5 | 256 = 261, a down for the
     * pointer at index 1.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /**
     * Returns the nine matrix values, read with Matrix index constants such as MTRANS_X.
     */
    private float[] matrixOf(BeardOverlay overlay) {
        float[] values = new float[9];
        overlay.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void flairButtonOpensTheDrawerOnTheRight() {
        // Starts closed, and counts as open only once idle has drawn the slide.
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
        activity.findViewById(R.id.btnFlair).performClick();
        idle();
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
    }

    @Test
    public void drawerItemsAddSelectedOverlaysAndCloseTheDrawer() {
        // Items 0 and 3 must add overlays showing exactly alan_overlay and hunter_overlay; the
        // newer one takes the selection from the older one.
        BeardOverlay first = addFlair(0);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
        assertSame(layout, first.getParent());
        assertTrue(selected(first));
        BitmapDrawable shown = (BitmapDrawable) first.getDrawable();
        // sameAs compares size, config and every pixel, so the shown bitmap has to equal the
        // decoded resource exactly.
        assertTrue(shown.getBitmap().sameAs(((BitmapDrawable) activity.getResources().getDrawable(R.drawable.alan_overlay)).getBitmap()));

        BeardOverlay second = addFlair(3);
        assertSame(layout, second.getParent());
        assertTrue(selected(second));
        assertFalse(selected(first));
        assertTrue(((BitmapDrawable) second.getDrawable()).getBitmap()
                .sameAs(((BitmapDrawable) activity.getResources().getDrawable(R.drawable.hunter_overlay)).getBitmap()));
    }

    @Test
    public void tapSelectsTheOverlayUnderItAndTapOutsideSelectsNone() {
        BeardOverlay first = addFlair(0);
        // The first overlay is dragged while it is alone on the picture, before the second one is
        // added.
        touch(MotionEvent.ACTION_DOWN, 150, 150);
        touch(MotionEvent.ACTION_MOVE, 250, 250);
        touch(MotionEvent.ACTION_UP, 250, 250);
        BeardOverlay second = addFlair(1);
        assertFalse(selected(first));

        // A plain tap is not consumed by the overlay, so the activity's selection runs.
        touch(MotionEvent.ACTION_DOWN, 150, 150);
        touch(MotionEvent.ACTION_UP, 150, 150);
        assertTrue(selected(first));
        assertFalse(selected(second));

        // (300, 20) is expected to lie over neither overlay, so this tap clears both selections.
        touch(MotionEvent.ACTION_DOWN, 300, 20);
        touch(MotionEvent.ACTION_UP, 300, 20);
        assertFalse(selected(first));
        assertFalse(selected(second));
    }

    @Test
    public void dragMovesAndTwoFingersScaleAndRotate() {
        BeardOverlay overlay = addFlair(0);
        touch(MotionEvent.ACTION_DOWN, 150, 150);
        // One finger from (150, 150) to (180, 140): the translation becomes the finger's offset,
        // (30, -10).
        touch(MotionEvent.ACTION_MOVE, 180, 140);
        float[] m = matrixOf(overlay);
        assertEquals(30f, m[Matrix.MTRANS_X], 0.01f);
        assertEquals(-10f, m[Matrix.MTRANS_Y], 0.01f);
        touch(MotionEvent.ACTION_UP, 180, 140);
        assertSame(layout, overlay.getParent());

        // Fingers 100 px apart on a line, then 150 px apart at 90 degrees: 1.5 times, turned 90.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // The first finger stays at (100, 100); the second lands at (200, 100), 100 px along x.
        touch(SECOND_DOWN, 100, 100, 200, 100);
        // The second finger goes to (100, 250), 150 px straight below the first: spacing 150 / 100
        // = 1.5, direction turned from along x to along y.
        touch(MotionEvent.ACTION_MOVE, 100, 100, 100, 250);
        m = matrixOf(overlay);
        // A 90 degree turn at scale s puts s times cos 90, that is 0, on the diagonal and plus or
        // minus s on the skews; abs makes the check hold for either turn direction.
        assertEquals(0f, m[Matrix.MSCALE_X], 0.01f);
        assertEquals(1.5f, Math.abs(m[Matrix.MSKEW_X]), 0.01f);
        assertEquals(1.5f, Math.abs(m[Matrix.MSKEW_Y]), 0.01f);
    }

    @Test
    public void fingersCloserThanTenPixelsDoNotStartAPinch() {
        BeardOverlay overlay = addFlair(0);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger lands only 5 px from the first; the moved fingers end 170 px apart,
        // which a pinch would turn into a scale of 34.
        touch(SECOND_DOWN, 100, 100, 105, 100);
        touch(MotionEvent.ACTION_MOVE, 130, 120, 300, 100);
        float[] m = matrixOf(overlay);
        // Still a drag by the first finger's offset, not a scale by the spacing.
        assertEquals(1f, m[Matrix.MSCALE_X], 0.01f);
        // The first finger went from (100, 100) to (130, 120), an offset of (30, 20).
        assertEquals(30f, m[Matrix.MTRANS_X], 0.01f);
        assertEquals(20f, m[Matrix.MTRANS_Y], 0.01f);
    }

    @Test
    public void draggingIntoTheCornerShowsTheTrashAndDeletes() {
        BeardOverlay first = addFlair(0);
        BeardOverlay second = addFlair(1);
        ImageView trash = activity.findViewById(R.id.imgTrash);
        assertEquals(View.INVISIBLE, trash.getVisibility());

        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A 150 px drag shows the trash in its plain drawable.
        touch(MotionEvent.ACTION_MOVE, 250, 250);
        assertEquals(View.VISIBLE, trash.getVisibility());
        assertEquals(R.drawable.icn_trash, shadowOf(trash.getDrawable()).getCreatedFromResId());
        // (50, 50) lies in the trash corner, so the icon switches to the highlight; moving back
        // out restores the plain one.
        touch(MotionEvent.ACTION_MOVE, 50, 50);
        assertEquals(R.drawable.icn_trash_highlight, shadowOf(trash.getDrawable()).getCreatedFromResId());
        touch(MotionEvent.ACTION_MOVE, 250, 250);
        assertEquals(R.drawable.icn_trash, shadowOf(trash.getDrawable()).getCreatedFromResId());

        // Lifting outside the corner keeps the overlay, moved by (150, 150).
        touch(MotionEvent.ACTION_UP, 250, 250);
        assertEquals(View.INVISIBLE, trash.getVisibility());
        assertSame(layout, second.getParent());

        // A tap at (130, 20) is expected to land on the first overlay, which becomes selected.
        touch(MotionEvent.ACTION_DOWN, 130, 20);
        touch(MotionEvent.ACTION_UP, 130, 20);
        assertTrue(selected(first));

        // Dragging from (110, 110) to (60, 60) and lifting in the corner removes the first overlay
        // and hides the trash again, while the second stays.
        touch(MotionEvent.ACTION_DOWN, 110, 110);
        touch(MotionEvent.ACTION_MOVE, 60, 60);
        touch(MotionEvent.ACTION_UP, 60, 60);
        assertNull(first.getParent());
        assertSame(layout, second.getParent());
        assertEquals(View.INVISIBLE, trash.getVisibility());

        // Gone from the list that taps are tested against: a tap where it lies selects nothing.
        touch(MotionEvent.ACTION_DOWN, 130, 20);
        touch(MotionEvent.ACTION_UP, 130, 20);
        assertFalse(selected(first));
        assertFalse(selected(second));
    }
}
