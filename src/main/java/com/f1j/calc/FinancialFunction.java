/*
 * Computes spreadsheet functions on serial day numbers: accrued interest, depreciation, coupon
 * dates and counts, bond prices, yields and durations, discount securities, loan payment sums, and
 * month and year-fraction date arithmetic. The no-argument constructor builds one instance per
 * opcode. evaluate switches on that opcode, reads the arguments from the linked CalcValue list at
 * the context's stack top, and writes either a number or error code 6 back into that first value.
 * Helpers pass dates and partial results through shared CalcContext fields: dateScratch1 to 6 and
 * dateValue for dates, spareInt1 for frequency, spareInt2 for basis, and spareInt3, spareInt4 and
 * cachedNumber1 to 3 for counts and fractions. So each helper relies on the fields its callers
 * filled first. Every coupon helper rebuilds the schedule backward from maturity's month and day
 * through previousCouponDate.
 */
package com.f1j.calc;

import com.zenvarix.util.DateTime;

/**
 * One instance exists per function, and only the opcode field decides which evaluate branch runs.
 * Instances hold no per-call state, because everything a call needs is read from and written to
 * the CalcContext passed in.
 */
public class FinancialFunction extends BaseFunction
{
    /**
     * Set once by the public constructor. The no-argument constructor assigns values 0 to 34, and
     * any other value reaches evaluate's default branch, which writes nothing.
     */
    byte opcode;            // which function?

