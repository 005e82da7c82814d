/*
 * Runs the drawing screen of a frame-by-frame animation app. It connects the toolbar menu and the
 * bottom buttons to canvasView, builds each popup (palette, settings, saves, preview, help, about,
 * privacy and intro), and turns the frames into a GIF file. Save writes canvasView's frames,
 * layers and brushes, along with the activity's option fields, as one SaveObject in internal
 * storage, and many handlers call it so that work survives a restart. onCreate runs
 * FirstTimeOpening, then Save when it is the first launch, then Read, so the first Read always
 * finds a stored snapshot. The looping preview and the exported GIF both start from
 * canvasView.CreateGif and both use Delay as the time between frames.
 */
package com.renratec;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {
    /**
     * Holds all frames, brushes and layers. The activity keeps no drawing state of its own and
     * reaches everything through this view, which also anchors every popup.
     */
    private CanvasView canvasView;
    /**
     * Output file name. GetGifName sets it just before it calls OutputGif; it keeps only word
     * characters and always ends in .gif.
     */
    private String fname = "";
    /**
     * Recomputed by checkPermission and by each permission result. CreateGifButtonClicked refuses
     * to export while it is false.
     */
    private boolean permissionsGranted;


    /**
     * The same bottom button as the local brush in onCreate. It is kept so ToggleBrushButtonColor
     * can repaint it after any brush or colour change.
     */
    private ImageButton brushButton;
    /**
     * Names of the named saves, in the order they were added. It is null until a stored list or
     * SaveButtonClicked fills it, and Save writes it back inside the current snapshot.
     */
    private ArrayList<String> saves;

    /**
     * Milliseconds between frames, used by both the preview and the written GIF. Only the settings
     * seek bar changes it, on release, so its range is that seek bar's range. Save does not store
     * it, so it starts at 100 on every launch.
     */
    private int Delay = 100;
    /**
     * Together with the two fields below, these options travel with every snapshot: Save and
     * SaveGif write them, and Read and ReadGif restore them.
     */
    private boolean removeEmptyFrames = true;
    private boolean automaticShare = true;
    private boolean keepForegrounds = false;

    /**
     * onCreate replaces this with FirstTimeOpening's answer, and ShowIntro clears it. While it is
     * true, Read does not report a failed load, and approving the privacy popup opens the intro.
     */
    private boolean firstTimeOpeningApp = true;

    /**
     * Compared with the version number stored under the privacy key. Raising it makes
     * PrivacyUpToDate return false again, so the privacy popup is shown once more.
     */
    private int privacyPolicyVersion = 3;
    /**
     * Page counter for the intro, from 1 to 6. Only GetIntroImageView changes it, and nothing
     * resets it, so a second intro in the same activity continues from where the first stopped.
     */
    private int introImageViewResource = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        canvasView = findViewById(R.id.paintView);

        // Set before the check, but checkPermission always overwrites it with the result of both
        // current grants.
        permissionsGranted = true;
        // Requests storage access at launch when no rationale is due, so a grant can already be in
        // place before the first export.
        checkPermission();

        //  show menu
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false); // hide title

        // resize bottom button panel
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The five buttons share the width left after 90 dp, and each gets one sixth of it. With
        // screenWidthDp 360 and density 3, that is (int)(270 * 3) / 6 = 135 px per button. The
        // cast happens before the integer division.
        int screenWidthDp = getResources().getConfiguration().screenWidthDp;
        ImageButton backbutton = findViewById(R.id.backbutton);
        ImageButton palettebutton = findViewById(R.id.palettebutton);
        ImageButton brush = findViewById(R.id.buttonSwitchBrush);
        ImageButton undobutton = findViewById(R.id.undobutton);
        ImageButton forwardbutton = findViewById(R.id.forwardbutton);
        int width = (int) ((screenWidthDp - 90) * metrics.density) / 6;
        backbutton.getLayoutParams().width = width;
        palettebutton.getLayoutParams().width = width;
        brush.getLayoutParams().width = width;
        undobutton.getLayoutParams().width = width;
        forwardbutton.getLayoutParams().width = width;

        // At this point canvasView still holds its start values. Read calls ToggleBrushButtonColor
        // again after it loads the stored brushes.
        brushButton = findViewById(R.id.buttonSwitchBrush);
        ToggleBrushButtonColor();

        // Must run before Save and Read. It creates the first-launch marker and decides whether
        // Read may stay silent about a failed load.
        firstTimeOpeningApp = FirstTimeOpening();
        if(firstTimeOpeningApp){
            Save(); // make sure the file gets created early
        }

        // Restores the last snapshot into canvasView and the option fields. On first launch that
        // is the snapshot Save has just written from the start values.
        Read();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.drop_down_menu, menu);

        // The privacy check runs here rather than in onCreate. If the stored version differs, it
        // shows the privacy popup, and approving it opens the intro on first launch.
        CheckPrivacy();

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Saves first, then opens a popup of frame and layer actions at 90% by 80% of the screen (972
     * by 1536 px on a 1080 by 1920 display). Adding an empty or copied frame leaves the popup
     * open, so several frames can be added in a row. Every other action closes the popup, and all
     * but the whole-gif copy ask for confirmation before they change anything.
     */
    public void AdvancedButtonClicked(MenuItem item){
        Save();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.advanced_popup, null);

        Button addEmptyFrameButton = popupView.findViewById(R.id.addEmptyFrameButton);
        Button addCopyOfFrameButton = popupView.findViewById(R.id.addCopyOfFrameButton);
        Button addCurrentToBackgroundButton = popupView.findViewById(R.id.addCurrentToBackgroundButton);
        Button removeBackgroundButton = popupView.findViewById(R.id.removeBackgroundButton);
        Button addCurrentToForegroundButton = popupView.findViewById(R.id.addCurrentToForegroundButton);
        Button removeForegroundButton = popupView.findViewById(R.id.removeForegroundButton);
        Button deleteCurrentFrameButton = popupView.findViewById(R.id.deleteCurrentFrameButton);
        Button addCopyOfGifButton = popupView.findViewById(R.id.addCopyOfGifButton);

        // create the popup window
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        final PopupWindow popupWindow = new PopupWindow(popupView, (int)(width*.9), (int)(height*.8), true);

        // button click listeners
        addCopyOfGifButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the whole frame sequence in one step, with no confirmation, and closes
                // the popup at once.
                canvasView.CopyEntireGif();
                popupWindow.dismiss();
            }
        });

        addEmptyFrameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canvasView.NewImage();
            }
        });

        addCopyOfFrameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canvasView.InsertCopyOfCurrentAfter();
            }
        });

        deleteCurrentFrameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before the dialog is shown, so only the dialog is left on
                // screen. OK runs RemoveCurrentFrame, and Cancel leaves the frames as they are.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Do you want to delete the current frame");

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        canvasView.RemoveCurrentFrame();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                popupWindow.dismiss();
                builder.show();
            }
        });

        removeBackgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the background is already empty, the click does nothing: no dialog is offered
                // and the popup stays open.
                if(!canvasView.IsBackgroundEmpty()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Remove the background drawing?");

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            canvasView.ClearBackground();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    popupWindow.dismiss();
                    builder.show();
                }
            }
        });

        addCurrentToBackgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                // The confirmation title says this applies to the background of all drawings,
                // while the foreground action below applies only to this frame.
                builder.setTitle("Add current drawing to the background for all drawings?");

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        canvasView.AddCurrentToBackground();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                popupWindow.dismiss();
                builder.show();
            }
        });

        removeForegroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Remove the foreground from this drawing?");

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        canvasView.ClearForeground();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                popupWindow.dismiss();
                builder.show();
            }
        });

        addCurrentToForegroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Add current drawing to the foreground for this frame?");

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        canvasView.AddCurrentToForeground();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                popupWindow.dismiss();
                builder.show();
            }
        });

        // Centred over canvasView with no offset, like most popups here.
        popupWindow.showAtLocation(canvasView, Gravity.CENTER, 0, 0);
    }

    /**
     * Saves, then shows the static help layout in a focusable 90% by 80% popup. Nothing inside it
     * needs wiring.
     */
    public void HelpButtonClicked(MenuItem item) throws Exception {
        Save();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.help_popup, null);

        // create the popup window
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        final PopupWindow popupWindow = new PopupWindow(popupView, (int)(width*.9), (int)(height*.8), true);

        // show the popup window
        popupWindow.showAtLocation(canvasView, Gravity.CENTER, 0, 0);
    }


    /**
     * Saves, then shows the about popup, where four buttons each open or close one text block.
     */
    public void AboutButtonClicked(MenuItem item) throws Exception {
        Save();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.about_popup, null);

        // create the popup window
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        final PopupWindow popupWindow = new PopupWindow(popupView, (int)(width*.9), (int)(height*.8), true);

        Button privacyPolicyButton = popupView.findViewById(R.id.privacyPolicyButton);
        final TextView privacyText = popupView.findViewById(R.id.privacyPolicyText);
        Button gifWriterLicenseButton = popupView.findViewById(R.id.gifWriterLicenseButton);
        final TextView gifWriterText = popupView.findViewById(R.id.gifWriterLicenseText);
        Button fingerPaintLicenseButton = popupView.findViewById(R.id.fingerPaintLicenseButton);
        final TextView fingerPaintText = popupView.findViewById(R.id.fingerPaintLicenseText);
        Button colorWheelLicenseButton = popupView.findViewById(R.id.colorWheelLicenseButton);
        final TextView colorWheelText = popupView.findViewById(R.id.colorWheelLicenseText);

        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The visibility doubles as the open or closed state, so each tap flips it. A
                // hidden block also gets zero max lines, so it keeps no height even though
                // INVISIBLE alone keeps its space. Showing it restores a cap of 20000 lines.
                if(privacyText.getVisibility() == View.VISIBLE){
                    privacyText.setVisibility(View.INVISIBLE);
                    privacyText.setMaxLines(0);
                } else {
                    privacyText.setVisibility(View.VISIBLE);
                    privacyText.setMaxLines(20000);
                }
            }
        });

        gifWriterLicenseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(gifWriterText.getVisibility() == View.VISIBLE){
                    gifWriterText.setVisibility(View.INVISIBLE);
                    gifWriterText.setMaxLines(0);
                } else {
                    gifWriterText.setVisibility(View.VISIBLE);
                    gifWriterText.setMaxLines(20000);
                }
            }
        });

        colorWheelLicenseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(colorWheelText.getVisibility() == View.VISIBLE){
                    colorWheelText.setVisibility(View.INVISIBLE);
                    colorWheelText.setMaxLines(0);
                } else {
                    colorWheelText.setVisibility(View.VISIBLE);
                    colorWheelText.setMaxLines(20000);
                }
            }
        });

        fingerPaintLicenseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(fingerPaintText.getVisibility() == View.VISIBLE){
                    fingerPaintText.setVisibility(View.INVISIBLE);
                    fingerPaintText.setMaxLines(0);
                } else {
                    fingerPaintText.setVisibility(View.VISIBLE);
                    fingerPaintText.setMaxLines(20000);
                }
            }
        });

        popupWindow.showAtLocation(canvasView, Gravity.CENTER, 0, 0);
    }


    /**
     * Saves, opens a popup and starts an AsyncTaskRunner that cycles the frames into
     * previewImageView until the popup closes.
     */
    public void PreviewButtonClicked(MenuItem item) throws Exception {
        Save();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.preview_popup, null);
        // find the popup views
        ImageView previewImageView = popupView.findViewById(R.id.previewImageView);

        // create the popup window
        PopupWindow popupWindow = new PopupWindow(popupView, ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT, true);
        // The popup is created with wrap-content sizes and then set to 90% by 80% of the screen
        // before it is shown.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        popupWindow.setWidth((int)(width*.9));
        popupWindow.setHeight((int)(height*.8));
        popupWindow.showAtLocation(canvasView, Gravity.CENTER, 0, 0);

        // Final so the dismiss listener below can cancel the same task.
        final AsyncTaskRunner runner = new AsyncTaskRunner();
        try{
            // Only exceptions from execute itself land in this catch. That includes failures in
            // onPreExecute, which runs on this thread inside execute, so a failed CreateGif closes
            // the popup and shows its message.
            runner.execute(previewImageView);
        } catch(Exception exception){
            popupWindow.dismiss();
            ShowError(exception.getMessage());
        }
        // Attached after the task starts. cancel(true) interrupts the worker's sleep, which is the
        // only way the loop in doInBackground ends once it has frames.
        popupWindow.setOnDismissListener (new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                runner.cancel(true);
            }
        });
    }

    /**
     * Plays the frames in a loop. The bitmaps are built once on the UI thread, the worker thread
     * only sleeps and advances index, and onProgressUpdate shows bitmaps.get(index) on the UI
     * thread. index is the state shared between the two threads.
     */
    private class AsyncTaskRunner extends AsyncTask<ImageView, String, String> {

        /**
         * Holds the message of the interrupt that ended the loop. It stays null if there were no
         * frames to play.
         */
        String resp;
        ImageView imageView;
        ArrayList<Bitmap> bitmaps;
        int index = 0;
        long delay;

        @Override
        protected void onPreExecute() {
            bitmaps = canvasView.CreateGif(removeEmptyFrames, keepForegrounds); // create the frames once before looping
            index = 0;
            // Copied once, so moving the speed bar while the preview runs does not change this
            // preview's speed.
            delay = Delay;
        }

        @Override
        protected String doInBackground(ImageView... params) {
            try {
                imageView = params[0];
                // With zero frames the loop body never runs and the task returns at once, leaving
                // the image view empty.
                int count = bitmaps.size();
                for (int i = 0; i < count; i++) {
                    index = i;
                    publishProgress(); // show the frame at index on the UI thread
                    TimeUnit.MILLISECONDS.sleep(delay);
                    // Setting i to -1 lets the loop increment bring it back to 0. With 3 frames,
                    // the order is 0, 1, 2, 0, 1, and so on, so the loop never reaches its exit
                    // condition.
                    if(i+1 == count) {
                        i=-1;
                    }
                }
            } catch (InterruptedException e) {
                // Dismissing the popup calls cancel(true), which interrupts the sleep and ends up
                // here. This is how the preview normally stops.
                e.printStackTrace();
                resp = e.getMessage();
            }
            return resp;
        }

        /**
         * After cancel(true), AsyncTask calls onCancelled instead of this method, so the normal
         * way out never reaches it.
         */
        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected void onProgressUpdate(String... text) {
            // publishProgress passes no values. This shows whatever frame index the worker last
            // set.
            imageView.setImageBitmap(bitmaps.get(index));
        }
    }

    /**
     * Opens the saves popup. It lists each named save, newest first, with load and delete buttons,
     * and it adds a new named save from the text field. Unlike most popups it does not call Save
     * on opening; Save runs once the list has changed.
     */
    public void SaveButtonClicked(MenuItem item) throws Exception {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.save_popup, null);
        // find the popup views
        final EditText saveTextInput = popupView.findViewById(R.id.newSaveText);
        final Button saveGifButton = popupView.findViewById(R.id.saveGifButton);
        final LinearLayout savedLinearLayout = popupView.findViewById(R.id.savedLinearLayout);

        // create the popup window
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        final PopupWindow popupWindow = new PopupWindow(popupView, (int)(width*.9), (int)(height*.8), true);

        // Saved gifs
        if(saves == null){
            saves = new ArrayList<String>();
        }
        // Walks the list from the end, so the newest name is added to the layout first and shown
        // on top.
        for(int i = saves.size()-1; i>=0; i--){
            // Captured by both row listeners, so each row deletes or loads exactly the name it
            // shows.
            String saveText = saves.get(i);
            final View saveItem = inflater.inflate(R.layout.save_item, null);
            TextView saveItemText = saveItem.findViewById(R.id.saveItemText);
            // The name text is set to 45% of the screen width, which is 486 px on a 1080 px
            // display.
            saveItemText.setWidth((int) (width*.45));
            ImageButton deleteButton = saveItem.findViewById(R.id.deleteButton);
            Button loadButton = saveItem.findViewById(R.id.loadButton);

            saveItemText.setText(saves.get(i));

            deleteButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Do you want to delete the saved gif?");

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The name leaves the list first, so the Save inside RemoveSave stores
                            // the shortened list. Then the row is removed from the open popup
                            // without rebuilding it.
                            saves.remove(saveText);
                            RemoveSave(saveText);
                            savedLinearLayout.removeView(saveItem);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
            });

            loadButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Load the the saved gif? Unsaved progress will be lost.");

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Replaces the current drawing and options with the named snapshot.
                            // The saves list stays as it is, because named snapshots do not carry
                            // it.
                            ReadGif(saveText);
                            popupWindow.dismiss();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
            });

            savedLinearLayout.addView(saveItem);
        }

        // button click listeners
        saveGifButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String saveText = saveTextInput.getText().toString();
                // A name is stored only if it is non-empty and not already in saves. Otherwise the
                // click does nothing and the popup stays open, so an existing snapshot under the
                // same key is never overwritten from here.
                if(saveTextInput.getText().length() > 0 && !saves.contains(saveText)){
                    // Order of steps: SaveGif writes the snapshot, the name joins the list, and
                    // Save stores the list inside the current snapshot. Without that Save, the
                    // name would be lost if the app stopped before the next Save.
                    SaveGif(saveText);
                    saves.add(saveText);
                    popupWindow.dismiss();
                    Save();
                }
            }
        });

        // The input is set to 70% of the screen width, which is 756 px on a 1080 px display.
        saveTextInput.setWidth((int) (width*.7));

        // show the popup window
        popupWindow.showAtLocation(canvasView, Gravity.CENTER, 0, 0);
    }

    /**
     * Saves, then opens the settings popup. Each control is filled from the current value before
     * its listener is attached, so the initial setChecked and setProgress calls do not trigger the
     * listeners. The toggles write straight into canvasView or the option fields, and nothing here
     * calls Save, so changes are stored by the next Save elsewhere.
     */
    public void SettingsButtonClicked(MenuItem item) {
        Save();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.settings_popup, null);
        // find the popup views
        SeekBar speedSeekBar = popupView.findViewById(R.id.SpeedSeekBar);
        // The seek bar's progress is the delay itself: progress 100 means 100 ms per frame.
        speedSeekBar.setProgress(Delay);
        final TextView speedText = popupView.findViewById(R.id.SpeedTextView);
        speedText.setText("Frame rate: " + Delay + " ms");

        ToggleButton revertToggleButton = popupView.findViewById(R.id.revertToggleButton);
        ToggleButton automaticShareToggleButton = popupView.findViewById(R.id.automaticShareToggleButton);
        ToggleButton removeEmptyFramesToggleButton = popupView.findViewById(R.id.removeEmptyFramesToggleButton);
        ToggleButton keepForegroundsToggleButton = popupView.findViewById(R.id.keepForegroundsToggleButton);
        revertToggleButton.setChecked(canvasView.GetGifReverted());
        automaticShareToggleButton.setChecked(automaticShare);
        removeEmptyFramesToggleButton.setChecked(removeEmptyFrames);
        keepForegroundsToggleButton.setChecked(keepForegrounds);

        ToggleButton keepPreviousToggleButton = popupView.findViewById(R.id.keepPreviousToggleButton);
        keepPreviousToggleButton.setChecked(canvasView.GetShowPreviousFrame());
        ToggleButton colorPreviousToggleButton = popupView.findViewById(R.id.colorPreviousToggleButton);
        colorPreviousToggleButton.setChecked(canvasView.GetColorPreviousFrame());

        // create the popup window
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // This popup is 80% wide, narrower than the 90% used by the other popups.
        final PopupWindow popupWindow = new PopupWindow(popupView, (int)(width*.8), (int)(height*.8), true);

        keepPreviousToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                canvasView.SetShowPreviousFrame(isChecked);
            }
        });
        colorPreviousToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                canvasView.SetColorPreviousFrame(isChecked);
            }
        });

        revertToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the flag is stored here. It affects frame order wherever canvasView reads
                // it, including CreateGif for the preview and the export.
                canvasView.SetGifReverted(isChecked);
            }
        });

        automaticShareToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                automaticShare = isChecked;
            }
        });

        removeEmptyFramesToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                removeEmptyFrames = isChecked;
            }
        });

        keepForegroundsToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                keepForegrounds = isChecked;
            }
        });

        // show the popup window
        popupWindow.showAtLocation(canvasView, Gravity.CENTER, 0, 0);

        // change listeners
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only the label follows the drag. Delay changes when the thumb is released.
                speedText.setText("Frame rate: " + seekBar.getProgress() + " ms");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Delay = seekBar.getProgress();
                speedText.setText("Frame rate: " + Delay + " ms");
            }
        });
    }

    // palette
    public void PaletteButtonClicked(View view) {
        // Saves, then opens the palette for the current brush. It has seven brush swatches plus
        // the eraser, brush size and opacity bars, and a colour wheel that feeds a value slider.
        // The view argument is not read, which lets the brush buttons below reopen the palette by
        // passing null.
        Save();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.color_popup, null);
        // find the popup views
        final boolean disableColorWheel = canvasView.IsEraser();

        final Button whiteButton = popupView.findViewById(R.id.whiteButton);
        final Button closeButton = popupView.findViewById(R.id.closeButton);
        final Button backgroundColorButton = popupView.findViewById(R.id.backgroundColorButton);
        // Index order matters: 0 to 6 are the brushes that GetColor(i) reports, and 7 is the
        // eraser. The click listeners pass the same index to SetCurrentBrush.
        ArrayList<ImageButton> colorButtons = new ArrayList<ImageButton>();
        final ColorWheel colorWheel = popupView.findViewById(R.id.colorWheel);
        final ValueSlider valueSlider = popupView.findViewById(R.id.valueSlider);
        colorButtons.add( popupView.findViewById(R.id.buttonColor0) );
        colorButtons.add( popupView.findViewById(R.id.buttonColor1) );
        colorButtons.add( popupView.findViewById(R.id.buttonColor2) );
        colorButtons.add( popupView.findViewById(R.id.buttonColor3) );
        colorButtons.add( popupView.findViewById(R.id.buttonColor4) );
        colorButtons.add( popupView.findViewById(R.id.buttonColor5) );
        colorButtons.add( popupView.findViewById(R.id.buttonColor6) );
        colorButtons.add( popupView.findViewById(R.id.buttonColorErase) );
        for(int i = 0; i<7; i++){ // set colors for each brush
            GradientDrawable shape =  new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setCornerRadius(8);
            shape.setColor(canvasView.GetColor(i));
            colorButtons.get(i).setBackground(shape);
        }
        GradientDrawable shape =  new GradientDrawable(); // erase color is always white
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(8);
        shape.setColor(Color.WHITE);
        colorButtons.get(7).setBackground(shape);

        SeekBar brushSizeSeekBar = popupView.findViewById(R.id.brushSizeSeekBar);
        SeekBar opacitySeekBar = popupView.findViewById(R.id.opacitySeekBar);
        final TextView brushTextView = popupView.findViewById(R.id.brushSizeTextView);
        final TextView opacityTextView = popupView.findViewById(R.id.opacityTextView);
        // Filled before the listeners exist, so these values are not sent back to canvasView.
        brushSizeSeekBar.setProgress(canvasView.GetBrushSize());
        brushTextView.setText("Brush size: " + canvasView.GetBrushSize());
        opacitySeekBar.setProgress(canvasView.GetOpacity());
        opacityTextView.setText("Opacity: " + canvasView.GetOpacity());
        colorWheel.setColor(canvasView.GetColor());
        valueSlider.setColor(canvasView.GetColor(), false);
        ((GradientDrawable) popupView.getBackground()).setStroke(16, canvasView.GetColor());

        // create the popup window
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // This popup is 90% by 90% of the screen and is shown 30 px below the centre.
        final PopupWindow popupWindow = new PopupWindow(popupView, (int)(width*.9), (int)(height*0.9), true);

        // show the popup window
        popupWindow.showAtLocation(canvasView, Gravity.CENTER, 0, 30);

        // change listeners
        brushSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The label follows the drag, and the brush size is applied on release.
                brushTextView.setText("Brush size: " + seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                canvasView.ChangeBrushSize(seekBar.getProgress());
                brushTextView.setText("Brush size: " + seekBar.getProgress());
            }
        });
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                opacityTextView.setText("Opacity: " + seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                canvasView.ChangeOpacity(seekBar.getProgress());
                opacityTextView.setText("Opacity: " + seekBar.getProgress());
            }
        });

        // A pick on the wheel only moves the slider. Passing true lets the slider report the
        // result, so the slider listener below is where the brush colour actually changes.
        colorWheel.setListener(new ColorWheel.OnColorSelectedListener() {
            @Override
            public void colorSelected(Integer color)
            {
                // disableColorWheel is read when the palette opens. If the eraser was active then,
                // wheel and slider input is ignored and the eraser colour stays fixed.
                if(!disableColorWheel){
                    valueSlider.setColor(color, true);
                }
            }
        });
        valueSlider.setListener(new ColorWheel.OnColorSelectedListener() {
            @Override
            public void colorSelected(Integer color) {
                if(!disableColorWheel){
                    // After canvasView takes the colour, the popup border, the current brush's
                    // swatch and the bottom brush button are repainted from it.
                    canvasView.ColorChanged(color);
                    ((GradientDrawable) popupView.getBackground()).setStroke(16, canvasView.GetColor());
                    SetButtonBackground(colorButtons.get(canvasView.GetCurrentBrushIndex()), canvasView.GetColor());
                    ToggleBrushButtonColor();
                }
            }
        });
        for(int i = 0; i<8; i++){ // button listeners for each brush
            final int brushIndex = i;
            colorButtons.get(i).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A fresh palette is built for the chosen brush before this one closes. Its
                    // swatches, bars and eraser lock then match the new brush instead of the old
                    // one.
                    canvasView.SetCurrentBrush(brushIndex);
                    ToggleBrushButtonColor();
                    PaletteButtonClicked(null); // reopen the palette for the newly selected brush
                    popupWindow.dismiss();
                }
            });
        }
        backgroundColorButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Takes no colour argument, so which colour becomes the background is decided
                // inside canvasView.
                canvasView.SetBackgroundColor();
            }
        });
        whiteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sets only the wheel and slider. Passing false to the slider does not notify its
                // listener, so the brush colour is unchanged until the user adjusts the slider.
                colorWheel.setColor(Color.WHITE);
                valueSlider.setColor(Color.WHITE, false);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Gives the button a new filled rectangle with 8 px corners. Each call creates its own
     * drawable, so no two buttons share one.
     */
    public static void SetButtonBackground(final ImageButton button, int color){
        GradientDrawable shape =  new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(color);
        shape.setCornerRadius(8);
        button.setBackground(shape);
    }

    /**
     * Shows the eraser or brush icon for the active brush, fills the button with the current
     * colour and tints the icon with GetOtherColor.
     */
    private void ToggleBrushButtonColor(){
        if(canvasView.IsEraser()) {
            brushButton.setImageResource(R.drawable.ic_eraser2);
        } else {
            brushButton.setImageResource(R.drawable.ic_brush_black_24dp);
        }
        SetButtonBackground(brushButton, canvasView.GetColor());
        brushButton.setColorFilter(canvasView.GetOtherColor());
    }

    public void BackButtonClicked(View view) {
        // Each navigation or edit button saves right after it changes canvasView, so a restart
        // resumes from the last tap.
        canvasView.PreviousImage();
        Save();
    }

    public void ForwardButtonClicked(View view) {
        canvasView.NextImage();
        Save();
    }

    public void RevertButtonClicked(View view) {
        canvasView.RevertLine();
        Save();
    }

    public void BrushButtonClicked(View view) {
        canvasView.SwitchBrush();
        ToggleBrushButtonColor();
        Save();
    }

    public void CreateGifButtonClicked(MenuItem item) throws Exception {
        // Runs the check again so a grant made since launch is noticed. If a permission is still
        // missing, the name dialog is skipped and an error is shown instead.
        checkPermission();
        if(!permissionsGranted) {
            ShowError("The app needs permission to access storage to save a gif");
            return;
        }
        GetGifName();
    }


    /**
     * Checks write and read storage separately. For each one not yet granted, it requests it (code
     * 1 for write, 2 for read) unless a rationale is due, and counts it as missing for now. A
     * grant made in the system dialog arrives later through onRequestPermissionsResult.
     */
    private void checkPermission()
    {
        boolean permWrite = true, permRead = true;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        { // Permission is not granted
            if (!ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE))
            { // request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
            permWrite = false;
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (!ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                // request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        2);
            }
            permRead = false;
        }

        permissionsGranted =  permWrite && permRead;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Each request code sets the flag from its single permission alone, so when both dialogs
        // are answered the later answer decides it. An empty result array, as when a request is
        // interrupted, counts as denied.
        switch (requestCode)
        {
            case 1: // Write
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    permissionsGranted = true;
                }
                else
                {
                    permissionsGranted = false;
                }
                return;
            }
            case 2: // Read
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    permissionsGranted = true;
                }
                else
                {
                    permissionsGranted = false;
                }
                return;
            }
        }
    }

    /**
     * Asks before calling SaveCurrentAsBackground. Unlike the other drawing actions, it does not
     * call Save afterwards, so the change is stored by the next Save.
     */
    public void SaveAsBackground(MenuItem item){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Use current drawing as background for all drawings?");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                canvasView.SaveCurrentAsBackground();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    public void DeleteGif(MenuItem item){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Do you want to delete the entire gif and start over?");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Passes true, while Read and ReadGif pass false. The confirmed wipe is saved at
                // once, so it survives a restart.
                canvasView.clear(true);
                Save();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Asks for a file name, cleans it and writes the GIF. Exceptions thrown while OutputGif sets
     * up on the UI thread, such as failing to open the file, are shown in the error dialog.
     */
    private void GetGifName()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Name your gif");

        // Set up the input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // For example, "my cat!" becomes "mycat" and then "mycat.gif".
                fname = input.getText().toString();
                fname = fname.replaceAll("\\W+", ""); // remove non-word characters
                fname = fname + ".gif";
                try {
                    OutputGif();
                } catch (Exception e) {
                    e.printStackTrace();
                    ShowError(e.getMessage());
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Shows the message with a single OK button. A null message is shown as the text null.
     */
    private void ShowError(final String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("An error occurred");

        // Set up the error message
        final TextView view = new TextView(this);
        view.setText("Error message: " + message);
        builder.setView(view);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Writes the frames to external storage in the RenraTec folder on a worker thread while a
     * progress dialog is shown. If automaticShare is on, a share chooser follows.
     */
    private void OutputGif() throws Exception {
        // The frames are built on the UI thread before the worker starts, using the same options
        // as the preview.
        final ArrayList<Bitmap> bitmaps = canvasView.CreateGif(removeEmptyFrames, keepForegrounds);

        final AnimatedGIFWriter writer = new AnimatedGIFWriter(true);

        // The output goes into a fixed folder under the external storage root, which is created if
        // absent. An existing file with the same name is deleted first, so the new GIF replaces
        // it.
        String path = Environment.getExternalStorageDirectory().toString() + "/RenraTec";
        File file = new File(path);
        file.mkdirs();
        File outputFile = new File(file, fname);
        if (outputFile.exists ()) outputFile.delete ();

        // Opening the stream here means a missing permission or a bad path throws to GetGifName
        // before the progress dialog appears.
        final OutputStream os = new FileOutputStream(outputFile);
        // The share intent hands other apps a content URI from the app's FileProvider rather than
        // a raw file path.
        final Uri contentUri = FileProvider.getUriForFile(this, "com.renratec.fileprovider", outputFile);
        final ProgressDialog dialog = ProgressDialog.show(this, "", "Saving. Please wait...", true);
        dialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Writes the start of the file, one frame per bitmap, then the end of the
                    // file. Delay is read as each frame is written.
                    writer.prepareForWrite(os, -1, -1);
                    for (Bitmap frameBit : bitmaps) {
                        writer.writeFrame(os, frameBit, Delay);
                    }
                    writer.finishWrite(os);

                    dialog.dismiss();
                    // The chooser offers the finished file to other apps as image/gif.
                    if(automaticShare){
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("image/gif");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                        startActivity(Intent.createChooser(sendIntent, "Share gif"));
                    }
                } catch (final Exception exception) {
                    // A failure on the worker closes the progress dialog and is shown to the user.
                    exception.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            ShowError(exception.getMessage());
                        }
                    });
                } finally {
                    // The stream is closed whether the write succeeded or failed.
                    try { os.close(); } catch (IOException ignored) { }
                }
            }
        }).start();
    }

    /**
     * Deletes the named snapshot under the same prefixed key that SaveGif used. It then saves the
     * current snapshot so the list, which the caller has already shortened, is stored. A failed
     * delete is logged and shown, and the Save still runs.
     */
    private void RemoveSave(String saveName){
        try {
            SaveInternal.RemoveObject(this, "anidrawcurrent" + saveName);
        } catch (IOException exception){
            Log.e("InternalDeleteError", exception.getMessage());
            ShowError(exception.getMessage());
        }
        Save(); // resave so the stored list of saves is up to date
    }

    /**
     * Writes a copy of the drawing and options under the current key with the name appended.
     * Unlike Save, it leaves Saves unset, so a named snapshot never carries the list, and loading
     * one cannot replace it.
     */
    private void SaveGif(String saveName){
        SaveObject saveObject = new SaveObject();
        saveObject.Paths = canvasView.GetImagePaths();
        saveObject.Foregrounds = canvasView.GetForegrounds();
        saveObject.Background = canvasView.GetBackground();
        saveObject.Brushes = canvasView.GetBrushes();
        saveObject.KeepForegrounds = keepForegrounds;
        saveObject.RemoveEmptyFrames = removeEmptyFrames;
        saveObject.AutomaticShare = automaticShare;
        saveObject.ShowPreviousFrame = canvasView.GetShowPreviousFrame();
        saveObject.ColorPreviousFrame = canvasView.GetColorPreviousFrame();
        saveObject.BackgroundColor =  canvasView.GetBackgroundColor();
        saveObject.RevertGif = canvasView.GetGifReverted();
        try{
            SaveInternal.writeObject(this, "anidrawcurrent" + saveName, saveObject);
        } catch (IOException exception){
            Log.e("InternalSaveError", exception.getMessage());
            ShowError(exception.getMessage());
        }
    }

    /**
     * Loads a named snapshot in the same order as Read, then stores it as the current snapshot. If
     * the read fails, nothing has been applied yet, so the current drawing stays as it was and the
     * error is shown.
     */
    private void ReadGif(String saveName){
        try {
            SaveObject saveObject = (SaveObject) SaveInternal.readObject(this, "anidrawcurrent" + saveName);
            canvasView.SetImagePaths(saveObject.Paths);
            canvasView.SetForegrounds(saveObject.Foregrounds);
            canvasView.SetBackground(saveObject.Background);
            canvasView.SetBrushes(saveObject.Brushes);
            canvasView.SetBackgroundColor(saveObject.BackgroundColor);
            keepForegrounds = saveObject.KeepForegrounds;
            automaticShare = saveObject.AutomaticShare;
            removeEmptyFrames = saveObject.RemoveEmptyFrames;
            canvasView.SetShowPreviousFrame(saveObject.ShowPreviousFrame);
            canvasView.SetColorPreviousFrame(saveObject.ColorPreviousFrame);
            canvasView.SetGifReverted(saveObject.RevertGif);

            // Refreshes the brush button for the loaded brushes. clear(false) then redraws the
            // canvas view with the new data; it keeps the frames.
            ToggleBrushButtonColor();
            canvasView.clear(false);
            Save(); // store the loaded gif as the current one
        } catch (IOException ioException) {
            Log.e("InternalSaveError", ioException.getMessage());
            ShowError(ioException.getMessage());
        } catch (ClassNotFoundException classException){
            Log.e("InternalReadError", classException.getMessage());
            ShowError(classException.getMessage());
        }
    }

    /**
     * Builds one SaveObject from canvasView and the option fields and writes it under the current
     * key. It is the only place the saves list is written.
     */
    private void Save(){
        SaveObject saveObject = new SaveObject();
        saveObject.Paths = canvasView.GetImagePaths();
        saveObject.Foregrounds = canvasView.GetForegrounds();
        saveObject.Background = canvasView.GetBackground();
        saveObject.Brushes = canvasView.GetBrushes();
        saveObject.KeepForegrounds = keepForegrounds;
        saveObject.AutomaticShare = automaticShare;
        saveObject.RemoveEmptyFrames = removeEmptyFrames;
        saveObject.BackgroundColor =  canvasView.GetBackgroundColor();
        saveObject.ShowPreviousFrame = canvasView.GetShowPreviousFrame();
        saveObject.ColorPreviousFrame = canvasView.GetColorPreviousFrame();
        saveObject.RevertGif = canvasView.GetGifReverted();
        saveObject.Saves = saves;
        try{
            SaveInternal.writeObject(this, "anidrawcurrent", saveObject);
        } catch (IOException exception){
            Log.e("InternalSaveError", exception.getMessage());
            ShowError(exception.getMessage());
        }
    }

    /**
     * Restores the current snapshot. All fields are applied before ToggleBrushButtonColor and
     * clear(false), so the button and the view show the loaded brushes and frames.
     */
    private void Read(){
        try {
            SaveObject saveObject = (SaveObject) SaveInternal.readObject(this, "anidrawcurrent");
            canvasView.SetImagePaths(saveObject.Paths);
            canvasView.SetForegrounds(saveObject.Foregrounds);
            canvasView.SetBackground(saveObject.Background);
            canvasView.SetBrushes(saveObject.Brushes);
            canvasView.SetBackgroundColor(saveObject.BackgroundColor);
            keepForegrounds = saveObject.KeepForegrounds;
            automaticShare = saveObject.AutomaticShare;
            removeEmptyFrames = saveObject.RemoveEmptyFrames;
            canvasView.SetShowPreviousFrame(saveObject.ShowPreviousFrame);
            canvasView.SetColorPreviousFrame(saveObject.ColorPreviousFrame);
            canvasView.SetGifReverted(saveObject.RevertGif);
            // May set saves to null when the stored snapshot held none. SaveButtonClicked replaces
            // null with an empty list.
            saves = saveObject.Saves;

            ToggleBrushButtonColor();
            canvasView.clear(false);
        } catch (IOException ioException) {
            Log.e("InternalSaveError", ioException.getMessage());
            if(!firstTimeOpeningApp) { // only show the error if this isn't the first time opening the app
                ShowError(ioException.getMessage());
            }
        } catch (ClassNotFoundException classException){
            Log.e("InternalReadError", classException.getMessage());
            ShowError(classException.getMessage());
        }
    }

    /**
     * Reads the first-launch marker. A FileNotFoundException is taken as the first launch: the
     * method writes false and returns true, and later launches read back that false. Any other
     * read error returns false. If the marker write fails, that failure is ignored, so the next
     * launch is treated as the first again.
     */
    private boolean FirstTimeOpening(){
        try {
            return (Boolean) SaveInternal.readObject(this, "openedanidraw");
        } catch (FileNotFoundException fileException){ // if it throws this it means this is the first time reading
            try {
                SaveInternal.writeObject(this, "openedanidraw", false);
            } catch(IOException e2) {}
            return true;
        } catch (IOException ioException) {
            Log.e("InternalSaveError", ioException.getMessage());
            return false;
        } catch (ClassNotFoundException classException){
            Log.e("InternalReadError", classException.getMessage());
            return false;
        }
    }

    private boolean PrivacyUpToDate(){
        try {
            // Reads back the number that SetPrivacyPolicyApproved stored. Any read failure,
            // including having no stored value, returns false, so the popup is shown.
            int oldVersion = (int) SaveInternal.readObject(this, "privacyanidraw");
            return oldVersion == privacyPolicyVersion;
        } catch (IOException ioException) {
            Log.e("InternalSaveError", ioException.getMessage());
            return false;
        } catch (ClassNotFoundException classException){
            Log.e("InternalReadError", classException.getMessage());
            return false;
        }
    }

    private void SetPrivacyPolicyApproved(){
        try {
            // A failed write is only logged, so the privacy popup returns on the next launch.
            SaveInternal.writeObject(this, "privacyanidraw", privacyPolicyVersion);
        } catch (IOException ioException) {
            Log.e("InternalSaveError", ioException.getMessage());
        }
    }

    /**
     * Shows the privacy popup when approval is missing or for an older version. The popup is not
     * focusable, and the approve button is the only place it is dismissed.
     */
    private void CheckPrivacy(){
        if (!PrivacyUpToDate()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.privacy_popup, null);
            // find the popup views
            final ConstraintLayout constraintLayout = popupView.findViewById(R.id.privacyPopupConstrainLayout);
            Button approvePrivacyButton = popupView.findViewById(R.id.approvePrivacyButton);

            // create the popup window
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            int popupHeight = (int) (height * .8);
            final PopupWindow popupWindow = new PopupWindow(popupView, (int) (width * .9), popupHeight, false);

            // button click listeners
            approvePrivacyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SetPrivacyPolicyApproved();
                    popupWindow.dismiss();
                    if(firstTimeOpeningApp){
                        ShowIntro();
                    }
                }
            });

            // show the popup window
            popupWindow.showAtLocation(canvasView, Gravity.CENTER, 0, 0);
            // Applied after showing, this caps the content at the popup height minus 60 dp. For
            // example, 1536 - 165 = 1371 px at density 2.75.
            constraintLayout.setMaxHeight(popupHeight - GetDpToPixel(60));
        }
    }

    /**
     * Clears firstTimeOpeningApp first, so approving privacy again in this session does not reopen
     * the intro. It then shows the paged intro, and the next button moves through pages using
     * GetIntroImageView.
     */
    public void ShowIntro(){
        firstTimeOpeningApp = false;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.intro_popup, null);
        // find the popup views
        final Button nextIntroImageButton = popupView.findViewById(R.id.nextIntroImageButton);
        final ImageView introImageView = popupView.findViewById(R.id.introImageView);
        final ConstraintLayout constraintLayout = popupView.findViewById(R.id.introPopupConstrainLayout);

        // create the popup window
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int popupHeight = (int)(height*.8);
        final PopupWindow popupWindow = new PopupWindow(popupView, (int)(width*.9), popupHeight, false);

        // button click listeners
        nextIntroImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final int[] introImage = GetIntroImageView();
                // Flag 1 marks the last page, where the button becomes Close. Flag 2 on the next
                // tap closes the popup, and the image is still set, to the same last page.
                if(introImage[1] == 1){
                    nextIntroImageButton.setText("Close");
                } else if(introImage[1] == 2){
                    popupWindow.dismiss();
                }
                introImageView.setImageResource(introImage[0]);
            }
        });

        // show the popup window
        popupWindow.showAtLocation(canvasView, Gravity.CENTER, 0, 0);
        constraintLayout.setMaxHeight(popupHeight - GetDpToPixel(60));
        Save();
    }

    /**
     * Returns {drawable, flag} for the next page and advances the counter. Taps 1 to 4 show pages
     * two to five with flag 0, tap 5 shows page six with flag 1, and later taps return page six
     * with flag 2 without moving the counter.
     */
    private int[] GetIntroImageView(){
        int[] output = new int[2];
        switch(introImageViewResource){
            case 1:
                introImageViewResource++;
                output[0] = R.drawable.intro_two;
                output[1] = 0;
                return output;
            case 2:
                introImageViewResource++;
                output[0] = R.drawable.intro_three;
                output[1] = 0;
                return output;
            case 3:
                introImageViewResource++;
                output[0] = R.drawable.intro_four;
                output[1] = 0;
                return output;
            case 4:
                introImageViewResource++;
                output[0] = R.drawable.intro_five;
                output[1] = 0;
                return output;
            case 5:
                introImageViewResource++;
                output[0] = R.drawable.intro_six;
                output[1] = 1;
                return output;
            case 6:
                output[0] = R.drawable.intro_six;
                output[1] = 2;
                return output;
            default:
                output[0] = R.drawable.intro_six;
                output[1] = 2;
                return output;
        }
    }

    /**
     * Scales by the system display density and truncates. For example, 60 dp at density 2.75 gives
     * 165 px.
     */
    private int GetDpToPixel(int dp){
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first. The dialog cannot be cancelled by back or an outside
        // touch, and only Yes passes on to the default handling, which finishes the activity.
        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to exit?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.super.onBackPressed();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }
}
