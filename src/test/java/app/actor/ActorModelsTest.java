/*
 * Writes the test world data to a temporary cache and loads it, then builds NPC, player,
 * spot-anim, object and ground-item models from it and checks what they come out as. The load must
 * follow the write, and each later lookup reads the loaded cache. The NPC-form checks set
 * VarpCache values before each lookup, because the form picked depends on that shared state. The
 * appearance and vertexY helpers feed and read the models.
 */
package app.actor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.WorldData;
import app.actor.scene.Model;
import app.audio.SampleBuilder;
import app.cache.Archives;
import app.game.varp.VarpCache;
import app.healthbar.HealthBarDefinition;
import app.io.Packet;
import app.network.anim.ObjectCache;
import app.network.anim.SequenceDefinition;
import app.npc.ItemDefinitions;
import app.npc.ModelHeader;
import app.npc.NpcDefinition;
import app.npc.SlotDefinition;
import app.scene.ModelBuilder;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** NPC, player, spot-anim, object and ground-item models built by the client's own classes from WorldData served by the stand-in. */
class ActorModelsTest {

   @Test
   void actorsAreBuiltAndAnimatedFromTheWorldData(@TempDir Path folder) throws Exception {
      // Write fills the folder that load reads next, so swapping the two calls would leave nothing
      // to load.
      WorldData.write(folder.resolve("cache"));
      WorldData.load(folder.resolve("cache"));

      NpcDefinition guard = NpcDefinition.getDefinition(WorldData.GUARD);
      assertEquals("Guard", guard.name);
      assertEquals("Attack", guard.actions[1]);
      assertEquals(WorldData.WALK, guard.walkAnimation);
      SequenceDefinition walk = SequenceDefinition.getSequence(WorldData.WALK);
      // Frames 0 and 1 of the walk sequence are applied to the guard's model, with no second
      // sequence (null, -1).
      int[] frame0 = vertexY(guard.getModelWithAnimation(walk, 0, null, -1));
      int[] frame1 = vertexY(guard.getModelWithAnimation(walk, 1, null, -1));
      assertEquals(WorldData.PYRAMID_VERTICES, frame0.length);
      // the top (label UPPER) goes up in frame 0 and down in frame 1; the base stays
      assertEquals(-160 - WorldData.WALK_LIFT, Arrays.stream(frame0).min().getAsInt());
      assertEquals(-160 + WorldData.WALK_LIFT, Arrays.stream(frame1).min().getAsInt());
      // Vertex 0 is on the base and keeps y 0 in both frames.
      assertEquals(0, frame1[0]);

      // a keyframe sequence's translation curve moves the top (label UPPER) along x; the base stays
      Model moved = guard.getModelWithAnimation(SequenceDefinition.getSequence(WorldData.KEYFRAMES), 0, null, -1);
      int[] x = Arrays.copyOf(moved.getVertexX(), moved.vertexCount);
      // The last vertex is the top, so it alone carries the translation.
      assertEquals(WorldData.KEYFRAME_SHIFT, x[WorldData.PYRAMID_VERTICES - 1]);
      assertEquals(-60, x[0]);

      Model box = ModelBuilder.load(WorldData.BOX_MODEL, 0).build(64, 850, -30, -50, -30);
      // The string forms compare the two frames' y arrays by content.
      assertNotEquals(Arrays.toString(vertexY(walk.getSingleFrameModel(box, 0))),
            Arrays.toString(vertexY(walk.getSingleFrameModel(box, 1))));

      NpcDefinition shifter = NpcDefinition.getDefinition(WorldData.SHIFTER);
      // Each value written here picks the form that getTransformed returns, so it must be set
      // before each call. Value 0 gives SHIFTER_FORM, 1 gives the form named "Shifted", and 2
      // gives no form.
      VarpCache.values[WorldData.SHIFTER_VARP] = 0;
      assertEquals(WorldData.SHIFTER_FORM, shifter.getTransformed().npcId);
      assertEquals(12, shifter.getModelWithAnimation(null, -1, null, -1).faceCount);
      VarpCache.values[WorldData.SHIFTER_VARP] = 1;
      assertEquals("Shifted", shifter.getTransformed().name);
      VarpCache.values[WorldData.SHIFTER_VARP] = 2;
      assertNull(shifter.getTransformed());

      Player player = new Player();
      player.decode(new Packet(appearance()));
      assertEquals("Bob", player.displayName);
      // The test expects each of the KITS filled slots to add one box's vertices.
      assertEquals(WorldData.KITS * WorldData.BOX_VERTICES, player.getModel().vertexCount);
      assertNotNull(player.getAnimatedModel(walk, 1, null, -1));

      assertEquals(WorldData.HIT_SPLAT_TICKS, SlotDefinition.load(WorldData.HIT_SPLAT).timeOffset);
      assertEquals(0, SlotDefinition.load(WorldData.HIT_SPLAT).slotType);
      assertEquals(WorldData.HEALTH_BAR_WIDTH, HealthBarDefinition.load(WorldData.HEALTH_BAR).width);
      assertEquals(WorldData.HEALTH_BAR_TICKS, HealthBarDefinition.load(WorldData.HEALTH_BAR).visibleTime);
      ObjectCache spotAnim = ObjectCache.get(WorldData.SPOT_ANIM);
      assertEquals(-1, spotAnim.sequenceId);
      assertTrue(Arrays.stream(vertexY(spotAnim.getModel(0))).allMatch(y -> y >= -100 && y <= 0));

      assertNotNull(ModelHeader.load(WorldData.WALL).toModel(WorldData.WALL_TYPE, 0, null, 0, 0, 0, null, 0));
      // The same wall header gives a model for WALL_TYPE but null for OBJECT_TYPE.
      assertNull(ModelHeader.load(WorldData.WALL).toModel(WorldData.OBJECT_TYPE, 0, null, 0, 0, 0, null, 0));
      assertNotNull(ModelHeader.load(WorldData.FLOOR).toModel(WorldData.FLOOR_TYPE, 0, null, 0, 0, 0, null, 0));
      ModelHeader obstacle = ModelHeader.load(WorldData.OBSTACLE);
      assertEquals(2, obstacle.sizeX);
      assertEquals(1, obstacle.sizeY);
      assertNotNull(obstacle.toModel(WorldData.OBJECT_TYPE, 0, null, 0, 0, 0, null, 0));
      ModelHeader animated = ModelHeader.load(WorldData.ANIMATED);
      assertEquals(WorldData.WALK, animated.animationId);
      assertEquals(WorldData.AMBIENT_SOUND, animated.soundId);
      assertEquals(WorldData.AMBIENT_RANGE, animated.radius);
      assertNotNull(animated.toModel(WorldData.OBJECT_TYPE, 0, null, 0, 0, 0, walk, 1));
      // The ambient sound's synthesised sample is expected to hold 22050 sample values.
      assertEquals(22050, SampleBuilder.load(Archives.SOUND_EFFECTS, WorldData.AMBIENT_SOUND, 0).toSample().data.length);

      assertEquals("Coins", ItemDefinitions.get(WorldData.COINS).name);
      assertEquals(1, ItemDefinitions.get(WorldData.COINS).value);
      assertEquals(WorldData.GEM_PRICE, ItemDefinitions.get(WorldData.GEM).value);
      // A SpotAnim given only an itemId is expected to render the item as one box.
      SpotAnim pile = new SpotAnim();
      pile.itemId = WorldData.GEM;
      assertEquals(WorldData.BOX_VERTICES, pile.getModel().vertexCount);
   }

