/*
 * Keeps a moving scene character's per-call state: a queue of target tiles fed by setPosition and
 * setStep, a sub-tile position in posX/posY, its facing, and three animation tracks.
 * updateMovement takes the next tile from the tail of the queue. It sets orientation, speed and
 * the movement animation in currentAnim, then moves the position. updateAnimation advances
 * currentAnim, each hit-splat entry's sequence and the main sequence seqId, and fires frame sounds
 * through Audio. Packet readers fill the hit splats, four timed slots and up to four health bar
 * effects, and buildModel merges hit-splat models onto a base model for drawing.
 */
package app.actor;

import app.Client;
import app.audio.Audio;
import app.cache.lru.NodeTable;
import app.collections.ring.BucketIterator;
import app.collections.ring.NodeRing;
import app.healthbar.HealthBarDefinition;
import app.healthbar.HealthBarList;
import app.io.Packet;
import app.network.anim.ObjectCache;
import app.network.anim.SequenceDefinition;
import app.npc.SlotDefinition;
import app.region.RegionEntry;
import app.actor.scene.Model;

import com.google.common.collect.ImmutableSet;

import java.awt.Polygon;
import java.util.Iterator;

import net.runelite.api.Perspective;
import net.runelite.api.coords.LocalPoint;

public class Actor extends Renderable {

    /**
     * Movement animation id chosen by updateMovement and advanced by updateAnimation; -1 when
     * there is none, or when its sequence turns out to be missing or has neither frames nor replay
     * data.
     */
    public int currentAnim;

    /**
     * Every animation id starts at -1, meaning none. The path arrays hold 10 entries while
     * pathLength is capped at 9, so the shift in setPosition and setStep that writes index
     * pathLength stays in bounds. hitSplats is a four-bucket table keyed by slot.
     */
    public Actor() {
        effectList = new NodeRing();
        pathX = new int[10];
        pathY = new int[10];
        pathSteps = new MoveType[10];
        turnAnim = -1;
        walkSpeed = 32;
        moveDelay = 0;
        hitSplats = new NodeTable(4);
        idleAnim = -1;
        healthMax = 200;
        defaultAnim = -1;
        spareAnim = -1;
        currentAnim = -1;
        seqId = -1;
        spareZ = 100;
        tileFactor = 1;
        queueFlag = 0;
        slotIds = new int[4];
        slotLevels = new int[4];
        slotEnds = new int[4];
        slotX = new int[4];
        slotY = new int[4];
        slotDurA = new int[4];
        slotDurB = new int[4];
        sequenceReplay = false;
        standAnim = -1;
        walkAnim = -1;
        turnLeftAnim = -1;
        turnRightAnim = -1;
        runAnim = -1;
        runLeftAnim = -1;
        runRightAnim = -1;
        crawlAnim = -1;
        crawlAnimB = -1;
        crawlLeftAnim = -1;
        crawlRightAnim = -1;
        secondaryAnim = -1;
        tertiaryAnim = -1;
        lastSeqA = -1;
        lastSeqB = -1;
    }

    /**
     * Health bar effects ordered by their definition's frontAlpha; addEffect keeps at most four.
     */
    public NodeRing effectList;

    /**
     * Queued target tiles, newest at index 0 and the next one to walk to at pathLength - 1;
     * pathSteps holds each queued tile's move type at the same index.
     */
    public final int[] pathX;
    public final int[] pathY;
    private MoveType[] pathSteps;

    /**
     * Read only by updateMovement: while turnAnim is -1 and walkSpeed is nonzero, a turning
     * fastWalk actor slows to speed 2.
     */
    public int turnAnim;
    /**
     * Calls in which updateMovement held the actor still because of a blocking sequence. While it
     * is positive and more than one tile is queued, moves go at speed 8 and it drops by one per
     * move.
     */
    public int stallCount;
    public int walkSpeed;
    public int moveDelay;

    /**
     * Entries keyed by packet slot, each naming an object whose model and sequence play over the
     * actor. hitSplatCount mirrors the table's size, so buildModel can skip the merge when it is
     * empty.
     */
    public NodeTable hitSplats;
    public int idleAnim;
    public String name;
    public int healthMax;

    public int orientation;
    public int defaultAnim;

    public int spareAnim;
    public int pathDelay;
    public int pathLength;

