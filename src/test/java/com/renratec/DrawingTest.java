/*
 * Drives MainActivity through the Ui helpers and checks both the CanvasView model and the pixels
 * it renders. Each test starts its own activity, but the restore test depends on a second start
 * finding what the first activity left behind. Probe points such as (100, 100) are chosen to lie
 * on horizontal strokes like the one from (40, 100) to (160, 100).
 */
package com.renratec;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

/**
 * Native graphics mode makes Robolectric draw real pixels into bitmaps, which every pixel
 * assertion here needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {
    /**
     * The whole canvas is redrawn before the read, so the value reflects settings changed since
     * the last stroke, such as the background colour.
     */
    private static int pixel(MainActivity activity, int x, int y) {
        return Ui.screen(activity).getPixel(x, y);
    }

    @Test
    public void strokeTakesCurrentBrushAndEraserPaintsBackground() {
        MainActivity activity = Ui.start();
        CanvasView canvas = Ui.canvas(activity);
        canvas.SetCurrentBrush(2);
        canvas.ChangeOpacity(200);
        Ui.stroke(activity, 40, 100, 100, 100, 160, 100);

        assertEquals(1, canvas.paths().size());
        CustomPath stroke = canvas.paths().get(0);
        assertEquals(Color.rgb(184, 17, 17), stroke.color);
        assertEquals(16, stroke.thickness);
        assertEquals(200, stroke.opacity);
        // The stroke copied size, colour and opacity from the brush when it was made, so resizing
        // the brush now leaves its thickness at 16.
        canvas.ChangeBrushSize(40);
        assertEquals(16, stroke.thickness);
        int drawn = pixel(activity, 100, 100);
        assertNotEquals(Color.WHITE, drawn);
        // Even blended over white at opacity 200, the red brush leaves a pixel whose red channel
        // beats its green.
        assertTrue(Color.red(drawn) > Color.green(drawn));

        // Brush 7 acts as the eraser here. Its vertical stroke crosses the red one at (100, 100),
        // while (50, 100) lies outside it and must keep the red pixel.
        canvas.SetCurrentBrush(7);
        Ui.stroke(activity, 100, 60, 100, 100, 100, 140);
        assertEquals(drawn, pixel(activity, 50, 100));
        // The erased spot turns green along with the background, so the eraser draws the current
        // background colour.
        canvas.SetBackgroundColor(Color.GREEN);
        assertEquals(Color.GREEN, pixel(activity, 100, 100));
    }

    @Test
    public void undoRemovesLastStrokeOfFrameOnly() {
        MainActivity activity = Ui.start();
        CanvasView canvas = Ui.canvas(activity);
        Ui.stroke(activity, 40, 100, 160, 100);
        CustomPath first = canvas.paths().get(0);
        Ui.stroke(activity, 40, 200, 160, 200);

        Ui.tap(activity, R.id.undobutton);
        assertEquals(1, canvas.paths().size());
        assertSame(first, canvas.paths().get(0));
        // The third undo finds the frame already empty and must leave it empty without failing.
        Ui.tap(activity, R.id.undobutton);
        Ui.tap(activity, R.id.undobutton);
        assertTrue(canvas.paths().isEmpty());
    }

    @Test
    public void forwardShowsOnionSkinOfPreviousFrameAndBackReturns() {
        MainActivity activity = Ui.start();
        CanvasView canvas = Ui.canvas(activity);
        canvas.SetCurrentBrush(2);
        Ui.stroke(activity, 40, 100, 160, 100);
        int[] firstNumber = numberArea(Ui.screen(activity));

        Ui.tap(activity, R.id.forwardbutton);
        // The new frame is empty, so this pixel comes from the previous frame at a third of its
        // opacity. 255 / 3 = 85 blends the red toward white: neither white nor the brush colour,
        // but still redder than green.
        int onion = pixel(activity, 100, 100);
        assertEquals(2, canvas.GetImagePaths().size());
        assertTrue(canvas.paths().isEmpty());
        assertTrue(onion != Color.WHITE && onion != Color.rgb(184, 17, 17) && Color.red(onion) > Color.green(onion));
        assertFalse(java.util.Arrays.equals(firstNumber, numberArea(Ui.screen(activity))));

        // With colour switched off, the previous frame is drawn in grey, so all three channels are
        // equal. Hiding it leaves plain white.
        canvas.SetColorPreviousFrame(false);
        int grey = pixel(activity, 100, 100);
        assertTrue(grey != Color.WHITE && Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
        canvas.SetShowPreviousFrame(false);
        assertEquals(Color.WHITE, pixel(activity, 100, 100));

        Ui.tap(activity, R.id.backbutton);
        // Back shows the first frame again at full opacity, with the same number-area pixels as
        // before.
        assertEquals(Color.rgb(184, 17, 17), pixel(activity, 100, 100));
        assertArrayEquals(firstNumber, numberArea(Ui.screen(activity)));
    }

    // The frame number stands in the top right corner.
    private static int[] numberArea(Bitmap screen) {
        // A 50 by 50 block that starts 70 pixels in from the right edge and 15 pixels down from
        // the top.
        int[] area = new int[50 * 50];
        screen.getPixels(area, 0, 50, screen.getWidth() - 70, 15, 50, 50);
        int marked = 0;
        for (int p : area) if (p != Color.WHITE) marked++;
        // Requiring at least one marked pixel means two compared blocks can never both be blank.
        assertTrue(marked > 0);
        return area;
    }

    @Test
    public void nextStartRestoresFramesBrushesAndSettings() {
        MainActivity first = Ui.start();
        CanvasView canvas = Ui.canvas(first);
        Ui.stroke(first, 40, 100, 160, 100);
        Ui.tap(first, R.id.forwardbutton);
        canvas.ChangeBrushSize(30);
        Ui.stroke(first, 40, 200, 100, 220, 160, 200);
        canvas.SetBackgroundColor(Color.YELLOW);
        canvas.SetColorPreviousFrame(false);
        // Nothing is handed from this activity to the next except what the app itself stores.
        Ui.tap(first, R.id.buttonSwitchBrush);

        MainActivity second = Ui.start();
        CanvasView restored = Ui.canvas(second);
        ArrayList<ArrayList<CustomPath>> frames = restored.GetImagePaths();
        assertEquals(2, frames.size());
        for (int i = 0; i < 2; i++) {
            CustomPath before = canvas.GetImagePaths().get(i).get(0), after = frames.get(i).get(0);
            assertEquals(before.thickness, after.thickness);
            RectF boundsBefore = new RectF(), boundsAfter = new RectF();
            before.path.computeBounds(boundsBefore, true);
            after.path.computeBounds(boundsAfter, true);
            // Equal bounds show each restored path was rebuilt by replaying the points it
            // recorded.
            assertEquals(boundsBefore, boundsAfter);
        }
        assertEquals(30, restored.GetBrushes().get(0).Size);
        assertEquals(Color.YELLOW, restored.GetBackgroundColor());
        assertFalse(restored.GetColorPreviousFrame());
        // (100, 100) lies only on the first frame's stroke, so full black there means that frame
        // is shown in brush 0's colour.
        assertEquals(Color.BLACK, pixel(second, 100, 100));

        // Not the first start: approving the privacy policy shows no intro.
        Ui.tap(Ui.popupView(second), R.id.approvePrivacyButton);
        assertFalse(Ui.popup(second).isShowing());
        // The latest popup is still the privacy one, so no intro popup opened after approval.
        assertNotNull(Ui.popupView(second).findViewById(R.id.approvePrivacyButton));
    }

    @Test
    public void namedSavesAreListedLoadedAndDeleted() {
        MainActivity activity = Ui.start();
        CanvasView canvas = Ui.canvas(activity);
        Ui.stroke(activity, 40, 100, 160, 100);
        Ui.menu(activity, "Save");
        Ui.tap(Ui.popupView(activity), R.id.saveGifButton);
        assertTrue("an empty name is refused", Ui.popup(activity).isShowing());
        ((EditText) Ui.popupView(activity).findViewById(R.id.newSaveText)).setText("one");
        Ui.tap(Ui.popupView(activity), R.id.saveGifButton);
        assertFalse(Ui.popup(activity).isShowing());
        // Undo clears the saved stroke, so loading the save later visibly brings it back.
        Ui.tap(activity, R.id.undobutton);

        Ui.menu(activity, "Save");
        LinearLayout list = Ui.popupView(activity).findViewById(R.id.savedLinearLayout);
        assertEquals(1, list.getChildCount());
        assertEquals("one", ((TextView) list.findViewById(R.id.saveItemText)).getText().toString());
        ((EditText) Ui.popupView(activity).findViewById(R.id.newSaveText)).setText("one");
        Ui.tap(Ui.popupView(activity), R.id.saveGifButton);
        assertTrue("a used name is refused", Ui.popup(activity).isShowing());
        assertEquals(1, list.getChildCount());

        Ui.tap(list, R.id.loadButton);
        Ui.ok();
        assertEquals(1, canvas.paths().size());

        Ui.menu(activity, "Save");
        list = Ui.popupView(activity).findViewById(R.id.savedLinearLayout);
        Ui.tap(list, R.id.deleteButton);
        Ui.ok();
        assertEquals(0, list.getChildCount());
        // Deleting a save also removes its file from the internal files directory that
        // SaveInternal writes to.
        assertFalse(new File(activity.getFilesDir(), "anidrawcurrentone").exists());
    }
}
