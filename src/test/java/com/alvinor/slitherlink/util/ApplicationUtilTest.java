/*
 * Checks that ApplicationUtil.getTodayId numbers UTC calendar days from a fixed start day, giving
 * that day 1 and each later day one more.
 */
package com.alvinor.slitherlink.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

public class ApplicationUtilTest {
    @Test
    public void todayIdCountsUtcDaysFromTheSeventhOfMarch2021() {
        long days = ChronoUnit.DAYS.between(LocalDate.of(2021, 3, 7), LocalDate.now(ZoneOffset.UTC));
        assertEquals(days + 1, ApplicationUtil.getTodayId());
    }
}
