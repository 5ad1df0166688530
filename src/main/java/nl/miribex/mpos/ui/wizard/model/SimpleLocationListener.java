/*
 * Single callback receiving an updated Location.
 */
package nl.miribex.mpos.ui.wizard.model;

import android.location.Location;

public interface SimpleLocationListener {
  void onLocationChanged(Location location);
}
