package com.f1j.calc;

import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.Grid;
import com.zenvarix.util.Group;
import com.zenvarix.util.LocalizedText;
import com.zenvarix.util.Obj;
import com.zenvarix.util.WeightTable;

/**
 * Function descriptor and registry. Built-in functions are registered by their id in the workbook
 * file format (functions[id]) and linked on the primary list, which the parser reads by name.
 * Add-in functions are called by name (id 255) and linked on the secondary list. Subclasses
 * (BuiltinFunc, StatFunction, FinancialFunction, EuroConvert) evaluate their own ids; the plain
 * descriptors are either evaluated by OpcodeFunction or by the variable-argument aggregates here.
 */
public class BaseFunction extends Obj {

    /** Heads of the primary (built-in) and secondary (add-in) lists. */
    public static final class Registry {
        public BaseFunction primaryHead;
        public BaseFunction secondaryHead;
    }

    public static final Registry registry = new Registry();
    /** Bumped on every registration, so the name tables reload. */
    public static int registryVersion;
    /**
     * There is one slot per id from 0 to 367, and 255 is the call by name. forId and init throw on
     * ids outside this range, while lookup returns null.
     */
    public static final BaseFunction[] functions = new BaseFunction[368];

    /**
     * The ids the engine implements, with their standard names and fewest and most arguments, as
     * the workbook file format numbers and names them.
     */
    private static final String standardTable =
        "0 COUNT 0 30,1 IF 2 3,2 ISNA 1 1,3 ISERROR 1 1,4 SUM 0 30,5 AVERAGE 1 30,6 MIN 1 30,"
        + "7 MAX 1 30,10 NA 0 0,11 NPV 2 30,12 STDEV 1 30,15 SIN 1 1,16 COS 1 1,17 TAN 1 1,"
        + "18 ATAN 1 1,19 PI 0 0,20 SQRT 1 1,21 EXP 1 1,22 LN 1 1,23 LOG10 1 1,24 ABS 1 1,"
        + "25 INT 1 1,26 SIGN 1 1,27 ROUND 2 2,30 REPT 2 2,31 MID 3 3,32 LEN 1 1,33 VALUE 1 1,"
        + "34 TRUE 0 0,35 FALSE 0 0,36 AND 1 30,37 OR 1 30,38 NOT 1 1,39 MOD 2 2,40 DCOUNT 3 3,"
        + "41 DSUM 3 3,42 DAVERAGE 3 3,43 DMIN 3 3,44 DMAX 3 3,45 DSTDEV 3 3,46 VAR 1 30,"
        + "47 DVAR 3 3,48 TEXT 2 2,49 LINEST 1 4,50 TREND 1 4,51 LOGEST 1 4,52 GROWTH 1 4,"
        + "61 MIRR 3 3,63 RAND 0 0,65 DATE 3 3,66 TIME 3 3,67 DAY 1 1,68 MONTH 1 1,69 YEAR 1 1,"
        + "71 HOUR 1 1,72 MINUTE 1 1,73 SECOND 1 1,74 NOW 0 0,76 ROWS 1 1,77 COLUMNS 1 1,"
        + "83 TRANSPOSE 1 1,86 TYPE 1 1,97 ATAN2 2 2,98 ASIN 1 1,99 ACOS 1 1,100 CHOOSE 2 30,"
        + "105 ISREF 1 1,111 CHAR 1 1,112 LOWER 1 1,113 UPPER 1 1,114 PROPER 1 1,117 EXACT 2 2,"
        + "118 TRIM 1 1,119 REPLACE 4 4,121 CODE 1 1,126 ISERR 1 1,127 ISTEXT 1 1,"
        + "128 ISNUMBER 1 1,129 ISBLANK 1 1,130 T 1 1,131 N 1 1,140 DATEVALUE 1 1,"
        + "141 TIMEVALUE 1 1,142 SLN 3 3,143 SYD 4 4,162 CLEAN 1 1,163 MDETERM 1 1,"
        + "164 MINVERSE 1 1,165 MMULT 2 2,169 COUNTA 0 30,183 PRODUCT 0 30,184 FACT 1 1,"
        + "189 DPRODUCT 3 3,190 ISNONTEXT 1 1,193 STDEVP 1 30,194 VARP 1 30,195 DSTDEVP 3 3,"
        + "196 DVARP 3 3,198 ISLOGICAL 1 1,199 DCOUNTA 3 3,212 ROUNDUP 2 2,213 ROUNDDOWN 2 2,"
        + "216 RANK 2 3,221 TODAY 0 0,227 MEDIAN 1 30,228 SUMPRODUCT 1 30,229 SINH 1 1,230 COSH 1 1,231 TANH 1 1,"
        + "232 ASINH 1 1,233 ACOSH 1 1,234 ATANH 1 1,235 DGET 3 3,252 FREQUENCY 2 2,"
        + "261 ERROR.TYPE 1 1,269 AVEDEV 1 30,279 EVEN 1 1,285 FLOOR 2 2,288 CEILING 2 2,"
        + "298 ODD 1 1,303 SUMXMY2 2 2,304 SUMX2MY2 2 2,305 SUMX2PY2 2 2,307 CORREL 2 2,"
        + "308 COVAR 2 2,309 FORECAST 3 3,311 INTERCEPT 2 2,312 PEARSON 2 2,313 RSQ 2 2,"
        + "314 STEYX 2 2,315 SLOPE 2 2,317 PROB 3 4,318 DEVSQ 1 30,319 GEOMEAN 1 30,"
        + "320 HARMEAN 1 30,321 SUMSQ 0 30,322 KURT 1 30,323 SKEW 1 30,325 LARGE 2 2,"
        + "326 SMALL 2 2,327 QUARTILE 2 2,328 PERCENTILE 2 2,329 PERCENTRANK 2 3,330 MODE 1 30,"
        + "331 TRIMMEAN 2 2,346 COUNTIF 2 2,361 AVERAGEA 1 30,362 MAXA 1 30,363 MINA 1 30,"
        + "364 STDEVPA 1 30,365 VARPA 1 30,366 STDEVA 1 30,367 VARA 1 30";

