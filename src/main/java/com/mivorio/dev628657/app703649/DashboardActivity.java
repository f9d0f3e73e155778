package com.mivorio.dev628657.app703649;

/**
 * Base of the dashboard variant of the root screen.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
