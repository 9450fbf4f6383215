/*
 * Turns key-management requests into commands for ctx.exec, all sent under function code CXI_FC
 * with one subfunction per action. Each method puts the key value first as an untagged prefix,
 * followed by tagged items built with Item.mkItemList. getKeyChallenge sends no data and returns
 * the raw reply, which the CP5 classes read for ChId and the challenge bytes.
 */
package NordeVio;

import BelraTo.CryptoServerException;
import BelraTo.CryptoServerUtil;

import java.io.IOException;

public class KaapiKey {

	/**
	 * Two-byte tag for the authentication-data item in the initialize, authorize and change
	 * commands.
	 */
	protected static final byte[] TAG_SI = {(byte) 0x53, (byte) 0x49};
	protected static final int CXI_FC = 0x68;
	protected static final int CXI_SFC_INITIALIZE_KEY = 0x25;
	protected static final int CXI_SFC_GET_KEY_CHALLENGE = 0x26;
	protected static final int CXI_SFC_AUTHORIZE_KEY = 0x27;
	protected static final int CXI_SFC_UNBLOCK_KEY = 0x28;
	protected static final int CXI_SFC_CHANGE_AUTH_DATA = 0x29;
	
	/**
	 * Initializes a key.
	 */
	public void initializeKey(NordeVio_2 ctx, NordeVio_2.Key key, int protocol, boolean assigned, byte[] modulus, byte[] exponent, byte[] authData) throws IOException, CryptoServerException {
		byte[] tmp;
		byte[] data;
		
		tmp = new byte[2];
		tmp[0] = (byte) protocol;
		// The TAG_DA item is two bytes: the low byte of protocol, then 1 if assigned and 0
		// otherwise.
		tmp[1] = (assigned) ? (byte) 0x01 : (byte) 0x00;
		// Items go out in the order key value, DA, modulus, exponent, auth data, and a null
		// authData drops the last item because mkItemList skips null buffers.
		data = Item.mkItemList(null,key.value,NordeVio_2.TAG_DA,tmp,NordeVio_2.TAG_MO,modulus,NordeVio_2.TAG_PE,exponent,TAG_SI,authData);
		ctx.exec(CXI_FC, CXI_SFC_INITIALIZE_KEY, data);
	}
	
	
	/**
	 * Command to get a key challenge (used by the CP5 commands)
	 */
	public byte[] getKeyChallenge(NordeVio_2 ctx) throws IOException, CryptoServerException  {
		// Passing null sends no payload, and the reply is returned unchanged.
		return ctx.exec(CXI_FC, CXI_SFC_GET_KEY_CHALLENGE, null);
	}
	
	
	/**
	 * Authorizes a key.
	 */
	public void authorizeKey(NordeVio_2 ctx, NordeVio_2.Key key, int authorizationCounter, int ChId, byte[] authData) throws IOException, CryptoServerException  {
		byte[] buf;
		byte[] data;
		
		buf = new byte[6];
		// The DA item is 6 bytes: the counter big-endian in bytes 0 to 3 and ChId in bytes 4 and
		// 5, so counter 1 and ChId 0x0102 give 00 00 00 01 01 02.
		CryptoServerUtil.store_int4(authorizationCounter, buf, 0);
		CryptoServerUtil.store_int2(ChId, buf, 4);
		data = Item.mkItemList(null,key.value,NordeVio_2.TAG_DA,buf,TAG_SI,authData);
		ctx.exec(CXI_FC, CXI_SFC_AUTHORIZE_KEY, data);
	}
	

	/**
	 * Unblocks a key.
	 */
	public void keyUnblock(NordeVio_2 ctx, NordeVio_2.Key key) throws IOException, CryptoServerException  {
		// Only the untagged key value is sent.
		ctx.exec(CXI_FC, CXI_SFC_UNBLOCK_KEY, Item.mkItemList(null,key.value));
	}
	

	/**
	 * Changes the authorization data for a key.
	 */
	public void changeAuthData(NordeVio_2 ctx, NordeVio_2.Key key, int ChId, int protocol, byte[] modulus, byte[] exponent, byte[] newAuthData) throws IOException, CryptoServerException  {
		byte[] tmp;
		byte[] data;
		
		tmp = new byte[3];
		// The DA item here is 3 bytes, ChId big-endian and then the protocol byte, which is the
		// reverse of initializeKey, where protocol comes first.
		CryptoServerUtil.store_int2(ChId, tmp, 0);
		tmp[2] = (byte) protocol;
		data = Item.mkItemList(null,key.value,NordeVio_2.TAG_DA,tmp,NordeVio_2.TAG_MO,modulus,NordeVio_2.TAG_PE,exponent,TAG_SI,newAuthData);
		ctx.exec(CXI_FC, CXI_SFC_CHANGE_AUTH_DATA, data);	
	}
	
}
