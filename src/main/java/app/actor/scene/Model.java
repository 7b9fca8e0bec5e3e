/*
 * Stores a triangle mesh as parallel per-vertex and per-face arrays, changes it in place, and
 * draws it either through the software Rasterizer or by handing it to the client's model renderer.
 * Meshes are built by allocating capacity and appending parts. Animation frames, curve tracks,
 * alpha curves and the rotate, translate and scale helpers then move vertices or fade faces, and
 * most of them clear the cached bounds afterwards. Drawing starts in render or projectToScreen,
 * which project every vertex into static scratch arrays; renderFaces then sorts faces into depth
 * buckets and priority lists, and drawFace or renderClippedFace passes each triangle to the
 * rasterizer. Because the scratch arrays and the two copy targets are static, the projection and
 * drawing of two models must not interleave, and a copy stays valid only until the next copy into
 * the same target.
 */
package app.actor.scene;

import app.Client;
import app.actor.Renderable;
import app.cache.math.Matrix;
import app.network.anim.AnimationFrames;
import app.network.anim.AnimationLoader;
import app.network.anim.SkeletonData;
import app.curve.AnimationState;
import app.curve.CurveTrack;
import app.curve.Node;
import app.curve.SplineCurve;
import app.render2.Rasterizer;
import app.render3.RasterState;
import app.scene.Viewport;

import java.awt.Shape;
import java.util.Arrays;
import java.util.HashMap;

import net.runelite.api.Perspective;
import net.runelite.api.model.Jarvis;

public class Model extends Renderable {

    /**
     * Copy target reused by every copyModel call, with tempAlphaA as its own alpha buffer;
     * tempModelB and tempAlphaB serve copyModelSecondary the same way, so one copy of each kind
     * can be held at once.
     */
    private static Model tempModelA = new Model();
    private static byte[] tempAlphaA = new byte[1];
    private static Model tempModelB = new Model();
    private static byte[] tempAlphaB = new byte[1];
    /**
     * Scratch matrices for applyUvAnimation: A accumulates the blended transform of one vertex, B
     * holds the weight scale and C holds one bone's weighted transform.
     */
    private static final Matrix tempMatrixA = new Matrix();
    private static final Matrix tempMatrixB = new Matrix();
    private static final Matrix tempMatrixC = new Matrix();
    /**
     * Per-face flags written by renderFaces and read by drawFace: whether a corner lies outside
     * the horizontal screen range, and whether the face crosses the near plane and must go through
     * renderClippedFace.
     */
    private static boolean[] faceOutOfBounds = new boolean[6500];
    private static boolean[] faceNeedsClip = new boolean[6500];
    /**
     * Per-vertex projection results written by render or projectToScreen: screen position, a
     * rasterizer depth value, and depth relative to the model origin used for bucketing. Their
     * fixed size of 6500 bounds the vertex and face counts that can be drawn.
     */
    private static int[] screenX = new int[6500];
    private static int[] screenY = new int[6500];
    private static float[] perspectiveScale = new float[6500];
    private static int[] faceDepth = new int[6500];
    /**
     * Camera-space coordinates per vertex, kept only when clipping or texturing will read them.
     */
    private static int[] viewX = new int[6500];
    private static int[] viewY = new int[6500];
    private static int[] viewZ = new int[6500];
    /**
     * Depth buckets for renderFaces: up to 6000 buckets, each listing up to 512 face indices
     * stored as chars, with bucketFaceCount holding each bucket's fill level.
     */
    private static char[] bucketFaceCount = new char[6000];
    private static char[][] bucketFaces = new char[6000][512];
    /**
     * Faces regrouped by priority 0 to 11, up to 2000 per priority, each list in back-to-front
     * order.
     */
    private static int[] typeFaceCount = new int[12];
    private static int[][] typeFaces = new int[12][2000];
    /**
     * Bucket index of each priority 10 and 11 face in list order, so these faces can be merged by
     * depth between the lower priorities.
     */
    private static int[] priority10Depth = new int[2000];
    private static int[] priority11Depth = new int[2000];
    /**
     * Sum of bucket indices per priority below 10, divided later by the face count to give an
     * average depth.
     */
    private static int[] typeDepthSum = new int[12];
    /**
     * Polygon produced by near-plane clipping of one face; at most four of the ten slots are
     * filled.
     */
    private static int[] clipScreenX = new int[10];
    private static int[] clipScreenY = new int[10];
    private static int[] clipColor = new int[10];
    private static float[] clipScale = new float[10];
    /**
     * Pivot shared between animateGroup calls. A type 0 entry sets it, and later type 2 and 3
     * entries rotate and scale about it, so the order of entries in a frame matters. The frame
     * methods reset it to zero before the first entry.
     */
    private static int transformDx;
    private static int transformDy;
    private static int transformDz;
    /**
     * Chooses the oriented-box ray test over the screen rectangle test when render checks the
     * mouse against the model.
     */
    private static boolean useBoundingTest = true;
    /**
     * Shared with Rasterizer. The entries are fixed-point, so multiplying a coordinate by one and
     * shifting right by 16 gives the rotated coordinate.
     */
    public static int[] sinTable = Rasterizer.sinTable;
    public static int[] cosTable = Rasterizer.cosTable;
    private static int[] faceColorPalette = Rasterizer.colorTable;
    private static int[] interpTable = Rasterizer.reciprocalLarge;
    /**
     * Rasterizer depth value for points lying exactly on the near plane; every point created by
     * clipping gets it.
     */
    private static float nearClipScale = Rasterizer.toDepth(50);
    /**
     * Number of vertices in use. The coordinate arrays can be longer, because copyInto allocates
     * 100 extra slots.
     */
    public int vertexCount = 0;
    int[] vertexX;
    int[] vertexY;
    int[] vertexZ;
    /**
     * Number of faces in use. Each face names three vertex indices and three colours. A faceColorC
     * of -1 marks a flat face drawn with faceColor alone, and -2 makes renderFaces skip the face
     * entirely.
     */
    public int faceCount = 0;
    int[] faceVertexA;
    int[] faceVertexB;
    int[] faceVertexC;
    int[] faceColor;
    int[] faceColorB;
    int[] faceColorC;
    /**
     * Optional per-face arrays, left null when no part needs them. A null facePriority means every
     * face uses defaultPriority and is drawn in plain depth order, and a null faceAlpha means mode
     * 0. In faceTexture, -1 means untextured; in faceTextureMap, -1 means the face's own corners
     * define texture space.
     */
    byte[] facePriority;
    byte[] faceAlpha;
    byte[] faceTextureMap;
    short[] faceTexture;
    public byte defaultPriority = 0;
    public int textureCount = 0;
    /**
     * Vertex triples that define texture space for faces whose faceTextureMap entry selects them;
     * left null when textureCount is 0.
     */
    int[] textureVertexA;
    int[] textureVertexB;
    int[] textureVertexC;
    /**
     * Group lookups for animation: vertexGroups maps a group number to vertex indices for
     * animateGroup, and faceGroups maps one to face indices for alpha changes.
     */
    public int[][] vertexGroups;
    public int[][] faceGroups;
    /**
     * Indexed by vertex in applyUvAnimation: the bone ids that move the vertex and matching
     * weights from 0 to 255.
     */
    int[][] faceTextureCoords;
    int[][] faceTextureWeights;
    public boolean translucent = false;
    /**
     * A value of 0 means bounds are stale, 1 means computeRadius filled the radius, height split
     * and depth range, and 2 means projectToScreen filled a spherical radius only.
     */
    private int boundsState;
    /**
     * Largest vertex y, set by computeRadius; the smallest y, negated, is kept in cachedModelId.
     */
    private int maxY;
    private int boundingRadius;
    private int bucketCount;
    /**
     * Offset added to a face's relative depth to get its bucket index; bucketCount is the number
     * of buckets that range spans.
     */
    private int depthBias;
    /**
     * Bounding boxes keyed by the orientation passed to computeBoundingBox, cleared whenever
     * bounds are invalidated.
     */
    private HashMap boundsCache = new HashMap();
    /**
     * Light parameters passed to the blended draw calls for faces selected by hasLightFace.
     */
    public byte lightX;
    public byte lightY;
    public byte lightZ;
    public byte lightIntensity;
    public short lightFaceLimit;
    /**
     * With the hardware renderer on, true makes renderFaces stop after bucketing and hit testing,
     * leaving the drawing to the model renderer.
     */
    public boolean shadowEnabled = true;
    /**
     * Vertex normals summed by computeNormals; copies share these arrays by reference.
     */
    public int[] vertexNormalX;
    public int[] vertexNormalY;
    public int[] vertexNormalZ;
    /**
     * Set and read only through their accessors in this class.
     */
    private int pickX;
    private int pickY;
    /**
     * Key of the last box looked up through getBoundsFor.
     */
    private int boundsKey;
    private int tag;
    /**
     * Set by applyTerrainLighting to the model the result was derived from.
     */
    private Model parent;

    /**
     * Leaves every array null; used for the static copy targets and for the sharing copy built in
     * computeTerrainLighting.
     */
    Model() {
    }

    public Model(int vertexCount, int faceCount, int textureCount, byte defaultPriority) {
        this.allocate(vertexCount, faceCount, textureCount);
        this.defaultPriority = defaultPriority;
        // The counts are reset after allocating because appends and writes use them as cursors.
        // Capacity comes from the array lengths, and the counts grow as data is added.
        this.vertexCount = 0;
        this.faceCount = 0;
        this.textureCount = 0;
    }

    /**
     * Merges parts into one mesh in two passes. The first pass sums the counts of the non-null
     * parts and takes defaultPriority from the first of them, leaving -1 when every part is null;
     * the second appends each part in turn. For parts with 10 and 20 vertices, the arrays hold 30
     * and the second part's face indices are raised by 10.
     */
    public Model(Model[] models, int count) {
        this.defaultPriority = -1;

        for(int m = 0; m < count; ++m) {
            Model part;
            if((part = models[m]) != null) {
                this.vertexCount += part.vertexCount;
                this.faceCount += part.faceCount;
                this.textureCount += part.textureCount;
                if(this.defaultPriority == -1) {
                    this.defaultPriority = part.defaultPriority;
                }
            }
        }

        this.allocate(vertexCount, faceCount, textureCount);
        // Reset to zero because append uses the counts as write positions.
        vertexCount = 0;
        faceCount = 0;
        textureCount = 0;

        for(int m = 0; m < count; ++m) {
            this.append(models[m]);
        }

        // Normals are computed once, from the merged geometry.
        this.computeNormals();
    }

    /**
     * Sizes the core arrays exactly. Texture triples are created only when textureCount is
     * positive, and the optional per-face arrays are left for append to create.
     */
    private void allocate(int vertexCount, int faceCount, int textureCount) {
        this.vertexX = new int[vertexCount];
        this.vertexY = new int[vertexCount];
        this.vertexZ = new int[vertexCount];
        this.faceVertexA = new int[faceCount];
        this.faceVertexB = new int[faceCount];
        this.faceVertexC = new int[faceCount];
        this.faceColor = new int[faceCount];
        this.faceColorB = new int[faceCount];
        this.faceColorC = new int[faceCount];
        if(textureCount > 0) {
            this.textureVertexA = new int[textureCount];
            this.textureVertexB = new int[textureCount];
            this.textureVertexC = new int[textureCount];
        }

    }

