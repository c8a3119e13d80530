/*
 * Plays music tracks through MMAPI Players held in one static array indexed by track number, and
 * also offers a rate-limited vibrate. init must come first, because loadPlayer reads resources
 * through host and the worker thread runs instance. play either starts a track at once or leaves
 * it in pendingTrack for run, which polls about every 20 ms. startPlayer decides whether a request
 * replaces the current track, and prepareTrack, createPlayer and loadPlayer bring a player up to
 * the prefetched state. All state is static and shared by the calling thread and the worker;
 * release stops the worker and closes every player.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music playback over one Player per track. Tracks 0..RacingCanvas.trackCount-1 load from "/N.mid"
 * and track RacingCanvas.trackCount loads from "/mm.mid". With useThread set, requests are queued
 * and a low-priority worker starts them.
 */
public final class MusicPlayer implements Runnable {
    /**
     * Resources are looked up through this object's class, so it must be set by init before any
     * player loads.
     */
    static RacingCanvas host;
    
    
	static boolean  noRestart = false;       // Don't restart a track that is already playing
    static boolean  fixedTrackCount = true;  // Force the track count to 6
    static boolean  lowMemory = false;       // Skip prefetching and free the previous track
    static boolean  releaseIdle = false;     // Worker frees the last track once it stopped
    static boolean     useThread = true;     // Start tracks from the worker thread
    /**
     * -1 means no request; run clears it as it takes a request.
     */
    static int         pendingTrack;         // Track the worker should start
    static int         nextTrack = -1;       // Track the worker should prepare without starting
    static Player[]    players;              // Media players for all tracks
    static boolean     keepHigherTrack = true; // A lower track doesn't interrupt a playing one
    static MusicPlayer instance;
    static int         loopTrack = -1;       // Track played with 100 loops
    static boolean     running = true;       // Worker loop running
    static int         currentTrack = -1;    // Currently playing track
    static int         volume = 60;          // Music volume (0-100)
    static Thread      worker;
    /**
     * Earliest System.currentTimeMillis() at which vibrate fires again; 0 lets the first call
     * through.
     */
    static long nextVibrateTime      = 0L;

    private MusicPlayer(RacingCanvas canvas) {
        host = canvas;
        if (fixedTrackCount) {
            RacingCanvas.trackCount = 6;
        }
    }

    
    /**
     * Requests are cleared first so the worker finds nothing to do. After players is set to null,
     * the next play rebuilds everything and starts a fresh worker through startWorker.
     */
    public static void release() {
        pendingTrack = -1;
        nextTrack = -1;
        if (useThread) {
            running = false;
            try {
                // Waits for the worker to see running == false and end, so that no track is being
                // started while the players are closed.
                if (worker != null) {
                    worker.join();
                }
            } catch (Exception ex) {
                ;
            }
            worker = null;
        }

        if (players != null) {
            try {
                for(int index = 0; index < players.length; ++index) {
                    closePlayer(index);
                }
            } catch (Exception ex) {
                ;
            }
        }

        players = null;
    }

    /**
     * The slot is cleared first, so a failed load leaves null, and prepareTrack reloads a null
     * slot later.
     */
    private static void loadPlayer(String path, int track) {
        players[track] = null;

        java.io.InputStream stream = null;
        try {
            stream = host.getClass().getResourceAsStream(path);
        } catch (Exception ex) {
            ;
        }

        try {
            // For example, if "/3.mid" is missing, "/3.amr" is tried and its player is created as
            // audio/amr.
            if (stream == null && path.endsWith(".mid")) {
                path = path.substring(0, path.length() - 4) + ".amr";
                stream = host.getClass().getResourceAsStream(path);
            }
        } catch (Exception ex) {
            ;
        }

        try {
            String contentType = "audio/midi";
            if (path.endsWith(".amr")) {
                contentType = "audio/amr";
            }

            // With no stream found, this call throws and is caught below, and the slot stays null.
            players[track] = Manager.createPlayer(stream, contentType);
            players[track].realize();
            if (!lowMemory) {
                players[track].prefetch();
            }
        } catch (Exception ex) {
            // A stream that no player was made from is closed here.
            try {
                if (players[track] == null && stream != null) {
                    stream.close();
                }
            } catch (Exception closeEx) {
                ;
            }
        }

    }

