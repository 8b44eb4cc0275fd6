/*
 * Holds one arrival as three strings: destination, service and time. They are set once in the
 * constructor and only read through getters. The class is Serializable, so instances can be
 * written with Java serialization.
 */
package com.ixremex.singaporebusarrival.timeline;

import java.io.Serializable;

public class TimelineItem implements Serializable {

    private String destination;
    private String service;
    private String time;

    /**
     * Contruye el elemento timeline con un destino, servicio, y tiempo.
     */
    public TimelineItem(String destination, String service, String time) {
        this.destination = destination;
        this.service = service;
        this.time = time;
    }

    public String getService() {
        return service;
    }

    public String getDestination() {
        return destination;
    }

    public String getTime() {
        return time;
    }
}
