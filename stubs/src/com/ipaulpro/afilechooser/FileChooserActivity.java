// Stand-in for aFileChooser's FileChooserActivity (com.ipaulpro.afilechooser, not on Maven Central):
// a plain list of the folders and files of a directory, starting at external storage. Tapping a folder
// opens it, back goes up a level, tapping a file returns RESULT_OK with Uri.fromFile(file) as data.
package com.ipaulpro.afilechooser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileChooserActivity extends Activity {
	private File mRoot;
	private File mDir;
	private final List<File> mFiles = new ArrayList<File>();
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = mFiles.get(position);
				if (file.isDirectory()) {
					show(file);
				} else {
					setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
					finish();
				}
			}
		});
		setContentView(list);
		// This stub ignores savedInstanceState, so a recreated activity (after a rotation, for
		// example) starts again at the external storage root; aFileChooser's own activity keeps
		// its current folder across recreation.
		mRoot = Environment.getExternalStorageDirectory();
		show(mRoot);
	}

	private void show(File dir) {
		mDir = dir;
		setTitle(dir.getAbsolutePath());
		mFiles.clear();
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (File f : files) {
				if (!f.isHidden()) {
					mFiles.add(f);
				}
			}
		}
		mAdapter.clear();
		for (File f : mFiles) {
			mAdapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
		}
	}

	@Override
	public void onBackPressed() {
		if (!mDir.equals(mRoot) && mDir.getParentFile() != null) {
			show(mDir.getParentFile());
		} else {
			super.onBackPressed();
		}
	}
}
