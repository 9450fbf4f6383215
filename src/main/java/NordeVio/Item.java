/*
 * Builds and parses byte lists of items. A tagged item is a 2-byte tag, a 4-byte big-endian length
 * and the value bytes, while an untagged item is its value bytes alone. The mkItemList overloads
 * size the result in a first pass and fill it in a second, skipping null values. findItem and
 * getItem walk a list of tagged items from a given offset, checking each header and length against
 * the list end before reading.
 */
package NordeVio;

import BelraTo.CryptoServerException;
import BelraTo.CryptoServerUtil;

/**
 * One list entry: a null tag means the value is written without a header, and ofs marks where the
 * written part of value begins.
 */
class Item {
    public byte[] tag;
    public byte[] value;
    public int ofs;

    public Item(byte[] aTag, byte[] aValue, int aOfs) {
        tag = aTag;
        value = aValue;
        ofs = aOfs;
    }
    public Item(byte[] aTag, byte[] aValue) {
        tag = aTag;
        value = aValue;
        ofs = 0;
    }
    public Item(byte[] aValue) {
        tag = null;
        value = aValue;
        ofs = 0;
    }
    
    /**
     * Only the first two bytes of a tag are used. For example, tag {0x53, 0x49} with a 3-byte
     * value gives 9 bytes, 53 49 00 00 00 03 followed by the value, while the same value untagged
     * gives only its 3 bytes.
     */
    public static byte[] mkItemList(Item ... items) {
        int totalLength, pos;
        byte[] result;

        totalLength = 0;
        for (Item item: items) {
        	if (item.value != null) {
		        // Each tagged item adds its 6-byte header, and both passes must count the same
		        // bytes or the copy would overrun or leave zero bytes at the end.
		        totalLength += item.value.length - item.ofs;
		        if (item.tag != null) { totalLength += 6; }
        	}
        }
        result = new byte[totalLength];
        pos = 0;
        for (Item item: items) {
            if (item.value == null) {
                continue;
            }
            if (item.tag != null) {
                result[pos   ] = item.tag[0];
                result[pos +1] = item.tag[1];
                // The stored length counts only the bytes from ofs onward, matching what the copy
                // below writes.
                CryptoServerUtil.store_int4(item.value.length - item.ofs, result, pos + 2);
                pos += 6;
            }
            // Copies the value from ofs to its end.
            System.arraycopy(item.value, item.ofs, result, pos, item.value.length - item.ofs);
            pos += item.value.length - item.ofs;
        }
        return result;
    }

    /**
     * Fixed-arity form without offsets. Each pair is written in argument order, a null buffer
     * drops the pair, and a null tag writes the buffer raw. The shorter overloads below pad with
     * null pairs, so they produce the same bytes.
     */
    public static byte[] mkItemList(byte[] tag1, byte[] buf1, byte[] tag2, byte[] buf2, byte[] tag3, byte[] buf3, byte[] tag4, byte[] buf4, byte[] tag5, byte[] buf5) {
        int totalLength, pos;
        byte[] result;

        totalLength = 0;
        if (buf1 != null) {
            totalLength += buf1.length;
            if (tag1 != null) { totalLength += 6; }
        }
        if (buf2 != null) {
            totalLength += buf2.length;
            if (tag2 != null) { totalLength += 6; }
        }
        if (buf3 != null) {
            totalLength += buf3.length;
            if (tag3 != null) { totalLength += 6; }
        }
        if (buf4 != null) {
            totalLength += buf4.length;
            if (tag4 != null) { totalLength += 6; }
        }
        if (buf5 != null) {
            totalLength += buf5.length;
            if (tag5 != null) { totalLength += 6; }
        }
        result = new byte[totalLength];
        pos = 0;
        if (buf1 != null) {
            if (tag1 != null) {
                result[pos   ] = tag1[0];
                result[pos +1] = tag1[1];
                CryptoServerUtil.store_int4(buf1.length, result, pos + 2);
                pos += 6;
            }
            System.arraycopy(buf1, 0, result, pos, buf1.length);
            pos += buf1.length;
        }
        if (buf2 != null) {
            if (tag2 != null) {
                result[pos   ] = tag2[0];
                result[pos +1] = tag2[1];
                CryptoServerUtil.store_int4(buf2.length, result, pos + 2);
                pos += 6;
            }
            System.arraycopy(buf2, 0, result, pos, buf2.length);
            pos += buf2.length;
        }
        if (buf3 != null) {
            if (tag3 != null) {
                result[pos   ] = tag3[0];
                result[pos +1] = tag3[1];
                CryptoServerUtil.store_int4(buf3.length, result, pos + 2);
                pos += 6;
            }
            System.arraycopy(buf3, 0, result, pos, buf3.length);
            pos += buf3.length;
        }
        if (buf4 != null) {
            if (tag4 != null) {
                result[pos   ] = tag4[0];
                result[pos +1] = tag4[1];
                CryptoServerUtil.store_int4(buf4.length, result, pos + 2);
                pos += 6;
            }
            System.arraycopy(buf4, 0, result, pos, buf4.length);
            pos += buf4.length;
        }
        if (buf5 != null) {
            if (tag5 != null) {
                result[pos   ] = tag5[0];
                result[pos +1] = tag5[1];
                CryptoServerUtil.store_int4(buf5.length, result, pos + 2);
                pos += 6;
            }
            System.arraycopy(buf5, 0, result, pos, buf5.length);
            pos += buf5.length;
        }
        return result;
    }

