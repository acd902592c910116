/*
 * Shows two grids of game categories and, when a cell is tapped, replaces the grids with a
 * drill-down view. Each grid takes its labels and icons from parallel arrays indexed by the tapped
 * position. The chosen category name goes into the static SleiBie, and the grid kind into the
 * static isHotFenlei, before new tab fragments are built. A regular category opens a two-page
 * pager whose header labels switch pages and are recoloured to mark the current one, while a hot
 * category opens a separate one-page pager. The flag field records which view is up, and back
 * either returns to the grids or, from the grids, exits on a second press within a second.
 */
package com.zensarix.waves.store;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsaren.store.R;
import com.talsaren.store.kwadapter.FragmentViewPagerAdapter;
import com.talsaren.store.kwadapter.GridViewAdapter;
import com.store.kwappmodel.MyApp;

import java.util.ArrayList;
import java.util.List;

public class Fenlei extends FragmentActivity {
    GridView gamegridView;
    GridView hotgridview;
    ImageView imageView;
    ListView listView;
    LinearLayout mygridview, paihang;
    private ViewPager gameviewPager, hotviewPager;
    TextView textView;
    /**
     * Screen width and height in pixels, written in onCreate; being public static, they hold the
     * values from the most recently created instance.
     */
    public static int w, h;
    /**
     * Label of the last tapped category, taken from mygamestring or myhotstring at the tapped
     * position; it stays null until a cell is tapped.
     */
    public static String SleiBie;