    /**
     * The main sequence, -1 when none. seqFrame is its frame, seqTick the ticks spent in that
     * frame, and seqRepeats counts loop-backs. While seqLoops is above 0 the sequence does not
     * advance; updateAnimation lowers seqLoops by one per call.
     */
    public int seqId;
    public int seqFrame;
    public int seqTick;
    public int seqLoops;
    public int seqRepeats;
    public int spareW;
    public int spareX;
    public int spareY;
    public int spareZ;
    public int spareA;
    /**
     * The frame the main sequence (seqId) and the movement animation (currentAnim) move to next,
     * packed beside the current frame while a model is built for frame tweening; nothing sets
     * them, so they stay 0.
     */
    public int primaryFrameKey;
    public int secondaryFrameKey;
    private int renderKey;
    private int nextRenderKey;
    private int hitSplatCount;
    /**
     * Loop-backs of currentAnim for hasCustomLoop sequences; reset to 0 when it reaches maxTicks.
     */
    private int loopCount;
    /**
     * Frame index and ticks within the frame for currentAnim; for replay-data sequences stepIndex
     * counts calls instead.
     */
    public int stepIndex;
    public int stepTick;
    /**
     * The colour overlay (lightX..lightIntensity: hue, saturation, lightness, strength) is drawn
     * from lightStartCycle until before lightEndCycle.
     */
    public int lightStartCycle;
    public int lightEndCycle;
    /**
     * Footprint in tiles. A tile's world centre is tile * 128 + tileFactor * 64, so tile 10 gives
     * 1344 at size 1 and 1408 at size 2.
     */
    public int tileFactor;
    /**
     * Reset to 0 by updateSlots when every slot has ended.
     */
    private byte queueFlag;
    /**
     * Four parallel slot records written together by updateSlots; a slot is busy while its
     * slotEnds value is above Client.cycle.
     */
    public int[] slotIds;
    public int[] slotLevels;
    public int[] slotEnds;
    public int[] slotX;
    public int[] slotY;
    public int[] slotDurA;
    public int[] slotDurB;
    public boolean sequenceReplay;
    /**
     * Drops by one per tile reached. Whether it is positive decides which hand flag of the main
     * sequence, leftHand or rightHand, can block movement.
     */
    public int walkCounter;
    /**
     * Tile coordinates read by interpolatePosition and updateOrientation, which convert them to
     * world units with the tileFactor centring.
     */
    public int destX;
    public int prevX;
    public int destY;
    public int prevY;

    /**
     * interpolatePosition divides by moveStartTick - Client.cycle and updateOrientation divides by
     * moveEndTick - moveStartTick, so each must be nonzero when that method runs.
     */
    public int moveStartTick;
    public int moveEndTick;

    /**
     * Values 0 to 3 map to orientation 1024, 1536, 0 and 512 in both interpolation methods; any
     * other value leaves orientation unchanged.
     */
    public int facing;

    /**
     * Sub-tile world position, 128 units per tile, handed to LocalPoint as is.
     */
    public int posX;
    public int posY;

    /**
     * The facing actually drawn. updateMovement compares orientation against it to pick turning
     * animations, and only updateOrientation copies orientation into it here.
     */
    public int renderOrientation;
    public int standAnim;

    public int walkAnim;
    public int turnLeftAnim;
    public int turnRightAnim;
    public int runAnim;
    public int runLeftAnim;
    public int runRightAnim;
    public int crawlAnim;
    public int crawlAnimB;
    public int crawlLeftAnim;
    public int crawlRightAnim;
    public byte lightX;
    public int secondaryAnim;
    public int tertiaryAnim;
    public byte lightY;
    public byte lightZ;
    public byte lightIntensity;
    public int lastSeqA;
    public int lastSeqB;

    static {
        // Built at class load; the result is not kept.
        ImmutableSet.of(Integer.valueOf(0), Integer.valueOf(2), Integer.valueOf(16), Integer.valueOf(17), Integer.valueOf(18),
                Integer.valueOf(19), new Integer[]{Integer.valueOf(20), Integer.valueOf(21), Integer.valueOf(22)});
    }

    /**
     * A step within 8 tiles of the queue head, for example from tile 10 to 17, is queued as a WALK
     * and posX/posY are left for updateMovement to move. A teleport, or a farther jump such as to
     * 19, clears the queue and snaps the position to the tile centre. A running main sequence
     * whose rightHand is 1 is cancelled first.
     */
    public final void setPosition(int x, int y, boolean teleport) {
        if (seqId != -1 && SequenceDefinition.getSequence(seqId).rightHand == 1) {
            seqId = -1;
        }

        if (!teleport) {
            int dx = x - pathX[0];
            int dy = y - pathY[0];
            if (dx >= -8 && dx <= 8 && dy >= -8 && dy <= 8) {
                // Once nine tiles are queued, the shift moves the oldest one to index 9, outside
                // the counted range, so it is dropped.
                if (pathLength < 9) {
                    pathLength++;
                }

                for (int i = pathLength; i > 0; i--) {
                    pathX[i] = pathX[i - 1];
                    pathY[i] = pathY[i - 1];
                    pathSteps[i] = pathSteps[i - 1];
                }

                pathX[0] = x;
                pathY[0] = y;
                pathSteps[0] = MoveType.WALK;
                return;
            }
        }
        // Also reached on teleport. walkCounter and stallCount are reset here, so earlier stalls
        // no longer speed up later moves.
        pathLength = 0;
        walkCounter = 0;
        stallCount = 0;
        pathX[0] = x;
        pathY[0] = y;
        posX = pathX[0] * 128 + tileFactor * 64;
        posY = pathY[0] * 128 + tileFactor * 64;
    }

    /**
     * Drops all queued tiles without changing posX/posY, so the actor stays where it was drawn.
     */
    public final void clearPath() {
        pathLength = 0;
        walkCounter = 0;
    }