    /**
     * With useThread set, a call only overwrites pendingTrack, so of several calls within one
     * worker pass only the last one starts.
     */
    public static final void play(int track) {
        if (players == null) {
            startWorker();
        }

        if (useThread) {
            pendingTrack = track;
        } else {
            startTrack(track);
        }

    }

    private static void startPlayer(int track, boolean start) {
        // The two skip branches leave currentTrack unchanged. A higher-numbered playing track
        // keeps playing over a lower one, except the RacingCanvas.trackCount track and tracks 3 and 4,
        // which can always be replaced.
        if (noRestart && isCurrentStarted() && track == currentTrack) {
            ;
        } else if (keepHigherTrack && isCurrentStarted() && track < currentTrack && currentTrack != RacingCanvas.trackCount && currentTrack != 3 && currentTrack != 4) {
            ;
        } else {
            // The current track is stopped first so two tracks never sound together.
            stopPlaying();
            // The track about to restart keeps its resources. With currentTrack at -1, the index
            // fails inside deallocatePlayer's try and nothing happens.
            if (lowMemory && track != currentTrack) {
                deallocatePlayer(currentTrack);
            }

            prepareTrack(track);

            try {
                // A negative media time is clipped to zero, so the track plays from its start.
                players[track].setMediaTime(-1L);
            } catch (Exception ex) {
                ;
            }

            // With start false, as run's nextTrack branch uses it, the player is only prepared and
            // rewound, yet it still becomes currentTrack.
            if (start) {
                try {
                    int loops = 1;
                    // The RacingCanvas.trackCount track plays three times and loopTrack plays 100 times;
                    // loopTrack wins when both match.
                    if (track == RacingCanvas.trackCount) {
                        loops = 3;
                    }

                    if (track == loopTrack) {
                        loops = 100;
                    }

                    players[track].setLoopCount(loops);
                } catch (Exception ex) {
                    ;
                }
            }

            try {
                ((VolumeControl)players[track].getControl("VolumeControl")).setLevel(volume);
            } catch (Exception ex) {
                ;
            }

            try {
                if (start) {
                    players[track].start();
                }
            } catch (Exception ex) {
                // Returning here leaves currentTrack naming the previous, now stopped, track.
                return;
            }

            currentTrack = track;
        }
    }

    /**
     * Must run before play, or loadPlayer has no host and the worker has no Runnable.
     */
    public static final void init(RacingCanvas canvas) {
        instance = new MusicPlayer(canvas);
        if (fixedTrackCount) {
            RacingCanvas.trackCount = 6;
        }

    }

    /**
     * Each pass sleeps 3 ms and then 17 ms, so a pending request waits at most about 20 ms.
     */
    public final void run() {
        if (players == null) {
            createPlayers();
        }

        int lastTrack = -1;

        while(running) {
            // The next track is prepared silently only after this loop has started a track and
            // once nothing is playing; setting lastTrack to it keeps it from being prepared again.
            if (nextTrack >= 0 && lastTrack >= 0 && lastTrack != nextTrack && !isCurrentStarted() ) {
            	startPlayer(nextTrack, false);
                currentTrack = lastTrack = nextTrack;
            }

            // Frees the last track's prefetched resources once it has stopped, when nothing is
            // queued to prepare.
            if (lowMemory && releaseIdle && nextTrack < 0 && lastTrack >= 0 && !isCurrentStarted() ) {
            	deallocatePlayer(lastTrack);
                lastTrack = -1;
            }

            try {
                Thread.sleep(3L);
            } catch (Exception ex) {
                ;
            }

            // The request is taken before the track starts, so a newer one made meanwhile stays
            // queued for the next pass.
            int track = pendingTrack;
            if (track >= 0) {
            	pendingTrack = -1;
            	startTrack(track);
            	lastTrack = track;
            }

            try {
                Thread.sleep(17L);
            } catch (Exception ex) {
                ;
            }
        }

    }

    /**
     * Only the playing track changes at once; every other track gets volume when startPlayer next
     * starts it.
     */
    public static final void applyVolume() {
        if (isCurrentStarted() ) {
            try {
                ((VolumeControl)players[currentTrack].getControl("VolumeControl")).setLevel(volume);
            } catch (Exception ex) {
                ;
            }
        }

    }

    /**
     * Players are stopped but stay open and prefetched, and currentTrack is left as it was.
     */
    public static void stopAll() {
        if (players != null) {
            try {
                for(int index = 0; index < players.length; ++index) {
                	stopPlayer(index);
                }
            } catch (Exception ex) {
                return;
            }
        }

    }

