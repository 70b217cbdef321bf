/*
 * Hosts the tabbed page pager and starts the GPS foreground service together with every alert
 * whose preference flag is set. When launched with SHOULD_FINISH, onCreate shuts the app down and
 * finishes at once. Otherwise it builds the pager, the map and phone buttons and the
 * call-permission request, then calls startAndBindService, which onResume calls again while
 * Globalne.bDestroy is false. The service binding is dropped in onPause and rebuilt in onResume,
 * and myConnection keeps Globalne.gpsService pointing at the bound service. On destroy, closingApp
 * stops the service and all four alerts only when no alert flag is set.
 */
package com.dralario.pogodowyalert.ui.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.dralario.pogodowyalert.GPSService;
import com.dralario.pogodowyalert.MovableFloatingActionButton;
import com.dralario.pogodowyalert.OKDialog;
import com.dralario.pogodowyalert.OnTabChecked;
import com.dralario.pogodowyalert.R;
import com.dralario.pogodowyalert.UpdatesChecker;
import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.Utils.LocaleHelper;
import com.dralario.pogodowyalert.maps.Burze;
import com.dralario.pogodowyalert.maps.OSMActivity;
import com.dralario.pogodowyalert.pageEnum;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class MainActivity extends AppCompatActivity implements OnTabChecked {

    private static final String TAG = "MAIN_ACTIVITY";
    /**
     * Intent extra that makes the receiving instance shut the app down instead of showing it;
     * onFinishApp sets it.
     */
    private static final String SHOULD_FINISH = "SHOULD_FINISH";
    /**
     * Stays null until onCreate finds the tab layout, and setChecked does nothing while it is
     * null.
     */
    private TabLayout tabs = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and setContentView, because window features must be set
        // before any content is created.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        LocaleHelper.setLocale(getBaseContext(), LocaleHelper.getLanguage(getBaseContext()));

        setContentView(R.layout.activity_main);

        // The finishing path runs closingApp with closingFlag set and returns before the pager,
        // buttons or service are created.
        if (getIntent().getBooleanExtra(SHOULD_FINISH, false)) {
            closingFlag = true;
            closingApp();
            finish();
            return;
        }

        UpdatesChecker updatesChecker = new UpdatesChecker(this);
        updatesChecker.execute("");
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            int version = info.versionCode;
            String versionName = info.versionName;
            Spanned msg = Html.fromHtml("<p> W GooglePlay pojawiła się nowa wersja programu <b>"+version+"</b> z poprawkami</p>");
            new OKDialog(this, msg, getString(R.string.info));
        } catch (
                PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Static reference to this instance; onResume sets it again after a pause.
        Globalne.activityMain = this;
        // Saved state takes precedence over intent extras. The chosen bundle can ask for the
        // finishing relaunch through CLOSING and supplies the starting page, which defaults to 0.
        Bundle bundle = savedInstanceState;
        if(bundle==null) bundle = getIntent().getExtras();
        if(bundle!=null && bundle.getBoolean("CLOSING")){
            onFinishApp();
        }
        if (bundle != null) {
            Globalne.currentPage = bundle.getInt("page_number", 0);
        }

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        // Globalne.currentPage is static, so without a bundle the pager opens on the last value
        // stored there.
        viewPager.setCurrentItem(Globalne.currentPage);
        Globalne.ctx = getApplicationContext();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Globalne.bHistoria = false;
                // The map intent is created once and reused on later clicks.
                if(Globalne.mapIntent==null)
                    Globalne.mapIntent = new Intent(getApplicationContext(), OSMActivity.class);
                startActivity(Globalne.mapIntent);
            }
        });

        MovableFloatingActionButton fabPhone = findViewById(R.id.fabPhone);
        fabPhone.setActivity(this);
        displayPhone(View.INVISIBLE);
        fabPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Alerts.snackAlert(v, getString(R.string.phoneInfo));
            }
        });
        View viewGrey = findViewById(R.id.viewGrey);
        viewGrey.setVisibility(View.INVISIBLE);
        // When CALL_PHONE is missing and PHONE_PERMIT is false, the flag is set true and the
        // permission is requested. A denial writes false back in onRequestPermissionsResult, so
        // the next launch asks again. If the flag is already true while the permission is missing,
        // nothing is asked and the button stays hidden.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            SharedPreferences prefs = getSharedPreferences("com.dralario.pogodowyalert", MODE_PRIVATE);
            boolean bPERMIT = prefs.getBoolean("PHONE_PERMIT", false);
            if(!bPERMIT) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("PHONE_PERMIT", true);
                editor.apply();
                displayPhone(View.VISIBLE);
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, Globalne.MY_PERMISSIONS_REQUEST_CALL_PHONE);
            }
        } else {
                SharedPreferences prefs = getSharedPreferences("com.dralario.pogodowyalert", MODE_PRIVATE);
                boolean bPERMIT = prefs.getBoolean("PHONE_PERMIT", false);
                if(bPERMIT) displayPhone(View.VISIBLE);
                else displayPhone(View.INVISIBLE);
            }
    // Runs on every normal creation, so alerts and the service are restored from the stored flags.
    startAndBindService();
    }

    void displayPhone(int display){
        MovableFloatingActionButton fabPhone = findViewById(R.id.fabPhone);
        fabPhone.setVisibility(display);
    }


    @Override
    public void recreate() {
        super.recreate();
    }

    /**
     * Relaunches this activity with FLAG_ACTIVITY_CLEAR_TOP and SHOULD_FINISH. onCreate sees the
     * extra, runs closingApp and finishes.
     */
    void onFinishApp() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(SHOULD_FINISH,
                true);

        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // Empty result arrays fall into the denial branch. That branch clears PHONE_PERMIT,
            // hides the phone button and shows an explanation dialog.
            case Globalne.MY_PERMISSIONS_REQUEST_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MovableFloatingActionButton fabPhone = findViewById(R.id.fabPhone);
                    fabPhone.setActivity(MainActivity.this);
                    displayPhone(View.VISIBLE);
                } else {
                    SharedPreferences prefs = getSharedPreferences("com.dralario.pogodowyalert", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("PHONE_PERMIT", false);
                    editor.apply();
                    displayPhone(View.INVISIBLE);
                    Spanned str = Html.fromHtml(getString(R.string.phoneRequestInfo));
                    OKDialog dlg = new OKDialog(MainActivity.this, str, getString(R.string.info));
                    dlg.show();
                }
                break;
            }
        }
    }

    /**
     * Set to true only on the SHOULD_FINISH path in onCreate.
     */
    boolean closingFlag = false;

    /**
     * Frees the map graphics cache, drops the binding and the service, and stops all four alerts.
     * Globalne.bDestroy, set at the end, keeps onResume from starting and binding the service
     * again.
     */
    void closingApp() {
        AndroidGraphicFactory.clearResourceMemoryCache();
        if (GPSService.IS_SERVICE_RUNNING) {
            if (myConnection != null) {
                try {
                    unbindService(myConnection);
                } catch (IllegalArgumentException e) {
                    // not bound by this activity
                }
            }
        }
        // Stopping depends on the reference set in onServiceConnected. The reference is cleared
        // afterwards, so a later call skips this step.
        if (Globalne.gpsService != null) {
            Intent intent = new Intent(getApplicationContext(), GPSService.class);
            stopService(intent);
            Globalne.gpsService = null;
        }
        Alerts.stopAvalancheAlert(this);
        Alerts.stopStormAlert(this);
        Alerts.stopWeatherAlert(this);
        Alerts.stopWindAlert(this);
        Globalne.bDestroy = true;
    }

    /**
     * Publishes the bound service to Globalne.gpsService while connected and clears it when the
     * connection drops. The cast throws if the binder is not a GPSService.GPSBinder.
     */
    public ServiceConnection myConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.e("ServiceConnection", "connected");
            GPSService.GPSBinder b = (GPSService.GPSBinder) binder;
            Globalne.gpsService = b.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.e("ServiceConnection", "disconnected");
            Globalne.gpsService = null;
        }
    };


    /**
     * First adds a Burze entry for each location in the lokacje_Tatry array whose own boolean
     * preference is true. Then, on a new thread, it runs one parse task for each selected entry in
     * Globalne.burze through a single-thread executor, so the tasks run one at a time.
     */
    private void activateAllStormTasks(Context ctx) {
        String[] arr = getResources().getStringArray(R.array.lokacje_Tatry);
        //Lista zawiera wszyskie dostępne lokacje, trzeba ją zweryfikować
        //i ustawić zmienną activeTask na true
        SharedPreferences prefs = ctx.getSharedPreferences("com.dralario.pogodowyalert", MODE_PRIVATE);
        for(String s: arr){
            if(prefs.getBoolean(s, false)){ //to znaczy, że zadanie burzowe dla danej lokacji jest zaznaczone
                addBurzeTask(new Burze(s, getResources()));
            }
        }
        //w drugim osobnym wątku uruchamiamy
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Set<Callable<Burze>> callables = new HashSet<Callable<Burze>>();
                SharedPreferences prefs1 = ctx.getSharedPreferences("com.dralario.pogodowyalert", MODE_PRIVATE);
                // The preference is read again here, so entries that were added earlier but are
                // now deselected are skipped. Each selected entry is marked active before its task
                // is queued.
                for (final Burze br: Globalne.burze){
                    if(prefs1.getBoolean(br.sLocation, false)){
                        br.setActiveTask();
                        // The callables are kept in a HashSet, so the tasks do not run in list
                        // order, and invokeAll returns the futures in that set's iteration order.
                        callables.add(new Callable<Burze>() {
                            public Burze call() {
                                BurzeTask task = new BurzeTask(ctx, br);
                                task.parseURL(br.sLocation, ""+br.getiRadius());
                                return br; //można być cokolwiek
                            }
                        });
                    }
                }
                try {
                    // invokeAll blocks this thread until every task has finished. get then returns
                    // at once, or throws ExecutionException for a failed task, which ends the
                    // logging loop.
                    List<Future<Burze>> futures = executor.invokeAll(callables);
                    for(Future<Burze> future : futures){
                        Log.e(TAG, "future.get = " + future.get().lastText);
                    }
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
                // Also reached after an exception, because the catch block does not return.
                executor.shutdown();
            }
        });

        t.start();

    }

    /**
     * Matches locations with compareTo, so only exact, case-sensitive names count; the list is
     * empty when nothing matches.
     */
    private List<Burze> findBurze(Burze burze){
        List<Burze> result = new LinkedList<Burze>();
        for(Burze b: Globalne.burze){
            if(burze.sLocation.compareTo(b.sLocation)==0) result.add(b);
        }
        return result;
    }

    private void addBurzeTask(Burze burze){
        //Procedura odpowiada za dodanie zadania burzowego; jeśli zadanie dla tej
        //lokacji już istnieje i jest aktywne, nic nie jest dodawane.

        List<Burze> lista_burz = findBurze(burze);
        // Only the first match decides. An inactive existing entry takes the new settings and keeps
        // its one place in the list.
        if(!lista_burz.isEmpty()) { //czy w bazie istnieje zadanie burzowe dla zadanej lokacji?
            if(lista_burz.get(0).isActiveTask())//czy to zadanie jest aktywne
                return;
            else burze = lista_burz.get(0);
        }
        // The check interval defaults to 15 and the radius to 5 when those keys are absent.
        SharedPreferences prefs = getSharedPreferences("com.dralario.pogodowyalert", MODE_PRIVATE);
        burze.minTime = prefs.getInt("CZĘSTTLIWOŚĆ SPRAWDZANIA DANYCH NA SERWERZE", 15);
        burze.setiRadius(prefs.getInt("PREF DYSTANS NA RADARZE", 5));
        // contains relies on Burze.equals. A reused entry is the list's own object, so it stays
        // where it is and is not added twice.
        if (!Globalne.burze.contains(burze)) Globalne.burze.add(burze);
        Log.e(TAG, ""+burze.getiRadius());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "OnPause");
        try {
            // The binding is dropped on every pause and rebuilt in onResume. The exception thrown
            // when nothing is bound is ignored.
            unbindService(myConnection);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onRESUME");
        // The flag is set on every resume, but the service is started and bound only while
        // closingApp has not set Globalne.bDestroy.
        Globalne.onResume = true;
        if (!Globalne.bDestroy) {
            Globalne.activityMain = this;
            Log.e(TAG, "OnResume");
            startAndBindService();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "OnDestroy");
        if (GPSService.IS_SERVICE_RUNNING) {
            try {
                unbindService(myConnection);
            } catch (IllegalArgumentException e) {
                // already unbound in onPause
            }
        }
        // While any alert flag is on, the service and alerts keep running after the activity is
        // destroyed; otherwise closingApp shuts them down.
        if (!isAppListening()) {
            closingApp();
        }
    }

    /**
     * True when at least one of BURZE_ALERT, LAWINY_ALERT, POGODA_ALERT or PREF_WIND is set. Each
     * key defaults to false.
     */
    private boolean isAppListening(){
        SharedPreferences prefs = getSharedPreferences("com.dralario.pogodowyalert", MODE_PRIVATE);
        boolean result = false;
        if (prefs.getBoolean("BURZE_ALERT", false))
            result = true;
        else if (prefs.getBoolean("LAWINY_ALERT", false))
            result = true;
        else if (prefs.getBoolean("POGODA_ALERT", false))
            result = true;
        else if (prefs.getBoolean("PREF_WIND", false))
            result = true;
        return result;
    }

    //Metoda służy do restartowania alertów po zabiciu aplikacji. Aktywne alerty i również
    //przełączniki powinny być uruchomione (on).
    //Inicjuje usługę GPS oraz alerty na podstawie ustawień
    private void startAndBindService() {
        Intent intent = new Intent(getApplicationContext(), GPSService.class);
        //prefs pobiera informację poprzedniej sesji o alertach
        SharedPreferences prefs = getSharedPreferences("com.dralario.pogodowyalert", MODE_PRIVATE);

        //Czy aktywny alert lawinowy
        if (prefs.getBoolean("LAWINY_ALERT", false)) {
            // setChecked adds the check-box prefix to this page's tab title, so restored alerts
            // show as active.
            setChecked(pageEnum.LAWINY.val, true);
            Alerts.startAvalancheAlert(getApplicationContext());
        }
        //czy aktywny alerty burzowy
        if (prefs.getBoolean("BURZE_ALERT", false)) {
            // The storm flag also builds and runs per-location tasks through
            // activateAllStormTasks. That work runs on its own thread, so this method does not
            // wait for it before starting the alert.
            setChecked(pageEnum.BURZE.val, true);
            activateAllStormTasks(getApplicationContext());
            Alerts.startStormAlert(getApplicationContext());
        }
        //jeśli alert wiatrowy w ustawieniach aktywny
        //Alerty mogą wystąpić równocześnie
        if (prefs.getBoolean("PREF_WIND", false)) {
            setChecked(pageEnum.METEO.val, true);
            Alerts.startWindAlert(getApplicationContext());
        }
        //jeśli monit dla ogólnej pogody aktywny
        if (prefs.getBoolean("POGODA_ALERT", false)) {
            setChecked(pageEnum.POGODA.val, true);
            Alerts.startWeatherAlert(getApplicationContext());
        }
        //jeśli usługa nie jest aktualnie uruchomiona uruchom...
        if (!GPSService.IS_SERVICE_RUNNING) {
            // ContextCompat calls startForegroundService on API 26 and later and startService on
            // older versions.
            ContextCompat.startForegroundService(MainActivity.this, intent);
            Log.e(TAG, "STARTING SERVICE");
        } else {
            //usługa już działa
            Globalne.ctx = getApplicationContext();
        }
        // Binding happens in both branches with BIND_AUTO_CREATE, and onServiceConnected then
        // fills Globalne.gpsService.
        bindService(intent, myConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void setChecked(int pageNo, boolean isEnabled) {
        if (tabs != null) {
            // Hidden tabs shift the positions, so the page's tab is found by its item id.
            ViewPager viewPager = findViewById(R.id.view_pager);
            SectionsPagerAdapter adapter = (SectionsPagerAdapter) viewPager.getAdapter();
            // Every tab whose item id equals pageNo gets the check-box prefix when enabled, or its
            // plain title otherwise. pageNo also indexes Globalne.TAB_TITLES, so it must be a
            // valid index into that array.
            for (int tab = 0; tab < tabs.getTabCount(); tab++) {
                if (adapter.getItemId(tab) != pageNo) continue;
                if (isEnabled)
                    tabs.getTabAt(tab).setText("\u2611 " + getResources().getString(Globalne.TAB_TITLES[pageNo]));
                else tabs.getTabAt(tab).setText(getResources().getString(Globalne.TAB_TITLES[pageNo]));
            }
        }
    }
}
