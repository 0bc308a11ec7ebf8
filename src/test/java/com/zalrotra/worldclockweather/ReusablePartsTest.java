/*
 * Exercises the app's reusable parts on their own: preference dialogs, named preference stores,
 * the sound player, the swipe layout, the drag-and-drop list, the application picker and the LRU
 * store. The preference tests share one flow. A fresh Host settings screen is built before each
 * test. open places one preference on it and taps its row to get the dialog. The test then works
 * the dialog's widgets, clickOk presses the positive button and drains the main looper, and stored
 * reads the value back from the default shared preferences. The list and swipe tests put their
 * views on a bare Activity and drive them with synthetic touch events.
 */
package com.zalrotra.worldclockweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import app.cache.map.LruStore;
import com.zalrotra.ringtonepreference.CustomRingtonePreference;
import com.zalrotra.seekbarpreference.SeekBarPreference;
import com.zalrotra.seekbarpreference.SeekBarPreferenceExt;
import com.zalrotra.timepickerpreference.TimePreference;
import com.zalrotra.utilities.DragDropListView;
import com.zalrotra.utilities.PrefsStore;
import com.zalrotra.utilities.SoundPlayer;
import com.zalrotra.utilities.WeatherSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

/** The parts made for other screens: preferences, list views, the application picker, the stores. */
public class ReusablePartsTest extends AppTestCase {

    /**
     * Rebuilt before every test, so each preference test starts on an empty screen.
     */
    private PreferenceActivity host;

