package com.dralario.pogodowyalert.maps;

import java.util.LinkedList;
import java.util.List;

/**
 * Trasa złożona z etapów (Route); RouteSQLHelper zapisuje każdy etap pod jednym id_route.
 */
public class RouteManager
{
    private final List<Route> etapy = new LinkedList<>();

    public RouteManager(Route r)
    {
        etapy.add(r);
    }

    public List<Route> getRoutes()
    {
        return etapy;
    }

    /**
     * Every manager holds one stage (RouteSQLHelper.getRoutes makes one per etap row, a recording
     * saves one), so the sum is that stage; renaming or deleting the history row acts on its row.
     */
    public Route getSumRoute()
    {
        return etapy.get(0);
    }
}
