/*
 * Copies an image handed to this activity through the EXTRA_STREAM extra into a timestamped JPEG
 * in the public Pictures directory, then asks the media scanner to index it. The whole picture is
 * read into memory before any file is written, and each failure shows an alert. Both failure and
 * success end with kickGoAway, whose timer task calls finishMe to close the activity on the UI
 * thread.
 */
package com.dorrivan.Beardcons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;

import com.adobe.mobile.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SaveToGallery extends Activity
{
	private SaveToGallery itsme;
	/**
	 * Shared by kickGoAway and finishMe; finishMe cancels it when the activity closes.
	 */
	private Timer timer;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.save_to_gallery);
		
		Config.setContext(getApplicationContext());
		
		itsme = this;
		timer = new Timer();
		
		Bundle extras = getIntent().getExtras();
		Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
		
		// The name has one-second resolution, so two saves in the same second target the same
		// file.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "beard_" + timeStamp + ".jpg";
		
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File file = new File(pictures, imageFileName);
		
		// Buffering the whole stream first means a read failure is reported before any file
		// exists.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    try
	    {
	        byte[] buffer = new byte[1024];
	        InputStream inputStream = getContentResolver().openInputStream(uri);
	        int len;
	        while ((len = inputStream.read(buffer)) != -1)
	        {
	            bos.write(buffer, 0, len);
	        }
	        inputStream.close();
	    }
	    catch (Exception e)
	    {
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle("Uh oh...");
			alert.setMessage("We couldn't read the picture to save, please try again");
			alert.show();
			kickGoAway(2000);
			return;
	    }
	    
		FileOutputStream fos = null;
		
		try
		{
			file.createNewFile();
			// Passing false as ownerOnly grants read and write to all users, not just the owner.
			file.setReadable(true, false);
			file.setWritable(true, false);
			fos = new FileOutputStream(file);

			fos.write(bos.toByteArray());
			fos.close();
		}
		catch (Exception e)
		{
			try { if (fos != null) fos.close(); } catch (Exception ignored) {}
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle("Uh oh...");
			alert.setMessage("We couldn't create the file on your device, please try again"); 
			alert.show();
			kickGoAway(2000);
			return;
		}
		
		if (fos == null)
		{
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle("Uh oh...");
			alert.setMessage("We couldn't take a screenshot for you to share this time, please try again"); 
			alert.show();
			kickGoAway(2000);
		}
		else
		{
			// Without this broadcast the new file may not show up in gallery apps until a later
			// scan.
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		    Uri contentUri = Uri.fromFile(file);
		    mediaScanIntent.setData(contentUri);
		    this.sendBroadcast(mediaScanIntent);
		    
		    kickGoAway(1000);
		}
    }
	
	// Closes the activity once the delay has passed
	private void kickGoAway(int delay)
	{
		// Delay is also the period, so the task repeats until finishMe cancels the timer on its
		// first run.
		timer.schedule(new TimerTask()
		{
			@Override
	        public void run()
	        {
	        	finishMe();
	        }
		}, delay, delay);
	}
	
	private void finishMe()
	{
		// TimerTask runs on the timer's background thread, so cancel and finish are posted to the
		// UI thread.
		runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            	timer.cancel();
            	itsme.finish();
            }
        });
	}
}
