/*
 * Reads a raw resource id from the starting intent, plays it in the layout's VideoView, and
 * finishes from the completion listener.
 */
package com.pridanor.selfie360.view;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.pridanor.selfie360.R;

/**
 * Plays the raw video resource whose id RESOURCE_ID_EXTRA holds and closes when it ends. An id of
 * 0 (no such resource) closes at once.
 */
public class VideoPlayerActivity extends Activity {
	public static final String RESOURCE_ID_EXTRA = "file_name";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra also reads as 0.
		int resourceId = getIntent().getIntExtra(RESOURCE_ID_EXTRA, 0);
		if (resourceId == 0) {
			finish();
			return;
		}

		setContentView(R.layout.video_player_activity);
		VideoView videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				finish();
			}
		});
		videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + resourceId));
		videoView.start();
	}
}
