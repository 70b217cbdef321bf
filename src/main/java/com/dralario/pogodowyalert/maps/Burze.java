/*
 * Keeps one watched storm location (name, position, radius in km, last alert text) and draws it on
 * an osmdroid map as a marker plus a filled circle. The first constructor builds the shared icon
 * table, and the fill colour and icon come from the alert pair that Globalne.parseAlert returns.
 * setMarker and setPolygon must run with a map before displayMarker, setMarkerColor or
 * setMarkerGray do anything, because those return early while marker or polygon is null.
 * trackCollision compares the device's GPS position with the radius and raises one notification
 * per entry until the device leaves the zone.
 */
package com.dralario.pogodowyalert.maps;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.CheckBox;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.dralario.pogodowyalert.GPSService;
import com.dralario.pogodowyalert.R;
import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.Utils.IconType;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;

public class Burze implements Serializable
{
    private static final String TAG="BURZE";
    /**
     * Indexes into iColors; the second element of an alert pair selects one of these.
     */
    public static final int GREEN=0, RED1=1, RED2=2, RED3=3, GRAY=4, BLUE1 =5;
    public static boolean bEnableDrawingAllMarkers=true;
    /**
     * ARGB fill colours in the same order as the constants above; low alpha (20 to 65) keeps the
     * map readable under the circle.
     */
    private static final int[] iColors= {Color.argb(40, 0,255,0), Color.argb(65, 250,90,90), Color.argb(65, 222,3,4), Color.argb(65, 147,21,21), Color.argb(20, 128,128,128), Color.argb(20, 100,149,238)};
    public static final LinkedList<Overlay> markerList= new LinkedList<>();
    public static final LinkedList<Overlay> polyList= new LinkedList<>();
    private static int id=0;
    /**
     * Shared by all instances and indexed [type][size]; rows follow the type array in the
     * constructor, and the NONE row holds only nulls.
     */
    public static Drawable [][]ikonki=null;

    private boolean bStateChanged=false;

    public boolean isbStateChanged() {
        return bStateChanged;
    }

    public void setbStateChanged(boolean bStateChanged) {
        this.bStateChanged = bStateChanged;
    }

    private int radarColor=0;

    public String sLocation="";
    public String oldInfo="";
    /**
     * Kilometres: multiplied by 1000 for the polygon circle and compared with the GPS distance
     * divided by 1000.
     */
    private int iRadius=25;
    public int minTime=1;
    public GeoPoint loc=null;
    public String lastText="";
    private Marker marker=null;
    private Polygon polygon=null;

    /**
     * bNotify suppresses repeat alarms while the device stays inside the radius; trackCollision
     * clears it once the device is outside.
     */
    private boolean bNotify=false, bInit=false;
    private CheckBox chk=null;
    private GPSService.MyTimerTask task=null;
    private boolean bActiveTask=false;
    public IconType currentIconType=IconType.NONE;
    public IconSize currentIconSize=IconSize.M;

    public int getRadarColor() {
        return radarColor;
    }

    public void setRadarColor(int radarColor) {
        this.radarColor = radarColor;
    }

    public int getiRadius() {
        return iRadius;
    }

    public void setiRadius(int iRadius) {
        this.iRadius = iRadius;
    }

    /**
     * Saves the choice under DISPLAY_RADARS in private preferences, then adds or removes the
     * overlays of every entry in Globalne.burze.
     */
    public static void displayAllMarkers(boolean bDisplay, Context ctx)
    {
        SharedPreferences pref;
        SharedPreferences.Editor ed;
        pref=ctx.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        ed=pref.edit();
        ed.putBoolean("DISPLAY_RADARS", bDisplay);
        ed.apply();

        Log.e(TAG, "RADAR "+bDisplay);
        bEnableDrawingAllMarkers=bDisplay;

        if(bEnableDrawingAllMarkers) for(Burze b: Globalne.burze) {b.displayMarker(); }
        else for(Burze b: Globalne.burze) {b.removeMarkerFromMap();}
    }

    /**
     * Clears the active flag even when no task was set.
     */
    public void killTimer()
    {
        if(task!=null) task.cancel();
        bActiveTask=false;
    }

    /**
     * Collects every entry of Globalne.burze whose sLocation matches exactly (case-sensitive);
     * returns an empty list when none match, and includes b itself if it is stored there.
     */
    public static List<Burze> findBurze(Burze b)
    {
        List<Burze> temp = new LinkedList<>();
        for(Burze b2: Globalne.burze)
        {
            if(b.sLocation.compareTo(b2.sLocation)==0) temp.add(b2);
        }
        return temp;
    }

    /**
     * callOnClick runs the checkbox's click listener after the enable change, so that logic runs
     * even if the checked state did not change.
     */
    public void setCheckEnabled(boolean enable)
    {
        if(chk!=null)
        {
            chk.setEnabled(enable);
            chk.callOnClick();
        }
    }

