/*
 * Static helpers for a Java ME game. They keep one saved string in an RMS record store, load a
 * sound pack and an image pack into byte arrays and pull named entries out of them, cache decoded
 * images in a Hashtable, do small integer geometry, and parse a tab-separated language table. Pack
 * entries share one layout: a 4-byte little-endian name length, a 4-byte little-endian data
 * length, the name bytes, then the data bytes. Resource reads go through theClass, so setClass
 * comes first. OpenSG comes before savedata or loaddata, and copyPAK2ram before
 * LoadImageFromRAMPAK, which walks imagesPAK through the shared PAKposition and EOF fields.
 */
package com.ElvaRex.tools;

import ValreNix.JAgamecanvas;
import ValreNix.JAmain;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class Utils {

	public static RecordStore savedgame;

	public static String resource;

	/**
	 * Set when opening or closing the store throws; savedata and loaddata then return at once.
	 */
	public static boolean noRMS = false;

	public static Class theClass = null;

	static int fsize = 0;
	static byte[] soundpak = null;

	public static JAgamecanvas canvas = null;

	public static String PAK_PATH = "";

	public static void setClass(Class theclass) {
		theClass = theclass;
	}

	/**
	 * Failures such as a store that does not exist are ignored.
	 */
	public static void RemoveSG(String resource) {
		try {
			RecordStore.deleteRecordStore(resource);
		} catch (Exception ex) {
		}
	}

	public static void OpenSG(String res) {
		resource = res;
		try {
			// The true flag creates the store when it does not exist yet.
			savedgame = RecordStore.openRecordStore(res, true);
		} catch (Throwable ex) {
			noRMS = true;
		}
	}

	public static void CloseSG() {
		try {
			savedgame.closeRecordStore();
		} catch (Throwable ex) {
			noRMS = true;
		}
	}

	public static void savedata(String save) {
		if (noRMS) {
			return;
		}

		byte b[] = save.getBytes();
		try {
			// Record IDs start at 1, so next ID minus one is the last record added. A fresh store
			// gives 0 and adds record 1, and later saves overwrite that record in place.
			int id = savedgame.getNextRecordID() - 1;
			if (id > 0) {
				savedgame.setRecord(id, b, 0, b.length);
			} else {
				savedgame.addRecord(b, 0, b.length);
			}
		} catch (Throwable t) {
		}
	}

	// Load the saved string from RMS
	public static String loaddata() {
		if (noRMS) {
			return null;
		}

		byte[] b = null;
		try {
			// An empty store reports next ID 1, so nothing is read and null is returned.
			int i = savedgame.getNextRecordID();
			if (i - 1 > 0) {
				b = savedgame.getRecord(i - 1);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (b != null) {
			return new String(b);
		}

		return null;

	}

	/** Copy a SoundPack in the RAM */
	public static boolean copySoundPack2RAM(String resource) {
		try {
			// The size comes from a full read by getFileSize, then the stream is opened again to
			// fill a buffer of exactly that size.
			fsize = getFileSize(resource);
			soundpak = new byte[fsize];

			InputStream is = theClass.getResourceAsStream(resource);
			int size = 0;
			int total = 0;
			do {
				// A read may return fewer bytes than asked, so it loops until the buffer is full
				// or the stream ends.
				size = is.read(soundpak, total, fsize - total);
				total += size;
			} while (size != -1 && total < fsize);

			is.close();
			is = null;
			JAmain.Systemgc();
		} catch (Throwable ex) {
			return false;
		}
		return true;
	}

	public static void destroySoundPak() {
		soundpak = null;
		JAmain.Systemgc();
	}

	/** Load the Sound **/
	public static byte[] LoadSound(String resource, String localrespath) {

		if (soundpak == null) {
			return null;
		}

		byte b[] = null;
		int pakpos = 0;
		try {
			// ***********
			// Quatre premiers octets -> Longueur du nom du fichier
			// Quatre octets suivants -> Longueur du fichier
			// ***********
			while (true) {
				// Walks the entries from the start, comparing only the part of resource after its
				// last '/'. A name that is not in the pack runs the walk off the end of soundpak,
				// and the exception returns null.
				int len_name = Utils.asIntOtherEndian(soundpak, pakpos + 0);
				int len_image = Utils.asIntOtherEndian(soundpak, pakpos + 4);
				pakpos += 8;
				String resstr = new String(soundpak, pakpos, len_name);
				String substr = resource
						.substring(resource.lastIndexOf('/') + 1);
				pakpos += len_name;
				if (resstr.compareTo(substr) == 0) {
					b = new byte[len_image];
					for (int i = 0; i < len_image; i++) {
						b[i] = soundpak[i + pakpos];
					}
					return b;
				}
				pakpos += len_image;
			}
		} catch (Throwable ex) {
			return null;
		}
	}

	/**
	 * The first byte is least significant, e.g. bytes 0x10,0x02,0,0 give 0x0210 = 528.
	 */
	public static int asIntOtherEndian(byte[] inarr, int pos) {
		int result = 0;
		result += ubyteTOint(inarr[pos++]);
		result += ubyteTOint(inarr[pos++]) << 8;
		result += ubyteTOint(inarr[pos++]) << 16;
		result += ubyteTOint(inarr[pos]) << 24;
		return result;
	}

	public static short asShortOtherEndian(byte[] inarr, int pos) {
		int result = 0;

		result += ubyteTOint(inarr[pos++]);
		result += ubyteTOint(inarr[pos++]) << 8;

		return (short) result;
	}

	/**
	 * Maps signed bytes -128..-1 to 128..255, e.g. -1 becomes 255.
	 */
	public static int ubyteTOint(byte b) {
		int u = b;
		if (u < 0) {
			u += 0x100;
		}
		return u;
	}

	/** Integer square root **/
	public static int sqrt(int op) {
		int root = 0, trial, add;

		if (op < 0)
			return 0;

		// Tests each result bit from 0x8000 down. (2*root+add)*add equals (root+add)^2 - root^2,
		// and op holds the remainder. Example: op=10 gives bit 2 (trial 4, op 6), then bit 1
		// (trial 5, op 1), so the result is 3, the floor of the square root.
		add = 0x8000;
		while (add > 0) {
			if (op > 0) {
				trial = (root + root + add) * add; // mul!
				if (trial <= op) {
					root += add;
					op -= trial;
				}
			} else
				break;
			add >>= 1; // /= 2
		}

		return root;
	}

	/** Recherche des intersections d'objets **/
	public static boolean intersecate(int x1, int y1, int l1, int h1, int x2,
			int y2, int l2, int h2) {

		// Comparisons are strict, so rectangles whose edges just touch count as intersecting, e.g.
		// x1=0,l1=10 with x2=10.
		if (x1 > (x2 + l2))
			return false;
		if (x2 > (x1 + l1))
			return false;
		if (y1 > (y2 + h2))
			return false;
		if (y2 > (y1 + h1))
			return false;
		else
			return true;
	}

	/**
	 * Fonction qui calcule la distance au carré entre deux points
	 */
	public static int sq_distance(int x1, int y1, int x2, int y2) {
		// A difference above 46340 on one axis overflows int.
		return ((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2));
	}

	static Hashtable imagecache = null;

	// Cache Image System
	public final static Image createImage(String resource) {
		return createImage(resource, JAmain.cacheit);
	}

	/**
	 * On a cache hit the stored image is returned. On a miss the image is loaded from the RAM
	 * pack, which stores it in the cache only when cache is true.
	 */
	public final static Image createImage(String resource, boolean cache) {
		Image img = null;
		if (imagecache == null) {
			imagecache = new Hashtable();
		}

		// Chargement dans le cache?
		try {
			if (imagecache.containsKey(resource)) {
				img = (Image) (imagecache.get(resource));

			} else {
				img = LoadImageFromRAMPAK(resource, cache, false);
			}
		} catch (Exception e) {
			img = null;
		}

		return img;
	}

	public static void forcedShake() {
		if (imagecache!=null)
		imagecache.clear();
		imagecache=null;
		JAmain.Systemgc();
	}
	
	// LoadImageFromPAK (Chargement dans le pak) !
	// itc=TRUE, mettre l'image dans un cache ou elle peut être directement
	// recuperable
	// Retour ----> Image de l'image
	public static Image LoadImageFromPAK(String resource, boolean itc,
			boolean loadall) {

		// Streams the pack file named by PAK_PATH rather than resource. The name buffer b is 128
		// bytes, so longer names throw, and the catch falls back to loading resource directly.
		Image img = null;

		InputStream is = null;
		if (imagecache == null) {
			imagecache = new Hashtable();
		}

		try {

			is = theClass.getResourceAsStream(PAK_PATH);
			byte[] b = new byte[128];
			byte[] c = null;
			int len_image = 0;
			int len_name = 0;

			while (true) {
				/*** Lecture de la longeur de l'image ***/
				int i = is.read(b, 0, 8);
				if (i == -1)
					break;

				// ***********
				// Quatre premiers octets -> Longueur du nom de l'image
				// Quatre octets suivants -> Longueur de l'image
				// ***********

				len_name = Utils.asIntOtherEndian(b, 0);
				len_image = Utils.asIntOtherEndian(b, 4);

				// Creation du nom de fichier de l'image
				i = is.read(b, 0, len_name);
				String resstr = new String(b, 0, len_name);
				String substr = resource
						.substring(resource.lastIndexOf('/') + 1);
				if (resstr.compareTo(substr) == 0) {

					c = new byte[len_image];
					int total = 0;
					do {

						i = is.read(c, total, len_image - total);
						total += i;
					} while (i != -1 && total < len_image);

					img = Image.createImage(c, 0, c.length);

					// With loadall, scanning goes on past the match and ends in the fallback load
					// below.
					if (itc || loadall)
						imagecache.put(resource, img);

					if (loadall) {

					} else {
						c = null;
						try {
							is.close();
							is = null;
						} catch (Throwable ex) {

						}
						return img;
					}

				} else {
					// Jumps over the data of a non-matching entry to the next header.
					is.skip(len_image);
				}

			}
			if (c == null) {
				if (loadall) {

					is.close();
					is = null;
					return (null);
				}
			}
		} catch (Throwable ex) {
			try {
				is.close();
				is = null;
			} catch (Throwable ax) {

			}
		}

		try {
			// Fallback: loads resource as a standalone image file.
			img = Image.createImage(resource);
		} catch (Throwable ex) {
			return (null);
		}

		return img;

	}

	public static int getFileSize(String resource) {

		int size = 0;
		try {
			// Counts bytes one at a time; a missing resource throws inside the try and leaves size
			// at 0.
			InputStream is = theClass.getResourceAsStream(resource);
			// calcul de la tailles
			while (is.read() != -1) {
				size++;
			}
			is.close();
			is = null;
		} catch (Exception ex) {

		}

		return size;
	}

	/**
	 * State of the RAM pack: total size, read cursor, the bytes, and an end flag set by
	 * skipPAKbytes.
	 */
	static int PAKsize = 0;
	static int PAKposition = 0;
	static byte[] imagesPAK = null;
	static boolean EOF = false;

	// Lecture du PAKage
	public static void copyPAK2ram(String resource, int file_size) {

		// Frees the previous pack before allocating, so two packs are not held at once. file_size
		// must be the exact byte count, e.g. from getFileSize. A read error leaves the buffer
		// partly filled.
		imagesPAK = null;
		JAmain.Systemgc();

		PAKsize = file_size;
		PAKposition = 0;

		int i = 0;
		int total = 0;
		try {
			InputStream is = null;
			total = 0;
			imagesPAK = new byte[PAKsize];
			is = theClass.getResourceAsStream(resource);
			do {

				i = is.read(imagesPAK, total, PAKsize - total);

				total += i;
			} while (i != -1 && total < PAKsize);
			is.close();
			is = null;

		} catch (Exception ex) {

		}

		JAmain.Systemgc();

	}

	// DestroyCurrentPAK
	public static void destroyRAMPAK() {
		PAKsize = 0;
		PAKposition = 0;
		imagesPAK = null;
		EOF = false;
		JAmain.Systemgc();

	}

	public static void resetPAKposition() {
		PAKposition = 0;
		EOF = false;
	}

	static void skipPAKbytes(int size) {

		// Reaching the end exactly also sets EOF, e.g. size 100, position 92, skip 8. The cursor
		// then stays put and the scan loop stops.
		if ((PAKposition + size) >= PAKsize) {
			EOF = true;
		} else {
			PAKposition += size;
		}

	}

	public static Image LoadImageFromRAMPAK(String resource, boolean itc,
			boolean loadall) {
		// Matches JAmain.GFX plus the stored name against resource. With loadall it decodes and
		// caches every entry and then returns null.
		Image img = null;
		if (imagecache == null) {
			imagecache = new Hashtable();
		}

		try {

			resetPAKposition();

			int len_image = 0;
			int len_name = 0;
			while (!EOF) {
				/*** Lecture de la longeur de l'image ***/

				// ***********
				// Quatre premiers octets -> Longueur du nom de l'image
				// Quatre octets suivants -> Longueur de l'image
				// ***********

				len_name = Utils.asIntOtherEndian(imagesPAK, PAKposition + 0);
				len_image = Utils.asIntOtherEndian(imagesPAK, PAKposition + 4);
				skipPAKbytes(8);

				// Creation du nom de fichier de l'image

				imgstrb.setLength(0);
				for (int i = 0; i < len_name; i++) {
					imgstrb.append((char) imagesPAK[PAKposition + i]);
				}
				skipPAKbytes(len_name);

				String localres = JAmain.GFX + imgstrb.toString();
				if (localres.compareTo(resource) == 0||loadall) {

					// Decodes straight from the pack array at the cursor, with no copy.
					img = Image.createImage(imagesPAK, PAKposition, len_image);

					if (itc || loadall)
						imagecache.put(localres, img);

					if (loadall){ //rien
					}
					else  { 
						return img;
					}
							
				} 
				skipPAKbytes(len_image);

			} // while


		} catch (Throwable ex) {

		}

		if (loadall) return (null);
		
		try {
			// Reached when the name is absent or the scan throws, e.g. when no pack has been
			// copied yet.
			img = Image.createImage(resource);
		} catch (Throwable ex) {
			return (null);
		}

		return img;

	}
	
	static StringBuffer imgstrb = new StringBuffer();
	
	/**
	 * Rows of up to three columns from the last catchLanguage call, read by getStringFromVect.
	 */
	private final static Vector strings = new Vector();
	private static String[] lang = { "eng", "fra", "ita", "ger", "spa" };

	public static Vector catchLanguage(String str) {
		String[] rstring;
		int tabpos = 0;
		int c = 0;
		rstring = new String[3];
		strings.removeAllElements();
		strings.trimToSize();
		if (str == null) {
			int l = 0;
			InputStream is = null;

			// With no path given, l stops at the first language in lang order whose .lng resource
			// exists.
			while (l < lang.length && (is = theClass.getResourceAsStream("/" + lang[l] + ".lng")) == null) {
				l++;
				try {
					is.close();
					is = null;
				} catch (Exception e) {
				}
			}

			if (l >= lang.length)
				return null;

			str = "/" + lang[l] + ".lng";
		}

		try {
			InputStream is = theClass.getResourceAsStream(str);
			StringBuffer sb = new StringBuffer();
			// A tab closes the current column (three at most, then back to the first), CR closes
			// the row, LF is ignored, and bytes are cast to chars. Example: "Yes\tOui\r\n" gives
			// {"Yes","Oui",null}. At end of stream the pending row is added without the buffered
			// text.
			while (c != -1) {
				
				c = is.read();
				if (c == -1) {
					strings.addElement(rstring);
					break;
				}
				
				if (c == 0x0A)
					continue;
				
				if (c == 0x0D) {
					rstring[tabpos] = sb.toString();
					sb.setLength(0);
					tabpos = 0;
					strings.addElement(rstring);
					rstring = new String[3];
					continue;
				}

				if (c == 0x09) {
					rstring[tabpos] = sb.toString();
					sb.setLength(0);
					if (tabpos >= 2) {
						tabpos = 0;
					} else {
						tabpos++;
					}
					continue;
				}

				sb.append((char) c);

			}//while

			is.close();
			is = null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return strings;
	}
	
	public static String getStringFromVect(int strid) {
		return getStringFromVect(strid, 0);
	}

	/**
	 * position selects the column, 0 to 2, and a column absent from the file is null.
	 */
	public static String getStringFromVect(int strid, int position) {
		String[] parts = (String[]) strings.elementAt(strid);
		return parts[position];
	}

}
