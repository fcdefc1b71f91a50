// Plain stand-in for com.yayandroid:LocationManager's LocationBaseActivity: an AppCompatActivity that names its
// location configuration and takes location results; the app never asks it for a location.
package com.yayandroid.locationmanager.base;

import android.location.Location;
import androidx.appcompat.app.AppCompatActivity;
import com.yayandroid.locationmanager.configuration.LocationConfiguration;

public abstract class LocationBaseActivity extends AppCompatActivity {
    public abstract LocationConfiguration getLocationConfiguration();

    public abstract void onLocationChanged(Location location);

    public abstract void onLocationFailed(int type);
}
