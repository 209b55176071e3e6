/*
 * Feeds a native engine from a GLSurfaceView. Every pause, resume, touch and renderer callback
 * here takes MainActivity's mMainThreadLock, makes one MJniLib native call and releases the lock,
 * so the UI thread and the renderer thread do not enter the engine at the same time through these
 * paths. The constructor records the view as the static instance and installs a private renderer.
 * That renderer initialises the engine on the first surface size and passes the seconds between
 * frames. Text entry uses a separate MEditText, which must be set with setMyxoEditText before
 * initialTextInput; initialTextInput and closeTextInput attach and detach one listener.
 */
package com.quanovia.myxoandroid;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL view of the engine: hands it the surface, the frames, the touches and the text input. The
 * engine runs while MainActivity.mMainThreadLock is held.
 */
public class MGLView extends GLSurfaceView {
    /**
     * Holds the most recently constructed view; getInstance returns null until a view has been
     * built.
     */
    private static MGLView sInstance;
    private MEditText mEditText;
    private MTextInputListener mTextInputListener;

    public MGLView(Context context) {
        super(context);
        sInstance = this;
        this.setFocusableInTouchMode(true);
        this.setRenderer(new MRenderer());
    }

    public static MGLView getInstance() {
        return sInstance;
    }

    public void setMyxoEditText(MEditText editText) {
        this.mEditText = editText;
    }

    public MEditText getMEditText() {
        return this.mEditText;
    }

    /**
     * The lock is read from MainActivity.mMainAct on each call, so the activity must exist before
     * any callback below runs.
     */
    private static ReentrantLock engineLock() {
        return MainActivity.mMainAct.mMainThreadLock;
    }

    /**
     * Shows the default text in the edit text, watches it and opens the soft keyboard.
     */
    public void initialTextInput(String defaultText) {
        this.mEditText.setText(defaultText);
        // Puts the cursor after the last character, for example at 3 for "abc", so typing appends
        // to the default text.
        this.mEditText.setSelection(defaultText.length());
        // Each call builds a new listener, and closeTextInput detaches only the one stored here,
        // so calls are expected to alternate with closeTextInput.
        this.mTextInputListener = new MTextInputListener(this);
        this.mTextInputListener.setOriginText(defaultText);
        this.mEditText.addTextChangedListener(this.mTextInputListener);
        this.mEditText.setOnEditorActionListener(this.mTextInputListener);
        this.mEditText.requestFocus();
        this.inputMethodManager().showSoftInput(this.mEditText, 0);
    }

    /**
     * Stops watching the edit text, closes the soft keyboard and gives the focus back to this view.
     */
    public void closeTextInput() {
        // Detaching the listener is what stops later edits in the field from reaching the engine.
        this.mEditText.removeTextChangedListener(this.mTextInputListener);
        this.mEditText.setOnEditorActionListener(null);
        this.mTextInputListener = null;
        this.inputMethodManager().hideSoftInputFromWindow(this.mEditText.getWindowToken(), 0);
        // Takes focus back from the edit text so this view receives input again once the keyboard
        // is gone.
        this.requestFocus();
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onPause() {
        // The GLSurfaceView pause runs first and pauses its render thread; the engine is told
        // afterwards, under the lock.
        super.onPause();
        engineLock().lock();
        MJniLib.appOnPauseNative();
        engineLock().unlock();
    }

    @Override
    public void onResume() {
        super.onResume();
        engineLock().lock();
        MJniLib.appOnResumeNative();
        engineLock().unlock();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every pointer is copied by pointer index before the lock is taken, so the arrays passed
        // to the engine are ordered by index, not by id.
        final int count = event.getPointerCount();
        final int[] ids = new int[count];
        final float[] xs = new float[count];
        final float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            ids[i] = event.getPointerId(i);
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }
        // For down and up actions this is the pointer that changed; for example, a second finger
        // going down gives index 1, so the engine receives ids[1], xs[1] and ys[1].
        final int index = event.getActionIndex();

        engineLock().lock();
        // Down and up pass only the changed pointer, while move and cancel pass all pointers as
        // parallel arrays. Other actions make no native call but still return true.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                MJniLib.touchBeginNative(ids[index], xs[index], ys[index]);
                break;
            case MotionEvent.ACTION_MOVE:
                MJniLib.touchMoveNative(ids, xs, ys);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                MJniLib.touchEndNative(ids[index], xs[index], ys[index]);
                break;
            case MotionEvent.ACTION_CANCEL:
                MJniLib.touchCancelNative(ids, xs, ys);
                break;
        }
        engineLock().unlock();
        // Returning true claims the gesture, so the later move and up events keep arriving here.
        return true;
    }

    private static class MRenderer implements GLSurfaceView.Renderer {
        /**
         * This flag belongs to the renderer, so each size change calls glViewInitNative again but
         * appInitNative runs only once.
         */
        private boolean mAppInitialized = false;
        private long mLastFrameNanos;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Restarts the frame clock for each new surface so the first delta excludes the time
            // spent without a surface.
            this.mLastFrameNanos = System.nanoTime();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            engineLock().lock();
            MJniLib.glViewInitNative(width, height);
            if (!this.mAppInitialized) {
                this.mAppInitialized = true;
                MJniLib.appInitNative();
            }
            engineLock().unlock();
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            final long now = System.nanoTime();
            // Converts nanoseconds to seconds; for example, 16,666,667 ns gives about 0.0167.
            final double delta = (now - this.mLastFrameNanos) / 1000000000.0;
            this.mLastFrameNanos = now;
            // The timestamp is taken before waiting on the lock, so any wait is counted in the
            // next frame's delta.
            engineLock().lock();
            MJniLib.glViewDrawNative(delta);
            engineLock().unlock();
        }
    }
}
