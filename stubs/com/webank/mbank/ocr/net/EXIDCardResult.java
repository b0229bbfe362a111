/*
 * Stand-in for the WeBank OCR SDK's EXIDCardResult (the SDK is not available here): what a scan of
 * an ID card read. Front side: frontFullImageSrc (path of the image file), name, cardNum, address.
 * Back side: backFullImageSrc (path of the image file), validDate (e.g. "20200101-20300101" or
 * "20200101-长期"). Fields of a side that was not scanned stay null.
 */
package com.webank.mbank.ocr.net;

public class EXIDCardResult {

    public String frontFullImageSrc;
    public String name;
    public String cardNum;
    public String address;
    public String backFullImageSrc;
    public String validDate;
}
