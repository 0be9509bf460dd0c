/*
 * Plays a scanning animation on a transparent SurfaceView layered over the layout, then opens
 * Result and finishes. A runnable on the main-thread handler draws one frame every 50 ms for 100
 * frames, so the scan lasts at least five seconds. Each frame cross-fades between the stored photo
 * paths by stepping alpha and moves a scan line image up and down. The frame counter, alpha, image
 * index and line position are fields that carry over from frame to frame, and onDestroy removes
 * the pending runnable.
 */
package com.weldetec.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.weldetec.util.Util;
import com.umeng.analytics.MobclickAgent;

public class SaoMiao extends Activity
{
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    Handler handler = new Handler();
    /**
     * Frames drawn so far and the frame count that ends the scan.
     */
    int saomiaojish = 0, saomiaozong = 100;
    String[] imgStrings;
    int ph, pw;
    int img_jiaoti;
    /**
     * Direction of the scan line, 0 moving down and 1 moving up, and its top y in px.
     */
    int saomiao_flag = 0, saomiao_y = 100;
    float needle_jiao = 0;
    int alpha=255;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // With a second photo path the two photos alternate; otherwise img_jiaoti % 1 always
        // selects the single photo, so it only pulses.
        if (!Util.fqxhepic.equals(""))
        {
            imgStrings = new String[2];
            imgStrings[0] = Util.fqxmypic;
            imgStrings[1] = Util.fqxhepic;
        } else
        {
            imgStrings = new String[1];
            imgStrings[0] = Util.fqxmypic;
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ph = dm.heightPixels;
        pw = dm.widthPixels;

        System.out.println("pingmukuangao" + ph + pw);

        setContentView(R.layout.saomiao_layout);

        surfaceView = (SurfaceView) findViewById(R.id.new_fuqi_saomiao_sv);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        // Placing the surface on top with a translucent format lets the cleared canvas show the
        // layout beneath it.
        surfaceView.setZOrderOnTop(true);
        surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        handler.postDelayed(runnable, 50);
    }

    Runnable runnable = new Runnable()
    {

        @Override
        public void run()
        {
            // lockCanvas can return null before the surface exists; that frame is skipped, but the
            // counter still advances.
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null)
            {
                dodraw(canvas);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }

            saomiaojish++;

            if (saomiaojish < saomiaozong)
            {
                handler.postDelayed(runnable, 50);
            }else
            {
                Intent in = new Intent(SaoMiao.this, Result.class);
                startActivity(in);
                finish();
            }
        }
    };

    @SuppressLint("ResourceAsColor")
    public void dodraw(Canvas canvas)
    {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint paint = new Paint();
        
        
        
       
        paint.setAlpha(alpha);
        
        // Decoded again on every frame and recycled after drawing, so no bitmap is held between
        // frames.
        Bitmap bitmap = BitmapFactory.decodeFile(imgStrings[img_jiaoti
                % imgStrings.length]);

        Matrix matrix = new Matrix();
        // One factor for both axes fits the photo to the screen width and keeps its aspect ratio.
        float sf = pw * 1.0f / bitmap.getWidth();
        matrix.setScale(sf, sf);
        canvas.drawBitmap(bitmap, matrix, paint);
        bitmap.recycle();

        
        // Alpha steps by 10 per frame: the first photo is drawn at 255, 245, down to 55, then
        // alpha reaches 45, switching to the second photo, which is drawn from 45 up to 245 until
        // 255 switches back.
        if(img_jiaoti==0){
        	alpha-=10;
        }else{
        	alpha+=10;
        }
        if(alpha<=50)img_jiaoti=1;
        if(alpha>=255)img_jiaoti=0;
        paint.reset();
        
        paint.setColor(R.color.translucent_background);
        Rect rect = new Rect();
        rect.left = 0;
        rect.top = 0;
        rect.right = pw;
        rect.bottom = ph;
        paint.reset();
        bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.saomiao_xian);
        float lineScale = pw * 1.0f / bitmap.getWidth();
        if (saomiao_flag == 0)
        {
            needle_jiao = 180.0f;
        } else
        {
            needle_jiao = 0.0f;
        }
        // The line image is scaled to the screen width by its own factor, then turned 180
        // degrees while moving down.
        matrix.setScale(lineScale, lineScale);
        matrix.postRotate(needle_jiao);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        canvas.drawBitmap(bitmap, 0, saomiao_y, paint);
        bitmap.recycle();

        paint.reset();
        paint.setColor(Color.WHITE);
        paint.setTextSize(40);

        // The position changes after drawing, so a direction flip takes effect on the next frame.
        if (saomiao_flag == 0)
        {
            saomiao_y += 30;
        } else
        {
            saomiao_y -= 30;
        }
        // On a 1280 px tall screen the line goes 100, 130 and up to 1180 in 36 steps, then returns
        // to 100 in 36 steps.
        if (saomiao_y >= ph - 100)
        {
            saomiao_flag = 1;
        }
        if (saomiao_y <= 100)
        {
            saomiao_flag = 0;
        }
    }

    /**
     * Left empty so the back key cannot interrupt the scan before it opens Result.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy()
    {
        // Prevents a pending frame from drawing on a released surface or starting Result after the
        // activity is gone.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }
}