    public static byte[] mkItemList(byte[] tag1, byte[] buf1, byte[] tag2, byte[] buf2, byte[] tag3, byte[] buf3, byte[] tag4, byte[] buf4) {
        return mkItemList(tag1, buf1, tag2, buf2, tag3, buf3, tag4, buf4, null, null);
    }

    public static byte[] mkItemList(byte[] tag1, byte[] buf1, byte[] tag2, byte[] buf2, byte[] tag3, byte[] buf3) {
        return mkItemList(tag1, buf1, tag2, buf2, tag3, buf3, null, null, null, null);
    }

    public static byte[] mkItemList(byte[] tag1, byte[] buf1, byte[] tag2, byte[] buf2) {
        return mkItemList(tag1, buf1, tag2, buf2, null, null, null, null, null, null);
    }

    public static byte[] mkItemList(byte[] tag, byte[] buf) {
        return mkItemList(tag, buf, null, null, null, null, null, null, null, null);
    }

    /**
     * Returns a copy of the value of the first item with the given tag at or after pos, without
     * its 6-byte header.
     */
    public static byte[] getItem(byte[] tag, byte[] list, int pos) throws CryptoServerException {
        int ofs = findItem(tag, list, pos);
        if (list.length - ofs < 6) {
            throw new CryptoServerException(0xB9810005);
        }
        int len = CryptoServerUtil.load_int4(list, ofs + 2);
        if (list.length - ofs < 6 + len) {
            throw new CryptoServerException(0xB9810005);
        }
        byte[] item = new byte[len];
        System.arraycopy(list, ofs + 6, item, 0, len);
        return item;
    }

    /**
     * Returns the offset of the matching item's header. Every item passed on the way must be
     * tagged and complete, because a short header or a length reaching past the list raises
     * 0xB9810005. Reaching the end raises 0xB9810012, and so does an empty list or an ofs at or
     * past the end.
     */
    public static int findItem(byte[] tag, byte[] list, int ofs) throws CryptoServerException {
        while (ofs < list.length) {
            if (list.length - ofs < 6) {
                throw new CryptoServerException(0xB9810005);
            }
            int len = CryptoServerUtil.load_int4(list, ofs + 2);
            if (list.length - ofs < 6 + len) {
                throw new CryptoServerException(0xB9810005);
            }
            if (list[ofs] == tag[0] && list[ofs + 1] == tag[1]) {
                return ofs;
            }
            // Steps over the 6-byte header and the value to the next item, so for a 4-byte value
            // ofs grows by 10.
            ofs += 6 + len;
        }
        throw new CryptoServerException(0xB9810012);
    }

}
