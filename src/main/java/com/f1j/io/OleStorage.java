/*
 * Reads and writes a sector-based compound file: a 512-byte header, a FAT that chains sectors,
 * DIFAT sectors listing FAT sectors beyond the 109 kept in the header, a directory of 128-byte
 * entries and a mini stream for small data. OleFile owns the file state and one-sector caches for
 * the FAT and DIFAT, and OleStream buffers one block of a chain and reaches sectors through
 * OleFile. Every stream, including the directory, mini FAT and root streams, sits on OleFile's
 * openStreams list, so flush and close reach it. Writes seek source and then write target, which
 * places them when both are one handle, as createStorage(SeekableHandle, int) sets up; the other
 * factory leaves target null for reading.
 */
package com.f1j.io;

import com.zenvarix.util.Guid;
import com.zenvarix.util.Obj;

import java.io.EOFException;
import java.text.Collator;

public final class OleStorage extends Obj {

	// Known compound file signatures
	final static byte[][] headerTemplates = {
		{ (byte) 0xd0, (byte) 0xcf, 0x11, (byte) 0xe0, (byte) 0xa1, (byte) 0xb1, 0x1a, (byte) 0xe1 },
		{ 0x0e, 0x11, (byte) 0xfc, 0x0d, (byte) 0xd0, (byte) 0xcf, 0x11, (byte) 0xe0 },
	};

	/**
	 * Shared by compareName, where it only breaks ties between names of equal length.
	 */
	final static Collator collator = Collator.getInstance();

	protected final static class OleFile extends Obj implements FileStore {

		RandomAccessSource source;

		ByteSink target;

		byte[] header;

		Guid classId;

		int sectorShift;

		int sectorSize;

		int miniSectorShift;

		int miniSectorSize;

		/**
		 * Which FAT sector sectorBuffer holds, counted along the FAT rather than in the file; -1
		 * for none.
		 */
		int cachedSectorIndex;

		byte[] sectorBuffer;

		int fatSectorCount;

		int directoryStart;

		int miniCutoff;

		int miniFatStart;

		int miniFatCount;

		int difatStart;

		int difatCount;

		/**
		 * Lowest FAT entry that may be free: allocation starts its scan here and freeChain lowers
		 * it.
		 */
		int firstFreeSector;

		boolean headerDirty;

		boolean sectorDirty;

		boolean difatDirty;

		DirectoryEntry rootEntry;

		OleStream directoryStream;

		OleStream miniFatStream;

		OleStream rootStream;

		/**
		 * Head of a singly linked list through OleStream.nextOpen.
		 */
		OleStream openStreams;

		byte[] fillBuffer;

		/**
		 * Sectors after the header, used to tell whether a sector number needs the file grown.
		 */
		int sectorCount;

		int difatSectorIndex;

		/**
		 * Position of difatBuffer's sector along the DIFAT chain, -1 when none is loaded;
		 * difatSectorIndex is that sector's number in the file.
		 */
		int difatIndex;

		byte[] difatBuffer;

		int openMode;

		public OleFile(RandomAccessSource source, ByteSink target, int mode) throws Exception {
			this.header = new byte[512];

			this.source = source;
			this.target = target;
			this.openMode = mode;
			long len = source.length();
			if (len > 0L) {
				readHeader();
				// A 2048-byte file with 512-byte sectors has (2048 - 512) / 512 = 3.
				sectorCount = (int)((len - 512L) / sectorSize);
			}
			else {
				initHeader();
			}
			// Sized only now, because sectorSize comes from the header just read or set up.
			sectorBuffer = new byte[sectorSize];
			fillBuffer = new byte[sectorSize];
			cachedSectorIndex = -1;
			// Size -1 leaves the directory stream unbounded, so seeks past its recorded end are
			// not refused.
			directoryStream = new OleStream(this, null, directoryStart, -1, false, 0);
			directoryStream.nextOpen = openStreams;
			openStreams = directoryStream;
			// Fill byte 255 makes each newly grown mini FAT entry read as -1, the value freeChain
			// writes for a free entry.
			miniFatStream = new OleStream(this, null, miniFatStart, miniFatCount * sectorSize, false, 255);
			miniFatStream.nextOpen = openStreams;
			openStreams = miniFatStream;

			rootEntry = new DirectoryEntry();
			// With no directory chain a fresh root entry is built; writing it allocates the
			// directory's first sector.
			if (directoryStart == -2) {
				rootEntry.init(0, 5);
				DirectoryEntry root = rootEntry;
				root.name.setLength(0);
				root.name.append("Root Entry");
				root.dirty = true;
				rootEntry.writeTo(this, false);
			}
			else {
				rootEntry.readFrom(this, 0);
			}
			// The root entry's stream holds all mini sectors; createStream never makes it mini
			// because its index is 0.
			rootStream = createStream(rootEntry, mode);
			if (len <= 0) {
				// Written last so the header gets the start sectors the streams have just taken.
				writeHeader();
			}
		}

