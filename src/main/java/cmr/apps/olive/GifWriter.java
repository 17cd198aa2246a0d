package cmr.apps.olive;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Encodes and writes out a Java Image as a GIF image stream.
 */
public class GifWriter {
	// Image parameters
	private int width, height;
	private boolean interlace;

	// counter for interlace mode
	private int curx,cury;
	/**
	 * Pixels still to be returned by nextPixel; once it reaches 0, nextPixel returns EOF.
	 */
	private int countDown;
	/**
	 * Interlace pass number, 0 to 3; writeGIF resets it to 0 for each image.
	 */
	private int Pass = 0;

	// generated x,y,c buffer
	private byte[][] rgbIndex = null;

	// colormap
	private byte[] red = null, green = null, blue = null;
	private int bitsPerPixel = 0;

	// Global Variables  
	private static final int EOF = -1;
	/**
	 * Current LZW code width. It starts at init_bits, grows up to maxBits and falls back to
	 * init_bits after a clear.
	 */
	private int nBits; // number of bits/code
	private int maxBits = 12;           // user settable max # bits/code
	private int maxCode;                // maximum code, given nBits
	/**
	 * 4096 = 1 << 12. Codes 0..4095 fit in 12 bits, and when free_ent reaches this value the table
	 * is cleared.
	 */
	private int maxMaxCode = (1 << BITS) ;    // should NEVER generate this code
	private int curAccum = 0;
	private int curBits = 0;
	/**
	 * masks[n] has the low n bits set; output uses it to keep only the bits still pending.
	 */
	private int masks[] = { 0x0000, 0x0001, 0x0003, 0x0007, 0x000F,
			0x001F, 0x003F, 0x007F, 0x00FF,
			0x01FF, 0x03FF, 0x07FF, 0x0FFF,
			0x1FFF, 0x3FFF, 0x7FFF, 0xFFFF };

	// maxColours Color 	
	private static final int maxColours = 200; // max final colours

	// Number of bits/code
	private static final int BITS = 12;     

	// 80% occupancy
	private static final int HSIZE = 5003;  // size of hash table

	// Workspace arrays
	int[] htab = new int[HSIZE];
	int[] codetab = new int[HSIZE];

	int hsize = HSIZE;                 // for dynamic table sizing

	/**
	 * Next code to assign. It starts at ClearCode + 2 because the Clear and End codes follow the
	 * literal pixel codes.
	 */
	int free_ent = 0;                    // first unused entry

	// block compression parameters -- after all codes are used up,
	// and compression rate changes, start over.
	boolean clear_flg = false;

	// Algorithm:  use open addressing double hashing (no chaining) on the
	// prefix code / next character combination.  We do a variant of Knuth's
	// algorithm D (vol. 3, sec. 6.4) along with G. Knott's relatively-prime
	// secondary probe.  Here, the modular division first probe is gives way
	// to a faster exclusive-or manipulation.  Also do block compression with
	// a reset, whereby the code table is cleared when it fills.  The
	// variable-length output codes are re-sized at this point, and a special
	// CLEAR code is generated for the decompressor.

	int g_init_bits;

