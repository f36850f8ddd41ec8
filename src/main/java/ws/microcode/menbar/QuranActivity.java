/*
 * Plays the audio of one sora for a chosen reciter, with play and pause, next and previous, a seek
 * bar, a favourite star, and resuming at a saved position. onCreate takes the reciter and sora
 * from the launching intent, or from the saved "reciter", "sora" and "currentPostion" preferences.
 * It then loads the sora titles and audio links from that reciter's asset files and calls
 * playSora. playSora builds a MediaPlayer and a 100 ms Timer that refreshes the time labels and
 * seek bar through calculateTime. stopPlayer saves the position and tears both down, so it expects
 * a player and timer from an earlier playSora. Favourites live in three comma-joined preferences,
 * read by loadFavorites and rewritten by savefavorite.
 */
package ws.microcode.menbar;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class QuranActivity extends AppCompatActivity {

    ArrayList <String> recNames;
    /**
     * Sora titles for the current reciter, one per line of its asset file, indexed by sora number.
     */
    ArrayList <String> sower;
    /**
     * Audio links for the current reciter, where line n is the link for sora n.
     */
    ArrayList <String> qlinks;
    ArrayList <String> favReciters;
    ArrayList <String> favSower;
    ArrayList<String> favKhotab;
    /**
     * Reciter and sora are kept as decimal strings, parsed with Integer.valueOf where an index is
     * needed and stored as strings in preferences.
     */
    String reciter ="0";
    String sora = "0";
    Boolean isfavSora = false;
    /**
     * Position of the current sora's pair in the favourite lists, valid while isfavSora is true.
     */
    int favIndex = 0;
    Boolean isContinueQuran = false;
    /**
     * Last polled playback position in milliseconds, the value saveLastSoraPostion stores and
     * onPrepared seeks to when resuming.
     */
    int currentSoraTime = 0;
    int soraDuration = 0;
    MediaPlayer player;
    TextView textCurrentTime,textDuration,soraTxt;
    Button  playBtn ,favBtn;
    ImageView reciterImage;
    SeekBar playerSeekBar;
    String sowerNames = "khotab-0.txt";
    SharedPreferences sPref;
    /**
     * True until a prepared player has started or the play button has been tapped once; it decides
     * what btnPlaySora does.
     */
    boolean firstStart = true;
    Timer timer;
    TimerTask timerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quran);


        //manage views
        soraTxt = findViewById(R.id.soraText);
        playBtn = findViewById(R.id.PlayBtn);
        reciterImage= findViewById(R.id.imageView);
        playerSeekBar = findViewById(R.id.seekBar);
        textCurrentTime = findViewById(R.id.textViewCurrentTime);
        textDuration = findViewById(R.id.textViewDuration);
        favBtn = findViewById(R.id.favBtn);
        // One preferences file holds both the last playback position and the favourite lists.
        sPref =getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);

        // set some paramaters
        if(getIntent().getStringExtra("isContinueQuran")!= null){
            isContinueQuran = true;
            Log.i("isContinueQuran",String.valueOf(isContinueQuran));
        }

        //try if continue button is clicked
        try{
            if(isContinueQuran){
                reciter = sPref.getString("reciter","0");
                sora = sPref.getString("sora","0");
                Log.i("Reciter",reciter);
                Log.i("Sora",sora);
                // The position is stored as a string of milliseconds and parsed back here.
                currentSoraTime = Integer.valueOf(sPref.getString("currentPostion","0"));
                Log.i("CurrentTime", String.valueOf(currentSoraTime));

            }
            else{ //get data from previos screen intent
                reciter = getIntent().getStringExtra("reciterID");
                sora = getIntent().getStringExtra("soraID");

            }


        }
        catch (Exception e){
            // If the parse of the saved position fails, reciter and sora keep their saved values
            // and currentSoraTime stays 0, so playback starts at the beginning of the saved sora.
            Log.i("Exception","Error in try");
        }


        //laod reciters , sowrs , and mp3 links
        loadReciters();
        loadsower();
        loadLinks();
        loadReciterImage();
        loadFavorites();
        // Titles longer than 22 characters are cut to their first 20 plus "...", so a 25-character
        // title shows as 23 characters, while 21 or 22 characters show whole.
        String soraName = sower.get(Integer.valueOf(sora));

        if(soraName.length()>22){
            soraName = soraName.substring(0,20)+"...";
        }
        soraTxt.setText(soraName);
        playSora();


        playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress set by calculateTime arrives with fromUser false, so only a drag by the
                // user seeks the player and the timer's updates do not feed back into seekTo.
                if(fromUser){
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back after onStop finds the player released: the sora plays on from the
        // position that onStop saved.
        if(player == null){
            isContinueQuran = true;
            playSora();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen releases the player and saves reciter, sora and position, which
        // onResume and the continue path in onCreate read back.
        stopPlayer();

    }

    public void dismissActivity (View v){
        finish();

    }

    /**
     * Reads the reciter names from the asset file one line per entry. On a read failure it shows
     * the exception in a toast and keeps the lines read so far.
     */
    public void loadReciters(){
        recNames = new ArrayList<String>();
        String line;

        try{
            InputStream is =getAssets().open("reciters-ar.txt");
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            while ((line = br.readLine()) != null) {
                recNames.add(line);
            }
            is.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    public void loadsower(){
        sower = new ArrayList<String>();
        String line;
        // For reciter "3" the titles come from khotab-3.txt.
        sowerNames = "khotab-"+reciter+".txt";
        try{
            InputStream is =getAssets().open(sowerNames);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            while ((line = br.readLine()) != null) {
                sower.add(line);
            }
            is.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    public void loadLinks(){
        qlinks = new ArrayList<String>();
        String line;
        // For reciter "3" the links come from audio-3.txt, line by line in sora order.
        String audioLinks = "audio-"+reciter+".txt";
        try{
            InputStream is =getAssets().open(audioLinks);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            while ((line = br.readLine()) != null) {
                qlinks.add(line);
            }
            is.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each call replaces the player, timer and task fields with new ones, so the previous ones
     * must already have been released through stopPlayer.
     */
    public void playSora(){
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // When a sora finishes, the next one loads and plays, wrapping after the last.
                playNextSora();
            }
        });

        String audioFilePath = qlinks.get(Integer.valueOf(sora));
        Log.i("audioFilePath",audioFilePath);

        // An error, such as a link that fails while it prepares, shows a toast and stays on this
        // sora. Unhandled, it would reach the completion listener and move on to the next sora.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(getApplicationContext(), "MediaPlayer error " + what + ", " + extra, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // A newly created player is never playing yet, so this branch always prepares and starts
        // it. prepareAsync returns at once, and the sora starts once the stream is ready.
        if ( ! player .isPlaying()) {
            try {
                player .setAudioStreamType(AudioManager.STREAM_MUSIC);
                player .setDataSource( audioFilePath);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        player.start();
                        // The seek runs after start and only once. Clearing the flag makes later
                        // sorae start at zero.
                        if(isContinueQuran){
                            player.seekTo(currentSoraTime);
                            isContinueQuran=false;
                        }
                        // After this, the play button toggles pause on this player instead of
                        // reloading it.
                        firstStart = false;

                        playBtn.setBackgroundResource(R.drawable.pause);
                    }
                });
                player .prepareAsync ();

            } catch (IOException ex) {
                // If setting the data source fails, the toast appears, but the timer below is
                // still scheduled, so stopPlayer still finds one to cancel.
                Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            stopPlayer();
        }

        // Every 100 ms, starting 100 ms from now, the Timer's thread hands calculateTime to the
        // main thread, which owns the views and the player.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        calculateTime();
                    }
                });
            }
        };

        timer = new Timer();
        timer.schedule(timerTask,100,100);
    }

    /**
     * Saves the last polled position along with reciter and sora, then releases the player and
     * stops the refresh timer. The null player is what onResume checks to tell that playback was
     * stopped.
     */
    public void stopPlayer(){
        saveLastSoraPostion();
        player.release();
        player = null;

        timer.cancel();
        timer = null;

        timerTask.cancel();
        timerTask = null;
    }

    public void playNextSora(){
        stopPlayer();
        // Resetting here means that a stop before the next sora's first timer tick saves position
        // 0 for that sora.
        currentSoraTime = 0;
        int nextSora = Integer.valueOf(sora)+1;
        // Sora indices run 0 to 113, so a next from "113" wraps to 0.
        if(nextSora>113){
            nextSora=0;
        }

        sora = String.valueOf(nextSora);
        // Favourites are read again so that the star reflects the new reciter and sora pair.
        loadFavorites();
        if(sower.get(nextSora).length()>22){
            soraTxt.setText(sower.get(nextSora).substring(0,20)+"...");
        }
        else{
            soraTxt.setText(sower.get(nextSora));

        }
    playSora();
    }

    public void playPrevSora(){
        stopPlayer();
        currentSoraTime = 0;
        int prevSora = Integer.valueOf(sora)-1;
        if(prevSora <0){
            // A previous from "0" gives -1, which wraps to 113.
            prevSora=113;
        }

        sora = String .valueOf(prevSora);
        loadFavorites();
        if(sower.get(prevSora).length()>22){
            soraTxt.setText(sower.get(prevSora).substring(0,20)+"...");
        }
        else{
            soraTxt.setText(sower.get(prevSora));

        }
        playSora();
    }

    public void btnPlaySora (View v){
        // Until a sora has started (the first is still loading, or its link failed to load), the
        // first tap releases that player and loads the sora again. After that, taps toggle pause
        // and resume on the existing player.
        if(firstStart){
            stopPlayer();
            playSora();
            firstStart = false;
        }
        else{
            // isPlaying decides the toggle, and the button shows the action a tap would take next:
            // play while paused, pause while playing.
            if ( player .isPlaying()) {
            player .pause ();
                playBtn.setBackgroundResource(R.drawable.play);
        }
            else {
                player .start ();
                playBtn.setBackgroundResource(R.drawable.pause);
        }
    }}

    public void btnNextSora(View v){
        playNextSora();
    }

    public void btnPrevSora(View v){
        playPrevSora();
    }

    public void loadReciterImage(){
        // Reciter ids 0 to 17 each have their own image, and any other id shows the image for 0.
        switch (Integer.valueOf(reciter)){
            case 0:
                reciterImage.setImageResource(R.drawable.qx0);
                break;
            case 1:
                reciterImage.setImageResource(R.drawable.qx1);
                break;
            case 2:
                reciterImage.setImageResource(R.drawable.qx2);
                break;
            case 3:
                reciterImage.setImageResource(R.drawable.qx3);
                break;
            case 4:
                reciterImage.setImageResource(R.drawable.qx4);
                break;
            case 5:
                reciterImage.setImageResource(R.drawable.qx5);
                break;
            case 6:
                reciterImage.setImageResource(R.drawable.qx6);
                break;
            case 7:
                reciterImage.setImageResource(R.drawable.qx7);
                break;
            case 8:
                reciterImage.setImageResource(R.drawable.qx8);
                break;
            case 9:
                reciterImage.setImageResource(R.drawable.qx9);
                break;
            case 10:
                reciterImage.setImageResource(R.drawable.qx10);
                break;
            case 11:
                reciterImage.setImageResource( R.drawable.qx11);
                break;
            case 12:
                reciterImage.setImageResource(R.drawable.qx12);
                break;
            case 13:
                reciterImage.setImageResource(R.drawable.qx13);
                break;
            case 14:
                reciterImage.setImageResource(R.drawable.qx14);
                break;
            case 15:
                reciterImage.setImageResource(R.drawable.qx15);
                break;
            case 16:
                reciterImage.setImageResource(R.drawable.qx16);
                break;
            case 17:
                reciterImage.setImageResource(R.drawable.qx17);
                break;
            default:
                reciterImage.setImageResource(R.drawable.qx0);
                break;

        }
    }

    /**
     * Runs on the main thread through runOnUiThread, so it can touch the player and the views that
     * other methods also use.
     */
    public void calculateTime() {

        // Position and duration are read only while audio plays, so a paused player leaves the
        // last shown values. A tick queued before stopPlayer finds no player.
        if (player != null && player.isPlaying()) {
            try {
                currentSoraTime = player.getCurrentPosition();
                soraDuration = player.getDuration();

                // Max and progress are both in milliseconds, so the thumb sits at position divided
                // by duration.
                playerSeekBar.setMax(soraDuration);
                // Integer division drops the fraction, so 65 999 ms shows as 00:01:05.
                textDuration.setText(secondsToTime(soraDuration / 1000));
                textCurrentTime.setText(secondsToTime(currentSoraTime / 1000));
                playerSeekBar.setProgress(currentSoraTime);

            }
            catch (Exception e){
                Log.i("vc","calculateTime: xxx");
            }

        }


    }

    /**
     * Splits whole seconds into hours, minutes and seconds, each padded to two digits. For 3725
     * this gives 1, 2 and 5, which shows as "01:02:05". Hours of 100 or more print with three
     * digits.
     */
    public String secondsToTime(int seconds){


        int houres = seconds/3600;
        int minutes = (seconds % 3600) / 60;
        int secondsx = (seconds % 3600) % 60;

        String houresStr = String.valueOf(houres);
        if(houres<10){
            houresStr = "0"+String.valueOf(houres);
        }

        String minutesStr = String.valueOf(minutes);
        if(minutes<10){
            minutesStr = "0"+String.valueOf(minutes);
        }

        String secondsStr = String.valueOf(secondsx);
        if(secondsx<10){
            secondsStr = "0"+String.valueOf(secondsx);
        }

    return houresStr+":"+minutesStr+":"+secondsStr;
    }

    public void saveLastSoraPostion(){

        SharedPreferences.Editor spe = sPref.edit();
        spe.putString("reciter",reciter);
        spe.putString("sora",sora);
        spe.putString("currentPostion", String.valueOf(currentSoraTime));
        // apply writes the preferences in the background, and later reads in this process already
        // see the new values.
        spe.apply();
    }

    /**
     * Rebuilds favReciters and favSower from the stored strings and sets isfavSora and favIndex
     * for the current reciter and sora pair.
     */
    public void loadFavorites(){
    favReciters = new ArrayList<String>();
    favSower = new ArrayList<String>();
    // The star and isfavSora start from "not a favourite", so they follow each new sora.
    favBtn.setBackgroundResource(R.drawable.star1);
    isfavSora = false;
    SharedPreferences favSpref =getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
    String recitersStr = favSpref.getString("favReciters","");
    String sowerStr = favSpref.getString("favSower","");
   String[] recitersList =  recitersStr.split(",");
   String[] sowerList = sowerStr.split(",");
    // stored favorite titles, kept so saving a new favorite appends to them
    String khotabStr = favSpref.getString("favKhotab","");
    favKhotab = new ArrayList<String>();
    // The empty check makes an empty store give an empty list, because splitting "" would yield
    // one empty title.
    if(!khotabStr.isEmpty()){
        favKhotab.addAll(Arrays.asList(khotabStr.split(",")));
    }
    try{

    for(int i =0; i<recitersList.length;i++) {
        // Each stored favorite is a reciter/sora pair kept at the same index in two comma-joined
        // strings, so sowerList must be at least as long as recitersList. If a parse fails (as on
        // an empty store), the loop stops and the lists keep only the entries read so far.
        if((Integer.valueOf(sora)== Integer.valueOf(sowerList[i]))
                &&(Integer.valueOf(reciter)==Integer.valueOf(recitersList[i]))){
            favBtn.setBackgroundResource(R.drawable.star2);
            isfavSora =true;
            // favIndex records the last matching pair, so the remove branch of savefavorite takes
            // out that entry from all three lists together.
            favIndex = i;
        }
        // Every pair read is kept, matching or not, so savefavorite can rewrite the whole store
        // from these lists.
        favReciters.add(recitersList[i]);
        favSower.add(sowerList[i]);
    }}

    catch (Exception e){
        Log.i("loadFavorites: ",e.getMessage() );
    }
    }

    /**
     * Toggles the current reciter and sora pair in the favourites. Removing takes index favIndex
     * out of all three lists, and adding appends to each, so the lists stay index-aligned as long
     * as they started that way.
     */
    public void savefavorite(View v){

        SharedPreferences favSharedPref =getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);

        try {
            if(isfavSora){
                favReciters.remove(favIndex);
                favSower.remove(favIndex);
                favKhotab.remove(favIndex);
                favBtn.setBackgroundResource(R.drawable.star1);
                isfavSora=false;

            }
            else {
                favReciters.add(reciter);
                favSower.add(sora);
                // The stored title is the text on screen, so a long title is saved in its
                // shortened form with "...".
                favKhotab.add((String) soraTxt.getText());
                // Pointing favIndex at the new last entry lets an immediate second tap remove the
                // pair just added.
                favIndex = favReciters.size()-1;
                favBtn.setBackgroundResource(R.drawable.star2);
                isfavSora = true;
            }

            // Each list is saved as one comma-joined string, the form loadFavorites splits back
            // apart. A title containing a comma reads back as two entries.
            String updatedFavReciters = TextUtils.join(",",favReciters);
            String updatedFavSower = TextUtils.join(",",favSower);
            String updatedFavKohtab = TextUtils.join("," ,favKhotab);
            SharedPreferences.Editor speFav = favSharedPref.edit();
            speFav.putString("favReciters",updatedFavReciters);
            speFav.putString("favSower",updatedFavSower);
            speFav.putString("favKhotab", updatedFavKohtab);
            speFav.apply();

        }
        catch (Exception e){
            Log.i("savefavorite: ",e.getMessage() );
        }
    }


}
