package com.mivorio.dev628657.app703649;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

/**
 * Retains the application resources and context.
 */
public class MivorioApplication extends AirBopApplication {
	
	private static Resources resources;
	private static Context appContext;
	private a sharedSingleton;

	/** The application context, for code that has none of its own. */
	static Context getAppContext() {
		return appContext;
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install belongs in attachBaseContext so secondary dex classes load before
		// onCreate runs.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
    public void onCreate() {
		super.onCreate();
		
		sharedSingleton = a.a;
		
        // Static copies let code without a Context reach resources; they are assigned once per
        // process here.
        resources = getResources();
        appContext = getApplicationContext();
        
        // touch the singletons so they are created at startup
		Logger logger = Logger.Holder.INSTANCE;
        
        AdManager.getInstance();
        
        BranchManager branch = BranchManager.Holder.INSTANCE;
    }
}
