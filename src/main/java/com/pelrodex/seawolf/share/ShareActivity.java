package com.pelrodex.seawolf.share;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrodex.seawolf.R;
import com.pelrodex.seawolf.SeaWolfActivity;
import com.pelrodex.seawolf.share.gallery.GalleryActivity;
import com.pelrodex.seawolf.tools.Utils;
import com.pelrodex.seawolf.tools.sidebar.SidebarAdapter;
import com.pelrodex.seawolf.tools.sidebar.SidebarView;
import com.pelrodex.seawolf.windmanager.WindManager;
import com.facebook.Session;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.Vector;

/**
 * Activity with a viewpager to share wind information in social networks.
 * There are three different template available (Wind information over a
 * user photo, information text inside a light blue bar, wind information
 * with the wind direction arrow). To manage the sharing, the activity relies on
 * {@link com.pelrodex.seawolf.share.ShareManager}.
 */
public class ShareActivity extends SeaWolfActivity {

    private static final String TAG = ShareActivity.class.getSimpleName();

    private CirclePageIndicator mTitleIndicator;

    private int mDegree;
    private String mPlace;
    private double mSpeed;
    private String mRealWind;
    private String mUnitMeasure;
    private ViewPager mViewPager;
    /**
     * This is the page count and must match the number of frame_share_N layouts.
     */
    private final int mFrameLayoutNumber = 3;
    private LinearLayout mCaptureImageLayout;
    // Layout to switch version while taking a picture
    private LinearLayout mPostCaptureImageLayout;

    private ShareMode mShareMode;
    /**
     * These are switch case labels in onActivityResult. They must differ from each other, from
     * 1982 and from the ShareManager request codes, or the switch does not compile.
     */
    private static final int SELECT_USER_PICTURE_REQUEST_CODE = 1983;
    private static final int SELECT_SEAWOLF_PICTURE_REQUEST_CODE = 1984;
    private ImageView mUserSelectedPicture;
    private ShareManager shareManager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        windManager = WindManager.getInstance(this);

        // Wind informations about location
        mRealWind = windManager.getWindStringFromWeatherApi();
        mSpeed = windManager.getWindSpeedAccordingUnit();
        mDegree = windManager.getDegreeFromWeatherApi(true);
        mPlace = windManager.getPlace();
        mUnitMeasure = windManager.getSpeedUnitString();

        // Setup the view pager
        mViewPager = (ViewPager) findViewById(R.id.layout_pager);
        FramesListAdapter framesAdapter = new FramesListAdapter();
        mViewPager.setAdapter(framesAdapter);
        // A limit of 3 is at least the page count minus one, so all three templates stay
        // instantiated. That lets setPrimaryItem fill every child on each call instead of only the
        // visible one.
        mViewPager.setOffscreenPageLimit(mFrameLayoutNumber);
        mViewPager.setCurrentItem(0);

        // Title Indicator
        mTitleIndicator = (CirclePageIndicator) findViewById(R.id.circles);
        mTitleIndicator.setViewPager(mViewPager);

        // Setup the normal and post capture image layouts (which contain
        // the photo switch toolbars)
        mCaptureImageLayout = (LinearLayout) findViewById(R.id.captureImageLayout);
        mPostCaptureImageLayout = (LinearLayout) findViewById(R.id.postCaptureImageLayout);

        // Setup the callback for shots and pictures
        mShutterCallback = new ShutterCallback() {
            @Override
            public void onShutter() {
                MediaPlayer click = MediaPlayer.create(ShareActivity.this, R.raw.camera_click);
                // The player releases itself once the click sound ends, so nothing else needs to
                // keep a reference to it.
                click.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                click.start();
            }
        };

        mJpegCallback = new PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                try {
                    // Decode the byte array to a bitmap
                    Bitmap pictureBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Some devices have problems while taking pictures in landscape mode, so the rotation is
                    // forced to be in portrait
                    if(pictureBitmap.getWidth() > pictureBitmap.getHeight())
                    {
                        Matrix matrix = new Matrix();

                        matrix.postRotate(90);
                        pictureBitmap = Bitmap.createBitmap(pictureBitmap, 0, 0, pictureBitmap.getWidth(), pictureBitmap.getHeight(), matrix, true);
                    }

                    // Set the image into the Image View in order to see the taken picture
                    mUserSelectedPicture.setImageBitmap(pictureBitmap);
                    mUserSelectedPicture.setVisibility(View.VISIBLE);

                    // Switch the toolbar icon
                    setShareToolbarsVisibility(mPostCaptureImageLayout);
                } catch(OutOfMemoryError e) {
                    Toast.makeText(ShareActivity.this, getString(R.string.memory_error), Toast.LENGTH_SHORT).show();
                }

