/*
 * Shows a match result screen: it resolves the user's region name from resource code tables, sizes
 * its views against a 720 by 1280 reference screen, shows both saved photos, and draws a random
 * similarity score as four digit images with a remark that matches the score. An ImageThread
 * started with Util.iconUrl and this class as listener hands its bitmap to imageCallBack, which
 * switches to the main thread and replaces the img_heimg picture. ReCeshi requests another random
 * user and, on success, opens saomiao_xiehou and closes this screen. onCreate must call
 * initaddress before initview, because the info text reads cityName and provinceName.
 */
package com.weldetec.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calviza.love.SplashActivity_fuqi;
import com.calviza.love.UtilTool;
import com.weldetec.util.CallBackable;
import com.weldetec.util.Util;
import com.thread.ImageListen;
import com.thread.ImageThread;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Random;

public class Result_xiehou extends Activity implements ImageListen,
        CallBackable
{
    ImageView img_myimg, img_heimg;
    RelativeLayout rl_zong;

    LinearLayout ll_img, ll_num;
    LinearLayout ziliao;
    DecimalFormat df1 = new DecimalFormat("0.00");
    float caiyun, xingfu, hexie, jiating;
    String provinceName, cityName;

    public String[] cityNameArray;
    public int[] cityCodeArray;

    public String[] provinceNameArray;
    public int[] provinceCodeArray;

    TextView txt_pinglun, height_text;
    /**
     * Drawable ids for the digits 0 to 9, indexed by the digit value; r_nums holds the same ids
     * and is used for the two decimal places.
     */
    int[] l_nums = {R.drawable.rn0, R.drawable.rn1, R.drawable.rn2,
            R.drawable.rn3, R.drawable.rn4, R.drawable.rn5, R.drawable.rn6,
            R.drawable.rn7, R.drawable.rn8, R.drawable.rn9};

    int[] r_nums = {R.drawable.rn0, R.drawable.rn1, R.drawable.rn2,
            R.drawable.rn3, R.drawable.rn4, R.drawable.rn5, R.drawable.rn6,
            R.drawable.rn7, R.drawable.rn8, R.drawable.rn9};
    /**
     * Remark groups picked by score band in initdata.
     */
    String[] pinglunStrings = {"天生一对的小两口，不是一家人不进一家门嘛，不是缘分又是什么呢？",
            "双方都有依恋对方的心理，夜里上厕所都要拖着对方。", "以后走到哪就把他拖到哪，人家一看就知道他是你家的。。。绝对丢不了。。"};

    String[] pingStringsgao = {"这相似度也太高了吧，一起生活像不像在照镜子啊。", "一看就是自恋的家伙，找了一个这么像自己的人"};
    String[] pingStringsdi = {"相处一下也是可以的",
            "yy一下，想想是可以的",
            "你们看着办吧,且行且珍惜"};

    Random r = new Random();
    /**
     * Placeholder only; initdata overwrites it before anything reads it.
     */
    float xiangsidu = 99.99f;
    int xiaoshudian;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    Handler handler = new Handler();
    int ph, pw;
    private ImageButton receshi;
    int music, music2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.result_xiehou);

        // Names and codes are parallel arrays: the name at index i belongs to the code at index i,
        // which initaddress relies on.
        cityNameArray = getResources().getStringArray(R.array.area_name);
        cityCodeArray = getResources().getIntArray(R.array.area_code);

        provinceNameArray = getResources().getStringArray(R.array.province_name);
        provinceCodeArray = getResources().getIntArray(R.array.province_code);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ph = dm.heightPixels;
        pw = dm.widthPixels;
        // Runs before initview so the region text is ready when initview writes it.
        initaddress();
        receshi = (ImageButton) findViewById(R.id.receshi);
        receshi.setEnabled(true);

        initview();
    }

    public void initview()
    {
        // The thread reports back through imageCallBack with id 0x01; that callback posts to
        // handler, so it can update views that are looked up later in this method.
        new ImageThread(Util.iconUrl, this, 0x01).start();

        ll_img = (LinearLayout) findViewById(R.id.new_fuqi_jieguo_ll);
        ll_num = (LinearLayout) findViewById(R.id.new_fuqi_jieguo_ll_num);
        ziliao = (LinearLayout) findViewById(R.id.ziliao);
        height_text = (TextView) findViewById(R.id.height_text);

        // Sizes scale from a 720 by 1280 design: on a 1080 by 1920 screen this is 960 by 660 px
        // with a top margin of 1920*265/1280 = 397 px after integer division.
        RelativeLayout.LayoutParams param_img = new RelativeLayout.LayoutParams(
                pw * 640 / 720, ph * 440 / 1280);
        param_img.setMargins(0, ph * 265 / 1280, 0, 0);
        param_img.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        ll_img.setLayoutParams(param_img);

        RelativeLayout.LayoutParams param_num = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        param_num.setMargins(0, ph * 220 / 1280, 0, 0);
        param_num.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        ll_num.setLayoutParams(param_num);

        txt_pinglun = (TextView) findViewById(R.id.new_fuqi_jieguo_pl_txt);

        RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        param3.setMargins(0, ph * 720 / 1280, 0, 0);
        txt_pinglun.setLayoutParams(param3);

        RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(
                pw * 640 / 720, RelativeLayout.LayoutParams.WRAP_CONTENT);
        param4.setMargins(pw * 370 / 720, ph * 660 / 1280, 0, 0);
        ziliao.setLayoutParams(param4);

        // The city name wins; the province name is shown only when initaddress found no city.
        if (cityName != null && cityName.length() > 0)
        {

            height_text.setText(cityName + "   " + Util.height + "cm  "
                    + Util.weight + "斤");
        } else
        {
            height_text.setText(provinceName + "   " + Util.height + "cm  "
                    + Util.weight + "斤");
        }
        img_myimg = (ImageView) findViewById(R.id.new_fuqi_jieguo_myimg);
        img_heimg = (ImageView) findViewById(R.id.new_fuqi_jieguo_heimg);

        rl_zong = (RelativeLayout) findViewById(R.id.new_fuqi_jieguo_rl);

        img_num0 = (ImageView) findViewById(R.id.new_fuqi_jieguo_num0);
        img_num1 = (ImageView) findViewById(R.id.new_fuqi_jieguo_num1);
        img_num2 = (ImageView) findViewById(R.id.new_fuqi_jieguo_num2);
        img_num3 = (ImageView) findViewById(R.id.new_fuqi_jieguo_num3);

        this.initdata();
    }

    ImageView img_num0, img_num1, img_num2, img_num3;

    /**
     * Looks up Util.city in the city codes and, only if that index is out of range, falls back to
     * looking up Util.provinceCode in the province codes.
     */
    public void initaddress()
    {
        int cityIdx = UtilTool.getPosition(cityCodeArray, Util.city);
        // The bounds check turns any out-of-range index, such as a negative not-found result, into
        // the province fallback.
        if (cityIdx >= 0 && cityIdx < cityNameArray.length)
        {
            cityName = cityNameArray[cityIdx];
        } else
        {
            int provinceIdx = UtilTool.getPosition(provinceCodeArray, Util.provinceCode);
            if (provinceIdx >= 0 && provinceIdx < provinceNameArray.length)
            {
                provinceName = provinceNameArray[provinceIdx];
            }
        }
    }

    public void initdata()
    {

        img_myimg.setImageBitmap(BitmapFactory.decodeFile(Util.fqxmypic));
        img_heimg.setImageBitmap(BitmapFactory.decodeFile(Util.fqxhepic));

        // nextInt(9) gives 0 to 8 and nextFloat adds 0 up to 1, so the value lies in [0, 9).
        float suijishu = (r.nextInt(9) + r.nextFloat());

        DecimalFormat dcmFmt = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

        // Formatting with US symbols before parsing rounds to two decimals and keeps a '.'
        // separator that parseFloat accepts: 5.0975 becomes "5.10", so the score is 95.1, within
        // 90.00 to 99.00.
        xiangsidu = 90 + Float.parseFloat(dcmFmt.format(suijishu));

        // Integer part of the score, used to check whether it has one digit or two.
        String xsString = String.valueOf(xiangsidu).split("\\.")[0];

        if (xsString.length() == 1)
        {
            xsString = "0" + String.valueOf(xiangsidu);
        } else
        {
            // always two decimal digits, e.g. 95.1 -> "95.10"
            xsString = dcmFmt.format(xiangsidu);
        }

        // The string has the form "dd.dd": indexes 0 and 1 are the integer digits, 2 is the '.',
        // and 3 and 4 are the decimals, so "95.10" gives 9, 5, 1 and 0.
        int lnum0 = Integer.valueOf(xsString.substring(0, 1));
        System.out.println(lnum0);
        img_num0.setImageResource(l_nums[lnum0]);

        int lnum1 = Integer.valueOf(xsString.substring(1, 2));
        System.out.println(lnum1);
        img_num1.setImageResource(l_nums[lnum1]);

        int rnum0 = Integer.valueOf(xsString.substring(3, 4));
        System.out.println(rnum0);
        img_num2.setImageResource(r_nums[rnum0]);

        int rnum1 = Integer.valueOf(xsString.substring(4, 5));
        System.out.println(rnum1);
        img_num3.setImageResource(r_nums[rnum1]);

        String s = null;
        // Scores of 91 or more take the high remarks, and scores from 80 up to but not including
        // 91 take pinglunStrings; each index bound equals its array's length.
        if (xiangsidu >= 91)
        {
            s = pingStringsgao[new Random().nextInt(2)];
        } else if (xiangsidu >= 80 && xiangsidu < 91)
        {
            s = pinglunStrings[new Random().nextInt(3)];
        } else
        {

            s = pingStringsdi[new Random().nextInt(3)];
        }
        txt_pinglun.setText(s);

    }

    /**
     * Opens SplashActivity_fuqi and passes the current user's id, profile values and icon URL from
     * Util as extras.
     */
    public void LookData(View v)
    {
        Intent in = new Intent(Result_xiehou.this, SplashActivity_fuqi.class);
        in.putExtra("userid", Util.userid);
        in.putExtra("nickName", Util.nickName);
        in.putExtra("city", Util.city);
        in.putExtra("height", Util.height);
        in.putExtra("weight", Util.weight);
        in.putExtra("age", Util.age);
        in.putExtra("iconUrl", Util.iconUrl);
        startActivity(in);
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
        super.onDestroy();
    }

    /**
     * threadID is ignored; every delivered bitmap replaces the img_heimg picture, which the view
     * lookup in initview sets first.
     */
    @Override
    public void imageCallBack(final Bitmap bitmap, int threadID)
    {
        handler.post(new Runnable()
        {

            @Override
            public void run()
            {
                // Keeps the aspect ratio at a fixed height of 600 px: a 300 by 400 bitmap becomes
                // 300*600/400 = 450 px wide, with integer division truncating.
                int newbw = bitmap.getWidth() * 600 / bitmap.getHeight();

                img_heimg.setImageBitmap(Bitmap.createScaledBitmap(bitmap,
                        newbw, 600, false));
            }
        });
    }

    /**
     * Opens UserData with the received string as the "result" extra.
     */
    @Override
    public void callback(String result)
    {
        Intent i = new Intent(this, UserData.class);
        i.putExtra("result", result);
        startActivity(i);
    }

    public void ReCeshi(View v)
    {
        // Disabled first so repeated taps do not start more requests. The callback opens
        // saomiao_xiehou with the returned userid and finishes this screen, or on a failed
        // request shows it and enables the button again.
        receshi.setEnabled(false);

        // The query sends the stored gender and province code, so the server picks from users
        // filtered by those values.
        String url = "http://api.example:9980/chat/getRandomUser.shtml?sex="
                + Util.gender + "&province=" + Util.provinceCode;

        new com.calviza.love.HttpThread(new com.calviza.love.CallBackable()
        {

            @Override
            public void callback(String result)
            {
                System.out.println("获得得userid" + result);
                // A reply beginning with "f:" is treated as a failure and shown as a toast instead
                // of being used as a userid.
                if (result.startsWith("f:"))
                {
                    UtilTool.toastOnUiThread(Result_xiehou.this, result);
                    // The button is re-enabled through handler so the view change happens on the
                    // UI thread.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            receshi.setEnabled(true);
                        }
                    });
                    return;
                }
                // Any other reply is used as the userid for the next screen.
                Intent intent = new Intent(Result_xiehou.this,
                        saomiao_xiehou.class);
                intent.putExtra("userid", result);
                startActivity(intent);
                finish();
            }
        }, url).start();
    }

}
