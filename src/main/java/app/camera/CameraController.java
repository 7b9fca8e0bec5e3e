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
   private static boolean wasMoving = false;
   public static int zoom = 0;
   private static int moveSpeed = 0;
   private static int moveYaw = 0;
   private static int moveStrafe = 0;

   private static boolean enabled = false;

   private static int frameCounter = 0;

   private static boolean settled = false;


   public static int cameraHeight = 0;
   public static int offsetX = 0;
   public static int offsetY = 0;
   public static int limitA = 0;
   public static int limitB = 0;
   public static int limitC = 0;


   /**
    * Mode 0 follows the focus point, mode 1 is free movement from held keys; both then apply
    * arrow-key yaw/pitch, the optional cinematic pull and the view update.
    */
   public static void updateCamera() {
      if (Client.instance.mode == 0) {
         int eventScene = Client.focus.focusX;
         int eventX = Client.focus.focusY;
         // If the camera lags more than 500 units on either axis it snaps to the focus instead of
         // easing, so a teleport does not produce a long slide.
         if (Client.instance.posY - eventScene < -500 || Client.instance.posY - eventScene > 500 || Client.instance.posX - eventX < -500 || Client.instance.posX - eventX > 500) {
            Client.instance.posY = eventScene;
            Client.instance.posX = eventX;
         }
         if (eventScene != Client.instance.posY) {
            Client ref = Client.instance;
            Client paramPlayer = ref; //카메라 시간
            // Eases one sixteenth of the remaining gap per call; integer division leaves up to 15
            // units of lag once the gap is under 16.
            paramPlayer.posY += (eventScene - Client.instance.posY) / 16;
         }

         if (eventX != Client.instance.posX) {
            Client ref = Client.instance;
            Client paramPlayer = ref; //카메라 시간
            paramPlayer.posX += (eventX - Client.instance.posX) / 16;
         }
         int i1 = Client.instance.posY >> 7;
         int j1 = Client.instance.posX >> 7;
         Client paramPlayer = Client.instance;
         int k1 = Client.getTileHeight(Client.instance.plane, Client.instance.posX, Client.instance.posY);
         int l1 = 0;
         // The 9x9 scan reads indices i1-4..i1+4, so the bounds keep every index within 0..103.
         if (i1 > 3 && j1 > 3 && i1 < 100 && j1 < 100) { //잔재 작업,경계가 쳐줘도 체크하는 로직
            for (int i2 = i1 - 4; i2 <= i1 + 4; i2++) {
               for (int j2 = j1 - 4; j2 <= j1 + 4; j2++) {
                  int k2 = Client.instance.plane;
                  // Flag 2 on plane 1 lifts the sampled height one plane up; the k2 < 3 check
                  // keeps the index within the four planes.
                  if (k2 < 3 && (RenderState.tileSettings[1][i2][j2] & 2) == 2) {
                     k2++;
                  }
                  // l1 ends as the largest drop from the focus tile to any nearby tile, never
                  // negative because it starts at 0.
                  int l2 = k1 - RenderState.tileHeights[k2][i2][j2];
                  if (l2 > l1) {
                     l1 = l2;
                  }
               }

            }

         }
         // Worked number: a height gap of 200 gives 38400; results are clamped to 32768..98048, so
         // gaps of 170 or less all give the minimum.
         int j2 = l1 * 192; //높이의 강도가 클수록 줌을 더해준다.
         if (j2 > 98048) { //카메라 줌 로직
            j2 = 98048;
         }
         if (j2 < 32768) {
            j2 = 32768;
         }
         // Zoom moves out at 1/24 of the gap per call but back in at 1/80, so it widens quickly
         // and narrows slowly.
         if (j2 > CameraController.zoom) {
            int k3 = CameraController.zoom;
            CameraController.zoom = k3 + (j2 - k3) / 24;
         } else if (j2 < CameraController.zoom) {
            int l3 = CameraController.zoom;
            CameraController.zoom = l3 + (j2 - l3) / 80;
         }
         Client paramPlayer0 = Client.instance;
         cameraHeight = Client.getTileHeight(Client.instance.plane, Client.focus.focusY, Client.focus.focusX) - Client.baseHeight;

      } else if (Client.instance.mode == 1) {
         // Direction k is a yaw in the 0..2047 circle: W 0, S 1024, D adds a quarter turn (256
         // alone, 512 sideways), A the opposite; -1 means no direction key.
         int k = -1;
         if (Client.keys.isHeld(KeyEvent.VK_W)) {
            k = 0;
         } else if (Client.keys.isHeld(KeyEvent.VK_S)) {
            k = 1024;
         }
         if (Client.keys.isHeld(KeyEvent.VK_A)) {
            if (k == 0) k = 1792;
            else if (k == 1024) k = 1280;
            else k = 1536;
         } else if (Client.keys.isHeld(KeyEvent.VK_D)) {
            if (k == 0) k = 256;
            else if (k == 1024) k = 768;
            else k = 512;
         }
         int l = 0;
         if (Client.keys.isHeld(KeyEvent.VK_R)) {
            l = -1;
         } else if (Client.keys.isHeld(KeyEvent.VK_F)) {
            l = 1;
         }
         int i1 = 0;
         //모드 분기 (wasd)
         if (k >= 0 || l != 0) {
            int j1 = Client.walkSpeed;
            if (Client.keys.isHeld(KeyEvent.VK_PAGE_DOWN))
               j1 = Client.runSpeed;
            else if (Client.keys.isHeld(KeyEvent.VK_PAGE_UP)) j1 = Client.slowSpeed;
            // Target speed is stored scaled by 16 and divided back when applied, which keeps the
            // 1/8 ramp and 9/10 decay from rounding to zero too early.
            i1 = j1 << 4;
            moveYaw = k;
            moveStrafe = l;
         }
         if (moveSpeed < i1) {
            moveSpeed += i1 / 8;
            if (moveSpeed > i1) {
               moveSpeed = i1;
            }
         } else if (moveSpeed > i1) {
            // Decay never reaches zero exactly from large values until integer truncation takes it
            // there; for example 9 goes to 8, then 7, and so on down to 0.
            moveSpeed = moveSpeed * 9 / 10;
         }
         if (moveSpeed > 0) {
            int k1 = moveSpeed / 16;
            if (moveYaw >= 0) {
               // Movement is relative to the current camera yaw; masking with 0x7ff wraps the
               // difference into the 2048-entry trig tables.
               int l1 = moveYaw - Client.instance.cameraYaw & 0x7ff;
               int i2 = Rasterizer.sinTable[l1];
               int j2 = Rasterizer.cosTable[l1];
               Client ref = Client.instance;
               Client paramPlayer = ref;
               // The sin and cos tables are fixed point, so dividing by 65536 turns the scaled
               // product back into world units.
               paramPlayer.posY += k1 * i2 / 65536;
               Client paramPlayer0 = Client.instance;
               paramPlayer0.posX += j2 * k1 / 65536;
            }
            if (moveStrafe != 0) {
               // R and F move cameraHeight, which is capped at 0 so the camera cannot go above
               // that level.
               cameraHeight += k1 * moveStrafe;
               if (cameraHeight > 0) {
                  cameraHeight = 0;
               }
            }
         } else {
            // Resetting both to -1 marks no active direction; moveStrafe -1 is harmless because it
            // is only used while moveSpeed is above 0.
            moveYaw = -1;
            moveStrafe = -1;
         }
         if (Client.keys.isHeld(KeyEvent.VK_ESCAPE)) {
            Client.instance.mode = 0;
         }
      }
      int j = MouseHandler.held;
      if (Client.keys.isHeld(KeyEvent.VK_LEFT)
              || (Client.hasModifier() && Client.keys.isHeld(KeyEvent.VK_A))) {
         Client ref = Client.instance;
         Client paramk1 = ref;
         // Each call closes half the gap to the target speed of 24 (or -24), and halves the speed
         // when no key is held, giving a short ease in and out.
         paramk1.yawSpeed += (-24 - Client.instance.yawSpeed) / 2;
      } else if (Client.keys.isHeld(KeyEvent.VK_RIGHT)
              || (Client.hasModifier() && Client.keys.isHeld(KeyEvent.VK_D))) {
         Client ref = Client.instance;
         Client paramk1 = ref;
         paramk1.yawSpeed += (24 - Client.instance.yawSpeed) / 2;
      } else {
         Client ref = Client.instance;
         Client paramk1 = ref;
         paramk1.yawSpeed /= 2;
      }
      if (Client.keys.isHeld(KeyEvent.VK_UP)
              || (Client.hasModifier() && Client.keys.isHeld(KeyEvent.VK_W))) {
         Client ref = Client.instance;
         Client paramk1 = ref;
         paramk1.pitchSpeed += (12 - Client.instance.pitchSpeed) / 2;
      } else if (Client.keys.isHeld(KeyEvent.VK_DOWN)
              || (Client.hasModifier() && Client.keys.isHeld(KeyEvent.VK_S))) {
         Client ref = Client.instance;
         Client paramk1 = ref;
         paramk1.pitchSpeed += (-12 - Client.instance.pitchSpeed) / 2;
      } else {
         Client ref = Client.instance;
         Client paramk1 = ref;
         paramk1.pitchSpeed /= 2;
      }
      lastFocusX = MouseHandler.mouseY;
      lastFocusY = MouseHandler.mouseX;
      Client paramk1 = Client.instance;
      // Yaw wraps within 0..2047; pitch is not wrapped but clamped to 128..383 below.
      paramk1.yaw = paramk1.yawSpeed / 2 + Client.instance.yaw & 0x7ff;
      Client paramk10 = Client.instance;
      paramk10.pitch += Client.instance.pitchSpeed / 2;
      if (Client.instance.pitch < 128) {
         Client.instance.pitch = 128;
      }
      if (Client.instance.pitch > 383) { //pitch
         Client.instance.pitch = 383; //pitch
      }

      //카메라 시네마틱[S]
      if (Client.instance.cinematic) {
         // Tile coordinates shift by 7 to world units and add 64 to aim at the tile centre, for
         // example tile 10 becomes 1344.
         int tileX = (targetTileX << 7) + 64;
         int tileY = (targetTileY << 7) + 64;
         Client paramPlayer0 = Client.instance;
         int i2 = Client.getTileHeight(Client.instance.plane, tileY, tileX) - heightOffset;
         int l2 = tileY;
         int i3 = i2;

         int j4 = tileX;
         if (Client.instance.viewX < j4) {
            Client ref = Client.instance;
            Client paramPlayer = ref;
            // Moves smoothing/1000 of the gap plus minStep each call, then clamps so it never
            // overshoots the target; with smoothing 0 only minStep applies.
            paramPlayer.viewX = (j4 - Client.instance.viewX) * smoothing / 1000 + Client.instance.viewX + minStep;
            if (Client.instance.viewX > j4) {
               Client.instance.viewX = j4;
            }
         }
         if (Client.instance.viewX > j4) {
            Client ref = Client.instance;
            Client paramPlayer = ref;
            paramPlayer.viewX -= (Client.instance.viewX - j4) * smoothing / 1000 + minStep;
            if (Client.instance.viewX < j4) {
               Client.instance.viewX = j4;
            }
         }
         if (Client.instance.viewHeight < i3) {
            Client ref = Client.instance;
            Client paramPlayer = ref;
            paramPlayer.viewHeight = (i3 - Client.instance.viewHeight) * smoothing / 1000 + Client.instance.viewHeight + minStep;
            if (Client.instance.viewHeight > i3) {
               Client.instance.viewHeight = i3;
            }
         }
         if (Client.instance.viewHeight > i3) {
            Client ref = Client.instance;
            Client paramPlayer = ref;
            paramPlayer.viewHeight -= (Client.instance.viewHeight - i3) * smoothing / 1000 + minStep;
            if (Client.instance.viewHeight < i3) {
               Client.instance.viewHeight = i3;
            }
         }
         if (Client.instance.viewY < l2) {
            Client ref = Client.instance;
            Client paramPlayer = ref;
            paramPlayer.viewY = (l2 - Client.instance.viewY) * smoothing / 1000 + Client.instance.viewY + minStep;
            if (Client.instance.viewY > l2) {
               Client.instance.viewY = l2;
            }
         }
         if (Client.instance.viewY > l2) {
            Client ref = Client.instance;
            Client paramPlayer = ref;
            paramPlayer.viewY -= (Client.instance.viewY - l2) * smoothing / 1000 + minStep;
            if (Client.instance.viewY < l2) {
               Client.instance.viewY = l2;
            }
         }
         int j3 = 64;
         Client paramPlayer1 = Client.instance;
         int k3 = Client.getTileHeight(Client.instance.plane, j3, j3);
         int i4 = j3 - Client.instance.viewX;
         int l4 = k3 - Client.instance.viewHeight;
         int i5 = j3 - Client.instance.viewY;
         int j5 = (int) Math.sqrt(i4 * i4 + i5 * i5);
         // 325.949 is 2048/(2π), turning radians into the 2048-step angle circle before masking.
         int k5 = (int) (Math.atan2(l4, j5) * 325.94900512695312D) & 0x7ff;
         int l5 = (int) (Math.atan2(i4, i5) * -325.94900512695312D) & 0x7ff;
         if (k5 < 128) {
            k5 = 128;
         } else if (k5 > 383) {
            k5 = 383;
         }
         // the follow rate for pitch and yaw is zero, so both are held
         if (Client.instance.pitchTarget < k5) {
            Client ref = Client.instance;
            Client paramPlayer = ref;
            paramPlayer.pitchTarget += 0 / 1000;
            if (Client.instance.pitchTarget > k5) {
               Client.instance.pitchTarget = k5;
            }
         } else if (Client.instance.pitchTarget > k5) {
            Client ref = Client.instance;
            Client paramPlayer = ref;
            paramPlayer.pitchTarget -= 0 / 1000;
            if (Client.instance.pitchTarget < k5) {
               Client.instance.pitchTarget = k5;
            }
         }
         // Shortest signed yaw difference, kept within -1024..1024 so the turn takes the short way
         // round the circle.
         int i6 = l5 - Client.instance.cameraYaw;
         if (i6 > 1024) {
            i6 -= 2048;
         } else if (i6 < -1024) {
            i6 += 2048;
         }
         if (i6 > 0) {
            Client paramPlayer2 = Client.instance;
            Client ref = paramPlayer2;
            paramPlayer2.cameraYaw += 0 / 1000;
            paramPlayer2.cameraYaw &= 0x7ff;
         } else if (i6 < 0) {
            Client paramPlayer2 = Client.instance;
            Client ref = paramPlayer2;
            paramPlayer2.cameraYaw -= 0 / 1000;
            paramPlayer2.cameraYaw &= 0x7ff;
         }
         int j6 = l5 - Client.instance.cameraYaw;
         if (j6 > 1024) j6 -= 2048;
         else if (j6 < -1024) j6 += 2048;
         // If the sign of the difference flipped, the step passed the target, so yaw snaps
         // straight onto it.
         if (j6 < 0 && i6 > 0 || j6 > 0 && i6 < 0) {
            Client.instance.cameraYaw = l5;
         }
         Client.updateLook();
      }
      //카메라 시네마틱[E]
      for (int k4 = 0; k4 < 5; k4++) {
         Client.instance.counters[k4]++;
      }
      Client paramk14 = Client.instance;
      Client paramk15 = Client.instance;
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
      // The line check runs only when pitch is below 310; steeper views check just the focus tile.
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
         // Integer line walk in 16.16 fixed point: the major axis steps one tile each pass, and
         // the minor axis steps when the accumulator, started at one half, passes 0x10000.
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
      if (Client.focus.focusX >= 0 && Client.focus.focusY >= 0
              && Client.focus.focusX < 13312 && Client.focus.focusY < 13312) {
         if ((RenderState.tileSettings[Client.instance.plane][Client.focus.focusX >> 7][Client.focus.focusY >> 7] & 4) != 0)
            plane = Client.instance.plane;
         return plane;
      } else {
         return Client.instance.plane;
      }
   }

   public static int getCollisionPlane() {
      if (!Config.rooftops) {
         return Client.instance.plane;
      }
      int heightAbove = Client.getTileHeight(Client.instance.plane, Client.instance.viewY, Client.instance.viewX) - Client.instance.viewHeight;
      // Uses the player's plane only when the camera sits less than 800 units above the ground and
      // the tile under it has flag 4; otherwise it returns 3.
      if (heightAbove < 800
              && Client.instance.viewX >= 0 && Client.instance.viewY >= 0
              && Client.instance.viewX < 13312 && Client.instance.viewY < 13312
              && (RenderState.tileSettings[Client.instance.plane][Client.instance.viewX >> 7][Client.instance.viewY >> 7] & 4) != 0)
         return Client.instance.plane;
      return 3;
   }

   private static boolean ready = false;
   private static boolean locked = false;

   public static int smoothing = 0;
   public static int minStep = 0;
   public static int targetTileX = 0;
   public static int targetTileY = 0;
   public static int heightOffset = 0;
   private static ViewBase currentScene = null;


}
