/*
 * Gives each test a fresh MyMusic with its MusicService, plus the user's actions on them. start
 * must come first, because it fills service, music, controller and activity, which every instance
 * helper reads. Each action ends by draining the main looper, so work it posted has run before a
 * test checks screen(). copyOfSample copies the sample tree into the per-test temporary folder for
 * tests that change files.
 */
package com.nordatra.mymusic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/** Sets the host up through StartMyMusic and gives the tests the user's actions. */
@RunWith(RobolectricTestRunner.class)
public abstract class MusicTestBase {
	/**
	 * A relative path, so the tests must run from the project root.
	 */
	static final File SAMPLE = new File("stubs/music");
	/**
	 * The full scale of progress. Tests compare progress as fractions of MAX, with tolerances such
	 * as MAX / 50.
	 */
	static final int MAX = MusicService.MAX_PROGRESS;
	/**
	 * What screen() shows right after starting with SAMPLE: the first album selected, its first
	 * track, and the play button.
	 */
	static final String START_SCREEN =
			"[x] Morning Lines - Ada Lark\n[ ] Night Roads - Ben Hollow\n1 - Sunrise\nAda Lark\nPlay\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ServiceController<MusicService> service;
	ActivityController<MyMusic> controller;
	MyMusic activity;
	MusicServiceIF music;

	/**
	 * A null musicDir sets up no media provider, which gives the empty "No music found" screen.
	 */
	void start(File musicDir) {
		service = StartMyMusic.startService(musicDir);
		// The binder comes straight from onBind with a null intent, so tests drive playback
		// without the UI or a connection callback.
		music = (MusicServiceIF) service.get().onBind(null);
		controller = StartMyMusic.launch();
		activity = controller.get();
	}

	/** A copy of the sample that a test may change. */
	File copyOfSample() throws IOException {
		Path to = tmp.getRoot().toPath();
		try (var files = Files.walk(SAMPLE.toPath())) {
			// Only regular files are copied, and each one's parent folders are created from its
			// relative path, so the Artist/Album layout is kept.
			for (Path p : (Iterable<Path>) files::iterator) {
				if (Files.isRegularFile(p)) {
					Path dest = to.resolve(SAMPLE.toPath().relativize(p));
					Files.createDirectories(dest.getParent());
					Files.copy(p, dest);
				}
			}
		}
		return tmp.getRoot();
	}

	String screen() {
		return StartMyMusic.screen(activity);
	}

	ListView albumList() {
		return activity.findViewById(R.id.albumList);
	}

	void tapRow(int position) {
		// Position also serves as the row id. getChildAt reaches only rows that are laid out.
		albumList().performItemClick(albumList().getChildAt(position), position, position);
		idle();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static void idle() {
		// Runs every task due now on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass, and the player play, for ms milliseconds. */
	static void playFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void broadcast(String action, String path) {
		// The path travels as a file: URI in the intent's data.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("file://" + path)));
		idle();
	}

	static void pressMediaButton() {
		// Sent as an ordered broadcast carrying a key-down of the headset-hook key, then the
		// looper is drained.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)), null);
		idle();
	}

	static SharedPreferences servicePrefs() {
		// Tests read albumKey, titleIndex and titleProgress from this file, so its name must match
		// the one the service writes, as it stands.
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyMysicService", 0);
	}
}