		/**
		 * The new FAT sector is registered before setFatEntry because its own entry may lie inside
		 * it, and loadSector finds FAT sectors through that list; the 255 fill makes its other
		 * entries read as -1.
		 */
		void extendFat() throws Exception {
			int index = appendFilledSector(255);
			fatSectorCount++;
			setFatSectorIndex(fatSectorCount - 1, index);
			setFatEntry(index, -3);
		}

		int writeMiniSector(OleStream stream, byte[] data) throws Exception {
			int index;
			// The new mini sector goes at the root stream's end, numbered by old size over
			// miniSectorSize: 192 / 64 = 3. It is linked after the stream's last mini FAT entry
			// (the one holding -2), or becomes the first sector of an empty stream, and its own
			// entry is set to -2.
			int pos = rootStream.size;
			index = pos / miniSectorSize;
			rootStream.seek(pos);
			rootStream.write(data, 0, miniSectorSize);
			if (stream.firstSector != -2) {
				pos = stream.firstSector;
				while (true) {
					miniFatStream.seek(pos * 4);
					// The int is read straight from the mini FAT stream's buffer; entries are
					// 4-aligned, so one never straddles a block.
					int next = readLeInt(miniFatStream.buffer, miniFatStream.pos);
					if (next == -2) {
						break;
					}
					pos = next;
				}
				miniFatStream.seek(pos * 4);
				writeLeInt(miniFatStream.intBuffer, 0, index);
				miniFatStream.write(miniFatStream.intBuffer, 0, 4);
			}
			else {
				stream.firstSector = index;
			}
			miniFatStream.seek(index * 4);
			writeLeInt(miniFatStream.intBuffer, 0, -2);
			miniFatStream.write(miniFatStream.intBuffer, 0, 4);
			return index;
		}

		int extendChain(OleStream stream, int last) throws Exception {
			// An empty chain gets its first sector; otherwise the FAT is walked from last to the
			// entry holding -2, which is linked to a new sector that allocateFreeSector marks -2.
			if (last == -2) {
				return stream.firstSector = allocateFreeSector(-2);
			}
			int next = last;
			int prev = next;
			while (true) {
				int offset;
				loadSector(offset = next * 4);
				next = readLeInt(sectorBuffer, offset % sectorSize);
				if (next == -2) {
					int sector;
					setFatEntry(prev, sector = allocateFreeSector(-2));
					return sector;
				}
				prev = next;
			}
		}

		/**
		 * Grows target to the end of sector sectorCount with value in every new byte and returns
		 * that number: with 512-byte sectors and sectorCount 3 the end is 2560, so a 2048-byte
		 * target gets one 512-byte write and 3 is returned.
		 */
		int appendFilledSector(int value) throws Exception {
			long pos = target.length();
			for (long endPos = 512L + (long)(sectorCount + 1) * sectorSize; pos < endPos;) {
				source.seek(pos);
				long rem;
				if ((rem = endPos - pos) > sectorSize) {
					rem = sectorSize;
				}
				for (int i = 0; i < sectorSize; i++) {
					fillBuffer[i] = (byte) value;
				}
				int count = (int) rem;
				if (count < 0 || count > fillBuffer.length) {
					throw new Exception("Invalid OLE Storage");
				}
				target.write(fillBuffer, 0, count);
				pos += rem;
			}
			return sectorCount++;
		}

		/**
		 * Scans from firstFreeSector for an entry holding -1, adding a FAT sector when the scan
		 * reaches what the FAT covers (one 512-byte FAT sector covers 128 entries). The entry is
		 * set to value; a number past the file's sectors makes a zero-filled sector be appended
		 * and its number returned.
		 */
		int allocateFreeSector(int value) throws Exception {
			int maxSectors = (fatSectorCount * (sectorSize / 4));
			int index = firstFreeSector;
			do {
				if (index == maxSectors) {
					extendFat();
				}
				int offset;
				loadSector(offset = index * 4);
				int next = readLeInt(sectorBuffer, offset % sectorSize);
				if (next == -1) {
					break;
				}
				index++;
			}
			while (true);
			firstFreeSector = index + 1;
			int newSector = index < sectorCount ? index : appendFilledSector(0);
			setFatEntry(index, value);
			return newSector;
		}

