/*
 * Drives the client camera once per call by writing its position, angles and zoom straight into
 * Client.instance and reading held keys from Client.keys. updateCamera either eases toward the
 * focus point and zooms out over nearby drops (mode 0) or moves freely under key control (mode 1).
 * In both modes it then applies arrow-key yaw and pitch and, when cinematic is on, glides the view
 * toward a target tile. getVisiblePlane and getCollisionPlane pick which plane to draw up to. Both
 * test tile flag 4 against the camera and focus positions that updateCamera keeps current.
 */
package app.camera;

import app.Client;
import app.Config;
import app.base.ViewBase;
import app.render2.Rasterizer;
import app.scene2.RenderState;
import client.window.input.MouseHandler;

import java.awt.event.KeyEvent;

/**
 * Per-frame camera state shared through static fields; updateCamera is expected to run once per
 * client tick and mutates Client.instance directly.
 */
public final class CameraController {

   private static int lastFocusX = 0;
   private static int lastFocusY = 0;
   /**
    * Settings in the static fields below carry over between calls, so each call builds on the last
    * frame's values.
    */
   private static boolean wasMoving = false;
   public static int zoom = 0;
   /**
    * Speed scaled by 16 over the configured speeds; it ramps toward a target rather than jumping.
    */
   private static int moveSpeed = 0;
   /**
    * Yaw of the current movement in 0..2047, or -1 when none; it keeps its last value while the
    * speed coasts down.
    */
   private static int moveYaw = 0;
   private static int moveStrafe = 0;

   private static boolean enabled = false;

   private static int frameCounter = 0;

   private static boolean settled = false;


   /**
    * Mode 0 sets this to the focus tile height minus Client.baseHeight. Mode 1 shifts it with R/F
    * and caps it at 0.
    */
   public static int cameraHeight = 0;
   public static int offsetX = 0;
   public static int offsetY = 0;
   public static int limitA = 0;
   public static int limitB = 0;
   public static int limitC = 0;


