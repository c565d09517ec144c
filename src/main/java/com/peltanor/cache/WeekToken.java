/*
 * WeekToken is a Token whose window is snapped to midnight on the Monday of the week containing
 * startMillis and spans seven days. Neighbour-week times come from WeekIndex, with referenceTime
 * as the fallback.
 */
package com.peltanor.cache;

import android.text.format.Time;

import com.peltanor.net.ResponsesInternal.Cars.Car;
import com.peltanor.util.TimeUtils;

public class WeekToken extends Token {

    // Days to add per weekDay (Sunday first) to reach the Monday that starts the week
    private static final int[] weekStartOffsets = { -6, 0, -1, -2, -3, -4, -5 };
    
    public WeekToken(Car car, long startMillis) {
        super(car);
        
        this.startTime = TimeUtils.fromMillis(startMillis);
        // weekDay counts from 0 on Sunday, so a Wednesday (3) moves back 2 days and a Sunday moves
        // back 6. normalize repairs a monthDay below 1.
        this.startTime.monthDay += weekStartOffsets[this.startTime.weekDay];
        this.startTime.hour = 0;
        this.startTime.minute = 0;
        this.startTime.second = 0;
        this.startTime.normalize(true);

        this.endTime = new Time(this.startTime);
        this.endTime.monthDay += 7;
        this.endTime.normalize(true);
    }
    
    public long getNextWeekTime() {
        return WeekIndex.getNextWeekTime(this, referenceTime);
    }

    public long getPrevWeekTime(){
        return WeekIndex.getPrevWeekTime(this, referenceTime);
    }
}
