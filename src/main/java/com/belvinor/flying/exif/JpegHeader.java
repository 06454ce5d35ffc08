package com.belvinor.flying.exif;

/**
 * JPEG header constants
 */
class JpegHeader
{
    /** The Marker indicating that the frame is a Start Of Frame (SOF)*/
    static final short SOF_0 = (short) 0xFFC0; // Start of Frame(Baseline DCT)
    static final short SOF_F = (short) 0xFFCF; // Start of Frame(Differential Lossless Seq AC)

    /** The Marker indicating that the frame is a Define Huffman Table (DHT)*/
    static final short DHT = (short) 0xFFC4;
    /** The Marker indicating that the frame is a Define Arithmetic Coding (DAC)*/
    static final short DAC = (short) 0xFFCC;

    /** The Marker indicating that the frame is a 'Reserved' (JPG)*/
    static final short JPG = (short) 0xFFC8;
    
    /** Whether the marker is a Start Of Frame (SOF) marker */
    public static final boolean isSofMarker(short marker){
    	// As shorts, SOF_0 is -64 and SOF_F is -49, so the signed range test covers 0xFFC0 to
    	// 0xFFCF; DHT, JPG and DAC fall inside that range and are excluded.
    	return marker >= SOF_0 && marker <= SOF_F && marker != DHT && marker != JPG && marker != DAC;
    }
}
