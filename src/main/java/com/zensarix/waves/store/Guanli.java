/*
 * Hosts a two-page pager of apps, with installed apps on page 0 and updates on page 1, and a count
 * label beside each header. Tapping a header or its count selects that page, and the page-change
 * listener darkens the selected pair of labels and greys the other. A broadcast receiver,
 * registered in onCreate and removed in onDestroy, refreshes the counts from static fields of the
 * tab fragment classes when one of two custom actions arrives. Back exits only on a second press
 * within a second.
 */
package com.zensarix.waves.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsaren.store.R;
import com.talsaren.store.kwadapter.FragmentViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class Guanli extends FragmentActivity {

    TextView updaTextView, updatenum, installed, installednum;
    private ViewPager viewPager;
    public List<Fragment> fragments = new ArrayList<Fragment>();
    MyRecevierGuanli recevierGuanli;
    long firstTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        setContentView(R.layout.kw_guanli);
        // Registered here and unregistered in onDestroy, so count updates are received only while
        // this activity exists; the two action strings must match the ones that are broadcast.
        recevierGuanli = new MyRecevierGuanli();
        IntentFilter filter = new IntentFilter();
        filter.addAction("guanliuninstallnum");
        filter.addAction("guanliupdatenum");
        registerReceiver(recevierGuanli, filter);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.kw_guanli_titlebg);
        // An alpha of 220 out of 255 leaves the title background slightly see-through.
        linearLayout.getBackground().setAlpha(220);
        viewPager = (ViewPager) findViewById(R.id.kw_guanli_viewPager);
        updaTextView = (TextView) findViewById(R.id.kw_guanli_updtetv);
        updatenum = (TextView) findViewById(R.id.kw_guanli_updtetvnum);
        installed = (TextView) findViewById(R.id.kw_guanli_installed);
        installednum = (TextView) findViewById(R.id.kw_guanli_installednum);
        // The add order fixes the page indices: TabCFm is page 0 (installed) and TabDFm is page 1
        // (updates), and the click handlers and listener below rely on that.
        fragments.add(new TabCFm());
        fragments.add(new TabDFm());
        FragmentViewPagerAdapter adapter = new FragmentViewPagerAdapter(getSupportFragmentManager(), viewPager, fragments);

        installed.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                viewPager.setCurrentItem(0);
            }
        });
        installednum.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                viewPager.setCurrentItem(0);
            }
        });
        updaTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
        updatenum.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });


        // Page 0 blackens the installed pair and greys the update pair; any other index does the
        // opposite.
        adapter.setOnExtraPageChangeListener(new FragmentViewPagerAdapter.OnExtraPageChangeListener() {
            @Override
            public void onExtraPageSelected(int i) {

                if (i == 0) {
                    updaTextView.setTextColor(Color.GRAY);
                    updatenum.setTextColor(Color.GRAY);
                    installed.setTextColor(Color.BLACK);
                    installednum.setTextColor(Color.BLACK);

                } else {
                    installed.setTextColor(Color.GRAY);
                    installednum.setTextColor(Color.GRAY);
                    updaTextView.setTextColor(Color.BLACK);
                    updatenum.setTextColor(Color.BLACK);

                }
            }
        });
    }

    class MyRecevierGuanli extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is checked on its own and only copies the current static count into its
            // label in parentheses, so a count of 3 shows as (3).
            if (intent.getAction().equals("guanliupdatenum")) {

                updatenum.setText("(" + TabDFm.UpdteNUM + ")");
            }
            if (intent.getAction().equals("guanliuninstallnum")) {
                installednum.setText("(" + TabCFm.installNum + ")");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(recevierGuanli);
    }

    @Override
    public void onBackPressed() {

        // A press more than 1000 ms after the stored time shows the toast and stores the new time,
        // while a press within 1000 ms finishes. For example, presses at 2000 and 2700 exit, but
        // presses at 2000 and 3100 only show the toast twice.
        long secondTime = System.currentTimeMillis();
        if (secondTime - firstTime > 1000) {
            firstTime = secondTime;
            Toast.makeText(this, R.string.kw_tab_back, 600).show();
        } else {
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