    /**
     * The count byte is signed, so a value above 127 reads as negative and no entries are read.
     * Each int packs the value in its top 16 bits, shifted arithmetically so it keeps its sign,
     * and the delay in its low 16 bits: 0x00050010 gives value 5 and delay 16.
     */
    public final void updateHitSplats(Packet packet) {
        byte splatCount = packet.readByte();

        for (int i = 0; i < splatCount; i++) {
            byte slot = packet.readByte();
            int splatType = packet.readShortLE();
            int packedValue = packet.readInt();
            int hitValue = packedValue >> 16;
            int delay = packedValue & 0xFFFF;
            addHitSplat(slot, splatType, hitValue, delay);
        }
    }

    /**
     * Any entry already in the slot is removed first, so a type of 65535 or -1 only clears the
     * slot. A new entry gets tick Client.cycle + delay, with flags -1 when delayed and 0
     * otherwise.
     */
    private void addHitSplat(int slot, int splatType, int hitValue, int delay) {
        int tick = delay + Client.cycle;
        RegionEntry entry;
        if ((entry = (RegionEntry) hitSplats.get(slot)) != null) {
            entry.unlink();
            hitSplatCount--;
        }

        if (splatType != 65535 && splatType != -1) {
            int flags = (delay > 0) ? -1 : 0;

            hitSplats.put(new RegionEntry(splatType, hitValue, tick, flags), slot);
            hitSplatCount++;
        }
    }

    /**
     * Unlinks every entry and zeroes the count so the two stay in step.
     */
    public final void clearHitSplats() {
        BucketIterator iterator = new BucketIterator(hitSplats);
        for (RegionEntry entry = (RegionEntry) iterator.nextEntry(); entry != null; entry = (RegionEntry) iterator.next()) {
            entry.unlink();
        }

        hitSplatCount = 0;
    }

    /**
     * With no entries, the base model is returned unchanged. Otherwise a first pass adds each
     * entry's model sizes to the base's to size the merged model. A second pass appends each
     * entry's model for its current frame, translated by -height on Y. Entries whose originY is -1
     * are skipped in both passes.
     */
    final Model buildModel(Model base) {
        if (hitSplatCount == 0) {
            return base;
        }

        BucketIterator iterator = new BucketIterator(hitSplats);
        int vertexCount = base.vertexCount;
        int faceCount = base.faceCount;
        int textureCount = base.textureCount;
        byte defaultPriority = base.defaultPriority;

        RegionEntry h = (RegionEntry) iterator.nextEntry();
        for (; h != null; ) {
            if (h.originY != -1) {
                Model m;
                if ((m = ObjectCache.get(h.originX).getModel()) != null) {
                    vertexCount += m.vertexCount;
                    faceCount += m.faceCount;
                    textureCount += m.textureCount;
                }
            }

            h = (RegionEntry) iterator.next();
        }

        Model merged = new Model(vertexCount, faceCount, textureCount, defaultPriority);
        merged.append(base);

        for (h = (RegionEntry) iterator.nextEntry(); h != null; ) {
            if (h.originY != -1) {
                Model m2;
                if ((m2 = ObjectCache.get(h.originX).getModel(h.originY)) != null) {
                    m2.translate(0, -h.height, 0);
                    merged.append(m2);
                }
            }

            h = (RegionEntry) iterator.next();
        }
        return merged;
    }

    /**
     * An effect with the same definition id is updated in place. Otherwise a new one is added
     * while fewer than four exist. At four, the one with the largest backAlpha above the new
     * definition's is evicted, and if none is larger the new effect is dropped. For example,
     * existing backAlpha 3, 5, 7 and 2 with a new 4 evicts the 7, while a new 8 evicts nothing.
     */
    private void addEffect(int definitionId, int startCycle, int delayTicks, int mode, int amount, int color) {
        HealthBarDefinition definition = HealthBarDefinition.load(definitionId);
        HealthBarList existing = null;
        HealthBarList replaceable = null;
        int lowestAlpha = definition.backAlpha;
        int effectCount = 0;

        for (HealthBarList effect = (HealthBarList) effectList.firstNode(); effect != null; effect = (HealthBarList) effectList.nextNode()) {
            effectCount++;
            if (effect.definition.definitionId == definition.definitionId) {
                effect.update(startCycle, amount, color, delayTicks);
                return;
            }

            // Ends as the last entry whose frontAlpha is not above the new one; the new effect
            // goes after it, or at the head if there is none.
            if (effect.definition.frontAlpha <= definition.frontAlpha) {
                existing = effect;
            }

            // Tracks the highest backAlpha seen, starting from the new definition's, so only
            // strictly larger ones qualify.
            if (effect.definition.backAlpha > lowestAlpha) {
                replaceable = effect;
                lowestAlpha = effect.definition.backAlpha;
            }
        }

        if (replaceable != null || effectCount < 4) {
            HealthBarList created = new HealthBarList(definition);
            if (existing == null) {
                effectList.addFirst(created);
            } else {
                NodeRing.insertAfter(created, existing);
            }

            created.update(startCycle, amount, color, delayTicks);
            // replaceable is non-null here, because the outer test requires it once four effects
            // exist.
            if (effectCount >= 4) {
                replaceable.unlink();
            }
        }
    }

