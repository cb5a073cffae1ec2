package com.f1j.calc;

import com.f1j.spreadsheet.Formula;
import com.f1j.spreadsheet.SheetCopier;

public class Expression extends Base implements Formula {
    public Token terms;
    public short flags;
    public Expression nextInBucket;
    public int hash;
    /** Place in the formula pool, set by ExprHashTable.renumber. */
    int index;
    /**
     * Copies into no book keep this expression. A full copy always clones it. Otherwise a clone is
     * made only when some token needs it, and the clone is interned in the target engine's pool.
     */
    public Formula resolve(SheetCopier sheetCopier) {
        if(sheetCopier.targetBook == null) {
            return (Formula)this;
        }
        if(sheetCopier.isFullCopy()) {
            return ((CalcEngine)sheetCopier.targetBook.getCalcEngine()).internFormula(this.cloneWith(sheetCopier));
        }
        // terms must not be null, because the loop reads the first token before testing.
        Token token = this.terms;
        do {
            if(!token.needsRecalc(sheetCopier)) {
                continue;
            }
            return ((CalcEngine)sheetCopier.targetBook.getCalcEngine()).internFormula(this.cloneWith(sheetCopier));
        }while((token = token.next) != null);

        return (Formula)this;
    }
    Expression cloneWith(SheetCopier sheetCopier) {
        Expression expression1 = new Expression();
        expression1.copyFrom(this,sheetCopier);
        return expression1;
    }
    /**
     * After each token is copied, already copied tokens that refer to the original are pointed at
     * the copy, so inner links stay within the new list.
     */
    void copyFrom(Expression expression1, SheetCopier sheetCopier) {
        Token token = expression1.terms;
        this.terms = token.copy(sheetCopier);
        Token token2 = this.terms;
        while((token = token.next) != null) {
            Token copy = token.copy(sheetCopier);
            // let the copies made so far refer to the new token instead of the original
            Token token3 = this.terms;
            while(token3 != null) {
                token3.replaceNext(token, copy);
                token3 = token3.next;
            }
            token2.next = copy;
            token2 = copy;
        }
        this.flags = expression1.flags;
    }
    /**
     * Flags and hash are compared first, then tokens pairwise. Both lists must have the same
     * length.
     */
    final boolean sameAs(Expression expression1) {
        if(this.flags == expression1.flags && this.hashCode() == expression1.hashCode()) {
            Token clone = expression1.terms;
            Token token = this.terms;
            while(token != null) {
                if(clone == null || !token.matches(clone)) {
                    return false;
                }
                clone = clone.next;
                token = token.next;
            }
            return clone == null;
        }
        return false;
    }
    public boolean equals(Object o){
        return this.sameAs((Expression)o);
    }
    public final int getRow(){
        return this.terms.getRow1();
    }
    public final int getCol(){
        return this.terms.getCol1();
    }
    public final int getLastRow(){
        return this.terms.getRow2();
    }
    public final int getLastCol(){
        return this.terms.getCol2();
    }
    /**
     * Replaces all previous flags with the OR of the tokens' extra flags, and drops the hash so
     * that it is computed again.
     */
    void rehash() {
        this.hash = 0;
        short extraFlags = 0;
        Token term = this.terms;
        while(term != null) {
            extraFlags |= term.getExtraFlags();
            term = term.next;
        }
        this.flags = extraFlags;
    }
    public int hashCode() {
        // 0 means the hash is not yet computed. An expression whose tokens hash to 0 is hashed
        // again on every call.
        if(this.hash == 0) {
            Token term = this.terms;
            do {
                term.addToHash(this);
            } while((term = term.next) != null);

        }
        return this.hash;
    }
    public boolean isArray() {
        return (this.flags & 8) != 0;
    }
    /** A volatile formula, evaluated on every recalc. */
    public boolean isConstant() {
        return (this.flags & 1) != 0;
    }
    /** A formula shared by the cells of an array, stored once at its anchor. */
    public boolean isSingleCell() {
        return (this.flags & 8) != 0;
    }
    /** A formula that is one reference. */
    public boolean isRange() {
        return this.terms != null && this.terms.next == null && (this.terms.isRange() || this.terms.isReference());
    }
    public int getIndex() {
        return this.index;
    }
    void setIndex(int index) {
        this.index = index;
    }
    /**
     * Marks the formula used, and with it the names, links and sheets its tokens refer to, so
     * that they are written with the book.
     */
    public void recalc() {
        this.addRef();
        for(Token token = this.terms; token != null; token = token.next) {
            token.addReferences();
        }
    }
    public final boolean isExternal(){
        return (this.flags & 1) != 0;
    }
    public final boolean isShared(){
        return (this.flags & 8) != 0;
    }
    public void setArrayRange(com.f1j.spreadsheet.CalcEngine calcEngine, int i, int j, int k, int m) {
        // The first token must be an AreaRef.
        AreaRef area2 = (AreaRef) this.terms;
        CalcEngine engine = (CalcEngine) calcEngine;
        // the pooled hash depends on the area, so take it out while changing it
        boolean bool = engine.formulaPool.remove(this);
        area2.firstRow = i;
        area2.firstCol = (short) j;
        area2.lastRow = k;
        area2.lastCol = (short) m;
        this.hash = 0;
        // Only an expression that was pooled is put back, under its new hash.
        if (bool) {
            engine.formulaPool.intern(this);
        }
    }
    public void invalidate() {
        // Tokens are reset only for an expression that is no longer in use.
        if(this.isUnused()) {
            super.invalidate();
            Token token = this.terms;
            while(token != null) {
                token.reset();
                token = token.next;
            }
        }
    }
    public String toString() {
        return super.toString();
    }
}
