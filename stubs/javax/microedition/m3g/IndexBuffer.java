/*
 * Stand-in for JSR 184 (M3G) javax.microedition.m3g.IndexBuffer: the abstract base of the index
 * buffers; holds nothing itself.
 */
package javax.microedition.m3g;

/**
 * Unlike M3G, this stub does not extend Object3D.
 */
public abstract class IndexBuffer {
    IndexBuffer() {
    }
}
