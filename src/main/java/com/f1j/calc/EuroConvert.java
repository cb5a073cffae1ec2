/*
 * Implements a currency conversion function over a fixed table of three-letter codes, each with a
 * rate per euro and a count of decimals. A value is first divided by the source rate to reach
 * euros, and that intermediate may be rounded. It is then multiplied by the target rate and
 * rounded to the target's decimals unless full precision is asked for. The arguments come off the
 * calc stack, and the amount's slot is reused for the result.
 */
package com.f1j.calc;

import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;
import com.f1j.math.DecimalMath;

public class EuroConvert extends BaseFunction {

    byte variant;
    /**
     * The null entry ends the lookup loops. Index 0 has rate 1.0, so converting from it needs no
     * division.
     */
    private static final BaseFormat[] currencyCodes = {
            new BaseFormat("EUR"),
            new BaseFormat("BEF"),
            new BaseFormat("LUF"),
            new BaseFormat("DEM"),
            new BaseFormat("ESP"),
            new BaseFormat("FRF"),
            new BaseFormat("IEP"),
            new BaseFormat("ITL"),
            new BaseFormat("NLG"),
            new BaseFormat("ATS"),
            new BaseFormat("PTE"),
            new BaseFormat("FIM"),
            new BaseFormat("DKK"),
            new BaseFormat("GRD"),
            new BaseFormat("SEK"),
            new BaseFormat("GBP"),
            null
    };

    // A rate of 0.0 marks a currency without a fixed euro rate
    private static final double[] currencyRates = {
            1.0,
            40.3399,
            40.3399,
            1.9558300000000004,
            166.38600000000002,
            6.559570000000001,
            0.787564,
            1936.27,
            2.2037100000000005,
            13.7603,
            200.482,
            5.945730000000001,
            0.0,
            0.0,
            0.0,
            0.0
    };

    /**
     * Decimal places for the final rounding, indexed like currencyCodes.
     */
    private static final int[] currencyDecimals = {2, 0, 0, 2, 0, 2, 2, 0, 2, 2, 1, 2, 0, 0, 0, 0};

    // Registers the function instance
    EuroConvert() {
        BaseFunction function = new EuroConvert((byte) 0, "EUROCONVERT", 342, 3, 5);
        function.register();
        function.flags = 12320;
    }

    public EuroConvert(byte variant, String name, int functionId, int minArgs, int maxArgs) {
        super(name, functionId, true, 255, minArgs, maxArgs);
        this.variant = variant;
    }

    /**
     * The amount sits at the stack top and the two codes in the next links, optionally followed by
     * a logical flag and an integer precision. An argument of the wrong kind yields error 3 in the
     * amount's slot.
     */
    @Override
    public void evaluate(CalcContext context, int argCount) {
        CalcValue resultVal = context.stackTop;
        CalcValue fromCurrency = resultVal.link;
        CalcValue toCurrency = fromCurrency.link;
        CalcValue thirdArg = (argCount >= 4) ? toCurrency.link : null;
        CalcValue fourthArg = (argCount == 5) ? thirdArg.link : null;

        boolean valid = resultVal.resolveNumber(context) && fromCurrency.resolveText(context) && toCurrency.resolveText(context);
        if (valid && (argCount < 4 || thirdArg.checkLogicalValue(context)) && (argCount != 5 || fourthArg.checkInteger(context))) {
            CellValue cellResult = resultVal;
            double amount = cellResult.number;
            BaseFormat fromCode = ((CellValue) fromCurrency).text;
            BaseFormat toCode = ((CellValue) toCurrency).text;
            // Any nonzero flag asks for full precision, which skips the final rounding.
            int fullPrecision = (thirdArg == null) ? 0 : (((CellValue) thirdArg).number != 0.0 ? 1 : 0);
            // Precision defaults to 15, which also turns off the intermediate rounding; a value of
            // 2 is raised to 3 and 20 is lowered to 15.
            int precision = (fourthArg == null) ? 15 : (int) Math.rint(((CellValue) fourthArg).number);
            // Precision is kept between 3 and 15
            if (precision < 3) {
                precision = 3;
            } else if (precision > 15) {
                precision = 15;
            }
            // Look up both currency codes
            int fromIndex;
            // A code not in the table leaves the index on the null entry, which the check below
            // rejects.
            for (fromIndex = 0; currencyCodes[fromIndex] != null; fromIndex++) {
                if (currencyCodes[fromIndex].sameAs(fromCode)) {
                    break;
                }
            }
            int toIndex;
            for (toIndex = 0; currencyCodes[toIndex] != null; toIndex++) {
                if (currencyCodes[toIndex].sameAs(toCode)) {
                    break;
                }
            }
            // Both codes must be known and have a rate
            if (currencyCodes[fromIndex] != null
                    && currencyCodes[toIndex] != null && currencyRates[fromIndex] != 0.0
                    && currencyRates[toIndex] != 0.0) {
                double result;
                // Converting a currency to itself returns the amount untouched, with no rounding
                // at all.
                if (fromIndex == toIndex) {
                    result = amount;
                } else {
                    // For 100 DEM to EUR: 100 / 1.95583 ≈ 51.1292, times 1.0, rounded to 2
                    // decimals gives 51.13.
                    double euroAmount = amount;
                    if (fromIndex != 0) {
                        euroAmount = amount / currencyRates[fromIndex];
                    }
                    if (precision < 15) {
                        euroAmount = DecimalMath.round(euroAmount, precision);
                    }
                    result = euroAmount * currencyRates[toIndex];
                    if (fullPrecision == 0) {
                        result = DecimalMath.round(result, currencyDecimals[toIndex]);
                    }
                }
                cellResult.type = 1;
                cellResult.number = result;
            } else {
                // Reached for codes not in the table and for listed codes whose rate is 0.0.
                resultVal.setError((short) 3);
            }
        } else {
            resultVal.setError((short) 3);
        }
    }
}
