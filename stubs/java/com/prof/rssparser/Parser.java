// Stand-in for the RSS library com.prof.rssparser (served by no registry), with only the members
// MeteoFragment and WindReceiver use: execute(url) fetches the feed on its own thread through
// HttpURLConnection, parses its <item>s with the platform's XmlPullParser and hands the list (or
// the error) to the OnTaskCompleted of onFinish on the main thread, always after execute returned.
package com.prof.rssparser;

import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Parser {
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*\\ssrc\\s*=\\s*[\"']([^\"']+)");
    private OnTaskCompleted listener;

    public void onFinish(OnTaskCompleted listener) {
        this.listener = listener;
    }

    public void execute(final String url) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Article> list = parse(url);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.onTaskCompleted(list);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.onError(e);
                        }
                    });
                }
            }
        }, "rssparser").start();
    }

    private static List<Article> parse(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        List<Article> list = new ArrayList<>();
        try (InputStream in = con.getInputStream()) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(in, null);
            Article a = null;
            for (int ev = xml.next(); ev != XmlPullParser.END_DOCUMENT; ev = xml.next()) {
                String name = xml.getName();
                if (ev == XmlPullParser.START_TAG && name.equals("item")) {
                    a = new Article();
                } else if (ev == XmlPullParser.START_TAG && a != null) {
                    if (name.equals("title")) a.title = xml.nextText();
                    else if (name.equals("pubDate")) a.pubDate = xml.nextText();
                    else if (name.equals("description")) a.description = xml.nextText();
                    else if (a.image == null && (name.equals("enclosure") || name.startsWith("media:")))
                        a.image = xml.getAttributeValue(null, "url");
                } else if (ev == XmlPullParser.END_TAG && name.equals("item") && a != null) {
                    Matcher m = IMG_SRC.matcher(a.description == null ? "" : a.description);
                    if (a.image == null && m.find()) a.image = m.group(1);
                    list.add(a);
                    a = null;
                }
            }
        } finally {
            con.disconnect();
        }
        return list;
    }
}
