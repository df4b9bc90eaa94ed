package unnamed;

/**
 * Base of the meshes Renderer3D draws: a render state and the M3G
 * geometry, with the vertex calls the game makes on a batch.
 */
public abstract class BaseMesh {

    /** Appearance the mesh is drawn with. */
    protected RenderState renderState;

    public final RenderState getRenderState() {
        return renderState;
    }

    /** Returns the MeshBuffers (vertex buffer and strips). */
    public abstract Object getMesh();

    /** Appends vertices; returns the index of the first one, or -1 when full. */
    public abstract int append(short[] positions, short[] normals, byte[] colors, short[] texCoords);

    /** Overwrites positions from vertex 0. */
    public abstract void setPositions(short[] positions);

    /** Overwrites positions from the given vertex. */
    public abstract void setPositionsAt(int index, short[] positions);

    /** Overwrites texture coordinates from the given vertex. */
    public abstract void setTexCoordsAt(int index, short[] texCoords);

    /** Sets the colour used when the mesh has no vertex colours. */
    public abstract void setDefaultColor(int color);
}