                // Reset the camera preview in order to be ready take another picture
                if(mCamera != null)
                    mCamera.startPreview();

                isReadyToTakePicture = true;
            }
        };

        // Setup the capture button
        ImageButton captureButton = (ImageButton) findViewById(R.id.pic_capture_button);
        captureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Take the camera picture
                if(mCamera != null && isReadyToTakePicture) {
                    // Cleared before takePicture so a second tap cannot start another capture
                    // while this one is pending. The JPEG callback sets it back.
                    isReadyToTakePicture = false;

                    // Restart the preview before taking the picture
                    mCamera.startPreview();
                    mCamera.takePicture(mShutterCallback, null, mJpegCallback);
                    sendAnalyticsEvent(
                            "Working event",
                            "Button selected",
                            "Take picture",
                            -1L);
                }
            }
        });


        // Setup share button
        ImageButton shareButton = (ImageButton) findViewById(R.id.pic_share_button);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareManager.showMultiShareSelectorDialog();
            }
        });


        // Setup discard picture button
        ImageButton discardButton = (ImageButton) findViewById(R.id.pic_discard_button);
        discardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setShareToolbarsVisibility(mCaptureImageLayout);
                setOverlayViewsVisibility(View.VISIBLE);

                // Discarding also restores the overlay hidden in SEAWOLF_PICTURE_MODE, so every
                // mode returns to the same state.
                mShareMode = ShareMode.NORMAL_MODE;
                cleanAndHideUserSelectedPicture();
            }
        });

        // Setup save picture button
        ImageButton saveButton = (ImageButton) findViewById(R.id.pic_save_button);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean savePictureResult = false;

                // Only NORMAL_MODE and USER_PICTURE_MODE save. They fall through into the default
                // block, which also handles the result, so a failed save keeps the current mode
                // and toolbar. SEAWOLF_PICTURE_MODE is matched directly even though it is listed
                // after default.
                switch (mShareMode) {
                    // In this case the user picked a picture or took it
                    case USER_PICTURE_MODE:
                    case NORMAL_MODE:
                        savePictureResult = shareManager.savePicture();
                        // break statement is avoided on purpose. In that way, the code below will execute also for the NORMAL_MODE and USER_PICTURE_MODE
                    default:
                        if(savePictureResult) {
                            setShareToolbarsVisibility(mCaptureImageLayout);
                            Toast.makeText(ShareActivity.this, "Picture correctly saved!", Toast.LENGTH_SHORT).show();
                            cleanAndHideUserSelectedPicture();
                            // Once saved, the share mode is switched back to NORMAL_MODE
                            mShareMode = ShareMode.NORMAL_MODE;
                        } else {
                            Toast.makeText(ShareActivity.this, "Error while saving picture!", Toast.LENGTH_SHORT).show();
                        }
                        sendAnalyticsEvent(
                                "Working event",
                                "Button selected",
                                "Save picture",
                                -1L);

                        break;
                    // In the SEAWOLF_PICTURE_MODE picture is already saved, so nothing to do
                    case SEAWOLF_PICTURE_MODE:
                        break;
                }
            }
        });

        // Setup pick image button (user)
        ImageButton selectPictureButton = (ImageButton) findViewById(R.id.pic_select_user_image_button);
        selectPictureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(intent, getString(R.string.complete_action_by)),
                        SELECT_USER_PICTURE_REQUEST_CODE);
                sendAnalyticsEvent(
                        "Working event",
                        "Button selected",
                        "User picture selection",
                        -1L);
            }
        });

        // Setup pick image button (Seawolf)
        ImageButton selectSeaWolfPictureButton = (ImageButton) findViewById(R.id.pic_select_old_seawolf_image_button);
        selectSeaWolfPictureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens only when the helper returns false, that is, when no permission
                // alert was shown.
                if(!Utils.showAlertIfPermissionNotGranted(ShareActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    File file = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
                    File[] pictures = file.listFiles();

                    // If gallery isn't initialized or no pics were taken
                    if ((pictures == null) || (pictures != null && pictures.length == 0)) {
                        // Show a message saying that the gallery is empty
                        Toast.makeText(ShareActivity.this, getString(R.string.empty_gallery), Toast.LENGTH_SHORT).show();
                    } else {
                        // Start the gallery activity to pick a SeaWolf picture
                        Intent intent = new Intent(ShareActivity.this, GalleryActivity.class);
                        startActivityForResult(intent, SELECT_SEAWOLF_PICTURE_REQUEST_CODE);
                    }
                }
            }
        });

        // Set before any button can be tapped, so the save switch never sees a null mode.
        mShareMode = ShareMode.NORMAL_MODE;
        // Setup the image view that will be populated when the user will pick a picture. It has to be setup also
        // for taking pictures
        mUserSelectedPicture = (ImageView) findViewById(R.id.selected_picture_preview);

        // Non-pro users get a banner. Pro users instead give the saved frame and toolbar 80% and
        // 20% of the weight.
        if (preferences.getBoolean("PRO_VERSION", Boolean.FALSE) == false) {
            Utils.addBannerLayout(this);
        } else { // PRO VERSION
            RelativeLayout shareSavedFrame = (RelativeLayout) findViewById(R.id.share_saved_frame);
            LinearLayout.LayoutParams shareSavedFrameParam = (LinearLayout.LayoutParams)shareSavedFrame.getLayoutParams();
            shareSavedFrameParam.weight = 0.80f;
            shareSavedFrame.setLayoutParams(shareSavedFrameParam);

            FrameLayout shareToolbarFrame = (FrameLayout) findViewById(R.id.share_toolbar_frame);
            LinearLayout.LayoutParams shareToolbarFrameParam = (LinearLayout.LayoutParams)shareToolbarFrame.getLayoutParams();
            shareToolbarFrameParam.weight = 0.20f;
            shareToolbarFrame.setLayoutParams(shareToolbarFrameParam);

        }

        shareManager = new ShareManager(this);

        // Sidebar setup
        setupSidebar();

        // Ask for permission to access camera
        Utils.showAlertIfPermissionNotGranted(this, Manifest.permission.CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Dispatch on the request code
        switch (requestCode) {
            // Results for this request code go to the active Facebook session, if one exists.
            case 1982:
                // Forward the result to the active Facebook session
                if (Session.getActiveSession() != null) {
                    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
                }
                break;
            case SELECT_USER_PICTURE_REQUEST_CODE:
                if(resultCode == android.app.Activity.RESULT_OK) {
                    if(!Utils.showAlertIfPermissionNotGranted(ShareActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Uri selectedImageUri = data.getData();
                        String selectedImagePath = getPath(selectedImageUri);

                        // If I cannot retrieve path with the former approach, use another one
                        if (selectedImagePath == null) {
                            selectedImagePath = selectedImageUri.getPath();
                        }

                        // decodeFile returns null when the path cannot be decoded. The preview
                        // then shows no image, but the mode still switches to USER_PICTURE_MODE.
                        Bitmap userPicture = BitmapFactory.decodeFile(selectedImagePath);
                        showUserSelectionInPreviewAndSwitchToolbarButtons(userPicture);
                        mShareMode = ShareMode.USER_PICTURE_MODE;
                    }
                }
                break;
            case SELECT_SEAWOLF_PICTURE_REQUEST_CODE:
                if(resultCode == android.app.Activity.RESULT_OK) {
                    String selectedImagePath = data.getStringExtra("SEAWOLF_PICTURE");
                    Bitmap userPicture = BitmapFactory.decodeFile(selectedImagePath);
                    showUserSelectionInPreviewAndSwitchToolbarButtons(userPicture);
                    // Hide the SeaWolf logo, Wind Information and page indicator...the aim is to show
                    // a pure photo
                    setOverlayViewsVisibility(View.GONE);

                    // Since this picture comes from Gallery...it is already saved. No need to save it
                    // again..just notify to SharedManager its existence. In any case, it can be deleted
                    // and another one can be saved
                    shareManager.setPicture(new File(selectedImagePath));

                    mShareMode = ShareMode.SEAWOLF_PICTURE_MODE;
                }
                break;

            case ShareManager.EMAIL_REQUEST_CODE:
            case ShareManager.WHATSAPP_REQUEST_CODE:
                // Delete the temporary shared picture unless it comes from the SeaWolf gallery
                if (mShareMode != ShareMode.SEAWOLF_PICTURE_MODE && shareManager.getPicture() != null
                        && shareManager.getPicture().exists()) {
                    shareManager.getPicture().delete();
                }
                postShareAction();
                break;

        }
    }

    /**
     * Utility method which shows the image passed as first parameter into the Image View displaying users
     * preview selection and switch the toolbar to give title and discard (to avoid overwriting) options
     * @param userSelection - the user selection as bitmap
     */
    private void showUserSelectionInPreviewAndSwitchToolbarButtons(Bitmap userSelection) {
        // Set the image into the Image View and switch the toolbar icon
        ImageView userSelectedPicture = (ImageView) findViewById(R.id.selected_picture_preview);
        userSelectedPicture.setImageBitmap(userSelection);
        userSelectedPicture.setVisibility(View.VISIBLE);
        setShareToolbarsVisibility(mPostCaptureImageLayout);
    }

    /**
     * Utility method which update the visibility of the layer which contains the SeaWolf logo,
     * Wind informations and page indicator.
     *
     * @param visibility - use any of the {@link android.view.View} static constants for the visibility
     */
    private void setOverlayViewsVisibility(int visibility) {
        // mViewPager allows for the wind informations
        mViewPager.setVisibility(visibility);
        // SeaWolf Logo at the top of the viewpager
        View appNameLogo = findViewById(R.id.app_name_logo);
        appNameLogo.setVisibility(visibility);
        // Page indicator (the lines of bullets)
        mTitleIndicator.setVisibility(visibility);
    }

    private CameraPreview mPreview;
    private Camera mCamera;
    private FrameLayout mPreviewFrameLayout;
    private ShutterCallback mShutterCallback;
    private PictureCallback mJpegCallback;
    /**
     * Starts true so the first tap can capture. It is only cleared while a capture is pending.
     */
    protected boolean isReadyToTakePicture = true;

    @Override
    protected void onResume() {
        super.onResume();

        // The instance is fetched again on resume, just as in onCreate.
        windManager = WindManager.getInstance(this);

        // Create our Preview view and set it as the content of our activity.
        // View layout
        mPreviewFrameLayout = (FrameLayout) findViewById(R.id.camera_preview);
        // Get Camera for preview
        getCameraInstance();
        // mCamera may be null here if the camera could not be opened. Only the startPreview call
        // below is guarded.
        mPreview = new CameraPreview(this, mCamera);
        mPreview.setCameraDisplayOrientation(this);
        mPreviewFrameLayout.addView(mPreview);
        if(mCamera != null)
            mCamera.startPreview();


        // A sidebar left open when the activity paused is closed on return.
        if (sidebar.getVisible()) { // Close the sidebar if it is open
            sidebar.slideOut(Boolean.TRUE);
        }
    }

    @Override
    protected void handleNoAdsPurchase() {}

    @Override
    protected void onPause() {
        super.onPause();

        if(mPreview != null) {
            // Because the Camera object is a shared resource, it's very important to release it when the
            // activity is paused.
            mPreviewFrameLayout.removeView(mPreview);
            mPreview.setCamera(null);
        }

        // Release the camera as well
        if (mCamera != null){
            // The camera is released and nulled on every pause. onResume reopens it, and every use
            // checks mCamera for null.
            mCamera.release();
            mCamera = null;
        }
    }

    /** A safe way to get an instance of the Camera object. */
    public void getCameraInstance() {
        // Reset first so a failed open leaves mCamera null rather than holding a released camera.
        mCamera = null;
        try {
            mCamera = Camera.open(0); // attempt to get a Camera instance
        } catch (Exception e) {
            e.printStackTrace();
            // Camera is not available (in use or does not exist)
        }
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences,
            String key) {
    }

    /**
     * Shows the given toolbar and hides the other one.
     *
     * @param toolbar - the LinearLayout that wants to be set as visible
     */
    private void setShareToolbarsVisibility(LinearLayout toolbar) {
        // Both toolbars are hidden first so exactly one is visible, whichever layout is passed in.
        mCaptureImageLayout.setVisibility(View.GONE);
        mPostCaptureImageLayout.setVisibility(View.GONE);

        toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Called when the user comes back to the activity, after
     * having shared/saved the photo.
     */
    void postShareAction() {

        // Reshow the info frame
        setOverlayViewsVisibility(View.VISIBLE);

        // Clean the user selected picture
        cleanAndHideUserSelectedPicture();

        // Set the shareMode back to NORMAL_MODE
        mShareMode = ShareMode.NORMAL_MODE;

        // Hide the photo editing toolbar
        setShareToolbarsVisibility(mCaptureImageLayout);
    }

    /**
     * Get the physical path of Uri through the media store data column; callers fall back
     * to the Uri path when this fails
     * @param uri
     * @return the path of the file if this one can be retrieved, null otherwise
     */
    private String getPath(Uri uri) {

        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        try {
            Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
            // A null cursor makes moveToFirst throw NullPointerException, which is caught and
            // yields null. An empty cursor also yields null.
            if(cursor.moveToFirst()){
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                res = cursor.getString(column_index);
            }

            cursor.close();
        } catch(NullPointerException npe) {
            Log.e(TAG, "Error while getting uri path: " + npe.toString(), npe);
            res = null;
        }
        return res;
    }

    /**
     * Hide the user selected picture, recycle its bitmap and clean its content.
     */
    private void cleanAndHideUserSelectedPicture() {
        // Hide also the user selection preview view
        mUserSelectedPicture.setVisibility(View.GONE);
        // Get current drawable before making it null
        Drawable userSelectedDrawable = mUserSelectedPicture.getDrawable();
        if(userSelectedDrawable != null) {
            Bitmap userSelectedBitmap = ((BitmapDrawable) userSelectedDrawable).getBitmap();
            // Once recycled, the bitmap cannot be drawn again, so the view is cleared right after.
            if (userSelectedBitmap != null)
                userSelectedBitmap.recycle();
        }
        mUserSelectedPicture.setImageBitmap(null);
    }

    /**
     * Allow to save the picture (which is ready for saving only on
     * NORMAL_MODE and USER_PICTURE_MODE)
     */
    void shouldSavePicture() {
        // SEAWOLF_PICTURE_MODE is skipped because that picture is already on disk. Unlike the save
        // button, the save result is ignored here.
        switch(mShareMode) {
            case NORMAL_MODE:
            case USER_PICTURE_MODE:
                // Save the image to file
                shareManager.savePicture();

                setShareToolbarsVisibility(mCaptureImageLayout);
                break;
        }
    }

    @Override
    protected void setupSidebar() {
        sidebar = (SidebarView) findViewById(R.id.sidebar_view);

        // Build up entries
        Vector<String> menuEntries = new Vector<String>();

        // Switch the text into sidebar
        String windMeasureEntry;
        // With the preference unset it defaults to true, which selects the show_kts label.
        if (preferences.getBoolean("kmOrKts", true)) {
            windMeasureEntry = getString(R.string.show_kts);
        } else {
            windMeasureEntry = getString(R.string.show_km);
        }
        menuEntries.add(windMeasureEntry);

        sidebar.addLoginEntries(menuEntries, false);

        // Set the adapter and the onClick method on the items
        View.OnClickListener menuEntriesClickListener = new OnClickListener() {
            public void onClick(View v) {

                sendAnalyticsEvent(
                        "Menu",
                        TAG,
                        "Show menu",
                        -1L);

                sidebar.slideOut(Boolean.FALSE);

                if (v.getTag().equals(getString(R.string.show_kts)) ||
                        v.getTag().equals(getString(R.string.show_km))) {
                    windManager.toggleSpeedUnit(ShareActivity.this);

                    // Update local class attributes for speed and measure
                    mSpeed = windManager.getWindSpeedAccordingUnit();
                    mUnitMeasure = windManager.getSpeedUnitString();

                    // Request a new layout to refresh the frames
                    mViewPager.requestLayout();
                }

                // Menage login entry
                sidebar.menageLoginEntries(v, ShareActivity.this);

                // Notify change
                setupSidebar();

            }
        };
        SidebarAdapter adapter = new SidebarAdapter(this, menuEntries, menuEntriesClickListener);

        sidebar.setListViewAdapter(adapter);

        // Anchor the switch
        View switchAnchor = findViewById(R.id.share_toolbar_frame);
        sidebar.setSwitchAnchor(switchAnchor, RelativeLayout.CENTER_IN_PARENT);
    }

    @Override
    public ShareManager getShareManager() {
        return this.shareManager;
    }

    /**
     * Returns NORMAL_MODE until a picture is taken or picked, and again after a discard, save or
     * share.
     */
    public ShareMode getShareMode() {
        return this.mShareMode;
    }

    private class FramesListAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mFrameLayoutNumber;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The layout name is built from the position, so a frame_share_N layout must exist for
            // every N below mFrameLayoutNumber. A missing one resolves to id 0 and inflating it
            // fails.
            int layoutID = getResources().getIdentifier("frame_share_" + position, "layout", getPackageName());
            RelativeLayout newView = (RelativeLayout) getLayoutInflater().inflate(layoutID, null);
            ((ViewPager) container).addView(newView, ((ViewPager) container).getChildCount() <= position ? ((ViewPager) container).getChildCount() : position);

            return newView;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Create and format the string that represents the wind speed
            // This string contains the wind speed and the current unit of measure
            try {
                String speedTextString = mSpeed + " " + mUnitMeasure;
                int pointIndex = speedTextString.indexOf('.');
                int unitMeasureIndex = speedTextString.indexOf('k');

                SpannableString speedTextSpannable = new SpannableString(speedTextString);
                // Example: mSpeed 12.5 with unit "kts" gives "12.5 kts", so pointIndex is 2 and
                // unitMeasureIndex is 5. The ".5" (2 to 4) is drawn at 0.66 size and " kts" (4 to
                // 8) at 0.33. If the string has no '.' or no 'k', indexOf returns -1 and setSpan
                // throws IndexOutOfBoundsException, which is caught below.
                speedTextSpannable.setSpan(new RelativeSizeSpan(0.66f), pointIndex, unitMeasureIndex - 1, 0);
                speedTextSpannable.setSpan(new RelativeSizeSpan(0.33f), unitMeasureIndex - 1, speedTextString.length(), 0);

                ((TextView) ((ViewPager) container).getChildAt(0).findViewById(R.id.wind_text_layout0)).setText(mRealWind);
                ((TextView) ((ViewPager) container).getChildAt(0).findViewById(R.id.speed_text_layout0)).setText(speedTextSpannable);
                ((TextView) ((ViewPager) container).getChildAt(0).findViewById(R.id.place_text_layout0)).setText(mPlace);

                /* Get the properly formatted day, month and time
                 * out[0] = day
                 * out[1] = month
                 * out[2] = time
                 */
                String[] out = windManager.getLiteralDateFormat(System.currentTimeMillis());

                ((TextView) ((ViewPager) container).getChildAt(0).findViewById(R.id.day_text_layout0)).setText(out[0]);
                ((TextView) ((ViewPager) container).getChildAt(0).findViewById(R.id.mounth_text_layout0)).setText(out[1]);
                ((TextView) ((ViewPager) container).getChildAt(0).findViewById(R.id.hour_text_layout0)).setText(out[2]);

                ((TextView) ((ViewPager) container).getChildAt(1).findViewById(R.id.speed_text_layout1)).setText(speedTextSpannable);

                ((Button) ((ViewPager) container).getChildAt(1).findViewById(R.id.light_blu_bar_text_layout1)).setText(mRealWind + " - " + mPlace + " - " + out[0] + " " + out[1]);

                ((ImageView) ((ViewPager) container).getChildAt(2).findViewById(R.id.degree_image_layout2)).setImageBitmap(Utils.rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.share_wind_direction_arrow), mDegree));
                ((TextView) ((ViewPager) container).getChildAt(2).findViewById(R.id.wind_text_layout2)).setText(mRealWind);
                ((TextView) ((ViewPager) container).getChildAt(2).findViewById(R.id.speed_text_layout2)).setText(speedTextSpannable);
                ((TextView) ((ViewPager) container).getChildAt(2).findViewById(R.id.place_text_layout2)).setText(mPlace);
                ((TextView) ((ViewPager) container).getChildAt(2).findViewById(R.id.date_text_layout2)).setText(out[0] + " " + out[1] + ", " + out[2]);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString(), e);
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, e.toString(), e);
            }
            // The base call comes after the texts are filled, whether or not filling failed.
            super.setPrimaryItem(container, position, object);
        }

    }

    public enum ShareMode {
        NORMAL_MODE, USER_PICTURE_MODE, SEAWOLF_PICTURE_MODE
    }
}
