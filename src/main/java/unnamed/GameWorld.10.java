/*
 * Parses the level resource /L.bin into static per-slot parallel arrays, then reads the animation
 * records that follow the method records. Each type-4 record is read twice. The first pass walks
 * its tagged entries only to count each kind, so every per-slot array can be allocated at its
 * exact size. The stream is then reopened and skipped forward to the body's start, and a second
 * pass fills the arrays, using the freshly zeroed counts as write cursors. byteOffset must equal
 * the bytes consumed from the start of the file, because the reopen depends on it. Callers must
 * allocate the outer arrays and set methodCount, animIndex, the tile sizes and altDataStream
 * before calling.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static level state and the loader for level method bodies and animation data.
 */
public final class GameWorld {

	public static long lastTime = 0L;
	/**
	 * Per slot and per action entry (tags 20–24); starts true only for tag-20 entries.
	 */
	public static boolean[][] constIsKnown;
	public static int loadedCount;
	public static String[] levelNames2;
	public static GameScreen screen;
	/**
	 * Indexed by slot: the record's second short minus one.
	 */
	public static short[] branchTargets;
	/**
	 * Number of tag 20–24 entries in a slot; during loading it also serves as the write cursor for
	 * those entries.
	 */
	public static byte[] constantCount;
	public static byte[][] constByte1;
	public static byte[][] constByte2;
	/**
	 * 0 for tag 20, 1–4 for tags 21–24, overwritten with 5 when a tag-54 entry points at the
	 * entry.
	 */
	public static byte[][] actionTypes;
	public static byte[][] constByte3;
	public static byte[][] constByte4;
	public static byte[][] actionParams;
	public static boolean[][] actionActive;
	public static boolean[] hasGroundAlarm;
	public static boolean[] activeFlags;
	/**
	 * Counts tags 27, 50 and 51 together, since all three write into the same enemy arrays.
	 */
	public static byte[] enemyCounts;
	public static byte[][] enemyCols;
	public static byte[][] enemyRows;
	/**
	 * Key byte of tag-50 and tag-51 enemies; 0 for tag 27.
	 */
	public static byte[][] doorKeys;
	/**
	 * Read only from tag-50 entries; 0 for the other enemy tags.
	 */
	public static byte[][] levelHints;
	/**
	 * Enemy tile centre x in pixels, shifted left 8 bits (times 256); levelEnds holds the same for
	 * y.
	 */
	public static int[][] levelStarts;
	public static int[][] levelEnds;
	public static byte[] arrayOpCount;
	public static byte[][] arrayA;
	public static byte[][] arrayB;
	/**
	 * Holds the file's third byte minus one.
	 */
	public static byte[][] arrayC;
	/**
	 * Tags 25 and 52 share these door arrays; tag 25 gives colour 0, tag 52 supplies it.
	 */
	public static byte[] doorCount;
	public static byte[][] doorX;
	public static byte[][] doorY;
	public static byte[][] doorColors;
	public static byte[] entityCounts;
	public static byte[][] entityCol;
	public static byte[][] entityRow;
	public static byte[][] entityKind;
	public static byte[][] entityMode;
	/**
	 * File value minus one.
	 */
	public static byte[][] entityTypeIndex;
	public static short[][] entityFlipped;
	/**
	 * True for tag 46, false for tag 47.
	 */
	public static boolean[][] entityBlocked;
	public static byte[] hazardCount;
	public static byte[][] hazardX;
	public static byte[][] hazardY;
	/**
	 * Counts tag-38 entries, which are kept apart from the tag 25/52 doors in doorCount.
	 */
	public static byte[] doorCount2;
	public static byte[][] doorCol;
	public static byte[][] doorRow;
	public static byte[] gateCount;
	public static byte[][] gateCol;
	public static byte[][] gateRow;
	/**
	 * Counts the nine block tags 29–35, 37 and 56.
	 */
	public static byte[] blockCount;
	public static byte[][] blockX;
	public static byte[][] blockY;
	/**
	 * Tags 29, 37, 30, 31, 32, 33, 34, 35, 56 map to types 0 through 8 in that order.
	 */
	public static byte[][] blockTypes;
	/**
	 * False only for tags 30 and 31.
	 */
	public static boolean[][] blockActive;
	public static boolean[][] itemDone;
	/**
	 * Counts tags 42 and 43 and sizes the arith arrays.
	 */
	public static byte[] waypointCount;
	public static byte[][] arithA;
	public static byte[][] arithB;
	public static byte[][] arithC;
	/**
	 * +1 for tag 42, -1 for tag 43; cmpSign likewise gives +1 for tag 44 and -1 for tag 45.
	 */
	public static byte[][] arithSign;
	public static int[][] arithIndex;
	public static byte[] cmpCount;
	public static byte[][] cmpA;
	public static byte[][] cmpB;
	public static byte[][] cmpC;
	public static byte[][] cmpSign;
	public static int[][] cmpIndex;
	/**
	 * Slot of the first tag-36 entry; the loader records a boss only while this is -1, so later
	 * ones are ignored.
	 */
	public static byte bossStage;
	public static byte bossTileX;
	public static byte bossTileY;
	/**
	 * Raised during the counting pass, cleared before the filling pass, then set again once a
	 * slot's first tag-48 text has been read.
	 */
	public static boolean[] bannerVisible;
	public static byte[] bannerX;
	public static byte[] bannerY;
	public static String[] displayedText;
	public static byte[] bonusCount;
	public static byte[][] bonusCol;
	public static byte[][] bonusRow;
	public static byte[] iincCount;
	public static byte[][] iincA;
	public static byte[][] iincB;
	public static byte[][] iincC;
	public static byte[][] iincD;
	/**
	 * Number of type-3 animation records stored so far, used as the index into the per-animation
	 * arrays; the loader never resets it.
	 */
	public static int stageCount;
	/**
	 * Running total of frames across all animations, used as the index into animDeltaX and
	 * animDeltaY.
	 */
	public static int frameCount;
	/**
	 * Number of animation records read after the method records.
	 */
	public static int animIndex;
	public static short[] animFrameCounts;
	/**
	 * First index in animDeltaX/animDeltaY of each animation's frames.
	 */
	public static short[] animStartIndex;
	public static byte[] animDeltaX;
	public static byte[] animDeltaY;
	public static byte[] animFlags;
	/**
	 * Set by tag-54 and tag-55 entries of a slot.
	 */
	public static short[] jumpTarget;
	public static byte stage;
	public static int tileWidth;
	public static int tileHeight;
	/**
	 * Bytes consumed from the start of L.bin; the second pass seeks back to a position derived
	 * from it.
	 */
	public static int byteOffset;
	/**
	 * Two-element pixel positions in the same 256-scaled form as levelStarts; only entry 1 is set
	 * here.
	 */
	public static int[] playerPixelX2 = {0, 0};
	public static int[] playerPixelY2 = {0, 0};
	public static byte[] playerCol = {0, 0};
	public static byte[] playerRow = {0, 0};
	public static byte playerTileX;
	public static byte playerTileY;
	public static int phaseTimer;
	/**
	 * Number of records the first loop reads.
	 */
	public static byte methodCount;

