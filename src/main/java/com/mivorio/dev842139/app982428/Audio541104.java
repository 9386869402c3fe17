/*
 * Shows a list of audio tracks in a RecyclerView with play, pause, previous, next, shuffle, repeat
 * and seek controls that drive a bound AudioService. Each track also has a context menu for track
 * info, setting it as ringtone, notification or alarm sound, sharing, and cache actions such as
 * download, play, restart and delete. The playlist is either built directly from resource arrays
 * or, when it is expandable, loaded and expanded by Audio541104_PlaylistManager, whose replies
 * arrive as local broadcasts. onStart binds the audio and cache services and registers three
 * receivers, and onStop saves, unbinds and unregisters them, so the connections and receivers
 * exist only between those two calls. Shuffle and repeat modes persist in shared preferences and
 * are applied both to the local playlist and to the service.
 */
package com.mivorio.dev842139.app982428;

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
import android.content.res.AssetFileDescriptor;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity to play a list of audio tracks with music controls.
 * <p/>
 * A context menu for each track offers to show track info, to set the track as ringtone,
 * notification sound or alarm sound, and to share it.<br/>
 * An option menu offers options to set shuffle and repeat modes, to share and to refresh the playlist.
 */
public class Audio541104 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Created in onCreate. restoreListPosition scrolls through it, and saveListPosition reads the
     * first fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list of tracks. Its adapter is created lazily by refreshPlaylistAdapter and redrawn by
     * most playback and cache changes.
     */
    protected RecyclerView recyclerView;
    /**
     * Prefix for the cache file name, the playlist id and the playlist file name, and the asset
     * folder used when there is no playlist.
     */
    private static final String Audio541104_ID = "Audio541104";

    private static boolean enabled = true;

    // identifiers for the track info and progress dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    // get the audio service running without starting it in playback mode
    private static final String ACTION_START = "com.mivorio.dev842139.app982428.audio.action.START";

    /**
     * Looked up lazily. updatePlayPauseButtons keeps exactly one of the two visible, so the button
     * shown tells whether this playlist is playing.
     */
    private ImageButton playButton, pauseButton;

    /**
     * Last text passed to setTrackTitleText. It is saved with the instance state, and the
     * receivers and refreshPlaybackUi compare it with the no_track string to decide whether the
     * shown title may be replaced.
     */
    private String statusText;

    /**
     * Static, so it is shared by every instance of this activity; here it only answers
     * isParentReachable.
     */
    private static MivorioActivity.ParentHelper activityHelper = new MivorioActivity.ParentHelper();
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog re-applies it with a posted scrollTo, so a recreated dialog keeps
     * the reading position.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being looked up. It is set before the progress dialog is shown, saved as
     * a parcelable, and its presence in the saved state makes onCreate reload the playlist without
     * a maximum age.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata or Shoutcast task. It is cancelled when the progress dialog is cancelled
     * and in onDestroy, and cleared once showTrackInfoDialog runs.
     */
    AsyncTask currentInfoTask;
    /**
     * Compared by isNewUrl. A live stream whose URL equals it skips the Shoutcast query and shows
     * empty info. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastUrl;

    private CacheServiceHolder pendingTrackInfoTask;

    /**
     * Created with the activity on the UI thread, so runnables posted to it run there. It is used
     * to move dialog work out of task callbacks and out of onPrepareDialog.
     */
    private final Handler handler = new Handler();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private AudioCacheService audioCacheService;
    /**
     * Set from the return value of bindService in onStart and again when the connection arrives.
     * onStop unbinds whenever it is true, even if the connection has not arrived yet.
     */
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference, which is unwrapped here and
            // kept until onStop clears it.
            audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // audio_cache.dat is handled first and this activity's own cache file is set next.
            // syncCache runs only after both, so the reconciliation sees the file chosen here.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile(Audio541104_ID + "_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A dropped connection clears the flag, so onStop does not unbind it.
            pendingTrackInfoTask = null;
        }
    };

    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. bindingPending marks a bindService
     * call whose connection has not arrived. onStart skips binding when either flag is set, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;

    /**
     * Updates the music controls from the audio service's local broadcasts. Every broadcast is
     * dropped unless the service's playlist is the same as this activity's, so a service playing
     * another playlist leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app982428.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev842139.app982428.extra.STATE");
                int playerTypeValue = intent.getIntExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

                switch (state) {
                    // A new track is starting: its title is shown, the pause button appears, any
                    // blink from the paused state stops, and the seek bar and current time go back
                    // to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before it is
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // When playback stops the title is blanked, unless it shows the no_track
                        // text, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi sets the seek bar range, title and times from the
                        // service, and starts the once-a-second progress updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // In the paused state the play button returns and the current time starts
                        // blinking until stopBlinking is called by a later state.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so the rows can reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app982428.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is known. The same int sets
                // the progress and is formatted as the current time.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app982428.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev842139.app982428.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev842139.app982428.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text is blanked while the
                // service is stopped, unless the title already shows no_track, which matches the
                // Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);
            } else if ("com.mivorio.dev842139.app982428.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev842139.app982428.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; without a message the title is left
                // as it is.
                String error = intent.getStringExtra("com.mivorio.dev842139.app982428.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }

        }
    }

    /**
     * Non-null only between its registration in onStart and its unregistration in onStop, which is
     * what both methods test.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Runs after each bind from onStart or playTrack. It refreshes the controls, restarts
            // the blink if this playlist is paused, and then reconciles playlists. An empty
            // service gets this playlist without autoplay, and an equal one replaces the local
            // playlist object so that both sides share it. A different non-empty one is left
            // alone.
            audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // see if we just need to show the current track or start playback
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by this one at start index 0,
                // with autoplay off, so nothing starts until a track is chosen.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    // Adopting the service's instance means index and mode changes made on either
                    // side act on one object. The adapter is pointed at the same instance.
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A track index from the launching intent wins over a pending first-track
                // autoplay, and each request is consumed once acted on. For example, AutoPlayTrack
                // 3 plays row 3 and resets autoPlayTrack to -1. Here playback starts whatever the
                // service state is.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn once the service is connected, with the modes from
            // preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app982428.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev842139.app982428.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate. All three receivers are registered and unregistered through it, so
     * they only get broadcasts sent through the same in-process manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio541104_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent activity class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getAnalyticsEventName() {
        // Builds the string audio_event from the lower-cased type name.
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        // True only when the state is MEDIA_MOUNTED; a read-only mount reports a different state
        // and counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Request codes for the storage permission, one for each sound kind.
     * onRequestPermissionsResult and setSoundWithPermission map each back to a RingtoneManager
     * type. The values equal the context menu group ids of the same actions.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult resumes the pending
     * sound request when it comes back with this code.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Together these describe a sound request held up by a permission step. pendingRequestCode is
     * one of the PERMISSION_REQUEST codes, and pendingSoundType holds the playlist position, not a
     * RingtoneManager type. -1 in either means nothing is pending, and both are reset when the
     * request ends or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * Records the request, then explains why write-settings access is needed. OK opens the system
     * screen and the answer comes back in onActivityResult. Cancel, back or any other button
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int contextMenuInfoPosition) {
        pendingRequestCode = requestCode;
        pendingSoundType = contextMenuInfoPosition;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // With the package URI the system settings screen opens on this
                                // app's own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app982428"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // canWrite exists from API 23. Below that there is no runtime check, so the method
            // returns true.
            boolean result = Settings.System.canWrite((this));
            return result;
        } else {
            return true;
        }
    }

    /**
     * Second permission step, after write settings. If storage write permission is already
     * granted, the set-ringtone service starts at once and the pending request is cleared.
     * Otherwise the permission is requested, after an explanation when the system says a rationale
     * should be shown, and the outcome arrives in onRequestPermissionsResult with the same request
     * code.
     */
    private void setSoundWithPermission(int requestCode, int contextMenuInfoPosition) {
        pendingRequestCode = requestCode;
        pendingSoundType = contextMenuInfoPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain first, then request the permission if the user agrees
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field at click time,
                                        // so onRequestPermissionsResult can map it back to a sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio541104.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Maps the request code to a RingtoneManager type. An unknown code starts nothing,
                // but the pending request is still cleared below.
                case PERMISSION_REQUEST_RINGTONE:
                    startSetRingtone(contextMenuInfoPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    startSetRingtone(contextMenuInfoPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM_SOUND:
                    startSetRingtone(contextMenuInfoPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with a maximum age.
     * onCreate passes 0 when a dialog or lookup is being restored and 86400000 ms (24 hours)
     * otherwise, and onRestart passes 24 hours. The matching replies are handled in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistService(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.action.LOAD", null, this, Audio541104_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", Audio541104_PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void showPermissionDialog(final String description,
                                      final DialogInterface.OnClickListener okClickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons, so it has to switch on which, BUTTON_POSITIVE or
        // BUTTON_NEGATIVE. Back cancels the dialog and calls cancelListener instead of the click
        // listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(description)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any type other than ringtone,
     * notification or alarm throws; for example 8 gives the message "Invalid type: 8".
     */
    private String getSoundTypeLabel(int soundType) {
        int labelResId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            labelResId = R.string.alarm_sound;
        }
        return getString(labelResId);
    }

    /**
     * Checks the request and hands the item to SetRingtoneService. The checks run in this order:
     * storage is mounted, a playlist exists, the position gives an item, the item is not live, and
     * for ringtones the device has a phone. Each failure shows a toast and returns, and the first
     * two toasts name the sound type.
     */
    private void startSetRingtone(int contextMenuInfoPosition, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(contextMenuInfoPosition)) {
                item = playlist.getItem(contextMenuInfoPosition);
            }
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // A device without telephony can still get notification and alarm sounds; only the
                // ringtone is refused.
                if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev842139.app982428.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev842139.app982428.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev842139.app982428.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Both start from the same constant and are replaced by applyThemeColors. The active color
     * tints play, pause, previous, next, the title and the times; the inactive color tints the
     * shuffle and repeat indicators in their off states.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;

    /**
     * A baseColor of -1 means none was supplied. The base color of the toolbar theme is then used
     * if that theme attribute resolves, and otherwise the previous active color stays. The
     * inactive color is the theme's secondary text color when the theme resolves, and the active
     * color otherwise. Each control is tinted if it is found.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context baseTheme = ThemeUtils.getThemedContext(this, toolbarTheme);
                baseColor = ThemeUtils.getBaseColor(baseTheme);
                activeIconColor = baseColor;
            }
        } else {
            activeIconColor = baseColor;
        }
        inactiveIconColor = activeIconColor;

        // The theme is resolved again even when a baseColor was supplied, because the inactive
        // color is derived from it.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            Context baseTheme = ThemeUtils.getThemedContext(this, toolbarTheme);
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(baseTheme, activeIconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when a mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int baseColor) {
        // A toolbarColor of -1 leaves the controls' background alone. baseColor is passed through,
        // where -1 makes applyThemeColors look up the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(baseColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If access was granted and a request is pending, the
        // storage permission step follows; otherwise the pending request is dropped. Other request
        // codes only reach the superclass.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Starts playback of a row through the service. The local playlist's current index is set
     * first, so the service receives it already positioned; then the playlist is handed over
     * without autoplay and a play intent carrying the index is sent. If the adapter has no item
     * there, or the service is not connected, nothing is sent, though the local index has already
     * moved.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        // The action and the target class come from the bound service instance, so the intent goes
        // to the same service class that is bound.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev842139.app982428.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the cached title view makes the next setTrackTitleText look it up again, and
        // lets refreshPlaybackUi take the title from the service, because it checks for a null
        // view.
        trackTitleView = null;

        // When the service is not bound, it is bound with the play intent and the connection
        // callback refreshes the controls; otherwise they are refreshed at once.
        if (!serviceBound) {
            bindingPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity class. The row saved under listIndex is
        // scrolled to, or 0 when none was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        int firstPosition = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(firstPosition);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is stored as 0.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        // The playlist's playback state name and current index are stored next to
                        // the scroll position, and commit writes them synchronously.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. Unlike
        // getPreferences, it is reached by name rather than tied to this activity class.
        return getSharedPreferences("com.mivorio.dev842139.app982428.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Reads PLAYLIST_MODE with SEQUENTIAL as the default. valueOf throws if the stored string
        // is not a ShuffleMode name.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The saved preference wins. The playlist, then the service, then SEQUENTIAL are used only
     * when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return null;
        }

        // Reads REPEAT_MODE with OFF as the default; an unknown stored name makes valueOf throw.
        String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        return Playlist.RepeatMode.valueOf(value);
    }

    /**
     * Same order as getShuffleMode: preference first, then the playlist, the service, and finally
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio541104_activity_title);

        // The controls are inflated from a stub. With NO_ID the inflated root keeps the id from
        // the music_controls layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button found is routed to onClick; buttons missing from the layout are skipped.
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

        ImageButton prevImageButton = (ImageButton) findViewById(R.id.prev);
        if (prevImageButton != null) {
            prevImageButton.setOnClickListener(this);
        }
        ImageButton nextImageButton = (ImageButton) findViewById(R.id.next);
        if (nextImageButton != null) {
            nextImageButton.setOnClickListener(this);
        }

        ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            shuffleImageButton.setOnClickListener(this);
        }

        ImageButton repeatImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatImageButton != null) {
            repeatImageButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once. The share texts use it to name the app when there is no track text.
        if (appLabelId == -1) {
            appLabelId = AdConfig.getAppLabelId(this);
        }

        // True when a track info lookup was running at save time. Together with showingTrackInfo,
        // it makes the playlist load below use a maximum age of 0.
        boolean resumed = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                resumed = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before any service is bound.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launch extras are read only on a fresh start, so a recreated activity does not play
        // AutoPlayTrack again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending is always false after onCreate, so from here only AutoPlayTrack can
        // request autoplay.
        autoPlayPending = false;

        // If the manager is not already loading or expanding, an expandable playlist is loaded
        // through the manager and gets a refresh action, while any other playlist is built
        // straight from the four resource arrays and shown at once. If the manager is busy, only
        // the refresh state is worked out, and the spinner is shown while it is expanding.
        if (!Audio541104_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio541104_track_types, R.array.Audio541104_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 when the track info dialog or a lookup is being restored,
                // else 86400000 ms (one day).
                loadPlaylistService(showingTrackInfo || resumed ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = Audio541104_PLAYLIST_ID;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio541104_track_files,
                        R.array.Audio541104_track_titles,
                        R.array.Audio541104_track_descriptions,
                        R.array.Audio541104_track_types);
                // The AUTOMATIC source, the saved modes and this class name are set on the built
                // playlist before it is shown.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // The expandable flag is recomputed only on a fresh start; after recreation the value
            // restored from the bundle is kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio541104_track_types, R.array.Audio541104_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio541104_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The first tint comes from the theme; onToolbarSwatchReady may tint again with a computed
        // color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service with an ACTION_START intent, which per the field comment gets it
     * running without playing. Then it binds the cache service, registers the three receivers and
     * refreshes the controls. Each step is guarded, so a second onStart without an onStop does not
     * register anything twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingPending) {
            // start the service in stopped state
            bindingPending = true;
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns whether binding began. Storing that result lets onStop unbind
            // even before onServiceConnected has run.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app982428.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app982428.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app982428.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app982428.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app982428.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app982428.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app982428.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs even before the service connects; with no service it resets the controls to the
        // no-track state.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only for an expandable playlist. The manager's stored status decides: EXPANDED starts a
        // new expansion, SAVED loads the file with a one-day maximum age, and any other status
        // does nothing.
        if (playlistIsExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio541104_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track when the service
     * already plays an equal playlist.
     */
    private void syncServicePlaylist(Playlist targetPlaylist) {
        if (audioService != null && targetPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // This check compares with the field playlist, while the checks below use
                // targetPlaylist; both callers pass the field, so the two name the same object.
                if (!currentPlaylist.matches(playlist)) {
                    // A service playlist that neither matches nor is the same as the target is
                    // kept: the method returns and nothing is handed over.
                    if (!currentPlaylist.isSameAs(targetPlaylist)) {
                        return;
                    }
                    // indices may have changed, but had an equal playlist
                    int playIndex = currentPlaylist.currentIndex();
                    // The stored index is kept only if it still names the item the service is on.
                    // Otherwise the item is searched in the target, first as an item and then by
                    // its URL, and -1 results when the service has no item.
                    if (playIndex == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playIndex = targetPlaylist.indexOf(currentItem);
                            if (playIndex == -1) {
                                playIndex = targetPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    if (targetPlaylist.isValidIndex(playIndex)) {
                        targetPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // The target takes on the service's playback state before it is handed over.
                targetPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(targetPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the playlist manager's replies. LOADED and EXPANDED both replace the local playlist
     * with the manager's current one, keep the saved modes, sync it to the service and redraw.
     * LOADED also saves it and restarts a paused blink; EXPANDED also stops the spinner.
     * NOT_LOADED falls back to expanding, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service's playlist
                // with the old local one. It is true when the service has no playlist or was on
                // this one.
                boolean updateInPlace = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the replacement, so the new playlist gets the user's
                // saved settings instead of its own values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist replacementPlaylist = Audio541104_PlaylistManager.getCurrentPlaylist();

                if (replacementPlaylist != null) {
                    playlist = replacementPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // In that case the service is given the new playlist even when
                    // syncServicePlaylist returned early.
                    if (updateInPlace) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updateInPlace = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist replacementPlaylist = Audio541104_PlaylistManager.getCurrentPlaylist();
                if (replacementPlaylist != null) {
                    playlist = replacementPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateInPlace) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();

            } else if ("com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusValue = intent.getStringExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws for a status name PlaylistStatus does not have.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Releases what onStart acquired. The playlist is saved, the cache sync is cancelled, both
     * services are unbound, the receivers are unregistered and the view references are dropped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager reports that it is saving or expanding.
        if (playlistIsExpandable && !Audio541104_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running sync is cancelled because it reads audioCacheService, which is set to null
        // just below.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A binding that is still pending is unbound too, because bindService has already been
        // called for it.
        if (serviceBound || bindingPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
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

        // The views are dropped so that the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Points the list at the current playlist and creates the adapter on first use. Then it
     * restores the scroll position, starts a cache sync if the cache service is bound, and handles
     * a pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio541104));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (audioCacheService != null) {
            syncCache();
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A pending auto-play starts only if the service is stopped, or is paused on a
                // different playlist. A paused track of this same playlist is not replaced. The
                // request is consumed either way.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // The first-track autoplay follows the same rule: it starts only when the service
                // is stopped, or is paused on another playlist.
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The playlist to save is handed over through the manager's static current playlist before the
     * SAVE intent is sent; the intent itself only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.action.SAVE", null, this, Audio541104_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", Audio541104_PLAYLIST_FILE_NAME);
        Audio541104_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    /**
     * Creates the two managed dialogs. Android keeps each one and calls onPrepareDialog before
     * every showing, until removeDialog drops it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Both OK and cancel clear showingTrackInfo, so the saved state no
                                // longer marks the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next request
                // builds a fresh one.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                if (currentInfoTask != null) {
                                    currentInfoTask.cancel(true);
                                    currentInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(PROGRESS_DIALOG);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The info view is filled only while showingTrackInfo is set. A missing title
                // shows track_has_no_title. Each of the other fields hides its heading, divider
                // line and text when it is empty, and shows all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, which runs after
                            // the current pass, once the description text has been set.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Each showing starts the lookup for pendingTrackItem. A live stream queries Shoutcast
            // info unless its URL equals lastUrl, in which case empty info is shown at once. An
            // asset is read through a file descriptor from the playlist folder, and any other
            // track is read by URL.
            case PROGRESS_DIALOG:
                if (pendingTrackItem != null) {
                    final AudioItem trackItem = pendingTrackItem;
                    if (trackItem.source.isLive()) {
                        if (isNewUrl(trackItem.url)) {
                            pendingTrackItem = trackItem;
                            TrackSourceListener sourceListener = new TrackSourceListener(this, trackItem);
                            ShoutcastTask shoutcastTask = new ShoutcastTask(sourceListener);
                            // currentInfoTask is set before execute, so cancelling the progress
                            // dialog can stop it.
                            currentInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{trackItem.url});
                        } else {
                            showTrackInfoDialog(trackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoLoadedListener trackInfoLoadedListener = new TrackInfoLoadedListener(this, trackItem);
                        if (trackItem.isAsset()) {
                            MetadataTask infoTask = new MetadataTask(trackInfoLoadedListener);
                            currentInfoTask = infoTask;
                            try {
                                String assetName = trackItem.url;
                                // The asset path is folder/url. With no playlist the folder is
                                // Audio541104_ID, and an empty folder leaves the bare name. For
                                // example, folder music and url a.mp3 open music/a.mp3.
                                String folder = playlist != null ? playlist.folder : Audio541104_ID;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetName);
                                infoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentInfoTask = null;
                                pendingTrackItem = null;
                                // If the asset cannot be opened, the info dialog is still shown,
                                // with the title and description only. It is posted rather than
                                // shown while this dialog is being prepared.
                                if (handler != null) {
                                    handler.post(new TrackDialogRunnable(this, trackItem));
                                }
                            }
                        } else {
                            MetadataTask metadataTask = new MetadataTask(trackInfoLoadedListener);
                            currentInfoTask = metadataTask;
                            metadataTask.execute(new String[]{trackItem.url});
                        }
                    }
                } else {
                    // With nothing to look up, for example after the lookup was cancelled, the
                    // dialog is removed on the next message loop pass instead of during its own
                    // preparation, and no track info is reported.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
            default:
                break;
        }
    }

    /**
     * Builds the share text. Without a title the URL is used alone. With a title, album, artist
     * and year follow in parentheses in that order, comma-separated, with empty ones skipped, and
     * a remote item's URL is appended. For example, title Song and artist Ann give "Song (Ann)",
     * and adding album Best gives "Song (Best, Ann)". The result is always wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String descriptionText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                if (item.url != null && item.url.length() > 0) {
                    descriptionText = item.url;
                }
            } else {
                descriptionText = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showAlbum || showArtist || showYear) {
                    descriptionText += " (";
                    if (showAlbum) {
                        descriptionText += album;
                        if (showArtist) {
                            descriptionText += ", " + artist;
                        }
                        if (showYear) {
                            descriptionText += ", " + year;
                        }
                    } else if (showArtist) {
                        descriptionText += artist;
                        if (showYear) {
                            descriptionText += ", " + year;
                        }
                    } else if (showYear) {
                        descriptionText += year;
                    }
                    descriptionText += ")";
                }
                if (item.isRemote()) {
                    if (descriptionText.length() > 0) {
                        descriptionText += " ";
                    }
                    descriptionText += item.url;
                }
            }
        }
        descriptionText = getString(R.string.listening_to, descriptionText);
        return descriptionText;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position starts playback of that row.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handler for the button click event.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // Hands this playlist to the service and plays its current index, or 0 when there is
            // no playlist. Unlike playTrack, nothing happens while the service is not connected.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int requestCode = playlist != null ? playlist.currentIndex() : 0;
                    intent.putExtra("com.mivorio.dev842139.app982428.extra.TRACK_INDEX", requestCode);
                    intent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service is on this playlist, previous goes through the service. Otherwise
            // only the local selection moves and the list is redrawn, without starting playback.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Same split as previous: the service advances when it is on this playlist, otherwise
            // only the local playlist advances.
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                break;
        }
    }

    /**
     * Each flag controls both whether its context menu entry is added and whether a selection of
     * it is acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Keeps the share action in the toolbar; when false, onCreateOptionsMenu removes the share
     * item.
     */
    private boolean shareActionEnabled = true;
    /**
     * Last toolbar color from onToolbarSwatchReady, also used as the background of the controls.
     */
    private int toolbarColor;

    /**
     * -1 until onCreate resolves the app label.
     */
    int appLabelId = -1;

    /**
     * Every entry uses the track index as its item id and a group number for the action, so
     * onContextItemSelected reads the index back with getItemId and dispatches on getGroupId. For
     * example, Share on row 7 is group 4, id 7.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // The ringtone entry is left out on devices without telephony; the notification
                // and alarm entries remain.
                if (hasPhone()) {
                    menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // The cache entries get the current cache and audio services, which are null while
                // they are not bound, and a flag telling whether this row is the track the service
                // is on.
                CacheMenu.addItems(menu, index, item, audioCacheService,
                        isPlayingThisPlaylist() && playlist.isCurrentIndex(index), audioService);
            }
        }
    }

    private boolean hasPhone() {
        TelephonyManager tm =
                ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // -1 is not a row index from this menu, so the item goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Track info: the item is stored, and the progress dialog's prepare step starts the
            // lookup.
            case 6:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        pendingTrackItem = selected;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            // Sound entries: without write-settings access the system screen is requested first,
            // and with it the storage permission step runs. Both paths remember the kind and the
            // position.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            String sharedText = describeTrack(selected);
                            if (sharedText.length() == 0) {
                                sharedText = getString(R.string.listening_to, AdConfig.getAppName(this, appLabelId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download and then play, only for remote items that are not live. A PendingIntent is
            // built that plays this position, carrying the playlist id, the manager's preferences
            // name, the title and a second PendingIntent that reloads the playlist file. It goes
            // to the cache service directly when that service is bound, otherwise inside a
            // DOWNLOAD intent with AUTOPLAY set.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        if (selected.isRemote() && !selected.source.isLive()) {
                            PendingIntent pendingIntent = null;
                            // Each PendingIntent gets its own request code from RequestCodes, so
                            // later requests do not reuse an earlier PendingIntent that differs
                            // only in its extras.
                            int requestCode = RequestCodes.next();
                            {
                                Playlist prepared = playlist;
                                String trackTitle = selected.title;
                                Intent playIntent = new Intent("com.mivorio.dev842139.app982428.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev842139.app982428.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
                                if (prepared != null) {
                                    playIntent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYLIST_ID", prepared.id);
                                }
                                playIntent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYLIST_MANAGER_PREFIX", Audio541104_PlaylistManager.getPrefsName());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev842139.app982428.extra.TITLE", trackTitle);
                                }
                                Intent loadIntent = Audio541104_PlaylistManager.createLoadIntent(this, Audio541104_PLAYLIST_FILE_NAME);
                                PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                playIntent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                                pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            }
                            if (pendingIntent != null) {
                                // download the item, then play it
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selected.url, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev842139.app982428.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app982428.extra.FROM_URI", selected.url);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Download only: the same rule for remote, non-live items, with AUTOPLAY false on the
            // fallback intent.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        if (selected.isRemote() && !selected.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev842139.app982428.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app982428.extra.FROM_URI", selected.url);
                                intent.putExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens, but the
            // selection still counts as handled.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.url);
                    }
                }
                break;

            // Both groups play the row as a tap would.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // The pause and stop groups send their action only for the row the service is playing;
            // the start index and autoplay are reset first.
            case 16:
                // Pause and stop act only when the service plays this playlist and the position is
                // the current track. Otherwise the item is ignored.
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Restart from the beginning. If the row is the service's current track, the service
            // seeks to 0 and the stored progress is also zeroed. Otherwise only the stored
            // progress is zeroed, so the next play starts at the beginning. The list is redrawn
            // only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changedTrack = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(position), 0);
                        }
                        changedTrack = true;
                    } else if (audioCacheService != null) {
                        // change the position for next play
                        audioCacheService.setProgress(playlist.uriAt(position), 0);
                        changedTrack = true;
                    }
                    if (changedTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(selected.url);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev842139.app982428.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app982428.extra.FROM_URI", selected.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, including cases whose conditions were not met.
        return true;
    }

    /**
     * Text for the track info dialog. showTrackInfoDialog fills these fields, onPrepareDialog
     * copies them into trackInfoView, and all of them are saved and restored with the instance
     * state.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    /**
     * At most one sync is kept here. syncCache cancels the previous task before starting the next,
     * and onStop cancels it.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Reconciles the cache entries of this playlist in the background; a sync still running is
     * cancelled first.
     */
    private void syncCache() {
        // cancel(true) also interrupts the background thread, and the loop in doInBackground stops
        // at its next isCancelled check.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
        }
        cacheUpdateTask = new CacheUpdateTask();
        // The task reads the playlist and both services through this reference while it runs.
        cacheUpdateTask.activity = this;
        cacheUpdateTask.execute();
    }

    /**
     * Called from metadata task callbacks, so the UI work is posted to the handler. The task and
     * pending item are cleared first, which makes a later prepare of the progress dialog only
     * remove it, with the "unable to get track info" toast. Artist, album and year are always
     * blanked here.
     */
    void showTrackInfoDialog(final AudioItem trackItem, final ShoutcastInfo metadata) {
        currentInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String infoText = "";
                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // counts as no data.
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getTitle().length() > 0) {
                            // A stream title is appended to the track title after a blank line;
                            // for example Station, a blank line, then Now Song.
                            trackInfoTitle = trackItem.title + separator + separator + metadata.getTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        // A non-zero online value selects the online text; the listener counts and
                        // bitrate follow, one per line.
                        infoText += getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        infoText += separator;
                        infoText += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        infoText += separator;
                        infoText += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        infoText += separator;
                        infoText += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        infoText += separator;
                        infoText += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    trackInfoShoutcast = infoText;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    private boolean isNewUrl(String url) {
        // Null is never new. Any other URL that differs from lastUrl counts as new, including when
        // lastUrl is null.
        return url != null && !url.equals(lastUrl);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False without a bound cache service or a file name. Otherwise it checks that the cache
        // path for the name exists on disk. CacheUpdateTask calls it from its background thread.
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * The pause button shows only when isPlaying is true and the service is on this playlist. For
     * example, a service playing another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = false;
        if (isPlaying) {
            if (isPlayingThisPlaylist()) {
                showPauseButton = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it inactive. SHUFFLE keeps the current drawable and
     * tints it active. Any other value resets the icon, tints it inactive and returns.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;

                case SHUFFLE:
                    color = activeIconColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, and ONE_TRACK shows the repeat-one
     * icon in the active tint. ALL_TRACKS shows the plain icon and ends with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each one when
     * shuffle is turned on; a shared instance is shuffled only once. Turning shuffle off does not
     * reorder anything. The mode is saved under PLAYLIST_MODE, and a toast is shown if a message
     * is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            // avoid shuffling the same playlist twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !currentPlaylist.isSameInstance(playlist))) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Unlike shuffle, the service gets the repeat mode through its own setter rather than through
     * its playlist object. The mode is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is created lazily and reused with new text for each message.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Share is pinned to the action bar with its icon. The refresh item is kept only when
     * needRefreshAction is set, and if a spinner was requested before the menu existed, it is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private int lastRotation = -1;

    /**
     * startProgressWhenReady remembers a showRefreshAction call made before refreshMenuItem
     * existed; onCreateOptionsMenu consumes it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Row to play once the service and the playlist are ready, or -1 for none.
     */
    private int autoPlayTrack = -1;
    private boolean playlistIsExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The shuffle items leave usedItem false, so they also reach the superclass. The repeat
        // items count as used only when a playlist exists.
        boolean usedItem = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    usedItem = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    usedItem = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    usedItem = true;
                }
                break;

            case R.id.goto_current_track:
                // Only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                usedItem = true;
                break;

            // Uses the service's title when it has a track, skipping the no_track text, and adds
            // the URL of a remote item. Without a service track it describes the local current
            // item, and with nothing at all it names the app.
            case R.id.share:
                String sharedText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.currentIndex() != -1) {
                        AudioItem currentItem = playlist.currentItem();
                        sharedText = describeTrack(currentItem);
                    }
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, AdConfig.getAppName(this, appLabelId));
                }

                // share this track
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                usedItem = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so
                // restoreListPosition can return to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                usedItem = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                usedItem = true;
                break;

            default:
                break;
        }
        return usedItem || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position every time the activity leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entry for the current mode is checked. ONE_TRACK
        // and ALL_TRACKS map to their own items, and anything else maps to off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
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

    private void stopBlinking() {
        // Acts only when both the timer and the time view exist, and leaves the time visible, so
        // stopping during the hidden phase does not leave it invisible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick toggles the current time between visible and invisible, which makes the
     * paused-state blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first tick hides the time.
     */
    private boolean blinkVisible = false;

    /**
     * Runs the pending sound request only when the first result is granted, using the stored
     * position. An empty result array, as when the request was interrupted, just clears the
     * request. The pending fields are cleared for every request code, including those passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the lookup item, lastUrl, the dialog text, the refresh flags and the title. The
        // scroll offset is saved only while the dialog is shown, read from the live view;
        // otherwise onCreate restores 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Refresh item whose action view is expanded as a progress indicator. It is null when the menu
     * has no refresh item or has not been created yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * Polls the service once a second while it plays, rescheduling itself on the seek bar. It
     * stops by itself once isPlaying is false or the seek bar has been dropped. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTrackTitleText(String text) {
        // statusText is updated even when no view is found, so the saved state keeps the latest
        // text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The check most UI updates use: the service's playlist must be the same as this one
        // according to Playlist.isSameAs. It is false while unbound or without a playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * These work out to Audio541104/playlist_1 and Audio541104_playlist.json.
     */
    private static final String Audio541104_PLAYLIST_ID = Audio541104_ID + "/playlist_1";
    private static final String Audio541104_PLAYLIST_FILE_NAME = Audio541104_ID + "_playlist.json";

    /**
     * Seeds the manager with a playlist built from only the id, source, modes and class name. Then
     * it asks the manager to expand the four resource arrays and save the result to the playlist
     * file. The spinner stays shown until an EXPANDED broadcast or an expansion error hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio541104_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = Audio541104_PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio541104_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILES_RES_ID", R.array.Audio541104_track_files);
        intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio541104_track_titles);
        intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio541104_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio541104_track_types);
        intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", Audio541104_PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady so that onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also clears a deferred start, so a spinner requested before the menu existed is not
        // shown after the work has ended.
        startProgressWhenReady = false;
    }

    @Override
    public void onDestroy() {
        // Stops a running info lookup and drops the service reference.
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Redraws the controls from the service. Without a service, or when it is on another playlist,
     * the seek bar is disabled, the times show 0:00, the title shows no_track and the list is
     * redrawn. Otherwise the seek bar range and position come from the service, updates run every
     * second while playing, and a new seek listener forwards drags to the service.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown title only when the view is not
                    // cached or the title shows no_track, so a title or error set by a broadcast
                    // is kept across refreshes.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String timeStamp;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStamp = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStamp = "0:00";
                    }
                    setCurrentTimeText(timeStamp);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeStamp = TimeFormat.format(duration);
                    } else {
                        timeStamp = "0:00";
                    }
                    setTotalTimeText(timeStamp);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The setProgress calls made by the receivers and
                        // the updater also reach this listener, but fromUser filters them out.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                // Dragging while the service is on another playlist only moves the
                                // shown time.
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Looked up again by each refreshPlaybackUi and cleared in onStop, so every use checks it for
     * null.
     */
    private SeekBar seekBar;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Brings the cache state of the playlist's items in line with the cached files and the playback state.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Set before execute; the background work reads the activity's fields directly.
         */
        Audio541104 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean result = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both connectivity flags are read once per run, before the loop.
                boolean cacheEnabled = ConnectivityHelper.isCacheEnabled();
                boolean queueEnabled = ConnectivityHelper.shouldDownloadQueued();
                // With the audio service bound, the cache entries are also aligned with playback.
                // The service's current item is marked PLAYING, STREAMING or PAUSED, and other
                // entries left in PLAYING or STREAMING become STOPPED.
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is the item
                    // compared against, so no row matches as the current one.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A kept entry is marked incomplete when its file is missing or
                                // caching is off; a kept entry whose file exists is left as it is.
                                if (cacheItem.keep) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCompleted(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCompleted(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // QUEUED entries for remote, non-live items are downloaded now
                                // when queued downloads are allowed; this branch does not set
                                // result.
                                if (queueEnabled && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrentItem)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // A current item that is neither playing nor paused keeps its state.
                            if (isPlaying && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(url, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the kept and DOWNLOADED checks run, and
                    // result is set only when an entry was changed.
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.keep) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCompleted(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCompleted(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // no cache service to update the items with
                AudioCacheService service = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean shouldUpdate = (Boolean) result;
            if (!isCancelled() && shouldUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
