/*
 * Pulls GPS records out of an MP4 file's udat box: getFromVideoEnd reads the box bytes, keeps only
 * the tail from the last udatMarker onward, and hands it to parseGpsInfos. That tail is split at
 * each separator pair, and each piece that passes isGpsRecord is decoded into times, a position
 * from parseLatLng and a speed, then turned into a GpsInfo. The file is opened and closed within
 * the one call, and no state is shared between calls.
 */
package com.alrivel.fnmp4parser.parser;

import android.util.Log;

import media.mp4.file.Mp4File;

import com.coremedia.iso.boxes.Box;
import com.googlecode.mp4parser.util.Path;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class FNiCatchParser {
	private final static String tag = FNiCatchParser.class.getSimpleName();
	/**
	 * Four-byte tag searched for from the end of the box, so its last occurrence wins.
	 */
	private final static byte[] udatMarker = new byte[] {0x75, 0x64, 0x61, 0x74};
	/**
	 * Two-byte delimiter placed before each record in the udat tail.
	 */
	private final static byte[] separator = new byte[] {(byte) 0xfe, (byte) 0xfe};

	/**
	 * obtain udat of each frame from last of mp4 frame.
	 * @param file mp4 file to read
	 * @return ArrayList of GpsInfo objects
	 */
	public ArrayList<GpsInfo> getFromVideoEnd(final File file) {
		ArrayList<GpsInfo> gpsInfos = null;
		Mp4File container = null;
		try {
			container = new Mp4File(file.getAbsolutePath());
			Box parseBox = Path.getPath(container, "udat");
			if (parseBox == null || parseBox.getSize() <= 0) {
				return null;
			}
			// Rejects a box whose offset or size would run past the file's end; subtracting from
			// file.length() avoids overflowing offset + size.
			if (parseBox.getOffset() < 0 || parseBox.getSize() > file.length() - parseBox.getOffset()) {
				return null;
			}
			byte[] udatBytes = new byte[(int) parseBox.getSize()];
			container.getByteBuffer(parseBox.getOffset(), udatBytes.length).get(udatBytes);
			int udatPosition = -1;
			// Scans backwards and matches the marker by its last byte first; i stops at 3 so i - 3
			// stays in range.
			for (int i = udatBytes.length - 1; i >= 3; i--) {
				if (udatBytes[i] == udatMarker[3] && udatBytes[i - 1] == udatMarker[2] && udatBytes[i - 2] == udatMarker[1] && udatBytes[i - 3] == udatMarker[0]) {
					udatPosition = i - 3;
					break;
				}
			}
			Log.d(tag, "udatPosition = " + udatPosition);
			if (udatPosition > -1) {
				// The copy starts at the marker itself, which is why parseGpsInfos begins at index
				// 4.
				byte[] dest = new byte[udatBytes.length - udatPosition];
				System.arraycopy(udatBytes, udatPosition, dest, 0, dest.length);
				gpsInfos = parseGpsInfos(dest);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success, early return and failure alike, so the file handle is always
			// released.
			if (container != null) {
				try {
					container.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return gpsInfos;
	}

	private ArrayList<GpsInfo> parseGpsInfos(final byte[] udat) {
		ArrayList<GpsInfo> gpsInfos = new ArrayList<>();
		// Skips the four marker bytes copied at the head of the array.
		int startIndex = 4;
		while (startIndex < udat.length && startIndex > -1) {
			int separatorPrefix = indexOfSeparator(udat, startIndex);
			// The next record's separator marks this record's end; if none is found, the record
			// runs to the end of the array.
			int separatorSuffix = indexOfSeparator(udat, separatorPrefix + 2);
			if (separatorPrefix == -1) {
				break;
			}
			// Example: separators at 10 and 70 give a record of 70 - 10 - 2 = 58 bytes, starting
			// at index 12.
			int length = separatorSuffix == -1 ? udat.length - separatorPrefix - 2 : separatorSuffix - separatorPrefix - 2;
			byte[] sub = new byte[length];
			System.arraycopy(udat, separatorPrefix + 2, sub, 0, sub.length);
			// The closing separator becomes the next search start and so the next record's opening
			// separator; -1 ends the loop after this record.
			startIndex = separatorSuffix;
			if (!isGpsRecord(sub)) {
				continue;
			}

			String rtcTime;
			String gpsTime;
			try {
				StringBuilder sb = new StringBuilder();
				// Bytes 0–13 are the RTC time and bytes 15–28 the GPS time, each decoded one byte
				// at a time.
				for (int i = 0; i < 14; i++) {
					sb.append(new String(new byte[] {sub[i]}, "UTF-8"));
				}
				rtcTime = sb.toString();
				sb = new StringBuilder();
				for (int i = 15; i < 29; i++) {
					sb.append(new String(new byte[] { sub[i] }, "UTF-8"));
				}
				gpsTime = sb.toString();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				continue;
			}

			// Bytes 30–48 hold the 19-byte position field.
			byte[] geoInfo = new byte[19];
			System.arraycopy(sub, 30, geoInfo, 0, geoInfo.length);
			LatLng latLng = parseLatLng(geoInfo);
			if (latLng == null) {
				continue;
			}

			double latitude = latLng.latitude;
			double longitude = latLng.longitude;

			int speed;
			StringBuilder sb = new StringBuilder();
			// Bytes 50–52 must be three decimal digits; otherwise the record is dropped.
			for (int i = 50; i < 53; i++) {
				sb.append(new String(new byte[] {sub[i]}));
			}
			String sspeed = sb.toString();
			try {
				speed = Integer.parseInt(sspeed);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				continue;
			}

			gpsInfos.add(new GpsInfo(rtcTime, gpsTime, latitude, longitude, speed));
		}
		return gpsInfos;
	}

	/**
	 * Returns the index of the first separator pair at or after index, or -1. The last byte is
	 * never a pair start.
	 */
	private int indexOfSeparator(final byte[] data, final int index) {
		if (index >= data.length) {
			return -1;
		}
		for (int i = index; i < data.length - 1; i++) {
			if (data[i] == separator[0] && data[i + 1] == separator[1]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Requires at least 53 bytes plus fixed byte values at 14, 29 and 49 between the fields, so
	 * the fixed reads below stay in bounds.
	 */
	private boolean isGpsRecord(final byte[] sub) {
		if (sub.length < 53) {
			return false;
		}
		if (sub[14] != 0x0c) {
			return false;
		}
		if (sub[29] != 0x03) {
			return false;
		}
		if (sub[49] != 0x2c) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null on any parse failure, and the caller then skips the record.
	 */
	private LatLng parseLatLng(final byte[] geoInfo) {
		LatLng ll = null;
		try {
			String directionN_S = new String(new byte[] {geoInfo[0]}, "UTF-8");
			String sLatInt = new String(new byte[] {geoInfo[1], geoInfo[2]});
			// The six digits become "0.dddddd", a fraction of minutes; the integer degree part is
			// two digits for latitude and three for longitude.
			String sLatDeci = new String(new byte[] {(byte) 0x30, (byte) 0x2e, geoInfo[3], geoInfo[4], geoInfo[5], geoInfo[6], geoInfo[7], geoInfo[8]});
			String directionE_W = new String(new byte[] {geoInfo[9]}, "UTF-8");
			String sLngInt = new String(new byte[] {geoInfo[10], geoInfo[11], geoInfo[12]});
			String sLngDeci = new String(new byte[] {(byte) 0x30, (byte) 0x2e, geoInfo[13], geoInfo[14], geoInfo[15], geoInfo[16], geoInfo[17], geoInfo[18]});
			double dLatInt = Double.parseDouble(sLatInt);
			// Example: degrees "25" and digits "305000" give 25 + 0.305 / 0.6 ≈ 25.5083.
			double dLatDeci = Double.parseDouble(sLatDeci) / 0.6f;
			double latitude = dLatInt + dLatDeci;
			double dLngInt = Double.parseDouble(sLngInt);
			double dLngDeci = Double.parseDouble(sLngDeci) / 0.6f;
			double longitude = dLngInt + dLngDeci;

			// An 'S' or 'W' direction byte, in either case, makes the value negative.
			if (directionN_S.toLowerCase().equals("s")) {
				latitude *= -1;
			}
			if (directionE_W.toLowerCase().equals("w")) {
				longitude *= -1;
			}
			ll = new LatLng(latitude, longitude);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ll;
	}

	class LatLng {
		double latitude;
		double longitude;
		LatLng(final double latitude, final double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	/**
	 * class used for storing GPSInfo data
	 */
	public class GpsInfo {
		public String rtcTime;
		public String gpsTime;
		public double latitude;
		public double longitude;
		public int speed;

		public GpsInfo(final String rtcTime, final String gpsTime, final double latitude, final double longitude, final int speed) {
			this.rtcTime = rtcTime;
			this.gpsTime = gpsTime;
			this.latitude = latitude;
			this.longitude = longitude;
			this.speed = speed;
		}

		@Override
		public String toString() {
			return "rtcTime = " + rtcTime + ", gpsTime = " + gpsTime + ", latitude = " + latitude + ", longitude = " + longitude + ", speed = " + speed;
		}
	}
}
