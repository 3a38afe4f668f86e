package org.cocos2dx.lib;

/** Stand-in for the cocos2d-x engine's helper. There is no GL thread here, so it runs the runnable at once. */
public class Cocos2dxHelper {
    public static void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
