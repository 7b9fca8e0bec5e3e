// Stands in for the sound device: the mixer behind sound.FileMixerProvider, enabled only by the
// system property sound.file (e.g. -Dsound.file=/tmp/out.wav). While any of its lines is open it
// plays them at the real-time rate, sums them and appends the result to that file as a 16-bit PCM
// WAV whose header is kept correct after every write.
package sound;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * The device clock runs only while a line is open: each call on a line first "plays" the frames
 * due since the last call (whatever the running lines hold, silence past their end) into the
 * file. The file is created on the first line's open; its rate and channel count are that line's,
 * and later lines must share the rate (their mono or stereo is converted).
 */
final class FileMixer implements Mixer {
    private static final int ANY = AudioSystem.NOT_SPECIFIED;

    static final Mixer.Info INFO = new Mixer.Info("File sound output", "stand-in",
            "Writes the PCM played to it into the WAV file named by -Dsound.file", "1.0") { };

    /** 16-bit signed little-endian PCM, mono or stereo, at any rate. */
    static final AudioFormat[] FORMATS = {
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, 16, 1, 2, ANY, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, 16, 2, 4, ANY, false),
    };
    static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, FORMATS,
            ANY, ANY);

    private static final int CHUNK = 4096;  // frames mixed per step

    private final List<FileLine> lines = new CopyOnWriteArrayList<>();
    private RandomAccessFile out;
    private float rate;
    private int channels;
    private long framesOut;       // frames written to the file
    private long clockNanos;      // when the clock was last anchored
    private long clockFrames;     // framesOut at that moment
    private boolean explicitlyOpen;

    // ---- the device clock ------------------------------------------------------------------

    /** Called by a line opening; starts the clock and, the first time, the file. */
    synchronized void lineOpened(FileLine line, AudioFormat format) throws LineUnavailableException {
        if (out == null) {
            File file = new File(System.getProperty(FileMixerProvider.PROPERTY, "sound.wav"));
            try {
                out = new RandomAccessFile(file, "rw");
                out.setLength(0);
                rate = format.getSampleRate();
                channels = format.getChannels();
                out.write(new byte[44]);
                writeHeader();
            } catch (IOException ex) {
                out = null;
                LineUnavailableException lue = new LineUnavailableException("cannot write " + file + ": " + ex);
                lue.initCause(ex);
                throw lue;
            }
            System.err.println("sound: writing " + (int) rate + " Hz, " + channels + " channel(s) to " + file);
        } else if (format.getSampleRate() != rate) {
            throw new LineUnavailableException("the sound file runs at " + rate + " Hz, not " + format.getSampleRate());
        }
        advance();
        if (lines.isEmpty()) {
            clockNanos = System.nanoTime();
            clockFrames = framesOut;
        }
        lines.add(line);
    }

    /** Called by a line closing, after the frames due until now were played. */
    synchronized void lineClosed(FileLine line) {
        lines.remove(line);
    }

    /** Plays every frame due by now into the file. Caller holds this mixer's lock. */
    void advance() {
        if (lines.isEmpty() || out == null) {
            return;
        }
        long due = clockFrames + (long) ((System.nanoTime() - clockNanos) * (double) rate / 1e9);
        if (due <= framesOut) {
            return;
        }
        try {
            int most = (int) Math.min(CHUNK, due - framesOut);
            int[] mix = new int[most * channels];
            byte[] bytes = new byte[most * channels * 2];
            out.seek(out.length());
            while (framesOut < due) {
                int frames = (int) Math.min(most, due - framesOut);
                Arrays.fill(mix, 0);
                for (FileLine line : lines) {
                    line.play(mix, frames, channels);
                }
                for (int i = 0; i < frames * channels; i++) {
                    int s = Math.max(-32768, Math.min(32767, mix[i]));
                    bytes[2 * i] = (byte) s;
                    bytes[2 * i + 1] = (byte) (s >> 8);
                }
                out.write(bytes, 0, frames * channels * 2);
                framesOut += frames;
            }
            writeHeader();
        } catch (IOException ex) {
            System.err.println("sound: writing the file failed: " + ex);
            framesOut = due;
        }
    }

    /** The RIFF header, with the sizes of the data written so far. */
    private void writeHeader() throws IOException {
        long data = framesOut * channels * 2;
        int blockAlign = channels * 2;
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        le(h, 4, (int) (36 + data), 4);
        put(h, 8, "WAVEfmt ");
        le(h, 16, 16, 4);
        le(h, 20, 1, 2);                      // PCM
        le(h, 22, channels, 2);
        le(h, 24, (int) rate, 4);
        le(h, 28, (int) rate * blockAlign, 4);
        le(h, 32, blockAlign, 2);
        le(h, 34, 16, 2);                     // bits per sample
        put(h, 36, "data");
        le(h, 40, (int) data, 4);
        out.seek(0);
        out.write(h);
    }

    private static void put(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void le(byte[] b, int at, int v, int n) {
        for (int i = 0; i < n; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    // ---- Mixer -----------------------------------------------------------------------------

    @Override public Mixer.Info getMixerInfo() { return INFO; }
    @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE_INFO}; }
    @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
    @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
    @Override public Line[] getTargetLines() { return new Line[0]; }
    @Override public Line[] getSourceLines() { return lines.toArray(new Line[0]); }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? new Line.Info[] {LINE_INFO} : new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
        // The JDK's own mixers ask it this way round: the request must be a case of what is offered.
        return info.matches(LINE_INFO);
    }

    /** A new line; a DataLine.Info's format and buffer size become what open() uses. */
    @Override
    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("Line not supported: " + info);
        }
        AudioFormat format = null;
        int bufferSize = ANY;
        if (info instanceof DataLine.Info) {
            DataLine.Info dataInfo = (DataLine.Info) info;
            AudioFormat[] formats = dataInfo.getFormats();
            if (formats.length > 0 && formats[0].getSampleRate() != ANY) {
                format = formats[0];
            }
            bufferSize = dataInfo.getMaxBufferSize();
        }
        if (format == null) {
            synchronized (this) {
                format = out != null ? new AudioFormat(rate, 16, channels, true, false)
                        : new AudioFormat(44100f, 16, 2, true, false);
            }
        }
        return new FileLine(this, format, bufferSize);
    }

    @Override
    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? ANY : 0;
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("synchronization not supported");
    }

    @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("synchronization not supported"); }
    @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    // ---- Line (the mixer itself) -------------------------------------------------------------

    @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    @Override public synchronized void open() { explicitlyOpen = true; }
    @Override public synchronized boolean isOpen() { return explicitlyOpen || !lines.isEmpty(); }

    @Override
    public void close() {
        explicitlyOpen = false;
        for (FileLine line : lines) {
            line.close();
        }
    }

    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type type) { return false; }
    @Override public Control getControl(Control.Type type) { throw new IllegalArgumentException("no controls"); }
    /**
     * Listeners are dropped here and never get an event. Under the Line contract, a registered
     * listener is told of OPEN and CLOSE events as the mixer opens and closes.
     */
    @Override public void addLineListener(LineListener listener) { }
    @Override public void removeLineListener(LineListener listener) { }
}
