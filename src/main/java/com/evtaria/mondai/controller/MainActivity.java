package com.evtaria.mondai.controller;

import android.app.Fragment;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evtaria.mondai.R;
import com.evtaria.mondai.util.Logger;
import com.evtaria.mondai.view.FragmentSession;

import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends ListActivity implements FragmentSession.OnButtonClickListener {

	private ArrayList<ArrayList<String>> files = new ArrayList<ArrayList<String>>();
	private int currLesson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d();
		// Tracks are Audio/<lesson>_<session>.wav, 1-based; each is put in its place by number.
		try {
			for (String name : getAssets().list("Audio")) {
				String[] numbers = name.split("[_.]");
				int lesson = Integer.parseInt(numbers[0]) - 1;
				int session = Integer.parseInt(numbers[1]) - 1;
				while (files.size() <= lesson) {
					files.add(new ArrayList<String>());
				}
				ArrayList<String> tracks = files.get(lesson);
				while (tracks.size() <= session) {
					tracks.add(null);
				}
				tracks.set(session, "Audio/" + name);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		String[] lessons = new String[files.size()];
		for (int i = 0; i < lessons.length; i++) {
			lessons[i] = getString(R.string.lesson, i + 1);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lessons));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Logger.d();
		currLesson = position;
		Bundle args = new Bundle();
		args.putInt("lesson", position);
		Fragment fragment = new FragmentSession();
		fragment.setArguments(args);
		getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
		onClick(1);
	}

	/**
	 * Back leaves a lesson for the list; only from the list does it leave the app.
	 */
	@Override
	public void onBackPressed() {
		if (!getFragmentManager().popBackStackImmediate()) {
			super.onBackPressed();
		}
	}

	/**
	 * Names the lesson and the 1-based session in the title.
	 */
	@Override
	public void onClick(int session) {
		setTitle(getString(R.string.title, currLesson + 1, session));
	}

	/**
	 * Each lesson's track paths in session order, both 0-based.
	 */
	public ArrayList<ArrayList<String>> getFiles() {
		return files;
	}
}
