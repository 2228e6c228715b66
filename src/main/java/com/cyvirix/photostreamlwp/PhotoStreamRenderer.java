package com.cyvirix.photostreamlwp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLUtils;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class PhotoStreamRenderer implements GLWallpaperService.Renderer, SharedPreferences.OnSharedPreferenceChangeListener, OffsetCallback{

	private static String TAG = "PhotoStreamLWP";

	// filename filter
	private class ImageFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename){
			Log.d(TAG, "checking file " + filename);
			boolean result = false;
			if(filename.toLowerCase().endsWith(".png")) result = true;
			if(filename.toLowerCase().endsWith(".jpg")) result = true;
			if(filename.toLowerCase().endsWith(".jpeg")) result = true;
			if(result) Log.d(TAG, "found image " + filename);
			return result;
		}
	}

	private Context context;
	private SharedPreferences prefs;
	private int numPhotos;
	private List<Photo> photos;

	private int textures[];
	private ImageFilter filter = new ImageFilter();
	private Random random = new Random(System.currentTimeMillis());

	private float step;
	private int savedWidth;
	private int savedHeight;
	private float offset;
	private float scaleX;
	private float scaleY;
	private volatile boolean init = false;

	private Handler handler = new Handler();

	public PhotoStreamRenderer(Context context){
		Log.d(TAG, "PhotoStreamRenderer");
		this.context = context;

		// load the shared preferences
		prefs = context.getSharedPreferences("PhotoStreamLWP", Context.MODE_PRIVATE);
		Log.d(TAG, "loaded shared preferences");

		// add a preference change listener
		prefs.registerOnSharedPreferenceChangeListener(this);
		Log.d(TAG, "registered preference change listener");
	}

	private Bitmap loadBitmap(Context context, int resourceId){
		BitmapFactory.Options options = new BitmapFactory.Options();

		// first, decode the bounds
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resourceId, options);

		// subsample the image, calculate sample size
		options.inSampleSize = 1;
		while(options.outWidth / options.inSampleSize * options.outHeight / options.inSampleSize > 65536) options.inSampleSize++;

		// decode the pixels
		options.inJustDecodeBounds = false;
		options.inDither = false;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inTempStorage = new byte[32*1024];
		return BitmapFactory.decodeResource(context.getResources(), resourceId, options);
	}

	private Bitmap loadBitmap(String filename){
		BitmapFactory.Options options = new BitmapFactory.Options();

		// first, decode the bounds
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		// subsample the image, calculate sample size
		options.inSampleSize = 1;
		while(options.outWidth / options.inSampleSize * options.outHeight / options.inSampleSize > 65536) options.inSampleSize++;

		// decode the pixels
		options.inJustDecodeBounds = false;
		options.inDither = false;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inTempStorage = new byte[32*1024];
		return BitmapFactory.decodeFile(filename, options);
	}

	private void init(GL10 gl, int width, int height){

		Log.d(TAG, "init");

		// TODO - link no images message to resources

		Log.d(TAG, "width is " + width);
		Log.d(TAG, "height is " + height);

		final boolean defaultImages = prefs.getBoolean("DefaultImages", true);

		numPhotos = prefs.getInt("Images", 18);
		Log.d(TAG, "number of images is " + numPhotos);

		photos = new ArrayList<Photo>(numPhotos);

		// release the textures of the previous init
		if(textures != null) gl.glDeleteTextures(textures.length, textures, 0);
		textures = new int[numPhotos];
		// One texture name is generated per requested photo, and photos are matched to textures by
		// index.
		gl.glGenTextures(numPhotos, textures, 0);

		// configure the remaining preferences
		final int border = prefs.getInt("Border", 0);
		Log.d(TAG, "border is " + border);
		final int borderColor = prefs.getInt("BorderColor", 0);
		Log.d(TAG, "border color is " + borderColor);
		final int speed = prefs.getInt("Speed", 1);
		Log.d(TAG, "speed is " + speed);
		// Any other speed value leaves step as it was, which is 0 before the first assignment.
		// step is the upward displacement added per frame.
		switch(speed){
			case 0: step = 0.005f; break;
			case 1: step = 0.01f; break;
			case 2: step = 0.02f; break;
		}
		final int rotation = prefs.getInt("Rotation", 0);
		Log.d(TAG, "rotation is " + rotation);
		final String folder = prefs.getString("ImagesFolder", Environment.getExternalStorageDirectory().getAbsolutePath());
		File dir = new File(folder);
		File files[] = dir.listFiles(filter);

		// Default drawables are used when they are requested, when the folder cannot be listed, or
		// when it holds no .png, .jpg or .jpeg files.
		boolean useDefaults = defaultImages || files == null || files.length == 0;

		if(!useDefaults){
			int i = 0;
			while(i < numPhotos){

				// choose a random image file
				File f = files[random.nextInt(files.length)];

				Bitmap bitmap = null;
				try{

					// load bitmap from file
					bitmap = loadBitmap(f.getAbsolutePath());
					Bitmap dest = bitmap;

					// add border if required
					if(border > 0){
						long start = System.currentTimeMillis();

						// Values of border other than 1 to 3 fall back to a twentieth of the
						// width. For example, a 400-pixel-wide image with border 3 gets b = 40 and
						// becomes 480 pixels wide.
						int b = bitmap.getWidth()/20;
						switch(border){
							case 1: b = bitmap.getWidth()/40; break;
							case 2: b = bitmap.getWidth()/20; break;
							case 3: b = bitmap.getWidth()/10; break;
						}
						dest = Bitmap.createBitmap(bitmap.getWidth()+b*2, bitmap.getHeight()+b*2, bitmap.getConfig());
						Canvas canvas = new Canvas(dest);
						switch(borderColor){
							// The border is half-transparent, and the blending set up in
							// onSurfaceCreated lets it show the scene behind.
							case 0: canvas.drawColor(Color.argb(127, 0, 0, 0)); break;
							case 1: canvas.drawColor(Color.argb(127, 255, 255, 255)); break;
						}
						canvas.drawBitmap(bitmap, b, b, null);

						long end = System.currentTimeMillis();
						Log.d(TAG, "add border to bitmap in " + (end-start) + " ms");
					}

					// calculate the photo's aspect ratio
					double aspectratio = (double) dest.getWidth() / dest.getHeight();

					// if NPOT isn't supported resize appropriately - THIS SHOULD BE A NOOP FOR NPOT DEVICES, NO RESIZING!
					if(!isNPOTSupported(gl)){
						// Each side is rounded down to a power of two, because textures without
						// the NPOT extension need power-of-two sizes.
						int w = closestPOT(dest.getWidth());
						int h = closestPOT(dest.getHeight());
						dest = Bitmap.createScaledBitmap(dest, w, h, true);
					}

					gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[i]);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, dest, 0);

					// invalidate the bitmaps
					if(bitmap != null) bitmap.recycle();
					if(dest != null) dest.recycle();

					// calculate the photo's width and height from the current aspect ratio
					float w = scaleX; // TODO revisit
					float h = (float) (w / aspectratio);

					// pick a z, somewhat arbitrarily
					float z = -3.0f - random.nextFloat() * 7.0f;

					// find the view frustum at this z
					float a = (float) Math.atan(scaleX / 3.0f) * 2.0f / 2.0f;
					// The half-angle is atan(scaleX / 3) because the near plane in glFrustumf sits
					// at 3. The extra 1.0 covers the pan range, since onDrawFrame shifts the scene
					// by between +1 and -1 in x.
					float frustumx = 1.0f + (float) Math.tan(a) * Math.abs(z);

					float b = (float) Math.atan(scaleY / 3.0f) * 2.0f / 2.0f;
					float frustumy = (float) Math.tan(b) * Math.abs(z);

					// find x within available space
					float x = -frustumx + w/2.0f + random.nextFloat() * (2.0f * frustumx - w);

					// find y within available space
					float y = -frustumy + h/2.0f + random.nextFloat() * (2.0f * frustumy - h);

					// set initial photo displacement
					float o = 0.0f;

					// set rotation
					float rotx = 0.0f, roty = 0.0f, rotz = 0.0f;
					// Only a rotation value of 0 gives random tilts in the range -10 to +10
					// degrees. Any other value leaves the photos upright.
					if(rotation == 0){
						rotx = -10 + random.nextFloat() * 20.0f;
						roty = -10 + random.nextFloat() * 20.0f;
						rotz = -10 + random.nextFloat() * 20.0f;
					}

					// create a photo
					Photo photo = new Photo(x, y, z, w, h, o, textures[i], rotx, roty, rotz);

					// add it
					photos.add(photo);
				}
				catch(Exception e){
					// skip images that can't be loaded
				}
				finally{
					// TODO - invalidate the bitmap here too?
					i++;
				}
			}

		}
		else{

			// TODO - link resource
			final String msg = "No valid images in folder '" + folder + "', using defaults.";
			// The message appears only when folder images were requested but none were found.
			if(!defaultImages){
				// init runs on the GL thread, so the toast is posted through a Handler created on
				// the thread that constructed the renderer.
				handler.post(new Runnable(){
					public void run(){
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
				});
			}

			for(int i = 0; i < numPhotos; i++){

				long start = System.currentTimeMillis();

				// pick a default bitmap image
				Bitmap bitmap = null;
				switch(random.nextInt(7)){
					case 0: bitmap = loadBitmap(context, R.drawable.def_1); break;
					case 1: bitmap = loadBitmap(context, R.drawable.def_2); break;
					case 2: bitmap = loadBitmap(context, R.drawable.def_3); break;
					case 3: bitmap = loadBitmap(context, R.drawable.def_4); break;
					case 4: bitmap = loadBitmap(context, R.drawable.def_5); break;
					case 5: bitmap = loadBitmap(context, R.drawable.def_6); break;
					case 6: bitmap = loadBitmap(context, R.drawable.def_7); break;
				}

				long end = System.currentTimeMillis();
				Log.d(TAG, "decode bitmap in " + (end-start) + " ms");

				Bitmap dest = bitmap;

				// add border if required
				if(border > 0){
					start = System.currentTimeMillis();

					int b = bitmap.getWidth()/20;
					switch(border){
						case 1: b = bitmap.getWidth()/40; break;
						case 2: b = bitmap.getWidth()/20; break;
						case 3: b = bitmap.getWidth()/10; break;
					}
					dest = Bitmap.createBitmap(bitmap.getWidth()+b*2, bitmap.getHeight()+b*2, bitmap.getConfig());
					Canvas canvas = new Canvas(dest);
					switch(borderColor){
						case 0: canvas.drawColor(Color.argb(127, 0, 0, 0)); break;
						case 1: canvas.drawColor(Color.argb(127, 255, 255, 255)); break;
					}
					canvas.drawBitmap(bitmap, b, b, null);

					end = System.currentTimeMillis();
					Log.d(TAG, "add border to bitmap in " + (end-start) + " ms");
				}

				// calculate the photo's aspect ratio
				double aspectratio = (double) dest.getWidth() / dest.getHeight();

				// if NPOT isn't supported resize appropriately - THIS SHOULD BE A NOOP FOR NPOT DEVICES, NO RESIZING!
				if(!isNPOTSupported(gl)){
					int w = closestPOT(dest.getWidth());
					int h = closestPOT(dest.getHeight());
					dest = Bitmap.createScaledBitmap(dest, w, h, true);
				}

				start = System.currentTimeMillis();
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[i]);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, dest, 0);
				end = System.currentTimeMillis();
				Log.d(TAG, "bind texture in " + (end-start) + " ms");

				// invalidate the bitmaps
				if(bitmap != null) bitmap.recycle();
				if(dest != null) dest.recycle();

				// calculate the photo's width and height from the current aspect ratio
				float w = scaleX; // TODO revisit
				float h = (float) (w / aspectratio);

				// pick a z, somewhat arbitrarily
				float z = -3.0f - random.nextFloat() * 7.0f;

				// find the view frustum at this z
				float a = (float) Math.atan(scaleX / 3.0f) * 2.0f / 2.0f;
				float frustumx = 1.0f + (float) Math.tan(a) * Math.abs(z);
				float b = (float) Math.atan(scaleY / 3.0f) * 2.0f / 2.0f;
				float frustumy = (float) Math.tan(b) * Math.abs(z);

				// find x within available space
				float x = -frustumx + w/2.0f + random.nextFloat() * (2.0f * frustumx - w);

				// find y within available space
				float y = -frustumy + h/2.0f + random.nextFloat() * (2.0f * frustumy - h);

				// set initial photo displacement
				float o = 0.0f;

				// set rotation
				float rotx = 0.0f, roty = 0.0f, rotz = 0.0f;
				if(rotation == 0){
					rotx = -10 + random.nextFloat() * 20.0f;
					roty = -10 + random.nextFloat() * 20.0f;
					rotz = -10 + random.nextFloat() * 20.0f;
				}

				// create a photo
				Photo photo = new Photo(x, y, z, w, h, o, textures[i], rotx, roty, rotz);

				// add it
				photos.add(photo);
			}
		}

		// The list is ordered by Photo's own comparison, and onDrawFrame draws in that order.
		Collections.sort(photos);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.d(TAG, "onSurfaceCreated");

		// set the background color and enable textures
		gl.glClearColor(0, 0, 0, 1f);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_RESCALE_NORMAL);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearDepthf(1.0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glEnable(GL10.GL_ALPHA_TEST);
		// With GL_ALWAYS, the alpha test passes every fragment, so transparency comes from
		// blending alone.
		gl.glAlphaFunc(GL10.GL_ALWAYS, 0.0f);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		// fog
		gl.glFogf(GL10.GL_FOG_MODE, GL10.GL_LINEAR);
		gl.glFogf(GL10.GL_FOG_START, 3.0f);
		// Fog thickens with depth between 3 and 12.5, so photos near the far plane at 10 fade
		// toward black without vanishing completely.
		gl.glFogf(GL10.GL_FOG_END, 12.5f);
		float[] fogColor = new float[]{ 0, 0, 0, 0 };
		gl.glFogfv(GL10.GL_FOG_COLOR, fogColor, 0);
		gl.glEnable(GL10.GL_FOG);

		// a new context holds none of the textures, so onSurfaceChanged runs init again
		savedWidth = 0;
		savedHeight = 0;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.d(TAG, "onSurfaceChanged");

		Log.d(TAG, "width is " + width);
		Log.d(TAG, "height is " + height);

		final float ratio = (float) width/height;
		// The projection keeps a half-height of 1.5 and scales the half-width by the aspect ratio.
		// For example, 480x800 gives scaleX = 0.9. This must be set before init, because init
		// sizes photos from scaleX.
		scaleX = 1.5f * ratio;
		Log.d(TAG, "scale X is " + scaleX);
		scaleY = 1.5f;
		Log.d(TAG, "scale Y is " + scaleY);

		// Textures and photos are rebuilt when the size changes, and after onSurfaceCreated.
		if(width != savedWidth || height != savedHeight){
			// call the init code here since it requires a valid GL context
			Log.d(TAG, "change in dimensions, calling init");
			init(gl, width, height);
			savedWidth = width;
			savedHeight = height;
		}
		else{
			Log.d(TAG, "no change in dimensions");
		}

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glViewport(0, 0, width, height);

		// the view frustum
		gl.glFrustumf(-scaleX, scaleX, -scaleY, scaleY, 3.0f, 10.0f);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public void onDrawFrame(GL10 gl) {

		// The preference listener only raises this flag. The rebuild runs here, on the GL thread,
		// where the texture calls have a current context.
		if(init){
			// call the init code here since it requires a valid GL context
			init(gl, savedWidth, savedHeight);
			init = false;
		}

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		// reset modelview matrix, and pan according to the wallpaper offset
		gl.glLoadIdentity();
		// An offset of 0 translates by +1 and an offset of 1 translates by -1, giving a total pan
		// of 2 units across all home screens.
		gl.glTranslatef(-(-1f + offset * 2.0f), 0, 0);

		// draw the photos
		for(int i = 0; i < photos.size(); i++){

			// get the next photo
			Photo photo = photos.get(i);

			float o = photo.getO();

			// calculate the view frustum at the current photo depth
			float a = (float) Math.atan(scaleY / 3.0f) * 2.0f;
			float frustum = (float) Math.tan(a / 2.0f) * Math.abs(photo.getZ());

			// if photo is out of view space
			if(photo.getY() + o > photo.getH()/2.0f + frustum){

				// reset its displacement
				o -= frustum * 2.0f + photo.getH();
				photo.setO(o);

				// reinitialise the photo
				photo.init();
			}
			else{

				// increase its displacement
				o += step;
				photo.setO(o);

				// move model matrix for next object
				gl.glPushMatrix();
				gl.glTranslatef(photo.getX(), photo.getY(), photo.getZ());
				gl.glTranslatef(0, o, 0);

				// rotate the photo
				gl.glRotatef(photo.getRotX(), 0.0f, 0.0f, 1.0f);

				// reset translation
				gl.glTranslatef(-photo.getX(), -photo.getY(), -photo.getZ());

				// draw the photo
				photo.draw(gl);

				// reset model matrix
				gl.glPopMatrix();
			}
		}
	}

	// SharedPreferences.OnSharedPreferenceChangeListener
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
		Log.d(TAG, "onSharedPreferenceChanged");

		// capture the 'saved' key
		if("saved".equals(key)){

			Log.d(TAG, "detected 'saved' key, requesting init on next draw");

			// set the flag so that the preference changes will be applied in onDrawFrame
			// this is needed, otherwise the code is executing on the UI thread
			init = true;
		}
	}

	// OffsetCallback
	@Override
	public void offsetChanged(float offset){
		Log.d(TAG, "offsetChanged");
		this.offset = offset;
		Log.d(TAG, "offset is " + offset);
	}

	// utils
	public static boolean isNPOTSupported(GL10 gl){
		// This is a plain substring test on the extension string, queried again for every photo.
		return(gl.glGetString(GL10.GL_EXTENSIONS).indexOf("GL_OES_texture_npot") != -1);
	}

	/**
	 * Returns the largest power of two that does not exceed n. For example, 600 gives 512 and 5
	 * gives 4, while n of 0 gives 0.
	 */
	public static int closestPOT(int n){
		int num = 0, ctr = 0;
		do{
			num = (int) Math.pow(2, ctr++);
		}
		while(num <= n);
		return num/2;
	}
}
