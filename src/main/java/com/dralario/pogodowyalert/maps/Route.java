/*
 * Records a hike from GPS fixes, or rebuilds one from a stored KML string, and then draws,
 * measures and exports it. During recording, enableLocation resets the totals and adds a track
 * polyline. Each onLocationChanged fix appends a point, adds its distance and climb or descent to
 * the totals and moves the position marker. disableLocation stops the updates, turns the points
 * into KML with toKML and saves the stage through RouteSQLHelper. A loaded stage holds only its
 * KML and stored totals, and drawRoute, getAltPoints and exportToKML read the points back through
 * points. The map and observer are set only by the first constructor and the track only by
 * enableLocation, so the recording methods need both.
 */
package com.dralario.pogodowyalert.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import com.dralario.pogodowyalert.R;
import com.dralario.pogodowyalert.RouteSQLHelper;
import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.ui.main.AltData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

/**
 * Jeden etap wycieczki: nagrywany z GPS (OSMActivity) albo odczytany z bazy (RouteSQLHelper).
 * The track is kept as a KML string whose coordinates are "lon,lat,alt" tuples.
 */
public class Route implements LocationListener
{
    private static final String TAG = "ROUTE";
    /**
     * Captures the text between each pair of coordinates tags; points reads every match in turn,
     * so a KML with several LineStrings yields all their points in order.
     */
    private static final Pattern COORDS = Pattern.compile("<coordinates>([^<]*)</coordinates>");

    private final Context ctx;
    private MapView map;
    private IButtonObserver observer;
    private String name = "Wycieczka";
    private int etapId;
    /**
     * On a recording Route this stays null, or keeps its last value, until disableLocation has at
     * least one point, so the KML readers serve loaded or saved stages.
     */
    private String kmlString;
    private long timStart, timStop;
    /**
     * Metres summed from GeoPoint.distanceToAsDouble, plus positive totals of climb and descent;
     * they stay doubles and are rounded only by the getters, so many small steps are not lost.
     */
    private double dystans, altUp, altDown;

    // tylko przy nagrywaniu
    private final List<GeoPoint> pts = new ArrayList<>();
    private Polyline track;
    private Marker pozycja;
    private Drawable ikona;

    public Route(Context ctx, MapView map, IButtonObserver observer)
    {
        this.ctx = ctx;
        this.map = map;
        this.observer = observer;
    }

    /**
     * Rebuilds a saved stage; map and observer stay null, so only the KML-based methods and
     * setName fit this instance, and the long totals widen into the double fields.
     */
    public Route(String name, int etapId, int routeId, String kml, long czasStart, long czasStop, long dystans, long altUp, long altDown, Context ctx)
    {
        this.name = name;
        this.etapId = etapId;
        kmlString = kml;
        timStart = czasStart;
        timStop = czasStop;
        this.dystans = dystans;
        this.altUp = altUp;
        this.altDown = altDown;
        this.ctx = ctx;
    }

    /**
     * Starts a new recording; fixes arrive on the calling thread's looper.
     */
    public void enableLocation(Resources res)
    {
        // Emptying the list makes the next fix count as the first, which places the start marker
        // and enables the observer's button.
        pts.clear();
        dystans = altUp = altDown = 0;
        timStart = System.currentTimeMillis();
        ikona = ResourcesCompat.getDrawable(res, R.drawable.geo2, null);
        track = new Polyline(map);
        track.setTitle("Wycieczka");
        map.getOverlays().add(track);
        // Asks for fixes at least 1000 ms and 1 m apart; without the permission the exception is
        // only logged, pts stays empty and disableLocation later saves nothing.
        try
        {
            ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
        }
        catch (SecurityException e)
        {
            // OSMActivity asks for the permission without waiting for the answer
            Log.e(TAG, "Brak uprawnien GPS: " + e.getMessage());
        }
    }

    /**
     * Stops the fixes and saves the hike, when it has at least one point.
     */
    public void disableLocation(Context context)
    {
        ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        // The stop time is set before the empty check, so getRouteTime covers the session even
        // when nothing is saved.
        timStop = System.currentTimeMillis();
        if (pts.isEmpty()) return;
        marker(map, pts.get(pts.size() - 1), "Koniec trasy");
        map.invalidate();
        // The KML is built before the save so that the Route handed to RouteManager carries the
        // finished track.
        kmlString = toKML(pts);
        RouteSQLHelper helper = new RouteSQLHelper(context, "alertpogodowy.bd", null, Globalne.SQLVer);
        helper.saveRoute(new RouteManager(this));
        helper.close();
        Log.i(TAG, "Zapisano trase: " + getDistance() + " m");
    }

    @Override
    public void onLocationChanged(Location l)
    {
        // The altitude is kept in the GeoPoint so that toKML writes it and the climb sums below
        // can use it.
        GeoPoint p = new GeoPoint(l.getLatitude(), l.getLongitude(), l.getAltitude());
        if (pts.isEmpty())
        {
            marker(map, p, "pocz\u0105tek trasy");
            observer.enableButton();
        }
        else
        {
            GeoPoint prev = pts.get(pts.size() - 1);
            // Example: a previous altitude of 1000 and a new one of 1012 give dh 12, added to
            // altUp; a new 995 gives dh -5, and altDown grows by 5.
            dystans += prev.distanceToAsDouble(p);
            double dh = p.getAltitude() - prev.getAltitude();
            if (dh > 0) altUp += dh; else altDown -= dh;
        }
        pts.add(p);
        track.addPoint(p);
        // The marker is created at the first fix with the icon from enableLocation; enableLocation
        // never resets it, so later recordings reuse it.
        if (pozycja == null)
        {
            pozycja = new Marker(map);
            pozycja.setIcon(ikona);
            map.getOverlays().add(pozycja);
        }
        pozycja.setPosition(p);
        map.invalidate();
        // Every storm entry in Globalne.burze is called after each fix, once the new point is on
        // the map.
        for (Burze b : Globalne.burze) b.trackCollision();
    }

