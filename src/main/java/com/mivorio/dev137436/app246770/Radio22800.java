/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * turns play, pause, stop and track choices into start intents for a bound AudioService. Results
 * come back as local broadcasts: AudioServiceReceiver updates the title, the time, the seek bar
 * and the play/pause buttons, and PlaylistManagerReceiver swaps in playlists that
 * Radio22800_PlaylistManager loads or expands off the screen. onStart binds the service and
 * registers the receivers, and onStop undoes both, so UI updates arrive only between those two
 * calls. Context-menu actions feed a permission chain (write-settings, then storage) that ends in
 * SetRingtoneService. A track-info flow moves from progress dialog 3 to info dialog 2 by way of
 * background tasks.
 */
package com.mivorio.dev137436.app246770;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import java.util.ArrayList;

/**
 * Serves as the click listener for its own player buttons and as both adapter callbacks, which is
 * why refreshList passes this activity to the PlaylistAdapter constructor twice besides the
 * context.
 */
public class Radio22800 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {

	private static boolean initialized = true;
	/**
	 * The value -1 means not yet resolved. onCreate fills it from ThemeResolver.getAccentColor, and
	 * both share paths pass it to ThemeResolver.getLabel to build the fallback "listening to"
	 * text.
	 */
	int accentColor = -1;
	/**
	 * Holds the request code (1 ringtone, 2 notification, 3 alarm) that is carried across the
	 * permission dialogs and the system write-settings screen. The value -1 means nothing is
	 * pending, and every way the chain can end resets it.
	 */
	private int pendingWriteRequest = -1;
	/**
	 * Holds the playlist position waiting on the same permission chain. onActivityResult resumes
	 * the chain only when both pending fields are not -1.
	 */
	private int pendingWritePosition = -1;
	/**
	 * Reassigned from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * A single Toast, created lazily by showToast and then reused with new text, so quick repeated
	 * mode toggles replace the message shown instead of queuing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Used as the tint for the play, pause and stop icons and as the colour of the title and time
	 * text. This starting value stays until applyThemeColors resolves a colour from the toolbar
	 * style or receives one from the toolbar swatch.
	 */
	private int themeTextColor = 0xDFFFFFFF;
	private int themeAccentColor = 0xDFFFFFFF;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects. playTrack and
	 * onStart read it to decide whether another bindService call is needed.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call. It stops onStart from binding a second time while a bind
	 * is still in flight, and onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	/**
	 * Stays null until serviceConnection delivers the service, and onDestroy clears it again.
	 * Every use is guarded, because broadcasts and clicks can arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Each of these flags controls two things: whether onTrackContextMenu adds the matching entry,
	 * and whether onContextItemSelected acts on it. The two checks must change together.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareIconShown = false;
	/**
	 * Flipped on every blinker tick. It decides whether that tick shows or hides the current-time
	 * text.
	 */
	private boolean blinkVisible = false;
	private final Handler mainHandler = new Handler();
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The display rotation read in onCreate. It stays -1 when no default display is available.
	 */
	private int displayRotation = -1;
	private TextView trackTitleView;
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton stopButton;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean playlistExpandable;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * A track index taken from the launching intent's AutoPlayTrack extra, or -1 for none.
	 * refreshList or onServiceConnected uses it once, whichever of them first finds both a
	 * playlist and a service, and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set, track 0 is played in place of a specific index.
	 */
	private boolean autoPlayPending;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner should be running but the menu item did not exist yet.
	 * onCreateOptionsMenu then calls showRefreshAction again. The value survives rotation through
	 * the saved state.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item at all. It is true only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	private TrackInfoHolder cacheLoadTask;
	private int playerContainerColor;

	/**
	 * The track-info fields below outlive a configuration change through onSaveInstanceState and
	 * the restore block in onCreate. fillTrackInfo fills them, and onPrepareDialog reads them for
	 * dialog 2.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	TrackInfoTask<?> trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * hasNewHtml compares a stream uri against this value. A live stream whose uri equals it skips
	 * the metadata fetch and gets empty track info straight away.
	 */
	volatile String lastBadHtml;

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and set back to false in every
	 * onPause.
	 */
	private boolean retainedInstance;

	/**
	 * Shared by all instances. isParentReachable uses it to test whether this screen can navigate
	 * to a parent.
	 */
	private static MivorioActivity.MivorioActivityHelper sHelper = new MivorioActivity.MivorioActivityHelper();

