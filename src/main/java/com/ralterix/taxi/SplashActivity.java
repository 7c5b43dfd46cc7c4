/*
 * Shows the splash screen for two seconds, then opens the main screen, and copies the bundled map
 * style file to external storage if it is not already there. The delay runs on a plain thread
 * started in onCreate, and the copy then runs on the main thread, so the two proceed at the same
 * time.
 */
package com.ralterix.taxi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.ralterix.taxi.tommao.TomScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SplashActivity extends AppCompatActivity {
    private String TAG="SplashActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        TomScreen.setTransHeader(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // After 2000 ms the thread starts MainActivity and finishes the splash; an interrupt
        // during the sleep skips both, leaving the splash open.
        new Thread(() -> {
            try {
                // 使当前线程睡眠指定的毫秒数
                Thread.sleep(2000);
                Intent currentIntent=new Intent(SplashActivity.this,MainActivity.class);
                startActivity(currentIntent);
                finish();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();

        //写入style 样式
        writeStyleToMap();
    }

    /**
     * Copies the asset styleMap/style.data to data/style.data under the external storage root; an
     * existing file is kept as it is, and any IOException is printed and otherwise ignored.
     */
    private void writeStyleToMap() {
        try {
            //1.首先判断sdcard/data/是否存在，不存在则新建。
            File dataDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), "data");//创建data文件夹对象
            if (!dataDir.exists()) {//如果data文件夹不存在则创建这个文件夹。
                // mkdir makes only this last folder level, so the storage root itself must already
                // exist.
                dataDir.mkdir();
            }
            //2.创建data文件夹下的style.data对象
            File styleFile = new File(dataDir.getAbsoluteFile(), "style.data");
            if (styleFile.exists()) {//如果已存在，则直接返回
               return;
            }

            //3.把ASSEST中的style.data文件写到SD/DATA/中。
            InputStream is = this.getResources().getAssets().open("styleMap/style.data");
            styleFile.createNewFile();//执行到这步时，完成文件创建；
            // Both streams are closed on every path; a copy that fails part way removes the file,
            // so the next launch copies it again.
            try (is; FileOutputStream fos = new FileOutputStream(styleFile)) {
                // Copies in 1024-byte chunks and writes only len bytes each time; e.g. a 2500-byte
                // asset reads 1024, 1024 and 452 bytes, then -1.
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
            } catch (IOException e) {
                styleFile.delete();
                throw e;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
