/*
 * Drives MGLView through MainActivity under Robolectric and checks each path into the engine by
 * the call lines that EngineLog collects. The paths covered are keyboard text input, the
 * renderer's surface and frame callbacks, multi-touch events, pause and resume, and visibility.
 * Each test clears ShadowLog just before the step it checks, so only that step's calls are
 * compared.
 */
package com.quanovia.myxoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MGLViewTest {

    @Test
    public void textInputReachesTheEngineWhileTheKeyboardIsShown() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        MEditText editText = activity.mView.getMEditText();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        MKeyboard.showKeyboard("abc");
        assertEquals("abc", editText.getText().toString());
        assertTrue(editText.hasFocus());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // The log is cleared after showKeyboard so that setting the default text is not counted;
        // only the append and the Done action remain.
        ShadowLog.clear();
        editText.append("d");
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The engine receives the whole text after the edit, abc plus d, followed by the finish
        // call from the Done key.
        assertEquals(List.of("updateInputTextNative(\"abcd\")", "finishInputTextNative()"), EngineLog.calls());

        MKeyboard.hideKeyboard();
        ShadowLog.clear();
        editText.append("e");
        // After hideKeyboard the listener is detached, so this edit reaches no native call.
        assertEquals(List.of(), EngineLog.calls());
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertTrue(activity.mView.hasFocus());

        // The empty default replaces the leftover abcde, and the new listener reports only x.
        MKeyboard.showKeyboard("");
        assertEquals("", editText.getText().toString());
        editText.append("x");
        assertEquals(List.of("updateInputTextNative(\"x\")"), EngineLog.calls());
    }

    @Test
    public void rendererHandsTheEngineTheSurfaceAndTheFrames() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The renderer is read from GLSurfaceView's private field, and its callbacks are then
        // called directly on the test thread with null GL objects.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(activity.mView, "mRenderer");
        ShadowLog.clear();

        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        // The second size change initialises the view again but does not repeat appInitNative.
        renderer.onSurfaceChanged(null, 480, 800);
        renderer.onDrawFrame(null);

        List<String> calls = EngineLog.calls();
        assertEquals(List.of("glViewInitNative(800, 480)", "appInitNative()", "glViewInitNative(480, 800)"),
                calls.subList(0, 3));
        String draw = calls.get(3);
        assertTrue(draw, draw.startsWith("glViewDrawNative("));
        // Index 17 falls just after "glViewDrawNative(", which is 16 letters plus the parenthesis,
        // so the text up to the closing parenthesis is the frame delta; it must be positive.
        assertTrue(draw, Double.parseDouble(draw.substring(17, draw.length() - 1)) > 0);
    }

    /**
     * Builds an event in which pointer i has id ids[i] and position xy[2i], xy[2i+1].
     */
    private static MotionEvent event(int action, int[] ids, float[] xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheEngineWithTheirIdsAndCoordinates() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View view = activity.mView;
        // ORed with ACTION_POINTER_DOWN, this gives action index 1, meaning the second pointer
        // went down.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        ShadowLog.clear();

        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, new int[] {0}, new float[] {10, 20}));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | second, new int[] {0, 1}, new float[] {10, 20, 30.5f, 40}));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, new int[] {0, 1}, new float[] {11, 21, 31, 41}));
        // With no index bits the action index is 0, so the pointer with id 0 ends at 11, 21.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP, new int[] {0, 1}, new float[] {11, 21, 31, 41}));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, new int[] {1}, new float[] {32, 42}));

        // Down and up carry only the acting pointer, while move and cancel carry every pointer as
        // id, x and y arrays.
        assertEquals(List.of("touchBeginNative(0, 10, 20)", "touchBeginNative(1, 30.5, 40)",
                "touchMoveNative([0, 1], [11, 31], [21, 41])", "touchEndNative(0, 11, 21)",
                "touchCancelNative([1], [32], [42])"), EngineLog.calls());
    }

    @Test
    public void pauseAndResumeReachTheEngine() {
        // setup() runs through resume, so the pause and resume after the clear each give exactly
        // one engine call.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLog.clear();
        controller.pause();
        controller.resume();
        assertEquals(List.of("appOnPauseNative()", "appOnResumeNative()"), EngineLog.calls());
    }

    @Test
    public void setGLViewVisibleHidesAndShowsTheView() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // false must make the view GONE, and true must make it VISIBLE again.
        MJniLib.setGLViewVisible(false);
        assertEquals(View.GONE, activity.mView.getVisibility());
        MJniLib.setGLViewVisible(true);
        assertEquals(View.VISIBLE, activity.mView.getVisibility());
    }
}