	// Makes the current time flash while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each run flips the time view between visible and invisible and inverts blinkVisible
			// ready for the next run. It does nothing until setTimeText has looked the view up.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Maps permission request codes to sound types: 1 becomes ringtone (1), 2 becomes notification
	 * (2), and 3 becomes alarm (4). For example, a grant for request 3 with pendingWritePosition 5
	 * calls setAsSound(5, 4). A cancelled request returns empty arrays and sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingWritePosition, 1);
				}
			}
			break;
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingWritePosition, 2);
				}
			}
			break;
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingWritePosition, 4);
				}
			}
			break;
			// Any other request code belongs to the base activity. The pending fields below are
			// still cleared for those codes too.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// always clear this
		pendingWriteRequest = -1;
		pendingWritePosition = -1;
	}

	/**
	 * Inflates the player controls, wires up the buttons and restores saved state. It then takes
	 * one of three playlist paths: wait for a busy manager, load a saved expandable playlist, or
	 * build a fixed playlist from resources at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio22800_activity_title);

		// Swaps the music_controls stub for the radio_controls layout. NO_ID makes the inflated
		// root keep the id set in its own layout, and the stub is hidden if inflation yields
		// nothing.
		final ViewStub playerStub = findViewById(R.id.music_controls);
		if (playerStub != null) {
			playerStub.setLayoutResource(R.layout.radio_controls);
			playerStub.setInflatedId(View.NO_ID);
			final View inflated = playerStub.inflate();
			if (inflated == null) {
				playerStub.setVisibility(View.GONE);
			}
		}
		// Each button lookup is null-checked, so a layout that lacks one of them still works.
		// updatePlayPauseButtons repeats the lookup later if a field is still null.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The recycler is not null-checked here, so the content layout must contain R.id.recycler.
		// refreshList, playTrack and the receivers all depend on it.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The -1 sentinel is replaced only once, with the theme default.
		if (accentColor == -1) {
			accentColor = ThemeResolver.getAccentColor(this);
		}

		boolean restoreState = false;

		// Restores the state written by onSaveInstanceState. A pending track item marks an
		// interrupted track-info request and lifts the age limit on the saved playlist further
		// down.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// This key must match the one written in onSaveInstanceState exactly, odd spelling
			// included.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoreState = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last title back on screen before any service broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// The value -1 means no auto-play. Otherwise the index is kept until both a playlist
			// and a bound service exist.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		// While the manager is already loading or expanding, no new request is started;
		// PlaylistManagerReceiver will deliver the result. Saved flags win on a restore. The
		// spinner is requested only for an expansion, because a plain load shows none.
		if (Radio22800_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Radio22800_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}

		} else {
			// An expandable playlist is fetched from the saved JSON file by the manager, and not
			// built here.
			playlistExpandable = Playlist.isExpandable(this);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Accept a saved playlist up to a day old, or any age when restoring the track info dialog.
				long ageStart = 0L;
				if (!showingTrackInfo && !restoreState) {
					// 1000 × 60 × 60 × 24 gives a limit of 86,400,000 ms. An age limit of 0 is
					// passed when the track-info dialog is being restored.
					ageStart = 1000L * 60L * 60L * 24L;   // 1 day
				}
				loadPlaylist(ageStart);

			} else {

				// The fixed path builds the playlist on the main thread from four parallel
				// string-array resources: files, titles, descriptions and types.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio22800/radio_playlist_0";
				builder.status = Playlist.PlaylistBuilder.BuilderStatus.RUNNING;

				final Resources res = getResources();
				final String[] trackFiles = res.getStringArray(R.array.Radio22800_track_files);
				final String[] trackTitles = res.getStringArray(R.array.Radio22800_track_titles);
				final String[] trackDescriptions = res.getStringArray(R.array.Radio22800_track_descriptions);
				final String[] trackTypes = res.getStringArray(R.array.Radio22800_track_types);

				final boolean haveTracks;
				builder.items = null;
				builder.status = Playlist.PlaylistBuilder.BuilderStatus.RUNNING;

				// All four arrays must exist and have the same length. For example, 3 files with
				// only 2 titles gives haveTracks false: the playlist is still built and marked
				// DONE, but with null items.
				if (trackFiles == null || trackTitles == null || trackDescriptions == null || trackTypes == null) {
					haveTracks = false;

				} else if (!(trackFiles.length == trackTitles.length &&
						trackFiles.length == trackDescriptions.length &&
						trackFiles.length == trackTypes.length)) {
					haveTracks = false;

				} else {
					haveTracks = true;
				}

				boolean cancelled = false;
				if (haveTracks) {
					// Entry i of each array describes the same track, so the arrays are walked
					// together with a single index.
					builder.items = new ArrayList<AudioItem>(trackFiles.length);
					for (int i = 0, end = trackFiles.length; i < end; i += 1) {

						if (builder.status == Playlist.PlaylistBuilder.BuilderStatus.CANCELLED) {
							cancelled = true;
							break;
						}
						// Each type string must exactly name an AudioItemType constant. Enum
						// valueOf throws IllegalArgumentException for anything else, which would
						// stop onCreate.
						final AudioItem.AudioItemType type = AudioItem.AudioItemType.valueOf(trackTypes[i]);
						final AudioItem.Builder itemBuilder = new AudioItem.Builder();
						itemBuilder.uri = trackFiles[i];
						itemBuilder.title = trackTitles[i];
						itemBuilder.description = trackDescriptions[i];
						itemBuilder.type = type;
						final AudioItem newItem = itemBuilder.build();
						builder.items.add(newItem);
					}
				}

				// The timestamp and the DONE status are set only when the loop was not cancelled.
				if (!cancelled) {
					builder.timestamp = System.currentTimeMillis();
					builder.status = Playlist.PlaylistBuilder.BuilderStatus.DONE;
				}
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playbackOrder = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				// Uses the same path and id as refreshPlaylist, so playlists built by either path
				// carry matching identifiers.
				builder.id = getClass().getName();

				playlist = builder.build();

				// Installs the adapter (or swaps in the list), restores the saved scroll position
				// and triggers auto-play if the service is already bound.
				refreshList();
			}
		}

		// Volume buttons control MUSIC stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, findViewById(R.id.contentAdLayout));

		// Records the current rotation.
		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Passing -1 tells applyThemeColors to resolve the text colour from the toolbar_theme
		// attribute, because no swatch colour exists yet.
		applyThemeColors(-1);
	}

	/**
	 * A titleColor of -1 means no swatch colour: the controls keep their background, and the body
	 * colour goes on to applyThemeColors, which treats -1 the same way.
	 */
	@Override
	protected void onToolbarSwatchReady(final int titleColor, final int bodyColor) {
		if (titleColor != -1) {
			playerContainerColor = titleColor;

			final LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(playerContainerColor);
			}
		}

		applyThemeColors(bodyColor);
	}

	/**
	 * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the
	 * service's playlist isSame this screen's, so playback started from another playlist never
	 * moves this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev137436.app246770.broadcast.STATE_CHANGED".equals(action)) {
				final String stateStr = intent.getStringExtra("com.mivorio.dev137436.app246770.extra.STATE");
				// The STATE extra must name a PlayerState constant, because valueOf throws on a
				// null or unknown name.
				switch (AudioService.PlayerState.valueOf(stateStr)) {
					// A new track is preparing: the service's now-playing text is shown, the pause
					// button appears, blinking stops, and the seek bar and time go back to zero.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
					}
					break;
					case Playing: {
						updateProgressUi();
						updatePlayPauseButtons(true);
						stopBlinking();
					}
					break;
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
					}
					break;
					// A stop resets progress. It blanks the title unless the title already shows
					// the no-track text, so a "no track" message survives.
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
					default:
						break;
				}

				// Redraws every row, because the state shown for each item depends on the service
				// state that just changed.
				final RecyclerView.Adapter notifier = recyclerView.getAdapter();
				if (notifier != null) {
					notifier.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev137436.app246770.broadcast.POSITION_CHANGED".equals(action)) {
				// Both branches format SEEK_POSITION with TimeFormatter. Only the first also moves
				// the seek bar, because the seek bar is looked up lazily and may still be null.
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.mivorio.dev137436.app246770.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setTimeText(TimeFormatter.format(newPosition));
				} else {
					final int seekPos = intent.getIntExtra("com.mivorio.dev137436.app246770.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.mivorio.dev137436.app246770.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app246770.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. A non-empty text that arrives while
				// the player is stopped is replaced with an empty string, unless the title already
				// reads no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
					// Keep last track displayed in a stopped player, and until a new track starts preparing.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev137436.app246770.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev137436.app246770.broadcast.ERROR".equals(action)) {
				// An error message takes over the title area. A null message leaves the title as
				// it is.
				final String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app246770.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to the playlist manager's results. Loaded and expanded playlists replace the current
	 * one, and the refresh spinner stops when an expansion finishes or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				final boolean restartPlayer;
				// restartPlayer is false when there is no service, or when the service holds a
				// non-null playlist that is not the same as ours. It is true when the service has
				// no playlist or is already playing ours, and in that case the new list is handed
				// over again below.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
					restartPlayer = false;
				} else {
					restartPlayer = true;
				}

				// Incoming playlists always get repeat OFF and the order from getPlaylistMode,
				// whatever was stored in the file.
				final Playlist.PlaybackOrder playbackOrder = getPlaylistMode();

				final Playlist thePlaylist = Radio22800_PlaylistManager.getCurrentPlaylist();
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = Playlist.RepeatMode.OFF;
					playlist.playbackOrder = playbackOrder;

					// Syncs with the service first, so its current track stays selected in the new
					// list, and only then redraws. savePlaylist then writes the loaded list back
					// through the manager.
					syncPlaylistWithService(playlist);
					refreshList();

					savePlaylist();

					// audioService cannot be null here, because restartPlayer is true only when
					// the service exists.
					if (restartPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateProgressUi();

					// A load can arrive while our playlist is paused. The blink is started again
					// so the paused look survives the swap.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}

			} else if ("com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// new playlist is being expanded right now
				refreshPlaylist();

			} else if ("com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				final boolean restartPlayer;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
					restartPlayer = false;
				} else {
					restartPlayer = true;
				}

				final Playlist.PlaybackOrder playbackOrder = getPlaylistMode();

				final Playlist thePlaylist = Radio22800_PlaylistManager.getCurrentPlaylist();
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = Playlist.RepeatMode.OFF;
					playlist.playbackOrder = playbackOrder;

					syncPlaylistWithService(playlist);
					refreshList();

					if (restartPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when the manager returned no playlist, so the spinner never keeps
				// running after an expansion ends.
				hideRefreshAction();
			} else if ("com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING stops the
				// spinner; every other error status leaves the UI as it is.
				final String statusStr = intent.getStringExtra("com.mivorio.dev137436.app246770.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
	 * Puts the given playlist into the audio service, keeping the service's current track selected
	 * when the new playlist is the one the service is already playing.
	 */
	private void syncPlaylistWithService(final Playlist newPlaylist) {
		// Does nothing until the service is bound and a new list exists. When the service already
		// holds a list, its current track and player state are carried into the new one before the
		// hand-over.
		if (audioService != null && newPlaylist != null) {
			final Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.ensureInitialized();

				final Playlist current = playlist;
				boolean sameSettings = true;
				// Identity is checked first. A different object counts as the same settings only
				// when all ten fields compare equal through ObjectUtils.equal, and a null current
				// list always counts as different.
				if (current != oldPlaylist) {
					if (current != null) {
						if (!ObjectUtils.equal(oldPlaylist.name, current.name)
								|| !ObjectUtils.equal(oldPlaylist.id, current.id)
								|| !ObjectUtils.equal(oldPlaylist.source, current.source)
								|| !ObjectUtils.equal(oldPlaylist.folder, current.folder)
								|| !ObjectUtils.equal(oldPlaylist.playbackOrder, current.playbackOrder)
								|| !ObjectUtils.equal(oldPlaylist.url, current.url)
								|| !ObjectUtils.equal(oldPlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(oldPlaylist.timestamp, current.timestamp)
								|| !ObjectUtils.equal(oldPlaylist.items, current.items)
								|| !ObjectUtils.equal(oldPlaylist.path, current.path)) {
							sameSettings = false;
						}
					} else {
						sameSettings = false;
					}
				}

				// With differing settings, a new list that is not the same playlist as the
				// service's causes an early return. The service then keeps its own list and its
				// player state is not copied.
				if (!sameSettings) {
					if (!oldPlaylist.isSame(newPlaylist)) {
						return;
					}

					// Same playlist: point to the service's current track in the new list, searching
					// first for an equal item, then for the same uri.
					int trackIndex = oldPlaylist.getCurrentIndex();
					// The service's own index is kept if it points at the item now playing.
					// Otherwise the index is found again in the new list.
					if (trackIndex == -1 || !AudioItem.areEqual(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem oldItem = audioService.getCurrentItem();
						trackIndex = -1;
						if (oldItem != null) {
							if (newPlaylist.items != null) {
								for (int j = 0, size = newPlaylist.items.size(); j < size; j++) {
									if (oldItem.equals(newPlaylist.items.get(j))) {
										trackIndex = j;
										break;
									}
								}
							}

							// The uri fallback ignores case and takes the first match. For
							// example, an old item "A.mp3" matches a new entry "a.mp3" at index 2,
							// giving trackIndex 2.
							if (trackIndex == -1) {
								final String oldUrl = oldItem.uri;
								if (newPlaylist.items != null && oldUrl != null) {
									for (int j = 0, size = newPlaylist.items.size(); j < size; j++) {
										if (oldUrl.equalsIgnoreCase(newPlaylist.items.get(j).uri)) {
											trackIndex = j;
											break;
										}
									}
								}
							}
						}
					}

					// When no match was found, trackIndex stays -1 and fails isValidIndex, so the
					// new list keeps whatever current index it already had.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The service's player state is copied onto the new list before the hand-over.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			// Reached whenever the service is bound: an empty service playlist, or matching
			// settings, leads straight to the hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Share is always shown when enabled and removed otherwise. refreshMenuItem is kept only for
	 * expandable playlists, because show/hideRefreshAction act only through that reference; a
	 * pending spinner request is replayed once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareIconShown) {
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only while needRefreshAction is true. When it is false the
		// stored reference is cleared, so spinner requests are only recorded as pending.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes handled=false to the base class's three-argument overload, which gets the last
		// say on the return value.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

			// The scroll position is saved before the list is replaced, so restoreScroll in
			// refreshList brings the user back to the same row.
			case R.id.refresh: {
				saveListState();
				refreshPlaylist();
				handled = true;
			}
			break;
			case R.id.share: {
				// Share text is built from the service's now-playing text when playback is active,
				// with the uri added for items that have a web link. Otherwise it comes from the
				// playlist's current item. An empty result falls back to "listening to" plus the
				// ThemeResolver label.
				String shareText = "";
				if (audioService != null && audioService.isActive()) {
					final String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackName);
					}

					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebLink()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}

				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						final AudioItem currentItem = playlist.getCurrentItem();
						shareText = buildNowPlayingText(currentItem);
					}
				}

				if (shareText.length() == 0) {
					final String label = ThemeResolver.getLabel(this, accentColor);
					shareText = getString(R.string.listening_to, label);
				}

				final Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);

				handled = true;
			}
			break;
			// Scrolls the list to the current track, or reports that there is none.
			case R.id.goto_current_track: {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					final String message = getString(R.string.no_current_track);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}

				handled = true;
			}
			break;
			// The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
			// these items.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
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
			// The stop item sends the service's stop action as a start intent. Stop uses no
			// bound-service call, so the service handles it in its own command path.
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}
		// Falls through to the base class for anything not handled here, such as the toolbar's
		// home item.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keeps the first fully visible row, plus the player state and current track, in this
	 * activity's private preferences. commit writes synchronously, so the values are on disk
	 * before onPause returns.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 for an empty list or when no row
			// is fully visible. In that case row 0 is stored.
			topItem = topItem == -1 ? 0 : topItem;

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topItem);
					if (playlist != null) {
						// playerState must be non-null here, because name() is called on it
						// directly.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reads back the row saved by saveListState, or 0 if none was saved, and jumps there without
	 * animation.
	 */
	private void restoreScroll() {
		int topItem = 0;
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			topItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topItem);
			}
		}
	}

	/**
	 * When the refresh item does not exist yet, the request is only recorded; onCreateOptionsMenu
	 * calls this again once the item is created.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressPending = false;

		} else {
			startProgressPending = true;
		}
	}

	/**
	 * Always clears the pending flag, so a spinner request made before the menu existed is dropped
	 * as well.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressPending = false;
	}

	/**
	 * Creates the adapter once and only swaps the playlist on later calls, keeping its listeners.
	 * It then restores the scroll position and uses up a pending auto-play if the service is
	 * bound.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Radio22800.this, this, this, playlist));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScroll();

		// Auto-play only starts a track when the player is stopped, or when it is paused on some
		// other playlist. For example, with the player paused on this same list, nothing starts
		// and autoPlayTrack is still cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !samePlaylist).
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;

			} else if (autoPlayPending) {
				final boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
	 * activity-private file used for the scroll position and track.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev137436.app246770.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Supplies the playback order given to playlists built in onCreate and refreshPlaylist and to
	 * those received from the playlist manager.
	 */
	private Playlist.PlaybackOrder getPlaylistMode() {
		final Playlist.PlaybackOrder playbackOrder;
		if (playlist != null) {
			playbackOrder = playlist.playbackOrder;
		} else {
			if (audioService != null) {
				playbackOrder = audioService.getPlaybackOrder();
			} else {
				playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}

	/**
	 * Applies the order to both the activity's list and the service's list, which can be different
	 * objects, then saves its name under PLAYLIST_MODE. A null or empty toastText, as the menu
	 * passes, keeps the change silent.
	 */
	private void setPlaylistMode(final Playlist.PlaybackOrder playbackOrder, final String toastText) {
		if (playlist != null) {
			playlist.playbackOrder = playbackOrder;
		}
		final Playlist pl = audioService != null ? audioService.getPlaylist() : null;
		if (pl != null) {
			pl.playbackOrder = playbackOrder;
		}
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Routes the change through audioService.setRepeatMode instead of editing the service's list
	 * directly. It also updates the local list and saves REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The current index is set before the item is read through the adapter, so the adapter and the
	 * service both see the new track. Nothing is sent when the adapter has no item at that index
	 * or the service is not bound.
	 */
	private void playTrack(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// Relies on refreshList having installed a PlaylistAdapter. A null adapter leaves item
		// null and the method does nothing more.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// Ignore local paused state. When a selection is made from the list, we want it to start playing
			audioService.playerType = 3;
			audioService.setLocalPaused(false);

			// TRACK_INDEX tells the service which entry of the list just handed over to play.
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app246770.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached view makes the next updateProgressUi call setTrackTitle with the
			// service's now-playing text.
			trackTitleView = null;

			// When not yet bound, binds with the same play intent and returns. onServiceConnected
			// then calls updateProgressUi.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateProgressUi();
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so onSaveInstanceState still saves
	 * the latest title.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		// The view is looked up lazily. onStop and playTrack clear the cached reference to force a
		// fresh lookup.
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Looks up the time view lazily and keeps it. The blinker and progressUpdater depend on this
	 * field once it is set.
	 */
	private void setTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Runs on every bind. It takes the service from the binder and syncs playlists, so that the
	 * service and this screen share one list object whenever they play the same playlist.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

			final ServiceBinder binder = (ServiceBinder) serviceBinder;
			// The binder must be a ServiceBinder, because the cast fails for any other IBinder.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updateProgressUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// An empty or missing service playlist is replaced with ours. If the service holds the
			// same playlist, its object is adopted here so the current index and the player state
			// are shared.
			if (playlist != null && audioService != null) {
				final Playlist asPlaylist = audioService.getPlaylist();
				if (asPlaylist == null || asPlaylist.size() == 0) {
					// Service playlist is empty, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setLocalPaused(false);

				} else if (playlist.isSame(asPlaylist)) {
					// From now on, playlist refers to the service's own object.
					playlist = asPlaylist;
					audioService.playerType = 3;
					audioService.setLocalPaused(false);

					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(asPlaylist);
					}
				}

				// A specific auto-play track wins over the generic pending flag, and both are
				// cleared so auto-play fires only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared: audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service connects, the default cache file is opened and then this screen's own
	 * cache file is merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

			final ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// Switch to the default cache file, saving the one currently open.
			final AudioCacheService defaultCacheService = audioCacheService;
			final String defaultFilename = "audio_cache.dat";
			if (defaultFilename.length() > 0) {
				if (defaultCacheService.cacheMap != null) {
					if (!defaultFilename.equals(defaultCacheService.currentFilename)) {
						// With nothing open, the default file is loaded directly. Otherwise the
						// open file is saved and unloaded first, so its state is written out
						// before the switch.
						if (defaultCacheService.currentFilename == null || defaultCacheService.currentFilename.length() <= 0) {
							defaultCacheService.switchToCache(defaultFilename, true);
						} else {
							defaultCacheService.saveCache(defaultCacheService.currentFilename);
							// the saved map stays published under its name: the saver reads it from there
							defaultCacheService.switchToCache(defaultFilename, false);
						}
					}
				} else {
					defaultCacheService.switchToCache(defaultFilename, false);
				}
			}

			// Merge this activity's cache file into the open one, unless it was not found before.
			final AudioCacheService cacheService = Radio22800.this.audioCacheService;
			final String extraFilename = "Radio22800_cache.dat";
			boolean failedToLoad = false;
			if (extraFilename.length() > 0) {
				// The notfound_ flag in AudioCacheService's preferences marks a file already found
				// missing, so the merge is skipped from then on instead of failing each time.
				final SharedPreferences prefs = cacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					failedToLoad = prefs.getBoolean("notfound_" + extraFilename, false);
				}
				// AudioCacheLoader receives the file name and MERGE_AND_DELETE=true. It is not
				// started when that file is already the service's open file.
				if (!failedToLoad && !extraFilename.equals(cacheService.currentFilename)) {
					Intent loaderIntent = new Intent(cacheService, AudioCacheLoader.class);
					loaderIntent.putExtra("com.mivorio.dev137436.app246770.extra.FILENAME", extraFilename);
					loaderIntent.putExtra("com.mivorio.dev137436.app246770.extra.MERGE_AND_DELETE", true);
					cacheService.startService(loaderIntent);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoadTask = null;
		}
	};

	/**
	 * True only when both the service and the playlist exist and isSame says they match. Most UI
	 * updates depend on this check.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean returnVal = false;
		if (audioService != null && playlist != null) {
			returnVal = playlist.isSame(audioService.getPlaylist());
		}
		return returnVal;
	}

	/**
	 * Asks the playlist manager to expand the playlist again from the track resources.
	 */
	private void refreshPlaylist() {

		final Intent intent = new Intent("com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio22800_PlaylistManager.class);

		// Registers an item-less playlist with the same path and id as onCreate's fixed build, so
		// that the manager fills in the tracks.
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.path = "Radio22800/radio_playlist_0";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playbackOrder = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		final Playlist thePlaylist = builder.build();
		// The current playlist must be registered before startService, because the manager reads
		// it when handling EXPAND.
		Radio22800_PlaylistManager.setCurrentPlaylist(thePlaylist);

		intent.putExtra("com.mivorio.dev137436.app246770.PlaylistManager.extra.FILES_RES_ID", R.array.Radio22800_track_files);
		intent.putExtra("com.mivorio.dev137436.app246770.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio22800_track_titles);
		intent.putExtra("com.mivorio.dev137436.app246770.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio22800_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app246770.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio22800_track_types);

		intent.putExtra("com.mivorio.dev137436.app246770.PlaylistManager.extra.FILENAME", "Radio22800_playlist.json");
		// SAVE_AFTER_EXPANDING asks the manager to write the expanded playlist to the same JSON
		// file that loadPlaylist reads.
		intent.putExtra("com.mivorio.dev137436.app246770.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
		// PlaylistManagerReceiver.
		showRefreshAction();
	}

	/**
	 * Ignores null or empty text. The single Toast is created with empty text and then given the
	 * real text each time.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A bodyColor of -1 resolves the colour from the toolbar_theme style. If that attribute is
	 * missing, themeTextColor keeps its current value. themeAccentColor is derived from the same
	 * style, with themeTextColor as the fallback.
	 */
	private void applyThemeColors(int bodyColor) {
		if (bodyColor == -1) {
			final int titleTextResId = ScreenUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (titleTextResId != 0) {
				bodyColor = ScreenUtils.getTitleColor(ScreenUtils.getStyle(this, titleTextResId));
				themeTextColor = bodyColor;
			}
		} else {
			themeTextColor = bodyColor;
		}
		// The accent starts equal to the text colour and is replaced only when the style attribute
		// resolves.
		this.themeAccentColor = themeTextColor;
		final int bodyTextResId = ScreenUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (bodyTextResId != 0) {
			this.themeAccentColor = ScreenUtils.getBodyColor(ScreenUtils.getStyle(this, bodyTextResId), themeTextColor);
		}

		// SRC_IN tints the icons to a single flat colour, whatever colours the drawables have.
		final ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackText = findViewById(R.id.track_title);
		if (trackText != null) {
			trackText.setTextColor(themeTextColor);
		}
		final TextView timeText = findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(themeTextColor);
		}
		final ImageView stopIcon = findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid position, not a live
	 * stream, and telephony for ringtones. The first check that fails shows its toast. whatSound
	 * is 1, 2 or 4, and soundTypeName throws on any other value.
	 */
	private void setAsSound(final int pos, final int whatSound) {

		if (!isStorageMounted()) {
			final String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(whatSound));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			final String message = getString(R.string.error_no_playlist);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} else {
			AudioItem setItem = null;

			// An out-of-range position leaves setItem null and shows the could-not-get-item
			// message.
			if (playlist.isValidIndex(pos)) {
				setItem = playlist.getItem(pos);
			}

			if (setItem == null) {
				final String message = getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();

			} else if (setItem.type.isLiveStream()) {
				final String message =
						getString(R.string.unable_to_set_live_stream, soundTypeName(whatSound));
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			} else if (!hasTelephony() && whatSound == 1) {
				// Only ringtones (type 1) need telephony. Notification and alarm sounds pass this
				// check on devices without a phone.
				final String message = getString(R.string.unable_to_set_ringtone_on_wifi);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			} else {
				// SetRingtoneService receives the item, the playlist folder and the sound type.
				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev137436.app246770.SetRingtoneService.AUDIO_ITEM", setItem);
				intent.putExtra("com.mivorio.dev137436.app246770.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev137436.app246770.SetRingtoneService.RINGTONE_TYPE", whatSound);

				// Set for alarm (4), notification (2) or ringtone (1)
				startService(intent);
			}
		}
	}

	/**
	 * Treats a missing TelephonyManager as having telephony. Only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = true;
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * Always true before Android M, where no runtime write-settings grant exists.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Only a fully mounted state passes. A read-only mount fails here, although CacheSyncTask
	 * accepts it for reading.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Stores the request first, because the grant may come back asynchronously through
	 * onRequestPermissionsResult, which reads pendingWritePosition. When the permission is already
	 * held, the same 1→1, 2→2, 3→4 mapping runs at once and the pending fields are cleared.
	 */
	private void checkStoragePermissionAndSet(final int requestCode, final int position) {
		// Stored because we come back here after requesting the write permission from the user
		pendingWriteRequest = requestCode;
		pendingWritePosition = position;
		if ((ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				final String message = getString(R.string.file_save_permission_request);
				// On the positive button, the request is made with pendingWriteRequest as the
				// request code. Any other option, or a cancel, abandons the request by clearing
				// both pending fields.
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int option) {
						switch (option) {
							case Dialog.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio22800.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingWriteRequest);
							}
							break;
							case Dialog.BUTTON_NEGATIVE: {
								pendingWriteRequest = -1;
								pendingWritePosition = -1;
							}
							break;
							default: {
								pendingWriteRequest = -1;
								pendingWritePosition = -1;
							}
							break;
						}
					}
				};
				showPermissionDialog(message, listener,
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingWriteRequest = -1;
								pendingWritePosition = -1;
							}
						});

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Radio22800.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {

			// Request code 3 maps to sound type 4. For example, an alarm chosen on track 2 ends as
			// setAsSound(2, 4).
			switch (requestCode) {
				case 1: {
					setAsSound(position, 1);
				}
				break;
				case 2: {
					setAsSound(position, 2);
				}
				break;
				case 3: {
					setAsSound(position, 4);
				}
				break;
			}

			// always clear this
			pendingWriteRequest = -1;
			pendingWritePosition = -1;
		}
	}

	/**
	 * Stores the request first, because the system settings screen returns through
	 * onActivityResult with request code 50, which then continues to the storage check.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {

		// Stored because we come back here after the user grants the write settings permission
		pendingWriteRequest = requestCode;
		pendingWritePosition = position;
		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int option) {

				switch (option) {
					case Dialog.BUTTON_POSITIVE: {
						// Opens this app's own entry in the system write-settings screen. The
						// result comes back as request 50.
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app246770"));
						startActivityForResult(intent, 50);
					}
					break;
					case Dialog.BUTTON_NEGATIVE: {
						pendingWriteRequest = -1;
						pendingWritePosition = -1;
					}
					break;
					default: {
						pendingWriteRequest = -1;
						pendingWritePosition = -1;
					}
					break;
				}
			}
		};

		showPermissionDialog(message, listener,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingWriteRequest = -1;
						pendingWritePosition = -1;
					}
				});
	}

	/**
	 * The listener's switch on the option code chooses between going ahead and clearing the
	 * pending fields. The cancel listener clears them too.
	 */
	private void showPermissionDialog(final String message,
	                                  final DialogInterface.OnClickListener listener,
	                                  final DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Maps sound types to display strings. Only 1, 2 and 4 are valid: passing request code 3
	 * instead of type 4 would throw IllegalArgumentException.
	 */
	private String soundTypeName(final int whichSound) {
		final int resourceId;
		switch (whichSound) {
			case 1:
				resourceId = R.string.ringtone;
				break;
			case 2:
				resourceId = R.string.notification_sound;
				break;
			case 4:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + whichSound);
		}
		return getString(resourceId);
	}

	/**
	 * The result code is ignored: the permission is read directly from canWriteSettings, so the
	 * check reflects the current setting however the screen was left.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// A successful grant continues straight into the storage-permission step with the same
			// request and position.
			if (canWriteSettings()) {
				if (pendingWriteRequest != -1 && pendingWritePosition != -1) {
					checkStoragePermissionAndSet(pendingWriteRequest, pendingWritePosition);
				}
			} else {
				pendingWriteRequest = -1;
				pendingWritePosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Writes the keys that onCreate reads back. The names must match on both sides, and the
	 * dialog's scroll offset is captured only while the track-info dialog is open.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view, so it is only current while dialog
		// 2 is showing.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scroller = trackInfoView.findViewById(R.id.scrollview);
				if (scroller != null) {
					trackInfoScrollY = scroller.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// These three flags restore the menu and spinner state after a configuration change.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Supplies the audio_main layout that holds the stub, the recycler and the ad container.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Reloads the ad into the same container used in onCreate.
		final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);
	}

	/**
	 * Cancels any running track-info task and drops the service reference before the base class
	 * tears down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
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
	protected boolean isParentReachable() {
		// Tests reachability against the "material" key using the shared static helper.
		return sHelper.canReachParent(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The playlist is registered with the manager before SAVE starts, because the manager saves
	 * whatever it holds as current.
	 */
	private void savePlaylist() {

		final Intent intent = new Intent("com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.action.SAVE", null, this,
				Radio22800_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev137436.app246770.PlaylistManager.extra.FILENAME", "Radio22800_playlist.json");

		// The manager's current playlist is replaced with this screen's list.
		Radio22800_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * The manager is told the JSON file name and a maximum age in milliseconds. Its reply arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {

		final Intent intent = new Intent("com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.action.LOAD", null, this,
				Radio22800_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev137436.app246770.PlaylistManager.extra.FILENAME", "Radio22800_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app246770.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Only expandable playlists react on restart. EXPANDED triggers a fresh expansion, SAVED
	 * reloads a file up to 86,400,000 ms old, and any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();

			// readStatus gives the manager's last recorded state for this playlist.
			PlaylistStatus status = Radio22800_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60L * 60L * 24L);   // 1 day
			}
		}
	}

	/**
	 * Binds the service and registers the three receivers. Each receiver is created only while its
	 * field is null, so calling onStart again never registers twice. The closing updateProgressUi
	 * does nothing until the service is bound.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and PLAYER_TYPE 3. The serviceBinding flag stops a second
		// bind while the first is still pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			final Intent playIntent = new Intent("com.mivorio.dev137436.app246770.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev137436.app246770.extra.PLAYER_TYPE", 3);
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// All three filters add CATEGORY_DEFAULT, so the broadcasters' intents must match on
		// action and on that category.
		if (audioReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app246770.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app246770.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app246770.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app246770.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app246770.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app246770.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev137436.app246770.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Redraws the progress from the service if it is already bound, for example after a
		// restart that kept the binding.
		updateProgressUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Undoes onStart: saves an expandable playlist if the manager is idle, cancels the cache sync,
	 * unbinds, and unregisters every receiver, so no broadcast reaches a stopped screen.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skips the save while the manager is saving or expanding.
		if (playlistExpandable && !Radio22800_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both flags are cleared, so the next onStart binds again. A bind still in flight, or one
		// whose service disconnected, is released too.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// clear text
		trackTitleView = null;

		// The progress loop stops with the screen; onStart posts it again while playing.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// Dropping the cached views makes the next use look them up again. With seekBar null,
		// progressUpdater posts on the time view.
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Marks this instance as being retained across a configuration change. onPause clears the mark
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the list position on every pause, so restoreScroll can return to it after a reload or
	 * a restart.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();
		retainedInstance = false;
	}

	/**
	 * Updates only while the service plays this playlist. It shows the time or 0:00, starts the
	 * one-second progress loop while playing, and sets the play/pause buttons.
	 */
	private void updateProgressUi() {

		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {

				// The title is taken from the service only when no view is cached. playTrack and
				// onStop clear the cache, so a new track refreshes its title here.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				final int position = audioService.getCurrentPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				// The first progress tick is posted one second out, and progressUpdater then
				// reposts itself.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}

			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Each run reads the service position, shows it, and reposts itself after 1000 ms while the
	 * service is playing. The loop stops on the first run after playback stops. A position of -1
	 * shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// With a known seek bar, the tick moves the seek bar too and reposts through it.
			// Otherwise it reposts through the time view.
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					final int position = audioService.getCurrentPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The seek bar is looked up lazily. Stopped playback returns both it and the time text to
	 * zero.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * The running flag keeps a second call from posting the blink runnable twice.
	 */
	private void startBlinking() {
		if (blinker != null) {
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.runnable, blinker.delay);
				blinker.running = true;
			}
		}
	}

	/**
	 * Does nothing until the time view is known. Otherwise it cancels pending blinks and leaves
	 * the time visible, so a stop never strands it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing and the service
	 * plays this playlist, so playback from another playlist shows play here.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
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
	 * Play hands our playlist and its current index to the service. Previous and next go to the
	 * service only when it plays this playlist; otherwise they just move the local selection and
	 * redraw. The shuffle indicator toggles the order with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();

			if (viewId == R.id.play) {

				// The playlist is handed over before the play intent, so TRACK_INDEX refers to
				// this list.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// A null playlist sends index 0.
					final int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev137436.app246770.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev137436.app246770.extra.PLAYER_TYPE", 3);
					startService(intent);
				}

			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (viewId == R.id.prev) {
				// isPlayingThisPlaylist guarantees audioService is non-null inside this branch.
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);

				} else if (playlist != null) {
					playlist.previous();

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					final String message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}

			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);

				} else if (playlist != null) {
					playlist.next(Playlist.TriggerType.MANUAL);

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					final String message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}

			} else if (viewId == R.id.indicator_shuffle) {
				// SEQUENTIAL switches to SHUFFLE and anything else switches back, each with a
				// toast.
				if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					final String toast = getString(R.string.audio_shuffle_is_on);
					setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, toast);
				} else {
					final String toast = getString(R.string.audio_shuffle_is_off);
					setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, toast);
				}

			} else if (viewId == R.id.indicator_repeat) {
				// Cycle through the repeat modes
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF: {
						final String toast = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toast);
					}
					break;
					case ONE_TRACK: {
						final String toast = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toast);
					}
					break;
					case ALL_TRACKS: {
						final String toast = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, toast);
					}
					break;
					default:
						break;
				}

			}
		}
	}

	/**
	 * Negative positions are ignored. Any other position is passed to playTrack, which ignores
	 * indexes the adapter has no item for.
	 */
	@Override
	public final void onTrackClick(final int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
	}

	/**
	 * The menu group encodes the action and the item id carries the track index;
	 * onContextItemSelected decodes both. Groups: 6 track info, 1 ringtone (only with telephony),
	 * 2 notification, 3 alarm, 4 share.
	 */
	@Override
	public final void onTrackContextMenu(final ContextMenu menu, final int trackIndex) {

		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			final AudioItem setItem = playlist.getItem(trackIndex);
			if (setItem != null) {
				menu.setHeaderTitle(setItem.title);
				// Track info is offered only when the index resolves to an item, which also gives
				// the header its title.
				int group = 6;
				menu.add(group, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone requires both the flag and telephony. onContextItemSelected checks only the
			// flag, and setAsSound repeats the telephony test.
			if (ringtoneAllowed && hasTelephony()) {
				int group = 1;
				menu.add(group, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				int group = 2;
				menu.add(group, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				int group = 3;
				menu.add(group, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				int group = 4;
				menu.add(group, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track position put there by onTrackContextMenu, so -1, or any group not
	 * listed, goes to the base class. Each handled group returns true even if its guards stopped
	 * it from acting.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();

		// An item id of -1 goes straight to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		final int position = itemId;

		// Groups 11 to 19 have no entry in onTrackContextMenu. Items in those groups reach this
		// switch only when added to the menu elsewhere.
		switch (item.getGroupId()) {
			// With write-settings already granted, the chain starts at the storage check.
			// Otherwise the write-settings screen comes first and onActivityResult resumes the
			// chain.
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
			}
			break;
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
			}
			break;
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
			}
			break;
			// Builds share text from the chosen item, or falls back to the labelled "listening to"
			// text. A missing playlist or item shows a toast instead.
			case 4: {
				if (shareAllowed) {

					Intent shareIntent = null;

					if (playlist == null) {
						final String message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();

					} else {
						// A position that does not resolve to an item shows the could-not-get-item
						// toast and sends no share intent.
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem == null) {
							final String message = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();

						} else {
							String shareText = buildNowPlayingText(audioItem);

							if (shareText.length() == 0) {
								final String label = ThemeResolver.getLabel(this, accentColor);
								shareText = getString(R.string.listening_to, label);
							}

							shareIntent = new Intent();
							shareIntent.setAction(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
			}
			break;
			// Stores the item and opens progress dialog 3. onPrepareDialog for id 3 starts the
			// actual fetch.
			case 6: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
			}
			break;
			case 11: {
				// download, then play when the download is done
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// Each PendingIntent takes its own code from RequestCodes.next, so the
						// load intent and the play intent never replace each other.
						final int requestCode = RequestCodes.next();
						final Playlist currentPlaylist = playlist;
						final String title = audioItem.title;

						final Intent playIntent = new Intent("com.mivorio.dev137436.app246770.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev137436.app246770.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev137436.app246770.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev137436.app246770.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev137436.app246770.extra.PLAYLIST_MANAGER_PREFIX",
								Radio22800_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev137436.app246770.extra.TITLE", title);
						}
						// The play intent carries the playlist id, the manager prefix and a
						// service PendingIntent that loads the saved JSON playlist.
						final Intent loadIntent = Radio22800_PlaylistManager.createLoadIntent(this, "Radio22800_playlist.json");
						playIntent.putExtra("com.mivorio.dev137436.app246770.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoplayIntent != null) {
							// The download goes to the bound cache service, or to a DOWNLOAD start
							// intent when it is not bound. Either way, the autoplay PendingIntent
							// goes with the download.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
							} else {
								final Intent intent = new Intent("com.mivorio.dev137436.app246770.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app246770.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev137436.app246770.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev137436.app246770.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
			// Downloads only downloadable items that are not live streams. It calls the bound
			// cache service directly, or sends a DOWNLOAD intent with AUTOPLAY false.
			case 12: {
				//download
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {

						// Without a bound cache service, the request goes through a start intent
						// to AudioCacheService.
						if (audioCacheService == null) {
							final Intent intent = new Intent("com.mivorio.dev137436.app246770.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.mivorio.dev137436.app246770.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev137436.app246770.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.downloadItem(audioItem.uri);
						}
					}
				}
			}
			break;
			case 13: {
				// cancel a queued or running download
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						final AudioCacheService cacheService = audioCacheService;
						final String uri = audioItem.uri;
						// Cancelling needs the bound cache service, because the cache state is
						// read from its in-memory cache.
						if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
							final CacheItem.CacheState state = cacheService.cacheMap.getState(uri);
							// Only queued or downloading items are cancelled. FileDownloader
							// receives the uri, the current time and the name of the open cache
							// file.
							if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
								final Intent intent = new Intent("com.mivorio.dev137436.app246770.FileDownloader.action.CANCEL",
										null, cacheService.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.mivorio.dev137436.app246770.extra.FROM_URI", uri);
								intent.putExtra("com.mivorio.dev137436.app246770.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.mivorio.dev137436.app246770.extra.AUDIO_CACHE_FILENAME",
										cacheService.currentFilename);
								cacheService.startService(intent);
							}
						}
					}
				}
			}
			break;
			// Deletes the cached copy, either through the bound service or through a DELETE start
			// intent.
			case 19: {
				//delete
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {

						if (audioCacheService == null) {
							final Intent intent = new Intent("com.mivorio.dev137436.app246770.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.mivorio.dev137436.app246770.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
			}
			break;
			// Both groups start the track through the same playTrack path used for a tap.
			case 14:
			case 15: {
				//play now
				playTrack(position);
			}
			break;
			// Pauses only when the position is the current track of the playlist the service is
			// playing.
			case 16: {
				//pause
				if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					audioService.playerType = 3;
					audioService.setLocalPaused(false);

					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			case 17: {
				//stop
				if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					audioService.playerType = 3;
					audioService.setLocalPaused(false);

					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			// Stops playback directly with stopPlayback, not an intent, and resets the item's
			// saved progress to 0. A track that is not current only has its progress reset.
			case 18: {
				// stop the track if current and reset its cache progress
				if (audioService != null && playlist != null) {
					boolean doRefresh = false;

					// stopPlayback is used only when this position is the service's current track.
					// Otherwise playback goes on.
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.playerType = 3;
						audioService.setLocalPaused(false);

						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemPath(position), 0);
						}
						doRefresh = true;

					} else if (audioCacheService != null) {
						// The progress reset needs the bound cache service. Without it nothing
						// changes and the rows are not redrawn.
						audioCacheService.setItemProgress(playlist.getItemPath(position), 0);
						doRefresh = true;
					}
					if (doRefresh) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			default: {

				return super.onContextItemSelected(item);
			}
		}

		// Every listed group returns true, including cases where a guard prevented any action.
		return true;
	}

	/**
	 * Builds a "title (album, artist, year)" string, leaving out empty parts, and adds the uri for
	 * items with a web link. For example, title "Song", artist "Band" and year "1999" give "Song
	 * (Band, 1999)". The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String shareText = "";

		// A null item, or one with no title and no uri, leaves the text empty before it is
		// wrapped.
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;

				// The parentheses are added only when at least one of album, artist or year is
				// non-empty.
				final boolean detailsFound = (album != null && album.length() > 0) ||
						(artist != null && artist.length() > 0) ||
						(year != null && year.length() > 0);

				String itemTitle = item.title;

				// When an album is present, artist and year follow it. When there is no album, the
				// artist leads, and the year stands alone only when it is the only detail.
				if (detailsFound) {

					itemTitle += " (";
					if (album != null && album.length() > 0) {
						itemTitle = itemTitle + album;
						if (artist != null && artist.length() > 0) {
							itemTitle += ", " + artist;
						}
						if (year != null && year.length() > 0) {
							itemTitle += ", " + year;
						}

					} else if (artist != null && artist.length() > 0) {
						itemTitle = itemTitle + artist;
						if (year != null && year.length() > 0) {
							itemTitle += ", " + year;
						}

					} else if (year != null && year.length() > 0) {
						itemTitle = itemTitle + year;
					}
					itemTitle = itemTitle + ")";
				}

				// The uri is added only for items with a web link.
				if (item.hasWebLink()) {
					// Add a space before the link, unless there is no title
					if (itemTitle.length() > 0) {
						itemTitle = itemTitle + " ";
					}
					itemTitle += item.uri;
				}

				shareText = itemTitle;
			} else if (item.uri != null && item.uri.length() > 0) {
				// With no title, the uri alone is used.
				shareText = item.uri;
			}
		}

		// Every non-null result passes through listening_to, including the empty case.
		shareText = getString(R.string.listening_to, shareText);
		return shareText;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio22800_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Dialog 2 shows the track info and dialog 3 is the progress dialog shown during the fetch.
	 * Dialog 2 keeps its inflated view in trackInfoView, so that onPrepareDialog and
	 * onSaveInstanceState can reach it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
			case 2: {
				// A new view is inflated each time the dialog is created, replacing any earlier
				// trackInfoView.
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								// Dismissing or cancelling clears showingTrackInfo, so the dialog
								// is not treated as open when state is saved.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			break;
			case 3: {
				// The progress dialog is indeterminate, because none of the fetch tasks report
				// progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
				final String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// A cancel removes dialog 3 only when a task was running, so the
								// next showDialog(3) builds it again and runs onPrepareDialog.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackItem = null;

									removeDialog(3);
								}
							}
						});
				dialog = progressDialog;
			}
			break;
			default: {
				dialog = super.onCreateDialog(id);
			}
			break;
		}
		return dialog;
	}

	/**
	 * Id 2 fills the info view from the trackInfo fields. Id 3 starts the background fetch suited
	 * to the pending item.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Each of the five sections (artist, album, year, server, description) shows its
				// heading, divider and text only when its value is non-empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {

						// An empty or null title shows the track_has_no_title string.
						final CharSequence text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title);
						textView.setText(text);
					}

					final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					// With no artist text, the heading, the divider and the text are all hidden
					// together.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}

					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					final View albumLineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}

					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					final View yearLineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}

					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}

					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					final View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
					final View descLineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descHeadingView != null) {
							descHeadingView.setVisibility(View.VISIBLE);
						}
						if (descLineView != null) {
							descLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the saved scroll position once laid out
							final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								scroller.post(
										new Runnable() {
											@Override
											public void run() {
												scroller.scrollTo(0, trackInfoScrollY);
											}
										});
							}
						}
					} else {
						if (descHeadingView != null) {
							descHeadingView.setVisibility(View.GONE);
						}
						if (descLineView != null) {
							descLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

			}
			break;
			// Starts the fetch for the pending item. Every path ends either in showTrackInfo or in
			// a main-handler post, so dialog 3 never waits forever.
			case 3: {
				final AudioItem item = pendingTrackItem;
				if (item != null) {

					// Live streams get server metadata. Other items get artwork from an asset or
					// HTML info from their uri.
					if (item.type.isLiveStream()) {

						// A stream whose uri equals lastBadHtml skips the network and gets
						// TrackInfo.empty() straight away.
						if (hasNewHtml(item.uri)) {

							pendingTrackItem = item;
							// The listener is built from the activity and the item, and the task
							// is kept in trackInfoTask so that a cancel or onDestroy can stop it.
							final StreamInfoListener listener = new StreamInfoListener(this, item);

							final MetadataFetchTask task = new MetadataFetchTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);

						} else {
							showTrackInfo(item, TrackInfo.empty());

						}
					} else {

						pendingTrackItem = item;
						final ItemInfoListener listener = new ItemInfoListener(this, item);

						// Assets are opened as file descriptors on the main thread. Only the
						// reading happens in ArtworkTask.
						if (item.isAsset()) {
							final ArtworkTask task = new ArtworkTask(listener);
							trackInfoTask = task;

							try {
								final String itemPath = item.uri;
								final String folder = playlist.folder;

								// The asset path joins folder and uri. For example, folder "music"
								// and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses
								// the uri alone.
								final String assetPath = folder != null && !"".equals(folder)
										? folder + "/" + itemPath : itemPath;

								task.execute(getAssets().openFd(assetPath));

							} catch (IOException e) {
								// A missing asset clears the pending task and item, then posts a
								// ShowEmptyTrackInfo built from this activity and the item.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (mainHandler != null) {
									mainHandler.post(new ShowEmptyTrackInfo(this, item));
								}
							}

						} else {
							// Items that are neither live streams nor assets are read from their
							// uri by HtmlInfoTask.
							final HtmlInfoTask task = new HtmlInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}

				} else {
					// With no pending item, a RemoveProgressDialog is posted to the main handler.
					if (mainHandler != null) {
						mainHandler.post(new RemoveProgressDialog(this));
					}
				}
			}
			break;
			default:
				break;
		}
	}

	/**
	 * A null url returns false. Any other url returns true unless it equals lastBadHtml.
	 */
	private boolean hasNewHtml(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and the cached file at that
	 * path exists on disk.
	 */
	private boolean isCachedFileAvailable(final String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(path).exists();
	}

	/**
	 * Clears the pending task and item at once. The dialog swap is posted to the main handler:
	 * dialog 3 is removed, the fields are filled, the scroll goes back to the top, and dialog 2 is
	 * shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info) {

		trackInfoTask = null;
		pendingTrackItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {

					// removeDialog discards dialog 3 instead of keeping it cached, so the next
					// request creates it afresh.
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields. A real TrackInfo adds the server title and five lines of server
	 * statistics. Artist, album and year are always cleared, so those sections stay hidden.
	 */
	private void fillTrackInfo(final AudioItem item, final TrackInfo info) {
		final String serverText;
		// TrackInfo.empty() is recognised by identity, so only the shared empty instance counts as
		// having no info.
		if (info != null && info != TrackInfo.empty()) {
			final String newline = System.getProperty("line.separator");

			// A non-empty server title goes under the item title after a blank line.
			if (info.getServerTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + info.getServerTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// A status of 0 reads as offline; any other value reads as online.
			int statusId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

			// The server text has five lines: status, current and unique listeners, peak, maximum,
			// and bitrate.
			serverText = getString(statusId) + newline +
					getString(R.string.metadata_current_listeners, info.currentListeners,
							info.uniqueListeners) + newline +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
					getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			serverText = "";
		}

		// serverText feeds the shoutcast section and is empty when there is no info, which hides
		// that section.
		trackInfoShoutcast = serverText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Brings the cache state of each playlist item in line with the stored files and the player.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be assigned before execute, because doInBackground reads the activity's playlist
		 * and services through this field on the background thread.
		 */
		Radio22800 activity;

		/**
		 * Returns Boolean.TRUE when any cache flag or state was changed, so that onPostExecute
		 * knows to redraw. The loop checks isCancelled on each item.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				final String externalStorageState = Environment.getExternalStorageState();
				// Read-only storage counts as readable here.
				final boolean storageReadable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
				// Queued downloads start only when DownloadPolicy allows it.
				final boolean canDownload = DownloadPolicy.canDownload();
				if (activity.audioService != null) {
					final boolean samePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					final AudioItem currentItem;
					// When the service plays another playlist, AudioItem.empty() is used in place
					// of the current item, and samePlaylist being false keeps the current-track
					// branch from running.
					if (samePlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					final int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						final AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem != null) {
							final String uri = playlistItem.uri;
							final boolean isCurrent;
							// Uris are normalised and compared ignoring case, so two spellings of
							// the same location still mark the item as current.
							if (currentItem != null && playlistItem.uri != null && currentItem.uri != null) {
								isCurrent = AudioItem.normalizeUri(playlistItem.uri)
										.equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
							} else {
								isCurrent = false;
							}
							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A saved item whose file is missing, or whose storage cannot be
								// read, loses its saved flag. A DOWNLOADED item is marked saved if
								// its file exists and reset to NONE if not.
								if (cacheItem.saved) {
									if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.filePath))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// In both outcomes changed is set, because either the saved
									// flag or the state was written.
									if (storageReadable && activity.isCachedFileAvailable(cacheItem.filePath)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued items are started here. PLAYING or STREAMING states left
								// on items that are no longer current are set back to STOPPED.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.audioCacheService.downloadItem(playlistItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									// Writes STOPPED and marks a redraw.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's cache state follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service leaves
							// the state untouched, through continue.
							if (samePlaylist && isCurrent) {
								final CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// With the service neither playing nor paused, the loop moves
									// to the next item and this item's state is not written.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// With no service bound, only the saved flag and the downloaded state are
					// reconciled, because there is no player state to mirror.
					final int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						final AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem != null) {
							final String uri = playlistItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A saved item whose file is still readable is skipped. Otherwise
								// its flag is cleared and a redraw is marked.
								if (cacheItem.saved) {
									if (storageReadable && activity.isCachedFileAvailable(cacheItem.filePath)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									// Unsaved items that are not DOWNLOADED are skipped without
									// marking a change.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReadable && activity.isCachedFileAvailable(cacheItem.filePath)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The boolean is autoboxed to the Boolean that onPostExecute unboxes.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Unboxing changed requires a non-null result, which doInBackground always returns.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Listener of the MetadataFetchTask for a live stream. A failed fetch (TrackInfo.empty())
	 * records the stream in lastBadHtml, so hasNewHtml skips it next time.
	 */
	static final class StreamInfoListener implements TrackInfoListener {
		private final Radio22800 activity;
		private final AudioItem item;

		StreamInfoListener(final Radio22800 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(final TrackInfo info) {
			if (info == TrackInfo.empty()) {
				activity.lastBadHtml = item.uri;
			}
			activity.showTrackInfo(item, info);
		}
	}

	/**
	 * Listener of the ArtworkTask or HtmlInfoTask for any other item.
	 */
	static final class ItemInfoListener implements TrackInfoListener {
		private final Radio22800 activity;
		private final AudioItem item;

		ItemInfoListener(final Radio22800 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(final TrackInfo info) {
			activity.showTrackInfo(item, info);
		}
	}

	/**
	 * Posted when the item's asset cannot be opened: shows the info without server details.
	 */
	static final class ShowEmptyTrackInfo implements Runnable {
		private final Radio22800 activity;
		private final AudioItem item;

		ShowEmptyTrackInfo(final Radio22800 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.showTrackInfo(item, TrackInfo.empty());
		}
	}

	/**
	 * Posted when dialog 3 is prepared with no pending item: takes the progress dialog away.
	 */
	static final class RemoveProgressDialog implements Runnable {
		private final Radio22800 activity;

		RemoveProgressDialog(final Radio22800 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
		}
	}
}
