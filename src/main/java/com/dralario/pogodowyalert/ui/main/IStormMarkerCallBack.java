package com.dralario.pogodowyalert.ui.main;

/*
Dzięki temu interfejsowi aplikacja może zażądać dodania do mapy markera burzy.
 */
public interface IStormMarkerCallBack {
    /**
     * Takes no data, so the implementer decides what marker to place and where.
     */
    void addMarker();
}
