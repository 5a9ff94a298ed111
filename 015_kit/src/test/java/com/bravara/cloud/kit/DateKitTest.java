/*
 * Checks DateKit's default "yyyy-MM-dd HH:mm:ss" pattern in both directions, custom patterns,
 * shifting by calendar units, the current-time strings and the sign of compareOfDiff.
 */
package com.bravara.cloud.kit;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class DateKitTest {
    @Test
    void formatsParsesAndShiftsDates() {
        Date date = DateKit.parse("2020-03-01 10:20:30");
        assertThat(DateKit.format(date)).isEqualTo("2020-03-01 10:20:30");
        assertThat(DateKit.format(date, "yyyyMMddHHmmss")).isEqualTo("20200301102030");
        // 2020 is a leap year, so one day before 1 March is 29 February; this proves the shift
        // goes through calendar fields.
        assertThat(DateKit.getBeforeOf("2020-03-01", "yyyy-MM-dd", 1, Calendar.DATE)).isEqualTo("2020-02-29");
        assertThat(DateKit.getBeforeOf(date, 1, Calendar.DATE)).isEqualTo(DateKit.parse("2020-02-29 10:20:30"));
        // Seconds carry into minutes: 10:20:30 plus 90 seconds is 10:22:00.
        assertThat(DateKit.getAfterOf(date, 90, Calendar.SECOND)).isEqualTo(DateKit.parse("2020-03-01 10:22:00"));
        assertThat(DateKit.now()).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d");
        assertThat(DateKit.nowUTC()).matches("\\d{4}-\\d\\d-\\d\\d");
        // The default pattern needs the time part, so a bare date fails with ParseException.
        assertThatThrownBy(() -> DateKit.parse("2020-03-01")).isInstanceOf(java.text.ParseException.class);
    }

    @Test
    void compareOfDiffIsPositiveWhenFirstIsLater() {
        Date earlier = new Date(1_000L);
        Date later = new Date(3_000L);
        // The result is first minus second in milliseconds: 3000 − 1000 = 2000.
        assertThat(DateKit.compareOfDiff(later, earlier)).isEqualTo(2_000L);
        assertThat(DateKit.compareOfDiff(earlier, later)).isNegative();
        assertThat(DateKit.compareOfDiff(earlier, new Date(1_000L))).isZero();
    }
}
