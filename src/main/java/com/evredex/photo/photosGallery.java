/*
 * Full-screen viewer for a list of local photo files handed over by the launching intent, with
 * browsing by fling or by two arrow views, plus delete, save-copy and album toggling per photo.
 * onCreate reads the file list, start position and cell id, finds the WeatherCell in
 * AppConfig.store and builds cameraQuery, which every device action sent through setDeviceAction
 * carries. The shared currentIndex indexes both filenames and cameraItem.group.items, so the two
 * lists are read as parallel. Navigation moves that index, reloads the ImageSwitcher, re-targets
 * the ZoomTouchListener and refreshes the title bar. Deleting removes the photo from both lists
 * and returns its index to the caller as the activity result.
 */
package com.evredex.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.evredex.R;
import com.evredex.model.AppConfig;
import com.evredex.model.MediaItem;
import com.evredex.model.WeatherCell;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class photosGallery extends Activity implements GestureDetector.OnGestureListener, View.OnClickListener,
		ViewSwitcher.ViewFactory {

	ImageView			albumIcon;
	TextView			titleText;
	ImageView			photoView;
	WeatherCell			cameraItem;
	RelativeLayout		titleLayout;
	ImageButton			deleteButton;

	MediaItem			selectedPhoto;
	ArrayList<String>	filenames;
	String				cameraQuery;
	String				deleteQuery;

	Display				display;

	private ImageSwitcher	imageSwitcher;
	int						currentIndex	= 0;

	/**
	 * One handler serves every view built by makeView; initImage re-targets it whenever the shown
	 * photo changes.
	 */
	ZoomTouchListener		touchHandler	= new ZoomTouchListener();

	/**
	 * Thresholds for onFling: velocity in pixels per second along x, distance in pixels between
	 * the fling's first and last touch.
	 */
	int						minFlingVelocity	= 100;
	int						minFlingDistance	= 100;

	private GestureDetector	gestureDetector	= null;

	/**
	 * Stores the query and the photo in fields so the dialog's listener can read them after this
	 * method returns.
	 */
	private void showDeleteDialog(final MediaItem photo)
	{
		deleteQuery = "photo&actionPhoto=delete&timePhoto=" + photo.time ;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		this.selectedPhoto = photo;
		// Not cancelable, so the dialog closes only through one of its two buttons.
		builder.setMessage(getString(R.string.photo_gallery_delete_photo_question))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.all_yes),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								// Sends the delete action, then removes the same position from the
								// item list, the disk and filenames, keeping the two lists
								// aligned.
								AppConfig.store.setDeviceAction(deleteQuery,
										cameraQuery, false);
								
								cameraItem.group.items.remove(selectedPhoto);
								new File(filenames.get(currentIndex)).delete();
								filenames.remove(currentIndex);
								
								// The caller receives the deleted position under "position" and
								// can drop the same entry from its own list.
								Intent returnIntent = new Intent();
								returnIntent.putExtra("position",currentIndex);
								setResult(Activity.RESULT_OK,returnIntent);								
								
								Toast.makeText(photosGallery.this, getString(R.string.photo_gallery_photo_deleted),
										Toast.LENGTH_SHORT)
										.show();
								finish();
							}
						})
				.setNegativeButton(getString(R.string.all_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Sends the album action with the new status, then mirrors it locally; callers pass 1 to add
	 * and 0 to remove.
	 */
	private void setAlbumState(final MediaItem photo,int status) {

		String query = "photo&actionPhoto=album&timePhoto="
				+ photo.time +"&albumNew="+status;
		AppConfig.store.setDeviceAction(query, cameraQuery, false);
		photo.album = status ;
	}
	
	private void showNextPhoto() {
		// Stops at the last file: with 5 files, index 4 stays put and a toast is shown instead.
		if (currentIndex < filenames.size() - 1) {
		
			System.out.println("previous");
			currentIndex += 1;
			// Resets zoom state for photoView and for the view the switcher now shows, both for
			// the new item.
			touchHandler.initImage(photoView, display, cameraItem.group.items.get(currentIndex));
			imageSwitcher.setImageDrawable(loadDrawable(currentIndex));
			touchHandler.initImage((ImageView) imageSwitcher.getCurrentView(), display, cameraItem.group.items.get(currentIndex));
			updateTitle();
		} else {
			Toast.makeText(photosGallery.this, "Fin des photos", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void showPreviousPhoto() {
		// Index 0 has no previous photo, so only the toast is shown.
		if (currentIndex > 0) {
			currentIndex -= 1;
			touchHandler.initImage(photoView, display, cameraItem.group.items.get(currentIndex));
			imageSwitcher.setImageDrawable(loadDrawable(currentIndex));
			touchHandler.initImage((ImageView) imageSwitcher.getCurrentView(), display, cameraItem.group.items.get(currentIndex));
			updateTitle();
		} else {
			Toast.makeText(photosGallery.this, "Fin des photos", Toast.LENGTH_SHORT).show();
		}
	}

	public Drawable loadDrawable(int index) {
		// Decodes the file at the index on each call, without caching.
		return Drawable.createFromPath(filenames.get(index));
	}

	public void initViews() {
		// Android requires the custom title feature to be requested before setContentView and
		// filled with setFeatureInt after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.photo_gallery);
		getWindow().setFeatureInt(
				Window.FEATURE_CUSTOM_TITLE, R.layout.title_photo);

		// The album star is added in code to the title layout; updateAlbumIcon later shows or
		// hides it.
		albumIcon = new ImageView(this);
		albumIcon.setImageResource(android.R.drawable.btn_star_big_on);
		titleLayout =  (RelativeLayout) findViewById(R.id.rl_title_photo);		
		System.out.println(titleLayout.toString()) ;
		titleLayout.addView(albumIcon);		
		deleteButton =  (ImageButton) findViewById(R.id.button_refresh_delete);
		deleteButton.setImageResource(android.R.drawable.ic_menu_delete) ;
		deleteButton.setOnClickListener(this);
	}

	/**
	 * Copies only when fileOut does not exist yet; otherwise it shows the default toast and leaves
	 * both files untouched. An IOException goes to the caller.
	 */
	public void copyPhoto(File fileIn, File fileOut) throws IOException {
		System.out.println("input:" +fileIn.toString());
		System.out.println("output:" +fileOut.toString());
		
		// Create directory if not exists
		if (!(new File(AppConfig.photoDirectoryPath)).exists()) {
			(new File(AppConfig.photoDirectoryPath)).mkdir();
		}
		if (!fileOut.exists()) {
			InputStream is = null;

			URL imgUrl = new URL("file://" + fileIn.toString());
			System.out.println(imgUrl.toString());
			is = imgUrl.openConnection().getInputStream();

			// Read bytes to the Buffer until there is nothing more to
			// read(-1).
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			bis.close();

			FileOutputStream fos = new FileOutputStream(
					fileOut);
			// Closing in finally releases the output file even if the write fails.
			try {
				fos.write(baf.toByteArray());
			} finally {
				fos.close();
			}
			Toast.makeText(
					photosGallery.this,
					getString(R.string.photo_gallery_save_photo_saved_choose)
							+ fileOut.toString(),
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(
					photosGallery.this,
					getString(R.string.photo_gallery_save_photo_saved_default),
					Toast.LENGTH_LONG).show();
		}
	}
	public void updateTitle()
	{
		// motion 1 gives a red title with an alert suffix. Any other value gives white.
		if(cameraItem.group.items.get(currentIndex).motion== 1)
		{
			titleText.setText(cameraItem.group.items.get(currentIndex).getTitle()+"(Alerte !)");
			titleText.setTextColor(Color.RED);
		}
		else
		{
			titleText.setText(cameraItem.group.items.get(currentIndex).getTitle());
			titleText.setTextColor(Color.WHITE);
		}
		updateAlbumIcon() ;		
	}
	
	public void updateAlbumIcon()
	{
		// Invisible rather than gone keeps the icon's space in the title bar.
		if(cameraItem.group.items.get(currentIndex).album==0)
			albumIcon.setVisibility(View.INVISIBLE) ;
			else
			albumIcon.setVisibility(View.VISIBLE) ;
	}
	
	
	/**
	 * The switcher's setFactory calls this to build its views, so cameraItem, currentIndex and
	 * display must be set before setFactory runs.
	 */
	@Override
	public View makeView() {
		findViewById(R.id.imgLeftPhoto).setOnClickListener(this);
		findViewById(R.id.imgRightPhoto).setOnClickListener(this);
		photoView = new ImageView(this);
		photoView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		// Matrix scaling lets the touch handler zoom and pan through the image matrix.
		photoView.setScaleType(ScaleType.MATRIX);
		photoView.setImageDrawable(loadDrawable(currentIndex));
		touchHandler.initImage(photoView, display, cameraItem.group.items.get(currentIndex));
		photoView.setOnTouchListener(touchHandler);
		touchHandler.context = this ;
		return photoView;
	}

	@Override
	public void onClick(View view) {
		// The left arrow moves to the next photo and the right arrow to the previous one.
		switch (view.getId()) {
		case R.id.imgLeftPhoto:
			showNextPhoto();
			break;

		case R.id.imgRightPhoto:
			showPreviousPhoto();
			break;
		case R.id.button_refresh_delete:
			showDeleteDialog(cameraItem.group.items.get(currentIndex));
			break ;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

// modeInvalid 0 locks the screen to portrait; any other value leaves orientation free.
if(AppConfig.modeInvalid==0)
	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// initViews runs first because updateAlbumIcon below needs albumIcon.
			initViews();
			display = getWindowManager().getDefaultDisplay();
	
			
			// The launcher passes a "gallery" bundle with "filenames", "position" and "id_item".
			Bundle bundle = getIntent().getBundleExtra("gallery");
	
			filenames = bundle.getStringArrayList("filenames");
			currentIndex = bundle.getInt("position");
			String id = bundle.getString("id_item");
			cameraItem = AppConfig.store.cells.get(id);
			// For cameraId 3 and cameraId2 7 this gives "&cameraId=3&cameraId2=7".
			cameraQuery = "&cameraId=" + cameraItem.group.cameraId
					+ "&cameraId2=" + cameraItem.group.cameraId2;
	
			updateAlbumIcon() ;
			imageSwitcher = (ImageSwitcher) findViewById(R.id.imgswitchergallery);
			// titleText must be found before updateTitle, which writes to it.
			titleText = (TextView) findViewById(R.id.text_title_photo);
			imageSwitcher.setFactory(this);
			updateTitle() ;
			imageSwitcher
					.setInAnimation(AnimationUtils.loadAnimation(this,
							R.anim.zoom_enter));
			imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.zoom_exit));
	
			gestureDetector = new GestureDetector(this, this);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflaterMenu = getMenuInflater();
		inflaterMenu.inflate(R.menu.gallery_menu, menu);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// Example: x1 400, x2 250, velocityX -800 gives distance 150 and speed 800, both above
		// 100; since x1 > x2 the leftward swipe shows the next photo.
		float x1 = e1.getX();
		float x2 = e2.getX();
		float distanceMoved = Math.abs(x1 - x2);
		if (Math.abs(velocityX) > minFlingVelocity
				&& (distanceMoved > minFlingDistance)) {
			if (x1 > x2) {
				showNextPhoto();
			} else {
				showPreviousPhoto();
			}
		}

		// Returns false whether or not a photo change happened.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		switch (item.getItemId()) {
		case R.id.item_photo_save:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The positive button copies into the default photo directory; the negative one opens
			// fileBrowser with the current path under "filename" in a "filebrowser" bundle.
			builder.setMessage(getString(R.string.photo_gallery_save_photo_question))
					.setCancelable(true)
					.setPositiveButton(
							getString(R.string.photo_gallery_save_photo_default),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The last path segment becomes the copy's name, e.g.
									// "/a/b/img.jpg" saves as photoDirectoryPath + "img.jpg". A
									// failed copy is printed and reported.
									String[] splits = filenames.get(
											currentIndex).split("/");
									int n = splits.length - 1;
									try {
										copyPhoto(
												new File(filenames
														.get(currentIndex)),
												new File(AppConfig.photoDirectoryPath
														+ splits[n]));
									} catch (IOException e) {
										e.printStackTrace();
										Toast.makeText(photosGallery.this, getString(R.string.file_browser_error), Toast.LENGTH_LONG).show();
									}

								}
							})
					.setNegativeButton(
							getString(R.string.photo_gallery_save_photo_choose),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent i = new Intent();
									i.setClass(photosGallery.this,
											fileBrowser.class);
									Bundle mBundle = new Bundle();
									mBundle.putString("filename",
											filenames.get(currentIndex));
									i.putExtra("filebrowser", mBundle);
									startActivity(i);
								}
							});
			AlertDialog alert = builder.create();

			alert.show();
			retValue = true;
			break;
		case R.id.item_photo_album_add_remove:
			// Album 0 flips to 1; any other value flips to 0. The icon is set directly here rather
			// than through updateAlbumIcon.
			if(cameraItem.group.items.get(currentIndex).album == 0)
			{
				setAlbumState(cameraItem.group.items.get(currentIndex), 1);
				albumIcon.setVisibility(View.VISIBLE) ;
				Toast.makeText(photosGallery.this,
						getString(R.string.photo_gallery_save_photo_added_album),
						Toast.LENGTH_LONG).show();
			}
			else
			{
				setAlbumState(cameraItem.group.items.get(currentIndex), 0);
				Toast.makeText(photosGallery.this,
						getString(R.string.photo_gallery_save_photo_deleted_album),
						Toast.LENGTH_LONG).show();
				albumIcon.setVisibility(View.INVISIBLE) ;
			}
			retValue = true ;
			break ;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Only album 1 offers removal; any other value offers adding.
		if(cameraItem.group.items.get(currentIndex).album==1)
		{
			// Assumes the album toggle is the second entry of gallery_menu. Its title and icon
			// follow the current photo's album.
			menu.getItem(1).setTitle(getString(R.string.gallery_menu_album_delete));
			menu.getItem(1).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
		else
		{
			menu.getItem(1).setTitle(getString(R.string.gallery_menu_album_add));
			menu.getItem(1).setIcon(android.R.drawable.ic_menu_add);
		}
		
		return true;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches on the photo itself go to touchHandler, which passes them on here.
		return this.gestureDetector.onTouchEvent(event);
	}
}
