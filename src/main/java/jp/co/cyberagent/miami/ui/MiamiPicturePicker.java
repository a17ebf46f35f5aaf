/*
 * Builds a full-screen image picker overlay on top of the activity's decor view, lets the user
 * browse device images grouped by MediaStore bucket, frame one in a zoomable square preview, and
 * returns a JPEG file path to native code through onPickImage, or signals onClosePickImage on
 * Cancel or Back, both posted with MiamiHelper.runOnGLThread. The constructor and deleteView block
 * their calling thread until the UI thread has finished their work; the other public setters and
 * actions post to the UI thread. Albums and assets are queried from MediaStore when the picker
 * first opens, when the album changes and on refresh, while preview bitmaps load on a background
 * thread and are dropped if the selection changed meanwhile. The bucket id of the album last
 * committed is kept in the default SharedPreferences so a later picker reopens that album. The
 * isLaunched and isLaunchedAssetGroupListView flags, together with a lock, make repeated show and
 * hide calls no-ops.
 */
package jp.co.cyberagent.miami.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.squareup.picasso.Picasso;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.miami.LifeCycleListener;
import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.MiamiLifeCycleHandler;
import jp.co.cyberagent.miami.R;
import jp.co.cyberagent.miami.adapter.MiamiAssetGroupListAdapter;
import jp.co.cyberagent.miami.adapter.MiamiPictureThumbnailAdapter;
import jp.co.cyberagent.miami.data.Asset;
import jp.co.cyberagent.miami.data.AssetGroup;
import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;
import jp.co.cyberagent.miami.widget.MiamiPointer;
import jp.co.cyberagent.miami.widget.PhotoSelectDeniedDialogFragment;
import jp.co.cyberagent.miami.widget.RuleOfThirdIndicatorView;

import org.apache.commons.lang3.StringUtils;

