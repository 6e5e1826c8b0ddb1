package com.drateria.mobilesdk.view.ui.helper;

import java.util.ArrayList;

public class ArrayHelper {

    // func to convert a ArrayList to a String array
    public static String[] stringArrayListToArray(ArrayList<String> aL){
        // toArray fills and returns this array directly because it already matches the list's
        // size.
        return aL.toArray(new String[aL.size()]);
    }
}