		public void close() throws Exception {
			// Each stream's close unlinks it from openStreams, so the loop ends once the list is
			// empty.
			while (openStreams != null) {
				openStreams.close();
			}
			if (target != null) {
				flush();
				target = null;
			}
			source = null;
		}

		/**
		 * Searches the tree under the root, keeping the last node visited and the final
		 * comparison. A found entry loses its data chain, mini or full by its size, and is
		 * emptied; otherwise a new entry hangs on that node's left or right, or becomes the root's
		 * child in an empty tree. Either way the name is stored and the entry written.
		 */
		public DirectoryEntry getOrCreateEntry(String name) throws Exception {
			DirectoryEntry entry = new DirectoryEntry();
			DirectoryEntry result = null;
			int pos = rootEntry.childId;
			int rel = 0;
			while (pos > 0) {
				entry.readFrom(this, pos);
				if ((rel = entry.compareName(name)) == 0) {
					result = entry;
					freeChain((result.size < miniCutoff), result.startSector);
					break;
				}
				// A positive comparison means the stored name sorts after the sought one, so the
				// search goes left; a missing child stops it with rel kept for the insert.
				if (rel > 0) {
					if (entry.leftSibling >= 0) {
						pos = entry.leftSibling;
						continue;
					}
				}
				else if (entry.rightSibling >= 0) {
					pos = entry.rightSibling;
					continue;
				}
				break;
			}
			if (result == null) {
				result = newEntry();
				result.init(result.index, 2);
				// pos is negative only when the root had no child, because the loop never follows
				// a negative link.
				if (pos < 0) {
					rootEntry.childId = result.index;
					rootEntry.dirty = true;
				}
				else {
					if (rel > 0) {
						entry.leftSibling = result.index;
					}
					else {
						entry.rightSibling = result.index;
					}
					entry.dirty = true;
					entry.writeTo(this, false);
				}
			}
			else {
				// An existing entry keeps its place in the tree; only its data chain was freed.
				result.startSector = -2;
				result.size = 0;
			}
			result.name.setLength(0);
			result.name.append(name);
			result.dirty = true;
			result.writeTo(this, false);
			return result;
		}

		public SeekableHandle openFile(String name, int mode) throws Exception {
			return createStream(getOrCreateEntry(name), mode);
		}

		/**
		 * Reads each next link before overwriting the entry with -1, until -2; small selects the
		 * mini FAT. Freed full sectors lower firstFreeSector so the next allocation finds them.
		 */
		public void freeChain(boolean small, int start) throws Exception {
			int pos = start;
			while (pos != -2) {
				if (small) {
					miniFatStream.seek(pos * 4);
					int prev = pos;
					pos = readLeInt(miniFatStream.buffer, miniFatStream.pos);
					miniFatStream.seek(prev * 4);
					writeLeInt(miniFatStream.intBuffer, 0, -1);
					miniFatStream.write(miniFatStream.intBuffer, 0, 4);
				}
				else {
					int prev = pos;
					int offset;
					loadSector(offset = prev * 4);
					pos = readLeInt(sectorBuffer, offset % sectorSize);
					setFatEntry(prev, -1);
					if (prev < firstFreeSector) {
						firstFreeSector = prev;
					}
				}
			}
		}

		public void flush() throws Exception {
			// Streams flush first because their writes can allocate sectors and so dirty the FAT
			// cache, header and DIFAT written below.
			for (OleStream strm = openStreams; strm != null; strm = strm.nextOpen) {
				strm.flush();
			}
			if (sectorDirty) {
				int index = getFatSector(cachedSectorIndex);
				// The cached sector's place in the file comes from the FAT sector list, not from
				// cachedSectorIndex itself.
				source.seek(512 + (index << sectorShift));
				if (sectorSize < 0 || sectorSize > sectorBuffer.length) {
					throw new Exception("Invalid OLE Storage");
				}
				target.write(sectorBuffer, 0, sectorSize);
				sectorDirty = false;
			}
			if (headerDirty) {
				writeHeader();
			}
			if (rootEntry.dirty) {
				rootEntry.writeTo(this, false);
			}
			if (difatDirty) {
				source.seek(512 + (difatSectorIndex << sectorShift));
				if (sectorSize < 0 || sectorSize > difatBuffer.length) {
					throw new Exception("Invalid OLE Storage");
				}
				target.write(difatBuffer, 0, sectorSize);
				difatDirty = false;
			}
			if (target != null) {
				target.flush();
			}
		}

		/**
		 * Binary search by compareName from the root's child, going left when the stored name
		 * sorts after name; null once a link runs out.
		 */
		public DirectoryEntry findEntry(String name) throws Exception {
			DirectoryEntry entry = new DirectoryEntry();
			int pos = rootEntry.childId;
			while (pos > 0) {
				entry.readFrom(this, pos);
				int rel;
				if ((rel = entry.compareName(name)) == 0) {
					return entry;
				}
				pos = rel > 0 ? entry.leftSibling : entry.rightSibling;
			}
			return null;
		}

