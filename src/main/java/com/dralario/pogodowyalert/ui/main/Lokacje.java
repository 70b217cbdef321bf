/*
 * Holds a location name and two integer values; getLevel splits the level into tens and units, so
 * 23 gives "2/3".
 */
package com.dralario.pogodowyalert.ui.main;

public class Lokacje {
    String name;
    int iLevel;
    int iPrognoza;

    public String toString(){
        return name+" "+iLevel+": prognoza: "+iPrognoza;
    }

    public Lokacje(String name, int iLevel, int iPrognoza){
        this.name = name;
        this.iLevel = iLevel;
        this.iPrognoza = iPrognoza;
    }

    public String getLevel(){
        return iLevel/10 + "/" + iLevel%10;
    }
}
