/*
 * Hosts the editing screen that loads one photo, lets the user place it under a shape mask with a
 * text watermark, and exports the composed picture. A background LoaderTask decodes the image
 * named by mPath into the STapViewForPro preview. Shape, watermark, gallery and camera choices
 * come back through onActivityResult, which rebuilds the mask overlay or reloads the photo. Save
 * and share each render the preview and the mask into a 720-pixel-wide bitmap off the main thread,
 * write it as JPEG, then show a message or open a share chooser. The bDataProcess flag blocks save
 * and share while a load or export is running.
 */
package com.pelvara.android.instakropcircle.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.droidfu.support.DisplaySupport;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.muxixi.android.commonandroid.data.CommonAppFilePath;
import com.muxixi.android.commonandroid.service.BaseImageService;
import com.muxixi.android.commonandroid.struct.TPSize;
import com.muxixi.android.commonandroid.util.ImageUtil;
import com.pelvara.android.instakropcircle.MagCoverApplication;
import com.pelvara.android.instakropcircle.MainActivity;
import com.pelvara.android.instakropcircle.common.KeyCursorManager;
import com.pelvara.android.instakropcircle.constant.MagCoverConstant;
import com.pelvara.android.instakropcircle.mask.MaskShapeSelectorActivity;
import com.pelvara.android.instakropcircle.util.InstaFrameSpreadUtil;
import com.pelvara.android.instakropcircle.watermark.WaterMarkConfigActivity;
import com.pelvara.android.instakropcircle.widget.STapViewForPro;
import com.pelvara.android.magcover.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity owns the preview view, the mask overlay, the photo loader task and the busy flag
 * that save and share check before starting.
 */
public class MagCoverEditorActivity extends AppCompatActivity {

    /**
     * Both values are meta-data key names in the app manifest, read through getMetaData to get the
     * banner and interstitial ad unit ids.
     */
    public static final String ADMOB_PUBLISHER_ID = "ADMOB_PUBLISHER_ID";
    public static final String ADMOB_PUBLISHER_INTERSTITIALAD_ID = "ADMOB_PUBLISHER_INTERSTITIALAD_ID";

    /**
     * REQ_WIDTH is passed to getScaleSize when decoding the source photo; RES_WIDTH is the pixel
     * width of every exported picture, whatever the preview width.
     */
    private static final int REQ_WIDTH=2000;
    private static final int RES_WIDTH=720;
    /**
     * Private and never assigned in this class, so it keeps Java's default of zero; onCreate
     * resets the shape index to it on every creation.
     */
    private static int INITIAL_SHAPE_INDEX;

    /**
     * Request codes for startActivityForResult; onActivityResult compares them with the returned
     * code, so they must differ from the MainActivity codes used for picking and taking photos.
     */
    public static int SELECT_COLOR=1003;
    public static int SELECT_SHAPE=1004;
    public static int WATERMASK_SET=1005;

    private RelativeLayout previewLayout;
    /**
     * Shows the current shape with its watermark over the preview; save and share draw this view
     * into the exported bitmap.
     */
    private ImageView maskImageView;

    ProgressBar loadPictureProgress;
    /**
     * Holds the last bitmap LoaderTask decoded, so onDestroy can recycle it.
     */
    Bitmap curSelectedBitmap;
    /**
     * The preview view that holds the photo and draws it into export canvases through
     * createResultPic.
     */
    STapViewForPro stapview;


    ImageButton galleryBtn;
    ImageButton cameraBtn;
    ImageButton shapeBtn;

    private Context mContext;

