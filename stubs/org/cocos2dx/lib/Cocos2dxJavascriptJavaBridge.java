// Stand-in for the Cocos2d-x engine's script bridge: it runs no JavaScript and only records each
// script it is handed through android.util.Log, under this class's simple name as the tag.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String value) {
        Log.i(Cocos2dxJavascriptJavaBridge.class.getSimpleName(), value);
    }
}
