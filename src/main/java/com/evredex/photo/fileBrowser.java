package com.evredex.photo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evredex.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Picks a folder on the external storage, one level at a time, and copies the photo there.
 */
public class fileBrowser extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	static final String UP = "..";

	File root;
	File folder;
	File photo;
	ArrayList<String> entries = new ArrayList<String>();
	ArrayAdapter<String> adapter;
	TextView pathText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_browser);

		photo = new File(getIntent().getBundleExtra("filebrowser").getString("filename"));
		root = Environment.getExternalStorageDirectory();
		folder = root;

		pathText = (TextView) findViewById(R.id.text_browser_path);
		ListView list = (ListView) findViewById(R.id.list_browser_folders);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		((Button) findViewById(R.id.button_browser_save)).setOnClickListener(this);
		showFolder(folder);
	}

	/** Lists the sub-folders of dir, sorted, after a ".." entry unless dir is the storage root. */
	void showFolder(File dir) {
		folder = dir;
		pathText.setText(dir.getPath());
		entries.clear();
		ArrayList<String> names = new ArrayList<String>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() && !f.isHidden()) names.add(f.getName());
			}
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		if (!dir.equals(root)) entries.add(UP);
		entries.addAll(names);
		adapter.notifyDataSetChanged();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String name = entries.get(position);
		if (UP.equals(name)) showFolder(folder.getParentFile());
		else showFolder(new File(folder, name));
	}

	/** Copies the photo into the folder shown; an existing file of that name is kept. */
	public void onClick(View v) {
		File target = new File(folder, photo.getName());
		boolean existed = target.exists();
		try {
			if (!existed) copyFile(photo, target);
			Toast.makeText(this, getString(R.string.photo_gallery_save_photo_saved_choose) + target.getPath(),
					Toast.LENGTH_LONG).show();
			finish();
		} catch (IOException e) {
			e.printStackTrace();
			if (!existed) target.delete();
			Toast.makeText(this, getString(R.string.file_browser_error), Toast.LENGTH_LONG).show();
		}
	}

	static void copyFile(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