   public static void updateCamera() {
      // Mode 0 follows the focus point; mode 1 is free movement.
      if (Client.instance.mode == 0) {
         int focusX = Client.focus.focusX;
         int focusY = Client.focus.focusY;
         // A gap of more than 500 units on either axis snaps straight to the focus instead of
         // easing across the distance.
         if (Client.instance.posY - focusX < -500 || Client.instance.posY - focusX > 500 || Client.instance.posX - focusY < -500 || Client.instance.posX - focusY > 500) {
            Client.instance.posY = focusX;
            Client.instance.posX = focusY;
         }
         // Each call closes a sixteenth of the gap. Because of integer division, a gap under 16
         // units stops moving. For example, posY 1000 toward 1160 gains 10.
         if (focusX != Client.instance.posY) {
            Client.instance.posY += (focusX - Client.instance.posY) / 16; //카메라 시간
         }

         if (focusY != Client.instance.posX) {
            Client.instance.posX += (focusY - Client.instance.posX) / 16; //카메라 시간
         }
         // Shifting by 7 turns units into tile indices, at 128 units per tile.
         int centreX = Client.instance.posY >> 7;
         int centreY = Client.instance.posX >> 7;
         int focusHeight = Client.getTileHeight(Client.instance.plane, Client.instance.posX, Client.instance.posY);
         int largestDrop = 0;
         // The 9x9 scan reads indices centreX-4..centreX+4, so the bounds keep every index within
         // 0..103.
         if (centreX > 3 && centreY > 3 && centreX < 100 && centreY < 100) { //잔재 작업,경계가 쳐줘도 체크하는 로직
            for (int x = centreX - 4; x <= centreX + 4; x++) {
               for (int y = centreY - 4; y <= centreY + 4; y++) {
                  int plane = Client.instance.plane;
                  // Flag 2 on plane 1 lifts the sampled height one plane up; the plane < 3 check
                  // keeps the index within the four planes.
                  if (plane < 3 && (RenderState.tileSettings[1][x][y] & 2) == 2) {
                     plane++;
                  }
                  // largestDrop ends as the largest drop from the focus tile to any nearby tile,
                  // never negative because it starts at 0.
                  int drop = focusHeight - RenderState.tileHeights[plane][x][y];
                  if (drop > largestDrop) {
                     largestDrop = drop;
                  }
               }

            }

         }
         // Example: a largest drop of 200 gives 38400, which sits inside the clamp. Flat ground
         // gives 0, which is raised to the 32768 floor.
         int zoomTarget = largestDrop * 192; //높이의 강도가 클수록 줌을 더해준다.
         if (zoomTarget > 98048) { //카메라 줌 로직
            zoomTarget = 98048;
         }
         if (zoomTarget < 32768) {
            zoomTarget = 32768;
         }
         // Zoom rises by a 24th of the gap but falls by only an 80th, so it widens faster than it
         // narrows.
         if (zoomTarget > CameraController.zoom) {
            CameraController.zoom += (zoomTarget - CameraController.zoom) / 24;
         } else if (zoomTarget < CameraController.zoom) {
            CameraController.zoom += (zoomTarget - CameraController.zoom) / 80;
         }
         // getTileHeight is given focusY before focusX, the same swapped order that matches
         // posX/posY above.
         cameraHeight = Client.getTileHeight(Client.instance.plane, Client.focus.focusY, Client.focus.focusX) - Client.baseHeight;

      } else if (Client.instance.mode == 1) {
         // The direction is a yaw in the 0..2047 circle: W 0, S 1024, D adds a quarter turn (256
         // alone, 512 sideways), A the opposite; -1 means no direction key.
         int direction = -1;
         if (Client.keys.isHeld(KeyEvent.VK_W)) {
            direction = 0;
         } else if (Client.keys.isHeld(KeyEvent.VK_S)) {
            direction = 1024;
         }
         if (Client.keys.isHeld(KeyEvent.VK_A)) {
            // A combined with W or S gives the diagonals 1792 and 1280. A alone gives 1536.
            if (direction == 0) direction = 1792;
            else if (direction == 1024) direction = 1280;
            else direction = 1536;
         } else if (Client.keys.isHeld(KeyEvent.VK_D)) {
            if (direction == 0) direction = 256;
            else if (direction == 1024) direction = 768;
            else direction = 512;
         }
         int strafe = 0;
         if (Client.keys.isHeld(KeyEvent.VK_R)) {
            strafe = -1;
         } else if (Client.keys.isHeld(KeyEvent.VK_F)) {
            strafe = 1;
         }
         int targetSpeed = 0;
         //모드 분기 (wasd)
         if (direction >= 0 || strafe != 0) {
            // Page Down selects the run speed and Page Up the slow speed; otherwise walk speed is
            // used.
            int speed = Client.walkSpeed;
            if (Client.keys.isHeld(KeyEvent.VK_PAGE_DOWN))
               speed = Client.runSpeed;
            else if (Client.keys.isHeld(KeyEvent.VK_PAGE_UP)) speed = Client.slowSpeed;
            // With no direction or strafe key held, targetSpeed stays 0, so the speed decays and
            // the last moveYaw and moveStrafe keep steering the coast.
            targetSpeed = speed << 4;
            moveYaw = direction;
            moveStrafe = strafe;
         }
         if (moveSpeed < targetSpeed) {
            // Adding an eighth of the target reaches it in about eight calls, and the clamp stops
            // any overshoot. Slowing multiplies by 9/10 each call. Integer rounding brings small
            // values to 0, for example 9 to 8 and 1 to 0.
            moveSpeed += targetSpeed / 8;
            if (moveSpeed > targetSpeed) {
               moveSpeed = targetSpeed;
            }
         } else if (moveSpeed > targetSpeed) {
            moveSpeed = moveSpeed * 9 / 10;
         }
         if (moveSpeed > 0) {
            // Dividing by 16 undoes the scaling applied to targetSpeed, so step is in world units.
            int step = moveSpeed / 16;
            if (moveYaw >= 0) {
               // The movement yaw is taken relative to the camera yaw and masked to the 0..2047
               // table range, so W always moves the way the camera faces.
               int angle = moveYaw - Client.instance.cameraYaw & 0x7ff;
               int sin = Rasterizer.sinTable[angle];
               int cos = Rasterizer.cosTable[angle];
               Client.instance.posY += step * sin / 65536;
               Client.instance.posX += cos * step / 65536;
            }
            if (moveStrafe != 0) {
               // R lowers and F raises the value by step each call, but it is never allowed above
               // 0.
               cameraHeight += step * moveStrafe;
               if (cameraHeight > 0) {
                  cameraHeight = 0;
               }
            }
         } else {
            // Once the speed reaches 0, both are reset to -1, so a later key press must set a
            // fresh direction.
            moveYaw = -1;
            moveStrafe = -1;
         }
         if (Client.keys.isHeld(KeyEvent.VK_ESCAPE)) {
            Client.instance.mode = 0;
         }
      }
      if (Client.keys.isHeld(KeyEvent.VK_LEFT)
              || (Client.hasModifier() && Client.keys.isHeld(KeyEvent.VK_A))) {
         // The turn speed moves halfway toward ±24 each call, going 0, -12, -18, -21. With no key
         // held it halves back toward 0. Pitch works the same way toward ±12.
         Client.instance.yawSpeed += (-24 - Client.instance.yawSpeed) / 2;
      } else if (Client.keys.isHeld(KeyEvent.VK_RIGHT)
              || (Client.hasModifier() && Client.keys.isHeld(KeyEvent.VK_D))) {
         Client.instance.yawSpeed += (24 - Client.instance.yawSpeed) / 2;
      } else {
         Client.instance.yawSpeed /= 2;
      }
      if (Client.keys.isHeld(KeyEvent.VK_UP)
              || (Client.hasModifier() && Client.keys.isHeld(KeyEvent.VK_W))) {
         Client.instance.pitchSpeed += (12 - Client.instance.pitchSpeed) / 2;
      } else if (Client.keys.isHeld(KeyEvent.VK_DOWN)
              || (Client.hasModifier() && Client.keys.isHeld(KeyEvent.VK_S))) {
         Client.instance.pitchSpeed += (-12 - Client.instance.pitchSpeed) / 2;
      } else {
         Client.instance.pitchSpeed /= 2;
      }
      lastFocusX = MouseHandler.mouseY;
      lastFocusY = MouseHandler.mouseX;
      // Half the speed is added each call, and the mask wraps yaw into 0..2047.
      Client.instance.yaw = Client.instance.yawSpeed / 2 + Client.instance.yaw & 0x7ff;
      Client.instance.pitch += Client.instance.pitchSpeed / 2;
      // Pitch is held within 128..383, the same range the cinematic path clamps to.
      if (Client.instance.pitch < 128) {
         Client.instance.pitch = 128;
      }
      if (Client.instance.pitch > 383) { //pitch
         Client.instance.pitch = 383; //pitch
      }

      //카메라 시네마틱[S]
      if (Client.instance.cinematic) {
         // Shifting by 7 and adding 64 places the target at the centre of its 128-unit tile.
         int tileX = (targetTileX << 7) + 64;
         int tileY = (targetTileY << 7) + 64;
         int targetHeight = Client.getTileHeight(Client.instance.plane, tileY, tileX) - heightOffset;
         if (Client.instance.viewX < tileX) {
            // Each axis moves by smoothing/1000 of the remaining gap plus minStep, then is clamped
            // so it never passes the target. For example, smoothing 100, minStep 4 and a gap of
            // 1000 move 104 units. With both at 0 the view stays put.
            Client.instance.viewX = (tileX - Client.instance.viewX) * smoothing / 1000 + Client.instance.viewX + minStep;
            if (Client.instance.viewX > tileX) {
               Client.instance.viewX = tileX;
            }
         }
         if (Client.instance.viewX > tileX) {
            Client.instance.viewX -= (Client.instance.viewX - tileX) * smoothing / 1000 + minStep;
            if (Client.instance.viewX < tileX) {
               Client.instance.viewX = tileX;
            }
         }
         if (Client.instance.viewHeight < targetHeight) {
            Client.instance.viewHeight = (targetHeight - Client.instance.viewHeight) * smoothing / 1000 + Client.instance.viewHeight + minStep;
            if (Client.instance.viewHeight > targetHeight) {
               Client.instance.viewHeight = targetHeight;
            }
         }
         if (Client.instance.viewHeight > targetHeight) {
            Client.instance.viewHeight -= (Client.instance.viewHeight - targetHeight) * smoothing / 1000 + minStep;
            if (Client.instance.viewHeight < targetHeight) {
               Client.instance.viewHeight = targetHeight;
            }
         }
         if (Client.instance.viewY < tileY) {
            Client.instance.viewY = (tileY - Client.instance.viewY) * smoothing / 1000 + Client.instance.viewY + minStep;
            if (Client.instance.viewY > tileY) {
               Client.instance.viewY = tileY;
            }
         }
         if (Client.instance.viewY > tileY) {
            Client.instance.viewY -= (Client.instance.viewY - tileY) * smoothing / 1000 + minStep;
            if (Client.instance.viewY < tileY) {
               Client.instance.viewY = tileY;
            }
         }
         // The look point is fixed at (64, 64) rather than taken from the target tile.
         int lookAt = 64;
         int lookHeight = Client.getTileHeight(Client.instance.plane, lookAt, lookAt);
         int deltaX = lookAt - Client.instance.viewX;
         int deltaHeight = lookHeight - Client.instance.viewHeight;
         int deltaY = lookAt - Client.instance.viewY;
         int distance = (int) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
         // The factor is 2048/(2π), which turns radians into the 0..2047 angle units used by the
         // tables and masks.
         int pitch = (int) (Math.atan2(deltaHeight, distance) * 325.94900512695312D) & 0x7ff;
         int yaw = (int) (Math.atan2(deltaX, deltaY) * -325.94900512695312D) & 0x7ff;
         if (pitch < 128) {
            pitch = 128;
         } else if (pitch > 383) {
            pitch = 383;
         }
         // the follow rate for pitch and yaw is zero, so both are held
         if (Client.instance.pitchTarget < pitch) {
            Client.instance.pitchTarget += 0 / 1000;
            if (Client.instance.pitchTarget > pitch) {
               Client.instance.pitchTarget = pitch;
            }
         } else if (Client.instance.pitchTarget > pitch) {
            Client.instance.pitchTarget -= 0 / 1000;
            if (Client.instance.pitchTarget < pitch) {
               Client.instance.pitchTarget = pitch;
            }
         }
         // The gap is wrapped into -1024..1024 so the camera would turn the short way round the
         // circle.
         int yawGap = yaw - Client.instance.cameraYaw;
         if (yawGap > 1024) {
            yawGap -= 2048;
         } else if (yawGap < -1024) {
            yawGap += 2048;
         }
         if (yawGap > 0) {
            Client.instance.cameraYaw += 0 / 1000;
            Client.instance.cameraYaw &= 0x7ff;
         } else if (yawGap < 0) {
            Client.instance.cameraYaw -= 0 / 1000;
            Client.instance.cameraYaw &= 0x7ff;
         }
         int gapAfter = yaw - Client.instance.cameraYaw;
         if (gapAfter > 1024) gapAfter -= 2048;
         else if (gapAfter < -1024) gapAfter += 2048;
         // If the gap changed sign, the step passed the target yaw, so the yaw is set exactly to
         // the target.
         if (gapAfter < 0 && yawGap > 0 || gapAfter > 0 && yawGap < 0) {
            Client.instance.cameraYaw = yaw;
         }
         Client.updateLook();
      }
      //카메라 시네마틱[E]
      for (int counter = 0; counter < 5; counter++) {
         // Five counters in Client.instance each advance by one on every call, whatever the mode.
         Client.instance.counters[counter]++;
      }
      Client.updateView();
   }

