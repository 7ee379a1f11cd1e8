// Stand-in for blaze3d's PoseStack: a stack of transforms that renderers push and pop.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.add(new Pose());
    }

    public void pushPose() {
        poses.addLast(new Pose());
    }

    public void popPose() {
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    /** True when only the base entry is left. */
    public boolean clear() {
        return poses.size() == 1;
    }

    public static final class Pose {
    }
}
