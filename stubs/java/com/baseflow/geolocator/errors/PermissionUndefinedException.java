// Stand-in for the geolocator Flutter plugin's PermissionUndefinedException: thrown when the manifest
// declares no location permission.
package com.baseflow.geolocator.errors;

public class PermissionUndefinedException extends Exception {
    public PermissionUndefinedException() {
        super();
    }
}
