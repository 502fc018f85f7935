package SETT;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays sounds on MAX_SLOTS channels through per-slot ring queues of fixed-size events, drained by
 * processQueue either on a worker thread or from resume(). Slot states: 0 closed, 1 prepared or
 * stopped, 2 playing, 3 paused.
 */
final class SoundManager implements Runnable {
    private static final int ACTION_RELEASE = 0;
    private static final int ACTION_PREPARE = 1;
    private static final int ACTION_CLOSE = 2;
    private static final int ACTION_START = 3;
    private static final int ACTION_STOP = 4;
    private static final int ACTION_PAUSE = 5;
    private static final int ACTION_RESUME = 6;
    private static final int MAX_SLOTS = 2;
    /**
     * Each slot holds at most seven pending events; an eighth event before the queue drains pushes
     * out the oldest.
     */
    private static final int QUEUE_CAPACITY = 7;
    /**
     * One event is five ints: action, sound, threshold, volume, loops.
     */
    private static final int QUEUE_ENTRY_SIZE = 5;
    private static final int FIELD_ACTION = 0;
    private static final int FIELD_SOUND = 1;
    private static final int FIELD_THRESHOLD = 2;
    private static final int FIELD_VOLUME = 3;
    private static final int FIELD_LOOPS = 4;

    private static boolean initialized;

    private static Player[] preloadedPlayers;
    private static Player[] players;
    private static byte[][] mediaData;
    private static int[] mediaTypes;

    static int volume;
    static int mediaCount;
    private static int[] currentSounds;
    private static int[] thresholds;
    private static int[] loopCounts;
    private static int[] durations;
    private static long[] startTimes;
    private static int[] states;
    private static int[] levels;

    private static SoundManager instance;
    private static Thread worker;
    private static int[] queue;
    private static int[] queueHeads;
    private static int[] queueSizes;

    /**
     * Reduces any int into 0..QUEUE_CAPACITY-1 by repeated steps, so negative values work too: -1
     * gives 6, 9 gives 2.
     */
    private static int wrapIndex(int value) {
        for(; value >= QUEUE_CAPACITY; value -= QUEUE_CAPACITY);
        for(; value < 0; value += QUEUE_CAPACITY);
        return value;
    }

    /**
     * Flat index of an event's first field: slot 1, offset 2 gives 1*35 + 2*5 = 45.
     */
    private static int slotOffset(int slot, int offset) {
        return (slot * QUEUE_CAPACITY * QUEUE_ENTRY_SIZE) + (offset * QUEUE_ENTRY_SIZE);
    }

    /**
     * Reads a field of the event at the head of the slot's queue, which is the one processQueue is
     * handling.
     */
    private static int getEvent(int slot, int field) {
        return queue[slotOffset(slot, queueHeads[slot]) + field];
    }

    /**
     * Appends an event and first neutralises older matching ones by turning them into
     * ACTION_RELEASE, which processQueue skips; their entries stay in the queue and still count
     * toward its size. Synchronized with processQueue, which a worker thread may be running.
     */
    private static synchronized void enqueue(int slot, int action, int sound, int threshold, int volume, int loops) {
        // Short-circuit: do nothing if not initialized
        if(!initialized) return;

        // A full queue drops its oldest event to make room.
        if(queueSizes[slot] == QUEUE_CAPACITY) dequeue(slot);

        int head = queueHeads[slot];
        int size = queueSizes[slot];
        int tail = wrapIndex(head + size);

        // Drop queued events with the same action; start and prepare events only if their threshold is not below the new one
        for(int i = 0; i < size; i++) {
            // Walks from the newest queued event back to the oldest.
            int index = wrapIndex(tail - i - 1);
            int offset = slotOffset(slot, index);
            if(queue[offset + FIELD_ACTION] == action) {
                // A queued start or prepare survives only when its threshold is below the new one,
                // so a lower threshold outranks a higher one.
                if((action != ACTION_START && action != ACTION_PREPARE) || queue[offset + FIELD_THRESHOLD] >= threshold) {
                    queue[offset + FIELD_ACTION] = ACTION_RELEASE;
                }
            }
        }

        int offset = slotOffset(slot, tail);
        queue[offset + FIELD_ACTION] = action;
        queue[offset + FIELD_SOUND] = sound;
        queue[offset + FIELD_THRESHOLD] = threshold;
        queue[offset + FIELD_VOLUME] = volume;
        queue[offset + FIELD_LOOPS] = loops;
        queueSizes[slot]++;
    }

