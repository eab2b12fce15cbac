package org.calsalix.gui;


/**
    A DataView displays objects of some data type in one of the
    data windows.
*/

public abstract class DataView extends View {

}