    /**
     * Copies faces, then texture triples, then vertices from other onto the end of this mesh,
     * raising every vertex index by the vertex count held before the call. Vertices go last so
     * that both index loops see that count. The arrays must already have room, and a null part is
     * ignored.
     */
    public final void append(Model other) {
        if(other != null) {
            Model src = other;
            Model dst = this;
            int length = this.faceVertexA.length;
            // An optional array is created the first time a part needs it and is filled across the
            // whole capacity with a neutral value, so faces appended earlier keep that value. For
            // priority this happens when the part has per-face priorities or a different default:
            // with a default of 3 here and 5 in the part, earlier faces keep 3 and the part's
            // faces get 5.
            if(dst.facePriority == null && (src.facePriority != null || dst.defaultPriority != src.defaultPriority)) {
                dst.facePriority = new byte[length];
                Arrays.fill(dst.facePriority, dst.defaultPriority);
            }

            if(dst.faceAlpha == null && src.faceAlpha != null) {
                dst.faceAlpha = new byte[length];
                Arrays.fill(dst.faceAlpha, (byte)0);
            }

            if(dst.faceTexture == null && src.faceTexture != null) {
                dst.faceTexture = new short[length];
                Arrays.fill(dst.faceTexture, (short)-1);
            }

            if(dst.faceTextureMap == null && src.faceTextureMap != null) {
                dst.faceTextureMap = new byte[length];
                Arrays.fill(dst.faceTextureMap, (byte)-1);
            }

            for(int i = 0; i < other.faceCount; ++i) {
                this.faceVertexA[this.faceCount] = this.vertexCount + other.faceVertexA[i];
                this.faceVertexB[this.faceCount] = this.vertexCount + other.faceVertexB[i];
                this.faceVertexC[this.faceCount] = this.vertexCount + other.faceVertexC[i];
                this.faceColor[this.faceCount] = other.faceColor[i];
                this.faceColorB[this.faceCount] = other.faceColorB[i];
                this.faceColorC[this.faceCount] = other.faceColorC[i];
                if(this.facePriority != null) {
                    this.facePriority[this.faceCount] = other.facePriority != null?other.facePriority[i]:other.defaultPriority;
                }

                // Faces from parts without alpha keep the 0 written when the array was created.
                if(this.faceAlpha != null && other.faceAlpha != null) {
                    this.faceAlpha[this.faceCount] = other.faceAlpha[i];
                }

                if(this.faceTexture != null) {
                    this.faceTexture[this.faceCount] = other.faceTexture != null?other.faceTexture[i]:-1;
                }

                if(this.faceTextureMap != null) {
                    // texture mapping indices are shifted past the textures already merged
                    if(other.faceTextureMap != null && other.faceTextureMap[i] != -1) {
                        this.faceTextureMap[this.faceCount] = (byte)(other.faceTextureMap[i] + this.textureCount);
                    } else {
                        this.faceTextureMap[this.faceCount] = -1;
                    }
                }

                ++this.faceCount;
            }

            // Texture triples refer to vertices, so they get the same offset as the faces.
            for(int i = 0; i < other.textureCount; ++i) {
                this.textureVertexA[this.textureCount] = this.vertexCount + other.textureVertexA[i];
                this.textureVertexB[this.textureCount] = this.vertexCount + other.textureVertexB[i];
                this.textureVertexC[this.textureCount] = this.vertexCount + other.textureVertexC[i];
                ++this.textureCount;
            }

            for(int i = 0; i < other.vertexCount; ++i) {
                this.vertexX[this.vertexCount] = other.vertexX[i];
                this.vertexY[this.vertexCount] = other.vertexY[i];
                this.vertexZ[this.vertexCount] = other.vertexZ[i];
                ++this.vertexCount;
            }

        }
    }

    public final Model getParent() {
        return this.parent;
    }

    /**
     * Returns the model from computeTerrainLighting. When that is a new model, it gets this
     * model's normals, and if render flag value 2 is set it records this model as its parent.
     */
    public final Model applyTerrainLighting(int[][] heights, int x, int z, int y, boolean shared, int limit) {
        Model result;
        if((result = this.computeTerrainLighting(heights, x, z, y, shared, limit)) != this) {
            result.vertexNormalX = this.vertexNormalX;
            result.vertexNormalY = this.vertexNormalY;
            result.vertexNormalZ = this.vertexNormalZ;
            if((Client.instance.getRenderFlags() & 2) == 2) {
                result.parent = this;
            }
        }

        return result;
    }

    /**
     * Bends the mesh to a height grid. x and y place the model on the grid's two axes, z is the
     * height it stands at, and each vertex's y is moved by the grid height under it minus z. The
     * grid is sampled in cells of 128 units (index >> 7). The model comes back unchanged when its
     * footprint runs off the grid or all four footprint corners sit at height z; otherwise shared
     * chooses between a new model and this one.
     */
    private Model computeTerrainLighting(int[][] heights, int x, int z, int y, boolean shared, int limit) {
        this.computeRadius();
        int x0 = x - this.boundingRadius;
        int x1 = x + this.boundingRadius;
        int z0 = y - this.boundingRadius;
        int z1 = y + this.boundingRadius;
        // Footprint check: with x 1000 and radius 100 the span is 900 to 1100, and (1100 + 128) >>
        // 7 = 9 must be below the grid length so the next cell can be read.
        if(x0 >= 0 && x1 + 128 >> 7 < heights.length && z0 >= 0 && z1 + 128 >> 7 < heights[0].length) {
            int sx0 = x0 >> 7;
            int sx1 = x1 + 127 >> 7;
            int sz0 = z0 >> 7;
            int sz1 = z1 + 127 >> 7;
            // Only the four corner samples are compared, so a bump inside a footprint with flat
            // corners is not followed.
            if(z == heights[sx0][sz0] && z == heights[sx1][sz0] && z == heights[sx0][sz1] && z == heights[sx1][sz1]) {
                return this;
            } else {
                Model result;
                if(shared) {
                    (result = new Model()).vertexCount = this.vertexCount;
                    // The new model shares every array with this one except vertexY, which is
                    // copied below so the source heights stay intact.
                    result.faceCount = this.faceCount;
                    result.textureCount = this.textureCount;
                    result.vertexX = this.vertexX;
                    result.vertexZ = this.vertexZ;
                    result.faceVertexA = this.faceVertexA;
                    result.faceVertexB = this.faceVertexB;
                    result.faceVertexC = this.faceVertexC;
                    result.faceColor = this.faceColor;
                    result.faceColorB = this.faceColorB;
                    result.faceColorC = this.faceColorC;
                    result.facePriority = this.facePriority;
                    result.faceAlpha = this.faceAlpha;
                    result.faceTextureMap = this.faceTextureMap;
                    result.faceTexture = this.faceTexture;
                    result.defaultPriority = this.defaultPriority;
                    result.textureVertexA = this.textureVertexA;
                    result.textureVertexB = this.textureVertexB;
                    result.textureVertexC = this.textureVertexC;
                    result.vertexGroups = this.vertexGroups;
                    result.faceGroups = this.faceGroups;
                    result.translucent = this.translucent;
                    result.vertexY = Arrays.copyOf(this.vertexY, result.vertexCount);
                } else {
                    result = this;
                }

                int i;
                int gx;
                int gz;
                int light;
                // With limit 0, every vertex follows the grid fully by bilinear interpolation.
                // Example: with fx 32, fz 0 and corner heights 100 and 200 along x, (200*32 +
                // 100*96) >> 7 = 125; this is scaled by 128 and then shifted >> 7 back to 125, so
                // y becomes 125 + y - z.
                if(limit == 0) {
                    for(i = 0; i < result.vertexCount; ++i) {
                        gx = x + this.vertexX[i];
                        gz = y + this.vertexZ[i];
                        int fx = gx & 127;
                        int fz = gz & 127;
                        int gx1 = gx >> 7;
                        int gz1 = gz >> 7;
                        gx = heights[gx1][gz1];
                        gz = heights[gx1 + 1][gz1];
                        light = heights[gx1][gz1 + 1];
                        gx1 = heights[gx1 + 1][gz1 + 1];
                        gz = (gz * fx + gx * (128 - fx) >> 7) * (128 - fz);
                        gx1 = (gx1 * fx + light * (128 - fx) >> 7) * fz;
                        light = gz + gx1 >> 7;
                        result.vertexY[i] = light + this.vertexY[i] - z;
                    }
                } else {
                    // With a limit, weight is the vertex's height above y 0 as a 16.16 fraction of
                    // the tallest height. Only vertices with weight below limit move, by (limit -
                    // weight) / limit of the grid offset. With tallest 200, y -100 gives weight
                    // 32768; with limit 65536 that vertex moves half the offset, while a vertex at
                    // y 0 moves fully.
                    for(i = 0; i < result.vertexCount; ++i) {
                        int weight;
                        if((weight = (-this.vertexY[i] << 16) / this.cachedModelId) < limit) {
                            int wx = x + this.vertexX[i];
                            int wz = y + this.vertexZ[i];
                            int fx = wx & 127;
                            int fz = wz & 127;
                            int gx1 = wx >> 7;
                            int gz1 = wz >> 7;
                            gx = heights[gx1][gz1];
                            gz = heights[gx1 + 1][gz1];
                            light = heights[gx1][gz1 + 1];
                            gx1 = heights[gx1 + 1][gz1 + 1];
                            gz = (gz * fx + gx * (128 - fx) >> 7) * (128 - fz);
                            gx1 = (gx1 * fx + light * (128 - fx) >> 7) * fz;
                            light = gz + gx1 >> 7;
                            result.vertexY[i] = this.vertexY[i] + (limit - weight) * (light - z) / limit;
                        }
                    }
                }

                // Heights changed, so cached bounds are dropped; normals are shared as they were.
                result.invalidateBounds();
                result.vertexNormalX = this.vertexNormalX;
                result.vertexNormalY = this.vertexNormalY;
                result.vertexNormalZ = this.vertexNormalZ;
                return result;
            }
        } else {
            return this;
        }
    }

    /**
     * Returns tempModelA filled from this model, so the result is overwritten by the next call.
     * Unshared, the copy gets its own alpha buffer, grown to faceCount + 100 when too small;
     * shared, it uses this model's alpha array directly.
     */
    public final Model copyModel(boolean shared) {
        if(!shared && tempAlphaA.length < this.faceCount) {
            tempAlphaA = new byte[this.faceCount + 100];
        }

        return this.copyInto(shared, tempModelA, tempAlphaA);
    }

    /**
     * Same as copyModel but into tempModelB, so two copies can be held together.
     */
    public final Model copyModelSecondary(boolean shared) {
        if(!shared && tempAlphaB.length < this.faceCount) {
            tempAlphaB = new byte[this.faceCount + 100];
        }

        return this.copyInto(shared, tempModelB, tempAlphaB);
    }

