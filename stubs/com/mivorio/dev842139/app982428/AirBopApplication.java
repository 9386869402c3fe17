package com.mivorio.dev842139.app982428;

import android.app.Application;

/**
 * Stand-in for the AirBop push-notification SDK's Application base class. The real base registers
 * the device for push messages; this one adds nothing to android.app.Application.
 */
public class AirBopApplication extends Application {
}
