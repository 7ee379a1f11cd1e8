// Stand-in for blaze3d's GlUtil: there is no GPU; names the stand-in renderer.
package com.mojang.blaze3d.platform;

public final class GlUtil {
    private GlUtil() {
    }

    public static String getRenderer() {
        return "stand-in renderer (no GPU)";
    }
}
