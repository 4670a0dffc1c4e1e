/*
 * Puts a VPN password on the clipboard, opens the system VPN settings screen so the user can paste
 * it, and then puts the old clipboard text back. onCreate takes the password from the launching
 * intent. The first onResume copies it, opens settings and posts a ClearClip to run 30 seconds
 * later. Whichever comes first, the timer or the user returning to this activity, restores the
 * clipboard and finishes. mHandler doubles as the launched flag: while it is non-null the
 * clipboard holds the password.
 */
package com.ralreren.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

public class FiveVpn extends Activity {

    private static final String TAG = "FiveVpn";
    
    private Handler mHandler;
    
    private ClearClip mRunnable;
    
    private int mDelay;
    
    // A backup of the clipboard content before this application changed it
    private CharSequence mOldClipText;
    
    private String mPasswd;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved launched flag means settings were already opened before the activity was
        // recreated, so it closes instead of copying the password again.
        if ((savedInstanceState != null) && savedInstanceState.getBoolean("launched")) {
            finish();
        } else {
            mPasswd = getIntent().getStringExtra("password");
            // Seconds before the clipboard is restored; converted to milliseconds when the
            // runnable is posted.
            mDelay = 30;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A non-null handler means this resume is the return from the VPN settings screen.
        if (mHandler != null) {
            myFinish();
        } else {
            startVPN(mPasswd, mDelay);
        }
    }
    
    private void myFinish() {
        if (mHandler != null) {
            restoreClipBoard();            
        }
        finish();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Records whether the clipboard is currently borrowed, for onCreate to read after
        // recreation.
        state.putBoolean("launched", mHandler != null);
    }
    
    void startVPN(String passwd, int delay) {
        // Captured before the password overwrites the clipboard.
        mOldClipText = Util.getClipboardText(this);
        startVPN(this, passwd, delay, com.cyvatia.vpn.R.string.toast_copy);
        mHandler = new Handler();
        mRunnable = new ClearClip();
        // Scheduled whether or not the settings screen opened; a delay of 30 becomes 30000 ms.
        mHandler.postDelayed(mRunnable, delay * 1000L);
    }               

     /**
      * Returns true only when a settings activity was launched; the password is left on the
      * clipboard in every case.
      */
     static boolean startVPN(Context c, String passwd, int delay, int toastRes) {
        try {
            Util.setClipboardText(c, passwd);
            
            Intent i = new Intent("android.net.vpn.SETTINGS");
            List<ResolveInfo> res = c.getPackageManager().queryIntentActivities(i, 0);
            // make sure we use only the system provided activity; others are ignored.
            for (ResolveInfo r: res) {
                // Only the first resolved activity whose class starts with com.android.settings is
                // used, set as an explicit component so the intent reaches that activity alone.
                if (r.activityInfo.name.startsWith("com.android.settings")) {
                    i.setClassName(r.activityInfo.packageName, r.activityInfo.name);
                    c.startActivity(i);
                    Toast.makeText(c, toastRes, Toast.LENGTH_LONG).show();
                    return true;
                } else {
                    Log.d(TAG, String.format("Ignoring non-system VPN settings %s", r.activityInfo.name));
                }
                    
            }
        } catch  (ActivityNotFoundException e) {
        }
        return false;
    }
    

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 1) {
            AlertDialog.Builder b = new AlertDialog.Builder(FiveVpn.this);
            return b.create();
        }
        return super.onCreateDialog(id);
    }

    void restoreClipBoard() {
        if (mHandler != null) {
            ClipboardManager c = (ClipboardManager)getSystemService(Activity.CLIPBOARD_SERVICE);
            // Writes back the saved text, and nulling mHandler below makes later calls do nothing,
            // e.g. onDestroy after the timer already restored it.
            c.setText(mOldClipText);
            if (mRunnable != null) {
                mHandler.removeCallbacks(mRunnable);
            }
            mHandler = null;
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        restoreClipBoard();
    }

    class ClearClip implements Runnable {
        
        @Override
        public void run() {
            myFinish();
        }
    }
}
