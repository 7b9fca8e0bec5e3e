// Stands in for the sound device: a SourceDataLine of sound.FileMixer, offered only while the
// system property sound.file is set (e.g. -Dsound.file=/tmp/out.wav). Its buffer drains at the
// format's real-time rate into the mixer's WAV file, so available() and a blocking write() pace a
// writer as a sound card's line would.
package sound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * 16-bit signed little-endian PCM, mono or stereo. All state is guarded by the mixer's lock, which
 * is also the device clock's: every call first lets the mixer play the frames due until now.
 */
final class FileLine implements SourceDataLine {
    private final FileMixer mixer;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
    private AudioFormat format;
    private int defaultBufferSize;   // bytes, or NOT_SPECIFIED: what open() without a size uses
    private byte[] ring;             // the line's buffer while open
    private int head;                // next byte to play
    private int count;               // bytes queued
    private boolean open;
    private boolean running;
    private long framesPlayed;
    private int generation;          // bumped by stop, flush and close to end a blocked write

    FileLine(FileMixer mixer, AudioFormat format, int bufferSize) {
        this.mixer = mixer;
        this.format = format;
        this.defaultBufferSize = bufferSize;
    }

    // ---- called by the mixer, under its lock ------------------------------------------------

    /** Plays up to {@code frames} queued frames, adding them to {@code mix} at {@code channels}. */
    void play(int[] mix, int frames, int channels) {
        if (!running || count == 0) {
            return;
        }
        int own = format.getChannels();
        int n = Math.min(frames, count / format.getFrameSize());
        for (int i = 0; i < n; i++) {
            int left = sample();
            int right = own == 2 ? sample() : left;
            if (channels == 2) {
                mix[2 * i] += left;
                mix[2 * i + 1] += right;
            } else {
                mix[i] += (left + right) >> 1;
            }
        }
        count -= n * format.getFrameSize();
        framesPlayed += n;
        mixer.notifyAll();
    }

    private int sample() {
        int s = (short) ((ring[head] & 0xff) | (ring[head + 1] << 8));
        head = (head + 2) % ring.length;
        return s;
    }

    // ---- DataLine ----------------------------------------------------------------------------

    @Override
    public void open() throws LineUnavailableException {
        open(format, defaultBufferSize);
    }

    @Override
    public void open(AudioFormat format) throws LineUnavailableException {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        synchronized (mixer) {
            if (open) {
                if (!format.matches(this.format)) {
                    throw new IllegalStateException("line already open with format " + this.format);
                }
                return;
            }
            if (!FileMixer.LINE_INFO.isFormatSupported(format)) {
                throw new IllegalArgumentException("unsupported format " + format);
            }
            int frameSize = format.getFrameSize();
            int bytes = bufferSize > 0 ? bufferSize : (int) format.getSampleRate() / 2 * frameSize;
            bytes = Math.max(32 * frameSize, bytes - bytes % frameSize);
            mixer.lineOpened(this, format);
            this.format = format;
            this.defaultBufferSize = bytes;
            ring = new byte[bytes];
            head = 0;
            count = 0;
            framesPlayed = 0;
            open = true;
        }
        fire(LineEvent.Type.OPEN);
    }

    @Override
    public void close() {
        synchronized (mixer) {
            if (!open) {
                return;
            }
            mixer.advance();
            mixer.lineClosed(this);
            open = false;
            running = false;
            count = 0;
            generation++;
            mixer.notifyAll();
        }
        fire(LineEvent.Type.CLOSE);
    }

    @Override
    public void start() {
        boolean started;
        synchronized (mixer) {
            mixer.advance();
            started = open && !running;
            running = open;
        }
        if (started) {
            fire(LineEvent.Type.START);
        }
    }

    @Override
    public void stop() {
        boolean stopped;
        synchronized (mixer) {
            mixer.advance();
            stopped = running;
            running = false;
            generation++;
            mixer.notifyAll();
        }
        if (stopped) {
            fire(LineEvent.Type.STOP);
        }
    }

