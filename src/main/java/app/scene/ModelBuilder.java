package app.scene;

import app.actor.scene.LitMesh;
import app.actor.scene.Model;
import app.cache.Archives;
import app.io.Packet;

/**
 * An unlit mesh as the model archive stores it: vertices, triangles with 16-bit HSL colours, and
 * per-face shading, priority, alpha, texture and animation labels. Parts are merged, recoloured and
 * retextured here; build lights the mesh into a Model the scene can draw.
 *
 * A model file ends in an 18-byte header read backwards from the end: vertex count, face count
 * (shorts), texture triangle count, a flag for per-face render types, the priority (255 for one
 * per face), flags for per-face alphas, face labels and vertex labels (bytes), then the byte
 * lengths of the x, y and z vertex deltas and of the face index data (shorts). The data before it
 * comes in this order: the vertex delta flags, the face index kinds, the optional per-face
 * priorities, face labels, render types, the optional vertex labels, per-face alphas, the face
 * indices, the face colours (shorts), the texture triangles (three shorts each) and the x, y and z
 * deltas. Files ending in 0xFF 0xFF, 0xFF 0xFE or 0xFF 0xFD use later layouts, which are not read
 * here: load returns null for them, as for a missing file.
 */
public final class ModelBuilder {

    /**
     * 2 + 2 + 1 + 1 + 1 + 1 + 1 + 1 + 2 + 2 + 2 + 2 bytes.
     */
    private static final int HEADER_LENGTH = 18;

    private int vertexCount;
    private int[] vertexX;
    private int[] vertexY;
    private int[] vertexZ;
    private int[] vertexLabels;
    private int faceCount;
    private int[] faceA;
    private int[] faceB;
    private int[] faceC;
    private short[] faceColors;
    /** Bit 0 set: the face is lit flat, with one colour. */
    private byte[] faceShading;
    private byte[] facePriorities;
    private byte priority;
    private byte[] faceAlphas;
    private int[] faceLabels;
    /** Null when no face is textured, else -1 for an untextured face. */
    private short[] faceTextures;
    /** The texture triangle a textured face maps its texture with, -1 for its own corners. */
    private byte[] faceTextureMaps;
    private int textureCount;
    private int[] textureA;
    private int[] textureB;
    private int[] textureC;

    private ModelBuilder() {
    }

    /**
     * Decodes a file of the model archive; null when it is not there (yet) or is in a layout not
     * read here.
     */
    public static ModelBuilder load(int modelId, int file) {
        byte[] data = Archives.MODELS.getFile(modelId, file);
        if (data == null) {
            return null;
        }
        return decode(data);
    }

