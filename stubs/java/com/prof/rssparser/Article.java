// Stand-in for the RSS library com.prof.rssparser (served by no registry): one feed <item>, with
// only the getters MeteoFragment and WindReceiver use. Filled by Parser.
package com.prof.rssparser;

public class Article {
    String title;
    String pubDate;
    String description;
    String image;

    public String getTitle() {
        return title;
    }

    public String getPubDate() {
        return pubDate;
    }

    public String getDescription() {
        return description;
    }

    /** The item's enclosure or media url, else the first img src in its description; null if none. */
    public String getImage() {
        return image;
    }
}
