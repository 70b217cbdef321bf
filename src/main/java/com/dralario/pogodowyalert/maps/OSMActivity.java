/*
 * Displays an osmdroid map with OpenTopo tiles, binds to GPSService and redraws the shared storm
 * (Burze) polygons and markers each time it binds. The bound service, the map, the current route
 * and the storm list are kept in Globalne statics so other classes reach them. A play button
 * toggles gpsState: PLAY asks for location permission, strips the previous run's start/end markers
 * and "Wycieczka" lines, enables location in the service and starts collision tracking for each
 * storm. In history mode a stored route with an altitude profile is shown and the play button is
 * hidden; otherwise a new Route reports back through enableButton. Binding happens in onCreate and
 * onResume, unbinding in onPause.
 */
package com.dralario.pogodowyalert.maps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dralario.pogodowyalert.AltView;
import com.dralario.pogodowyalert.GPSService;
import com.dralario.pogodowyalert.R;
import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.ui.main.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

public class OSMActivity extends AppCompatActivity implements IButtonObserver {

    /**
     * Starts at STOP and is flipped only by the play button click handler; enableLocation and
     * enableButton read it to decide what to do.
     */
    enumPlayState gpsState = enumPlayState.STOP;
    private MapView map = null;
    private static final int Request_User_Location_Code = 99;
    private static final String TAG = "OSM_ACTIVITY";
    /**
     * Binding is asynchronous, so Globalne.gpsService stays null until onServiceConnected runs and
     * is reset to null on disconnect; every caller in this class checks it for null before use.
     */
    public ServiceConnection myConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.e("ServiceConnection", "connected");
            Globalne.gpsService = ((GPSService.GPSBinder) binder).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.e("ServiceConnection", "disconnected");
            Globalne.gpsService = null;
        }
    };

    private GeoPoint startPoint = null;
    private Intent intentGPSService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctx = getApplicationContext();
        // The osmdroid Configuration is loaded and given a user agent, base path and tile cache
        // before setContentView, so the MapView inflated from the layout picks up these settings;
        // tiles are cached under osmdroid/tiles in external storage.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        Configuration.getInstance().setUserAgentValue(this.getPackageName());
        Configuration.getInstance().setOsmdroidBasePath(new File(Environment.getExternalStorageDirectory(), "osmdroid"));
        Configuration.getInstance().setOsmdroidTileCache(new File(Environment.getExternalStorageDirectory(), "osmdroid/tiles"));
        setContentView(R.layout.osm_activity);
        // The storage permission is only checked at runtime on API 23 and later; when it is
        // missing a toast is shown and a request is made, but map setup continues without waiting
        // for the answer.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!checkExternalStoragePermission()) {
                Toast.makeText(this, "Perm denied", Toast.LENGTH_LONG).show();
            }
        }
        final TextView CopyrightsText = findViewById(R.id.txtOSMCopyrights);
        // Html.fromHtml turns the anchor into a link span, and LinkMovementMethod on the next
        // lines makes that span clickable.
        final Spanned Copyrights = Html.fromHtml("\u00A9 <a href='https://www.openstreetmap.org/copyright'>OpenStreetMap </a> contributors");

        CopyrightsText.setMovementMethod(LinkMovementMethod.getInstance());
        CopyrightsText.setText(Copyrights);

        final MapView map = findViewById(R.id.osm_map);
        map.setTileSource(TileSourceFactory.OpenTopo);
        map.setMultiTouchControls(true);
        // The local map shadows the field; it is stored in both the field and Globalne.map because
        // startAndBindService and other classes reach the view through Globalne.map.
        this.map = Globalne.map = map;
        Globalne.mapActivity = this;
        // DelayedMapListener batches events and forwards them 100 ms after they stop; scrolls are
        // ignored and zooms only logged, and both return true to mark the event handled.
        MapListener mapListener = new DelayedMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                return true;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                Log.i("zoom", event.toString());
                return true;
            }
        }, 100);

        map.setMapListener(mapListener);
        // In history mode the altitude profile is a new AltView added to relativeLayout1 with the
        // placeholder altView's layout params, so it takes the placeholder's place; the
        // placeholder and the play button are then hidden.
        if(Globalne.bHistoria) {
            AltView altView = new AltView(getApplicationContext(), Globalne.currentRouteToDisplay);
            altView.setMinimumHeight(findViewById(R.id.altView).getHeight());
            altView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.bgRouteProfile));
            ((RelativeLayout)findViewById(R.id.relativeLayout1)).addView(altView, findViewById(R.id.altView).getLayoutParams());
            findViewById(R.id.altView).setVisibility(View.INVISIBLE);
            findViewById(R.id.play).setVisibility(View.INVISIBLE);
        }else{
            findViewById(R.id.altView).setVisibility(View.INVISIBLE);
            findViewById(R.id.play).setVisibility(View.VISIBLE);
        }
        setPlayButtons();
        findViewById(R.id.chkDisableAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox state is passed straight to Burze.displayAllMarkers, which decides
                // which storm overlays are shown.
                Burze.displayAllMarkers(((CheckBox) v).isChecked(), OSMActivity.this);
            }
        });


        IMapController mapController = map.getController();
        // The camera starts at zoom 11 centred on the fixed point 49.3, 19.9, independent of any
        // GPS fix.
        mapController.setZoom(11.0);
        startPoint = new GeoPoint(49.3, 19.9);
        mapController.setCenter(startPoint);

        // Binding starts here, before the route is chosen, so storm overlays are already on the
        // map when the route draws.
        startAndBindService();

        // In history mode the stored route is displayed and reused as the current route. Otherwise
        // a new Route is created with this activity as its button observer.
        if(Globalne.bHistoria) {
            Globalne.route = Globalne.currentRouteToDisplay;
            Globalne.currentRouteToDisplay.drawRoute(getApplicationContext(), map);
        }else{
            Globalne.route = new Route(this, map, this);
        }


        // Forces a redraw after the route and storm overlays have been added.
        map.invalidate();
    }


    @Override
    public void onBackPressed(){
        // currentPage is set to 5 by enableButton during a tracked run; in that case Back opens
        // MainActivity instead of finishing this activity.
        if(Globalne.currentPage == 5){
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Each click toggles gpsState and swaps the icon: STOP to PLAY shows the grey stop icon until
     * enableButton switches it to blue, PLAY to STOP shows the blue play icon.
     */
    private void setPlayButtons() {
        final ImageView btnPlay = findViewById(R.id.play);

        btnPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (gpsState == enumPlayState.STOP) {
                    btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.button_grey_stop));
                    gpsState = enumPlayState.PLAY;
                    enableLocation();
                } else if (gpsState == enumPlayState.PLAY) {
                    btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.button_blue_play));
                    gpsState = enumPlayState.STOP;
                    enableLocation();
                }
            }
        });
    }

    /**
     * The permission request does not block, so on the first PLAY the service may be asked to
     * enable location before the user has answered; if the service is not bound yet, location is
     * not enabled by this call.
     */
    private void enableLocation(){
        if(gpsState == enumPlayState.STOP){
            if(Globalne.gpsService != null){
                Globalne.gpsService.disableLocation();
            }
        }else if(gpsState == enumPlayState.PLAY){
            checkUserLocationPermission();

            // Old route overlays are removed before tracking restarts so the new run does not draw
            // over the previous one.
            clearOldRoutes();

            if(Globalne.gpsService != null){
                Globalne.gpsService.enableLocation(getResources());
            }
            for (Burze burza : Globalne.burze){
                burza.trackCollision();
            }

        }
    }

    /**
     * Marker titles starting with "początek trasy" or "Koniec trasy" and polyline titles starting
     * with "Wycieczka" are removed, both at the top level and inside FolderOverlays. Prefixing
     * with "" turns a null title into the string "null", so startsWith never sees null. Matching
     * uses exact classes, so subclasses of Marker or Polyline are left alone.
     */
    private void clearOldRoutes() {
        for (Overlay item: map.getOverlays()) {
            Log.e(TAG, "ITEM: " + item.getClass().getSimpleName());
            if(item.getClass() == Marker.class) {
                Marker marker = (Marker) item;
                String title = "" + marker.getTitle();
                Log.e(TAG, "TITLE: " + title);
                if (title.startsWith("pocz\u0105tek trasy") || title.startsWith("Koniec trasy")) {
                    marker.closeInfoWindow();
                    Log.e(TAG, "REMOVING: " + title);
                    map.getOverlays().remove(item);
                }
            }else if(item.getClass() == Polyline.class) {
                Polyline line = (Polyline) item;
                String title = "" + line.getTitle();
                Log.e(TAG, "TITLE: " + title);
                if (title.startsWith("Wycieczka")) {
                    line.closeInfoWindow();
                    line.setPoints(new ArrayList<GeoPoint>());
                    Log.e(TAG, "REMOVING: " + title);
                    map.getOverlays().remove(item);
                }
            }else if(item.getClass() == FolderOverlay.class) {
                FolderOverlay folderOverlay = (FolderOverlay) item;
                // Inside a folder, removal goes through the iterator's remove, which is the
                // removal the iterator supports while walking the list; the outer loop variable
                // item is reused for each folder entry.
                Iterator<Overlay> items = folderOverlay.getItems().iterator();
                while ( items.hasNext() ) {
                    item = items.next();
                    Log.e(TAG, "ITEM: " + item.getClass().getSimpleName());
                    if(item.getClass() == Marker.class) {
                        Marker marker = (Marker) item;
                        String title = "" + marker.getTitle();
                        Log.e(TAG, "TITLE: " + title);
                        if (title.startsWith("pocz\u0105tek trasy") || title.startsWith("Koniec trasy")) {
                            marker.closeInfoWindow();
                            Log.e(TAG, "REMOVING: " + title);
                            items.remove();
                        }
                    }else if(item.getClass() == Polyline.class) {
                        Polyline line = (Polyline) item;
                        String title = "" + line.getTitle();
                        Log.e(TAG, "TITLE: " + title);
                        if (title.startsWith("Wycieczka")) {
                            line.closeInfoWindow();
                            line.setPoints(new ArrayList<GeoPoint>());
                            Log.e(TAG, "REMOVING: " + title);
                            items.remove();
                        }
                    }
                }
            }
        }
        map.invalidate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "OnPause");
        // Pairs with the bind in onResume, so each resume/pause cycle binds and unbinds once.
        unbindService(myConnection);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "OnResume");
        startAndBindService();
        Log.e(TAG, "" + map.toString());
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "OnDestroy");
    }

    /**
     * BIND_AUTO_CREATE creates GPSService if it is not running; startService is not called here.
     * The method also syncs the checkbox with the DISPLAY_RADARS preference (default true) and,
     * when drawing is enabled, rebuilds every storm overlay.
     */
    private void startAndBindService(){

        intentGPSService = new Intent(getApplicationContext(), GPSService.class);
        bindService(intentGPSService, myConnection, BIND_AUTO_CREATE);


        SharedPreferences prefs = this.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        ((CheckBox) findViewById(R.id.chkDisableAll)).setChecked(prefs.getBoolean("DISPLAY_RADARS", true));

        if(Globalne.map != null && Burze.bEnableDrawingAllMarkers) {
            // Storm overlays and the shared Burze lists are emptied before rebuilding, so each bind
            // (onCreate and every onResume) does not stack duplicate storm shapes.
            Globalne.map.getOverlays().removeAll(Burze.polyList);
            Globalne.map.getOverlays().removeAll(Burze.markerList);
            Burze.polyList.clear();
            Burze.markerList.clear();

            // These locals alias the static Burze lists, so adding to them fills Burze.polyList
            // and Burze.markerList for the next removal pass.
            LinkedList<Overlay> polyList = Burze.polyList;
            LinkedList<Overlay> markerList = Burze.markerList;


            // First pass collects shapes: each storm's polygon, plus a gray shape from
            // setMarkerGray for storms whose task is not active; null results are skipped.
            for (Burze burza : Globalne.burze) {
                Polygon poly = burza.setPolygon(Globalne.map);
                if (poly != null) {
                    polyList.addLast(poly);
                }
                if (!burza.isActiveTask()) {
                    poly = burza.setMarkerGray();
                    if (poly != null) {
                        polyList.addLast(poly);
                    }
                }
            }

            // Second pass collects markers, so all markers follow all polygons in the combined
            // ordering below.
            for (Burze burza : Globalne.burze) {
                Marker marker = burza.setMarker(Globalne.map, getResources());
                if (marker != null) {
                    markerList.addLast(marker);
                }
            }

            // Polygons are inserted at index 0 and markers right after them at index
            // polyList.size(), putting storm shapes at the bottom of the overlay stack with
            // markers above them. Example: three storms, one inactive, give four polygons at 0 to
            // 3 and markers from index 4.
            Globalne.map.getOverlays().addAll(0, polyList);
            Globalne.map.getOverlays().addAll(polyList.size(), markerList);
        }
    }

    /**
     * Both branches send the same request with code 99; the call only asks and does not wait for
     * the result.
     */
    public void checkUserLocationPermission(){
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)){
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, Request_User_Location_Code);
            }else{
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, Request_User_Location_Code);
            }
        }
    }

    /**
     * Returns false whenever the permission is not yet granted, including while the request dialog
     * (code 100) is still pending.
     */
    public boolean checkExternalStoragePermission(){
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }else{
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void enableButton() {
        // Called by Route as its button observer; only while gpsState is PLAY does it show the
        // blue stop icon and set currentPage to 5, which changes what Back does.
        final ImageView btnPlay = findViewById(R.id.play);
        if (gpsState == enumPlayState.PLAY) {
            btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.button_blue_stop));
            Globalne.currentPage = 5;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
