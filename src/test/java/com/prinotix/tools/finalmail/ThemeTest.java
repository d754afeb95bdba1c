/*
 * Drives the theme screen end to end under Robolectric: each test opens the main screen with a
 * stored IMAP account against a local GreenMail server, taps into WidgetThemeManageActivity, and
 * checks its two grids, popups and started intents. Theme packs are faked by registering packages
 * whose activity answers the theme filter in the shadow package manager. The theme in use is read
 * and written through the common-settings table under key app_widget_theme, and the main screen's
 * copy through the sharePreferences_fmail preference. Lists fill asynchronously, so tests poll
 * with TestSupport.await, which drains the main looper between checks.
 */
package com.prinotix.tools.finalmail;

import static com.prinotix.tools.finalmail.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.icegreen.greenmail.util.GreenMail;
import com.prinotix.tools.finalmail.activity.EmailMainActivity;
import com.prinotix.tools.finalmail.globaltheme.GlobalThemeUtil;
import com.prinotix.tools.finalmail.globaltheme.MyScrollLayout;
import com.prinotix.tools.finalmail.globaltheme.WidgetThemeManageActivity;
import com.prinotix.tools.finalmail.globaltheme.WidgetThemeManageActivity.WidgetThemeModel;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.finalmail.theme.Analysis;
import com.prinotix.tools.finalmail.theme.EmailThemeAnalysis;
import com.prinotix.tools.finalmail.theme.EmailThemeBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/** The theme screen (WidgetThemeManageActivity), applying and removing themes, and theme packs. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
	/**
	 * The app's own package; it always appears in the installed grid as the default theme.
	 */
	private static final String OWN = "com.prinotix.tools.finalmail";
	private static final String NIGHT = "com.prinotix.tools.finalmail.night";
	private static final String LIGHT = "com.prinotix.tools.finalmail.light";

	/**
	 * Set by openMainScreen and stopped in tearDown; stays null in tests that never open the main
	 * screen.
	 */
	private GreenMail mail;
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		if (mail != null) {
			mail.stop();
		}
	}

	@Test
	public void themeScreenOpensFromMainMenuAndListsFeaturedAndDefaultThemes() throws Exception {
		WidgetThemeManageActivity screen = openThemeScreen(openMainScreen());
		final GridView featured = (GridView) screen.findViewById(R.id.undownloadedThemeGridView);
		final GridView installed = (GridView) screen.findViewById(R.id.installedThemeGridView);
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Three featured entries are expected while no theme pack is installed; installing
				// one removes it from this list.
				return featured.getAdapter().getCount() == 3;
			}
		});
		assertEquals("Orange lights", model(featured, 0).getName());
		assertEquals("Moonlight Theme", model(featured, 1).getName());
		assertEquals("Bright Theme", model(featured, 2).getName());
		assertEquals(1, installed.getAdapter().getCount());
		assertEquals(OWN, model(installed, 0).getPackageName());
		assertEquals(context.getString(R.string.default_widget_theme), model(installed, 0).getName());
		// The theme in use is marked once the settings query returns.
		awaitMarked(installed, 0);
	}

	@Test
	public void choosingTheDefaultThemeUpdatesSettingAndMainScreen() throws Exception {
		setThemeInUse(NIGHT);
		// The preference is set too, so the main screen starts believing NIGHT is applied and the
		// test can see it switch back.
		context.getSharedPreferences("sharePreferences_fmail", 0).edit().putString("using_theme_package", NIGHT).commit();
		EmailMainActivity main = openMainScreen();
		WidgetThemeManageActivity screen = openThemeScreen(main);
		// Switches the page to the installed grid so its items can be clicked.
		screen.findViewById(R.id.installedButton).performClick();
		GridView installed = (GridView) screen.findViewById(R.id.installedThemeGridView);
		// With no pack installed, item 0 is the only installed entry, the app's own theme; popup
		// row 0 applies it.
		clickItem(installed, 0);
		clickPopupRow(0);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return OWN.equals(themeInUse());
			}
		});
		// One more drain delivers the change to the main screen before its preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(OWN, main.getSharedPreferences("sharePreferences_fmail", 0).getString("using_theme_package", null));
	}

	@Test
	public void choosingAThemePackWithoutReadableThemeKeepsTheAppsOwnLook() throws Exception {
		installThemePackage(NIGHT);
		EmailMainActivity main = openMainScreen();
		WidgetThemeManageActivity screen = openThemeScreen(main);
		screen.findViewById(R.id.installedButton).performClick();
		GridView installed = (GridView) screen.findViewById(R.id.installedThemeGridView);
		// The order of the two installed entries is not fixed, so the index is picked as whichever
		// entry is not the app's own.
		clickItem(installed, OWN.equals(model(installed, 0).getPackageName()) ? 1 : 0);
		clickPopupRow(0);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return NIGHT.equals(themeInUse());
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NIGHT, main.getSharedPreferences("sharePreferences_fmail", 0).getString("using_theme_package", null));
		// The stand-in package has no theme_night.xml, so the main screen falls back to its own drawables.
		ImageView themeIcon = (ImageView) main.findViewById(R.id.theme_change);
		assertEquals(R.drawable.theme_change, shadowOf(themeIcon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void parsedThemeXmlGivesDrawableNamesAndColours() throws Exception {
		// The XML has a list_selecter outside widget_item, a padded value inside it, and a
		// namespaced element, to check which values the parser keeps.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<theme xmlns:t=\"http://example.com/t\">\n"
				+ "  <list_selecter>outside_item</list_selecter>\n"
				+ "  <widget_item>\n"
				+ "    <list_selecter> night_selector </list_selecter>\n"
				+ "    <t:subject_colorid>#ff112233</t:subject_colorid>\n"
				+ "    <frame_bg_color>#000000</frame_bg_color>\n"
				+ "  </widget_item>\n"
				+ "</theme>\n";
		EmailThemeAnalysis analysis = new EmailThemeAnalysis();
		Analysis.parser(analysis, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		EmailThemeBean bean = analysis.emailThemeBean;
		// The value inside widget_item wins over the earlier top-level one, and surrounding spaces
		// are trimmed.
		assertEquals("night_selector", bean.mListSelecter);
		// A prefixed element is still read into its field, so the namespace prefix does not block
		// a match.
		assertEquals("#ff112233", bean.mSubjectColorId);
		assertEquals("#000000", bean.mFrameBg);
		// frame_bg_drawable is absent from the XML; the bean reports "none" for it.
		assertEquals("none", bean.mFrameBgDrawable);
	}

	@Test
	public void widgetThemeCacheKeepsInsertedThemes() throws Exception {
		ContentValues theme = new ContentValues();
		theme.put("packname", NIGHT);
		theme.put("name", "Moonlight Theme");
		theme.put("theme_type", 1);
		// bulkInsert returns how many rows went in, here 1 for the one ContentValues.
		assertEquals(1, context.getContentResolver().bulkInsert(EmailProvider.WIDGET_THEME_CACHE_TABLE_URI,
				new ContentValues[] { theme }));
		assertEquals(1, TestSupport.count(EmailProvider.WIDGET_THEME_CACHE_TABLE_URI, "packname=?", NIGHT));
	}

	@Test
	public void removingTheThemePackInUseReloadsTheListsAndResetsTheTheme() throws Exception {
		installThemePackage(NIGHT);
		setThemeInUse(NIGHT);
		WidgetThemeManageActivity screen = openThemeScreen(openMainScreen());
		final GridView featured = (GridView) screen.findViewById(R.id.undownloadedThemeGridView);
		final GridView installed = (GridView) screen.findViewById(R.id.installedThemeGridView);
		// Waits until the NIGHT entry is marked as in use, wherever it landed in the installed
		// grid.
		awaitMarked(installed, OWN.equals(model(installed, 0).getPackageName()) ? 1 : 0);
		// Only 2 of the 3 featured themes show, because the installed NIGHT pack is left out of
		// the featured list.
		assertEquals(2, featured.getAdapter().getCount());

		// The package is removed from the package manager before the broadcast, so the app's
		// reload sees it gone.
		removeThemePackage(NIGHT);
		deliverAsSystem(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + NIGHT)));
		await(new Callable<Boolean>() {
			public Boolean call() {
				return OWN.equals(themeInUse());
			}
		});
		// After the reload, NIGHT is featured again (3), installed holds only the app's own theme
		// (1), and that theme is marked.
		assertEquals(3, featured.getAdapter().getCount());
		assertEquals(1, installed.getAdapter().getCount());
		awaitMarked(installed, 0);
	}

	@Test
	public void swipeAndButtonsSwitchBetweenTheTwoPages() throws Exception {
		WidgetThemeManageActivity screen = openThemeScreen(openMainScreen());
		// Lays the screen out at 480 wide, which sets the page width the swipe and scroll
		// positions are measured in.
		TestSupport.layOut(screen);
		MyScrollLayout pages = (MyScrollLayout) screen.findViewById(R.id.themeViewSwitch);
		long down = SystemClock.uptimeMillis();
		// Down at x=400, then seven moves of 50 px each, 10 ms apart, to x=50: a 350 px leftward
		// drag in 80 ms, enough to flip to the next page.
		pages.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 400, 300, 0));
		for (int i = 1; i <= 7; i++) {
			pages.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 400 - i * 50, 300, 0));
		}
		pages.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, 50, 300, 0));
		// One second of looper time lets the scroll animation settle before its position is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, pages.getCurrentViewIndex());
		// Page 1 sits one page width to the right, so scrollX is 1 x 480.
		assertEquals(480, pages.getScrollX());
		assertTrue(screen.findViewById(R.id.installedButton).isSelected());

		screen.findViewById(R.id.undownloadedButton).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, pages.getScrollX());
		assertTrue(screen.findViewById(R.id.undownloadedButton).isSelected());
		assertFalse(screen.findViewById(R.id.installedButton).isSelected());
	}

	@Test
	public void installedThemePackIsListedAndItsUninstallGoesToTheSystem() throws Exception {
		installThemePackage(NIGHT);
		WidgetThemeManageActivity screen = openThemeScreen(openMainScreen());
		final GridView featured = (GridView) screen.findViewById(R.id.undownloadedThemeGridView);
		GridView installed = (GridView) screen.findViewById(R.id.installedThemeGridView);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return featured.getAdapter().getCount() == 2;
			}
		});
		// Installed holds the app's own theme plus NIGHT, and featured drops from 3 to 2.
		assertEquals(2, installed.getAdapter().getCount());
		int night = OWN.equals(model(installed, 0).getPackageName()) ? 1 : 0;
		assertEquals(NIGHT, model(installed, night).getPackageName());
		screen.findViewById(R.id.installedButton).performClick();
		clickItem(installed, night);
		// Popup row 1 is the uninstall action; the app hands removal to the system through
		// ACTION_DELETE with a package: URI.
		clickPopupRow(1);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, started.getAction());
		assertEquals("package:" + NIGHT, started.getDataString());
	}

	@Test
	public void themePacksWithTheSameFileTimeAreEachListedOnce() throws Exception {
		installThemePackage(NIGHT);
		installThemePackage(LIGHT);
		// Packages installed together share one file time; here the packages share one file.
		File apk = File.createTempFile("theme", ".apk");
		apk.deleteOnExit();
		for (String pkg : new String[] { OWN, NIGHT, LIGHT }) {
			// getInternalMutablePackageInfo changes the package manager's own record, so the app
			// reads this sourceDir.
			shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.sourceDir = apk.getPath();
		}
		WidgetThemeManageActivity screen = openThemeScreen(openMainScreen());
		GridView installed = (GridView) screen.findViewById(R.id.installedThemeGridView);
		// Three entries prove no package is listed twice even though their times are equal.
		assertEquals(3, installed.getAdapter().getCount());
		// Newest first: both packs of equal time, then the app's own package, whose time counts a quarter.
		assertEquals(new HashSet<String>(Arrays.asList(NIGHT, LIGHT)),
				new HashSet<String>(Arrays.asList(model(installed, 0).getPackageName(), model(installed, 1).getPackageName())));
		assertEquals(OWN, model(installed, 2).getPackageName());
	}

	@Test
	public void gettingAFeaturedThemeOpensItsWebPageWithoutAMarket() throws Exception {
		WidgetThemeManageActivity screen = openThemeScreen(openMainScreen());
		final GridView featured = (GridView) screen.findViewById(R.id.undownloadedThemeGridView);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return featured.getAdapter().getCount() == 3;
			}
		});
		// Item 0 is the first featured theme; popup row 0 is the get action for it.
		clickItem(featured, 0);
		clickPopupRow(0);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The intent carries an https details page for that theme's package rather than a market:
		// URI.
		assertEquals("https://market.android.com/details?id=com.prinotix.tools.finalmail.orange", started.getDataString());
	}

	/**
	 * Hands a system broadcast to the manifest receivers the package manager resolves for it, as Android does.
	 * (Robolectric's own delivery drops the manifest's data scheme, so package broadcasts would reach nothing.)
	 */
	private void deliverAsSystem(Intent intent) throws Exception {
		// queryBroadcastReceivers matches the intent's action and data scheme against the
		// manifest's receiver filters.
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one receiver must answer, so the test fails if the manifest filter stops
		// matching.
		assertEquals(1, receivers.size());
		// The receiver is built by reflection through its no-argument constructor and called
		// directly on the test thread.
		BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance();
		receiver.onReceive(context, intent);
	}

	/** Installs a stand-in theme package whose activity answers the theme action, as a theme pack does. */
	private void installThemePackage(String pkg) {
		ShadowPackageManager packages = shadowOf(context.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		packages.installPackage(info);
		ComponentName activity = themeActivity(pkg);
		packages.addActivityIfNotPresent(activity);
		// The activity answers GlobalThemeUtil.GO_WIDGET_FILTER_PACKAGE with the DEFAULT category,
		// so queries that accept only default activities find it as a theme pack.
		IntentFilter filter = new IntentFilter(GlobalThemeUtil.GO_WIDGET_FILTER_PACKAGE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		packages.addIntentFilterForActivity(activity, filter);
	}

	/**
	 * Undoes installThemePackage in reverse: filter, then activity, then package.
	 */
	private void removeThemePackage(String pkg) {
		ShadowPackageManager packages = shadowOf(context.getPackageManager());
		packages.clearIntentFilterForActivity(themeActivity(pkg));
		packages.removeActivity(themeActivity(pkg));
		packages.removePackage(pkg);
	}

	private static ComponentName themeActivity(String pkg) {
		// install and remove both build the name here, so they always agree on the activity they
		// touch.
		return new ComponentName(pkg, pkg + ".ThemeActivity");
	}

	/** The main screen needs a stored account to start. */
	private EmailMainActivity openMainScreen() {
		// The server is kept in the field so tearDown stops it after the test.
		mail = TestSupport.startMailServer();
		TestSupport.addAccount("theme@localhost", "secret", "imap", mail);
		EmailMainActivity main = Robolectric.buildActivity(EmailMainActivity.class).setup().get();
		// Drains work the main screen posted while starting, such as its first queries.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private WidgetThemeManageActivity openThemeScreen(Activity main) {
		main.findViewById(R.id.theme_layout).performClick();
		// Robolectric records the started intent instead of launching it, so the screen is built
		// here from that intent.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(WidgetThemeManageActivity.class.getName(), started.getComponent().getClassName());
		WidgetThemeManageActivity screen = Robolectric.buildActivity(WidgetThemeManageActivity.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** Waits until the grid shows the item at position as the theme in use. */
	private static void awaitMarked(final GridView grid, final int position) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// The grid may still be loading; returning false until the position exists avoids
				// an index error and keeps polling.
				if (grid.getAdapter().getCount() <= position) {
					return false;
				}
				// getView with no view to reuse builds a fresh item from the adapter's current
				// state, so the check mark shows the latest setting.
				View item = grid.getAdapter().getView(position, null, grid);
				return item.findViewById(R.id.checkedTextView).getVisibility() == View.VISIBLE;
			}
		});
	}

	private static WidgetThemeModel model(GridView grid, int position) {
		return (WidgetThemeModel) grid.getAdapter().getItem(position);
	}

	private static void clickItem(GridView grid, int position) {
		// Without measure and layout the grid has no child views, and getChildAt would return
		// null.
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 800);
		// Assumes the child index equals the adapter position, which holds while the grid shows
		// its first rows.
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	private void clickPopupRow(int row) {
		// Takes the popup the app showed most recently, and fails if it is already dismissed.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		((ViewGroup) popup.getContentView()).getChildAt(row).performClick();
	}

	private void setThemeInUse(String pkg) {
		ContentValues values = new ContentValues();
		values.put("value", pkg);
		// This updates an existing row; if no app_widget_theme row exists, nothing is written.
		context.getContentResolver().update(EmailProvider.COMMON_SETTING_TABLE_URI, values, "key=?",
				new String[] { "app_widget_theme" });
	}

	private String themeInUse() {
		Cursor c = context.getContentResolver().query(EmailProvider.COMMON_SETTING_TABLE_URI, null, "key=?",
				new String[] { "app_widget_theme" }, null);
		try {
			// Returns null when the settings table has no app_widget_theme row.
			return c.moveToFirst() ? c.getString(c.getColumnIndex("value")) : null;
		} finally {
			c.close();
		}
	}

}