    /** Drops what is queued; a blocked write returns what it wrote. */
    @Override
    public void flush() {
        synchronized (mixer) {
            mixer.advance();
            head = 0;
            count = 0;
            generation++;
            mixer.notifyAll();
        }
    }

    /** Waits until the queue has played; returns at once on a line that is not running. */
    @Override
    public void drain() {
        synchronized (mixer) {
            while (true) {
                mixer.advance();
                // The DataLine contract has drain on a stopped line that still holds data block
                // until the line runs and empties its queue; this stub returns at once instead.
                if (!open || !running || count == 0) {
                    return;
                }
                if (!pause(count / format.getFrameSize())) {
                    return;
                }
            }
        }
    }

    /**
     * Queues whole frames, blocking while the buffer is full; returns early, with the bytes
     * queued so far, if the line is stopped, flushed or closed meanwhile, or was never started.
     */
    @Override
    public int write(byte[] b, int off, int len) {
        int frameSize = format.getFrameSize();
        if (len % frameSize != 0) {
            throw new IllegalArgumentException("length " + len + " is not a whole number of " + frameSize + "-byte frames");
        }
        int written = 0;
        synchronized (mixer) {
            int startGeneration = generation;
            while (open && generation == startGeneration) {
                mixer.advance();
                int n = Math.min(len - written, ring.length - count);
                int tail = (head + count) % ring.length;
                int first = Math.min(n, ring.length - tail);
                System.arraycopy(b, off + written, ring, tail, first);
                System.arraycopy(b, off + written + first, ring, 0, n - first);
                count += n;
                written += n;
                // The SourceDataLine contract has write block until all len bytes are queued
                // unless stop, flush or close intervenes; here a line that was never started also
                // returns, with only what fit.
                if (written == len || !running
                        || !pause(Math.min(len - written, ring.length) / frameSize)) {
                    break;
                }
            }
        }
        return written;
    }

    /** Waits (lock released) about as long as {@code frames} take to play, 1..20 ms. */
    private boolean pause(int frames) {
        long ms = Math.max(1, Math.min(20, (long) (frames * 1000L / format.getSampleRate())));
        try {
            mixer.wait(ms);
            return true;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public int available() {
        synchronized (mixer) {
            mixer.advance();
            return open ? ring.length - count : 0;
        }
    }

    @Override
    public int getBufferSize() {
        synchronized (mixer) {
            return open ? ring.length : defaultBufferSize;
        }
    }

    @Override public AudioFormat getFormat() { return format; }
    @Override public boolean isOpen() { synchronized (mixer) { return open; } }
    @Override public boolean isRunning() { synchronized (mixer) { return running; } }

    @Override
    public boolean isActive() {
        synchronized (mixer) {
            mixer.advance();
            return running && count > 0;
        }
    }

    @Override
    public long getLongFramePosition() {
        synchronized (mixer) {
            mixer.advance();
            return framesPlayed;
        }
    }

    @Override public int getFramePosition() { return (int) getLongFramePosition(); }

    @Override
    public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1e6 / format.getSampleRate());
    }

    @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

    // ---- Line --------------------------------------------------------------------------------

    @Override
    public DataLine.Info getLineInfo() {
        return new DataLine.Info(SourceDataLine.class, format, getBufferSize());
    }

    /**
     * No controls here, so gain and mute cannot be set, unlike the JDK's own audio output lines,
     * which offer master gain and mute controls.
     */
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type type) { return false; }
    @Override public Control getControl(Control.Type type) { throw new IllegalArgumentException("no controls"); }
    @Override public void addLineListener(LineListener listener) { listeners.add(listener); }
    @Override public void removeLineListener(LineListener listener) { listeners.remove(listener); }

    private void fire(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, getLongFramePosition());
        for (LineListener listener : listeners) {
            listener.update(event);
        }
    }
}