    /**
     * Deep-copies only the vertex coordinates, reusing the target's buffers when they are long
     * enough; faces, colours, textures, groups and normals are shared by reference. Moving the
     * copy's vertices therefore leaves this model intact, while alpha writes reach this model's
     * array when the alpha array is shared.
     */
    private Model copyInto(boolean shared, Model target, byte[] alphas) {
        int i;
        target.vertexCount = this.vertexCount;
        target.faceCount = this.faceCount;
        target.textureCount = this.textureCount;
        if(target.vertexX == null || target.vertexX.length < this.vertexCount) {
            target.vertexX = new int[this.vertexCount + 100];
            target.vertexY = new int[this.vertexCount + 100];
            target.vertexZ = new int[this.vertexCount + 100];
        }

        for(i = 0; i < this.vertexCount; ++i) {
            target.vertexX[i] = this.vertexX[i];
            target.vertexY[i] = this.vertexY[i];
            target.vertexZ[i] = this.vertexZ[i];
        }

        if(shared) {
            target.faceAlpha = this.faceAlpha;
        } else {
            target.faceAlpha = alphas;
            if(this.faceAlpha == null) {
                for(i = 0; i < this.faceCount; ++i) {
                    target.faceAlpha[i] = 0;
                }
            } else {
                for(i = 0; i < this.faceCount; ++i) {
                    target.faceAlpha[i] = this.faceAlpha[i];
                }
            }
        }

        target.faceVertexA = this.faceVertexA;
        target.faceVertexB = this.faceVertexB;
        target.faceVertexC = this.faceVertexC;
        target.faceColor = this.faceColor;
        target.faceColorB = this.faceColorB;
        target.faceColorC = this.faceColorC;
        target.facePriority = this.facePriority;
        target.faceTextureMap = this.faceTextureMap;
        target.faceTexture = this.faceTexture;
        target.defaultPriority = this.defaultPriority;
        target.textureVertexA = this.textureVertexA;
        target.textureVertexB = this.textureVertexB;
        target.textureVertexC = this.textureVertexC;
        target.vertexGroups = this.vertexGroups;
        target.faceGroups = this.faceGroups;
        target.faceTextureCoords = this.faceTextureCoords;
        target.faceTextureWeights = this.faceTextureWeights;
        target.translucent = this.translucent;
        // Bounds are cleared because the target may hold boxes from an earlier model, and a
        // lightIntensity of 0 turns off the light blend for copies.
        target.invalidateBounds();
        target.lightIntensity = 0;
        target.vertexNormalX = this.vertexNormalX;
        target.vertexNormalY = this.vertexNormalY;
        target.vertexNormalZ = this.vertexNormalZ;
        return target;
    }

    /**
     * Builds and caches the box for one orientation. Vertices are rotated by the inverse of that
     * orientation, and the minimum and maximum on each axis give a centre and half extents. The
     * extremes start at 0, so the box always contains the model origin. For x from -40 to 60, the
     * centre is 10 and the half extent is (60 + 40 + 1) / 2 = 50.
     */
    private void computeBoundingBox(int boundsIndex) {
        if(!this.boundsCache.containsKey(boundsIndex)) {
            int minX = 0;
            int minY = 0;
            int minZ = 0;
            int maxX = 0;
            int maxYv = 0;
            int maxZ = 0;
            // The orientation indexes the sine and cosine tables directly, so it must be within
            // their range.
            int cosV = cosTable[boundsIndex];
            int sinV = sinTable[boundsIndex];

            for(int v = 0; v < this.vertexCount; ++v) {
                int rx = Rasterizer.rotateXInverse(this.vertexX[v], this.vertexZ[v], cosV, sinV);
                int ry = this.vertexY[v];
                int rz = Rasterizer.rotateYInverse(this.vertexX[v], this.vertexZ[v], cosV, sinV);
                if(rx < minX) {
                    minX = rx;
                }

                if(rx > maxX) {
                    maxX = rx;
                }

                if(ry < minY) {
                    minY = ry;
                }

                if(ry > maxYv) {
                    maxYv = ry;
                }

                if(rz < minZ) {
                    minZ = rz;
                }

                if(rz > maxZ) {
                    maxZ = rz;
                }
            }

            BoundingBox box;
            // Horizontal half extents are raised to at least 32, and translucent models get 8
            // more, so the hit box of a thin model is never narrower than that.
            if((box = new BoundingBox((maxX + minX) / 2, (maxYv + minY) / 2, (maxZ + minZ) / 2, (maxX - minX + 1) / 2, (maxYv - minY + 1) / 2, (maxZ - minZ + 1) / 2)).extentX < 32) {
                box.extentX = 32;
            }

            if(box.extentZ < 32) {
                box.extentZ = 32;
            }

            if(this.translucent) {
                box.extentX += 8;
                box.extentZ += 8;
            }

            this.boundsCache.put(boundsIndex, box);
        }

    }

    /**
     * Scans the vertices once per invalidation. cachedModelId keeps the largest -y, maxY the
     * largest y, and boundingRadius the largest distance from the y axis, all starting at 0.
     * depthBias is the distance to the top rim of the bounding cylinder, and bucketCount adds the
     * distance to its bottom rim, sizing the bucket range from both.
     */
    public final void computeRadius() {
        if(this.boundsState != 1) {
            this.boundsState = 1;
            this.cachedModelId = 0;
            this.maxY = 0;
            this.boundingRadius = 0;

            for(int v = 0; v < this.vertexCount; ++v) {
                int x = this.vertexX[v];
                int y = this.vertexY[v];
                int z = this.vertexZ[v];
                if(-y > this.cachedModelId) {
                    this.cachedModelId = -y;
                }

                if(y > this.maxY) {
                    this.maxY = y;
                }

                int distSq;
                if((distSq = x * x + z * z) > this.boundingRadius) {
                    this.boundingRadius = distSq;
                }
            }

            // Adding 0.99 before truncating rounds up any fractional root: a squared radius of
            // 1000 gives 31.62 + 0.99, which becomes 32. Example with radius 30, top 40 and maxY
            // 0: depthBias is 50 and bucketCount is 50 + 30 = 80.
            this.boundingRadius = (int)(Math.sqrt((double)this.boundingRadius) + 0.99D);
            this.depthBias = (int)(Math.sqrt((double)(this.boundingRadius * this.boundingRadius + this.cachedModelId * this.cachedModelId)) + 0.99D);
            this.bucketCount = this.depthBias + (int)(Math.sqrt((double)(this.boundingRadius * this.boundingRadius + this.maxY * this.maxY)) + 0.99D);
        }

    }

    /**
     * Makes sure the radius is current before returning it; getCachedRadius does not.
     */
    public final int getRadius() {
        this.computeRadius();
        return this.boundingRadius;
    }

    /**
     * Called by the mutators after vertex changes, so that render recomputes the radius and boxes.
     */
    public final void invalidateBounds() {
        this.boundsState = 0;
        this.boundsCache.clear();
    }

    /**
     * Curve-driven animation. When the skeleton has a curve track, its bones are evaluated with
     * the group filter and flag, and applyUv moves vertices by the weighted bone transforms at the
     * state's time. Alpha curves are applied only when flag is false.
     */
    public final void animate(SkeletonData skeleton, AnimationState state, int frame, boolean[] groups, boolean flag, boolean applyUv) {
        CurveTrack track;
        if((track = skeleton.getExtraData()) != null) {
            track.renderFiltered(state, frame, groups, flag);
            if(applyUv) {
                this.applyUvAnimation(track, state.getTime());
            }
        }

        if(!flag && state.hasCurves()) {
            this.applyAlphaAnimation(state, frame);
        }

    }

    /**
     * Applies one frame with a group filter; a null filter applies the whole frame. groups must be
     * sorted ascending and end with a value at least as large as any bone index in the frame,
     * because nextGroup keeps reading entries until one is not smaller. With flag true, only
     * entries whose bone is listed are applied; with flag false, only the others. Type 0 entries,
     * which set the pivot, are applied either way, so later rotations and scales have the right
     * centre.
     */
    public final void animateGroups(AnimationLoader loader, int frame, int[] groups, boolean flag) {
        if(groups == null) {
            this.animateFrame(loader, frame);
        } else {
            AnimationFrames anim;
            SkeletonData skel = (anim = loader.frames[frame]).skeleton;
            int g = 1;
            int nextGroup = groups[0];
            transformDz = transformDy = transformDx = 0;

            for(int f = 0; f < anim.frameCount; ++f) {
                int frameGroup = anim.frameIndices[f];

                while(frameGroup > nextGroup) {
                    nextGroup = groups[g++];
                }

                if(flag) {
                    if(frameGroup == nextGroup || skel.boneTypes[frameGroup] == 0) {
                        this.animateGroup(skel.boneTypes[frameGroup], skel.boneGroups[frameGroup], anim.frameTranslateX[f], anim.frameTranslateY[f], anim.frameTranslateZ[f]);
                    }
                } else if(frameGroup != nextGroup || skel.boneTypes[frameGroup] == 0) {
                    this.animateGroup(skel.boneTypes[frameGroup], skel.boneGroups[frameGroup], anim.frameTranslateX[f], anim.frameTranslateY[f], anim.frameTranslateZ[f]);
                }
            }

            this.invalidateBounds();
        }
    }

    /**
     * Applies every entry of the frame in order; nothing happens when the model has no vertex
     * groups or frame is -1.
     */
    public final void animateFrame(AnimationLoader loader, int frame) {
        if(this.vertexGroups != null && frame != -1) {
            AnimationFrames anim;
            SkeletonData skel = (anim = loader.frames[frame]).skeleton;
            transformDz = transformDy = transformDx = 0;

            for(int f = 0; f < anim.frameCount; ++f) {
                int group = anim.frameIndices[f];
                this.animateGroup(skel.boneTypes[group], skel.boneGroups[group], anim.frameTranslateX[f], anim.frameTranslateY[f], anim.frameTranslateZ[f]);
            }

            this.invalidateBounds();
        }
    }

    /**
     * Like animate without the filter: the whole curve track is evaluated at the frame and its
     * transforms are applied to the vertices, then alpha curves are applied, then bounds are
     * cleared.
     */
    public final void animateCurves(AnimationState state, int frame) {
        SkeletonData skeleton;
        CurveTrack track;
        if((track = (skeleton = state.skeleton).getExtraData()) != null) {
            track.render(state, frame);
            this.applyUvAnimation(track, state.getTime());
        }

        if(state.hasCurves()) {
            this.applyAlphaAnimation(state, frame);
        }

        this.invalidateBounds();
    }

