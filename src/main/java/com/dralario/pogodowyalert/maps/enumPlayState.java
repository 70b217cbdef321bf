package com.dralario.pogodowyalert.maps;

/**
 * Stan przycisku nagrywania trasy w OSMActivity.
 */
enum enumPlayState
{
    STOP, PLAY
}
