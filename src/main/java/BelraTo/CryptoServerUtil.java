/*
 * Collects static byte helpers used by the command code: big-endian packing and unpacking of 2-,
 * 3- and 4-byte integers, joining, slicing and stripping arrays, and hex dumps. It also has two
 * instance methods that read classpath resources. loadLibrary looks up a native library for the
 * running OS and architecture through a properties map, copies it from the jar to a temp file,
 * loads it and then removes the temp copy. getErrorList fills a Properties object from an
 * error-list resource.
 */
package BelraTo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Properties;

@SuppressWarnings("restriction")
public class CryptoServerUtil {

	private final static String       ERR_FILE = "/errlist.txt";
	private final static String       MAP_FILE = "/res/csa_native_arch.map";
	/**
	 * Build suffixes tried in order after the mapped directory name: release first, then debug,
	 * then none.
	 */
	private final static String[]     CFG = {"-rel", "-dbg", ""};

	/**
	 * Writes the low 16 bits of value big-endian at ofs and ofs+1, and higher bits are dropped, so
	 * 0x12345 stores 0x23 0x45.
	 */
	public static void store_int2(int value, byte[] buf, int ofs) {
		buf[ofs+1] = (byte)value;
		buf[ofs  ] = (byte)(value >> 8);
	}
	
	public static void store_int3(int value, byte[] buf, int ofs) {
		buf[ofs+2] = (byte)value;
		value >>= 8;
		buf[ofs+1] = (byte)value;
		buf[ofs]   = (byte)(value >> 8);
	}

	/**
	 * Writes value big-endian into ofs..ofs+3, shifting one byte right per step from the last byte
	 * backward, so 0x01020304 becomes 01 02 03 04.
	 */
	public static void store_int4(int value, byte[] buf, int ofs) {
		buf[ofs+3] = (byte)value;
		value >>= 8;
		buf[ofs+2] = (byte)value;
		value >>= 8;
		buf[ofs+1] = (byte)value;
		buf[ofs]   = (byte)(value >> 8);
	}

	public static int load_int2(byte[] buf, int ofs) {
		// Masking each byte with 255 undoes sign extension, so the bytes 0xFF 0x10 give 65296, not
		// a negative number.
		return (buf[ofs] & 255) << 8 | buf[ofs+1] & 255;
	}
	
	public static int load_int3(byte[] buf, int ofs) {
		return (buf[ofs] & 255) << 16 | (buf[ofs+1] & 255) << 8 | buf[ofs+2] & 255;
	}

	/**
	 * The result is a signed int, so a first byte of 0x80 or more yields a negative value.
	 */
	public static int load_int4(byte[] buf, int ofs) {
		return (buf[ofs] & 255) << 24 | (buf[ofs+1] & 255) << 16 | (buf[ofs+2] & 255) << 8 | buf[ofs+3] & 255;
	}

	/**
	 * Fills the len chars from right to left with lowercase hex digits and stops once the
	 * remaining value is zero, leaving filler in front. toHexString(0x1A, 6, ' ') gives "    1a",
	 * and a zero value gives a single '0'. Digits beyond len are dropped because the loop ends at
	 * index 0.
	 */
	public static String toHexString(int v, int len, char filler) {
		char[] dig = new char[len];
		Arrays.fill(dig, filler);
		for (int i = len - 1; i >= 0; i--) {
			dig[i] = Character.forDigit(v & 0xF, 16);
			v >>>= 4;
			if (v == 0) {
				break;
			}
		}
		return new String(dig);
	}

