/*
 * Contract for a cell record: sizing against a sheet, its bytes, type and length, formula writing,
 * and reading, saving and loading through a BiffWriter.
 */
package com.f1j.spreadsheet;

public interface CellWriter
{
    int getSize(final SheetImpl p0);
    
    byte[] getBytes();
    
    int getRecordType();
    
    int getDataLength();
    
    int writeRecord(final Formula p0, final int p1, final int p2, final int p3, final int p4);
    
    void readRecord(final SheetImpl p0, final BiffWriter p1) throws Exception;
    
    void save(final BiffWriter p0) throws Exception;
    
    void load(final BiffWriter p0) throws Exception;
}
