/*
 * Drives the Audio142826 screen in Robolectric with its player and cache services replaced by
 * in-process instances, then checks two context-menu paths: track info, and setting a row as
 * notification, ringtone or alarm sound. setUp makes every asset play as a one-second clip and
 * registers the services' binders so the screen's binds reach those instances. Robolectric only
 * records started services, so runServices hands each queued start intent to the instances itself.
 * Menu items carry the action in their group id and the row in their item id.
 */
package com.mivorio.dev616728.app604422;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Screen142826Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService player;
	private Audio142826_PlaylistManager manager;

	@Before
	public void setUp() {
		// Every file-descriptor source maps to the single key "asset", so the one MediaInfo and
		// metadata entry cover whichever asset the screen opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(1000, 0));
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// The cache service is registered before the screen exists; without a binder here the
		// screen's bind for this action would not reach it.
		bind("com.mivorio.dev616728.app604422.AudioCache.action.START", AudioCacheService.class, cache.onBind(null));
		player = Robolectric.buildService(AudioService.class).create().get();
		bind("com.mivorio.dev616728.app604422.audio.action.START", AudioService.class, player.onBind(null));
		manager = Robolectric.buildService(Audio142826_PlaylistManager.class).create().get();
	}

	/**
	 * The shadow hands back the binder only when the screen's intent matches this action and
	 * component.
	 */
	private void bind(String action, Class<?> service, IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service), new ComponentName(app, service), binder);
	}

	@After
	public void tearDown() {
		// The transform is static, so resetting it keeps the "asset" mapping out of other tests.
		DataSource.reset();
	}

	/**
	 * Loops until no start intent is left, idling the main looper after each one so posted work
	 * runs and may queue more. Manager intents are handled synchronously, player intents go to
	 * onStartCommand with start id 1, and intents for any other service are taken off the queue
	 * unhandled.
	 */
	private void runServices() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(Audio142826_PlaylistManager.class.getName())) {
				manager.onHandleIntent(intent);
			}
			else if (name.equals(AudioService.class.getName())) {
				player.onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * setup() takes the screen through create, start, resume and visible; runServices then
	 * processes whatever the screen started during setup.
	 */
	private Audio142826 start() {
		Audio142826 activity = Robolectric.buildActivity(Audio142826.class).setup().get();
		runServices();
		return activity;
	}

	/**
	 * The screen's write-settings check reads this app-op mode in the tests: MODE_ERRORED makes it
	 * ask, MODE_ALLOWED lets it go on.
	 */
	private void setCanWrite(int mode) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	/**
	 * RoboMenuItem(position) makes the item id the row; e.g. group 2 at id 1 sets row 1 ("Hum") as
	 * the notification sound.
	 */
	private MenuItem contextItem(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	@Test
	public void trackInfoShowsTheAssetsTagsInTheDialog() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
		Audio142826 activity = start();
		activity.onContextItemSelected(contextItem(6, 1));
		// get() only waits for the background lookup; idling then runs the result step on the main
		// thread, which fills and shows the dialog.
		activity.trackInfoTask.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		String newline = System.getProperty("line.separator");
		// The title view joins the row title and the tag title with a blank line: "Hum", two line
		// separators, "Tagged".
		assertEquals("Hum" + newline + newline + "Tagged", ((TextView) activity.trackInfoView.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void notificationSoundAsksForWriteSettingsThenStorageThenStartsSetRingtoneService() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With write-settings refused, the positive button of the screen's dialog opens the system
		// write-settings page for a result.
		setCanWrite(AppOpsManager.MODE_ERRORED);
		Audio142826 activity = start();
		activity.onContextItemSelected(contextItem(2, 1));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The mode must be allowed before the result arrives for the screen to move on to the
		// storage request.
		setCanWrite(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Only after both grants does the screen start SetRingtoneService, with the type, the
		// screen's folder name and the chosen row's item as extras.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });

		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), service.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, service.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
		assertEquals("Audio142826", service.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
		assertEquals("Hum", ((AudioItem) service.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
	}

	@Test
	public void withBothPermissionsHeldRingtoneAndAlarmStartAtOnce() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// No write-settings mode is set, so the test relies on the default mode letting both
		// requests start services without any dialog.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio142826 activity = start();
		activity.onContextItemSelected(contextItem(1, 0));
		activity.onContextItemSelected(contextItem(3, 2));
		// Starts queue in menu order: row 0 as ringtone, then row 2 ("Tick") as alarm.
		assertEquals(RingtoneManager.TYPE_RINGTONE, shadowOf(app).getNextStartedService().getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
		Intent alarm = shadowOf(app).getNextStartedService();
		assertEquals(RingtoneManager.TYPE_ALARM, alarm.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
		assertEquals("Tick", ((AudioItem) alarm.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
	}
}