public class MiamiPicturePicker
        implements MiamiPointer, OnClickListener, OnItemClickListener, OnTouchListener, OnKeyListener, LifeCycleListener {

    /**
     * Shared logger; used only for interrupted waits and I/O failures, which are logged and then
     * swallowed.
     */
    private static final MiamiLogger log = LoggerFactory.getGeneral(MiamiPicturePicker.class);

    /**
     * Preference key holding the bucket id of the committed album; read by getCurrentAssetGroup
     * and written by setCurrentAssetGroup and getDefaultAssetGroup.
     */
    private static final String CURRENT_BUCKET_ID_KEY = "jp.co.cyberagent.miami.MiamiPicturePicker.CURRENT_BUCKET_ID_KEY";
    /**
     * Side length in pixels of the square JPEG exported when trimming is on; the preview snapshot
     * is resized toward 640x640, and asyncSetImageStep2 also uses 640 as the size below which an
     * image is treated as small.
     */
    private static final int TRIMMING_WIDTH = 640;
    private static final int TRIMMING_HEIGHT = 640;
    /**
     * Upper bound for the longer side of the exported image when trimming is off, e.g. a 4096x3072
     * photo is scaled by 2048/4096 = 0.5 to 2048x1536.
     */
    private static final int RESOLUTION_MAX = 2048;

    /**
     * Handle received from native code and passed back unchanged to onPickImage and
     * onClosePickImage through getPointer.
     */
    private long miamiPointer;
    private Activity activity;
    private LinearLayout rootView;
    private LinearLayout assetGroupList;
    /**
     * True from a successful showPicker until hidePicker starts; compareAndSet on it turns a
     * second show or hide into a no-op.
     */
    private AtomicBoolean isLaunched = new AtomicBoolean(false);
    /**
     * True while the album list overlay is attached; it is cleared only when the hide animation
     * ends, so showPicker and hidePicker return early for that whole time.
     */
    private AtomicBoolean isLaunchedAssetGroupListView = new AtomicBoolean(false);
    /**
     * Guards the checks and flag changes in showPicker and hidePicker so the two never interleave.
     */
    private Lock lock = new ReentrantLock();
    private List<AssetGroup> assetGroups;
    /**
     * Volatile because the background loader in asyncSetImage reads this list to test whether its
     * asset is still the selected one while the UI thread may replace it on an album change.
     */
    private volatile List<Asset> assets;
    private SubsamplingScaleImageView preview;
    private LinearLayout assetGroupNameContainer;
    /**
     * Album committed by Enter, Cancel, or the stored preference; initGrid compares it with
     * selectedAssetGroup to decide whether the grid must be reloaded.
     */
    private AssetGroup currentAssetGroup;
    /**
     * Album currently browsed in the grid; it stays null until the first initGrid or
     * updateWithAlbum sets it.
     */
    private AssetGroup selectedAssetGroup;
    /**
     * Grid position committed by Enter and restored in the grid and preview the next time the
     * picker opens.
     */
    private int currentIndex;
    /**
     * Position of the image shown or loading in the preview; setImage sets it before the load
     * starts, and the loader compares against it to detect stale results.
     */
    private int selectedIndex;
    /**
     * Preview zoom center and scale captured on Enter and re-applied after the image loads on the
     * next show; a null center leaves the preview at its default crop.
     */
    private PointF currentCenter = null;
    private float currentScale = 1.0f;
    /**
     * Toggle state for taps on the album header: false opens the album list, true closes it.
     */
    private boolean isShownAssetGroupList;
    /**
     * Gate for Enter, Cancel and the touch indicator; cleared while an image loads or an overlay
     * animates, and set again when a preview image is displayed or the album-list animation
     * finishes.
     */
    private boolean isEnterable;
    private boolean isTouching;
    /**
     * Once any image has been exported, Cancel no longer overwrites the stored album with the
     * browsed one.
     */
    private boolean isImageExported;
    /**
     * Set by the caller; the next showPicker reloads the albums through refreshAssets and resets
     * it to false.
     */
    private boolean isNeedRefresh;
    private Button enterButton;
    private Button cancelButton;
    private TextView cancelButtonText;
    private TextView headerDisclosure;
    /**
     * Key returned by MiamiLifeCycleHandler.addListener in init and used by deleteView to
     * unregister; -1 until init runs.
     */
    private int handlerKey = -1;
    private RuleOfThirdIndicatorView ruleOfThirdIndicatorView;
    /**
     * Bucket display name preferred when no stored bucket id matches any album.
     */
    private String defaultAssetGroupName;
    /**
     * JPEG quality passed to Bitmap.compress in saveImage; 100 by default and clamped to 0..100 by
     * the setter.
     */
    private int jpegCompressionQuality;
    /**
     * Makes the first showPicker query MediaStore; it becomes true only if at least one album was
     * found, so with no albums each show queries again.
     */
    private boolean isInitialAssetLoaded;
    /**
     * Selects between exporting the framed preview snapshot and exporting the whole image; when
     * false the preview container is hidden.
     */
    private boolean isTrimmingEnable;
    private ListView assetGroupListView;
    /**
     * Title, message and button text for the alert shown when Picasso fails to load a preview;
     * null until the setters are called.
     */
    private String loadImageErrorAlertTitle;
    private String loadImageErrorAlertMessage;
    private String loadImageErrorAlertCloseButtonTitle;

    /**
     * Stores the pointer and activity, sets defaults, then runs init on the UI thread and waits on
     * the latch so the views exist when the constructor returns. Called from the UI thread,
     * runOnUiThread runs init at once and the latch is already zero. An interrupt only logs a
     * warning and returns, possibly before init has run.
     */
    public MiamiPicturePicker(long pointer, String defaultAssetGroupName) {
        miamiPointer = pointer;
        activity = ClayHelper.getActivity();
        assetGroups = new ArrayList<>();
        currentIndex = 0;
        selectedIndex = 0;
        isShownAssetGroupList = false;
        isEnterable = false;
        isTouching = false;
        isImageExported = false;
        isNeedRefresh = false;
        this.defaultAssetGroupName = defaultAssetGroupName;
        jpegCompressionQuality = 100;
        isInitialAssetLoaded = false;
        isTrimmingEnable = true;

        final MiamiPicturePicker thiz = this;
        final CountDownLatch latch = new CountDownLatch(1);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thiz.init();
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.warning(e.getMessage());
        }
    }

    /**
     * Inflates the picker layout, sizes it to the window below the status bar, wires every
     * listener to this object, attaches it invisibly to the decor view and registers for lifecycle
     * events. The album list layout is inflated here but is attached to the decor view only by
     * showAssetGroupList.
     */
    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings("deprecation")
    private void init() {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Create root view
        rootView = (LinearLayout) inflater.inflate(R.layout.picture_picker, null);
        // Consumes every touch on the overlay background so taps never reach the views beneath it;
        // child views still receive their own touches first.
        rootView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        int winHeight = MiamiHelper.getWinHeight();
        int statusBarHeight = MiamiHelper.getStatusBarHeight();
        // The overlay fills the window except the status bar, e.g. a 1920 px window with a 72 px
        // status bar gives a 1848 px overlay with a 72 px top margin; the album list reuses these
        // params.
        params.height = winHeight - statusBarHeight;
        params.setMargins(0, statusBarHeight, 0, 0);
        rootView.setLayoutParams(params);
        // Root must be focusable so Back reaches onKey while showPicker has requested focus on it.
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);
        rootView.setOnKeyListener(this);

        // Enter button
        enterButton = rootView.findViewById(R.id.picture_picker_enter);
        enterButton.setOnClickListener(this);

        // Cancel button
        cancelButton = rootView.findViewById(R.id.picture_picker_cancel);
        cancelButton.setOnClickListener(this);
        cancelButtonText = rootView.findViewById(R.id.picture_picker_cancel_text);
        cancelButtonText.setTypeface(MiamiHelper.getMiamiFont());

        // Header text
        headerDisclosure = rootView.findViewById(R.id.picture_picker_disclosure);
        headerDisclosure.setTypeface(MiamiHelper.getMiamiFont());

        // Asset group button
        assetGroupNameContainer = rootView.findViewById(R.id.picture_picker_assetgroup_name_container);
        assetGroupNameContainer.setOnClickListener(this);

        // Preview
        int winWidth = MiamiHelper.getWinWidth();
        FrameLayout previewContainer = rootView.findViewById(R.id.picture_picker_preview_container);
        // Square preview container as wide as the window, e.g. 1080x1080 on a 1080 px screen; the
        // preview width later sets the decode size in getBitmap and the zoom limit in
        // asyncSetImageStep2.
        previewContainer.setLayoutParams(new FrameLayout.LayoutParams(winWidth, winWidth));
        preview = rootView.findViewById(R.id.picture_picker_preview);
        preview.setFocusable(true);
        preview.setFocusableInTouchMode(true);
        // Touches on the preview drive the rule-of-thirds indicator; showPicker removes this
        // listener when there is no media.
        preview.setOnTouchListener(this);
        preview.setOnKeyListener(this);

        // Rule of third indicator
        ruleOfThirdIndicatorView = rootView.findViewById(R.id.thumbnail_rule_of_third_indicator);
        ruleOfThirdIndicatorView.setVisibility(View.GONE);

        // Progress
        ProgressBar progress = rootView.findViewById(R.id.thumbnail_progress);
        progress.setVisibility(View.GONE);

        // Thumbnail grid
        GridView thumbnailGrid = rootView.findViewById(R.id.picture_picker_thumbnail_grid);
        thumbnailGrid.setOnItemClickListener(this);

        // Create asset group list view
        assetGroupList = (LinearLayout) inflater.inflate(R.layout.asset_group_list, null);
        assetGroupList.setLayoutParams(params);
        assetGroupListView = assetGroupList.findViewById(R.id.assetgroup_list);
        assetGroupListView.setFocusable(true);
        assetGroupListView.setFocusableInTouchMode(true);
        assetGroupListView.setOnItemClickListener(this);
        assetGroupListView.setOnKeyListener(this);

        // Stays attached but invisible between shows; showPicker and hidePicker only toggle
        // visibility and animate.
        rootView.setVisibility(View.INVISIBLE);
        ((ViewGroup) getActivity().getWindow().getDecorView().getRootView()).addView(rootView);

        // Register life cycle event handler
        handlerKey = MiamiLifeCycleHandler.getInstance().addListener(this);
    }

    /**
     * Queries all albums, picks the committed one from preferences, loads its assets and fills the
     * album header and list adapter. With no albums it returns before assigning assets, leaving it
     * null; initGrid tests assetGroups.isEmpty() first, so that null list is not read there.
     */
    private void loadInitialAssets() {
        assetGroups = loadAssetGroup();
        if (assetGroups.size() < 1) {
            return;
        }
        currentAssetGroup = getCurrentAssetGroup(assetGroups);
        assets = loadAsset(currentAssetGroup);

        // Set asset group list
        TextView assetGroupName = rootView.findViewById(R.id.picture_picker_asset_group_name);
        assetGroupName.setText(currentAssetGroup.getBucketName());
        MiamiAssetGroupListAdapter assetGroupAdapter = new MiamiAssetGroupListAdapter(getActivity());
        assetGroupAdapter.setSelectedBucketId(currentAssetGroup.getBucketId());
        assetGroupAdapter.setItems(assetGroups);
        assetGroupListView.setAdapter(assetGroupAdapter);

        isInitialAssetLoaded = true;
    }

    /**
     * Blocks the caller until the UI thread has hidden the picker, unregistered the lifecycle
     * listener and cleared the thumbnail cache; the overlay view itself stays attached. The
     * adapter is null if the grid was never filled, so the cache clear is skipped then.
     */
    public void deleteView() {
        final CountDownLatch latch = new CountDownLatch(1);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hidePicker();
                MiamiLifeCycleHandler.getInstance().removeListener(handlerKey);
                GridView gridView = rootView.findViewById(R.id.picture_picker_thumbnail_grid);
                MiamiPictureThumbnailAdapter adapter = (MiamiPictureThumbnailAdapter) gridView.getAdapter();
                if (Objects.nonNull(adapter)) {
                    adapter.clearCache();
                }
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            log.warning(e.getMessage());
        }
    }

    /**
     * Bounds a value to [min, max], e.g. clamp(120, 0, 100) = 100 and clamp(-5, 0, 100) = 0.
     */
    private int clamp(int val, int min, int max) {
        return Math.max(min, Math.min(max, val));
    }

    public void setJpegCompressionQuality(int jpegCompressionQuality) {
        this.jpegCompressionQuality = clamp(jpegCompressionQuality, 0, 100);
    }

    /**
     * On API levels below 33 the picker needs READ_EXTERNAL_STORAGE, from 33 on READ_MEDIA_IMAGES.
     * If granted it opens at once; otherwise Dexter asks, opening the picker on grant or showing
     * the denial dialog fragment on refusal, in which case the picker stays hidden.
     */
    public void show() {
        final MiamiPicturePicker thiz = this;
        getActivity().runOnUiThread(new Runnable() {
            @SuppressLint("InlinedApi")
            @Override
            public void run() {
                String permission;
                if (Build.VERSION.SDK_INT < 33) {
                    permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                } else {
                    permission = Manifest.permission.READ_MEDIA_IMAGES;
                }
                if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
                    showPicker();
                } else {
                    Dexter.withActivity(thiz.getActivity()).withPermission(permission)
                            .withListener(new BasePermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse granted) {
                                    thiz.showPicker();
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    PhotoSelectDeniedDialogFragment fragment = new PhotoSelectDeniedDialogFragment();
                                    fragment.show(thiz.getActivity().getFragmentManager(), "photo-select-denied");
                                }
                            }).check();
                }
            }
        });
    }

    /**
     * Hides the picker without notifying native code, unlike Back and Cancel; the isLaunched check
     * only skips posting, and hidePicker checks again on the UI thread.
     */
    public void remove() {
        if (!isLaunched.get()) {
            return;
        }

        final MiamiPicturePicker thiz = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thiz.hidePicker();
            }
        });
    }

    /**
     * Follows isLaunched, which flips to false when the hide animation starts, so this already
     * reports false while the overlay is still fading out.
     */
    public boolean isShown() {
        return isLaunched.get();
    }

    public void setEnterButtonTitle(final String title) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enterButton.setText(title);
            }
        });
    }

    /**
     * Only read by the next showPicker, which then calls refreshAssets.
     */
    public void setIsNeedRefresh(boolean isNeedRefresh) {
        this.isNeedRefresh = isNeedRefresh;
    }

    public void setLoadImageErrorAlertTitle(String text) {
        this.loadImageErrorAlertTitle = text;
    }

    public void setLoadImageErrorAlertMessage(String text) {
        this.loadImageErrorAlertMessage = text;
    }

    public void setLoadImageErrorAlertCloseButtonTitle(String text) {
        this.loadImageErrorAlertCloseButtonTitle = text;
    }

    /**
     * Clears the saved position and zoom, re-queries albums, rebuilds the album adapter, resolves
     * the committed album from preferences and switches the grid to it. updateWithAlbum reloads
     * only when that album differs from selectedAssetGroup; otherwise the loaded assets remain.
     * With no albums it returns before isNeedRefresh is reset, so the next show retries.
     */
    private void refreshAssets() {
        currentIndex = 0;
        selectedIndex = 0;
        currentCenter = null;
        currentScale = 1.0f;

        assetGroups = loadAssetGroup();
        if (assetGroups.size() < 1) {
            return;
        }

        // Set asset group
        MiamiAssetGroupListAdapter assetGroupAdapter = new MiamiAssetGroupListAdapter(getActivity());
        assetGroupAdapter.setSelectedBucketId(currentAssetGroup.getBucketId());
        assetGroupAdapter.setItems(assetGroups);
        assetGroupListView.setAdapter(assetGroupAdapter);
        assetGroupListView.invalidate();

        currentAssetGroup = getCurrentAssetGroup(assetGroups);
        for (int index = 0; index < assetGroups.size(); ++index) {
            AssetGroup assetGroup = assetGroups.get(index);
            if (currentAssetGroup.equals(assetGroup)) {
                updateWithAlbum(index);
                break;
            }
        }
        isNeedRefresh = false;
    }

    /**
     * Searches the current album list on the caller's thread for the first album whose display
     * name equals bucketName; as the list is sorted by image count, duplicates resolve to the
     * largest. Empty or null names and names with no match do nothing; a match is switched to on
     * the UI thread.
     */
    public void openAlbumWithName(String bucketName) {
        if (StringUtils.isEmpty(bucketName)) {
            return;
        }
        int index = -1;
        for (int i = 0; i < assetGroups.size(); i++) {
            AssetGroup assetGroup = assetGroups.get(i);
            if (bucketName.equals(assetGroup.getBucketName())) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return;
        }
        final MiamiPicturePicker thiz = this;
        final int albumIndex = index;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thiz.updateWithAlbum(albumIndex);
            }
        });
    }

    /**
     * The flag changes at once on the caller's thread, so the next saveImage already uses it,
     * while the container visibility update is posted to the UI thread.
     */
    public void setTrimmingEnable(boolean isTrimmingEnable) {
        this.isTrimmingEnable = isTrimmingEnable;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updatePreviewContainerVisibility();
            }
        });
    }

    /**
     * With trimming off the preview container is GONE, so the grid alone is shown and Enter
     * exports the whole selected image.
     */
    private void updatePreviewContainerVisibility() {
        FrameLayout previewContainer = rootView.findViewById(R.id.picture_picker_preview_container);
        if (isTrimmingEnable) {
            previewContainer.setVisibility(View.VISIBLE);
        } else {
            previewContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public long getPointer() {
        return miamiPointer;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    /*****************************************************************
     *                        LifeCycleListener
     *****************************************************************/
    @Override
    public void onCreate() {
    }

    /**
     * Each lifecycle callback here is empty, so registration with MiamiLifeCycleHandler does not
     * change the picker's state.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onDestroy() {
    }

    /*****************************************************************
     *                         Event Handlers
     *****************************************************************/
    @Override
    public void onClick(View view) {
        // Every click plays the tap sound first, then dispatches by comparing the clicked view
        // with the three stored views.
        MiamiHelper.playTapSE();
        if (view.equals(enterButton)) {
            onClickEnter();
        } else if (view.equals(cancelButton)) {
            onClickCancel();
        } else if (view.equals(assetGroupNameContainer)) {
            toggleAssetGroupList();
        }
    }

    /**
     * Both the thumbnail grid and the album list report item clicks here; the parent view decides
     * which handler runs.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        MiamiHelper.playTapSE();
        if (parent.equals(rootView.findViewById(R.id.picture_picker_thumbnail_grid))) {
            onItemClickThumbnailGrid(parent, itemView, position, id);
        }
        if (parent.equals(assetGroupListView)) {
            onItemClickAssetGroupList(parent, itemView, position, id);
        }
    }

    /**
     * Shows the rule-of-thirds overlay while a finger is down on the preview and hides it on
     * release; ignored while isEnterable is false. Returning false leaves the event to the
     * preview's own pan and zoom handling.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!isEnterable) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isTouching = true;
            showRuleOfThirdIndicatorView();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            isTouching = false;
            hideRuleOfThirdIndicatorView();
        }
        return false;
    }

    /**
     * Handles only Back: non-UP actions are consumed so the press does not reach other views, and
     * the action runs on UP. With focus on the visible root it closes the picker and notifies
     * native code; with focus on the album list it closes only the list. Any other Back is
     * consumed with no effect.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }
        MiamiHelper.playTapSE();
        if (isLaunched.get() && rootView.equals(v)) {
            hidePicker();
            callClosePickImageOnGLThread();
            return true;
        }
        if (isLaunchedAssetGroupListView.get() && assetGroupListView.equals(v)) {
            hideAssetGroupList(false);
        }
        return true;
    }

    /*****************************************************************
     *                            Show/Hide
     *****************************************************************/
    private void showPicker() {
        // Loads albums once, refreshes the grid and preview, then under the lock marks the picker
        // launched and animates it in. initGrid runs before the locked checks, so it also runs
        // when the album list blocks the launch.
        if (isLaunched.get()) {
            return;
        }

        if (!isInitialAssetLoaded) {
            loadInitialAssets();
        }

        initGrid();

        // Acquire lock
        lock.lock();
        try {
            // Return if asset group list view is shown
            if (isLaunchedAssetGroupListView.get()) {
                return;
            }
            // Return if already launched
            if (!isLaunched.compareAndSet(false, true)) {
                return;
            }

            isEnterable = true;
            // Enter is enabled only when there is at least one album and one asset to export.
            enterButton.setEnabled(!isMediaEmpty());
            // When media was empty, change title, hide disclosure and show the empty message
            if (isMediaEmpty()) {
                TextView assetGroupName = rootView.findViewById(R.id.picture_picker_asset_group_name);
                assetGroupName.setText(MiamiHelper.getString(R.string.picture));
                headerDisclosure.setVisibility(FrameLayout.INVISIBLE);
                View emptyMessage = rootView.findViewById(R.id.picture_picker_empty_message);
                emptyMessage.setVisibility(FrameLayout.VISIBLE);
                preview.setOnTouchListener(null);
            } else {
                headerDisclosure.setVisibility(FrameLayout.VISIBLE);
                View emptyMessage = rootView.findViewById(R.id.picture_picker_empty_message);
                emptyMessage.setVisibility(FrameLayout.INVISIBLE);
                preview.setOnTouchListener(this);
            }

            updatePreviewContainerVisibility();

            rootView.setVisibility(View.VISIBLE);
            // Focus on the root lets onKey receive Back for this overlay.
            rootView.requestFocus();
            Animation showAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.show_modal);
            rootView.startAnimation(showAnim);

            // Refresh runs after initGrid already set up the grid from the old lists, and it
            // resets the saved index and zoom.
            if (isNeedRefresh) {
                refreshAssets();
            }
        } finally {
            // Unlock
            lock.unlock();
        }
    }

    /**
     * Fills the grid and preview for the committed album and position. It reloads assets and
     * builds a new thumbnail adapter only when currentAssetGroup differs from selectedAssetGroup,
     * e.g. on the first show, when selectedAssetGroup is still null and equals returns false per
     * its contract. It then scrolls to currentIndex and loads that image, re-applying the saved
     * zoom once loaded.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initGrid() {
        // Hide the thumbnail grid when there is nothing to show
        if (assetGroups.isEmpty() || assets.isEmpty()) {
            // No albums, or an album with no loadable assets, leaves the grid hidden and the
            // preview untouched.
            GridView gridView = rootView.findViewById(R.id.picture_picker_thumbnail_grid);
            gridView.setVisibility(View.INVISIBLE);
            return;
        }

        // Reset adapter
        GridView gridView = rootView.findViewById(R.id.picture_picker_thumbnail_grid);
        gridView.setVisibility(View.VISIBLE);
        if (!currentAssetGroup.equals(selectedAssetGroup)) {
            assets = loadAsset(currentAssetGroup);
            selectedAssetGroup = currentAssetGroup;
            // Set album name
            TextView assetGroupName = rootView.findViewById(R.id.picture_picker_asset_group_name);
            assetGroupName.setText(selectedAssetGroup.getBucketName());
            // Set asset group list
            MiamiAssetGroupListAdapter assetGroupAdapter = (MiamiAssetGroupListAdapter) assetGroupListView.getAdapter();
            assetGroupAdapter.setSelectedBucketId(selectedAssetGroup.getBucketId());
            assetGroupListView.setSelection(assetGroups.indexOf(selectedAssetGroup));
            assetGroupListView.deferNotifyDataSetChanged();
            MiamiPictureThumbnailAdapter adapter = new MiamiPictureThumbnailAdapter(getActivity());
            adapter.setItems(assets);
            adapter.setCurrentIndex(currentIndex);
            // Both the new adapter's cache and the replaced adapter's cache are cleared before the
            // swap.
            adapter.clearCache();
            GridView grid = rootView.findViewById(R.id.picture_picker_thumbnail_grid);
            MiamiPictureThumbnailAdapter thumbnailAdapter = (MiamiPictureThumbnailAdapter) grid.getAdapter();
            if (Objects.nonNull(thumbnailAdapter)) {
                thumbnailAdapter.clearCache();
            }
            grid.setAdapter(adapter);
            grid.deferNotifyDataSetChanged();
        }

        GridView grid = rootView.findViewById(R.id.picture_picker_thumbnail_grid);
        MiamiPictureThumbnailAdapter adapter = (MiamiPictureThumbnailAdapter) grid.getAdapter();
        // Restores the grid highlight and scroll position to the last committed index, 0 before
        // any Enter.
        adapter.setCurrentIndex(currentIndex);
        grid.setSelection(currentIndex);

        grid.smoothScrollToPosition(currentIndex);

        // Show current image
        setImage(currentIndex, new OnSetImageCallback() {
            @Override
            public void onLoadImage() {
                if (Objects.nonNull(currentCenter)) {
                    preview.setScaleAndCenter(currentScale, currentCenter);
                }
            }
        });

        grid.invalidateViews();
    }

    /**
     * Under the lock, does nothing while the album list is up or the picker is not launched;
     * otherwise clears isLaunched at once and hides the root only when the hide animation ends,
     * then gives focus back to the GL surface view. Callers that must inform native code call
     * callClosePickImageOnGLThread themselves.
     */
    @SuppressWarnings("deprecation")
    private void hidePicker() {
        lock.lock();
        try {
            if (isLaunchedAssetGroupListView.get()) {
                return;
            }
            if (!isLaunched.compareAndSet(true, false)) {
                return;
            }

            Animation hideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_modal);
            hideAnim.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    rootView.setVisibility(View.INVISIBLE);
                    MiamiHelper.getGLSurfaceView().requestFocus();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            rootView.startAnimation(hideAnim);
        } finally {
            lock.unlock();
        }
    }

    /**
     * With trimming on it snapshots what the square preview shows, including the user's pan and
     * zoom, and resizes it toward 640x640; with trimming off it decodes the selected image from
     * its content URI and caps its longer side at 2048. The bitmap is written as JPEG to the cache
     * directory and the path is returned, or an empty string if no bitmap was produced or writing
     * failed.
     */
    private String saveImage() {
        Bitmap bitmap = null;
        if (isTrimmingEnable) {
            preview.setDrawingCacheEnabled(true);
            bitmap = MiamiHelper.resize(preview.getDrawingCache(), TRIMMING_WIDTH, TRIMMING_HEIGHT);
            // A snapshot narrower than 640 px is centered on a white 640x640 canvas by addFrame.
            if (Objects.nonNull(bitmap) && bitmap.getWidth() < TRIMMING_WIDTH) {
                bitmap = addFrame(bitmap);
            }
            // The drawing cache is turned off again once the snapshot has been copied by the
            // resize.
            preview.setDrawingCacheEnabled(false);
        } else {
            Uri uri = assets.get(currentIndex).getContentUri();
            try (InputStream inputStream = getActivity().getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(inputStream);
                // A failed decode counts as 0x0, which skips the resize and leads to the
                // empty-string return below.
                int width = Objects.isNull(bitmap) ? 0 : bitmap.getWidth();
                int height = Objects.isNull(bitmap) ? 0 : bitmap.getHeight();
                if (width > RESOLUTION_MAX || height > RESOLUTION_MAX) {
                    // The ratio uses the longer side, e.g. 3000x4000 gives 2048/4000 = 0.512 and a
                    // 1536x2048 result.
                    float widthResizeRatio = (float) RESOLUTION_MAX / (width > height ? width : height);
                    bitmap = MiamiHelper.resize(bitmap, (int) (width * widthResizeRatio), (int) (height * widthResizeRatio));
                }
            } catch (IOException e) {
                log.error(e.getMessage());
            }
        }

        if (Objects.isNull(bitmap)) {
            return "";
        }

        String cachePath = ClayHelper.getCachePath();
        // The file name is fixed, so each export overwrites the previous one in the cache
        // directory.
        String fileName = cachePath + "/tmp.jpg";
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(fileName);
            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegCompressionQuality, stream);
            // The bitmap is recycled once compressed; only the file path leaves this method.
            bitmap.recycle();
            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (Objects.nonNull(stream)) {
                try {
                    stream.close();
                } catch (IOException e) {
                    log.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Centers a smaller bitmap on an opaque white 640x640 canvas, e.g. a 480x640 input is drawn at
     * x = (640-480)/2 = 80, y = 0. The input bitmap is recycled, so callers must use only the
     * returned one.
     */
    private Bitmap addFrame(Bitmap bitmap) {
        Bitmap trimmingBitmap = Bitmap.createBitmap(TRIMMING_WIDTH, TRIMMING_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(trimmingBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, (TRIMMING_WIDTH - bitmap.getWidth()) / 2F,
                (TRIMMING_HEIGHT - bitmap.getHeight()) / 2F, null);
        bitmap.recycle();
        return trimmingBitmap;
    }

    /**
     * Implemented in native code; called only from Runnables posted with
     * MiamiHelper.runOnGLThread, with the path from saveImage, which may be empty.
     */
    private native void onPickImage(long pointer, String path);

    private native void onClosePickImage(long pointer);

    /**
     * Notifies native code that the picker closed without a selection, from the GL thread.
     */
    private void callClosePickImageOnGLThread() {
        final MiamiPicturePicker thiz = this;
        MiamiHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                thiz.onClosePickImage(thiz.getPointer());
            }
        });
    }

    /*****************************************************************
     *                           OnClick
     *****************************************************************/
    private void onClickEnter() {
        // Ignored unless a preview image is showing; clearing isEnterable first makes a quick
        // second tap do nothing.
        if (!isEnterable) {
            return;
        }
        isEnterable = false;

        isImageExported = true;

        // Commits the browsed album, position and zoom so the next show reopens exactly this
        // framing.
        currentAssetGroup = selectedAssetGroup;
        currentCenter = preview.getCenter();
        currentIndex = selectedIndex;
        currentScale = preview.getScale();

        // saveImage runs on the UI thread before hiding, so the snapshot is taken while the
        // preview still shows the framed image.
        final String tmpPath = saveImage();
        final MiamiPicturePicker thiz = this;
        MiamiHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                thiz.onPickImage(thiz.getPointer(), tmpPath);
            }
        });

        // Persists the chosen album so a new picker instance also opens it.
        setCurrentAssetGroup(currentAssetGroup.getBucketId());
        hidePicker();
    }

    private void onClickCancel() {
        // Ignored while an image loads or an animation runs; with no media it only closes and
        // notifies native code.
        if (!isEnterable) {
            return;
        }
        isEnterable = false;

        if (isMediaEmpty()) {
            hidePicker();
            callClosePickImageOnGLThread();
            return;
        }

        // Before the first export, Cancel still commits the album the user browsed to; after an
        // Enter it keeps the album of the last export.
        if (!isImageExported) {
            currentAssetGroup = selectedAssetGroup;
            setCurrentAssetGroup(currentAssetGroup.getBucketId());
        }
        hidePicker();
        callClosePickImageOnGLThread();
    }

    /*****************************************************************
     *                        Update Picker
     *****************************************************************/
    private void onItemClickThumbnailGrid(AdapterView<?> parent, View view, int position, long id) {
        // Clicks beyond the asset list or on the image already shown are ignored; otherwise the
        // indicator is hidden at once, the new image starts loading and the cell highlight moves.
        if (assets.size() > position && selectedIndex != position) {
            ruleOfThirdIndicatorView.setVisibility(View.GONE);
            setImage(position, null);
            GridView gridView = rootView.findViewById(R.id.picture_picker_thumbnail_grid);
            MiamiPictureThumbnailAdapter adapter = (MiamiPictureThumbnailAdapter) gridView.getAdapter();
            adapter.setCurrentIndex(position);
            adapter.applySelectedCell(view);
            adapter.notifyDataSetChanged();
        }
    }

    private void onItemClickAssetGroupList(AdapterView<?> parent, View view, int position, long id) {
        // When the album changed, setImage has hidden the preview and fades it in itself once
        // loaded, so hideAssetGroupList skips its own preview fade-in.
        boolean isSkipPreviewAnim = updateWithAlbum(position);
        hideAssetGroupList(isSkipPreviewAnim);
    }

    private boolean updateWithAlbum(int position) {
        // Switches the grid and preview to the album at position and returns true only if it
        // differs from the browsed album; a null selectedAssetGroup or the same album returns
        // false with nothing changed. The choice is not persisted here; Enter or Cancel does that.
        final AssetGroup assetGroup = assetGroups.get(position);
        boolean isSkipPreviewAnimation = false;
        if (Objects.nonNull(selectedAssetGroup) && !selectedAssetGroup.equals(assetGroup)) {
            isSkipPreviewAnimation = true;
            selectedAssetGroup = assetGroup;
            // The index is reset before the list is replaced, so a load still running on its
            // thread never reads the new, maybe shorter, list at the old index.
            selectedIndex = 0;
            assets = loadAsset(selectedAssetGroup);
            MiamiPictureThumbnailAdapter adapter = new MiamiPictureThumbnailAdapter(getActivity());
            adapter.setItems(assets);
            adapter.clearCache();
            GridView gridView = rootView.findViewById(R.id.picture_picker_thumbnail_grid);
            MiamiPictureThumbnailAdapter thumbnailAdapter = (MiamiPictureThumbnailAdapter) gridView.getAdapter();
            thumbnailAdapter.clearCache();
            gridView.setAdapter(adapter);
            gridView.setSelection(selectedIndex);
            setImage(selectedIndex, null);
            TextView assetGroupName = rootView.findViewById(R.id.picture_picker_asset_group_name);
            assetGroupName.setText(selectedAssetGroup.getBucketName());
        }
        return isSkipPreviewAnimation;
    }

    private void toggleAssetGroupList() {
        // With no media the album header does nothing.
        if (isMediaEmpty()) {
            return;
        }
        if (!isShownAssetGroupList) {
            showAssetGroupList();
        } else {
            hideAssetGroupList(false);
        }
    }

    /*****************************************************************
     *                        Asset Group List
     *****************************************************************/
    @SuppressWarnings("deprecation")
    private void showAssetGroupList() {
        // Works only while the picker is shown and the list is not already open; the compareAndSet
        // also blocks hidePicker and showPicker until the list closes. It attaches the list over
        // the picker, fades out the preview and buttons, and turns the disclosure arrow to 270
        // degrees.
        if (!isLaunched.get()) {
            return;
        }
        if (!isLaunchedAssetGroupListView.compareAndSet(false, true)) {
            return;
        }

        // Enter, Cancel and the touch indicator stay disabled until the fade-out below finishes.
        isEnterable = false;
        ((ViewGroup) getActivity().getWindow().getDecorView().getRootView()).addView(assetGroupList);
        Animation showAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.show_modal);
        assetGroupList.startAnimation(showAnim);
        assetGroupListView.requestFocus();
        View contentTopBorder = rootView.findViewById(R.id.picture_picker_content_top_border);
        contentTopBorder.setBackgroundColor(MiamiHelper.getColor(R.color.MEDIUMDARK_WEAK));

        Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
        fadeOutAnim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the cancel button has faded, the preview, buttons and indicator are removed
                // from layout and input is re-enabled.
                preview.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                cancelButtonText.setVisibility(View.GONE);
                enterButton.setVisibility(View.GONE);
                ruleOfThirdIndicatorView.setVisibility(View.GONE);
                isEnterable = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        cancelButton.startAnimation(fadeOutAnim);
        Animation fadeOutAnimText = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
        cancelButtonText.startAnimation(fadeOutAnimText);
        // The same Animation instance drives the cancel label, Enter button and, with trimming on,
        // the preview; with trimming off the preview container is already hidden.
        enterButton.startAnimation(fadeOutAnimText);

        if (isTrimmingEnable) {
            preview.startAnimation(fadeOutAnimText);
        }

        Animation disclosureRotateAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_discrosure);
        headerDisclosure.setRotation(270);
        headerDisclosure.startAnimation(disclosureRotateAnim);

        isShownAssetGroupList = true;
    }

    private void hideAssetGroupList(boolean isSkipPreviewAnimation) {
        // Needs both the picker and the list open. The list is detached and the flag cleared only
        // when the hide animation ends, and the compareAndSet there makes a second end callback do
        // nothing. The preview fade-in is skipped when an album switch is loading a new image.
        if (!isLaunched.get() || !isLaunchedAssetGroupListView.get()) {
            return;
        }

        isEnterable = false;
        rootView.requestFocus();

        Animation hideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_modal);
        hideAnim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isLaunchedAssetGroupListView.compareAndSet(true, false)) {
                    return;
                }
                ((ViewGroup) getActivity().getWindow().getDecorView().getRootView()).removeView(assetGroupList);
                View contentTopBorder = rootView.findViewById(R.id.picture_picker_content_top_border);
                contentTopBorder.setBackgroundColor(MiamiHelper.getColor(R.color.DARK_STRONGER));
                isEnterable = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        assetGroupList.startAnimation(hideAnim);
        Animation fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
        if (!isSkipPreviewAnimation) {
            preview.setVisibility(View.VISIBLE);
            preview.startAnimation(fadeInAnim);
        }
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.startAnimation(fadeInAnim);
        cancelButtonText.setVisibility(View.VISIBLE);
        cancelButtonText.startAnimation(fadeInAnim);
        enterButton.setVisibility(View.VISIBLE);
        enterButton.startAnimation(fadeInAnim);

        Animation disclosureRotateAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_discrosure);
        // Turns the disclosure arrow back to 90 degrees, the opposite of the 270 set when opening.
        headerDisclosure.setRotation(90);
        headerDisclosure.startAnimation(disclosureRotateAnim);

        isShownAssetGroupList = false;
    }

    /*****************************************************************
     *                      Loading asset group
     *****************************************************************/
    private List<AssetGroup> loadAssetGroup() {
        // Internal and external image albums are merged by bucket id; putAll lets an external
        // album replace an internal one with the same id, keeping only the external count. The
        // result is ordered by image count, largest first; Collections.sort is stable, so counts
        // 3, 10, 10 become 10, 10, 3 with the two tens in map order.
        Map<String, AssetGroup> assetGroupMap = loadAssetGroup(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        assetGroupMap.putAll(loadAssetGroup(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        List<AssetGroup> assetGroups = new ArrayList<AssetGroup>(assetGroupMap.values());
        Collections.sort(assetGroups, new Comparator<AssetGroup>() {
            private static final int LARGER = -1;
            private static final int SMALLER = 1;
            private static final int EQUAL = 0;

            @Override
            public int compare(AssetGroup lhs, AssetGroup rhs) {
                int lhsCount = lhs.getCount();
                int rhsCount = rhs.getCount();
                if (lhsCount == rhsCount) {
                    return EQUAL;
                } else if (lhsCount > rhsCount) {
                    return LARGER;
                } else {
                    return SMALLER;
                }
            }
        });
        return assetGroups;
    }

    private static String getMimeTypeSelection() {
        // Builds a selection that restricts queries to the MIME types MimeTypeMap reports for the
        // jpg and png extensions; used by both album and asset queries.
        String jpgMineType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
        String pngMineType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("png");
        return "(mime_type = '" + jpgMineType + "' OR " + "mime_type = '" + pngMineType + "')";
    }

    private Map<String, AssetGroup> loadAssetGroup(Uri baseUri) {
        // Rows come newest first by DATE_ADDED, so the first row seen for a bucket creates its
        // group with that newest image as the cover asset, and every row, including the first,
        // adds one to the count. A null cursor yields an empty map.
        Map<String, AssetGroup> assetGroupMap = new HashMap<String, AssetGroup>();
        Cursor cursor = getActivity().getContentResolver().query(
                baseUri,
                null,
                getMimeTypeSelection(),
                null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (Objects.isNull(cursor)) {
            return assetGroupMap;
        }
        if (cursor.moveToFirst()) {
            do {
                String bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                if (!assetGroupMap.containsKey(bucketId)) {
                    assetGroupMap.put(bucketId, new AssetGroup(
                            bucketId,
                            cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)),
                            baseUri,
                            new Asset(
                                    cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)),
                                    cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)),
                                    Uri.withAppendedPath(
                                            baseUri, cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID))),
                                    cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE)),
                                    cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)))));
                }
                AssetGroup assetGroup = assetGroupMap.get(bucketId);
                assetGroup.setCount(assetGroup.getCount() + 1);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return assetGroupMap;
    }

    /*****************************************************************
     *                          Loading asset
     *****************************************************************/
    private ArrayList<Asset> loadAsset(AssetGroup assetGroup) {
        // A null album yields an empty list. Otherwise it queries the album's own base URI for its
        // bucket id and the allowed image types, newest first, and builds each asset's content URI
        // from that base URI and the row _ID.
        ArrayList<Asset> assets = new ArrayList<Asset>();
        if (Objects.isNull(assetGroup)) {
            return assets;
        }
        Uri uri = assetGroup.getUri();
        final Cursor cursor = getActivity().getContentResolver().query(
                uri,
                new String[]{
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.TITLE,
                        MediaStore.Images.ImageColumns.DATE_ADDED,
                        MediaStore.Images.ImageColumns.MIME_TYPE,
                },
                MediaStore.Images.Media.BUCKET_ID + " = ?  AND " + getMimeTypeSelection(),
                new String[]{assetGroup.getBucketId()},
                MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
        if (cursor.moveToFirst()) {
            do {
                // Rows whose DATA path is null or empty are skipped, so an album can list fewer
                // assets than its count.
                if (!StringUtils.isEmpty(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)))) {
                    assets.add(new Asset(
                            cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)),
                            Uri.withAppendedPath(
                                    uri,
                                    cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID))),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE))));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return assets;
    }

    /*****************************************************************
     *                 Loading image / Set image
     *****************************************************************/
    private interface OnSetImageCallback {
        /**
         * Runs on the UI thread after the preview image is set, and only when that image is still
         * the selected one.
         */
        public void onLoadImage();
    }

    private void setImage(int index, OnSetImageCallback callback) {
        // Disables Enter until the image is displayed; index must lie inside assets, as the get
        // below throws otherwise. selectedIndex is set before the load starts, so any older load
        // still running sees it no longer matches.
        isEnterable = false;

        final Asset asset = assets.get(index);

        selectedIndex = index;

        ProgressBar progress = rootView.findViewById(R.id.thumbnail_progress);
        // The spinner stays visible and the preview hidden until asyncSetImageStep2 displays the
        // image.
        progress.setVisibility(View.VISIBLE);
        preview.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
        preview.setVisibility(View.GONE);

        asyncSetImage(callback, asset, progress);
    }

    private void asyncSetImage(OnSetImageCallback callback, Asset asset, ProgressBar progress) {
        // Each call starts its own thread, and Picasso's get blocks on it until the image is
        // decoded. The result is compared with the current selection after loading and after
        // resizing, so a load overtaken by a newer tap is dropped. An IOException shows an alert
        // built from the configured strings on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                boolean isTheSameAsset;
                try {
                    bitmap = Picasso.with(getActivity())
                            .load(asset.getContentUri())
                            .get();
                    isTheSameAsset = assets.get(selectedIndex).equals(asset);
                } catch (IOException e) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setCancelable(true);
                            AlertDialog alert = builder.create();
                            alert.setTitle(loadImageErrorAlertTitle);
                            alert.setMessage(loadImageErrorAlertMessage);
                            alert.setButton(AlertDialog.BUTTON_POSITIVE, loadImageErrorAlertCloseButtonTitle, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which){}
                            });
                            alert.show();
                        }
                    });
                    return;
                }
                if (!isTheSameAsset) {
                    return;
                }
                // Scales the bitmap so its shorter side matches the preview width before it goes
                // to the UI thread.
                Bitmap orientationBitmap = getBitmap(bitmap, preview.getWidth());
                if (!assets.get(selectedIndex).equals(asset)) {
                    return;
                }
                asyncSetImageStep2(orientationBitmap, callback, asset, progress);
            }
        }).start();
    }

    private void asyncSetImageStep2(Bitmap orientationBitmap, OnSetImageCallback callback, Asset asset, ProgressBar progress) {
        // Width and height are read here, on the loader thread; the UI Runnable checks once more
        // that the asset is still selected before touching the preview.
        final int width = orientationBitmap.getWidth();
        final int height = orientationBitmap.getHeight();
        final ImageSource source = ImageSource.bitmap(orientationBitmap);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!assets.get(selectedIndex).equals(asset)) {
                    return;
                }
                isEnterable = true;
                int maxSize = Math.max(width, height);
                // A small image is allowed to grow until its longer side fills the preview, e.g.
                // width 1080 and a 400x300 image give maxSize 400 < 640 and a max scale of
                // 1080/400 = 2.7, on a white background. Larger images fill the square with center
                // crop and zoom up to 3x.
                if (maxSize < TRIMMING_WIDTH) {
                    float scale = (float) preview.getWidth() / maxSize;
                    preview.setBackgroundColor(Color.WHITE);
                    preview.setMaxScale(scale);
                    preview.setMinScale(1.0f);
                    preview.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM);
                } else {
                    preview.setBackgroundColor(Color.TRANSPARENT);
                    preview.setMaxScale(3.0f);
                    preview.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                }
                progress.setVisibility(View.GONE);
                preview.setVisibility(View.VISIBLE);
                preview.setImage(source);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
                preview.startAnimation(anim);

                // Flashes the rule-of-thirds grid on each new image and starts a 500 ms timer to
                // hide it; hideRuleOfThirdIndicatorView leaves it up if a finger is down by then.
                showRuleOfThirdIndicatorView();
                // Wait 500ms for hiding rule of third indicator after displaying it
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TimeUnit.MILLISECONDS.sleep(500);
                        } catch (InterruptedException e) {
                            log.error(e.getMessage());
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideRuleOfThirdIndicatorView();
                            }
                        });
                    }
                }).start();

                if (Objects.isNull(callback)) {
                    return;
                }
                callback.onLoadImage();
            }
        });
    }

    /**
     * Downscales so the shorter side equals size and keeps the aspect ratio, e.g. size 1080 and
     * 4000x3000 give a ratio of 0.36 and 1440x1080, and 3000x4000 gives 1080x1440. A bitmap whose
     * shorter side is already at most size is returned unchanged; otherwise the original is
     * recycled.
     */
    private Bitmap getBitmap(Bitmap origin, int size) {
        int originWidth = origin.getWidth();
        int originHeight = origin.getHeight();

        if (Math.min(originWidth, originHeight) <= size) {
            return origin;
        }

        float heightRatio = (float) size / originHeight;
        float widthRatio = (float) size / originWidth;

        Bitmap resized;
        if (originWidth > originHeight) {
            resized = MiamiHelper.resize(origin, (int) (originWidth * heightRatio), size);
        } else {
            resized = MiamiHelper.resize(origin, size, (int) (originHeight * widthRatio));
        }

        origin.recycle();
        return resized;
    }

    /*****************************************************************
     *                      Utility functions
     *****************************************************************/
    private AssetGroup getCurrentAssetGroup(List<AssetGroup> assetGroups) {
        // Returns null for an empty list; otherwise the album whose bucket id is stored in
        // preferences, or the default album when none is stored or the stored id no longer exists.
        if (assetGroups.size() < 1) {
            return null;
        }
        String bucketId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(CURRENT_BUCKET_ID_KEY, null);
        if (Objects.isNull(bucketId)) {
            return getDefaultAssetGroup(assetGroups);
        }
        for (AssetGroup assetGroup : assetGroups) {
            if (bucketId.equals(assetGroup.getBucketId())) {
                return assetGroup;
            }
        }
        return getDefaultAssetGroup(assetGroups);
    }

    private AssetGroup getDefaultAssetGroup(List<AssetGroup> assetGroups) {
        // Prefers the album whose display name equals defaultAssetGroupName, else the first in the
        // list, which is the one with the most images; either choice is written to preferences as
        // the committed album.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        for (AssetGroup assetGroup : assetGroups) {
            if (defaultAssetGroupName.equals(assetGroup.getBucketName())) {
                preferences.edit().putString(CURRENT_BUCKET_ID_KEY, assetGroup.getBucketId()).commit();
                return assetGroup;
            }
        }
        AssetGroup assetGroup = assetGroups.get(0);
        setCurrentAssetGroup(assetGroup.getBucketId());
        return assetGroup;
    }

    private void setCurrentAssetGroup(String value) {
        // commit writes synchronously, so the stored album is in place before the picker hides.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit()
                .putString(CURRENT_BUCKET_ID_KEY, value)
                .commit();
    }

    private boolean isMediaEmpty() {
        // True when either list is null or empty, e.g. before the first load or when the device
        // has no matching images.
        return isNullOrEmpty(assetGroups) || isNullOrEmpty(assets);
    }

    private boolean isNullOrEmpty(List list) {
        return Objects.isNull(list) || list.isEmpty();
    }

    @SuppressWarnings("deprecation")
    private void showRuleOfThirdIndicatorView() {
        // Shown with a fade-in; hideRuleOfThirdIndicatorView later fades it out and sets it GONE.
        ruleOfThirdIndicatorView.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
        ruleOfThirdIndicatorView.startAnimation(anim);
    }

    private void hideRuleOfThirdIndicatorView() {
        // While a finger is on the preview the indicator stays visible, so the timed hide started
        // by asyncSetImageStep2 does nothing then; the ACTION_UP in onTouch hides it instead.
        if (isTouching) {
            return;
        }
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
        anim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                ruleOfThirdIndicatorView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        ruleOfThirdIndicatorView.startAnimation(anim);
    }
}