    /** Ids whose arguments are taken as references (ranges), not as values. */
    private static final int[] rangeArgIds = {0, 4, 5, 6, 7, 11, 12, 36, 37, 46, 169, 183, 193, 194, 228, 321};
    /** Ids evaluated on every recalc. */
    private static final int[] volatileIds = {63, 74, 221};

    public BaseFunction next;
    public short functionId;
    public String name;
    public char[] chars;
    public int resourceId = -1;
    public boolean addIn;
    public short category;
    public short minArgs;
    public short maxArgs;
    public boolean variadic;
    public boolean isVarArgs;
    /** Operand class of the call's result as the parser sees it: 32 reference, 64 value, 96 array. */
    public short returnClass = 64;
    /** The same class as a token's return class: 0 value, 1 array, 2 reference. */
    public short resultClass;
    public short evalMode;
    /** 0x20: all arguments are references; 0x1000: arguments take arrays; 1: volatile. */
    public int flags;
    public int argFlags;
    /** Bit i set: argument i + 1 is taken as a reference. */
    int refArgs;

    static {
        // Each entry reads "id NAME min max"; entries are split on commas and fields on single
        // spaces, so a name must not contain a space.
        String[] entries = standardTable.split(",");
        for (int i = 0; i < entries.length; i++) {
            String[] f = entries[i].split(" ");
            BaseFunction function = new BaseFunction(f[1], -1, Short.parseShort(f[0]) == 4, Integer.parseInt(f[0]),
                    Integer.parseInt(f[2]), Integer.parseInt(f[3]));
            // Range-argument ids get 0x1020: every argument is a reference and arrays are
            // accepted.
            for (int k = 0; k < rangeArgIds.length; k++)
                if (rangeArgIds[k] == function.functionId)
                    function.flags |= 0x1020;
            // RAND, NOW and TODAY get bit 1, which getFlags passes on to the expression.
            for (int k = 0; k < volatileIds.length; k++)
                if (volatileIds[k] == function.functionId)
                    function.flags |= 1;
        }
        // COUNTIF's range, MIRR's values and the arguments of ISREF, ROWS, COLUMNS, T and N are
        // references.
        functions[346].refArgs = 1;
        functions[61].refArgs = 1;
        functions[130].refArgs = 1;
        functions[131].refArgs = 1;
        functions[105].refArgs = 1;
        functions[76].refArgs = 1;
        functions[77].refArgs = 1;
        // the call of an add-in or external function by name
        new BaseFunction(null, -1, true, 255, 1, 30);
        // the function families register their own instances for their ids
        new BuiltinFunc();
        new StatFunction();
        new FinancialFunction();
        new EuroConvert();
    }

