/*
 * Hosts the game. It builds a fullscreen layout with an edit text for keyboard input beneath a GL
 * view, then initializes the JNI bridges, billing and game services. The static mMainAct and its
 * fair mMainThreadLock let other classes, such as the network threads, reach this activity and
 * serialize their callbacks. Lifecycle events are passed to the GL view and native side, and on
 * systems before Honeycomb pausing ends the process. Back opens an exit dialog, and activity
 * results go first to billing, then to game-center sign-in.
 */
package com.quanovia.myxoandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.zenlemex.gsw.R;

import java.util.concurrent.locks.ReentrantLock;

public class MainActivity extends Activity {
    private static String TAG = "MYXO";
    public MGLView mView = null;
    protected RelativeLayout mLayout = null;
    
    /**
     * Set in onCreate, and null until then; other classes use it to reach the activity and its
     * lock.
     */
    public static MainActivity mMainAct = null;
    /**
     * A fair lock: waiting threads acquire it in arrival order.
     */
    public final ReentrantLock  mMainThreadLock = new ReentrantLock(true);
    
    /**
     * Chosen in onCreate by SDK level; when false, onPause ends the process.
     */
    public boolean mIsPreserveOpenGLContentOnPause;
    public boolean mIsCookTime = false;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mMainAct = this;
        
        // Window flags and the no-title feature are set before setContentView, since
        // requestWindowFeature must come before content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 不显示程序的标题栏  
                
        setContentView(R.layout.activity_main);
       
        this.mLayout = findViewById(R.id.mainLayout);
        
        // Built with the application context rather than the activity.
        this.mView = new MGLView(getApplication());
        
        // Edit text used for keyboard input
        MEditText edittext = new MEditText(this);
        LayoutParams edittext_layout_params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        edittext_layout_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        edittext_layout_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        edittext.setLayoutParams(edittext_layout_params);
        
        this.mView.setMyxoEditText(edittext);
        this.mLayout.addView(edittext);
        
        
        // Added after the edit text, so the GL view is drawn over it in the RelativeLayout.
        this.mLayout.addView(this.mView);
       
        
		
        // Set up jni bridge between C++ and Java
        MJniLib.init(this);
        MNetworkConnection.init(this);
        MKeyboard.init(this);
        MPurchase.init(this);

        // GameCenter
        MGameCenter gc=new MGameCenter();
        gc.init(this);

        createShortcut();


        Log.d(TAG, "VERSION:"+Build.VERSION.SDK_INT);
        // Preserving the EGL context on pause is available from API 11 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)  
        {  
            Log.d(TAG, "Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB");  

            mView.setPreserveEGLContextOnPause(true);  
            mIsPreserveOpenGLContentOnPause = true;
            
            
        }else {
            mIsPreserveOpenGLContentOnPause = false;
        }
        
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	
    @Override
    protected void onPause () 
    {
        super.onPause();

        this.mView.onPause();

        // Without a preserved context, pausing tells native code the app is ending, then finishes
        // and exits the process.
        if(!mIsPreserveOpenGLContentOnPause){
            MJniLib.appWillTerminateNative();
            finish();
            System.exit(0);
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        this.mView.onResume();
    }
    
    @Override
    public void onDestroy(){
        Log.d(TAG, "MainActivity::onDestroy()");
        super.onDestroy();
        MJniLib.appWillTerminateNative();

        MPurchase.releaseGooglePlayPurchase();
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        
        if (keyCode == KeyEvent.KEYCODE_BACK)  
        {  
                // Back only shows the dialog. OK tells native code the app is ending, finishes
                // through mMainAct and exits; Cancel does nothing.
                Dialog exitDialog=new AlertDialog.Builder(this)  
                        .setTitle(MJniLib.getAppName())
                        // 设置图标  
                        .setIcon(R.drawable.ic_launcher)

                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MJniLib.appWillTerminateNative();
                                mMainAct.finish();
                                System.exit(0);
                                
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                
                            }
                        })
                        .create();// 创建对话框  
                exitDialog.show();// 显示对话框  
               
        }  
          
        // Every key, Back included, returns false, so no key event is reported as consumed.
        return false;  
    }
    
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Let MPurchase handle billing results first
        if (!MPurchase.handleActivityResult(requestCode, responseCode, intent)) {
            super.onActivityResult(requestCode, responseCode, intent);
        }

        // Sign-in success connects game services; any other response goes to the failure handler
        // with both codes.
        if(requestCode == MGameCenter.RC_SIGN_IN)
        {
            if (responseCode == Activity.RESULT_OK)
            {
                MGameCenter.sGameCenter.connectGameServices();
            }
            else
            {
                MGameCenter.sGameCenter.connectGameServicesFailed(requestCode, responseCode);
            }
        }
        
        else if(requestCode == 0x0101){
            Log.d(TAG, "MainActivity::onActivityResult()\tWX");
            
        }

    }
    
    
    
    
    private void createShortcut(){
        
        // The stored flag means the shortcut broadcasts run only while it is unset.
        boolean hasShortcut = MJniLib.getBoolForKey("MYXO_CONFIG_ICON_SHORTCUT", false);
        
        if(!hasShortcut){
            
            Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

            //设置快捷方式的标题
            add.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));

            // Asks the launcher not to add a second shortcut with the same name.
            add.putExtra("duplicate", false);//不允许重复创建
             
            //启动应用的意图
            Intent launchIntent =   new Intent(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName mainComponent = new ComponentName(getPackageName(),"com.quanovia.myxoandroid.MainActivity");
            launchIntent.setComponent(mainComponent);

            add.putExtra(Intent.EXTRA_SHORTCUT_INTENT,launchIntent);

            //设置快捷方式的图标
            Parcelable iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
            add.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,iconRes);

            //发送广播(安装快捷图标)
            sendBroadcast(add);


          //2删除快捷
            Intent intent = new Intent(
                                       "com.android.launcher.action.UNINSTALL_SHORTCUT");

            // 快捷方式名称
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.app_name));

            // The uninstall broadcast names the same title and component as the install one, with
            // an intent that carries no action or category.
            Intent comp = new Intent().setComponent(new ComponentName(getPackageName(),"com.quanovia.myxoandroid.MainActivity"));
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, comp);

            // 发送广播
            sendBroadcast(intent);

            
            
            // Set after both broadcasts, so later launches skip them.
            MJniLib.setBoolForKey("MYXO_CONFIG_ICON_SHORTCUT", true);
        }
    }
    
}
