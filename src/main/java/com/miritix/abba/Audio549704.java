/*
 * Runs an Android screen that lists an audio playlist above playback controls and drives a bound
 * AudioService through start intents, while a bound AudioCacheService tracks downloads. The
 * playlist is built from resource arrays in onCreate or, when expandable, loaded or expanded by
 * Audio549704_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into an adopted,
 * merged list. AudioServiceReceiver updates seek bar, title and buttons only while the service
 * holds this screen's playlist. Context menu picks are decoded by group id into sharing, info
 * dialogs, cache actions and a permission chain ending in SetRingtoneService. onStart binds and
 * registers; onStop undoes both.
 */
package com.miritix.abba;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the PlaylistAdapter's
 * item-click and context-menu listener, so row taps arrive in onItemClick and long-press menus are
 * built in onCreatePlaylistContextMenu.
 */
public class Audio549704 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {
    /**
     * Static, so one helper serves every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private static boolean enabled = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The trackInfo fields hold the text of the track info dialog (id 2): showTrackInfo fills
     * them, refreshTrackInfoView copies them into the view, and onSaveInstanceState and onCreate
     * carry them across recreation so a rebuilt dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog; captured in onSaveInstanceState while the dialog shows,
     * reapplied by refreshTrackInfoView, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created when the cache service connects and cancelled in onStop, so its background loop
     * stops once the screen leaves the foreground.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set from the binder on connect; onStop unbinds without clearing it, and only onDestroy sets
     * it back to null.
     */
    private AudioService audioService;
    /**
     * Track whose info is being looked up: set by the context menu just before showDialog(3), read
     * by onPrepareDialog, cleared when the lookup finishes, fails or is cancelled, and saved as a
     * parcelable across recreation.
     */
    AudioItem pendingContextItem;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    InfoTask trackInfoTask;
    /**
     * URL that isNewStatusUri compares against, so no new download is started for it. Being
     * volatile, a write on any thread is visible to the main-thread read.
     */
    volatile String lastBadStatusUri;
    /**
     * The screen's copy of the playlist; PlaylistManagerReceiver replaces it on load or expand,
     * and onServiceConnected swaps in the service's own instance when both describe the same
     * playlist, so index and state changes are then shared.
     */
    private Playlist playlist;
    /**
     * Chooses where the list comes from: true routes loading, expanding and saving through
     * Audio549704_PlaylistManager, false builds it inline in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as the service is bound or the adapter is refreshed with a
     * service present; each of those paths clears it after acting.
     */
    private boolean autoPlayPending;

    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheService audioCacheService;
    private AudioCacheController pendingDownload;
    /**
     * Last text passed to setTrackTitle; compared with the no_track string to decide whether the
     * title may be overwritten, and saved across recreation.
     */
    private String statusText;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private View trackInfoView;
    private int toolbarColor;
    /**
     * -1 until onCreate resolves it with AppInfo.getDefaultLabelId; the label becomes the fallback
     * share text when no track description is available.
     */
    int defaultLabelId = -1;
    /**
     * pendingRequestType and pendingTrackIndex carry a sound request across the write-settings
     * screen and the runtime permission prompt. The type uses context menu groups 1, 2 and 3
     * (ringtone, notification, alarm), which also serve as the permission request code; -1 in
     * either means nothing is pending, and every outcome resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB colours, white with alpha 0xDF (223 of 255); applyThemeColors replaces both with
     * theme-derived tints.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set when a bind is issued
     * so onStart does not issue a second one before the connection arrives. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Per-action switches for the track context menu; each gates both the entry in
     * onCreatePlaylistContextMenu and its handling in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Non-null only while the inflated menu keeps the refresh item; its action view becomes a
     * ProgressBar while expansion runs.
     */
    private MenuItem refreshMenuItem;
    private boolean blinkOn = false;
    /**
     * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it once refreshMenuItem is found; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on the main
     * thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel clear it, and
     * refreshTrackInfoView does nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
     * onServiceConnected or refreshAdapter, whichever acts first with both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect the service reference is taken, controls are redrawn, and the service and screen
     * playlists are reconciled before any pending autoplay, so playTrack sends its index against
     * the list the service now holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through a reference whose get() may yield null, which
            // is why each later step checks audioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // Resumes the blinking elapsed time when the service is already paused on this
            // playlist, since the Paused broadcast that would start it was sent while nothing was
            // listening.
            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty or absent service list gets this screen's playlist without starting
                    // playback: start position 0 and autoplay off.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // Same playlist: the screen adopts the service's instance and the adapter
                        // is repointed at it, so current index, order and state changed by the
                        // service show in the list.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // An explicit AutoPlayTrack index wins over autoPlayPending; each is cleared
                    // after playTrack so a later reconnect does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Icons are refreshed after the service is known because getShuffleMode and
            // getRepeatMode can fall back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connect the cache service is pointed at "audio_cache.dat" before "Audio549704_cache.dat"
     * is merged into it and deleted, then a CacheSyncTask reconciles the playlist's cache entries
     * against the now-bound service.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio549704_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            // Set before execute because doInBackground reads all its state through this field.
            cacheSyncTask.activity = Audio549704.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag lets the next onStart bind again.
            cacheServiceBound = false;
            pendingDownload = null;
        }
    };
    /**
     * Each tick toggles the elapsed-time view; it starts when playback pauses, and stopBlink stops
     * it and leaves the view visible. With blinkOn initially false, the first tick hides the text.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio549704_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * bgColor -1 means no toolbar colour was supplied, so the controls keep their layout
     * background; the content colour is still passed on, and applyThemeColors treats -1 there as
     * "derive from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int primaryContentColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryContentColor);
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three types.
     */
    private String getSoundTypeName(int soundType) {
        int res;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(res);
    }

