/*
 * Plays one lesson's audio tracks from the app's assets, one track per session, and shows each
 * session's script image above a seek bar and time labels. onCreate builds the MediaPlayer and
 * Handler. onCreateView takes that lesson's track list from the host activity and starts the first
 * track. Button clicks, track completion and seek touches set the shared state and mode fields and
 * then call playTrack, which acts on state. The repeat mode and script checkbox are saved to the
 * activity's preferences in onPause and read back in onResume.
 */
package com.evtaria.mondai.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.evtaria.mondai.R;
import com.evtaria.mondai.controller.MainActivity;
import com.evtaria.mondai.controller.TouchImageView;
import com.evtaria.mondai.util.Logger;
import com.evtaria.mondai.util.Utils;

import java.io.IOException;
import java.util.ArrayList;

public class FragmentSession extends Fragment {

	private Button btPlay;
	private Button btNext;
	private Button btPrev;
	private Button btRepeat;

	private CheckBox cbScript;

	/**
	 * Set by each handler before it calls playTrack: Play loads the current track from the start,
	 * Playing resumes, Paused pauses and Stop stops the player.
	 */
	private STATE state;
	/**
	 * Decides what onCompletion does when a track ends; the repeat button cycles it.
	 */
	private MODE mode;

	/**
	 * The host activity, told the 1-based session number each time the session changes.
	 */
	private OnButtonClickListener callback;

	private MediaPlayer mp;

	private Handler handler;

	private SeekBar sbProgress;
	private TextView tvCurrTime;
	private TextView tvTotalTime;

	private TouchImageView imgScript;
	private LinearLayout llContainer;

	/**
	 * Asset paths of the current lesson's tracks, indexed by currSession.
	 */
	private ArrayList<String> files = null;
	private int currLesson;
	private int currSession;
	private String currTrack = null;

	private AdView mAdViewPlayer;

	/**
	 * onAttach fills callback by casting the activity to MainActivity, so the host must be that
	 * class.
	 */
	public interface OnButtonClickListener {
		public void onClick(int lesson);
	}

	private enum STATE {
		Play, Playing, Paused, Stop
	}

	private enum MODE {
		None, Repeat_one, Repeat_all
	}