    @Before
    public void openHost() {
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    /** A settings screen of some other app part. */
    public static class Host extends PreferenceActivity {
    }

    /**
     * Every preference here needs a key plus dialog button labels; tests chain their own
     * attributes onto the returned builder before calling build.
     */
    private static AttributeSetBuilder attrs(String key) {
        return Robolectric.buildAttributeSet().addAttribute(android.R.attr.key, key)
                .addAttribute(R.attr.positiveText, "OK").addAttribute(R.attr.negativeText, "Cancel");
    }

    /** Puts the preference on a settings screen, taps its row and returns the dialog it opens. */
    private AlertDialog open(Preference preference) {
        PreferenceScreen screen = host.getPreferenceManager().createPreferenceScreen(host);
        screen.addPreference(preference);
        host.setPreferenceScreen(screen);
        // Idling lets the screen bind its list, so row 0, the only preference, exists before it is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = host.getListView();
        list.performItemClick(null, 0, 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void clickOk(AlertDialog dialog) {
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The looper is drained so the click handler has saved the value before stored reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String stored(String key) {
        // Any stored type is read as its string, so an int 35 compares as "35"; a key that was
        // never written makes get return null, and the toString call then throws.
        return PreferenceManager.getDefaultSharedPreferences(host).getAll().get(key).toString();
    }

    @Test
    public void timeSetInTheDialogIsStoredAsHourColonMinute() {
        TimePreference preference = new TimePreference(host,
                attrs("alarmTime").addAttribute(android.R.attr.defaultValue, "7:30").build());
        AlertDialog dialog = open(preference);
        TimePicker picker = (TimePicker) shadowOf(dialog).getView();
        // With the default 7:30 the picker opens at hour 7; choosing 9 and 5 stores "9:5", with
        // the minute not padded.
        assertEquals(7, (int) picker.getCurrentHour());
        picker.setCurrentHour(9);
        picker.setCurrentMinute(5);
        clickOk(dialog);
        assertEquals("9:5", stored("alarmTime"));
    }

    @Test
    public void ringtonePickedIsStored() {
        Robolectric.setupContentProvider(Sounds.class, "media");
        // Every sound reports a 500 ms duration and no preparation delay, so the shadow media
        // player can prepare any sound the code plays.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource sound) {
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
        // The raw resource time_beep, titled Beep, is the first choice and the provider's Chime is
        // the second.
        CustomRingtonePreference preference = new CustomRingtonePreference(host,
                attrs("alertSound").addAttribute(R.attr.rawResourceName, "time_beep")
                        .addAttribute(R.attr.defaultTitle, "Beep").build());
        AlertDialog dialog = open(preference);
        ListView choices = dialog.getListView();
        assertEquals("Beep", choices.getAdapter().getItem(0).toString());
        assertEquals("Chime", choices.getAdapter().getItem(1).toString());
        // Picking position 1 stores Chime's internal media URI, which ends in its _id 7.
        choices.performItemClick(null, 1, 1);
        clickOk(dialog);
        assertEquals("content://media/internal/audio/media/7", stored("alertSound"));
    }

    /** A stand-in for the device's media store holding one built-in notification sound. */
    public static class Sounds extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor sounds = new MatrixCursor(new String[] {"_id", "title", "volume", "title_key"});
            // Any other URI gets an empty cursor with the same columns.
            if (u.toString().contains("internal")) {
                sounds.addRow(new Object[] {7, "Chime", "internal", "chime"});
            }
            return sounds;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void seekBarValueIsStored() {
        SeekBarPreferenceExt preference = new SeekBarPreferenceExt(host, attrs("volume")
                .addAttribute(R.attr.minValue, "10").addAttribute(R.attr.maxValue, "60")
                .addAttribute(android.R.attr.summary, "Volume %d").build());
        AlertDialog dialog = open(preference);
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(25);
        // With minimum 10 and maximum 60, progress 25 stores 10 + 25 = 35, and the %d summary is
        // formatted with that value.
        clickOk(dialog);
        assertEquals("35", stored("volume"));
        assertEquals("Volume 35", preference.getSummary());
    }

    @Test
    public void seekBarsWithoutSuffixOrSummaryShowTheBareValue() {
        SeekBarPreferenceExt ext = new SeekBarPreferenceExt(host, attrs("level").build());
        AlertDialog dialog = open(ext);
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(35);
        // With no bounds or summary set, progress 35 shows as "35" and the summary stays null.
        assertEquals("35", ((TextView) dialog.findViewById(R.id.current_value)).getText().toString());
        assertNull(ext.getSummary());
        clickOk(dialog);
        // A plain SeekBarPreference with only a key set shows 50 once its text is trimmed of
        // padding.
        dialog = open(new SeekBarPreference(host, attrs("range").build()));
        assertEquals("50", ((TextView) dialog.findViewById(R.id.current_value)).getText().toString().trim());
    }

    @Test
    public void storesOfDifferentNamesKeepTheirOwnValues() {
        // A value persists across instances of one name but is not seen under another name.
        new PrefsStore(host, "first").putString("city", "Paris");
        assertNull(new PrefsStore(host, "second").getString("city", null));
        assertEquals("Paris", new PrefsStore(host, "first").getString("city", null));
    }

    @Test
    public void soundThatCannotLoadLeavesLaterSoundsToPlayAndEnd() {
        // the first sound fails to load; the second plays to its end
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + host.getPackageName()
                + "/" + R.raw.weather_updated), new ShadowMediaPlayer.MediaInfo(500, 0));
        // Only weather_updated was given media info, so location_changed fails to load; idling for
        // one second covers the 500 ms sound. The test asserts nothing and passes if neither
        // playback throws.
        SoundPlayer.playSound(host, R.raw.location_changed);
        SoundPlayer.playSound(host, R.raw.weather_updated);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void listInsideTheSwipeLayoutShowsItsRowsAndLeavesSidewaysDragsToThem() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        WeatherSwipeRefreshLayout swipe = new WeatherSwipeRefreshLayout(screen, Robolectric.buildAttributeSet().build());
        ListView list = new ListView(screen);
        list.setAdapter(new ArrayAdapter(screen, android.R.layout.simple_list_item_1,
                new String[] {"New York", "Paris", "London"}));
        swipe.addView(list);
        screen.setContentView(swipe);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lays out the screen, so all three rows are children of the list.
        assertEquals(3, list.getChildCount());
        assertEquals("Paris", ((TextView) list.getChildAt(1)).getText().toString());

        long now = SystemClock.uptimeMillis();
        // After a press at (50, 50), a move of 200 px on both axes must not be intercepted, so the
        // list keeps the gesture.
        swipe.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        assertFalse(swipe.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 250, 250, 0)));
    }

