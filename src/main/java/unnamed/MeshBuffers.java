/*
 * Holds an M3G vertex buffer and its index buffer together as two public, mutable fields.
 */
package unnamed;

import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.VertexBuffer;

public final class MeshBuffers {
    public VertexBuffer vertices;
    public IndexBuffer indices;
}