   /**
    * Returns 3 unless a flag 4 tile on the current plane lies under the camera, along the line to
    * the target, or under the focus; then it returns the player's plane. It also returns that
    * plane when roofs are off (always hidden) or positions fall outside the 104x104 grid.
    */
   public static int getVisiblePlane() {
      if (!Config.rooftops) {
         return Client.instance.plane;
      }
      int plane = 3;
      // The line of sight is traced only when pitchTarget is under 310. Above that, only the focus
      // tile check further down can lower the plane from 3.
      if (Client.instance.pitchTarget < 310) {
         int tileX;
         int tileY;
         if (Client.instance.mode == 1) {
            tileX = Client.instance.posY >> 7;
            tileY = Client.instance.posX >> 7;
         } else {
            tileX = Client.focus.focusX >> 7;
            tileY = Client.focus.focusY >> 7;
         }
         int posX = Client.instance.viewX >> 7;
         int posY = Client.instance.viewY >> 7;
         // Both ends must fall inside the 104x104 tile grid before any tileSettings index is read.
         // Otherwise the player's plane is returned.
         if (posX < 0 || posY < 0 || posX >= 104 || posY >= 104) return Client.instance.plane;
         if (tileX < 0 || tileY < 0 || tileX >= 104 || tileY >= 104)
            return Client.instance.plane;
         if ((RenderState.tileSettings[Client.instance.plane][posX][posY] & 4) != 0)
            plane = Client.instance.plane;
         int distanceX;
         if (tileX > posX) distanceX = tileX - posX;
         else distanceX = posX - tileX;
         int distanceY;
         if (tileY > posY) distanceY = tileY - posY;
         else distanceY = posY - tileY;
         // A line walk steps one tile along the longer axis each pass. A 16.16 accumulator,
         // starting at one half so it rounds, steps the shorter axis. Example: distanceX 4 and
         // distanceY 1 give step 16384. The accumulator hits 65536 on the second pass, so Y moves
         // once, midway.
         if (distanceX > distanceY) {
            int step = (distanceY << 16) / distanceX;
            int accumulator = 32768;
            while (tileX != posX) {
               if (posX < tileX) posX++;
               else if (posX > tileX) posX--;
               if ((RenderState.tileSettings[Client.instance.plane][posX][posY] & 4) != 0)
                  plane = Client.instance.plane;
               accumulator += step;
               if (accumulator >= 0x10000) {
                  accumulator -= 0x10000;
                  if (posY < tileY) posY++;
                  else if (posY > tileY) posY--;
                  if ((RenderState.tileSettings[Client.instance.plane][posX][posY] & 4) != 0)
                     plane = Client.instance.plane;
               }
            }
         } else if (distanceY > 0) {
            int step = (distanceX << 16) / distanceY;
            int accumulator = 32768;
            while (posY != tileY) {
               if (posY < tileY) posY++;
               else if (posY > tileY) posY--;
               if ((RenderState.tileSettings[Client.instance.plane][posX][posY] & 4) != 0)
                  plane = Client.instance.plane;
               accumulator += step;
               if (accumulator >= 0x10000) {
                  accumulator -= 0x10000;
                  if (posX < tileX) posX++;
                  else if (posX > tileX) posX--;
                  if ((RenderState.tileSettings[Client.instance.plane][posX][posY] & 4) != 0)
                     plane = Client.instance.plane;
               }
            }
         }
      }
      // 13312 is 104 tiles times 128 units, so the focus index stays within the grid.
      if (Client.focus.focusX >= 0 && Client.focus.focusY >= 0
              && Client.focus.focusX < 13312 && Client.focus.focusY < 13312) {
         if ((RenderState.tileSettings[Client.instance.plane][Client.focus.focusX >> 7][Client.focus.focusY >> 7] & 4) != 0)
            plane = Client.instance.plane;
         return plane;
      } else {
         return Client.instance.plane;
      }
   }

