// Stand-in sound device: this machine has no sound card, so Java Sound would offer no Clip. This
// registered mixer offers a Clip that reads the stream it is opened with, knows its length and
// advances its position with the clock while started. Nothing is heard.
package standin;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * The mixer hands out a new clip per getLine call; each clip keeps only a frame count and reckons
 * its position from System.nanoTime, so it changes state only when called.
 */
public class SilentMixerProvider extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Silent", "standin", "Silent stand-in mixer", "1") { };
    private static final Line.Info CLIP_INFO = new DataLine.Info(Clip.class, null);

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) throw new IllegalArgumentException("Unknown mixer " + info);
        return new SilentMixer();
    }

    private static final class SilentMixer implements Mixer {
        @Override public Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {CLIP_INFO}; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        @Override public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(Clip.class); }

        @Override
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) throw new LineUnavailableException("Only clips");
            return new SilentClip();
        }

        @Override public int getMaxLines(Line.Info info) { return NOT_SPECIFIED; }
        /**
         * Empty even while clips are open, unlike Java Sound.
         */
        @Override public Line[] getSourceLines() { return new Line[0]; }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No sync"); }
        @Override public void unsynchronize(Line[] lines) { }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public void open() { }
        @Override public void close() { }
        @Override public boolean isOpen() { return true; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }

    private static final int NOT_SPECIFIED = -1;

    /** A clip whose position follows the clock while it runs. */
    private static final class SilentClip implements Clip {
        private AudioFormat format;
        private long frames;
        private long positionFrames;
        private long startedAtNanos = -1;
        private boolean open;

        @Override
        public void open(AudioInputStream stream) throws IOException {
            format = stream.getFormat();
            byte[] data = stream.readAllBytes();
            frames = data.length / Math.max(1, format.getFrameSize());
            positionFrames = 0;
            open = true;
        }

        @Override
        public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
            this.format = format;
            frames = bufferSize / Math.max(1, format.getFrameSize());
            open = true;
        }

        @Override public void open() { open = true; }
        @Override public void close() { stop(); open = false; }
        @Override public boolean isOpen() { return open; }

        @Override
        public synchronized void start() {
            if (startedAtNanos < 0 && positionFrames < frames) startedAtNanos = System.nanoTime();
        }

        @Override
        public synchronized void stop() {
            positionFrames = getLongFramePosition();
            startedAtNanos = -1;
        }

        @Override
        public synchronized boolean isRunning() {
            if (startedAtNanos >= 0 && getLongFramePosition() >= frames) stop();
            return startedAtNanos >= 0;
        }

        @Override public boolean isActive() { return isRunning(); }

        @Override
        public synchronized long getLongFramePosition() {
            if (startedAtNanos < 0) return positionFrames;
            long elapsed = (long) ((System.nanoTime() - startedAtNanos) / 1e9 * format.getFrameRate());
            return Math.min(frames, positionFrames + elapsed);
        }

        @Override public int getFramePosition() { return (int) getLongFramePosition(); }
        @Override public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
        @Override public long getMicrosecondLength() { return (long) (frames * 1e6 / format.getFrameRate()); }
        @Override public int getFrameLength() { return (int) frames; }

        @Override
        public synchronized void setFramePosition(int frame) {
            boolean running = startedAtNanos >= 0;
            positionFrames = Math.max(0, Math.min(frames, frame));
            startedAtNanos = running ? System.nanoTime() : -1;
        }

        @Override
        public void setMicrosecondPosition(long microseconds) {
            setFramePosition((int) (microseconds * format.getFrameRate() / 1e6));
        }

        @Override public void setLoopPoints(int start, int end) { }
        /**
         * Plays once from the current position whatever the count and ignores loop points, whereas
         * Java Sound repeats the clip count more times.
         */
        @Override public void loop(int count) { start(); }
        /**
         * Returns at once rather than blocking until queued data has played.
         */
        @Override public void drain() { }
        @Override public void flush() { }
        @Override public AudioFormat getFormat() { return format; }
        @Override public int getBufferSize() { return (int) frames * format.getFrameSize(); }
        @Override public int available() { return 0; }
        @Override public float getLevel() { return 0f; }
        @Override public Line.Info getLineInfo() { return CLIP_INFO; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
        /**
         * Listeners are ignored, so no OPEN, START, STOP or CLOSE LineEvent is ever sent, unlike
         * Java Sound.
         */
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }
}