    /**
     * Decodes the bytes of one model file; null for the later layouts, which end in 0xFF and
     * 0xFD to 0xFF.
     */
    public static ModelBuilder decode(byte[] data) {
        int length = data.length;
        // The length test comes first, so the last two bytes are only read when at least 18 bytes
        // exist.
        if (length < HEADER_LENGTH || (data[length - 2] & 0xFF) == 0xFF && (data[length - 1] & 0xFF) >= 0xFD) {
            return null;
        }
        ModelBuilder model = new ModelBuilder();
        Packet header = new Packet(data);
        header.position = length - HEADER_LENGTH;
        int vertexCount = header.readUnsignedShort();
        int faceCount = header.readUnsignedShort();
        int textureCount = header.readUnsignedByte();
        boolean hasShading = header.readUnsignedByte() == 1;
        int priority = header.readUnsignedByte();
        boolean hasAlphas = header.readUnsignedByte() == 1;
        boolean hasFaceLabels = header.readUnsignedByte() == 1;
        boolean hasVertexLabels = header.readUnsignedByte() == 1;
        int xLength = header.readUnsignedShort();
        int yLength = header.readUnsignedShort();
        int zLength = header.readUnsignedShort();
        int indexLength = header.readUnsignedShort();

        // Start of each section, in the order the sections are stored.
        int offset = 0;
        int vertexFlagsOffset = offset;
        offset += vertexCount;
        int indexKindsOffset = offset;
        offset += faceCount;
        int prioritiesOffset = offset;
        if (priority == 255) {
            offset += faceCount;
        }
        int faceLabelsOffset = offset;
        if (hasFaceLabels) {
            offset += faceCount;
        }
        int shadingOffset = offset;
        if (hasShading) {
            offset += faceCount;
        }
        int vertexLabelsOffset = offset;
        if (hasVertexLabels) {
            offset += vertexCount;
        }
        int alphasOffset = offset;
        if (hasAlphas) {
            offset += faceCount;
        }
        int indicesOffset = offset;
        offset += indexLength;
        int coloursOffset = offset;
        // Colours take two bytes per face and texture triangles six.
        offset += faceCount * 2;
        int texturesOffset = offset;
        offset += textureCount * 6;
        int xOffset = offset;
        offset += xLength;
        int yOffset = offset;
        offset += yLength;
        // The z deltas run on to the header, so zLength is not needed to find anything.
        int zOffset = offset;

        model.vertexCount = vertexCount;
        model.vertexX = new int[vertexCount];
        model.vertexY = new int[vertexCount];
        model.vertexZ = new int[vertexCount];
        model.faceCount = faceCount;
        model.faceA = new int[faceCount];
        model.faceB = new int[faceCount];
        model.faceC = new int[faceCount];
        model.faceColors = new short[faceCount];
        model.textureCount = textureCount;
        model.textureA = new int[textureCount];
        model.textureB = new int[textureCount];
        model.textureC = new int[textureCount];
        if (hasVertexLabels) {
            model.vertexLabels = new int[vertexCount];
        }
        if (hasShading) {
            model.faceShading = new byte[faceCount];
        }
        if (priority == 255) {
            model.facePriorities = new byte[faceCount];
        } else {
            model.priority = (byte) priority;
        }
        if (hasAlphas) {
            model.faceAlphas = new byte[faceCount];
        }
        if (hasFaceLabels) {
            model.faceLabels = new int[faceCount];
        }

        // Vertices: a flag byte says which of x, y and z change; each change is a signed smart
        // added to the previous vertex.
        Packet flags = new Packet(data);
        flags.position = vertexFlagsOffset;
        Packet xs = new Packet(data);
        xs.position = xOffset;
        Packet ys = new Packet(data);
        ys.position = yOffset;
        Packet zs = new Packet(data);
        zs.position = zOffset;
        Packet labels = new Packet(data);
        labels.position = vertexLabelsOffset;
        int x = 0;
        int y = 0;
        int z = 0;
        // The deltas carry from vertex to vertex: x deltas 5 then -2 give x = 5, then 3. A cleared
        // bit repeats the previous value, and the first vertex starts from 0.
        for (int v = 0; v < vertexCount; v++) {
            int flag = flags.readUnsignedByte();
            if ((flag & 1) != 0) {
                x += xs.readSmallSigned();
            }
            if ((flag & 2) != 0) {
                y += ys.readSmallSigned();
            }
            if ((flag & 4) != 0) {
                z += zs.readSmallSigned();
            }
            model.vertexX[v] = x;
            model.vertexY[v] = y;
            model.vertexZ[v] = z;
            if (hasVertexLabels) {
                model.vertexLabels[v] = labels.readUnsignedByte();
            }
        }

        // Per-face attributes.
        Packet colours = new Packet(data);
        colours.position = coloursOffset;
        Packet shading = new Packet(data);
        shading.position = shadingOffset;
        Packet priorities = new Packet(data);
        priorities.position = prioritiesOffset;
        Packet alphas = new Packet(data);
        alphas.position = alphasOffset;
        Packet faceLabels = new Packet(data);
        faceLabels.position = faceLabelsOffset;
        for (int f = 0; f < faceCount; f++) {
            // Colours above 32767 turn negative in the short; build masks with 0xFFFF to get them
            // back.
            model.faceColors[f] = (short) colours.readUnsignedShort();
            if (hasShading) {
                int type = shading.readUnsignedByte();
                // Bit 0: flat; bit 1: textured, the colour being the texture id and the bits above
                // naming the texture triangle.
                model.faceShading[f] = (byte) (type & 1);
                if ((type & 2) != 0) {
                    // The texture arrays are made at the first textured face and filled with -1,
                    // so faces before it read as untextured.
                    if (model.faceTextures == null) {
                        model.faceTextures = new short[faceCount];
                        model.faceTextureMaps = new byte[faceCount];
                        java.util.Arrays.fill(model.faceTextures, (short) -1);
                        java.util.Arrays.fill(model.faceTextureMaps, (byte) -1);
                    }
                    model.faceTextures[f] = model.faceColors[f];
                    // type is at most 255, so type >> 2 is at most 63 and fits the byte.
                    model.faceTextureMaps[f] = (byte) (type >> 2);
                    // The colour held the texture id, which now lives in faceTextures.
                    model.faceColors[f] = 127;
                }
            }
            if (priority == 255) {
                model.facePriorities[f] = priorities.readByte();
            }
            if (hasAlphas) {
                model.faceAlphas[f] = alphas.readByte();
            }
            if (hasFaceLabels) {
                model.faceLabels[f] = faceLabels.readUnsignedByte();
            }
        }

        // Face indices: kind 1 reads three corners; kinds 2 to 4 reuse two corners of the previous
        // face (strips and fans) and read one. Every read is a signed smart added to the last.
        Packet kinds = new Packet(data);
        kinds.position = indexKindsOffset;
        Packet indices = new Packet(data);
        indices.position = indicesOffset;
        // Corners and last carry from face to face; a kind other than 1 to 4 reads nothing and
        // repeats the previous face's corners.
        int a = 0;
        int b = 0;
        int c = 0;
        int last = 0;
        for (int f = 0; f < faceCount; f++) {
            int kind = kinds.readUnsignedByte();
            if (kind == 1) {
                // With last at 0, deltas 0, 1 and 1 give face (0, 1, 2); a following kind 3 with
                // delta 1 gives (2, 1, 3), a kind 2 would give (0, 2, 3).
                a = indices.readSmallSigned() + last;
                b = indices.readSmallSigned() + a;
                c = indices.readSmallSigned() + b;
                last = c;
            } else if (kind == 2) {
                b = c;
                c = indices.readSmallSigned() + last;
                last = c;
            } else if (kind == 3) {
                a = c;
                c = indices.readSmallSigned() + last;
                last = c;
            } else if (kind == 4) {
                int swap = a;
                a = b;
                b = swap;
                c = indices.readSmallSigned() + last;
                last = c;
            }
            model.faceA[f] = a;
            model.faceB[f] = b;
            model.faceC[f] = c;
        }

        Packet textures = new Packet(data);
        textures.position = texturesOffset;
        for (int t = 0; t < textureCount; t++) {
            model.textureA[t] = textures.readUnsignedShort();
            model.textureB[t] = textures.readUnsignedShort();
            model.textureC[t] = textures.readUnsignedShort();
        }
        return model;
    }