    /**
     * The instance through which a function family registers its functions; it is not registered
     * itself.
     */
    protected BaseFunction() {
    }

    /**
     * A function of the given file-format id, with its standard name and argument counts. It takes
     * the place of the plain descriptor registered for that id.
     */
    public BaseFunction(short id) {
        // The id must come from the table; for any other id standard is null and this line throws.
        BaseFunction standard = functions[id];
        init(standard.name, standard.resourceId, true, id, standard.minArgs, standard.maxArgs);
        flags = standard.flags;
        refArgs = standard.refArgs;
    }

    /**
     * A function named name. Id 255 is an add-in called by name, linked on the secondary list;
     * other ids are built-in functions of that id.
     */
    public BaseFunction(String name, int resourceId, boolean addIn, int id, int minArgs, int maxArgs) {
        init(name, resourceId, addIn, id, minArgs, maxArgs);
    }

    private void init(String name, int resourceId, boolean addIn, int id, int minArgs, int maxArgs) {
        this.name = name;
        this.chars = name == null ? null : name.toCharArray();
        this.resourceId = resourceId;
        this.addIn = addIn;
        this.functionId = (short) id;
        this.category = (short) (id == 255 ? 255 : 0);
        this.minArgs = (short) minArgs;
        this.maxArgs = (short) maxArgs;
        // IF (2 to 3 arguments) is variadic; ROUND (2 to 2) is not.
        this.variadic = this.isVarArgs = minArgs != maxArgs;
        synchronized (registry) {
            if (id == 255) {
                if (name != null) {
                    next = registry.secondaryHead;
                    registry.secondaryHead = this;
                } else {
                    functions[255] = this;
                }
            } else {
                // A second registration for an id replaces the first in the array and in the list,
                // so the id appears on the primary list only once.
                BaseFunction old = functions[id];
                functions[id] = this;
                if (old == null) {
                    next = registry.primaryHead;
                    registry.primaryHead = this;
                } else {
                    // take the old descriptor's place in the primary list
                    next = old.next;
                    if (registry.primaryHead == old) {
                        registry.primaryHead = this;
                    } else {
                        // The old descriptor was linked when it was first registered here, so this
                        // walk reaches it.
                        BaseFunction f = registry.primaryHead;
                        while (f.next != old)
                            f = f.next;
                        f.next = this;
                    }
                }
            }
            // Every registration bumps the version, including replacements and the unnamed id 255.
            registryVersion++;
        }
    }

    /**
     * Makes the function known to name tables built before it was created.
     */
    public void register() {
        synchronized (registry) {
            registryVersion++;
        }
    }

    /** Arguments of an add-in are values. */
    public void setupArgs() {
        refArgs = 0;
    }

    /** An add-in returns a value. */
    public void setupResult() {
        returnClass = 64;
        resultClass = 0;
    }