   /**
    * Returns the player's plane when roofs are off. It also returns it when the camera's ground
    * height minus its view height is under 800, the camera lies inside the 13312-unit grid and its
    * tile has flag 4. Otherwise it returns 3. The bounds tests come before the tileSettings read
    * in the && chain, so a camera off the grid never indexes the array.
    */
   public static int getCollisionPlane() {
      if (!Config.rooftops) {
         return Client.instance.plane;
      }
      int heightAbove = Client.getTileHeight(Client.instance.plane, Client.instance.viewY, Client.instance.viewX) - Client.instance.viewHeight;
      if (heightAbove < 800
              && Client.instance.viewX >= 0 && Client.instance.viewY >= 0
              && Client.instance.viewX < 13312 && Client.instance.viewY < 13312
              && (RenderState.tileSettings[Client.instance.plane][Client.instance.viewX >> 7][Client.instance.viewY >> 7] & 4) != 0)
         return Client.instance.plane;
      return 3;
   }

   private static boolean ready = false;
   private static boolean locked = false;

   /**
    * Per-mille share of the remaining gap that the cinematic view covers on each call.
    */
   public static int smoothing = 0;
   /**
    * Fixed number of units added to every cinematic step on top of the smoothing share.
    */
   public static int minStep = 0;
   /**
    * Tile coordinates of the cinematic target. updateCamera converts them to tile-centre units.
    */
   public static int targetTileX = 0;
   public static int targetTileY = 0;
   /**
    * Subtracted from the target tile's ground height to get the height the cinematic view moves
    * toward.
    */
   public static int heightOffset = 0;
   private static ViewBase currentScene = null;


}