    /**
     * The first count parts joined into one mesh, in order; null parts are skipped. Faces keep
     * their own priority, alpha, texture and labels.
     */
    public ModelBuilder(ModelBuilder[] parts, int count) {
        boolean anyShading = false;
        boolean anyAlphas = false;
        boolean anyTextures = false;
        boolean anyVertexLabels = false;
        boolean anyFaceLabels = false;
        boolean perFacePriority = false;
        // -1 means no part seen yet. A builder shown here never holds -1, since 255 goes to
        // per-face priorities and this constructor ends with 0 or a part's value.
        priority = -1;
        for (int i = 0; i < count; i++) {
            ModelBuilder part = parts[i];
            if (part == null) {
                continue;
            }
            vertexCount += part.vertexCount;
            faceCount += part.faceCount;
            textureCount += part.textureCount;
            anyShading |= part.faceShading != null;
            anyAlphas |= part.faceAlphas != null;
            anyTextures |= part.faceTextures != null;
            anyVertexLabels |= part.vertexLabels != null;
            anyFaceLabels |= part.faceLabels != null;
            // A part with per-face priorities, or two parts with different single priorities,
            // forces the per-face array.
            if (part.facePriorities != null) {
                perFacePriority = true;
            } else if (priority == -1) {
                priority = part.priority;
            } else if (priority != part.priority) {
                perFacePriority = true;
            }
        }
        if (priority == -1) {
            priority = 0;
        }
        vertexX = new int[vertexCount];
        vertexY = new int[vertexCount];
        vertexZ = new int[vertexCount];
        vertexLabels = anyVertexLabels ? new int[vertexCount] : null;
        if (vertexLabels != null) {
            // A part without labels belongs to no group.
            java.util.Arrays.fill(vertexLabels, -1);
        }
        faceA = new int[faceCount];
        faceB = new int[faceCount];
        faceC = new int[faceCount];
        faceColors = new short[faceCount];
        // Faces of parts without shading or alphas are left 0 in the merged arrays.
        faceShading = anyShading ? new byte[faceCount] : null;
        facePriorities = perFacePriority ? new byte[faceCount] : null;
        faceAlphas = anyAlphas ? new byte[faceCount] : null;
        faceLabels = anyFaceLabels ? new int[faceCount] : null;
        if (faceLabels != null) {
            java.util.Arrays.fill(faceLabels, -1);
        }
        if (anyTextures) {
            faceTextures = new short[faceCount];
            faceTextureMaps = new byte[faceCount];
        }
        textureA = new int[textureCount];
        textureB = new int[textureCount];
        textureC = new int[textureCount];

        int vertices = 0;
        int faces = 0;
        int textures = 0;
        for (int i = 0; i < count; i++) {
            ModelBuilder part = parts[i];
            if (part == null) {
                continue;
            }
            for (int f = 0; f < part.faceCount; f++) {
                int to = faces + f;
                // Corners move past the vertices of earlier parts, which are copied first in the
                // same order.
                faceA[to] = part.faceA[f] + vertices;
                faceB[to] = part.faceB[f] + vertices;
                faceC[to] = part.faceC[f] + vertices;
                faceColors[to] = part.faceColors[f];
                if (faceShading != null && part.faceShading != null) {
                    faceShading[to] = part.faceShading[f];
                }
                if (facePriorities != null) {
                    // A single-priority part gives its priority to each of its faces.
                    facePriorities[to] = part.facePriorities != null ? part.facePriorities[f] : part.priority;
                }
                if (faceAlphas != null && part.faceAlphas != null) {
                    faceAlphas[to] = part.faceAlphas[f];
                }
                if (faceLabels != null && part.faceLabels != null) {
                    faceLabels[to] = part.faceLabels[f];
                }
                if (faceTextures != null) {
                    if (part.faceTextures != null && part.faceTextures[f] != -1) {
                        faceTextures[to] = part.faceTextures[f];
                        int map = part.faceTextureMaps[f];
                        // A texture triangle index moves past the triangles of earlier parts; -1
                        // stays -1.
                        faceTextureMaps[to] = (byte) (map == -1 ? -1 : map + textures);
                    } else {
                        faceTextures[to] = -1;
                        faceTextureMaps[to] = -1;
                    }
                }
            }
            for (int t = 0; t < part.textureCount; t++) {
                textureA[textures + t] = part.textureA[t] + vertices;
                textureB[textures + t] = part.textureB[t] + vertices;
                textureC[textures + t] = part.textureC[t] + vertices;
            }
            for (int v = 0; v < part.vertexCount; v++) {
                vertexX[vertices + v] = part.vertexX[v];
                vertexY[vertices + v] = part.vertexY[v];
                vertexZ[vertices + v] = part.vertexZ[v];
                if (vertexLabels != null && part.vertexLabels != null) {
                    vertexLabels[vertices + v] = part.vertexLabels[v];
                }
            }
            vertices += part.vertexCount;
            faces += part.faceCount;
            textures += part.textureCount;
        }
    }

