/*
 * Drives the app end to end under Robolectric. Each test starts the home activity and may start
 * the local ad server (AdServiceStub) on the port taken from AdViewExitActivity_pos.HOST_URL. It
 * follows started intents into the exit, interstitial and privacy screens and checks grids,
 * finishing and store links. The server is stopped after each test, and shared static state
 * (Picasso's singleton, AdData's lists) is reset before each one. With no server running, the
 * screens get no ads and show no grid.
 */
package lantenex.finger.weightscnner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import lantenex.finger.weightscnner.TapToStartActivity_pos.AdData;
import stubs.AdServiceStub;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private AdServiceStub stub;
	private TapToStartActivity_pos home;

	@Before
	public void startHome() throws Exception {
		// Picasso's singleton keeps the dispatcher thread that Robolectric ends after each test
		Field picasso = Picasso.class.getDeclaredField("singleton");
		picasso.setAccessible(true);
		picasso.set(null, null);
		// Runs paused-looper AsyncTask bodies on the calling thread instead of an executor, so any
		// AsyncTask a screen starts completes inside setup().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The lists are static, so they are emptied here to keep one test's ads from reaching the
		// next.
		AdData.getArrAdDataExit().clear();
		AdData.getArrAdDataInterstitial().clear();
		// Starting from the package's launch intent gives home the same intent the launcher would
		// send.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("lantenex.finger.weightscnner");
		home = Robolectric.buildActivity(TapToStartActivity_pos.class, launch).setup().get();
	}

	@After
	public void stopStub() {
		// Tests that never start the server, or stop it themselves and null the field, skip this.
		if (stub != null) {
			stub.stop();
		}
	}

	private void startStub(Path inventory) throws Exception {
		// The server listens on the port in the app's own server URL, so the app's requests reach
		// it unchanged.
		stub = new AdServiceStub(URI.create(AdViewExitActivity_pos.HOST_URL).getPort(), inventory);
	}

	/**
	 * Asserts that the next intent started from 'from' targets 'next', then builds 'next' from
	 * that very intent so extras such as Key_Press carry over.
	 */
	private static <T extends Activity> T follow(Activity from, Class<T> next) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(next.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(next, intent).setup().get();
	}

	private AdViewExitActivity_pos openExit() {
		home.onBackPressed();
		return follow(home, AdViewExitActivity_pos.class);
	}

	private AdViewInterstitialActivity_pos openInterstitial() {
		home.findViewById(R.id.txt_tap_to_start).performClick();
		return follow(home, AdViewInterstitialActivity_pos.class);
	}

	/**
	 * Returns the visible cells' app names joined by ';', e.g. "Age Scanner;Lie Detector;", or "no
	 * grid" when the screen set no adapter, which is how a screen without ads shows here; a
	 * present grid must have three columns.
	 */
	private static String names(Activity activity, int grid) {
		RecyclerView recyclerView = activity.findViewById(grid);
		if (recyclerView.getAdapter() == null) {
			return "no grid";
		}
		assertEquals(3, ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < recyclerView.getChildCount(); i++) {
			names.append(((TextView) recyclerView.getChildAt(i).findViewById(R.id.appname)).getText()).append(';');
		}
		return names.toString();
	}

	@Test
	public void homeStartsOpensExitOnBackAndClosesOnActionClose() {
		assertEquals("Tap to Start", ((TextView) home.findViewById(R.id.txt_tap_to_start)).getText().toString());
		// The result is ignored; opening the exit screen only shows that home stays alive until
		// the broadcast below.
		openExit();
		home.sendBroadcast(new Intent("ACTION_CLOSE"));
		// The broadcast reaches home's receiver only once the main looper runs, so it is idled
		// before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}

	@Test
	public void exitYesClosesTheAppNoClosesOnlyTheExitScreenWithoutServer() {
		AdViewExitActivity_pos exit = openExit();
		assertEquals("no grid", names(exit, R.id.ad_exit_recycle_view));
		// Back on the exit screen is ignored; only the no and yes buttons close it.
		exit.onBackPressed();
		assertFalse(exit.isFinishing());
		exit.findViewById(R.id.btnno).performClick();
		assertTrue(exit.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		// No finishes just the exit screen, while yes below also finishes home once the looper
		// runs.
		assertFalse(home.isFinishing());

		exit = openExit();
		exit.findViewById(R.id.btnyes).performClick();
		assertTrue(exit.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}

	@Test
	public void exitScreenShowsServerAdsAndKeepsThem() throws Exception {
		startStub(Paths.get("stubs/ads.json"));
		AdViewExitActivity_pos exit = openExit();
		assertEquals("More Apps", ((TextView) exit.findViewById(R.id.txt_nav)).getText().toString());
		// The exit screen's title reads "More Apps", and both server ads appear in inventory
		// order.
		assertEquals("Age Scanner;Lie Detector;", names(exit, R.id.ad_exit_recycle_view));
		stub.stop();
		stub = null;
		// With the server gone, a fresh exit screen still lists the same two ads, so the first
		// load is kept.
		assertEquals("Age Scanner;Lie Detector;", names(openExit(), R.id.ad_exit_recycle_view));
	}

	@Test
	public void exitRefusesAdWithoutDescAndNoGridOnSuccessZero() throws Exception {
		Path inventory = Files.createTempFile("ads", ".json");
		// Dropping app_desc from the one ad that has that text leaves the exit screen with no grid
		// at all, while the interstitial still lists both ads.
		Files.write(inventory, Files.readString(Paths.get("stubs/ads.json")).replace("\"app_desc\":\"Scan a finger, guess an age\",", "").getBytes());
		startStub(inventory);
		assertEquals("no grid", names(openExit(), R.id.ad_exit_recycle_view));
		assertEquals("Age Scanner;Lie Detector;", names(openInterstitial(), R.id.ad_inter_recycle_view));
		stub.stop();

		// Renaming every example package to the app's own makes the server drop all ads matching
		// the requested packagename, so it answers success 0.
		Files.write(inventory, Files.readString(Paths.get("stubs/ads.json")).replaceAll("com\\.example\\.\\w+", "lantenex.finger.weightscnner").getBytes());
		startStub(inventory);
		// Emptied so the interstitial load from the first half can't carry into this check.
		AdData.getArrAdDataInterstitial().clear();
		assertEquals("no grid", names(openInterstitial(), R.id.ad_inter_recycle_view));
	}

	@Test
	public void interstitialShowsGridAndBackGoesHomeOrCloses() throws Exception {
		startStub(Paths.get("stubs/ads.json"));
		AdViewInterstitialActivity_pos inter = openInterstitial();
		assertEquals("Age Scanner;Lie Detector;", names(inter, R.id.ad_inter_recycle_view));
		inter.onBackPressed();
		Intent back = shadowOf(inter).getNextStartedActivity();
		assertEquals(TapToStartActivity_pos.class.getName(), back.getComponent().getClassName());
		// From the home path, back returns to home with FLAG_ACTIVITY_CLEAR_TOP instead of
		// finishing.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		inter.findViewById(R.id.lin_ad_back).performClick();
		// The back strip starts the same intent as the back key; filterEquals compares action,
		// data and component, not extras.
		assertTrue(back.filterEquals(shadowOf(inter).getNextStartedActivity()));
		assertFalse(inter.isFinishing());

		// A Key_Press other than Home_Press makes both back routes just finish and start nothing.
		Intent other = new Intent(home, AdViewInterstitialActivity_pos.class).putExtra("Key_Press", "Other_Press");
		inter = Robolectric.buildActivity(AdViewInterstitialActivity_pos.class, other).setup().get();
		inter.onBackPressed();
		assertTrue(inter.isFinishing());
		inter = Robolectric.buildActivity(AdViewInterstitialActivity_pos.class, other).setup().get();
		inter.findViewById(R.id.lin_ad_back).performClick();
		assertTrue(inter.isFinishing());
		assertNull(shadowOf(inter).getNextStartedActivity());
	}

	@Test
	public void adIconArrivesThroughPicasso() throws Exception {
		startStub(Paths.get("stubs/ads.json"));
		RecyclerView grid = openInterstitial().findViewById(R.id.ad_inter_recycle_view);
		AdViewHolderView_pos cell = (AdViewHolderView_pos) grid.findViewHolderForAdapterPosition(0);
		// Picasso fetches the icon on its own threads, so the loop alternates real 50 ms sleeps
		// with 100 ms of main-looper time, for at most 50 rounds (2.5 s of sleep), until the
		// drawable appears.
		for (int i = 0; i < 50 && cell.appicon.getDrawable() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertNotNull(cell.appicon.getDrawable());
	}

	@Test
	public void tapOnAdCountsClickAndOpensStore() throws Exception {
		startStub(Paths.get("stubs/ads.json"));
		AdViewExitActivity_pos exit = openExit();
		((ViewGroup) exit.findViewById(R.id.ad_exit_recycle_view)).getChildAt(1).performClick();
		// The second exit cell is Lie Detector; the server keys clicks as package:adtype, so the
		// exit screen reports adtype 2 and the interstitial below adtype 3.
		assertEquals(Integer.valueOf(1), stub.counts.get("com.example.liedetector:2"));
		assertEquals(Uri.parse("market://details?id=com.example.liedetector"), shadowOf(exit).getNextStartedActivity().getData());

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.example.agescanner");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Web";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		AdViewInterstitialActivity_pos inter = openInterstitial();
		((ViewGroup) inter.findViewById(R.id.ad_inter_recycle_view)).getChildAt(0).performClick();
		assertEquals(Integer.valueOf(1), stub.counts.get("com.example.agescanner:3"));
		assertEquals(web, shadowOf(inter).getNextStartedActivity().getData());
	}

	@Test
	public void privacyLinkOpensPolicyAndBackReturns() {
		AdViewExitActivity_pos exit = openExit();
		TextView link = exit.findViewById(R.id.txt_exit_privacy);
		assertEquals("Privacy Policy", link.getText().toString());
		link.performClick();
		Privacy_Policy_activity_pos policy = follow(exit, Privacy_Policy_activity_pos.class);
		// The policy layout's root is the content frame's first child, and the text checked here
		// is that root's first child.
		View text = ((ViewGroup) policy.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((TextView) ((ViewGroup) text).getChildAt(0)).getText().toString().contains("its own package name"));
		policy.onBackPressed();
		// Back on the policy screen finishes it without starting anything, which returns to the
		// exit screen.
		assertTrue(policy.isFinishing());
	}
}
