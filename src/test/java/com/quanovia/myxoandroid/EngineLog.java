package com.quanovia.myxoandroid;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/**
 * What reached the engine: the engine stand-in logs each call under the tag MYXOJNILib.
 */
final class EngineLog {

    /** The messages logged under a tag; the app's own tag is MYXO. */
    static List<String> messages(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    static List<String> calls() {
        return messages("MYXOJNILib");
    }

    /** Waits at most ten seconds for a call that other threads make. */
    static void await(String call) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (calls().contains(call)) {
                return;
            }
            Thread.sleep(20);
        }
        fail("the engine did not get " + call + ", only " + calls());
    }
}
