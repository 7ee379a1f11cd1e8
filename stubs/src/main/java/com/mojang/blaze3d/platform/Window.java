// Stand-in for blaze3d's Window: a size, with nothing shown.
package com.mojang.blaze3d.platform;

public record Window(int getWidth, int getHeight) {
}
