package com.mivorio.dev628657.app703649;

import android.app.Application;

/**
 * Stand-in for the push-messaging service's Application base: the service is not rebuilt here, so
 * nothing registers for messages.
 */
public class AirBopApplication extends Application {
}