    /**
     * Matches by definition reference rather than by id, and removes only the first match; nothing
     * happens when no effect matches.
     */
    private void removeEffect(int definitionId) {
        HealthBarDefinition definition = HealthBarDefinition.load(definitionId);

        for (HealthBarList effect = (HealthBarList) effectList.firstNode(); effect != null; effect = (HealthBarList) effectList.nextNode()) {
            if (definition == effect.definition) {
                effect.unlink();
                return;
            }
        }
    }

    /**
     * Moves the position by a 1/ticksLeft share of the remaining distance, so it arrives as the
     * ticks run out. At 1000 with target 1344 and 4 ticks left, it moves 86 to 1086. Unlike
     * updateOrientation, it leaves renderOrientation alone.
     */
    public final void interpolatePosition() {
        int ticksLeft = moveStartTick - Client.cycle;
        int targetX = destX * 128 + tileFactor * 64;
        int targetY = destY * 128 + tileFactor * 64;
        posX += (targetX - posX) / ticksLeft;
        posY += (targetY - posY) / ticksLeft;
        stallCount = 0;

        if (facing == 0) {
            orientation = 1024;
        }

        if (facing == 1) {
            orientation = 1536;
        }

        if (facing == 2) {
            orientation = 0;
        }

        if (facing == 3) {
            orientation = 512;
        }
    }

    /**
     * Weights the dest tile centre by the remaining ticks and the prev tile centre by the elapsed
     * ticks. With 10 total, 3 elapsed, dest 1344 and prev 1216, it gives (1344*7 + 1216*3) / 10 =
     * 1305. It then sets orientation from facing and copies it to renderOrientation.
     */
    public final void updateOrientation() {
        // Interpolate unless a blocking sequence frame is still playing.
        boolean current = moveEndTick == Client.cycle || seqId == -1 || seqLoops != 0;
        if (!current) {
            SequenceDefinition sequence;
            // Also interpolates when the sequence is missing, uses replay data, or the current
            // frame has used up its ticks.
            current = ((sequence = SequenceDefinition.getSequence(seqId)) == null || sequence.hasReplayData() || seqTick + 1 > sequence.frameGroups[seqFrame]);
        }

        if (current) {
            int totalTicks = moveEndTick - moveStartTick;
            int elapsedTicks = Client.cycle - moveStartTick;
            int targetX = destX * 128 + tileFactor * 64;
            int targetY = destY * 128 + tileFactor * 64;
            int fromX = prevX * 128 + tileFactor * 64;
            int fromY = prevY * 128 + tileFactor * 64;
            posX = (targetX * (totalTicks - elapsedTicks) + fromX * elapsedTicks) / totalTicks;
            posY = (targetY * (totalTicks - elapsedTicks) + fromY * elapsedTicks) / totalTicks;
        }

        stallCount = 0;
        if (facing == 0) {
            orientation = 1024;
        }

        if (facing == 1) {
            orientation = 1536;
        }

        if (facing == 2) {
            orientation = 0;
        }

        if (facing == 3) {
            orientation = 512;
        }

        renderOrientation = orientation;
    }

