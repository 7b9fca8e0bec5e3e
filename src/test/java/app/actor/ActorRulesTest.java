package app.actor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.Client;
import app.camera.CameraController;
import app.healthbar.HealthBarDefinition;
import app.healthbar.HealthBarList;
import client.window.input.InputHandler;
import org.junit.jupiter.api.Test;

/** The rules the world view rests on: the path queue, the camera's easing and health bar timing. */
class ActorRulesTest {

   @Test
   void stepsAreWalkedInOrderAtFourUnitsATickAndTheQueueKeepsNine() {
      Player actor = new Player();
      actor.setPosition(10, 10, true);
      // A tile is 128 units and the actor stands at its centre: 10 * 128 + 64 = 1344.
      assertEquals(10 * 128 + 64, actor.posX);
      actor.renderOrientation = 1536; // facing east
      actor.setStep(MoveType.WALK, 4); // east
      actor.setStep(MoveType.WALK, 1); // north
      actor.updateMovement();
      assertEquals(10 * 128 + 64 + 4, actor.posX);
      for (int tick = 1; tick < 32; tick++) {
         actor.updateMovement();
      }
      // 128 / 4 = 32 ticks a tile, so the first step ends on tile 11's centre with only the north
      // step left.
      assertEquals(11 * 128 + 64, actor.posX);
      assertEquals(1, actor.pathLength);
      actor.updateMovement(); // still facing east: half speed while turning without a turn animation
      // At 2 units a tick, the north tile takes 64 ticks.
      assertEquals(10 * 128 + 64 + 2, actor.posY);
      for (int tick = 1; tick < 64; tick++) {
         actor.updateMovement();
      }
      assertEquals(11 * 128 + 64, actor.posY);
      assertEquals(0, actor.pathLength);
      for (int step = 0; step < 12; step++) {
         actor.setStep(MoveType.RUN, 4);
      }
      // Twelve steps are queued, but only nine are kept.
      assertEquals(9, actor.pathLength);
      actor.setPosition(40, 11, false); // more than 8 tiles from the newest: a jump
      assertEquals(0, actor.pathLength);
      assertEquals(40 * 128 + 64, actor.posX);
   }

   @Test
   void theCameraEasesASixteenthTowardTheFocusAndSnapsFromAfar() {
      // The camera works on static Client state, so a fresh client and input handler keep state
      // from other tests out.
      Client.instance = new Client();
      Client.keys = new InputHandler();
      Client.instance.posY = 1000;
      Client.instance.posX = 1000;
      Client.focus.focusX = 1160;
      Client.focus.focusY = 1000;
      CameraController.updateCamera();
      // The first tick closes a sixteenth of the 160-unit gap: 160 / 16 = 10.
      assertEquals(1010, Client.instance.posY);
      for (int tick = 0; tick < 100; tick++) {
         CameraController.updateCamera();
      }
      assertEquals(1160 - 15, Client.instance.posY); // the last fifteen units are never made up
      assertEquals(1160 - 15, Client.instance.viewX); // yaw 0: the camera is south of the focus
      Client.focus.focusY = 2000;
      CameraController.updateCamera();
      // A 1000-unit jump snaps the camera to the focus at once.
      assertEquals(2000, Client.instance.posX);
   }

   @Test
   void aHealthBarSlidesToItsWidthAndStaysItsVisibleTime() {
      HealthBarDefinition definition = new HealthBarDefinition();
      definition.fadeStart = 50;
      HealthBarList bar = new HealthBarList(definition);
      bar.update(100, 30, 10, 20); // at cycle 100, from 30 to 10 wide over 20 ticks
      // At cycle 110, halfway through the 20 ticks, the width is halfway from 30 to 10: 20. By
      // cycle 125 the slide is over and it stays at 10.
      assertEquals(20, HealthBarList.computeY(bar.getEntry(110), definition, 10, 30));
      assertEquals(10, HealthBarList.computeY(bar.getEntry(125), definition, 25, 30));
      assertEquals(255, HealthBarList.computeAlpha(bar.getEntry(110), definition, 10));
      // By tick 80, 30 ticks past fadeStart 50, the alpha has fallen to 128.
      assertEquals(128, HealthBarList.computeAlpha(bar.getEntry(180), definition, 80));
      assertNull(bar.getEntry(100 + 20 + definition.visibleTime));
   }
}