    /**
     * Builds one instance for each of the 35 opcodes, sets up its arguments and result, and gives
     * each the same flags value 4128. The local variable is reassigned for every instance, so this
     * constructor holds no reference to any of them after it returns. Opcodes 32 to 34 are the
     * month and year-fraction date functions, which share the same switch.
     */
    FinancialFunction()
    {
        // Each call passes the opcode, the name, an id and then two argument counts. The counts
        // line up with the argument count evaluate tests before reading an optional last argument:
        // ACCRINT takes 6 or 7, and i == 7 reads a basis.
        BaseFunction basefunction = new FinancialFunction( (byte)0, "ACCRINT", 293, 6, 7 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)1, "ACCRINTM", 294, 3, 5 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)2, "AMORDEGRC", 295, 6, 7 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)3, "AMORLINC", 296, 6, 7 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)4, "COUPDAYBS", 297, 3, 4 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)5, "COUPDAYS", 298, 3, 4 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)6, "COUPDAYSNC", 299, 3, 4 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)7, "COUPNCD", 300, 3, 4 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)8, "COUPNUM", 301, 3, 4 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)9, "COUPPCD", 302, 3, 4 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        // CUMIPMT and CUMPRINC take exactly six arguments, so evaluate reads no optional basis for
        // them.
        basefunction = new FinancialFunction( (byte)10, "CUMIPMT", 303, 6, 6 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)11, "CUMPRINC", 304, 6, 6 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)12, "DISC", 305, 4, 5 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)13, "DURATION", 308, 5, 6 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)14, "EFFECT", 309, 2, 2 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)15, "INTRATE", 311, 4, 5 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)16, "MDURATION", 312, 5, 6 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)17, "NOMINAL", 313, 2, 2 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)18, "ODDFPRICE", 314, 8, 9 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)19, "ODDFYIELD", 315, 8, 9 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)20, "ODDLPRICE", 316, 7, 8 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)21, "ODDLYIELD", 317, 7, 8 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)22, "PRICE", 318, 6, 7 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)23, "PRICEDISC", 319, 4, 5 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)24, "PRICEMAT", 320, 5, 6 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)25, "RECEIVED", 321, 4, 5 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)26, "TBILLEQ", 322, 3, 3 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)27, "TBILLPRICE", 323, 3, 3 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)28, "TBILLYIELD", 324, 3, 3 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)29, "YIELD", 327, 6, 7 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)30, "YIELDDISC", 328, 4, 5 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)31, "YIELDMAT", 329, 5, 6 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)32, "EDATE", 248, 2, 2 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)33, "EOMONTH", 249, 2, 2 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
        basefunction = new FinancialFunction( (byte)34, "YEARFRAC", 252, 2, 3 );
        basefunction.setupArgs();
        basefunction.setupResult();
        basefunction.flags = 4128;
    }
    
    /**
     * Passes the name, the id and the two counts up to BaseFunction, together with the fixed
     * values true and 255; only the opcode is kept in this class.
     */
    public FinancialFunction( byte opcode, String name, int id, int minArgs, int maxArgs )
    {
        super( name, id, true, 255, minArgs, maxArgs );
        this.opcode = opcode;
    }
    
    /**
     * Reads and checks the arguments shared by the coupon functions. It leaves settlement in
     * dateScratch2, maturity in dateScratch4, frequency in spareInt1 and basis in spareInt2, which
     * the helpers called next read. i is the argument count, and with any count other than 4 the
     * basis is 0. When checkArgs fails it returns false without setting an error here. For any bad
     * value it sets error 6 on the stack top.
     */
    private boolean checkBondArgs( CalcContext calccontext, int i )
    {
        if( calccontext.checkArgs( i ) )
        {
            CalcValue calcvalue = calccontext.stackTop;
            int settlement = (int)calcvalue.number;
            CalcValue arg = calcvalue.link;
            int maturity = (int)arg.number;
            arg = arg.link;
            calccontext.spareInt1 = (int)arg.number;  // frequency
            if( i == 4 )
            {
                arg = arg.link;
                calccontext.spareInt2 = (int)arg.number;  // day count basis
            }
            else
            {
                calccontext.spareInt2 = 0;
            }
            // Both dates must convert, and frequency must be 1, 2 or 4, so 12 / frequency is a
            // whole number of months. Basis must be 0 to 4, and settlement must be a serial of at
            // least 1 and strictly before maturity. The conversions run first, so the scratch
            // dates are filled even when a later test fails.
            if( calccontext.dateScratch2.numberToDate( settlement, 0 ) && calccontext.dateScratch4.numberToDate( maturity, 0 ) && (
                calccontext.spareInt1 == 1 || calccontext.spareInt1 == 2 || calccontext.spareInt1 == 4 ) && calccontext.spareInt2 >= 0 &&
                calccontext.spareInt2 <= 4 && settlement < maturity && settlement >= 1d )
            {
                return true;
            }
            calcvalue.setError( (short)6 );
        }
        return false;
    }
    
    /**
     * Returns the days from the previous coupon to settlement, and writes that coupon date into
     * prevCoupon. i is the frequency and j the basis, as in every coupon helper here. Bases 1, 2
     * and 3 subtract serial numbers. Bases 0 and 4 use FinancialMath.daysBetween, with true
     * selecting the basis 4 count.
     */
    private static double daysSinceCoupon( DateTime settlementDate, DateTime maturityDate, int i, int j, DateTime prevCoupon )
    {
        previousCouponDate( settlementDate, maturityDate, i, j, prevCoupon );
        if( j != 0 && j != 4 )
        {
            return settlementDate.m_nNumber - prevCoupon.m_nNumber;
        }
        
        short settlementDay = settlementDate.m_nDay;
        double d = FinancialMath.daysBetween( prevCoupon, settlementDate, j == 4 );
        // Adds one day to the 30/360 count, for example 29 becomes 30, when four conditions all
        // hold: basis 0, annual coupons, a maturity on February 28 or 29, and settlement on a
        // 31st.
        if( j == 0 && i == 1 && maturityDate.m_nMonth == 2 && maturityDate.m_nDay >= 28 && settlementDay == 31 )
        {
            d += 1.0D;
        }
        // A negative 30/360 count is raised to 0, so bases 0 and 4 never report fewer than zero
        // days.
        if( d < 0.0D )
        {
            d = 0.0D;
        }
        return d;
    }

    /**
     * Returns the length in days of the coupon period that holds settlement. Bases 0, 2 and 4 use
     * 360 / frequency, which is 180 for frequency 2. Basis 3 uses 365 / frequency, which is 91.25
     * for frequency 4. Basis 1 uses the actual days between the previous and next coupon dates.
     * The last argument is only scratch space and is overwritten.
     */
    private static double daysInCouponPeriod( DateTime settlementDate, DateTime maturityDate, int i, int j, DateTime dateScratch6 )
    {
        double d = 360D / (double)i;
        if( j == 1 )
        {
            // The next coupon's serial is saved before previousCouponDate reuses the same DateTime
            // and overwrites it. For example, next 2024-07-15 minus previous 2024-01-15 gives 182
            // days.
            advanceToNextCoupon( settlementDate, maturityDate, i, j, dateScratch6 );
            double nextNumber = dateScratch6.m_nNumber;
            previousCouponDate( settlementDate, maturityDate, i, j, dateScratch6 );
            d = nextNumber - dateScratch6.m_nNumber;
        }
        else if( j == 3 )
        {
            d = 365D / (double)i;
        }
        return d;
    }

    /**
     * Returns the days from settlement to the next coupon, using nextCoupon as scratch. Bases 1 to
     * 3 count actual days to the next coupon date. Bases 0 and 4 take the period length minus the
     * days already accrued, so the two 30/360 counts add up to the period. For example, semiannual
     * basis 0 with 40 days accrued gives 180 - 40 = 140.
     */
    private static double daysToNextCoupon( DateTime settlementDate, DateTime maturityDate, int i, int j, DateTime nextCoupon )
    {
        if( j != 0 && j != 4 )
        {
            advanceToNextCoupon( settlementDate, maturityDate, i, j, nextCoupon );
            return nextCoupon.m_nNumber - settlementDate.m_nNumber;
        }
        double d = daysSinceCoupon( settlementDate, maturityDate, i, j, nextCoupon );
        double periodDays = daysInCouponPeriod( settlementDate, maturityDate, i, j, nextCoupon );
        return periodDays - d;
    }

    /**
     * Writes into nextCoupon the coupon date that follows the last one on or before settlement,
     * and returns false if a date conversion fails. It moves the previous coupon forward 12 /
     * frequency months, carrying past December into the next year. It then puts back maturity's
     * day of month, cut to the month's length.
     */
    private static boolean advanceToNextCoupon( DateTime settlementDate, DateTime maturityDate, int i, int j, DateTime nextCoupon )
    {
        if( !previousCouponDate( settlementDate, maturityDate, i, j, nextCoupon ) )
        {
            return false;
        }
        nextCoupon.m_nMonth += 12 / i;
        if( nextCoupon.m_nMonth > 12 )
        {
            nextCoupon.m_nYear++;
            nextCoupon.m_nMonth -= 12;
        }
        if( !nextCoupon.dateToNumber() )
        {
            return false;
        }
        DateTime.getDaysInMonth( nextCoupon.m_nMonth, nextCoupon.m_nYear );
        nextCoupon.m_nDay = maturityDate.m_nDay;
        short daysInMaturityMonth = DateTime.getDaysInMonth( maturityDate.m_nMonth, maturityDate.m_nYear );
        short daysInNextMonth = DateTime.getDaysInMonth( nextCoupon.m_nMonth, nextCoupon.m_nYear );
        // A maturity on its month's last day keeps every coupon on a month end. For example,
        // maturity 2026-03-31, frequency 4 and previous coupon 2025-06-30 give 2025-09-30 rather
        // than the 31st. Any day beyond the month's length is also cut back.
        if( maturityDate.m_nDay == daysInMaturityMonth || nextCoupon.m_nDay > daysInNextMonth )
        {
            nextCoupon.m_nDay = daysInNextMonth;
        }
        if( nextCoupon.m_nDay > daysInNextMonth )
        {
            nextCoupon.m_nDay = daysInNextMonth;
        }
        return nextCoupon.dateToNumber();
    }

    /**
     * Writes the previous coupon into dateScratch6 and counts the coupons from it to maturity by
     * month difference. For example, a previous coupon in 2024-01, maturity in 2026-07 and
     * frequency 2 give 30 * 2 / 12 = 5.
     */
    static double couponsBetween( DateTime settlementDate, DateTime maturityDate, int i, int j, DateTime dateScratch6 )
    {
        previousCouponDate( settlementDate, maturityDate, i, j, dateScratch6 );
        // integer division: whole coupon periods only
        return ( 12 * ( maturityDate.m_nYear - dateScratch6.m_nYear ) + ( maturityDate.m_nMonth - dateScratch6.m_nMonth ) ) * i / 12;
    }

    /**
     * Writes into previousCoupon the latest coupon date on or before settlement, on the schedule
     * that steps back from maturity by 12 / frequency months; it returns false if a conversion
     * fails. It starts from maturity's month and day in settlement's year, moving back a year if
     * that date lies after settlement. It then jumps forward by the whole periods that fit before
     * settlement. The loop fixes the day of month and steps back one period while the candidate is
     * still after settlement.
     */
    private static boolean previousCouponDate( DateTime settlementDate, DateTime maturityDate, int i, int j, DateTime previousCoupon )
    {
        previousCoupon.m_nYear = settlementDate.m_nYear;
        previousCoupon.m_nMonth = maturityDate.m_nMonth;
        previousCoupon.m_nDay = maturityDate.m_nDay;
        if( !previousCoupon.dateToNumber() )
        {
            return false;
        }
        // After this step the anchor is on or before settlement and at most 12 months behind it.
        // So the forward jump below is at most 12 months, and a single year carry is enough.
        if( previousCoupon.m_nNumber > settlementDate.m_nNumber )
        {
            previousCoupon.m_nYear--;
        }
        // k is the number of whole periods in the month gap. For example, anchor 2024-03-15,
        // settlement 2024-10-01 and frequency 2 give a gap of 7 months, so k = 7 * 2 / 12 = 1 and
        // the candidate moves 6 months to 2024-09-15.
        int k = ( ( 12 * ( settlementDate.m_nYear - previousCoupon.m_nYear ) + ( settlementDate.m_nMonth - previousCoupon.m_nMonth ) ) * i ) / 12;
        previousCoupon.m_nMonth += ( 12 * k ) / i;
        if( previousCoupon.m_nMonth > 12 )
        {
            previousCoupon.m_nYear++;
            previousCoupon.m_nMonth -= 12;
        }
        if( !previousCoupon.dateToNumber() )
        {
            return false;
        }
        short day = DateTime.getDaysInMonth( maturityDate.m_nMonth, maturityDate.m_nYear );
        do
        {
            short daysInMonth = DateTime.getDaysInMonth( previousCoupon.m_nMonth, previousCoupon.m_nYear );
            // When maturity is on its month's last day, the candidate moves to its own month's
            // last day, and any day beyond the month is cut back.
            if( maturityDate.m_nDay == day || previousCoupon.m_nDay > daysInMonth )
            {
                previousCoupon.m_nDay = daysInMonth;
            }
            // A candidate in settlement's month but on a later day is one period too late. It
            // steps back a period, its day is reset to maturity's day, and the next pass clamps
            // that day again.
            if( settlementDate.m_nMonth == previousCoupon.m_nMonth && settlementDate.m_nYear == previousCoupon.m_nYear && 
                    settlementDate.m_nDay < previousCoupon.m_nDay )
            {
                previousCoupon.m_nMonth -= 12 / i;
                if( previousCoupon.m_nMonth < 1 )
                {
                    previousCoupon.m_nYear--;
                    previousCoupon.m_nMonth += 12;
                }
                previousCoupon.m_nDay = maturityDate.m_nDay;
                continue;
            }
            if( previousCoupon.m_nDay > daysInMonth )
            {
                previousCoupon.m_nDay = daysInMonth;
            }
            if( !previousCoupon.dateToNumber() )
            {
                return false;
            }
            // Any candidate still after settlement steps back one period and is checked again. The
            // loop exits only once the candidate is on or before settlement.
            if( previousCoupon.m_nNumber > settlementDate.m_nNumber )
            {
                previousCoupon.m_nMonth -= 12 / i;
                if( previousCoupon.m_nMonth <= 0 )
                {
                    previousCoupon.m_nYear--;
                    previousCoupon.m_nMonth += 12;
                }
                previousCoupon.m_nDay = maturityDate.m_nDay;
                if( !previousCoupon.dateToNumber() )
                {
                    return false;
                }
                continue;
            }
            break;
        }
        while( true );
        return previousCoupon.dateToNumber();
    }

    /**
     * Reads a start serial and a month count and writes the shifted date into dateValue. On
     * success it returns true. It sets error 6 and returns false when the start does not convert,
     * the year would pass 9999, or a backward shift reaches too far. The day of month is kept but
     * cut to the new month's length, so 2024-01-31 plus 1 month gives 2024-02-29. The int cast
     * truncates fractional months toward zero.
     */
    private static boolean parseEdateArgs( CalcContext calccontext, DateTime dateValue )
    {
        if( calccontext.checkArgs( 2 ) )
        {
            CalcValue calcvalue = calccontext.stackTop;
            int startSerial = (int)calcvalue.number;
            int months = (int)calcvalue.link.number;
            if( dateValue.numberToDate( startSerial, 0 ) )
            {
                int k;
                // A serial that converts to day 0 is treated as the last day of the month before.
                if( dateValue.m_nDay == 0 )
                {
                    dateValue.m_nMonth--;
                    if( dateValue.m_nMonth <= 0 )
                    {
                        dateValue.m_nMonth += 12;
                        dateValue.m_nYear--;
                    }
                    dateValue.m_nDay = DateTime.getDaysInMonth( dateValue.m_nMonth, dateValue.m_nYear );
                }
                k = dateValue.m_nMonth + months;
                if( k <= 0 )
                {
                    // A total of zero or below is rejected once it reaches back as many months as
                    // (year - 1900) * 12 + month. For example, 1901-02 with -20 months gives k =
                    // -18, and 18 >= 14 is an error.
                    if( -k >= ( ( dateValue.m_nYear - 1900 ) * 12 + dateValue.m_nMonth ) )
                    {
                        calcvalue.setError( (short)6 );
                        return false;
                    }
                    dateValue.m_nMonth = (short)k;
                }
                // Month totals above 12 carry into years. For example, month 11 plus 3 gives k =
                // 14, so the year goes up by 1 and the month becomes 13 % 12 + 1 = 2.
                if( k > 0 )
                {
                    int l = dateValue.m_nYear + ( k - 1 ) / 12;
                    dateValue.m_nMonth = (short)( ( k - 1 ) % 12 + 1 );
                    if( l <= 9999 )
                    {
                        dateValue.m_nYear = (short)l;
                    }
                    else
                    {
                        calcvalue.setError( (short)6 );
                        return false;
                    }
                }
                // A k of zero or below that was left in m_nMonth is brought into 1 to 12 here,
                // taking off a year for each 12 months added. For example, k = -2 becomes month 10
                // of the previous year.
                for( ; dateValue.m_nMonth < 1; dateValue.m_nMonth += 12 )
                {
                    dateValue.m_nYear--;
                }
                short daysInMonth = DateTime.getDaysInMonth( dateValue.m_nMonth, dateValue.m_nYear );
                if( dateValue.m_nDay > daysInMonth )
                {
                    dateValue.m_nDay = daysInMonth;
                }
                if( dateValue.dateToNumber() )
                {
                    return true;
                }
            }
            calcvalue.setError( (short)6 );
            return false;
        }
        else
        {
            return false;
        }
    }

    /**
     * Dispatches on opcode; i is the number of arguments given. The first argument is the
     * CalcValue at calccontext.stackTop, and the rest follow its link chain in order. Each branch
     * overwrites that first value, either with type 1 and the computed number or with error 6, and
     * then returns. A branch that ends in break writes nothing further.
     */
    public void evaluate( CalcContext calccontext, int i )
    {
        // Set only by the CUMPRINC case, before it falls through into the code it shares with
        // CUMIPMT.
        boolean cumulativePrincipal = false;
        switch( opcode )
        {
        default:
            break;

        case 0: // '\0'
            // accrint
            if( calccontext.checkArgs( 4 ) )
            {
                // The arguments are issue, first interest, settlement, rate, par, frequency and an
                // optional basis. Only the first four go through checkArgs. Par, frequency and
                // basis are each resolved on their own, and a failed resolveNumber calls
                // unwindValues(i) and returns without a result.
                CalcValue calcvalue = calccontext.stackTop;
                int issueDate = (int)calcvalue.number;
                CalcValue arg = calcvalue.link;
                int firstInterestDate = (int)arg.number;
                arg = arg.link;
                int settlementDate = (int)arg.number;
                // Issue goes to dateScratch1, first interest to dateScratch3 and settlement to
                // dateScratch2, and issue must be strictly before settlement.
                if( calccontext.dateScratch1.numberToDate( issueDate, 0 ) && 
                        calccontext.dateScratch3.numberToDate( firstInterestDate, 0 ) && 
                        calccontext.dateScratch2.numberToDate( settlementDate, 0 ) && 
                        issueDate < settlementDate )
                {
                    arg = arg.link;
                    double couponRate = arg.number;
                    double parValue = 1000D;
                    arg = arg.link;
                    // An argument of type 0 leaves par at 1000. Any other type must resolve to a
                    // number.
                    if( arg.type != 0 )
                    {
                        if( !arg.resolveNumber( calccontext ) )
                        {
                            calccontext.unwindValues( i );
                            return;
                        }
                        parValue = arg.number;
                    }
                    arg = arg.link;
                    if( !arg.resolveNumber( calccontext ) )
                    {
                        calccontext.unwindValues( i );
                        return;
                    }
                    int frequency = (int)arg.number;
                    int j = 0;
                    if( i == 7 )
                    {
                        arg = arg.link;
                        if( !arg.resolveNumber( calccontext ) )
                        {
                            calccontext.unwindValues( i );
                            return;
                        }
                        j = (int)arg.number;
                    }
                    // Rate and par must be positive, basis must be 0 to 4, and frequency must be
                    // 1, 2 or 4.
                    if( couponRate <= 0.0D || parValue <= 0.0D || j < 0 || j > 4 || 
                            frequency != 1 && frequency != 2 && frequency != 4 )
                    {
                        calcvalue.setError( (short)6 );
                        return;
                    }
                    // dateScratch4 becomes the end date that the coupon schedule is built back
                    // from. That is the first interest date itself when it falls after settlement.
                    // Otherwise it is the first interest date's month and day in the year after
                    // settlement's year.
                    if( calccontext.dateScratch3.m_nNumber > calccontext.dateScratch2.m_nNumber )
                    {
                        calccontext.dateScratch4.numberToDate( (int)calccontext.dateScratch3.m_nNumber, 0 );
                    }
                    else
                    {
                        calccontext.dateScratch4.m_nYear = (short)( calccontext.dateScratch2.m_nYear + 1 );
                        calccontext.dateScratch4.m_nMonth = calccontext.dateScratch3.m_nMonth;
                        calccontext.dateScratch4.m_nDay = calccontext.dateScratch3.m_nDay;
                        short year = calccontext.dateScratch4.m_nYear;
                        // Feb 29 only exists in leap years
                        if( ( ( year & 3 ) != 0 || 
                                year % 100 == 0 && year % 400 != 0 && year != 1900 && 0 == 0 ) &&
                                calccontext.dateScratch4.m_nMonth == 2 && calccontext.dateScratch4.m_nDay == 29 )
                        {
                            // The test above counts 1900 as a leap year, as yearFraction's test
                            // does. So Feb 29 drops to Feb 28 only in other non-leap years.
                            calccontext.dateScratch4.m_nDay--;
                        }
                        calccontext.dateScratch4.dateToNumber();
                    }
                    double accruedPeriods = 0.0D;
                    // Walks from issue one coupon period at a time, adding the fraction of each
                    // period from the current date to its next coupon. For example, an issue date
                    // 60 days into a 180-day basis 0 period adds 120 / 180. The walk stops at the
                    // first coupon on or after settlement.
                    while( calccontext.dateScratch1.m_nNumber < calccontext.dateScratch2.m_nNumber )
                    {
                        accruedPeriods += daysToNextCoupon( calccontext.dateScratch1, calccontext.dateScratch4, frequency, j, calccontext.dateValue ) / 
                                        daysInCouponPeriod( calccontext.dateScratch1, calccontext.dateScratch4, frequency, j, calccontext.dateValue );
                        advanceToNextCoupon( calccontext.dateScratch1, calccontext.dateScratch4, frequency, j, calccontext.dateScratch6 );
                        DateTime tmpDate = calccontext.dateScratch6;
                        calccontext.dateScratch6 = calccontext.dateScratch1;
                        // Swapping the references makes the new coupon date the current one and
                        // reuses the old DateTime as scratch. Afterward the context's dateScratch1
                        // and dateScratch6 point at swapped objects, and dateScratch1 no longer
                        // holds the issue date.
                        calccontext.dateScratch1 = tmpDate;
                    }

                    // If the walk passed settlement, the fraction from settlement to that last
                    // coupon is taken back off. What remains is only the interest accrued up to
                    // settlement.
                    if( calccontext.dateScratch1.m_nNumber > calccontext.dateScratch2.m_nNumber )
                    {
                        accruedPeriods -= daysToNextCoupon( calccontext.dateScratch2, calccontext.dateScratch4, frequency, j, calccontext.dateValue ) / 
                                daysInCouponPeriod( calccontext.dateScratch2, calccontext.dateScratch4, frequency, j, calccontext.dateValue );
                    }
                    // For example, par 1000, rate 0.1, frequency 2 and 0.5 accrued periods give
                    // 1000 * 0.1 * 0.5 / 2 = 25.
                    double interest = parValue * couponRate * accruedPeriods / (double)frequency;
                    calcvalue.type = 1;
                    calcvalue.number = interest;
                    return;
                }
                calcvalue.setError( (short)6 );
                return;
            }
            break;

        case 1: // '\001'
            // accrintm
            if( calccontext.checkArgs( 3 ) )
            {
                // The arguments are issue, settlement, rate, then an optional par and basis.
                // checkArgs covers the first three, and the optional ones are resolved as in
                // ACCRINT.
                CalcValue calcvalue = calccontext.stackTop;
                int issueDate = (int)calcvalue.number;
                CalcValue arg = calcvalue.link;
                int settlementDate = (int)arg.number;
                if( calccontext.dateScratch1.numberToDate( issueDate, 0 ) && calccontext.dateScratch2.numberToDate( settlementDate, 0 ) && issueDate < settlementDate )
                {
                    arg = arg.link;
                    double couponRate = arg.number;
                    double par2 = 1000D;
                    int j = 0;
                    // Par is read only when there are four or more arguments, and basis only when
                    // there are five; a par of type 0 keeps the 1000 default.
                    if( i > 3 )
                    {
                        arg = arg.link;
                        if( arg.type != 0 )
                        {
                            if( !arg.resolveNumber( calccontext ) )
                            {
                                calccontext.unwindValues( i );
                                return;
                            }
                            par2 = arg.number;
                        }
                        if( i > 4 )
                        {
                            arg = arg.link;
                            if( !arg.resolveNumber( calccontext ) )
                            {
                                calccontext.unwindValues( i );
                                return;
                            }
                            j = (int)arg.number;
                        }
                    }
                    if( couponRate <= 0.0D || par2 <= 0.0D || j < 0 || j > 4 )
                    {
                        calcvalue.setError( (short)6 );
                        return;
                    }
                    // Interest is par times rate times the year fraction from issue to settlement.
                    // For example, 1000 * 0.05 * 0.5 = 25.
                    double interest = par2 * couponRate * yearFraction( j, calccontext.dateScratch1, calccontext.dateScratch2, calccontext.dateValue );
                    calcvalue.type = 1;
                    calcvalue.number = interest;
                    return;
                }
                calcvalue.setError( (short)6 );
                return;
            }
            break;

        case 2: // '\002'
            // amordegrc
            if( calccontext.checkArgs( i ) )
            {
                // The arguments are cost, purchase date, end of the first period, salvage, period,
                // rate and an optional basis. The life in years is 1 / rate.
                CalcValue calcvalue = calccontext.stackTop;
                double cost = calcvalue.number;
                CalcValue arg = calcvalue.link;
                int datePurchased = (int)arg.number;
                arg = arg.link;
                int firstPeriodEnd = (int)arg.number;
                arg = arg.link;
                double salvage = arg.number;
                arg = arg.link;
                int period = (int)arg.number;
                arg = arg.link;
                double rate = arg.number;
                double lifeTotal = 1.0D / rate;
                calccontext.spareInt2 = i == 7 ? (int)arg.link.number : 0;
                // Basis 2 is rejected. The life must be from 3 to 4 years or at least 5, so a rate
                // from 0.25 to 0.333, or up to 0.2, passes. Cost must be positive, salvage and
                // rate must not be negative, and the purchase must come before the end of the
                // first period.
                if( calccontext.dateScratch2.numberToDate( datePurchased, 0 ) && calccontext.dateScratch4.numberToDate( firstPeriodEnd, 0 ) && period >= 0 && 
                        !( rate < 0.0D ) && !( salvage < 0.0D ) && !( cost <= 0.0D ) && calccontext.spareInt2 >= 0 && 
                        calccontext.spareInt2 != 2 && calccontext.spareInt2 <= 4 && 
                        (lifeTotal >= 3D && lifeTotal <= 4D || lifeTotal >= 5D ) && 
                        datePurchased < firstPeriodEnd )
                {
                    // The coefficient rises with the life: 1.5 up to 4 years, 2 above 4 and up to
                    // 6, and 2.5 above 6. For example, rate 0.15 gives a life of 6.67 and a
                    // coefficient of 2.5.
                    double coeff = lifeTotal <= 4D ? 1.5D : lifeTotal <= 6D ? 2D : 2.5D;
                    double firstFraction = yearFraction( calccontext.spareInt2, calccontext.dateScratch2, calccontext.dateScratch4, calccontext.dateValue );
                    // For basis 1, the first-period fraction is the actual days over the purchase
                    // year's length. That length is 366 when the year passes the leap test, 1900
                    // included, and 365 otherwise.
                    if( calccontext.spareInt2 == 1 )
                    {
                        short year = calccontext.dateScratch2.m_nYear;
                        firstFraction = (double)( firstPeriodEnd - datePurchased ) / 
                                ( ( year & 3 ) == 0 && (
                                          year % 100 != 0 || year % 400 == 0 || year == 1900 || 0 != 0 ) ? 366D : 365D );
                    }
                    int totalPeriods = (int)lifeTotal;
                    int iteration = 0;
                    double amortization;
                    // cost is the running book value. Each period takes rate times coefficient of
                    // it, scaled by the year fraction in the first period. Each amount is rounded
                    // to a whole number, and the loop ends after the requested period. For
                    // example, cost 2400, rate 0.15 and a first fraction of 0.5 give 450 in period
                    // 0, leaving 1950. Period 1 then gives round(731.25) = 731.
                    while (true) {
                        double amount = cost * rate * (iteration == 0 ? firstFraction : 1.0D) * coeff;
                        // totalPeriods is the life truncated, for example 6 for 6.67. So period 5
                        // takes half of the remaining value and period 6 takes all of it.
                        if (iteration == totalPeriods - 1) {
                            amount = 0.5D * cost;
                        } else if (iteration == totalPeriods) {
                            amount = cost;
                        }
                        amortization = Math.round(amount);
                        // The salvage test uses the book value from before this period's amount is
                        // taken off. Once that value is below salvage, the result is 0 and the
                        // loop ends.
                        if (cost < salvage) {
                            amortization = 0.0D;
                            break;
                        }
                        cost -= amortization;
                        if (iteration == period)
                            break;
                        iteration++;
                    }
                    calcvalue.type = 1;
                    calcvalue.number = amortization;
                    return;
                } else
                {
                    calcvalue.setError((short) 6);
                    return;
                }
            }
            break;

        case 3: // '\003'
            // amorlinc
            if( calccontext.checkArgs( i ) )
            {
                // The arguments match AMORDEGRC, with the period to report as the fifth and the
                // rate used directly, with no coefficient.
                CalcValue calcvalue = calccontext.stackTop;
                double cost = calcvalue.number;
                CalcValue arg = calcvalue.link;
                int datePurchased = (int)arg.number;
                arg = arg.link;
                int firstPeriodEnd = (int)arg.number;
                arg = arg.link;
                double salvage = arg.number;
                arg = arg.link;
                int lastPeriod = (int)arg.number;
                arg = arg.link;
                double rate = arg.number;
                calccontext.spareInt2 = i == 7 ? (int)arg.link.number : 0;
                if( calccontext.dateScratch2.numberToDate( datePurchased, 0 ) && calccontext.dateScratch4.numberToDate( firstPeriodEnd, 0 ) && lastPeriod >= 0 && 
                        !( rate < 0.0D ) && !( salvage < 0.0D ) && !( cost <= 0.0D ) && calccontext.spareInt2 >= 0 && 
                        calccontext.spareInt2 != 2 && calccontext.spareInt2 <= 4 && 
                        datePurchased < firstPeriodEnd )
                {
                    double currentValue = cost;
                    double fraction = yearFraction( calccontext.spareInt2, calccontext.dateScratch2, calccontext.dateScratch4, calccontext.dateValue );
                    if( calccontext.spareInt2 == 1 )
                    {
                        short yearToDay = calccontext.dateScratch2.m_nYear;
                        fraction = (double)( firstPeriodEnd - datePurchased ) / 
                                ( ( yearToDay & 3 ) == 0 && 
                                          ( yearToDay % 100 != 0 || yearToDay % 400 == 0 || yearToDay == 1900 || 0 != 0 ) ? 366D : 365D );
                    }
                    int period = 0;
                    double deprecAmount;
                    // Each period takes rate times the original cost, scaled by the year fraction
                    // in the first period. currentValue tracks the book value, and the period that
                    // would cross salvage takes only the amount down to salvage. For example, cost
                    // 2400, rate 0.15, fraction 0.5 and salvage 300 give 180 in period 0. Periods
                    // 1 to 5 take 360 each, leaving 420, and period 6 takes 360 - 240 = 120.
                    do
                    {
                        deprecAmount = cost * rate * ( period != 0 ? 1.0D : fraction );
                        currentValue -= deprecAmount;
                        if( currentValue < salvage )
                        {
                            deprecAmount -= salvage - currentValue;
                        }
                        // An amount of zero or less means salvage was already reached, so the loop
                        // stops with a result of 0; period 7 in the example above gives 0.
                        if( deprecAmount <= 0.0D )
                        {
                            deprecAmount = 0.0D;
                            break;
                        }
                        if( period == lastPeriod )
                        {
                            break;
                        }
                        period++;
                    }
                    while( true );
                    calcvalue.type = 1;
                    calcvalue.number = deprecAmount;
                    return;
                } else
                {
                    calcvalue.setError((short) 6);
                    return;
                }
            }
            break;

        // checkBondArgs fills dateScratch2, dateScratch4, spareInt1 and spareInt2. Each coupon
        // case passes these straight to its helper, with dateValue as the helper's scratch date.
        case 4: // '\004'
            // coupdaybs
            if( checkBondArgs( calccontext, i ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                double days = daysSinceCoupon( calccontext.dateScratch2, calccontext.dateScratch4, calccontext.spareInt1, calccontext.spareInt2, calccontext.dateValue );
                calcvalue.type = 1;
                calcvalue.number = days;
                return;
            }
            break;

        case 5: // '\005'
            // coupdays
            if( checkBondArgs( calccontext, i ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                double days = daysInCouponPeriod( calccontext.dateScratch2, calccontext.dateScratch4, calccontext.spareInt1, calccontext.spareInt2, calccontext.dateValue );
                calcvalue.type = 1;
                calcvalue.number = days;
                return;
            }
            break;

        case 6: // '\006'
            // coupdaysnc
            if( checkBondArgs( calccontext, i ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                double days = daysToNextCoupon( calccontext.dateScratch2, calccontext.dateScratch4, calccontext.spareInt1, calccontext.spareInt2, calccontext.dateValue );
                calcvalue.type = 1;
                calcvalue.number = days;
                return;
            }
            break;

        case 7: // '\007'
            // coupncd
            if( checkBondArgs( calccontext, i ) )
            {
                // The result is the next coupon date's serial. A failed date conversion sets error
                // 6.
                if( advanceToNextCoupon( calccontext.dateScratch2, calccontext.dateScratch4, calccontext.spareInt1, calccontext.spareInt2, calccontext.dateValue ) )
                {
                    CalcValue calcvalue = calccontext.stackTop;
                    double nextCoupon = calccontext.dateValue.m_nNumber;
                    calcvalue.type = 1;
                    calcvalue.number = nextCoupon;
                    return;
                }
                calccontext.stackTop.setError( (short)6 );
                return;
            }
            break;

        case 8: // '\b'
            // coupnum
            if( checkBondArgs( calccontext, i ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                double count = couponsBetween( calccontext.dateScratch2, calccontext.dateScratch4, calccontext.spareInt1, calccontext.spareInt2, calccontext.dateValue );
                calcvalue.type = 1;
                calcvalue.number = count;
                return;
            }
            break;

        case 9: // '\t'
            // couppcd
            if( checkBondArgs( calccontext, i ) )
            {
                if( previousCouponDate( calccontext.dateScratch2, calccontext.dateScratch4, calccontext.spareInt1, calccontext.spareInt2, calccontext.dateValue ) )
                {
                    CalcValue calcvalue = calccontext.stackTop;
                    double previousCoupon = calccontext.dateValue.m_nNumber;
                    calcvalue.type = 1;
                    calcvalue.number = previousCoupon;
                    return;
                }
                calccontext.stackTop.setError( (short)6 );
                return;
            }
            break;

        case 11: // '\013'
            // There is no break here. CUMPRINC sets the flag and falls into the CUMIPMT code, and
            // the two differ only in which part of each payment they sum.
            cumulativePrincipal = true;

        case 10: // '\n'
            // cumipmt / cumprinc
            if( calccontext.checkArgs( i ) )
            {
                // The arguments are rate, number of payments, present value, start period, end
                // period and a timing flag of 0 or 1. With 1, the first period carries no
                // interest.
                CalcValue calcvalue = calccontext.stackTop;
                double interestRate = calcvalue.number;
                CalcValue arg = calcvalue.link;
                int numberOfPayments = (int)arg.number;
                arg = arg.link;
                double presentValue = arg.number;
                arg = arg.link;
                int startPeriod = (int)arg.number;
                arg = arg.link;
                int endPeriod = (int)arg.number;
                arg = arg.link;
                int paymentMode = (int)arg.number;
                calccontext.spareInt2 = 0;
                if( interestRate <= 0.0D || presentValue <= 0.0D || numberOfPayments <= 0 || paymentMode != 0 && paymentMode != 1 || 
                        calccontext.spareInt2 < 0 || calccontext.spareInt2 > 4 || startPeriod < 1 || endPeriod < startPeriod || 
                        endPeriod > numberOfPayments )
                {
                    calcvalue.setError( (short)6 );
                    return;
                }
                // setPayment writes the payment for each period into calcvalue. If it leaves type
                // 4 there, the loop is skipped and that value stays as the result.
                FinancialMath.setPayment( calcvalue, interestRate, numberOfPayments, presentValue, null, paymentMode == 1 );
                if( calcvalue.type == 4 )
                {
                    break;
                }
                double payment = calcvalue.number;
                double total = 0.0D;
                // Replays the schedule from period 1 so the balance is right at startPeriod, but
                // sums only periods startPeriod to endPeriod. Interest is -balance * rate,
                // principal is payment minus interest, and the balance grows by principal. For
                // example, balance 1000, rate 0.01 and payment -50 give interest -10, principal
                // -40 and a new balance of 960.
                for( int l = 1; l <= endPeriod; l++ )
                {
                    double interest = paymentMode != 1 || l != 1 ? -presentValue * interestRate : 0.0D;
                    double principal = payment - interest;
                    presentValue += principal;
                    if( l >= startPeriod )
                    {
                        if( cumulativePrincipal )
                        {
                            total += principal;
                        } else
                        {
                            total += interest;
                        }
                    }
                }

                calcvalue.type = 1;
                calcvalue.number = total;
                return;
            }
            break;

        case 12: // '\f'
            // disc
            if( calccontext.checkArgs( i ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                int settlementDate = (int)calcvalue.number;
                CalcValue arg = calcvalue.link;
                int maturityDate = (int)arg.number;
                arg = arg.link;
                double price = arg.number;
                arg = arg.link;
                double redemption = arg.number;
                int basis = i == 5 ? (int)arg.link.number : 0;
                if( calccontext.dateScratch2.numberToDate( settlementDate, 0 ) && calccontext.dateScratch4.numberToDate( maturityDate, 0 ) && !( price <= 0.0D ) && !( redemption <= 0.0D ) &&
                        basis >= 0 && basis <= 4 && settlementDate < maturityDate )
                {
                    // For example, redemption 100, price 98 and a year fraction of 0.5 give 2 /
                    // (100 * 0.5) = 0.04.
                    double discount = ( redemption - price ) / ( redemption * yearFraction( basis, calccontext.dateScratch2, calccontext.dateScratch4, calccontext.dateValue ) );
                    calcvalue.type = 1;
                    calcvalue.number = discount;
                    return;
                } else
                {
                    calcvalue.setError((short) 6);
                    return;
                }
            }
            break;

        case 13: // '\r'
            // duration
            if( calccontext.checkArgs( i ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                int settlementDate = (int)calcvalue.number;
                CalcValue arg = calcvalue.link;
                int maturityDate = (int)arg.number;
                arg = arg.link;
                double couponRate = arg.number;
                arg = arg.link;
                double yieldRate = arg.number;
                arg = arg.link;
                // Frequency and basis go into spareInt1 and spareInt2 because macaulayDuration
                // reads them from the context, with settlement in dateScratch2 and maturity in
                // dateScratch4.
                calccontext.spareInt1 = (int)arg.number;
                calccontext.spareInt2 = i == 6 ? (int)arg.link.number : 0;
                if( calccontext.dateScratch2.numberToDate( settlementDate, 0 ) && calccontext.dateScratch4.numberToDate( maturityDate, 0 ) && !( couponRate < 0.0D ) && !( yieldRate < 0.0D ) && (
                        calccontext.spareInt1 == 1 || calccontext.spareInt1 == 2 || calccontext.spareInt1 == 4 ) && 
                        calccontext.spareInt2 >= 0 && calccontext.spareInt2 <= 4 && settlementDate < maturityDate )
                {
                    double duration = macaulayDuration( calccontext, couponRate, yieldRate );
                    calcvalue.type = 1;
                    calcvalue.number = duration;
                    return;
                } else
                {
                    calcvalue.setError((short) 6);
                    return;
                }
            }
            break;

        case 14: // '\016'
            // effect
            if( calccontext.checkArgs( 2 ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                double nominalRate = calcvalue.number;
                int compoundFrequency = (int)calcvalue.link.number;
                if( nominalRate <= 0.0D || compoundFrequency < 1 )
                {
                    calcvalue.setError( (short)6 );
                    return;
                }
                // For example, 0.12 compounded 4 times gives 1.03^4 - 1 = 0.1255. The int cast
                // truncates the periods, so 4.9 acts as 4.
                double effectiveRate = Math.pow( 1D + nominalRate / (double)compoundFrequency, compoundFrequency ) - 1D;
                calcvalue.type = 1;
                calcvalue.number = effectiveRate;
                return;
            }
            break;

        case 15: // '\017'
        case 30: // '\036'
            // intrate / yielddisc
            if( calccontext.checkArgs( i ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                int settlementDate = (int)calcvalue.number;
                CalcValue arg = calcvalue.link;
                int maturityDate = (int)arg.number;
                arg = arg.link;
                double investment = arg.number;
                arg = arg.link;
                double redemption = arg.number;
                int basis = i == 5 ? (int)arg.link.number : 0;
                if( calccontext.dateScratch2.numberToDate( settlementDate, 0 ) && calccontext.dateScratch4.numberToDate( maturityDate, 0 ) && !( investment <= 0.0D ) && !( redemption <= 0.0D ) &&
                        basis >= 0 && basis <= 4 && settlementDate < maturityDate )
                {
                    // INTRATE and YIELDDISC share this formula. For example, investment 98,
                    // redemption 100 and a fraction of 0.5 give 2 / (98 * 0.5) = 0.0408.
                    double rate = ( redemption - investment ) / ( investment * yearFraction( basis, calccontext.dateScratch2, calccontext.dateScratch4, calccontext.dateValue ) );
                    calcvalue.type = 1;
                    calcvalue.number = rate;
                    return;
                } else
                {
                    calcvalue.setError((short) 6);
                    return;
                }
            }
            break;

        case 16: // '\020'
            // mduration
            if( calccontext.checkArgs( i ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                int settlementDate = (int)calcvalue.number;
                CalcValue arg = calcvalue.link;
                int maturityDate = (int)arg.number;
                arg = arg.link;
                double couponRate = arg.number;
                arg = arg.link;
                double yieldRate = arg.number;
                arg = arg.link;
                calccontext.spareInt1 = (int)arg.number;
                calccontext.spareInt2 = i == 6 ? (int)arg.link.number : 0;
                if( calccontext.dateScratch2.numberToDate( settlementDate, 0 ) && calccontext.dateScratch4.numberToDate( maturityDate, 0 ) && !( couponRate < 0.0D ) && !( yieldRate < 0.0D ) && (
                        calccontext.spareInt1 == 1 || calccontext.spareInt1 == 2 || calccontext.spareInt1 == 4 ) && 
                        calccontext.spareInt2 >= 0 && calccontext.spareInt2 <= 4 && settlementDate < maturityDate )
                {
                    // Divides the Macaulay duration by 1 + yield / frequency. For example, 2 years
                    // at yield 0.06 with frequency 2 gives 2 / 1.03 = 1.94.
                    double duration = macaulayDuration( calccontext, couponRate, yieldRate ) / ( 1.0D + yieldRate / (double)calccontext.spareInt1 );
                    calcvalue.type = 1;
                    calcvalue.number = duration;
                    return;
                } else
                {
                    calcvalue.setError((short) 6);
                    return;
                }
            }
            break;

        case 17: // '\021'
            // nominal
            if( calccontext.checkArgs( 2 ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                double effectiveRate = calcvalue.number;
                double compoundPeriods = calcvalue.link.number;
                // Positive values below this bound are cut to whole periods through a long cast,
                // so 4.7 acts as 4. Larger values and non-positive values stay as they are.
                if( compoundPeriods < 9.2233720368547758E+018D && compoundPeriods > 0.0D )
                {
                    compoundPeriods = (long)compoundPeriods;
                }
                if( effectiveRate <= 0.0D || compoundPeriods < 1.0D )
                {
                    calcvalue.setError( (short)6 );
                    return;
                }
                // For example, an effective rate of 0.1255088 with 4 periods gives 4 *
                // (1.1255088^0.25 - 1) = 0.12.
                double nominalRate = compoundPeriods * ( Math.pow( effectiveRate + 1D, 1D / compoundPeriods ) - 1D );
                calcvalue.type = 1;
                calcvalue.number = nominalRate;
                return;
            }
            break;

        case 18: // '\022'
            // oddfprice
            if( calccontext.checkArgs( i ) )
            {
                // The arguments are settlement, maturity, issue, first coupon, rate, yield,
                // redemption, frequency and an optional basis. The four dates go to dateScratch2,
                // 4, 1 and 3 in that order.
                CalcValue calcvalue = calccontext.stackTop;
                int settlementDate = (int)calcvalue.number;
                CalcValue arg = calcvalue.link;
                int maturityDate = (int)arg.number;
                arg = arg.link;
                int issueDate = (int)arg.number;
                arg = arg.link;
                int firstInterestDate = (int)arg.number;
                arg = arg.link;
                double couponRate = arg.number;
                arg = arg.link;
                double yieldRate = arg.number;
                arg = arg.link;
                double redemptionValue = arg.number;
                arg = arg.link;
                calccontext.spareInt1 = (int)arg.number;
                calccontext.spareInt2 = i == 9 ? (int)arg.link.number : 0;
                // Besides the value checks, the dates must run issue <= settlement < first coupon
                // < maturity.
                if( calccontext.dateScratch2.numberToDate( settlementDate, 0 ) && calccontext.dateScratch4.numberToDate( maturityDate, 0 ) && calccontext.dateScratch1.numberToDate( issueDate, 0 ) &&
                        calccontext.dateScratch3.numberToDate( firstInterestDate, 0 ) && !( couponRate < 0.0D ) && !( yieldRate < 0.0D ) && !( redemptionValue <= 0.0D ) && 
                        (calccontext.spareInt1 == 1 || calccontext.spareInt1 == 2 || calccontext.spareInt1 == 4) && calccontext.spareInt2 >= 0 &&
                        calccontext.spareInt2 <= 4 && issueDate <= settlementDate && settlementDate < firstInterestDate && firstInterestDate < maturityDate )
                {
                    // computePeriodCounts in mode 1 must run first. It fills spareInt3, spareInt4,
                    // cachedNumber2 and cachedNumber3, which priceAtYield mode 1 reads.
                    if( !computePeriodCounts( calccontext, 1 ) )
                    {
                        calcvalue.setError( (short)6 );
                        return;
                    }
                    double price = priceAtYield( calccontext, couponRate, yieldRate, redemptionValue, 1 );
                    calcvalue.type = 1;
                    calcvalue.number = price;
                    return;
                } else
                {
                    calcvalue.setError((short) 6);
                    return;
                }
            }
            break;

        case 19: // '\023'
            // oddfyield
            if( calccontext.checkArgs( i ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                int settlementDate = (int)calcvalue.number;
                CalcValue arg = calcvalue.link;
                int maturityDate = (int)arg.number;
                arg = arg.link;
                int issueDate = (int)arg.number;
                arg = arg.link;
                int firstInterestDate = (int)arg.number;
                arg = arg.link;
                double couponRate = arg.number;
                arg = arg.link;
                double purchasePrice = arg.number;
                arg = arg.link;
                double redemptionValue = arg.number;
                arg = arg.link;
                calccontext.spareInt1 = (int)arg.number;
                calccontext.spareInt2 = i == 9 ? (int)arg.link.number : 0;
                if( calccontext.dateScratch2.numberToDate( settlementDate, 0 ) && calccontext.dateScratch4.numberToDate( maturityDate, 0 ) && calccontext.dateScratch1.numberToDate( issueDate, 0 ) &&
                        calccontext.dateScratch3.numberToDate( firstInterestDate, 0 ) && !( couponRate < 0.0D ) && !( purchasePrice <= 0.0D ) && !( redemptionValue <= 0.0D ) && (
                        calccontext.spareInt1 == 1 || calccontext.spareInt1 == 2 || calccontext.spareInt1 == 4 ) && 
                        calccontext.spareInt2 >= 0 && calccontext.spareInt2 <= 4 && issueDate <= settlementDate && settlementDate < firstInterestDate && firstInterestDate < maturityDate )
                {
                    if( computePeriodCounts( calccontext, 1 ) )
                    {
                        // Uses the same setup as ODDFPRICE. solveYield then searches for the yield
                        // at which priceAtYield mode 1 matches the given price.
                        double yieldValue = solveYield( calccontext, couponRate, purchasePrice, redemptionValue, 1 );
                        calcvalue.type = 1;
                        calcvalue.number = yieldValue;
                        return;
                    }
                    calcvalue.setError( (short)6 );
                    return;
                } else
                {
                    calcvalue.setError((short) 6);
                    return;
                }
            }
            break;

        case 20: // '\024'
            // oddlprice
            if( calccontext.checkArgs( i ) )
            {
                // The arguments are settlement, maturity, last interest date, rate, yield,
                // redemption, frequency and an optional basis. The last interest date goes to
                // dateScratch3, where oddPeriodValue starts its walk.
                CalcValue calcvalue = calccontext.stackTop;
                int settlementDate = (int)calcvalue.number;
                CalcValue arg = calcvalue.link;
                int maturityDate = (int)arg.number;
                arg = arg.link;
                int lastInterestDate = (int)arg.number;
                arg = arg.link;
                double couponRate = arg.number;
                arg = arg.link;
                double yieldRate = arg.number;
                arg = arg.link;
                double redemptionValue = arg.number;
                arg = arg.link;
                calccontext.spareInt1 = (int)arg.number;
                calccontext.spareInt2 = i == 8 ? (int)arg.link.number : 0;
                if( calccontext.dateScratch2.numberToDate( settlementDate, 0 ) && calccontext.dateScratch4.numberToDate( maturityDate, 0 ) && calccontext.dateScratch3.numberToDate( lastInterestDate, 0 ) &&
                        !( couponRate < 0.0D ) && !( yieldRate < 0.0D ) && !( redemptionValue <= 0.0D ) && (calccontext.spareInt1 == 1 || calccontext.spareInt1 == 2 || 
                        calccontext.spareInt1 == 4) && calccontext.spareInt2 >= 0 && calccontext.spareInt2 <= 4 )
                {
                    // The date order last interest <= settlement < maturity is tested apart from
                    // the other checks, but either failure gives error 6.
                    if( lastInterestDate <= settlementDate && settlementDate < maturityDate )
                    {
                        double price = oddPeriodValue( calccontext, 0, redemptionValue, couponRate, yieldRate );
                        calcvalue.type = 1;
                        calcvalue.number = price;
                        return;
                    } else
                    {
                        calcvalue.setError((short) 6);
                        return;
                    }
                } else
                {
                    calcvalue.setError((short) 6);
                    return;
                }
            }
            break;

        case 21: // '\025'
            // oddlyield
            if( calccontext.checkArgs( i ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                int settlementDate = (int)calcvalue.number;
                CalcValue arg = calcvalue.link;
                int maturityDate = (int)arg.number;
                arg = arg.link;
                int lastInterestDate = (int)arg.number;
                arg = arg.link;
                double couponRate = arg.number;
                arg = arg.link;
                double purchasePrice = arg.number;
                arg = arg.link;
                double redemptionValue = arg.number;
                arg = arg.link;
                calccontext.spareInt1 = (int)arg.number;
                calccontext.spareInt2 = i == 8 ? (int)arg.link.number : 0;
                if( calccontext.dateScratch2.numberToDate( settlementDate, 0 ) && calccontext.dateScratch4.numberToDate( maturityDate, 0 ) && calccontext.dateScratch3.numberToDate( lastInterestDate, 0 ) &&
                        !( couponRate < 0.0D ) && !( purchasePrice <= 0.0D ) && !( redemptionValue <= 0.0D ) && (calccontext.spareInt1 == 1 || calccontext.spareInt1 == 2 || 
                        calccontext.spareInt1 == 4) && calccontext.spareInt2 >= 0 && calccontext.spareInt2 <= 4 )
                {
                    if( lastInterestDate <= settlementDate && settlementDate < maturityDate )
                    {
                        // Mode 1 makes oddPeriodValue treat its last argument as a price and
                        // return a yield.
                        double yieldValue = oddPeriodValue( calccontext, 1, redemptionValue, couponRate, purchasePrice );
                        calcvalue.type = 1;
                        calcvalue.number = yieldValue;
                        return;
                    } else
                    {
                        calcvalue.setError((short) 6);
                        return;
                    }
                } else
                {
                    calcvalue.setError((short) 6);
                    return;
                }
            }
            break;

        case 22: // '\026'
            // price
            if( calccontext.checkArgs( i ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                int settlementDate = (int)calcvalue.number;
                CalcValue arg = calcvalue.link;
                int maturityDate = (int)arg.number;
                arg = arg.link;
                double couponRate = arg.number;
                arg = arg.link;
                double yieldRate = arg.number;
                arg = arg.link;
                double redemptionValue = arg.number;
                arg = arg.link;
                calccontext.spareInt1 = (int)arg.number;
                calccontext.spareInt2 = i == 7 ? (int)arg.link.number : 0;
                if( calccontext.dateScratch2.numberToDate( settlementDate, 0 ) && calccontext.dateScratch4.numberToDate( maturityDate, 0 ) && !( couponRate < 0.0D ) && !( yieldRate < 0.0D ) &&
                        !( redemptionValue <= 0.0D ) && (calccontext.spareInt1 == 1 || calccontext.spareInt1 == 2 || calccontext.spareInt1 == 4) && 
                        calccontext.spareInt2 >= 0 && calccontext.spareInt2 <= 4 && settlementDate < maturityDate )
                {
                    // computePeriodCounts in mode 0 overwrites dateScratch1 with the previous
                    // coupon. It also fills spareInt3, cachedNumber2 and cachedNumber3 for
                    // priceAtYield mode 0.
                    if( computePeriodCounts( calccontext, 0 ) )
                    {
                        double price = priceAtYield( calccontext, couponRate, yieldRate, redemptionValue, 0 );
                        calcvalue.type = 1;
                        calcvalue.number = price;
                        return;
                    }
                    calcvalue.setError( (short)6 );
                    return;
                }
                calcvalue.setError( (short)6 );
                return;
            }
            break;

        case 23: // '\027'
            // pricedisc
            if( calccontext.checkArgs( i ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                int settlementDate = (int)calcvalue.number;
                CalcValue arg = calcvalue.link;
                int maturityDate = (int)arg.number;
                arg = arg.link;
                double discount = arg.number;
                arg = arg.link;
                double redemption = arg.number;
                int basis = i == 5 ? (int)arg.link.number : 0;
                if( calccontext.dateScratch2.numberToDate( settlementDate, 0 ) && calccontext.dateScratch4.numberToDate( maturityDate, 0 ) && !( discount <= 0.0D ) && !( redemption <= 0.0D ) &&
                        basis >= 0 && basis <= 4 && settlementDate < maturityDate )
                {
                    // For example, redemption 100, discount 0.04 and a fraction of 0.5 give 100 -
                    // 2 = 98.
                    double price = redemption - discount * redemption * yearFraction( basis, calccontext.dateScratch2, calccontext.dateScratch4, calccontext.dateValue );
                    calcvalue.type = 1;
                    calcvalue.number = price;
                    return;
                } else
                {
                    calcvalue.setError((short) 6);
                    return;
                }
            }
            break;

        case 24: // '\030'
            // pricemat
            if( calccontext.checkArgs( i ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                int settlementDate = (int)calcvalue.number;
                CalcValue arg = calcvalue.link;
                int maturityDate = (int)arg.number;
                arg = arg.link;
                int issueDate = (int)arg.number;
                arg = arg.link;
                double rate = arg.number;
                arg = arg.link;
                double yieldRate = arg.number;
                int basis = i == 6 ? (int)arg.link.number : 0;
                if( calccontext.dateScratch2.numberToDate( settlementDate, 0 ) && calccontext.dateScratch4.numberToDate( maturityDate, 0 ) && calccontext.dateScratch1.numberToDate( issueDate, 0 ) &&
                        !( rate < 0.0D ) && !( yieldRate < 0.0D ) && basis >= 0 && basis <= 4 && settlementDate < maturityDate )
                {
                    // yearFraction rewrites its two DateTime arguments in place when the first is
                    // later. So each later call here sees dateScratch1, 2 and 4 as the earlier
                    // calls left them.
                    double settlementToMaturity = yearFraction( basis, calccontext.dateScratch2, calccontext.dateScratch4, calccontext.dateValue );
                    // Takes redemption plus interest from issue to maturity, discounts it by
                    // simple yield over settlement to maturity, then subtracts interest from issue
                    // to settlement, all per 100 of face value. For example, rate 0.05, yield 0.06
                    // and fractions 1, 0.5 and 0.5 give 105 / 1.03 - 2.5 = 99.44.
                    double price = ( 100D + yearFraction( basis, calccontext.dateScratch1, calccontext.dateScratch4, calccontext.dateValue ) * rate * 100D ) / ( 1.0D + settlementToMaturity * yieldRate )
                            - yearFraction( basis, calccontext.dateScratch1, calccontext.dateScratch2, calccontext.dateValue ) * rate * 100D;
                    calcvalue.type = 1;
                    calcvalue.number = price;
                    return;
                } else
                {
                    calcvalue.setError((short) 6);
                    return;
                }
            }
            break;

        case 25: // '\031'
            // received
            if( calccontext.checkArgs( i ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                int settlementDate = (int)calcvalue.number;
                CalcValue arg = calcvalue.link;
                int maturityDate = (int)arg.number;
                arg = arg.link;
                double investment = arg.number;
                arg = arg.link;
                double discount = arg.number;
                int basis = i == 5 ? (int)arg.link.number : 0;
                if( calccontext.dateScratch2.numberToDate( settlementDate, 0 ) && calccontext.dateScratch4.numberToDate( maturityDate, 0 ) && !( investment <= 0.0D ) && !( discount <= 0.0D ) &&
                        basis >= 0 && basis <= 4 && settlementDate < maturityDate )
                {
                    // For example, investment 98, discount 0.04 and a fraction of 0.5 give 98 /
                    // 0.98 = 100.
                    double received = investment / ( 1.0D - discount * yearFraction( basis, calccontext.dateScratch2, calccontext.dateScratch4, calccontext.dateValue ) );
                    calcvalue.type = 1;
                    calcvalue.number = received;
                    return;
                } else
                {
                    calcvalue.setError((short) 6);
                    return;
                }
            }
            break;

        // parseSecurityArgs leaves settlement in dateScratch2, maturity in dateScratch4 and the
        // third argument in cachedNumber1. In TBILLEQ and TBILLPRICE that argument is a discount
        // rate, and in TBILLYIELD it is a price.
        case 26: // '\032'
            // tbilleq
            if( parseSecurityArgs( calccontext, calccontext.dateScratch2, calccontext.dateScratch4, calccontext.dateValue ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                // For example, discount 0.05 over 90 days gives 365 * 0.05 / (360 - 4.5) = 0.0513.
                double yieldValue = 365D * calccontext.cachedNumber1 / ( 360D - calccontext.cachedNumber1 * ( calccontext.dateScratch4.m_nNumber - calccontext.dateScratch2.m_nNumber ) );
                calcvalue.type = 1;
                calcvalue.number = yieldValue;
                return;
            }
            break;

        case 27: // '\033'
            // tbillprice
            if( parseSecurityArgs( calccontext, calccontext.dateScratch2, calccontext.dateScratch4, calccontext.dateValue ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                // For example, discount 0.05 over 90 days gives 100 * (1 - 0.0125) = 98.75.
                double price = 100D * ( 1.0D - calccontext.cachedNumber1 * ( calccontext.dateScratch4.m_nNumber - calccontext.dateScratch2.m_nNumber ) / 360D );
                calcvalue.type = 1;
                calcvalue.number = price;
                return;
            }
            break;

        case 28: // '\034'
            // tbillyield
            if( parseSecurityArgs( calccontext, calccontext.dateScratch2, calccontext.dateScratch4, calccontext.dateValue ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                // For example, price 98.75 over 90 days gives 1.25 / 98.75 * 4 = 0.0506.
                double yieldValue = ( 100D - calccontext.cachedNumber1 ) / calccontext.cachedNumber1 * ( 360D / ( calccontext.dateScratch4.m_nNumber - calccontext.dateScratch2.m_nNumber ) );
                calcvalue.type = 1;
                calcvalue.number = yieldValue;
                return;
            }
            break;

        case 29: // '\035'
            // yield
            if( calccontext.checkArgs( i ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                int settlementDate = (int)calcvalue.number;
                CalcValue arg = calcvalue.link;
                int maturityDate = (int)arg.number;
                arg = arg.link;
                double couponRate = arg.number;
                arg = arg.link;
                double price = arg.number;
                arg = arg.link;
                double redemptionValue = arg.number;
                arg = arg.link;
                calccontext.spareInt1 = (int)arg.number;
                calccontext.spareInt2 = i == 7 ? (int)arg.link.number : 0;
                if( calccontext.dateScratch2.numberToDate( settlementDate, 0 ) && calccontext.dateScratch4.numberToDate( maturityDate, 0 ) && !( couponRate < 0.0D ) && !( price <= 0.0D ) &&
                        !( redemptionValue <= 0.0D ) && (calccontext.spareInt1 == 1 || calccontext.spareInt1 == 2 || calccontext.spareInt1 == 4) && 
                        calccontext.spareInt2 >= 0 && calccontext.spareInt2 <= 4 && settlementDate < maturityDate )
                {
                    if( computePeriodCounts( calccontext, 0 ) )
                    {
                        // Searches for the yield at which priceAtYield mode 0, using the counts
                        // just stored, gives the price.
                        double yieldValue = solveYield( calccontext, couponRate, price, redemptionValue, 0 );
                        calcvalue.type = 1;
                        calcvalue.number = yieldValue;
                        return;
                    }
                    calcvalue.setError( (short)6 );
                    return;
                } else
                {
                    calcvalue.setError((short) 6);
                    return;
                }
            }
            break;

        case 31: // '\037'
            // yieldmat
            if( calccontext.checkArgs( i ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                int settlementDate = (int)calcvalue.number;
                CalcValue arg = calcvalue.link;
                int maturityDate = (int)arg.number;
                arg = arg.link;
                int issueDate = (int)arg.number;
                arg = arg.link;
                double rate = arg.number;
                arg = arg.link;
                double price = arg.number;
                int basis = i == 6 ? (int)arg.link.number : 0;
                if( calccontext.dateScratch2.numberToDate( settlementDate, 0 ) && calccontext.dateScratch4.numberToDate( maturityDate, 0 ) && calccontext.dateScratch1.numberToDate( issueDate, 0 ) &&
                        !( rate < 0.0D ) && !( price <= 0.0D ) && basis >= 0 && basis <= 4 && issueDate < settlementDate && settlementDate < maturityDate )
                {
                    double issueToMaturity = yearFraction( basis, calccontext.dateScratch1, calccontext.dateScratch4, calccontext.dateValue );
                    double issueToSettlement = yearFraction( basis, calccontext.dateScratch1, calccontext.dateScratch2, calccontext.dateValue );
                    // The yield is (100 plus interest from issue to maturity) over (price plus
                    // interest to settlement), minus 1, divided by the difference of the two
                    // issue-based fractions. For example, rate 0.05, fractions 1 and 0.5, and
                    // price 99.44 give (105 / 101.94 - 1) / 0.5 = 0.06.
                    double yieldValue = 1.0D / ( issueToMaturity - issueToSettlement ) * 
                            ( ( 100D + issueToMaturity * rate * 100D ) / ( price + issueToSettlement * rate * 100D ) - 1.0D );
                    calcvalue.type = 1;
                    calcvalue.number = yieldValue;
                    return;
                } else
                {
                    calcvalue.setError((short) 6);
                    return;
                }
            }
            break;

        case 32: // ' '
            // edate
            if( parseEdateArgs( calccontext, calccontext.dateValue ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                double serial = calccontext.dateValue.m_nNumber;
                calcvalue.type = 1;
                calcvalue.number = serial;
                return;
            }
            break;

        case 33: // '!'
            // eomonth
            if( parseEdateArgs( calccontext, calccontext.dateValue ) )
            {
                // Moves the shifted date to its month's last day. For example, 2024-01-15 plus 1
                // month gives 2024-02-29.
                calccontext.dateValue.m_nDay = DateTime.getDaysInMonth( calccontext.dateValue.m_nMonth, calccontext.dateValue.m_nYear );
                calccontext.dateValue.dateToNumber();
                CalcValue calcvalue = calccontext.stackTop;
                double serial = calccontext.dateValue.m_nNumber;
                calcvalue.type = 1;
                calcvalue.number = serial;
                return;
            }
            break;

        case 34: // '"'
            // yearfrac
            if( calccontext.checkArgs( i ) )
            {
                CalcValue calcvalue = calccontext.stackTop;
                int startSerial = (int)calcvalue.number;
                CalcValue arg = calcvalue.link;
                int endSerial = (int)arg.number;
                int basis = i == 3 ? (int)arg.link.number : 0;
                if( calccontext.dateScratch1.numberToDate( startSerial, 0 ) && calccontext.dateScratch2.numberToDate( endSerial, 0 ) && basis >= 0 && basis <= 4 )
                {
                    // Swaps the references, not the dates, so dateScratch1 holds the earlier date.
                    // Equal dates are swapped too and give a fraction of 0.
                    if( startSerial >= endSerial )
                    {
                        DateTime tmpDate = calccontext.dateScratch1;
                        calccontext.dateScratch1 = calccontext.dateScratch2;
                        calccontext.dateScratch2 = tmpDate;
                    }
                    double fraction = yearFraction( basis, calccontext.dateScratch1, calccontext.dateScratch2, calccontext.dateValue );
                    calcvalue.type = 1;
                    calcvalue.number = fraction;
                    return;
                } else
                {
                    calcvalue.setError((short) 6);
                    return;
                }
            }
            break;
        }
    }

    /**
     * Returns the Macaulay duration in years from settlement (dateScratch2) to maturity
     * (dateScratch4), per 100 of face value. Frequency comes from spareInt1 and basis from
     * spareInt2. The first coupon comes firstFraction of a period after settlement, each later
     * coupon one period further, and redemption with the last. The present-value-weighted mean
     * time in periods is divided by frequency. For example, zero coupon and zero yield, 2 periods,
     * fraction 0.5 and frequency 2 give 1.5 / 2 = 0.75.
     */
    private double macaulayDuration( CalcContext calccontext, double couponRate, double yieldRate )
    {
        int periods = (int)couponsBetween( calccontext.dateScratch2, calccontext.dateScratch4, calccontext.spareInt1, calccontext.spareInt2, 
                                           calccontext.dateValue );
        double firstFraction = daysToNextCoupon( calccontext.dateScratch2, calccontext.dateScratch4, calccontext.spareInt1, calccontext.spareInt2, 
                                                 calccontext.dateValue ) / 
                               daysInCouponPeriod( calccontext.dateScratch2, calccontext.dateScratch4, calccontext.spareInt1, calccontext.spareInt2, 
                                                   calccontext.dateValue );
        // the redemption payment starts both sums
        double totalValue = 100D / Math.pow( 1.0D + yieldRate / calccontext.spareInt1, periods - 1 + firstFraction );
        double weightedTime = totalValue * ( periods - 1 + firstFraction );
        for( int k = 0; k < periods; k++ )
        {
            double time = k + firstFraction;
            double couponValue = 100D * couponRate / ( calccontext.spareInt1 * Math.pow( 1.0D + yieldRate / calccontext.spareInt1, time ) );
            totalValue += couponValue;
            weightedTime += couponValue * time;
        }
        return weightedTime / totalValue / calccontext.spareInt1;
    }

    /**
     * Finds the yield at which priceAtYield, in the same mode and with the counts already in the
     * context, gives the target price. Each pass puts a new rate on the straight line through the
     * two bracket points (rate, price) and moves one end of the bracket. The latest rate is
     * returned after 100 passes, or sooner once the two end prices agree within 1e-14 of the low
     * price.
     */
    private double solveYield( CalcContext calccontext, double couponRate, double price, double redemption, int mode )
    {
        // secant search between a low and a high rate bracket
        double priceAtZero = priceAtYield( calccontext, couponRate, 0.0D, redemption, mode );
        double lowRate = 0.0D;
        double lowPrice = priceAtZero;
        double highRate = 0.1D;
        double highPrice = priceAtYield( calccontext, couponRate, 0.1D, redemption, mode );
        double rate = 0.0D;
        int j = 100;
        while( j-- > 0 ) 
        {
            // For example, prices of 120 at 0 and 95 at 0.1 with a target of 98 give 0 + (98 -
            // 120) / (95 - 120) * 0.1 = 0.088.
            rate = lowRate + ( price - lowPrice ) / ( highPrice - lowPrice ) * ( highRate - lowRate );
            // A rate beyond the high end slides the bracket upward, and the old high end becomes
            // the low end.
            if( rate > highRate )
            {
                lowPrice = highPrice;
                lowRate = highRate;
                highRate = rate;
                highPrice = priceAtYield( calccontext, couponRate, rate, redemption, mode );
            } else
            if( rate > lowRate + 0.8D * ( highRate - lowRate ) )
            {
                // A rate in the top fifth of the bracket replaces the low end. The example's 0.088
                // does this, since it exceeds 0.08.
                lowRate = rate;
                lowPrice = priceAtYield( calccontext, couponRate, rate, redemption, mode );
            } else
            if( rate > lowRate )
            {
                // A rate in the lower four fifths, but above the low end, replaces the high end.
                highRate = rate;
                highPrice = priceAtYield( calccontext, couponRate, rate, redemption, mode );
            } else
            {
                // A rate at or below the low end makes the old low end the high end and the new
                // rate the low end. A rate at or below 0 is held at 0, reusing the cached price at
                // zero yield.
                highPrice = lowPrice;
                highRate = lowRate;
                if( rate <= 0.0D )
                {
                    rate = 0.0D;
                    lowRate = 0.0D;
                    lowPrice = priceAtZero;
                } else
                {
                    lowRate = rate;
                    lowPrice = priceAtYield( calccontext, couponRate, rate, redemption, mode );
                }
            }
            if( Math.abs( lowPrice - highPrice ) < 1.0E-14D * lowPrice )
            {
                break;
            }
        }
        return rate;
    }

    /**
     * Values a security whose last coupon period is odd. Mode 0 takes a yield and returns a price;
     * mode 1 takes a price and returns a yield. It walks the quasi-coupon periods, starting with
     * the one that holds the last interest date (dateScratch3), up to maturity. Each period's
     * share, in period units, goes to totalFraction, split at settlement into accruedFraction
     * before it and remainingFraction after it.
     */
    private double oddPeriodValue( CalcContext calccontext, int i, double redemption, double couponRate, double yieldOrPrice )
    {
        double totalFraction = 0.0D;
        double accruedFraction = 0.0D;
        double remainingFraction = 0.0D;
        previousCouponDate( calccontext.dateScratch3, calccontext.dateScratch4, calccontext.spareInt1, calccontext.spareInt2, 
                            calccontext.dateScratch5 );
        // dateScratch5 is the current quasi-coupon date and dateScratch6 the next one, and they
        // are swapped at the end of each pass.
        for( int j = 0; calccontext.dateScratch5.m_nNumber < calccontext.dateScratch4.m_nNumber; j++ )
        {
            advanceToNextCoupon( calccontext.dateScratch5, calccontext.dateScratch4, calccontext.spareInt1, calccontext.spareInt2, 
                                 calccontext.dateScratch6 );
            double periodDays = daysInCouponPeriod( calccontext.dateScratch5, calccontext.dateScratch4, calccontext.spareInt1, 
                                             calccontext.spareInt2, calccontext.dateValue );
            // The first period counts only from the last interest date. Settlement is on or after
            // that date, so this period never lies wholly after settlement.
            if( j == 0 )
            {
                double days = daysToNextCoupon( calccontext.dateScratch3, calccontext.dateScratch4, calccontext.spareInt1, 
                                               calccontext.spareInt2, calccontext.dateValue );
                totalFraction += days / periodDays;
                if( calccontext.dateScratch2.m_nNumber > calccontext.dateScratch6.m_nNumber )
                {
                    accruedFraction += days / periodDays;
                } else
                {
                    double settlementDays = daysToNextCoupon( calccontext.dateScratch2, calccontext.dateScratch4, calccontext.spareInt1, 
                                                   calccontext.spareInt2, calccontext.dateValue );
                    accruedFraction += ( days - settlementDays ) / periodDays;
                    remainingFraction += settlementDays / periodDays;
                }
            } else
            {
                double days = daysToNextCoupon( calccontext.dateScratch5, calccontext.dateScratch4, calccontext.spareInt1, 
                                               calccontext.spareInt2, calccontext.dateValue );
                totalFraction += days / periodDays;
                // Each later period lies wholly before settlement, wholly after it, or is split at
                // settlement.
                if( calccontext.dateScratch2.m_nNumber > calccontext.dateScratch6.m_nNumber )
                {
                    accruedFraction += days / periodDays;
                } else
                if( calccontext.dateScratch2.m_nNumber <= calccontext.dateScratch5.m_nNumber )
                {
                    remainingFraction += days / periodDays;
                } else
                {
                    double settlementDays = daysToNextCoupon( calccontext.dateScratch2, calccontext.dateScratch4, calccontext.spareInt1, 
                                                   calccontext.spareInt2, calccontext.dateValue );
                    accruedFraction += ( days - settlementDays ) / periodDays;
                    remainingFraction += settlementDays / periodDays;
                }
            }
            DateTime tmpDate = calccontext.dateScratch5;
            calccontext.dateScratch5 = calccontext.dateScratch6;
            calccontext.dateScratch6 = tmpDate;
        }

        double result;
        if( i == 0 )
        {
            // Takes redemption plus all odd-period interest, discounts it by simple interest over
            // the remaining fraction, then subtracts accrued interest. For example, frequency 2,
            // rate 0.06 and yield 0.08, with fractions of 0.5 total, 0.25 accrued and 0.25
            // remaining, give 101.5 / 1.01 - 0.75 = 99.745.
            result = ( redemption + ( totalFraction * 100D * couponRate ) / (double)calccontext.spareInt1 ) / 
                            ( 1.0D + ( remainingFraction * yieldOrPrice ) / (double)calccontext.spareInt1 ) - 
                                            ( accruedFraction * 100D * couponRate ) / (double)calccontext.spareInt1;
        } else
        {
            // Solves the same relation for the yield: the gain over price plus accrued interest,
            // as a share of that sum, scaled to a year by frequency / remainingFraction. For
            // example, price 99.745 in the case above gives 1.005 / 100.495 * 8 = 0.08.
            result = ( redemption + ( totalFraction * 100D * couponRate ) / (double)calccontext.spareInt1 - ( yieldOrPrice + ( accruedFraction * 100D * couponRate ) / (double)calccontext.spareInt1 ) ) / 
                            ( yieldOrPrice + ( accruedFraction * 100D * couponRate ) / (double)calccontext.spareInt1 ) * 
                                            ( (double)calccontext.spareInt1 / remainingFraction );
        }
        return result;
    }

    /**
     * Returns the year fraction between two dates for basis i. Basis 1 uses actual days over an
     * actual year length, basis 2 actual days over 360 and basis 3 actual days over 365. Basis 4
     * uses the daysBetween count with flag true over 360, and any other basis, 0 included, uses
     * that count with flag false. If the first date is the later one, both DateTime objects are
     * rewritten in place to swap their dates, so callers see their arguments reordered.
     */
    static double yearFraction( int i, DateTime dateValue, DateTime dateValue2, DateTime dateTime )
    {
        if( dateValue.m_nNumber > dateValue2.m_nNumber )
        {
            double startNumber = dateValue.m_nNumber;
            dateValue.numberToDate( dateValue2.m_nNumber, 0 );
            dateValue2.numberToDate( startNumber, 0 );
        }
        double fraction;
        switch( i )
        {
        case 1: // '\001'
        {
            double yearLength = 365D;
            double days = dateValue2.m_nNumber - dateValue.m_nNumber;
            if( dateValue.m_nYear == dateValue2.m_nYear )
            {
                // Within one calendar year the length is that year's, 366 or 365. For example,
                // 2023-01-01 to 2023-07-01 gives 181 / 365 = 0.496.
                short year = dateValue.m_nYear;
                yearLength = ( year & 3 ) == 0 && ( year % 100 != 0 || year % 400 == 0 || year == 1900 || 0 != 0 ) ? 366D : 365D;
            } else
            if( dateValue.m_nYear + 1 != dateValue2.m_nYear )
            {
                // average year length over all years touched
                double leapYears = 0.0D;
                double years = 0.0D;
                for( int year = dateValue.m_nYear; year <= dateValue2.m_nYear; year++ )
                {
                    years += 1.0D;
                    if( ( year & 3 ) == 0 && ( year % 100 != 0 || year % 400 == 0 || year == 1900 ) )
                    {
                        leapYears += 1.0D;
                    }
                }
                // For example, 2019-03-01 to 2021-03-01 touches three years, one of them leap, so
                // the length is 365.333 and the fraction is 731 / 365.333 = 2.0009.
                yearLength = 365D + leapYears / years;
            } else
            {
                // For two adjacent years with a leap start year, spans of more than 365 days use
                // 365.5, unless the span is exactly 366 days and ends before March. Shorter spans
                // use 366 only if they start before March. A leap end year mirrors this and uses
                // 366 only when the span reaches Feb 29. Otherwise 365 stays.
                short year = dateValue.m_nYear;
                if( ( year & 3 ) == 0 && ( year % 100 != 0 || year % 400 == 0 || year == 1900 || 0 != 0 ) )
                {
                    if( !( days <= 365D ) && ( days != 366D || dateValue2.m_nMonth >= 3 ) )
                    {
                        yearLength = 365.5D;
                    } else
                    {
                        yearLength = dateValue.m_nMonth >= 3 ? 365D : 366D;
                    }
                } else
                {
                    short endYear = dateValue2.m_nYear;
                    if( ( endYear & 3 ) == 0 && ( endYear % 100 != 0 || endYear % 400 == 0 || endYear == 1900 || 0 != 0 ) )
                    {
                        if( !( days <= 365D ) && ( days != 366D || dateValue.m_nMonth < 3 ) )
                        {
                            yearLength = 365.5D;
                        } else
                        {
                            yearLength = dateValue2.m_nMonth <= 2 && ( dateValue2.m_nMonth != 2 || dateValue2.m_nDay != 29 ) ? 365D : 366D;
                        }
                    }
                }
            }
            fraction = days / yearLength;
            break;
        }

        case 2: // '\002'
            // Bases 2 and 3 truncate both serials to whole days before subtracting them.
            fraction = ( (int)dateValue2.m_nNumber - (int)dateValue.m_nNumber ) / 360D;
            break;

        case 3: // '\003'
            fraction = ( (int)dateValue2.m_nNumber - (int)dateValue.m_nNumber ) / 365D;
            break;

        case 4: // '\004'
            fraction = FinancialMath.daysBetween( dateValue, dateValue2, true ) / 360D;
            break;

        default:
            fraction = FinancialMath.daysBetween( dateValue, dateValue2, false ) / 360D;
            break;
        }
        return fraction;
    }

    /**
     * Price per 100 of face value. Mode 0 needs spareInt3, cachedNumber2 and cachedNumber3 from
     * computePeriodCounts mode 0. Mode 1 also needs spareInt4, with cachedNumber3 the period's
     * length in days.
     */
    private double priceAtYield( CalcContext calccontext, double couponRate, double yieldRate, double redemption, int i )
    {
        double price = 0.0D;
        double couponPerPeriod = couponRate / (double)calccontext.spareInt1;
        double yieldPerPeriod = yieldRate / (double)calccontext.spareInt1;
        if( i == 0 )
        {
            // In mode 0, spareInt3 coupons are discounted at k + cachedNumber2 periods and
            // redemption comes with the last, less the accrued share cachedNumber3 of a coupon.
            // For example, frequency 2, rate and yield 0.06, two coupons and both fractions 0.5
            // give 2.956 + 2.870 + 95.663 - 1.5 = 99.99.
            for( int k = 0; k < calccontext.spareInt3; k++ )
            {
                price += ( 100D * couponPerPeriod ) / Math.pow( 1.0D + yieldPerPeriod, (double)k + calccontext.cachedNumber2 );
            }

            price += ( redemption / Math.pow( 1.0D + yieldPerPeriod, ( (double)( calccontext.spareInt3 - 1 ) + calccontext.cachedNumber2 ) ) - 
                                ( 100D * couponPerPeriod ) * calccontext.cachedNumber3 );
        } else
        {
            // In mode 1, the first regular payment comes spareInt4 whole periods plus the fraction
            // cachedNumber2 after settlement. The spareInt3 payments follow one period apart, and
            // redemption comes with the last.
            for( int l = 1; l <= calccontext.spareInt3; l++ )
            {
                price += ( 100D * couponPerPeriod ) / Math.pow( 1.0D + yieldPerPeriod, ( (double)( l - 1 ) + (double)calccontext.spareInt4 + calccontext.cachedNumber2 ) );
            }

            price += redemption / Math.pow( 1.0D + yieldPerPeriod, ( (double)( calccontext.spareInt3 - 1 ) + (double)calccontext.spareInt4 + calccontext.cachedNumber2 ) );
            // The odd first coupon is the sum, over the quasi-coupon periods from the one holding
            // the issue date up to the first interest date, of the days of each period after issue
            // over its normal length; the interest accrued from issue to settlement, summed the
            // same way, is taken off to give the clean price.
            double firstCoupon = 0.0D;
            double accrued = 0.0D;
            DateTime low = new DateTime();
            DateTime high = new DateTime();
            // If no previous coupon can be found for the issue date, the price is returned without
            // the odd-coupon adjustment.
            if( !previousCouponDate( calccontext.dateScratch1, calccontext.dateScratch4, calccontext.spareInt1, calccontext.spareInt2, low ) )
            {
                return price;
            }
            while( low.m_nNumber < calccontext.dateScratch3.m_nNumber &&
                   advanceToNextCoupon( low, calccontext.dateScratch4, calccontext.spareInt1, calccontext.spareInt2, high ) )
            {
                // A normal period is the actual days from low to high for basis 1, 365 / frequency
                // for basis 3, and 360 / frequency for the other bases.
                double normalDays = calccontext.spareInt2 == 1 ? high.m_nNumber - low.m_nNumber : 
                                    ( calccontext.spareInt2 == 3 ? 365D : 360D ) / (double)calccontext.spareInt1;
                // The period that holds the issue date counts only from issue.
                DateTime start = low.m_nNumber < calccontext.dateScratch1.m_nNumber ? calccontext.dateScratch1 : low;
                firstCoupon += daysByBasis( start, high, calccontext.spareInt2 ) / normalDays;
                // Interest accrues only on the part of each period that lies before settlement.
                if( calccontext.dateScratch2.m_nNumber > start.m_nNumber )
                {
                    accrued += daysByBasis( start, calccontext.dateScratch2.m_nNumber < high.m_nNumber ? calccontext.dateScratch2 : high, calccontext.spareInt2 ) / normalDays;
                }
                // low takes high's date by serial, so high can be reused by the next
                // advanceToNextCoupon call.
                low.numberToDate( (int)high.m_nNumber, 0 );
            }
            // The sums above already count the first payment as a regular coupon, so only its
            // excess, firstCoupon - 1, is discounted to that time and added. For example,
            // firstCoupon 1.5 adds half a coupon there. Accrued interest is subtracted without
            // discounting.
            price += 100D * couponPerPeriod * ( ( firstCoupon - 1.0D ) / Math.pow( 1.0D + yieldPerPeriod, (double)calccontext.spareInt4 + calccontext.cachedNumber2 ) - accrued );
        }
        return price;
    }

    /**
     * Days from start to end: 30/360 for bases 0 and 4 (European for 4), actual days otherwise.
     */
    private static double daysByBasis( DateTime start, DateTime end, int basis )
    {
        return basis == 0 || basis == 4 ? FinancialMath.daysBetween( start, end, basis == 4 ) : end.m_nNumber - start.m_nNumber;
    }

    /**
     * Fills the context fields that priceAtYield reads, and returns false if a coupon date cannot
     * be built. Mode 0 puts the previous coupon in dateScratch1 and the coupons left in spareInt3.
     * It puts days to the next coupon in cachedNumber2 and days since the last coupon in
     * cachedNumber3, both as fractions of the period. Mode 1 puts payments from the first interest
     * date in spareInt3 and quasi-periods from settlement's next coupon to the first interest date
     * in spareInt4. It puts the period length in days in cachedNumber3.
     */
    private boolean computePeriodCounts( CalcContext calccontext, int i )
    {
        if( i == 0 )
        {
            if( !previousCouponDate( calccontext.dateScratch2, calccontext.dateScratch4, calccontext.spareInt1, calccontext.spareInt2, 
                             calccontext.dateScratch1 ) )
            {
                return false;
            }
            // For example, previous coupon 2024-01-15, maturity 2026-01-15 and frequency 2 give 24
            // months and so 4 coupons.
            calccontext.spareInt3 = ( 12 * ( calccontext.dateScratch4.m_nYear - calccontext.dateScratch1.m_nYear ) + 
                                      ( calccontext.dateScratch4.m_nMonth - calccontext.dateScratch1.m_nMonth ) ) * calccontext.spareInt1 / 12;
            double periodDays = daysInCouponPeriod( calccontext.dateScratch2, calccontext.dateScratch4, calccontext.spareInt1, calccontext.spareInt2, 
                                            calccontext.dateValue );
            calccontext.cachedNumber2 = daysToNextCoupon( calccontext.dateScratch2, calccontext.dateScratch4, calccontext.spareInt1, 
                                                          calccontext.spareInt2, calccontext.dateValue ) / 
                                                                      periodDays;
            calccontext.cachedNumber3 = daysSinceCoupon( calccontext.dateScratch2, calccontext.dateScratch4, calccontext.spareInt1, 
                                                         calccontext.spareInt2, calccontext.dateValue ) / 
                                                                     periodDays;
        } else
        {
            // For example, first interest 2024-07-15, maturity 2026-01-15 and frequency 2 give 18
            // months and so 3 coupons. Adding 1 for the first interest payment itself makes 4.
            calccontext.spareInt3 = (int)couponsBetween( calccontext.dateScratch3, calccontext.dateScratch4, calccontext.spareInt1, 
                                                         calccontext.spareInt2, calccontext.dateScratch5 ) + 1;
            if( !advanceToNextCoupon( calccontext.dateScratch2, calccontext.dateScratch4, calccontext.spareInt1, 
                              calccontext.spareInt2, calccontext.dateScratch6 ) )
            {
                return false;
            }
            // In the example above, a settlement of 2023-12-01 has its next coupon on 2024-01-15,
            // whose count is 4 + 1 = 5, so spareInt4 = 5 - 4 = 1. A settlement whose next coupon
            // is the first interest date gives 0.
            calccontext.spareInt4 = ( (int)couponsBetween( calccontext.dateScratch6, calccontext.dateScratch4, calccontext.spareInt1, 
                                                           calccontext.spareInt2, calccontext.dateScratch5 ) + 1 ) - 
                                                                       calccontext.spareInt3;
            calccontext.cachedNumber3 = daysInCouponPeriod( calccontext.dateScratch2, calccontext.dateScratch4, calccontext.spareInt1,
                                                            calccontext.spareInt2, calccontext.dateValue );
            calccontext.cachedNumber2 = daysToNextCoupon( calccontext.dateScratch2, calccontext.dateScratch4, calccontext.spareInt1, 
                                                          calccontext.spareInt2, calccontext.dateValue ) / calccontext.cachedNumber3;
        }
        return true;
    }

    /**
     * Reads settlement, maturity and one number for TBILLEQ, TBILLPRICE and TBILLYIELD into
     * dateValue, dateTime and cachedNumber1. It sets error 6 unless both dates convert, the number
     * is positive, settlement is not after maturity, and the basis 1 year fraction between them is
     * at most 1.
     */
    private boolean parseSecurityArgs( CalcContext calccontext, DateTime dateValue, DateTime dateTime, DateTime dateTime1 )
    {
        if( calccontext.checkArgs( 3 ) )
        {
            CalcValue calcvalue = calccontext.stackTop;
            int settlement = (int)calcvalue.number;
            CalcValue arg = calcvalue.link;
            int maturity = (int)arg.number;
            arg = arg.link;
            calccontext.cachedNumber1 = arg.number;
            // settlement <= maturity is tested before yearFraction, so that call never needs to
            // reorder the two dates.
            if( dateValue.numberToDate( settlement, 0 ) && dateTime.numberToDate( maturity, 0 ) && !( calccontext.cachedNumber1 <= 0.0D ) && settlement <= maturity && 
                    !( yearFraction( 1, dateValue, dateTime, dateTime1 ) > 1.0D ) )
            {
                return true;
            }
            calcvalue.setError((short) 6);
        }
        return false;
    }
}
