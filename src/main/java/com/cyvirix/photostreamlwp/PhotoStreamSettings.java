/*
 * Edits the wallpaper's settings in the private preferences named PhotoStreamLWP. onCreate fills a
 * checkbox, two text fields and four spinners from the saved values. The save button writes them
 * back, stamps the time and closes the activity. Spinner settings are stored as item positions, so
 * reordering a spinner's entries changes what earlier saved values mean.
 */
package com.cyvirix.photostreamlwp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public class PhotoStreamSettings extends Activity {

	private static String TAG = "PhotoStreamLWP";

	private SharedPreferences prefs;
	private CheckBox defaultImages;
	private EditText folder;
	private EditText images;
	private Spinner border;
	private Spinner borderColor;
	private Spinner speed;
	private Spinner rotation;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		prefs = getSharedPreferences("PhotoStreamLWP", MODE_PRIVATE);

		defaultImages = findViewById(R.id.default_images);
		folder = findViewById(R.id.images_folder);
		images = findViewById(R.id.images);
		border = findViewById(R.id.border);
		borderColor = findViewById(R.id.border_color);
		speed = findViewById(R.id.speed);
		rotation = findViewById(R.id.rotation);

		// show the saved values, with the renderer's defaults
		defaultImages.setChecked(prefs.getBoolean("DefaultImages", true));
		// With no saved folder, the external storage root is shown and, once saved, becomes the
		// folder.
		folder.setText(prefs.getString("ImagesFolder", Environment.getExternalStorageDirectory().getAbsolutePath()));
		images.setText(String.valueOf(prefs.getInt("Images", 18)));
		// Spinners default to their first entry, except speed, which defaults to its second
		// (position 1).
		border.setSelection(prefs.getInt("Border", 0));
		borderColor.setSelection(prefs.getInt("BorderColor", 0));
		speed.setSelection(prefs.getInt("Speed", 1));
		rotation.setSelection(prefs.getInt("Rotation", 0));

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				save();
			}
		});
	}

	private void save(){
		Log.d(TAG, "saving settings");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("DefaultImages", defaultImages.isChecked());
		editor.putString("ImagesFolder", folder.getText().toString());
		// an empty count keeps the one saved before
		String count = images.getText().toString();
		if(count.length() > 0) editor.putInt("Images", Integer.parseInt(count));
		editor.putInt("Border", border.getSelectedItemPosition());
		editor.putInt("BorderColor", borderColor.getSelectedItemPosition());
		editor.putInt("Speed", speed.getSelectedItemPosition());
		editor.putInt("Rotation", rotation.getSelectedItemPosition());
		// a changing 'saved' value makes the running wallpaper rebuild on its next frame
		editor.putLong("saved", System.currentTimeMillis());
		// commit() writes synchronously, so the new values and stamp are stored before finish()
		// closes the activity.
		editor.commit();
		finish();
	}
}
