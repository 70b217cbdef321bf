/*
 * Static float array plus min and max values shared by any class.
 */
package com.dralario.pogodowyalert.ui.main;

/**
 * Klasa wspólnych danych
 */
public class AltData {
    public static float[] altPoints;
    public static float min, max;
}