    /**
     * Reads a definition's recolour or retexture table: a count byte, then that many from/to
     * pairs of shorts; returned as {from, to}.
     */
    public static short[][] readReplacements(Packet buffer) {
        // The count is a byte, so a table holds at most 255 pairs.
        int count = buffer.readUnsignedByte();
        short[][] table = new short[2][count];
        for (int i = 0; i < count; i++) {
            table[0][i] = (short) buffer.readUnsignedShort();
            table[1][i] = (short) buffer.readUnsignedShort();
        }
        return table;
    }

    /**
     * Applies a definition's recolour and retexture tables; a null table changes nothing.
     */
    public void replace(short[] recolorFrom, short[] recolorTo, short[] retextureFrom, short[] retextureTo) {
        if (recolorFrom != null) {
            for (int i = 0; i < recolorFrom.length; i++) {
                // The pairs are applied in order, so a later pair can change again a face an
                // earlier pair changed; each to-table must be at least as long as its from-table.
                recolor(recolorFrom[i], recolorTo[i]);
            }
        }
        if (retextureFrom != null) {
            for (int i = 0; i < retextureFrom.length; i++) {
                retexture(retextureFrom[i], retextureTo[i]);
            }
        }
    }

    /**
     * Gives every untextured face of colour from the colour to.
     */
    public void recolor(short from, short to) {
        for (int f = 0; f < faceCount; f++) {
            // Textured faces are skipped because their colour no longer holds a colour.
            if (faceColors[f] == from && (faceTextures == null || faceTextures[f] == -1)) {
                faceColors[f] = to;
            }
        }
    }