   /**
    * copyOf cuts the array to vertexCount, so only the model's own vertices are compared.
    */
   static int[] vertexY(Model model) {
      return Arrays.copyOf(model.getVertexY(), model.vertexCount);
   }

   /**
    * An appearance block as Player.decode reads it: gender, torso, legs, a byte; 12 slots (u16
    * 256 + kit, or a 0 byte); 5 colours; 7 sequences (65535: none); the name in base 37; 4 bytes.
    */
   static byte[] appearance() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Gender, torso, legs and one more byte, all zero.
      out.write(new byte[4]);
      for (int slot = 0; slot < 12; slot++) {
         if (slot < WorldData.KITS) {
            // The u16 value 256 + slot gives kit id slot to each slot below KITS. Its non-zero
            // high byte sets it apart from the single 0 byte that marks an empty slot.
            out.writeShort(256 + slot);
         } else {
            out.write(0);
         }
      }
      out.write(new byte[5]);
      for (int i = 0; i < 7; i++) {
         // 65535 marks each of the 7 sequences as none.
         out.writeShort(65535);
      }
      // Three base-37 digits with the first letter most significant: (2·37+15)·37+2 = 3295, in a
      // big-endian long.
      out.writeLong((2 * 37 + 15) * 37 + 2); // "bob"
      out.write(new byte[4]);
      return bytes.toByteArray();
   }
}