    public synchronized void addTo(List<Burze> list)
    {
        synchronized(list)
        {
            for (Burze other : list)
            {
                // Entries in list with this location are removed from Globalne.burze before this one
                // is appended to list.
                if(sLocation.compareTo(other.sLocation)==0) Globalne.burze.remove(other);
            }
        }
        synchronized(list)
        {
            list.add(this);
        }

        // Disables the checkbox once the entry is added, so it cannot be added again through the
        // UI.
        if(chk!=null) { chk.setEnabled(false); Log.i(TAG, "CHK DISABLED"); }
    }

    public GeoPoint getLoc() {
        return loc;
    }
    public void setCheckbox(CheckBox c)
    {
        chk=c;
        Log.i(TAG, "CHK SET for " + sLocation);
    }

    public Burze(String sLocation, Resources res)
    {
        IconType [] type={IconType.PIORUN, IconType.BURZA_DESZCZ, IconType.OPAD, IconType.NONE};
        this.sLocation = sLocation;
        // Only the first instance loads and scales the icons; later instances reuse the same
        // table.
        if(ikonki==null)
        {
            ikonki=new Drawable[type.length][];
            for(int i=0; i<type.length; i++) {
                ikonki[i] = new Drawable[3];

                // Three icon sizes per type: 16, 32 and 48 dp
                for (int j = 0; j < 3; j++) {
                    if(type[i]!=IconType.NONE)
                    {
                        Bitmap b = ((BitmapDrawable) ResourcesCompat.getDrawable(res, type[i].toInt(), null)).getBitmap();
                        // Side is 16·(j+1) dp converted to pixels; at density 2.0, j=1 (size M)
                        // gives 16·2·2 = 64 px.
                        ikonki[i][j] = new BitmapDrawable(res, Bitmap.createScaledBitmap(b, (int) (16 * (j + 1) * res.getDisplayMetrics().density), (int) (16 * (j + 1) * res.getDisplayMetrics().density), true));
                    }
                    else ikonki[i][j]=null;
                }
            }
        }
    }

    /**
     * Returns the existing polygon if it is already on the map; otherwise it builds a new circle
     * and also updates the marker icon from the alert type. It does not add the circle to the map;
     * displayMarker does that.
     */
    public Polygon setPolygon(MapView map)
    {
        if(polygon!=null && map!=null && map.getOverlays().contains(polygon)) return polygon;
        Log.i(TAG, "SET POLYGON: " + sLocation);
        if(map==null) return null;

        polygon = new Polygon();
        // With no position yet, the polygon stays without points; a 25 km radius gives a 25000 m
        // circle.
        if(loc!=null) polygon.setPoints(Polygon.pointsAsCircle(loc, iRadius*1000));
        int[] alert = Globalne.parseAlert(oldInfo);
        // Fill index comes from the last alert text; alert[0] picks the icon type below.
        polygon.setFillColor(iColors[alert[1]]);

        currentIconType = IconType.matchType(alert[0]);
        if(marker!=null)
        {
            if(currentIconType==IconType.NONE) marker.setDefaultIcon();
            else marker.setIcon(ikonki[currentIconType.val][currentIconSize.val]);
        }

        polygon.setTitle("Promie\u0144: " + iRadius + " km");
        polygon.setStrokeColor(Color.BLACK);
        polygon.setStrokeWidth(1f);

        return polygon;
    }

    /**
     * Reuses the marker if it is already on the map; otherwise it builds one with the location and
     * alert text as title, placed at loc when known.
     */
    public Marker setMarker(MapView map, Resources r)
    {
        Log.i(TAG, "SET MARKER: " + sLocation);
        if(map==null) return null;

        if(marker!=null && map.getOverlays().contains(marker)) return marker;
        marker = new Marker(map);

        marker.setDraggable(false);
        Spanned sp =Html.fromHtml("<b>" + sLocation + "<br> </b><i>" + oldInfo + "</i>");
        // Concatenating the Spanned keeps only its text, so the title carries the words without
        // the bold/italic styling.
        marker.setTitle("" + sp);

        marker.setAlpha(1.0f);
        // Custom icons are centred on the point; the NONE row has no drawable, so the icon is set
        // to null.
        if(ikonki[currentIconType.val][currentIconSize.val]!=null)
        {
            marker.setIcon(ikonki[currentIconType.val][currentIconSize.val]);
            marker.setAnchor(0.5f, 0.5f);
        }
        else marker.setIcon(null);

        if(loc!=null) marker.setPosition(loc);

        Paint mKalkuFill = new Paint();
        mKalkuFill.setStyle(Paint.Style.FILL);
        mKalkuFill.setColor(Color.parseColor("#0000ff"));
        mKalkuFill.setTextAlign(Paint.Align.CENTER);
        mKalkuFill.setTextSize(24);

        return marker;
    }

