/*
 * Keeps a playlist immutable once built, because every constructor copies the tracks into an
 * unmodifiable list. Two nested helpers produce instances, each with a volatile state that a
 * worker thread moves forward and the main thread may set to cancelled, and callers check that
 * state before using the result. PlaylistFile.load fills its playlist field only after reading the
 * whole file, and PlaylistExpander.build returns a playlist only when expand reached COMPLETE.
 */
package com.privinor.ostpes2011;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistFile reads and writes it in the app's private files, and
 * PlaylistExpander builds a new one from string arrays.
 */
public class Playlist
{
	public final String			id;
	public final String			name;
	public final String			location;
	public final String			creator;
	public final String			title;
	public final String			info;
	public final List<Track>	tracks;

	public static class Track
	{
		public final String	file;
		public final String	title;
		public final String	description;
		public final String	type;

		Track(String file, String title, String description, String type)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	private Playlist(String id, String name, String location, String creator, String title,
					 String info, List<Track> tracks)
	{
		this.id = id;
		this.name = name;
		this.location = location;
		this.creator = creator;
		this.title = title;
		this.info = info;
		// Copies the list, so later changes to the caller's list, such as the expander's, do not
		// reach this playlist.
		this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
	}

	/**
	 * Takes the playlist that the file read.
	 */
	public Playlist(PlaylistFile file, Context context)
	{
		// Needs a file whose playlist is set, either passed to its constructor or produced by a
		// completed load; otherwise this throws NullPointerException.
		this(file.playlist.id, file.playlist.name, file.playlist.location, file.playlist.creator,
			 file.playlist.title, file.playlist.info, file.playlist.tracks);
	}

	/**
	 * The form of a playlist in a file: the time of writing, the six fields and the tracks. The
	 * state is volatile because the main thread sets CANCELLED while a worker thread reads.
	 */
	public static class PlaylistFile
	{
		public enum FileState { NEW, READING, WRITING, COMPLETE, FAILED, CANCELLED }

		public volatile FileState	state = FileState.NEW;
		public long					timestampMillisecs = 0;
		private Playlist			playlist;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return (state == FileState.CANCELLED);
		}

		/**
		 * Reads the app's private file; returns early, with the state left CANCELLED, when a
		 * cancel arrives between tracks.
		 */
		public void load(Context context, String filename) throws IOException
		{
			state = FileState.READING;
			// A missing file throws before anything is read and leaves the state FAILED.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
			{
				long			timestamp = in.readLong();
				String[]		fields = new String[6];
				for (int i = 0; i < fields.length; i++)
				{
					fields[i] = readString(in);
				}
				int				trackCount = in.readInt();
				List<Track>		readTracks = new ArrayList<>();
				for (int i = 0; i < trackCount; i++)
				{
					// On a cancel the stream is closed, and playlist and timestampMillisecs keep
					// their earlier values.
					if (isCancelled())
					{
						return;
					}
					readTracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
				}
				timestampMillisecs = timestamp;
				playlist = new Playlist(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], readTracks);
				// A cancel that lands after the last track leaves CANCELLED in place instead of
				// COMPLETE, though the playlist is already set.
				if (state == FileState.READING)
				{
					state = FileState.COMPLETE;
				}
			}
			catch (IOException e)
			{
				// This also replaces CANCELLED, so a read error after a cancel reports FAILED.
				state = FileState.FAILED;
				throw e;
			}
		}

		/**
		 * Writes the layout that load reads: timestamp, the six fields in constructor order, the
		 * track count, then four strings per track. It needs a playlist set and leaves the stream
		 * open for the caller.
		 */
		public void write(DataOutputStream out) throws IOException
		{
			// The stored timestamp is the time of this write, and the field is updated to match.
			timestampMillisecs = System.currentTimeMillis();
			out.writeLong(timestampMillisecs);
			for (String field : new String[] { playlist.id, playlist.name, playlist.location,
											   playlist.creator, playlist.title, playlist.info })
			{
				writeString(out, field);
			}
			out.writeInt(playlist.tracks.size());
			for (Track track : playlist.tracks)
			{
				writeString(out, track.file);
				writeString(out, track.title);
				writeString(out, track.description);
				writeString(out, track.type);
			}
		}

		// A flag before each string keeps null apart from "".
		private static void writeString(DataOutputStream out, String value) throws IOException
		{
			out.writeBoolean(value != null);
			if (value != null)
			{
				out.writeUTF(value);
			}
		}

		private static String readString(DataInputStream in) throws IOException
		{
			return in.readBoolean() ? in.readUTF() : null;
		}
	}

	/**
	 * Builds a new playlist with the given id and name from parallel arrays, one track an item.
	 * The state is volatile because cancel() is called from the main thread.
	 */
	public static class PlaylistExpander
	{
		public enum ExpanderState { PENDING, RUNNING, COMPLETE, FAILED, CANCELLED }

		public volatile ExpanderState	state = ExpanderState.PENDING;
		public String					location;
		public String					creator;
		public String					title;
		public String					info;
		private final String			id;
		private final String			name;
		private final List<Track>		tracks = new ArrayList<>();

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public void cancel()
		{
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return (state == ExpanderState.CANCELLED);
		}

		/**
		 * Arrays of unequal length leave the expander FAILED.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// Only a PENDING expander becomes RUNNING, so one cancelled beforehand stays CANCELLED
			// and, with matching arrays, adds no tracks.
			if (state == ExpanderState.PENDING)
			{
				state = ExpanderState.RUNNING;
			}
			// Example: three files with two titles gives FAILED before any track is added, and
			// build then returns null.
			if ((titles.length != files.length) ||
				(descriptions.length != files.length) ||
				(trackTypes.length != files.length))
			{
				state = ExpanderState.FAILED;
				return this;
			}
			for (int i = 0; i < files.length; i++)
			{
				if (isCancelled())
				{
					return this;
				}
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			// A cancel during the loop keeps CANCELLED; only an uninterrupted run reaches
			// COMPLETE.
			if (state == ExpanderState.RUNNING)
			{
				state = ExpanderState.COMPLETE;
			}
			return this;
		}

		/**
		 * Returns null unless the expansion completed.
		 */
		public Playlist build()
		{
			// location, creator, title and info are read at this point, so setting them any time
			// before this call is enough.
			return (state == ExpanderState.COMPLETE) ?
				new Playlist(id, name, location, creator, title, info, tracks) : null;
		}
	}
}
