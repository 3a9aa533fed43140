/*
 * Decodes an uncompressed or run-length-encoded TGA image, 24/32-bit colour or 8-bit grayscale,
 * into packed ARGB ints stored row by row from the top-left. decode checks the 18-byte header,
 * skips the ID field, then reads raw pixels or RLE packets in file order and places each according
 * to the origin bits of the descriptor byte.
 */
package com.dorritec.lander.game.layout;

import java.io.IOException;

public final class TgaImage {
    public final int width;
    public final int height;
    public final int[] pixels;

    private TgaImage(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    public static TgaImage decode(byte[] b) throws IOException {
        // b[1] is the colour-map type, so only images without a colour map pass; input is capped
        // at 4 MiB.
        if (b.length < 18 || b.length > 4 * 1024 * 1024 || b[1] != 0) {
            throw LayoutBundle.bad("TGA 图标格式不受支持");
        }
        int type = b[2] & 255;
        // Type 2 is colour, 3 is grayscale, and 10 and 11 are their RLE forms; every other type is
        // refused.
        boolean gray = type == 3 || type == 11;
        boolean rle = type == 10 || type == 11;
        if (!gray && type != 2 && type != 10) throw LayoutBundle.bad("TGA 图标格式或尺寸不受支持");
        int width = u16(b, 12);
        int height = u16(b, 14);
        int bits = b[16] & 255;
        // Width and height must each be 1 to 1024, and the top two descriptor bits (interleaving)
        // must be zero.
        if (width < 1 || width > 1024 || height < 1 || height > 1024
                || (gray ? bits != 8 : bits != 24 && bits != 32)
                || (b[17] & 0xC0) != 0) {
            throw LayoutBundle.bad("TGA 图标格式或尺寸不受支持");
        }
        // Pixel data starts after the header and the ID field, whose length is b[0].
        int offset = 18 + (b[0] & 255);
        int bytesPerPixel = bits / 8;
        TgaImage image = new TgaImage(width, height);
        int pixel = 0;
        while (pixel < image.pixels.length) {
            boolean packet = rle;
            int count = 1;
            if (rle) {
                if (offset >= b.length) {
                    throw LayoutBundle.bad("TGA 图标不完整");
                }
                // The low 7 bits plus one give 1 to 128 pixels; a set high bit means one value
                // repeated, otherwise that many raw values follow. E.g. 0x83 repeats the next
                // pixel 4 times.
                int header = b[offset++] & 255;
                count = (header & 0x7F) + 1;
                packet = (header & 0x80) != 0;
            }
            // A packet may not run past the last pixel; uncompressed files take this path with
            // count 1.
            if (count > image.pixels.length - pixel) throw LayoutBundle.bad("TGA 图标像素越界");
            int value = 0;
            for (int i = 0; i < count; i++) {
                if (!packet || i == 0) {
                    if (offset + bytesPerPixel > b.length) {
                        throw LayoutBundle.bad("TGA 图标不完整");
                    }
                    int blue = b[offset++] & 255;
                    int green = gray ? blue : b[offset++] & 255;
                    int red = gray ? blue : b[offset++] & 255;
                    // Bytes are stored blue, green, red, then alpha; 24-bit and grayscale pixels
                    // get opaque alpha 0xFF.
                    int alpha = bits == 32 ? b[offset++] & 255 : 0xFF;
                    value = alpha << 24 | red << 16 | green << 8 | blue;
                }
                int x = pixel % width;
                int y = pixel / width;
                // Bit 4 set means columns run right to left; bit 5 clear means the file starts at
                // the bottom row, so rows are flipped to put row 0 at the top.
                if ((b[17] & 0x10) != 0) x = width - 1 - x;
                if ((b[17] & 0x20) == 0) y = height - 1 - y;
                image.pixels[y * width + x] = value;
                pixel++;
            }
        }
        return image;
    }

    /**
     * Reads an unsigned little-endian 16-bit value, the byte order TGA header fields use.
     */
    private static int u16(byte[] b, int at) {
        return (b[at] & 255) | (b[at + 1] & 255) << 8;
    }
}
