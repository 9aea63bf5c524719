/*
 * Reports an uncaught exception and ends the process: uncaughtException logs it, shows a short
 * toast from a new thread, then sleeps 1.5 seconds and kills the process. The single shared
 * instance from getInstance needs init with a Context first, since the toast uses it.
 */
package com.tool;

import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.quabebex.p2pmaster.R;

import java.text.SimpleDateFormat;

public class CrashHandler extends Exception implements Thread.UncaughtExceptionHandler {
    String TAG = "CrashHandler";
    private static CrashHandler INSTANCE = new CrashHandler();
    private Context mContext;
    private static final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    private boolean handleException(Throwable ex) {
        Log.w(TAG,"handleException");
        // A null throwable skips the toast, but the caller still ends the process.
        if (ex == null) {
            return false;
        }

        ex.printStackTrace();
        new Thread(){
            public void run(){
                // Toast needs a Looper on its thread, and loop keeps this thread alive so the
                // toast can show.
                Looper.prepare();
                Toast.makeText(mContext, R.string.CRASH_NOTIFY,Toast.LENGTH_SHORT).show();
                Looper.loop();
            }
        }.start();
        saveCrashInfo2File(ex);

        return true;
    }

    /* Saving to a file is not implemented yet; only logs a note */
    private void saveCrashInfo2File(Throwable ex) {
        Log.w(TAG,"todo:save crash to log file");
    }

    public void init(Context context) {
        mContext = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.w(TAG, "uncaughtException");
        handleException(ex);
        try {
            // The pause lets the toast appear before the kill.
            Thread.sleep(1500);
            Process.killProcess(Process.myPid()); // kill current process
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
     }
}
