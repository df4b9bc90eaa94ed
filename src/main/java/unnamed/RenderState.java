/*
 * Declares abstract access to an appearance object, read-write integer texture and composite
 * modes, and a set-only cull mode.
 */
package unnamed;

public abstract class RenderState {
    public abstract Object getAppearance();

    public abstract int getTextureMode();

    public abstract void setTextureMode(int mode);

    public abstract int getCompositeMode();

    public abstract void setCompositeMode(int mode);

    public abstract void setCullMode(int mode);
}