    /**
     * Walks toward the tail of the tile queue at a speed in world units and sets currentAnim to
     * match; with nothing queued, currentAnim stays defaultAnim. A running main sequence whose
     * hand flag, chosen by walkCounter, is 0 holds the actor still and adds to stallCount.
     */
    public final void updateMovement() {
        currentAnim = defaultAnim;
        if (pathLength == 0) {
            stallCount = 0;
            return;
        }

        if (seqId != -1 && seqLoops == 0) {
            SequenceDefinition sequence = SequenceDefinition.getSequence(seqId);
            if (walkCounter > 0 && sequence.leftHand == 0) {
                stallCount++;
                return;
            }

            if (walkCounter <= 0 && sequence.rightHand == 0) {
                stallCount++;
                return;
            }
        }

        int currX = posX;
        int currY = posY;
        int targetX = (pathX[pathLength - 1]) * 128 + tileFactor * 64;
        int targetY = (pathY[pathLength - 1]) * 128 + tileFactor * 64;

        // Orientation uses 2048 units per turn: 0 toward lower Y, 512 toward lower X, 1024 toward
        // higher Y and 1536 toward higher X, with diagonals halfway between. When already on the
        // target, the old value is kept.
        if (currX < targetX) {
            if (currY < targetY) {
                orientation = 1280;
            } else if (currY > targetY) {
                orientation = 1792;
            } else {
                orientation = 1536;
            }
        } else if (currX > targetX) {
            if (currY < targetY) {
                orientation = 768;
            } else if (currY > targetY) {
                orientation = 256;
            } else {
                orientation = 512;
            }
        } else if (currY < targetY) {
            orientation = 1024;
        } else if (currY > targetY) {
            orientation = 0;
        }

        // Within two tiles on both axes the actor steps toward the target; farther away it snaps
        // straight onto the target tile.
        if (targetX - currX <= 256 && targetX - currX >= -256 && targetY - currY <= 256 && targetY - currY >= -256) {
            // Signed turn from the drawn facing, in -1023..1024. Orientation 256 against
            // renderOrientation 1792 gives 512, which picks turnRightAnim; a difference beyond 768
            // either way keeps walkAnim.
            int currentOrientation = orientation - renderOrientation & 0x7FF;
            if (currentOrientation > 1024) {
                currentOrientation -= 2048;
            }

            int nextAnim = walkAnim;
            int movementSpeed;
            if (currentOrientation >= -256 && currentOrientation <= 256) {
                nextAnim = standAnim;
            } else if (currentOrientation >= 256 && currentOrientation < 768) {
                nextAnim = turnRightAnim;
            } else if (currentOrientation >= -768 && currentOrientation <= -256) {
                nextAnim = turnLeftAnim;
            }

            if (nextAnim == -1) {
                nextAnim = standAnim;
            }

            currentAnim = nextAnim;
            movementSpeed = 4;

            // Actors other than Npc always count as fastWalk. Base speed is 4. fastWalk actors
            // slow to 2 when turning and rise to 6 and 8 with more than two or three queued tiles;
            // others rise to 6 and 8 with more than one or two.
            boolean fastWalk = true;
            if (this instanceof Npc) {
                fastWalk = ((Npc) this).definition.fastWalk;
            }

            if (fastWalk) {
                if (renderOrientation != orientation && turnAnim == -1 && walkSpeed != 0) {
                    movementSpeed = 2;
                }

                if (pathLength > 2) {
                    movementSpeed = 6;
                }

                if (pathLength > 3) {
                    movementSpeed = 8;
                }
            } else {
                if (pathLength > 1) {
                    movementSpeed = 6;
                }

                if (pathLength > 2) {
                    movementSpeed = 8;
                }
            }

            // Catch-up after stalls, only when more than one tile is queued.
            if (stallCount > 0 && pathLength > 1) {
                movementSpeed = 8;
                stallCount--;
            }

            // The tail tile's move type doubles the speed for RUN or halves it for CRAWL, so a RUN
            // at 8 moves 16 units and a CRAWL at 4 moves 2.
            MoveType moveType;
            if ((moveType = pathSteps[pathLength - 1]) == MoveType.RUN) {
                movementSpeed <<= 1;
            } else if (moveType == MoveType.CRAWL) {
                movementSpeed >>= 1;
            }

            // Speeds of 8 and above swap the chosen animation for its run variant, and speeds of 2
            // or less for its crawl variant, where that variant exists.
            if (movementSpeed >= 8) {
                if (currentAnim == standAnim && idleAnim != -1) {
                    currentAnim = idleAnim;
                } else if (currentAnim == walkAnim && runAnim != -1) {
                    currentAnim = runAnim;
                } else if (currentAnim == turnLeftAnim && runLeftAnim != -1) {
                    currentAnim = runLeftAnim;
                } else if (currentAnim == turnRightAnim && runRightAnim != -1) {
                    currentAnim = runRightAnim;
                }
            } else if (movementSpeed <= 2) {
                if (currentAnim == standAnim && crawlAnim != -1) {
                    currentAnim = crawlAnim;
                } else if (currentAnim == walkAnim && crawlAnimB != -1) {
                    currentAnim = crawlAnimB;
                } else if (currentAnim == turnLeftAnim && crawlLeftAnim != -1) {
                    currentAnim = crawlLeftAnim;
                } else if (currentAnim == turnRightAnim && crawlRightAnim != -1) {
                    currentAnim = crawlRightAnim;
                }
            }

            // Each axis moves by the full speed and is clamped at the target, so it never
            // overshoots.
            if (currX < targetX) {
                posX += movementSpeed;
                if (posX > targetX) {
                    posX = targetX;
                }
            } else if (currX > targetX) {
                posX -= movementSpeed;
                if (posX < targetX) {
                    posX = targetX;
                }
            }

            if (currY < targetY) {
                posY += movementSpeed;
                if (posY > targetY) {
                    posY = targetY;
                }
            } else if (currY > targetY) {
                posY -= movementSpeed;
                if (posY < targetY) {
                    posY = targetY;
                }
            }

            // Reaching the tile pops it from the tail of the queue.
            if (posX == targetX && posY == targetY) {
                pathLength--;
                if (walkCounter > 0) {
                    walkCounter--;
                }
            }
        } else {
            posX = targetX;
            posY = targetY;
            pathLength--;

            if (walkCounter > 0) {
                walkCounter--;
            }
        }
    }

