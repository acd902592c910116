/*
 * Shows how much internal and external storage is used, as progress bars and "used/total" text,
 * and holds a toggle saved through SPUtil, plus links to the package-management, collection and
 * feedback screens. onCreate inflates the layout, and findView binds the views and listeners. Four
 * StatFs helpers then give sizes in whole MB, which onCreate turns into bar percentages and
 * labels. The saomabc panel, opened by tapping saoma, is closed first by both back paths before
 * the activity finishes. The toggle is stored under key "isdelete" and read again on each click.
 */
package com.zensarix.waves.store;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsaren.store.R;
import com.store.kwutil.SPUtil;

import java.io.File;
import java.text.DecimalFormat;

public class MySettingActivity extends Activity {
    String Mytag = "MySettingActivity------";
    TextView phone, sd, pacakageManage, collect;
    RelativeLayout feedback, saoma, saomabc;
    ProgressBar phonebar, sdbar;
    int phoneavlueble, phonetotal;
    int sdavlueable, sdtotall;
    String isdelete = "";
    ImageView isdeleteInstallP, setingBack;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = super.getResources();    //get current resources
        Configuration config = new Configuration();
        // The default configuration replaces the current one before setContentView, so the layout
        // inflates under default settings, not the device locale.
        config.setToDefaults();
        //reset locale settings to default
        res.updateConfiguration(config, res.getDisplayMetrics());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.kw_mysetting);
        findView();
        // All four sizes are whole MB, with fractions dropped; the external ones are 0 when
        // external storage is not mounted.
        phoneavlueble = getAvailablePhoneMemorySize();
        phonetotal = getTotalPhoneMemorySize();
        sdavlueable = getAvailableSDMemorySize();
        sdtotall = getTotalSDMemorySize();
        // Only the exact stored value "开" switches to the on image; any other value keeps the
        // image set by the layout.
        isdelete = SPUtil.loadData(MySettingActivity.this, "isdelete", "isdelete");
        if (isdelete.equals("开")) {
            isdeleteInstallP.setBackgroundResource(R.drawable.kw_isdelete_on);
        }
        // The bar shows the percentage used, not free. For example, 300 MB free of 1200 MB gives
        // 100 - 25 = 75. Absent external storage (total 0) leaves its bar empty.
        phonebar.setProgress(100 - (int) ((float) phoneavlueble / (float) phonetotal * 100));
        if (sdtotall > 0)
            sdbar.setProgress(100 - (int) ((float) sdavlueable / (float) sdtotall * 100));
        DecimalFormat df = new DecimalFormat("0.00");
        // Integer division picks the unit: totals of 1024 MB or more show in GB with two decimals,
        // so 2048 total and 512 free gives "1.50G/2.00G"; smaller totals show whole MB, so 800
        // total and 300 free gives "500M/800M".
        if (phonetotal / 1024 >= 1) {
            String x = df.format(phonetotal / 1024.00 - phoneavlueble / 1024.00);
            String y = df.format(phonetotal / 1024.00);
            phone.setText(getString(R.string.kw_seting_usedmemory) + x + "G/" + y + "G");
        } else {
            int x = phonetotal - phoneavlueble;
            phone.setText(getString(R.string.kw_seting_usedmemory) + x + "M/" + phonetotal + "M");
        }

        // Same unit rule as internal storage; when external storage is unmounted both values are
        // 0, giving "0M/0M".
        if (sdtotall / 1024 >= 1) {
            String x = df.format(sdtotall / 1024.00 - sdavlueable / 1024.00);
            String y = df.format(sdtotall / 1024.00);
            sd.setText(getString(R.string.kw_seting_usedmemory) + x + "G/" + y + "G");
        } else {
            int x = sdtotall - sdavlueable;
            sd.setText(getString(R.string.kw_seting_usedmemory) + x + "M/" + sdtotall + "M");
        }
    }

    void findView() {

        RelativeLayout titlebg = (RelativeLayout) findViewById(R.id.kw_myseting_titlebg);
        // An alpha of 220 out of 255 leaves the title background slightly see-through.
        titlebg.getBackground().setAlpha(220);
        phone = (TextView) findViewById(R.id.kw_mysetting_phonesize);
        sd = (TextView) findViewById(R.id.kw_mysetting_sdsize);
        phonebar = (ProgressBar) findViewById(R.id.kw_mysetting_progressbarphone);
        sdbar = (ProgressBar) findViewById(R.id.kw_mysetting_progressbarsd);
        pacakageManage = (TextView) findViewById(R.id.kw_mysetting_pacakagemanege);
        collect = (TextView) findViewById(R.id.kw_mysetting_collect);
        isdeleteInstallP = (ImageView) findViewById(R.id.kw_mysetting_isdeletepacakage);
        setingBack = (ImageView) findViewById(R.id.kw_myseting_back);
        feedback = (RelativeLayout) findViewById(R.id.kw_seting_feedback);
        saoma = (RelativeLayout) findViewById(R.id.kw_seting_saoma);
        saomabc = (RelativeLayout) findViewById(R.id.kw_seting_saomabc);
        saoma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This only shows the panel; the back image and onBackPressed hide it again.
                saomabc.setVisibility(View.VISIBLE);
            }
        });
        pacakageManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MySettingActivity.this, MyInsatllPacakageActivity.class);
                startActivity(intent);
            }
        });
        collect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MySettingActivity.this, MyCollectActivity.class);
                startActivity(intent);
            }
        });
        isdeleteInstallP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click reads the stored value again instead of the field, so it flips
                // whatever was saved last: "开" becomes "关", and any other value, including the
                // default, becomes "开", with the image changed to match.
                isdelete = SPUtil.loadData(MySettingActivity.this, "isdelete", "isdelete");
                if (isdelete.equals("开")) {
                    isdeleteInstallP.setBackgroundResource(R.drawable.kw_isdelete_off);
                    SPUtil.saveData(MySettingActivity.this, "isdelete", "isdelete", "关");

                } else {
                    isdeleteInstallP.setBackgroundResource(R.drawable.kw_isdelete_on);
                    SPUtil.saveData(MySettingActivity.this, "isdelete", "isdelete", "开");
                }
            }
        });
        setingBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same order as onBackPressed: an open panel is closed before the activity is
                // finished.
                if (saomabc.getVisibility()==View.VISIBLE)
                    saomabc.setVisibility(View.GONE);
                else
                    finish();
            }
        });
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MySettingActivity.this, FankuiActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * The available block count times the block size, divided by 1024 twice, gives MB; the double
     * product is then truncated, so 1.9 MB becomes 1.
     */
    int getAvailablePhoneMemorySize() {

//得到手机内部存储剩余容量，单位是MB
        File path = Environment.getDataDirectory();

        StatFs stat = new StatFs(path.getPath());

        long blockSize = stat.getBlockSize();

        long availableBlocks = stat.getAvailableBlocks();

        return (int) (availableBlocks * (double) blockSize / 1024 / 1024);
    }

    /**
     * Same sum as the available size but over the total block count, so the result is never below
     * the available size taken from the same StatFs data.
     */
    int getTotalPhoneMemorySize() {

//得到手机内部存储总容量，单位是MB
        File path = Environment.getDataDirectory();

        StatFs stat = new StatFs(path.getPath());

        long blockSize = stat.getBlockSize();

        long totalBlocks = stat.getBlockCount();

        return (int) (totalBlocks * (double) blockSize / 1024 / 1024);
    }

    /**
     * Returns 0 unless the external storage state equals MEDIA_MOUNTED, which onCreate relies on
     * to leave the bar empty.
     */
    int getAvailableSDMemorySize() {
        int size = 0;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {//得到SD卡剩余容量，单位是MB
            File path = Environment.getExternalStorageDirectory();

            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            size = (int) (availableBlocks * (double) blockSize / 1024 / 1024);

        }
        return size;
    }

    /**
     * 读取sd卡总容量
     *
     * @return int unit: MB
     */
    int getTotalSDMemorySize() {

        int size = 0;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            //得到SD卡总容量，单位是MB

            File path = Environment.getExternalStorageDirectory();

            StatFs stat = new StatFs(path.getPath());

            long blockSize = stat.getBlockSize();

            long totalBlockCount = stat.getBlockCount();

            size = (int) (totalBlockCount * (double) blockSize / 1024 / 1024);
        }
        return size;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * The first back press closes an open saomabc panel; only a later one finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (saomabc.getVisibility()==View.VISIBLE)
            saomabc.setVisibility(View.GONE);
        else
            finish();
    }
}
