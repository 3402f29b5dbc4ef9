/*
 * The start: does Android's part for My Music under Robolectric, the Android host here. It indexes
 * a music folder (-Dmusic.dir, default stubs/music) with the media provider's stand-in, creates
 * MusicService and hands its binder to bindService, launches MyMusic as the launcher does, prints
 * the screen as text, saves it as target/screen.png, and then destroys the activity and the service.
 * Run it with: mvn -q test -Dtest=StartMyMusic -Dmusic.dir=DIR
 * The tests set the host up through startService and launch.
 */
package com.nordatra.mymusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMyMusic {
	public static MediaProviderStub provider;

	/**
	 * Indexes musicDir with the media provider's stand-in (none when musicDir is null), creates
	 * MusicService and makes bindService hand over its binder, as Android does.
	 */
	public static ServiceController<MusicService> startService(File musicDir) {
		Application app = RuntimeEnvironment.getApplication();
		provider = null;
		if (musicDir != null) {
			MediaProviderStub.musicDir = musicDir;
			provider = Robolectric.setupContentProvider(MediaProviderStub.class, "media");
		}
		ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
				service.get().onBind(new Intent(app, MusicService.class)));
		return service;
	}

	/** Starts MyMusic as the launcher does and lets the service connection and layout run. */
	public static ActivityController<MyMusic> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MyMusic.class);
		ActivityController<MyMusic> activity = Robolectric.buildActivity(MyMusic.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The screen as text: the album rows, the title bar and the play or pause button. */
	public static String screen(MyMusic activity) {
		StringBuilder s = new StringBuilder();
		ListView list = activity.findViewById(R.id.albumList);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			s.append(row.getBackground() != null ? "[x] " : "[ ] ")
					.append(text(row, R.id.albumName)).append(" - ").append(text(row, R.id.artistName)).append('\n');
		}
		View window = activity.getWindow().getDecorView();
		s.append(text(window, R.id.txtCurrentTitleNumber)).append(text(window, R.id.txtCurrentTitle)).append('\n')
				.append(text(window, R.id.txtCurrentTitleArtist)).append('\n')
				.append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "Play" : "Pause").append('\n');
		return s.toString();
	}

	private static String text(View parent, int id) {
		TextView view = parent.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void start() throws Exception {
		ServiceController<MusicService> service = startService(new File(System.getProperty("music.dir", "stubs/music")));
		ActivityController<MyMusic> activity = launch();
		System.out.print(screen(activity.get()));

		View root = activity.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screen.png");

		activity.pause().stop().destroy();
		service.destroy();
	}
}
