/*
 * Runs the app's main screen: the user picks or shoots a photo, stacks flair overlays from a side
 * drawer on top of it, and shares a flattened JPEG of the result. onCreate loads the bundled flair
 * catalog from a JSON asset into the flairs list, which also backs the drawer adapter. A drawer
 * tap goes through selectItem into addView, which puts a new BeardOverlay into both _imageLayout
 * and beardOverlays and makes it selectedBeard. onActivityResult resets the layout for each new
 * photo, and btnShareClicked renders _imageLayout into a cache file. onResume starts location
 * updates; the first fix triggers geo targeting, which may download one more flair and append it
 * to the drawer on the UI thread.
 */
package com.dorrivan.Beardcons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.Target;
import com.adobe.mobile.TargetLocationRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*---------------------------------------------------------
 * MainMenuActivity: 
 *
 * This activity holds the main screen for the user
 * Supports camera, editing, and sharing the picture
 *---------------------------------------------------------
 */




public class MainMenuActivity extends Activity implements FlairRootView, LocationListener {

    /**
     * Intent extra key under which launchAcquisitionWebView passes targeted HTML content to
     * AcquisitionWebView.
     */
    public static final String HTML_CONTENT = "com.dorrivan.htmlcontent";    
    
    /**
     * Request codes for startActivityForResult. onActivityResult treats IMAGE_SOURCE_SELECTOR as a
     * new photo and any other successful request code as a completed share.
     */
    static final int     IMAGE_SOURCE_SELECTOR = 1337;     // arbitrary flag number for activity result selector
    static final int     SHARE_SOURCE_SELECTOR = 4007;
    /**
     * Asset read by loadFlairs. Its root object must hold a "flairs" array for readJsonFlair to
     * build the drawer.
     */
    private static final String FLAIR_FILE_NAME       = "Flairs.json";
    /**
     * Set by createImageFile before the camera launches and read back by loadImage after it
     * returns. Cleared whenever an activity result is not RESULT_OK.
     */
    private String       _currentPhotoPath      = null;   // path to the photo, if we took it w/ the camera
    private DrawerLayout drawerLayout;
    private ListView     drawerList;
    /**
     * Drawer catalog. The same list instance is handed to FlairsAdapter, so appending to it and
     * calling notifyDataSetChanged updates the drawer.
     */
    private ArrayList<Flair> flairs;
    private FlairsAdapter flairsAdapter;
    /**
     * Overlays currently on the picture, in creation order. addView, RemoveFlair and the reset in
     * onActivityResult each change this list together with the children of _imageLayout.
     */
    private ArrayList<BeardOverlay> beardOverlays = null;
    private String        itemTitles[];
    private Bitmap       _currentBitmap         = null;   // bitmap of the current photo
    private ImageView    _pictureImageView      = null;   // imageview to display _currentBitmap
    private ImageView    _trashImageView        = null;
    private RelativeLayout   _imageLayout       = null;   // displays the image and removed as necessary (animated)
    /**
     * The overlay that addView or a tap last marked selected; null until the first overlay is
     * added or tapped.
     */
    private BeardOverlay selectedBeard;
    
    /**
     * Amounts added to the user's lifetime value through Analytics: 10 per completed share, 5 per
     * new photo and 2 per flair added.
     */
    private static final BigDecimal LTV_SHARE_VALUE = new BigDecimal(10);
    private static final BigDecimal LTV_NEW_PICTURE_VALUE = new BigDecimal(5);
    private static final BigDecimal LTV_ADD_FLAIR_VALUE = new BigDecimal(2);
    
    /**
     * Set to the latest created instance in onCreate, so the static runAcquisitionTargeting
     * callback has an activity to launch from.
     */
    public static MainMenuActivity mainMenuActivity;
    
    /**
     * Fetched again in getUserLocation on each resume. onPause and onLocationChanged use it to
     * stop updates.
     */
    private LocationManager locationManager;
	/**
	 * Chosen by getBestProvider with empty criteria and enabledOnly false, so it may name a
	 * provider that is currently off.
	 */
	private String locationProvider;
	///==============================================================================================
    // onCreate method
    //
    // Called when entering the App
    ///==============================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // initialize the tracker for the application
        Config.setContext(this);
        
