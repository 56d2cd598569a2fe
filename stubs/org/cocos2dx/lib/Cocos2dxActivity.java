// Stand-in for the Cocos2d-x engine's activity, which no registry here serves: no GL view and no
// script engine, only a GL thread that runs what is handed to it later and in order.
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {

    private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    public void runOnGLThread(final Runnable runnable) {
        GL_THREAD.execute(runnable);
    }
}
