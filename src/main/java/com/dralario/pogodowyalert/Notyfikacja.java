/*
 * Posts high-priority weather alerts on the "ALARM BURZOWY" channel, then vibrates the device and
 * plays the default notification sound. Each of the three posting methods runs the same sequence.
 * On API 26 and later it creates or updates the channel, then resolves the colour resource and
 * wraps the text in an HTML font tag of that colour. It builds the notification with an optional
 * large icon, attaches a tap intent that opens MainActivity on a given page, and posts it. All of
 * them read Globalne.ctx, which must be set before any call, and advance the shared counter
 * Globalne.id by one per post; the two URL variants fetch the icon through getBitmapFromURL on the
 * calling thread.
 */
package com.dralario.pogodowyalert;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.ui.main.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Notyfikacja
{
    private static final String TAG = "NOTYFIKACJA_";
    /**
     * Posts the alert with single-line content text. imgURL may be null, and then no large icon is
     * set. Any download finishes before anything is posted, so the caller's thread waits on the
     * network.
     */
    public static void showNotification( String title, String text, String lastUpdate, String imgURL, int colour, int pageNo)
    {
        NotificationManager mNotificationManager = (NotificationManager) Globalne.ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // channels exist from Android O, aka API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = "ALARM BURZOWY";
            // The channel's visible name is the lastUpdate text, so each call renames the same
            // channel. Creating a channel with an id that already exists updates its name and
            // description rather than adding a second channel.
            String channelName = lastUpdate;
            String channelDescription = "NOTIFIES ABOUT WEATHER CHANGES";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setDescription(channelDescription);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // Null when imgURL is null, when the download throws an IOException, or when the data
        // cannot be decoded.
        Bitmap bitmap = getBitmapFromURL(imgURL);

        // colour is a colour resource id, not an ARGB value. Example: a resource holding
        // 0xFFFF0000 gives the hex string "ffff0000". The next statement drops its first two
        // digits, leaving #ff0000 in the font tag.
        int icoColor = ContextCompat.getColor(Globalne.ctx, colour);

        // text coloured with the icon colour (without alpha)
        String fixedhexcolStr = "<font color=\"#" +
                Integer.toHexString(icoColor).substring(2) + "\">" + text + "</font>";
        Log.e(TAG, fixedhexcolStr);
        // The single-argument Html.fromHtml turns the font tag into a colour span, so the content
        // text matches the icon tint set below. Any HTML already inside text is parsed as well.
        Spanned msg = Html.fromHtml(fixedhexcolStr);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(Globalne.ctx, "ALARM BURZOWY")
                .setSmallIcon(R.drawable.ic_notification)// notification icon
                .setContentTitle(title) // title for notification
                .setColor(icoColor)
                .setContentText(msg) // message for notification
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true); // clear notification after click
        if(bitmap != null)
            mBuilder.setLargeIcon(bitmap);

        Intent i = new Intent(Globalne.ctx, MainActivity.class);
        i.putExtra("page_number", pageNo);
        // PendingIntent matching compares the action and the request code but not extras. Using
        // the page number as action, together with the request code below, keeps intents for
        // different pages apart.
        i.setAction(""+pageNo);
        // Globalne.id is read here before the post-increment in notify, so the request code equals
        // this notification's id. With FLAG_UPDATE_CURRENT, a matching pending intent that already
        // exists gets this page_number extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(Globalne.ctx, Globalne.id, i, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pendingIntent);

        // Posts under the current counter value and then advances it, so each alert gets a new id
        // and earlier alerts stay visible instead of being replaced.
        mNotificationManager.notify(Globalne.id++, mBuilder.build());
    /*
        SETS UP VIBRATION PATTERN AND ALARM SOUND
    */

        Vibrator vibrator = (Vibrator) Globalne.ctx
                .getSystemService(Context.VIBRATOR_SERVICE);
        // Timings in milliseconds: start at once, vibrate 250, pause 200, vibrate 500. Repeat
        // index -1 plays the pattern a single time.
        long[] pattern = {0, 250, 200, 500};
        // 	Handle the pattern
        vibrator.vibrate(pattern, -1);

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(Globalne.ctx, uri);
        r.play();

    }
    /**
     * Same sequence as the first showNotification, except that the coloured text goes into a
     * BigTextStyle so the expanded notification shows it in full. No collapsed content text is
     * set.
     */
    public static void showNotificationBigText( String title, String text, String lastUpdate, String imgURL, int colour, int pageNo)
    {
        NotificationManager mNotificationManager = (NotificationManager) Globalne.ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // channels exist from Android O, aka API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = "ALARM BURZOWY";
            String channelName = lastUpdate;
            String channelDescription = "NOTIFIES ABOUT WEATHER CHANGES";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setDescription(channelDescription);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        Bitmap bitmap = getBitmapFromURL(imgURL);

        int icoColor = ContextCompat.getColor(Globalne.ctx, colour);

        // text coloured with the icon colour (without alpha)
        String fixedhexcolStr = "<font color=\"#" +
                Integer.toHexString(icoColor).substring(2) + "\">" + text + "</font>";
        Log.e(TAG, fixedhexcolStr);
        Spanned msg = Html.fromHtml(fixedhexcolStr);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(Globalne.ctx, "ALARM BURZOWY")
                .setSmallIcon(R.drawable.ic_notification)// notification icon
                .setContentTitle(title) // title for notification
                .setColor(icoColor)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true); // clear notification after click
        if(bitmap != null)
            mBuilder.setLargeIcon(bitmap);

        Intent i = new Intent(Globalne.ctx, MainActivity.class);
        i.putExtra("page_number", pageNo);
        i.setAction(""+pageNo);
        PendingIntent pendingIntent = PendingIntent.getActivity(Globalne.ctx, Globalne.id, i, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pendingIntent);

        mNotificationManager.notify(Globalne.id++, mBuilder.build());
        /*
            SETS UP VIBRATION PATTERN AND ALARM SOUND
        */

        Vibrator vibrator = (Vibrator) Globalne.ctx
                .getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {0, 250, 200, 500};
        // 	Handle the pattern
        vibrator.vibrate(pattern, -1);

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(Globalne.ctx, uri);
        r.play();

    }

    /**
     * Downloads an image over HTTP or HTTPS and decodes it, blocking the calling thread. Returns
     * null for a null URL, for an IOException while connecting or reading, and when BitmapFactory
     * cannot decode the bytes.
     */
    public static Bitmap getBitmapFromURL(String strURL)
    {
        if(strURL == null)
            return null;
        try
        {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * For a caller that already holds the icon: nothing is downloaded, and a null bitmap just
     * leaves out the large icon. Otherwise this runs the same steps as the URL overload.
     */
    public static void showNotification( String title, String text, String lastUpdate, Bitmap bitmap, int colour, int pageNo)
    {
        NotificationManager mNotificationManager = (NotificationManager) Globalne.ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // channels exist from Android O, aka API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = "ALARM BURZOWY";
            String channelName = lastUpdate;
            String channelDescription = "NOTIFIES ABOUT WEATHER CHANGES";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setDescription(channelDescription);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        int icoColor = ContextCompat.getColor(Globalne.ctx, colour);

        // text coloured with the icon colour (without alpha)
        String fixedhexcolStr = "<font color=\"#" +
                Integer.toHexString(icoColor).substring(2) + "\">" + text + "</font>";
        Log.e(TAG, fixedhexcolStr);
        Spanned msg = Html.fromHtml(fixedhexcolStr);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(Globalne.ctx, "ALARM BURZOWY")
                .setSmallIcon(R.drawable.ic_notification)// notification icon
                .setContentTitle(title) // title for notification
                .setColor(icoColor)
                .setContentText(msg) // message for notification
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true); // clear notification after click
        if(bitmap != null)
            mBuilder.setLargeIcon(bitmap);

        Intent i = new Intent(Globalne.ctx, MainActivity.class);
        i.putExtra("page_number", pageNo);
        i.setAction(""+pageNo);

        PendingIntent pendingIntent = PendingIntent.getActivity(Globalne.ctx, Globalne.id, i, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pendingIntent);

        mNotificationManager.notify(Globalne.id++, mBuilder.build());
        /*
            SETS UP VIBRATION PATTERN AND ALARM SOUND
        */

        Vibrator vibrator = (Vibrator) Globalne.ctx
                .getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {0, 250, 200, 500};
        // 	Handle the pattern
        vibrator.vibrate(pattern, -1);

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(Globalne.ctx, uri);
        r.play();

    }

}
