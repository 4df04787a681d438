/*
 * Maps each attribute-protocol result, from success through insufficient resources, to a fixed
 * numeric code that getCode returns; for example, AttErrorAttributeNotFound gives 0x0A.
 */
package com.telmerex.mobile.sdk.ble;

public enum AttError {
	AttErrorSuccess( 0x00 ),
	AttErrorInvalidHandle( 0x01 ),
	AttErrorReadNotPermitted( 0x02 ),
	AttErrorWriteNotPermitted( 0x03 ),
	AttErrorInvalidPdu( 0x04 ),
	AttErrorInsufficientAuthentication( 0x05 ),
	AttErrorRequestNotSupported( 0x06 ),
	AttErrorInvalidOffset( 0x07 ),
	AttErrorInsufficientAuthorization( 0x08 ),
	AttErrorPrepareQueueFull( 0x09 ),
	AttErrorAttributeNotFound( 0x0A ),
	AttErrorAttributeNotLong( 0x0B ),
	AttErrorInsufficientEncryptionKeySize( 0x0C ),
	AttErrorInvalidAttributeValueLength( 0x0D ),
	AttErrorUnlikelyError( 0x0E ),
	AttErrorInsufficientEncryption( 0x0F ),
	AttErrorUnsupportedGroupType( 0x10 ),
	AttErrorInsufficientResources( 0x11 );
	
	/**
	 * Set once by the constructor; the declared codes run without gaps from 0x00 to 0x11.
	 */
	private int code;
	
	AttError( int inValue ) {
		this.code = inValue;
	}
	
	public int getCode() {
		return( this.code );
	}
}