    /**
     * Gives every face textured with from the texture to.
     */
    public void retexture(short from, short to) {
        if (faceTextures == null) {
            return;
        }
        for (int f = 0; f < faceCount; f++) {
            if (faceTextures[f] == from) {
                faceTextures[f] = to;
            }
        }
    }

    public void translate(int dx, int dy, int dz) {
        for (int v = 0; v < vertexCount; v++) {
            vertexX[v] += dx;
            vertexY[v] += dy;
            vertexZ[v] += dz;
        }
    }

    /**
     * Mirrors the mesh across the x axis (z becomes -z); the corners of each face swap so it keeps
     * facing outwards.
     */
    public void mirror() {
        for (int v = 0; v < vertexCount; v++) {
            vertexZ[v] = -vertexZ[v];
        }
        for (int f = 0; f < faceCount; f++) {
            // With z negated, swapping b and c reverses the winding again, so (b - a) x (c - a)
            // points outwards once more.
            int swap = faceB[f];
            faceB[f] = faceC[f];
            faceC[f] = swap;
        }
        for (int t = 0; t < textureCount; t++) {
            int swap = textureB[t];
            textureB[t] = textureC[t];
            textureC[t] = swap;
        }
    }

    /**
     * Lights the mesh into a Model. The light comes from direction (lightX, lightY, lightZ), y
     * pointing down. Each corner of a smooth face gets the lightness ambient plus the light along
     * its vertex normal (the sum of its faces' normals) divided by contrast times the light's
     * length over 256; a flat face uses its own normal and 1.5 times that divisor. A colour's
     * lightness is scaled by that value over 128 and kept within 2 to 126; a textured face keeps
     * the value itself as its shade.
     */
    public Model build(int ambient, int contrast, int lightX, int lightY, int lightZ) {
        // For light (-50, -10, -50), magnitude is sqrt(5100) cut to 71; with contrast 768, divisor
        // is 768 * 71 >> 8 = 213, and 319 for flat faces.
        int magnitude = (int) Math.sqrt(lightX * lightX + lightY * lightY + lightZ * lightZ);
        int divisor = contrast * magnitude >> 8;

        int[] normalX = new int[vertexCount];
        int[] normalY = new int[vertexCount];
        int[] normalZ = new int[vertexCount];
        int[] normalCount = new int[vertexCount];
        int[] faceNormalX = new int[faceCount];
        int[] faceNormalY = new int[faceCount];
        int[] faceNormalZ = new int[faceCount];
        for (int f = 0; f < faceCount; f++) {
            int a = faceA[f];
            int b = faceB[f];
            int c = faceC[f];
            int ux = vertexX[b] - vertexX[a];
            int uy = vertexY[b] - vertexY[a];
            int uz = vertexZ[b] - vertexZ[a];
            int wx = vertexX[c] - vertexX[a];
            int wy = vertexY[c] - vertexY[a];
            int wz = vertexZ[c] - vertexZ[a];
            // The normal is (b - a) x (c - a); the corner order sets its direction.
            int nx = uy * wz - wy * uz;
            int ny = uz * wx - wz * ux;
            int nz = ux * wy - wx * uy;
            // Scaled down first so the squared length fits in an int, then to a length of 256.
            while (nx > 8192 || ny > 8192 || nz > 8192 || nx < -8192 || ny < -8192 || nz < -8192) {
                nx >>= 1;
                ny >>= 1;
                nz >>= 1;
            }
            // After the scale-down, the sum is at most 3 * 8192 * 8192 = 201326592.
            int length = (int) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A face with no area has a zero normal; the length of 1 avoids dividing by zero and
            // leaves the normal 0.
            if (length <= 0) {
                length = 1;
            }
            nx = (nx << 8) / length;
            ny = (ny << 8) / length;
            nz = (nz << 8) / length;
            faceNormalX[f] = nx;
            faceNormalY[f] = ny;
            faceNormalZ[f] = nz;
            // Flat faces do not feed the vertex normals, so they never change how their smooth
            // neighbours are lit.
            if (faceShading == null || (faceShading[f] & 1) == 0) {
                for (int corner : new int[] {a, b, c}) {
                    normalX[corner] += nx;
                    normalY[corner] += ny;
                    normalZ[corner] += nz;
                    normalCount[corner]++;
                }
            }
        }

        LitMesh mesh = new LitMesh();
        mesh.faceColor = new int[faceCount];
        mesh.faceColorB = new int[faceCount];
        mesh.faceColorC = new int[faceCount];
        for (int f = 0; f < faceCount; f++) {
            boolean textured = faceTextures != null && faceTextures[f] != -1;
            int hsl = faceColors[f] & 0xFFFF;
            if (faceShading != null && (faceShading[f] & 1) != 0) {
                int light = ambient + lightDot(lightX, lightY, lightZ, faceNormalX[f], faceNormalY[f], faceNormalZ[f], divisor + (divisor >> 1));
                mesh.faceColor[f] = textured ? clampLightness(light) : shade(hsl, light);
                // A smooth face fills all three corner values; a flat one uses only the first and
                // leaves faceColorB at 0.
                mesh.faceColorC[f] = -1;
            } else {
                int[] corners = {faceA[f], faceB[f], faceC[f]};
                int[] lit = new int[3];
                for (int i = 0; i < 3; i++) {
                    int v = corners[i];
                    // The vertex normal is the sum of normalCount normals of length 256, so
                    // multiplying the divisor by the count averages them; a corner of a smooth
                    // face always has a count of at least 1.
                    int light = ambient + lightDot(lightX, lightY, lightZ, normalX[v], normalY[v], normalZ[v], divisor * normalCount[v]);
                    lit[i] = textured ? clampLightness(light) : shade(hsl, light);
                }
                mesh.faceColor[f] = lit[0];
                mesh.faceColorB[f] = lit[1];
                mesh.faceColorC[f] = lit[2];
            }
        }

        mesh.vertexCount = vertexCount;
        // Copies, so the builder can be changed or built again without touching the built model.
        mesh.vertexX = vertexX.clone();
        mesh.vertexY = vertexY.clone();
        mesh.vertexZ = vertexZ.clone();
        mesh.faceCount = faceCount;
        mesh.faceVertexA = faceA.clone();
        mesh.faceVertexB = faceB.clone();
        mesh.faceVertexC = faceC.clone();
        mesh.facePriority = facePriorities == null ? null : facePriorities.clone();
        mesh.defaultPriority = priority;
        mesh.faceAlpha = faceAlphas == null ? null : faceAlphas.clone();
        mesh.faceTexture = faceTextures == null ? null : faceTextures.clone();
        mesh.faceTextureMap = faceTextureMaps == null ? null : faceTextureMaps.clone();
        mesh.textureCount = textureCount;
        mesh.textureVertexA = textureA.clone();
        mesh.textureVertexB = textureB.clone();
        mesh.textureVertexC = textureC.clone();
        mesh.vertexGroups = groupByLabel(vertexLabels, vertexCount);
        mesh.faceGroups = groupByLabel(faceLabels, faceCount);
        if (vertexLabels != null) {
            // Each labelled vertex follows, with full weight, the bone of the curve track (a keyframe
            // skeleton's) that its label numbers.
            mesh.vertexBones = new int[vertexCount][];
            mesh.vertexBoneWeights = new int[vertexCount][];
            for (int v = 0; v < vertexCount; v++) {
                // Vertices left at -1 by a merge get no bone and keep null entries.
                if (vertexLabels[v] >= 0) {
                    mesh.vertexBones[v] = new int[] {vertexLabels[v]};
                    mesh.vertexBoneWeights[v] = new int[] {255};
                }
            }
        }
        // These arrays are made fresh on each build, so they are handed over without copying.
        mesh.vertexNormalX = normalX;
        mesh.vertexNormalY = normalY;
        mesh.vertexNormalZ = normalZ;
        return mesh.toModel();
    }

