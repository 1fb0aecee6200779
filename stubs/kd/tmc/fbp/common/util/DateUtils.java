// Stand-in for the treasury framework (kd.tmc.fbp): date helpers.
package kd.tmc.fbp.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {
    public static Date getCurrentTime() {
        return new Date();
    }

    /** 当天零点 */
    public static Date getCurrentDate() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