    /**
     * A slot is reloaded only when empty or CLOSED (state 0).
     */
    private static void createPlayer(int track) {
        if (fixedTrackCount) {
            RacingCanvas.trackCount = 6;
        }

        if (players == null) {
            // The array has RacingCanvas.trackCount + 1 slots because the extra slot holds the /mm.mid track.
            players = new Player[RacingCanvas.trackCount + 1];
        }

        if (players[track] == null || players[track].getState() == 0) {
            // With trackCount 6 there are seven slots: "/0.mid" to "/5.mid" for slots 0 to 5, and
            // "/mm.mid" for slot 6.
            String path = "/" + track + ".mid";
            if (track == RacingCanvas.trackCount) {
                path = "/mm.mid";
            }

            loadPlayer(path, track);
        }

    }

    private static void stopPlaying() {
        if (currentTrack >= 0) {
            stopPlayer(currentTrack);
        }

    }

    /**
     * Calling again reuses a live worker; after release, running is set back to true and a new
     * thread is made.
     */
    private static void startWorker() {
        if (players == null) {
            createPlayers();
        }

        if (useThread) {
            running = true;
            if (worker == null) {
                worker = new Thread(instance);
                worker.start();
            }

            if (worker.getPriority() != 1) {
                // 1 is Thread.MIN_PRIORITY, so the worker yields to the game loop.
                worker.setPriority(1);
            }
        }

    }

    private static void startTrack(int track) {
        if (players == null) {
            startWorker();
        }

        startPlayer(track, true);
    }

    /**
     * Loads every track up front; with lowMemory set they stay realized but not prefetched until
     * played.
     */
    private static void createPlayers() {
        if (players == null) {
            players = new Player[RacingCanvas.trackCount + 1];
        }

        for(int index = 0; index < players.length; ++index) {
            if (players[index] == null) {
                createPlayer(index);
            }
        }

    }

    /**
     * 400 is the STARTED state. Any exception, such as players being null after release, counts as
     * not started.
     */
    private static boolean isCurrentStarted() {
        try {
            if (currentTrack < 0 || players[currentTrack] == null || players[currentTrack].getState() != 400) {
                return false;
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The ifs run in sequence, so one call can take a player from null or CLOSED through
     * UNREALIZED (100) and REALIZED (200) up to PREFETCHED. On failure the player stays in
     * whatever state it reached.
     */
    private static void prepareTrack(int track) {
        if (track >= 0) {
            try {
            	
                if (players[track] == null) {
                    createPlayer(track);
                }

                if (players[track] != null) {
                    if (players[track].getState() == 0) {
                        createPlayer(track);
                    }

                    if (players[track].getState() == 100) {
                        players[track].realize();
                    }

                    if (players[track].getState() == 200) {
                        players[track].prefetch();
                    }
                }
            } catch (Exception ex) {
                ;
            }

        }
    }

    /**
     * The slot is set to null even if stop or close throws.
     */
    private static void closePlayer(int track) {
        try {
            if (players[track].getState() == 400) {
                players[track].stop();
            }
            players[track].close();
        } catch (Exception ex) {
            ;
        }

        players[track] = null;
    }

    /**
     * Only a PREFETCHED (300) player is deallocated, back to REALIZED; prepareTrack prefetches it
     * again when it is played.
     */
    private static void deallocatePlayer(int track) {
        try {
            if (players[track] != null && players[track].getState() == 300) {
                players[track].deallocate();
            }
        } catch (Exception ex) {
            return;
        }

    }

    /**
     * A stopped player becomes PREFETCHED and keeps its media time; startPlayer rewinds it before
     * playing.
     */
    private static void stopPlayer(int track) {
        if (track >= 0 && players[track] != null) {
            try {
                if (players[track].getState() == 400) {
                    players[track].stop();
                }
            } catch (Exception ex) {
                return;
            }

        }
    }

    /**
     * Example: vibrate(110) at 1000 ms sets the next allowed time to 1117 ms; calls before then
     * are dropped, not queued.
     */
    private static void vibrate(int duration) {
        long now;
        if ((now = System.currentTimeMillis()) >= nextVibrateTime) {
            try {
                Display.getDisplay(NET_Lizard.midlet).vibrate(duration);
            } catch (Exception ex) {
                ;
            }

            nextVibrateTime = now + (long)duration + 7L;
        }
    }

    public static void vibrateDefault() {
        vibrate(110);
    }
}