    /**
     * The light along a normal over the divisor; 0 when the divisor is not positive.
     */
    private static int lightDot(int lightX, int lightY, int lightZ, int nx, int ny, int nz, int divisor) {
        if (divisor <= 0) {
            return 0;
        }
        return (lightX * nx + lightY * ny + lightZ * nz) / divisor;
    }

    /**
     * The colour with its lightness (low 7 bits) scaled by light / 128, within 2 to 126.
     */
    private static int shade(int hsl, int light) {
        // hsl 0x1234 at light 192: lightness 52 becomes 192 * 52 >> 7 = 78, giving 0x124E.
        return (hsl & 0xFF80) | clampLightness(light * (hsl & 0x7F) >> 7);
    }

    private static int clampLightness(int light) {
        if (light < 2) {
            return 2;
        }
        if (light > 126) {
            return 126;
        }
        return light;
    }

    /**
     * For each label, the indices that carry it, in order; null without labels. A label of -1
     * (a merged part that had none) puts its index in no group.
     */
    private static int[][] groupByLabel(int[] labels, int count) {
        if (labels == null) {
            return null;
        }
        // Starting at -1 makes an empty array, not null, when there are no entries or all are -1.
        int max = -1;
        for (int i = 0; i < count; i++) {
            max = Math.max(max, labels[i]);
        }
        int[] sizes = new int[max + 1];
        for (int i = 0; i < count; i++) {
            if (labels[i] >= 0) {
                sizes[labels[i]]++;
            }
        }
        int[][] groups = new int[max + 1][];
        for (int label = 0; label <= max; label++) {
            groups[label] = new int[sizes[label]];
            // sizes is reset here to serve as each group's fill position below.
            sizes[label] = 0;
        }
        for (int i = 0; i < count; i++) {
            int label = labels[i];
            if (label >= 0) {
                groups[label][sizes[label]++] = i;
            }
        }
        return groups;
    }
}
