/*
 * Drives the settings screen and the screens it opens through clicks and dialog buttons, then
 * reads the results from a placed widget's views, from newly built forecast screens and from the
 * preference store. Tests that read the widget first run installWithWidget, which sets the widget
 * id that row uses, and they pause the settings controller before reading widget views back. The
 * static helpers click rows, pick list entries, press dialog buttons, follow a started intent into
 * the activity it names and search a view tree for a widget class. click, settle, placeWidget and
 * widgetView come from AppTestCase.
 */
package com.zalrotra.worldclockweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrotra.location.MyLocation;
import com.zalrotra.utilities.PrefsStore;
import com.zalrotra.worldclockweather.skinning.externalthemes.ExternalThemeSelectionActivity;
import com.zalrotra.worldclockweather.skinning.themes.WidgetThemeSelectionActivity;
import com.zalrotra.worldclockweather.skinning.weathericons.WeatherIconsThemeSelectionActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen, the skin and icon set pickers, About and the HTML pages, used as a person
 * would: with the forecast screen opened once, the clock service running and a 4x3 widget placed.
 */
public class SettingsTest extends AppTestCase {

    /**
     * Set to 7 by installWithWidget; row looks up views in that widget.
     */
    private int widgetId;

    /** First start: the forecast screen seeds the six cities and fetches their weather; then a widget. */
    private void installWithWidget() throws Exception {
        Robolectric.buildActivity(WeatherForecastActivity.class).setup();
        // settle after each step lets the fetch and the service's startup finish before the widget
        // is placed.
        settle();
        Robolectric.buildService(ClockService.class).create();
        settle();
        widgetId = 7;
        placeWidget(Widget_4x3.class, widgetId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int viewId) {
        // The widget view is requested anew on each call rather than kept.
        return widgetView(widgetId).findViewById(viewId);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static int color(View v) {
        return ((TextView) v).getCurrentTextColor();
    }

    private static String drawableName(View image) {
        return name(((ImageView) image).getDrawable());
    }

    private static String name(Drawable d) {
        // The name comes from the resource id the shadow recorded when the drawable was loaded, so
        // tests can match entries such as skin01_03 or names starting with wb_.
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(shadowOf(d).getCreatedFromResId());
    }

    /** Taps a list setting's row, then its entry number n. */
    private static void choose(PreferencesActivity settings, String key, int n) {
        click(settings, key);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(n);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checks that the started intent names the expected class, then builds that class from the
        // same intent so its extras, such as package_name, reach it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T extends View> T first(View v, Class<T> type) {
        // The search is depth-first and pre-order: v itself is tried first, then each child's
        // subtree in order, and null is returned when nothing matches.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void settingsChangeWhatTheWidgetAndTheForecastShow() throws Exception {
        installWithWidget();
        // Defaults before any change: AM/PM shown, degrees in F, a plain colour background and
        // wind in mph.
        assertEquals(View.VISIBLE, row(R.id.l1_txtAmPm).getVisibility());
        assertTrue(text(row(R.id.l1_txtDegrees)).endsWith("F"));
        WeatherForecastActivity forecast = Robolectric.buildActivity(WeatherForecastActivity.class).setup().get();
        assertTrue(forecast.findViewById(R.id.mainLayout).getBackground() instanceof ColorDrawable);
        assertTrue(text(forecast.findViewById(R.id.fccWind)).contains(" mph"));
        // settle lets this forecast screen's own work finish before the settings screen opens.
        settle();

        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
        PreferencesActivity settings = controller.get();
        // Each click toggles a checkbox and each choose picks entry 1 of a list; the widget icon
        // setting starts on, since after its click the icon is INVISIBLE.
        click(settings, "display24HourTime");
        click(settings, "zeroPadHour");
        choose(settings, "widget_date_format", 1);
        click(settings, "useCelsius");
        click(settings, "useMetricSystem");
        click(settings, "displayWeatherIconOnWidget");
        choose(settings, "weatherForecastTheme", 1);
        // The settings screen is paused, stopped and destroyed before any widget check.
        controller.pause().stop().destroy();

        assertEquals(View.GONE, row(R.id.l1_txtAmPm).getVisibility());
        int[] times = {R.id.l1_txtTime, R.id.l2_txtTime, R.id.l3_txtTime, R.id.l4_txtTime, R.id.l5_txtTime, R.id.l6_txtTime};
        for (int id : times) {
            // The pattern needs a two-digit hour from 00 to 23 and a two-digit minute, so "09:05"
            // passes and "9:05" fails; this checks both 24-hour time and zero padding.
            assertTrue(text(row(id)), text(row(id)).matches("([01]\\d|2[0-3]):[0-5]\\d"));
        }
        // Entry 1 of the date formats gives day, month and a four-digit year separated by dots.
        assertTrue(text(row(R.id.l1_txtDate)), text(row(R.id.l1_txtDate)).matches("\\d{1,2}\\.\\d{1,2}\\.\\d{4}"));
        assertTrue(text(row(R.id.l1_txtDegrees)).endsWith("\u00B0C"));
        assertEquals(View.INVISIBLE, row(R.id.l1_imgWeatherIcon).getVisibility());

        forecast = Robolectric.buildActivity(WeatherForecastActivity.class).setup().get();
        assertTrue(text(forecast.findViewById(R.id.fccTemperature)).endsWith("\u00B0C"));
        assertTrue(text(forecast.findViewById(R.id.fccWind)).contains(" km/h"));
        // Theme entry 1 swaps the plain colour background for a drawable whose name starts with
        // wb_.
        assertTrue(name(forecast.findViewById(R.id.mainLayout).getBackground()).startsWith("wb_"));

        // date off hides the date and leaves its format greyed out
        controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
        click(controller.get(), "displayDateInfo");
        // Turning the date off disables the date format setting at once, while the widget's date
        // turns GONE only after the pause.
        assertFalse(controller.get().findPreference("widget_date_format").isEnabled());
        controller.pause();
        assertEquals(View.GONE, row(R.id.l1_txtDate).getVisibility());
    }

    @Test
    public void pickedColoursShowUntilASkinIsPicked() throws Exception {
        installWithWidget();
        // skinTime and the skin01_03 panel record the fresh-install look for the last check.
        int skinTime = color(row(R.id.l1_txtTime));
        assertEquals("skin01_03", drawableName(row(R.id.imgPanelBackground)));

        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
        PreferencesActivity settings = controller.get();
        // The colour settings are disabled while useDefaultTextColors is on; the click turns it
        // off.
        assertFalse(settings.findPreference("timeColor").isEnabled());
        click(settings, "useDefaultTextColors");
        String[] keys = {"timeColor", "dateColor", "locationColor", "weatherConditionColor", "temperatureColor"};
        int[] views = {R.id.l1_txtTime, R.id.l1_txtDate, R.id.l1_txtLocation, R.id.l1_txtWeatherCondition, R.id.l1_txtDegrees};
        int[] before = new int[5];
        for (int i = 0; i < 5; i++) {
            before[i] = color(row(views[i]));
            click(settings, keys[i]);
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            // The first SeekBar in the dialog is taken as red and moved left i + 1 times, from
            // once for timeColor up to five times for temperatureColor.
            SeekBar red = first(picker.getWindow().getDecorView(), SeekBar.class);
            for (int step = 0; step <= i; step++) {
                red.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
            }
            press(picker, AlertDialog.BUTTON_POSITIVE);
        }
        controller.pause();
        for (int i = 0; i < 5; i++) {
            assertNotEquals(keys[i], before[i], color(row(views[i])));
            // Each view must now differ from its old colour and equal the int stored under its
            // key.
            assertEquals(keys[i], AppGlobals.preferences.getInt(keys[i], 0), color(row(views[i])));
        }

        controller.resume();
        click(settings, "widgetThemeSelection");
        WidgetThemeSelectionActivity skins = open(WidgetThemeSelectionActivity.class, shadowOf(settings).getNextStartedActivity());
        ListView list = skins.getListView();
        // The app's own skins number two; picking the second turns useDefaultTextColors back on,
        // disables the colour settings and shows panel skin02_03 with that skin's own time colour.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBoxPreference) settings.findPreference("useDefaultTextColors")).isChecked());
        assertFalse(settings.findPreference("timeColor").isEnabled());
        controller.pause();
        assertEquals("skin02_03", drawableName(row(R.id.imgPanelBackground)));
        assertEquals(0xFF102060, color(row(R.id.l1_txtTime)));

        // the app's first skin picked from the list looks as the skin of a fresh install
        controller.resume();
        click(settings, "widgetThemeSelection");
        skins = open(WidgetThemeSelectionActivity.class, shadowOf(settings).getNextStartedActivity());
        // Picking the first skin again must restore the panel and the time colour recorded at the
        // start.
        skins.getListView().performItemClick(null, 0, 0);
        controller.pause();
        assertEquals("skin01_03", drawableName(row(R.id.imgPanelBackground)));
        assertEquals(skinTime, color(row(R.id.l1_txtTime)));
    }

    @Test
    public void theSkinPickerOpenedWithoutAPackageNameListsTheAppsOwnSkins() throws Exception {
        // the second time the list is read anew, as a pause drops it
        for (int i = 0; i < 2; i++) {
            ActivityController<WidgetThemeSelectionActivity> skins = Robolectric.buildActivity(WidgetThemeSelectionActivity.class).setup();
            // With no package_name extra, the picker lists two skins on both rounds.
            assertEquals(2, skins.get().getListView().getAdapter().getCount());
            skins.pause();
        }
    }

    @Test
    public void aNewLocationRefreshDistanceAloneReachesTheLocationRequests() throws Exception {
        // A fresh store means only useMyLocation and the distance set below differ from the
        // defaults.
        AppGlobals.preferences = new PrefsStore(RuntimeEnvironment.getApplication(), "com.zalrotra.worldclockweather");
        // use my location on, as the checkbox in settings sets it
        AppGlobals.preferences.putBoolean("useMyLocation", true);
        Robolectric.buildActivity(WeatherForecastActivity.class).setup();
        settle();
        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
        click(controller.get(), "locationMinRefreshDistance");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        first(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(8);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        controller.pause();
        // Progress 8 stores 9, so the stored value is progress + 1.
        assertEquals(9, AppGlobals.preferences.getInt("locationMinRefreshDistance", 0));
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        List<LocationRequest> requests = shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER);
        // The newest GPS request asks for 9000 m, the stored 9 times 1000; earlier requests came
        // before the change.
        assertEquals(9000f, requests.get(requests.size() - 1).getMinUpdateDistanceMeters(), 0f);
    }

    @Test
    public void refreshWeatherNowFetchesEveryLocation() throws Exception {
        Robolectric.buildActivity(WeatherForecastActivity.class).setup();
        settle();
        // One update time for each location in MyLocation.locations, taken after the first fetch
        // has settled.
        long[] before = new long[MyLocation.locations.getCount()];
        for (int i = 0; i < before.length; i++) {
            before[i] = MyLocation.locations.getLocation(i).weatherData.getUpdateTime().getTimeInMillis();
        }
        // The 20 ms pause lets the clock move on, so a new fetch gives strictly later times.
        Thread.sleep(20);
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        click(settings, "refreshWeatherNow");
        // A dialog shows while the refresh runs and is closed once settle has let the fetches
        // finish.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        for (int i = 0; i < before.length; i++) {
            assertTrue(MyLocation.locations.getLocation(i).weatherData.getUpdateTime().getTimeInMillis() > before[i]);
        }
    }

    @Test
    public void iconSetsShowFourIconsAndChangeTheForecastAndWidgetIcons() throws Exception {
        installWithWidget();
        ActivityController<PreferencesActivity> settingsScreen = Robolectric.buildActivity(PreferencesActivity.class).setup();
        PreferencesActivity settings = settingsScreen.get();
        click(settings, "weatherIconsTheme");
        WeatherIconsThemeSelectionActivity sets = open(WeatherIconsThemeSelectionActivity.class, shadowOf(settings).getNextStartedActivity());
        ListView list = sets.getListView();
        // There are eight sets: row n - 1 shows four icons whose names end in _0n, so row 2 shows
        // names ending _03, which is the set clicked below. The suffix check only fits sets 1 to
        // 9.
        assertEquals(8, list.getAdapter().getCount());
        for (int n = 1; n <= 8; n++) {
            View r = list.getAdapter().getView(n - 1, null, list);
            int[] icons = {R.id.imgIcon1, R.id.imgIcon2, R.id.imgIcon3, R.id.imgIcon4};
            for (int id : icons) {
                assertTrue(drawableName(r.findViewById(id)).endsWith("_0" + n));
            }
        }
        list.performItemClick(null, 2, 2);
        // Picking a set finishes the picker; the settings screen is then paused before the widget
        // is read.
        assertTrue(sets.isFinishing());

        settingsScreen.pause();
        assertWidgetAndForecastShowIconSet("_03");
    }

    /** The widget row's icon and the forecast screen's current and first-day icons are of one set. */
    private void assertWidgetAndForecastShowIconSet(String set) {
        assertTrue(drawableName(row(R.id.l1_imgWeatherIcon)).endsWith(set));
        // A newly built forecast screen reads the icon set now in force.
        WeatherForecastActivity forecast = Robolectric.buildActivity(WeatherForecastActivity.class).setup().get();
        assertTrue(drawableName(forecast.findViewById(R.id.fccIcon)).endsWith(set));
        assertTrue(drawableName(forecast.findViewById(R.id.fcIcon0)).endsWith(set));
    }

    @Test
    public void aFreshInstallShowsEachConditionsIconOfTheFirstSet() throws Exception {
        installWithWidget();
        // Set 1 is the set a fresh install shows.
        assertWidgetAndForecastShowIconSet("_01");
    }

    @Test
    public void theIconSetPickerAfterAPauseIsGoneOrStillListsEightSets() throws Exception {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        click(settings, "weatherIconsTheme");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ActivityController<WeatherIconsThemeSelectionActivity> picker = Robolectric.buildActivity(WeatherIconsThemeSelectionActivity.class, intent).setup();
        picker.pause().resume();
        // Pausing and resuming may finish the picker, so either finishing or listing all eight
        // sets passes.
        assertTrue(picker.get().isFinishing() || picker.get().getListView().getAdapter().getCount() == 8);
    }

    @Test
    public void downloadSkinsOpensTheSkinsOfAnInstalledPackOrItsStorePage() throws Exception {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        click(settings, "downloadSkins");
        ExternalThemeSelectionActivity packs = open(ExternalThemeSelectionActivity.class, shadowOf(settings).getNextStartedActivity());
        // With no pack installed, the first pack's row asks in a dialog; its positive button opens
        // a view intent whose id query parameter is the pack's package name.
        packs.getListView().performItemClick(null, 0, 0);
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(packs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.zalrotra.worldclockweather.theme01", store.getData().getQueryParameter("id"));

        PackageInfo pack = new PackageInfo();
        pack.packageName = "com.zalrotra.worldclockweather.theme01";
        // Once the shadow package manager holds the pack, the same row opens
        // WidgetThemeSelectionActivity with the pack's name in package_name.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pack);
        click(settings, "downloadSkins");
        packs = open(ExternalThemeSelectionActivity.class, shadowOf(settings).getNextStartedActivity());
        packs.getListView().performItemClick(null, 0, 0);
        Intent skins = shadowOf(packs).getNextStartedActivity();
        assertEquals(WidgetThemeSelectionActivity.class.getName(), skins.getComponent().getClassName());
        assertEquals(pack.packageName, skins.getStringExtra("package_name"));
    }

    @Test
    public void shareAboutHelpReleaseNotesAndVersionOpenWhatTheyName() throws Exception {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        String version = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(settings.getPackageName(), 0).versionName;
        // The version row's summary is the installed versionName, which About's version text must
        // contain as well.
        assertEquals(version, settings.findPreference("settingsAppVersion").getSummary().toString());

        click(settings, "settingsShare");
        Intent share = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Share opens a chooser wrapping an ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        click(settings, "settingsHelp");
        ViewHtmlActivity help = open(ViewHtmlActivity.class, shadowOf(settings).getNextStartedActivity());
        // Help opens ViewHtmlActivity on help.html from the assets, while release notes show in a
        // dialog that holds a WebView.
        assertEquals("file:///android_asset/help.html", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());

        click(settings, "settingsReleaseNotes");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("file:///android_asset/release_notes.html",
                shadowOf(first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());

        click(settings, "settingsAbout");
        About about = open(About.class, shadowOf(settings).getNextStartedActivity());
        assertTrue(text(about.findViewById(R.id.textVersion)).contains(version));
        about.findViewById(R.id.textMarketLink).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
        String[] pages = {"EULA.html", "credits.html"};
        int[] links = {R.id.textEULA, R.id.textCredits};
        // The EULA and credits links each open ViewHtmlActivity on their asset page; the two
        // arrays pair up by index.
        for (int i = 0; i < 2; i++) {
            about.findViewById(links[i]).performClick();
            ViewHtmlActivity page = open(ViewHtmlActivity.class, shadowOf(about).getNextStartedActivity());
            assertEquals("file:///android_asset/" + pages[i], shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        }
        about.findViewById(R.id.btnOk).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void cookieConsentIsAskedUntilAccepted() throws Exception {
        Robolectric.buildActivity(WeatherForecastActivity.class).setup();
        // The first launch shows the consent dialog.
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        // reset clears the latest dialog, so each check sees only the dialogs its own launch
        // created; left unanswered, the dialog comes back on the next launch.
        ShadowDialog.reset();
        Robolectric.buildActivity(WeatherForecastActivity.class).setup();
        consent = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button is the accepting answer; after it, a launch creates no dialog at all.
        press(consent, AlertDialog.BUTTON_NEUTRAL);
        ShadowDialog.reset();
        Robolectric.buildActivity(WeatherForecastActivity.class).setup();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