    /**
     * The pause button shows only while playback runs and the service holds this screen's
     * playlist; e.g. when the service plays another playlist, play stays visible and pause hidden.
     * Each button is looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThis = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lazily caches the view; onStop does not clear this cache, unlike titleView and seekBar.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The local list is shuffled first; the service's list gets its own shuffle only when
     * hasSameOrder reports that its order differs from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistsMatch = (playlist != null) && servicePlaylist.hasSameOrder(playlist);
                if (!playlistsMatch) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // Stored as the enum name under PLAYLIST_MODE, which loadShuffleModePref parses back with
        // valueOf; commit writes synchronously before returning.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu picks pass null and stay silent; indicator taps pass text and get a toast.
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * SHUFFLE only re-tints the current drawable; the other modes also reset the drawable to the
     * shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the local list separately, since they may be distinct
     * objects, then persists it under REPEAT_MODE as the enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ColorUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffle picks leave handled false, so super.onOptionsItemSelected also receives them; repeat
     * picks count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String toastMsg;
        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                toastMsg = getString(R.string.no_current_track);
                Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio549704.this, audioService.getClass()));
                }
                handled = true;
                break;

            // With a track loaded in the service, the text is the listening_to string around its
            // now-playing text (skipped when it equals no_track), then its URI when shareable;
            // e.g. title T with shareable URI U gives listening_to(T), a space, then U. Otherwise
            // the local playlist's current item is described, and the app label is the last
            // fallback.
            case R.id.share:
                String title = "";
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if ((currentTitle != null) && currentTitle.length() > 0) {
                        if (! currentTitle.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, currentTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isUriShareable()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        title = buildTrackDescription(playlist.getCurrentItem());
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getLabel(this, defaultLabelId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(share);
                handled = true;
                break;

            // Saves the list position, then re-runs expansion; its result returns as a
            // PLAYLIST_EXPANDED broadcast.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Publishes an empty playlist carrying the current shuffle and repeat modes as the manager's
     * current playlist, then asks Audio549704_PlaylistManager to fill it from the four track
     * resource arrays and save it as Audio549704_playlist.json. PlaylistManagerReceiver picks up
     * the result, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandAction = new Intent("com.miritix.abba.Audio549704.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio549704_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio549704/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist emptyPlaylist = builder.build();
        Audio549704_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

        expandAction.putExtra("com.miritix.abba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549704_track_files);
        expandAction.putExtra("com.miritix.abba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549704_track_titles);
        expandAction.putExtra("com.miritix.abba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549704_track_descriptions);
        expandAction.putExtra("com.miritix.abba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549704_track_types);
        expandAction.putExtra("com.miritix.abba.PlaylistManager.extra.FILENAME", "Audio549704_playlist.json");
        expandAction.putExtra("com.miritix.abba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandAction);
        startRefreshAnimation();
    }

    /**
     * Managed dialogs: id 2 is the track info sheet and id 3 the indeterminate progress shown
     * while info is fetched. Each is created once and re-prepared on every showDialog;
     * removeDialog(3) discards the progress dialog so the next showDialog(3) creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because refreshTrackInfoView and onSaveInstanceState look up its
                // children later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the lookup and forgets the item; this only
                // happens while a task is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingContextItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Id 2 refreshes the info view. Id 3 starts the lookup chosen by item kind: live streams go
     * through DownloadTask with a stream-info listener, asset tracks are read through an asset
     * file descriptor, other tracks are fetched by URI. Each task is stored in trackInfoTask so
     * cancel and onDestroy can stop it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case 2:
                refreshTrackInfoView();
                break;

            case 3:
                final AudioItem item = pendingContextItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // For a live stream the metadata is downloaded only when its URL differs
                        // from lastBadStatusUri. Otherwise empty info is shown at once.
                        if (isNewStatusUri(item.uri)) {
                            DownloadTask downloadTask = new DownloadTask(new Audio549704StreamInfoListener(this, item));
                            trackInfoTask = downloadTask;
                            downloadTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        TrackInfoListener listener = new Audio549704TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetLoadTask assetLoadTask = new AssetLoadTask(listener);
                            trackInfoTask = assetLoadTask;
                            try {
                                String url = item.uri;
                                String folder = playlist.folder;
                                // The asset path joins the playlist folder and URI: folder "audio"
                                // with URI "a.mp3" gives "audio/a.mp3"; a null or empty folder
                                // leaves "a.mp3".
                                String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                                assetLoadTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingContextItem = null;
                                if (handler != null) {
                                    handler.post(new Audio549704EmptyTrackInfo(this, item));
                                }
                            }
                        } else {
                            TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item there is nothing to look up, so dialog 3 is removed from a
                    // posted runnable, which runs after this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Fills the inflated track info view from the info fields.
     */
    void refreshTrackInfoView() {
        // Nothing is written unless the dialog is flagged visible and its view has been inflated.
        if (showingTrackInfo && (trackInfoView != null)) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String titleString;
                // A null or empty title shows the track_has_no_title text instead.
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    titleString = trackInfoTitle;
                } else {
                    titleString = getString(R.string.track_has_no_title);
                }
                titleText.setText(titleString);
            }

            View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
            View artistHr = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (heading, divider and text) is shown only for a non-empty
            // value and set GONE otherwise, so an absent field leaves no blank gap; the album,
            // year, trackInfoShoutcast and description sections below follow the same pattern.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistLabel != null) {
                    artistLabel.setVisibility(View.VISIBLE);
                }
                if (artistHr != null) {
                    artistHr.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistLabel != null) {
                    artistLabel.setVisibility(View.GONE);
                }
                if (artistHr != null) {
                    artistHr.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumLabel = trackInfoView.findViewById(R.id.album_heading);
            View albumHr = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumLabel != null) {
                    albumLabel.setVisibility(View.VISIBLE);
                }
                if (albumHr != null) {
                    albumHr.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumLabel != null) {
                    albumLabel.setVisibility(View.GONE);
                }
                if (albumHr != null) {
                    albumHr.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearLabel = trackInfoView.findViewById(R.id.year_heading);
            View yearHr = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearLabel != null) {
                    yearLabel.setVisibility(View.VISIBLE);
                }
                if (yearHr != null) {
                    yearHr.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearLabel != null) {
                    yearLabel.setVisibility(View.GONE);
                }
                if (yearHr != null) {
                    yearHr.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutCastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutCastHr = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutCastLabel != null) {
                    shoutCastLabel.setVisibility(View.VISIBLE);
                }
                if (shoutCastHr != null) {
                    shoutCastHr.setVisibility(View.VISIBLE);
                }
                if (shoutCastText != null) {
                    shoutCastText.setText(trackInfoShoutcast);
                    shoutCastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutCastLabel != null) {
                    shoutCastLabel.setVisibility(View.GONE);
                }
                if (shoutCastHr != null) {
                    shoutCastHr.setVisibility(View.GONE);
                }
                if (shoutCastText != null) {
                    shoutCastText.setVisibility(View.GONE);
                }
            }

            View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
            View descrHr = trackInfoView.findViewById(R.id.description_line);
            TextView descrText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionLabel != null) {
                    descriptionLabel.setVisibility(View.VISIBLE);
                }
                if (descrHr != null) {
                    descrHr.setVisibility(View.VISIBLE);
                }
                if (descrText != null) {
                    descrText.setText(trackInfoDescription);
                    descrText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved offset is applied in a posted runnable so it runs after the
                        // new text has been laid out; scrolling before layout could be clamped to
                        // the old content height. Only the description branch restores the scroll.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionLabel != null) {
                    descriptionLabel.setVisibility(View.GONE);
                }
                if (descrHr != null) {
                    descrHr.setVisibility(View.GONE);
                }
                if (descrText != null) {
                    descrText.setVisibility(View.GONE);
                }
            }
        }
    }

    // Clears the pending lookup.
    void hideLoadingState() {
        trackInfoTask = null;
        pendingContextItem = null;
    }

    // A new dialog starts at the top.
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Asks Audio549704_PlaylistManager to load Audio549704_playlist.json, passing maxAge as
     * MAX_AGE_MILLISECS; callers use 0 or one day (86,400,000). The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.miritix.abba.Audio549704.PlaylistManager.action.LOAD", null, this, Audio549704_PlaylistManager.class);

        loadIntent.putExtra("com.miritix.abba.PlaylistManager.extra.FILENAME", "Audio549704_playlist.json");
        loadIntent.putExtra("com.miritix.abba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    /**
     * Reads listIndex from the activity's own preferences (default 0), not from getPrefs, and
     * jumps there without animation.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, e.g. an empty
     * list, which is stored as 0. Playlist state and current track are saved alongside when a
     * playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes, kept apart from the per-activity
     * file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.miritix.abba.AudioActivity", Context.MODE_PRIVATE);
    }

    // This runnable gets posted to the progress bar 1/sec to keep its progress up-to-date.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Needs both the service and the seek bar; without either it ends without
            // rescheduling.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        // Position -1 means unknown; setProgress clamps it to the bar's minimum of
                        // 0 and the time reads 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules only while playing, so the loop ends by itself on pause or stop;
                    // updatePlaybackUi restarts it when playback runs.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * color -1 means derive the active tint from the toolbar theme's primary colour; without that
     * theme attribute the active tint keeps its previous value. The inactive tint is the theme's
     * secondary colour for that active tint, or equals it without a toolbar theme. Transport
     * buttons and time texts take the active tint and the shuffle and repeat indicators the
     * inactive one, until updateShuffleIcon or updateRepeatIcon retints them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ColorUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context toolbarContext = ColorUtils.createThemedContext(this, themeResId);
                color = ColorUtils.getPrimaryColor(toolbarContext);
                activeIconColor = color;
            }
        } else {
            activeIconColor = color;
        }

        inactiveIconColor = activeIconColor;
        int themeResId = ColorUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context toolbarContext = ColorUtils.createThemedContext(this, themeResId);
            inactiveIconColor = ColorUtils.getSecondaryColor(toolbarContext, activeIconColor);
        }

        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(activeIconColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeIconColor);
        }
        ImageView previousBtn = (ImageView) findViewById(R.id.prev);
        if (previousBtn != null) {
            previousBtn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeIconColor);
        }
    }

    /**
     * Compares playlists only: true whenever the service holds this screen's playlist per
     * isSamePlaylist, whether playing, paused or stopped, and false with no service or no
     * playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isCurrentPlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return isCurrentPlaylist;
    }

    /**
     * Re-reads the seek bar on each call since onStop clears it. When no service is bound or it
     * holds another playlist, all controls reset to an idle state; otherwise duration, position,
     * title and buttons come from the service and the progress loop restarts if playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !(isCurrentPlaylistPlaying())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service's title replaces the shown one only when none is shown yet or it
                    // reads no_track, so an error message set earlier is kept.
                    if ((titleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    // Duration -1 means unknown and is shown as 0:00.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }

                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on every refresh; it reads audioService at event time,
                // so it follows later reconnects.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user seek, and only on this screen's playlist; the
                        // time label follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * statusText is recorded even when the title view is not found.
     */
    private void setTrackTitle(String titleString) {
        statusText = titleString;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleString);
        }
    }

    // CALLBACK
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor, then, if the adapter yields an item and the service is known, hands
     * the playlist to the service without autoplay and sends the play action with TRACK_INDEX.
     * When not bound, the same intent is used to bind and the UI refresh waits for
     * onServiceConnected; otherwise it refreshes at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio549704.this, audioService.getClass());
                playIntent.putExtra("com.miritix.abba.extra.TRACK_INDEX", position);
                startService(playIntent);

                titleView = null; // So the title gets reloaded
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    // CALLBACK
    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A single Toast is reused, so rapid messages replace the text of the one on screen instead of
     * queuing behind it.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * With a title the text is the title plus a bracket of the non-empty album, artist and year
     * joined by ", ", then the URI when shareable; e.g. title T, album A, no artist, year Y gives
     * "T (A, Y)". Without a title only the URI is used. The result is always wrapped in the
     * listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            String itemTitle = item.title;
            String itemAlbum = item.album;
            String itemArtist = item.artist;
            String itemYear = item.year;

            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                description = itemTitle;
                boolean haveAlbum = false;
                if ((itemAlbum != null) && (itemAlbum.length() > 0)) {
                    haveAlbum = true;
                }
                boolean haveArtist = false;
                if ((itemArtist != null) && (itemArtist.length() > 0)) {
                    haveArtist = true;
                }
                boolean haveYear = false;
                if ((itemYear != null) && (itemYear.length() > 0)) {
                    haveYear = true;
                }
                if (haveAlbum || haveArtist || haveYear) {
                    description = description + " (";
                    if (haveAlbum) {
                        description = description + itemAlbum;
                        if (haveArtist) {
                            description = description + ", " + itemArtist;
                        }
                        if (haveYear) {
                            description = description + ", " + itemYear;
                        }
                    } else if (haveArtist) {
                        description = description + itemArtist;
                        if (haveYear) {
                            description = description + ", " + itemYear;
                        }
                    } else if (haveYear) {
                        description = description + itemYear;
                    }
                    description = description + ")";
                }
                if (item.isUriShareable()) {
                    String url = item.uri;
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + url;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Decodes context menu picks. The group id selects the action and the item id carries the
     * playlist position, as set up in onCreatePlaylistContextMenu. Every handled group returns true
     * even when nothing could be done, so the pick never falls through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String toastMsg;
        int itemId = item.getItemId();
        // Items without an id (-1) go straight to super.
        if (itemId != -1) {
            Intent playIntent;

            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 start the sound-setting chain: if system settings are writable the
                // storage permission step runs now; otherwise the write-settings screen is
                // requested first and onActivityResult resumes the chain.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, itemId);
                        } else {
                            handleWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, itemId);
                        } else {
                            handleWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, itemId);
                        } else {
                            handleWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;

                case 4:
                    if (shareMenuEnabled) {
                        // Shares the long-pressed track rather than the playing one, with a toast
                        // when there is no playlist or no item.
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String description = buildTrackDescription(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                        AppInfo.getLabel(this, defaultLabelId));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                toastMsg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            toastMsg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    return true;

                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(itemId);
                        if (infoItem != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog for
                            // that id reads it to start the lookup.
                            pendingContextItem = infoItem;
                            showDialog(3);
                        }
                    }
                    return true;

                case 11:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(itemId);
                        // Only remote files that are not live streams can be downloaded here.
                        if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                            // The autoplay intent tells AudioService which track of which playlist
                            // to play once the download completes, and carries a PendingIntent
                            // that reloads Audio549704_playlist.json through the playlist manager.
                            int autoPlayId = IdGenerator.nextId();
                            Playlist downloadPlaylist = playlist;
                            String autoPlayLabel = downloadItem.title;
                            Intent autoPlayAction = new Intent("com.miritix.abba.audio.action.PLAY",
                                null, this, AudioService.class);
                            autoPlayAction.putExtra("com.miritix.abba.extra.TRACK_INDEX", itemId);
                            autoPlayAction.putExtra("com.miritix.abba.extra.PLAYER_TYPE", 0);

                            if (downloadPlaylist != null) {
                                String downloadPlaylistId = downloadPlaylist.id;
                                autoPlayAction.putExtra("com.miritix.abba.extra.PLAYLIST_ID", downloadPlaylistId);
                            }
                            String managerAction = Audio549704_PlaylistManager.getActionPrefix();
                            autoPlayAction.putExtra("com.miritix.abba.extra.PLAYLIST_MANAGER_PREFIX", managerAction);

                            if ((autoPlayLabel != null) && ! autoPlayLabel.isEmpty()) {
                                autoPlayAction.putExtra("com.miritix.abba.extra.TITLE", autoPlayLabel);
                            }

                            Intent loadAction = Audio549704_PlaylistManager.createLoadIntent(this,
                                "Audio549704_playlist.json");
                            // Each PendingIntent gets a fresh request code from IdGenerator; with
                            // equal codes, intents that differ only in extras would match an
                            // existing PendingIntent, and with flags 0 a second download would
                            // reuse the first one's extras.
                            PendingIntent playlistLoad = PendingIntent.getService(this, IdGenerator.nextId(),
                                loadAction, 0);

                            autoPlayAction.putExtra("com.miritix.abba.extra.PLAYLIST_LOAD_INTENT", playlistLoad);
                            PendingIntent completionIntent = PendingIntent.getService(this, autoPlayId,
                                autoPlayAction, 0);
                            if (completionIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the same URI and autoplay PendingIntent starts the
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(downloadItem.uri, false, true, completionIntent);
                                } else {
                                    playIntent = new Intent("com.miritix.abba.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    playIntent.putExtra("com.miritix.abba.extra.FROM_URI", downloadItem.uri);
                                    playIntent.putExtra("com.miritix.abba.extra.AUTOPLAY", true);
                                    playIntent.putExtra("com.miritix.abba.extra.AUTOPLAY_INTENT", completionIntent);
                                    startService(playIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;

                // Download without autoplay, by the same direct-or-intent route.
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(itemId);
                        if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(downloadItem.uri);
                            } else {
                                playIntent = new Intent("com.miritix.abba.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.miritix.abba.extra.FROM_URI", downloadItem.uri);
                                playIntent.putExtra("com.miritix.abba.extra.AUTOPLAY", false);
                                startService(playIntent);
                            }
                        }
                    }
                    return true;

                case 13:
                    // Cancelling needs the bound cache service; there is no intent route.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem downloadItem = playlist.getItem(itemId);
                        if (downloadItem != null) {
                            audioCacheService.cancelDownload(downloadItem.uri);
                        }
                    }
                    return true;

                case 14:
                case 15:
                    // Both groups play the track at the menu's position.
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16:
                    // Pause acts only when the long-pressed row is the current track of the
                    // playlist the service holds.
                    if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        playIntent = new Intent(audioService.getPauseAction(), null, Audio549704.this, audioService.getClass());
                        startService(playIntent);
                    }
                    return true;

                case 17:
                    // Stop uses the same current-track check as pause.
                    if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        playIntent = new Intent(audioService.getStopAction(), null, Audio549704.this, audioService.getClass());
                        startService(playIntent);
                    }
                    return true;

                case 18:
                    // On the current track this seeks to 0 and zeroes the cached size; on any
                    // other track only the cached size is zeroed, which needs the cache service.
                    // The list is redrawn only when something changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean updateViews = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                            }
                            updateViews = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                            updateViews = true;
                        }

                        if (updateViews) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                case 19:
                    // Deletes the cached copy, directly when bound, otherwise via a DELETE intent.
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(itemId);
                        if (downloadItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(downloadItem.uri);
                            } else {
                                playIntent = new Intent("com.miritix.abba.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.miritix.abba.extra.FROM_URI", downloadItem.uri);
                                startService(playIntent);
                            }
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Records the request, then asks whether to open the write-settings screen for this package
     * with request code 50, which onActivityResult matches. Declining or cancelling clears the
     * pending request.
     */
    private void handleWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettings.setData(Uri.parse("package:com.miritix.abba"));
                        startActivityForResult(writeSettings, 50);
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Records the request. Without WRITE_EXTERNAL_STORAGE it requests the permission, first
     * through an explaining dialog when the platform asks for a rationale, using type as the
     * request code so onRequestPermissionsResult knows the sound type. With the permission granted
     * it sets the sound now and clears the pending request.
     */
    private void handleStoragePermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio549704.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            switch (type) {
                case 1:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both OK and Cancel; it tells them apart by whichButton, and anything but
     * BUTTON_POSITIVE clears the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for ringtones a phone-capable device; each failure shows its own toast. Passing all,
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setSystemSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(soundType);
                        String status = getString(R.string.unable_to_set_live_stream, soundTypeName);
                        Toast.makeText(this, status, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        int msgId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.miritix.abba.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.miritix.abba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.miritix.abba.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    String toastMsg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                }
            } else {
                String toastMsg = getString(R.string.error_no_playlist);
                Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(soundType);
            String status = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, status, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * MEDIA_MOUNTED excludes read-only mounts, which report MEDIA_MOUNTED_READ_ONLY.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns false for null. Otherwise it returns true when the URL differs from the last one whose
     * status page could not be read.
     */
    private boolean isNewStatusUri(String uri) {
        boolean isNewUrl = false;
        if (uri != null) {
            if (! uri.equals(lastBadStatusUri)) {
                isNewUrl = true;
            }
        }
        return isNewUrl;
    }

    // True when the cache service knows the file and it exists on disk
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * If the menu is not built yet only progressPending is set, and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshAnimation() {
        boolean needStart = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            needStart = false;
        }
        progressPending = needStart;
    }

    /**
     * Also clears progressPending, so a spinner stopped before the menu exists is not started
     * later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Binds AudioService unless bound or a bind is in flight, binds the cache service, and
     * registers the three receivers on the broadcast manager fetched in onCreate; each receiver is
     * created only after onStop cleared it, so a start never registers a second copy. The final
     * updatePlaybackUi draws from whatever service reference is still held until the connection
     * callback refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent startIntent = new Intent("com.miritix.abba.audio.action.START", null,
                    this, AudioService.class);
                startIntent.putExtra("com.miritix.abba.extra.PLAYER_TYPE", 0);
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheServiceBound) {
            bindService(new Intent("com.miritix.abba.AudioCache.action.START", null, this, AudioCacheService.class),
                audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.abba.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.abba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.abba.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.abba.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.abba.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.abba.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.abba.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.abba.Audio549704.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.abba.Audio549704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.abba.Audio549704.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.abba.Audio549704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.abba.Audio549704.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds both services, unregisters the receivers and drops the cached title and
     * seek bar views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio549704_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Does nothing until the elapsed-time view has been looked up; otherwise blinking stops with
     * the text left visible.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen; the result code is not read, the
        // permission is checked again instead, and a still-pending request moves on to the storage
        // step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    handleStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, as when the request is interrupted, counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item survives recreation, and onCreate treats it, like an open info dialog,
        // as a reason to reload the playlist with no age allowance.
        if (pendingContextItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingContextItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is up.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For an expandable playlist the manager's saved status decides: EXPANDED re-runs expansion,
     * SAVED reloads with a one-day max age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistManagerStatus status = Audio549704_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L); // One day
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Ticks the submenu entry for the current mode; any shuffle mode other than SEQUENTIAL checks
     * shuffle-on, and any repeat mode other than ONE_TRACK or ALL_TRACKS checks repeat-off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem selectedMenuItem = null;
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedMenuItem = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    selectedMenuItem = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
                }

                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                MenuItem selectedMenuItem = null;
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        selectedMenuItem = repeatModeMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        selectedMenuItem = repeatModeMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        selectedMenuItem = repeatModeMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onPause() {
        super.onPause();
        // List position and current track are stored on every pause, so restoreScrollPosition has
        // them after any recreation.
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item survives only when needRefreshAction is set; a spinner requested
        // earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Order matters: the broadcast manager is fetched before onStart uses it, controls are
     * inflated and wired before their views are cached, and saved state is restored before the
     * playlist source is chosen, since infoWasVisible sets the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio549704_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as inflated id, the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }

        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler must exist before refreshAdapter runs further down for a non-expandable
        // playlist.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultLabelId == -1) {
            defaultLabelId = AppInfo.getDefaultLabelId(this);
        }

        boolean infoWasVisible = false;

        // An open info dialog and an unfinished lookup both count as info having been visible.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            infoWasVisible = showingTrackInfo;

            lastBadStatusUri = savedInstanceState.getString("LastBad7Html");

            pendingContextItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingContextItem != null) {
                infoWasVisible = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is idle the source is chosen now. While it is already loading or
        // expanding, a fresh start recomputes the flags but a recreation keeps the restored ones,
        // and the spinner restarts if expansion is running, with the result arriving by broadcast.
        if (! Audio549704_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio549704_track_types, R.array.Audio549704_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload immediately if track information was being shown, otherwise allow a day-old playlist
                loadPlaylist(infoWasVisible || showingTrackInfo ? 0L : 24 * 60 * 60 * 1000L);
            } else {
                // The playlist is not expandable, so build it here.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio549704.this);
                builder.name = "Audio549704/playlist_1";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(Audio549704.this, R.array.Audio549704_track_files,
                    R.array.Audio549704_track_titles, R.array.Audio549704_track_descriptions,
                    R.array.Audio549704_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();
                // Creates the adapter at once; with no service bound yet, any autoplay waits for
                // onServiceConnected.
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio549704_track_types, R.array.Audio549704_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio549704_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC); // for hardware volume buttons

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Sets theme-derived tints now; onToolbarSwatchReady may replace them once a toolbar
        // colour is known.
        applyThemeColors(-1);
    }

    /**
     * The lookup is cancelled and references cleared before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingContextItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Creates the adapter on first use and later just repoints it at the current playlist, then
     * restores the scroll position. With both a playlist and a service, pending autoplay is
     * resolved here; without a service it waits for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio549704));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay takes over only when the service is stopped, or paused on a different
                // playlist. autoPlayTrack is reset either way, so it never fires twice.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay nothing more is done, which also leaves
                // autoPlayPending untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Play hands this screen's playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go to the service when it holds this playlist; otherwise only
     * the local cursor moves and the list is redrawn, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent playIntent;

            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    playIntent = new Intent(audioService.getPlayAction(), null, Audio549704.this, audioService.getClass());
                    playIntent.putExtra("com.miritix.abba.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.miritix.abba.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio549704.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio549704.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio549704.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.movePrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String toastMsg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio549704.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveNext(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String toastMsg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }

        }
    }

    /**
     * The stored preference wins; since loadShuffleModePref defaults to SEQUENTIAL, the fallbacks
     * to the playlist, the service and SEQUENTIAL are reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: the stored REPEAT_MODE, defaulting to OFF, wins, and the
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String savedMode = settings.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String savedMode = settings.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(savedMode);
        }
        return mode;
    }

    /**
     * The playlist is handed to the manager through a static setter before the SAVE action starts,
     * because the intent carries only the file name. PlaylistManagerReceiver takes no action on
     * the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent saveAction = new Intent("com.miritix.abba.Audio549704.PlaylistManager.action.SAVE", null, this, Audio549704_PlaylistManager.class);

        saveAction.putExtra("com.miritix.abba.PlaylistManager.extra.FILENAME", "Audio549704_playlist.json");

        Audio549704_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveAction);
    }

    // Merge the loaded playlist with the one the service is already playing
    private void mergeWithServicePlaylist(Playlist loadedPlaylist) {
        // Without a service or a loaded playlist nothing changes. If the service's list does not
        // match the screen's, the loaded list is merged only when isSamePlaylist links it to the
        // service's list; its index then comes from the service, or is found by item and then by
        // URI. E.g. service index -1 while item X plays, X at 5 in the loaded list, gives index 5.
        // State is copied and the list handed over.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.onSync();
                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int playIndex = servicePlaylist.getCurrentIndex();
                    if ((playIndex == -1) || ! AudioItem.isSame(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            playIndex = loadedPlaylist.indexOf(playingItem);
                            if (playIndex == -1) {
                                playIndex = loadedPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    // An index not valid for the loaded list, such as -1, leaves its current index
                    // alone.
                    if (loadedPlaylist.isValidIndex(playIndex)) {
                        loadedPlaylist.setCurrentIndex(playIndex);
                    }
                }
                loadedPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Background pass over the playlist that reconciles each cached item's completeness and status
     * with file presence, network state and playback. It reads activity fields from the worker
     * thread, checks isCancelled between items so onStop ends it early, and returns whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio549704 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean itemUpdated = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // A complete item stays complete only when NetworkState.canReadCache() holds and
                // its file exists; otherwise it is marked incomplete. A DOWNLOADED item becomes
                // complete under the same test and drops to NONE otherwise.
                boolean unmeteredNetwork = NetworkState.canReadCache();
                boolean isConnected = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean currentPlaylistSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in as the
                    // current item so no row matches it.
                    AudioItem currentItem = currentPlaylistSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int index = 0; (index < itemCount) && ! isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    if (! (unmeteredNetwork && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemComplete(url, false);
                                        itemUpdated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (unmeteredNetwork && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }

                                    itemUpdated = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued downloads resume while connected, for remote non-live
                                // tracks only.
                                if (isConnected && (status == CacheItem.CacheItemStatus.QUEUED)) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(audioItem.uri);
                                    }
                                } else if (((status == CacheItem.CacheItemStatus.PLAYING) ||
                                    (status == CacheItem.CacheItemStatus.STREAMING)) && (!currentPlaylistSame || ! isCurrent)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                    itemUpdated = true;
                                }
                            }

                            // The current row gets STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves its status as it is.
                            if (currentPlaylistSame && isCurrent) {
                                CacheItem.CacheItemStatus playbackStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playbackStatus = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        playbackStatus = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else {
                                    if (! activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackStatus = CacheItem.CacheItemStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, playbackStatus);
                                itemUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only completeness is reconciled, by the same rules;
                    // continue skips rows needing no change so they are not counted as updates.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; (index < itemCount) && ! isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.complete) {
                                    if (unmeteredNetwork && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemComplete(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    if (unmeteredNetwork && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }
                                }

                                itemUpdated = true;
                            }
                        }
                    }
                }
            }

            return itemUpdated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and unboxing hold; the list is
            // redrawn only for a change that was not cancelled.
            Boolean changed = (Boolean) result;
            if (! isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's playlist. State changes
     * drive buttons, seek bar and blinking and always redraw the list; position and now-playing
     * changes update the bar and title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.miritix.abba.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.miritix.abba.extra.STATE");
                intent.getIntExtra("com.miritix.abba.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows pause at once and resets progress, before any Playing
                    // broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets bar and time; the title is blanked unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null) {
                            if (! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Playing redraws everything through updatePlaybackUi, which also restarts the
                    // progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused starts the blinking elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.miritix.abba.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.miritix.abba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.miritix.abba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.miritix.abba.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked while the service is
                // stopped and the title is something other than no_track.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                                trackTitle = "";
                            }
                        }
                    }
                }

                setTrackTitle(trackTitle);
            } else if (! "com.miritix.abba.broadcast.TRACK_CHANGED".equals(action)
                && "com.miritix.abba.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; TRACK_CHANGED gets no handling.
                String errorMessage = intent.getStringExtra("com.miritix.abba.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! "com.miritix.abba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.miritix.abba.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, carry the stored shuffle and
     * repeat modes onto it, merge it with the service's list and refresh adapter and icons.
     * NOT_LOADED falls back to expansion, and an ERROR with status ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.miritix.abba.Audio549704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous local one.
                boolean autoPlay = (audioService != null) && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio549704_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is saved back at once, recording the merged index and modes.
                    savePlaylist();

                    // When the service had no list or the previous one, it is pointed at the new
                    // instance, whatever mergeWithServicePlaylist decided.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Only the LOADED path redraws the playback controls and restarts blinking for
                    // a paused service.
                    updatePlaybackUi();
                    if ((audioService != null) && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.miritix.abba.Audio549704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.miritix.abba.Audio549704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = (audioService != null) && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio549704_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist was produced.
                stopRefreshAnimation();
            } else if (! "com.miritix.abba.Audio549704.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.miritix.abba.Audio549704.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.miritix.abba.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name outside PlaylistManagerStatus.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Below API 23 there is no runtime write-settings check, so true is returned; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (! Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }

    /**
     * No telephony service counts as capable; otherwise only PHONE_TYPE_NONE gives false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager phoneService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (phoneService == null) {
            return true;
        }

        int type = phoneService.getPhoneType();

        return type != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Clears the lookup state, then on the main thread removes the progress dialog, fills the info
     * fields and shows dialog 2, whose prepare step calls refreshTrackInfoView.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingContextItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText = "";
                    // Null or StreamInfo.empty() gives a title-only sheet. Otherwise the song
                    // title goes below the track title after a blank line, e.g. "Station", two
                    // line separators, "Song", and trackInfoShoutcast lists online state,
                    // listeners, peak, maximum and bitrate, one per line.
                    if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // streamStatus 0 picks the offline label; any other value picks the online
                        // one.
                        String onlineStatus = getString(streamInfo.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        String currentListeners = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        shoutcastText = onlineStatus + nl +
                                currentListeners + nl +
                                peakListeners + nl +
                                maxListeners + nl +
                                bitrate;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked, so their sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The sheet opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStatusUri(item.uri);
                }
            });
        }
    }
}