	public static InputStream resourceStream;
	/**
	 * Every read goes through this stream; it is closed and replaced during each type-4 record, so
	 * any earlier reference to it is left closed.
	 */
	public static DataInputStream altDataStream;

	/**
	 * Reads methodCount records, parsing only type 4 in the two-pass way, then reads animIndex
	 * animation records from the same stream. An IOException abandons the current record and the
	 * loop moves on to the next index.
	 */
	public static final void readMethodBodies() {
		short recordType = 0;
		short size = 0;

		for (int methodIndex = 0; methodIndex < methodCount; methodIndex++) {
			jumpTarget[methodIndex] = 0;

			try {
				// Each record starts with a 1-byte type and a 2-byte length read through
				// reverseShort, giving the 3 header bytes counted below.
				recordType = (short) altDataStream.readByte();
				size = (short) reverseShort(altDataStream.readShort());
				byteOffset += 3;
				// Only type-4 records are parsed; for any other type the loop goes straight to the
				// next index.
				if (recordType != 4) {
					continue;
				}

				// The file stores the slot and branch one-based, so a stored 1 becomes slot 0.
				short slot = (short) ((short) reverseShort(altDataStream.readShort()) - 1);
				short branch = (short) ((short) reverseShort(altDataStream.readShort()) - 1);
				byteOffset += 4;
				branchTargets[slot] = (short) branch;
				hasGroundAlarm[slot] = false;
				activeFlags[slot] = false;
				enemyCounts[slot] = 0;
				constantCount[slot] = 0;
				entityCounts[slot] = 0;
				doorCount[slot] = 0;
				arrayOpCount[slot] = 0;
				doorCount2[slot] = 0;
				hazardCount[slot] = 0;
				bonusCount[slot] = 0;
				iincCount[slot] = 0;
				// Body entries begin right after the 7 header bytes; the second pass skips to this
				// offset after reopening.
				int bodyOffset = byteOffset;

				// First pass: count the entries of each kind so the arrays can be sized
				DataInputStream stream = altDataStream;
				// Starts at 4 because the two shorts just read count toward the record length.
				int pos = 4;
				short bodyLength = size;

				// Each entry is a 1-byte tag and a 2-byte size, followed by size payload bytes.
				// Only the tag matters here, so the payload is skipped.
				while (pos < bodyLength) {
					byte tag = stream.readByte();
					size = (short) reverseShort(stream.readShort());
					// The byteOffset total from this pass is discarded, since the second pass
					// resets it to bodyOffset.
					++byteOffset;
					switch (tag) {
						case 20:
						case 21:
						case 22:
						case 23:
						case 24:
							constantCount[slot]++;
							break;
						case 25:
						case 52:
							doorCount[slot]++;
							break;
						case 26:
							arrayOpCount[slot]++;
							break;
						case 27:
						case 50:
						case 51:
							enemyCounts[slot]++;
							break;
						case 28:
							gateCount[slot]++;
							break;
						case 29:
						case 30:
						case 31:
						case 32:
						case 33:
						case 34:
						case 35:
						case 37:
						case 56:
							blockCount[slot]++;
							break;
						case 38:
							doorCount2[slot]++;
							break;
						case 39:
							bonusCount[slot]++;
							break;
						case 40:
							hazardCount[slot]++;
							break;
						case 42:
						case 43:
							waypointCount[slot]++;
							break;
						case 44:
						case 45:
							cmpCount[slot]++;
							break;
						case 46:
						case 47:
							entityCounts[slot]++;
							break;
						case 48:
							bannerVisible[slot] = true;
							break;
						case 49:
							iincCount[slot]++;
					}

					// Example: with a body length of 12 and one 5-byte entry, pos goes from 4 to
					// 12 and the loop stops.
					pos += 3 + size;
					stream.skipBytes(size);
					byteOffset += size;
				}

				// Stage 6, slot 11 always gets room for three entities and one block, and the
				// setup after the second pass relies on these sizes. Its data must not hold more
				// entries than that, or the filling pass runs past these arrays.
				if (stage == 6 && slot == 11) {
					entityCounts[slot] = 3;
					blockCount[slot] = 1;
				}

				// Sizes each per-slot array from the counts. A count of zero gives an empty array,
				// not null.
				enemyCols[slot] = new byte[enemyCounts[slot]];
				enemyRows[slot] = new byte[enemyCounts[slot]];
				doorKeys[slot] = new byte[enemyCounts[slot]];
				levelHints[slot] = new byte[enemyCounts[slot]];
				levelStarts[slot] = new int[enemyCounts[slot]];
				levelEnds[slot] = new int[enemyCounts[slot]];
				constByte4[slot] = new byte[constantCount[slot]];
				actionParams[slot] = new byte[constantCount[slot]];
				constByte3[slot] = new byte[constantCount[slot]];
				actionTypes[slot] = new byte[constantCount[slot]];
				actionActive[slot] = new boolean[constantCount[slot]];
				constIsKnown[slot] = new boolean[constantCount[slot]];
				constByte1[slot] = new byte[constantCount[slot]];
				constByte2[slot] = new byte[constantCount[slot]];
				entityMode[slot] = new byte[entityCounts[slot]];
				entityBlocked[slot] = new boolean[entityCounts[slot]];
				entityKind[slot] = new byte[entityCounts[slot]];
				entityCol[slot] = new byte[entityCounts[slot]];
				entityRow[slot] = new byte[entityCounts[slot]];
				entityTypeIndex[slot] = new byte[entityCounts[slot]];
				entityFlipped[slot] = new short[entityCounts[slot]];
				doorX[slot] = new byte[doorCount[slot]];
				doorY[slot] = new byte[doorCount[slot]];
				doorColors[slot] = new byte[doorCount[slot]];
				arrayA[slot] = new byte[arrayOpCount[slot]];
				arrayB[slot] = new byte[arrayOpCount[slot]];
				arrayC[slot] = new byte[arrayOpCount[slot]];
				hazardX[slot] = new byte[hazardCount[slot]];
				hazardY[slot] = new byte[hazardCount[slot]];
				doorCol[slot] = new byte[doorCount2[slot]];
				doorRow[slot] = new byte[doorCount2[slot]];
				gateCol[slot] = new byte[gateCount[slot]];
				gateRow[slot] = new byte[gateCount[slot]];
				blockX[slot] = new byte[blockCount[slot]];
				blockY[slot] = new byte[blockCount[slot]];
				blockActive[slot] = new boolean[blockCount[slot]];
				itemDone[slot] = new boolean[blockCount[slot]];
				blockTypes[slot] = new byte[blockCount[slot]];
				arithA[slot] = new byte[waypointCount[slot]];
				arithB[slot] = new byte[waypointCount[slot]];
				arithC[slot] = new byte[waypointCount[slot]];
				arithIndex[slot] = new int[waypointCount[slot]];
				arithSign[slot] = new byte[waypointCount[slot]];
				cmpA[slot] = new byte[cmpCount[slot]];
				cmpB[slot] = new byte[cmpCount[slot]];
				cmpC[slot] = new byte[cmpCount[slot]];
				cmpIndex[slot] = new int[cmpCount[slot]];
				cmpSign[slot] = new byte[cmpCount[slot]];
				bonusCol[slot] = new byte[bonusCount[slot]];
				bonusRow[slot] = new byte[bonusCount[slot]];
				iincA[slot] = new byte[iincCount[slot]];
				iincB[slot] = new byte[iincCount[slot]];
				iincC[slot] = new byte[iincCount[slot]];
				iincD[slot] = new byte[iincCount[slot]];
				// Zeroed so the second pass can use the counts as write cursors; after that pass
				// they return to the same totals.
				enemyCounts[slot] = 0;
				constantCount[slot] = 0;
				entityCounts[slot] = 0;
				arrayOpCount[slot] = 0;
				doorCount[slot] = 0;
				hazardCount[slot] = 0;
				doorCount2[slot] = 0;
				gateCount[slot] = 0;
				blockCount[slot] = 0;
				waypointCount[slot] = 0;
				cmpCount[slot] = 0;
				bannerVisible[slot] = false;
				bonusCount[slot] = 0;
				iincCount[slot] = 0;

				// Reopen the resource and seek back to the body start for the second pass
				altDataStream.close();
				Game.textBuffer.setLength(0);
				Game.textBuffer.append("/").append("L.bin");

				try {
					Class threadClass = Class.forName("java.lang.Thread");
					// The leading slash makes the name resolve from the classpath root, not
					// relative to the Thread class's package.
					resourceStream = threadClass.getResourceAsStream(Game.textBuffer.toString());
				} catch (ClassNotFoundException e) {
				}

				altDataStream = new DataInputStream(resourceStream);
				altDataStream.skipBytes(bodyOffset);
				byteOffset = bodyOffset;
				stream = altDataStream;

				// Second pass: fill the arrays
				for (int readPos = 4; readPos < bodyLength; readPos += 3 + size) {
					byte tag = stream.readByte();
					size = (short) reverseShort(stream.readShort());
					// Each case adds its own payload length to byteOffset, so the total tracks
					// exactly what was read.
					byteOffset += 3;
					switch (tag) {
						case 20:
						case 21:
						case 22:
						case 23:
						case 24:
							// Five payload bytes, stored in the order constByte1–4, then
							// actionParams.
							constByte1[slot][constantCount[slot]] = (byte) stream.readByte();
							constByte2[slot][constantCount[slot]] = (byte) stream.readByte();
							constByte3[slot][constantCount[slot]] = (byte) stream.readByte();
							constByte4[slot][constantCount[slot]] = (byte) stream.readByte();
							actionParams[slot][constantCount[slot]] = (byte) stream.readByte();
							actionActive[slot][constantCount[slot]] = false;
							constIsKnown[slot][constantCount[slot]] = false;
							if (tag == 21) {
								actionTypes[slot][constantCount[slot]] = 1;
							} else if (tag == 22) {
								actionTypes[slot][constantCount[slot]] = 2;
							} else if (tag == 23) {
								actionTypes[slot][constantCount[slot]] = 3;
							} else if (tag == 24) {
								actionTypes[slot][constantCount[slot]] = 4;
							} else {
								actionTypes[slot][constantCount[slot]] = 0;
							}

							// Only tag 20 starts an entry as active and known.
							if (tag == 20) {
								actionActive[slot][constantCount[slot]] = true;
								constIsKnown[slot][constantCount[slot]] = true;
							}

							constantCount[slot]++;
							byteOffset += 5;
							break;
						case 25:
							doorX[slot][doorCount[slot]] = (byte) stream.readByte();
							doorY[slot][doorCount[slot]] = (byte) stream.readByte();
							doorColors[slot][doorCount[slot]] = 0;
							doorCount[slot]++;
							byteOffset += 2;
							break;
						case 26:
							arrayA[slot][arrayOpCount[slot]] = (byte) stream.readByte();
							arrayB[slot][arrayOpCount[slot]] = (byte) stream.readByte();
							arrayC[slot][arrayOpCount[slot]] = (byte) stream.readByte();
							// Stored one lower than in the file; a stored 3 becomes 2.
							arrayC[slot][arrayOpCount[slot]]--;
							arrayOpCount[slot]++;
							byteOffset += 3;
							break;
						case 27:
							byte col = (byte) stream.readByte();
							byte row = (byte) stream.readByte();
							enemyCols[slot][enemyCounts[slot]] = (byte) col;
							enemyRows[slot][enemyCounts[slot]] = (byte) row;
							// << binds looser than + and *, so the whole sum is shifted. With
							// tileWidth 16 and col 3: 3*16+8 = 56, and 56<<8 = 14336.
							levelStarts[slot][enemyCounts[slot]] = col * tileWidth + tileWidth / 2 << 8;
							levelEnds[slot][enemyCounts[slot]] = row * tileHeight + tileHeight / 2 << 8;
							levelHints[slot][enemyCounts[slot]] = 0;
							doorKeys[slot][enemyCounts[slot]] = 0;
							enemyCounts[slot]++;
							byteOffset += 2;
							break;
						case 28:
							col = (byte) stream.readByte();
							row = (byte) stream.readByte();
							gateCol[slot][gateCount[slot]] = (byte) col;
							gateRow[slot][gateCount[slot]] = (byte) row;
							gateCount[slot]++;
							byteOffset += 2;
							break;
						case 29:
						case 30:
						case 31:
						case 32:
						case 33:
						case 34:
						case 35:
						case 37:
						case 56:
							blockX[slot][blockCount[slot]] = (byte) stream.readByte();
							blockY[slot][blockCount[slot]] = (byte) stream.readByte();
							itemDone[slot][blockCount[slot]] = false;
							// Tags 30 and 31 start inactive; every other block tag starts active.
							if (tag != 29
								&& tag != 37
								&& tag != 32
								&& tag != 33
								&& tag != 35
								&& tag != 34
								&& tag != 56) {
								blockActive[slot][blockCount[slot]] = false;
							} else {
								blockActive[slot][blockCount[slot]] = true;
							}

							if (tag == 29) {
								blockTypes[slot][blockCount[slot]] = 0;
							}

							if (tag == 37) {
								blockTypes[slot][blockCount[slot]] = 1;
							}

							if (tag == 30) {
								blockTypes[slot][blockCount[slot]] = 2;
							}

							if (tag == 31) {
								blockTypes[slot][blockCount[slot]] = 3;
							}

							if (tag == 32) {
								blockTypes[slot][blockCount[slot]] = 4;
							}

							if (tag == 33) {
								blockTypes[slot][blockCount[slot]] = 5;
							}

							if (tag == 34) {
								blockTypes[slot][blockCount[slot]] = 6;
							}

							if (tag == 35) {
								blockTypes[slot][blockCount[slot]] = 7;
							}

							if (tag == 56) {
								blockTypes[slot][blockCount[slot]] = 8;
							}

							blockCount[slot]++;
							byteOffset += 2;
							break;
						case 36:
							// Only the first tag-36 entry is kept. Later ones still have their two
							// bytes skipped so the stream stays aligned.
							if (bossStage == -1) {
								bossStage = (byte) slot;
								bossTileX = (byte) stream.readByte();
								bossTileY = (byte) stream.readByte();
							} else {
								// The data of later tag-36 entries is consumed without being
								// stored.
								stream.skipBytes(2);
							}

							byteOffset += 2;
							break;
						case 38:
						case 40:
							col = (byte) stream.readByte();
							row = (byte) stream.readByte();
							// Tags 38 and 40 both carry column and row; the tag alone decides
							// which array pair receives them.
							if (tag == 40) {
								hazardX[slot][hazardCount[slot]] = (byte) col;
								hazardY[slot][hazardCount[slot]] = (byte) row;
								hazardCount[slot]++;
							} else {
								doorCol[slot][doorCount2[slot]] = (byte) col;
								doorRow[slot][doorCount2[slot]] = (byte) row;
								doorCount2[slot]++;
							}

							byteOffset += 2;
							break;
						case 39:
							bonusCol[slot][bonusCount[slot]] = (byte) stream.readByte();
							bonusRow[slot][bonusCount[slot]] = (byte) stream.readByte();
							bonusCount[slot]++;
							byteOffset += 2;
							break;
						case 41:
							// Tag 41 carries two bytes that are read past and not stored.
							stream.skipBytes(2);
							byteOffset += 2;
							break;
						case 42:
						case 43:
							arithA[slot][waypointCount[slot]] = (byte) stream.readByte();
							arithB[slot][waypointCount[slot]] = (byte) stream.readByte();
							// The index is the third byte and C the fourth, whatever the array
							// names suggest; the same order holds for the cmp entries.
							arithIndex[slot][waypointCount[slot]] = stream.readByte();
							arithC[slot][waypointCount[slot]] = (byte) stream.readByte();
							if (tag == 42) {
								arithSign[slot][waypointCount[slot]] = 1;
							} else {
								arithSign[slot][waypointCount[slot]] = -1;
							}

							waypointCount[slot]++;
							byteOffset += 4;
							break;
						case 44:
						case 45:
							cmpA[slot][cmpCount[slot]] = (byte) stream.readByte();
							cmpB[slot][cmpCount[slot]] = (byte) stream.readByte();
							cmpIndex[slot][cmpCount[slot]] = stream.readByte();
							cmpC[slot][cmpCount[slot]] = (byte) stream.readByte();
							if (tag == 44) {
								cmpSign[slot][cmpCount[slot]] = 1;
							} else {
								cmpSign[slot][cmpCount[slot]] = -1;
							}

							cmpCount[slot]++;
							byteOffset += 4;
							break;
						case 46:
						case 47:
							entityKind[slot][entityCounts[slot]] = (byte) stream.readByte();
							entityCol[slot][entityCounts[slot]] = (byte) stream.readByte();
							entityRow[slot][entityCounts[slot]] = (byte) stream.readByte();
							// Stored one lower than in the file.
							entityTypeIndex[slot][entityCounts[slot]] = (byte) (stream.readByte() - 1);
							entityMode[slot][entityCounts[slot]] = 0;
							if (tag == 46) {
								entityBlocked[slot][entityCounts[slot]] = true;
							} else {
								entityBlocked[slot][entityCounts[slot]] = false;
							}

							entityCounts[slot]++;
							byteOffset += 4;
							break;
						case 48:
							// Only a slot's first tag-48 entry is kept. Later ones are consumed
							// without being stored, so the stream stays on the next entry.
							if (!bannerVisible[slot]) {
								bannerVisible[slot] = true;
								bannerX[slot] = (byte) stream.readByte();
								bannerY[slot] = (byte) stream.readByte();
								displayedText[slot] = new String();

								byte character = 0;

								Game.textBuffer.setLength(0);

								// Zero-terminated banner text
								while ((character = (byte) stream.readByte()) != 0) {
									Game.textBuffer.append((char) character);
									++byteOffset;
								}

								// One byte for the terminator and two for the x and y bytes read
								// above.
								++byteOffset;
								byteOffset += 2;
								displayedText[slot] = Game.textBuffer.toString();
								// levelNames2 receives the same text as displayedText.
								levelNames2[slot] = new String();
								levelNames2[slot] = Game.textBuffer.toString();
							} else {
								stream.skipBytes(2);
								byteOffset += 2;

								while (stream.readByte() != 0) {
									++byteOffset;
								}

								++byteOffset;
							}
							break;
						case 49:
							iincA[slot][iincCount[slot]] = (byte) stream.readByte();
							iincB[slot][iincCount[slot]] = (byte) stream.readByte();
							iincC[slot][iincCount[slot]] = (byte) stream.readByte();
							iincD[slot][iincCount[slot]] = (byte) stream.readByte();
							iincCount[slot]++;
							byteOffset += 4;
							break;
						case 50:
							col = (byte) stream.readByte();
							row = (byte) stream.readByte();
							enemyCols[slot][enemyCounts[slot]] = (byte) col;
							enemyRows[slot][enemyCounts[slot]] = (byte) row;
							levelStarts[slot][enemyCounts[slot]] = col * tileWidth + tileWidth / 2 << 8;
							levelEnds[slot][enemyCounts[slot]] = row * tileHeight + tileHeight / 2 << 8;
							levelHints[slot][enemyCounts[slot]] = (byte) stream.readByte();
							doorKeys[slot][enemyCounts[slot]] = (byte) stream.readByte();
							enemyCounts[slot]++;
							byteOffset += 4;
							break;
						case 51:
							col = (byte) stream.readByte();
							row = (byte) stream.readByte();
							enemyCols[slot][enemyCounts[slot]] = (byte) col;
							enemyRows[slot][enemyCounts[slot]] = (byte) row;
							levelStarts[slot][enemyCounts[slot]] = col * tileWidth + tileWidth / 2 << 8;
							levelEnds[slot][enemyCounts[slot]] = row * tileHeight + tileHeight / 2 << 8;
							levelHints[slot][enemyCounts[slot]] = 0;
							doorKeys[slot][enemyCounts[slot]] = (byte) stream.readByte();
							enemyCounts[slot]++;
							byteOffset += 3;
							break;
						case 52:
							doorX[slot][doorCount[slot]] = (byte) stream.readByte();
							doorY[slot][doorCount[slot]] = (byte) stream.readByte();
							doorColors[slot][doorCount[slot]] = (byte) stream.readByte();
							doorCount[slot]++;
							byteOffset += 3;
							break;
						case 54:
							// Tag 54 sets the slot's jump target and marks a one-based action
							// index as type 5. A stored index of 1 marks entry 0.
							jumpTarget[slot] = (short) reverseShort(stream.readShort());
							byte actionIndex = (byte) stream.readByte();
							// If the referenced action entry comes later in the body, its own tag
							// overwrites this 5.
							actionTypes[slot][actionIndex - 1] = 5;
							byteOffset += 3;
							break;
						case 55:
							jumpTarget[slot] = (short) reverseShort(stream.readShort());
							byteOffset += 2;
							break;
						default:
							// Unknown tags are skipped by their declared size.
							stream.skipBytes(size);
							byteOffset += size;
					}
				}

				// Final setup for stage 6, slot 11: three entities, of which entities 1 and 2 get
				// mode 5. The player tile is taken from entity 0, and the one block is made
				// inactive.
				if (stage == 6 && slot == 11) {
					entityCounts[slot] = 3;
					entityMode[slot][1] = 5;
					entityMode[slot][2] = 5;
					phaseTimer = 0;
					playerTileX = (byte) entityCol[slot][0];
					playerTileY = (byte) entityRow[slot][0];
					playerCol[1] = 5;
					playerRow[1] = 2;
					// Example with tileWidth 16: 5*16+8 = 88, and 88<<8 = 22528.
					playerPixelX2[1] = playerCol[1] * tileWidth + tileWidth / 2 << 8;
					playerPixelY2[1] = playerRow[1] * tileHeight + tileHeight / 2 << 8;
					blockCount[slot] = 1;
					blockActive[slot][0] = false;
				}
			} catch (IOException e) {
			}
		}

		// Animation records follow the method records in the same stream. Only type 3 is stored;
		// stageCount and frameCount keep counting from their current values.
		for (int animRecord = 0; animRecord < animIndex; animRecord++) {
			DataInputStream stream = altDataStream;

			try {
				short animType = (short) altDataStream.readByte();
				short animLength = (short) reverseShort(altDataStream.readShort());
				byteOffset += 3;
				if (animType != 3) {
					stream.skipBytes(animLength);
					byteOffset += animLength;
				} else {
					byte flags = stream.readByte();
					// Low bits hold the value plus one, bit 0x40 is kept as a flag
					animFlags[stageCount] = (byte) ((flags & ~0x40) - 1);
					animFlags[stageCount] |= flags & 0x40;
					animStartIndex[stageCount] = (short) frameCount;
					// One flag byte comes before two bytes per frame, so a length of 7 gives 3
					// frames.
					animFrameCounts[stageCount] = (short) ((animLength - 1) / 2);

					for (int frame = 0; frame < animFrameCounts[stageCount]; frame++) {
						animDeltaX[frameCount] = (byte) stream.readByte();
						animDeltaY[frameCount] = (byte) stream.readByte();
						frameCount++;
					}

					stageCount++;
				}
			} catch (IOException e) {
			}
		}
	}

}