		/**
		 * Reads slots 1, 2, ... and returns the first of type 0 for reuse. When a read fails, a
		 * sector of zeros is written to the directory stream, room for sectorSize / 128 entries,
		 * and the entry gets the slot after the last one read.
		 */
		public DirectoryEntry newEntry() throws Exception {
			DirectoryEntry entry = new DirectoryEntry();
			int index = 0;
			while (entry.readFrom(this, entry.index + 1)) {
				index++;
				if (entry.type == 0) {
					return entry;
				}
			}
			index++;
			for (int i = 0; i < sectorSize; i++) {
				fillBuffer[i] = 0;
			}
			directoryStream.write(fillBuffer, 0, fillBuffer.length);
			entry.index = index;
			return entry;
		}

		/**
		 * chainIndex is a byte offset into the whole FAT, entry times 4: with 512-byte sectors
		 * entry 200 gives 800, FAT sector 1, read by callers at 800 % 512 = 288. A dirty cached
		 * sector is written back before the buffer is reused.
		 */
		void loadSector(int chainIndex) throws Exception {
			int idx = (chainIndex >> sectorShift);
			if (idx != cachedSectorIndex) {
				int pos;
				if (sectorDirty) {
					pos = getFatSector(cachedSectorIndex);
					source.seek(512 + (pos << sectorShift));
					if (sectorSize < 0 || sectorSize > sectorBuffer.length) {
						throw new Exception("Invalid OLE Storage");
					}
					target.write(sectorBuffer, 0, sectorSize);
					sectorDirty = false;
				}
				pos = getFatSector(idx);
				if (pos < 0) {
					throw new Exception("Invalid OLE Storage");
				}
				source.seek(512 + (pos << sectorShift));
				source.read(sectorBuffer, 0, sectorSize);
				cachedSectorIndex = idx;
			}
		}

		/**
		 * Sets up an empty file: 512-byte sectors, 64-byte mini sectors, cutoff 4096, all 109
		 * header FAT slots -1 and no chains. Bytes 28 and 29 form the -2 marker readHeader
		 * demands.
		 */
		void initHeader() throws Exception {
			System.arraycopy(headerTemplates[0], 0, header, 0, headerTemplates[0].length);
			classId = new Guid(header, 8);
			header[24] = 0x3e;
			header[25] = 0;
			header[26] = 3;
			header[27] = 0;
			header[28] = (byte) -2;
			header[29] = (byte) -1;
			for (int i = 0; i < 109; i++) {
				setFatSectorIndex(i, -1);
			}
			sectorShift = 9;
			sectorSize = 1 << sectorShift;
			miniSectorShift = 6;
			miniSectorSize = 1 << miniSectorShift;
			fatSectorCount = 0;
			miniCutoff = 4096;
			directoryStart = -2;
			miniFatStart = -2;
			difatStart = -2;
			difatCount = 0;
			miniFatCount = 0;
		}

		/**
		 * Mini sectors serve only non-root entries below miniCutoff; the stream joins openStreams
		 * so flush and close reach it.
		 */
		public OleStream createStream(DirectoryEntry entry, int mode) throws Exception {
			OleStream strm = new OleStream(this, entry, entry.startSector, entry.size, (entry.index > 0 && entry.size < miniCutoff), 0);
			strm.nextOpen = openStreams;
			openStreams = strm;
			return strm;
		}

		/**
		 * Opens an existing entry only and returns null for an unknown name, while openFile
		 * creates or empties one.
		 */
		public SeekableHandle createFile(String name, int mode) throws Exception {
			DirectoryEntry entry = findEntry(name);
			if (entry != null) {
				return createStream(entry, mode);
			}
			return null;
		}

		/**
		 * The first 109 numbers sit in the header from byte 76, index 5 at byte 96. Later ones sit
		 * in DIFAT sectors of sectorSize / 4 - 1 entries plus a link: with 512-byte sectors, index
		 * 300 is in DIFAT sector (300 - 109) / 127 = 1, slot 64, byte 256.
		 */
		int getFatSector(int index) throws Exception {
			if (index < 0) {
				throw new Exception("Invalid OLE Storage");
			}
			if (index < 109) {
				return readLeInt(header, 76 + index * 4);
			}
			loadDifatSector(index, false, 0);
			return readLeInt(difatBuffer, ((index - 109) % (sectorSize / 4 - 1)) << 2);
		}

