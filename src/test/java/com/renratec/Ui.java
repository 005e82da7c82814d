package com.renratec;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity as a user would: starts, taps, menu picks and dialog answers. */
class Ui {
    static MainActivity start() {
        // setup runs create, start and resume; idling then runs posted work such as the first
        // popup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static CanvasView canvas(MainActivity activity) {
        return activity.findViewById(R.id.paintView);
    }

    /** Draws the canvas as the screen would after a change; no frame is drawn under Robolectric. */
    static Bitmap screen(MainActivity activity) {
        return canvas(activity).viewToBitmap();
    }

    static void tap(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** A tap on a bottom button, then a redraw. */
    static void tap(MainActivity activity, int id) {
        // Searching from the content view covers the whole activity layout.
        tap(activity.findViewById(android.R.id.content), id);
        screen(activity);
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0, with no meta keys.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A stroke on the canvas through the given points, then a redraw. */
    static void stroke(MainActivity activity, float... xy) {
        CanvasView canvas = canvas(activity);
        touch(canvas, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) touch(canvas, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        // Needs at least one x, y pair; stroke(a, 40, 100, 160, 100) is down at (40, 100), move to
        // (160, 100), up at (160, 100).
        touch(canvas, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        screen(activity);
    }

    /** Drags a seek bar to the value and lets go. */
    static void release(View root, int id, int progress) {
        SeekBar bar = root.findViewById(id);
        bar.setProgress(progress);
        // setProgress does not call onStopTrackingTouch, so listeners that act on release need
        // this call.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    static void menu(MainActivity activity, String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Every item with the title is invoked; an unknown title does nothing.
            if (menu.getItem(i).getTitle().toString().equals(title)) ((MenuItemImpl) menu.getItem(i)).invoke();
        }
        idle();
    }

    static PopupWindow popup(MainActivity activity) {
        // The latest popup of the whole application, including one opened by another started
        // activity.
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    static View popupView(MainActivity activity) {
        return popup(activity).getContentView();
    }

    static AlertDialog dialog() {
        // The latest dialog of any kind; the cast fails unless it is an appcompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The first view of the type under root, such as the name field of a dialog. */
    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, with root itself counted first; null when no view matches.
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