    /**
     * For each vertex with a bone list, sums the transform of every bone found in the track at
     * time, scaled by its weight over 255, then applies the sum to the vertex. With weights 128
     * and 127, the vertex lands near the midpoint of the two bone results. Bones the track lacks
     * add nothing.
     */
    private void applyUvAnimation(CurveTrack track, int time) {
        if(this.faceTextureCoords != null) {
            for(int v = 0; v < this.vertexCount; ++v) {
                int[] bones;
                if((bones = this.faceTextureCoords[v]) != null && bones.length != 0) {
                    int[] weights = this.faceTextureWeights[v];
                    // Starts from zero so the weighted sum covers only this vertex's bones.
                    tempMatrixA.setZero();

                    // blend the weighted transforms of every bone affecting this vertex
                    for(int k = 0; k < bones.length; ++k) {
                        Node node;
                        if((node = track.get(bones[k])) != null) {
                            tempMatrixB.setScale((float)weights[k] / 255.0F);
                            tempMatrixC.set(node.getTransform(time));
                            tempMatrixC.multiply(tempMatrixB);
                            tempMatrixA.accumulate(tempMatrixC);
                        }
                    }

                    this.transformVertex(v, tempMatrixA);
                }
            }

        }
    }

    /**
     * Y and z are negated on the way in and out, so the matrix works in a frame with those axes
     * flipped. The layout is column-major: entries 12 to 14 are the translation.
     */
    private void transformVertex(int v, Matrix m) {
        float x = (float)this.vertexX[v];
        float y = (float)(-this.vertexY[v]);
        float z = (float)(-this.vertexZ[v]);
        this.vertexX[v] = (int)(m.data[0] * x + m.data[4] * y + m.data[8] * z + m.data[12]);
        this.vertexY[v] = -((int)(m.data[1] * x + m.data[5] * y + m.data[9] * z + m.data[13]));
        this.vertexZ[v] = -((int)(m.data[2] * x + m.data[6] * y + m.data[10] * z + m.data[14]));
    }

    /**
     * For each type 5 bone with a first curve, adds the curve value at frame times 255 to the
     * alpha of every face in its groups, clamped to 0..255. Example: alpha 200 and a value of 0.2
     * give 200 + 51 = 251. Group numbers past the end of faceGroups are skipped, and the inner
     * list holds face indices.
     */
    private void applyAlphaAnimation(AnimationState state, int frame) {
        SkeletonData skel = state.skeleton;

        for(int b = 0; b < skel.boneCount; ++b) {
            int type;
            if((type = skel.boneTypes[b]) == 5 && state.curves != null && state.curves[b] != null && state.curves[b][0] != null && this.faceGroups != null && this.faceAlpha != null) {
                SplineCurve curve = state.curves[b][0];
                int[] faces;
                int count = (faces = skel.boneGroups[b]).length;

                for(int g = 0; g < count; ++g) {
                    int group;
                    if((group = faces[g]) < this.faceGroups.length) {
                        int[] verts = this.faceGroups[group];

                        for(int v = 0; v < verts.length; ++v) {
                            int vi;
                            int alpha;
                            if((alpha = (int)((float)(this.faceAlpha[vi = verts[v]] & 255) + curve.valueAt(frame) * 255.0F)) < 0) {
                                alpha = 0;
                            } else if(alpha > 255) {
                                alpha = 255;
                            }

                            this.faceAlpha[vi] = (byte)alpha;
                        }
                    }
                }
            }
        }

    }

    /**
     * Applies one frame entry to the vertices or faces of the listed groups. Type 0 sets the
     * pivot, 1 translates, 2 rotates about the pivot, 3 scales about it, and 5 shifts face alpha;
     * other types do nothing. Group numbers past the end of the group table are skipped, and types
     * 0 to 3 need vertexGroups to be set.
     */
    private void animateGroup(int type, int[] groups, int dx, int dy, int dz) {
        int length = groups.length;
        if(type == 0) {
            // type 0 sets the pivot to the average of the grouped vertices plus the offset
            int count = 0;
            transformDz = transformDy = transformDx = 0;

            for(int g = 0; g < length; ++g) {
                int group;
                if((group = groups[g]) < this.vertexGroups.length) {
                    int[] verts = this.vertexGroups[group];

                    for(int k = 0; k < verts.length; ++k) {
                        int vi = verts[k];
                        transformDx += this.vertexX[vi];
                        transformDy += this.vertexY[vi];
                        transformDz += this.vertexZ[vi];
                        ++count;
                    }
                }
            }

            // The pivot is the average of the grouped vertices plus the offset: vertices at x 10
            // and 30 with dx 5 give 25. With no vertices, the offset alone is used.
            if(count > 0) {
                transformDx = dx + transformDx / count;
                transformDy = dy + transformDy / count;
                transformDz = dz + transformDz / count;
            } else {
                transformDx = dx;
                transformDy = dy;
                transformDz = dz;
            }

        } else if(type == 1) {
            // Moves every grouped vertex by the offset; a vertex that sits in two listed groups
            // moves twice.
            for(int g = 0; g < length; ++g) {
                int group;
                if((group = groups[g]) < this.vertexGroups.length) {
                    int[] verts = this.vertexGroups[group];

                    for(int k = 0; k < verts.length; ++k) {
                        int w = verts[k];
                        this.vertexX[w] += dx;
                        this.vertexY[w] += dy;
                        this.vertexZ[w] += dz;
                    }
                }
            }
        } else if(type == 2) {
            for(int g = 0; g < length; ++g) {
                int group;
                if((group = groups[g]) < this.vertexGroups.length) {
                    int[] verts = this.vertexGroups[group];

                    for(int k = 0; k < verts.length; ++k) {
                        int w = verts[k];
                        this.vertexX[w] -= transformDx;
                        this.vertexY[w] -= transformDy;
                        this.vertexZ[w] -= transformDz;
                        // Each angle is the low 8 bits times 8, so 64 becomes 512 and the range is
                        // 0 to 2040. Rotation happens about the pivot, Z first, then X, then Y,
                        // each skipped when zero; reordering them would change the result.
                        int angleX = (dx & 255) << 3;
                        int angleY = (dy & 255) << 3;
                        int angleZ;
                        if((angleZ = (dz & 255) << 3) != 0) {
                            int sin = sinTable[angleZ];
                            int cos = cosTable[angleZ];
                            int t = sin * this.vertexY[w] + cos * this.vertexX[w] >> 16;
                            this.vertexY[w] = cos * this.vertexY[w] - sin * this.vertexX[w] >> 16;
                            this.vertexX[w] = t;
                        }

                        if(angleX != 0) {
                            int sin = sinTable[angleX];
                            int cos = cosTable[angleX];
                            int t = cos * this.vertexY[w] - sin * this.vertexZ[w] >> 16;
                            this.vertexZ[w] = sin * this.vertexY[w] + cos * this.vertexZ[w] >> 16;
                            this.vertexY[w] = t;
                        }

                        if(angleY != 0) {
                            int sin = sinTable[angleY];
                            int cos = cosTable[angleY];
                            int t = sin * this.vertexZ[w] + cos * this.vertexX[w] >> 16;
                            this.vertexZ[w] = cos * this.vertexZ[w] - sin * this.vertexX[w] >> 16;
                            this.vertexX[w] = t;
                        }

                        this.vertexX[w] += transformDx;
                        this.vertexY[w] += transformDy;
                        this.vertexZ[w] += transformDz;
                    }
                }
            }
        } else if(type == 3) {
            for(int g = 0; g < length; ++g) {
                int group;
                if((group = groups[g]) < this.vertexGroups.length) {
                    int[] verts = this.vertexGroups[group];

                    for(int k = 0; k < verts.length; ++k) {
                        int w = verts[k];
                        this.vertexX[w] -= transformDx;
                        this.vertexY[w] -= transformDy;
                        this.vertexZ[w] -= transformDz;
                        // A factor of 128 keeps the size: with pivot x 20, vertex x 100 and dx
                        // 256, (80 * 256 / 128) + 20 = 180.
                        this.vertexX[w] = dx * this.vertexX[w] / 128;
                        this.vertexY[w] = dy * this.vertexY[w] / 128;
                        this.vertexZ[w] = dz * this.vertexZ[w] / 128;
                        this.vertexX[w] += transformDx;
                        this.vertexY[w] += transformDy;
                        this.vertexZ[w] += transformDz;
                    }
                }
            }
        } else if(type == 5 && this.faceGroups != null && this.faceAlpha != null) {
            for(int g = 0; g < length; ++g) {
                int group;
                if((group = groups[g]) < this.faceGroups.length) {
                    int[] faces = this.faceGroups[group];

                    for(int k = 0; k < faces.length; ++k) {
                        int w = faces[k];
                        int alpha;
                        // Offsets alpha by dx times 8 and clamps it. Alpha 100 with dx 20 gives
                        // 260, stored as 255; with dx -20 it gives -60, stored as 0. The stored
                        // byte is read as unsigned through & 255.
                        if((alpha = (this.faceAlpha[w] & 255) + (dx << 3)) < 0) {
                            alpha = 0;
                        } else if(alpha > 255) {
                            alpha = 255;
                        }

                        this.faceAlpha[w] = (byte)alpha;
                    }
                }
            }
        }

    }

    /**
     * Quarter turn about the y axis: (x, z) becomes (z, -x), so (10, 5) goes to (5, -10).
     */
    public final void flipXZ() {
        for(int i = 0; i < this.vertexCount; ++i) {
            int tmp = this.vertexX[i];
            this.vertexX[i] = this.vertexZ[i];
            this.vertexZ[i] = -tmp;
        }

        this.invalidateBounds();
    }

    /**
     * Turn opposite to flipXZ: (x, z) becomes (-z, x), so (10, 5) goes to (-5, 10).
     */
    public final void rotateYNeg90() {
        for(int i = 0; i < this.vertexCount; ++i) {
            int tmp = this.vertexZ[i];
            this.vertexZ[i] = this.vertexX[i];
            this.vertexX[i] = -tmp;
        }

        this.invalidateBounds();
    }

    /**
     * Rotates every vertex in the y-z plane by an angle that indexes the tables directly; the >>
     * 16 truncates the results.
     */
    public final void rotateX(int angle) {
        int sn = sinTable[angle];
        int cs = cosTable[angle];

        for(int v = 0; v < this.vertexCount; ++v) {
            int y = cs * this.vertexY[v] - sn * this.vertexZ[v] >> 16;
            this.vertexZ[v] = sn * this.vertexY[v] + cs * this.vertexZ[v] >> 16;
            this.vertexY[v] = y;
        }

        this.invalidateBounds();
    }

    public final void translate(int dx, int dy, int dz) {
        for(int i = 0; i < this.vertexCount; ++i) {
            this.vertexX[i] += dx;
            this.vertexY[i] += dy;
            this.vertexZ[i] += dz;
        }

        this.invalidateBounds();
    }

    /**
     * Scales each axis, with 128 meaning unchanged: 192 gives 1.5 times and 64 gives half. The
     * integer division truncates toward zero.
     */
    public final void scale(int sx, int sy, int sz) {
        for(int i = 0; i < this.vertexCount; ++i) {
            this.vertexX[i] = this.vertexX[i] * sx / 128;
            this.vertexY[i] = sy * this.vertexY[i] / 128;
            this.vertexZ[i] = sz * this.vertexZ[i] / 128;
        }

        this.invalidateBounds();
    }

