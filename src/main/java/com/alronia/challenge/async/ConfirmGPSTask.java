/*
 * Checks that the handset is close enough to a ride's coordinates, making no network call and
 * first waiting briefly for a location fix. The callable polls HandsetLocation, then compares the
 * straight-line distance with the fix's reported accuracy plus a 1000 m allowance. It signals
 * failure by throwing ExceptionErrorFlags built from a JSON error and flag.
 */
package com.alronia.challenge.async;

import android.location.Location;

import com.alronia.challenge.common.ExceptionErrorFlags;
import com.alronia.challenge.common.HandsetLocation;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class ConfirmGPSTask extends BackgroundTaskHttp {

    private final double rideLatitude;
    private final double rideLongitude;

    public ConfirmGPSTask(double rideLatitude, double rideLongitude, ExecutorService executorService) {
        super(executorService);
        this.rideLatitude = rideLatitude;
        this.rideLongitude = rideLongitude;
        this.timeout = 60000;
        reset();
    }

    @Override
    public void reset() {
        super.reset();
        this.displayMessage = "";
    }

    Callable<Boolean> createCallable() {
        return new ConfirmGPSCallable();
    }

    class ConfirmGPSCallable implements Callable<Boolean> {

        @Override
        public Boolean call() throws InterruptedException, ExceptionErrorFlags {
            // Polls once a second up to 30 times, so a missing fix holds the task for about 30
            // seconds; an interrupt ends the wait by throwing InterruptedException.
            int count = 30;
            while (HandsetLocation.getLocation() == null && count > 0) {
                Thread.sleep(1000);
                --count;
            }

            Location phoneLocation = HandsetLocation.getLocation();
            Location rideLocation = new Location("Ride");
            rideLocation.setLatitude(rideLatitude);
            rideLocation.setLongitude(rideLongitude);

            if (phoneLocation == null) {
                throw ExceptionErrorFlags.createException("{\"error\":\"No location returned\",\"flags\":[\"location_invalid\"]}", null);
            } else {
                float accuracy = phoneLocation.getAccuracy();
                float distance = phoneLocation.distanceTo(rideLocation);
                // Both values are metres. With an accuracy of 50 the limit is 1050, so a distance
                // of 1040 passes and 1100 throws.
                if (distance > accuracy + 1000) {
                    throw ExceptionErrorFlags.createException("{\"error\":\"You location is not within 1000m of the ride\",\"flags\":[\"location_outside_range\"]}", null);
                }
            }

            return true;
        }
    }
}
