/*
 * Checks a fresh start: the canvas has been laid out with a non-zero size, the toolbar menu has
 * nine items, the five bottom buttons are shown, and the privacy popup opens first.
 */
package com.renratec;

import static org.junit.Assert.*;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void startsWithCanvasMenuButtonsAndPrivacyPopup() {
        MainActivity activity = Ui.start();

        assertTrue(Ui.canvas(activity).getWidth() > 0 && Ui.canvas(activity).getHeight() > 0);
        assertEquals(9, ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().size());
        for (int id : new int[]{R.id.backbutton, R.id.palettebutton, R.id.buttonSwitchBrush, R.id.undobutton, R.id.forwardbutton}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertTrue(Ui.popup(activity).isShowing());
        assertNotNull(Ui.popupView(activity).findViewById(R.id.approvePrivacyButton));
    }
}