    private static void enqueueCommand(int slot, int action) {
        enqueue(slot, action, -1, -1, -1, -1);
    }

    /**
     * Called once per handled event, including skipped ACTION_RELEASE entries, so head and size
     * stay in step; enqueue also calls it to drop the oldest event of a full queue.
     */
    private static void dequeue(int slot) {
        queueHeads[slot] = wrapIndex(queueHeads[slot] + 1);
        queueSizes[slot]--;
    }

    /**
     * Sets up per-slot state for MAX_SLOTS channels and per-sound storage for the given number of
     * sounds; with useWorkerThread set it also starts the polling thread.
     */
    static void init(int soundCount) throws Exception {
        // Short-circuit: do nothing if disabled
        if(!Sound.enabled) return;

        players = new Player[MAX_SLOTS];
        if(Sound.preload)
            preloadedPlayers = new Player[soundCount];

        currentSounds = new int[MAX_SLOTS];
        thresholds = new int[MAX_SLOTS];
        states = new int[MAX_SLOTS];
        levels = new int[MAX_SLOTS];
        loopCounts = new int[MAX_SLOTS];

        // Two slots of seven five-int events: 70 ints.
        queue = new int[MAX_SLOTS * QUEUE_CAPACITY * QUEUE_ENTRY_SIZE];
        queueHeads = new int[MAX_SLOTS];
        queueSizes = new int[MAX_SLOTS];
        for(int i = 0; i < MAX_SLOTS; i++) {
            // -1 marks a slot with no sound assigned.
            currentSounds[i] = -1;
            queueHeads[i] = 0;
            queueSizes[i] = 0;
        }
        mediaCount = soundCount;
        mediaData = new byte[mediaCount][];
        mediaTypes = new int[mediaCount];

        if(Sound.trackStartTimes) {
            durations = new int[mediaCount];
            startTimes = new long[MAX_SLOTS];
        }

        // Master volume in percent, combined with each event's level in startPlayer.
        volume = 100;
        initialized = true;

        if(Sound.useWorkerThread) {
            instance = new SoundManager();
            worker = new Thread(instance);
            worker.start();
        }
    }

    /**
     * Stops and closes every slot, then drops all arrays; clearing worker ends the run loop after
     * its current pass, which release waits for.
     */
    static synchronized void release() throws Exception {
        // Short-circuit: do nothing if disabled
        if(!Sound.enabled) return;

        stopAll();
        for(int i = 0; i < MAX_SLOTS; i++)
            closePlayer(i);
        players = null;
        // Cleared only after closePlayer, because closePlayer does nothing once initialized is
        // false.
        initialized = false;

        for(int i = 0; i < mediaCount; i++)
            mediaData[i] = null;
        mediaData = null;
        mediaTypes = null;

        if(Sound.trackStartTimes) {
            durations = null;
            startTimes = null;
        }

        if(Sound.preload)
            for(int i = 0; i < mediaCount; i++) {
                if(preloadedPlayers[i] != null) preloadedPlayers[i].close();
                preloadedPlayers[i] = null;
            }

        currentSounds = null;
        thresholds = null;
        states = null;
        levels = null;
        loopCounts = null;

        worker = null;
        queue = null;
        queueHeads = null;
        queueSizes = null;

        System.gc();
    }

    /**
     * Loads the resource bundle at root and builds storage, and a player when preloading, for
     * sound number index.
     */
    static void loadSound(String root, int index) throws Exception {
        // Short-circuit: do nothing if disabled
        if(!Sound.enabled) return;

        // Short-circuit: do nothing if not initialized
        if(!initialized) return;

        // Short-circuit: do nothing if index is out of range
        if(index < 0) return;

        MediaResources.load(root);
        createPlayer(MediaResources.getData(index), MediaResources.currentType, index);
    }

    private static void createPlayer(byte[] data, int type, int index) throws Exception {
        // Short-circuit: do nothing if disabled
        if(!Sound.enabled) return;

        // Short-circuit: do nothing if not initialized
        if(!initialized) return;

        mediaData[index] = data;
        mediaTypes[index] = type;
        
        if(Sound.preload) {
            // Preloaded players are shared with slots in prepare, so closePlayer does not close
            // them.
            preloadedPlayers[index] = Manager.createPlayer(new ByteArrayInputStream(mediaData[index]), MediaResources.contentType(mediaTypes[index]));

            if(Sound.realizeOnLoad) {
                preloadedPlayers[index].realize();
                if(Sound.prefetchOnLoad)
                    preloadedPlayers[index].prefetch();
            }
        }
    }

