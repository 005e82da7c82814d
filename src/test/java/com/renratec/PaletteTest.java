/*
 * Checks that the palette popup and the brush button follow the current brush. It reads the
 * colours that Robolectric's shadows record on their GradientDrawable backgrounds, and it drives
 * colour views with single touch-down events.
 */
package com.renratec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaletteTest {
    private static int fill(View view) {
        // The colour last given to the drawable, which the tests use for swatch and brush-button
        // fills.
        return shadowOf((GradientDrawable) view.getBackground()).getLastSetColor();
    }

    private static int border(View palette) {
        // The outline colour, which the tests compare with the current brush colour.
        return shadowOf((GradientDrawable) palette.getBackground()).getStrokeColor();
    }

    // A touch at x on a colour view, across its middle.
    private static void touchAt(View palette, int id, float x) {
        View view = palette.findViewById(id);
        // x is a fraction of the width, so 0 hits the left edge and 1 the right edge.
        Ui.touch(view, MotionEvent.ACTION_DOWN, x * view.getWidth(), view.getHeight() / 2f);
    }

    @Test
    public void paletteShowsAndChangesTheCurrentBrush() {
        MainActivity activity = Ui.start();
        CanvasView canvas = Ui.canvas(activity);
        Ui.tap(activity, R.id.palettebutton);
        View palette = Ui.popupView(activity);
        assertEquals(16, ((SeekBar) palette.findViewById(R.id.brushSizeSeekBar)).getProgress());
        assertEquals("Opacity: 255", ((TextView) palette.findViewById(R.id.opacityTextView)).getText().toString());
        assertEquals(Color.BLACK, border(palette));
        assertEquals(Color.rgb(184, 17, 17), fill(palette.findViewById(R.id.buttonColor2)));

        touchAt(palette, R.id.colorWheel, 1f);
        // Picking a hue on the wheel keeps the current brightness, so the black brush stays black
        // until the value slider is raised.
        assertEquals("the slider keeps its brightness", Color.BLACK, canvas.GetColor());
        touchAt(palette, R.id.valueSlider, 1f);
        // At full brightness, the hue picked at the wheel's right edge comes out as pure red. The
        // change also reaches the border, the brush button and swatch 0.
        assertEquals(Color.RED, canvas.GetColor());
        assertEquals(Color.RED, border(palette));
        assertEquals(Color.RED, fill(activity.findViewById(R.id.buttonSwitchBrush)));
        assertEquals(Color.RED, fill(palette.findViewById(R.id.buttonColor0)));

        Ui.release(palette, R.id.brushSizeSeekBar, 40);
        Ui.release(palette, R.id.opacitySeekBar, 100);
        assertEquals(40, canvas.GetBrushSize());
        assertEquals(100, canvas.GetOpacity());

        Ui.tap(palette, R.id.whiteButton);
        // The white button does not change the colour until the value slider is touched.
        assertEquals(Color.RED, canvas.GetColor());
        touchAt(palette, R.id.valueSlider, 1f);
        assertEquals(Color.WHITE, canvas.GetColor());

        Ui.tap(palette, R.id.buttonColor2);
        // Choosing swatch 2 closes this palette and opens a new one for brush 2.
        assertFalse(palette.isShown());
        View second = Ui.popupView(activity);
        assertEquals(2, canvas.GetCurrentBrushIndex());
        assertEquals(Color.rgb(184, 17, 17), border(second));
        Ui.tap(second, R.id.backgroundColorButton);
        assertEquals(Color.rgb(184, 17, 17), canvas.GetBackgroundColor());

        Ui.tap(second, R.id.buttonColorErase);
        View eraser = Ui.popupView(activity);
        assertTrue(canvas.IsEraser());
        touchAt(eraser, R.id.valueSlider, 0f);
        assertEquals("the eraser keeps the background colour", Color.rgb(184, 17, 17), canvas.GetColor());
    }

    private static int icon(MainActivity activity) {
        // The drawable resource the brush button shows, which tells the brush icon from the eraser
        // icon.
        return shadowOf(((ImageButton) activity.findViewById(R.id.buttonSwitchBrush)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void brushButtonSwapsBrushesAndShowsTheEraser() {
        MainActivity activity = Ui.start();
        CanvasView canvas = Ui.canvas(activity);
        Ui.tap(activity, R.id.buttonSwitchBrush);
        // The brush button swaps between brushes 0 and 1; brush 1 fills the button white.
        assertEquals(1, canvas.GetCurrentBrushIndex());
        assertEquals(Color.WHITE, fill(activity.findViewById(R.id.buttonSwitchBrush)));
        assertEquals(R.drawable.ic_brush_black_24dp, icon(activity));

        Ui.tap(activity, R.id.palettebutton);
        Ui.tap(Ui.popupView(activity), R.id.buttonColorErase);
        assertEquals(R.drawable.ic_eraser2, icon(activity));
        // The eraser flag stays with brush 1, so its icon returns each time that brush is selected
        // again.
        Ui.tap(activity, R.id.buttonSwitchBrush);
        assertEquals(0, canvas.GetCurrentBrushIndex());
        assertEquals(R.drawable.ic_brush_black_24dp, icon(activity));
        Ui.tap(activity, R.id.buttonSwitchBrush);
        assertEquals(R.drawable.ic_eraser2, icon(activity));
    }
}
