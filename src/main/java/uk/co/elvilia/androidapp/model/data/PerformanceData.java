/*
 * Groups the play times of one performance date; the list starts empty, and isPremiere stays false
 * under the one-argument constructor.
 */
package uk.co.elvilia.androidapp.model.data;

import java.util.LinkedList;

public class PerformanceData {
    public long performanceDate;
    public boolean isPremiere;
    public LinkedList<PerformancePlayTime> playTimes = new LinkedList<>();

    public PerformanceData(long performanceDate) {
        this.performanceDate = performanceDate;
    }

    public PerformanceData(long performanceDate, boolean isPremiere) {
        this.performanceDate = performanceDate;
        this.isPremiere = isPremiere;
    }
}