    static synchronized void unloadSound(int index) throws Exception {
        // Short-circuit: do nothing if disabled
        if(!Sound.enabled) return;

        // Short-circuit: do nothing if not initialized
        if(!initialized) return;

        // Short-circuit: do nothing if index is out of range
        if(index < 0) return;

        mediaData[index] = null;
        if(Sound.preload && preloadedPlayers[index] != null) {
            // A slot still holding the player lets go of it first, so no slot keeps a closed player.
            for(int slot = 0; slot < MAX_SLOTS; slot++)
                if(players[slot] == preloadedPlayers[index]) closePlayer(slot);
            preloadedPlayers[index].close();
        }
        if(Sound.preload) preloadedPlayers[index] = null;
        System.gc();
    }

    static void play(int slot, int index, int loopCount, int volume, int threshold) {
        // Short-circuit: do nothing if disabled
        if(!Sound.enabled) return;

        // Short-circuit: do nothing if index is out of range or volume is zero
        if(index < 0 || volume == 0) return;
        
        enqueue(slot, ACTION_START, index, threshold, volume, loopCount);
    }

    static final void stopSlot(int slot) {
        // Short-circuit: do nothing if disabled
        if(!Sound.enabled) return;

        enqueueCommand(slot, ACTION_STOP);
    }

    /**
     * Makes the head event's sound the slot's current player, unless a sound with a lower
     * threshold is playing or the same sound is already loaded.
     */
    private static void prepare(int slot) throws Exception {
        // Short-circuit: do nothing if disabled
        if(!Sound.enabled) return;

        int sound = getEvent(slot, FIELD_SOUND);
        int threshold = getEvent(slot, FIELD_THRESHOLD);

        // Short-circuit: do nothing if loading a lower priority sound while already playing
        if(states[slot] == 2 && thresholds[slot] < threshold) return;

        // Short-circuit: do nothing if already loaded or playing
        if(currentSounds[slot] == sound && states[slot] != 0) return;

        closePlayer(slot);

        if(Sound.preload)
            players[slot] = preloadedPlayers[sound];
        else
            players[slot] = Manager.createPlayer(new ByteArrayInputStream(mediaData[sound]), MediaResources.contentType(mediaTypes[sound]));

        // Short-circuit: do nothing if no player is available
        if(players[slot] == null) return;

        // Realize and prefetch happen here only when they were not already done at load time.
        if(!Sound.preload || !Sound.realizeOnLoad) players[slot].realize();
        if(!Sound.prefetchOnLoad) players[slot].prefetch();

        states[slot] = 1;

        currentSounds[slot] = sound;
    }

    /**
     * Prepares the head event's sound and starts it with that event's loops and volume.
     */
    private static void startPlayer(int slot) throws Exception {
        // Short-circuit: do nothing if disabled
        if(!Sound.enabled) return;

        prepare(slot);
        // Short-circuit: do nothing if sound not ready
        if(states[slot] != 1 || players[slot] == null) return;

        int sound = getEvent(slot, FIELD_SOUND);
        int threshold = getEvent(slot, FIELD_THRESHOLD);
        int loops = getEvent(slot, FIELD_LOOPS);
        int level = getEvent(slot, FIELD_VOLUME);

        // A loop count of 0 means loop forever, which Player expresses as -1.
        if(loops == 0)
            players[slot].setLoopCount(-1);
        else
            players[slot].setLoopCount(loops);
        VolumeControl control = (VolumeControl) players[slot].getControl("VolumeControl");
        if(control != null)
            control.setLevel((level * volume * 100) / 10000);
        if(Sound.resetMediaTime) players[slot].setMediaTime(0);
        players[slot].start();

        states[slot] = 2;

        // Save state
        levels[slot] = level;
        loopCounts[slot] = loops;
        thresholds[slot] = threshold;
        currentSounds[slot] = sound;
        if(Sound.trackStartTimes)
            startTimes[slot] = System.currentTimeMillis();
    }

    private static void stopPlayer(int slot) throws Exception {
        // Short-circuit: do nothing if player not created
        if(players[slot] == null) return;

        players[slot].stop();

        states[slot] = 1;

        // Closing also resets the state to 0, overriding the 1 just set.
        if(Sound.releaseOnStop) closePlayer(slot);
        if(Sound.trackStartTimes) startTimes[slot] = 0;
    }

    private static void pausePlayer(int slot) throws Exception {
        // Short-circuit: do nothing if the state is not playing
        if(states[slot] != 2) return;

        // Short-circuit: do nothing if player not created
        if(players[slot] == null) return;

        players[slot].stop();

        states[slot] = 3;
    }

