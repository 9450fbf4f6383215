/*
 * Checks Item.mkItemList: each item is its tag, a 4-byte big-endian length and the value, and the
 * pair form and the Item-object form give the same bytes.
 */
package NordeVio;

import static org.junit.jupiter.api.Assertions.*;

import BelraTo.CryptoServerUtil;

import org.junit.jupiter.api.Test;

/**
 * The item list that the key commands send.
 */
public class ItemTest {

	@Test
	void itemListHoldsTagLengthAndValue() {
		// The null tag writes {7, 8} bare, TAG_SI with a null value adds nothing, and the empty MO
		// value still gets tag and length 0.
		byte[] list = Item.mkItemList(null, new byte[] {7, 8}, NordeVio_2.TAG_DA, new byte[] {1}, KaapiKey.TAG_SI, null,
				NordeVio_2.TAG_MO, new byte[0]);
		assertArrayEquals(new byte[] {7, 8, 'D', 'A', 0, 0, 0, 1, 1, 'M', 'O', 0, 0, 0, 0}, list);
		assertArrayEquals(list, Item.mkItemList(new Item(new byte[] {7, 8}), new Item(NordeVio_2.TAG_DA, new byte[] {1}),
				new Item(KaapiKey.TAG_SI, null), new Item(NordeVio_2.TAG_MO, new byte[0])));
		// A 256-byte value gets the length bytes 0 0 1 0, i.e. 0x100.
		assertArrayEquals(new byte[] {'P', 'E', 0, 0, 1, 0},
				CryptoServerUtil.copyOf(Item.mkItemList(NordeVio_2.TAG_PE, new byte[256]), 0, 6));
	}
}