    /**
     * Projects and draws the model from given camera angles and a camera-relative position,
     * without culling or a hit test. Vertices are rolled in the x-y plane, turned by yaw in x-z,
     * offset, then pitched. Screen position divides by depth after a shift of 9 (times 512). No
     * near-plane clip is done here, so renderFaces runs with clipping off.
     */
    public final void projectToScreen(int cameraYaw, int cameraRoll, int cameraPitch, int posX, int posY, int posZ) {
        if(this.boundsState != 2 && this.boundsState != 1) {
            // spherical bounds only, no height split
            this.boundsState = 2;
            this.boundingRadius = 0;

            for(int v = 0; v < this.vertexCount; ++v) {
                int x = this.vertexX[v];
                int y = this.vertexY[v];
                int z = this.vertexZ[v];
                int sq;
                if((sq = x * x + z * z + y * y) > this.boundingRadius) {
                    this.boundingRadius = sq;
                }
            }

            this.boundingRadius = (int)(Math.sqrt((double)this.boundingRadius) + 0.99D);
            // A spherical radius r gives relative depths from -r to r, so the bias is r and the
            // bucket count is 2r.
            this.depthBias = this.boundingRadius;
            this.bucketCount = this.boundingRadius + this.boundingRadius;
        }

        int centerX = Rasterizer.renderState.centerX;
        int centerY = Rasterizer.renderState.centerY;
        int sinYaw = sinTable[cameraYaw];
        int cosYaw = cosTable[cameraYaw];
        int sinRoll = sinTable[cameraRoll];
        int cosRoll = cosTable[cameraRoll];
        int sinPitch = sinTable[cameraPitch];
        int cosPitch = cosTable[cameraPitch];
        // Depth of the offset alone; subtracting it below makes each vertex depth relative to the
        // model origin, matching the bucket range.
        int depthOffset = posY * sinPitch + posZ * cosPitch >> 16;

        for(int v = 0; v < this.vertexCount; ++v) {
            int x = this.vertexX[v];
            int y = this.vertexY[v];
            int z = this.vertexZ[v];
            int t;
            if(cameraRoll != 0) {
                t = y * sinRoll + x * cosRoll >> 16;
                y = y * cosRoll - x * sinRoll >> 16;
                x = t;
            }

            if(cameraYaw != 0) {
                t = z * sinYaw + x * cosYaw >> 16;
                z = z * cosYaw - x * sinYaw >> 16;
                x = t;
            }

            x += posX;
            y += posY;
            z += posZ;
            int ry = y * cosPitch - z * sinPitch >> 16;
            int rz = y * sinPitch + z * cosPitch >> 16;
            faceDepth[v] = rz - depthOffset;
            screenX[v] = centerX + (x << 9) / rz;
            screenY[v] = centerY + (ry << 9) / rz;
            perspectiveScale[v] = Rasterizer.toDepth(rz);
            // Camera-space values are kept only for textured models, which are their only readers
            // here because clipping is off.
            if(this.textureCount > 0) {
                viewX[v] = x;
                viewY[v] = ry;
                viewZ[v] = rz;
            }
        }

        // Any exception from drawing is printed and dropped, so it does not leave this call.
        try {
            this.renderFaces(false, false, false, 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Culls and sorts faces, then draws them back to front. hasClip says some vertex lies behind
     * the near plane. viewportCheck asks for a mouse test on each face's screen box until one
     * hits, translucentFlag widens that test's margin from 5 to 20, and flags goes to
     * Viewport.pushEvent. When bucketCount is 6000 or more, nothing happens.
     */
    private void renderFaces(boolean hasClip, boolean viewportCheck, boolean translucentFlag, long flags) {
        // Set when the hardware renderer is on and shadowEnabled is true: faces are still bucketed
        // and hit-tested, but software drawing is skipped.
        int skipSoftware = Client.instance.useHardwareRenderer() && this.shadowEnabled ? 1 : 0;

        if(this.bucketCount < 6000) {
            // Only the buckets in this model's range are cleared, because only those are written.
            for(int bucket = 0; bucket < this.bucketCount; ++bucket) {
                bucketFaceCount[bucket] = 0;
            }

            int margin = translucentFlag?20:5;

            // sort visible faces into depth buckets
            for(char face = 0; face < this.faceCount; ++face) {
                // Faces with a faceColorC of -2 are neither drawn nor hit-tested.
                if(this.faceColorC[face] != -2) {
                    int a = this.faceVertexA[face];
                    int bIdx = this.faceVertexB[face];
                    int c = this.faceVertexC[face];
                    int sa = screenX[a];
                    int sb = screenX[bIdx];
                    int sc = screenX[c];
                    // A corner at -5000 lies behind the near plane, so the screen-space test
                    // cannot be used. Instead, the sign of vertex B dotted with the cross product
                    // of the face's edges in camera space decides whether the face is kept, and
                    // kept faces are marked for clipping.
                    if(hasClip && (sa == -5000 || sb == -5000 || sc == -5000)) {
                        int va = viewX[a];
                        int vb = viewX[bIdx];
                        int vc = viewX[c];
                        int ya = viewY[a];
                        int yb = viewY[bIdx];
                        int yc = viewY[c];
                        int za = viewZ[a];
                        int zb = viewZ[bIdx];
                        int zc = viewZ[c];
                        int d1 = va - vb;
                        int d2 = vc - vb;
                        int d3 = ya - yb;
                        int d4 = yc - yb;
                        int d5 = za - zb;
                        int d6 = zc - zb;
                        if(vb * (d3 * d6 - d5 * d4) + yb * (d5 * d2 - d1 * d6) + zb * (d1 * d4 - d3 * d2) > 0) {
                            faceNeedsClip[face] = true;
                            // The bucket is the average corner depth relative to the origin plus
                            // depthBias: depths -10, 0 and 20 give 10 / 3 = 3, and with a bias of
                            // 50 the face goes in bucket 53.
                            int depth = (faceDepth[a] + faceDepth[bIdx] + faceDepth[c]) / 3 + this.depthBias;
                            bucketFaces[depth][bucketFaceCount[depth]++] = face;
                        }
                    } else {
                        if(viewportCheck) {
                            // report a hit when the mouse lies within the face's screen bounds plus the margin
                            int ya = screenY[a];
                            int yb = screenY[bIdx];
                            int yc = screenY[c];
                            int edge;
                            boolean inside;
                            // Each branch rejects the face when all three corners lie past one
                            // side of a square of half-width margin around the mouse point. With
                            // margin 5 and mouse y 100, corners at y 110, 120 and 130 are all past
                            // 105.
                            if((edge = margin + Viewport.cameraY) < ya && edge < yb && edge < yc) {
                                inside = false;
                            } else if((edge = Viewport.cameraY - margin) > ya && edge > yb && edge > yc) {
                                inside = false;
                            } else if((edge = margin + Viewport.cameraX) < sa && edge < sb && edge < sc) {
                                inside = false;
                            } else if((edge = Viewport.cameraX - margin) > sa && edge > sb && edge > sc) {
                                inside = false;
                            } else {
                                inside = true;
                            }

                            if(inside) {
                                // After the first hit the test is switched off, so one event is
                                // pushed per draw.
                                Viewport.pushEvent(flags);
                                viewportCheck = false;
                            }
                        }

                        // Screen-space back-face test using the sign of the 2D cross product of
                        // two edges; faces giving zero or less are dropped.
                        if((sa - sb) * (screenY[c] - screenY[bIdx]) - (sc - sb) * (screenY[a] - screenY[bIdx]) > 0) {
                            faceNeedsClip[face] = false;
                            int width = Rasterizer.renderState.width;
                            // Any corner x outside 0..width turns on the rasterizer's horizontal
                            // clipping for this face.
                            if(sa >= 0 && sb >= 0 && sc >= 0 && sa <= width && sb <= width && sc <= width) {
                                faceOutOfBounds[face] = false;
                            } else {
                                faceOutOfBounds[face] = true;
                            }

                            int depth = (faceDepth[a] + faceDepth[bIdx] + faceDepth[c]) / 3 + this.depthBias;
                            bucketFaces[depth][bucketFaceCount[depth]++] = face;
                        }
                    }
                }
            }

            if(skipSoftware != 0) {
                return;
            }

            // Without priorities, buckets are drawn from the highest index down. Higher buckets
            // are deeper, so nearer faces are painted over farther ones.
            if(this.facePriority == null) {
                for(int bucket = this.bucketCount - 1; bucket >= 0; --bucket) {
                    char count;
                    if((count = bucketFaceCount[bucket]) > 0) {
                        char[] faces = bucketFaces[bucket];

                        for(int k = 0; k < count; ++k) {
                            this.drawFace(faces[k]);
                        }
                    }
                }

                return;
            }

            // With priorities, faces are regrouped by priority while buckets are walked deepest
            // first, so each list stays in back-to-front order.
            for(int type = 0; type < 12; ++type) {
                typeFaceCount[type] = 0;
                typeDepthSum[type] = 0;
            }

            for(int bucket = this.bucketCount - 1; bucket >= 0; --bucket) {
                char count;
                if((count = bucketFaceCount[bucket]) > 0) {
                    char[] faces = bucketFaces[bucket];

                    for(int k = 0; k < count; ++k) {
                        char face = faces[k];
                        byte type = this.facePriority[face];
                        // Priorities must lie in 0..11, with at most 2000 faces each, to fit the
                        // fixed lists.
                        int slot = typeFaceCount[type]++;
                        typeFaces[type][slot] = face;
                        // Below priority 10 only the bucket sum is needed; for 10 and 11, each
                        // face's bucket is kept for the merge.
                        if(type < 10) {
                            typeDepthSum[type] += bucket;
                        } else if(type == 10) {
                            priority10Depth[slot] = bucket;
                        } else {
                            priority11Depth[slot] = bucket;
                        }
                    }
                }
            }

            // Average depths of the priority pairs 1-2, 3-4 and 6-8, used as thresholds for
            // merging priorities 10 and 11. Priority 1 faces in buckets 40 and 60, with no
            // priority 2 faces, give 50.
            int depth12 = 0;
            if(typeFaceCount[1] > 0 || typeFaceCount[2] > 0) {
                depth12 = (typeDepthSum[1] + typeDepthSum[2]) / (typeFaceCount[1] + typeFaceCount[2]);
            }

            int depth34 = 0;
            if(typeFaceCount[3] > 0 || typeFaceCount[4] > 0) {
                depth34 = (typeDepthSum[3] + typeDepthSum[4]) / (typeFaceCount[3] + typeFaceCount[4]);
            }

            int depth68 = 0;
            if(typeFaceCount[6] > 0 || typeFaceCount[8] > 0) {
                depth68 = (typeDepthSum[8] + typeDepthSum[6]) / (typeFaceCount[8] + typeFaceCount[6]);
            }

            // Priority 10 faces are consumed first, then priority 11; with no priority 10 faces,
            // the walk starts on 11.
            int idx10 = 0;
            int count10 = typeFaceCount[10];
            int[] list10 = typeFaces[10];
            int[] depths10 = priority10Depth;
            if(count10 == 0) {
                idx10 = 0;
                count10 = typeFaceCount[11];
                list10 = typeFaces[11];
                depths10 = priority11Depth;
            }

            // -1000 marks an empty walk. The averages are never negative, so no merge loop draws
            // once it is set.
            int nextDepth;
            if(count10 > 0) {
                nextDepth = depths10[0];
            } else {
                nextDepth = -1000;
            }

            // priorities 10 and 11 are interleaved with the lower priorities by average depth
            for(int t = 0; t < 10; ++t) {
                // Before priorities 0, 3 and 5 are drawn, any pending priority 10 or 11 faces
                // deeper than the matching average are drawn first. With depth12 at 50 and pending
                // buckets 70 then 45, the face at 70 is drawn before priority 0 and the one at 45
                // waits.
                while(t == 0 && nextDepth > depth12) {
                    this.drawFace(list10[idx10++]);
                    // Reaching the end of the priority 10 list moves on to 11; the list check
                    // keeps the walk from restarting 11.
                    if(idx10 == count10 && list10 != typeFaces[11]) {
                        idx10 = 0;
                        count10 = typeFaceCount[11];
                        list10 = typeFaces[11];
                        depths10 = priority11Depth;
                    }

                    if(idx10 < count10) {
                        nextDepth = depths10[idx10];
                    } else {
                        nextDepth = -1000;
                    }
                }

                while(t == 3 && nextDepth > depth34) {
                    this.drawFace(list10[idx10++]);
                    if(idx10 == count10 && list10 != typeFaces[11]) {
                        idx10 = 0;
                        count10 = typeFaceCount[11];
                        list10 = typeFaces[11];
                        depths10 = priority11Depth;
                    }

                    if(idx10 < count10) {
                        nextDepth = depths10[idx10];
                    } else {
                        nextDepth = -1000;
                    }
                }

                while(t == 5 && nextDepth > depth68) {
                    this.drawFace(list10[idx10++]);
                    if(idx10 == count10 && list10 != typeFaces[11]) {
                        idx10 = 0;
                        count10 = typeFaceCount[11];
                        list10 = typeFaces[11];
                        depths10 = priority11Depth;
                    }

                    if(idx10 < count10) {
                        nextDepth = depths10[idx10];
                    } else {
                        nextDepth = -1000;
                    }
                }

                // Priorities 0 to 9 are drawn in order, each list back to front.
                int n = typeFaceCount[t];
                int[] list = typeFaces[t];

                for(int q = 0; q < n; ++q) {
                    this.drawFace(list[q]);
                }
            }

            // Any remaining priority 10 and 11 faces are drawn last, over everything else.
            while(nextDepth != -1000) {
                this.drawFace(list10[idx10++]);
                if(idx10 == count10 && list10 != typeFaces[11]) {
                    idx10 = 0;
                    list10 = typeFaces[11];
                    count10 = typeFaceCount[11];
                    depths10 = priority11Depth;
                }

                if(idx10 < count10) {
                    nextDepth = depths10[idx10];
                } else {
                    nextDepth = -1000;
                }
            }
        }

    }

    /**
     * Routes faces that cross the near plane to renderClippedFace. Other faces set the
     * rasterizer's clip flag and alpha mode from the per-face state here, because drawTriangle
     * does not set them.
     */
    private void drawFace(int face) {
        if(faceNeedsClip[face]) {
            this.renderClippedFace(face);
        } else {
            int a = this.faceVertexA[face];
            int b = this.faceVertexB[face];
            int c = this.faceVertexC[face];
            Rasterizer.renderState.clipEnabled = faceOutOfBounds[face];
            if(this.faceAlpha == null) {
                Rasterizer.renderState.mode = 0;
            } else {
                Rasterizer.renderState.mode = this.faceAlpha[face] & 255;
            }

            this.drawTriangle(face, screenY[a], screenY[b], screenY[c], screenX[a], screenX[b], screenX[c], perspectiveScale[a], perspectiveScale[b], perspectiveScale[c], this.faceColor[face], this.faceColorB[face], this.faceColorC[face]);
        }

    }

    /**
     * True for faces below lightFaceLimit when lightIntensity is positive.
     */
    private boolean hasLightFace(int face) {
        if(this.lightIntensity > 0 && face < this.lightFaceLimit) {
            return true;
        }

        return false;
    }

    /**
     * Draws one triangle, choosing textured, palette-lit, flat, blended or shaded filling. The
     * textured path reads the camera-space coordinates of the texture-space vertices, which render
     * keeps when the model has texture triples or needs clipping.
     */
    private void drawTriangle(int face, int y1, int y2, int y3, int x1, int x2, int x3, float s1, float s2, float s3, int color1, int color2, int color3) {
        if(this.faceTexture != null && this.faceTexture[face] != -1) {
            int ta;
            int tb;
            int tc;
            // A mapped texture triple replaces the face's own corners as the texture-space
            // reference; the & 255 reads the byte as unsigned.
            if(this.faceTextureMap != null && this.faceTextureMap[face] != -1) {
                int ti = this.faceTextureMap[face] & 255;
                ta = this.textureVertexA[ti];
                tb = this.textureVertexB[ti];
                tc = this.textureVertexC[ti];
            } else {
                ta = this.faceVertexA[face];
                tb = this.faceVertexB[face];
                tc = this.faceVertexC[face];
            }

            // Shaded textured faces pass their three colours; flat ones (faceColorC of -1) repeat
            // color1.
            if(this.faceColorC[face] != -1) {
                Rasterizer.drawTexturedTriangle(y1, y2, y3, x1, x2, x3, s1, s2, s3, color1, color2, color3, viewX[ta], viewX[tb], viewX[tc], viewY[ta], viewY[tb], viewY[tc], viewZ[ta], viewZ[tb], viewZ[tc], this.faceTexture[face]);
                return;
            }

            Rasterizer.drawTexturedTriangle(y1, y2, y3, x1, x2, x3, s1, s2, s3, color1, color1, color1, viewX[ta], viewX[tb], viewX[tc], viewY[ta], viewY[tb], viewY[tc], viewZ[ta], viewZ[tb], viewZ[tc], this.faceTexture[face]);
        } else {
            boolean blend = this.hasLightFace(face);
            // Flat faces look up their colour through the palette; with the light blend the
            // renderer mixes the HSL colour first and looks it up itself. Shaded faces pass the
            // three vertex colours as they are.
            if(this.faceColorC[face] == -1 && blend) {
                Rasterizer.renderer.drawPaletteTriangle(y1, y2, y3, x1, x2, x3, s1, s2, s3, this.faceColor[face], this.lightX, this.lightY, this.lightZ, this.lightIntensity);
            } else if(this.faceColorC[face] == -1) {
                Rasterizer.drawFlatTriangle(y1, y2, y3, x1, x2, x3, s1, s2, s3, faceColorPalette[this.faceColor[face]]);
            } else if(blend) {
                Rasterizer.renderer.drawBlendedTriangle(y1, y2, y3, x1, x2, x3, s1, s2, s3, color1, color2, color3, this.lightX, this.lightY, this.lightZ, this.lightIntensity);
            } else {
                Rasterizer.drawShadedTriangle(y1, y2, y3, x1, x2, x3, s1, s2, s3, color1, color2, color3);
            }
        }

    }

    /**
     * Clips one face against depth 50, walking corners A, B and C in turn. A corner in front is
     * copied as projected; a corner behind adds one point on each edge that leads to a corner in
     * front. One corner behind gives four points and two behind give three; with all three behind
     * there are none and nothing is drawn.
     */
    private void renderClippedFace(int face) {
        int centerX = Rasterizer.renderState.centerX;
        int centerY = Rasterizer.renderState.centerY;
        int count = 0;
        int a = this.faceVertexA[face];
        int b = this.faceVertexB[face];
        int c = this.faceVertexC[face];
        int za = viewZ[a];
        int zb = viewZ[b];
        int zc = viewZ[c];
        if(this.faceAlpha == null) {
            Rasterizer.renderState.mode = 0;
        } else {
            Rasterizer.renderState.mode = this.faceAlpha[face] & 255;
        }

        // clip the triangle against the near plane (depth 50), giving three or four points
        if(za >= 50) {
            clipScreenX[0] = screenX[a];
            clipScreenY[0] = screenY[a];
            clipScale[0] = perspectiveScale[a];
            clipColor[count++] = this.faceColor[face];
        } else {
            int xa = viewX[a];
            int ya = viewY[a];
            int color = this.faceColor[face];
            if(zc >= 50) {
                // t is the 16.16 fraction along the edge from A to C at which depth reaches 50,
                // taken from the table entry for the depth difference times the distance to the
                // plane. The point is then projected at depth 50, and its colour is interpolated
                // by the same t.
                int t = interpTable[zc - za] * (50 - za);
                clipScreenX[0] = centerX + (xa + ((viewX[c] - xa) * t >> 16)) * Rasterizer.renderState.scale / 50;
                clipScreenY[0] = centerY + (ya + ((viewY[c] - ya) * t >> 16)) * Rasterizer.renderState.scale / 50;
                clipScale[0] = nearClipScale;
                clipColor[count++] = color + ((this.faceColorC[face] - color) * t >> 16);
            }

            if(zb >= 50) {
                int t = interpTable[zb - za] * (50 - za);
                clipScreenX[count] = centerX + (xa + ((viewX[b] - xa) * t >> 16)) * Rasterizer.renderState.scale / 50;
                clipScreenY[count] = centerY + (ya + ((viewY[b] - ya) * t >> 16)) * Rasterizer.renderState.scale / 50;
                clipScale[count] = nearClipScale;
                clipColor[count++] = color + ((this.faceColorB[face] - color) * t >> 16);
            }
        }

        if(zb >= 50) {
            clipScreenX[count] = screenX[b];
            clipScreenY[count] = screenY[b];
            clipScale[count] = perspectiveScale[b];
            clipColor[count++] = this.faceColorB[face];
        } else {
            int xb = viewX[b];
            int yb = viewY[b];
            int color = this.faceColorB[face];
            if(za >= 50) {
                int t = interpTable[za - zb] * (50 - zb);
                clipScreenX[count] = centerX + (xb + ((viewX[a] - xb) * t >> 16)) * Rasterizer.renderState.scale / 50;
                clipScreenY[count] = centerY + (yb + ((viewY[a] - yb) * t >> 16)) * Rasterizer.renderState.scale / 50;
                clipScale[count] = nearClipScale;
                clipColor[count++] = color + ((this.faceColor[face] - color) * t >> 16);
            }

            if(zc >= 50) {
                int t = interpTable[zc - zb] * (50 - zb);
                clipScreenX[count] = centerX + (xb + ((viewX[c] - xb) * t >> 16)) * Rasterizer.renderState.scale / 50;
                clipScreenY[count] = centerY + (yb + ((viewY[c] - yb) * t >> 16)) * Rasterizer.renderState.scale / 50;
                clipScale[count] = nearClipScale;
                clipColor[count++] = color + ((this.faceColorC[face] - color) * t >> 16);
            }
        }

        if(zc >= 50) {
            clipScreenX[count] = screenX[c];
            clipScreenY[count] = screenY[c];
            clipScale[count] = perspectiveScale[c];
            clipColor[count++] = this.faceColorC[face];
        } else {
            int xc = viewX[c];
            int yc = viewY[c];
            int color = this.faceColorC[face];
            if(zb >= 50) {
                int t = interpTable[zb - zc] * (50 - zc);
                clipScreenX[count] = centerX + (xc + ((viewX[b] - xc) * t >> 16)) * Rasterizer.renderState.scale / 50;
                clipScreenY[count] = centerY + (yc + ((viewY[b] - yc) * t >> 16)) * Rasterizer.renderState.scale / 50;
                clipScale[count] = nearClipScale;
                clipColor[count++] = color + ((this.faceColorB[face] - color) * t >> 16);
            }

            if(za >= 50) {
                int t = interpTable[za - zc] * (50 - zc);
                clipScreenX[count] = centerX + (xc + ((viewX[a] - xc) * t >> 16)) * Rasterizer.renderState.scale / 50;
                clipScreenY[count] = centerY + (yc + ((viewY[a] - yc) * t >> 16)) * Rasterizer.renderState.scale / 50;
                clipScale[count] = nearClipScale;
                clipColor[count++] = color + ((this.faceColor[face] - color) * t >> 16);
            }
        }

        int x1 = clipScreenX[0];
        int x2 = clipScreenX[1];
        int x3 = clipScreenX[2];
        int y1 = clipScreenY[0];
        int y2 = clipScreenY[1];
        int y3 = clipScreenY[2];
        float s1 = clipScale[0];
        float s2 = clipScale[1];
        float s3 = clipScale[2];
        // Clipping starts off and is turned on when any point's x lies outside 0..width.
        Rasterizer.renderState.clipEnabled = false;
        int width = Rasterizer.renderState.width;
        if(count == 3) {
            if(x1 < 0 || x2 < 0 || x3 < 0 || x1 > width || x2 > width || x3 > width) {
                Rasterizer.renderState.clipEnabled = true;
            }

            this.drawTriangle(face, y1, y2, y3, x1, x2, x3, s1, s2, s3, clipColor[0], clipColor[1], clipColor[2]);
        }

        // Four points form a quad, drawn as the fan 0-1-2 and 0-2-3.
        if(count == 4) {
            if(x1 < 0 || x2 < 0 || x3 < 0 || x1 > width || x2 > width || x3 > width || clipScreenX[3] < 0 || clipScreenX[3] > width) {
                Rasterizer.renderState.clipEnabled = true;
            }

            // Both halves use the same texture-space triple, so the texture runs continuously
            // across the split.
            if(this.faceTexture != null && this.faceTexture[face] != -1) {
                int ta;
                int tb;
                int tc;
                if(this.faceTextureMap != null && this.faceTextureMap[face] != -1) {
                    int ti = this.faceTextureMap[face] & 255;
                    ta = this.textureVertexA[ti];
                    tb = this.textureVertexB[ti];
                    tc = this.textureVertexC[ti];
                } else {
                    ta = a;
                    tb = b;
                    tc = c;
                }

                short texture = this.faceTexture[face];
                if(this.faceColorC[face] != -1) {
                    Rasterizer.drawTexturedTriangle(y1, y2, y3, x1, x2, x3, s1, s2, s3, clipColor[0], clipColor[1], clipColor[2], viewX[ta], viewX[tb], viewX[tc], viewY[ta], viewY[tb], viewY[tc], viewZ[ta], viewZ[tb], viewZ[tc], texture);
                    Rasterizer.drawTexturedTriangle(y1, y3, clipScreenY[3], x1, x3, clipScreenX[3], s1, s3, clipScale[3], clipColor[0], clipColor[2], clipColor[3], viewX[ta], viewX[tb], viewX[tc], viewY[ta], viewY[tb], viewY[tc], viewZ[ta], viewZ[tb], viewZ[tc], texture);
                    return;
                }

                // Flat textured faces pass the unclipped face colour for all corners.
                Rasterizer.drawTexturedTriangle(y1, y2, y3, x1, x2, x3, s1, s2, s3, this.faceColor[face], this.faceColor[face], this.faceColor[face], viewX[ta], viewX[tb], viewX[tc], viewY[ta], viewY[tb], viewY[tc], viewZ[ta], viewZ[tb], viewZ[tc], texture);
                Rasterizer.drawTexturedTriangle(y1, y3, clipScreenY[3], x1, x3, clipScreenX[3], s1, s3, clipScale[3], this.faceColor[face], this.faceColor[face], this.faceColor[face], viewX[ta], viewX[tb], viewX[tc], viewY[ta], viewY[tb], viewY[tc], viewZ[ta], viewZ[tb], viewZ[tc], texture);
            } else {
                // Same fill choice as drawTriangle, applied to both halves.
                boolean blend = this.hasLightFace(face);
                if(this.faceColorC[face] == -1 && blend) {
                    int color = this.faceColor[face];
                    Rasterizer.renderer.drawPaletteTriangle(y1, y2, y3, x1, x2, x3, s1, s2, s3, color, this.lightX, this.lightY, this.lightZ, this.lightIntensity);
                    Rasterizer.renderer.drawPaletteTriangle(y1, y3, clipScreenY[3], x1, x3, clipScreenX[3], s1, s3, clipScale[3], color, this.lightX, this.lightY, this.lightZ, this.lightIntensity);
                    return;
                }

                if(this.faceColorC[face] == -1) {
                    int color = faceColorPalette[this.faceColor[face]];
                    Rasterizer.drawFlatTriangle(y1, y2, y3, x1, x2, x3, s1, s2, s3, color);
                    Rasterizer.drawFlatTriangle(y1, y3, clipScreenY[3], x1, x3, clipScreenX[3], s1, s3, clipScale[3], color);
                    return;
                }

                if(blend) {
                    Rasterizer.renderer.drawBlendedTriangle(y1, y2, y3, x1, x2, x3, s1, s2, s3, clipColor[0], clipColor[1], clipColor[2], this.lightX, this.lightY, this.lightZ, this.lightIntensity);
                    Rasterizer.renderer.drawBlendedTriangle(y1, y3, clipScreenY[3], x1, x3, clipScreenX[3], s1, s3, clipScale[3], clipColor[0], clipColor[2], clipColor[3], this.lightX, this.lightY, this.lightZ, this.lightIntensity);
                    return;
                }

                Rasterizer.drawShadedTriangle(y1, y2, y3, x1, x2, x3, s1, s2, s3, clipColor[0], clipColor[1], clipColor[2]);
                Rasterizer.drawShadedTriangle(y1, y3, clipScreenY[3], x1, x3, clipScreenX[3], s1, s3, clipScale[3], clipColor[0], clipColor[2], clipColor[3]);
            }
        }
    }

    /**
     * Main world draw path. orientation turns the model about the y axis, the sines and cosines
     * give camera pitch and yaw, and the offsets place the model origin relative to the camera.
     * The model is culled by its bounding cylinder, optionally tested against the mouse, and
     * projected into the scratch arrays. It is then drawn by software, by the model renderer, or
     * by both.
     */
    @Override
    public final void render(int orientation, int pitchSin, int pitchCos, int yawSin, int yawCos, int offsetX, int offsetY, int offsetZ, long flags) {
        if(this.boundsState != 1) {
            this.computeRadius();
        }

        boolean hardware = Client.instance.useHardwareRenderer();
        // Must run before the box hit test below, which reads the box for this orientation from
        // the cache.
        this.computeBoundingBox(orientation);
        // rotatedZ and centerDepth give the camera-space depth of the model origin, and
        // radiusDepth gives the radius after pitch; farDepth scales the edge tests.
        int rotatedZ = yawCos * offsetZ - yawSin * offsetX >> 16;
        int centerDepth = pitchSin * offsetY + pitchCos * rotatedZ >> 16;
        int radiusDepth = pitchCos * this.boundingRadius >> 16;
        // The model is culled unless farDepth is above 50, centerDepth is below 4500 or the
        // hardware renderer is on, and the projected left and right edges of the sphere overlap
        // the screen span.
        int farDepth = centerDepth + radiusDepth;
        int rotatedX;
        int leftEdge;
        int rightEdge;
        // frustum culling against the screen edges
        if(farDepth > 50 && (hardware || centerDepth < 4500)
                && (leftEdge = ((rotatedX = offsetZ * yawSin + yawCos * offsetX >> 16) - this.boundingRadius) * Rasterizer.renderState.scale) / farDepth < RasterState.getHalfWidthRight()
                && (rightEdge = (rotatedX + this.boundingRadius) * Rasterizer.renderState.scale) / farDepth > Rasterizer.renderState.offsetX) {
            // screenYOffset is the camera-space vertical position of the origin. The vertical
            // tests use maxY on one side and cachedModelId on the other, each widened by the
            // radius after pitch.
            int screenYOffset = pitchCos * offsetY - rotatedZ * pitchSin >> 16;
            int radiusY = pitchSin * this.boundingRadius >> 16;
            int topEdge;
            int bottomEdge;
            if((topEdge = (screenYOffset + ((pitchCos * this.maxY >> 16) + radiusY)) * Rasterizer.renderState.scale) / farDepth > Rasterizer.renderState.offsetY
                    && (bottomEdge = (screenYOffset - ((pitchCos * this.cachedModelId >> 16) + radiusY)) * Rasterizer.renderState.scale) / farDepth < RasterState.getHalfHeightBottom()) {
                // nearExtent is how far the model can reach toward the camera. Within 50 of the
                // camera, clipFlag keeps camera-space coordinates for possible clipping, though
                // clipped is set only when a vertex actually falls behind.
                int nearExtent = radiusDepth + (pitchSin * this.cachedModelId >> 16);
                boolean clipped = false;
                boolean clipFlag = false;
                if(centerDepth - nearExtent <= 50) {
                    clipFlag = true;
                }

                boolean keepViewCoords = clipFlag || this.textureCount > 0;
                int mouseX = Viewport.cameraX;
                int mouseY = Viewport.cameraY;
                boolean viewportActive = Viewport.active;
                boolean useFlag = false;
                if(flags != 0L) {
                    // A hit test runs only for nonzero flags whose bit 16 is clear; flags of
                    // 0x10000 skip it.
                    useFlag = (int)(flags >>> 16 & 1L) != 1;
                }

                boolean needsHit = false;
                if(useFlag && viewportActive) {
                    int hit = 0;
                    if(useBoundingTest) {
                        // ray against the oriented bounding box
                        int hitCheck;
                        if(Viewport.active) {
                            Viewport.computeBounds();
                            BoundingBox box = (BoundingBox)this.boundsCache.get(orientation);
                            int bx = offsetX + box.centerX;
                            int by = offsetY + box.centerY;
                            int bz = offsetZ + box.centerZ;
                            int hd = box.extentX;
                            int he = box.extentY;
                            int hf = box.extentZ;
                            int dxv = Viewport.centerX - bx;
                            int dyv = Viewport.centerY - by;
                            int dzv = Viewport.centerZ - bz;
                            // This is a separating-axis test of the mouse ray, given as its
                            // midpoint and half-extent, against the box. The first three checks test the box
                            // axes, and the last three test the cross products of the ray with
                            // each axis. The box for this orientation was cached by
                            // computeBoundingBox above.
                            if(Math.abs(dxv) <= hd + Viewport.absHalfX && Math.abs(dyv) <= he + Viewport.absHalfY && Math.abs(dzv) <= hf + Viewport.absHalfZ && Math.abs(dzv * Viewport.halfY - dyv * Viewport.halfZ) <= he * Viewport.absHalfZ + hf * Viewport.absHalfY && Math.abs(dxv * Viewport.halfZ - dzv * Viewport.halfX) <= hf * Viewport.absHalfX + hd * Viewport.absHalfZ && Math.abs(dyv * Viewport.halfX - dxv * Viewport.halfY) <= he * Viewport.absHalfX + hd * Viewport.absHalfY) {
                                hitCheck = 1;
                            } else {
                                hitCheck = 0;
                            }
                        } else {
                            hitCheck = 0;
                        }

                        hit = hitCheck;
                    } else {
                        // screen-space rectangle around the model
                        int nearDepth;
                        // Near depth is clamped at 50. Each rectangle edge is divided by either
                        // the far or the near depth, depending on which side of the centre the
                        // origin lies, so the rectangle covers the model over its whole depth
                        // range.
                        if((nearDepth = centerDepth - radiusDepth) <= 50) {
                            nearDepth = 50;
                        }

                        int boundsMinX;
                        int boundsMaxX;
                        if(rotatedX > 0) {
                            boundsMinX = leftEdge / farDepth;
                            boundsMaxX = rightEdge / nearDepth;
                        } else {
                            boundsMaxX = rightEdge / farDepth;
                            boundsMinX = leftEdge / nearDepth;
                        }

                        int boundsMinY;
                        int boundsMaxY;
                        if(screenYOffset > 0) {
                            boundsMinY = bottomEdge / farDepth;
                            boundsMaxY = topEdge / nearDepth;
                        } else {
                            boundsMaxY = topEdge / farDepth;
                            boundsMinY = bottomEdge / nearDepth;
                        }

                        // The mouse position is taken relative to the screen centre, matching the
                        // edge values.
                        int relX = mouseX - Rasterizer.renderState.centerX;
                        int relY = mouseY - Rasterizer.renderState.centerY;
                        if(relX > boundsMinX && relX < boundsMaxX && relY > boundsMinY && relY < boundsMaxY) {
                            hit = 1;
                        }
                    }

                    // Translucent models report a box hit at once; opaque ones defer to the
                    // per-face test in renderFaces.
                    if(hit != 0) {
                        if(this.translucent) {
                            Viewport.pushEvent(flags);
                        } else {
                            needsHit = true;
                        }
                    }
                }

                int centerX = Rasterizer.renderState.centerX;
                int centerY = Rasterizer.renderState.centerY;
                int sinO = 0;
                int cosO = 0;
                // Orientation 0 skips the rotation.
                if(orientation != 0) {
                    sinO = sinTable[orientation];
                    cosO = cosTable[orientation];
                }

                for(int v = 0; v < this.vertexCount; ++v) {
                    int vx = this.vertexX[v];
                    int vy = this.vertexY[v];
                    int vz = this.vertexZ[v];
                    if(orientation != 0) {
                        int t = vz * sinO + vx * cosO >> 16;
                        vz = vz * cosO - vx * sinO >> 16;
                        vx = t;
                    }

                    int wx = vx + offsetX;
                    int wy = vy + offsetY;
                    int wz = vz + offsetZ;
                    // Yaw and then pitch rotate into camera space; faceDepth keeps depth relative
                    // to the origin for bucketing.
                    int rx = wz * yawSin + yawCos * wx >> 16;
                    int rz = yawCos * wz - wx * yawSin >> 16;
                    int sy = pitchCos * wy - rz * pitchSin >> 16;
                    int depth = wy * pitchSin + pitchCos * rz >> 16;
                    faceDepth[v] = depth - centerDepth;
                    // Vertices closer than 50 get a screen x of -5000, the marker renderFaces
                    // checks, and set clipped so the clipping path runs.
                    if(depth >= 50) {
                        screenX[v] = centerX + rx * Rasterizer.renderState.scale / depth;
                        screenY[v] = centerY + sy * Rasterizer.renderState.scale / depth;
                        perspectiveScale[v] = Rasterizer.toDepth(depth);
                    } else {
                        screenX[v] = -5000;
                        clipped = true;
                    }

                    if(keepViewCoords) {
                        viewX[v] = rx;
                        viewY[v] = sy;
                        viewZ[v] = depth;
                    }
                }

                try {
                    // Software drawing runs when the hardware renderer is off, or when it is on
                    // and a face hit test is needed with the origin within 4480 of the camera
                    // horizontally. With the hardware renderer on, the model renderer then draws
                    // in every case. Exceptions are swallowed.
                    if(!hardware || needsHit && !(Math.sqrt((double)(offsetX * offsetX + offsetZ * offsetZ)) > 4480.0D)) {
                        this.renderFaces(clipped, needsHit, this.translucent, flags);
                    }

                    if(hardware) {
                        Client.instance.modelRenderer.draw(this, orientation, pitchSin, pitchCos, yawSin, yawCos, offsetX, offsetY, offsetZ, flags);
                    }
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Computes normals once, while the arrays are null. Each face's normal is the cross product of
     * edges AB and AC, halved until every component is within ±8192 so the squared sum fits an
     * int. It is then scaled to length 256 and added to all three corners, so vertex normals are
     * unnormalised sums. Example: (0, 20000, 0) halves twice to 5000 and becomes (0, 256, 0).
     */
    private void computeNormals() {
        if(this.vertexNormalX == null) {
            int count = this.vertexCount;
            this.vertexNormalX = new int[count];
            this.vertexNormalY = new int[count];
            this.vertexNormalZ = new int[count];
            int[] faceA = this.faceVertexA;
            int[] faceB = this.faceVertexB;
            int[] faceC = this.faceVertexC;
            int[] vx = this.vertexX;
            int[] vy = this.vertexY;
            int[] vz = this.vertexZ;

            for(int face = 0; face < this.faceCount; ++face) {
                int a = faceA[face];
                int b = faceB[face];
                int c = faceC[face];
                int ux = vx[b] - vx[a];
                int uy = vy[b] - vy[a];
                int uz = vz[b] - vz[a];
                int wx = vx[c] - vx[a];
                int wy = vy[c] - vy[a];
                int wz = vz[c] - vz[a];
                int nx = uy * wz - wy * uz;
                int ny = uz * wx - wz * ux;
                int nz = ux * wy - wx * uy;

                // scale down so the squared length fits in an int
                while(nx > 8192 || ny > 8192 || nz > 8192 || nx < -8192 || ny < -8192 || nz < -8192) {
                    nx >>= 1;
                    ny >>= 1;
                    nz >>= 1;
                }

                // A degenerate face has length 0, taken as 1 so that the division below is
                // defined; its zero normal adds nothing.
                int len;
                if((len = (int)Math.sqrt((double)(nx * nx + ny * ny + nz * nz))) <= 0) {
                    len = 1;
                }

                int sx = (nx << 8) / len;
                int sy = (ny << 8) / len;
                int sz = (nz << 8) / len;
                this.vertexNormalX[a] += sx;
                this.vertexNormalY[a] += sy;
                this.vertexNormalZ[a] += sz;
                this.vertexNormalX[b] += sx;
                this.vertexNormalY[b] += sy;
                this.vertexNormalZ[b] += sz;
                this.vertexNormalX[c] += sx;
                this.vertexNormalY[c] += sy;
                this.vertexNormalZ[c] += sz;
            }
        }

    }

    /**
     * The getters return the live arrays, so writes through them change the model without clearing
     * its bounds.
     */
    public final int[] getVertexX() {
        return this.vertexX;
    }

    public final int[] getVertexY() {
        return this.vertexY;
    }

    public final int[] getVertexZ() {
        return this.vertexZ;
    }

    public final int[] getFaceVertexA() {
        return this.faceVertexA;
    }

    public final int[] getFaceVertexB() {
        return this.faceVertexB;
    }

    public final int[] getFaceVertexC() {
        return this.faceVertexC;
    }

    public final int[] getFaceColor() {
        return this.faceColor;
    }

    public final int[] getFaceColorB() {
        return this.faceColorB;
    }

    public final int[] getFaceColorC() {
        return this.faceColorC;
    }

    public final byte[] getFaceAlpha() {
        return this.faceAlpha;
    }

    public final int getTag() {
        return this.tag;
    }

    public final void setTag(int tag) {
        this.tag = tag;
    }

    public final int getPickX() {
        return this.pickX;
    }

    public final void setPickX(int pickX) {
        this.pickX = pickX;
    }

    public final int getPickY() {
        return this.pickY;
    }

    public final void setPickY(int pickY) {
        this.pickY = pickY;
    }

    public final byte[] getFacePriority() {
        return this.facePriority;
    }

    /**
     * Values from the last bounds computation; they are stale after invalidateBounds until render,
     * computeRadius or projectToScreen runs again.
     */
    public final int getDepthBias() {
        return this.depthBias;
    }

    public final int getDepthBucketCount() {
        return this.bucketCount;
    }

    public final short[] getFaceTexture() {
        return this.faceTexture;
    }

    /**
     * Half turn about the y axis: (x, z) becomes (-x, -z).
     */
    public final void flipXZInPlace() {
        for(int i = 0; i < this.vertexCount; ++i) {
            this.vertexX[i] = -this.vertexX[i];
            this.vertexZ[i] = -this.vertexZ[i];
        }

        this.invalidateBounds();
    }

    /**
     * Returns the stored radius without recomputing it; it is 0 or stale until bounds are
     * computed.
     */
    public final int getCachedRadius() {
        return this.boundingRadius;
    }

    /**
     * Projects the vertices with Perspective.modelToCanvas at the given local position,
     * orientation and height, passing the z array before the y array, and returns the convex hull
     * of the screen points.
     */
    public final Shape getScreenHull(int localX, int localY, int orientation, int height) {
        int[] xs = new int[this.vertexCount];
        int[] ys = new int[this.vertexCount];
        Perspective.modelToCanvas(Client.instance, this.vertexCount, localX, localY, height, orientation, this.vertexX, this.vertexZ, this.vertexY, xs, ys);
        return Jarvis.convexHull(xs, ys);
    }

    /**
     * Valid after computeRadius has run.
     */
    public final int getMaxY() {
        return this.maxY;
    }

    public final byte[] getTextureMapIndex() {
        return this.faceTextureMap;
    }

    public final int[] getTextureVertexA() {
        return this.textureVertexA;
    }

    public final int[] getTextureVertexB() {
        return this.textureVertexB;
    }

    public final int[] getTextureVertexC() {
        return this.textureVertexC;
    }

    /**
     * Computes or reuses the box for key, records key as boundsKey, and returns the cached box.
     */
    public final BoundingBox getBoundsFor(int key) {
        this.computeBoundingBox(key);
        this.boundsKey = key;
        return (BoundingBox)this.boundsCache.get(this.boundsKey);
    }
}