		void readHeader() throws Exception {
			source.seek(0L);
			source.read(header, 0, 512);
			if (!isOleFile(header, 8) || (char)((header[28] & 0xff) | (header[29] << 8)) != (char) -2) {
				throw new Exception();
			}
			classId = new Guid(header, 8);
			sectorShift = ((char)((header[30] & 0xff) | (header[31] << 8)));
			miniSectorShift = ((char)((header[32] & 0xff) | (header[33] << 8)));
			// Checked before the shifts size any buffer: at least one full sector must follow the
			// header.
			if (sectorShift < 3 || sectorShift > 30 || miniSectorShift > sectorShift || (1L << sectorShift) > source.length() - 512L) {
				throw new Exception("Invalid OLE Storage");
			}
			sectorSize = 1 << sectorShift;
			miniSectorSize = 1 << miniSectorShift;
			fatSectorCount = readLeInt(header, 44);
			directoryStart = readLeInt(header, 48);
			miniCutoff = readLeInt(header, 56);
			miniFatStart = readLeInt(header, 60);
			miniFatCount = readLeInt(header, 64);
			difatStart = readLeInt(header, 68);
			difatCount = readLeInt(header, 72);
		}

		/**
		 * The walk expects stream to be on the list.
		 */
		void removeStream(OleStream stream) {
			if (openStreams != stream) {
				OleStream s = openStreams;
				while (s.nextOpen != stream) {
					s = s.nextOpen;
				}
				s.nextOpen = stream.nextOpen;
			}
			else {
				openStreams = stream.nextOpen;
			}
			stream.nextOpen = null;
		}

		/**
		 * Brings the DIFAT sector holding FAT sector index into difatBuffer, writing back a dirty
		 * one first. Reading (mod false) needs that sector to exist; writing may go one past the
		 * chain, appending a 255-filled sector, linked from the previous DIFAT sector's last int
		 * or made difatStart, filled with -1, ended by -2, given fatSector and marked -4 in the
		 * FAT.
		 */
		void loadDifatSector(int index, boolean mod, int fatSector) throws Exception {
			if (difatBuffer == null) {
				difatBuffer = new byte[sectorSize];
				difatIndex = -1;
			}
			int overhead = (sectorSize / 4 - 1);
			int rel = (index - 109) / overhead;
			if (rel != difatIndex) {
				int pos;
				if (difatDirty) {
					source.seek(512 + (difatSectorIndex << sectorShift));
					if (sectorSize < 0 || sectorSize > difatBuffer.length) {
						throw new Exception("Invalid OLE Storage");
					}
					target.write(difatBuffer, 0, sectorSize);
					difatDirty = false;
				}
				// The chain only links forward, so a lower position restarts from difatStart.
				if (rel < difatIndex) {
					difatIndex = -1;
				}
				else if (rel - (mod ? 0 : -1) > difatCount) {
					throw new Exception("Invalid OLE Storage");
				}
				while (difatIndex < rel) {
					if (difatIndex + 1 == difatCount) {
						pos = appendFilledSector(255);
						difatCount++;
						if (difatIndex < 0) {
							difatStart = pos;
						}
						else {
							writeLeInt(difatBuffer, sectorSize - 4, pos);
							difatDirty = true;
							if (difatDirty) {
								source.seek(512 + (difatSectorIndex << sectorShift));
								if (sectorSize < 0 || sectorSize > difatBuffer.length) {
									throw new Exception("Invalid OLE Storage");
								}
								target.write(difatBuffer, 0, sectorSize);
								difatDirty = false;
							}
						}
						byte[] buf = difatBuffer;
						for (int i = difatBuffer.length; i-->0; ) {
							buf[i] = (byte) -1;
						}
						writeLeInt(difatBuffer, sectorSize - 4, -2);
						difatSectorIndex = pos;
						difatIndex++;
						difatDirty = true;
						setFatSectorIndex(index, fatSector);
						setFatEntry(pos, -4);
						// The new sector is now buffered, so this call finds rel equal to
						// difatIndex and returns.
						loadDifatSector(index, false, 0);
						return;
					}
					else {
						difatSectorIndex = (difatIndex == -1) ? difatStart : readLeInt(difatBuffer, sectorSize - 4);
						if (difatSectorIndex < 0) {
							throw new Exception("Invalid OLE Storage");
						}
						source.seek(512 + (difatSectorIndex << sectorShift));
						source.read(difatBuffer, 0, sectorSize);
						difatIndex++;
					}
				}
			}
		}

