/*
 * Shows one playlist of audio tracks with bottom transport controls, and drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or asks the Audio541254_PlaylistManager service to load
 * or expand it. Those results come back as local broadcasts to PlaylistManagerReceiver, which
 * installs the list, matches it with the service's list and repaints the RecyclerView. User
 * commands go to the service as startService intents, and its state returns through
 * AudioServiceReceiver broadcasts plus a one-second progress poll. onStart binds both services and
 * registers three receivers, and onStop releases them in the same set. Shuffle and repeat modes
 * are stored in SharedPreferences, and setting a ringtone passes through write-settings and
 * storage permission steps before SetRingtoneService is started.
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
 * The activity is its own click listener and its own playlist item and context-menu listener,
 * which is why refreshPlaylistView passes `this` three times to the PlaylistAdapter constructor.
 */
public class Audio541254
		extends MivorioActivity
		implements View.OnClickListener,
		           PlaylistAdapter.OnItemClickListener,
		           PlaylistAdapter.ContextMenuListener
{
	private static boolean debugEnabled = true;
	/**
	 * One helper shared by every instance; isParentReachable asks it whether the "material" parent
	 * can be reached.
	 */
	private static MivorioActivity.ParentHelper parentReachability = new MivorioActivity.ParentHelper();

	/**
	 * Colour taken from the toolbar swatch and painted onto the music_controls bar in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	int appLabelId = -1;
	/**
	 * Holds the menu group (1 ringtone, 2 notification, 3 alarm) of a ringtone action that is
	 * waiting for a permission, or -1 when none is waiting. It is also sent as the permission
	 * request code, so onRequestPermissionsResult can map the answer back to the group.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * requestStorageForRingtone and requestWriteSettingsFor store the playlist position of the
	 * waiting action here, and onRequestPermissionsResult passes it to setRingtone as the
	 * position; -1 means none is waiting.
	 */
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set from bindService's return value in onStart, so it is true as soon as the bind is
	 * accepted, before cacheConnection has delivered cacheService.
	 */
	private boolean cacheBound;
	/**
	 * Last text put in the track title view, kept so it survives recreation through the
	 * "StatusText" key and can be compared against the no_track placeholder.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Tint for the main controls and time texts; applyThemeColors replaces it with the theme or
	 * swatch colour.
	 */
	private int defaultColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors derives
	 * it from the toolbar theme's secondary text colour.
	 */
	private int activeColor = 0xdfffffff;
	private boolean serviceBound = false;
	/**
	 * Set just before bindService so that a second onStart, or playTrackAt, does not bind again
	 * while the first connection is still pending; onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;
	/**
	 * The five show* flags gate the context-menu entries and the share action; nothing in this
	 * class changes them from true.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * Toggled on every blinkTimer tick so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	private AudioService service;
	private AudioCacheService cacheService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Display rotation captured at creation, -1 if no display was found.
	 */
	private int rotation = -1;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 when none.
	 * onServiceConnected or refreshPlaylistView consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayOnLoad;
	/**
	 * True when the playlist is owned by Audio541254_PlaylistManager (loaded from or saved to
	 * Audio541254_playlist.json, with a refresh action) rather than built directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Records a request to show refresh progress made before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshItem is found.
	 */
	private boolean progressStartPending;
	private MenuItem refreshItem;
	private boolean needRefreshAction;
	/**
	 * Set when the activity is being kept across a configuration change, and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Content view of the track-info dialog (id 2), kept so onPrepareDialog and
	 * onSaveInstanceState can reach its child views.
	 */
	private View trackInfoView;

	/**
	 * Track-info state, filled by showTrackInfo or the metadata callbacks before showDialog(2) and
	 * read by onPrepareDialog. All of it is saved and restored, so an open dialog can be rebuilt
	 * after recreation.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose metadata is being fetched while the progress dialog (id 3) is up; it is saved as
	 * "GettingTrackInfo" so the fetch can be restarted after recreation.
	 */
	AudioItem pendingItem;
	AsyncTask metadataTask;
	/**
	 * Stream URL compared by hasChangedHtml: when a live item's URL equals it, no Shoutcast fetch
	 * is started. It is volatile so a write from any thread is seen by the UI thread's read.
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical scroll of the track-info description, saved so the dialog reopens at the same
	 * place.
	 */
	int trackInfoScrollY;

	private CacheServiceHolder pendingLoader;

	/**
	 * Reconciles the cache entries of this playlist in the background; a sync still running is
	 * cancelled first.
	 */
	private void syncCache()
	{
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// doInBackground reads playlist, service and cacheService through this reference, so it
		// must be set before execute().
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Each tick flips currentTimeView's visibility to make the time flash while playback is
	 * paused. It is started on the Paused state and stopped by resetTimeDisplay, which also forces
	 * the view back to visible so it never stays hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
				@Override
				public void run()
				{
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
						blinkState = !blinkState;
					}
				}
			});

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the playback service once bindService from onStart or playTrackAt succeeds, and
	 * reconciles the two playlists before any pending autoplay fires.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder s)
		{
			AudioBinder binder = (AudioBinder)s;
			// The binder holds the service through a reference whose get() can give null, which is
			// why every later step checks service again.
			service = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// The service may already be paused on this playlist from an earlier session, so the
			// blinking time display is restored on connect.
			if (service != null && isCurrentTrackPlaying()) {
				if (service.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (!(playlist == null || service == null)) {
				Playlist svcPlaylist = service.getPlaylist();
				// A service with no tracks adopts this activity's playlist without starting
				// playback (startIndex 0, autoplay off).
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					service.setPlaylist(playlist);
					service.startIndex = 0;
					service.setAutoPlay(false);
				}
				else if (playlist.isSameAs(svcPlaylist)) {
					// When both lists are the same, the service's own instance replaces the local
					// one and is handed to the adapter, so the current index and playback state
					// are shared by one object instead of drifting apart.
					playlist = svcPlaylist;
					service.startIndex = 0;
					service.setAutoPlay(false);
					PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
					if (a != null) {
						a.setPlaylist(svcPlaylist);
					}
				}
				// An explicit track index from the intent takes priority over autoPlayOnLoad; both
				// flags are cleared so autoplay fires at most once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				}
				else if (autoPlayOnLoad) {
					playTrackAt(0);
					autoPlayOnLoad = false;
				}
			}
			// Mode icons are refreshed here because getShuffleMode and getRepeatMode can fall back
			// to the service's modes once it is connected.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service; after the connection drops, the cacheService field keeps its
	 * last value until onStop clears it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder s)
		{
			AudioBinder binder = (AudioBinder)s;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			// audio_cache.dat is merged and deleted before Audio541254_cache.dat becomes the
			// current file. syncCache runs last so it reconciles against the merged entries.
			cacheService.mergeAndDelete("audio_cache.dat");
			cacheService.setCurrentFile("Audio541254_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Accepts only TYPE_ALARM, TYPE_NOTIFICATION and TYPE_RINGTONE; any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Share is promoted to an always-visible action or removed, and refresh is kept only while
	 * needRefreshAction is set. refreshItem is captured here because startProgressAction needs it
	 * to expand the progress action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// A progress start requested before the menu existed (for example by expandPlaylist in
			// onCreate) runs now that refreshItem is known.
			if (progressStartPending) {
				startProgressAction();
			}
		}
		else {
			// With refresh removed, refreshItem is nulled so later startProgressAction calls only
			// record progressStartPending.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entry matching the current modes each time the menu opens. Any shuffle
	 * mode other than SEQUENTIAL maps to shuffle_mode_on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem modeSubmenu = menu.findItem(R.id.shuffle_mode);
		if (modeSubmenu != null) {
			SubMenu submenu = modeSubmenu.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem currentMode = submenu.findItem(id);
				if (currentMode != null) {
					currentMode.setChecked(true);
				}
			}
		}
		MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
		if (repeatSubmenu != null) {
			SubMenu submenu = repeatSubmenu.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// repeat_mode_off is preset so a mode outside the three cases still checks a valid
				// item.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem currentMode = submenu.findItem(id);
				if (currentMode != null) {
					currentMode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds the text placed in the listening_to string. A title with metadata becomes e.g. "Song
	 * (Artist, Album, 1999)"; with only an artist and year, "Song (Artist, 1999)"; a remote item
	 * then gets " " and its URL appended. An item with no title uses the URL alone, and a null
	 * item gives an empty argument.
	 */
	private String formatNowPlaying(AudioItem ai)
	{
		String nowPlaying = "";
		if (ai != null) {
			String title = ai.title;
			if (title != null && title.length() > 0) {
				String artist = ai.artist;
				String album = ai.album;
				String year = ai.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of artist, album and year is
				// non-empty, so a bare title stays bare.
				if (haveArtist || haveAlbum || haveYear) {
					String info = "";
					info += " (";
					if (haveArtist) {
						info += artist;
						if (haveAlbum) {
							info += ", " + album;
						}
						if (haveYear) {
							info += ", " + year;
						}
					}
					else if (haveAlbum) {
						info += album;
						if (haveYear) {
							info += ", " + year;
						}
					}
					else if(haveYear) {
						info += year;
					}
					info += ")";
					title += info;
				}
				if (ai.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += ai.url;
				}

				nowPlaying = title;
			}
			else {
				String uri = ai.url;
				if (uri != null && uri.length() > 0) {
					nowPlaying = ai.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventKey()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Checks each precondition in order and shows a long toast at the first one that fails:
	 * external storage must be mounted, a playlist must exist, the position must hold an item, the
	 * item must not be a live stream, and TYPE_RINGTONE needs a device with a phone radio. When
	 * all pass, SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		boolean mounted = isExternalStorageMounted();
		if (!mounted) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem ai = null;
		if (playlist != null) {
			ai = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (ai != null) {
				if (ai.source.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The work is done by SetRingtoneService; its RINGTONE_SET and ERROR broadcasts
				// reach SetRingtoneReceiver while the activity is started.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev842139.app982428.SetRingtoneService.AUDIO_ITEM", ai);
				intent.putExtra("com.mivorio.dev842139.app982428.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev842139.app982428.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio541254_activity_title);

		// Create bottom audio controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The bottom controls come from a ViewStub; if inflation gives no view, the stub is hidden
		// and the later button lookups simply find nothing.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id given in the music_controls
			// layout instead of a new one.
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility on every state change; the other buttons only need a click listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Computed once and reused for the app-name fallback in the share text.
		if (appLabelId == -1) {
			appLabelId = AdConfig.getAppLabelId(this);
		}

		boolean scroll = false;
		// Restores track-info and progress state saved by onSaveInstanceState; the keys must match
		// the ones written there exactly.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a metadata fetch was under way, which also makes the
			// playlist load below use a max age of 0.
			scroll = pendingItem != null;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the restored title straight back on screen so it does not wait for the service
			// connection.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh launch, so recreating the activity does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnLoad = false;

		// If the manager is not already loading, an expandable playlist is requested from it and
		// arrives later through PlaylistManagerReceiver. Otherwise the playlist is built here from
		// the four resource arrays with the stored modes, and shown right away.
		if (!Audio541254_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio541254_track_types,
					R.array.Audio541254_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Use a one-day maximum age unless track info is being shown or fetched.
				loadPlaylist((showingTrackInfo || scroll) ? 0L : 24 * 60 * 60 * 1000L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio541254/playlist_13";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(
						this,
						R.array.Audio541254_track_files,
						R.array.Audio541254_track_titles,
						R.array.Audio541254_track_descriptions,
						R.array.Audio541254_track_types);
				// The resource-built list gets the same id, source, modes and class name that
				// expandPlaylist gives the manager, so isSameAs can match it against the service's
				// copy.
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			// A load is already in flight, so this only restores the refresh flags on a fresh
			// start and, if the manager is expanding, requests the progress indicator.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio541254_track_types,
						R.array.Audio541254_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio541254_PlaylistManager.isExpanding(this)) {
				startProgressAction();
			}
		}

		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the colours from the toolbar theme until a swatch
		// arrives.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// This will be the index of the selected item, or -1 if it was
		// not invoked on one of the playlist entries.
		int position = item.getItemId();

		// The item's group id selects the action and its item id carries the playlist position.
		// Groups 1 to 4 and 6 are added in onCreateContextMenu, and the remaining cases serve
		// groups 11 to 19. Any other group is passed to super.
		if (position != -1) {
			Intent intent = null;
			switch (item.getGroupId()) {
				// Ringtone, notification and alarm go through two gates: the write-settings
				// permission first (requestWriteSettingsFor resumes through onActivityResult),
				// then the storage permission in requestStorageForRingtone.
				case 1:
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							requestStorageForRingtone(1, position);
						}
						else {
							requestWriteSettingsFor(1, position);
						}
					}
					break;
				case 2:
					if (showNotificationOption) {
						if (canWriteSettings()) {
							requestStorageForRingtone(2, position);
						}
						else {
							requestWriteSettingsFor(2, position);
						}
					}
					break;
				case 3:
					if (showAlarmOption) {
						if (canWriteSettings()) {
							requestStorageForRingtone(3, position);
						}
						else {
							requestWriteSettingsFor(3, position);
						}
					}
					break;
				case 4:
				{
					// errorResId stays -1 when no error occurred; a failure produces a toast and
					// leaves intent null, so no share chooser starts.
					int errorResId = -1;
					if (showShareOption) {
						String nowPlaying = "";
						if (playlist != null) {
							AudioItem ai = playlist.getItem(position);
							if (ai != null) {
								nowPlaying = formatNowPlaying(ai);
								// Fallback to a message naming the app when the formatted text
								// comes out empty.
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AdConfig.getAppName(this, appLabelId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else {
								errorResId = R.string.error_could_not_get_selected_item;
							}
						}
						else {
							errorResId = R.string.error_no_playlist;
						}
						if (errorResId != -1) {
							Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
				}
				break;
				case 6:
				{
					if (playlist != null) {
						AudioItem ai = playlist.getItem(position);
						if (ai != null) {
							pendingItem = ai;
							showDialog(3);
						}
					}
					break;
				}
				case 11:
				{
					// Downloads the track and plays it when the download completes. A PLAY intent
					// for AudioService (track index, playlist id, manager prefix, optional title
					// and a PendingIntent that reloads the playlist file) is wrapped in a
					// PendingIntent and handed to the cache service. If the cache service is not
					// bound, the same request goes out as a DOWNLOAD intent with AUTOPLAY set.
					if (playlist != null) {
						AudioItem ai = playlist.getItem(position);
						// Only remote, non-live items can be cached; local files and live streams
						// do nothing here.
						if (ai != null && ai.isRemote() && !ai.source.isLive()) {
							int requestCode = RequestCodes.next();
							Playlist pl = playlist;
							String title = ai.title;
							Intent play = new Intent("com.mivorio.dev842139.app982428.audio.action.PLAY", null, this, AudioService.class);
							play.putExtra("com.mivorio.dev842139.app982428.extra.TRACK_INDEX", position);
							play.putExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
							if (pl != null) {
								play.putExtra("com.mivorio.dev842139.app982428.extra.PLAYLIST_ID", pl.id);
							}
							play.putExtra("com.mivorio.dev842139.app982428.extra.PLAYLIST_MANAGER_PREFIX", Audio541254_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								play.putExtra("com.mivorio.dev842139.app982428.extra.TITLE", title);
							}
							Intent load = Audio541254_PlaylistManager.createLoadIntent(this, "Audio541254_playlist.json");
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(), so the reload intent and the play intent stay
							// distinct.
							play.putExtra("com.mivorio.dev842139.app982428.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, play, 0);
							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.startDownload(ai.url, false, true, pendingIntent);
								}
								else {
									Intent download = new Intent("com.mivorio.dev842139.app982428.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.mivorio.dev842139.app982428.extra.FROM_URI", ai.url);
									download.putExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY", true);
									download.putExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(download);
								}
								String event = getEventKey();
								String activity = getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12:
				{
					// Plain download without autoplay, sent straight to the bound cache service or
					// as a DOWNLOAD intent with AUTOPLAY false.
					if (playlist != null) {
						AudioItem ai = playlist.getItem(position);
						if (ai != null && ai.isRemote() && !ai.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(ai.url);
							}
							else {
								Intent download = new Intent("com.mivorio.dev842139.app982428.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev842139.app982428.extra.FROM_URI", ai.url);
								download.putExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY", false);
								startService(download);
							}
						}
					}
					break;
				}
				case 13:
				{
					// Cancelling needs the bound cache service; without it the choice is silently
					// ignored.
					if (playlist != null && cacheService != null) {
						AudioItem ai = playlist.getItem(position);
						if (ai != null) {
							cacheService.cancelDownload(ai.url);
						}
					}
					break;
				}
				case 14:
				case 15:
				{
					// Groups 14 and 15 both just play the chosen track.
					playTrackAt(position);
					String event = getEventKey();
					String activity = getActivityTitleForAnalytics();
					break;
				}
				case 16:
					if (service != null && playlist != null) {
						// Pause, stop and restart act only when the service is on this playlist
						// and the position is its current track.
						boolean isCurrent = playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							// startIndex and autoplay are reset before every pause or stop, so the
							// service does not begin a different track on its own.
							service.startIndex = 0;
							service.setAutoPlay(false);
							intent = new Intent(service.getPauseAction(), null, this, service.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (service != null && playlist != null) {
						boolean isCurrent = playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							service.startIndex = 0;
							service.setAutoPlay(false);
							intent = new Intent(service.getStopAction(), null, this, service.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
				{
					// Restart: for the track the service is on, it seeks to 0 and also resets the
					// cached progress. For any other track only the cached progress is reset,
					// which needs the cache service. The list is repainted only when one of these
					// happened.
					if (service != null && playlist != null) {
						boolean playerNotified = false;
						boolean isCurrent = playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							service.startIndex = 0;
							service.setAutoPlay(false);
							service.seekTo(0);
							playerNotified = true;
							if (cacheService != null) {
								cacheService.setProgress(playlist.uriAt(position), 0);
							}
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.uriAt(position), 0);
							playerNotified = true;
						}
						if (playerNotified) {
							RecyclerView.Adapter a = recyclerView.getAdapter();
							if (a != null) {
								a.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19:
				{
					// Deletes the cached copy through the bound service, or through a DELETE
					// intent when the cache service is not bound.
					if (playlist != null) {
						AudioItem ai = playlist.getItem(position);
						if (ai != null) {
							if (cacheService != null) {
								cacheService.delete(ai.url);
							}
							else {
								Intent delete = new Intent("com.mivorio.dev842139.app982428.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								delete.putExtra("com.mivorio.dev842139.app982428.extra.FROM_URI", ai.url);
								startService(delete);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			// Every recognised group counts as handled, even when a guard above skipped the work.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as clicks that land on no row, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		String event = getEventKey();
		String activity = getActivityTitleForAnalytics();
	}

	/**
	 * Each entry is added with its group as the action code and the playlist position as the item
	 * id; onContextItemSelected decodes both. The ringtone entry needs a phone radio, and track
	 * info and cache entries need a non-null item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem ai = playlist.getItem(position);
			if (ai != null) {
				menu.setHeaderTitle(ai.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			if (ai != null) {
				// isCurrentTrackPlaying only checks that the service holds this playlist, so
				// together with isCurrentIndex this marks the row the service is on.
				boolean currentTrack = isCurrentTrackPlaying() && playlist.isCurrentIndex(position);
				CacheMenu.addItems(menu, position, ai, cacheService, currentTrack, service);
			}
		}
	}

	/**
	 * Routes the control-bar buttons. Play, prev and next go through the service when it is on
	 * this playlist. Otherwise prev and next only move the local selection and repaint the list,
	 * without playing anything.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play:
				if (service != null) {
					// The service adopts the local playlist before the play command, and the track
					// index sent is the playlist's current one (0 when there is none).
					service.setPlaylist(playlist);
					service.startIndex = 0;
					Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
					intent.putExtra("com.mivorio.dev842139.app982428.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
					intent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
					startService(intent);
					String event = getEventKey();
					String activity = getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (service != null) {
					startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
				}
				break;
			case R.id.stop:
				if (service != null) {
					startService(new Intent(service.getStopAction(), null, this, service.getClass()));
				}
				break;
			case R.id.prev:
			{
				// True whenever the service holds this playlist, whether or not it is playing;
				// only then can service be used without another null check.
				if (isCurrentTrackPlaying()) {
					Intent intent = new Intent(service.getPrevAction(), null, this, service.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.next:
			{
				if (isCurrentTrackPlaying()) {
					startService(new Intent(service.getNextAction(), null, this, service.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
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
				}
				break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// pendingItem is written only when set, so onCreate reads null for "GettingTrackInfo" and
		// knows no fetch was under way.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The description's scroll offset is captured only while the track-info dialog is up;
		// otherwise the last known trackInfoScrollY is kept in the field but not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is read again on every start, so a preference change takes effect when
		// the user returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested is set before bindService so another onStart, or playTrackAt, does not
		// start a second bind while this one waits for onServiceConnected.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev842139.app982428.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and nulls the field, so registrations stay paired across start and stop cycles.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app982428.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev842139.app982428.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev842139.app982428.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev842139.app982428.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev842139.app982428.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter rtFilter = new IntentFilter("com.mivorio.dev842139.app982428.SetRingtoneService.RINGTONE_SET");
			rtFilter.addAction("com.mivorio.dev842139.app982428.SetRingtoneService.ERROR");
			rtFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, rtFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter plmFilter = new IntentFilter("com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plmFilter.addAction("com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plmFilter.addAction("com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plmFilter.addAction("com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plmFilter.addAction("com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.broadcast.ERROR");
			plmFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, plmFilter);
			}
		}

		// Brings controls up to date at once; onServiceConnected refreshes again when the service
		// arrives.
		refreshPlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// An expandable playlist is written back to its file on every stop, unless the manager is
		// already saving it.
		if (playlistExpandable && !Audio541254_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// Cancelling the sync task stops its per-item loop, which checks isCancelled on each pass.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding is also needed when only a bind was requested, because bindService registered
		// the connection even before it connected.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Nulling titleView makes refreshPlaybackUi look the title up again and take the service's
		// title on the next start.
		titleView = null;
		seekBar = null;
		stopProgressAction();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The scroll position is saved first so restoreListScroll can return to it after the
			// expanded playlist arrives.
			case R.id.refresh:
			{
				saveListState();
				expandPlaylist();
				String event = getEventKey();
				String activity = getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// The shuffle items leave handled false, so they are also passed to super after the
			// mode changes.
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
			case R.id.stop:
				if (service != null) {
					startService(new Intent(service.getStopAction(), null, this, service.getClass()));
				}
				handled = true;
				break;
			// Share text prefers the title the service reports (skipping the no_track placeholder)
			// plus the URL of a remote item. Failing that it uses the playlist's current item, and
			// finally a message naming the app, so the shared text is never empty.
			case R.id.share:
			{
				String nowPlaying = "";
				if (service != null && service.hasTrack()) {
					String title = service.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem ai = service.getCurrentItem();
					if (ai != null && ai.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += ai.url;
					}
				}
				else if (playlist != null && playlist.currentIndex() != -1) {
					nowPlaying = formatNowPlaying(playlist.currentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AdConfig.getAppName(this, appLabelId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			}
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the first fully visible row, playback state and current track each time the
		// activity leaves the foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		// Cancels an unfinished metadata fetch so its callback does not act on a destroyed
		// activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		service = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to an expandable playlist, the manager's stored status decides what happens:
		// EXPANDED repeats the expansion, SAVED reloads the file with a one-day (86,400,000 ms)
		// max age.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio541254_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	/**
	 * Managed dialogs: 3 is an indeterminate progress dialog shown while metadata is fetched, and
	 * 2 is the track-info dialog. Their contents are filled in onPrepareDialog, which runs on
	 * every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case 3:
			{
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								// Cancelling aborts the fetch and removes dialog 3, so the next
								// showDialog(3) builds a fresh one and starts a new fetch.
								if (metadataTask != null) {
									metadataTask.cancel(true);
									metadataTask = null;
									pendingItem = null;
									removeDialog(3);
								}
							}
						});
				return pdialog;
			}
			case 2: // Track Info
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, because onPrepareDialog fills its
				// fields each time the dialog is shown.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				Dialog dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialogInterface, int which)
									{
										// Both the OK button and cancellation clear
										// showingTrackInfo, so a closed dialog is not reopened
										// after recreation.
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialogInterface)
									{
										showingTrackInfo = false;
									}
								})
						.create();
				return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d)
	{
		super.onPrepareDialog(id, d);
		switch (id) {
			case 2:
				// Fills the dialog only when showingTrackInfo is set. Each optional section
				// (artist, album, year, Shoutcast, description) shows its heading, divider and
				// text only when the value is non-empty, and hides all three otherwise. The title
				// falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(
								trackTitle != null && trackTitle.length() > 0
										? trackTitle
										: getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								// Posted so the scroll runs after the dialog has been laid out;
								// called directly it would find no scrollable height yet.
								scroller.post(
										new Runnable()
										{
											@Override
											public void run()
											{
												scroller.scrollTo(0, trackInfoScrollY);
											}
										});
							}
						}
					}
					else {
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
				break;
			// Preparing dialog 3 is what starts the fetch, so each showDialog(3) launches a new
			// metadata task for pendingItem. A live stream gets a Shoutcast query unless its URL
			// equals lastBadHtml, in which case Audio541254ItemRunnable is posted instead. A null
			// item posts the error runnable.
			case 3:
			{
				// Get Metadata
				final AudioItem ai = pendingItem;
				if (ai != null) {
					if (ai.source.isLive()) {
						if (hasChangedHtml(ai.url)) {
							pendingItem = ai;
							Audio541254StreamInfoListener callback = new Audio541254StreamInfoListener(this, ai);
							ShoutcastTask task = new ShoutcastTask(callback);
							metadataTask = task;
							task.execute(ai.url);
						}
						else if (handler != null) {
							handler.post(new Audio541254ItemRunnable(this, ai));
						}
					}
					else {
						pendingItem = ai;
						Audio541254TrackInfoCallback callback = new Audio541254TrackInfoCallback(this, ai);
						// Asset tracks are opened through AssetManager under the playlist folder,
						// for example folder "Audio541254" and url "a.mp3" give
						// "Audio541254/a.mp3". With no playlist the folder is "Audio541254", and
						// an empty folder leaves the url unchanged.
						if (ai.isAsset()) {
							MetadataTask assetTask = new MetadataTask(callback);
							metadataTask = assetTask;
							try {
								String sourceUri = ai.url;
								String folder = playlist != null ? playlist.folder : "Audio541254";
								if (folder != null && !"".equals(folder)) {
									sourceUri = folder + "/" + sourceUri;
								}
								AssetFileDescriptor fd = getAssets().openFd(sourceUri);
								assetTask.execute(fd);
							}
							catch (IOException e) {
								// On a failed open, the task and item are cleared and a posted
								// runnable swaps the progress dialog for track info carrying the
								// error title and the item's description. The post makes it run
								// after onPrepareDialog returns.
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(
											new Runnable()
											{
												@Override
												public void run()
												{
													removeDialog(3);
													trackTitle = getString(R.string.error_getting_track_info, ai.title);
													trackArtist = "";
													trackAlbum = "";
													trackYear = "";
													trackShoutcast = "";
													trackDescription = ai.description;
													trackInfoScrollY = 0;
													showingTrackInfo = true;
													showDialog(2);
												}
											});
								}
							}
						}
						else {
							// Non-asset items are passed to MetadataTask as their URL string.
							MetadataTask fileTask = new MetadataTask(callback);
							metadataTask = fileTask;
							fileTask.execute(ai.url);
						}
					}
				}
				else if (handler != null) {
					handler.post(new Audio541254TrackInfoErrorRunnable(this));
				}
				break;
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int hsl)
	{
		// -1 means the swatch had no colour, so the controls keep their current background. hsl is
		// forwarded as-is, and -1 there again means "use the theme".
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout ml = (LinearLayout)findViewById(R.id.music_controls);
			if (ml != null) {
				ml.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(hsl);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio541254_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper with the "material" key.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * With -1, the base colour comes from the toolbar theme when one is set; without a theme,
	 * defaultColor keeps its previous value. activeColor is the theme's secondary text colour
	 * derived from defaultColor, or equals defaultColor when there is no theme. Main controls are
	 * tinted defaultColor and the shuffle and repeat indicators activeColor.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getBaseColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				defaultColor = color;
			}
		}
		else {
			defaultColor = color;
		}
		activeColor = defaultColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = (TextView)findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(defaultColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(defaultColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(defaultColor);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by its `which` argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(String msg)
	{
		// Null or empty messages are ignored, so callers can pass null to change a mode silently.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private boolean hasChangedHtml(String uri)
	{
		// A null URL always counts as unchanged, so no Shoutcast fetch is started for it.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// When no TelephonyManager is available the device is treated as phone-capable, so the
		// ringtone option stays offered.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * type is the context-menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the
	 * permission request code. If storage permission is already granted, setRingtone runs
	 * immediately with the matching RingtoneManager type and the pending values are cleared.
	 * Otherwise the request is made, after a rationale dialog when Android asks for one, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void requestStorageForRingtone(int type, int position)
	{
		pendingPermissionRequest = type;
		pendingRingtoneType = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingRingtoneType = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// The stored group is the request code, so
										// onRequestPermissionsResult's cases 1 to 3 line up with
										// it.
										ActivityCompat.requestPermissions(Audio541254.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
										break;
									default:
										pendingPermissionRequest = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			switch (type) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the ringtone groups used as request codes. When the first result is
		// granted, the stored position is applied with the matching type, and a denial does
		// nothing. Pending values are cleared for every code, including ones passed to super.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case 2:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case 3:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	private boolean canWriteSettings()
	{
		boolean can = true;
		// Below Android M there is no separate write-settings permission, so the answer is always
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// 50 is the request code used by requestWriteSettingsFor. If the permission is now granted
		// and a request is still pending, the flow continues with the storage step; otherwise the
		// pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
					requestStorageForRingtone(pendingPermissionRequest, pendingRingtoneType);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Records the pending action, then, after a confirmation dialog, opens the system
	 * write-settings screen for this package. The user's choice comes back in onActivityResult
	 * under request code 50.
	 */
	private void requestWriteSettingsFor(int type, int position)
	{
		pendingPermissionRequest = type;
		pendingRingtoneType = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent perms = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								perms.setData(Uri.parse("package:com.mivorio.dev842139.app982428"));
								startActivityForResult(perms, 50);
								// The result will come back through in onActivityResult.
								break;
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Asks the manager to load Audio541254_playlist.json if it is not older than maxAgeMsec. The
	 * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMsec)
	{
		Intent build = new Intent("com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.action.LOAD", null, this, Audio541254_PlaylistManager.class);
		build.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", "Audio541254_playlist.json");
		build.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsec);
		startService(build);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.action.SAVE", null, this, Audio541254_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", "Audio541254_playlist.json");
		// The intent carries only the file name; the playlist itself is handed over through the
		// manager's static current-playlist slot, which must be set before the service runs.
		Audio541254_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist that has only id, source, modes and class name, then
	 * passes the four resource-array ids to expand it. SAVE_AFTER_EXPANDING asks the manager to
	 * write the file as well. The progress indicator stays up until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio541254_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio541254/playlist_13";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio541254_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILES_RES_ID", R.array.Audio541254_track_files);
		intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio541254_track_titles);
		intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio541254_track_descriptions);
		intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio541254_track_types);
		intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", "Audio541254_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startProgressAction();
	}

	private SharedPreferences getPrefs()
	{
		// Mode preferences live in a named file, separate from the activity-private
		// getPreferences() file that holds list scroll and playback state.
		return getSharedPreferences("com.mivorio.dev842139.app982428.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. Because loadRepeatMode falls back to OFF when no value is
	 * stored, the playlist, service and final OFF fallbacks only apply when getPrefs gives null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (service != null) {
				repeatMode = service.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (service != null) {
				shuffleMode = service.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		return shuffleMode;
	}

	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the row saved by saveListState, or row 0 if nothing was saved.
			int topIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topIndex);
			}
		}
	}

	private void saveListState()
	{
		if (layoutManager != null) {
			// -1 means no row is fully visible (for example an empty list), and is stored as 0 so
			// restoreListScroll always gets a valid start.
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1) {
				topIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// can be stopped.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * for onCreateOptionsMenu to replay.
	 */
	private void startProgressAction()
	{
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressStartPending = false;
		}
		else {
			progressStartPending = true;
		}
	}

	private void stopProgressAction()
	{
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStartPending = false;
	}

	/**
	 * Marks the position current in the local playlist, then plays it only if the adapter has an
	 * item there and the service is connected. If the service is not bound yet, the same play
	 * intent is used to bind, and onServiceConnected refreshes the controls.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = a != null ? (AudioItem)a.getItem(position) : null;
		if (item != null && service != null) {
			service.setPlaylist(playlist);
			service.startIndex = 0;
			service.setAutoPlay(false);
			Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
			intent.putExtra("com.mivorio.dev842139.app982428.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling titleView makes refreshPlaybackUi take the new track's title from the
			// service.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The adapter is created on first use and reused after that. A pending autoplay fires only if
	 * the service is stopped, or is paused on a different playlist. Either way it is cleared.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) {
			return;
		}
		else if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio541254));
		}
		else {
			PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
			if (a != null) {
				a.setPlaylist(playlist);
			}
		}
		// The scroll is restored and the cache resynced every time the list's data is replaced.
		restoreListScroll();
		if (cacheService != null) {
			syncCache();
		}
		if (playlist == null || service == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			Playlist svcPlaylist = service.getPlaylist();
			boolean isSame = playlist.isSameAs(svcPlaylist);
			// Autoplay never interrupts: it runs only if the service is stopped, or paused on
			// another playlist. A service playing this list, or playing any list, is left alone,
			// and the pending flag is cleared either way.
			if (service.isStopped() || (service.isPaused() && !isSame)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayOnLoad = false;
		}
		else if (autoPlayOnLoad) {
			Playlist svcPlaylist = service.getPlaylist();
			boolean isSame = playlist.isSameAs(svcPlaylist);
			if (service.isStopped() || (service.isPaused() && !isSame)) {
				playTrackAt(0);
			}
			autoPlayOnLoad = false;
		}
	}

	/**
	 * Called with the Shoutcast result. A non-empty result (compared by identity with
	 * ShoutcastInfo.empty()) puts the stream title two line breaks under the item title, and
	 * builds status, current and unique listeners, peak, maximum and bitrate lines. The work is
	 * posted to handler, which was created with the activity and so runs on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
							String shoutcast = "";
							if (info != null && info != ShoutcastInfo.empty()) {
								String nl = System.getProperty("line.separator");
								// For example item title "Radio" and stream title "Now On" give
								// "Radio", a blank line, then "Now On"; an empty stream title
								// leaves just "Radio".
								trackTitle = info.getTitle().length() > 0
										? item.title + nl + nl + info.getTitle()
										: item.title;
								shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
										+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
										+ getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
										+ getString(R.string.metadata_max_listeners, info.maxListeners) + nl
										+ getString(R.string.metadata_bitrate, info.bitrate);
							}
							else {
								trackTitle = item.title;
							}
							trackShoutcast = shoutcast;
							trackArtist = "";
							trackAlbum = "";
							trackYear = "";
							trackDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					});
		}
	}

	private void setTotalTime(String s)
	{
		// The text views are looked up lazily and cached, since onStop and playTrackAt can null
		// some of them.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	private void setCurrentTime(String s)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTrackTitle(String s)
	{
		// statusText is updated even when no title view exists, so the text is still saved and
		// compared later.
		statusText = s;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(s);
		}
	}

	private void resetTimeDisplay()
	{
		// Stops the pause blink and forces the time visible, since the timer may have stopped on
		// its hidden phase.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Enable/disable views that support seeking based on playback state.
	 * If enabled, update the time text with the current position.
	 *
	 * Also update the track title.
	 */
	private void refreshPlaybackUi()
	{
		// Looked up again on every call because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (service != null && isCurrentTrackPlaying()) {
			seekBar.setEnabled(true);
			if (service.hasTrack()) {
				seekBar.setMax(service.getDuration());
				// The service title replaces the shown one only when the view was just looked up
				// again, nothing is recorded, or the no_track placeholder is shown, so an error
				// text set by a broadcast is not overwritten.
				if (titleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(service.getTrackTitle());
				}
				String position;
				int p = service.getPosition();
				// A position of -1 from the service shows as 0 with "0:00"; the same rule applies
				// to the duration below.
				if (p != -1) {
					seekBar.setProgress(p);
					position = TimeFormat.format(p);
				}
				else {
					seekBar.setProgress(0);
					position = "0:00";
				}
				setCurrentTime(position);
				int d = service.getDuration();
				String duration = d != -1 ? TimeFormat.format(d) : "0:00";
				setTotalTime(duration);
				if (service.isPlaying()) {
					// Starts the once-a-second poll only while playing; progressUpdater reposts
					// itself until playback stops.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only user drags seek, and only when the service is on this playlist;
							// programmatic setProgress calls arrive with fromUser false and are
							// ignored.
							if (fromUser && service != null) {
								if (isCurrentTrackPlaying()) {
									service.seekTo(progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					});
			updatePlayPauseButtons(service.isPlaying());
		}
		else {
			// Without a connected service on this playlist, the controls go back to the idle state
			// and the list is repainted so no row stays marked as playing.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTimeDisplay();
			RecyclerView.Adapter a = recyclerView.getAdapter();
			if (a != null) {
				a.notifyDataSetChanged();
			}
		}
	}

	private boolean isCurrentTrackPlaying()
	{
		return service != null && playlist != null &&
				playlist.isSameAs(service.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean controlled)
	{
		// Pause is shown only when the caller says playback is active and the service holds this
		// playlist; in every other case play is shown, so exactly one of the two is visible when
		// both exist.
		boolean hide = controlled && isCurrentTrackPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (hide) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (hide) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color = 0;
			// SHUFFLE keeps the current icon and uses defaultColor, SEQUENTIAL resets the icon and
			// uses activeColor.
			switch (mode) {
				case SHUFFLE: {
					color = defaultColor;
					break;
				}
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = activeColor;
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on both the local playlist and the service's playlist, then persists it. The
	 * service's copy is reshuffled only when there is no local playlist or it is another object
	 * than the local one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = service != null ? service.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.isSameInstance(playlist) : true)) {
				svcPlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// Stored under PLAYLIST_MODE, the key loadShuffleMode reads, so the choice outlives the
		// activity.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color = 0;
			// OFF uses the plain repeat icon with activeColor, ONE_TRACK the repeat-one icon with
			// defaultColor, and ALL_TRACKS the plain icon with defaultColor.
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = activeColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = defaultColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		// The service is told through its setter, the local playlist through its field, and the
		// mode is stored under REPEAT_MODE for loadRepeatMode.
		if (service != null) {
			service.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Matches the loaded playlist up with the one held by the audio service and hands it to the service.
	 */
	private void syncWithService(Playlist pl)
	{
		if (service != null && pl != null) {
			Playlist svcPlaylist = service.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// When the service's list does not match the current local list, pl is adopted
				// only if it is the same list the service holds; otherwise the method returns
				// without handing pl over.
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSameAs(pl)) {
						return;
					}
					// If the service list's current index does not point at the item the service
					// is on, that item is looked up in pl, first as an item and then by URL. For
					// example, a service on item "b.mp3" with pl ["a.mp3","b.mp3"] gives index 1.
					int si = svcPlaylist.currentIndex();
					if (si == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(si), service.getCurrentItem())) {
						AudioItem currentItem = service.getCurrentItem();
						if (currentItem != null) {
							si = pl.indexOf(currentItem);
							if (si == -1) {
								si = pl.indexOf(currentItem.url);
							}
						}
						else {
							si = -1;
						}
					}
					if (pl.isValidIndex(si)) {
						pl.setCurrentIndex(si);
					}
				}
				// The playback state is copied so saveListState and the adapter reflect what the
				// service is doing.
				pl.playbackState = service.getState();
			}
			// The service gets pl even when it had no playlist before.
			service.setPlaylist(pl);
			service.startIndex = 0;
		}
	}

	/**
	 * Polls the service's position once a second and reposts itself only while playing, so a pause
	 * or stop ends the loop. refreshPlaybackUi and the Playing broadcast start it again. It does
	 * nothing once service is null or seekBar has been cleared by onStop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (service == null) {
				return;
			}
			if (seekBar != null) {
				int p = service.getPosition();
				if (p != -1) {
					seekBar.setProgress(p);
					setCurrentTime(TimeFormat.format(p));
				}
				else {
					seekBar.setProgress(p);
					setCurrentTime("0:00");
				}
				if (service.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Handles the service's local broadcasts, but only while the service holds this playlist, so
	 * events about another list never touch these controls.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isCurrentTrackPlaying()) {
				return;
			}
			if ("com.mivorio.dev842139.app982428.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev842139.app982428.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
				// valueOf throws if STATE is missing or is not a PlaybackState name.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				switch (newState) {
					case Preparing:
						if (service != null) {
							setTrackTitle(service.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						resetTimeDisplay();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Playing does a full refresh, which also reinstalls the seek listener and
					// restarts progress polling.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTimeDisplay();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetTimeDisplay();
						// On stop the title is cleared, unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				// Every state change repaints the list so the row marking follows the service.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev842139.app982428.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app982428.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev842139.app982428.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev842139.app982428.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. A non-empty text arriving while
				// the service is stopped clears the title instead, unless the placeholder is
				// already showing.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (service != null && service.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev842139.app982428.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev842139.app982428.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev842139.app982428.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app982428.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev842139.app982428.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the manager's results. LOADED and EXPANDED both install the manager's current
	 * playlist, keep the stored modes over the file's, match it with the service and repaint.
	 * LOADED also saves and restores the pause blink, NOT_LOADED falls back to expansion, and an
	 * ERROR_EXPANDING status ends the progress indicator.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Playlist pl;
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, because it compares the service's list
				// with the previous local one.
				boolean useRemote = service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				pl = Audio541254_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncWithService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is saved back right away, so the file records the modes
					// applied above.
					savePlaylist();
					if (useRemote) {
						service.setPlaylist(playlist);
						service.startIndex = 0;
					}
					refreshPlaybackUi();
					if (service != null && isCurrentTrackPlaying()) {
						if (service.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean useRemote = service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				pl = Audio541254_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncWithService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (useRemote) {
						service.setPlaylist(playlist);
						service.startIndex = 0;
					}
				}
				// Progress stops even when the manager supplied no playlist.
				stopProgressAction();
			}
			else if ("com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the status name is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopProgressAction();
							break;
					}
				}
			}
		}
	}

	/**
	 * Walks the playlist off the UI thread and brings each cache entry in line with the file
	 * system and the service. It reports whether any entry changed, so onPostExecute repaints only
	 * when needed.
	 */
	final class CacheSyncTask
			extends AsyncTask
	{
		Audio541254 activity;

		@Override
		protected Object doInBackground(Object[] objects)
		{
			boolean dirty = false;
			// Runs only with both a playlist and a bound cache service; the branch with a service
			// also updates play states, the one without only checks files.
			if (!(activity.playlist == null || activity.cacheService == null)) {
				boolean shouldKeep = ConnectivityHelper.isCacheEnabled();
				boolean shouldDownloadQueued = ConnectivityHelper.shouldDownloadQueued();
				if (activity.service != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.service.getPlaylist());
					// When the service is on another playlist, currentItem is AudioItem.empty(),
					// and isCurrentItem is only acted on together with isCurrentPlaylist.
					AudioItem currentItem = isCurrentPlaylist ? activity.service.getCurrentItem() : AudioItem.empty();
					boolean isCurrentItem;
					int count = activity.playlist.size();
					// isCancelled is checked on every item, so cancel(true) from syncCache or
					// onStop ends the walk early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null) {
							continue;
						}
						String uri = ai.url;
						isCurrentItem = ai.isSameAs(currentItem);
						if (activity.cacheService.contains(uri)) {
							boolean changed = false;
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// A kept entry stays kept only while caching is enabled and its file
							// name is non-empty and exists on disk. A DOWNLOADED entry that passes
							// the same test becomes kept, and one that fails drops to NONE.
							if (cacheItem.keep) {
								boolean keep = shouldKeep &&
										activity.cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
								if (!keep) {
									// It's not valid anymore, so mark it as not kept.
									activity.cacheService.setCompleted(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean keep = shouldKeep &&
										activity.cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
								if (keep) {
									activity.cacheService.setCompleted(uri, true);
								}
								else {
									// It's no longer valid, so mark it as no longer downloaded.
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads start only when ConnectivityHelper allows it, and
							// only for remote non-live items.
							if (shouldDownloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
								if (ai.isRemote() && !ai.source.isLive()) {
									activity.cacheService.download(ai.url);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// An entry marked PLAYING or STREAMING that the service is not on
								// becomes STOPPED.
								if (!isCurrentPlaylist || !isCurrentItem) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							dirty = dirty || changed;
						}
						// The entry for the service's current item mirrors the service: STREAMING
						// or PLAYING while playing, PAUSED while paused, and unchanged otherwise.
						if (isCurrentPlaylist && isCurrentItem) {
							boolean changed = false;
							if (activity.service.isPlaying()) {
								if (activity.service.isStreaming()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.service.isPaused()) {
								activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
							dirty = dirty || changed;
						}
					}
				}
				else {
					// Without the playback service only the keep and DOWNLOADED checks run; play
					// states are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null) {
							continue;
						}
						String uri = ai.url;
						if (activity.cacheService.contains(uri)) {
							boolean changed = false;
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.keep) {
								boolean keep = shouldKeep &&
										activity.cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
								if (!keep) {
									// It's not valid anymore, so mark it as not kept.
									activity.cacheService.setCompleted(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean keep = shouldKeep &&
										activity.cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
								if (keep) {
									activity.cacheService.setCompleted(uri, true);
								}
								else {
									// It's no longer valid, so mark it as no longer downloaded.
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							dirty = dirty || changed;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cs = activity.cacheService;
			}
			return dirty;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Repaints only when the walk was not cancelled and reported a change.
			Boolean dirty = (Boolean)result;
			if (!isCancelled() && dirty && activity.recyclerView != null) {
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
