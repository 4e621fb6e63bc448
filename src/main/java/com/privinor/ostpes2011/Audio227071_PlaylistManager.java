/*
 * An IntentService that loads, expands and saves one playlist kept in a static field. It reports
 * outcomes two ways: as a status name stored in private SharedPreferences, and as broadcast
 * Intents. onHandleIntent handles the LOAD, EXPAND and SAVE actions on the worker thread, and a
 * successful LOAD or EXPAND replaces the static playlist. EXPAND can go straight on to a save.
 * CANCEL is acted on in onStartCommand, so it can flag the file or expander that the worker thread
 * is using right now. Other components poll the stored status through the static readStatus
 * helpers.
 */
package com.privinor.ostpes2011;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227071_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance of the service; getPlaylist reads it, and SAVE writes out whatever
	 * it holds when the intent is handled.
	 */
	private static Playlist 	currentPlaylist = null;

	/**
	 * Written on the thread that calls onStartCommand and read on the worker thread, so it is
	 * volatile. This class never clears it, so it stays set for the rest of this instance.
	 */
	private volatile boolean 				cancelled = false;
	/**
	 * Holds the file currently being read or written, so CANCEL and onDestroy can mark it
	 * CANCELLED from another thread.
	 */
	private volatile Playlist.PlaylistFile 	playlistFile = null;
	private volatile Playlist.PlaylistExpander	playlistExpander = null;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name, and onDestroy checks it.
	 */
	private volatile PlaylistStatus			status = PlaylistStatus.UNKNOWN;

	public Audio227071_PlaylistManager()
	{
		// Names the worker thread that IntentService uses to run onHandleIntent.
		super("Audio227071_PlaylistManager");
	}

	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null on a missing, failed, cancelled or stale file; every path except a plain cancel
	 * also records a status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist thisPlaylist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// The clock is read before the load, so the age is measured against the moment
				// loading began.
				long	nowMillisecs = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if ((playlistFile.isCancelled() == false) &&
					(playlistFile.state != Playlist.PlaylistFile.FileState.FAILED))
				{
					// With the default one-day limit, maxAge is 86,400,000 ms: a file stamped
					// 90,000,000 ms ago is STALE. A timestamp in the future gives a negative age
					// and is also STALE. A maxAge of 0 or less turns the age check off.
					long ageMillisecs = nowMillisecs - playlistFile.timestampMillisecs;
					if ((maxAge > 0) &&
						((ageMillisecs < 0) ||
						 (ageMillisecs > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
						thisPlaylist = null;
					}
					else
					{
						thisPlaylist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else
				{
					// A cancelled read that did not fail leaves the status as it is, so the
					// cancellation check in onHandleIntent can record CANCELLED_LOADING.
					if (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED)
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					thisPlaylist = null;
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to be told apart as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
				thisPlaylist = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				thisPlaylist = null;
			}
		}

		return thisPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. Enum valueOf throws if the stored string is
	 * not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus	readStatus = PlaylistStatus.UNKNOWN;

		// The name matches setStatus, so both use the same preferences file.
		SharedPreferences prefs = context.getSharedPreferences("com.privinor.ostpes2011.Audio227071.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return readStatus;
	}

	/**
	 * Replaces the shared playlist without any file work; the next SAVE writes whatever is set
	 * here.
	 */
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns early only after a successful write and the SAVED broadcast. A null playlist, a null
	 * or empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) &&
			(filename != null) &&
			(!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlist);
			try
			{
				if (playlistFile != null)
				{
					// Marking the file WRITING lets a CANCEL arriving on another thread see that a
					// write is in progress.
					playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;

					DataOutputStream fileOutputStream = null;
					try
					{
						fileOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
						playlistFile.write(fileOutputStream);
						playlistFile.state = Playlist.PlaylistFile.FileState.COMPLETE;
					}
					catch (IOException e)
					{
						// The state is marked FAILED, then the exception is rethrown, so the outer
						// catch skips the SAVED path and reaches the error path.
						playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
						throw e;
					}
					finally
					{
						if (fileOutputStream != null)
						{
							// close sits in a finally inside the flush, so the stream is closed
							// even if flushing throws.
							try
							{
								fileOutputStream.flush();
							}
							finally
							{
								fileOutputStream.close();
							}
						}
					}

					setStatus(PlaylistStatus.SAVED);

					// Emit PlaylistSaved Broadcast Intent
					Intent playlistSavedBroadcastIntent = new Intent();
					playlistSavedBroadcastIntent.setAction("com.privinor.ostpes2011.Audio227071.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedBroadcastIntent.putExtra("com.privinor.ostpes2011.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlistSavedBroadcastIntent);
				}
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a component that gets a broadcast sent after this call can
	 * already read the new status.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		// Store status in SharedPreferences so other components can retrieve it.
		SharedPreferences prefs = getSharedPreferences("com.privinor.ostpes2011.Audio227071.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor =
					prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the current status field, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename,
								String playlistId)
	{
		// Emit Error Broadcast Intent
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction("com.privinor.ostpes2011.Audio227071.PlaylistManager.broadcast.ERROR");
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra("com.privinor.ostpes2011.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			errorBroadcastIntent.putExtra("com.privinor.ostpes2011.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			errorBroadcastIntent.putExtra("com.privinor.ostpes2011.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorBroadcastIntent);
	}

	/**
	 * The stored status is read rather than any live service, so these helpers report the last
	 * value written, whether or not an instance is running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus readStatus = readStatus(context);
		return ((readStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus readStatus = readStatus(context);
		return ((readStatus == PlaylistStatus.LOADING) ||
				(readStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus readStatus = readStatus(context);
		return ((readStatus == PlaylistStatus.SAVING) ||
				(readStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A file is not marked cancelled while a save is the current status, so the service can be
		// destroyed without cancelling that write. The expander is cancelled only while it is
		// running or pending.
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistFile != null) &&
				((playlistFile.state == Playlist.PlaylistFile.FileState.READING) ||
				 (playlistFile.state == Playlist.PlaylistFile.FileState.WRITING)))
			{
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if ((playlistExpander != null) &&
			((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) ||
			 (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING)))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.privinor.ostpes2011.Audio227071.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				// Load Playlist file
				String	filename = intent.getStringExtra("com.privinor.ostpes2011.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the age limit defaults to one day.
				long maxAgeMilliseconds = intent.getLongExtra("com.privinor.ostpes2011.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename == null) ||
					("".equals(filename)))
				{
					// File Name missing, so post error and exit
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					// Any of the three cancel sources wins over a loaded playlist, which is then
					// discarded.
					if ((cancelled == true) ||
						((playlistFile != null) && (playlistFile.isCancelled() == true)) ||
						((playlistExpander != null) && (playlistExpander.isCancelled() == true)))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (newPlaylist != null)
						{
							// Load OK, broadcast result.
							// Emit PlaylistLoaded Broadcast Intent
							Intent playlistLoadedBroadcastIntent = new Intent();
							playlistLoadedBroadcastIntent.setAction("com.privinor.ostpes2011.Audio227071.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers that call
							// getPlaylist see the new one.
							Audio227071_PlaylistManager.currentPlaylist = newPlaylist;
							playlistLoadedBroadcastIntent.putExtra("com.privinor.ostpes2011.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistLoadedBroadcastIntent);
						}
						else
						{
							// Load failed, so broadcast error
							// Emit PlaylistNotLoaded Broadcast Intent
							Intent playlistNotLoadedBroadcastIntent = new Intent();
							playlistNotLoadedBroadcastIntent.setAction("com.privinor.ostpes2011.Audio227071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells receivers why the load failed: NOT_FOUND, STALE or
							// ERROR_LOADING, or whatever status stood before if none of those was
							// set.
							playlistNotLoadedBroadcastIntent.putExtra("com.privinor.ostpes2011.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoadedBroadcastIntent.putExtra("com.privinor.ostpes2011.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistNotLoadedBroadcastIntent);
						}
					}
				}
			}
			else if ("com.privinor.ostpes2011.Audio227071.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the current Playlist using the given resource arrays
				Playlist oldPlaylist = Audio227071_PlaylistManager.getPlaylist();
				if (oldPlaylist != null)
				{
					Playlist 		expandedPlaylist = null;
					// The id is taken from the old playlist so error broadcasts can name it even
					// when expansion gives nothing.
					String			playlistId = oldPlaylist.id;
					final int		filesResId = intent.getIntExtra("com.privinor.ostpes2011.PlaylistManager.extra.FILES_RES_ID", 0);
					final int		titlesResId = intent.getIntExtra("com.privinor.ostpes2011.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int		descriptionsResId = intent.getIntExtra("com.privinor.ostpes2011.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int		trackTypesResId = intent.getIntExtra("com.privinor.ostpes2011.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String 	filename = intent.getStringExtra("com.privinor.ostpes2011.PlaylistManager.extra.FILENAME");
					// A missing filename is not empty, so it passes this test; savePlaylist then
					// rejects it and reports ERROR_SAVING.
					final boolean 	saveAfterExpanding = intent.getBooleanExtra("com.privinor.ostpes2011.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && ("".equals(filename) == false);

					if (cancelled == true)
					{
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else
					{
						final Resources res = getResources();
						if (res != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (playlistExpander != null)
							{
								final String[] fileNames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The old playlist's descriptive fields are copied onto the
								// expander so the expanded playlist keeps them.
								playlistExpander.location = oldPlaylist.location;
								playlistExpander.creator = oldPlaylist.creator;
								playlistExpander.title = oldPlaylist.title;
								playlistExpander.info = oldPlaylist.info;
								expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation of the expander is checked before the result, so a cancelled
					// run never replaces the current playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled() == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Emit PlaylistExpanded Broadcast Intent
						Intent playlistExpandedBroadcastIntent = new Intent();
						playlistExpandedBroadcastIntent.setAction("com.privinor.ostpes2011.Audio227071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist is stored before the broadcast, so receivers read
						// the expanded one.
						Audio227071_PlaylistManager.currentPlaylist = expandedPlaylist;
						playlistExpandedBroadcastIntent.putExtra("com.privinor.ostpes2011.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(playlistExpandedBroadcastIntent);

						if (saveAfterExpanding == true)
						{
							// The save runs at once on the same worker thread, so the status moves
							// from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (cancelled == false)
					{
						// This is reached only when the cancelled flag is clear. The cancelled
						// branch above has already stored CANCELLED_EXPANDING and sent its error
						// broadcast.
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						// Expanding failed, so broadcast error
						// Emit Error Broadcast Intent
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// EXPAND needs a playlist loaded or set beforehand; with none there, it fails
					// without naming an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Expanding failed, so broadcast error
					// Emit Error Broadcast Intent
					broadcastError(null, null);
				}
			}
			else if ("com.privinor.ostpes2011.Audio227071.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVING is stored even before the inputs are checked; savePlaylist then moves it
				// on to SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String	filename = intent.getStringExtra("com.privinor.ostpes2011.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.privinor.ostpes2011.Audio227071.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent may be busy on the
			// worker thread, so CANCEL takes effect here. The intent is still passed to super and
			// queued, and onHandleIntent ignores it.
			if ("com.privinor.ostpes2011.Audio227071.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled  = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Stops the service, which leads to onDestroy cancelling a pending or running
				// expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