		/**
		 * Mirror of getFatSector; a slot past the header may create a DIFAT sector first.
		 */
		void setFatSectorIndex(int index, int sector) throws Exception {
			if (index < 0) {
				throw new Exception("Invalid OLE Storage");
			}
			if (index < 109) {
				writeLeInt(header, 76 + index * 4, sector);
				headerDirty = true;
			}
			else {
				loadDifatSector(index, true, sector);
				writeLeInt(difatBuffer, ((index - 109) % (sectorSize / 4 - 1)) * 4, sector);
				difatDirty = true;
			}
		}

		/**
		 * Goes through the one-sector FAT cache; the change reaches the file when another FAT
		 * sector is loaded or on flush.
		 */
		void setFatEntry(int chainIndex, int value) throws Exception {
			loadSector(chainIndex * 4);
			writeLeInt(sectorBuffer, (chainIndex * 4) % sectorSize, value);
			sectorDirty = true;
		}

		void writeHeader() throws Exception {
			System.arraycopy(classId.bytes, 0, header, 8, 16);
			header[30] = (byte) sectorShift;
			header[31] = (byte) (sectorShift >> 8);
			header[32] = (byte) miniSectorShift;
			header[33] = (byte) (miniSectorShift >> 8);
			writeLeInt(header, 44, fatSectorCount);
			// Directory and mini FAT chains get their first sector on their first flush, so the
			// starts are refreshed here.
			directoryStart = directoryStream.firstSector;
			writeLeInt(header, 48, directoryStart);
			writeLeInt(header, 56, miniCutoff);
			miniFatStart = miniFatStream.firstSector;
			writeLeInt(header, 60, miniFatStart);
			int length = miniFatStream.size;
			// Rounds up to whole sectors: 520 bytes with 512-byte sectors count as 2.
			miniFatCount = (length + (sectorSize - 1)) / sectorSize;
			writeLeInt(header, 64, miniFatCount);
			writeLeInt(header, 68, difatStart);
			writeLeInt(header, 72, difatCount);
			source.seek(0L);
			if (header.length < 512) {
				throw new Exception("Invalid OLE Storage");
			}
			target.write(header, 0, 512);
			headerDirty = false;
		}

	}

	/**
	 * Buffers one block of a chain, a full sector or the buffer's first miniSectorSize bytes.
	 * blockIndex and blockOffset place the block in the stream, pos is the offset inside it and
	 * validLength counts its usable bytes.
	 */
	protected final static class OleStream extends Obj implements SeekableHandle {

		OleFile file;

		DirectoryEntry entry;

		OleStream nextOpen;

		boolean mini;

		/**
		 * Byte length; -1 means unbounded and turns off every size check below.
		 */
		int size;

		int blockSize;

		int blockShift;

		int firstSector;

		int currentSector;

		/**
		 * Last sector this stream appended, a shorter starting point for extendChain's walk.
		 */
		int lastSector;

		int blockIndex;

		int blockOffset;

		boolean dirty;

		int pos;

		int validLength;

		/**
		 * Sector whose data the buffer holds; -2 when the block has none yet and flush must
		 * allocate one.
		 */
		int bufferedSector;

		byte fillByte;

		byte[] buffer;

		byte[] intBuffer;

		OleStream(OleFile file, DirectoryEntry entry, int start, int size, boolean mini, int fillByte) throws Exception {
			this.file = file;
			this.entry = entry;
			this.mini = mini;
			// Sector-sized even for mini streams, so convertStorage switches block size without a
			// new buffer.
			this.buffer = new byte[blockSize = file.sectorSize];
			blockShift = file.sectorShift;
			if (mini) {
				blockSize = file.miniSectorSize;
				blockShift = file.miniSectorShift;
			}
			this.size = size;
			this.currentSector = start;
			this.firstSector = start;
			this.lastSector = -2;
			this.bufferedSector = -2;
			this.intBuffer = new byte[4];
			this.fillByte = (byte) fillByte;
			seek(0L);
		}

		/**
		 * Stores the final size and first sector into the entry while keeping the sibling links on
		 * disk; finally unlinks the stream even on failure, and the null file makes another close
		 * do nothing.
		 */
		public void close() throws Exception {
			if (file != null) {
				try {
					flush();
					if (entry != null) {
						entry.setStorageLocation(file, size, firstSector, true);
					}
				}
				finally {
					file.removeStream(this);
					file = null;
					entry = null;
				}
			}
		}

		/**
		 * Reads all bytes, frees the mini chain and rewrites them in full sectors; mini is set
		 * false after clearChain, which resets it to true.
		 */
		void convertStorage() throws Exception {
			byte[] tmp = new byte[size];
			seek(0L);
			read(tmp, 0, tmp.length);
			clearChain();
			mini = false;
			blockSize = file.sectorSize;
			blockShift = file.sectorShift;
			write(tmp, 0, tmp.length);
		}

