/*
 * The game's Canvas, despite its name. It keeps 15 slots of widgets ("actors"), each actor stamped
 * with its place through Widget.setActorPlace (actorIndex in the slot, actorSlot), plus a list
 * of registered widgets per slot that getWidget reads. Painting covers only the dirty area unless a
 * full repaint is asked for; the grayscale overlay stack is painted after slot topLayer and the
 * soft-key bar last. Keys are buffered on the UI thread and posted to GameUtil's event queue by
 * delay() on the game thread; tick() hands queued events to the widgets listening for them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// canvas: actor slots, dirty-area painting, soft-key bar, key events, pause
public class AudioHelper extends Canvas {

    private static final int SLOTS = 15;
    private static final int CAPACITY = 80;
    private static final Rect SCREEN = new Rect(0, 0, 128, 128);

    public static Widget[][] actors;
    public static int[] actorCount;
    public static boolean paused;
    public static long lastFrameTime;
    /** False before the first frame is painted and while paint runs. */
    public static boolean ready;
    public static boolean repaintNeeded;
    public static boolean fullRepaint;
    /** Input lock: while set, key presses are dropped. */
    public static boolean inputLocked;
    /** Slot after which the overlay stack is painted; -1 is none. */
    public static int topLayer = -1;
    /** The soft-key bar, painted last. */
    public static Widget softKeyBar;

    private static AudioHelper instance;
    private static Widget[][] registered;
    private static int[] registeredCount;
    private static Widget[] overlays = new Widget[4];
    private static int overlayCount;
    private static final Object lock = new Object();
    private static Rect dirty;
    private static boolean painted;
    private static Thread captureThread;
    private static long hiddenAt;

    // key events waiting for delay() to post them, and which press codes are held
    private static final int[] keyBuffer = new int[32];
    private static int keyBufferCount;
    private static final boolean[] held = new boolean[21];

    static {
        actors = new Widget[SLOTS][CAPACITY];
        actorCount = new int[SLOTS];
        registered = new Widget[SLOTS][CAPACITY];
        registeredCount = new int[SLOTS];
    }

    public static AudioHelper getInstance() {
        if (instance == null) {
            instance = new AudioHelper();
        }
        return instance;
    }

    private AudioHelper() {
        setFullScreenMode(true);
        softKeyBar = Widget.createBar((short) 0, (short) 0, (short) 0, (short) 0);
    }

    // soft-key labels by text id; -1 shows no label
    public void setSoftKeys(int left, int right) {
        softKeyBar.setSoftKeys(left, (byte) 0, (byte) 0, right, (byte) 0);
    }

    public static void setActor(int slot, Widget w) {
        int index = actorCount[slot];
        if (index >= CAPACITY) {
            return;
        }
        actors[slot][index] = w;
        actorCount[slot] = index + 1;
        w.setActorPlace(index, slot);
    }

    // replacement takes old's place; old is released when asked, unless it is persistent (enabled false)
    public static void attach(Widget old, Widget replacement, boolean release) {
        if (old == null || replacement == null) {
            return;
        }
        int slot = old.actorSlot;
        int index = old.actorIndex;
        actors[slot][index] = replacement;
        old.repaint(old.paintMode);
        replacement.setActorPlace(index, slot);
        if (release && old.enabled) {
            old.release();
        }
    }

    // takes w out of its slot and closes the gap; w itself is kept intact, not released
    public static void removeActor(Widget w) {
        int slot = w.actorSlot;
        int count = actorCount[slot];
        int index = 0;
        while (index < count && actors[slot][index] != w) {
            index++;
        }
        if (index == count) {
            return;
        }
        for (int i = index; i < count - 1; i++) {
            actors[slot][i] = actors[slot][i + 1];
            actors[slot][i].setActorPlace(i, slot);
        }
        actors[slot][count - 1] = null;
        actorCount[slot] = count - 1;
        w.repaint(w.paintMode);
    }

    // drops the actors from index keepCount on, releasing those that are not persistent
    public static void truncateActors(int keepCount, int slot) {
        for (int i = keepCount; i < actorCount[slot]; i++) {
            Widget w = actors[slot][i];
            if (w != null) {
                w.repaint(w.paintMode);
                if (w.enabled) {
                    w.release();
                }
                actors[slot][i] = null;
            }
        }
        if (keepCount < actorCount[slot]) {
            actorCount[slot] = keepCount;
        }
    }

    public static void addWidget(int slot, Widget w, boolean reg) {
        setActor(slot, w);
        if (reg) {
            addActor(w);
        }
    }

    public static Widget getElement(int slot, int style) {
        if (slot < 0 || slot >= SLOTS) {
            return null;
        }
        for (int i = 0; i < actorCount[slot]; i++) {
            Widget w = actors[slot][i];
            if (w != null && w.style == style) {
                return w;
            }
        }
        return null;
    }

    public static Widget findById(int slot, int key) {
        return getItem(slot, key, 0);
    }

    /**
     * The (skip + 1)-th actor showing frame key: image id in the low 16 bits, frame plus one in
     * bits 16..23 (as GameUtil's findTile compares them, so 0x30064 is image 100, frame 2).
     */
    public static Widget getItem(int slot, int key, int skip) {
        if (slot < 0 || slot >= SLOTS) {
            return null;
        }
        int image = GameUtil.setIndexOf(key);
        int frame = GameUtil.frameOf(key);
        for (int i = 0; i < actorCount[slot]; i++) {
            Widget w = actors[slot][i];
            if (w != null && w.imageIndex == image && w.frameIndex == frame && --skip < 0) {
                return w;
            }
        }
        return null;
    }

    // registers w, already an actor, in its slot's list for getWidget
    public static void addActor(Widget w) {
        int slot = w.actorSlot;
        if (slot < 0 || slot >= SLOTS || registeredCount[slot] >= CAPACITY) {
            return;
        }
        registered[slot][registeredCount[slot]++] = w;
    }

    // the n-th widget registered in the slot of type slotType, or null
    public static Widget getWidget(int slotType, int n) {
        int slot = GameUtil.findSlot(slotType);
        if (slot < 0 || slot >= SLOTS || n < 0 || n >= registeredCount[slot]) {
            return null;
        }
        return registered[slot][n];
    }

    public static void clearRegistered(int slot) {
        for (int i = 0; i < registeredCount[slot]; i++) {
            registered[slot][i] = null;
        }
        registeredCount[slot] = 0;
    }

    public static void unregisterAll(int slot) {
        clearRegistered(slot);
    }

    // adds r to the dirty area; the slot and code are not needed for that
    public static void invalidate(Rect r, short slot, short code) {
        if (r == null) {
            invalidate();
            return;
        }
        synchronized (lock) {
            if (dirty == null) {
                dirty = new Rect(r);
            } else {
                int right = Math.max(dirty.right(), r.right());
                int bottom = Math.max(dirty.bottom(), r.bottom());
                dirty.x = Math.min(dirty.x, r.x);
                dirty.y = Math.min(dirty.y, r.y);
                dirty.width = right - dirty.x;
                dirty.height = bottom - dirty.y;
            }
            repaintNeeded = true;
        }
    }

    public static void invalidate() {
        fullRepaint = true;
        repaintNeeded = true;
    }

    public static void setFocus(Widget w) {
        // every other actor that holds the focus, given directly or through here, loses it
        for (int s = 0; s < SLOTS; s++) {
            for (int i = 0; i < actorCount[s]; i++) {
                Widget a = actors[s][i];
                if (a != null && a != w && (a.focused || a.editing)) {
                    a.setFocus(false);
                }
            }
        }
        if (w != null) {
            w.setFocus(true);
        }
    }

    public static void setInputLocked(boolean b) {
        inputLocked = b;
    }

    /**
     * Canvas-level reset when a screen is loaded: drops the screen's widgets and layout slots
     * (GameUtil.reset), forgets the dirty area and asks for a full black repaint.
     */
    public static void reset() {
        GameUtil.reset();
        synchronized (lock) {
            dirty = null;
        }
        invalidate();
    }

    public static void addOverlay(Widget w) {
        if (overlayCount < overlays.length) {
            overlays[overlayCount++] = w;
        }
        invalidate();
    }

    public static void removeOverlay() {
        if (overlayCount > 0) {
            overlays[--overlayCount] = null;
        }
        if (overlayCount == 0) {
            topLayer = -1;
        }
        invalidate();
    }

    // the next paint(g) on this thread draws everything, for a screenshot into an image
    public static void prepareCapture() {
        captureThread = Thread.currentThread();
    }

    public static void invalidateAll() {
        invalidate();
    }

    /**
     * Hands each queued event to the widgets listening for it. The listener row is copied first,
     * because handleKey may unregister widgets.
     */
    public static void tick() {
        int e;
        while ((e = GameUtil.nextQueued()) != -1) {
            if (e < 0 || e >= 92) {
                continue;
            }
            int count = GameUtil.listenerCounts[e];
            Widget[] row = GameUtil.listeners[e];
            if (count <= 0 || row == null) {
                continue;
            }
            Widget[] copy = new Widget[count];
            System.arraycopy(row, 0, copy, 0, Math.min(count, row.length));
            for (int i = 0; i < count; i++) {
                if (copy[i] != null) {
                    copy[i].handleKey((byte) e);
                }
            }
        }
    }

    /**
     * Posts the buffered key events, promotes a full-repaint request, and waits until ms have
     * passed since lastFrameTime.
     */
    public static void delay(long ms) {
        int[] events = null;
        int n;
        synchronized (keyBuffer) {
            n = keyBufferCount;
            if (n > 0) {
                events = new int[n];
                System.arraycopy(keyBuffer, 0, events, 0, n);
                keyBufferCount = 0;
            }
        }
        for (int i = 0; i < n; i++) {
            GameUtil.addToQueue(events[i]);
        }
        if (fullRepaint) {
            repaintNeeded = true;
        }
        // A repaint asked for outside a working pass is shown here, on this thread.
        if (repaintNeeded && instance != null && instance.isShown()) {
            instance.repaint();
            instance.serviceRepaints();
        }
        long wait = lastFrameTime + ms - System.currentTimeMillis();
        if (wait > 0L) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException ex) {
                // only the pacing is lost
            }
        } else {
            Thread.yield();
        }
    }

    // forgets held keys and key events not yet posted
    public static void clearKeys() {
        synchronized (keyBuffer) {
            keyBufferCount = 0;
            for (int i = 0; i < held.length; i++) {
                held[i] = false;
            }
        }
    }

    public void paint(Graphics g) {
        ready = false;
        boolean capture = captureThread == Thread.currentThread();
        if (capture) {
            captureThread = null;
        }
        Rect clip;
        boolean full;
        synchronized (lock) {
            full = fullRepaint || !painted || capture;
            if (full) {
                clip = new Rect(SCREEN);
            } else if (dirty != null) {
                clip = dirty;
            } else {
                // nothing of ours is dirty: redraw what the system asks for
                clip = new Rect(g);
                if (!clip.intersect(SCREEN)) {
                    clip = new Rect(SCREEN);
                }
            }
            if (!capture) {
                dirty = null;
                fullRepaint = false;
                repaintNeeded = false;
            }
        }
        g.setColor(0);
        if (full && !capture) {
            // the screen can be larger than the 128x128 the game draws in
            g.setClip(0, 0, Math.max(128, getWidth()), Math.max(128, getHeight()));
            g.fillRect(0, 0, Math.max(128, getWidth()), Math.max(128, getHeight()));
        } else {
            g.setClip(clip.x, clip.y, clip.width, clip.height);
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
        }
        int overlayAfter = topLayer < 0 ? -1 : Math.min(topLayer, SLOTS - 1);
        if (overlayAfter < 0) {
            paintOverlays(g, clip);
        }
        for (int s = 0; s < SLOTS; s++) {
            Widget[] row = actors[s];
            for (int i = 0; i < actorCount[s] && i < row.length; i++) {
                if (row[i] != null) {
                    row[i].paintClipped(g, new Rect(clip));
                }
            }
            if (s == overlayAfter) {
                paintOverlays(g, clip);
            }
        }
        if (softKeyBar != null) {
            softKeyBar.paintClipped(g, new Rect(clip));
        }
        if (capture) {
            // the real screen has not seen this frame: show it whole next time
            invalidate();
        }
        painted = true;
        ready = true;
    }

    private static void paintOverlays(Graphics g, Rect clip) {
        for (int i = 0; i < overlayCount; i++) {
            if (overlays[i] != null) {
                overlays[i].paintClipped(g, new Rect(clip));
            }
        }
    }

    protected void keyPressed(int keyCode) {
        if (inputLocked) {
            return;
        }
        int e = eventOf(keyCode);
        synchronized (keyBuffer) {
            if (e != -1) {
                buffer(e);
                if (e < held.length) {
                    held[e] = true;
                }
            }
            buffer(42);
        }
    }

    /**
     * A release is posted as press + 21 for the codes below 21 (digits, #, directions, clear);
     * soft keys and FIRE have no release event, since 86 and 87 are used by widgets.
     */
    protected void keyReleased(int keyCode) {
        int e = eventOf(keyCode);
        synchronized (keyBuffer) {
            if (e >= 0 && e < held.length && held[e]) {
                held[e] = false;
                buffer(e + 21);
            }
        }
    }

    // caller holds the keyBuffer lock; a full buffer drops the event
    private static void buffer(int e) {
        if (keyBufferCount < keyBuffer.length) {
            keyBuffer[keyBufferCount++] = e;
        }
    }

    private int eventOf(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_POUND) {
            return 11;
        }
        if (keyCode == -6 || keyCode == -5) {
            return 65;
        }
        if (keyCode == -7) {
            return 66;
        }
        if (keyCode == -8) {
            return 19;
        }
        try {
            int action = getGameAction(keyCode);
            if (action == FIRE) {
                return 65;
            }
            // UP, DOWN, LEFT, RIGHT give 12, 13, 14, 15
            int[] actions = {UP, DOWN, LEFT, RIGHT};
            for (int i = 0; i < 4; i++) {
                if (action == actions[i]) {
                    return 12 + i;
                }
            }
        } catch (IllegalArgumentException ex) {
            // not a key of this device
        }
        return -1;
    }

    /**
     * Pauses the loop and asks GameUtil for an interrupt screen: type 0 (save, then the pause
     * menu 6) on game and content screens (interruptKind 0), type 1 (the notice 7) on menus.
     */
    protected void hideNotify() {
        paused = true;
        hiddenAt = System.currentTimeMillis();
        GameUtil g = GameUtil.getInstance();
        if (g.getInterruptMode() != -1 && g.interruptKind() != -1) {
            GameUtil.actionType = g.pausesOnInterrupt() ? 0 : 1;
            GameUtil.actionPending = true;
        }
    }

    protected void showNotify() {
        if (hiddenAt > 0L) {
            // the time spent hidden is skipped by the timers
            GameUtil.savedTime = System.currentTimeMillis() - hiddenAt;
            hiddenAt = 0L;
        }
        if (GameUtil.actionPending) {
            // the loop acts on an interrupt only in a pass with work: the per-pass tick makes one
            GameUtil.addToQueue(83);
        }
        paused = false;
        invalidate();
    }
}
