/*
 * Holds businesses with name, phone, rating, address and coordinates, and turns the coordinates
 * into a map LatLng on demand.
 */
package com.peltanor.data;

import com.google.android.gms.maps.model.LatLng;

public class Mechanics
{
  public Business[] businesses;
  
  public static class Business
  {
    private LatLng latLng;
    public Business.Location location;
    public String name;
    public String phone;
    public double rating;
    public int review_count;
    
    public LatLng getLatLng()
    {
      // Builds and caches the LatLng on first success. A missing coordinate, or a latitude or
      // longitude of exactly 0.0, gives null, and once the value is cached later edits to location
      // are not seen.
      if ((this.latLng == null) && (this.location != null) && (this.location.coordinate != null) && (this.location.coordinate.latitude != 0.0D) && (this.location.coordinate.longitude != 0.0D)) {
        this.latLng = new LatLng(this.location.coordinate.latitude, this.location.coordinate.longitude);
      }
      return this.latLng;
    }
    
    public static class Location
    {
      public Business.Location.Coordinate coordinate;
      public String[] display_address;
      
      public static class Coordinate
      {
        public double latitude;
        public double longitude;
      }
    }
  }
}