    public static BaseFunction forId(int id) {
        return functions[id];
    }

    public static BaseFunction lookup(int id) {
        // This is the bounds-checked form of forId.
        return id >= 0 && id < functions.length ? functions[id] : null;
    }

    /**
     * Finds an add-in by its name in the table's locale, ignoring case.
     */
    public static BaseFunction lookup(FunctionNameTable table, String name, Group group) {
        if (table.sortKeys == null || name == null)
            return null;
        WeightTable weights = WeightTable.forLocale(group, group == null ? 0 : group.getUILocale());
        short[] probe = new LocalizedText(weights, name).weights;
        for (int i = 0; i < table.sortKeys.length; i++) {
            // Names match on equal locale weights; the first matching entry in table order wins.
            short[] key = table.sortKeys[i].weights;
            if (key != null && java.util.Arrays.equals(key, probe))
                return table.sortedFuncs[i];
        }
        return null;
    }

    /**
     * Sorts the first count cells by number, ascending or descending.
     */
    public static void sort(CellValue[] cells, int count, boolean descending) {
        // Insertion sort; cells outside the first count are left untouched.
        for (int i = 1; i < count; i++) {
            CellValue cell = cells[i];
            int j = i;
            // The comparisons are strict, so equal numbers keep their order.
            while (j > 0 && (descending ? cells[j - 1].number < cell.number : cells[j - 1].number > cell.number)) {
                cells[j] = cells[j - 1];
                j--;
            }
            cells[j] = cell;
        }
    }

    public short getFunctionId() {
        return functionId;
    }

    /** The expression flags a call of this function sets: 1 volatile, 0x2000 evaluated at once. */
    public short getFlags() {
        // The mask keeps bits 1, 4, 0x2000 and 0x4000: flags of 0x1021 give 1. The result fits in
        // a short.
        return (short) (flags & 0x6005);
    }

    /** Mask of file formats in which the function must be replaced by an error; none. */
    public int getRowOffset() {
        return 0;
    }

    /** Mask of file formats that lack the function; none. */
    public int getColOffset() {
        return 0;
    }

    public short getResultClass() {
        return returnClass;
    }

    public boolean isReferenceFunction() {
        return returnClass == 32;
    }

    /** Operand class of argument index (1-based): 32 reference, 64 value. */
    public short getArgClass(int index) {
        // Bit index - 1 of refArgs covers arguments 1 to 30: with refArgs 1, only argument 1 is a
        // reference.
        if ((flags & 0x20) != 0 || index <= 30 && (refArgs & (1 << (index - 1))) != 0)
            return 32;
        return 64;
    }

    public boolean acceptsArray(int index) {
        return (flags & 0x1000) != 0;
    }

    public boolean forcesArray(int index) {
        // With getArgClass as here, which gives only 32 or 64, this is false.
        return getArgClass(index) == 96;
    }

    public boolean convertsArg(int index) {
        return acceptsArray(index);
    }

    /** Only the range argument of COUNTIF must be a reference. */
    public boolean requiresReference(int count) {
        // A count of 1 means the first argument.
        return functionId == 346 && count == 1;
    }

    /**
     * Writes the call as text. The argCount arguments are in builder.outputs[row - argCount + 1]
     * to builder.outputs[row]; the call replaces them, and the row it ends in is returned. A call
     * by name takes its name from the first argument.
     */
    public int appendText(FormulaTextBuilder builder, int argCount, int row) {
        // For argCount 3 and row 7, the arguments are outputs[5] to outputs[7]; the call text goes
        // into outputs[5] and 5 is returned.
        int first = row - argCount + 1;
        BaseFormat text = new BaseFormat();
        int argStart = first;
        // For a call by name the first output is the name, so the argument list starts one slot
        // later.
        if (functionId == 255)
            text.append(builder.outputs[argStart++]);
        else
            text.append(name);
        text.append('(');
        for (int i = argStart; i <= row; i++) {
            if (i > argStart)
                text.append(builder.listSeparator);
            text.append(builder.outputs[i]);
        }
        text.append(')');
        // The text is built apart first because outputs[first] is also an input, and clearing it
        // earlier would lose that input.
        BaseFormat out = builder.outputs[first];
        out.clear();
        out.append(text);
        return first;
    }