		public void clearChain() throws Exception {
			file.freeChain(mini, firstSector);
			firstSector = lastSector = -2;
			currentSector = bufferedSector = -2;
			mini = true;
			pos = blockOffset = blockIndex = validLength = size = 0;
			dirty = false;
		}

		public long getPosition() throws Exception {
			return blockOffset + pos;
		}

		public boolean isSeekable() {
			return true;
		}

		public long length() {
			return size;
		}

		/**
		 * A mini stream whose end would reach miniCutoff turns into a sector stream first: writing
		 * 200 bytes at 4000 ends at 4200, past 4096.
		 */
		void ensureCapacity(int amount) throws Exception {
			if (amount > 0) {
				int end = pos + blockOffset + amount;
				if (mini && end >= file.miniCutoff) {
					int p = pos + blockOffset;
					convertStorage();
					seek(p);
				}
				// A full buffer moves to the next block; an empty one stays on its index.
				if (pos == blockSize) {
					loadBlock(validLength == 0 ? blockIndex : blockIndex + 1);
				}
				// Writing past held data raises size to cover the write up to the block end and
				// pads with fillByte: 512-byte blocks, pos 100, validLength 100, amount 50 give
				// pad 150; amount 500 caps it at 512. Unbounded streams pad the whole block.
				if ((currentSector == -2 && end > blockOffset + validLength) || (size >= 0 && end > size)) {
					int pad = validLength;
					if (size >= 0) {
						if (pad - pos < amount && (pad = pos + amount) > blockSize) {
							pad = blockSize;
						}
						size = blockOffset + pad;
					}
					else {
						pad = blockSize;
					}
					while (validLength < pad) {
						buffer[validLength++] = fillByte;
					}
					file.headerDirty = true;
				}
				dirty = true;
			}
		}

		public int read() throws Exception {
			if (pos < validLength) {
				return buffer[pos++] & 0xff;
			}
			loadBlock(validLength == 0 ? blockIndex : blockIndex + 1);
			return (pos >= validLength ? -1 : buffer[pos++] & 0xff);
		}

		/**
		 * Serves from the buffer when it holds more than length bytes, else copies block by block;
		 * returns the count, or -1 when nothing was left.
		 */
		public int read(byte[] data, int offset, int length) throws Exception {
			int readTotal = 0;
			int p = offset;
			int rem;
			if (length < validLength - pos) {
				arraycopy(buffer, pos, data, offset, length);
				pos += length;
				return length;
			}
			for (; (rem = (validLength - pos)) >= 0; ) {
				if (rem > length - readTotal) {
					rem = length - readTotal;
				}
				arraycopy(buffer, pos, data, p, rem);
				pos += rem;
				if ((readTotal += rem) == length) {
					return length;
				}
				p += rem;
				loadBlock(validLength == 0 ? blockIndex : blockIndex + 1);
				if (pos == validLength) {
					if (readTotal == 0 && length > 0) {
						return -1;
					}
					return readTotal;
				}
			}
			throw new Exception("Invalid OLE Storage");
		}

		/**
		 * Moves the buffer to block index, writing back a dirty one when leaving its block. A
		 * lower index restarts at firstSector, then the walk follows the mini FAT or FAT and stops
		 * where the chain ends or the offset reaches size.
		 */
		void loadBlock(int index) throws Exception {
			if (index != blockIndex) {
				if (dirty) {
					flush();
				}
				validLength = 0;
			}
			pos = 0;
			if (index < blockIndex) {
				blockIndex = 0;
				blockOffset = 0;
				currentSector = firstSector;
			}
			while (currentSector != -2) {
				if (blockIndex >= index) {
					validLength = blockSize;
					// The last block of a sized stream is cut to what remains: size 1300 in
					// 512-byte blocks leaves 276 in block 2.
					if (validLength > size - blockOffset && size >= 0) {
						validLength = size - blockOffset;
					}
					if (bufferedSector != currentSector) {
						if (!mini) {
							OleFile owner = file;
							int sector = currentSector;
							if (sector < 0) {
								throw new Exception("Invalid OLE Storage");
							}
							owner.source.seek(512 + (sector << owner.sectorShift));
							owner.source.read(this.buffer, 0, owner.sectorSize);
						}
						else {
							OleFile owner = file;
							int sector = currentSector;
							// Mini sector n lies at n * miniSectorSize in the root stream.
							owner.rootStream.seek(sector * owner.miniSectorSize);
							owner.rootStream.read(this.buffer, 0, owner.miniSectorSize);
						}
					}
					break;
				}
				int prev;
				if (mini) {
					OleFile owner = file;
					prev = currentSector;
					owner.miniFatStream.seek(prev * 4);
					currentSector = readLeInt(owner.miniFatStream.buffer, owner.miniFatStream.pos);
				}
				else {
					OleFile owner = file;
					prev = currentSector;
					owner.loadSector(prev * 4);
					currentSector = readLeInt(owner.sectorBuffer, (prev * 4) % owner.sectorSize);
				}
				blockIndex++;
				if ((blockOffset += blockSize) >= size && size >= 0) {
					break;
				}
			}
			bufferedSector = currentSector;
		}