    /**
     * Queues the tile one step from the queue head. Directions 0 to 7 add (-1,+1), (0,+1),
     * (+1,+1), (-1,0), (+1,0), (-1,-1), (0,-1) and (+1,-1) in x,y; any other value queues the head
     * tile again. The rightHand cancel and the queue shift match setPosition.
     */
    public final void setStep(MoveType moveType, int direction) {
        int newTileX = pathX[0];
        int newTileY = pathY[0];
        if (direction == 0) {
            newTileX--;
            newTileY++;
        }

        if (direction == 1) {
            newTileY++;
        }

        if (direction == 2) {
            newTileX++;
            newTileY++;
        }

        if (direction == 3) {
            newTileX--;
        }

        if (direction == 4) {
            newTileX++;
        }

        if (direction == 5) {
            newTileX--;
            newTileY--;
        }

        if (direction == 6) {
            newTileY--;
        }

        if (direction == 7) {
            newTileX++;
            newTileY--;
        }

        if (seqId != -1 && SequenceDefinition.getSequence(seqId).rightHand == 1) {
            seqId = -1;
        }

        if (pathLength < 9) {
            pathLength++;
        }

        for (int i = pathLength; i > 0; i--) {
            pathX[i] = pathX[i - 1];
            pathY[i] = pathY[i - 1];
            pathSteps[i] = pathSteps[i - 1];
        }

        pathX[0] = newTileX;
        pathY[0] = newTileY;
        pathSteps[0] = moveType;
    }

    /**
     * Advances three tracks in order: the movement animation currentAnim, each hit-splat entry's
     * sequence, and the main sequence seqId, playing a sound on each frame change. Frame-list
     * sequences move on when the ticks spent in a frame exceed its frameGroups value. Replay-data
     * sequences move one index per call, up to getFrameDuration.
     */
    public final void updateAnimation() {
        sequenceReplay = false;

        if (currentAnim != -1) {
            SequenceDefinition sequence;
            if ((sequence = SequenceDefinition.getSequence(currentAnim)) != null) {
                if (!sequence.hasReplayData() && sequence.frameIds != null) {
                    stepTick++;
                    if (stepIndex < sequence.frameIds.length && stepTick > sequence.frameGroups[stepIndex]) {
                        stepTick = 1;
                        stepIndex++;
                        playStep(sequence, stepIndex, posX, posY, this);
                    }

                    // Past the last frame, the animation steps back by sequence.delay frames, so
                    // with 5 frames and delay 2 index 5 becomes 3. It restarts at 0 when delay is
                    // 0, when the step lands out of range, or when a hasCustomLoop sequence has
                    // looped maxTicks times.
                    if (stepIndex >= sequence.frameIds.length) {
                        if (sequence.delay > 0) {
                            stepIndex -= sequence.delay;
                            if (sequence.hasCustomLoop) {
                                loopCount++;
                            }

                            if (stepIndex < 0 || stepIndex >= sequence.frameIds.length || sequence.hasCustomLoop && loopCount >= sequence.maxTicks) {
                                stepTick = 0;
                                stepIndex = 0;
                                loopCount = 0;
                            }
                        } else {
                            stepTick = 0;
                            stepIndex = 0;
                        }

                        playStep(sequence, stepIndex, posX, posY, this);
                    }
                } else if (sequence.hasReplayData()) {
                    stepIndex++;
                    int frameCount = sequence.getFrameDuration();
                    if (stepIndex >= frameCount) {
                        if (sequence.delay > 0) {
                            stepIndex -= sequence.delay;
                            if (sequence.hasCustomLoop) {
                                loopCount++;
                            }

                            if (stepIndex < 0 || stepIndex >= frameCount || sequence.hasCustomLoop && loopCount >= sequence.maxTicks) {
                                stepIndex = 0;
                                stepTick = 0;
                                loopCount = 0;
                            }
                        } else {
                            stepTick = 0;
                            stepIndex = 0;
                        }
                    }

                    playLoop(sequence, stepIndex, posX, posY, this);
                } else {
                    // A sequence with neither frames nor replay data ends the movement animation.
                    currentAnim = -1;
                }
            } else {
                currentAnim = -1;
            }
        }

        // Entries whose originX is -1 are left untouched. Others wait until Client.cycle reaches
        // their width, then start at frame 0, with flags counting ticks within a frame. They stay
        // while frames remain and are unlinked, lowering hitSplatCount, once finished, or when
        // their object has no sequence, or when that sequence has neither frames nor replay data.
        BucketIterator iterator = new BucketIterator(hitSplats);
        for (RegionEntry entry = (RegionEntry) iterator.nextEntry(); entry != null; entry = (RegionEntry) iterator.next()) {
            if (entry.originX != -1 && Client.cycle >= entry.width) {
                int sequenceId;
                if ((sequenceId = ObjectCache.get(entry.originX).sequenceId) != -1) {
                    entry.originY = Math.max(entry.originY, 0);
                    SequenceDefinition entrySequence;
                    if ((entrySequence = SequenceDefinition.getSequence(sequenceId)).frameIds != null && !entrySequence.hasReplayData()) {
                        entry.flags++;
                        if (entry.originY < entrySequence.frameIds.length && entry.flags > entrySequence.frameGroups[entry.originY]) {
                            entry.flags = 1;
                            entry.originY++;
                            playStep(entrySequence, entry.originY, posX, posY, this);
                        }

                        if (entry.originY < entrySequence.frameIds.length) {
                            continue;
                        }
                    } else if (entrySequence.hasReplayData()) {
                        entry.originY++;
                        int frameCount1 = entrySequence.getFrameDuration();
                        if (entry.originY < frameCount1) {
                            playLoop(entrySequence, entry.originY, posX, posY, this);
                            continue;
                        }

                        entry.unlink();
                        hitSplatCount--;
                        continue;
                    }
                }

                entry.unlink();
                hitSplatCount--;
            }
        }

        SequenceDefinition sequence;
        // While a leftHand sequence runs, steps are queued and the move window has passed,
        // seqLoops is pinned at 1. The call returns before the final decrement, so seqId stays
        // paused.
        if (seqId != -1 && seqLoops <= 1 && (sequence = SequenceDefinition.getSequence(seqId)).leftHand == 1 && walkCounter > 0 && moveStartTick <= Client.cycle && moveEndTick < Client.cycle) {
            seqLoops = 1;
            return;
        }

        if (seqId != -1 && seqLoops == 0) {
            if ((sequence = SequenceDefinition.getSequence(seqId)) != null) {
                if (!sequence.hasReplayData() && sequence.frameIds != null) {
                    seqTick++;
                    if (seqFrame < sequence.frameIds.length && seqTick > sequence.frameGroups[seqFrame]) {
                        seqTick = 1;
                        seqFrame++;
                        playStep(sequence, seqFrame, posX, posY, this);
                    }

                    // At the end, the main sequence steps back by delay and counts a repeat. It
                    // stops, setting seqId to -1, once repeats reach maxTicks or the step-back
                    // leaves the frame range; with delay 0 it therefore ends after one play.
                    if (seqFrame >= sequence.frameIds.length) {
                        seqFrame -= sequence.delay;
                        seqRepeats++;
                        if (seqRepeats < sequence.maxTicks && seqFrame >= 0 && seqFrame < sequence.frameIds.length) {
                            playStep(sequence, seqFrame, posX, posY, this);
                        } else {
                            seqId = -1;
                        }
                    }

                    // Set only for frame-list sequences; otherwise it stays false from the start
                    // of the call.
                    sequenceReplay = sequence.hasLoop;
                } else if (sequence.hasReplayData()) {
                    seqFrame++;
                    int frameCount2 = sequence.getFrameDuration();
                    if (seqFrame < frameCount2) {
                        playLoop(sequence, seqFrame, posX, posY, this);
                    } else {
                        seqFrame -= sequence.delay;
                        seqRepeats++;
                        if (seqRepeats < sequence.maxTicks && seqFrame >= 0 && seqFrame < frameCount2) {
                            playLoop(sequence, seqFrame, posX, posY, this);
                        } else {
                            seqId = -1;
                        }
                    }
                } else {
                    seqId = -1;
                }
            } else {
                seqId = -1;
            }
        }

        // Counts down the pause, so the main sequence resumes once seqLoops reaches 0.
        if (seqLoops > 0) {
            seqLoops--;
        }
    }

