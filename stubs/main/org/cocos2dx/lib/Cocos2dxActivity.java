/*
 * Stand-in for the cocos2d-x engine's activity (the engine is not part of this project): it
 * loads no native library. onCreate makes it the context that getContext() hands out and shows a
 * FrameLayout holding a plain view in the GL surface's place; runOnGLThread runs tasks on one GL
 * thread of its own, apart from the UI thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {

    private static Context sContext = null;
    private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "GLThread"));

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        FrameLayout frame = new FrameLayout(this);
        View surface = new View(this);
        surface.setBackgroundColor(Color.rgb(32, 48, 96));
        frame.addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(frame);
    }

    public void runOnGLThread(Runnable runnable) {
        sGLThread.execute(runnable);
    }
}
