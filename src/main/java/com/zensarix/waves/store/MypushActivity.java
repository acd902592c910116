/*
 * Opened with a data URI, it reads the URI's "id" query parameter, looks it up with
 * Mytool.postAppListF in a background task, and opens AppInfoActivity for the first result, or
 * shows a "Sorry" toast when there are none. The loading layout stays hidden the whole time.
 * Because onPause finishes the activity, it only lives while it is in the foreground, and
 * onDestroy unregisters the receiver held by mytool.
 */
package com.zensarix.waves.store;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talsaren.store.R;
import com.store.kwappmodel.MyApp;
import com.store.kwconstants.MyContants;
import com.store.kwutil.Mytool;

import java.util.ArrayList;

public class MypushActivity extends Activity {
    Mytool mytool;
    ArrayList<MyApp> arrayList = new ArrayList<MyApp>();
    String googleurl, coolplayurl;
    LinearLayout linearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = super.getResources();    //get current resources
        Configuration config = new Configuration();
        config.setToDefaults();
        //reset locale settings to default
        res.updateConfiguration(config, res.getDisplayMetrics());
        setContentView(R.layout.kw_fullscreen_loading);
        linearLayout = (LinearLayout) findViewById(R.id.kw_fullscreen_loading);
        linearLayout.setVisibility(View.GONE);
        mytool = new Mytool(this);
        // The launching intent must carry a data URI; the "id" parameter read here is the only
        // input to the lookup.
        coolplayurl = getIntent().getData().getQueryParameter("id");
        new MyAnsyTask().execute();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mytool.recevierTool);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means that leaving the screen, including when AppInfoActivity starts,
        // ends this activity.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent.
        setIntent(intent);
    }


    class MyAnsyTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread and replaces arrayList with the result, which onPostExecute
            // then reads on the main thread.
            arrayList = mytool.postAppListF(coolplayurl, 0, 10, MyContants.POSTSEARCH);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            linearLayout.setVisibility(View.GONE);
            if (arrayList.size() == 0)
                Toast.makeText(MypushActivity.this, "Sorry", Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent();
                MyApp myApp = arrayList.get(0);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(MypushActivity.this, AppInfoActivity.class);
                Bundle bundle = new Bundle();
                // putSerializable needs MyApp to be Serializable; AppInfoActivity receives it
                // under the key "myapp".
                bundle.putSerializable("myapp", myApp);
                intent.putExtras(bundle);
                startActivity(intent);
            }


        }
    }
}