    /**
     * Frame-change hooks that pass the sequence, the new frame and the world position to Audio;
     * playStep serves frame-list sequences and playLoop serves replay-data ones.
     */
    private static void playStep(SequenceDefinition sequenceDefinition, int frame, int worldX, int worldZ, Actor actor) {
        Audio.playSound(sequenceDefinition, frame, worldX, worldZ, actor);
    }

    private static void playLoop(SequenceDefinition sequenceDefinition, int frame, int worldX, int worldZ, Actor actor) {
        Audio.playSoundByKey(sequenceDefinition, frame, worldX, worldZ, actor);
    }

    /**
     * Each entry goes into one of four slots. When any slot is free, it takes the first slot whose
     * end tick has passed. When all are busy and its definition allows, it takes the busy slot
     * with the lowest end tick (definition slotType 0) or the lowest level (otherwise); with
     * slotType 1 the new level must exceed that lowest level or the entry is dropped. Free and
     * busy are tested per entry, so earlier entries in the same packet count.
     */
    public final void updateSlots(Packet buffer) {
        int slotCount = buffer.readUnsignedByte();
        if (slotCount > 0) {
            for (int i = 0; i < slotCount; i++) {
                boolean hasReset = true;
                boolean hasActive = true;

                for (int j = 0; j < 4; j++) {
                    if (slotEnds[j] > Client.cycle) {
                        hasReset = false;
                    } else {
                        hasActive = false;
                    }
                }

                // Type 1 carries six fields and type 0 carries three. Any other type reads nothing
                // and leaves every value at -1, which a free slot still stores.
                int slotType = buffer.readUnsignedByte();

                int slotId = -1;
                int slotValue = -1;
                int slotX = -1;
                int slotY = -1;
                int slotDurA = -1;
                int slotDurB = -1;


                if (slotType == 1) {
                    slotId = buffer.readUnsignedByte();
                    slotValue = buffer.readUnsignedShort();
                    slotDurA = buffer.readUnsignedByte();
                    slotX = buffer.readUnsignedByte();
                    slotY = buffer.readUnsignedShort();
                    slotDurB = buffer.readUnsignedByte();
                } else if (slotType == 0) {
                    slotId = buffer.readUnsignedByte();
                    slotValue = buffer.readUnsignedShort();
                    slotDurA = buffer.readUnsignedByte();
                }

                int insertedTick = Client.cycle;
                int minTick = -1;
                int timeOffset = 0;

                // Without a definition minTick stays -1, so the entry is dropped when every slot
                // is busy.
                if (slotId >= 0) {
                    SlotDefinition def = SlotDefinition.load(slotId);
                    minTick = def.slotType;
                    timeOffset = def.timeOffset;
                }

                int selectedSlot = -1;

                if (!hasActive) {
                    if (hasReset) {
                        queueFlag = 0;
                    }

                    for (int j = 0; j < 4; j++) {
                        int slot = j % 4;
                        if (slotEnds[slot] <= insertedTick) {
                            selectedSlot = slot;
                            break;
                        }
                    }
                } else {
                    if (minTick == -1) {
                        continue;
                    }

                    // All slots busy: take the one with the smallest end tick or level.
                    selectedSlot = 0;
                    int checkValue = minTick == 0 ? slotEnds[0] : slotLevels[0];

                    for (int j = 1; j < 4; j++) {
                        int compareValue = minTick == 0 ? slotEnds[j] : slotLevels[j];

                        if (compareValue < checkValue) {
                            selectedSlot = j;
                            checkValue = compareValue;
                        }
                    }

                    if (minTick == 1 && checkValue >= slotValue) {
                        continue;
                    }
                }

                // Locals shadow the slot array fields, hence the this. prefix on those writes. The
                // end tick is Client.cycle + timeOffset, so at cycle 100 with offset 50 the slot
                // is busy through cycle 149; an offset of 0 leaves it free at once.
                if (selectedSlot >= 0) {
                    slotIds[selectedSlot] = slotId;
                    slotLevels[selectedSlot] = slotValue;
                    this.slotX[selectedSlot] = slotX;
                    this.slotY[selectedSlot] = slotY;
                    slotEnds[selectedSlot] = insertedTick + timeOffset;
                    this.slotDurA[selectedSlot] = slotDurA;
                    this.slotDurB[selectedSlot] = slotDurB;
                }
            }
        }
    }

