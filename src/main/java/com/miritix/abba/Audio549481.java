/*
 * Runs an Android screen that lists an audio playlist, drives playback through a bound
 * AudioService and tracks downloaded copies through a bound AudioCacheService. The playlist is
 * built straight from resource arrays or, when those arrays need expanding, loaded or expanded by
 * Audio549481_PlaylistManager, which answers with local broadcasts. onStart binds both services
 * and registers three local receivers, and onStop undoes all of that. The fields playlist,
 * audioService and audioCacheService hold the shared state, and most handlers check them for null
 * before use. Shuffle and repeat modes are kept in SharedPreferences, and the list position is
 * kept in this activity's own preferences. A per-track context menu sets ringtones, shares, caches
 * and shows track info through a progress dialog and an info dialog.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener for the PlaylistAdapter it creates in refreshPlaylistView.
 */
public class Audio549481 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether up-navigation has a parent.
     */
    private static AndromoActivity.ThemeHelper navHelper = new AndromoActivity.ThemeHelper();
    /**
     * -1 until onCreate asks AppInfo for the default label id; the share actions use that label
     * when no track text can be built.
     */
    int defaultLabelId = -1;

    /**
     * -1 means no sound request is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist index that goes with pendingRequestCode. Every path that clears one of them
     * clears the other, and -1 means no index is waiting.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Both colors start equal, so the shuffle and repeat indicators look the same until
     * applyThemeColors gives inactiveColor its own value.
     */
    private int normalColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Set to true when a configuration-change instance is retained, and set back to false on each
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track arrays must go through the playlist manager. It is kept across
     * recreation, and onRestart and onStop act on it.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh animation was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgressPending;
    private MenuItem refreshMenuItem;
    /**
     * While true, the next refreshPlaylistView or service connection plays track 0, but only when
     * the service is stopped, or paused on another playlist.
     */
    private boolean refreshPending;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. It is saved with
     * the instance state and compared against the no_track string.
     */
    private String statusText;
    /**
     * These five switches gate the context menu entries and the share action; each starts enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBinding turns true when bindService is called and serviceBound turns true in
     * onServiceConnected. onStart binds only when both are false, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Track index from the launch intent extra "AutoPlayTrack". It is played once the playlist and
     * service are both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True between the cache service connecting and onStop or a disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheController cacheServiceHandle;
    /**
     * The reconciliation task started when the cache service connects; onStop cancels it.
     */
    private CacheUpdateTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. onServiceConnected may swap it for the service's own instance,
     * after which changes made through either reference act on the same object.
     */
    private Playlist playlist;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean blinkVisible = false;
    private TextView titleView;
    /**
     * True while the info dialog is up; its OK button and cancel set it back to false. It is saved
     * so a recreated activity can show the dialog again.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the description view. onSaveInstanceState captures it and
     * refreshTrackInfoView scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The running lookup started for the progress dialog. Cancelling that dialog, or destroying
     * the activity, cancels it.
     */
    InfoTask infoTask;
    /**
     * Text shown by refreshTrackInfoView. Each field is saved and restored separately, and an
     * empty field hides its section.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * isNewStatusUri compares against this uri. A live stream whose uri equals it shows its info
     * without a new stream query; it is saved under the key "LastBad7Html".
     */
    volatile String lastBadStatusUri;
    /**
     * The item whose info is being fetched. onPrepareDialog reads it to pick a lookup, and it is
     * saved so a recreated activity can fetch again.
     */
    AudioItem pendingInfoItem;
    /**
     * Built while the activity is constructed, so runnables posted to it run on that thread;
     * showTrackInfo and onPrepareDialog post dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Toolbar background color from onToolbarSwatchReady, applied to the music controls bar.
     */
    private int toolbarColor;
    // Toggles the current time label while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio549481.this.currentTimeView != null) {
                Audio549481.this.currentTimeView.setVisibility(Audio549481.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipping after each tick makes the label alternate between shown and hidden on
                // successive runs.
                Audio549481.this.blinkVisible = !Audio549481.this.blinkVisible;
            }
        }
    });
    private SeekBar seekBar;
    /**
     * Refreshes the seek bar and current time once, then posts itself again after 1000 ms only
     * while the service is playing. A pause or stop therefore ends the cycle on its own.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio549481.this.audioService != null && Audio549481.this.seekBar != null) {
                int currentPosition = Audio549481.this.audioService.getCurrentPosition();
                // -1 means the service has no position, so the label falls back to 0:00.
                if (currentPosition != -1) {
                    Audio549481.this.seekBar.setProgress(currentPosition);
                    Audio549481.this.setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    Audio549481.this.seekBar.setProgress(currentPosition);
                    Audio549481.this.setCurrentTime("0:00");
                }
                if (Audio549481.this.audioService.isPlaying()) {
                    Audio549481.this.seekBar.postDelayed(Audio549481.this.progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * Taken in onCreate; onStart and onStop use it to register and unregister the three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds share text for an item. Title "Song" with artist "A" and year "1999" gives "Song (A,
     * 1999)", title alone gives "Song", and a shareable uri is appended after a space. With no
     * title the uri is used alone. The result always goes through the listening_to format string.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String text = "";
        if (!(audioItem == null || audioItem.title == null || audioItem.title.length() <= 0)) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            if (artist == null || artist.length() <= 0) {
                hasArtist = false;
            } else {
                hasArtist = true;
            }
            if (album == null || album.length() <= 0) {
                hasAlbum = false;
            } else {
                hasAlbum = true;
            }
            if (year == null || year.length() <= 0) {
                hasYear = false;
            } else {
                hasYear = true;
            }
            text = audioItem.title;
            // The parentheses are added only when at least one detail exists, and details are
            // joined with ", " in the order artist, album, year.
            if (hasArtist || hasAlbum || hasYear) {
                String details = text + " (";
                if (hasArtist) {
                    details = details + artist;
                    if (hasAlbum) {
                        details = details + ", " + album;
                    }
                    if (hasYear) {
                        details = details + ", " + year;
                    }
                } else if (hasAlbum) {
                    details = details + album;
                    if (hasYear) {
                        details = details + ", " + year;
                    }
                } else if (hasYear) {
                    details = details + year;
                }
                text = details + ")";
            }
            if (audioItem.isUriShareable()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + audioItem.uri;
            }
        } else if (!(audioItem == null || audioItem.uri == null || audioItem.uri.length() <= 0)) {
            text = audioItem.uri;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Codes 1, 2 and 3 mean ringtone, notification and alarm. The code and index are stored first
     * so the permission callbacks can finish the job later. With storage permission granted it
     * sets the sound at once and clears both fields; otherwise it asks for permission and returns
     * with the fields still set.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = itemIndex;
        // Without the grant, the storage permission still has to be asked for.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the app's own confirm dialog comes
            // first and the system request follows only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any other button, or a cancel, drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio549481.this.pendingRequestCode = -1;
                                Audio549481.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is the same value as requestCode at this point,
                                // so onRequestPermissionsResult can switch on it.
                                ActivityCompat.requestPermissions(Audio549481.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio549481.this.pendingRequestCode);
                                return;
                            default:
                                Audio549481.this.pendingRequestCode = -1;
                                Audio549481.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio549481.this.pendingRequestCode = -1;
                        Audio549481.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The menu code is used as the permission request code, so the result arrives in
            // onRequestPermissionsResult under case 1, 2 or 3.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit
     * through unchanged. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.miritix.abba.Audio549481.PlaylistManager.action.LOAD", null, this, Audio549481_PlaylistManager.class);
        intent.putExtra("com.miritix.abba.PlaylistManager.extra.FILENAME", "Audio549481_playlist.json");
        intent.putExtra("com.miritix.abba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a lookup ends. It clears the task and pending item, then posts the dialog work
     * to the handler, which removes progress dialog 3 and shows info dialog 2 through the
     * managed-dialog API.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio549481.this.removeDialog(3);
                    String shoutcastText = "";
                    // StreamInfo.empty() is compared by reference, so only that shared instance,
                    // or null, counts as no stream data.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        Audio549481.this.infoTitle = audioItem.title;
                    } else {
                        String property = System.getProperty("line.separator");
                        // With stream data the title becomes the item title, a blank line, then
                        // the current song, for example "Station", an empty line, "Song"; an empty
                        // song title leaves just the item title.
                        Audio549481.this.infoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + property + property + streamInfo.getSongTitle() : audioItem.title;
                        // The status reads online when streamStatus is non-zero. Listener, peak,
                        // max and bitrate lines follow, one per line separator.
                        shoutcastText = getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + property + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + property + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + property + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    Audio549481.this.infoShoutcast = shoutcastText;
                    // Artist, album and year are cleared here, so refreshTrackInfoView hides those
                    // sections for items shown this way.
                    Audio549481.this.infoArtist = "";
                    Audio549481.this.infoAlbum = "";
                    Audio549481.this.infoYear = "";
                    Audio549481.this.infoDescription = audioItem.description;
                    Audio549481.this.trackInfoScrollY = 0;
                    Audio549481.this.showingTrackInfo = true;
                    Audio549481.this.showDialog(2);
                    Audio549481.this.isNewStatusUri(audioItem.uri);
                }
            });
        }
    }

    /**
     * Only SHUFFLE keeps the current drawable and takes the active color. SEQUENTIAL and any other
     * mode reset the icon and dim it with inactiveColor. A layout without the indicator makes this
     * a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to the activity playlist and the service playlist, refreshes the indicator,
     * persists the mode and shows the message if it is not empty. Persisting matters because
     * getShuffleMode reads the saved value before either playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    // When both references point at the same object, or at lists already shuffled
                    // alike, hasSameOrder holds and the service list is not shuffled a second
                    // time.
                    if (!servicePlaylist.hasSameOrder(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode right after this already sees
                // the new mode.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and ONE_TRACK use the active color, while
     * OFF and any other mode use inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ColorUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes the mode to the service, sets it on the activity playlist, updates the indicator and
     * saves it under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on BUTTON_POSITIVE and BUTTON_NEGATIVE;
     * back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause appears only when playing is true and the
     * service holds this activity's playlist, so playback of another playlist shows Play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the path the cache service gives for that name on disk.
     */
    private boolean isCachedFileExisting(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * A null uri counts as not new; any other uri is new unless it equals lastBadStatusUri.
     */
    private boolean isNewStatusUri(String uri) {
        return uri != null && !uri.equals(this.lastBadStatusUri);
    }

    /**
     * Stores the code and index, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues from there.
     * Cancel, or any other answer, clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio549481.this.pendingRequestCode = -1;
                        Audio549481.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.miritix.abba"));
                        Audio549481.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio549481.this.pendingRequestCode = -1;
                        Audio549481.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio549481.this.pendingRequestCode = -1;
                Audio549481.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the playback service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new playlist nothing is handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.onSync();
                // When the service's list is not the activity's current one, the playing position
                // has to be found again inside newPlaylist before the swap.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is on a different playlist, so it is left alone.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is reused only while it still points at the item being
                    // played. Otherwise the current item is searched for in newPlaylist, first as
                    // an item, then by uri. Example: a current item reachable only by uri at index
                    // 5 puts the selection at 5.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own selection untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the list rows show that
                // state.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored. The Toast is created once with empty text, and later
     * calls only change its text and show it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means take the primary color of the toolbar theme; without such a theme the previous
     * normalColor stays. The indicators use inactiveColor, which is the theme's secondary color when
     * there is one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ColorUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.normalColor = ColorUtils.getPrimaryColor(ColorUtils.createThemedContext(this, themeId));
            }
        } else {
            this.normalColor = color;
        }
        // Without a toolbar theme, inactive stays equal to normal, so the indicators cannot show
        // an inactive state.
        this.inactiveColor = this.normalColor;
        int toolbarThemeId = ColorUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ColorUtils.getSecondaryColor(ColorUtils.createThemedContext(this, toolbarThemeId), this.normalColor);
        }
        // Each control is optional in the layout, so every lookup is checked for null before it is
        // tinted.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.normalColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.normalColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.normalColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and telephony when a ringtone is asked for. The first failure shows a long toast.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the RingtoneManager
     * type, and its outcome comes back as a broadcast.
     */
    private void setRingtone(int index, int type) {
        AudioItem audioItem;
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            if (this.playlist.isValidIndex(index)) {
                audioItem = this.playlist.getItem(index);
            } else {
                audioItem = null;
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
            } else {
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.miritix.abba.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.miritix.abba.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.miritix.abba.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this one, unlike titleView and
     * seekBar.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Selects index in the activity playlist and reads the item through the adapter, so nothing
     * plays before refreshPlaylistView has set one. The playlist goes to the service, which is
     * started with a PLAY intent for that index.
     */
    private void playTrackAt(int index) {
        AudioItem audioItem;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.miritix.abba.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // When not yet bound, the play intent is reused for binding, and
                // onServiceConnected refreshes the UI. Otherwise the UI is refreshed now.
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Produces "audio_event"; the lowercase call turns "Audio" into "audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException; the callers here pass only the three types handled.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * statusText is set before the view lookup, so the text survives for onSaveInstanceState even
     * when the layout has no title view.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Registers a new empty playlist descriptor, carrying the current modes and this class name,
     * as the manager's current playlist, then asks the manager to expand the resource arrays and
     * save the result. The refresh animation runs until PLAYLIST_EXPANDED or an expand error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.miritix.abba.Audio549481.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio549481_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio549481/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio549481_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.miritix.abba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549481_track_files);
        intent.putExtra("com.miritix.abba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549481_track_titles);
        intent.putExtra("com.miritix.abba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549481_track_descriptions);
        intent.putExtra("com.miritix.abba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549481_track_types);
        intent.putExtra("com.miritix.abba.PlaylistManager.extra.FILENAME", "Audio549481_playlist.json");
        intent.putExtra("com.miritix.abba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the activity playlist to the service and starts at its current index,
                // or at index 0 when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.miritix.abba.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.miritix.abba.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist also guarantees audioService is non-null here. When the
                // service is on another playlist, only the local selection moves and the list is
                // redrawn, with no playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.movePrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes. Repeat cycles OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, and each change shows its toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the one requestWriteSettingsPermission uses. If the permission is now held
        // and a request is still pending, the same path runs again and may go on to ask for
        // storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each context item carries the playlist index as its item id and the action as its group id;
     * onCreatePlaylistContextMenu uses the same numbers.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no playlist index, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 stores the item and shows progress dialog 3. onPrepareDialog for that dialog
        // starts the actual lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(itemId);
                if (infoItem != null) {
                    this.pendingInfoItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Groups 1 to 3 check the system write-settings permission first, then storage
                // permission inside setSoundWithPermission.
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(itemId);
                        if (shareItem != null) {
                            String shareText = formatNowPlaying(shareItem);
                            // formatNowPlaying wraps its text in listening_to, so this fallback to
                            // the app label covers only an empty formatted result.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getLabel(this, this.defaultLabelId));
                            }
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            shareIntent = sendIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Group 11 downloads a remote, non-live item and plays it afterwards. A PLAY intent
            // for AudioService, holding the track index, playlist id, manager prefix, title and a
            // PendingIntent that reloads the saved playlist, is wrapped in a PendingIntent and
            // handed to the cache service.
            case 11:
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(itemId);
                    if (cacheItem != null && cacheItem.isRemote() && !cacheItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh id from IdGenerator, so the reload and
                        // play PendingIntents, and those from earlier taps, are not treated as the
                        // same PendingIntent by the system.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = cacheItem.title;
                        Intent playIntent = new Intent("com.miritix.abba.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.miritix.abba.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.miritix.abba.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.miritix.abba.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.miritix.abba.extra.PLAYLIST_MANAGER_PREFIX", Audio549481_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.miritix.abba.extra.TITLE", title);
                        }
                        Intent createLoadIntent = Audio549481_PlaylistManager.createLoadIntent(this, "Audio549481_playlist.json");
                        playIntent.putExtra("com.miritix.abba.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), createLoadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the same
                            // autoplay data.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(cacheItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.miritix.abba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.miritix.abba.extra.FROM_URI", cacheItem.uri);
                                downloadIntent.putExtra("com.miritix.abba.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.miritix.abba.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without autoplay; live streams and local items are skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.miritix.abba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.miritix.abba.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.miritix.abba.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            this.audioCacheService.downloadItem(downloadItem.uri);
                        }
                    }
                }
                break;
            // Group 13 cancels a download, and only while the cache service is bound.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem clearItem = this.playlist.getItem(itemId);
                    if (clearItem != null) {
                        this.audioCacheService.cancelDownload(clearItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 pause or stop only when the service plays this playlist and the
            // chosen row is its current track.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Group 18 seeks the current track back to 0 and resets its cached size. For any other
            // row it resets the cached size only when the cache service is bound. The list is
            // redrawn only if one of those happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId);
                    if (changed) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                        }
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, directly or by starting the cache service with a
            // DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.miritix.abba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.miritix.abba.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        } else {
                            this.audioCacheService.deleteItem(deleteItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Order matters here. The controls are inflated and wired, the list is set up, saved state is
     * restored, then the playlist is loaded or built, and theme colors are applied last, once the
     * views exist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean trackInfoPending;
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio549481_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultLabelId == -1) {
            this.defaultLabelId = AppInfo.getDefaultLabelId(this);
        }
        if (bundle != null) {
            boolean showing = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showing;
            this.lastBadStatusUri = bundle.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // Treated as pending when a lookup was in progress or the info dialog was showing.
            trackInfoPending = this.pendingInfoItem != null ? true : showing;
            this.infoTitle = bundle.getString("TrackInfoTitle");
            this.infoAlbum = bundle.getString("TrackInfoAlbum");
            this.infoArtist = bundle.getString("TrackInfoArtist");
            this.infoYear = bundle.getString("TrackInfoYear");
            this.infoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.infoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        // Skipped when the manager is already loading; its broadcast will deliver the playlist
        // instead.
        if (!Audio549481_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio549481_track_types, R.array.Audio549481_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A max age of 0 is passed while track info is showing or pending. Otherwise
                // 86400000 ms, which is 24 hours, is passed.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable arrays are turned into a playlist right here, with no service
                // round trip.
                Playlist.PlaylistBuilder newBuilder = new Playlist.PlaylistBuilder(this);
                newBuilder.name = "Audio549481/playlist_0";
                Playlist.PlaylistBuilder builder = newBuilder.addTracks(this, R.array.Audio549481_track_files, R.array.Audio549481_track_titles, R.array.Audio549481_track_descriptions, R.array.Audio549481_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start during a load the flags are computed; on recreation the restored
            // values are kept.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio549481_track_types, R.array.Audio549481_track_files);
            }
            if (Audio549481_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 means theme colors. onToolbarSwatchReady later calls it again with the swatch text
        // color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so refreshTrackInfoView and onSaveInstanceState can
                // reach its children. onPrepareDialog fills it each time the dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio549481.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio549481.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling clears the lookup state only when a task exists, and
                        // removeDialog makes the next request build a fresh dialog.
                        if (Audio549481.this.infoTask != null) {
                            Audio549481.this.infoTask.cancel(true);
                            Audio549481.this.infoTask = null;
                            Audio549481.this.pendingInfoItem = null;
                            Audio549481.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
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
        // The refresh item is kept only for expandable playlists. An animation requested before
        // the menu existed starts now that refreshMenuItem is set.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Adds entries only for a valid index, using the index as item id. The ringtone entry needs
     * telephony, and the info entry appears only when the item exists.
     */
    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the lookup stops it from posting showTrackInfo after the activity is gone.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so refreshPlaylistView can scroll
                // back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.share:
                // Share text comes from the service's now-playing text when a track is loaded,
                // with the "no track" text ignored and a shareable uri appended. Without a loaded
                // track it comes from the playlist's current item, and as a last resort from the
                // app label.
                String shareText = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUriShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = formatNowPlaying(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getLabel(this, this.defaultLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items fall through to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause lets restoreListPosition bring the list back after recreation or a
        // return to the screen.
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Clears the pending lookup, as showTrackInfo does first.
     */
    void hideLoadingState() {
        this.infoTask = null;
        this.pendingInfoItem = null;
    }

    /**
     * A new dialog starts at the top, as in showTrackInfo.
     */
    void updateTrackInfoFields() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Fills the inflated track info view from the info fields, hiding each empty section.
     */
    void refreshTrackInfoView() {
        // Does nothing unless the dialog is flagged as showing and its view has been inflated.
        if (!this.showingTrackInfo || this.trackInfoView == null) {
            return;
        }
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            // An empty title shows the track_has_no_title text instead of a blank line.
            titleText.setText((this.infoTitle == null || this.infoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.infoTitle);
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        // Each section has a heading, a divider line and a text view, all shown or all hidden
        // together.
        if (this.infoArtist == null || this.infoArtist.length() <= 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(this.infoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.infoAlbum == null || this.infoAlbum.length() <= 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(this.infoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.infoYear == null || this.infoYear.length() <= 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(this.infoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.infoShoutcast == null || this.infoShoutcast.length() <= 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(this.infoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.infoDescription != null && this.infoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.infoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after the newly set text has been laid out; only
                // a visible description restores the saved scroll.
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio549481.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refreshed from the stored fields. For dialog 3, a lookup is chosen from the
        // pending item.
        if (id == 2) {
            refreshTrackInfoView();
        } else if (id == 3) {
            if (this.pendingInfoItem != null) {
                if (this.pendingInfoItem.type.isLiveStream()) {
                    // A live stream is queried again only when its uri differs from lastBadStatusUri;
                    // otherwise the info shows at once without stream details.
                    if (isNewStatusUri(this.pendingInfoItem.uri)) {
                        final AudioItem audioItem = this.pendingInfoItem;
                        DownloadTask streamInfoTask = new DownloadTask(new Audio549481StreamInfoListener(this, audioItem));
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(this.pendingInfoItem, StreamInfo.empty());
                    }
                } else {
                    // Non-asset files are read by uri in TrackInfoFetchTask. Assets open a file
                    // descriptor whose path is prefixed by the playlist folder, so folder "music"
                    // and uri "a.mp3" give "music/a.mp3".
                    final AudioItem audioItem = this.pendingInfoItem;
                    Audio549481TrackInfoListener fileCallback = new Audio549481TrackInfoListener(this, audioItem);
                    if (!audioItem.isAsset()) {
                        TrackInfoFetchTask trackInfoFetchTask = new TrackInfoFetchTask(fileCallback);
                        this.infoTask = trackInfoFetchTask;
                        trackInfoFetchTask.execute(audioItem.uri);
                        return;
                    }
                    AssetLoadTask assetLoadTask = new AssetLoadTask(fileCallback);
                    this.infoTask = assetLoadTask;
                    try {
                        String path = audioItem.uri;
                        String folder = this.playlist.folder;
                        if (!(folder == null || "".equals(folder))) {
                            path = folder + "/" + path;
                        }
                        assetLoadTask.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio549481EmptyTrackInfo(this, audioItem));
                        }
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio549481.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current mode; repeat defaults to the off entry
        // for unlisted modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu code from setSoundWithPermission, and pendingTrackIndex holds
     * the playlist index saved there. Code 3 becomes alarm type 4, as in setSoundWithPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, which happens when the request is interrupted, is treated
                // as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared whatever the outcome, including for codes handled by the
        // superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists re-check the manager. EXPANDED triggers a fresh expand, SAVED
        // a load with the 24-hour limit, and any other status does nothing.
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistManagerStatus readStatus = Audio549481_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause sets it
        // back to false.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadStatusUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view, so the restored dialog opens where the
        // user left it.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.infoTitle);
        bundle.putString("TrackInfoAlbum", this.infoAlbum);
        bundle.putString("TrackInfoArtist", this.infoArtist);
        bundle.putString("TrackInfoYear", this.infoYear);
        bundle.putString("TrackInfoShoutcast", this.infoShoutcast);
        bundle.putString("TrackInfoDescription", this.infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service only when no bind is active or in progress, binds the cache
     * service unless bound, and registers each receiver only when its field is null. onStop nulls
     * them, so every start registers afresh.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action and player type 0 go with the bind intent; AudioService reads them.
            Intent intent = new Intent("com.miritix.abba.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.miritix.abba.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent("com.miritix.abba.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.miritix.abba.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.miritix.abba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.miritix.abba.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.miritix.abba.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.miritix.abba.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.miritix.abba.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.miritix.abba.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.miritix.abba.Audio549481.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.miritix.abba.Audio549481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.miritix.abba.Audio549481.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.miritix.abba.Audio549481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.miritix.abba.Audio549481.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved only when the manager is not already saving or
        // expanding.
        if (this.playlistExpandable && !Audio549481_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Clearing serviceBinding as well lets the next onStart bind again.
        if (this.serviceBound) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Views cached from the layout are dropped and looked up again on the next use.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls bar untouched. The text color goes to
     * applyThemeColors, where -1 means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Reconciles the cache states of the playlist's items with the files on disk and the player state.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute; the cache connection does so.
         */
        Audio549481 activity;

        @Override
        protected final Object doInBackground(Object... objArr) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // Network flags are read once per run, so changes during the loop are not seen.
                boolean canReadCache = NetworkState.canReadCache();
                boolean connected = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // On another playlist the current item is AudioItem.empty(), so no row matches
                    // it.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A complete entry whose file is gone, or whose cache is
                                // unreadable, is marked incomplete. A DOWNLOADED entry not marked
                                // complete becomes complete when its file exists and NONE when it
                                // does not.
                                if (cacheItem.complete) {
                                    if (!(canReadCache && this.activity.isCachedFileExisting(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (canReadCache && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus cacheItemStatus = cacheItem.status;
                                // Queued remote, non-live items restart downloading when
                                // connected. PLAYING or STREAMING entries that are not the
                                // service's current track become STOPPED.
                                if (connected && cacheItemStatus == CacheItem.CacheItemStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadItem(audioItem.uri);
                                    }
                                } else if ((cacheItemStatus == CacheItem.CacheItemStatus.PLAYING || cacheItemStatus == CacheItem.CacheItemStatus.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged otherwise.
                            if (isCurrentPlaylist && isCurrent) {
                                CacheItem.CacheItemStatus newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheItemStatus.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file-versus-flag reconciliation runs.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (canReadCache && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemComplete(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canReadCache && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, so onPostExecute can unbox it without a null check.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes the manager's broadcasts. Load and expand results replace the activity playlist, while
     * a not-loaded answer starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.miritix.abba.Audio549481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. The service is updated only when it is
                // bound and either has no playlist or holds the same one as the old activity
                // playlist.
                if (Audio549481.this.audioService == null || Audio549481.this.audioService.getPlaylist() != null && !Audio549481.this.audioService.getPlaylist().isSamePlaylist(Audio549481.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio549481.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio549481.this.getShuffleMode();
                // The manager's current playlist replaces the local one, with the saved modes
                // reapplied, since getRepeatMode and getShuffleMode read preferences first.
                Playlist currentPlaylist = Audio549481_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio549481.this.playlist = currentPlaylist;
                    Audio549481.this.playlist.repeatMode = repeatMode;
                    Audio549481.this.playlist.shuffleMode = shuffleMode;
                    Audio549481.this.syncServicePlaylist(Audio549481.this.playlist);
                    Audio549481.this.refreshPlaylistView();
                    Audio549481.this.updateModeIndicators();
                    // A loaded playlist is saved back right away.
                    Audio549481.this.savePlaylist();
                    if (updateService) {
                        Audio549481.this.audioService.setPlaylist(Audio549481.this.playlist);
                        Audio549481.this.audioService.startPosition = 0;
                    }
                    Audio549481.this.updatePlaybackUi();
                    // A paused session of this playlist blinks the time, as after a service
                    // connection.
                    if (Audio549481.this.audioService != null && Audio549481.this.isPlayingThisPlaylist() && Audio549481.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio549481.this.blinkCurrentTime();
                    }
                }
                return;
            }
            if ("com.miritix.abba.Audio549481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio549481.this.expandPlaylist();
                return;
            }
            // An expansion result follows the same path as a load, without the save and UI
            // refresh, and always ends the refresh animation.
            if ("com.miritix.abba.Audio549481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio549481.this.audioService == null || Audio549481.this.audioService.getPlaylist() != null && !Audio549481.this.audioService.getPlaylist().isSamePlaylist(Audio549481.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio549481.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio549481.this.getShuffleMode();
                Playlist currentPlaylist = Audio549481_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio549481.this.playlist = currentPlaylist;
                    Audio549481.this.playlist.repeatMode = repeatMode;
                    Audio549481.this.playlist.shuffleMode = shuffleMode;
                    Audio549481.this.syncServicePlaylist(Audio549481.this.playlist);
                    Audio549481.this.refreshPlaylistView();
                    Audio549481.this.updateModeIndicators();
                    if (updateService) {
                        Audio549481.this.audioService.setPlaylist(Audio549481.this.playlist);
                        Audio549481.this.audioService.startPosition = 0;
                    }
                }
                Audio549481.this.stopRefreshAnimation();
                return;
            }
            if (!"com.miritix.abba.Audio549481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.miritix.abba.Audio549481.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.miritix.abba.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // define.
                    switch (PlaylistManagerStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            Audio549481.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.miritix.abba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.miritix.abba.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio549481.this.isPlayingThisPlaylist()) {
                if ("com.miritix.abba.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.miritix.abba.extra.STATE");
                    intent.getIntExtra("com.miritix.abba.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title and the Pause button and zeroes the
                        // position. Stopped resets the bar, and Playing does a full refresh, which
                        // restarts progress polling. Paused shows Play and starts the blink.
                        case Preparing:
                            if (Audio549481.this.audioService != null) {
                                Audio549481.this.setTrackTitle(Audio549481.this.audioService.getNowPlayingText());
                            }
                            Audio549481.this.updatePlayPauseButtons(true);
                            Audio549481.this.stopBlink();
                            if (Audio549481.this.seekBar != null) {
                                Audio549481.this.seekBar.setProgress(0);
                            }
                            Audio549481.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio549481.this.resetSeekBar();
                            Audio549481.this.updatePlayPauseButtons(false);
                            Audio549481.this.stopBlink();
                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if (Audio549481.this.statusText != null && !Audio549481.this.statusText.equals(Audio549481.this.getString(R.string.no_track))) {
                                Audio549481.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio549481.this.updatePlaybackUi();
                            Audio549481.this.updatePlayPauseButtons(true);
                            Audio549481.this.stopBlink();
                            break;
                        case Paused:
                            Audio549481.this.updatePlayPauseButtons(false);
                            Audio549481.this.blinkCurrentTime();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the rows show the new state.
                    RecyclerView.Adapter adapter = Audio549481.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.miritix.abba.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio549481.this.seekBar != null) {
                        int position = intent.getIntExtra("com.miritix.abba.extra.SEEK_POSITION", 0);
                        Audio549481.this.seekBar.setProgress(position);
                        Audio549481.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.miritix.abba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.miritix.abba.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While stopped, a title that is not no_track is
                    // blanked rather than replaced.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio549481.this.getString(R.string.no_track);
                    } else if (Audio549481.this.audioService != null && Audio549481.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio549481.this.statusText != null && !Audio549481.this.statusText.equals(Audio549481.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio549481.this.setTrackTitle(nowPlayingText);
                } else if (!"com.miritix.abba.broadcast.TRACK_CHANGED".equals(action) && "com.miritix.abba.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.miritix.abba.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio549481.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Connects the activity to the playback service and reconciles their playlists.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds a reference to the service; the null checks below cover a reference
            // that yields null.
            Audio549481.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio549481.this.serviceBound = true;
            Audio549481.this.updatePlaybackUi();
            if (Audio549481.this.audioService != null && Audio549481.this.isPlayingThisPlaylist() && Audio549481.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio549481.this.blinkCurrentTime();
            }
            if (Audio549481.this.playlist != null && Audio549481.this.audioService != null) {
                Playlist servicePlaylist = Audio549481.this.audioService.getPlaylist();
                // When the service holds the same non-empty playlist, the activity adopts the
                // service's object and hands it to the adapter. When the service has none or an
                // empty one, the activity's playlist is given to it. A different non-empty
                // playlist is left as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio549481.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio549481.this.playlist = servicePlaylist;
                        Audio549481.this.audioService.startPosition = 0;
                        Audio549481.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio549481.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio549481.this.audioService.setPlaylist(Audio549481.this.playlist);
                    Audio549481.this.audioService.startPosition = 0;
                    Audio549481.this.audioService.setAutoPlay(false);
                }
                // A requested autoplay track wins over the refreshPending track 0, and both are
                // consumed here.
                if (Audio549481.this.autoPlayTrack >= 0) {
                    Audio549481.this.playTrackAt(Audio549481.this.autoPlayTrack);
                    Audio549481.this.autoPlayTrack = -1;
                    Audio549481.this.refreshPending = false;
                } else if (Audio549481.this.refreshPending) {
                    Audio549481.this.playTrackAt(0);
                    Audio549481.this.refreshPending = false;
                }
            }
            Audio549481.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            Audio549481.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cache file is selected and merged before the reconciliation task starts, so the
            // task sees the merged entries.
            Audio549481.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio549481.this.cacheBound = true;
            Audio549481.this.audioCacheService.selectCurrentFile("audio_cache.dat");
            Audio549481.this.audioCacheService.mergeAndDeleteFile("Audio549481_cache.dat");
            // Reconciles the cache states now that the cache service can be asked.
            Audio549481.this.cacheTask = new CacheUpdateTask();
            Audio549481.this.cacheTask.activity = Audio549481.this;
            Audio549481.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio549481.this.cacheBound = false;
            Audio549481.this.audioCacheService = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio549481_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Order of sources: saved preference, then activity playlist, then service, then OFF. The
     * preference read falls back to OFF for a missing key, so the later sources apply only when
     * getPrefs returns null; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        if (savedRepeatMode != null) {
            return savedRepeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
        if (savedShuffleMode != null) {
            return savedShuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * A named private preferences file, so the modes are shared with any code that opens the same
     * name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.miritix.abba.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Creates the adapter once, with this activity as all three listeners, and afterwards only
     * swaps its playlist. It then restores the scroll position and may start a pending autoplay.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio549481));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                // The requested track plays only when the service is stopped, or paused on a
                // different playlist. The request is consumed either way.
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.refreshPending) {
                    // Neither autoplay nor refresh is pending, so there is nothing more to do.
                    return;
                } else {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                }
                this.refreshPending = false;
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to the first row when no position has been saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, and it is stored as 0.
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            // getPreferences is this activity's private file, separate from the one getPrefs
            // returns.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        // The playlist's state name and current index are stored alongside the
                        // scroll position.
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Doubles as a null guard: true only with a bound service and a playlist the service treats as
     * the same one.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.miritix.abba.Audio549481.PlaylistManager.action.SAVE", null, this, Audio549481_PlaylistManager.class);
        intent.putExtra("com.miritix.abba.PlaylistManager.extra.FILENAME", "Audio549481_playlist.json");
        // The playlist is handed over through setCurrentPlaylist before the SAVE intent, the same
        // handoff expandPlaylist uses.
        Audio549481_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no runtime check for system settings, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns false only when a TelephonyManager exists and reports no phone type; a missing
        // manager counts as telephony.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private void blinkCurrentTime() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Used by setRingtone, which refuses with a toast when this is false.
     */
    private static boolean isExternalStorageMounted() {
        // Read-only storage does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without the menu item yet, the request is remembered in startProgressPending for
     * onCreateOptionsMenu; otherwise a ProgressBar becomes the item's action view.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            pending = false;
        }
        this.startProgressPending = pending;
    }

    /**
     * Clears the action view and the pending flag, so a menu created later does not start the
     * animation again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressPending = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on each call because onStop clears it; without one in the
        // layout nothing is updated.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isTrackLoaded()) {
                // The seek bar's range is the track duration, so positions and seeks share the
                // service's units.
                this.seekBar.setMax(this.audioService.getDuration());
                // The now-playing text is applied only when no title view is cached, no status is
                // known, or the status is no_track, so a title already shown stays.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    // Each call while playing posts a progress update 1000 ms ahead.
                    this.seekBar.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service still plays this playlist;
                    // the time label follows the drag either way.
                    if (fromUser && Audio549481.this.audioService != null) {
                        if (Audio549481.this.isPlayingThisPlaylist()) {
                            Audio549481.this.audioService.seekTo(progress);
                        }
                        Audio549481.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        // With no bound service on this playlist, the bar is disabled and every readout goes back
        // to zero and no_track.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void updateModeIndicators() {
        // Repaints both indicators from the resolved modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Stops the blinking and leaves the current time visible.
    private void stopBlink() {
        // Does nothing until setCurrentTime has found the label.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored; any other index plays that row.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
}
