package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: Android's part is Robolectric, which launches AppActivity; the scripts'
 * part is a file of calls, one a line, tab-separated: the class as the bridge names it, the
 * method, then its string arguments (lines starting with # are skipped). Each call is invoked as
 * the engine's bridge would; then the main looper and the GL thread finish, and what the call
 * returned, each script that reached evalString and each activity that the app started are
 * printed. Run: mvn -q test-compile exec:exec@start -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.calls", args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        int scriptsShown = settleAndPrint(activity, 0);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.calls")))) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\t", -1);
            Object[] arguments = Arrays.copyOfRange(words, 2, words.length);
            System.out.println("> " + String.join(" ", words));
            Method method = Arrays.stream(Class.forName(words[0].replace('/', '.')).getMethods())
                    .filter(m -> m.getName().equals(words[1]) && m.getParameterCount() == arguments.length)
                    .findFirst()
                    .orElseThrow(() -> new NoSuchMethodException(line));
            Object returned = method.invoke(null, arguments);
            if (method.getReturnType() != void.class) {
                System.out.println("returned: " + returned);
            }
            scriptsShown = settleAndPrint(activity, scriptsShown);
        }
    }

    /** Settles, then prints the scripts and the started activities that the last call brought. */
    private static int settleAndPrint(AppActivity activity, int scriptsShown) throws InterruptedException {
        settle(activity);
        List<String> scripts = scripts();
        for (String script : scripts.subList(scriptsShown, scripts.size())) {
            System.out.println("script: " + script);
        }
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("started activity: " + started.toUri(0));
        }
        return scripts.size();
    }

    /** Lets the main looper and the GL thread finish what they were handed. */
    static void settle(AppActivity activity) throws InterruptedException {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch glDone = new CountDownLatch(1);
            activity.runOnGLThread(glDone::countDown);
            glDone.await(10, TimeUnit.SECONDS);
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Every script that reached evalString, in order. */
    static List<String> scripts() {
        return ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.class.getSimpleName()).stream()
                .map(item -> item.msg)
                .collect(Collectors.toList());
    }
}