        // These lookups need the layout inflated by setContentView first. The picture view shows a
        // blank placeholder until a photo is picked.
        _pictureImageView = findViewById(R.id.imgPicture);
        _trashImageView = findViewById(R.id.imgTrash);
        _imageLayout = findViewById(R.id.imageRelativeLayout);
        _pictureImageView.setImageResource(R.drawable.blank_picture);

        itemTitles = getResources().getStringArray(R.array.overlays_array);

        // bind the ListView
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer);
        flairs = new ArrayList<Flair>();
        // readJsonFlair fills flairs before the adapter is built, so the drawer shows the bundled
        // flairs from the start.
        readJsonFlair();
        flairsAdapter = new FlairsAdapter(this.getApplicationContext(), flairs);
        drawerList.setAdapter(flairsAdapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        
        // Starts empty; overlays are added only through addView.
        beardOverlays = new ArrayList<BeardOverlay>();

        // adjust trash icon if we're on a high density device
        if (getResources().getDisplayMetrics().density > 2) {
            // On screens with density above 2, the trash icon gets a fixed 200 by 200 size in raw
            // pixels. These params carry no layout rules and replace whatever params the layout
            // gave the view.
            RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(200, 200);
            _trashImageView.setLayoutParams(r);
        }
        
        mainMenuActivity = this;
        
        
        // Turns on verbose logging in the analytics library.
        Config.setDebugLogging(true);
    }

    ///==============================================================================================
    // onResume method
    //
    // Called when coming back into the app
    ///==============================================================================================
    @Override
    public void onResume() {
        super.onResume();
        // Lifecycle collection resumes here and is paused in onPause, so the two calls bracket
        // each foreground session.
        Config.collectLifecycleData(this);
        Analytics.trackState("MainView", null);
        
        // Location updates are requested on every resume. They are removed in onPause, or earlier
        // by onLocationChanged after the first fix.
        getUserLocation();
        }
    
    ///==============================================================================================
    // onPause method
    //
    // Called when leaving the app
    ///==============================================================================================
    @Override
    public void onPause() {
        super.onPause();
        
        // Stops the lifecycle collection started in onResume.
        Config.pauseCollectingLifecycleData();
        // onResume asks for location updates again.
        locationManager.removeUpdates(this);
    }

    ///==============================================================================================
    // btnShareClicked method
    //
    // Called when the share button is clicked
    // opens the intent to share the beardcon picture with the rest of the world
    ///==============================================================================================
    public void btnShareClicked (View v){
    	
        // Every overlay is deselected before the snapshot, so the captured picture shows each one
        // in its unselected state.
        for (BeardOverlay b : beardOverlays)
        	b.setSelected(false);
        
    	// The drawing cache is enabled only long enough to take one bitmap of the whole layout,
    	// photo and overlays together.
    	_imageLayout.setDrawingCacheEnabled(true);
    	
        Bitmap finalBitmap = Bitmap.createBitmap(_imageLayout.getDrawingCache());

        _imageLayout.setDrawingCacheEnabled(false);

        // save to the system's cache folder
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Compressed as JPEG at quality 72 into memory first; the bytes are then written to the
        // file in one call.
        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 72, bytes);
        // A fixed name, so each share overwrites the previous file in the app's cache directory.
        String fileName = "beard_lol.jpg";
        File cacheDir = getCacheDir();
        File file = new File(cacheDir, fileName);
        FileOutputStream fo = null;
        try {
            file.createNewFile();
            // Readable by everyone, not only the owner, because the receiving app opens it through
            // a file Uri.
            file.setReadable(true, false);
            fo = new FileOutputStream(file);
            fo.write(bytes.toByteArray());
            fo.close();

        } catch (Exception e) {
            // On any failure the stream is closed if it was opened, the user sees an alert, and no
            // share starts.
            try { if (fo != null) fo.close(); } catch (IOException ignored) {}
            // by default, just say we were unable to set up a file
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle("Uh oh...");
            alert.setMessage("We couldn't create the file on your device, please try again");
            alert.show();
            return;
        }

        if (fo == null) {
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle("Uh oh...");
            alert.setMessage("We couldn't take a screenshot for you to share this time, please try again");
            alert.show();
        } else {
        	// The hashtag is sent as EXTRA_TEXT alongside the image stream.
        	String hashTag = "#iBeardcons";
            // broadcast the image
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("image/jpg");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, hashTag);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            Intent shareIntent = Intent.createChooser(sharingIntent, "Share your picture");

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            	// if the device is not in a mounted state, do not offer to save the image to the gallery
                Intent saveIntent = new Intent(this, SaveToGallery.class);
                saveIntent.setType("image/png");
                saveIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

                List<Intent> intentList = new ArrayList<Intent>();
                intentList.add(saveIntent);

                // SaveToGallery appears as an extra entry in the chooser, next to the apps that
                // handle ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
            }

            // Started for a result, so onActivityResult can credit LTV_SHARE_VALUE when the
            // chooser returns RESULT_OK.
            startActivityForResult(shareIntent, SHARE_SOURCE_SELECTOR);
        }
    }
    
    ///==============================================================================================
    // btnFlairClicked method
    //
    // Called when flair button is clicked
    // Opens up the side drawer to view flairs
    ///==============================================================================================
    public void btnFlairClicked(View v) {
        Analytics.trackState("ItemSelector", null);
        // The drawer opens from the right edge; DrawerItemClickListener closes it from the same
        // side.
        drawerLayout.openDrawer(Gravity.RIGHT);     
    }

    ///==============================================================================================
    // onTouchEvent method
    //
    // Handles users touching the screen
    ///==============================================================================================
    @Override
    public boolean onTouchEvent(MotionEvent e){
        
        // Only finger-up events change the selection. Every overlay whose bounds hold the point is
        // checked in list order, so when several overlap, the last one added wins. A tap that hits
        // nothing just deselects. Returning true consumes every touch event that reaches the
        // activity.
        if(e.getAction() == MotionEvent.ACTION_UP)
        	{
        	deselectCurrentBeard();
        	
        		for (BeardOverlay b : beardOverlays){
        			PointF point = new PointF(e.getX(), e.getY());
        			if(b.isWithinImageBounds(point)){
                                deselectCurrentBeard();
                                b.setSelected(true);
        				selectedBeard = b;
        			}
	        	}
        	
        	}
        return true;
    }

    ///==============================================================================================
    // deselectCurrentBeard method
    //
    // When nothing is clicked we deselect the selected beard
    ///==============================================================================================
    private void deselectCurrentBeard() {
            // Does nothing before any overlay has been selected.
            if (selectedBeard != null)
                    selectedBeard.setSelected(false);
    }

    ///==============================================================================================
    // btnCameraClicked method
    //
    // Called when the camera button is clicked
    // Lets the user pick an image from the gallery or take one with the camera
    ///==============================================================================================
    public void btnCameraClicked(View v) {
        // The gallery pick reads from the user's images on shared storage.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Holds the camera intent only when it can be offered; its contents become the chooser's
        // extra entries.
        List<Intent> intentList = new ArrayList<Intent>();

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera is offered only if some app handles ACTION_IMAGE_CAPTURE and a target file
        // could be created. Otherwise the chooser lists the gallery alone.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // createImageFile also records _currentPhotoPath, which loadImage reads after the
                // camera returns.
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.e("ADBMobile", "Error creating image file -- " + ex.getLocalizedMessage());
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // With EXTRA_OUTPUT the camera writes the full photo to this file instead of
                // returning it in the result intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                intentList.add(takePictureIntent);
            }
        }

        // send an implicit intent, for either the camera or the image gallery
        Intent allOfTheIntents = Intent.createChooser(galleryIntent, "Select Image Source");

        // EXTRA_INITIAL_INTENTS is added only when the camera entry exists.
        if (intentList.size() > 0)
            allOfTheIntents.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));

        startActivityForResult(allOfTheIntents, IMAGE_SOURCE_SELECTOR);
    }

    /**
     * Handles both request codes. A successful image pick rebuilds the picture and logs its
     * source, and any other successful result counts as a share. A failed or cancelled result of
     * either kind clears _currentPhotoPath.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if(requestCode == IMAGE_SOURCE_SELECTOR) {
                // Clearing the layout and the list drops every overlay from the picture. The photo
                // and trash views are re-added in that order, so the trash sits above the photo.
                _imageLayout.removeAllViews();
                beardOverlays.clear();
                _imageLayout.addView(_pictureImageView);
                _imageLayout.addView(_trashImageView);
                // A result without a Uri is taken to mean the camera was used: the camera was given
                // EXTRA_OUTPUT, so the photo is read back from _currentPhotoPath rather than from
                // the intent.
                if (data == null || data.getData() == null) {
                    Analytics.trackState("Camera", null);
                    loadImage();
                } else {
                    Analytics.trackState("CameraRoll", null);
                    Uri photo = data.getData();
                    // Gallery photos are shown straight from their Uri, without the sampling and
                    // rotation that loadImage applies to camera photos.
                    _pictureImageView.setImageURI(photo);
                }

                HashMap<String, Object> cdata = new HashMap<String, Object>();
                // Uses the same test as above to tell camera from gallery.
                cdata.put("PhotoSource", data == null || data.getData() == null ? "Camera" : "CameraRoll");
                Analytics.trackAction("PhotoPicked", cdata);
                
                Analytics.trackLifetimeValueIncrease(MainMenuActivity.LTV_NEW_PICTURE_VALUE, null);
            } else {
                // SHARE_SOURCE_SELECTOR is the only other request code started here, so a
                // successful result in this branch credits a share.
                Analytics.trackLifetimeValueIncrease(MainMenuActivity.LTV_SHARE_VALUE, null);
            }
        } else {
            _currentPhotoPath = null;
        }

    }

    /**
     * Adds an overlay built from the given bitmap on top of the picture and makes it the only
     * selected one. Its id is the list size before adding, so the first three overlays get ids 0,
     * 1 and 2. After a removal a new overlay can reuse an id: with 0, 1 and 2 present, removing 0
     * and adding another gives id 2 again.
     */
    public void addView(Bitmap overlayBitmap){
    	
    	deselectCurrentBeard();
    	
    	// The activity is passed both as the Context and as the FlairRootView given to the
    	// overlay.
    	selectedBeard = new BeardOverlay(this, this, overlayBitmap);
    	selectedBeard.setId(beardOverlays.size()); 
    	
        // Added as the last child, so it draws above the photo and the other overlays.
        _imageLayout.addView(selectedBeard);
    	beardOverlays.add(selectedBeard);
    	selectedBeard.setSelected(true);
    	
    }

    ///==============================================================================================
    // createImageFile method
    //
    // Called when we take a picture with the camera button
    // Uses the time stamp for getting the photo file.
    ///==============================================================================================
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The timestamp has only second resolution, but createTempFile appends its own generated
        // digits, so two shots in the same second still get distinct files.
        String imageFileName = "LOL_" + timeStamp;
        // The shared Pictures directory on external storage, outside the app's private space.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName,".jpg", storageDir);

        // save a file: path for use with ACTION_VIEW intents
        _currentPhotoPath = image.getAbsolutePath();

        return image;
    }

    
    ///==============================================================================================
    // loadImage method
    //
    // Loading the image from the camera
    ///==============================================================================================    
    private void loadImage() {
        // inSampleSize 4 decodes at a quarter of each dimension, one sixteenth of the pixels. For
        // example, a 4000 by 3000 photo decodes to 1000 by 750.
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = false;

        bmOptions.inSampleSize = 4;
        bmOptions.inPurgeable = true;

        // If the EXIF data cannot be read, exif stays null and m stays an identity matrix, so the
        // bitmap is copied without rotation.
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(_currentPhotoPath);
        } catch (IOException ex) {
            Log.e("ERROR", "unable to read exif data from image -- " + ex.getLocalizedMessage());
        }

        Matrix m = new Matrix();
        if (exif != null) {
            // A missing orientation tag defaults to 1, normal. Only the three pure rotations are
            // handled; every other value, mirrored ones included, sets m to null so the decoded
            // bitmap is used as is.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    m.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    m.postRotate(180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    m.postRotate(270);
                    break;

                default:
                    m = null;
                    break;
            }
        }

        try {
            Bitmap pre_rotated = BitmapFactory.decodeFile(_currentPhotoPath, bmOptions);
            // With a rotation matrix the bitmap is redrawn rotated and filtered. For ROTATE_90, a
            // 1000 by 750 sampled bitmap comes out 750 by 1000.
            if(m != null)
                _currentBitmap = Bitmap.createBitmap(pre_rotated,0,0, pre_rotated.getWidth(),pre_rotated.getHeight(), m, true);
            else
                _currentBitmap = pre_rotated;

            _pictureImageView.setImageBitmap(_currentBitmap);
        } catch (OutOfMemoryError e){
            // image was too big to load
        }
    }

    ///==============================================================================================
    // selectItem method
    //
    // When a flair is clicked, the item is added to the picture
    ///==============================================================================================
    private void selectItem(int position) {
        // position indexes flairs directly; the adapter wraps this same list, so drawer rows and
        // list entries share one order.
        Flair selectedFlair = flairs.get(position);
        addView(selectedFlair.overlayBit);


        
        // The same context data, the flair's name, goes with both the state call and the action
        // call.
        HashMap<String, Object> cdata = new HashMap<String, Object>();
        cdata.put("ItemName", selectedFlair.name);
        Analytics.trackState("ItemInfo", cdata);
        
        Analytics.trackAction("ItemAdded", cdata);
        Analytics.trackLifetimeValueIncrease(MainMenuActivity.LTV_ADD_FLAIR_VALUE, null);

    }

    ///==============================================================================================
    // loadFlairs method
    //
    // Reads the default flairs from the asset
    ///==============================================================================================
    private String loadFlairs() {
        // Reads the whole asset into a buffer sized by available() and decodes it as UTF-8.
        // Returns null on an I/O error; readJsonFlair parses the result.
        String flairJson;

        try {
            InputStream is = getAssets().open(FLAIR_FILE_NAME);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            flairJson = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        return flairJson;
    }

    ///==============================================================================================
    // readJsonFlair method
    //
    // Reads in the flairs from the JSON file
    ///==============================================================================================
    private void readJsonFlair(){

        // Builds one Flair per element of the root "flairs" array. Bundled entries name drawables,
        // and their bitmaps are decoded here rather than downloaded.
        JSONObject jsonRootObj;
        JSONArray jsonFlairArray = null;
        try{
            jsonRootObj = new JSONObject(loadFlairs());
            jsonFlairArray = jsonRootObj.getJSONArray("flairs");
        }catch (JSONException ex)
        {
            Log.e("Beardcons", "Unable to parse flairs json file. Exception: " + ex);
        }

        // Each element is parsed in its own try, so one bad entry is logged and skipped while the
        // rest still load.
        for(int i=0; i<jsonFlairArray.length(); i++)
        {
            Flair flair = null;
            try{
                flair = new Flair(jsonFlairArray.getJSONObject(i));
                // getIdentifier maps names from the JSON to drawable ids in this package; for
                // example, an "Overlay" value of steve_overlay resolves to
                // R.drawable.steve_overlay. An unknown name yields 0.
                int imgID = getApplicationContext().getResources().getIdentifier(flair.image, "drawable", getApplicationContext().getPackageName());
                int overlayID = getApplicationContext().getResources().getIdentifier(flair.overlayName, "drawable", getApplicationContext().getPackageName());
                flair.imageBit = BitmapFactory.decodeResource(this.getResources(), imgID);
                flair.overlayBit = BitmapFactory.decodeResource(this.getResources(), overlayID);
            }catch (JSONException e) {
                Log.e("Beardcons", "Unable to parse flair object. Exception: " + e);
            }

            // flair stays null only when getJSONObject(i) throws, and such entries are skipped.
            if(flair != null)
                flairs.add(flair);
        }
    }

    ///==============================================================================================
    // RemoveFlair method
    //
    // When the flair is asked to be removed
    ///==============================================================================================
    @Override
    public void RemoveFlair(final BeardOverlay flair) {
                // Removes the overlay from the layout and from beardOverlays together;
                // selectedBeard is not changed.
                _imageLayout.removeView(flair);
                beardOverlays.remove(flair);
    }

    ///==============================================================================================
    // ToggleTrashCan method
    //
    // Toggles trash can when draggin an flair
    ///==============================================================================================
    @Override
    public void ToggleTrashCan(Boolean visible, Boolean highlighted){
        // The icon image is set on every visible call, so the highlight can change while the trash
        // is shown. The slide animations run only on an actual change of visibility, so repeated
        // calls do not restart them.
        if(visible) {
            _trashImageView.setImageResource(highlighted ? R.drawable.icn_trash_highlight : R.drawable.icn_trash);
            if (_trashImageView.getVisibility() == View.INVISIBLE) {
                // show the trash can
                _trashImageView.setVisibility(View.VISIBLE);
                // Slides in from 100 pixels above its place over 300 ms, then is raised above the
                // overlays added after it.
                TranslateAnimation anim = new TranslateAnimation(0, 0, -100, 0);
                anim.setDuration(300);
                _trashImageView.startAnimation(anim);
                _trashImageView.bringToFront();
            }
        } else {
            if (_trashImageView.getVisibility() == View.VISIBLE) {
                // hide the trash can
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -100);
                anim.setDuration(300);
                _trashImageView.startAnimation(anim);
                _trashImageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * First checks for any enabled provider that meets fine accuracy; if there is none, it only
     * shows a toast. Otherwise it registers for updates from the best provider under empty
     * criteria and from the network provider. Both use zero minimum time and distance, so a fix is
     * delivered as soon as either has one.
     */
    private void getUserLocation() {

		locationManager = (LocationManager) this.getApplicationContext().getSystemService(
				Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		List<String> availableProviders = locationManager.getProviders(criteria, true);

		if (availableProviders == null || availableProviders.size() == 0) {
			Toast.makeText(this, "Could not open GPS service", Toast.LENGTH_LONG).show();
		} else {

			Criteria anyCriteria = new Criteria();
			locationProvider = locationManager.getBestProvider(anyCriteria, false);

			locationManager.requestLocationUpdates(locationProvider, 0, 0, this);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		}

	}
    
    
    /**
     * The first fix from either provider is sent to analytics and starts geo targeting.
     * removeUpdates then unregisters this listener from every provider, so further fixes stop
     * until the next onResume.
     */
    @Override
    public void onLocationChanged(Location location) {
        Analytics.trackLocation(location, null);
        
        runGeoTargeting();
        
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    /**
     * Each enable or disable event from a registered provider shows a toast.
     */
    @Override
    public void onProviderEnabled(String s) {
        Toast.makeText(this, "Location Provider Enabled", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onProviderDisabled(String s) {
        Toast.makeText(this, "Location Provider Disabled", Toast.LENGTH_LONG).show();
    }
    
    /**
     * Static, so it can run without an instance reference. Its callback launches through
     * mainMenuActivity and so depends on onCreate having run.
     */
    public static void runAcquisitionTargeting() {
            String failString = "target-failed";
            // failString is what the callback receives when targeting yields no content, and what
            // it compares against.
            TargetLocationRequest request = Target.createRequest("Acquisition-Demo", failString, null);
            Target.loadRequest(request, new Target.TargetCallback<String>() {
                @Override
                public void call(String adjustedContent) {
                    if(!adjustedContent.equals(failString)){
                    	mainMenuActivity.launchAcquisitionWebView(adjustedContent);
                    }
        		}
   		 });	
    }
    
    /**
     * Hands the HTML string to AcquisitionWebView under the HTML_CONTENT key.
     */
    public void launchAcquisitionWebView(String htmlContent){
    	Intent intent = new Intent(this, AcquisitionWebView.class);
    	intent.putExtra(HTML_CONTENT, htmlContent);
    	startActivity(intent);
    }
    
    /**
     * Requests content for the Geo-Demo location, expecting one flair as JSON with Name, Overlay
     * and Image fields. The fallback string comes back when nothing is targeted.
     */
    private void runGeoTargeting() {
            String failString = "target-failed";
            TargetLocationRequest request = Target.createRequest("Geo-Demo", failString, null);
            Target.loadRequest(request, new Target.TargetCallback<String>() {
            	@Override
            	public void call(String json) {
                    // Anything other than the fallback is parsed. A failure of any kind in the
                    // block below is caught by the outer Throwable handler and only logged.
                    if(!json.equals(failString)){
                        try {
                            JSONObject obj = new JSONObject(json);
                            final Flair newFlair = new Flair(obj);
                            
                            // Here image and overlayName hold URLs to download, unlike the bundled
                            // flairs where they are drawable names.
                            
                            DownloadImage di = new DownloadImage();
                            DownloadImage od = new DownloadImage();
                            try {
                            	
                            	// Each download runs as its own AsyncTask, but get() blocks this
                            	// callback's thread until it completes, so the image is fetched
                            	// before the overlay. A failed or interrupted wait leaves that
                            	// bitmap null, and the flair is still listed.
                            	di.execute(newFlair.image);
                            	newFlair.imageBit = di.get();
                            	
                            	od.execute(newFlair.overlayName);
                            	newFlair.overlayBit = od.get();
                            } catch (InterruptedException | ExecutionException e) {
                            }
                            
                            // The flair is listed once its bitmaps are set, on the UI thread, since
                            // list adapters must be changed and notified there.
                            runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      flairs.add(newFlair);
                                      flairsAdapter.notifyDataSetChanged();
                                  }
                                });
                        } catch (Throwable t) {
                            Log.e("My App", "Could not parse malformed JSON: \"" + json + "\"");
                        }
                    }
                }
        		});	
    }
    
    /**
     * One drawer entry: the name shown in the list, two source strings, and the two bitmaps made
     * from them. The constructor reads only the strings. Reading stops at the first missing key,
     * so if "Overlay" is absent, both overlayName and image stay null.
     */
    class Flair {
        public Bitmap imageBit;
        public Bitmap overlayBit;
        public String name;
        public String overlayName;
        public String image;

        public Flair(JSONObject obj){
            try {
                name = obj.getString("Name");
                overlayName = obj.getString("Overlay");
                image = obj.getString("Image");
            } catch (JSONException e) { e.printStackTrace(); }
        }
    }
    
    /**
     * getView reads from the outer flairs list instead of the adapter's own items; both are the
     * same list, passed to super. Recycled row views are reused, and only their text and image are
     * reset.
     */
    class FlairsAdapter extends ArrayAdapter<Flair> {
        
    	Context appContext = null;
    	
        public FlairsAdapter(Context context, ArrayList<Flair> Flairs) {
           super(context, R.layout.drawer_list_item, Flairs);
           
           appContext = context;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
           // Get the data item for this position
           Flair flair = flairs.get(position);    
           // Check if an existing view is being reused, otherwise inflate the view
           if (convertView == null) {
              convertView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item, null);
           }
           
           // These lookups run on every call, whether the row view was new or recycled.
           TextView flairName = convertView.findViewById(R.id.drawerItemName);
           ImageView flairImg = convertView.findViewById(R.id.drawerImage);
                      
           // Populate the data into the template view using the data object
           flairName.setText(flair.name);
           flairImg.setImageBitmap(flair.imageBit);
           
           // Return the completed view to render on screen
           return convertView;
        }
    }

    /**
     * Each tap adds the flair, closes the right-side drawer, and tracks the return to MainView,
     * pairing with the ItemSelector state tracked when the drawer opened.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
            drawerLayout.closeDrawer(Gravity.RIGHT);
            Analytics.trackState("MainView", null);
        }
    }


    /**
     * Fetches one bitmap from the first URL given. runGeoTargeting reads the result with get(), so
     * onPostExecute has nothing to do.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {

    	@Override
        protected Bitmap doInBackground(String... urls) {
            return getBitmapFromURL(urls[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
        }

        /**
         * Any IOException, from a malformed URL to a failed connection, is printed and turned into
         * null. decodeStream also returns null when the bytes are not a decodable image.
         */
        public Bitmap getBitmapFromURL(String src) {
            try {
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                return BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
    
    
}
