/*
 * Stores routes in SQLite across two tables: route links an id_route to numbered stages, and etap
 * holds each stage's name, KML string, start and stop times, distance, climb and descent.
 * saveRoute gives a RouteManager the next free id_route, writes one route row per stage and then
 * one etap row per stage through insertEtap. getRoutes reads every etap row back, and name updates
 * and deletes address a single etap row by its id. isEmpty and getLastRouteID guard against a
 * missing or empty route table.
 */
package com.dralario.pogodowyalert;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.dralario.pogodowyalert.maps.Route;
import com.dralario.pogodowyalert.maps.RouteManager;

import java.util.LinkedList;
import java.util.List;

/** Helper trasy ;)
 */
public class RouteSQLHelper extends SQLiteOpenHelper
{
    private final Context ctx;

    public RouteSQLHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
        // Kept so it can be passed into each Route built by getRoutes.
        ctx = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE route(" +
                "id \t\t\t\tINTEGER \tPRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "name             VARCHAR(1000)   DEFAULT 'Wycieczka', " +
                "id_route \t\tINTEGER     NOT NULL," +
                "id_etapu \t\tINTEGER     NOT NULL)");
        db.execSQL("CREATE TABLE etap(" +
                "id \t\t\tINTEGER \tPRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "id_route \tINT \t\tNOT NULL, " +
                "name             VARCHAR(1000)   DEFAULT 'Wycieczka', " +
                "kmlstring \tVARCHAR     NOT NULL, " +
                "czas_start\tINT \t\tDEFAULT NULL, " +
                "czas_stop\tINT \t\tDEFAULT NULL, " +
                "dystans\t \tINT \t\tNOT NULL, " +
                "alt_up \t\tINT \t\tNOT NULL, " +
                "alt_down\t\tINT \t\tNOT NULL)");
        Log.e("SQL", "SQL CREATE!!!!!!!!!!!");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.e("SQL", "ALTER");
        // Old versions 1 and 2 fall through to the same step, which adds the etap name column; any
        // other old version changes nothing. A fresh install gets the column from onCreate.
        switch (oldVersion)
        {
            case 2:
            case 1:
                db.execSQL("ALTER TABLE etap ADD COLUMN name VARCHAR(1000) DEFAULT \"Wycieczka\"");

            default: break;
        }
    }

    public boolean insertEtap(long routeId, Route route)
    {
        boolean bWrite;
        SQLiteDatabase db = getWritableDatabase();

        ContentValues newValues = new ContentValues();
        newValues.put("id_route", routeId);
        newValues.put("name",  route.getName());
        newValues.put("kmlstring", route.getkmlString());
        newValues.put("czas_start",  route.getTimStart());
        newValues.put("czas_stop",  route.getTimStop());
        newValues.put("dystans", route.getDistance());
        newValues.put("alt_up", route.getAltUp());
        newValues.put("alt_down", route.getAltDown());

        // insert returns the new row id, or -1 on failure, so only a positive id counts as
        // written.
        bWrite = db.insert("etap", null, newValues) > 0;
        Log.e("SQL", "Etap wstawiony: " + bWrite);

        return bWrite;
    }

    public List<RouteManager> getRoutes()
    {
        LinkedList<RouteManager> routes = new LinkedList<RouteManager>();
        SQLiteDatabase db = getReadableDatabase();
        // The column order here fixes the cursor indexes read below.
        String query = "SELECT  name,  id, id_route, kmlstring, czas_start, czas_stop, dystans, alt_up, alt_down FROM etap ORDER BY id_route";

        Log.i("SQL", query);
        Cursor mCursor = db.rawQuery(query, null);
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        mCursor.moveToFirst();

        while (!mCursor.isAfterLast())
        {
            Route s = new Route(mCursor.getString(0), mCursor.getInt(1), mCursor.getInt(2),
                    mCursor.getString(3), mCursor.getLong(4), mCursor.getLong(5),
                    mCursor.getLong(6), mCursor.getLong(7), mCursor.getLong(8), ctx);
            // Each stage row gets its own RouteManager; rows sharing an id_route are not merged.
            routes.add(new RouteManager(s));
            mCursor.moveToNext();
        }
        mCursor.close();

        Log.e("SQL", "Wraca  " + routes.size() + " dróg");
        return routes;
    }
    public void saveRoute(RouteManager route)
    {
        SQLiteDatabase db = getWritableDatabase();
        // Example: if the largest stored id_route is 3 and the RouteManager has two stages, route
        // gets rows (4, 1) and (4, 2) and etap gets two rows with id_route 4. With no routes
        // stored, the id starts at 1.
        long routeTmpId = getLastRouteID()+1; // ID by go otrzymał;D
        int etapNo=0;
        for (Route s : route.getRoutes())
        {
            ContentValues newValues = new ContentValues();

            newValues.put("id_route", routeTmpId);
            newValues.put("id_etapu", ++etapNo);
            db.insert("route", null, newValues);
        }
        for (Route s : route.getRoutes())
        {
            insertEtap(routeTmpId, s);
        }
        Log.e("SQL", "Zapisał całą drogę.");
    }

    public boolean isEmpty()
    {
        SQLiteDatabase db = getReadableDatabase();
        long count;

        if(db == null)
            return true;
        // A missing route table counts as empty, which also keeps getLastRouteID from querying it.
        if(!isTableExists())
            return true;

        String query = "SELECT COUNT(*) FROM route";

        SQLiteStatement statement = db.compileStatement(query);
        count = statement.simpleQueryForLong();
        statement.close();

        return count <= 0;
    }


    public boolean isTableExists()
    {
        SQLiteDatabase db = getReadableDatabase();

        // Looks the table up by name in sqlite_master, and any matching row means it exists.
        Cursor mCursor = db.rawQuery("select tbl_name from sqlite_master where tbl_name = 'route'", null);
        if(mCursor!=null)
        {
            if(mCursor.getCount()>0)
            {
                mCursor.close();
                return true;
            }
            mCursor.close();
        }
        return false;
    }
    public long getLastRouteID()
    {
        SQLiteDatabase db = getReadableDatabase();
        long maxRoute = 0; // ilość tras domyślnie

        // Checking emptiness first avoids reading MAX over no rows, which SQL returns as NULL; in
        // that case the result stays 0.
        if(!isEmpty())
        {
            String query = "SELECT MAX(id_route) FROM route";

            SQLiteStatement statement = db.compileStatement(query);
            maxRoute = statement.simpleQueryForLong();
            statement.close();
        }

        return maxRoute;
    }

    public boolean UpdateName(Route route)
    {
        SQLiteDatabase db = getReadableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put("name", route.getName());
        Log.e("SQL UPDATE", route.getName());
        // Matches the etap row by the id from getEtapId and returns true when at least one row
        // changed.
        return db.update("etap", newValues, "id = ?", new String[]{""+route.getEtapId()}) > 0;
    }

    public boolean deleteRoute(Route route)
    {
        SQLiteDatabase db = getReadableDatabase();

        // Removes only the etap row with the stage's id and returns true when a row was deleted.
        return db.delete("etap", "id = ?", new String[]{"" + route.getEtapId()}) > 0;
    }
}
