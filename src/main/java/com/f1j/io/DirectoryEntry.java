/*
 * Holds one 128-byte directory record and moves it between its fields and the directory stream of
 * an OleStorage.OleFile. readFrom decodes the record at a slot and writeTo re-encodes the fields
 * into the same buffer, so bytes no field covers survive a round trip. Entries form a binary tree
 * through the sibling indexes, ordered by compareName. The dirty flag decides whether writeTo
 * writes at all.
 */
package com.f1j.io;

final class DirectoryEntry {

	StringBuffer name;

	byte type;

	byte color;

	int leftSibling;

	int rightSibling;

	int childId;

	int startSector;

	int size;

	int index;

	byte[] rawBytes;

	boolean dirty;

	protected DirectoryEntry() {
		this.name = new StringBuffer(32);
		this.rawBytes = new byte[128];
	}

	/**
	 * Orders by length first and only then by collator, so "ab" sorts before "abc" (result -1)
	 * whatever the letters; the tree searches in OleStorage rely on this order.
	 */
	int compareName(String name) {
		int rel = this.name.length() - name.length();
		if (rel == 0) {
			rel = OleStorage.collator.compare(this.name.toString(), name);
		}
		return rel;
	}

	/**
	 * Leaves an empty entry with no siblings or child (-1) and no data chain (-2), dirty so the
	 * next writeTo stores it; index keeps its current value.
	 */
	void init(int index, int type) {
		for (int i = 0; i < rawBytes.length; i++) {
			rawBytes[i] = 0;
		}
		name.setLength(0);
		this.type = (byte) type;
		color = 1;
		leftSibling = -1;
		rightSibling = -1;
		childId = -1;
		startSector = -2;
		size = 0;
		dirty = true;
	}

	boolean readFrom(OleStorage.OleFile file, int pos) throws Exception {
		OleStorage.OleStream s = file.directoryStream;
		try {
			index = pos;
			s.seek(pos * 128);
			// A short read means the slot lies past the directory's end; newEntry relies on this
			// false result.
			if (s.read(rawBytes, 0, 128) != 128) {
				return false;
			}
		}
		catch (Throwable t) {
			return false;
		}
		int length = ((char)((rawBytes[64] & 0xff) | (rawBytes[65] << 8)));
		name.setLength(0);
		for (int i = 0; i < length && i < 32; i++) {
			char ch = ((char)((rawBytes[i * 2] & 0xff) | (rawBytes[i * 2 + 1] << 8)));
			if (ch == '\0') {
				break;
			}
			name.append(ch);
		}
		type = rawBytes[66];
		color = rawBytes[67];
		leftSibling = OleStorage.readLeInt(rawBytes, 68);
		rightSibling = OleStorage.readLeInt(rawBytes, 72);
		childId = OleStorage.readLeInt(rawBytes, 76);
		startSector = OleStorage.readLeInt(rawBytes, 116);
		size = OleStorage.readLeInt(rawBytes, 120);
		dirty = false;
		return true;
	}

	void setStorageLocation(OleStorage.OleFile file, int length, int sector, boolean updateParent) throws Exception {
		if (size != length) {
			size = length;
			dirty = true;
		}
		if (startSector != sector) {
			startSector = sector;
			dirty = true;
		}
		writeTo(file, updateParent);
	}

	void writeTo(OleStorage.OleFile file, boolean keepSiblings) throws Exception {
		if (dirty) {
			// Takes the sibling links from the copy on disk, since inserting another entry may
			// have rewritten them after this object was read.
			if (keepSiblings) {
				DirectoryEntry entry = new DirectoryEntry();
				if (entry.readFrom(file, index)) {
					leftSibling = entry.leftSibling;
					rightSibling = entry.rightSibling;
				}
			}
			int nameLength = name.length();
			// Stored as bytes including the terminator: "Root Entry" has 10 chars, giving 22.
			rawBytes[64] = (byte)(((nameLength + 1) * 2));
			rawBytes[65] = (byte)((((nameLength + 1) * 2) >> 8));
			for (int i = 0; i < 32; i++) {
				char ch = (i < nameLength) ? name.charAt(i) : 0;
				rawBytes[i * 2] = (byte) ch;
				rawBytes[i * 2 + 1] = (byte) (ch >> 8);
			}
			rawBytes[66] = type;
			rawBytes[67] = color;
			OleStorage.writeLeInt(rawBytes, 68, leftSibling);
			OleStorage.writeLeInt(rawBytes, 72, rightSibling);
			OleStorage.writeLeInt(rawBytes, 76, childId);
			OleStorage.writeLeInt(rawBytes, 116, startSector);
			OleStorage.writeLeInt(rawBytes, 120, size);
			file.directoryStream.seek(index * 128);
			file.directoryStream.write(rawBytes, 0, 128);
			dirty = false;
			file.headerDirty = true;
		}
	}

}
