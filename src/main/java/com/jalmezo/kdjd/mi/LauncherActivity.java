/*
 * Shows a full-screen splash image and, once it has been visible for two seconds, decides where
 * the app goes next. startGame reads a consent flag from a small file in internal storage, and
 * checkNetwork then routes on it. With no network it shows a retry-or-exit dialog. With a flag of
 * "0" or empty it shows a privacy page with two buttons. With any other flag it starts
 * MainActivity and finishes. Pressing the button that writes "1" stores the flag, so later
 * launches skip the privacy page; the other button ends the process.
 */
package com.jalmezo.kdjd.mi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priverix.pmp.mi.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class LauncherActivity extends Activity implements View.OnClickListener {

    protected LinearLayout adContainerView;
    /**
     * Holds the flag returned by readData. It stays "0" until startGame runs.
     */
    private String code = "0";
    private Button agreeButton;
    private Button refuseButton;
    private ImageView splashView;
    private Runnable splashTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The splash drawable is stretched with FIT_XY, so it fills the whole screen whatever the
        // image's aspect ratio.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(),R.drawable.splash);
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setImageBitmap(bmp);
        setContentView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // The display-cutout mode only exists from API 28; SHORT_EDGES lets the splash extend into
        // a notch area on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        
        // Keeps the splash on screen for 2000 ms before the stored consent state is read and the
        // next screen is chosen. onResume starts the wait and onPause stops it, so a pause starts
        // it again on the next resume.
        splashView = iv;
        splashTask = new Runnable() {
            @Override
            public void run() {
                // Clearing the field before startGame means that, once the splash has finished,
                // onResume no longer reposts the task and onPause no longer removes it.
                splashTask = null;
                Log.i("TAGHUAWEI", "startMainActivity");
                startGame();
            }
        };
    }

    /**
     * Runs as a runnable posted on the splash view, so the file read and the dialog or layout work
     * that follow all happen on the main thread.
     */
    public void startGame(){
        Log.w("TAGHUAWEI", "LauncherActivity.onCreate()");
        //读取本地存储的code，0未授权非0已授权
        code = readData();
        Log.w("TAGHUAWEI", "权限获取状态code="+code);
        checkNetwork();
    }
    
    /**
     * Called from the splash task and again from the dialog's positive button. Each offline call
     * builds and shows a new dialog, so the user can retry until the network is available.
     */
    private void checkNetwork(){
        Window window = getWindow();
        // Resets the decor view to immersive full screen before a dialog or a new layout is shown.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |View.SYSTEM_UI_FLAG_FULLSCREEN |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        String network_check = getResources().getString(R.string.network_check);
        String network_setting = getResources().getString(R.string.network_setting);
        String game_exit = getResources().getString(R.string.game_exit);

        if(!SDKUtil.isNetworkAvailable(LauncherActivity.this)){
            AlertDialog.Builder builder = new AlertDialog.Builder(LauncherActivity.this);
            builder.setMessage(network_check);

            builder.setPositiveButton(network_setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkNetwork();
                }
            });

            // The dialog is made non-cancelable, so Back or a tap outside cannot dismiss it; only
            // its two buttons leave it.
            builder.setNegativeButton(game_exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }).setCancelable(false);

            AlertDialog dialog = builder.create();

            dialog.show();
            Window dialogWindow = dialog.getWindow();
            Display display = getWindowManager().getDefaultDisplay();
            //设置屏幕
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The dialog window is widened to 70% of the display width after show(); for example,
            // a 1080 px display gives (int)(756.0) = 756 px.
            lp.width = (int)(display.getWidth() * 0.7);
            //设置dialog显示位置，这里是居中
            lp.gravity = Gravity.CENTER;

            dialogWindow.setAttributes(lp);
        }else if (code.equals("0") || "".equals(code) || code.equals(null)){ //第一次启动到申请权限界面
            Log.w("TAGHUAWEI", "权限未获取状态code="+code);
            setContentView(R.layout.activity_private);
            // initView must follow setContentView, because its findViewById calls look up views in
            // the layout that was just set.
            initView();
        }else if (!(code.equals("0"))){
            Log.w("TAGHUAWEI", "权限已获取获取状态code="+code);
            // Any value other than "0" or "" counts as consent, including the "1" written by
            // onClick.
            startActivity(new Intent(LauncherActivity.this, MainActivity.class));
            finish();
        }
    }

    /**
     * Loads the privacy page into the WebView and registers this activity as the click listener of
     * both buttons; onClick tells them apart by view id.
     */
    private void initView(){

        WebView webView = findViewById(R.id.webView01);
        webView.loadUrl("https://privacy-host.example/pmp/privacy_mz.html");

        agreeButton = findViewById(R.id.without_login_query_miss_order);
        refuseButton = findViewById(R.id.fill_real_name);

        agreeButton.setOnClickListener(this);
        refuseButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.without_login_query_miss_order: //agree and login
                // Writes "1" before starting MainActivity, so the next launch takes the consent
                // branch in checkNetwork.
                writeData("1");
                startActivity(new Intent(LauncherActivity.this, MainActivity.class));
                finish();
                break;
            case R.id.fill_real_name:  //refuse and quit
                // Ends the process without writing anything, so the privacy page appears again on
                // the next launch.
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (splashTask != null) {
            splashView.postDelayed(splashTask, 2000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (splashTask != null) {
            splashView.removeCallbacks(splashTask);
        }
    }

    void loadData(){
        getPreferences(MODE_PRIVATE);
    }

    /**
     * Deletes any existing file and creates a fresh one, so the file ends up holding only content
     * even though FileWriter opens it in append mode. I/O errors are printed and otherwise
     * ignored.
     */
    private void writeData(String content){
        try {
            String filename ="outLoginRecord.txt";
            String path = getFilesDir().getPath()+"/"+filename;

            File f = new File(path);
            if (f.exists()) {
                Log.i("loginCode", "清除本地数据");
                f.delete();
            }

            f.createNewFile();
            f.setWritable(true);
            FileWriter fileWriter = new FileWriter(f,true);
            fileWriter.write(content);
            fileWriter.flush();
            fileWriter.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if ("0".equals(content)){
            Log.i("loginCode", "登出后开始登 ?");
        }
    }
    
    private void writeData2(String content){
        try {
            String filename ="outLoginRecord.txt";
            String path = getFilesDir().getPath()+"/"+filename;

            File f = new File(path);
            if (f.exists()) {
                Log.i("loginCode", "清除本地数据");
                f.delete();
            }

            f.createNewFile();
            f.setWritable(true);
            FileWriter fileWriter = new FileWriter(f,true);
            fileWriter.write(content);
            fileWriter.flush();
            fileWriter.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "0" when the file does not exist, and otherwise every character read. On an I/O
     * error it returns whatever was read before the failure, which may be "".
     */
    private String readData(){
        String ret = "";
        try {
            String filename ="outLoginRecord.txt";
            String path = getFilesDir().getPath()+"/"+filename;

            File f = new File(path);
            if (!f.exists()) {
                Log.i("loginCode", "文件不存 ?");
                return "0";
            }
            
            FileReader fileReader = new FileReader(f);
            int i;
            // read() yields one char at a time and -1 at end of file; a file holding "1" gives ret
            // = "1".
            while((i=fileReader.read()) != -1 ) {
                ret+=(char)i;
            }
            fileReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
