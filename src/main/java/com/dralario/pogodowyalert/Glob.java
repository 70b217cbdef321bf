/*
 * Holds one static timestamp, taken in milliseconds when the class first loads.
 */
package com.dralario.pogodowyalert;

class Glob {

    public static long milis = System.currentTimeMillis();

}
