/*
 * Drives MainActivity under Robolectric against a GameServer on 127.0.0.1. setUp starts the server
 * on a free port and saves its URL as SELECTED_HOST. It then builds the activity and waits for the
 * top page, and tearDown stops the server. Most tests pass URLs through shouldOverrideUrlLoading
 * via command(), then check the last URL the WebView loaded, the dialogs shown, or what
 * AppsFlyerLib, FirebaseMessaging, Tapjoy and TJPlacement recorded. Work on other threads is
 * awaited with waitFor, which polls and runs the main looper's queued tasks.
 */
package info.zenberex.fwe.vamkareEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.android.billingclient.api.BillingTestAccess;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs MainActivity against the game-server stand-in in stubs/gameserver; start() is the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Gives each test a new folder that is deleted afterwards; syncsSoundFiles serves files from
	 * it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GameServer server;
	private String host;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		server = new GameServer(new File("stubs/gameserver/www"));
		// Port 0 lets the system pick a free port; the returned URL ends in '/'.
		host = server.start(0);
		// Written before the activity is built so the value is in place when onCreate runs.
		RuntimeEnvironment.getApplication().getSharedPreferences("user_pref", Context.MODE_PRIVATE)
				.edit().putString("SELECTED_HOST", host).commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// setup() returns while the file sync is still running, and the top page only loads from
		// its callback, so each test starts only after that load.
		waitFor(() -> host.equals(lastUrl()));
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/**
	 * Polls every 20 ms for up to 10 s, idling the main looper between polls so posted callbacks
	 * can run; it fails with "timed out" instead of hanging.
	 */
	private void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String lastUrl() {
		return shadowOf(activity.webView).getLastLoadedUrl();
	}

	/**
	 * Calls the client's hook as a navigation would and drains the main looper so posted work
	 * finishes; true means the client took the URL over.
	 */
	private boolean command(String url) {
		boolean handled = activity.webViewClient.shouldOverrideUrlLoading(activity.webView, url);
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	@Test
	public void start() {
		Context context = RuntimeEnvironment.getApplication();
		// One launch gives a count of 1 and a "start" event whose start_count is the string "1".
		assertEquals(1, context.getSharedPreferences("user_pref", Context.MODE_PRIVATE).getInt("APP_LAUNCH_COUNT", 0));
		List<Map.Entry<String, Map<String, Object>>> events = AppsFlyerLib.getInstance().trackedEvents;
		Map.Entry<String, Map<String, Object>> event = events.get(events.size() - 1);
		assertEquals("start", event.getKey());
		assertEquals("1", event.getValue().get("start_count"));
		// The startup sync has already saved these sounds in private storage.
		assertTrue(activity.getFileStreamPath("title.wav").isFile());
		assertTrue(activity.getFileStreamPath("hello.wav").isFile());
		assertEquals(host, lastUrl());
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(manager.getNotificationChannel("info.zenberex.fwe.vamkareEn"));
	}

	@Test
	public void proxiesPagesWithCookiesAndOpenSocialId() throws Exception {
		// The client fetches the page from GameServer itself; the asserts below check that the
		// answer's cookies and X-Open-Social-Id reach the cookie map, extraHeaders, Tapjoy and
		// CookieManager.
		WebResourceResponse response = activity.webViewClient.shouldInterceptRequest(activity.webView, get(host));
		String html = activity.readStream(response.getData());
		assertTrue(html.contains("app-api://server_select,list"));
		assertTrue(activity.webViewClient.cookies.containsKey("sid"));
		assertTrue(activity.getCookieHeader().contains("fuel_csrf_token="));
		String id = activity.webViewClient.extraHeaders.get("X-Open-Social-Id");
		assertNotNull(id);
		assertEquals(id, Tapjoy.getUserID());
		assertTrue(activity.cookieManager.getCookie(host).contains("sid="));
		// "text/html; charset=utf-8" is split into type and encoding; the wav's type has no
		// charset, so its encoding is null.
		assertEquals("text/html", response.getMimeType());
		assertEquals("UTF-8", response.getEncoding());
		WebResourceResponse wav = activity.webViewClient.shouldInterceptRequest(activity.webView, get(host + "sound/title.wav"));
		assertEquals("audio/x-wav", wav.getMimeType());
		assertNull(wav.getEncoding());

		// a deleted cookie and a value holding '='
		activity.webViewClient.handleResponseHeaders(Collections.singletonMap("Set-Cookie", Arrays.asList("gone=; path=/", "tok=a=b; path=/")));
		// An empty value is kept as "", and only the first '=' separates name from value.
		assertEquals("", activity.webViewClient.cookies.get("gone"));
		assertEquals("a=b", activity.webViewClient.cookies.get("tok"));

		// a restart puts the stored id back into the headers
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The id reaches the new activity through user_pref, which onCreate reads.
		assertEquals(id, restarted.webViewClient.extraHeaders.get("X-Open-Social-Id"));
	}

	/**
	 * WebResourceRequest is an interface, so an anonymous main-frame GET with no headers is enough
	 * here.
	 */
	private static WebResourceRequest get(final String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	@Test
	public void showsLoadingAndNetworkErrors() {
		View loading = activity.findViewById(R.id.loading);
		activity.webViewClient.onPageStarted(activity.webView, host, null);
		assertEquals(View.VISIBLE, loading.getVisibility());
		activity.webViewClient.onPageFinished(activity.webView, host);
		assertEquals(View.GONE, loading.getVisibility());

		// -2 is WebViewClient.ERROR_HOST_LOOKUP.
		activity.webViewClient.onReceivedError(activity.webView, -2, "offline", host + "game/top");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("通信エラー", shadowOf(dialog).getTitle());
		// The negative button reloads the failed URL; below, the positive one goes to the host's
		// top page instead.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(host + "game/top", lastUrl());
		activity.webViewClient.onReceivedError(activity.webView, -2, "offline", host + "game/top");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(host, lastUrl());

		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		activity.webViewClient.onReceivedError(activity.webView, -2, "offline", "app-api://bgm,title.wav");
		assertSame(dialog, ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void selectsServer() throws Exception {
		// The list command is not taken over (false), yet it loads the region page.
		assertFalse(command("app-api://server_select,list"));
		assertEquals(host + "select_region", lastUrl());

		// Picking JP saves the region and subscribes region_JP, and the top page then loads again.
		assertTrue(command("app-api://server_select,JP,100"));
		assertEquals("JP", AppConfig.getRegion());
		assertTrue(FirebaseMessaging.getInstance().topics.contains("region_JP"));
		waitFor(() -> host.equals(lastUrl()));

		activity.webViewClient.onPageFinished(activity.webView, host + "select_region");
		// Once the region page finishes, the client calls init with the saved region.
		assertEquals("javascript:init('JP');", lastUrl());
	}

	@Test
	public void playsBgmAndVoice() {
		for (String name : new String[] {"title.wav", "hello.wav"}) {
			// Robolectric's MediaPlayer plays only sources with registered info: 1000 ms long,
			// with no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getFileStreamPath(name).getPath()),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		command("app-api://bgm,title.wav");
		assertTrue(activity.bgmPlayer.isPlaying());
		assertTrue(activity.bgmPlayer.isLooping());
		// A third argument is accepted; the voice does not loop, and the BGM keeps playing.
		command("app-api://voice,hello.wav,1");
		assertTrue(activity.voicePlayer.isPlaying());
		assertFalse(activity.voicePlayer.isLooping());
		assertTrue(activity.bgmPlayer.isPlaying());

		android.media.MediaPlayer bgm = activity.bgmPlayer;
		// A missing file leaves the same BGM player running.
		command("app-api://bgm,missing.wav");
		assertTrue(bgm == activity.bgmPlayer && bgm.isPlaying());
	}

	@Test
	public void logsEventsAndOpensLinks() {
		// eventLog,name,key,value becomes an event named name with value stored as the string "3".
		command("app-api://eventLog,tutorial,step,3");
		List<Map.Entry<String, Map<String, Object>>> events = AppsFlyerLib.getInstance().trackedEvents;
		assertEquals("tutorial", events.get(events.size() - 1).getKey());
		assertEquals("3", events.get(events.size() - 1).getValue().get("step"));

		// The prefix is removed and the rest opened with ACTION_VIEW; mailto: opens ACTION_SENDTO
		// with the whole URI.
		assertTrue(command("external-url://https://example.org/news"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/news", view.getDataString());

		assertTrue(command("mailto:support@example.org"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@example.org", mail.getDataString());
	}

	@Test
	public void javascriptSubmitAndPost() throws Exception {
		JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
		// The form's empty fuel_csrf_token is filled from this cookie, as the echoed tok42 shows.
		activity.webViewClient.cookies.put("fuel_csrf_token", "tok42");

		// The answer is assigned to var res, then the success script and the final script follow
		// on separate lines.
		bridge.post(host + "api/echo.json", "a=1&fuel_csrf_token=", "res", "ok();", "ng();", "done();");
		waitFor(() -> lastUrl().startsWith("javascript:var res"));
		assertEquals("javascript:var res = {\"a\":\"1\",\"fuel_csrf_token\":\"tok42\"};\nok();\ndone();", lastUrl());

		// %27 and %0A decode to a quote and a line break, which come back escaped as \' and \n; 1
		// stays a bare number.
		bridge.post(host + "api/echo.xml", "a=1&b=it%27s%0Ax", "res", "ok();", "ng();", "done();");
		waitFor(() -> lastUrl().contains("'b' : "));
		assertTrue(lastUrl().startsWith("javascript:var res = {'a' : 1, 'b' : 'it\\'s\\nx', }"));

		// A text/plain answer becomes a JavaScript string literal.
		bridge.post(host + "api/echo", "a=1", "res", "ok();", "ng();", "done();");
		waitFor(() -> lastUrl().startsWith("javascript:var res = \"a: 1\";"));

		// A URL that cannot be parsed fails at once, so no wait is needed.
		bridge.post("not a url", "a=1", "res", "ok();", "ng();", "done();");
		assertEquals("javascript:ng();\ndone();", lastUrl());
		bridge.post(host + "missing", "a=1", "res", "ok()", "ng(404)", "done()");
		waitFor(() -> lastUrl().equals("javascript:ng(404)\ndone()"));

		// another host's cookies are not the app's; a host that is down fails the post
		activity.webViewClient.cookies.put("sid", "mine");
		GameServer other = new GameServer(new File("stubs/gameserver/www"));
		String otherHost = other.start(0);
		bridge.post(otherHost + "api/echo.json", "a=2", "res", "ok();", "ng();", "done();");
		waitFor(() -> lastUrl().contains("\"a\":\"2\""));
		// The other host's new sid does not replace the app's cookie.
		assertEquals("mine", activity.webViewClient.cookies.get("sid"));
		other.stop();
		// A stopped server makes the post run the failure script.
		bridge.post(otherHost + "api/echo.json", "a=3", "res", "ok()", "ng(down)", "done()");
		waitFor(() -> lastUrl().equals("javascript:ng(down)\ndone()"));

		// The answer is shown with loadDataWithBaseURL, its base URL being the posted address.
		bridge.submit(host + "game/form", "name=Ann");
		waitFor(() -> shadowOf(activity.webView).getLastLoadDataWithBaseURL() != null);
		assertEquals(host + "game/form", shadowOf(activity.webView).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(activity.webView).getLastLoadDataWithBaseURL().data.contains("name: Ann"));
	}

	@Test
	public void syncsSoundFiles() throws Exception {
		File www = tmp.newFolder("www");
		File sound = new File(www, "sound");
		sound.mkdir();
		Files.write(new File(sound, "kept.wav").toPath(), new byte[10]);
		Files.write(new File(sound, "old.wav").toPath(), new byte[20]);
		GameServer other = new GameServer(www);
		String otherHost = other.start(0);
		try {
			// The first sync downloads every listed file.
			assertTrue(sync(otherHost));
			assertTrue(activity.getFileStreamPath("old.wav").isFile());
			// The local copy is changed; after the next sync it still reads "local", so a file
			// already synced is not fetched again.
			Files.write(activity.getFileStreamPath("kept.wav").toPath(), "local".getBytes());

			new File(sound, "old.wav").delete();
			Files.write(new File(sound, "new.wav").toPath(), new byte[30]);
			assertTrue(sync(otherHost));
			// A file gone from the list is deleted locally, and a new one is downloaded in full
			// (30 bytes).
			assertFalse(activity.getFileStreamPath("old.wav").exists());
			assertEquals(30, activity.getFileStreamPath("new.wav").length());
			assertEquals("local", new String(Files.readAllBytes(activity.getFileStreamPath("kept.wav").toPath())));

			// listed, but a folder: its download answers 404
			new File(sound, "gone.wav/part").mkdirs();
			// GameServer answers 404 for a folder, so that one failed download makes the whole
			// sync report false.
			assertFalse(sync(otherHost));
		} finally {
			other.stop();
		}
		// Truncated JSON makes parseFileList return null.
		assertNull(new FileDownloadTask(activity).parseFileList("[{\"key\":"));
	}

	private boolean sync(String url) throws Exception {
		// An array lets the callback write a result the waiting lambda can read; it stays null
		// until the task reports.
		final Boolean[] result = new Boolean[1];
		FileDownloadTask task = new FileDownloadTask(activity);
		task.configure(new FileDownloadTask.ResultListener() {
			@Override
			public void onResult(Boolean r) {
				result[0] = r;
			}
		}, activity.webViewClient.extraHeaders);
		task.execute(url);
		waitFor(() -> result[0] != null);
		return result[0];
	}

	@Test
	public void purchases() {
		// The products listed include gem_100 at $0.99.
		command("app-api://payment,setPrice");
		assertTrue(lastUrl().startsWith("javascript:setPrice("));
		assertTrue(lastUrl().contains("\"productId\":\"gem_100\"") && lastUrl().contains("\"price\":\"$0.99\""));

		command("app-api://payment,gem_100,7");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// An unpaid purchase gives code 3 in the dialog, and the page is not told it completed.
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("(3)"));
		assertFalse(lastUrl().contains("purchaseComplete"));

		BillingTestAccess.setPaid(true);
		try {
			command("app-api://payment,gem_100,7");
			assertTrue(lastUrl().startsWith("javascript:purchaseComplete("));
			assertTrue(lastUrl().contains("\"productId\":\"gem_100\""));
		} finally {
			// The flag is static, so it is reset in finally and later tests see unpaid purchases
			// again.
			BillingTestAccess.setPaid(false);
		}
	}

	@Test
	public void showsAdButton() {
		View button = activity.findViewById(R.id.ad_button);
		// check shows the button and makes daily_bonus the placement a tap shows; show hides it
		// and keeps 5 as adParam.
		command("app-api://tapjoy,check,daily_bonus");
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		assertEquals("daily_bonus", TJPlacement.shown.get(TJPlacement.shown.size() - 1));
		command("app-api://tapjoy,show,daily_bonus,5");
		assertEquals(View.GONE, button.getVisibility());
		assertEquals("5", activity.adParam);
	}

	@Test
	public void postsPushNotification() {
		// The service is built on its own, without the activity.
		MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		service.onMessageReceived(new RemoteMessage("Stamina", "Your stamina is full"));
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Stamina", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("info.zenberex.fwe.vamkareEn", notification.getChannelId());
		// A message with only data posts nothing, so the count stays at 1.
		service.onMessageReceived(new RemoteMessage());
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
	}
}