	int ClearCode;
	int EOFCode;
	/**
	 * Encode and write a GIF image stream to out
	 */
	public synchronized void write(Image img, int w, int h, OutputStream o) 
			throws IOException {

		// PixelGrabber fills this row-major with scan width w, so pixel (x, y) is at y * w + x.
		int[] pixels = new int [w * h];
		PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, pixels, 0, w);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			// On interrupt or abort nothing at all is written to the stream, and the caller is
			// told by an IOException; the interrupt status is kept.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("interrupted waiting for pixels!");
		}
		if ((pg.getStatus() & java.awt.image.ImageObserver.ABORT) != 0) {
			throw new IOException("image fetch aborted or errored");
		}

		// Must run first: it sets rgbIndex, bitsPerPixel and the palette arrays that writeGIF
		// reads.
		rescalePixels(pixels, w, h, maxColours);

		// Passing EOF (-1) as the transparent index means no Graphic Control Extension is written.
		// The background index is 0.
		writeGIF(o, w, h, false, (byte)0, EOF, bitsPerPixel, red, green, blue);
	}//end of write

	/**
	 * Transform the pixel array so that only maxColors colours or less
	 * are used.
	 */
	protected void rescalePixels(int[] pixels, int w, int h, int maxColours) {

		int count;
		Object maxVal;

		// hashPixels maps unique index to colour and colorToIndex maps colour to index. contains()
		// on line 118 tests values, which here are colours.
		Hashtable hashPixels = new Hashtable();
		Hashtable colorToIndex = new Hashtable();

		// count the unique colours
		count = 0;
		// Per pixel, the unique-colour index. It is repointed whenever its colour is merged away.
		int indexed_colour[] = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			Integer colour = new Integer(pixels[i]);
			if (! hashPixels.contains(colour)) {
				Integer index = new Integer(count);
				hashPixels.put(index, colour);
				colorToIndex.put(colour, index);
				indexed_colour[i] = count;
				++count;
			} else { // we have count[n]
				indexed_colour[i] = ((Integer)colorToIndex.get(colour)).intValue();
			} //end of if
		}//end of for pixels

		// try new colours = 200
		// shrink the unique colours to maximum maxColours
		int color_r[], color_g[], color_b[];
		color_r = new int[count];
		color_g = new int[count];
		color_b = new int[count];
		boolean position_active[];
		position_active = new boolean[count];
		for (int i=0;i<count;++i) {
			int rgb = ((Integer)hashPixels.get(new Integer(i))).intValue();
			position_active[i] = true; // activate position
			color_r[i] = (rgb >> 16) & 0xff; // red
			color_g[i] = (rgb >> 8 ) & 0xff; // green
			color_b[i] = rgb & 0xff ; 
		}//end of for count
		int newindex_colour[]=null; 
		newindex_colour = new int[count];
		// Each active colour i absorbs its nearest active neighbour, whose pixels are repointed to
		// i. This repeats until at most maxColours remain.
		while( count > maxColours ) {
			for (int i=0;i<newindex_colour.length;++i) {
				// find the closest pixels
				int match = -1;
				// Distance is the sum of absolute channel differences, 0..765, and only pairs
				// closer than 257 merge. For example, (10,20,30) vs (12,18,35) gives 2+2+5 = 9.
				int minDistance = 257; // only colours closer than this are merged
				if (position_active[i]) {
					for (int jj=0;jj<newindex_colour.length;++jj) {
						if (i != jj && position_active[jj]) {
							int deltaR = Math.abs(color_r[i]-color_r[jj]);
							int deltaG = Math.abs(color_g[i]-color_g[jj]);
							int deltaB = Math.abs(color_b[i]-color_b[jj]);
							int distance = deltaR + deltaG + deltaB;
							if (distance < minDistance) {
								minDistance = distance;
								match = jj;
							}//end of if int match found
						}//end of if int i!=jj
					}//end of for int jj
				}//end of if int position_active
				if (match >= 0) {
					// kill the match
					position_active[match] = false;
					// The absorbed entry is now inactive, so it is never picked again as i or jj.
					// Every pixel therefore always points at an active entry.
					--count;
					// recalc the indexes
					for (int k=0;k<indexed_colour.length;++k) {
						if (indexed_colour[k] == match) indexed_colour[k] = i;
					}//end of for int k
				}//end of if int match 
				// Stop the moment the limit is reached, even in the middle of a sweep.
				if ( count <= maxColours ) break;
			}//end of int i
		}//end of while
		/* Now, we have indexed_colour and position_active.
		*/
		if (count <= 2) {
			bitsPerPixel = 1;
		} else if ( count <= 4) {
			bitsPerPixel = 2;
		} else if ( count <= 16) {
			bitsPerPixel = 4;
		} else {
			bitsPerPixel = 8;
		}

		//build color table
		int k=0;
		// Slots past the surviving colours stay black (0,0,0).
		red = new byte[1 << bitsPerPixel];
		green = new byte[1 << bitsPerPixel];
		blue = new byte[1 << bitsPerPixel];
		for(int i=0;i<red.length;i++)
			red[i]=green[i]=blue[i]=0;

		for(int i=0;i< newindex_colour.length;i++) {
			if(position_active[i] ) {
				// Survivors get palette slots in order of first appearance. Merged entries get -1,
				// and no pixel references them.
				newindex_colour[i] = k;
				red[k] = (byte)color_r[i];
				green[k] = (byte)color_g[i];
				blue[k] = (byte)color_b[i];
				++k;
			} else newindex_colour[i] = -1;
		}//end of for for i

		// build the indexed image
		k = 0;
		// Indexed [x][y]. k walks the row-major pixel order used by PixelGrabber.
		rgbIndex = new byte[w][h];
		for (int y=0;y<h;++y) {
			for (int x=0;x<w;++x) {
				// Slots above 127 are stored as negative bytes; nextPixel masks with 0xff to
				// recover them.
				rgbIndex[x][y] = (byte)newindex_colour[indexed_colour[k++]]; 
			}//end of for int x
		}//end of for int y

	}//end of rescalePixels

	/**
	 * Convert the GIF image from the rgbIndex array and
	 * the color table (red, green, blue each 2^bitsPerPixel) and write it to the 
	 * specified output stream.
	 * 
	 * @param out Destination for the output GIF stream
	 * @param w Image width
	 * @param h Image height
	 * @param interlaced True if the GIF should interlaced
	 * @param backGroundColor The index in the color table (0..2^bitsPerPixel) to use for the 
	 * background color  
	 * @param transparentColor Index in the color table (0..2^bitsPerPixel) to use as the transparent 
	 * color, or -1 if no transparent color.  
	 * @param bitsPerPixel Number of bits per color table index
	 * @param rrr Red values of the color table
	 * @param ggg Green values of the color table
	 * @param bbb Blue values of the color table
	 */
	void writeGIF(OutputStream out, int w, int h, boolean interlaced,
			byte backGroundColor, int transparentColor, int bitsPerPixel,
			byte[] rrr, byte[] ggg, byte[] bbb) throws IOException {

		int Background;
		int IntialBitsPerPixel, InitCodeSize;
		int LocalColorTableSize;

		int i;
		int x,y;

		// Copy all the parameters to local variables
		width = w;
		height = h;
		interlace = interlaced;
		// The colour arrays must hold at least 2^bitsPerPixel entries.
		LocalColorTableSize = 1 << bitsPerPixel;
		Background =  backGroundColor;

		// Set &num;of bits/packet for compression
		IntialBitsPerPixel = bitsPerPixel;

		// Set Image as being at the top left of the screen	  
		curx = 0;
		cury = 0;
		Pass = 0;

		x = 0;
		y = 0;
		countDown = w * h;
		// The GIF minimum code size is at least 2, so 1-bit images use 2.
		if (IntialBitsPerPixel <= 1) { 
			InitCodeSize = 2; 
		} else {
			InitCodeSize = IntialBitsPerPixel;
		}//end of if

		/*
		 ************************************************************************ 
		 * Begin actual encoding process 
		 *
		 * Write the GIF header
		 */
		writeString(out, "GIF87a");

		/*
		 *	Write the Logical Screen Descriptor
		 */
		// # pixels Wide of image
		putWord(w, out);
		// # pixels High of image
		putWord(h, out);

		/*
		 * write the Global Color Map
		 */
		// Pack the fields
		i =  0x80; // global color table flag
		// Bit 7 is the global table flag. Bits 4-6 hold colour resolution 7 (8 bits per channel).
		// Bits 0-2 hold N for a 2^(N+1)-entry table, so bitsPerPixel 8 gives N = 7 and 256
		// entries.
		i |= 0x70; // color resolution
		// encoding no sort flag (sort = false) bit 3
		i |= bitsPerPixel - 1; // size of global color table
		// Write the Packed Fields
		putByte((byte)i, out);

		// Background Color Index
		putByte((byte)Background, out);

		// Pixel aspect ratio - 1:1
		putByte((byte)0, out);

		// Write the global Color Map
		for (i=0;i<LocalColorTableSize;++i) {
			putByte(rrr[i], out);
			putByte(ggg[i], out);
			putByte(bbb[i], out);
		}//end of for int i


		// The extension is written only when a transparent index is given.
		if ( transparentColor != EOF) {
			// Graphic Control Extension
			putByte((byte)0x21, out ); // extension introduction
			putByte((byte)0xf9, out ); // graphic control label
			putByte((byte)0x04, out ); // block size
			putByte((byte)0x01, out ); // transparent color flag
			// delay time
			putByte((byte)0x00, out );
			putByte((byte)0x00, out );
			// transparent color index
			putByte((byte)transparentColor, out );
			// block terminator
			putByte((byte)0x00, out );
		}

		//---------------------------------------------------------------- 
		// Image Descriptor
		//---------------------------------------------------------------- 
		// Image separator
		putByte((byte)0x2C, out);

		// x and y are 0, placing the image at the top left.
		putWord(x, out); // left position
		putWord(y, out); // top position 

		putWord(w, out);
		putWord(h, out); 

		// Packed Fields: interlace flag, no local color table
		if ( interlaced ) {
			// 0x40 is the interlace bit. The local table bit is left clear, so the global table
			// applies.
			putByte((byte)0x40, out );
		} else {
			putByte((byte)0x00, out );
		}//end of if

		//---------------------------------------------------------------- 
		// Compressed data image block
		//---------------------------------------------------------------- 

		// Set Initial Code Size
		putByte((byte)InitCodeSize, out);

		// Codes start one bit wider than the code size to make room for Clear and End.
		// InitCodeSize 8 gives 9-bit codes, Clear = 256 and End = 257.
		compress(InitCodeSize+1, out);
		// write out a Zero-length packet (to end the series)
		putByte((byte)0, out);

		// Trailer
		putByte((byte)';', out);    

	}//end of writeGif

	int nextPixel() throws IOException 
	{
		int pix;

		// EOF is returned after exactly w * h pixels.
		if (countDown == 0)
			return EOF;

		countDown--;

		// Masks off sign extension of the stored byte.
		pix = rgbIndex[curx][cury] & 0xff;

		++curx;
		if (curx == width) {
			curx = 0;

			if (!interlace) {
				++cury;
			} else {
				// GIF interlace row order: pass 0 covers rows 0, 8, 16...; pass 1 rows 4, 12...;
				// pass 2 rows 2, 6, 10...; pass 3 rows 1, 3, 5.... Pass 3 needs no wrap because
				// countDown ends the scan.
				switch (Pass) {

				case 0:
					cury += 8;
					if (cury >= height) {
						++Pass;
						cury = 4;
					}//end of if
					break;

				case 1:
					cury += 8;
					if (cury >= height) {
						++Pass;
						cury = 2;
					}//end of if 
					break;

				case 2:
					cury += 4;
					if (cury >= height) {
						++Pass;
						cury = 1;
					}//end of if
					break;
				case 3:
					cury += 2;
					break;
				}//end of switch
			}//end of if interlace
		}//end of if
		return pix;
	}//end of nextPixel


	/**
	 * Writes 16 bits little-endian, as GIF requires; higher bits are dropped.
	 */
	void putWord(int w, OutputStream out)
	throws IOException {
		putByte((byte)(w & 0xff), out);
		putByte((byte)((w >> 8) & 0xff), out);
	}//end of putWord

	void putByte(byte b, OutputStream out)
	throws IOException {
		out.write(b);
	}

	void writeString(OutputStream out, String s)
	throws IOException {
		out.write(s.getBytes());
	}//end of writeString

	/**
	 * For example, MAXCODE(9) = 511.
	 */
	final int MAXCODE(int n_bits) {
		return ((1 << (n_bits)) - 1);
	}

	// -----------------------------------------------------------------------------
	// GIF Image compression routines
	//
	// Lempel-Ziv compression based on 'compress'.
	// -----------------------------------------------------------------------------
	void compress(int init_bits, OutputStream outs)
	throws IOException
	{
		int fcode;
		int i, hshift, c, ent, disp;

		g_init_bits = init_bits;

		// Set up the globals:  maxCode - initialize maxCode
		clear_flg = false;

		// Set up the necessary values
		nBits = g_init_bits;
		maxCode = MAXCODE(nBits);

		// init_bits 9 gives ClearCode 256, EOFCode 257 and free_ent 258.
		ClearCode = 1 << (init_bits - 1);
		EOFCode = ClearCode + 1;
		free_ent = ClearCode + 2;

		char_init();

		ent = nextPixel();

		hshift = 0;
		// 5003 doubles 4 times before reaching 65536, so the shift is 8 - 4 = 4. With c < 256 and
		// ent < 4096, (c << 4) ^ ent stays below 4096, which is inside the table.
		for ( i = hsize; i < 65536; i *= 2 ) {
			++hshift;
		}//end of for int i

		hshift = 8 - hshift;

		// Clear out the hash table

		cl_hash(hsize);
		// Starts with a Clear code so the decoder begins from a fresh table.
		output(ClearCode, outs);

		while ((c = nextPixel()) != EOF) {

			// Packs pixel and prefix into one key. ent < 4096 keeps c << 12 + ent distinct for
			// every pair.
			fcode = (c << maxBits) + ent;
			i = (c << hshift) ^ ent;  // XOR hashing

			// A hit extends the current string and emits nothing.
			if (htab[i] == fcode) {
				ent = codetab[i];
				continue;
			} else if (htab[i] >= 0) {// Non-empty slot
				disp = hsize - i;   // secondary hash (after G. Knott)

				// With i == 0, disp would equal hsize and every probe would land back on slot 0.
				if (i == 0) {
					disp = 1;
				}//end of if 

probe:
				do {
					if ((i -= disp) < 0) {
						i += hsize;
					}//end of if

					if (htab[i] == fcode) {
						ent = codetab[i];
						break;
					}//end of if 
				} while (htab[i]>=0);

				// The probe found the string, so keep extending it.
				if (htab[i] == fcode) {
					continue;
				} //end of if 
			}//end of else

			// Emits the longest known prefix and starts a new string at c. The new entry goes into
			// the empty slot i found above.
			output(ent, outs);
			ent = c;

			// Once 4096 codes are used, the table is cleared and a Clear code is emitted instead
			// of adding an entry.
			if (free_ent < maxMaxCode) {
				codetab[i] = free_ent++; // code -> hashtable
				htab[i] = fcode;
			} else 
				cl_block(outs);
		}//end of while

		// Put out the final code.
		output(ent, outs);
		output(EOFCode, outs);
	}//end of compress


	//--------------------------------------------------------------------------- 
	// Outputs the given code; EOFCode flushes the remaining bits.
	void output(int code,OutputStream outs)
	throws IOException
	{
		// Keeps only the curBits bits not yet written out.
		curAccum &= masks[curBits];

		// Codes are packed least significant bit first above the pending bits, as GIF expects.
		if (curBits > 0) 
			curAccum |= (code << curBits);
		else curAccum = code;

		curBits += nBits;

		while (curBits >= 8) {
			char_out((byte)(curAccum & 0xff), outs);
			curAccum >>= 8;
			curBits -= 8;
		}//end of while

		// If the next entry is going to be too big for the code size,
		// then increase it, if possible.
		if (free_ent > maxCode || clear_flg) {

			// After a clear the width returns to g_init_bits. Otherwise it grows once free_ent
			// exceeds maxCode; at 12 bits maxCode becomes 4096, which free_ent never exceeds.
			if (clear_flg) {
				maxCode = MAXCODE (nBits = g_init_bits);
				clear_flg = false;
			} else {
				++nBits;
				if (nBits == maxBits) {
					maxCode = maxMaxCode;
				} else {
					maxCode = MAXCODE(nBits);
				}//end of if
			}//end of if-else
		}//end of if -2

		// The last partial byte is written with zero high bits, then the open sub-block is
		// flushed.
		if (code == EOFCode) {
			// At EOF, write the rest of the curAccum
			while (curBits > 0) {
				char_out((byte)(curAccum & 0xff), outs);
				curAccum >>= 8;
				curBits -= 8;
			}//end of while

			flush_char(outs);
		}//end of if code==EOFCode
	}//end of output


	//**************************************************************************
	//
	// Table clear for block compress
	void cl_block(OutputStream outs) throws IOException
	{
		cl_hash ( hsize );
		free_ent = ClearCode + 2;
		// Set before the Clear code goes out, so Clear is written at the old width and the width
		// resets right after it.
		clear_flg = true;

		output(ClearCode, outs);
	}//end of cl_block

	//**************************************************************************
	void cl_hash(int hsize) {
		for (int i = 0; i < hsize; ++i) 
			htab[i] = -1;
	}//end of cl_hash

	//**************************************************************************
	// Number of characters so far in this 'packet'
	int a_count;

	// Define the storage for the packet accumulator
	byte[] accum = new byte[256];
	void char_init() {
		a_count = 0;
	}

	//**************************************************************************
	void char_out(byte c, OutputStream outs) throws IOException {
		accum[a_count++] = c;  
		// Each sub-block carries a one-byte length prefix. Flushing at 254 keeps every block at no
		// more than 254 bytes.
		if (a_count >= 254) { 
			flush_char(outs); 
		}
	}

	//**************************************************************************
	void flush_char(OutputStream outs) throws IOException {
		if (a_count > 0) {
			outs.write(a_count);
			outs.write(accum, 0, a_count);
			a_count = 0;
		}    
	}    

}//end of class GifWriter
