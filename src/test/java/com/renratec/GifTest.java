/*
 * Exercises GIF export end to end. Frames drawn with three brushes are written to a file in
 * external storage, shared through a chooser, then decoded with ImageIO and checked for frame
 * order, colour and delay. Two failure paths are also checked: a share that cannot start, and
 * missing storage permission.
 */
package com.renratec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Node;

import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifTest {
    /**
     * The folder under external storage where the tests look for the written GIF.
     */
    private static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "RenraTec");
    }

    @Test
    public void createGifWritesKeptFramesWithDelayAndSharesOrShowsError() throws Exception {
        // Export needs both storage permissions; the second test leaves them ungranted to reach
        // its error.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Ui.start();
        CanvasView canvas = Ui.canvas(activity);
        int[] colors = {Color.BLACK, Color.rgb(184, 17, 17), Color.rgb(20, 15, 190)};
        for (int brush : new int[]{0, 2, 4}) {
            canvas.SetCurrentBrush(brush);
            Ui.stroke(activity, 40, 100, 160, 100);
            Ui.tap(activity, R.id.forwardbutton);
        }
        // The loop's last forward and this one leave two empty frames after the three drawn ones.
        Ui.tap(activity, R.id.forwardbutton);
        Ui.menu(activity, "Settings");
        Ui.tap(Ui.popupView(activity), R.id.revertToggleButton);
        // 200 ms per frame, which the GIF stores in hundredths of a second as a delay of 20.
        Ui.release(Ui.popupView(activity), R.id.SpeedSeekBar, 200);
        Ui.popup(activity).dismiss();

        Ui.menu(activity, "Create GIF");
        Ui.find(Ui.dialog().getWindow().getDecorView(), EditText.class).setText("My gif!");
        Ui.ok();
        Intent chooser = null;
        // The loop keeps running queued main-looper work until the share chooser starts or a
        // minute passes. This is needed because the GIF is written on a worker.
        for (long end = System.currentTimeMillis() + 60000; chooser == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            Ui.idle();
            chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", share.getType());
        // The GIF is shared through a content URI from the app's FileProvider authority.
        assertEquals("com.renratec.fileprovider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // The two empty frames at the end are dropped; reversed, the middle frame comes again.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        // The name typed as "My gif!" yields a file named Mygif.gif.
        reader.setInput(ImageIO.createImageInputStream(new File(folder(), "Mygif.gif")));
        int[] order = {0, 1, 2, 1};
        assertEquals(order.length, reader.getNumImages(true));
        for (int i = 0; i < order.length; i++) {
            int rgb = reader.read(i).getRGB(100, 100);
            // A tolerance of 8 per channel allows for small colour shifts from the GIF's limited
            // palette.
            assertEquals(Color.red(colors[order[i]]), Color.red(rgb), 8);
            assertEquals(Color.blue(colors[order[i]]), Color.blue(rgb), 8);
            // The loop walks the metadata nodes to the GraphicControlExtension, which carries the
            // frame delay.
            Node control = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0").getFirstChild();
            while (!control.getNodeName().equals("GraphicControlExtension")) control = control.getNextSibling();
            assertEquals("20", control.getAttributes().getNamedItem("delayTime").getNodeValue());
        }

        // When the share can't start on the worker, the progress dialog closes and the error shows.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Ui.menu(activity, "Create GIF");
        Ui.find(Ui.dialog().getWindow().getDecorView(), EditText.class).setText("My gif!");
        Ui.ok();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits until a dialog newer than the progress dialog appears.
        for (long end = System.currentTimeMillis() + 60000; ShadowDialog.getLatestDialog() == progress && System.currentTimeMillis() < end; Thread.sleep(50)) {
            Ui.idle();
        }
        assertFalse(progress.isShowing());
        TextView message = Ui.find(Ui.dialog().findViewById(androidx.appcompat.R.id.custom), TextView.class);
        // The error text is expected to name the chooser action of the failed intent.
        assertTrue(message.getText().toString().contains("CHOOSER"));
    }

    @Test
    public void createGifWithoutStoragePermissionShowsErrorAndWritesNothing() {
        MainActivity activity = Ui.start();
        Ui.stroke(activity, 40, 100, 160, 100);
        Ui.menu(activity, "Create GIF");
        // The error shows right after the menu pick, and the folder stays absent or empty.
        TextView message = Ui.find(Ui.dialog().findViewById(androidx.appcompat.R.id.custom), TextView.class);
        assertTrue(message.getText().toString().contains("permission"));
        assertFalse(folder().exists() && folder().list().length > 0);
    }
}
