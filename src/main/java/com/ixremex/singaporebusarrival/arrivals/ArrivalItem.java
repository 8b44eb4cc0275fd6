package com.ixremex.singaporebusarrival.arrivals;

import java.util.Calendar;
import java.util.Date;

/**
 * A mutable row model. The adapter reads progress as a percentage, from 0 to 100, to tint the row.
 */
public class ArrivalItem {
    public String destination;
    public String time;
    public int progress;
    public Date date;

    /**
     * Constructor que toma el destino y el tiempo de llegada.
     */
    public ArrivalItem(String destination, String time, int progress) {
        this.destination = destination;
        this.time = time;
        this.progress = progress;
        // Stamps the item with the current time at construction.
        date = Calendar.getInstance().getTime();
    }

    public ArrivalItem(String destination, String time, int progress, Date date) {
        this.destination = destination;
        this.time = time;
        this.progress = progress;
        this.date = date;
    }

}
