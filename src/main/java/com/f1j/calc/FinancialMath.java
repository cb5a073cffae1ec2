package com.f1j.calc;

import com.zenvarix.util.CellValue;
import com.zenvarix.util.DateTime;

/**
 * Day counts and payments shared by the financial functions.
 */
final class FinancialMath {

    private FinancialMath() {
    }

    /**
     * Days between two dates on a 360-day year of twelve 30-day months. The European method moves
     * a 31st to the 30th; the US method also treats the last day of February as the 30th, and
     * moves an end on the 31st to the 30th only when the start is on the 30th or later.
     */
    static double daysBetween(DateTime start, DateTime end, boolean european) {
        int startDay = start.m_nDay;
        int endDay = end.m_nDay;
        if (european) {
            if (startDay == 31)
                startDay = 30;
            if (endDay == 31)
                endDay = 30;
        } else {
            // Only the 28th in a common year or the 29th in a leap year counts as February's last
            // day.
            boolean startLastOfFeb = start.m_nMonth == 2 && startDay >= 28 && isLastDayOfFebruary(start.m_nYear, startDay);
            boolean endLastOfFeb = end.m_nMonth == 2 && endDay >= 28 && isLastDayOfFebruary(end.m_nYear, endDay);
            // Both on February's last day: from 2023-02-28 to 2025-02-28 both days become the
            // 30th, giving 720.
            if (startLastOfFeb && endLastOfFeb)
                endDay = 30;
            if (startDay == 31 || startLastOfFeb)
                startDay = 30;
            // With an earlier start the 31st stays, so the 15th to the 31st of one month is 16
            // days.
            if (endDay == 31 && startDay >= 30)
                endDay = 30;
        }
        // For example, 2024-01-31 to 2024-03-31 becomes 30 to 30 over two months, giving 60 days.
        return (end.m_nYear - start.m_nYear) * 360 + (end.m_nMonth - start.m_nMonth) * 30 + (endDay - startDay);
    }

    private static boolean isLastDayOfFebruary(int year, int day) {
        // Gregorian rule: every fourth year, except centuries not divisible by 400.
        boolean leap = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
        return day == (leap ? 29 : 28);
    }

    /**
     * Stores in result the payment per period that pays off presentValue, leaving futureValue
     * (none when null), over count periods at rate, paid at the start of each period when
     * atStart. Money paid out is negative.
     */
    static void setPayment(CellValue result, double rate, int count, double presentValue, CellValue futureValue, boolean atStart) {
        double future = futureValue == null ? 0.0 : futureValue.number;
        double payment;
        // Zero or negative periods give error 6 before any division.
        if (count <= 0) {
            result.setError((short) 6);
            return;
        }
        if (rate == 0.0) {
            // No interest splits the total evenly: presentValue 1200 over 12 periods pays -100
            // each.
            payment = -(presentValue + future) / count;
        } else {
            double growth = Math.pow(1.0 + rate, count);
            // Annuity payment; paying at the start divides by one more (1 + rate). With rate 0.1,
            // count 2 and presentValue 100, growth is 1.21 and the payment is -121 * 0.1 / 0.21 =
            // -57.62.
            payment = -(presentValue * growth + future) * rate / ((growth - 1.0) * (atStart ? 1.0 + rate : 1.0));
        }
        // An overflowing power, or a rate of -1 paid at the start (a zero divisor), ends here as
        // error 6.
        if (Double.isNaN(payment) || Double.isInfinite(payment)) {
            result.setError((short) 6);
            return;
        }
        result.type = 1;
        result.number = payment;
    }
}
