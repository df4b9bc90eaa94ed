/*
 * Builds one M3G Appearance from integer codes: an optional RGBA texture on unit 0 loaded from an
 * image path, texture blending, framebuffer compositing, culling and shading, with perspective
 * correction switched on. The constructor routes texture and compositing setup through the public
 * setters, which later calls can use to change the same Appearance in place. getAppearance hands
 * the Appearance out as an Object.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

public final class TexturedState extends RenderState {
    private Appearance appearance;
    private int textureMode;
    private int compositeMode;

    public TexturedState(int shading, String texturePath, int textureMode, int compositeMode, int cullMode) {
        this.appearance = new Appearance();
        if (texturePath != null) {
            try {
                // A failed load is printed and leaves the appearance untextured; compositing and
                // polygon mode are still set afterwards.
                Image ti = Image.createImage(texturePath);
                Image2D imageData = new Image2D(Image2D.RGBA, ti);
                Texture2D tt2d = new Texture2D(imageData);
                this.appearance.setTexture(0, tt2d);
                this.setTextureMode(textureMode);
            } catch (Exception e) {
                System.out.println("Failed to create texture. Error: " + e);
                e.printStackTrace();
            }
        }

        this.setCompositeMode(compositeMode);
        PolygonMode pm = new PolygonMode();
        pm.setPerspectiveCorrectionEnable(true);
        // Codes 0, 1 and 2 select CULL_BACK, CULL_FRONT and CULL_NONE; any other code keeps the
        // PolygonMode default.
        if (cullMode == 0) {
            pm.setCulling(160);
        } else if (cullMode == 1) {
            pm.setCulling(161);
        } else if (cullMode == 2) {
            pm.setCulling(162);
        }

        // 1 selects SHADE_SMOOTH, and every other value selects SHADE_FLAT.
        if (shading == 1) {
            pm.setShading(165);
        } else {
            pm.setShading(164);
        }

        this.appearance.setPolygonMode(pm);
    }

    public final Object getAppearance() {
        return this.appearance;
    }

    public final int getTextureMode() {
        return this.textureMode;
    }

    /**
     * Needs a texture on unit 0, otherwise tex is null. Codes 0 to 3 select REPLACE, BLEND, ADD
     * and MODULATE; other codes only update the stored mode.
     */
    public final void setTextureMode(int mode) {
        Texture2D tex = this.appearance.getTexture(0);
        this.textureMode = mode;
        switch(mode) {
            case 0:
                tex.setBlending(228);
                break;
            case 1:
                tex.setBlending(225);
                break;
            case 2:
                tex.setBlending(224);
                break;
            case 3:
                tex.setBlending(227);
        }

        // Clamps both coordinates and uses base-level, nearest-texel filtering; both settings are
        // reapplied on every mode change.
        tex.setWrapping(240, 240);
        tex.setFiltering(208, 210);
    }

    public final int getCompositeMode() {
        return this.compositeMode;
    }

    public final void setCompositeMode(int mode) {
        this.compositeMode = mode;
        CompositingMode cm;
        // Reuses an existing CompositingMode, so repeated calls change only its blending and keep
        // its other settings.
        if ((cm = this.appearance.getCompositingMode()) == null) {
            cm = new CompositingMode();
            this.appearance.setCompositingMode(cm);
        }

        // Codes 0 to 4 select REPLACE, ALPHA, ALPHA_ADD, MODULATE and MODULATE_X2; other codes
        // leave blending as it was.
        switch(mode) {
            case 0:
                cm.setBlending(68);
                break;
            case 1:
                cm.setBlending(64);
                break;
            case 2:
                cm.setBlending(65);
                break;
            case 3:
                cm.setBlending(66);
                break;
            case 4:
                cm.setBlending(67);
        }

    }

    /**
     * Same code mapping as the constructor; other codes leave culling unchanged.
     */
    public final void setCullMode(int mode) {
        if (mode == 0) {
            this.appearance.getPolygonMode().setCulling(160);
        } else if (mode == 1) {
            this.appearance.getPolygonMode().setCulling(161);
        } else if (mode == 2) {
            this.appearance.getPolygonMode().setCulling(162);
        }
    }
}
