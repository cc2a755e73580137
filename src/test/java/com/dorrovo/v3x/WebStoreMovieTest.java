package com.dorrovo.v3x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.dorrovo.qrevenge.QRevengeActivity;
import com.dorrovo.qrevenge.Start;
import com.sun.net.httpserver.HttpServer;

import engine.NativeEngine;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebStoreMovieTest
{
	private HttpServer server;
	private String base;
	/**
	 * A Vector, because the server's handler thread adds to it while the test thread reads it.
	 */
	private final List<String> seen = new Vector<String>();

	@Before
	public void setUp() throws Exception
	{
		NativeEngine.reset();
		// The host's part: Android's HttpURLConnection is its own (okhttp) stack, not the JVM's.
		try
		{
			// The factory can be set only once per JVM; a later call throws an Error, which is
			// swallowed since the first factory stays. Returning null leaves the other protocols
			// to the JVM.
			URL.setURLStreamHandlerFactory(p -> p.equals("http") ? new com.android.okhttp.HttpHandler() : null);
		}
		catch (Error alreadySet)
		{
		}
		// Port 0 lets the system pick a free port; base reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Each reply echoes method, URI, X-Game header and body, for example "GET
			// /scores?top=3 qr ", with a trailing space when the body is empty.
			String line = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Game") + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			seen.add(line);
			byte[] body = line.getBytes("UTF-8");
			ex.getResponseHeaders().add("X-Reply", "yes");
			// /missing answers 404 with a body so the error-stream path is exercised.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	private static QRevengeActivity launch() throws Exception
	{
		Start.prepareDevice();
		return Robolectric.buildActivity(QRevengeActivity.class).create().start().resume().get();
	}

	private static int await(int handle, boolean download) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		int code;
		// A request reads -1 and a download 0 while pending; gives up after 5 s and returns the
		// last code read.
		while ((code = download ? URLRequest.nativeDownloadGetStatus(handle) : URLRequest.nativeGetResultResponseCode(handle)) == (download ? 0 : -1) && System.currentTimeMillis() < end)
			Thread.sleep(10);
		return code;
	}

	private int request(String path, String body) throws Exception
	{
		// No body means GET, any body means POST.
		int handle = URLRequest.nativeOpenRequest(URLRequest.nativeConnect(base, 0), body == null ? "GET" : "POST", path);
		URLRequest.nativeAddRequestHeaders(handle, "X-Game", "qr");
		URLRequest.nativeSendRequest(handle, body);
		await(handle, false);
		return handle;
	}

	@Test
	public void getAndPostSendHeadersAndBodyAndReturnStatusHeadersAndContent() throws Exception
	{
		int get = request("/scores?top=3", null);
		assertEquals(200, URLRequest.nativeGetResultResponseCode(get));
		assertEquals("GET /scores?top=3 qr ", new String(URLRequest.nativeGetResultContent(get)));
		// Headers come back as "name:value" lines, each ending in a newline, with the name spelled
		// as "X-reply".
		assertTrue(URLRequest.nativeGetResultHeader(get).contains("X-reply:yes\n"));

		int post = request("/save", "slot=1&name=Zo\u00eb");
		assertEquals(200, URLRequest.nativeGetResultResponseCode(post));
		// Decoded as UTF-8 because the body holds a non-ASCII character.
		assertEquals("POST /save qr slot=1&name=Zo\u00eb", new String(URLRequest.nativeGetResultContent(post), "UTF-8"));

		URLRequest.nativeSendRequest(post, "slot=2");
		URLRequest.nativeCloseRequest(post);
		// A closed handle reads 400, and the send before the close never reached the server: only
		// the GET and the first POST were seen.
		assertEquals(400, URLRequest.nativeGetResultResponseCode(post));
		assertEquals(2, seen.size());
	}

	@Test
	public void aNon2xxBodyIsReadFromTheErrorStream() throws Exception
	{
		int handle = request("/missing", null);
		assertEquals(404, URLRequest.nativeGetResultResponseCode(handle));
		assertEquals("GET /missing qr ", new String(URLRequest.nativeGetResultContent(handle)));

		server.createContext("/same", ex -> {
			ex.getResponseHeaders().add("X-Reply", "yes");
			// A length of -1 sends no body; the content then comes back as an empty array, not
			// null.
			ex.sendResponseHeaders(304, -1);
			ex.close();
		});
		handle = request("/same", null);
		assertEquals(304, URLRequest.nativeGetResultResponseCode(handle));
		assertTrue(URLRequest.nativeGetResultHeader(handle).contains("X-reply:yes\n"));
		assertEquals(0, URLRequest.nativeGetResultContent(handle).length);
	}

	@Test
	public void aMalformedUrlFailsTheOpenAndTheFailedHandleHasNoResult() throws Exception
	{
		// A URL without a scheme makes the open return handle 0, with or without a path.
		assertEquals(0, URLRequest.nativeOpenRequest(URLRequest.nativeConnect("no scheme", 0), "GET", "/x"));
		assertEquals(0, URLRequest.nativeOpenRequest(URLRequest.nativeConnect("no scheme", 0), "GET", ""));
		// Handle 0 reads 400 and has null content.
		assertEquals(400, URLRequest.nativeGetResultResponseCode(0));
		assertNull(URLRequest.nativeGetResultContent(0));
	}

	@Test
	public void anHttpDownloadLandsInTheFilesDirAndBadSourcesFail() throws Exception
	{
		QRevengeActivity activity = launch();
		// Only the target's file name is kept: "cache/pic.png" lands as pic.png directly in the
		// files dir.
		int handle = URLRequest.nativeDownloadFile(base + "/dl/pic.png", "cache/pic.png");
		assertEquals(200, await(handle, true));
		File file = new File(activity.getFilesDir(), "pic.png");
		assertEquals(file.getAbsolutePath(), URLRequest.nativeDownloadGetPath(handle));
		// Downloads send no X-Game header, so the echo shows "null".
		assertEquals("GET /dl/pic.png null ", new String(Files.readAllBytes(file.toPath())));
		// The path can be read once; the second read gives an empty string.
		assertEquals("", URLRequest.nativeDownloadGetPath(handle));

		// A URL without a scheme fails with 400, a bare word with 500.
		assertEquals(400, await(URLRequest.nativeDownloadFile("no scheme", "x"), true));
		assertEquals(500, await(URLRequest.nativeDownloadFile("x", "x"), true));
	}

	private static void handler(ShadowPackageManager pm, String name, String scheme)
	{
		// Registers a fake app whose VIEW filter takes the given scheme, so intents with that
		// scheme resolve.
		ComponentName app = new ComponentName(name, name + ".Main");
		pm.addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		pm.addIntentFilterForActivity(app, filter);
	}

	private static String opened(QRevengeActivity activity)
	{
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getDataString();
	}

	@Test
	public void storeLinkAndTheReviewPromptOnce() throws Exception
	{
		QRevengeActivity activity = launch();
		String link = AskForReview.getStoreLink(activity);
		assertEquals("https://play.google.com/store/apps/details?id=com.dorrovo.qrevenge", link);
		assertTrue(AskForReview.isStoreLink(link) && !AskForReview.isStoreLink("amzn://apps/android?p=x"));

		// Now startActivity throws ActivityNotFoundException when nothing resolves the intent.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		try
		{
			AskForReview.showAskForeReview(activity, 1);
			fail("no browser either");
		}
		catch (ActivityNotFoundException expected)
		{
		}
		// The prompt records itself in these preferences; clearing them lets it open again.
		activity.getSharedPreferences("AskForReview", Context.MODE_PRIVATE).edit().clear().commit();
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		handler(pm, "web.browser", "https");
		AskForReview.showAskForeReview(activity, 1);
		assertEquals(link, opened(activity));

		activity.getSharedPreferences("AskForReview", Context.MODE_PRIVATE).edit().clear().commit();
		handler(pm, "market.app", "market");
		// An argument of 0 opens nothing; 5 then opens the market app, which takes precedence over
		// the browser, and afterwards 6 opens nothing because the prompt was already shown.
		AskForReview.showAskForeReview(activity, 0);
		assertNull(opened(activity));
		AskForReview.showAskForeReview(activity, 5);
		assertEquals("market://details?id=com.dorrovo.qrevenge", opened(activity));
		AskForReview.showAskForeReview(activity, 6);
		assertNull(opened(activity));
		AskForReview.showMoreApps(activity);
		// The colon of "pub:" is URL-encoded as %3A.
		assertEquals("market://search?q=pub%3A" + activity.getString(R.string.publisher_name), opened(activity));
	}

	/**
	 * Starts the player as the engine does and creates its surface as Android would.
	 */
	private static ActivityController<GraphicsMovieActivity> play(QRevengeActivity activity, ShadowMediaPlayer.MediaInfo info)
	{
		String path = new File(activity.getFilesDir(), "intro.mp4").getPath();
		// ShadowMediaPlayer plays only data sources it has media info for, keyed here by the same
		// path the player opens.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(path)), info);
		GraphicsMovieActivity.playFile(activity, path);
		ActivityController<GraphicsMovieActivity> player = Robolectric.buildActivity(GraphicsMovieActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup();
		// Playback starts only once the surface exists.
		GraphicsMediaView view = surface(player, true);
		assertTrue(view.isPlaying());
		player.pause();
		assertTrue(!view.isPlaying());
		player.resume();
		assertTrue(view.isPlaying());
		// Advances the player's clock 1.5 s: past the end of a 1000 ms movie, still inside a 5000
		// ms one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		return player;
	}

	/**
	 * Creates or destroys the player's surface as Android would.
	 */
	private static GraphicsMediaView surface(ActivityController<GraphicsMovieActivity> player, boolean created)
	{
		// The media view is the first child of the first child of the content view.
		GraphicsMediaView view = (GraphicsMediaView) ((ViewGroup) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// Robolectric's fake holder does not call its callbacks itself, so they are called here as
		// Android would.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			if (created)
				callback.surfaceCreated(view.getHolder());
			else
				callback.surfaceDestroyed(view.getHolder());
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	@Test
	public void aMovieIsPlayedToCompletion() throws Exception
	{
		assertTrue(play(launch(), new ShadowMediaPlayer.MediaInfo(1000, 0)).get().isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aMoviesPlayerIsReleasedWithItsSurfaceAndPlaysWhenItIsBack() throws Exception
	{
		List<ShadowMediaPlayer> players = new Vector<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
		ActivityController<GraphicsMovieActivity> player = play(launch(), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Destroying the surface after stop must release every player that was created.
		surface(player.pause().stop(), false);
		for (ShadowMediaPlayer shadow : players)
			assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
		// Bringing the activity back and recreating the surface plays again with a fresh player.
		assertTrue(surface(player.restart().start().resume(), true).isPlaying());
	}

	@Test
	public void aMovieThatCannotBePlayedShowsTheErrorDialog() throws Exception
	{
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
		// The error is raised 1 ms into playback.
		info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
		play(launch(), info);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("This track could not be played", shadowOf(dialog).getMessage().toString());
		assertEquals(R.style.AppCompatAlertDialogStyle, ((android.view.ContextThemeWrapper) dialog.getContext()).getThemeResId());
	}

	@Test
	public void connectionTypeIsTheActiveNetworksOrUnknown() throws Exception
	{
		QRevengeActivity activity = launch();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance leaves the type name unset; the connection type reports this name.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		assertEquals("WIFI", AnalyticsAPI.nativeGetConnectionType());
		// With no active network the type reads "Unknown".
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals("Unknown", AnalyticsAPI.nativeGetConnectionType());
	}
}