    @Test
    public void rowDraggedOntoAnotherIsMovedThereThroughTheDropListener() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        DragDropListView list = new DragDropListView(screen, Robolectric.buildAttributeSet().build());
        final ArrayAdapter<String> cities = new ArrayAdapter<String>(screen, android.R.layout.simple_list_item_2,
                android.R.id.text1, new ArrayList<String>(Arrays.asList("New York", "Paris", "London", "Tokyo")));
        list.setAdapter(cities);
        // The listener carries out the move itself: the item at from is removed and inserted at
        // to. For example, onDrop(2, 0) turns New York, Paris, London, Tokyo into London, New
        // York, Paris, Tokyo.
        list.setDropListener(new DragDropListView.DropListener() {
            public void onDrop(int from, int to) {
                String city = cities.getItem(from);
                cities.remove(city);
                cities.insert(city, to);
            }
        });
        screen.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        // height is one row's own height and row is the top of the second row, its pitch; row * 2
        // + row / 2 is the middle of the third row and row / 2 is the middle of the first.
        int height = list.getChildAt(0).getHeight();
        int row = list.getChildAt(1).getTop();
        // Dragging London from the third row to the first and lifting there moves it to the top,
        // which pushes Paris down to the third row.
        drag(list, row * 2 + row / 2, row / 2);
        touch(list, MotionEvent.ACTION_UP, row / 2);
        assertEquals("London", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Paris", ((TextView) list.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());

        // While the first row is dragged to the third, the dragged row shrinks to 1 px and the
        // fourth row grows by dragdrop_item_height.
        drag(list, row / 2, row * 2 + row / 2);
        assertEquals(1, list.getChildAt(0).getHeight());
        assertEquals(height + screen.getResources().getDimensionPixelSize(R.dimen.dragdrop_item_height),
                list.getChildAt(3).getHeight());
        // Dropping there moves London back to index 2, and every row must again be visible at its
        // original height.
        touch(list, MotionEvent.ACTION_UP, row * 2 + row / 2);
        assertEquals(Arrays.asList("New York", "Paris", "London", "Tokyo"),
                Arrays.asList(cities.getItem(0), cities.getItem(1), cities.getItem(2), cities.getItem(3)));
        for (int index = 0; index < 4; index++) {
            assertEquals(View.VISIBLE, list.getChildAt(index).getVisibility());
            assertEquals(height, list.getChildAt(index).getHeight());
        }
    }

    /** Presses at one height and moves in small steps to the other, without lifting. */
    private static void drag(ListView list, int from, int to) {
        // Moves go in 4 px steps, the last one clamped to the target; from 25 to 5 the moves are
        // at 21, 17, 13, 9 and 5.
        touch(list, MotionEvent.ACTION_DOWN, from);
        int y = from;
        while (y != to) {
            y = from < to ? Math.min(y + 4, to) : Math.max(y - 4, to);
            touch(list, MotionEvent.ACTION_MOVE, y);
        }
    }

    private static void touch(ListView list, int action, int y) {
        long now = SystemClock.uptimeMillis();
        // Each event is at x = 10, and the looper is drained after it so any work the list posts
        // runs before the next event.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedApplicationIsStoredUnderTheCallersKeys() throws Exception {
        // A launcher activity of another package is registered so the picker has an entry to list.
        ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(notes, launcher);
        AppGlobals.preferences = new PrefsStore(RuntimeEnvironment.getApplication(), "com.zalrotra.worldclockweather");

        // The extras name the preference keys that the picked package and class are stored under.
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), ApplicationSelectionActivity.class)
                .putExtra("al_package", "clockAppPackage").putExtra("al_class", "clockAppClass");
        ApplicationSelectionActivity screen = Robolectric.buildActivity(ApplicationSelectionActivity.class, pick)
                .setup().get();
        // The adapter arrives some time after setup; the loop waits up to 100 rounds of 20 ms,
        // idling the main looper each round so posted results are applied.
        for (int i = 0; i < 100 && screen.getListAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView list = screen.getListView();
        int row = 0;
        // The row is found by class name, because other launcher activities can be listed too; a
        // missing entry runs past the end of the adapter.
        while (!((ResolveInfo) list.getAdapter().getItem(row)).activityInfo.name.equals(notes.getClassName())) {
            row++;
        }
        shadowOf(list).performItemClick(row);
        assertEquals("org.example.notes", AppGlobals.preferences.getString("clockAppPackage", null));
        assertEquals("org.example.notes.Main", AppGlobals.preferences.getString("clockAppClass", null));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void lruStoreDropsTheEarliestEntryPastItsLimit() {
        LruStore store = new LruStore();
        // Keys 0 to 50000 make 50001 entries, with no lookups in between; key 0 is dropped while
        // key 1 and the newest key stay.
        for (int i = 0; i <= 50000; i++) {
            store.store(i, "v" + i);
        }
        assertNull(store.lookup(0));
        assertEquals("v1", store.lookup(1));
        assertEquals("v50000", store.lookup(50000));
    }
}