	/**
	 * btPlay lets playMode flip state, playTrack apply it, and updateBtPlay choose the icon from
	 * mp.isPlaying().
	 */
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btPlay:
				Logger.d();
				playMode();
				playTrack(currTrack);
				updateBtPlay();
				break;
			case R.id.btNext:
				Logger.d();
				// Setting Play before next() makes playTrack load and start the new track from its
				// beginning instead of resuming the player.
				state = STATE.Play;
				next();
				updateTitle();
				updateScriptView();
				updateBtPlay();
				break;
			case R.id.btPrev:
				Logger.d();
				state = STATE.Play;
				back();
				updateTitle();
				updateScriptView();
				updateBtPlay();
				break;
			case R.id.btRepeat:
				Logger.d();
				repeat();
				break;
			}

		}
	};

	/**
	 * Reads duration and position in milliseconds, shows them as text, moves the bar to the
	 * matching percentage and reposts itself every 10 ms while mp is not null; only
	 * removeCallbacks ends the loop.
	 */
	private Runnable updateTimerTask = new Runnable() {
		@Override
		public void run() {
			if (mp != null) {
				long totalDuration = mp.getDuration();
				long currentDuration = mp.getCurrentPosition();

				tvTotalTime.setText(Utils.milliSecondsToTimer(totalDuration));
				tvCurrTime.setText(Utils.milliSecondsToTimer(currentDuration));

				int progress = Utils.getProgressPercentage(currentDuration, totalDuration);
				sbProgress.setProgress(progress);
				handler.postDelayed(updateTimerTask, 10);
			}
		}
	};

	/**
	 * Shows or hides the script image and its container together; updateScriptView also hides the
	 * image when no asset exists for the session.
	 */
	private OnCheckedChangeListener selectViewScriptListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (cbScript.isChecked()) {
				imgScript.setVisibility(View.VISIBLE);
				llContainer.setVisibility(View.VISIBLE);
			} else {
				imgScript.setVisibility(View.INVISIBLE);
				llContainer.setVisibility(View.INVISIBLE);
			}
		}

	};

	/**
	 * With None, state becomes Stop so the next play tap (Stop to Play) reloads the track.
	 * Repeat_one calls playTrack with the current state: Play reloads the file, Playing calls
	 * start on the finished player.
	 */
	private OnCompletionListener onCompletionListener = new OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mode == MODE.None) {
				state = STATE.Stop;
				playTrack(currTrack);
				btPlay.setBackgroundResource(R.drawable.ic_action_play);
			} else if (mode == MODE.Repeat_one) {
				playTrack(currTrack);
			} else if (mode == MODE.Repeat_all) {
				// Repeat_all forces Play so next() loads and starts the following track, going
				// back to the first after the last.
				state = STATE.Play;
				next();
				updateTitle();
				updateScriptView();

				// Both static fields must be set before the dialog image is swapped for the
				// drawable named by getResourceId.
				if (dialog != null && imgView != null) {
					imgView.setImageResource(getResourceId());
					imgView.invalidate();
				}
			}
		}
	};

	private static Dialog dialog;
	private static ImageView imgView;

	/**
	 * A touch stops the timer so it does not move the thumb under the finger; a stopped player is
	 * reloaded and started first.
	 */
	private OnSeekBarChangeListener onSeekBarListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

			handler.removeCallbacks(updateTimerTask);

			int totalDuration = mp.getDuration();
			// Turns the bar's percentage back into milliseconds of the track before seeking, then
			// restarts the timer.
			int currentPosition = Utils.progressToTimer(seekBar.getProgress(), totalDuration);

			mp.seekTo(currentPosition);

			updateProgressBar();

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			handler.removeCallbacks(updateTimerTask);

			if (state == STATE.Stop) {
				state = STATE.Play;
				playTrack(currTrack);
				btPlay.setBackgroundResource(R.drawable.ic_action_pause);
			}

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.callback = (MainActivity) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnButtonClickListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.d();
		// One player per fragment instance, reused for every track through reset in playTrack and
		// released in onDestroy.
		mp = new MediaPlayer();
		mp.setOnCompletionListener(onCompletionListener);
		mode = MODE.None;
		// Paused until onCreateView finds a first track and switches to Play.
		state = STATE.Paused;
		handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Logger.d();

		View view = inflater.inflate(R.layout.session, container, false);

		// The "lesson" argument is a 0-based index into the activity's lists; the session always
		// starts at 0, and an empty list makes get throw.
		currLesson = getArguments().getInt("lesson");
		currSession = 0;
		files = ((MainActivity) getActivity()).getFiles().get(currLesson);
		currTrack = files.get(currSession);

		imgScript = (TouchImageView) view.findViewById(R.id.imgScript);
		tvCurrTime = (TextView) view.findViewById(R.id.tvCurrTime);
		tvTotalTime = (TextView) view.findViewById(R.id.tvTotalTime);
		sbProgress = (SeekBar) view.findViewById(R.id.sbProgress);
		btPlay = (Button) view.findViewById(R.id.btPlay);
		btNext = (Button) view.findViewById(R.id.btNext);
		btPrev = (Button) view.findViewById(R.id.btPrev);
		btRepeat = (Button) view.findViewById(R.id.btRepeat);
		cbScript = (CheckBox) view.findViewById(R.id.cbScript);
		llContainer = (LinearLayout) view.findViewById(R.id.llContainer);

		// listeners
		cbScript.setOnCheckedChangeListener(selectViewScriptListener);
		sbProgress.setOnSeekBarChangeListener(onSeekBarListener);
		btPlay.setOnClickListener(listener);
		btNext.setOnClickListener(listener);
		btPrev.setOnClickListener(listener);
		btRepeat.setOnClickListener(listener);

		if (currTrack != null) {
			state = STATE.Play;
			playTrack(currTrack);
		}

		// admob
		mAdViewPlayer = (AdView) view.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdViewPlayer.loadAd(adRequest);

		return view;
	}

	@Override
	public void onPause() {
		Logger.d();
		super.onPause();
		if (mAdViewPlayer != null) {
			mAdViewPlayer.pause();
		}
		// Mode and checkbox are written here so onResume can restore them.
		saveData();
	}

	@Override
	public void onDestroy() {

		Logger.d();
		super.onDestroy();
		if (mAdViewPlayer != null) {
			mAdViewPlayer.destroy();
		}
		// The timer loop is removed before release because the task reads mp.
		handler.removeCallbacks(updateTimerTask);
		if (mp != null)
			mp.release();
	}

	@Override
	public void onResume() {
		Logger.d();
		super.onResume();
		SharedPreferences sharePref = getActivity().getPreferences(Context.MODE_PRIVATE);
		int mode_type = sharePref.getInt("mode", 0);
		// 0 and -1 both mean None; any other stored value leaves mode as it was.
		if (mode_type == 0 || mode_type == -1) {
			mode = MODE.None;
		} else if (mode_type == 1) {
			mode = MODE.Repeat_one;
		} else if (mode_type == 2) {
			mode = MODE.Repeat_all;
		}
		updateBtRepeat();

		// Defaults to showing the script; updateScriptView then hides the image if the session has
		// none.
		cbScript.setChecked(sharePref.getBoolean("scriptEnable", true));
		updateScriptView();

		if (mAdViewPlayer != null) {
			mAdViewPlayer.resume();
		}
	}

	private void updateTitle() {
		// Session index 2 is reported as 3.
		callback.onClick(currSession + 1);
	}

	private void playTrack(String path) {
		if (state == STATE.Play) {
			mp.reset();
			try {
				// Offset and length are passed with the descriptor because an asset can sit inside
				// a larger file; the descriptor is closed once setDataSource holds it.
				AssetFileDescriptor afd = getActivity().getAssets().openFd(path);
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				mp.prepare();
				mp.start();
				sbProgress.setProgress(0);
				// Max 100 because the timer task sets progress as a percentage.
				sbProgress.setMax(100);
				updateProgressBar();

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (state == STATE.Playing) {
			mp.start();
		} else if (state == STATE.Paused) {
			mp.pause();
		} else if (state == STATE.Stop) {
			mp.stop();
		}
	}

	/**
	 * Stop goes to Play (reload), Paused goes to Playing (resume), and Play or Playing goes to
	 * Paused.
	 */
	private void playMode() {
		if (state == STATE.Stop) {
			state = STATE.Play;
		} else if (state == STATE.Paused) {
			state = STATE.Playing;
		} else {
			state = STATE.Paused;
		}
	}

	private void next() {
		if (files != null) {
			// Wraps: with 5 files at index 4 the session goes to 0.
			if (currSession < files.size() - 1) {
				currSession++;
			} else {
				currSession = 0;
			}
			currTrack = files.get(currSession);
			playTrack(currTrack);
		}
	}

	private void back() {
		if (files != null) {
			// Wraps: at index 0 with 5 files the session goes to 4.
			if (currSession > 0) {
				currSession--;
			} else {
				currSession = files.size() - 1;
			}
			currTrack = files.get(currSession);
			playTrack(currTrack);
		}
	}

	/**
	 * Cycles None, Repeat_one, Repeat_all and sets the icon; the choice is only saved in onPause.
	 */
	private void repeat() {
		if (mode == MODE.None) {
			mode = MODE.Repeat_one;
			btRepeat.setBackgroundResource(R.drawable.ic_action_repeat_one);
		} else if (mode == MODE.Repeat_one) {
			mode = MODE.Repeat_all;
			btRepeat.setBackgroundResource(R.drawable.ic_action_repeat_all);
		} else if (mode == MODE.Repeat_all) {
			mode = MODE.None;
			btRepeat.setBackgroundResource(R.drawable.ic_action_repeat);
		}
	}

	private void updateProgressBar() {
		// Schedules the first tick; each tick reposts itself.
		handler.postDelayed(updateTimerTask, 10);
	}

	private void updateBtPlay() {
		if (mp.isPlaying()) {
			btPlay.setBackgroundResource(R.drawable.ic_action_pause);
		} else {
			btPlay.setBackgroundResource(R.drawable.ic_action_play);
		}
	}

	private void updateBtRepeat() {
		if (mode == MODE.None) {
			btRepeat.setBackgroundResource(R.drawable.ic_action_repeat);
		} else if (mode == MODE.Repeat_one) {
			btRepeat.setBackgroundResource(R.drawable.ic_action_repeat_one);
		} else if (mode == MODE.Repeat_all) {
			btRepeat.setBackgroundResource(R.drawable.ic_action_repeat_all);
		}
	}

	private void updateScriptView() {
		// Lesson 0, session 2 gives "Images/1_3.jpg".
		String imgPath = "Images/" + (currLesson + 1) + "_" + (currSession + 1) + ".jpg";
		Bitmap drwScript = Utils.getBitmapFromAsset(getActivity(), imgPath);
		// With no image the view is cleared and stays hidden even when the checkbox is on; the
		// container follows the checkbox alone.
		if (drwScript != null) {
			imgScript.setImageBitmap(drwScript);
		} else {
			imgScript.setImageDrawable(null);
			imgScript.setVisibility(View.INVISIBLE);
		}

		if (cbScript.isChecked()) {
			imgScript.setVisibility(drwScript != null ? View.VISIBLE : View.INVISIBLE);
			llContainer.setVisibility(View.VISIBLE);
		} else {
			imgScript.setVisibility(View.INVISIBLE);
			llContainer.setVisibility(View.INVISIBLE);
		}
	}

	private void saveData() {
		SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// -1 stays only if mode matches none of the three values, such as null.
		int mode_type = -1;
		if (mode == MODE.None) {
			mode_type = 0;
		} else if (mode == MODE.Repeat_one) {
			mode_type = 1;
		} else if (mode == MODE.Repeat_all) {
			mode_type = 2;
		}
		editor.putInt("mode", mode_type);
		editor.putBoolean("scriptEnable", cbScript.isChecked());
		// commit writes synchronously, so the values are stored before onPause returns.
		editor.commit();
	}

	private int getResourceId() {
		// Lesson 1, session 0 gives "img2_1"; getIdentifier returns 0 when no such drawable
		// exists.
		String pDrawableName = "img" + (currLesson + 1) + "_" + (currSession + 1);
		return getResources().getIdentifier(pDrawableName, "drawable", getActivity().getPackageName());
	}
}
