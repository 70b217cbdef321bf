/*
 * Lists the app's pages, each with a fixed int val that the notification calls receive as a page
 * number.
 */
package com.dralario.pogodowyalert;

public enum pageEnum {
    POGODA(0),
    LAWINY(1),
    BURZE(2),
    METEO(3),
    KAMERY(4),
    SAT(5),
    AKTUALNIE(6),
    HISTORIA(7),
    KONTAKT(8),
    USTAWIENIA(9);
    public final int val;

    pageEnum(int val) {
        this.val = val;
    }
}
