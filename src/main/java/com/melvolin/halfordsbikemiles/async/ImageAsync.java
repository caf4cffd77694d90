/*
 * Downloads a batch of images off the UI thread, saves each as a PNG in app-private storage, and
 * then shows them. Each ImageInfo supplies a path appended to the web base URL, a file name and a
 * target ImageView. doInBackground collects one Result per entry, and onPostExecute, on the UI
 * thread, sets the drawable on each view whose download succeeded.
 */
package com.melvolin.halfordsbikemiles.async;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.melvolin.halfordsbikemiles.R;
import com.melvolin.halfordsbikemiles.models.ImageInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class ImageAsync extends AsyncTask<List<ImageInfo>, Integer, Boolean>
{
	Activity activity;
	List<ImageInfo> imageInfo;
	/**
	 * Filled in the background and read only in onPostExecute, one entry per input image in the
	 * same order.
	 */
	List<Result> results;

	public ImageAsync(Activity mActivity)
	{
		results = new ArrayList<Result>();
		activity = mActivity;
	}
	
	@Override
	protected Boolean doInBackground(List<ImageInfo>... arg0)
	{
		// Only the first list passed to execute is used.
		imageInfo = arg0[0];
    	InputStream is;
    	Result result;
	    	
        for (ImageInfo image : imageInfo)
        {
        	result = new Result();

    		// A null or empty path is recorded as a failure and no request is made.
    		if (image.getImageURL() != null && !image.getImageURL().equals(""))
    		{
	    		try
		        {
		        	is = (InputStream) new URL(activity.getResources().getString(R.string.webURL) + image.getImageURL()).getContent();
		        	result.drawable = Drawable.createFromStream(is, "imagename");
		        	// Content that is no image gives no drawable, and fails like an unreachable one.
		        	if (result.drawable == null)
		        		throw new IOException("Not an image: " + image.getImageURL());
		        	// The cast requires the decoded drawable to be a bitmap; PNG is lossless, so
		        	// the quality value of 100 does not change the output.
		        	Bitmap bitmap = ((BitmapDrawable)result.drawable).getBitmap();
		        	FileOutputStream out = activity.openFileOutput(image.getFilename(), Context.MODE_PRIVATE);
		            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		            out.close();
		            is.close();	       	        
		        			        	     
		        	result.success   = true;
		        	// The view is set only on success, so failed entries never reach
		        	// setImageDrawable.
		        	result.imageView = image.getImageView();
		        } 
		        catch (MalformedURLException e)
		        {
		        	Log.w("Avatar", "Unable to get image, malformed url");
		        	result.success = false;
		        } 
		        catch (IOException e)
		        {
		        	Log.w("Avatar", "Unable to get image, can't reach URL");
		        	Log.e("Avatar", e.toString());         	
		        	result.success = false;
		        }
    		}
    		else		        
    			result.success = false;
    		
    		results.add(result);
        }

        return true;
	}
	
	@Override
	protected void onPostExecute(Boolean complete) 
	{
		if (complete)
		{
			for (Result result : results)
			{	
				if (result.success && (result.imageView != null))
					result.imageView.setImageDrawable(result.drawable);
			}
		}
	}
    
    /**
     * Logs each hostname, then returns whatever the platform's default verifier decides.
     */
    public class NullHostNameVerifier implements HostnameVerifier
    {
        @Override
        public boolean verify(String hostname, SSLSession session)
        {
    	    Log.i("RestUtilImpl", "Approving certificate for " + hostname);
    	    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    	}
    }
    
    protected class Result
    {
    	Drawable  drawable;
    	ImageView imageView;
    	boolean   success;
    }

}
