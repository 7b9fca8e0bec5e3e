package app.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.Client;
import app.Config;
import app.WorldData;
import app.cache.Archives;
import app.game.varp.VarpCache;
import app.npc.ModelHeader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import server.GameServer;

/**
 * The audio as the game loop runs it: archives from the update-service stand-in through
 * Client.openArchives/tick, which starts the audio and the login song; the sound device stand-in
 * writes what is heard to a WAV, whose pitch (a DFT term) and level are measured.
 */
class AudioTest {

   static final int RATE = 22050, WINDOW = RATE / 10;
   @TempDir
   static Path dir;
   static Path wav;
   static int loginEnd;
   static GameServer server;

   @BeforeAll
   static void start() throws Exception {
      wav = dir.resolve("heard.wav");
      System.setProperty("sound.file", wav.toString());
      System.setProperty("user.home", dir.resolve("home").toString());
      app.storage.DataPaths.dataFile = null;
      Config.js5Host = "127.0.0.1";
      write("4/0/0", WorldData.effect(523, 600, false)); // the sound effect
      write("4/1/0", WorldData.effect(440, 8000, false)); // instrument 0's sample
      write("4/2/0", WorldData.effect(698, 1000, true));  // an ambient loop
      write("2/6/0", new byte[] {78, 0, 2, 4, 0});           // object 0: ambient sound 2 within 4 tiles
      write("6/0-scape main/0", song(0, 69, 1, 76, 1));  // login song: 440 Hz, then 659 Hz
      write("6/1/0", song(1, 74, 1));                     // 587 Hz on the Vorbis instrument
      write("6/2/0", song(0, 69, 16));                    // A: 440 Hz for 8 s
      write("6/3/0", song(0, 81, 16));                    // B: 880 Hz for 8 s
      write("11/0/0", song(0, 76, 2));                    // jingle: 659 Hz for 1 s
      write("14/0/0", resource("vorbis-setup.bin"));
      write("14/1/0", resource("vorbis-tone.bin"));
      write("15/0/0", patch(1 << 2));                     // every key plays effect 1, root key 69
      write("15/1/0", patch(1 << 2 | 1));                 // every key plays Vorbis sample 1
      server = GameServer.start(dir.resolve("cache"), 50000);
      Client.openArchives();
      for (int i = 0; i < 500 && Client.loadPercent() < 100; i++) {
         play(1);
      }
      assertEquals(100, Client.loadPercent());
      play(100); // the login song plays out
      loginEnd = wavFrames();
   }

   @AfterAll
   static void stop() throws IOException {
      server.close();
   }

   @Test
   void theLoginSongPlaysItsNotesAtTheirPitchesAndLengths() throws Exception {
      // Started by the game loop once the audio archives were in (see start): a quarter each.
      assertHeard("(?i)\\.+.?A{4,6}.?E{4,6}.?\\.+", 0, loginEnd, "A", 440, "E", 659.26);
   }

   @Test
   void theLoginSongStopsAtLoginAndStartsAgainAtLogout() throws Exception {
      int mark = wavFrames();
      Audio.playMainTrack();
      play(10);
      Client.reporter.level = 30; // logged in
      play(40);
      Client.reporter.level = 10; // back at the login screen
      play(100);
      assertHeard("(?i)\\.*.?A{0,3}.?\\.{5,}.?A{4,6}.?E{4,6}.?\\.+", mark, wavFrames(), "A", 440, "E", 659.26);
   }

   @Test
   void anAmbientSoundGrowsAsTheListenerComesNearAndStopsWithTheSession() throws Exception {
      int mark = wavFrames();
      AmbientEmitters.add(0, 10, 10, ModelHeader.load(0), 0);
      for (int tiles : new int[] {8, 2, 0}) { // west of the object: out of range, near, on it
         for (int i = 0; i < 50; i++) {
            AmbientEmitters.updateVolumes(0, (10 - tiles) * 128, 10 * 128 + 64, 1);
            play(1);
         }
      }
      AmbientEmitters.stopAll();
      play(30);
      assertHeard("\\.{8,}.?f{3,}.?F{3,}.?\\.+", mark, wavFrames(), "F", 698.46);
   }

   @Test
   void aSoundEffectIsSynthesisedAtItsPitchForItsLength() throws Exception {
      int mark = wavFrames();
      Audio.addSoundSlot(0, 1, 0);
      play(50);
      assertHeard("(?i)\\.*.?C{5,7}.?\\.+", mark, wavFrames(), "C", 523.25);
   }

