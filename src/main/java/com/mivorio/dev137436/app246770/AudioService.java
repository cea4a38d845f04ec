package com.mivorio.dev137436.app246770;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer. Clients bind with the START action and drive it
 * with start intents (PLAY with TRACK_INDEX, PAUSE, STOP, PREVIOUS, NEXT). Every change goes out as
 * a local broadcast in CATEGORY_DEFAULT: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED
 * (once a second while playing), TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION_PLAY = "com.mivorio.dev137436.app246770.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.mivorio.dev137436.app246770.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.dev137436.app246770.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.mivorio.dev137436.app246770.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.mivorio.dev137436.app246770.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app246770.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app246770.extra.PLAYER_TYPE";

	private static final long POSITION_INTERVAL = 1000L;

	/**
	 * The created service, so playlists reloaded by the playlist manager can be handed to it.
	 * Only touched on the main thread.
	 */
	private static AudioService instance;

	/**
	 * Sent back in every STATE_CHANGED broadcast. Set by clients and by a PLAYER_TYPE extra.
	 */
	public int playerType;

	private Playlist playlist;
	private PlayerState playerState = PlayerState.Stopped;
	/**
	 * The item last handed to the player. It stays after a stop, so the last track can still be
	 * shown.
	 */
	private AudioItem currentItem;
	private MediaPlayer player;
	/**
	 * Set by PAUSE: a track prepared while it is set stays paused until the next PLAY.
	 */
	private boolean localPaused;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (playerState == PlayerState.Playing) {
				final Intent intent = newBroadcast("com.mivorio.dev137436.app246770.broadcast.POSITION_CHANGED");
				intent.putExtra("com.mivorio.dev137436.app246770.extra.SEEK_POSITION", getCurrentPosition());
				broadcastManager.sendBroadcast(intent);
				handler.postDelayed(this, POSITION_INTERVAL);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (ACTION_PLAY.equals(action)) {
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				stopPlayback();
			} else if (ACTION_NEXT.equals(action)) {
				if (playlist != null) {
					prepareTrack(playlist.next(Playlist.TriggerType.MANUAL));
				}
			} else if (ACTION_PREVIOUS.equals(action)) {
				if (playlist != null) {
					prepareTrack(playlist.previous());
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the list that following TRACK_INDEX values refer to. The item being played goes on
	 * until the next PLAY, NEXT or PREVIOUS.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = playerState;
		}
	}

	/**
	 * Called by the playlist manager's worker thread after a load.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * Called by the playlist manager's worker thread after an expansion.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * On the main thread, gives the new list to the running service when it is the same playlist
	 * as the one it holds, with the current item selected in it.
	 */
	private static void handOver(final Playlist newPlaylist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final AudioService service = instance;
				if (service != null && newPlaylist != null && service.playlist != null
						&& service.playlist.isSame(newPlaylist)) {
					if (service.currentItem != null && newPlaylist.items != null) {
						final int index = newPlaylist.items.indexOf(service.currentItem);
						if (newPlaylist.isValidIndex(index)) {
							newPlaylist.setCurrentIndex(index);
						}
					}
					service.setPlaylist(newPlaylist);
				}
			}
		});
	}

	/**
	 * The title of the current item (its uri when it has no title), or "" when there is none.
	 */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		if (currentItem.title != null && currentItem.title.length() > 0) {
			return currentItem.title;
		}
		return currentItem.uri != null ? currentItem.uri : "";
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The position in ms while playing or paused, otherwise -1.
	 */
	public int getCurrentPosition() {
		if (player != null && (playerState == PlayerState.Playing || playerState == PlayerState.Paused)) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	public boolean isActive() {
		return playerState != PlayerState.Stopped;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	/**
	 * True while the current item is a live stream.
	 */
	public boolean isStreaming() {
		return isActive() && currentItem != null && currentItem.type.isLiveStream();
	}

	/**
	 * False lets the next prepared track start even after a PAUSE.
	 */
	public void setLocalPaused(boolean localPaused) {
		this.localPaused = localPaused;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.PlaybackOrder getPlaybackOrder() {
		return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	/**
	 * Stops and releases the player. The service may then end once nobody is bound.
	 */
	public void stopPlayback() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		localPaused = false;
		if (playerState != PlayerState.Stopped) {
			setState(PlayerState.Stopped);
		}
		stopSelf();
	}

	/**
	 * Resumes a paused player when the index is the paused item's (or -1); otherwise prepares the
	 * item at the index, or at the playlist's current index when the index is not valid, or the
	 * first item. The item already playing or preparing is left alone.
	 */
	private void play(int index) {
		localPaused = false;
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		final AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		if (playerState != PlayerState.Stopped && index == playlist.getCurrentIndex() && item.equals(currentItem)) {
			if (playerState == PlayerState.Paused) {
				player.start();
				setState(PlayerState.Playing);
			}
			return;
		}
		prepareTrack(index);
	}

	/**
	 * Pauses a playing player. While preparing, the track is kept paused once it is prepared.
	 */
	private void pause() {
		if (playerState == PlayerState.Playing) {
			localPaused = true;
			player.pause();
			setState(PlayerState.Paused);
		} else if (playerState == PlayerState.Preparing) {
			localPaused = true;
		}
	}

	/**
	 * Makes the item at index current and starts preparing it. An invalid index changes nothing.
	 */
	private void prepareTrack(int index) {
		final AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = item;
		handler.removeCallbacks(positionUpdater);
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		} else {
			player.reset();
		}

		final Intent trackChanged = newBroadcast("com.mivorio.dev137436.app246770.broadcast.TRACK_CHANGED");
		trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
		broadcastManager.sendBroadcast(trackChanged);
		setState(PlayerState.Preparing);
		final Intent textChanged = newBroadcast("com.mivorio.dev137436.app246770.broadcast.NOW_PLAYING_TEXT_CHANGED");
		textChanged.putExtra("com.mivorio.dev137436.app246770.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcastManager.sendBroadcast(textChanged);

		try {
			if (item.isAsset()) {
				final AssetFileDescriptor afd = getAssets().openFd(playlist.getItemPath(index));
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (localPaused) {
			setState(PlayerState.Paused);
		} else {
			mp.start();
			setState(PlayerState.Playing);
		}
	}

	/**
	 * Goes on with the track the playlist picks for an automatic advance, or stops at the end.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		final int index = playlist != null ? playlist.next(Playlist.TriggerType.AUTOMATIC) : -1;
		if (index == -1) {
			stopPlayback();
		} else {
			prepareTrack(index);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	/**
	 * Stops, then reports the failed track, so the message is what the screen shows last.
	 */
	private void fail() {
		final String text = getNowPlayingText();
		stopPlayback();
		final Intent intent = newBroadcast("com.mivorio.dev137436.app246770.broadcast.ERROR");
		intent.putExtra("com.mivorio.dev137436.app246770.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, text));
		broadcastManager.sendBroadcast(intent);
	}

	private void setState(PlayerState state) {
		playerState = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		final Intent intent = newBroadcast("com.mivorio.dev137436.app246770.broadcast.STATE_CHANGED");
		intent.putExtra("com.mivorio.dev137436.app246770.extra.STATE", state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);
		if (state == PlayerState.Playing) {
			handler.removeCallbacks(positionUpdater);
			handler.postDelayed(positionUpdater, POSITION_INTERVAL);
		}
	}

	private static Intent newBroadcast(String action) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
