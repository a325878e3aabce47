/*
 * Holds a description and a time value; time has only a Lombok-generated setter.
 */
package ca.melsatia.iwsorter.objects;

import lombok.Setter;

public class StatusResponse {
    private String description;

    public String getDescription() {
        return this.description;
    }

    @Setter
    private int time;
}
