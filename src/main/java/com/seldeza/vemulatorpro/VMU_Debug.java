package com.seldeza.vemulatorpro;

import android.content.Context;

/**
 * Holds the application context for debugging aids. MainActivity hands it over at start-up.
 */
class VMU_Debug {
    static Context appContext;

    static void initContext(Context context) {
        appContext = context;
    }
}