    /**
     * Reads one manifest meta-data entry as a string. A missing entry makes get return null, so
     * toString throws, and the broad catch turns that into a null result, the same as a missing
     * package.
     */
    public static String getMetaData(Context context, String tag){
        String data = null;
        try{
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            data = info.metaData.get(tag).toString();
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        return data;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void initPhotoError(){
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    /**
     * Path of the photo to load, taken first from the launching intent and later replaced by a
     * gallery pick or a camera capture; LoaderTask reads it when it runs.
     */
    String mPath=null;

    /**
     * True while a photo is loading or an export is running; save and share start only when it is
     * false.
     */
    private boolean bDataProcess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the first load starts, so save and share stay disabled until LoaderTask
        // succeeds and clears it.
        bDataProcess=true;

        setContentView(R.layout.activity_editor);
        // Add back button on header action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The policy builder method this relies on exists only from API 18, hence the version
        // check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            initPhotoError();
        }
        previewLayout = (RelativeLayout) findViewById(R.id.layout_control);
        maskImageView = (ImageView) findViewById(R.id.imageview_mask);

        Intent intent = getIntent();
        mPath = intent.getStringExtra(MagCoverConstant.EXTRA_STR_EDITPHOTO_PATH);

        mContext = MagCoverEditorActivity.this;
        fCursorManager = new KeyCursorManager(this);
        loadPictureProgress = (ProgressBar) MagCoverEditorActivity.this.findViewById(R.id.middlepreview_progressbar);

        RelativeLayout.LayoutParams params;
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout rotateLayout = (FrameLayout) findViewById(R.id.layout_rotatebtn);
        // The preview is built with the rotate drawable and the frame that holds the rotate
        // button, then added to fill the preview layout.
        stapview = new STapViewForPro(mContext, R.drawable.rotate, rotateLayout);
        previewLayout.addView(stapview, params);

        galleryBtn = (ImageButton) findViewById(R.id.button_sgallery);
        galleryBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Gallery pick result arrives in onActivityResult with SELECT_PICTURE,
                        // where the content URI is turned into a file path.
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                        ((Activity) mContext).startActivityForResult(
                                intent, MainActivity.SELECT_PICTURE);

                    }
                }
                );

        cameraBtn = (ImageButton) findViewById(R.id.button_scamera);
        cameraBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // mPath is set before the camera starts because the capture result carries
                        // no path; onActivityResult uses this field once the camera returns
                        // RESULT_OK.
                        mPath = MagCoverConstant.CAMERA_SAVE_PATH + System.currentTimeMillis() + ".jpg";
                        File file = new File(mPath);
                        // A plain file URI is handed to the camera app, which works only because
                        // initPhotoError replaced the VM policy.
                        Uri outputFileUri = Uri.fromFile(file);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                        startActivityForResult(
                                intent, MainActivity.TAKE_PICTURE);
                    }
                }
        );

        shapeBtn = (ImageButton) findViewById(R.id.button_sshape);
        shapeBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, MaskShapeSelectorActivity.class);
                        startActivityForResult(intent, SELECT_SHAPE);
                    }
                }
        );

        // Set default value of water mark.
        MagCoverApplication appObj = (MagCoverApplication) getApplication();
        // Each new editor starts from the initial shape with the watermark shown and set to the
        // app name, overwriting whatever the application object held before.
        appObj.setSShapeIndex(INITIAL_SHAPE_INDEX);
        appObj.setBwaterMarkVisible(true);
        appObj.setWaterMarkText(getString(R.string.app_name));
        curAlpha=0.2f;
        // Builds the first mask drawable from the values just stored on the application object.
        setMaskImageByStyle(true);


        RelativeLayout adsView = (RelativeLayout) findViewById(R.id.layout_ads);

        // Pro users get no banner and the ads container is hidden; otherwise a smart banner is
        // added in the center of the container.
        if(!appObj.isAppPro()){
            String adMobId = getMetaData(this, MagCoverEditorActivity.ADMOB_PUBLISHER_ID);
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(adMobId);
            // The container is 90 dp tall on tablets and 50 dp otherwise, converted to pixels for
            // the current screen.
            if(this.getResources().getBoolean(R.bool.isTablet)){
                adsView.setLayoutParams(
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                DisplaySupport.dipToPx(this, 90))
                );
            }else {
                adsView.setLayoutParams(
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                DisplaySupport.dipToPx(this, 50))
                );
            }

            RelativeLayout.LayoutParams paramAds = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramAds.addRule(RelativeLayout.CENTER_IN_PARENT);

            adsView.addView(adView, paramAds);

            adView.loadAd(new AdRequest.Builder().build());

        } else adsView.setVisibility(View.GONE);

        // saveService writes exports; the first LoaderTask decodes the path taken from the
        // launching intent.
        saveService = new BaseImageService(this);
        createLoader = new LoaderTask();
        // LoaderTask ignores its parameters, so the one-element array only satisfies the varargs
        // call.
        createLoader.execute(new Object[1]);
    }

    /**
     * Kept as a field so the ad listener can show the same interstitial once it has loaded.
     */
    InterstitialAd interstitial;
    @Override
    public void onResume() {
        super.onResume(); // Always call the superclass method first
        MagCoverApplication appObj = (MagCoverApplication) getApplication();
        if(appObj.isAppPro()) return;
        String sEditTimes = InstaFrameSpreadUtil.getEditTimes(this);
        int times = Integer.parseInt(sEditTimes);

        // The stored edit count decides when an interstitial appears: at 6, 13, 20 and so on, an
        // ad is requested and clearEditTimes is called; on any other value countAndSaveEditTimes
        // is called instead.
        if (times%7 == 6 ) {

            String sInterstitialAdID = getMetaData(this, MagCoverEditorActivity.ADMOB_PUBLISHER_INTERSTITIALAD_ID);
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(sInterstitialAdID);

            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
            // The listener is attached after loadAd is called and shows the ad as soon as it has
            // loaded.
            interstitial.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    super.onAdLoaded();
                    interstitial.show();
                }
            });
            InstaFrameSpreadUtil.clearEditTimes(this);
        }else
            InstaFrameSpreadUtil.countAndSaveEditTimes(this);
    }


    /**
     * Handles results from the gallery, camera, shape selector and watermark settings; any result
     * other than RESULT_OK is ignored, so a cancelled pick leaves the current photo in place.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == MainActivity.SELECT_PICTURE ||
                    requestCode == MainActivity.TAKE_PICTURE) {
                // For a camera capture mPath already holds the path chosen before launch, so only
                // a gallery pick needs it resolved from the returned URI.
                if (requestCode == MainActivity.SELECT_PICTURE && data!=null) {
                    Uri selectedImageUri = data.getData();
                    // Get path of image
                    mPath = getPath(selectedImageUri);

                }
                // A null or empty path, for example from a URI that could not be resolved, does
                // nothing and shows no message.
                if(mPath!=null && !mPath.equals("")) {
                    File f = new File(mPath);
                    if (f.exists() ) {
                        // The running loader is cancelled before a new one starts, so a slow
                        // earlier decode cannot overwrite the newer photo in the preview.
                        if (createLoader!=null && !createLoader.isCancelled()) {
                            createLoader.cancel(true); //cancel running task first.
                        }
                        createLoader = new LoaderTask();
                        createLoader.execute(new Object[1]);
                    } else{
                        Toast.makeText(mContext, "Failed to get picture", Toast.LENGTH_SHORT).show();
                    }
                }


            } else if (requestCode == SELECT_SHAPE) {
                // A new shape was picked; the overlay is rebuilt from the shape index stored on
                // the application object.
                setMaskImageByStyle(true);
            } else if (requestCode == WATERMASK_SET) {
                // The watermark settings changed, so the overlay is redrawn with the current text
                // and visibility.
                setMaskImageByStyle(false);
            }
        }
    }

    float curAlpha =0;

    /**
     * Chooses the shape drawable for the stored shape index from the free or the pro shape array,
     * adds the watermark text, and sets the result on the mask view; the index must be valid for
     * whichever array is used.
     */
    public void setMaskImageByStyle(boolean isShapeChanged) {
        MagCoverApplication appObj = (MagCoverApplication) getApplication();
        int sIndex = appObj.getSShapeIndex();
        int shapeDRes;
        if (!appObj.isAppPro()) {
            shapeDRes = MagCoverConstant.shapeArr[sIndex];
        } else {
            shapeDRes = MagCoverConstant.shapeProArr[sIndex];
        }

        BitmapDrawable drawable = writeOnDrawable(shapeDRes, appObj.getWaterMarkText());
        maskImageView.setImageDrawable(drawable);
    }

    /**
     * Returns the shape drawable with the watermark text drawn near its bottom-right corner, or
     * the plain resource drawable when the watermark is hidden or its text is blank after
     * trimming.
     */
    public BitmapDrawable writeOnDrawable(int drawableId, String text) {
        Bitmap bm = null;
        MagCoverApplication appObj = (MagCoverApplication) getApplication();

        if (appObj.isBwaterMarkVisible() && (appObj.getWaterMarkText()==null || !appObj.getWaterMarkText().trim().equals(""))) {
            // Resource bitmaps are decoded immutable, so a mutable ARGB_8888 copy is needed before
            // a Canvas can draw on it.
            bm = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);
        } else {
            // The resource drawable is returned as it is, with no text drawn on it.
            return (BitmapDrawable) getResources().getDrawable(drawableId);
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        // Gray outlined text with a one-pixel white shadow, sized from the watermark dimension
        // resource.
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.watermasksize));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        paint.setShadowLayer(1f, 1f, 1f, Color.WHITE);

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        int dBottom = bm.getHeight();
        int dRight = bm.getWidth();

        // Leaves a gap of about one character width on the right: for a 720-pixel bitmap and a
        // 10-character text 200 pixels wide, 200*11/10 is 220 in integer division, so x is 500.
        int x = dRight - bounds.width() * (text.length() + 1) / text.length();
        // The baseline sits one text height above the bottom, so the text stays inside the bitmap.
        int y = dBottom - bounds.height();

        Canvas canvas = new Canvas(bm);
        canvas.drawText(text, x, y, paint);

        return new BitmapDrawable(bm);
    }

    /**
     * Draws the on-screen mask view into the canvas at the given scale; save and restore keep the
     * scale from affecting later drawing on the same canvas.
     */
    private void addMaskToResultView(Canvas canvas, float nRatio) {
        canvas.save();
        canvas.scale(nRatio, nRatio);
        maskImageView.draw(canvas);
        canvas.restore();
    }

    /**
     * Draws an already scaled mask bitmap at the top-left so it lines up with the picture drawn at
     * the same ratio.
     */
    private void addMaskToResultView(Canvas canvas, Bitmap bMask) {
        canvas.drawBitmap(bMask, 0, 0, null);
    }

    /**
     * Supplies the cursor for getPath and is cleared in onDestroy.
     */
    private KeyCursorManager fCursorManager=null;

    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        if(uri==null) return null;

        Cursor cursor = fCursorManager.GetManagedQuery("Categories", uri,  projection, null, null, null);
        String path="";
        if(uri.toString().startsWith("file:///")){
            path = uri.toString().substring(7);
        }
        else {
            // For a content URI the DATA column of the first row gives the file path.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            if(cursor!=null)
                path = cursor.getString(column_index);
        }
        String path_utf="";
        try {
            // A file URI's path is decoded, turning percent escapes such as %20 back into characters
            // and keeping a plus sign; a path from the cursor is plain and kept as it is. If the
            // charset is unsupported, the empty string is kept.
            path_utf= uri.toString().startsWith("file:///") ? URLDecoder.decode(path.replace("+", "%2B"), "UTF-8") : path;
        } catch (UnsupportedEncodingException e) {
        }
        if(cursor!=null) cursor.close();
        // If the cursor gave no path, the path part of the URI is returned instead.
        return path_utf == null ? uri.getPath() : path_utf;
    }

    /**
     * Releases what the editor holds: the cursor manager, the running loader and the decoded
     * photo.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (fCursorManager != null) fCursorManager.Clear();

        //To cancel current loading task
        if (createLoader != null && !createLoader.isCancelled()) {
            createLoader.cancel(true);
        }

        // Recycling frees the photo's pixel memory now instead of waiting for the bitmap to be
        // collected.
        if (curSelectedBitmap != null && !curSelectedBitmap.isRecycled()) {
            curSelectedBitmap.recycle();
            curSelectedBitmap = null;
            System.gc();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_editor, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Dispatches by exact menu item title, so the titles in the menu resource must match these
     * strings; the Home item just finishes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Return back to home activity.
        if (id == android.R.id.home)
            gotoHomeAction();

        // Save or share, chosen by the menu item title.
        if(item!=null && item.getTitle()!=null) {

            if (item.getTitle().equals("Save")) {
                // Save is ignored while a load or another export is running.
                if(bDataProcess==false) saveCurrentImage();
            } else if (item.getTitle().equals("Instagram")) {
                shareToSNS("Instagram");
            } else if (item.getTitle().equals("Google+")) {
                shareToSNS("Google+");
            } else if (item.getTitle().equals("Facebook")) {
                shareToSNS("Facebook");
            } else if (item.getTitle().equals("Twitter")) {
                shareToSNS("Twitter");
            } else if (item.getTitle().equals("Other")) {
                shareToSNS("Other");
            } else if (item.getTitle().equals("Config")) {
                // The watermark settings screen reports back under WATERMASK_SET, which makes
                // onActivityResult redraw the overlay.
                Intent intent = new Intent(mContext, WaterMarkConfigActivity.class);
                startActivityForResult(intent, WATERMASK_SET);
            }
        }
        // Returns true for every item, so the call to the superclass is always skipped.
        return true;
    }

    private void gotoHomeAction() {
        finish();
    }

    /**
     * Renders the preview and its mask into a new JPEG in the app folder off the main thread,
     * registers it with the media store, and reports the saved path in a toast.
     */
    private void saveCurrentImage() {
        bDataProcess=true;
        loadPictureProgress.setVisibility(View.VISIBLE);
        new AsyncTask<Object, String, Object>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Object doInBackground(Object... params) {
                // Nothing is rendered if the preview has no live bitmap; the task then returns
                // null and no toast appears.
                if(stapview!=null && stapview.oBitmap!=null && !stapview.oBitmap.isRecycled()){
                    int tmpWid = previewLayout.getWidth();
                    int tmpHei = previewLayout.getHeight();
                    // The export is RES_WIDTH wide and keeps the preview's aspect ratio: a 1440 by
                    // 1600 preview gives a ratio of 0.5 and a 720 by 800 output.
                    float nRatioExport = RES_WIDTH*1.0f/tmpWid;
                    Bitmap tempBitmap2 = Bitmap.createBitmap(RES_WIDTH, (int) (tmpHei*nRatioExport), Bitmap.Config.ARGB_8888);
                    Canvas tempcanvas2 = new Canvas(tempBitmap2);

                    stapview.createResultPic(nRatioExport, tempcanvas2);

                    // The mask view is first drawn at preview size, then scaled by the same ratio
                    // as the picture, so both line up in the output.
                    Bitmap  tempBitmapMask = Bitmap.createBitmap(tmpWid, tmpHei, Bitmap.Config.ARGB_8888);
                    Canvas tempcanvasMask = new Canvas(tempBitmapMask);

                    addMaskToResultView(tempcanvasMask, 1.0f);

                    Bitmap tBPicMask = ImageUtil.scale(tempBitmapMask, nRatioExport);
                    addMaskToResultView(tempcanvas2, tBPicMask);

                    // A millisecond timestamp gives each saved file its own name.
                    DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                    Date date = new Date();
                    String time = df.format(date);

                    String fileName = CommonAppFilePath.APP_PATH(mContext) + "/" + time + ".jpg";

                    File f = new File(fileName);
                    // The folder is created when missing, and any file with the same name is
                    // removed before writing.
                    if (!f.getParentFile().exists()) {
                        f.getParentFile().mkdirs();
                    }
                    if (f.exists()) {
                        f.delete();
                    }
                    try {
                        // Saved as JPEG at quality 100, then added to the media store with its
                        // path and MIME type.
                        saveService.bitmapToFile(tempBitmap2, fileName, Bitmap.CompressFormat.JPEG, 100);
                        BaseImageService.saveMediaEntry(mContext, fileName, null, null, 0, 0, null, "image/jpeg");

                        if (tempBitmap2 != null && !tempBitmap2.isRecycled()) {
                            tempBitmap2.recycle();
                            tempBitmap2 = null;
                        }
                        if (tempBitmapMask != null && !tempBitmapMask.isRecycled()) {
                            tempBitmapMask.recycle();
                            tempBitmapMask = null;
                        }
                        Runtime.getRuntime().gc();
                        System.gc();
                        return fileName;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object obj) {
                loadPictureProgress.setVisibility(View.GONE);
                // The busy flag is cleared and the spinner hidden whether or not the save
                // succeeded.
                bDataProcess=false;
                if(obj!=null)
                    Toast.makeText(mContext, getString(R.string.picture_has_saved_to) + obj, Toast.LENGTH_LONG).show();

            }
        }.execute();
    }

    /**
     * Strips all whitespace from the string, so "# a b" becomes "#ab"; null gives an empty string.
     */
    public static String replaceBlank(String str) {
        String dest = "";
        if (str!=null) {
            // The pattern's \s* branch already matches tabs, carriage returns and newlines, so
            // every whitespace run is removed.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /**
     * Opens the system chooser with a plain image share of the given file and text, with no target
     * app fixed.
     */
    public void createInstagramIntent(String imageName, String albumNameHashTag){

        // Create the new Intent using the 'Send' action.
        Intent share = new Intent(Intent.ACTION_SEND);

        // Set the MIME type
        share.setType("image/jpeg");

        // Create the URI from the media
        File media = new File(imageName);
        Uri uri = Uri.fromFile(media);

        // Add the URI to the Intent.
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, albumNameHashTag);
        // Broadcast the Intent.
        startActivity(Intent.createChooser(share, "Share to"));
    }

    /**
     * Exports the current picture to the temporary export path and opens a share chooser limited
     * to the app named by target, or a general chooser for "Other". When a named app is not
     * installed, a download dialog is shown instead and nothing is exported.
     */
    private void shareToSNS(final String target){
        // Only one load, save or share may run at a time.
        if(bDataProcess)  return;
        bDataProcess=true;

        final List<Intent> targetedShareIntents = new ArrayList<Intent>();

        Intent share = new Intent(android.content.Intent.ACTION_SEND);

        share.setType("image/jpeg");

        // Lists the activities that accept an image/jpeg send, so the named target can be found by
        // its package.
        List<ResolveInfo> resInfo = getPackageManager()
                .queryIntentActivities(share, 0);
        boolean bInstagramExists=false;
        boolean bFacebookExists=false;
        boolean bGooglePlusExists=false;
        boolean bTwitterExists=false;
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                String packageName = info.activityInfo.packageName;

                Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                targetedShare.setType("image/jpeg");
                targetedShare.putExtra(Intent.EXTRA_SUBJECT, "subject to be shared");

                // Each branch sets the package on the intent and points EXTRA_STREAM at the
                // temporary export path; the file there is written later by the background task,
                // before the chooser opens.
                if (target.equals("Instagram") && packageName.equals("com.instagram.android" )) {
                    targetedShare.setPackage(packageName);
                    Uri uriA = Uri.fromFile(new File(CommonAppFilePath.EXPORT_IMAGE_TMP_PATH(this)));
                    targetedShare.putExtra(Intent.EXTRA_STREAM, uriA);
                    targetedShare.putExtra(Intent.EXTRA_TEXT, replaceBlank("#" + getString(R.string.app_name)));

                    targetedShareIntents.add(targetedShare);
                    bInstagramExists=true;
                } else if (target.equals("Facebook") && packageName.equals("com.facebook.katana" )) {
                    targetedShare.setPackage(packageName);
                    String fbExportFilePath = CommonAppFilePath.EXPORT_IMAGE_TMP_PATH(this);
                    Uri uriA = Uri.fromFile(new File(fbExportFilePath));
                    targetedShare.putExtra(Intent.EXTRA_STREAM, uriA);

                    targetedShareIntents.add(targetedShare);
                    bFacebookExists=true;
                } else if (target.equals("Google+") && packageName.equals("com.google.android.apps.plus" )) {
                    targetedShare.setPackage(packageName);
                    String gpExportFilePath = CommonAppFilePath.EXPORT_IMAGE_TMP_PATH(this);
                    Uri uriA = Uri.fromFile(new File(gpExportFilePath));
                    targetedShare.putExtra(Intent.EXTRA_STREAM, uriA);
                    targetedShare.putExtra(Intent.EXTRA_TEXT, replaceBlank("#" + getString(R.string.app_name)));

                    targetedShareIntents.add(targetedShare);
                    bGooglePlusExists=true;
                } else if (target.equals("Twitter") && packageName.equals("com.twitter.android" )) {
                    targetedShare.setPackage(packageName);

                    String twitterFilePath = CommonAppFilePath.EXPORT_IMAGE_TMP_PATH(this);
                    Uri uriA = Uri.fromFile(new File(twitterFilePath));
                    targetedShare.putExtra(Intent.EXTRA_STREAM, uriA);
                    targetedShare.putExtra(Intent.EXTRA_TEXT, replaceBlank("#" + getString(R.string.app_name)));

                    targetedShareIntents.add(targetedShare);
                    bTwitterExists=true;
                }
            }

        }

        // A named target with no matching app clears the busy flag again and offers a download
        // link instead of exporting.
        if(target.equals("Instagram") && !bInstagramExists){
            showDialog(this, "Please install Instagram first", "http://market.android.com/details?id=com.instagram.android");
            bDataProcess=false;
            return;
        } else if(target.equals("Google+") && !bGooglePlusExists){
            bDataProcess=false;
            showDialog(this, "Please install Google+ first", "http://market.android.com/details?id=com.google.android.apps.plus");
            return;
        } else if(target.equals("Facebook") && !bFacebookExists){
            bDataProcess=false;
            showDialog(this, "Please install Facebook first", "http://market.android.com/details?id=com.facebook.katana");
            return;
        } else if(target.equals("Twitter") && !bTwitterExists){
            bDataProcess=false;
            showDialog(this, "Please install Twitter first", "http://market.android.com/details?id=com.twitter.android");
            return;
        }

        // Runs on the main thread once the export file is written and opens the chooser.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                loadPictureProgress.setVisibility(View.GONE);

                if(!target.equals("Other")){ // Share to Instagram, Google+, Facebook, Twitter etc.
                    // The first targeted intent becomes the chooser's main intent and the rest are
                    // offered as initial intents; for a named target the list holds at least one
                    // entry, as checked above.
                    Intent chooserIntent = Intent.createChooser(
                            targetedShareIntents.remove(0), "Select app to share");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            targetedShareIntents.toArray(new Parcelable[]{})
                    );
                    startActivity(chooserIntent);
                }else{
                    // "Other" builds no targeted intents, so a general share of the same temporary
                    // file is used.
                    String instagramFileName = CommonAppFilePath.EXPORT_IMAGE_TMP_PATH(mContext);

                    createInstagramIntent(instagramFileName, replaceBlank("#" + getString(R.string.app_name)));
                }
            }
        };

        loadPictureProgress.setVisibility(View.VISIBLE);

        // The picture is written as rendered for every target except Instagram, which gets a
        // square version in the branch below.
        if(!target.equals("Instagram")){
            new AsyncTask<Object, String, Object>() {

                @Override
                protected void onPreExecute() {	}

                @Override
                protected Object doInBackground(Object... params) {
                    if(stapview!=null && stapview.oBitmap!=null && !stapview.oBitmap.isRecycled()){
                        int tmpWid = previewLayout.getWidth();
                        int tmpHei = previewLayout.getHeight();
                        float nRatioExport = RES_WIDTH*1.0f/tmpWid;
                        Bitmap tempBitmap = Bitmap.createBitmap(RES_WIDTH, (int) (tmpHei*nRatioExport), Bitmap.Config.ARGB_8888);
                        Canvas tempcanvas = new Canvas(tempBitmap);

                        stapview.createResultPic(nRatioExport, tempcanvas);

                        Bitmap  tempBitmapMask = Bitmap.createBitmap(tmpWid, tmpHei, Bitmap.Config.ARGB_8888);
                        Canvas tempcanvasMask = new Canvas(tempBitmapMask);

                        addMaskToResultView(tempcanvasMask, 1.0f);

                        Bitmap tBPicMask = ImageUtil.scale(tempBitmapMask, nRatioExport);
                        addMaskToResultView(tempcanvas, tBPicMask);

                        // Every share export reuses one temporary path, so each share overwrites
                        // the previous file.
                        String fileName = CommonAppFilePath.EXPORT_IMAGE_TMP_PATH(mContext);

                        File f = new File(fileName);
                        if (!f.getParentFile().exists()) {
                            f.getParentFile().mkdirs();
                        }
                        if (f.exists()) {
                            f.delete();
                        }
                        try {
                            saveService.bitmapToFile(tempBitmap, fileName, Bitmap.CompressFormat.JPEG, 100);
                            if (tempBitmap != null && !tempBitmap.isRecycled()) {
                                tempBitmap.recycle();
                                tempBitmap = null;
                            }
                            if (tempBitmapMask != null && !tempBitmapMask.isRecycled()) {
                                tempBitmapMask.recycle();
                                tempBitmapMask = null;
                            }
                            Runtime.getRuntime().gc();
                            System.gc();
                            return fileName;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object obj) {
                    loadPictureProgress.setVisibility(View.GONE);
                    bDataProcess=false;
                    // The chooser opens only after a successful write; on failure only the spinner
                    // and busy flag are reset.
                    if(obj!=null){
                        Message msg = new Message();
                        handler.sendMessage(msg);
                    }
                }

            }.execute();
        }else{
            // Same rendering as above, with the picture then centered on a square canvas before
            // writing.
            new AsyncTask<Object, String, Object>() {

                @Override
                protected void onPreExecute() {	}

                @Override
                protected Object doInBackground(Object... params) {
                    if(stapview!=null && stapview.oBitmap!=null && !stapview.oBitmap.isRecycled()){
                        int tmpWid = previewLayout.getWidth();
                        int tmpHei = previewLayout.getHeight();
                        float nRatioExport = RES_WIDTH*1.0f/tmpWid;
                        Bitmap tempBitmap = Bitmap.createBitmap(RES_WIDTH, (int) (tmpHei*nRatioExport), Bitmap.Config.ARGB_8888);
                        Canvas tempcanvas = new Canvas(tempBitmap);

                        stapview.createResultPic(nRatioExport, tempcanvas);

                        Bitmap  tempBitmapMask = Bitmap.createBitmap(tmpWid, tmpHei, Bitmap.Config.ARGB_8888);
                        Canvas tempcanvasMask = new Canvas(tempBitmapMask);

                        addMaskToResultView(tempcanvasMask, 1.0f);

                        Bitmap tBPicMask = ImageUtil.scale(tempBitmapMask, nRatioExport);
                        addMaskToResultView(tempcanvas, tBPicMask);


                        String fileName = CommonAppFilePath.EXPORT_IMAGE_TMP_PATH(mContext);
                        // Center the picture on a square canvas.
                        int instaWidth = (tempBitmap.getWidth() > tempBitmap.getHeight())?tempBitmap.getWidth():tempBitmap.getHeight();
                        Bitmap tempBitmapFinal = Bitmap.createBitmap(instaWidth, instaWidth, Bitmap.Config.ARGB_8888);
                        Canvas instaCanvas = new Canvas(tempBitmapFinal);
                        // The picture is drawn at its own size, centered: in an 800 square a 720
                        // by 800 picture starts at x 40, y 0; the uncovered area stays transparent
                        // in the bitmap.
                        instaCanvas.drawBitmap(tempBitmap,
                                new Rect(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight()),
                                new RectF((instaWidth - RES_WIDTH)/2.0f, (instaWidth - tempBitmap.getHeight())/2.0f, RES_WIDTH + (instaWidth - RES_WIDTH)/2.0f, tempBitmap.getHeight() + (instaWidth - tempBitmap.getHeight())/2.0f),
                                null);

                        File f = new File(fileName);
                        if (!f.getParentFile().exists()) {
                            f.getParentFile().mkdirs();
                        }
                        if (f.exists()) {
                            f.delete();
                        }
                        try {
                            saveService.bitmapToFile(tempBitmapFinal, fileName, Bitmap.CompressFormat.JPEG, 100);
                            if (tempBitmap != null && !tempBitmap.isRecycled()) {
                                tempBitmap.recycle();
                                tempBitmap = null;
                            }
                            if (tempBitmapMask != null && !tempBitmapMask.isRecycled()) {
                                tempBitmapMask.recycle();
                                tempBitmapMask = null;
                            }
                            if (tempBitmapFinal != null && !tempBitmapFinal.isRecycled()) {
                                tempBitmapFinal.recycle();
                                tempBitmapFinal = null;
                            }
                            Runtime.getRuntime().gc();
                            System.gc();
                            return fileName;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object obj) {
                    loadPictureProgress.setVisibility(View.GONE);
                    bDataProcess=false;
                    if(obj!=null){
                        Message msg = new Message();
                        handler.sendMessage(msg);
                    }
                }

            }.execute();
        }
    }

    /**
     * Shows the message with two buttons: the positive one, labelled Cancel, only closes the
     * dialog; the negative one, labelled Download, opens the given URL in a viewer.
     */
    private void showDialog(Context context, String message, final String url){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Download", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browser);
            }
        });
        builder.show();
    }


    /**
     * Decodes the photo at mPath off the main thread and hands it to the preview; a failure shows
     * an alert that closes the editor.
     */
    class LoaderTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onPreExecute() {
            loadPictureProgress.setVisibility(View.VISIBLE);
        }
        @Override
        protected Object doInBackground(Object... params) {
            BaseImageService _service = new BaseImageService(mContext);

            Bitmap tmpBitmap=null;
            // A path that checkPicture rejects skips decoding, returns null and leads to the
            // failure alert.
            if (_service.checkPicture(mPath)) {
                // The size returned for REQ_WIDTH picks between the scaled decode and the plain
                // drawable fallback below.
                TPSize.TPImageSize _outOriSize = _service.getScaleSize(mPath, REQ_WIDTH);
                //get original exif and rotate it back as possible
                ExifInterface exif = null;
                // The normal orientation stays in effect when the file cannot be read or has no
                // numeric orientation tag.
                int orientation = ExifInterface.ORIENTATION_NORMAL;
                try {
                    exif = new ExifInterface(mPath);
                    // The orientation tag is read as a number; getAttribute returning null or text
                    // makes parseInt throw, which leaves the normal orientation.
                    orientation = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
                } catch (IOException e2) {
                    e2.printStackTrace();
                } catch (NumberFormatException e2) {
                    // No usable orientation tag, keep the default orientation.
                }
                // Only 90, 180 and 270 degree tags rotate the matrix; mirrored and other values
                // leave it unrotated.
                Matrix mtx = new Matrix();
                // Rotate according to the EXIF orientation
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    mtx.postRotate(90);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    mtx.postRotate(180);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    mtx.postRotate(270);
                }
                if (_outOriSize != null) {
                    TPSize sizeToBeDecoded = new TPSize(_outOriSize.width, _outOriSize.height);
                    try {
                        tmpBitmap = _service.decodeImageFile(mPath, sizeToBeDecoded);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();		} catch (IOException e) {
                        e.printStackTrace();
                    }
                    // This path returns the bitmap exactly as decodeImageFile produced it, without
                    // the rotation matrix; an exception while decoding returns null.
                    return tmpBitmap;
                } else {
                    if (mPath != null && !mPath.equals("")) {
                        // Fallback when no scaled size was found: the file is decoded at full size
                        // and copied through the rotation matrix with filtering.
                        Drawable picdraw = Drawable.createFromPath(mPath);
                        if (picdraw != null) {
                            Bitmap bmp = ((BitmapDrawable) picdraw).getBitmap();
                            return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the main thread with the task's result, a Bitmap or null.
         */
        @Override
        protected void onPostExecute(Object bitmap) {
            //the decode is failed, show an alert
            if(bitmap != null){
                curSelectedBitmap = (Bitmap) bitmap;
                // The preview gets the new photo, and the busy flag is cleared only on success,
                // which enables save and share.
                if(stapview!=null && curSelectedBitmap!=null) stapview.setControlViewBitmap(curSelectedBitmap);

                loadPictureProgress.setVisibility(View.GONE);
                bDataProcess=false;
            }else{
                // On failure the busy flag stays set, and confirming the alert finishes the
                // activity.
                AlertDialog.Builder alert_failed = new AlertDialog.Builder(mContext);
                alert_failed.setTitle(R.string.unsupporttype);
                alert_failed.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                alert_failed.show();
            }
        }
    }

    /**
     * Created in onCreate and used by the save and share tasks to write bitmaps to files.
     */
    BaseImageService saveService=null;
    /**
     * The current photo loader, kept so a newer load or onDestroy can cancel it.
     */
    AsyncTask<Object, Object, Object> createLoader = null;

}
