package app.actor.scene;

/**
 * The arrays of a lit mesh, handed over to a new Model. Model keeps its arrays to its own package,
 * so the model decoder (app.scene.ModelBuilder) fills one of these and calls toModel; the arrays
 * are taken over, not copied.
 */
public final class LitMesh {

    public int vertexCount;
    public int[] vertexX;
    public int[] vertexY;
    public int[] vertexZ;
    public int faceCount;
    public int[] faceVertexA;
    public int[] faceVertexB;
    public int[] faceVertexC;
    /**
     * Lit HSL colours per corner; faceColorC -1 marks a flat face drawn with faceColor alone. A
     * textured face holds lightness values (0 to 127) instead of colours.
     */
    public int[] faceColor;
    public int[] faceColorB;
    public int[] faceColorC;
    /** Null when every face has defaultPriority. */
    public byte[] facePriority;
    public byte defaultPriority;
    /** Null when every face is opaque. */
    public byte[] faceAlpha;
    /** Null when no face is textured; -1 for an untextured face. */
    public short[] faceTexture;
    /** Null or -1 when a textured face maps its texture over its own corners. */
    public byte[] faceTextureMap;
    public int textureCount;
    /**
     * A faceTextureMap entry other than -1 picks one of these textureCount mappings.
     */
    public int[] textureVertexA;
    public int[] textureVertexB;
    public int[] textureVertexC;
    /** Vertex and face indices by animation label, or null. */
    public int[][] vertexGroups;
    public int[][] faceGroups;
    /**
     * Per vertex, the bones of a skeleton's curve track it follows and their weights out of 255,
     * or null; Model keeps them as faceTextureCoords and faceTextureWeights.
     */
    public int[][] vertexBones;
    public int[][] vertexBoneWeights;
    public int[] vertexNormalX;
    public int[] vertexNormalY;
    public int[] vertexNormalZ;

    /**
     * Nothing is checked here. Null arrays stay null in the model, and the counts are taken as
     * given, so they must match the lengths of the arrays.
     */
    public Model toModel() {
        // The new Model shares every array with this mesh, so later writes through this mesh show
        // in the model; fill a fresh LitMesh for each model.
        Model model = new Model();
        model.vertexCount = vertexCount;
        model.vertexX = vertexX;
        model.vertexY = vertexY;
        model.vertexZ = vertexZ;
        model.faceCount = faceCount;
        model.faceVertexA = faceVertexA;
        model.faceVertexB = faceVertexB;
        model.faceVertexC = faceVertexC;
        model.faceColor = faceColor;
        model.faceColorB = faceColorB;
        model.faceColorC = faceColorC;
        model.facePriority = facePriority;
        model.defaultPriority = defaultPriority;
        model.faceAlpha = faceAlpha;
        model.faceTexture = faceTexture;
        model.faceTextureMap = faceTextureMap;
        model.textureCount = textureCount;
        model.textureVertexA = textureVertexA;
        model.textureVertexB = textureVertexB;
        model.textureVertexC = textureVertexC;
        model.vertexGroups = vertexGroups;
        model.faceGroups = faceGroups;
        model.faceTextureCoords = vertexBones;
        model.faceTextureWeights = vertexBoneWeights;
        model.vertexNormalX = vertexNormalX;
        model.vertexNormalY = vertexNormalY;
        model.vertexNormalZ = vertexNormalZ;
        return model;
    }
}