   @Test
   void aVorbisSampleIsDecodedAndPlayedAtTheNotesPitch() throws Exception {
      int mark = wavFrames();
      Audio.setTrack(1);
      play(80);
      // The sample is a 440 Hz tone at root key 69; key 74 plays it 5 semitones up.
      assertHeard("(?i)\\.+.?D{4,6}.?\\.+", mark, wavFrames(), "D", 587.33);
   }

   @Test
   void aSongsSamplesLoadOnlyWithinTheAllowanceAsked() {
      SequenceEncoder song = SequenceEncoder.load(Archives.MUSIC_TRACKS, 2, 0);
      for (int allowance : new int[] {0, 22050}) {
         SampleCache samples = new SampleCache(Archives.SOUND_EFFECTS, Archives.MUSIC_SAMPLES);
         assertEquals(allowance > 0, new Synthesizer2().prepareSamples(song, Archives.MUSIC_PATCHES, samples, allowance));
      }
   }

   @Test
   void songsFadeOutBeforeASwitchAJingleCutsInAndTheTrackAskedForMeanwhileFollows() throws Exception {
      int mark = wavFrames();
      Audio.setTrack(2);              // A from silence: at once, at full volume
      play(60);
      Audio.setTrack(3);              // B: A fades out by 2 a tick (128 ticks, 2.56 s), then B
      play(190);
      Audio.resumeTrack(0);           // the jingle cuts B off at once,
      Audio.setTrack(2);              // a track asked for meanwhile waits for the jingle's end
      play(90);
      setMusicLevel(4);               // music off stops the song,
      play(50);
      setMusicLevel(0);               // back on starts the track again
      play(50);
      Audio.setTrack(-1);             // no track: stopped
      play(65);
      // Upper case: at least 95% of the loudest level; lower case: below it.
      assertHeard("\\.+.?A{8,}a{20,26}\\.?.?b?B{3,}.?J{8,11}.?A{8,}.?\\.{5,}.?A{5,}.?\\.{3,}", mark, wavFrames(),
            "A", 440, "B", 880, "J", 659.26);
   }

   /** The music volume setting as the client applies it: varp 168, level 0 full to 4 off. */
   static void setMusicLevel(int level) {
      VarpCache.values[168] = level;
      new Client().updateVarp(168);
   }

   /**
    * Asserts what the device played from frame from to frame to, one character per 0.1 s: '.' for
    * silence, else the letter given with a pitch that holds over 80% of the window's energy (so
    * the window's tone is within about 0.6% of it; upper case at 95% or more of the loudest such
    * window's level), '?' for anything else.
    */
   static void assertHeard(String expected, int from, int to, Object... letterAndHz) throws IOException {
      short[] pcm = heard();
      int n = (Math.min(to, pcm.length) - from) / WINDOW;
      char[] seen = new char[n];
      double[] rms = new double[n];
      double loudest = 0;
      for (int w = 0; w < n; w++) {
         rms[w] = rms(pcm, from + w * WINDOW, WINDOW);
         seen[w] = rms[w] < 300 ? '.' : '?';
         for (int k = 0; k < letterAndHz.length && seen[w] == '?'; k += 2) {
            if (share(pcm, from + w * WINDOW, WINDOW, ((Number) letterAndHz[k + 1]).doubleValue()) > 0.8) {
               seen[w] = ((String) letterAndHz[k]).charAt(0);
               loudest = Math.max(loudest, rms[w]);
            }
         }
      }
      for (int w = 0; w < n; w++) {
         if (Character.isLetter(seen[w]) && rms[w] < 0.95 * loudest) {
            seen[w] = Character.toLowerCase(seen[w]);
         }
      }
      assertTrue(new String(seen).matches(expected), "heard " + new String(seen));
   }

   /** Runs the game loop for this many ticks, one each 20 ms. */
   static void play(int ticks) throws InterruptedException {
      long start = System.nanoTime();
      for (int i = 1; i <= ticks; i++) {
         Client.tick();
         long wait = start + i * 20_000_000L - System.nanoTime();
         if (wait > 0) {
            Thread.sleep(wait / 1_000_000);
         }
      }
   }

   static int wavFrames() throws IOException {
      return (int) (Files.size(wav) - 44) / 4;
   }

