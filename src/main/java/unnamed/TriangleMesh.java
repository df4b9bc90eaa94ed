/*
 * Holds a fixed-capacity M3G vertex buffer and strip index array for meshes of separate triangles
 * (type 0) or four-vertex strips (type 1). The mesh is filled block by block through append, or
 * overwritten through the setters. init sizes the strips and the position and texture arrays from
 * the capacity, and derives uvScale from the larger side of the render state's texture; normal and
 * color arrays are created on first use. Each write re-registers the changed VertexArray with the
 * VertexBuffer, and getMesh returns the MeshBuffers holding both.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class TriangleMesh extends BaseMesh {
    private MeshBuffers meshBuffers;
    private VertexArray positions;
    private VertexArray normals;
    private VertexArray colors;
    private VertexArray texCoords;
    private float uvScale = 1.0F;
    private int primitiveType;
    /**
     * vertexCount is the next free vertex; append fills from it up to vertexCapacity.
     */
    private int vertexCapacity;
    private int vertexCount;

    public TriangleMesh(int primitiveType, RenderState state, int capacity) {
        init(primitiveType, state, capacity);
    }

    public TriangleMesh(short[] positions, short[] normals, byte[] colors, short[] texCoords, int primitiveType, RenderState state) {
        // Capacity equals the given vertex count, so the arrays are filled exactly.
        init(primitiveType, state, positions.length / 3);
        append(positions, normals, colors, texCoords);
    }

    private void init(int primitiveType, RenderState state, int capacity) {
        this.primitiveType = primitiveType;
        renderState = state;
        Appearance appearance = null;
        int maxDim = 0;
        if ((appearance = (Appearance)super.renderState.getAppearance()) != null) {
            Texture2D texture;
            if ((texture = appearance.getTexture(0)) != null) {
                // The larger texture side sets the UV scale: a 128x64 texture gives uvScale 1/128,
                // so a texel coordinate of 128 maps to 1.0. Without a texture the scale stays 1.
                maxDim = Math.max(texture.getImage().getWidth(), texture.getImage().getHeight());
            }
        }

        if (maxDim > 0) {
            uvScale /= (float)maxDim;
        }

        vertexCapacity = capacity;
        meshBuffers = new MeshBuffers();
        meshBuffers.vertices = new VertexBuffer();
        int[] stripLengths = null;
        if (primitiveType == 0) {
            // A capacity of 10 with type 0 gives three strips of 3, covering 9 vertices; the
            // leftover vertex is not indexed.
            stripLengths = new int[vertexCapacity / 3];

            for(int i = 0; i < stripLengths.length; ++i) {
                stripLengths[i] = 3;
            }
        } else if (primitiveType == 1) {
            stripLengths = new int[vertexCapacity / 4];

            for(int i = 0; i < stripLengths.length; ++i) {
                stripLengths[i] = 4;
            }
        }

        // Implicit indices start at 0, so each strip uses the consecutive vertices right after the
        // previous strip.
        meshBuffers.indices = new TriangleStripArray(0, stripLengths);
        // Positions take three shorts per vertex and texture coordinates two.
        positions = new VertexArray(vertexCapacity, 3, 2);
        texCoords = new VertexArray(vertexCapacity, 2, 2);
    }

    public final int append(short[] positions, short[] normals, byte[] colors, short[] texCoords) {
        if (positions == null) {
            return -1;
        } else {
            int numVertices = positions.length / 3;
            // Returns -1 without writing anything when positions is null or the block would exceed
            // capacity.
            if (vertexCount + numVertices > vertexCapacity) {
                return -1;
            } else {
                this.positions.set(vertexCount, numVertices, positions);
                // Scale 1/256: a stored coordinate of 256 is 1.0 in model space.
                meshBuffers.vertices.setPositions(this.positions, 0.00390625F, null);
                int i;
                if (normals != null) {
                    if (this.normals == null) {
                        this.normals = new VertexArray(vertexCapacity, 3, 2);
                    }

                    // One normal per vertex is copied directly.
                    if (normals.length == numVertices * 3) {
                        this.normals.set(vertexCount, numVertices, normals);
                    }

                    // One normal per face is copied to each of that face's vertices. Type 0 with 6
                    // vertices (two triangles) passes 6 shorts, which expand to 18; type 1 passes
                    // three shorts per four vertices.
                    if (primitiveType == 0 && normals.length == numVertices || primitiveType == 1 && normals.length / 3 == numVertices / 4) {
                        int perFace = primitiveType == 0 ? 3 : 4;
                        short[] expandedNormals = new short[normals.length * perFace];

                        for(i = 0; i < expandedNormals.length; i += 3 * perFace) {
                            short nx = normals[i / perFace];
                            short ny = normals[i / perFace + 1];
                            short nz = normals[i / perFace + 2];
                            expandedNormals[i] = nx;
                            expandedNormals[i + 1] = ny;
                            expandedNormals[i + 2] = nz;
                            expandedNormals[i + 3] = nx;
                            expandedNormals[i + 4] = ny;
                            expandedNormals[i + 5] = nz;
                            expandedNormals[i + 6] = nx;
                            expandedNormals[i + 7] = ny;
                            expandedNormals[i + 8] = nz;
                            if (perFace == 4) {
                                expandedNormals[i + 9] = nx;
                                expandedNormals[i + 10] = ny;
                                expandedNormals[i + 11] = nz;
                            }
                        }

                        this.normals.set(vertexCount, numVertices, expandedNormals);
                    }

                    meshBuffers.vertices.setNormals(this.normals);
                }

                // Colors are accepted only at four bytes per vertex: positions.length is 3n, so
                // the test reads 3 * colors.length == 12n.
                if (colors != null && colors.length * 3 == positions.length << 2) {
                    if (this.colors == null) {
                        this.colors = new VertexArray(vertexCapacity, 4, 1);
                    }

                    this.colors.set(vertexCount, numVertices, colors);
                    meshBuffers.vertices.setColors(this.colors);
                }

                // Texture coordinates need exactly two shorts per vertex and are skipped
                // otherwise.
                if (texCoords != null && texCoords.length / 2 == numVertices) {
                    this.texCoords.set(vertexCount, numVertices, texCoords);
                    meshBuffers.vertices.setTexCoords(0, this.texCoords, uvScale, null);
                }

                // Returns the first index of the new block; with 6 vertices stored, appending 3
                // returns 6 and leaves vertexCount at 9.
                vertexCount += numVertices;
                return vertexCount - numVertices;
            }
        }
    }

    public final void setPositionsAt(int index, short[] positions) {
        // Overwrites from index onward without checking or changing vertexCount.
        this.positions.set(index, positions.length / 3, positions);
        meshBuffers.vertices.setPositions(this.positions, 0.00390625F, null);
    }

    public final void setTexCoordsAt(int index, short[] texCoords) {
        this.texCoords.set(index, texCoords.length / 2, texCoords);
        meshBuffers.vertices.setTexCoords(0, this.texCoords, uvScale, null);
    }

    public final Object getMesh() {
        return meshBuffers;
    }

    public final void setPositions(short[] positions) {
        // Writes from vertex 0. Arrays longer than the capacity are ignored, and shorter ones
        // leave the later vertices as they were.
        if (positions.length > vertexCapacity * 3) {
            return;
        }

        this.positions.set(0, positions.length / 3, positions);
        meshBuffers.vertices.setPositions(this.positions, 0.00390625F, null);
    }

    public final void setTexCoords(short[] texCoords) {
        this.texCoords.set(0, texCoords.length / 2, texCoords);
        meshBuffers.vertices.setTexCoords(0, this.texCoords, uvScale, null);
    }

    public final void setColors(byte[] colors) {
        if (colors == null) {
            return;
        }

        if (this.colors == null) {
            this.colors = new VertexArray(vertexCapacity, 4, 1);
        }

        // A full array of four bytes per vertex replaces the per-vertex colors, while a single
        // 4-byte color sets the buffer's default color instead. With a capacity of 1 both tests
        // match, and the per-vertex branch is taken.
        if (colors.length == vertexCapacity << 2) {
            this.colors.set(0, colors.length / 4, colors);
            meshBuffers.vertices.setColors(this.colors);
        } else if (colors.length == 4) {
            // RGBA bytes packed as ARGB
            int binaryColor = (colors[3] & 0xFF) << 24 | (colors[0] & 0xFF) << 16 | (colors[1] & 0xFF) << 8 | colors[2] & 0xFF;
            // For example, bytes 255, 0, 0, 128 give 0x80FF0000.
            meshBuffers.vertices.setDefaultColor(binaryColor);
        }
    }

    public final void setDefaultColor(int color) {
        meshBuffers.vertices.setDefaultColor(color);
    }
}