    /**
     * An entry without a position (no report yet) is skipped until its first report.
     */
    public void trackCollision()
    {
        if (loc!=null && Globalne.gpsService!=null && Globalne.gpsService.getGeoLoc()!=null)
        {
            // distance in metres, radius in kilometres
            double dist = (loc.distanceToAsDouble(Globalne.gpsService.getGeoLoc().getPosition()));
            Log.i("BURZEGEO", "dist = " + Math.round(dist / 1000.0) + " km");
            // Example: a distance of 18400 m gives 18.4 < 25, so the alarm fires and the text
            // reports 18 km. At 25 km or more, bNotify is reset so that a later entry into the
            // zone alarms again.
            if (dist / 1000.0 < iRadius)
            {
                Log.e("BURZEGEO", "ALARM!!!!!!!!!!");
                showNotification("Znajdujesz sie w strefie zagro\u017conej burz\u0105!", "Odleg\u0142o\u015b\u0107 od centrum pomiaru: "+Math.round(dist/1000.0)+" km");

            } else bNotify = false;
        }
    }

    /**
     * Returns at once after the first alarm until trackCollision resets bNotify, so one stay in
     * the zone gives one notification, one sound and one vibration.
     */
    void showNotification(String title, String text)
    {
        if (bNotify) return;

        NotificationManager notificationManager = (NotificationManager) Globalne.ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating one that already exists does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("ALARM BURZOWY", "ALARM BURZOWY", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("NOTIFIES ABOUT WEATHER CHANGES");
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(Globalne.ctx,"ALARM BURZOWY")
                .setSmallIcon(R.drawable.geo2)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true);
        Intent notificationIntent = new Intent(Globalne.ctx, OSMActivity.class);
        // The static id serves both as request code and as notification id, and it is incremented,
        // so each alarm is a separate notification with its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(Globalne.ctx, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        notificationManager.notify(id++, builder.build());

        Vibrator vibrator = (Vibrator)Globalne.ctx.getSystemService(Context.VIBRATOR_SERVICE);
        // Starts at once, then alternates vibrate and pause durations in ms; -1 means no repeat.
        long[] pattern ={0, 100, 500, 300,   100, 500, 300};
        vibrator.vibrate(pattern, -1);
        bNotify=true;
    }

    public void initOn() {
        bInit=true;
    }

    /**
     * Does nothing without a marker, even if a polygon exists; otherwise it takes both overlays
     * off Globalne.map.
     */
    public void removeMarkerFromMap()
    {
        if(marker!=null && Globalne.map!=null)
        {
            if(polygon!=null) Globalne.map.getOverlays().remove(polygon);
            Globalne.map.getOverlays().remove(marker);
            marker.remove(Globalne.map);
        }
    }

    public void setMyTimerTask(GPSService.MyTimerTask t)
    {
        bActiveTask=true;
    }

    /**
     * kolor is an alert pair: [0] is the icon type, [1] is an index into iColors (0–5). The title
     * is always refreshed, and the icon is replaced only when the type changed.
     */
    public void setMarkerColor(int[] kolor, Resources r)
    {
        if(marker==null || polygon==null) return;

        Spanned sp =Html.fromHtml("<b>" + sLocation + "<br> </b><i>" + oldInfo + "</i>");
        marker.setTitle("" + sp);
        if(currentIconType.val!=kolor[0])
        {
            currentIconType = IconType.matchType(kolor[0]);
            marker.setIcon(ikonki[currentIconType.val][currentIconSize.val]);
        }

        // The index is used only in the log line.
        int index = Globalne.map.getOverlays().indexOf(polygon);
        Log.i(TAG, sLocation + index + " KOLOR>>" + kolor + " ("+oldInfo+")");

        polygon.getFillPaint().setColor(iColors[kolor[1]]);
    }

    public boolean isActiveTask()
    {
        return bActiveTask;
    }

    public void setActiveTask()
    {
        bActiveTask=true;
    }

    /**
     * Greys the fill but does not add anything to the map; the polygon is returned only when
     * Globalne.map exists, so the caller can place it.
     */
    public Polygon setMarkerGray()
    {
        Log.i(TAG, "KOLOR SZARY");
        if(marker==null || polygon==null) return null;

        Log.i(TAG, "KOLOR!!!!!!!!!!");
        polygon.getFillPaint().setColor(iColors[GRAY]);

        if(Globalne.map!=null)
        {
            Log.i(TAG, "KOLOR ADD!!!!!!!!!!");
            return polygon;
        }
        return null;
    }

    public void displayMarker()
    {
        // Needs a marker, a polygon and a map; otherwise nothing is shown. A marker already on the
        // map is not added again.
        if(marker!=null && polygon!=null && Globalne.map!=null && !Globalne.map.getOverlays().contains(marker))
        {
            Globalne.map.getOverlays().add(marker);
            Globalne.map.getOverlays().add(polygon);
        }
    }

    /**
     * Opens the marker's info window, which shows the title built in setMarker or setMarkerColor.
     */
    public void showInfoWindow()
    {
        if(marker!=null)
        {
            Log.i(TAG, ">>>><<<<");
            marker.showInfoWindow();
        }
    }

}