    /**
     * Each entry is a code (byte) and a mode (short); mode 65535 removes the effect, any other
     * value is followed by an amount and, only when mode is nonzero, a separate color byte; with
     * mode 0 the color repeats the amount.
     */
    public final void readEffects(Packet buffer) {
        int effectCount = buffer.readUnsignedByte();

        if (effectCount > 0) {
            for (int i = 0; i < effectCount; i++) {
                int effectCode = buffer.readUnsignedByte();
                int mode = buffer.readUnsignedShort();
                if (mode != 65535) {
                    int amount = buffer.readUnsignedByte();
                    int color = mode > 0 ? buffer.readUnsignedByte() : amount;
                    // The wire mode is passed as delayTicks, and the mode argument is 0.
                    addEffect(effectCode, Client.cycle, mode, 0, amount, color);
                } else {
                    removeEffect(effectCode);
                }
            }
        }
    }

    /**
     * posX/posY are already in local units of 128 per tile, so no conversion is needed.
     */
    public final LocalPoint getLocalPoint() {
        return new LocalPoint(posX, posY);
    }

    /**
     * Canvas outline of the single tile under the actor's position, computed by RuneLite's
     * Perspective.
     */
    public Polygon getPolygon() {
        return Perspective.getCanvasTilePoly(Client.instance, getLocalPoint());
    }

    /**
     * getHitValue, setHitValue and getHitTimer work only on the first entry the table's iterator
     * yields, reading or writing its originY or reading its width. The getters return 0 and the
     * setter does nothing when there are no entries.
     */
    public final int getHitValue() {
        Iterator iterator;
        if ((iterator = hitSplats.iterator()).hasNext()) {
            RegionEntry h;
            return (h = (RegionEntry) iterator.next()).originY;
        }

        return 0;
    }

    public final void setHitValue(int v) {
        Iterator iterator;
        if ((iterator = hitSplats.iterator()).hasNext()) {
            ((RegionEntry) iterator.next()).originY = v;
        }
    }

    public final int getHitTimer() {
        Iterator iterator;
        if ((iterator = hitSplats.iterator()).hasNext()) {
            RegionEntry h;
            return (h = (RegionEntry) iterator.next()).width;
        }

        return 0;
    }

    public final int getSequence() {
        return seqId;
    }

    /**
     * A third frame with its next frame, packed like primaryFrameKey while a tweened model is
     * built; nothing sets them, so they stay 0.
     */
    public final int getRenderKey() {
        return renderKey;
    }

    public final void setRenderKey(int renderKey) {
        this.renderKey = renderKey;
    }

    public final int getNextRenderKey() {
        return nextRenderKey;
    }

    /**
     * Whether the actor has what it needs to be drawn.
     */
    public boolean isLoaded() {
        return false;
    }

    public boolean isInteracting() {
        return false;
    }

    /**
     * True only for an Npc whose definition is non-null and marked frozen; every other actor gets
     * false.
     */
    public final boolean isFrozen() {
        if (this instanceof Npc) {
            Npc npc;
            if ((npc = (Npc) this).definition != null && npc.definition.frozen) {
                return true;
            }
        }

        return false;
    }

}