    private FragmentViewPagerAdapter gameAdapter, hotAdapter;
    private TextView newTextView, hotTextView;
    /**
     * Category names for the regular grid; must keep the same order and length (eight) as
     * mygameSting and mygameImage, since one tap position indexes all of them.
     */
    private String mygamestring[] = {"角色扮演", "休闲益智", "动作游戏", "战略游戏",
            "模拟经营", "体育竞速", "飞行射击", "必备工具"};
    /**
     * Same role for the hot grid: six entries parallel to myhotString and myhotImage.
     */
    private String myhotstring[] = {"人气网游", "美女最爱", "苹果移植", "单机游戏",
            "中文大作", "全球流行"};
    private Integer[] mygameSting = new Integer[]{R.string.kw_fenlei_juesebanyan,
            R.string.kw_fenlei_xiuxianyizhi, R.string.kw_fenlei_dongzuoyouxi,
            R.string.kw_fenlei_zhanlueyouxi, R.string.kw_fenlei_monijingying,
            R.string.kw_fenlei_tiyujingsu, R.string.kw_fenlei_feixingsheji,
            R.string.kw_fenlei_bibeigongju};
    private Integer[] myhotString = new Integer[]{R.string.kw_fenlei_renqiwangyou,
            R.string.kw_fenlei_meinvzuiai, R.string.kw_fenlei_pingguoyizhi,
            R.string.kw_fenlei_danjiyouxi, R.string.kw_fenlei_zhongwendazuo,
            R.string.kw_fenlei_quanqiuliuxing};
    private Integer[] mygameImage = {R.drawable.juesebanyan, R.drawable.xiuxianyizhi,
            R.drawable.dongzuoyouxi, R.drawable.zhanlueyouxi, R.drawable.monijingying,
            R.drawable.tiyujingsu, R.drawable.feixingsheji, R.drawable.bibeigongju};
    private Integer[] myhotImage = {R.drawable.wangyou, R.drawable.meinv,
            R.drawable.pingguo, R.drawable.danji, R.drawable.zhongwen, R.drawable.quanqiu};
    /**
     * 0 while the category grids are shown, 1 after a cell was tapped; onBackPressed branches on
     * it.
     */
    private int flag = 0;
    private List<Fragment> gamefragments = new ArrayList<Fragment>();
    private List<Fragment> hotfragments = new ArrayList<Fragment>();
    /**
     * true when the last tap came from the hot grid, false for the regular grid.
     */
    public static boolean isHotFenlei = false;
    List<MyApp> list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = super.getResources();
        // A fresh Configuration reset to defaults is applied before setContentView, so the layout
        // and the strings resolved from here on use those defaults instead of the device's current
        // settings.
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        setContentView(R.layout.kw_fenlei);
        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);

        w = dm.widthPixels;
        h = dm.heightPixels;
        mygridview = (LinearLayout) findViewById(R.id.kw_fenlei_mygridView);
        gamegridView = (GridView) findViewById(R.id.kw_fenlei_gamegv);
        hotgridview = (GridView) findViewById(R.id.kw_fenlei_hotgv);
        gamegridView.setAdapter(new GridViewAdapter(this, mygameImage, true, mygameSting));
        hotgridview.setAdapter(new GridViewAdapter(this, myhotImage, true, myhotString));
        // Runs after both grids have adapters; the listeners only touch paihang and the pagers
        // when tapped, which is after onCreate has assigned them below.
        startZiLeiOnClcik();
        paihang = (LinearLayout) findViewById(R.id.kw_fenlei_gamezileipaihang);
        gameviewPager = (ViewPager) findViewById(R.id.kw_fenlei_gameviewPager);
        hotviewPager = (ViewPager) findViewById(R.id.kw_fenlei_hotviewPager);
        newTextView = (TextView) findViewById(R.id.kw_fenlei_newTv);
        hotTextView = (TextView) findViewById(R.id.kw_fenlei_hotTv);
        newTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The new label shows page 1 and the hot label page 0, matching
                // onExtraPageSelected, where page 0 darkens the hot label.
                gameviewPager.setCurrentItem(1);
            }
        });
        hotTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                gameviewPager.setCurrentItem(0);

            }
        });
    }

    void startZiLeiOnClcik() {
        gamegridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Lets back return to the grids, even though this branch reveals paihang rather
                // than the hot pager.
                flag = 1;
                isHotFenlei = false;
                SleiBie = mygamestring[position];
                mygridview.setVisibility(View.GONE);
                paihang.setVisibility(View.VISIBLE);
                // Picks the tab captions for the tapped category; position 3, for example, gives
                // the zhanlueyouxi pair, and any other index leaves the captions unchanged.
                switch (position) {
                    case 0:
                        newTextView.setText(R.string.kw_fenlei_juesebanyantn);
                        hotTextView.setText(R.string.kw_fenlei_juesebanyanth);
                        break;
                    case 1:
                        newTextView.setText(R.string.kw_fenlei_xiuxianyizhitn);
                        hotTextView.setText(R.string.kw_fenlei_xiuxianyizhith);
                        break;
                    case 2:
                        newTextView.setText(R.string.kw_fenlei_dongzuoyouxitn);
                        hotTextView.setText(R.string.kw_fenlei_dongzuoyouxith);
                        break;
                    case 3:
                        newTextView.setText(R.string.kw_fenlei_zhanlueyouxitn);
                        hotTextView.setText(R.string.kw_fenlei_zhanlueyouxith);
                        break;
                    case 4:
                        newTextView.setText(R.string.kw_fenlei_monijingyingtn);
                        hotTextView.setText(R.string.kw_fenlei_monijingyingth);
                        break;
                    case 5:
                        newTextView.setText(R.string.kw_fenlei_tiyujingsutn);
                        hotTextView.setText(R.string.kw_fenlei_tiyujingsuth);
                        break;
                    case 6:
                        newTextView.setText(R.string.kw_fenlei_feixingshejitn);
                        hotTextView.setText(R.string.kw_fenlei_feixingshejith);
                        break;
                    case 7:
                        newTextView.setText(R.string.kw_fenlei_bibeigongjutn);
                        hotTextView.setText(R.string.kw_fenlei_bibeigongjuth);
                        break;
                    default:
                        break;
                }
                // Clearing first keeps the list at exactly two fragments per tap; without it,
                // repeated taps would keep appending to the list that each freshly built adapter
                // receives.
                gamefragments.clear();
                gamefragments.add(new TabEFm());
                gamefragments.add(new TabFFm());
                gameAdapter = new FragmentViewPagerAdapter(
                        getSupportFragmentManager(), gameviewPager, gamefragments);
                gameAdapter
                        .setOnExtraPageChangeListener(new FragmentViewPagerAdapter.OnExtraPageChangeListener() {

                            @Override
                            public void onExtraPageSelected(int i) {

                                // Page 0 is the one reached from the hot label, so that label
                                // turns black and the other turns grey; any other index does the
                                // reverse.
                                if (i == 0) {
                                    hotTextView.setTextColor(Color.BLACK);
                                    newTextView.setTextColor(Color.GRAY);

                                } else {
                                    newTextView.setTextColor(Color.BLACK);
                                    hotTextView.setTextColor(Color.GRAY);

                                }
                            }
                        });
            }

        });
        hotgridview.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                flag = 1;
                isHotFenlei = true;
                // Unlike the regular grid, there is no caption switch and only one fragment; the
                // hot pager is shown directly and paihang stays hidden.
                SleiBie = myhotstring[position];

                mygridview.setVisibility(View.GONE);
                hotviewPager.setVisibility(View.VISIBLE);
                hotfragments.clear();
                hotfragments.add(new TabEFm());
                hotAdapter = new FragmentViewPagerAdapter(getSupportFragmentManager()
                        , hotviewPager, hotfragments);

            }
        });

    }

    long firstTime = 0;

    @Override
    public void onBackPressed() {
        // From the grids, exiting needs two presses at most 1000 ms apart. With firstTime 0, a
        // press at 5000 shows the toast and stores 5000, a press at 5600 (600 ms later) finishes,
        // and one at 6200 (1200 ms later) would show the toast again.
        if (flag == 0) {
            long secondTime = System.currentTimeMillis();
            if (secondTime - firstTime > 1000) {
                firstTime = secondTime;
                Toast.makeText(this, R.string.kw_tab_back, 600).show();
            } else {
                finish();
            }
        } else if (flag == 1) {
            // Hides both drill-down views whichever one was opened, so a single reset serves both
            // grids.
            mygridview.setVisibility(View.VISIBLE);
            paihang.setVisibility(View.GONE);
            hotviewPager.setVisibility(View.GONE);
            flag = 0;
        }

    }

    /**
     * Only delegates to the superclass, as do the other lifecycle overrides below.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

}