   /** What the sound device has played so far: the stereo WAV, as mono frames. */
   static short[] heard() throws IOException {
      byte[] b = Files.readAllBytes(wav);
      short[] pcm = new short[(b.length - 44) / 4];
      for (int i = 0; i < pcm.length; i++) {
         int p = 44 + 4 * i;
         pcm[i] = (short) (((short) (b[p] & 0xff | b[p + 1] << 8) + (short) (b[p + 2] & 0xff | b[p + 3] << 8)) / 2);
      }
      return pcm;
   }

   /** The share of the energy of n frames that lies at this pitch: one DFT term, 1 for a pure tone. */
   static double share(short[] pcm, int from, int n, double hz) {
      double re = 0, im = 0, energy = 0, w = 2 * Math.PI * hz / RATE;
      for (int i = 0; i < n; i++) {
         re += pcm[from + i] * Math.cos(w * i);
         im += pcm[from + i] * Math.sin(w * i);
         energy += pcm[from + i] * pcm[from + i];
      }
      return 2 * (re * re + im * im) / (n * energy);
   }

   static double rms(short[] pcm, int from, int n) {
      double sum = 0;
      for (int i = from; i < from + n; i++) {
         sum += pcm[i] * pcm[i];
      }
      return Math.sqrt(sum / n);
   }

   static void write(String file, byte[] bytes) throws IOException {
      Path path = dir.resolve("cache").resolve(file);
      Files.createDirectories(path.getParent());
      Files.write(path, bytes);
   }

   /**
    * The Vorbis files as the samples archive holds them, made once from oggenc -q -1 output of a
    * 1 s, 440 Hz, half-scale sine at 11025 Hz. vorbis-setup.bin: a byte with the short and long
    * block-size exponents (low and high nibble), then the setup header after its 7-byte
    * "\5vorbis" start. vorbis-tone.bin: big-endian ints rate 11025, length 11025, loop start 0,
    * loop end 0 and the packet count, then each audio packet after its size in bytes of 255 plus
    * a last byte below 255.
    */
   static byte[] resource(String name) throws IOException {
      return AudioTest.class.getResourceAsStream("/audio/" + name).readAllBytes();
   }

   /**
    * A packed song as SequenceEncoder reads it: one track on channel 0 with a program change,
    * then each note (key, length in quarters) in turn, at 480 ticks a quarter and the default
    * tempo (a quarter is 0.5 s). The blocks: status bytes, delta times (two-byte variable-length
    * numbers), then the value blocks used (note keys, note-on and note-off velocities, each as
    * deltas from the one before; programs), track count and division.
    */
   static byte[] song(int program, int... notes) {
      ByteArrayOutputStream status = new ByteArrayOutputStream(), times = new ByteArrayOutputStream(),
            keys = new ByteArrayOutputStream(), on = new ByteArrayOutputStream(), off = new ByteArrayOutputStream();
      status.write(6);
      times.write(new byte[] {-128, 0}, 0, 2);
      int key = 0;
      for (int i = 0; i < notes.length; i += 2) {
         int ticks = notes[i + 1] * 480;
         status.write(0);
         status.write(1);
         times.write(new byte[] {-128, 0, (byte) (ticks >> 7 | 0x80), (byte) (ticks & 0x7f)}, 0, 4);
         keys.write(notes[i] - key);
         keys.write(0);
         key = notes[i];
         on.write(i == 0 ? 100 : 0);
         off.write(i == 0 ? 64 : 0);
      }
      status.write(7);
      times.write(new byte[] {-128, 0}, 0, 2);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (ByteArrayOutputStream block : new ByteArrayOutputStream[] {status, times, keys, on, off}) {
         out.writeBytes(block.toByteArray());
      }
      out.writeBytes(new byte[] {(byte) program, 1, 480 >> 8, (byte) 480});
      return out.toByteArray();
   }

   /**
    * An instrument whose 128 keys all play one sample at root key 69 (the sample's own pitch
    * there): sampleCode bit 0 picks the Vorbis samples over the synth effects, bits 2 up the
    * group. Centre pan, no envelopes but a one-point release, key volume 100, gain 32.
    */
   static byte[] patch(int sampleCode) {
      ByteArrayOutputStream p = new ByteArrayOutputStream();
      p.writeBytes(new byte[] {0, 0, 0, 0, 0, 1, 0, 0, 0, 0});
      p.write(0);                                        // pitch low bytes: 69 << 8, then deltas 0
      p.writeBytes(new byte[127]);
      p.write(69);                                       // pitch high bytes
      p.writeBytes(new byte[127]);
      p.writeBytes(new byte[] {(byte) (sampleCode + 1), 99, 31, 64, 0, 0, 0});
      return p.toByteArray();
   }
}
