/*
 * Turns a packed image resource into MIDP Image objects by rebuilding a complete PNG byte stream
 * for each entry and passing it to Image.createImage. decodeImages builds the IHDR template, the
 * palette chunk and the optional transparency chunk from the palette data once, along with the end
 * chunk. For each entry it then patches width, height and header CRC, wraps the stored pixel data
 * as an IDAT chunk, and joins signature and chunks. When mirroring is requested, mirrorChunk
 * rewrites the pixel data with every row reversed. crc32 keeps a lazily built lookup table in a
 * static field until reset() drops it, and bitCount and bitBuffer are static scratch state used
 * while mirrorChunk and flushBits run.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public abstract class PackedImageLoader {
    
    private static long crcTable[] = null;
    
    private static byte bitCount;
    private static int bitBuffer;

    // Load an array of PNG images from an image pack.
    public static Image[] loadImages(byte[] palette, byte[] pack) {
        // Returns one Image per entry in pack, in stored order; all of them share the palette and
        // transparency taken from the palette data.
        return decodeImages(palette, pack, false);
    }
    
    // Load two arrays from the same image pack: one with the pixel data
    // as stored and one with every pixel row mirrored.
    public static Image[][] loadImageSets(byte[] palette, byte[] pack) {
        // Index 0 holds the images as stored and index 1 the mirrored ones; each pass rereads the
        // whole pack, so entry i of one array matches entry i of the other.
        Image res[][] = new Image[2][];
        res[0] = decodeImages(palette, pack, false);
        res[1] = decodeImages(palette, pack, true);
        return res;
    }
    
    // Rebuilds complete PNG files from the packed palette data and
    // the packed image data.
    private static Image[] decodeImages(byte[] palette, byte[] pack, boolean mirrored) {
        // pack[3] is written into IHDR as the bit depth, and mirrorChunk reads it again as the
        // bits per pixel when unpacking rows.
        int bitDepth = pack[3];
        int byteOff = 0;
        
        // PNG IHDR chunk. Width, height and CRC are filled in per image.
        byte header[] = new byte[25];
        // The 25 bytes are a 4-byte length (13), a 4-byte type, 13 data bytes and a 4-byte CRC;
        // the zero long at offset 8 reserves width and height, and the CRC slot starts at offset
        // 21.
        int curOff = 0;
        curOff = writeInt(header, curOff, 13);
        curOff = writeInt(header, curOff, 0x49484452);
        curOff = writeLong(header, curOff, 0L);
        curOff = writeByte(header, curOff, (byte) bitDepth);
        // Colour type 3 is indexed colour, which is why a palette chunk always follows.
        curOff = writeByte(header, curOff, (byte) 0x03);
        curOff = writeByte(header, curOff, (byte) 0x00);
        curOff = writeByte(header, curOff, (byte) 0x00);
        curOff = writeByte(header, curOff, (byte) 0x00);
        curOff = writeInt(header, curOff, 0x00000000);

        // PNG PLTE chunk.
        byte paletteObj[];
        {
            int paletteLength = 0;
            // palette[2] selects how the palette follows the 3-byte prefix: 0 is raw triples from
            // index 3, and 1 has one extra byte at index 3 (the transparent index used below)
            // before the triples. Any value other than 0, 1 or 2 leaves paletteLength at 0 and
            // gives an empty palette.
            switch (palette[2]) {
                case 0:
                    // Example: palette.length 9 in mode 0 gives paletteLength 6, two RGB entries,
                    // and an 18-byte chunk.
                    paletteLength = palette.length - 3;
                    break;
                case 1:
                    paletteLength = palette.length - 4;
                    break;
                case 2:
                    paletteLength = ((palette.length - 3) >> 2) * 3;
                    break;
            }
            // The 12 extra bytes hold the chunk's length, type and CRC around the payload.
            byte dat2[] = new byte[paletteLength + 12];
            byteOff = 0;

            byteOff = writeInt(dat2, byteOff, paletteLength);
            byteOff = writeInt(dat2, byteOff, 0x504c5445);
            switch (palette[2]) {
                case 0:
                    System.arraycopy(palette, 3, dat2, byteOff, paletteLength);
                    byteOff += paletteLength;
                    break;
                case 1:
                    System.arraycopy(palette, 4, dat2, byteOff, paletteLength);
                    byteOff += paletteLength;
                    break;
                case 2:
                {
                    int i = 0;
                    for (int j = 0; j < paletteLength / 3; j++) {
                        for (int k = 0; k < 3; k++) {
                            byteOff = writeByte(dat2, byteOff, palette[3 + (i << 2) + k]);
                        }
                        i++;
                    }
                    break;
                }
            }
            // The CRC covers the type plus the payload, 4 + paletteLength bytes, and never the
            // length field.
            byteOff = writeInt(dat2, byteOff, crc32(dat2, 4, 4 + paletteLength));
            paletteObj = dat2;
        }

        // PNG tRNS chunk. Optional.
        byte alphaObj[];
        // Mode 0 has no transparency, so an empty array is spliced in and adds nothing to the
        // file.
        if (palette[2] == 0) {
            alphaObj = new byte[0];
        } else {
            int alphaCount = 0;
            switch (palette[2]) {
                case 1:
                    // Example: palette.length 10 in mode 1 gives 6 palette bytes (two entries) and
                    // alphaCount 2, one alpha byte per palette entry.
                    alphaCount = (palette.length - 4) / 3;
                    break;
                case 2:
                    alphaCount = (palette.length - 3) >> 2;
                    break;
            }
            byte dat2[] = new byte[alphaCount + 12];
            byteOff = 0;

            byteOff = writeInt(dat2, byteOff, alphaCount);
            byteOff = writeInt(dat2, byteOff, 0x74524e53);
            switch (palette[2]) {
                case 1:
                {
                    // Every entry 0xff except the one named by palette[3].
                    int col = palette[3] & 0xff;
                    for (int i = 0; i < alphaCount; i++) {
                        byteOff = writeByte(dat2, byteOff, (byte) 0xff);
                    }
                    // Offset 8 skips the length and type fields, so this zeroes entry col; col
                    // must be below alphaCount for the zero to land among the entries and not in
                    // the CRC slot written next.
                    writeByte(dat2, col + 8, (byte) 0x00);
                    break;
                }
                case 2:
                {
                    for (int i = 0; i < alphaCount; i++) {
                        // In mode 2 the alpha for entry i comes from index 6 + 4i, which is every
                        // fourth byte.
                        byteOff = writeByte(dat2, byteOff, palette[6 + (i << 2)]);
                    }
                    break;
                }
            }
            byteOff = writeInt(dat2, byteOff, crc32(dat2, 4, 4 + alphaCount));
            alphaObj = dat2;
        }

        // PNG END.
        byte endObj[] = new byte[12];
        // The end chunk has no payload, so its CRC covers only the 4 type bytes.
        byteOff = writeInt(endObj, 0, 0x00000000);
        writeInt(endObj, writeInt(endObj, byteOff, 0x49454e44), crc32(endObj, 4, 4));

        // Load Image definitions and add them to an array.
        int offset = 6;
        // Pack layout: pack[4..5] is the big-endian image count, and entries start at 6. Each
        // entry is a 2-byte width, a 2-byte height, a 4-byte data length and that many IDAT data
        // bytes.
        Image imgArray[] = new Image[readShort(pack, 4)];

        for (int id = 0; id < imgArray.length; id++) {

            // PNG IDAT chunk. Data extraction.
            byte idatObj[];
            if (!mirrored) {
                // readShort is signed, so a width or height above 32767 comes back negative.
                int imgWidth = readShort(pack, offset);
                int imgHeight = readShort(pack, offset + 2);
                int length = readInt(pack, offset + 4);

                // Patch width, height and CRC into the IHDR chunk.
                writeInt(header, 8, imgWidth);
                writeInt(header, 12, imgHeight);
                // The header CRC must be recomputed after every patch because it covers the width
                // and height bytes; 17 is 4 type bytes plus 13 data bytes.
                writeInt(header, 21, crc32(header, 4, 17));

                byte dat2[] = new byte[length + 12];
                byteOff = 0;
                byteOff = writeInt(dat2, byteOff, length);
                byteOff = writeInt(dat2, byteOff, 0x49444154);
                System.arraycopy(pack, offset + 8, dat2, byteOff, length);
                byteOff += length;
                byteOff = writeInt(dat2, byteOff, crc32(dat2, 4, 4 + length));
                idatObj = dat2;
            } else {
                // mirrorChunk patches the shared header itself, so after either branch the header
                // describes the current entry.
                idatObj = mirrorChunk(pack, offset, header);
            }

            // 8 is the PNG signature; in mode 0 alphaObj is empty, so no transparency bytes are
            // added.
            byte dst[] = new byte[8 + header.length + paletteObj.length + alphaObj.length + idatObj.length + endObj.length];
            byteOff = 0;
            // PNG SIGNATURE.
            byteOff = writeLong(dst, 0, 0x89504e470d0a1a0aL);
            // PNG HEADER.
            System.arraycopy(header, 0, dst, byteOff, header.length);
            byteOff += header.length;
            // PNG PLTE chunk.
            System.arraycopy(paletteObj, 0, dst, byteOff, paletteObj.length);
            byteOff += paletteObj.length;
            // PNG tRNS chunk. Optional
            System.arraycopy(alphaObj, 0, dst, byteOff, alphaObj.length);
            byteOff += alphaObj.length;
            // PNG IDAT chunk.
            System.arraycopy(idatObj, 0, dst, byteOff, idatObj.length);
            byteOff += idatObj.length;
            // PNG END.
            System.arraycopy(endObj, 0, dst, byteOff, endObj.length);
            byteOff += endObj.length;

            // The finished byte stream is decoded by the platform; nothing earlier checks it, so
            // inconsistencies in the pack surface here.
            imgArray[id] = Image.createImage(dst, 0, dst.length);
            // Skips the 8-byte entry header plus its data; the length is read again because the
            // mirrored branch never exposed it here.
            offset += 8 + readInt(pack, offset + 4);

            // Called once per image, after that image has been stored.
            GameCanvas.tick();
        }
        return imgArray;
    }

    // Releases the CRC table.
    public static void reset() {
        // The next crc32 call rebuilds the 256-entry table.
        crcTable = null;
    }
    
    // Builds an IDAT chunk with every pixel row mirrored.
    private static byte[] mirrorChunk(byte[] src, int offset, byte[] output) {
        // Reads the same entry header as decodeImages, and must be given the shared IHDR array,
        // which it patches in place.
        int width = readShort(src, offset);
        int height = readShort(src, offset + 2);
        int length = readInt(src, offset + 4);

        // Patch width, height and CRC into the IHDR chunk.
        writeInt(output, 8, width);
        writeInt(output, 12, height);
        writeInt(output, 21, crc32(output, 4, 17));

        byte res[] = new byte[length + 12];

        int byteOffset = 0;
        byteOffset = writeInt(res, byteOffset, length);
        byteOffset = writeInt(res, byteOffset, 0x49444154);

        // Each row holds width * bitsPerPixel bits rounded up to whole bytes, after its filter
        // byte.
        int bitsPerPixel = src[3];
        // Column 0 keeps the row's filter byte, and columns 1..width hold one unpacked pixel value
        // each.
        byte[][] data = new byte[height][width + 1]; // rows
        // The first 7 data bytes are skipped here and copied back unchanged later. The data must
        // therefore hold the rows uncompressed after a 7-byte prefix, as a zlib stream with a
        // single stored deflate block does (2-byte zlib header plus 5-byte block header).
        ByteArrayInputStream bais = new ByteArrayInputStream(src, offset + 8 + 7, length);
        bitCount = 0;
        bitBuffer = 0;

        for (int i = 0; i < height; i++) {
            // Bits are reset per row because PNG rows start on a byte boundary and pad their last
            // byte.
            bitCount = 0;
            bitBuffer = 0;
            data[i][0] = (byte) bais.read();

            for (int j = 0; j < width; j++) {
                if (bitsPerPixel > bitCount) { // if there aren't enough bits
                    bitBuffer = bitBuffer << 8 | bais.read() & 0xff; // get a byte from the stream
                    bitCount += 8;
                }
                // Example with 4 bits per pixel and byte 0xAB: with bitBuffer 0xAB and bitCount 8
                // the pixel is 0xA, then bitCount drops to 4 and 0xB is left for the next pixel.
                data[i][j + 1] = (byte) (bitBuffer >> (bitCount - bitsPerPixel) & ((1 << bitsPerPixel) - 1));
                bitCount -= bitsPerPixel;
                bitBuffer = bitBuffer & ((1 << bitCount) - 1); // clear for new bits
            }
        }

        try {
            bais.close();
        } catch (IOException e) {
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The prefix is copied unchanged so the rebuilt stream keeps the input's framing.
        for (int i = 0; i < 7; i++) {
            baos.write(src[offset + 8 + i]);
        }

        bitCount = 0;
        bitBuffer = 0;
        for (int i = 0; i < height; i++) {
            // Writes any partial byte left from the previous row, so each row starts byte-aligned.
            flushBits(baos);
            // Only the pixels after this byte are reversed, so mirroring the stored bytes gives
            // mirrored pixels only when rows use filter type 0.
            baos.write(data[i][0]); // row filter type
            // Walking j from width down to 1 writes the pixels in reverse; with 4 bits per pixel,
            // 0xA then 0xB read in come out as the byte 0xBA.
            for (int j = width; j > 0; j--) {
                bitBuffer = (bitBuffer & ((1 << bitCount) - 1)) << bitsPerPixel | data[i][j] & ((1 << bitsPerPixel) - 1); // all bits converge into the buffer
                bitCount += bitsPerPixel; // number of bits in the buffer
                if (bitCount >= 8) {
                    // For depths 1, 2, 4 and 8, bitCount is exactly 8 here, so the shift is 0 and
                    // the whole byte is written.
                    baos.write(bitBuffer >> (8 - bitCount)); // write highest byte
                    bitCount -= 8;
                    bitBuffer = bitBuffer & ((1 << bitCount) - 1); // clear for new bits
                }
            }
        }
        // flush remaining pixels
        flushBits(baos);

        // write Adler-32 checksum
        int a = 1;
        // Adler-32 is recomputed over the rebuilt row bytes from index 7, skipping the prefix; a
        // starts at 1, and both sums are reduced mod 65521 as the zlib format requires.
        int b = 0;
        byte[] arr = baos.toByteArray();
        for (int i = 7; i < arr.length; i++) {
            a = (a + (arr[i] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }

        DataOutputStream checksumOut = new DataOutputStream(baos);
        try {
            // (b << 16) + a packs the two 16-bit sums into the 4 big-endian trailer bytes.
            checksumOut.writeInt((b << 16) + a);
        } catch (IOException e1) {
        }

        // Mirroring changes neither the row count nor the bytes per row, so prefix, rows and the 4
        // checksum bytes add up to the input length, and exactly length bytes are copied.
        System.arraycopy(baos.toByteArray(), 0, res, byteOffset, length);
        byteOffset += length;
        byteOffset = writeInt(res, byteOffset, crc32(res, 4, 4 + length));

        try {
            baos.close();
        } catch (IOException e1) {
        }
        return res;
    }

    /**
     * Writes a partial byte left-aligned with zero padding in the low bits and empties the count;
     * bitBuffer keeps its value, but the next use masks it with bitCount 0.
     */
    private static void flushBits(ByteArrayOutputStream baos) {
        if (bitCount > 0) {
            baos.write(bitBuffer << (8 - bitCount)); // write highest byte
            bitCount = 0;
        }
    }
    
    // CRC-32 over dat[4 .. length + 4).
    private static int crc32(byte[] dat, int ini, int length) {
        // The table is built on first use from the reflected CRC-32 polynomial 0xedb88320 used by
        // PNG, and stays in the static field until reset().
        if (crcTable == null) {
            crcTable = new long[256];
            for (int n = 0; n < 256; n++) {
                long c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) != 0) {
                        c = 0xedb88320L ^ (c >> 1);
                    } else {
                        c = (c >> 1);
                    }
                }
                crcTable[n] = c;
            }
        }
        // Starts from all ones and is inverted at the end, as standard CRC-32 requires.
        long crc = 0xffffffffL;
        for (int n = 4; n < length + 4; n++) {
            // dat[n] is sign-extended by the xor, but the 0xFF mask keeps the table index in
            // 0..255; crc stays non-negative in the long, so >> 8 shifts in zeros.
            crc = crcTable[(int) ((crc ^ dat[n]) & 0x000000FF)] ^ (crc >> 8);
        }
        return (int) (crc ^ 0xffffffffL);
    }
    
    /**
     * Writes most significant byte first and returns the offset just past the 8 bytes, so calls
     * can be chained.
     */
    private static int writeLong(byte[] dst, int ini, long data) {
        dst[ini++] = (byte) ((data >> 56) & 0xFF);
        dst[ini++] = (byte) ((data >> 48) & 0xFF);
        dst[ini++] = (byte) ((data >> 40) & 0xFF);
        dst[ini++] = (byte) ((data >> 32) & 0xFF);
        dst[ini++] = (byte) ((data >> 24) & 0xFF);
        dst[ini++] = (byte) ((data >> 16) & 0xFF);
        dst[ini++] = (byte) ((data >> 8) & 0xFF);
        dst[ini++] = (byte) ((data) & 0xFF);
        return ini;
    }

    /**
     * Big-endian 4-byte write used for chunk lengths, types, CRCs and header fields; returns ini +
     * 4.
     */
    private static int writeInt(byte dst[], int ini, int data) {
        dst[ini++] = (byte) ((data >> 24));
        dst[ini++] = (byte) ((data >> 16));
        dst[ini++] = (byte) ((data >> 8));
        dst[ini++] = (byte) ((data));
        return ini;
    }

    private static int writeByte(byte[] dst, int ini, byte data) {
        dst[ini++] = data;
        return ini;
    }

    /**
     * Assembles four bytes big-endian; a value with the top bit set comes back negative.
     */
    private static int readInt(byte src[], int ini) {
        int ret = 0x0000;

        ret = ret + ((int) (src[ini++] & 0xFF) << 24);
        ret = ret + ((int) (src[ini++] & 0xFF) << 16);
        ret = ret + ((int) (src[ini++] & 0xFF) << 8);
        ret = ret + ((src[ini] & 0xFF));

        return ret;
    }

    /**
     * Big-endian 2-byte read returned as a signed short, so 0xFFFF reads as -1.
     */
    private static short readShort(byte src[], int ini) {
        short ret = 0x0000;
        ret = (short) (ret + (short) ((src[ini++] & 0xFF) << 8));
        ret = (short) (ret + (short) (src[ini] & 0xFF));
        return ret;
    }
}