    private static void resumePlayer(int slot) throws Exception {
        // Short-circuit: do nothing if the state is not paused
        if(states[slot] != 3) return;

        // Short-circuit: do nothing if player not created
        if(players[slot] == null) return;

        players[slot].start();

        states[slot] = 2;
    }

    /**
     * With a worker, starts a new one in its place only if it is no longer alive; otherwise drains
     * the queues on the caller's thread.
     */
    static void resume() {
        if(Sound.useWorkerThread) {
            if(worker != null && !worker.isAlive()) {
                worker = new Thread(instance);
                worker.start();
            }
        } else {
            processQueue();
        }
    }

    private static synchronized void processQueue() {
        // Short-circuit: do nothing if disabled
        if(!Sound.enabled) return;

        // Short-circuit: do nothing if not initialized
        if(!initialized) return;

        for(int slot = 0; slot < MAX_SLOTS; slot++) {
            // A slot marked playing whose sound has finished drops back to 1 before its events
            // run, so the threshold check in prepare does not block a new sound.
            if(queueSizes[slot] > 0 && states[slot] == 2) {
                boolean isPlaying;
                try {
                    isPlaying = isPlaying(slot);
                } catch(Exception e) {
                    isPlaying = false;
                }
                if(!isPlaying) states[slot] = 1;
            }

            // Every event is dequeued even when its handler throws, so a failing event cannot
            // stall the queue.
            while(queueSizes[slot] > 0) {
                try {
                    switch(getEvent(slot, FIELD_ACTION)) {
                        case ACTION_RELEASE:
                            break;
                        case ACTION_PREPARE:
                            prepare(slot);
                            break;
                        case ACTION_CLOSE:
                            closePlayer(slot);
                            break;
                        case ACTION_START:
                            startPlayer(slot);
                            break;
                        case ACTION_STOP:
                            stopPlayer(slot);
                            break;
                        case ACTION_PAUSE:
                            pausePlayer(slot);
                            break;
                        case ACTION_RESUME:
                            resumePlayer(slot);
                            break;
                    }
                } catch(Exception e) {
                }
                dequeue(slot);
            }
        }
    }

    public final void run() {
        while(worker != null) {
            processQueue();
            try {
                // Sleeps one tick; Sound.tickRate must be non-zero.
                Thread.sleep(1000 / Sound.tickRate);
            } catch(Exception e) {
            }
        }
    }

    private static boolean isPlaying(int slot) throws Exception {
        // Short-circuit: do nothing if disabled
        if(!Sound.enabled) return false;

        // Short-circuit: do nothing if not initialized
        if(!initialized) return false;

        if(players[slot] == null) return false;

        // With start-time tracking, playback counts as over once elapsed time exceeds duration
        // times loop count; a loop count of 0 loops forever and so never reads as over.
        if(Sound.trackStartTimes) {
            int sound = currentSoundIndex(slot);
            if(sound < 0) return false;
            long time = System.currentTimeMillis();
            if(loopCounts[slot] != 0 && (time - startTimes[slot]) > durations[sound] * loopCounts[slot]) return false;
        } else if(players[slot].getState() != Player.STARTED) return false;
        
        return true;
    }

    static void setDuration(int index, int duration) throws Exception {
        // Short-circuit: do nothing if disabled
        if(!Sound.enabled) return;
        if(!Sound.trackStartTimes) return;

        // Short-circuit: do nothing if not initialized
        if(!initialized) return;

        // Short-circuit: do nothing if index is out of range
        if(index < 0) return;

        durations[index] = duration;
    }

    private static void closePlayer(int slot) throws Exception {
        // Short-circuit: do nothing if disabled
        if(!Sound.enabled) return;

        // Short-circuit: do nothing if not initialized
        if(!initialized) return;

        if(players[slot] != null) {
            players[slot].stop();
            // Prefetched-on-load players keep their resources so they can be reused without
            // another prefetch.
            if(!Sound.prefetchOnLoad) players[slot].deallocate();
            // Preloaded players stay open because the same object is handed out again by prepare.
            if(!Sound.preload) players[slot].close();
            players[slot] = null;
            System.gc();
        }

        states[slot] = 0;
    }

    static void stopAll() {
        for(int slot = 0; slot < MAX_SLOTS; slot++) stopSlot(slot);
    }

    private static int currentSoundIndex(int slot) {
        // Short-circuit: return invalid index if not initialized
        if(!initialized) return -1;

        return currentSounds != null ? currentSounds[slot] : -1;
    }

}
