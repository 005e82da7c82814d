/*
 * Checks the popups and dialogs around drawing: the first-start privacy and intro screens, the
 * advanced frame and layer edits, settings and their persistence, the timed preview, the about and
 * help texts, and the confirmations for menu actions and the back key. Destructive actions are
 * checked twice, once before Ui.ok to see that nothing has changed yet and once after.
 */
package com.renratec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static int shownImage(View popupView) {
        // The drawable resource the intro image currently shows.
        return shadowOf(((ImageView) popupView.findViewById(R.id.introImageView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstStartShowsPrivacyThenIntroAndLaterStartsShowNeither() throws Exception {
        MainActivity activity = Ui.start();
        View privacy = Ui.popupView(activity);
        Ui.tap(privacy, R.id.approvePrivacyButton);
        // Approval stores the value 3 under that key in internal storage.
        assertEquals(3, SaveInternal.readObject(activity, "privacyanidraw"));

        View intro = Ui.popupView(activity);
        // The intro opens as a new popup, replacing the privacy one.
        assertNotSame(privacy, intro);
        assertEquals(R.drawable.intro_one, shownImage(intro));
        for (int image : new int[]{R.drawable.intro_two, R.drawable.intro_three, R.drawable.intro_four, R.drawable.intro_five, R.drawable.intro_six}) {
            Ui.tap(intro, R.id.nextIntroImageButton);
            assertEquals(image, shownImage(intro));
            // Each step changes the image in place, and the popup stays open through all six
            // images.
            assertTrue(Ui.popup(activity).isShowing());
        }
        assertEquals("Close", ((Button) intro.findViewById(R.id.nextIntroImageButton)).getText().toString());
        // After the sixth image the button reads Close, and one more tap closes the intro.
        Ui.tap(intro, R.id.nextIntroImageButton);
        assertFalse(Ui.popup(activity).isShowing());

        Ui.start();
        // A start after approval opens no popup, so the latest popup is still the closed intro.
        assertSame(intro, Ui.popupView(activity));
    }

    @Test
    public void advancedPopupEditsFramesAndLayers() {
        MainActivity activity = Ui.start();
        CanvasView canvas = Ui.canvas(activity);
        Ui.stroke(activity, 40, 100, 160, 100);
        Ui.menu(activity, "Advanced");
        View advanced = Ui.popupView(activity);
        Ui.tap(advanced, R.id.addCopyOfFrameButton);
        assertEquals(2, canvas.GetImagePaths().size());
        // The copied frame holds the very same stroke objects as the original.
        assertSame(canvas.GetImagePaths().get(0).get(0), canvas.GetImagePaths().get(1).get(0));
        Ui.tap(advanced, R.id.addEmptyFrameButton);
        Ui.screen(activity);
        assertEquals(3, canvas.GetImagePaths().size());
        // The empty frame is inserted at index 1, after the first frame, and the popup stays open.
        assertTrue(canvas.GetImagePaths().get(1).isEmpty());
        assertTrue(Ui.popup(activity).isShowing());
        Ui.tap(advanced, R.id.addCopyOfGifButton);
        // Copying the whole animation doubles three frames to six, the foreground list grows to
        // match, and this button closes the popup.
        assertEquals(6, canvas.GetImagePaths().size());
        assertEquals(6, canvas.GetForegrounds().size());
        assertFalse(Ui.popup(activity).isShowing());

        Ui.menu(activity, "Advanced");
        Ui.tap(Ui.popupView(activity), R.id.deleteCurrentFrameButton);
        // Deleting asks first; the frame count changes only once the dialog is confirmed.
        assertEquals(6, canvas.GetImagePaths().size());
        Ui.ok();
        assertEquals(5, canvas.GetImagePaths().size());
        // The frame now shown holds one stroke.
        assertEquals(1, canvas.paths().size());

        Ui.menu(activity, "Advanced");
        Ui.tap(Ui.popupView(activity), R.id.addCurrentToBackgroundButton);
        Ui.ok();
        assertEquals(1, canvas.GetBackground().size());
        // Moving the current strokes to the background empties the frame.
        assertTrue(canvas.paths().isEmpty());
        Ui.menu(activity, "Advanced");
        Ui.tap(Ui.popupView(activity), R.id.removeBackgroundButton);
        Ui.ok();
        assertTrue(canvas.IsBackgroundEmpty());
        Ui.menu(activity, "Advanced");
        Object lastDialog = Ui.dialog();
        Ui.tap(Ui.popupView(activity), R.id.removeBackgroundButton);
        // The latest dialog is unchanged, and the advanced popup stays open for the steps below.
        assertSame("an empty background asks nothing", lastDialog, Ui.dialog());
        assertTrue(Ui.popup(activity).isShowing());

        Ui.stroke(activity, 40, 100, 160, 100);
        // The advanced popup is still open from the previous step, so this tap reuses it after a
        // new stroke.
        Ui.tap(Ui.popupView(activity), R.id.addCurrentToForegroundButton);
        Ui.ok();
        // The stroke lands in the first frame's foreground and leaves the frame empty.
        assertEquals(1, canvas.GetForegrounds().get(0).size());
        assertTrue(canvas.paths().isEmpty());
        Ui.menu(activity, "Advanced");
        Ui.tap(Ui.popupView(activity), R.id.removeForegroundButton);
        Ui.ok();
        assertTrue(canvas.GetForegrounds().get(0).isEmpty());
    }

    @Test
    public void settingsChangeWhatTheyNameAndAreSaved() {
        MainActivity activity = Ui.start();
        CanvasView canvas = Ui.canvas(activity);
        Ui.menu(activity, "Settings");
        View settings = Ui.popupView(activity);
        assertEquals("Frame rate: 100 ms", ((TextView) settings.findViewById(R.id.SpeedTextView)).getText().toString());
        int[] toggles = {R.id.revertToggleButton, R.id.automaticShareToggleButton, R.id.removeEmptyFramesToggleButton,
                R.id.keepForegroundsToggleButton, R.id.keepPreviousToggleButton, R.id.colorPreviousToggleButton};
        // Each toggle's checked state after one tap. Its default is the opposite, so reverse and
        // keep-foregrounds start off and the other four start on.
        boolean[] changed = {true, false, false, true, false, false};
        for (int id : toggles) Ui.tap(settings, id);
        assertTrue(canvas.GetGifReverted());
        // Showing and colouring the previous frame both start on and are now off.
        assertFalse(canvas.GetShowPreviousFrame());
        assertFalse(canvas.GetColorPreviousFrame());
        Ui.release(settings, R.id.SpeedSeekBar, 300);
        Ui.popup(activity).dismiss();

        Ui.menu(activity, "Settings");
        // The chosen frame delay is shown again when the popup reopens.
        assertEquals(300, ((SeekBar) Ui.popupView(activity).findViewById(R.id.SpeedSeekBar)).getProgress());
        assertEquals("Frame rate: 300 ms", ((TextView) Ui.popupView(activity).findViewById(R.id.SpeedTextView)).getText().toString());

        // A new activity reads the stored settings back into the toggles.
        MainActivity later = Ui.start();
        Ui.menu(later, "Settings");
        for (int i = 0; i < toggles.length; i++) {
            assertEquals(changed[i], ((ToggleButton) Ui.popupView(later).findViewById(toggles[i])).isChecked());
        }
    }

    @Test
    public void previewShowsFramesInTurnUntilClosed() throws Exception {
        MainActivity activity = Ui.start();
        Ui.stroke(activity, 40, 100, 160, 100);
        Ui.tap(activity, R.id.forwardbutton);
        Ui.stroke(activity, 40, 200, 160, 200);
        Ui.menu(activity, "Preview");
        ImageView preview = Ui.popupView(activity).findViewById(R.id.previewImageView);

        Set<Bitmap> shown = new HashSet<>();
        // Collects the distinct bitmaps the preview shows, polling the main looper for up to five
        // seconds until both frames have appeared.
        for (long end = System.currentTimeMillis() + 5000; shown.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            Ui.idle();
            if (preview.getDrawable() instanceof BitmapDrawable) shown.add(((BitmapDrawable) preview.getDrawable()).getBitmap());
        }
        assertEquals(2, shown.size());

        Ui.popup(activity).dismiss();
        Thread.sleep(300);
        Ui.idle();
        Drawable last = preview.getDrawable();
        Thread.sleep(300);
        Ui.idle();
        // After closing, the image stays the same across 300 ms, so the preview stops advancing
        // frames once dismissed.
        assertSame(last, preview.getDrawable());
    }

    @Test
    public void aboutButtonsToggleTheirTextsAndHelpOpens() {
        MainActivity activity = Ui.start();
        Ui.menu(activity, "About");
        View about = Ui.popupView(activity);
        int[][] pairs = {{R.id.privacyPolicyButton, R.id.privacyPolicyText}, {R.id.gifWriterLicenseButton, R.id.gifWriterLicenseText},
                {R.id.fingerPaintLicenseButton, R.id.fingerPaintLicenseText}, {R.id.colorWheelLicenseButton, R.id.colorWheelLicenseText}};
        for (int[] pair : pairs) {
            View text = about.findViewById(pair[1]);
            // Each text starts hidden, and its button shows it and hides it again.
            assertNotEquals(View.VISIBLE, text.getVisibility());
            Ui.tap(about, pair[0]);
            assertEquals(View.VISIBLE, text.getVisibility());
            Ui.tap(about, pair[0]);
            assertNotEquals(View.VISIBLE, text.getVisibility());
        }

        Ui.menu(activity, "Help");
        assertTrue(Ui.popup(activity).isShowing());
        // Help opens a popup whose text mentions Undo.
        assertTrue(Ui.find(Ui.popupView(activity), TextView.class).getText().toString().contains("Undo"));
    }

    @Test
    public void menuActionsAndBackKeyAskFirst() {
        MainActivity activity = Ui.start();
        CanvasView canvas = Ui.canvas(activity);
        Ui.stroke(activity, 40, 100, 160, 100);
        Ui.menu(activity, "Save as background");
        // Save as background asks first; nothing moves until OK.
        assertTrue(canvas.IsBackgroundEmpty());
        Ui.ok();
        assertEquals(1, canvas.GetBackground().size());
        assertTrue(canvas.paths().isEmpty());

        Ui.menu(activity, "Delete all");
        assertFalse(canvas.IsBackgroundEmpty());
        Ui.ok();
        assertTrue(canvas.IsBackgroundEmpty());
        // Delete all clears both the background and every frame.
        assertTrue(canvas.GetImagePaths().isEmpty());

        activity.onBackPressed();
        Ui.idle();
        // Back asks before leaving; the activity finishes only after OK.
        assertFalse(activity.isFinishing());
        Ui.ok();
        assertTrue(activity.isFinishing());
    }
}