	public static byte[] concat(byte[] a, byte[] b) {
		byte[] result = new byte[a.length+b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
	
	public static byte[] copyOf(byte[] value, int ofs, int len) {
		byte[] result = new byte[len];
		System.arraycopy(value, ofs, result, 0, len);
		return result;
	}
	
	/**
	 * Returns a copy without the leading run of bytes equal to (byte)sym. The len check stops at
	 * the end, so an array made only of sym gives an empty array.
	 */
	public static byte[] lstrip(byte[] value, int sym) {
		int ofs = 0;
		int len = value.length;
		while ((len > 0) && (value[ofs] == (byte)sym)){
			ofs++;
			len--;
		}
		return copyOf(value, ofs, len);
	}
	
	public static void xtrace(PrintStream out, String label, byte[] buf) {
		out.println(label+":");
		xtrace(out, buf);
	}

	/**
	 * Prints 16 bytes per row: a six-wide hex offset, then the bytes in hex in groups of four with
	 * a wider gap before the second eight, then a text column between bars. The text column shows
	 * only bytes 33 to 126 and a space for anything else. A short last row is padded so the bars
	 * line up.
	 */
	public static void xtrace(PrintStream out, byte[] buf) {
		int ofs = 0;
		while (ofs < buf.length) {
			out.print(toHexString(ofs, 6, ' '));
			out.print("  ");
			for (int i=0; i<16; i++) {
				if ((i & 3) == 0) {
					out.print(' ');
				}
				if ((i & 7) == 0) {
					out.print(' ');
				}
				if (ofs + i < buf.length) {
					out.print(toHexString(buf[ofs+i]&255, 2, '0'));
				}
				else {
					out.print("  ");
				}
			}
			out.print("  |");
			for (int i=0; i<16; i++) {
				if (ofs + i < buf.length) {
					byte b = buf[ofs+i];
					if ((b > 32) && (b < 127)) {
						out.print((char)b);
					}
					else {
						out.print(' ');
					}
				}
				else {
					out.print(' ');
				}
			}
			out.println('|');
			ofs += 16;
		}
	}

	public static void xtrace(String label, byte[] buf) {
		xtrace(System.out, label, buf);
	}
	
	public static void xtrace(byte[] buf) {
		xtrace(System.out, buf);
	}
	
	/**
	 * Needs MAP_FILE on the classpath with keys of the form os.name + "." + os.arch, whose values
	 * name the resource directory that holds the library.
	 */
	void loadLibrary(String name) throws IOException {
		InputStream     inStream = null;
		OutputStream    outStream = null;
		File            libFile = null;
		String          path = null; 

		try {
			inStream = this.getClass().getResourceAsStream(MAP_FILE);
			if (inStream == null) {
				throw new FileNotFoundException("jar:"+MAP_FILE);
			}
			Properties p = new Properties();
			p.load(inStream);
			// Closed and nulled here so the finally block does not close it twice and the search
			// loop below, which runs only while inStream is null, starts fresh.
			inStream.close();
			inStream = null;
			String osName = System.getProperty("os.name");
			String osArch = System.getProperty("os.arch");
			String osKey = osName+"."+osArch;
			String osValue = p.getProperty(osKey);
			if (osValue == null && osName.startsWith("Windows")) {
				// Fall back to a generic Windows mapping for this architecture
				osValue = p.getProperty("Windows."+osArch);
			}
			if (osValue == null) {
				throw new IOException("Native Library Mapping Propertiy not found: "+osKey);
			}
			// Stops at the first resource found. For a mapped value V and a library whose platform
			// file name is libx.so, it tries /V-rel/libx.so, then /V-dbg/libx.so, then /V/libx.so.
			for (int i = 0; inStream == null && i < CFG.length; i++) {
				path = "/"+osValue+CFG[i]+"/"+System.mapLibraryName(name);
				// On AIX a mapped ".a" file name is swapped for ".so" before the lookup.
				if (path.endsWith(".a") && osName.equals("AIX")) {
					path = path.replaceFirst(".a$", ".so");
				}
				inStream = this.getClass().getResourceAsStream(path);
			}
			if (inStream == null) {
				throw new FileNotFoundException("jar:"+"/"+osValue+"-<cfg>/"+System.mapLibraryName(name));
			}
			
			// The temp file keeps the resource's extension, taken from the last dot of path, so
			// the loaded file carries the platform's library suffix.
			libFile = File.createTempFile(name, path.substring(path.lastIndexOf('.')));
			outStream = new FileOutputStream(libFile);
			byte[] buf = new byte[1024];
			int    r;
			while ((r=inStream.read(buf)) > 0) {
				outStream.write(buf,0,r);
			}
			outStream.close();
			outStream=null;
			inStream.close();
			// The library is loaded before the finally block deletes the temp copy.
			System.load(libFile.getPath());
		}
		finally {
			if (inStream!=null) {
				inStream.close();
			}
			if (outStream!=null) {
				outStream.close();
			}
			if (libFile!=null) {
				if (!libFile.delete()) {
					// If the library file cannot be deleted, remove up to three
					// matching temporary files from the same directory instead
					File dir = libFile.getParentFile();
					if (dir != null) {
						File[] entries = dir.listFiles(new Filter(name, path.substring(path.lastIndexOf('.'))));
						for (int i = 0; i < entries.length && i < 3; i++) {
							entries[i].delete();
						}
					}
				}
			}
		}
	}

	@SuppressWarnings("unused")
	class Filter implements FilenameFilter {
		String start;
		String end;
		public Filter(String pre, String post) {
			start = pre;
			end = post;
		}
		public boolean accept(File dir, String name) {
			if (name.startsWith(start) && name.endsWith(end)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Loads fname, or ERR_FILE when fname is null, into errList. A missing resource leaves errList
	 * untouched without an error, and keys already present are overwritten by Properties.load.
	 */
	void getErrorList(Properties errList, String fname) throws IOException {
		InputStream inStream = this.getClass().getResourceAsStream(fname!=null?fname:ERR_FILE);
		if (inStream != null) {
			errList.load(inStream);
			inStream.close();
		}
	}

}
