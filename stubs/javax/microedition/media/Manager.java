/*
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.media.Manager, which answers null for
 * every locator, so a phone has no camera. This one keeps MicroEmulator's members as they were
 * (audio players, tones) and adds a camera for the locators "capture://image" and
 * "capture://video": a CapturePlayer whose VideoControl snapshot is the file named by the
 * system property scanlife.camera.image (see CapturePlayer).
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final String CAPTURE_PREFIX = "capture://";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if ((CAPTURE_PREFIX + "image").equals(locator) || (CAPTURE_PREFIX + "video").equals(locator)) {
            Player player = new CapturePlayer(locator);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if ("audio/midi".equals(type)) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
