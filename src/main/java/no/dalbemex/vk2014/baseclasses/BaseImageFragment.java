/*
 * Fragment base for showing pictures, built on BaseFragment and its measured screen width. It fits
 * a bitmap into an ImageView either as a centred square crop or unchanged with a minimum height.
 * It loads a content Uri as a bitmap of about 200000 pixels and downloads an image from a URL on a
 * background thread. The fitting helpers set RelativeLayout.LayoutParams, which suit an ImageView
 * whose parent is a RelativeLayout.
 */
package no.dalbemex.vk2014.baseclasses;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class BaseImageFragment extends BaseFragment {
	
	
	protected void squaretheimage(Bitmap result, ImageView theimage) {
		
		int width = getWidth();
		Bitmap bitmap;
		// Portrait images get a square crop from the middle. For example, 600x1000 gives a start
		// row of 500 - 300 = 200 and a 600x600 crop of rows 200 to 799. Landscape and square
		// bitmaps are used whole.
		if (result.getWidth() < result.getHeight()) {
			// Crop a centered square out of portrait images
			bitmap = Bitmap.createBitmap(result, 0, result.getHeight() / 2 - result.getWidth() /2 , result.getWidth(), result.getWidth());
		} else {
			bitmap = result;
			
		}
		Drawable drawable = new BitmapDrawable(getResources(), bitmap);
		
		theimage.setImageDrawable(drawable);
		// The height is set to the screen width, so in a parent as wide as the screen the view
		// comes out square.
		theimage.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, width));
	
	}
	
	protected void showTheImageAsItIs(Bitmap result, ImageView theimage) {
		
		int width = getWidth();
	

		Drawable drawable = new BitmapDrawable(getResources(), result);
		theimage.setImageDrawable(drawable);
		// Only images shorter than the screen width get a screen-width height; taller ones keep
		// the view's existing layout params.
		if (result.getHeight() < width) {
			theimage.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, width));
		}
	
	}
	
	protected Bitmap getBitmap(Uri uri) {
        Bitmap b = null;
        // Target pixel count for the returned bitmap.
        int size = 200000;
        try {
          InputStream in = getActivity().getContentResolver().openInputStream(uri);

          // Decode image size
          BitmapFactory.Options o = new BitmapFactory.Options();
          o.inJustDecodeBounds = true;

          BitmapFactory.decodeStream(in, null, o);
          // The bounds-only pass consumes the stream, so it is closed here and opened again for
          // the real decode.
          in.close();

          /*
             Find the smallest scale that brings 
             the pixel count under the size limit 
           */
          int scale = 1;
          // Stops at the first scale whose pixel count divided by scale squared is at most size.
          // For 1000x800 = 800000 pixels, scale 2 gives 800000 / 4 = 200000 and the loop ends.
          while (o.outWidth * o.outHeight * (1 / Math.pow(scale, 2)) > size ) {
            scale++;
          }

          in =  getActivity().getContentResolver().openInputStream(uri);
          if (scale > 1) {
            // Stepping back one gives the last scale that was still above size, so the decode
            // stays larger than the target and createScaledBitmap shrinks it the rest of the way.
            // For 1000x800 the decode runs at sample size 1.
            scale--;
            o = new BitmapFactory.Options();
            o.inSampleSize = scale;
            b = BitmapFactory.decodeStream(in, null, o);

            int height = b.getHeight();
            int width = b.getWidth();

            /*
               Calculate new dimensions that keep 
               the aspect ratio at about size pixels 
             */
            
            double y = Math.sqrt(size / (((double) width) / height));
            // y = sqrt(size / (width / height)) and x = y * width / height keep the aspect ratio
            // with x * y near size. For 1000x800, y = sqrt(200000 / 1.25) = 400 and x = 500.
            double x = (y / height) * width;

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, (int) x, (int) y, true);
            // The decoded bitmap is recycled once the scaled copy exists, and System.gc() then
            // asks for its memory back.
            b.recycle();
            b = scaledBitmap;

            System.gc();
                  
          } else {
            // Images already at or under size are decoded at full resolution with no scaling.
            b = BitmapFactory.decodeStream(in);
          }
          in.close();
        } catch (IOException e) {
          // Any IOException while opening or reading the Uri makes the method return null.
          b = null;
        }

        return b;
      }
	
	
	/**
	 * Reads only urls[0] and returns null when the URL is malformed, the download fails or
	 * decoding fails. The constructor is protected, so instances come from this package or from
	 * subclasses.
	 */
	public class FetchImageTask extends AsyncTask<String, Integer, Bitmap>{

		protected FetchImageTask() {}

		@Override
		protected Bitmap doInBackground(String... urls) {
				Bitmap b = null;
			try {
                 InputStream in = (InputStream)new URL(urls[0]).getContent();
                 b = BitmapFactory.decodeStream(in);
                 in.close();
            } catch (MalformedURLException e) {                                                      
                e.printStackTrace();                                                                  
            } catch (IOException e) {                                                                 
                e.printStackTrace();                                                                  
            }
			return b;
		}

	}
}