    // API < 29 has no defaults for these
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}

    /**
     * Current position marker; null until the first fix.
     */
    public Marker getGeoLoc()
    {
        return pozycja;
    }

    /**
     * Each call adds a new polyline and two markers without removing earlier ones; a track with no
     * points adds nothing and leaves the map centre as it was.
     */
    public void drawRoute(Context ctx, MapView map)
    {
        List<GeoPoint> p = points(kmlString);
        if (p.isEmpty()) return;
        Polyline line = new Polyline(map);
        line.setTitle("Wycieczka: " + name);
        line.setPoints(p);
        map.getOverlays().add(line);
        marker(map, p.get(0), "pocz\u0105tek trasy");
        marker(map, p.get(p.size() - 1), "Koniec trasy");
        map.getController().setCenter(p.get(0));
    }

    /**
     * Altitudes along the track for AltView; sets AltData.min and AltData.max.
     */
    public float[] getAltPoints()
    {
        List<GeoPoint> p = points(kmlString);
        float[] a = new float[p.size()];
        for (int i = 0; i < a.length; i++) a[i] = (float) p.get(i).getAltitude();
        // Min and max start from the first altitude, or 0 when the track is empty; altitudes 1200,
        // 1150 and 1310 leave min 1150 and max 1310.
        AltData.min = AltData.max = a.length > 0 ? a[0] : 0;
        for (float f : a)
        {
            AltData.min = Math.min(AltData.min, f);
            AltData.max = Math.max(AltData.max, f);
        }
        return AltData.altPoints = a;
    }

    /**
     * Writes <external storage>/<app_name>/<name>_<start>.kml.
     */
    public void exportToKML(Resources res)
    {
        // The folder is named by the app_name string and mkdirs leaves an existing folder alone;
        // the file is named, for example, Wycieczka_ followed by the start time in milliseconds,
        // and write errors are only logged.
        File dir = new File(Environment.getExternalStorageDirectory(), res.getString(R.string.app_name));
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, name + "_" + timStart + ".kml")))
        {
            w.write(kmlString);
        }
        catch (IOException e)
        {
            Log.e(TAG, "Eksport KML: " + e.getMessage());
        }
    }

    private static void marker(MapView map, GeoPoint p, String title)
    {
        Marker m = new Marker(map);
        m.setPosition(p);
        m.setTitle(title);
        map.getOverlays().add(m);
    }

    static String toKML(List<GeoPoint> p)
    {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Placemark><LineString><coordinates>");
        // Longitude comes first and each tuple ends with a space, which points splits on; lat
        // 49.2, lon 19.9, alt 1500 gives "19.9,49.2,1500.0 ".
        for (GeoPoint g : p) sb.append(g.getLongitude()).append(',').append(g.getLatitude()).append(',').append(g.getAltitude()).append(' ');
        return sb.append("</coordinates></LineString></Placemark></kml>\n").toString();
    }

    /**
     * Reverses toKML: each whitespace-separated tuple must hold three comma-separated numbers,
     * read as lon, lat, alt in that order.
     */
    static List<GeoPoint> points(String kml)
    {
        List<GeoPoint> p = new ArrayList<>();
        Matcher m = COORDS.matcher(kml);
        while (m.find())
            for (String t : m.group(1).trim().split("\\s+"))
            {
                // An empty coordinates group still splits into one empty string after trim, and
                // this skips it.
                if (t.isEmpty()) continue;
                String[] c = t.split(",");
                p.add(new GeoPoint(Double.parseDouble(c[1]), Double.parseDouble(c[0]), Double.parseDouble(c[2])));
            }
        return p;
    }

    public String getName() { return name; }

    /**
     * Zmiana nazwy zapisywana w bazie (etap o id getEtapId()).
     */
    public void setName(String name, Context ctx)
    {
        // The field is set first so that UpdateName reads the new name from this Route.
        this.name = name;
        RouteSQLHelper helper = new RouteSQLHelper(ctx, "alertpogodowy.bd", null, Globalne.SQLVer);
        helper.UpdateName(this);
        helper.close();
    }

    public String getkmlString() { return kmlString; }
    public long getTimStart() { return timStart; }
    public long getTimStop() { return timStop; }
    public int getEtapId() { return etapId; }
    /** metres */
    public long getDistance() { return Math.round(dystans); }
    public long getAltUp() { return Math.round(altUp); }
    public long getAltDown() { return Math.round(altDown); }

    /**
     * Example: a 3725000 ms span gives 3725 s, formatted as "01:02:05"; Locale.US keeps the digits
     * ASCII.
     */
    public String getRouteTime()
    {
        long s = (timStop - timStart) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
}
