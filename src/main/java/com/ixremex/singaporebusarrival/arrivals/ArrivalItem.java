package com.ixremex.singaporebusarrival.arrivals;

import java.util.Calendar;
import java.util.Date;

/**
 * A mutable row model. The adapter reads priority as a percentage, from 0 to 100, to tint the row.
 */
public class ArrivalItem {
    public String name;
    public String stopCode;
    public int priority;
    public Date date;

    /**
     * Constructor que toma el nombre, el código y la prioridad de la parada.
     */
    public ArrivalItem(String name, String stopCode, int priority) {
        this.name = name;
        this.stopCode = stopCode;
        this.priority = priority;
        // Stamps the item with the current time at construction.
        date = Calendar.getInstance().getTime();
    }

    public ArrivalItem(String name, String stopCode, int priority, Date date) {
        this.name = name;
        this.stopCode = stopCode;
        this.priority = priority;
        this.date = date;
    }

}