    /**
     * A fixed-argument call: the minArgs arguments are on the stack.
     */
    public void evaluate(CalcContext ctx) {
        evaluate(ctx, minArgs);
    }

    /**
     * Evaluates a call with argCount arguments on the stack, the last on top. The result takes the
     * first argument's slot, which becomes the top.
     */
    public void evaluate(CalcContext ctx, int argCount) {
        // With the top at tag 10 and 3 arguments, base is 8.
        int base = ctx.stackTop.tag - argCount + 1;
        CalcValue[] params = ctx.cellStack;
        if (functionId == 255) {
            evaluateByName(ctx, params, base, argCount);
            return;
        }
        // With no arguments there is no slot to reuse, so the result takes the next linked slot
        // and the value below is kept.
        if (argCount == 0) {
            // a call without arguments puts its result in a new slot
            ctx.stackTop = ctx.stackTop.link;
            base = ctx.stackTop.tag;
        }
        ctx.stackTop = params[base];
        // The stack top is set to base before the call and again after it, so whatever the call
        // leaves there, base ends up on top.
        if (variadic)
            evaluateWithArgs(ctx, params, base, argCount);
        else
            evaluate(ctx, params, base);
        ctx.stackTop = params[base];
    }

    /**
     * The first argument holds the add-in (type 11). It is called with the arguments after it, the
     * first of them at the top, and its result replaces the name.
     */
    private void evaluateByName(CalcContext ctx, CalcValue[] params, int base, int argCount) {
        CalcValue nameValue = params[base];
        // An add-in reference is type 11 and carries the function in arrayType.
        BaseFunction function = nameValue.type == 11 ? nameValue.arrayType : null;
        if (function == null) {
            // An error already in the name's slot (type 4) is kept; any other non-function value
            // becomes error 5.
            if (nameValue.type != 4)
                nameValue.setError((short) 5);
        } else {
            CalcValue first = params[base + 1];
            // With only the name, the slot after it is no argument, so it is cleared before the
            // call uses it.
            if (argCount == 1) {
                first.setEmpty();
            }
            ctx.stackTop = first;
            // The count passed on leaves out the name.
            ctx.argumentCount = argCount - 1;
            function.evaluate(ctx, argCount - 1);
            // The add-in's result replaces the name, whose slot becomes the top.
            nameValue.copyFrom(ctx.stackTop);
        }
        ctx.stackTop = nameValue;
    }

    /**
     * Fixed-argument evaluation with the arguments in params[base] onward.
     */
    public void evaluate(CalcContext ctx, CalcValue[] params, int base) {
        // A fixed-argument descriptor without its own evaluation gives error 3.
        params[base].setError((short) 3);
    }

