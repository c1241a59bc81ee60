import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and shared by every caller. instance points at the most recently constructed
 * canvas, and it is the listener registered on the players.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    private static int[] firstRange = {0, 7};
    private static int[] secondRange = {0, 20};
    private static int gameState;
    private static int[] stateArgs;
    private static InputStream resourceStream;
    private static int resourcePosition;
    private static boolean resourceLoaded;
    private static char[] charTable;
    private static byte fontIndex;
    private static int charWidth;
    private static int charHeight;
    private static int lineHeight;
    private static int textColor;
    private static int clipX;
    private static int clipY;
    private static byte[] glyphWidths;
    private static short[] glyphOffsets;
    private static Sprite fontImage;
    private static int spriteCount;
    private static int spriteIndex;
    private static int spriteFrame;
    private static byte[][][] frameData;
    private static int[][] framePalettes;
    private static short[][] frameOffsets;
    private static Sprite[] sprites;
    private static byte[][] pendingData;
    private static byte[][] cachedText;
    private static short[] pendingIds;
    private static byte[][] cachedSegments;
    private static int textCount;
    private static byte[][] cachedBitmaps;
    private static boolean saveFailed;
    private static byte errorState;
    private static int[] enemyScores;
    private static byte volumeSetting;
    private static long startTimeMillis;
    private static boolean musicEnabled;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean paused;
    private static boolean rebuilding;
    private static boolean acquiring;
    private static Player[] players;
    private static InputStream[] playerStreams;
    private static int[] playerModes;
    private static int[] playerFlags;
    private static int[] playerLevels;
    private static byte activeCount;
    private static byte currentSound;
    private static int menuIndex;
    private static int pendingLevel;
    private static int queuedTrack;
    private static int queuedLevel;
    private static CanvasRunner gameLoop;
    private static int restartSlot;
    private static boolean loopIdle;
    private static boolean hasFocus;
    private static boolean loopRunning;
    private static int levelIndex;
    private static int nextMode;
    private static int maxItems;
    private static long heldKeys2;
    private static long keyBits;
    private static long pressedKeys;
    private static int activeKeyCount;
    private static long[] frameTimes;
    private static long releasedKeys;
    private static long justReleasedKeys;
    private static long heldKeys3;
    private static long lastTapTime;
    private static int keyBuffer;
    private static int keyModulus;
    private static boolean cheatEnabled;
    private static final int[][] keyMap;
    private static int cheatFlags;
    private static int pointerX;
    private static int leftMargin;
    private static int frameCount;
    public static GameCanvas instance;
    private static Display display;
    private static long frameStart;
    private static long lastFrameStart;
    private static int bottomMargin;
    private static int screenWidth;
    private static int screenHeight;
    public static short autoPauseMillis;
    private static Galaga midlet;
    
    private static byte[] getCompiledText(int id)
    {
        // Once cachedBitmaps holds an entry for an id, that entry wins and the text is never
        // expanded.
        if (cachedBitmaps[id] != null) return cachedBitmaps[id];
        
        int key = indexOfId(id);
        // Expansion runs once per key. Later calls return the cached result.
        if (cachedText[key] == null)
        {
            byte[][] arr1 = cachedText;
            byte[] raw = pendingData[key];
            // First pass sizes the output. Each 255 marker and the index byte after it drop out
            // (-2), and the segment's length goes in. Example: 5 raw bytes holding one marker, and
            // a 3-byte segment, gives 5 - 2 + 3 = 6.
            int length = raw.length; // initial size = len
            int i;
            
            for (i = 0; i < raw.length; i++)
            {
                if ((raw[i] & 0xff) == 255)
                {
                    length -= 2;
                    i++;
                    byte index = raw[i];
                    // Segments are built lazily and cached, so each is encoded only once across
                    // all texts.
                    if (cachedSegments[index] == null)
                    {
                    
                        byte[][] arr2 = cachedSegments;
                        byte[] buff;
                        String str;
                        
                        switch (index)
                        {
                            // Segment 0 is the expanded text of id 6, so building it can recurse
                            // into getCompiledText.
                            case 0: buff = getCompiledText(6); break;
                                
                            case 7: str = "#"; buff = encodeText(str); break;
                            case 6: str = "*"; buff = encodeText(str); break;
                            case 11: str = ""; buff = encodeText(str); break;
                            case 10: str = ""; buff = encodeText(str); break;
                            case 5:
                                // Built from decoded texts 13 and 12, so those texts are expanded
                                // first.
                                str = new StringBuffer().append("NA ").append(decodeText(13)).append(" ").append(decodeText(12)).toString();
                                buff = encodeText(str);
                                break;
                                
                            case 4:
                                str = new StringBuffer().append("NA ").append(decodeText(13)).append(" ").append(decodeText(11)).toString();
                                buff = encodeText(str);
                                break;
                                
                            case 3:
                                str = new StringBuffer().append("NA ").append(decodeText(13)).append(" ").append(decodeText(10)).toString();
                                buff = encodeText(str);
                                break;
                                
                            case 2:
                                str = new StringBuffer().append("NA ").append(decodeText(13)).append(" ").append(decodeText(9)).toString();
                                buff = encodeText(str);
                                break;
                                
                            case 1:
                                str = new StringBuffer().append("NA ").append(decodeText(13)).append(" ").append(decodeText(8)).toString();
                                buff = encodeText(str);
                                break;
                                
                            default: str = ""; buff = encodeText(str); break;
                        }
                        arr2[index] = buff;
                    }
                    length += cachedSegments[index].length;
                }
            }
            
            // expand placeholders into the final text
            int ptr = 0;
            byte[] array = new byte[length];
            // Second pass copies plain bytes and splices in each segment. It must visit the same
            // markers as the first pass so ptr ends exactly at length.
            for (i = 0; i < raw.length; i ++) 
            {
                if ((raw[i] & 0xff) == 255)
                {
                    i++;
                    for (int j = 0; j < cachedSegments[raw[i]].length; j ++)
                    {
                        array[ptr++] = cachedSegments[raw[i]][j];
                    }
                }
                else
                {
                    array[ptr++] = raw[i];
                }
            }
            
            // set cached lines
            arr1[key] = array;
            // Runs only after the expanded text is stored in cachedText.
            releaseLineSlot(findLineSlot(pendingIds[key], false));
        }
        
        return cachedText[key];
    }
    
    private static byte[] encodeText(String str)
    {
        // Each character maps to its position in charTable, one byte per character. Positions 254
        // and 255 would read back as newline and placeholder marker, so only lower positions
        // round-trip.
        final int length = str.length();
        final char[] s = str.toCharArray();
        final byte[] out = new byte[length];
        char c;
        int j;
        
        for (int i = 0; i < length; i++)
        {
            if ((c = s[i]) == '\n')
                out[i] = -2; // special char
            
            else
            {   
                // translate char to its index in charTable
                for (j = 0; j < charTable.length; j++)
                {
                    if (c == charTable[j])
                    {
                        out[i] = (byte) j;
                        break;
                    }
                }
                
                // A single unmapped character makes the whole result null, not a partial encoding.
                if (j == charTable.length) // nonexistent char in charTable
                    return null;
            }
        }
        return out;
    }
    
    private static int getFrameCount(int id, int linePointer)
    {
        // Example: a 10-entry line gives (10 - 4) / 2 = 3.
        return (getLines(id, linePointer).length - 4) / 2;
    }
    
    private static String decodeText(int id)
    {
        byte[] raw;
        // Missing compiled text decodes to an empty string, not null.
        if ((raw = getCompiledText(id)) == null) 
            return "";
        
        int length = raw.length;
        final StringBuffer sBuffer = new StringBuffer();
        int index;
        for (int i = 0; i < length; i++)
        {
            // Bytes are read unsigned, so the -2 written by encodeText matches 254.
            if ((index = raw[i] & 0xff) == 254)
                sBuffer.append('\n');
            
            else
                sBuffer.append(charTable[index]);
        }
        return sBuffer.toString();
    }
    
    private static int findIndex(String encodedLine)
    {
        return measureLineWidth(encodeText(encodedLine));
    }
    
    private static int getTextLength(int id)
    {
        return measureLineWidth(getCompiledText(id));
    }
    
    private static RecordStore openRecordStore(String name)
    {
        RecordStore store = null;
        String[] list = null;
        // A listing failure leaves list null and falls through to the plain create-if-missing open
        // below.
        try { list = RecordStore.listRecordStores(); } catch (Exception e) {}
        
        if (list != null)
        {
            try
            {
                int i;
                for (i = 0; i < list.length; i++)
                {
                    // An existing store is opened without create. The loop only falls through to
                    // create when no name matched.
                    if (list[i].compareTo(name) == 0)
                    {
                        store = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }
                
                if (i == list.length)
                    store = RecordStore.openRecordStore(name, true);
            }
            catch (Exception e) {}
        }
        if (store == null)
        {
            try { store = RecordStore.openRecordStore(name, true); } catch (Exception e) {}
        }
        try
        {
            // A fresh store has no records. One empty record is added so that record 1 exists for
            // saveData's setRecord and loadSaveData's getRecord.
            if (store.getNextRecordID() == 1)
            {
                RecordStore upds = store;
                try
                {
                    for (int i = 0; i <= 0; i++)
                    {
                        upds.addRecord(new byte[0], 0, 0);
                    }
                }
                catch (Exception e) {}
            }
        }
        catch (Exception e) {}
        // Null when every open attempt failed.
        return store;
    }

    private static ByteArrayInputStream loadSaveData()
    {
        ByteArrayInputStream stream = null;
        // After any failed save, loading is skipped too, and the result is null.
        if (saveFailed) return null;
         
        RecordStore store = openRecordStore("ProjectNameRMS");
        byte[] data = null;
        try
        {
            // Any store error yields null, the same as missing data.
            if ((data = store.getRecord(1)) != null)
                stream = new ByteArrayInputStream(data);
            store.closeRecordStore();
        }
        catch (Exception e) {}
        return stream;
    }
    
    private static boolean saveData(ByteArrayOutputStream stream)
    {
        if (saveFailed) return false;
        byte[] data;
        boolean result = false;
        ByteArrayInputStream bais = null;
        ByteArrayOutputStream baos = null;
        RecordStore store;
        try
        {
            data = stream.toByteArray();
            (store = openRecordStore("ProjectNameRMS")).setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            result = true;
        }
        catch (Exception e) {}
        // saveFailed is sticky: one failure disables every later load and save.
        saveFailed |= !result;
        // errorState ends as 0 on success and 1 on failure.
        errorState = result ? 0 : (errorState = 1);
        
        return result;
    }
    
    private static void stopChannel(int id)
    {
        // clean slot
        playerFlags[id] = -1;
        playerModes[id] = -1;
        closePlayer(id);
        playerLevels[id] = 0;
        
        // Stopping the music slot also forgets it as the current track.
        if (id == currentSound) currentSound = -1;
    }
    
    private static void closePlayer(int id)
    {
        try
        {
            if (players[id] != null)
            {
                // With bit 0x2 of bottomMargin set, a started player is stopped and deallocated
                // before it is closed. Otherwise it is closed directly.
                if ((bottomMargin & 0x2) == 0x2) 
                {
                    if (players[id].getState() == Player.STARTED) players[id].stop();
                    players[id].deallocate();
                    players[id].close();
                    players[id] = null;
                    playerStreams[id] = null;
                }
                else
                {
                    players[id].close();
                    players[id] = null;
                    playerStreams[id] = null;
                }
            }
        }
        catch (Throwable ignored) {}
    }
  
    private static void startPlayer(int id)
    {
        try
        {
            // Volume is applied on every start, so a changed volumeSetting takes effect at the
            // next play.
            VolumeControl vc = (VolumeControl) ((Controllable) players[id]).getControl("VolumeControl");
            if (vc != null) vc.setLevel(volumeSetting);
            players[id].start();
        }
        catch (Throwable ignored) {}
    }
    
    private static void createPlayer(int id)
    {
        try
        {
            // The resource name comes from the low 9 bits of the sound id. Example: id 0x8005
            // opens "a5".
            playerStreams[id] = openResource(new StringBuffer().append("a").append(playerFlags[id] & 0x1ff).toString());
        }
        catch (Throwable t)
        {
            // Failure is reported only through playerFlags = -1, which acquirePlayer checks.
            playerFlags[id] = -1;
            return;
        }
        
        try
        {
            // Bits 13-14 of the id hold the mode.
            playerModes[id] = playerFlags[id] >> 13 & 0x3;
            players[id] = Manager.createPlayer(playerStreams[id], "audio/midi");
            players[id].realize();
        }
        catch (Throwable t)
        {
            playerFlags[id] = -1;
            return;
        }
    }

    private static void stopAndRelease(int id) 
    {
        try
        {
            players[id].stop();
            players[id].deallocate();
        }
        catch (Throwable ignored) {}
        playerLevels[id] = 0;
        // A track stopped here is no longer replayed after a pause.
        if (queuedTrack == playerFlags[id]) queuedTrack = -1;
    }
    
    private static void waitForIdle()
    {
        // request stop method
        hasFocus = true;
        while (!loopIdle)
        {
            try { Thread.sleep(1); }
            catch (Exception ignored) {}
        }
    }
    
    private static int acquirePlayer(int id)
    {
        acquiring = true;
        waitWhileBusy();
        
        if (paused)
        {
            acquiring = false;
            return -1;
        }
        
        // sounds with a mode set get no player
        if ((id >> 13 & 0x3) > 0)
        {
            acquiring = false;
            return 0;
        }
        
        int i;
        int slot = -1; // free
        int playerIndex = -1;
        
        // Only idle players other than the current music count as reusable. An idle player that
        // already holds the same sound is returned at once without being recreated. Otherwise
        // playerIndex ends at the last idle one.
        for (i = 0; i < 14; i++)
        {
            if (players[i] != null)
            {
                if (players[i].getState() != Player.STARTED && i != currentSound)
                {
                    playerIndex = i;
                    if (playerFlags[i] == id)
                    {
                        break;
                    }
                }
            }
            else
            {
                if (slot < 0) slot = i;
            }
        }
        
        if (i < 14)
        {
            // recently used player with requested sound
            acquiring = false;
            return i;
        }
        else if (slot >= 0)
        {
            // found unused, non-initialized player index
            playerIndex = slot;
        }
        else
        {
            // free the last idle player
            stopChannel(playerIndex);
        }
        
        playerFlags[playerIndex] = id;
        createPlayer(playerIndex);
        
        // -1 tells soundLoop not to start anything.
        if (playerFlags[playerIndex] < 0) playerIndex = -1;
        
        acquiring = false;
        
        return playerIndex;
    }
    
    private static void queueSound(int soundId, int level)
    {
        waitWhileBusy();
        
        if (paused)
        {
            // Bit 0x8000 marks music. While paused, only music is remembered, so it can be
            // replayed on resume, and only the latest request is kept.
            if ((soundId & 0x8000) != 0)
            {
                queuedTrack = soundId;
                queuedLevel = level;
            }
            return;
        }
        
        final long now = System.currentTimeMillis();
        // Sound effects arriving within 100 ms of the previous request are dropped. Music always
        // passes.
        if (now - startTimeMillis < 100)
        {
            if ((soundId & 0x8000) == 0) return;
        }
        
        startTimeMillis = now;
        
        // Only one request slot exists. This yields briefly to soundLoop, but a request still
        // pending is overwritten by the newer one.
        if (levelIndex >= 0)
        {
            try { Thread.sleep(1); }
            catch (Exception ignored) {}
        }
      
        levelIndex = soundId;
        nextMode = level;
    }
    
    private static void waitWhileBusy()
    {
        while (rebuilding)
        {
            try 
            {
                Thread.sleep(1);
            }
            catch (Exception ignored) {}
        }
    }
    
    private static void resumeAfterPause()
    {
        if (paused)
        {
            // rebuilding makes waitWhileBusy callers spin until every player has been recreated.
            rebuilding = true;
            paused = false;
            for (int i = 0; i < 14; i++)
            {
                if (playerFlags[i] >= 0) createPlayer(i);
            }
            
            // The current music restarts only if a track was active and had a stored level.
            if (menuIndex >= 0 && pendingLevel != 0)
            {
                startPlayer(currentSound);
                playerLevels[currentSound] = pendingLevel;
                players[currentSound].addPlayerListener(instance);
            }
            
            rebuilding = false;
            // The queued track is replayed only after rebuilding is cleared. queueSound spins in
            // waitWhileBusy, so calling it earlier on this thread would never return.
            if (queuedTrack >= 0)
            {
                queueSound(queuedTrack, queuedLevel);
                queuedTrack = -1;
            }
        }
    }
    
    private static void stopAllPlayers()
    {
        queuedTrack = -1;
        waitWhileBusy();
        if (paused) return;
        // The loop is parked before players are closed so it cannot start one mid-teardown.
        waitForIdle();
        for (int i = 0; i < 14; i++)
        {
            if (players[i] == null) continue;
            stopChannel(i);
        }
        currentSound = -1;
        menuIndex = -1;
        hasFocus = false;
        System.gc();
    }
    
    private static void stopSoundsOf(int id)
    {
        queuedTrack = -1;
        waitWhileBusy();
        if (paused) return;
        
        // stop timer
        waitForIdle();
        
        for (int i = 0; i < 14; i++)
        {
            // The current music slot survives even if it carries the same id.
            if (i == currentSound) continue;
            if (playerFlags[i] == id) stopChannel(i);
        }
        hasFocus = false;
        
        System.gc();
    }
    
    private static void requestTrack(int id)
    {
        if (queuedTrack == id) queuedTrack = -1;
        if (paused && id != menuIndex) return;
        
        // The same stop is already pending.
        if (maxItems == id) return;
        
        // Waits until soundLoop has consumed the previous stop request. There is only one slot.
        while (maxItems >= 0)
        {
            try { Thread.sleep(1); }
            catch (Exception ignored) {}
        }
        
        // set request
        maxItems = id;
    }
    
    // handles stop, restart and play requests until loopRunning is cleared
    public static void soundLoop()
    {
        loopRunning = true;
        do
        {
            // Each pass handles stop requests first, then restarts, then new plays. This way a
            // stop issued before a play for the same id cannot cancel the new play.
            if (maxItems >= 0)
            {
                int stopId = maxItems;
                for (int i = 0; i < 14; i++)
                {
                    if (playerFlags[i] == stopId)
                    {
                        if (players[i].getState() == Player.STARTED)
                            stopAndRelease(i);
                        else
                            playerLevels[i] = 0;
                    }
                }
                // A pending play of the stopped id is cancelled as well.
                if (maxItems == levelIndex) levelIndex = -1;
                maxItems = -1;
            }
            
            if (restartSlot != -1)
            {
                int slot = restartSlot;
                try
                {
                    // The restart rebuilds the player from its resource and plays from the start.
                    players[slot].close();
                    playerStreams[slot] = null;
                    createPlayer(slot);
                    players[slot].addPlayerListener(instance);
                }
                catch (Throwable ignored) {}
                try { players[slot].setMediaTime(0L); }
                catch (Throwable ignored) {}
                startPlayer(slot);
                restartSlot = -1;
            }
            
            request:
            {
                if (levelIndex >= 0)
                {
                    int soundId = levelIndex;
                    levelIndex = -1;
                    int level = nextMode;
                    if (paused)
                    {
                        if ((soundId & 0x8000) != 0)
                        {
                            queuedTrack = soundId;
                            queuedLevel = level;
                        }
                    }
                    else if ((soundId >> 13 & 0x3) <= 0)
                    {
                        activeCount = 0;
                        for (int i = 0; i < 14; i++)
                        {
                            if (players[i] != null)
                            {
                                // Idle prefetched players are deallocated so that only started
                                // players hold resources.
                                if (players[i].getState() == Player.STARTED)
                                    activeCount++;
                                else if (players[i].getState() == Player.PREFETCHED)
                                    players[i].deallocate();
                            }
                            else
                            {
                                // Empty slots are forced to free status.
                                playerFlags[i] = -1;
                            }
                        }
                        
                        boolean music = (soundId & 0x8000) != 0;
                        if ((!music || musicEnabled) && (music || soundEnabled))
                        {
                            int playing;
                            // Only the first started player is compared against the new sound.
                            for (playing = 0; playing < 14 && (players[playing] == null || players[playing].getState() != Player.STARTED); playing++) {}
                            
                            if (playing != 14)
                            {
                                if (music)
                                {
                                    // The new sound is dropped unless it outranks the playing one
                                    // in enemyScores. Sound effects are also dropped when the same
                                    // id is already playing.
                                    if (isPlayerOlder(playerFlags[playing], soundId)) break request;
                                    stopAndRelease(playing);
                                }
                                else
                                {
                                    if (playerFlags[playing] == soundId || isPlayerOlder(playerFlags[playing], soundId)) break request;
                                    stopAndRelease(playing);
                                }
                            }
                            
                            int slot;
                            if ((slot = acquirePlayer(soundId)) >= 0)
                            {
                                if (music) currentSound = (byte) slot;
                                // A level other than 1 is stored and the listener registered.
                                // Level 1 plays without either.
                                if (level != 1)
                                {
                                    playerLevels[slot] = level;
                                    players[slot].addPlayerListener(instance);
                                }
                                try { players[slot].setMediaTime(0L); }
                                catch (Throwable ignored) {}
                                startPlayer(slot);
                            }
                        }
                    }
                }
            }
            
            // loopIdle stays true while parked, so waitForIdle returns only between passes.
            loopIdle = true;
            do
            {
                try { Thread.sleep(10L); }
                catch (Exception ignored) {}
            }
            while (hasFocus);
            loopIdle = false;
        }
        while (loopRunning);
    }
    
    private static void vibrate()
    {
        if (vibrationEnabled)
        {
            try { display.vibrate(500); }
            catch (Throwable ignored) {}
        }
    }
    
    private static boolean isSoundEnabled()
    {
        return soundEnabled;
    }
    
    private static boolean isVibrationEnabled()
    {
        return vibrationEnabled;
    }
    
    private static void setVibrationEnabled(boolean enabled)
    {
        vibrationEnabled = enabled;
        if (!enabled) display.vibrate(0);
    }

    /**
     * Compares by enemyScores at the low 9 bits of each id. Ties return true, so the playing sound
     * is kept.
     */
    private static boolean isPlayerOlder(int first, int second)
    {
        if (enemyScores[first & 0x1ff] >= enemyScores[second & 0x1ff]) return true;
        return false;
    }
    
    private static long keyMask(int keyCode)
    {
        long x = 0L;
        for (int i = 0; i < keyMap.length; i ++) 
        {
            for (int j = 0; j < keyMap[i].length; j ++)
            {
                if (keyMap[i][j] == keyCode) 
                {
                    // One key code may appear in several rows and then sets several bits. Row i
                    // maps to bit i, so keyMap can have at most 64 rows.
                    x |= 1L << i;
                }
            }
        }
        
        return x;
    }
    
    private static void releaseKey(int keyCode)
    {
        long bitmask;
        if ((bitmask = keyMask(keyCode)) == 0) return;
        heldKeys2 &= ~bitmask;
        justReleasedKeys |= bitmask;
    }
    
    public final void keyPressed(int keyCode)
    {
        long bitmask;
        // Code 0 and unmapped keys are ignored entirely.
        if (keyCode == 0 || (bitmask = keyMask(keyCode)) == 0L) return;
      
        if (cheatEnabled)
        {
            if (bitmask >= 0x0000000000000001l && bitmask <= 0x0000000000000200l) // only the first ten key bits
            {
                // The digit is the key's bit index. Example: buffer 12345678 and bit 9 give
                // 123456789, kept as 23456789. The buffer stays below 10^8, so the multiply cannot
                // overflow an int.
                keyBuffer *= 10;
                keyBuffer += keyIndex(bitmask) - keyIndex(0x0000000000000001l);
                keyBuffer %= keyModulus; // retain 8 digits
                
                switch (keyBuffer)
                {
                    // A match sets its cheatFlags bit and restarts the digit sequence.
                    case 61363848:
                        cheatFlags |= 0x2;
                        keyBuffer = 0;
                        break;
                        
                    case 84836316:
                        cheatFlags |= 0x1;
                        keyBuffer = 0;
                        break;
                }
            }
        }
        heldKeys2 |= bitmask;
        // keyBits accumulates presses until resetInput. heldKeys2 tracks only keys currently down.
        keyBits |= bitmask;
    }
    
    public final void keyReleased(int keyCode)
    {
        releaseKey(keyCode);
    }
    
    protected final void pointerPressed(int x, int y)
    {
        // frameCount encodes the pointer phase: 1 pressed, 2 dragged, 3 released. pointerX and
        // leftMargin hold the last position.
        frameCount = 1;
        pointerX = x;
        leftMargin = y;
    }
    
    protected final void pointerReleased(int x, int y)
    {
        frameCount = 3;
        pointerX = x;
        leftMargin = y;
    }
    
    protected final void pointerDragged(int x, int y)
    {
        frameCount = 2;
        pointerX = x;
        leftMargin = y;
    }
   
    private static void initKeyCounters()
    {
        activeKeyCount = keyMap.length;
        frameTimes = new long[activeKeyCount];
        keyModulus = 1;
        cheatFlags = 0;
        keyBuffer = 0;
        // keyModulus becomes 10^8 = 100000000, which keeps eight digits.
        for (int i = 0; i < 8; i++) keyModulus *= 10;
    }
    
    private static void clearFrameInput()
    {
        pressedKeys = 0L;
        heldKeys3 = 0L;
        releasedKeys = 0L;
        
        // A release is visible for one frame, then the pointer phase returns to 0.
        if (frameCount == 3)
        {
            frameCount = 0;
        }
        
        for (int i = 0; i < 32; i++)
        {
            if (0L != 0L)
            {
                for (int j = 0; j < keyMap[i].length; j ++)
                {
                    releaseKey(keyMap[i][j]);
                }
            }
        }
    }
    
    private static void resetInput()
    {
        heldKeys3 = pressedKeys = keyBits = justReleasedKeys = heldKeys2 = 0l;
        
        lastTapTime = System.currentTimeMillis();
        frameCount = 0;
    }
    
    private static int keyIndex(long bitmask)
    {
        for (int i = 0; i < keyMap.length; i++)
        {
            // if bitmask = 1 << index, then index is returned
            if ((1L << i) == bitmask) return i; 
        }
        // Any mask that is not exactly one mapped bit yields Integer.MIN_VALUE.
        return Integer.MIN_VALUE;
    }
    
    private static boolean wasJustPressed(long bitmask)
    {
        if ((pressedKeys & bitmask) != 0) return true;
        return false;
    }


    private static boolean isHeld(long bitmask)
    {
        if ((heldKeys2 & bitmask) != 0) return true;
        return false;
    }
    private static long identity(long bitmask)
    {
        return bitmask;
    }
    
    protected GameCanvas()
    {
        boolean[] flags = {true, true, true, true, true};
    }

    public GameCanvas(Galaga midlet, Display display)
    {
        boolean[] flags = {true, true, true, true, true};
        GameCanvas.midlet = midlet;
        instance = this;
        GameCanvas.display = display;
        
        // read stored settings
        autoPauseMillis = -1;
        try
        {
            // c.p layout: a volume byte (0 keeps the default), two skipped bytes, then a short
            // auto-pause time in ms (0 keeps -1). Any read failure keeps all defaults.
            DataInputStream dis = openResource("c.p");
            
            byte vol = dis.readByte();
            if (vol != 0)
                volumeSetting = vol;
            
            dis.readByte();
            dis.readByte();
            
            short x = dis.readShort();
            if (x != 0)
                autoPauseMillis = x;
            
            dis.close();
        }
        catch (Throwable t) {}
       
        
        new Random();
        
        setFullScreenMode(true); // ensure that getWidth(), getHeight() return correct values
        screenWidth = getWidth();
        screenHeight = getHeight();
        
        updateScreenSize(screenWidth, screenHeight);
        
        initKeyCounters();
        // Primes lastFrameStart. It starts at 0, so the first delta would otherwise be the full
        // current time.
        updateElapsedTime();
        bottomMargin |= 1 << 2;
    }
    
    private static long updateElapsedTime()
    {
        frameStart = System.currentTimeMillis();
        // Milliseconds since the previous call.
        long delta = frameStart - lastFrameStart;
        lastFrameStart = frameStart;
        return delta;
    }
}
