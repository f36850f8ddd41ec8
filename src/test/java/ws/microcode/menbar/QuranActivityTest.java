/*
 * Robolectric tests for QuranActivity, which plays one sora of one reciter from a local link,
 * keeps favourites and the last position in the "Menbar" preferences, and drives a seek bar and
 * time labels from a timer. Each test builds the screen through open(), which turns string extras
 * into an Intent and runs the activity up to resume. The tests then move the main looper's clock
 * to make the shadow player advance, prepare or complete. Each ShadowMediaPlayer reports the
 * length given by the media-info provider set before every test, unless a test replaces it.
 */
package ws.microcode.menbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class QuranActivityTest {
    /**
     * 300,000 ms is five minutes: the duration label shows it as "00:05:00" and the seek bar uses
     * it as its maximum.
     */
    private static final int LENGTH_MS = 300_000;
    private ActivityController<QuranActivity> controller;
    private QuranActivity activity;

    @Before
    public void givePlayerLength() {
        // The second MediaInfo argument is the preparation delay in ms, so 0 lets every prepared
        // player start without moving the clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH_MS, 0));
    }

    @After
    public void close() {
        // Every test calls open(), so controller is set by the time this runs.
        controller.close();
    }

    /**
     * Extras come as key, value pairs, and an odd count throws on the missing value; a screen that
     * is still open is closed first so only one activity holds a player.
     */
    private void open(String... extras) {
        if (controller != null) {
            controller.close();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuranActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        controller = Robolectric.buildActivity(QuranActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * The store the activity writes to, read back by assertStored and assertFavourites.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Menbar", Context.MODE_PRIVATE);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Gives the resource id a drawable was loaded from, so backgrounds can be compared with
     * R.drawable ids.
     */
    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private DataSource dataSource() {
        return shadowOf(activity.player).getDataSource();
    }

    /**
     * The sora number is zero-padded to three digits, and the tests pass soraID + 1: soraID 2 is
     * checked against link(1, 3), ".../1/003.mp3".
     */
    private static DataSource link(int reciter, int sora) {
        return DataSource.toDataSource(String.format("http://localhost:8000/%d/%03d.mp3", reciter, sora));
    }

    /** Setting the screen up moves the clock on by a few milliseconds. */
    private void assertPlaysFrom(int position) {
        int now = activity.player.getCurrentPosition();
        assertTrue(now + " from " + position, now >= position && now < position + 1000);
    }

    /** The timer hands its updates to the main thread: give it time, then run them. */
    private static void waitFor(BooleanSupplier shown) throws InterruptedException {
        // At most 50 rounds of 100 ms, about five seconds; if the condition never holds it returns
        // quietly and the caller's assertion reports the failure.
        for (int i = 0; i < 50 && !shown.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void assertStored(String reciter, String sora, int position) {
        assertEquals(reciter, prefs().getString("reciter", null));
        assertEquals(sora, prefs().getString("sora", null));
        // The position is stored as a string and parsed; it must lie in the same 1000 ms window as
        // assertPlaysFrom.
        int stored = Integer.parseInt(prefs().getString("currentPostion", null));
        assertTrue(String.valueOf(stored), stored >= position && stored < position + 1000);
    }

    @Test
    public void opensTheChosenSoraOfTheChosenReciter() {
        // A 2000 ms preparation delay keeps the player stopped until the clock moves 2000 ms on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH_MS, 2000));
        open("reciterID", "1", "soraID", "2");

        assertEquals("آل عمران", text(R.id.soraText));
        assertFalse(activity.player.isPlaying());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(R.drawable.qx1, resId(activity.reciterImage.getDrawable()));
        assertEquals(link(1, 3), dataSource());
        assertTrue(activity.player.isPlaying());
        assertEquals(R.drawable.pause, resId(activity.findViewById(R.id.PlayBtn).getBackground()));
    }

    @Test
    public void playButtonPausesAndResumesThePlayingSora() {
        open("reciterID", "0", "soraID", "3");
        MediaPlayer playing = activity.player;
        View playBtn = activity.findViewById(R.id.PlayBtn);

        playBtn.performClick();
        assertSame(playing, activity.player);
        assertFalse(playing.isPlaying());
        assertEquals(R.drawable.play, resId(playBtn.getBackground()));

        playBtn.performClick();
        assertSame(playing, activity.player);
        assertTrue(playing.isPlaying());
        assertEquals(R.drawable.pause, resId(playBtn.getBackground()));
    }

    private void assertStar(int star) {
        assertEquals(star, resId(activity.findViewById(R.id.favBtn).getBackground()));
    }

    private void assertFavourites(String reciters, String sower, String khotab) {
        assertEquals(reciters, prefs().getString("favReciters", null));
        assertEquals(sower, prefs().getString("favSower", null));
        assertEquals(khotab, prefs().getString("favKhotab", null));
    }

    @Test
    public void favouritesAreSavedAndRemovedAndReopenAsSaved() {
        // star1 marks a sora that is not saved and star2 one that is.
        open("reciterID", "0", "soraID", "0");
        assertStar(R.drawable.star1);

        click(R.id.favBtn);
        open("reciterID", "1", "soraID", "7");
        click(R.id.favBtn);
        // Favourites are three parallel comma-joined lists of reciter ids, sora ids and sora
        // names, in the order they were added.
        assertFavourites("0,1", "0,7", "الفاتحة,الأنفال");
        open("reciterID", "0", "soraID", "0");
        assertStar(R.drawable.star2);
        open("reciterID", "1", "soraID", "7");
        assertStar(R.drawable.star2);

        // Removing 1/7 drops its entry from all three lists and leaves the 0/0 entry and its star
        // untouched.
        click(R.id.favBtn);
        assertStar(R.drawable.star1);
        assertFavourites("0", "0", "الفاتحة");
        open("reciterID", "1", "soraID", "7");
        assertStar(R.drawable.star1);
        open("reciterID", "0", "soraID", "0");
        assertStar(R.drawable.star2);
    }

    @Test
    public void theStarFollowsTheSoraThatPlays() {
        open("reciterID", "0", "soraID", "5");
        click(R.id.favBtn);

        // Next moves from sora 5 to 6 on the same reciter; 0/6 is not saved, so the star turns
        // back to star1.
        click(R.id.nextBtn);
        assertStar(R.drawable.star1);
        click(R.id.favBtn);
        assertStar(R.drawable.star2);
        assertFavourites("0,0", "5,6", "الأنعام,الأعراف");

        click(R.id.favBtn);
        assertStar(R.drawable.star1);
        assertFavourites("0", "5", "الأنعام");
        click(R.id.prevBtn);
        assertStar(R.drawable.star2);
    }

    @Test
    public void longSoraNamesAreCutTo20CharactersAndDots() {
        open("reciterID", "0", "soraID", "3");
        // sower holds the sora names by index; next from 3 shows index 4, whose 23 letters are cut
        // to the first 20 plus "...".
        activity.sower.set(4, "abcdefghijklmnopqrstuvw");

        click(R.id.nextBtn);

        assertEquals("abcdefghijklmnopqrst...", text(R.id.soraText));
    }

    @Test
    public void continuesFromTheStoredReciterSoraAndPosition() {
        // With nothing stored yet, continuing starts at reciter 0, sora 0 (file 001), position 0.
        open("isContinueQuran", "true");
        assertEquals("الفاتحة", text(R.id.soraText));
        assertEquals(link(0, 1), dataSource());
        assertPlaysFrom(0);

        controller.close();
        // commit() writes synchronously, so the values are in place before the screen reads them.
        prefs().edit().putString("reciter", "1").putString("sora", "5").putString("currentPostion", "42000").commit();
        open("isContinueQuran", "true");

        assertEquals("الأنعام", text(R.id.soraText));
        assertEquals(link(1, 6), dataSource());
        assertPlaysFrom(42000);
        assertTrue(activity.player.isPlaying());
    }

    @Test
    public void nextAndPreviousWrapAroundAndAnEndedSoraMovesOn() throws InterruptedException {
        // Sora 113 is the last one (file 114); the clock moves 60 s, and waitFor lets the timer
        // thread's update of currentSoraTime arrive.
        open("reciterID", "0", "soraID", "113");
        ShadowLooper.idleMainLooper(60_000, TimeUnit.MILLISECONDS);
        waitFor(() -> activity.currentSoraTime >= 60_000);

        // Next from the last sora wraps to sora 0, and previous from sora 0 wraps back to 113.
        click(R.id.nextBtn);
        assertEquals("الفاتحة", text(R.id.soraText));
        assertEquals(link(0, 1), dataSource());

        click(R.id.prevBtn);
        assertEquals("الناس", text(R.id.soraText));
        assertEquals(link(0, 114), dataSource());

        // Moving the clock a whole length on completes playback, which moves to the next sora and
        // wraps from 113 to 0.
        ShadowLooper.idleMainLooper(LENGTH_MS, TimeUnit.MILLISECONDS);
        assertEquals("الفاتحة", text(R.id.soraText));
        assertEquals(link(0, 1), dataSource());
        assertTrue(activity.player.isPlaying());
        controller.pause().stop();
        // The new sora has only just started, so the stored position is near 0.
        assertStored("0", "0", 0);
    }

    @Test
    public void timesAndSeekBarFollowThePlayerAndOnlyADragSeeks() throws InterruptedException {
        open("reciterID", "0", "soraID", "0");
        SeekBar seekBar = activity.findViewById(R.id.seekBar);

        ShadowLooper.idleMainLooper(65_000, TimeUnit.MILLISECONDS);
        // The timer's text updates only land when the main looper runs, so after 300 ms without
        // idling the cleared label stays empty.
        activity.textCurrentTime.setText("");
        Thread.sleep(300);
        assertEquals("", text(R.id.textViewCurrentTime));
        waitFor(() -> seekBar.getProgress() == 65_000);
        assertEquals("00:01:05", text(R.id.textViewCurrentTime));
        assertEquals("00:05:00", text(R.id.textViewDuration));
        assertEquals(LENGTH_MS, seekBar.getMax());

        // An update with fromUser true seeks the player to 120,000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 120_000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(120_000, activity.player.getCurrentPosition());

        // A change made in code arrives with fromUser false and must not seek, so the player stays
        // at 120,000.
        seekBar.setProgress(10_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(120_000, activity.player.getCurrentPosition());
    }

    @Test
    public void secondsToTimePadsEachFieldToTwoDigits() {
        open("reciterID", "0", "soraID", "0");

        assertEquals("00:00:00", activity.secondsToTime(0));
        // 3725 s is 1 h, 2 min and 5 s; 360,000 s is 100 h, so the hours field grows beyond two
        // digits.
        assertEquals("01:02:05", activity.secondsToTime(3725));
        assertEquals("100:00:00", activity.secondsToTime(360_000));
    }

    @Test
    public void leavingStoresWhereItStoppedAndBackCloses() throws InterruptedException {
        open("reciterID", "1", "soraID", "7");
        ShadowLooper.idleMainLooper(30_000, TimeUnit.MILLISECONDS);
        waitFor(() -> activity.currentSoraTime >= 30_000);

        // The 300 ms sleep before stop lets timer work that is still pending reach the main looper
        // before it is idled.
        controller.pause();
        Thread.sleep(300);
        controller.stop();
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping releases the player and stores reciter, sora and position.
        assertNull(activity.player);
        assertStored("1", "7", 30_000);

        // Restarting builds a new player for the same sora (file 008) and seeks it to the stored
        // position.
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(link(1, 8), dataSource());
        assertPlaysFrom(30_000);
        click(R.id.backBtn);
        assertTrue(activity.isFinishing());
        // Finishing through back stores the same place again on stop.
        controller.pause().stop();
        assertStored("1", "7", 30_000);
    }

    @Test
    public void aLinkThatCannotLoadShowsAToastAndTheScreenStays() {
        // Setting the data source to file 002 throws, and opening soraID 1 hits that link.
        ShadowMediaPlayer.addException(link(0, 2), new IOException("unreachable"));

        open("reciterID", "0", "soraID", "1");

        // The toast shows the exception's toString, and the screen stays open with the sora name
        // in place.
        assertEquals("java.io.IOException: unreachable", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(activity.player.isPlaying());
        assertEquals("البقرة", text(R.id.soraText));

        MediaPlayer failed = activity.player;
        click(R.id.PlayBtn);
        // Pressing play on the player that failed to load leaves it in the END state, that is,
        // released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(failed).getState());

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH_MS, -1));
        click(R.id.nextBtn);
        // The error listener gets MEDIA_ERROR_UNKNOWN (1) and MEDIA_ERROR_IO (-1004), which the
        // toast shows as its two numbers, while the data source stays on file 003.
        shadowOf(activity.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals("MediaPlayer error 1, -1004", ShadowToast.getTextOfLatestToast());
        assertEquals(link(0, 3), dataSource());
    }
}
