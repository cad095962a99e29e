/*
 * Keeps the driver's logo floating over other apps as a WindowManager overlay for as long as this
 * unbound service lives. Tapping the logo opens OnMyWayActivity, and destroying the service
 * removes the view.
 */
package com.solsarix.driver;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class ChatHeadService extends Service {

    private WindowManager windowManager;
    private ImageView chatHead;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        chatHead = new ImageView(this);
        chatHead.setImageResource(R.mipmap.logo);
        // A service has no activity task, so the started activity needs FLAG_ACTIVITY_NEW_TASK.
        chatHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityManager am = ( ActivityManager ) ChatHeadService.this.getApplicationContext().getSystemService( Context.ACTIVITY_SERVICE );
                try {

                    Intent i= new Intent(ChatHeadService.this,OnMyWayActivity.class);

                    Intent it=getPackageManager().getLaunchIntentForPackage("com.taxi.driver");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    Log.d("teid",":");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The overlay wraps the image size, uses the TYPE_PHONE window type, and is not focusable,
        // so key input stays with the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Pins the logo to the left edge. The y value shifts it 200 pixels from the position that
        // gravity gives.
        params.gravity = Gravity.LEFT | Gravity.CENTER;
        params.x = 0;
        params.y = 200;


        windowManager.addView(chatHead, params);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view is removed only if onCreate created it.
        if (chatHead != null) {
            windowManager.removeView(chatHead);
        }
    }
}