    /**
     * The variable-argument functions without a class of their own, run on the engine's
     * accumulators. The result is left in params[base].
     */
    public void evaluateWithArgs(CalcContext ctx, CalcValue[] params, int base, int argCount) {
        CalcEngine engine = ctx.engine;
        CalcValue result = params[base];
        switch (functionId) {
            case 0:
                // COUNT and COUNTA pass over errors instead of stopping at them
                ctx.collectValues(engine.boolPool, argCount, base, true);
                return;
            case 169:
                ctx.collectValues(engine.intPool, argCount, base, true);
                return;
            case 36:
                // AND and OR stop at the first error.
                ctx.collectValues(engine.refPoolPrimary, argCount, base, false);
                return;
            case 37:
                ctx.collectValues(engine.refPoolSecondary, argCount, base, false);
                return;
            case 5:
                ctx.collectNumbers(engine.numberPool, argCount, base);
                return;
            case 6:
                ctx.collectNumbers(engine.namePool, argCount, base);
                return;
            case 7:
                ctx.collectNumbers(engine.rangePool, argCount, base);
                return;
            case 183:
                ctx.collectNumbers(engine.funcPool, argCount, base);
                return;
            case 12:
                ctx.collectNumbers(engine.rowRangePool, argCount, base);
                return;
            case 193:
                ctx.collectNumbers(engine.colRangePool, argCount, base);
                return;
            case 46:
                ctx.collectNumbers(engine.fullRangePool, argCount, base);
                return;
            case 194:
                ctx.collectNumbers(engine.fullColPool, argCount, base);
                return;
            case 321:
                ctx.collectNumbers(engine.errorPool, argCount, base);
                return;
            case 11:
                // NPV: the rate, then the values discounted by 1 + rate per period
                if (!result.resolveNumber(ctx)) {
                    // A rate that is not a number turns the whole call into an error.
                    ctx.propagateError(argCount, base);
                    return;
                }
                // A rate of 0.1 gives a factor of 1.1 per period.
                engine.arrayPool.growthRate = 1.0 + result.number;
                // The values after the rate are collected from base + 1, and the result is copied
                // down from there into the rate's slot.
                ctx.collectNumbers(engine.arrayPool, argCount - 1, base + 1);
                result.copyFrom(params[base + 1]);
                return;
            case 1: {
                // IF without branch markers: the condition picks the second or third argument
                if (!result.checkBoolean(ctx, false))
                    return;
                // Any nonzero condition is true. A false condition with no third argument gives a
                // type 3 result of 0.
                if (result.number != 0.0)
                    result.copyFrom(params[base + 1]);
                else if (argCount > 2)
                    result.copyFrom(params[base + 2]);
                else {
                    result.type = 3;
                    result.number = 0.0;
                }
                return;
            }
            case 100: {
                // CHOOSE without branch markers
                if (!result.resolveNumber(ctx))
                    return;
                // The index is truncated: 2.9 picks the second choice.
                int index = (int) result.number;
                // Valid indexes run from 1 to argCount - 1, since the index is itself the first
                // argument: CHOOSE(2, a, b, c) picks b.
                if (index < 1 || index >= argCount)
                    result.setError((short) 3);
                else
                    result.copyFrom(params[base + index]);
                return;
            }
            case 228: {
                // SUMPRODUCT: the arrays' cells multiplied by position and summed; the arrays must
                // have one shape, an error cell gives that error, any other cell that is not a
                // number counts as 0
                Grid[] grids = new Grid[argCount];
                // Every array is checked against the first one's shape before anything is summed.
                for (int k = 0; k < argCount; k++) {
                    params[base + k].useArrayB();
                    grids[k] = params[base + k].arrayValueB;
                    if (grids[k].getRowCount() != grids[0].getRowCount()
                            || grids[k].getColumnCount() != grids[0].getColumnCount()) {
                        result.setError((short) 3);
                        return;
                    }
                }
                double sum = 0.0;
                for (int r = 0; r < grids[0].getRowCount(); r++)
                    for (int c = 0; c < grids[0].getColumnCount(); c++) {
                        double product = 1.0;
                        for (int k = 0; k < argCount; k++) {
                            CellValue cell = grids[k].getCell(r, c);
                            // The first error cell in row-by-row order ends the call with that
                            // error.
                            if (cell.type == 4) {
                                result.setError((short) cell.number);
                                return;
                            }
                            // Only type 1 cells count as numbers: {1, 2} and {3, "x"} give 1 × 3 +
                            // 2 × 0 = 3.
                            product *= cell.type == 1 ? cell.number : 0.0;
                        }
                        sum += product;
                    }
                result.type = 1;
                result.number = sum;
                return;
            }
            default:
                // Ids with no case here give error 3.
                result.setError((short) 3);
        }
    }
}
