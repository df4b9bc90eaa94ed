package unnamed;

/**
 * A batch of camera-facing quads, 4 vertices each (bottom-left,
 * bottom-right, top-left, top-right), kept in one mesh and drawn with
 * one call. A quad's id is the index of its first vertex.
 */
public final class Cursor {

    private final BaseMesh mesh;

    /** Identity: the quads are placed in world coordinates. */
    private final Matrix4 matrix = new Matrix4();

    /** Number of quads added so far. */
    private int count;

    /** Scratch copy of the camera matrix. */
    private final float[] cameraMatrix = new float[16];

    /** Scratch corner positions of one quad. */
    private final short[] corners = new short[12];

    /** A quad collapsed to a point. */
    private final short[] hidden = new short[12];

    /**
     * @param type     unused
     * @param state    render state of the batch
     * @param capacity number of vertices (4 per quad)
     */
    public Cursor(byte type, RenderState state, int capacity) {
        mesh = ParticleFactory.newBuffer(1, state, capacity);
    }

    /**
     * Appends one quad (12 position shorts, 8 uv shorts or null);
     * returns its id, or -1 when the batch is full.
     */
    public final int addSprite(short[] corners, short[] uvs) {
        int id = mesh.append(corners, null, null, uvs);
        if (id >= 0) {
            ++count;
        }
        return id;
    }

    /**
     * Places a quad centred at position (world units), facing the
     * camera, reaching width to each side and height up and down (half
     * sizes: a ball passes its radius); sets its uvs when given.
     */
    public final void draw(int id, SceneNode camera, float width, float height, float[] position, short[] uvs, float[] unused) {
        camera.getCamera().transform.getMatrix(cameraMatrix);
        // Camera right and up: the first and second columns.
        float rx = cameraMatrix[0] * width;
        float ry = cameraMatrix[4] * width;
        float rz = cameraMatrix[8] * width;
        float ux = cameraMatrix[1] * height;
        float uy = cameraMatrix[5] * height;
        float uz = cameraMatrix[9] * height;
        float x = position[0];
        float y = position[1];
        float z = position[2];
        setCorner(0, x - rx - ux, y - ry - uy, z - rz - uz);
        setCorner(1, x + rx - ux, y + ry - uy, z + rz - uz);
        setCorner(2, x - rx + ux, y - ry + uy, z - rz + uz);
        setCorner(3, x + rx + ux, y + ry + uy, z + rz + uz);
        mesh.setPositionsAt(id, corners);
        if (uvs != null) {
            mesh.setTexCoordsAt(id, uvs);
        }
    }

    private void setCorner(int corner, float x, float y, float z) {
        corners[corner * 3] = ParticleFactory.toFixed(x);
        corners[corner * 3 + 1] = ParticleFactory.toFixed(y);
        corners[corner * 3 + 2] = ParticleFactory.toFixed(z);
    }

    /** Collapses a quad so nothing is drawn. */
    public final void hide(int id) {
        mesh.setPositionsAt(id, hidden);
    }

    /** Renders the whole batch. */
    public final void draw(Renderer3D renderer) {
        renderer.renderScene(mesh, matrix);
    }

    /** Sets the corners and uvs of the first quad, adding it if needed. */
    public final void setGeometry(short[] corners, short[] uvs) {
        if (count == 0) {
            addSprite(corners, uvs);
            return;
        }
        mesh.setPositionsAt(0, corners);
        if (uvs != null) {
            mesh.setTexCoordsAt(0, uvs);
        }
    }

    /** Sets the colour of the batch (ARGB). */
    public final void setColor(int argb) {
        mesh.setDefaultColor(argb);
    }
}
