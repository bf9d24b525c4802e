package com.alrivel.fnmp4parser.parser;

import media.mp4.file.Mp4File;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.TrackBox;
import com.alrivel.fnmp4parser.utils.ByteUtils;
import com.googlecode.mp4parser.util.Path;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class FNMP4Parser {

	private Mp4File container;
	private long dataSourceLength;

	/**
	 * Subtracting instead of adding keeps a large offset plus length from overflowing, since both
	 * sides are already known to be non-negative.
	 */
	private boolean isInDataSource(final long offset, final long length) {
		return offset >= 0 && length >= 0 && length <= dataSourceLength - offset;
	}

	/**
	 * Method used to get data location from box header and store them into byte arrays. This method only accept maximum of 2GB data.
	 * @param path data location in mp4 box path
	 * @return return arrays of data which keep in a ArrayList object
	 */
	public ArrayList<byte[]> getBox(final String path) {
		return getBox(path, 0);
	}

	/**
	 * Method used to get data location from box header and store them into byte arrays. This method only accept maximum of 2GB data.
	 * @param path data location in mp4 box path
	 * @param startIndex offset inside the box where the address/length table starts
	 * @return return arrays of data which keep in a ArrayList object
	 */
	public ArrayList<byte[]> getBox(final String path, final int startIndex) {
		if (container == null) {
			return null;
		}
		ArrayList<byte[]> arrays = new ArrayList<>();
		try {
			Box parseBox = Path.getPath(container, path);
			if (parseBox != null && parseBox.getSize() > 0) {
				if (!isInDataSource(parseBox.getOffset(), parseBox.getSize())) {
					return null;
				}
				// Each table entry is 8 bytes: a 4-byte big-endian address, then a 4-byte
				// big-endian length. For example, a 40-byte box with startIndex 8 gives 4 entries,
				// and any remainder under 8 bytes is ignored.
				int dataNum = ((int) parseBox.getSize() - startIndex) / 8;
				long[] offset = new long[dataNum];
				long[] dataLength = new long[dataNum];
				for(int i = 0, j = 1; i < ((int) parseBox.getSize() - startIndex)/8; i++, j++){
					byte[] bytes_dataAddr = new byte[4];
					byte[] bytes_dataLength = new byte[4];
					container.getByteBuffer(parseBox.getOffset()+startIndex+(i*8), 4).get(bytes_dataAddr, 0, 4);
					// With j always equal to i + 1, (i + j) * 4 is i * 8 + 4, the length word
					// right after the address. For example, entry 0 reads +0 and +4, and entry 1
					// reads +8 and +12.
					container.getByteBuffer(parseBox.getOffset()+startIndex+((i+j)*4), 4).get(bytes_dataLength, 0, 4);

					String s_dataAddr = Integer.toHexString(ByteUtils.bytesToInt(bytes_dataAddr, 0, 4, ByteOrder.BIG_ENDIAN));
					String s_dataLength = Integer.toHexString(ByteUtils.bytesToInt(bytes_dataLength, 0, 4, ByteOrder.BIG_ENDIAN));
					// A word with its top bit set becomes eight hex digits that Integer.valueOf
					// cannot parse. That exception ends in the catch block and the method returns
					// null.
					Integer pos_dec = Integer.valueOf(s_dataAddr, 16);
					Integer length_dec = Integer.valueOf(s_dataLength, 16);
					offset[i] = Long.parseLong(pos_dec.toString());
					dataLength[i] = Long.parseLong(length_dec.toString());

				}
				// Any entry outside the file makes the whole result null rather than a partial
				// list.
				for(int i = 0; i < offset.length; i++) {
					if (!isInDataSource(offset[i], dataLength[i])) {
						return null;
					}
					// The cast is bounded by isInDataSource, so a single read is at most the file
					// length.
					byte[] bytes = new byte[(int) dataLength[i]];
					container.getByteBuffer(offset[i], dataLength[i]).get(bytes, 0, (int) dataLength[i]);
					arrays.add(bytes);
				}
				return arrays;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
		}
		return null;
	}

	public ArrayList<byte[]> getFromAudioEnd() {
		return getFromAudioEnd(0, 0, null);
	}

	/**
	 * Method used to get the end part of audio in each chunk.
	 * @param startIndex offset added to each audio chunk position
	 * @param length length of data, or 0 to read up to the next video chunk
	 * @param checkText a String indicating what String would be had in first chunk
	 * @return return arrays of data which keep in a ArrayList object
	 */
	public ArrayList<byte[]> getFromAudioEnd(final int startIndex, final int length, final String checkText) {
		if (container == null) {
			return null;
		}
		ArrayList<byte[]> arrays = new ArrayList<>();
		boolean isAdd = true;
		try {
			List<Box> trackes = Path.getPaths(container, "/moov/trak");
			TrackBox vtrak = null;
			TrackBox strak = null;
			// If several tracks share a handler type, the last one wins. A file with no video or
			// no sound track fails at the next lines, is caught, and returns null.
			for (int i = 0; i < trackes.size(); i++) {
				if (((TrackBox) trackes.get(i)).getMediaBox().getHandlerBox().getHandlerType().equals("vide")) {
					vtrak = (TrackBox) trackes.get(i);
				}
				if (((TrackBox) trackes.get(i)).getMediaBox().getHandlerBox().getHandlerType().equals("soun")) {
					strak = (TrackBox) trackes.get(i);
				}
			}

			ChunkOffsetBox vco = vtrak.getSampleTableBox().getChunkOffsetBox();
			SampleSizeBox vsize = vtrak.getSampleTableBox().getSampleSizeBox();
			long[] vchunkOffsetPos = vco.getChunkOffsets();
			long[] vsamplesize = vsize.getSampleSizes();

			ChunkOffsetBox sco = strak.getSampleTableBox().getChunkOffsetBox();
			SampleSizeBox ssize = strak.getSampleTableBox().getSampleSizeBox();
			long[] schunkOffsetPos = sco.getChunkOffsets();
			long[] ssamplesize = ssize.getSampleSizes();

			// An audio chunk ends at the first video chunk, in table order, whose offset is
			// larger. Audio chunks with no such video chunk are skipped.
			for (int i = 0; i < schunkOffsetPos.length; i++) {
				for (int j = 0; j < vchunkOffsetPos.length; j++) {
					if (vchunkOffsetPos[j] > schunkOffsetPos[i]) {
						int data_length;
						if (length == 0) {
							// startIndex shifts only the start, not this length. For example,
							// audio at 1000, video at 1500 and startIndex 16 read 500 bytes from
							// 1016.
							data_length = (int) (vchunkOffsetPos[j] - schunkOffsetPos[i]);
						} else {
							data_length = length;
						}
						if (!isInDataSource(schunkOffsetPos[i] + startIndex, data_length)) {
							return null;
						}
						byte[] temp = new byte[data_length];
						container.getByteBuffer(schunkOffsetPos[i] + startIndex, temp.length).get(temp, 0, temp.length);
						// Only the first audio chunk is checked, decoded with the default charset.
						// If it lacks checkText, an empty list is returned; otherwise isAdd stays
						// true for every later chunk.
						if (i == 0 && checkText != null) {
							String check = new String(temp, 0, temp.length);
							if (check.contains(checkText)) {
								isAdd = true;
							} else {
								isAdd = false;
							}
						}
						if (isAdd) {
							arrays.add(temp);
						} else {
							return arrays;
						}
						break;
					}
				}
			}
			return arrays;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
		}
		return null;
	}

	/**
	 * Method used to get the end part of audio in each chunk.
	 * @param string_startwith a String indicating what String would be had in first chunk
	 * @return return arrays of data which keep in a ArrayList object
	 */
	public ArrayList<byte[]> getFromAudioEnd(final String string_startwith) {
		return getFromAudioEnd(0, 0, string_startwith);
	}

	/**
	 * Method  used to get data for text track type if such track is exist in mp4 file.
	 * @return return arrays of data located from multi text track in mp4 tracks
	 */
	public ArrayList<ArrayList<byte[]>> getText() {
		if (container == null) {
			return null;
		}
		ArrayList<TrackBox> tracks = new ArrayList<>();
		ArrayList<long[]> chunkoffsets = new ArrayList<>();
		ArrayList<long[]> samplingSize = new ArrayList<>();
		ArrayList<ArrayList<byte[]>> textdata = new ArrayList<>();
		try {
			List<Box> trak = Path.getPaths(container, "/moov/trak");
			for(int i = 0; i < trak.size(); i++) {
				if (((TrackBox) trak.get(i)).getMediaBox().getHandlerBox().getHandlerType().equals("text")) {
					tracks.add((TrackBox) trak.get(i));
				}
			}

			for (int i = 0; i < tracks.size(); i++){
				ChunkOffsetBox co = tracks.get(i).getSampleTableBox().getChunkOffsetBox();
				SampleSizeBox size = tracks.get(i).getSampleTableBox().getSampleSizeBox();
				chunkoffsets.add(co.getChunkOffsets());
				samplingSize.add(size.getSampleSizes());
			}

			for (int i = 0; i < tracks.size(); i++) {
				ArrayList<byte[]> buf = new ArrayList<>();
				for (int j = 0; j < chunkoffsets.get(i).length; j++) {
					// Chunk j is read with the size of sample j. More chunk offsets than sample
					// sizes, or any read outside the file, gives null for all tracks.
					if (j >= samplingSize.get(i).length || !isInDataSource(chunkoffsets.get(i)[j], samplingSize.get(i)[j])) {
						return null;
					}
					byte[] temp = new byte[(int) samplingSize.get(i)[j]];
					container.getByteBuffer(chunkoffsets.get(i)[j], samplingSize.get(i)[j]).get(temp, 0, (int) samplingSize.get(i)[j]);
					buf.add(temp);
				}
				textdata.add(buf);
			}
			return textdata;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setDataSource(final File file) {
		// A null or missing file, or a failed open, leaves any earlier container and length in
		// place. The length is only set after the container opens.
		if (file != null && file.exists()) {
			try {
				container = new Mp4File(file.getAbsolutePath());
				dataSourceLength = file.length();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