		public void seek(long pos) throws Exception {
			int p = (int) pos;
			// size -1 skips the upper bound.
			if (p < 0 || size >= 0 && p > size) {
				throw new EOFException();
			}
			// pos becomes p minus the block's offset, clamped to the valid bytes: with 512-byte
			// blocks p 1300 is block 2, offset 1024, pos 276.
			loadBlock(p >> blockShift);
			this.pos += ((long) p - (blockOffset + this.pos));
			if (this.pos > validLength) {
				this.pos = validLength;
			}
		}

		public void write(byte[] data, int offset, int length) throws Exception {
			if (length > 0) {
				do {
					// Each round makes room, copies what fits before validLength and moves on
					// while bytes remain.
					ensureCapacity(length);
					int i = length < (validLength - pos) ? length : (validLength - pos);
					System.arraycopy(data, offset, buffer, pos, i);
					pos += i;
					offset += i;
					length -= i;
					if (length > 0) {
						loadBlock(validLength == 0 ? blockIndex : blockIndex + 1);
					}
					else {
						return;
					}
				}
				while (true);
			}
		}

		public void finish() throws Exception {
			flush();
		}

		/**
		 * A full block without a sector is appended to the chain before the whole sector is
		 * written; a mini block without a sector gets one through writeMiniSector, otherwise it is
		 * rewritten in place in the root stream.
		 */
		public void flush() throws Exception {
			if (dirty) {
				int idx;
				if (!mini) {
					if (bufferedSector == -2) {
						// A stream opened on an existing chain knows no last sector yet: the
						// chain is followed from its start.
						idx = file.extendChain(this, lastSector == -2 ? firstSector : lastSector);
						lastSector = idx;
						bufferedSector = currentSector = idx;
					}
					OleFile owner = file;
					idx = bufferedSector;
					byte[] buf = this.buffer;
					owner.source.seek(512 + (idx << owner.sectorShift));
					if (owner.sectorSize < 0 || owner.sectorSize > buf.length) {
						throw new Exception("Invalid OLE Storage");
					}
					owner.target.write(buf, 0, owner.sectorSize);
				}
				else {
					if (bufferedSector == -2) {
						bufferedSector = currentSector = file.writeMiniSector(this, buffer);
					}
					else {
						OleFile owner = file;
						int sector = bufferedSector;
						byte[] buf = buffer;
						owner.rootStream.seek(sector * owner.miniSectorSize);
						owner.rootStream.write(buf, 0, owner.miniSectorSize);
					}
				}
				dirty = false;
			}
		}

	}

	/**
	 * The one handle is both source and target, so files opened this way can be written.
	 */
	public static FileStore createStorage(SeekableHandle source, int mode) throws Exception {
		return new OleFile(source, source, mode);
	}

	/**
	 * Read-only: target stays null.
	 */
	public static FileStore createStorage(RandomAccessSource source, int mode) throws Exception {
		return new OleFile(source, null, mode);
	}

	// Checks the first length bytes against each known signature
	public static boolean isOleFile(byte[] data, int length) {
		// The loop tries templates 0 and 1; length must not exceed 8, the template length.
		int templateIndex = 0;
		do {
			byte[] template = headerTemplates[templateIndex];
			int i = 0;
			while (true) {
				if (i == length) {
					return true;
				}
				if (template[i] != data[i]) {
					break;
				}
				i++;
			}
		}
		while (templateIndex++ <= 0);
		return false;
	}

	/**
	 * Little-endian; the top byte needs no mask since its sign bits shift out. Bytes FE FF FF FF
	 * give -2.
	 */
	static int readLeInt(byte[] buffer, int pos) {
		return (buffer[pos] & 0xff) | ((buffer[pos + 1] & 0xff) << 8) | ((buffer[pos + 2] & 0xff) << 16) | (buffer[pos + 3] << 24);
	}

	static void writeLeInt(byte[] buffer, int pos, int value) {
		buffer[pos] = (byte) value;
		buffer[pos + 1] = (byte) (value >> 8);
		buffer[pos + 2] = (byte) (value >> 16);
		buffer[pos + 3] = (byte) (value >> 24);
	}

}
